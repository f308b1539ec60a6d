// Stand-in for the update and notices server, which is not available here. It is a plain static
// file server on 127.0.0.1: GET /<name> answers with the file <dir>/<name> (404 when absent), so
// the release JSON (core.Updater) and the notices JSON (notice.NoticeManager) come from the files
// in the served folder. Start: java stubs/update-server/UpdateServerStub.java [port] [dir]
// (defaults 8766 and this file's folder; port 0 picks a free port and prints it).

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServerStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/update-server").toAbsolutePath().normalize();
        HttpServer server = start(port, dir);
        System.out.println("update stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + dir);
    }

    /** Serves dir on 127.0.0.1:port (0 = any free port); stop it with server.stop(0). */
    public static HttpServer start(int port, Path folder) throws IOException {
        Path dir = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(dir) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}

/*
 * Stand-in for the Cyrafen licence server, for local runs and tests only. The real server is not
 * available, so this one answers every path LicenseClient calls and always refuses:
 *   POST /api/activate  -> {"ok":false,"error":"invalid_code"}   (activation refused: invalid code)
 *   POST /api/verify    -> {"ok":false,"error":"rejected"}       (verification rejected)
 *   POST /api/machines  -> {"ok":true,"disabled":false,"machines":[]}   (no machines)
 *   POST /api/remove    -> {"ok":false,"error":"not_bound"}      (removal refused)
 *   POST /api/report    -> 204   (UsageReporter's anonymous daily report, body discarded)
 * It issues no tokens and holds no keys. It listens on 127.0.0.1 only.
 *
 * Run: java stubs/licence-server/LicenseServerStub.java <port>     (port 0 picks a free one)
 * Then point the app at it in config/app.properties: app.license.url=http://127.0.0.1:<port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class LicenseServerStub {

    private static final Map<String, String> REPLIES = Map.of(
            "/api/activate", "{\"ok\":false,\"error\":\"invalid_code\"}",
            "/api/verify", "{\"ok\":false,\"error\":\"rejected\"}",
            "/api/machines", "{\"ok\":true,\"disabled\":false,\"machines\":[]}",
            "/api/remove", "{\"ok\":false,\"error\":\"not_bound\"}");

    private LicenseServerStub() {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = start(port);
        System.out.println("Licence server stand-in listening on http://127.0.0.1:"
                + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port); stop it with server.stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServerStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
            } else if ("/api/report".equals(path)) {
                ex.sendResponseHeaders(204, -1);
            } else if (REPLIES.containsKey(path)) {
                byte[] body = REPLIES.get(path).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        }
    }
}

/*
 * Keeps one running copy of the application reachable over a loopback TCP port. The process that
 * binds the port runs a listener thread, while a later process calls probeExistingInstance to send
 * a one-line activation request carrying its PID and wait for a one-line acknowledgment. For each
 * valid request, the listener replies, brings the registered JavaFX window to the front on the FX
 * thread, and starts a thread that checks two seconds later whether the requester has exited. A
 * request that arrives before setPrimaryStage is remembered in a flag and replayed when the window
 * is registered. The remaining methods inspect processes through ProcessHandle and arm a watchdog
 * that logs thread stacks and halts the JVM if exit stalls.
 */
package org.cyrafen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * 单实例守卫。
 * <ul>
 *   <li>{@link #claimPort} / {@link #claimPortWithRetry}:绑定本机回环激活端口,成功即启动监听线程</li>
 *   <li>{@link #probeExistingInstance}:连接已占端口的实例,发送激活请求并等待 ACK</li>
 *   <li>{@link #isProcessAlive} / {@link #describeProcess}:按进程表查询进程状态</li>
 *   <li>{@link #armExitWatchdog}:退出看门狗,超时后打印线程堆栈并强制终止进程</li>
 * </ul>
 */
public final class SingleInstance {

    /**
     * Default activation port; the socket is bound and dialled only on the loopback address, so
     * only local processes can reach it.
     */
    public static final int DEFAULT_PORT = 47201;

    /**
     * A request line is this token, a space and the sender's PID. The listener answers only lines
     * whose first word equals it exactly, so a sender using another token gets its connection
     * closed with no reply.
     */
    private static final String ACTIVATE_TOKEN = "CYRAFEN-ACTIVATE-1";
    private static final String ACK_TOKEN = "CYRAFEN-ACK-1";

    /** 收到激活后多久检查第二实例是否仍存活(毫秒) */
    private static final long VERIFY_DELAY_MS = 2000L;
    private static final long STARTUP_TIMEOUT_MS = 3000L;
    /** socket 连接与读写超时(毫秒) */
    private static final int SOCKET_TIMEOUT_MS = 1500;
    /** 探测重试次数 */
    private static final int RETRY_COUNT = 3;
    /** 探测重试间隔(毫秒) */
    private static final long RETRY_DELAY_MS = 300L;

    private static volatile ServerSocket serverSocket;
    /** 最近一次绑定失败的异常消息 */
    private static volatile String lastBindError = "未知";
    /**
     * primaryStage and pendingActivation change only inside the two synchronized methods. A
     * request racing with window registration either sees the stage or leaves the flag for
     * setPrimaryStage to consume, and several early requests collapse into one pending activation.
     */
    private static volatile Stage primaryStage;
    private static volatile boolean pendingActivation;

    private SingleInstance() {}

    /**
     * 尝试占据激活端口(只尝试一次)。
     *
     * @return true=绑定成功;false=端口已被占用
     */
    public static boolean claimPort(int port) {
        if (bindPort(port)) return true;
        Log.warn(() -> "[SingleInstance] 激活端口占用失败：" + port + " - " + lastBindError
                + "（单实例仍由文件锁保证，仅无法响应后来的激活请求）");
        return false;
    }

    /**
     * 带重试的绑定(重启态使用):旧实例可能尚未释放端口,在预算时间内每 100ms 重试一次。
     *
     * @param port 端口号
     * @param timeoutMs 重试总预算(毫秒)
     */
    public static boolean claimPortWithRetry(int port, long timeoutMs) {
        // A negative budget counts as zero, which still allows exactly one bind attempt before the
        // deadline check. A 250 ms budget gives attempts at roughly 0, 100, 200 and 300 ms.
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        while (true) {
            if (bindPort(port)) {
                Log.info(() -> "[SingleInstance] 重启态：激活端口已绑定（带重试）：" + port);
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                Log.warn(() -> "[SingleInstance] 重启态：等待 " + timeoutMs + "ms 后激活端口仍被占用："
                        + port + " - " + lastBindError + "（继续启动，仅无法响应激活请求）");
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** 尝试绑定激活端口,成功即启动监听线程 */
    private static boolean bindPort(int port) {
        try {
            // Backlog 5 on the loopback address; a port already in use raises an IOException,
            // whose message is kept in lastBindError.
            ServerSocket ss = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
            serverSocket = ss;
            startListener(ss);
            return true;
        } catch (IOException e) {
            // Only failures write this, so after a success it still holds the previous failure
            // message; it may be null if the exception carries no message.
            lastBindError = e.getMessage();
            return false;
        }
    }

    /** 启动激活监听(收到 ACTIVATE 请求后回 ACK、激活窗口并检查请求方是否退出) */
    private static void startListener(ServerSocket ss) {
        // A daemon thread, so a blocked accept never keeps the JVM alive. Once the server socket
        // is closed, accept throws and the closed check ends the loop.
        Thread.ofPlatform().daemon(true).name("single-instance-listener", 0).start(() -> {
            while (!Thread.interrupted() && !ss.isClosed()) {
                // At most one line is read per connection, and try-with-resources closes the
                // socket after handling whether or not an ACK was sent.
                try (Socket client = ss.accept()) {
                    client.setSoTimeout(SOCKET_TIMEOUT_MS);
                    long pid = parsePid(readLine(client));
                    // Negative covers a null read, a non-matching first word and negative PID text
                    // such as "-5"; the client then gets no ACK.
                    if (pid < 0) {
                        continue; // 非激活请求忽略
                    }
                    // The ACK goes out before any window work, so the prober's reply does not wait
                    // on the FX thread.
                    sendLine(client, ACK_TOKEN);
                    activatePrimaryWindow();
                    // A PID of 0 still gets the ACK and activation but no exit check.
                    scheduleActivationCheck(pid);
                } catch (IOException ignored) {
                    // 单次接受/读写失败不影响长期运行
                }
            }
        });
        Log.info(() -> "[SingleInstance] 已占住激活端口：" + ss.getLocalPort()
                + "（本进程 PID=" + ProcessHandle.current().pid() + "）");
    }

    /**
     * 解析「激活请求」并返回其中的 PID。
     * @return 激活请求:其中的 PID(缺失或无法解析则返回 0);非激活请求:-1
     */
    private static long parsePid(String req) {
        if (req == null) return -1;
        // For example, "CYRAFEN-ACTIVATE-1 4242" gives 4242 and "CYRAFEN-ACTIVATE-1 x" gives 0.
        // An empty line splits to [""] and gives -1.
        String[] parts = req.trim().split("\\s+");
        if (parts.length == 0 || !ACTIVATE_TOKEN.equals(parts[0])) return -1;
        // Only the second word is read; any further words are ignored.
        if (parts.length >= 2) {
            try {
                return Long.parseLong(parts[1]);
            } catch (NumberFormatException ignored) {
                // PID 无法解析时按 0 处理
            }
        }
        return 0;
    }

    /** 收到激活后 VERIFY_DELAY_MS 检查第二实例进程是否仍存活 */
    private static void scheduleActivationCheck(long pid) {
        if (pid <= 0) return;
        // A separate thread per request keeps the two-second sleep from delaying the listener's
        // next accept.
        Thread.ofPlatform().daemon(true).name("activate-verify", 0).start(() -> {
            try {
                Thread.sleep(VERIFY_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (isProcessAlive(pid)) {
                Log.error(() -> "[SingleInstance] ★泄漏警报：第二实例 PID=" + pid
                        + " 收到激活应答 " + VERIFY_DELAY_MS + "ms 后仍存活（未正常退出，将变成无窗口死进程）");
            } else {
                Log.info(() -> "[SingleInstance] ✓已核实：第二实例 PID=" + pid + " 正常退出");
            }
        });
    }

    /** 注册主窗口,并处理注册前已到达的激活请求 */
    public static synchronized void setPrimaryStage(Stage stage) {
        primaryStage = stage;
        // Consumes the flag that activatePrimaryWindow set when a request came in before any stage
        // existed.
        if (pendingActivation) {
            pendingActivation = false;
            activatePrimaryWindow();
        }
    }

    private static synchronized void activatePrimaryWindow() {
        Stage stage = primaryStage;
        if (stage == null) {
            pendingActivation = true;
            return;
        }
        try {
            // Called from the listener thread, so the stage work is posted to the JavaFX thread;
            // runLater throws IllegalStateException if the toolkit is not running.
            Platform.runLater(() -> bringToFront(stage));
        } catch (Throwable t) {
            CrashHandler.handleFatal(t);
            Log.warn(() -> "[SingleInstance] 激活窗口失败：" + t.getMessage());
        }
    }

    /**
     * Runs on the JavaFX thread. The window is restored, raised and focused, then minimised, and a
     * separately queued FX task restores, raises and focuses it again.
     */
    private static void bringToFront(Stage stage) {
        if (stage.isIconified()) {
            stage.setIconified(false);
        }
        stage.toFront();
        stage.requestFocus();
        stage.setIconified(true);
        Platform.runLater(() -> {
            stage.setIconified(false);
            stage.toFront();
            stage.requestFocus();
        });
    }

    /**
     * 探测已有实例:连接端口发送激活请求,收到 ACK 即确认其存活。
     */
    public static boolean probeExistingInstance(int port) {
        // Up to three attempts with 300 ms between them. If both connect and read time out each
        // time, the worst case is about 3 × (1500 + 1500) + 2 × 300 = 9600 ms.
        for (int attempt = 0; attempt < RETRY_COUNT; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            if (probeOnce(port)) return true;
        }
        return false;
    }

    private static boolean probeOnce(int port) {
        // Sending the request itself makes the other instance activate its window, so a true
        // result also means activation was asked for.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), SOCKET_TIMEOUT_MS);
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            sendLine(socket, buildActivateRequest());
            // Only an exact ACK line counts; end of stream, a read timeout or any other reply
            // returns false.
            return ACK_TOKEN.equals(readLine(socket));
        } catch (IOException e) {
            return false;
        }
    }

    /** 组装携带本进程 PID 的激活请求 */
    private static String buildActivateRequest() {
        return ACTIVATE_TOKEN + " " + ProcessHandle.current().pid();
    }

    /**
     * 按进程表检查进程是否存活。
     *
     * @param pid 目标进程 PID(0 或负数返回 false)
     * @return true = 进程存在且存活;false = 不存在/已退出/无权限查询
     */
    public static boolean isProcessAlive(long pid) {
        if (pid <= 0) return false;
        try {
            // An empty Optional means no such process is visible, which counts as not alive.
            return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * 描述目标进程(诊断用):存活状态、命令行与父进程 PID。
     */
    public static String describeProcess(long pid) {
        // For example, describeProcess(0) returns "PID=0(未知)" without touching the process table.
        if (pid <= 0) return "PID=" + pid + "(未知)";
        Optional<ProcessHandle> h = ProcessHandle.of(pid);
        if (h.isEmpty()) return "PID=" + pid + " 不存在于进程表";
        ProcessHandle ph = h.get();
        String cmd = ph.info().command().orElse("?");
        return "PID=" + pid
                + " alive=" + ph.isAlive()
                + " cmd=" + cmd
                + " parent=" + ph.parent().map(p -> String.valueOf(p.pid())).orElse("-");
    }

    /**
     * 退出看门狗:启动一个线程,grace 后若进程仍存活,则把线程堆栈写入日志,
     * 最后 Runtime.halt(0) 强制终止。
     * @param phase 诊断用阶段名(写入日志与线程名)
     * @param graceMs 容忍退出的宽限时长
     */
    public static void armExitWatchdog(String phase, long graceMs) {
        long pid = ProcessHandle.current().pid();
        Thread.ofPlatform().name("exit-watchdog-" + phase, 0).start(() -> {
            try {
                Thread.sleep(graceMs);
            } catch (InterruptedException e) {
                return; // 被中断则不再强杀
            }
            // Wrapped so that a failure while dumping stacks or writing the log still reaches the
            // halt.
            try {
                Log.error(() -> "[STARTUP] ★" + phase + "：请求退出后 " + graceMs
                        + "ms 进程 PID=" + pid + " 仍存活（System.exit 疑似卡在 shutdown hook），活动线程堆栈："
                        + dumpThreadStacks());
            } catch (Throwable ignored) {
                // 取证失败也不影响强杀
            }
            // halt skips shutdown hooks and always exits with status 0.
            Runtime.getRuntime().halt(0);
        });
    }

    /** 抓取除当前线程外所有存活线程的堆栈 */
    public static String dumpThreadStacks() {
        StringBuilder sb = new StringBuilder();
        Thread current = Thread.currentThread();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // Skips the calling thread, which for the watchdog is itself, and threads that died
            // after the snapshot was taken.
            if (t == current || !t.isAlive()) continue;
            sb.append("\n  [").append(t.getName()).append("] daemon=").append(t.isDaemon())
                    .append(" state=").append(t.getState());
            for (StackTraceElement se : e.getValue()) {
                sb.append("\n      at ").append(se);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // ================================== 网络读写 ==================================

    private static void sendLine(Socket s, String msg) throws IOException {
        OutputStream out = s.getOutputStream();
        // Each message is one ASCII line ending in a newline, which is what readLine on the other
        // side waits for.
        out.write((msg + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String readLine(Socket s) throws IOException {
        // A new reader per call may buffer bytes past the first line; this is harmless because
        // each connection reads only one line.
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        return r.readLine();
    }
}

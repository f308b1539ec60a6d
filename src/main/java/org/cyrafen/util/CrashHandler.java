package org.cyrafen.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;

import org.cyrafen.I18n;
import org.cyrafen.app.AppSettings;
import org.cyrafen.core.DurationCache;
import org.cyrafen.ui.Dialogs;

/**
 * JVM 级全局崩溃处理器（实现 {@link Thread.UncaughtExceptionHandler}）。
 * <p>
 * 安装后，任何线程的未捕获异常都会进入 {@link #uncaughtException(Thread, Throwable)}。处理器会：
 * <ol>
 *   <li>把异常堆栈（含线程名、时间戳）追加到日志目录下的 {@code crash.log}
 *       （体积上限 10 MB，超限即轮转备份）；</li>
 *   <li>异常发生在 FX 线程时弹出带可展开堆栈详情的错误弹窗，给出崩溃文件路径，关闭后退出程序；</li>
 *   <li>后台线程发生 JVM 致命错误时直接体面退出；其他后台线程异常只写入日志。</li>
 * </ol>
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** 崩溃附属文件轮转上限：10 MB。 */
    private static final long MAX_LOG_SIZE = 10L * 1024 * 1024;

    /** 写入崩溃日志时使用的时间格式。 */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 退出流程防护标志：首次进入退出流程置 true，后续触发直接忽略，
     * 不重复调用 {@code Platform.exit()}。
     */
    private static final AtomicBoolean exiting = new AtomicBoolean(false);

    /**
     * 单例实例。
     */
    private static CrashHandler instance;

    private CrashHandler() {
    }

    /**
     * 获取单例实例。
     *
     * @return {@link CrashHandler} 单例
     */
    public static synchronized CrashHandler getInstance() {
        // The method is synchronized, so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * crash.log is written before anything else, so the record survives even if the main log or
     * the dialog fails.
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        // 构建并写入崩溃日志（含线程名与时间戳），与应用主日志隔离。
        appendToLog(buildReport(thread, throwable));
        // 同时写入主日志。
        Log.error(() -> "[CRASH] 线程 " + thread.getName()
                + " 未捕获异常: " + throwable.getMessage(), throwable);

        // runLater opens the dialog after this handler returns instead of nesting it in the
        // failing stack. Background non-fatal errors end only that thread.
        if (Platform.isFxApplicationThread()) {
            // FX 线程未捕获异常：弹窗告知用户，关闭后退出（自行 Platform.exit()，不调 System.exit）。
            Platform.runLater(() -> showDialog(thread, throwable));
        } else if (isFatal(throwable)) {
            // 后台线程 JVM 致命错误：触发体面退出。
            Log.error(() -> "[CRASH] 后台线程 JVM 致命错误，触发体面退出", throwable);
            exitApplication();
        }
        // 其他后台线程异常只记录日志，不弹 UI、不退出。
    }

    /**
     * 返回崩溃附属文件所在目录（即日志目录）。
     *
     * @return 日志目录路径
     */
    private Path logDirectory() {
        return Log.getLogDir();
    }

    /**
     * 返回崩溃附属文件的完整路径（JVM 级异常单独崩溃文件 {@code crash.log}）。
     *
     * @return 崩溃附属文件路径（绝对路径字符串）
     */
    private java.lang.String crashLogPath() {
        return logDirectory().resolve("crash.log").toString();
    }

    /**
     * 构造一条崩溃异常记录（含线程名、时间戳与完整堆栈）。
     *
     * @param thread    抛出异常的线程
     * @param throwable 未捕获的异常
     * @return 崩溃记录文本
     */
    private java.lang.String buildReport(final Thread thread, final Throwable throwable) {
        final StringBuilder sb = new StringBuilder();
        sb.append("=== ").append(LocalDateTime.now().format(TIMESTAMP_FORMAT)).append(" ===\n");
        sb.append("线程: ").append(thread.getName())
          .append(" (").append(thread.isDaemon() ? "daemon" : "user")
          .append(")\n");
        final StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        sb.append(sw);
        // The blank lines separate consecutive reports appended to the same file.
        sb.append("\n\n");
        return sb.toString();
    }

    /**
     * 将一条崩溃记录追加到崩溃附属文件尾部；文件超出 10 MB 上限时轮转为
     * backup（{@code crash.log.bak}，覆盖），并新建主文件。
     *
     * @param report 崩溃记录文本
     */
    private void appendToLog(final java.lang.String report) {
        try {
            final Path dir = logDirectory();
            Files.createDirectories(dir);
            final Path file = dir.resolve("crash.log");
            final Path backup = dir.resolve("crash.log.bak");

            // 超过上限则轮转（覆盖备份）并新建文件。
            if (Files.exists(file) && Files.size(file) > MAX_LOG_SIZE) {
                // Files.move without REPLACE_EXISTING fails when the target exists, so the old
                // backup is deleted first.
                Files.deleteIfExists(backup);
                Files.move(file, backup);
            }
            Files.writeString(file, report, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Only IOException is caught here. A failed write never stops the crash from being
            // handled.
            Log.error(() -> "[CRASH] 崩溃日志写入失败: " + e.getMessage(), e);
        }
    }

    /**
     * 在 FX 线程弹出崩溃错误弹窗；弹窗关闭后进入退出流程。
     *
     * @param thread    抛出异常的线程
     * @param throwable 未捕获的异常
     */
    private void showDialog(final Thread thread, final Throwable throwable) {
        final java.lang.String logPath = crashLogPath();
        final Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(I18n.translate("crash.dialog.title"));
        alert.setHeaderText(I18n.translate("crash.dialog.header"));
        alert.setContentText(I18n.formatMessage("crash.dialog.text", logPath));

        // 仅提供「确定」，点击后关闭弹窗并进入退出流程。
        alert.getButtonTypes().setAll(Dialogs.okButton());

        // 可展开的堆栈详情。
        final StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        final TextArea textArea = new TextArea(sw.toString());
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        alert.getDialogPane().setExpandableContent(textArea);
        alert.getDialogPane().setExpanded(false);
        Dialogs.applyDialogStyle((Dialog) alert, AppSettings.getInstance().isDarkTheme());

        // This blocks until OK is clicked, and only then starts the exit.
        alert.showAndWait();
        exitApplication();
    }

    /**
     * 体面退出程序：先刷新时长缓存、保存媒体统计，再调用 {@code Platform.exit()}，
     * 最后由守护线程延迟 300 ms 关闭日志并 {@code halt(1)}。
     * <p>
     * 用 {@link #exiting} CAS 保证整个流程只执行一次。
     */
    private void exitApplication() {
        // The CAS lets only the first caller through, whether that is the dialog or a background
        // fatal error. Later calls return at once.
        if (!exiting.compareAndSet(false, true)) {
            return; // 已在退出流程中，忽略重复触发
        }

        // Each save step has its own try, so one failure, even an OutOfMemoryError, cannot skip
        // the other step or the exit.
        try {
            // Lets queued duration probes finish writing; library statistics are read from the
            // database on demand, so nothing else is held in memory.
            DurationCache.shutdown();
        } catch (Throwable ignored) {
            // 崩溃场景静默吃异常，不阻断退出流程
        }

        // This asks FX to stop, but other non-daemon threads could still keep the JVM running.
        Platform.exit();

        // 由独立守护线程在短暂延迟后关闭日志并 halt。
        Thread.ofPlatform().daemon(true).name("crash-exit", 0).start(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            // halt skips shutdown hooks, so the log writer must be closed here or buffered lines
            // are lost. The exit code is always 1.
            Log.closeWriter();
            // 强制结束 JVM。
            Runtime.getRuntime().halt(1);
        });
    }

    /**
     * 若给定异常为 JVM 致命错误，写入崩溃日志与主日志并触发体面退出；
     * 非致命异常直接返回。
     *
     * @param throwable 待处理的异常
     */
    public static void handleFatal(final Throwable throwable) {
        // Non-fatal errors return without logging anything. The caller stays responsible for them.
        if (!isFatal(throwable)) {
            return;
        }
        // No dialog is shown here. The exit runs on the calling thread whatever thread that is.
        final CrashHandler handler = getInstance();
        final java.lang.String report = "[FATAL] 线程 "
                + Thread.currentThread().getName()
                + " 捕获到 JVM 致命错误，体面退出\n"
                + handler.buildReport(Thread.currentThread(), throwable);
        handler.appendToLog(report);
        Log.error(() -> "[CRASH] JVM 致命错误(" + throwable.getClass().getName()
                + ")，触发体面退出", throwable);
        handler.exitApplication();
    }

    /**
     * 判定给定异常是否为 JVM 致命错误（{@link VirtualMachineError} 或 {@link ThreadDeath}）。
     *
     * @param throwable 待判定异常
     * @return 是致命错误返回 {@code true}
     */
    public static boolean isFatal(final Throwable throwable) {
        // VirtualMachineError covers OutOfMemoryError and StackOverflowError.
        return throwable instanceof VirtualMachineError
                || throwable instanceof ThreadDeath;
    }

    /**
     * 将本处理器安装为全局默认的 JVM 未捕获异常处理器。
     */
    public static void install() {
        // This replaces any earlier default handler. Threads that have their own handler never
        // reach this one.
        Thread.setDefaultUncaughtExceptionHandler(getInstance());
        Log.info(() -> "[CRASH] 全局异常处理器已安装");
    }
}

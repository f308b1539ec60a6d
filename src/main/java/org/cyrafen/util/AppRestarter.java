/*
 * Relaunches the application as a separate process in two steps: requestRestart sets a volatile
 * flag, and restartApp later acts only if that flag is set, starting Cyrafen.exe from the base
 * directory with the --restart argument. It does not end the current JVM. showRestartFailure shows
 * a warning dialog for the case where the launch did not happen.
 */
package org.cyrafen.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.cyrafen.I18n;
import org.cyrafen.app.AppInfo;

/**
 * 应用重启工具：先 {@link #requestRestart()} 置位，之后调用 {@link #restartApp()}
 * 以 {@code Cyrafen.exe --restart} 拉起新实例。
 */
public final class AppRestarter {

    /** 传给新实例的命令行参数。 */
    public static final String RESTART_ARG = "--restart";

    /**
     * Written by requestRestart and read by restartApp and isRestartRequested, possibly on
     * different threads. It is volatile so a value set on one thread is visible on another.
     * Nothing here ever resets it to false.
     */
    private static volatile boolean restartRequested;

    private AppRestarter() {
        // 工具类禁止实例化
    }

    /** 请求应用重启（置位）；实际拉起新实例由 {@link #restartApp()} 完成。 */
    public static void requestRestart() {
        restartRequested = true;
    }

    /** 是否已请求重启。 */
    public static boolean isRestartRequested() {
        return restartRequested;
    }

    /**
     * 定位安装目录下的启动入口（Cyrafen.exe）；无安装目录、文件不存在或出错时返回 null。
     */
    public static Path findExecutable() {
        try {
            Path base = AppInfo.getBaseDir();
            if (base == null) {
                return null;
            }
            Path exe = base.resolve("Cyrafen.exe");
            // Only a regular file counts, so a missing file or a directory with that name gives
            // null.
            return Files.isRegularFile(exe) ? exe : null;
        }
        catch (Throwable t) {
            // Any failure, including one from resolving the base directory, becomes null, so
            // callers need only a null check.
            return null;
        }
    }

    /** 安装结构中是否存在启动入口。 */
    public static boolean hasExecutable() {
        return findExecutable() != null;
    }

    /**
     * 重启应用：未请求重启则跳过；否则以 {@code Cyrafen.exe --restart} 在 exe 所在目录拉起新实例，
     * 输出与错误流均丢弃。不调用 {@link System#exit(int)}。
     * @return true 表示新进程已拉起；false 表示未请求重启、未找到 exe 或拉起失败
     */
    public static boolean restartApp() {
        // Without a prior requestRestart, nothing is launched and false is returned.
        if (!restartRequested) {
            return false;
        }
        Path exe = findExecutable();
        if (exe == null) {
            Log.info(() -> "[PV-RESTART] 开发态或未找到 Cyrafen.exe，降级为手动重启");
            return false;
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(exe.toString(), RESTART_ARG);
            // The child runs with the executable's folder as its working directory, so its
            // relative paths resolve there.
            pb.directory(exe.getParent().toFile());
            // Both streams are discarded, so the child never blocks on a full pipe that this
            // process does not read.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            java.lang.Process child = pb.start();
            Log.info(() -> "[PV-RESTART] 已在 releaseLock 之后拉起新实例：PID=" + child.pid() + " exe=" + exe);
            return true;
        }
        catch (IOException | RuntimeException ex) {
            Log.error(() -> "[PV-RESTART] 拉起新实例失败：" + ex.getMessage(), ex);
            // An IOException from start, or a runtime exception such as a SecurityException, is
            // logged and reported as false.
            return false;
        }
    }

    /** 显示重启失败提示框；提示框无法显示时记警告日志。 */
    public static void showRestartFailure() {
        try {
            JOptionPane.showMessageDialog(null,
                    I18n.translate("main.language.restartFailed"),
                    I18n.translate("main.language.restartFailedTitle"),
                    JOptionPane.WARNING_MESSAGE);
        } catch (Throwable ex) {
            // Throwable is caught so that a dialog failure, for example with no display available,
            // only produces a log line.
            Log.warn(() -> "[PV-RESTART] 失败提示框也无法显示：" + ex.getMessage());
        }
    }

}

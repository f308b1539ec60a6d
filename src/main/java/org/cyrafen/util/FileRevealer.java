/*
 * Opens the system file manager at a file and returns null on success or a localized error message
 * on failure. reveal normalizes the path and opens the parent directory when the target is
 * missing. On Windows it tries ShellExecute first, then a ProcessBuilder launch of explorer, then
 * the IO error message. Other platforms go to openDirectory, which uses java.awt.Desktop. The
 * async variants run the same calls on a daemon thread and pass the result to the callback on that
 * thread, not the caller's.
 */
package org.cyrafen.util;

import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import org.cyrafen.I18n;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * 在系统文件管理器中定位文件或打开目录。
 * <p>
 * Windows 下通过 explorer.exe /select 高亮定位文件（优先 ShellExecute，失败回退 {@link ProcessBuilder}）；
 * 其他平台打开文件所在目录。所有方法返回本地化错误消息，成功时返回 null。
 */
public final class FileRevealer {

    /** 当前 OS 是否 Windows（通过 os.name 判定）。 */
    private static final boolean IS_WINDOWS = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("win");

    private FileRevealer() {
    }

    /**
     * 同步定位指定文件。
     * <ol>
     *   <li>{@code fileToReveal == null} → 返回本地化错误消息</li>
     *   <li>目标不存在 → 打开其父目录</li>
     *   <li>Windows 用 ShellExecute 的 /select 定位，失败回退 ProcessBuilder；其他平台打开父目录</li>
     * </ol>
     */
    public static java.lang.String reveal(Path fileToReveal) {
        if (fileToReveal == null) {
            return I18n.translate("main.reveal.emptyPath");
        }
        // Making the path absolute keeps the parent lookup from failing on bare names: relative
        // "song.mp3" becomes "<cwd>/song.mp3", whose parent is the working directory rather than
        // null.
        Path abs = fileToReveal.toAbsolutePath().normalize();

        if (!Files.exists(abs)) {
            Log.info(() -> "[ShellReveal] 目标不存在，回退父目录: " + abs);
            // For a root path the parent is null, and openDirectory turns that into the no-parent
            // message.
            return openDirectory(abs.getParent());
        }

        if (IS_WINDOWS) {
            return revealWithShellExecute(abs);
        }
        return openDirectory(abs.getParent());
    }

    /**
     * 用 ShellExecute 调用 {@code explorer.exe /select,"<path>"} 定位文件。
     * 返回码大于 32 视为成功；否则或调用抛出异常时回退 {@link #revealWithProcessBuilder(Path)}。
     */
    private static java.lang.String revealWithShellExecute(Path abs) {
        // Quoting the path keeps a path with spaces in one /select argument.
        java.lang.String selectArg = "/select,\"" + abs + "\"";
        try {
            WinDef.INT_PTR rc = Shell32.INSTANCE.ShellExecute(
                    null, "open", "explorer.exe", selectArg, null, WinUser.SW_SHOWNORMAL);
            // A null handle is treated as 0, so it takes the failure branch. ShellExecute reports
            // success with values above 32.
            long code = rc == null ? 0 : rc.longValue();
            if (code > 32) {
                Log.info(() -> "[ShellReveal] explorer /select 已发出(ShellExecute): " + abs);
                return null;
            }
            Log.warn(() -> "[ShellReveal] ShellExecute 返回 " + code + "，尝试回退 ProcessBuilder: " + abs);
        } catch (Throwable t) {
            Log.warn(() -> "[ShellReveal] ShellExecute 不可用: " + errorMessage(t));
        }
        return revealWithProcessBuilder(abs);
    }

    /**
     * 用 {@code ProcessBuilder} 回退定位。
     * 路径含空格或制表符时拒绝回退，返回定位失败消息。
     */
    private static java.lang.String revealWithProcessBuilder(Path abs) {
        java.lang.String pathText = abs.toString();
        // Any space or tab ends the fallback here. For example, "C:\My Files\a.mp3" returns the
        // locate-failed message and no process is started.
        if (pathText.indexOf(' ') >= 0 || pathText.indexOf('\t') >= 0) {
            Log.warn(() -> "[ShellReveal] ShellExecute 失败且路径含空白，拒绝回退 ProcessBuilder: " + abs);
            return I18n.translate("main.reveal.locateFailed");
        }

        java.lang.String selectArg = "/select," + abs;
        try {
            // start() does not wait for explorer, so null means only that the process was
            // launched.
            new ProcessBuilder("explorer.exe", selectArg).start();
            Log.info(() -> "[ShellReveal] explorer /select 已发出(ProcessBuilder 回退): " + abs);
            return null;
        } catch (IOException e) {
            Log.warn(() -> "[ShellReveal] explorer /select 失败: " + errorMessage(e));
            return revealFallback();
        }
    }

    /** 返回 IO 错误的本地化消息。 */
    private static java.lang.String revealFallback() {
        return I18n.translate("main.reveal.ioError");
    }

    /**
     * 异步定位：在后台守护线程执行 {@link #reveal(Path)}，不阻塞调用线程；
     * 完成后以 {@link java.lang.String}（错误消息或 null）回到回调。
     */
    public static void revealAsync(Path fileToReveal,
                                   Consumer<java.lang.String> onDone) {
        // Runtime exceptions are caught here so that onDone is still called, with the IO error
        // message, when reveal throws.
        Thread t = new Thread(() -> {
            java.lang.String rc;
            try {
                rc = reveal(fileToReveal);
            } catch (RuntimeException ex) {
                Log.error(() -> "[ShellReveal.err] 定位异常: " + errorMessage(ex), ex);
                rc = revealFallback();
            }
            if (onDone != null) {
                onDone.accept(rc);
            }
        }, "shell-reveal");
        // setDaemon must come before start, and a daemon thread does not keep the JVM alive at
        // shutdown.
        t.setDaemon(true);
        t.start();
    }

    /**
     * 在文件管理器中打开 {@code dir}。
     * <ol>
     *   <li>{@code dir} 为 null → 返回无父目录消息</li>
     *   <li>当前平台不支持 java.awt.Desktop → 返回不支持消息</li>
     *   <li>IO/运行时异常 → 返回 IO 错误消息，不向上抛出</li>
     * </ol>
     */
    public static java.lang.String openDirectory(Path dir) {
        if (dir == null) {
            return I18n.translate("main.reveal.noParent");
        }
        Path target = dir.toAbsolutePath().normalize();
        try {
            // The support check sits inside the try, so its runtime failures also map to the IO
            // error message.
            if (!Desktop.isDesktopSupported()) {
                return I18n.translate("main.reveal.unsupported");
            }
            // Desktop.open throws IllegalArgumentException when the directory does not exist, so a
            // missing directory returns the IO error message.
            Desktop.getDesktop().open(target.toFile());
            return null;
        } catch (IOException | RuntimeException e) {
            Log.warn(() -> "[ShellReveal] 打开目录失败: " + dir + " " + errorMessage(e));
            return revealFallback();
        }
    }

    /**
     * 异步打开目录：在后台守护线程执行 {@link #openDirectory(Path)}，
     * 不阻塞调用线程；完成后通过 {@code onDone} 回调结果（错误消息或 null）。
     */
    public static void openDirectoryAsync(Path dir,
                                          Consumer<java.lang.String> onDone) {
        // Same pattern as revealAsync: exceptions become the IO error message, and the callback
        // runs on this daemon thread.
        Thread t = new Thread(() -> {
            java.lang.String rc;
            try {
                rc = openDirectory(dir);
            } catch (RuntimeException ex) {
                Log.error(() -> "[ShellReveal.err] 打开目录异常: " + errorMessage(ex), ex);
                rc = revealFallback();
            }
            if (onDone != null) {
                onDone.accept(rc);
            }
        }, "shell-open-dir");
        t.setDaemon(true);
        t.start();
    }

    private static java.lang.String errorMessage(Throwable t) {
        java.lang.String m = t.getMessage();
        // A null or blank message falls back to the class name, so a bare NullPointerException is
        // logged as "NullPointerException".
        return m == null || m.isBlank() ? t.getClass().getSimpleName() : m;
    }
}

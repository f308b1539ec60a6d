/*
 * Sets the Windows title bar colors through DWM to match the app's dark theme setting. install
 * watches the JavaFX window list and each window's showing state. Whenever a window shows, apply
 * runs later on the FX thread, finds the native handle by title, checks that it belongs to this
 * process, and writes the dark-mode and color attributes. applyAll reapplies the current setting
 * to every open window. On other systems both entry points return at once.
 */
package org.cyrafen.util;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.cyrafen.app.AppSettings;

/** 让 Windows 的窗口标题栏随「夜间模式」深色化（DWM 属性）。非 Windows 平台为空操作。 */
public final class WinDarkTitle {

    private static final boolean WINDOWS =
            System.getProperty("os.name", "").startsWith("Windows");

    /**
     * Dark mode is written under both attribute IDs, and setInt ignores a call that fails.
     */
    private static final int DWMWA_USE_IMMERSIVE_DARK_MODE_OLD = 19;
    private static final int DWMWA_USE_IMMERSIVE_DARK_MODE     = 20;
    private static final int DWMWA_BORDER_COLOR                = 34;
    private static final int DWMWA_CAPTION_COLOR               = 35;
    private static final int DWMWA_TEXT_COLOR                  = 36;

    private static final int COLOR_CAPTION = 0x221F1E;
    private static final int COLOR_BORDER  = 0x221F1E;
    private static final int COLOR_TEXT    = 0xDAD4D2;
    /** DWMWA_COLOR_DEFAULT: restores the system-drawn color. */
    private static final int COLOR_DEFAULT = 0xFFFFFFFF;

    /**
     * Set on the first call so that repeated install calls add no second set of listeners.
     */
    private static boolean installed = false;

    private WinDarkTitle() {}

    /** 安装：为已存在和此后新建的所有 Stage 注册显示监听，并应用一次。 */
    public static void install() {
        if (!WINDOWS || installed) return;
        installed = true;
        // Windows opened later are hooked as soon as they join the global list.
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                for (Window w : change.getAddedSubList()) {
                    hook(w);
                }
            }
        });
        for (Window w : Window.getWindows()) {
            hook(w);
        }
    }

    /** 对所有当前窗口重新应用标题栏主题。 */
    public static void applyAll() {
        if (!WINDOWS) return;
        for (Window w : Window.getWindows()) {
            apply(w);
        }
    }

    private static void hook(Window window) {
        // Applies on every show; runLater defers the work until after the show event has been
        // handled.
        window.showingProperty().addListener((obs, was, isShowing) -> {
            if (isShowing) {
                Platform.runLater(() -> apply(window));
            }
        });
        if (window.isShowing()) {
            Platform.runLater(() -> apply(window));
        }
    }

    private static void apply(Window window) {
        try {
            if (!(window instanceof Stage stage)) return;
            String title = stage.getTitle();
            if (title == null || title.isBlank()) return;
            // The handle is looked up by exact title, which is why stages with a blank title are
            // skipped above.
            WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, title);
            if (hwnd == null) return;
            // 仅对本进程窗口生效
            IntByReference pid = new IntByReference();
            User32.INSTANCE.GetWindowThreadProcessId(hwnd, pid);
            if (pid.getValue() != Kernel32.INSTANCE.GetCurrentProcessId()) return;

            boolean dark = AppSettings.getInstance().isDarkTheme();
            setInt(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE_OLD, dark ? 1 : 0);
            setInt(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE,     dark ? 1 : 0);
            if (dark) {
                // 标题栏/边框用深色，文字用浅色
                setInt(hwnd, DWMWA_CAPTION_COLOR, COLOR_CAPTION);
                setInt(hwnd, DWMWA_TEXT_COLOR,    COLOR_TEXT);
                setInt(hwnd, DWMWA_BORDER_COLOR,  COLOR_BORDER);
            } else {
                // In light mode the three colors are reset to the system default instead of
                // keeping any earlier dark values.
                setInt(hwnd, DWMWA_CAPTION_COLOR, COLOR_DEFAULT);
                setInt(hwnd, DWMWA_TEXT_COLOR,    COLOR_DEFAULT);
                setInt(hwnd, DWMWA_BORDER_COLOR,  COLOR_DEFAULT);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void setInt(WinDef.HWND hwnd, int attrId, int value) {
        // Each attribute is passed as a pointer to a 4-byte int buffer; native errors are
        // swallowed, so a failure on one attribute does not stop the others.
        try (Memory mem = new Memory(4)) {
            mem.setInt(0, value);
            Dwmapi.INSTANCE.DwmSetWindowAttribute(hwnd, attrId, mem, 4);
        } catch (Throwable ignored) {
        }
    }

    /** 直接绑定 dwmapi.dll，属性值是 int 指针 */
    interface Dwmapi extends Library {
        Dwmapi INSTANCE = Native.load("dwmapi", Dwmapi.class, W32APIOptions.DEFAULT_OPTIONS);
        int DwmSetWindowAttribute(WinDef.HWND hwnd, int attr, Pointer value, int size);
    }
}

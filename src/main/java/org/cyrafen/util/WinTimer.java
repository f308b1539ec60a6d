/*
 * Raises the Windows system timer resolution to 1 ms and restores it, through winmm's
 * timeBeginPeriod and timeEndPeriod. The volatile enabled flag turns each call into a no-op when
 * the timer is already in the requested state, so disable ends only a period that enable began.
 * Failures go to CrashHandler.handleFatal and are then logged as warnings.
 */
package org.cyrafen.util;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Locale;

/**
 * Windows 高精度定时器（1ms）封装。
 * 仅当 OS 是 Windows 时生效；其他平台空操作。
 */
public final class WinTimer {

    private static volatile boolean enabled = false;

    private WinTimer() {}

    public static void enableHighResolution() {
        if (enabled) return;
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // The name is compared in lowercase, so any OS name containing "win" qualifies.
        if (!osName.contains("win")) return;
        try {
            WinMM lib = Native.load("winmm", WinMM.class);
            lib.timeBeginPeriod(1);
            enabled = true;
            Log.info(() -> "[WinTimer] Windows 高精度定时器已开启（1ms）");
        } catch (Throwable t) {
            CrashHandler.handleFatal(t);
            Log.warn(() -> "[WinTimer] 高精度定时器开启失败: " + t.getMessage());
        }
    }

    public static void disableHighResolution() {
        if (!enabled) return;
        try {
            WinMM lib = Native.load("winmm", WinMM.class);
            lib.timeEndPeriod(1);
            enabled = false;
            Log.info(() -> "[WinTimer] Windows 高精度定时器已恢复");
        } catch (Throwable t) {
            CrashHandler.handleFatal(t);
            Log.warn(() -> "[WinTimer] 恢复定时器失败: " + t.getMessage());
        }
    }

    private interface WinMM extends Library {
        int timeBeginPeriod(int uPeriod);
        int timeEndPeriod(int uPeriod);
    }
}

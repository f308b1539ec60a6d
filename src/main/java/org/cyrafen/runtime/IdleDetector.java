/*
 * Keeps a single timestamp of the latest user input and answers how long the user has been idle.
 * On Windows, a daemon thread polls GetLastInputInfo every 500 ms and rewrites that timestamp from
 * system-wide input. If the probe call fails or throws, JavaFX key, mouse and scroll filters on
 * the given scene update it instead, which covers only this application's window. markActivity can
 * also be called directly. All readers compute idle time as tick() minus the stored value, so the
 * stored value must stay in tick() units.
 */
package org.cyrafen.runtime;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinUser;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * Windows 真系统级空闲感知器.
 *
 * <p>用 {@link User32#GetLastInputInfo} 轮询系统级最后输入时间戳，捕获**所有**键鼠事件
 * （含本应用外的）。这样后台 executor 判定"用户空闲"用的是真系统级状态，
 * 而不是 Scene 级事件过滤器能看到的局部视角。</p>
 *
 * <p>JNA 为非平台版自动抛异常时（macOS/Linux），降级到 Scene 级事件过滤器——
 * 精度差一点但不崩溃，至少本应用界面里能感知空闲。</p>
 */
public final class IdleDetector {

    private static final IdleDetector INSTANCE = new IdleDetector();

    /** 最近用户活动时间戳（毫秒，monotonic）。 */
    private final AtomicLong lastActivityTick =
            new AtomicLong(tick());

    /**
     * Set before the poll thread starts and cleared inside pollLoop on an unexpected error; the
     * loop exits once it is false.
     */
    private volatile boolean polling = false;

    /** 判定"系统空闲"的阈值：≥ 5s */
    private static final long IDLE_THRESHOLD_MS = 5000;

    /** 上次空闲状态（用于边沿触发日志，避免每 500ms 重复打同一行） */
    private boolean wasIdle = false;

    private Thread pollThread;

    private IdleDetector() {}

    /** GetTickCount64（毫秒）；非 Windows 无 Kernel32，改用单调时钟。 */
    private static long tick() {
        // On Windows this matches the GetTickCount64 clock used in pollLoop, so the values written
        // there and here are comparable. Elsewhere, nanoTime is converted to milliseconds.
        return com.sun.jna.Platform.isWindows() ? Kernel32.INSTANCE.GetTickCount64() : System.nanoTime() / 1_000_000L;
    }

    public static IdleDetector getInstance() {
        return INSTANCE;
    }

    /**
     * 在 Scene 上安装空闲感知器。
     * Windows 优先用系统级 GetLastInputInfo 轮询；失败则降级到 Scene 事件过滤器。
     */
    public void install(Scene scene) {
        // Reset first so idleMillis starts near zero, however long ago the class was loaded.
        markActivity();   // 启动时记一次活动，避免初始值异常
        boolean nativeOk = startNativePoll();
        if (!nativeOk) {
            installSceneFilters(scene);   // 降级兜底（非 Windows 或 JNA 失败）
        }
        final String mode = nativeOk ? "系统级(GetLastInputInfo)" : "Scene事件过滤器(降级)";
        Log.info(() -> "[IDLE] 空闲感知已安装: " + mode);
    }

    /**
     * 启动系统级 GetLastInputInfo 轮询线程。失败返回 false。
     *
     * <p>每 500ms 查一次系统空闲状态，并做**边沿触发**日志：从"有活动"→"空闲≥5s"
     * 或反向才打一行，避免空闲状态下每 500ms 重复打"空闲中"刷日志面板。</p>
     */
    private boolean startNativePoll() {
        try {
            // 试探一次 API 可用性（非 Windows 会抛 UnsatisfiedLinkError）
            var info = new WinUser.LASTINPUTINFO();
            // A false return means the API is present but failing; no poll thread is started and
            // the caller falls back to the scene filters.
            if (!User32.INSTANCE.GetLastInputInfo(info)) {
                Log.warn(() -> "[IDLE] GetLastInputInfo 调用失败，降级到 Scene 过滤器");
                return false;
            }
            // Set before the thread starts so the first check in pollLoop passes.
            polling = true;
            pollThread = new Thread(this::pollLoop, "idle-poll");
            pollThread.setDaemon(true);
            pollThread.start();
            return true;
        } catch (Throwable e) {
            CrashHandler.handleFatal(e);
            Log.warn(() -> "[IDLE] 系统级空闲检测不可用: " + e.getMessage());
            return false;
        }
    }

    /** 轮询循环：每 500ms 查系统空闲并更新 lastActivityTick。 */
    private void pollLoop() {
        while (polling && !Thread.currentThread().isInterrupted()) {
            try {
                var info = new WinUser.LASTINPUTINFO();
                if (User32.INSTANCE.GetLastInputInfo(info)) {
                    // GetLastInputInfo 返回"系统 tick 值"（GetTickCount 单位），计算已过 ms
                    // 注意 GetTickCount 32-bit 会在 ~49.7 天翻转，用 Integer.toUnsignedLong 转无符号
                    long nowTick = Kernel32.INSTANCE.GetTickCount64();
                    long lastInputTick = Integer.toUnsignedLong(info.dwTime);
                    // Masking to 32 bits handles rollover of the 32-bit dwTime. With nowTick
                    // 0x2_0000_0010 and dwTime 0xFFFFFFF0, the raw difference 0x1_0000_0020 masks
                    // to 0x20, which is 32 ms.
                    long systemIdleMs = (nowTick - lastInputTick) & 0xFFFFFFFFL;
                    // 把"空闲时间戳"回推到从 now 减去 idleMs = 绝对时间戳，以便 idleMillis() 统一用
                    lastActivityTick.set(nowTick - systemIdleMs);
                    // 边沿触发日志：空闲状态变化才打一行，避免刷屏
                    boolean nowIdle = systemIdleMs >= IDLE_THRESHOLD_MS;
                    // wasIdle is read and written only by this thread, so the edge detection needs
                    // no synchronization.
                    if (nowIdle != wasIdle) {
                        wasIdle = nowIdle;
                        if (nowIdle) {
                            Log.info(() -> "[IDLE] 系统进入空闲: 键鼠已停止 "
                                    + systemIdleMs + "ms，后台预热即将恢复");
                        } else {
                            Log.info(() -> "[IDLE] 检测到用户活动: 后台预热应在 1~2s 内全部让位");
                        }
                    }
                }
                // The sleep also runs when GetLastInputInfo returns false, so a failing call is
                // retried every 500 ms without updating the timestamp.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable e) {
                CrashHandler.handleFatal(e);
                // Any other throwable stops polling for good. After that, only explicit
                // markActivity calls update the timestamp, because the scene filters were not
                // installed in this mode.
                polling = false;
                Log.warn(() -> "[IDLE] 系统级轮询异常，已停止: " + e.getMessage());
                break;
            }
        }
    }

    /**
     * 降级：用 Scene 级事件过滤器（仅在本 app 内部捕获）。
     * 每个输入事件都调用 markActivity()。
     */
    private void installSceneFilters(Scene scene) {
        // With a null scene, no filters are added and only explicit markActivity calls update the
        // timestamp.
        if (scene == null) return;
        scene.addEventFilter(KeyEvent.ANY, e -> markActivity());
        scene.addEventFilter(MouseEvent.ANY, e -> markActivity());
        scene.addEventFilter(ScrollEvent.ANY, e -> markActivity());
    }

    /** 显式通知"刚才有用户活动"。 */
    public void markActivity() {
        lastActivityTick.set(tick());
    }

    /** 距上次用户活动经过的毫秒数。 */
    public long idleMillis() {
        // Example: a stored value of 10,000 with tick() at 16,500 gives 6,500 ms idle.
        return tick() - lastActivityTick.get();
    }

    /** 空闲是否已足够（{@code idleMillis >= thresholdMs}）。 */
    public boolean isIdleFor(long thresholdMs) {
        // With the example above, isIdleFor(5000) is true and isIdleFor(10000) is false.
        return idleMillis() >= thresholdMs;
    }

    /** 最近一次输入发生时间的本地时间戳（携带秒和毫秒，用于诊断日志）. */
    public String lastActivityTimestamp() {
        // Turns the monotonic idle span into wall-clock time by subtracting it from
        // currentTimeMillis. For example, 1,500 ms of idle time yields a time 1.5 s before now.
        long ms = System.currentTimeMillis() - idleMillis();
        LocalDateTime ts = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(ms), ZoneId.systemDefault());
        return ts.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
    }
}

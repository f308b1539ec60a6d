/*
 * Samples heap usage every 5 seconds on a low-priority daemon thread and maps the ratio used/max
 * to NORMAL, WARNING (at least 0.70) or CRITICAL (at least 0.85). Only a change of level is logged
 * and passed on to registered listeners. WARNING calls onWarning, CRITICAL calls onCritical, and a
 * return to NORMAL only logs. The current level lives in a field updated by the sampler. start
 * must be called to begin sampling, and after stop the executor cannot be started again.
 */
package org.cyrafen.runtime;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cyrafen.util.Log;

/**
 * 内存监测器——周期采样 JVM 堆占用率，用 warning(70%) 和 critical(85%) 两级阈值通知监听者.
 *
 * <h3>设计原则</h3>
 * <ul>
 *   <li><b>主动式</b>：堆到水位 ≥70% 就通知调用方，不等到 OOM</li>
 *   <li><b>多级阈值</b>：70% 触发 warning；85% 触发 critical</li>
 *   <li><b>采样低频</b>：5s 采一次</li>
 * </ul>
 */
public final class MemoryMonitor {

    private static final MemoryMonitor INSTANCE = new MemoryMonitor();

    /** 采样间隔（秒） */
    private static final int SAMPLE_INTERVAL_SECONDS = 5;

    /** 警告阈值：堆使用率 ≥70% */
    private static final double WARNING_RATIO = 0.70;

    /** 紧急阈值：堆使用率 ≥85% */
    private static final double CRITICAL_RATIO = 0.85;

    private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    /**
     * CopyOnWriteArrayList lets listeners be added or removed during notification, since each
     * notification iterates a snapshot. Duplicates are allowed, and a duplicate is called twice
     * per change.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService scheduler;

    /** 当前监测状态（warning/critical）—避免每次采样都通知 */
    private volatile MemoryLevel level = MemoryLevel.NORMAL;

    private volatile boolean started = false;

    private MemoryMonitor() {
        // 单一 daemon 线程，不能让 JVM 关闭时卡住
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "mem-monitor");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    public static MemoryMonitor getInstance() {
        return INSTANCE;
    }

    /** 启动定时采样（幂等） */
    public synchronized void start() {
        // synchronized keeps two concurrent callers from scheduling two samplers. Once stop has
        // shut the executor down, start returns without effect.
        if (started || scheduler.isShutdown()) return;
        started = true;
        // The first sample runs 5 s after start, and each later one runs 5 s after the previous
        // one finishes.
        scheduler.scheduleWithFixedDelay(
                this::sample, SAMPLE_INTERVAL_SECONDS,
                SAMPLE_INTERVAL_SECONDS, TimeUnit.SECONDS);
        Log.info(() -> "[MEM-MONITOR] 内存监测已启动（间隔=" + SAMPLE_INTERVAL_SECONDS
                + "s 警告=" + (int) (WARNING_RATIO * 100) + "% 紧急=" + (int) (CRITICAL_RATIO * 100) + "%）");
    }

    /** 停止采样 */
    public void stop() {
        scheduler.shutdownNow();
        Log.info(() -> "[MEM-MONITOR] 内存监测已停止");
    }

    /** 注册回调——堆占用触警时触发 onWarning / onCritical */
    public void addListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * 采样当前堆占用率（调用方可手动调一次）.
     * 返回 0~1 的小数；堆上限未知时返回 0。
     */
    public double getHeapUsageRatio() {
        MemoryUsage heap = memoryBean.getHeapMemoryUsage();
        long used = heap.getUsed();
        long max = heap.getMax();
        // getMax is -1 when undefined; returning 0 keeps the level at NORMAL instead of dividing
        // by a negative value.
        if (max <= 0) return 0.0;  // 上限未知时按安全处理
        // Example: 700MB used of a 1000MB max gives 0.70, exactly the warning boundary.
        return (double) used / max;
    }

    /** 当前堆已用（MB，便于日志） */
    public long getUsedHeapMb() {
        return memoryBean.getHeapMemoryUsage().getUsed() / (1024 * 1024);
    }

    /** 堆上限（MB）；未知时返回 -1 */
    public long getMaxHeapMb() {
        long max = memoryBean.getHeapMemoryUsage().getMax();
        return max > 0 ? max / (1024 * 1024) : -1;
    }

    private void sample() {
        try {
            double ratio = getHeapUsageRatio();
            MemoryLevel newLevel;
            // The higher threshold is checked first, so 0.90 becomes CRITICAL rather than WARNING,
            // while 0.72 becomes WARNING.
            if (ratio >= CRITICAL_RATIO) newLevel = MemoryLevel.CRITICAL;
            else if (ratio >= WARNING_RATIO) newLevel = MemoryLevel.WARNING;
            else newLevel = MemoryLevel.NORMAL;

            // Notifications fire only on a change. A jump from NORMAL straight to CRITICAL calls
            // only onCritical, and a drop from CRITICAL to WARNING calls onWarning again.
            if (newLevel != level) {
                level = newLevel;
                // 状态变化统一打一次日志；WARNING/CRITICAL 走 WARN 级，NORMAL 走 INFO
                if (newLevel == MemoryLevel.NORMAL) {
                    // The MB figures are read again at log time, so they can differ slightly from
                    // the ratio that triggered the change.
                    Log.info(() -> "[MEM-MONITOR] 堆水位变化：" + newLevel
                            + " 使用率=" + (int) (ratio * 100) + "% 已用="
                            + getUsedHeapMb() + "MB/" + getMaxHeapMb() + "MB");
                } else {
                    Log.warn(() -> "[MEM-MONITOR] 堆水位变化：" + newLevel
                            + " 使用率=" + (int) (ratio * 100) + "% 已用="
                            + getUsedHeapMb() + "MB/" + getMaxHeapMb() + "MB");
                }
                notifyListeners(newLevel);
            }
        } catch (Exception ex) {
            // Catching here matters because a task scheduled with scheduleWithFixedDelay that
            // throws suppresses all of its later runs.
            Log.error(() -> "[MEM-MONITOR] 检测异常：" + ex.getMessage(), ex);
        }
    }

    private void notifyListeners(MemoryLevel level) {
        for (Listener l : listeners) {
            // Each listener's exception is caught separately, so one failing listener does not
            // stop the others from being called.
            try {
                switch (level) {
                    case WARNING -> l.onWarning();
                    case CRITICAL -> l.onCritical();
                    default -> { /* NORMAL 不回调 */ }
                }
            } catch (Exception ex) {
                Log.error(() -> "[MEM-MONITOR] 回调执行异常：" + ex.getMessage(), ex);
            }
        }
    }

    public interface Listener {
        /** 堆使用率进入 ≥70% 的警告区 */
        void onWarning();
        /** 堆使用率进入 ≥85% 的紧急区 */
        void onCritical();
    }

    private enum MemoryLevel { NORMAL, WARNING, CRITICAL }
}

package org.cyrafen.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.cyrafen.util.Log;

/**
 * 批量 FX 任务队列：把多个零碎 {@code Platform.runLater} 合并成一次投递.
 *
 * <p>合并刷新：把"回调"攒在 ConcurrentLinkedQueue 里，首个回调入队后由守护线程延迟 16ms
 * 用一次 {@code runLater} 投递 drain——这一次唤醒顺手把 16ms 内的多个 UI 更新一起做完。</p>
 *
 * <h3>线程模型</h3>
 * <ul>
 *   <li>{@link #enqueue(Runnable)} 可从**任意**线程调用（异步线程、后台线程、FX 线程）</li>
 *   <li>队列在 FX 线程上消费：每次 drain 清空当前队列。</li>
 *   <li>{@link #shutdown()} 在 app 退出时调，flush 掉未处理回调。</li>
 * </ul>
 */
public final class FxBatcher {

    private static final FxBatcher INSTANCE = new FxBatcher();

    /** 回调队列：调用者任意线程 enqueue，drain 时出队 */
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();

    /** 是否已有一次刷新安排（避免重复 Platform.runLater 浪费） */
    private final AtomicBoolean drainScheduled = new AtomicBoolean(false);

    /** 延迟 16ms 安排 drain 的单线程定时器 */
    private final ScheduledExecutorService scheduler;

    private FxBatcher() {
        // One daemon thread is enough, because at most one delayed drain is pending at any moment.
        ScheduledThreadPoolExecutor s = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "fx-batcher");
            t.setDaemon(true);
            return t;
        });
        s.setRemoveOnCancelPolicy(true);
        this.scheduler = s;
    }

    public static FxBatcher getInstance() {
        return INSTANCE;
    }

    /**
     * 提交一个 FX 任务（任意线程都可调）。
     *
     * <ul>
     *   <li>如果调用线程**就是 FX 线程**：直接执行（跳过批量——没必要再绕一圈）</li>
     *   <li>否则：入队 + 确保已安排一次延迟 drain（16ms 后 Platform.runLater 一次清空）</li>
     * </ul>
     */
    public void enqueue(Runnable task) {
        if (task == null) return;
        // Runs inline, so an FX-thread task can run before tasks queued earlier from other
        // threads.
        if (Platform.isFxApplicationThread()) {
            task.run();
            return;
        }
        pending.add(task);
        // 若尚未安排 drain，安排一次。AtomicBoolean 避免重复提交。
        if (!drainScheduled.getAndSet(true)) {
            try {
                scheduler.schedule(this::scheduleDrain, 16, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // schedule throws once the scheduler is shut down. Posting straight to runLater
                // keeps the task from being stranded.
                drainScheduled.set(false);
                // Scheduler 已关闭：直接 runLater 兜底（保证任务不丢）
                scheduleDrain();
            }
        }
    }

    /**
     * 立即 drain 当前队列（必须在 FX 线程）。
     * 通常由 scheduleDrain 通过 Platform.runLater 调用；也可手动触发。
     */
    public void drain() {
        // Off the FX thread this does nothing, and the queue keeps its tasks.
        if (!Platform.isFxApplicationThread()) return;
        List<Runnable> batch = new ArrayList<>(pending.size());
        Runnable r;
        // Takes a snapshot first. Tasks added while the batch runs wait for the next drain.
        while ((r = pending.poll()) != null) {
            batch.add(r);
        }
        for (Runnable task : batch) {
            try {
                task.run();
            } catch (Exception ex) {
                logDrainError(ex);
            }
        }
    }

    /** 安排一次 drain（Platform.runLater），清掉 drainScheduled 标志。 */
    private void scheduleDrain() {
        // The flag is cleared before the drain runs. A task added after the poll loop then
        // schedules a fresh drain instead of waiting forever.
        drainScheduled.set(false);
        Platform.runLater(this::drain);
    }

    private static void logDrainError(Exception ex) {
        Log.error(
                () -> "[FX-BATCH] 回调执行异常: " + ex.getMessage(), ex);
    }

    /** 退出时调：停止定时器；把未处理任务 flush。 */
    public void shutdown() {
        // Cancels any pending delayed drain, then flushes directly or through runLater.
        scheduler.shutdownNow();
        if (Platform.isFxApplicationThread()) {
            drain();
        } else {
            scheduleDrain();
        }
    }
}

/*
 * Accumulates render-loop counters between reports and logs their averages once per REPORT_EVERY
 * tasks. The record methods only add to fields. recordTask computes the per-interval averages,
 * reads the host's counters, logs one line and then resets every interval accumulator.
 */
package org.cyrafen.float_.decode;

import org.cyrafen.util.Log;

/**
 * 渲染循环的性能统计聚合器。
 *
 * 每 REPORT_EVERY 个渲染任务打一次聚合日志：
 *   - 渲染任务平均耗时
 *   - 渲染线程平均 sleep 耗时
 *   - 平均队列深度 + 填满次数
 *   - 丢帧原因分解（迟到 / P6 推进 / 保活）
 *   - FX 上屏 update 耗时 + 尺寸不符次数
 *
 * 纯观测用途，只负责打日志。
 */
final class RenderStats {
    private static final int REPORT_EVERY = 60;

    private final FrameScheduler.PumpHost host;
    private final int queueCapacity;

    private long taskNanos;
    private long totalSleepNs;
    private long queueDepthSum;
    private long fullQueueHits;
    private long lateFrames;
    private long p6Advances;
    private long keepAlives;
    /** 渲染任务计数；每渲染任务 +1，用于每 REPORT_EVERY 个任务触发一次聚合日志 */
    private long taskCount;
    private long lastReportTaskCount;

    RenderStats(FrameScheduler.PumpHost host, int queueCapacity) {
        this.host = host;
        this.queueCapacity = queueCapacity;
    }

    /** 累加队列深度 + 记录是否"满队列" */
    void recordQueueDepth(int qDepth) {
        queueDepthSum += qDepth;
        if (qDepth >= queueCapacity) fullQueueHits++;
    }

    void recordLateFrame() { lateFrames++; }

    void recordP6Advance(int n) { p6Advances += n; }

    void recordKeepAlive() { keepAlives++; }

    /**
     * 每渲染任务结束时调：累加 taskNanos / totalSleepNs，按 REPORT_EVERY 节流打印聚合日志。
     */
    void recordTask(long taskStart, long sleepNs) {
        // A zero start time means no task was timed, so nothing is counted.
        if (taskStart == 0L) return;
        long taskElapsedNs = System.nanoTime() - taskStart;
        taskNanos += taskElapsedNs;
        totalSleepNs += sleepNs;
        taskCount++;

        // taskCount rises by one per call, so a report fires exactly every 60 tasks and
        // intervalTasks is always 60.
        if (taskCount - lastReportTaskCount < REPORT_EVERY) return;

        long intervalTasks = taskCount - lastReportTaskCount;
        // Example: 60 tasks totalling 300,000,000 ns average 5,000,000 ns, which is logged as 5000
        // us.
        long avgTaskUs = (taskNanos / intervalTasks) / 1000L;
        long avgSleepUs = (totalSleepNs / intervalTasks) / 1000L;
        long avgQueueDepth = queueDepthSum / intervalTasks;
        long fullQueueCount = fullQueueHits;
        long late = lateFrames;
        long skip = p6Advances;
        long keep = keepAlives;
        long totalTasks = taskCount;
        long[] fxStats = host.getCounters();
        // Host counters are read as total update ns, update count and size-mismatch count; a zero
        // count logs 0 us instead of dividing by zero.
        long fxAvgUpUs = fxStats[1] > 0 ? (fxStats[0] / fxStats[1]) / 1000L : 0;
        final long finalIntervalTasks = intervalTasks;
        Log.info(() -> String.format(
                "[FFmpegPlayer][PERF-RENDER] 最近%d渲染任务: task=%dus(sleep=%dus) " +
                        "queue=%d/%d 满=%d | 丢帧 迟到=%d P6推进=%d 保活=%d | " +
                        "FX上屏 update=%dus×%d 尺寸不符=%d | 累计任务=%d",
                finalIntervalTasks, avgTaskUs, avgSleepUs, avgQueueDepth, queueCapacity,
                fullQueueCount, late, skip, keep,
                fxAvgUpUs, fxStats[1], fxStats[2], totalTasks));

        taskNanos = 0L;
        totalSleepNs = 0L;
        queueDepthSum = 0L;
        fullQueueHits = 0L;
        lateFrames = 0L;
        p6Advances = 0L;
        keepAlives = 0L;
        // The host's counters are left untouched, and totalTasks keeps growing across reports.
        lastReportTaskCount = taskCount;
    }

}

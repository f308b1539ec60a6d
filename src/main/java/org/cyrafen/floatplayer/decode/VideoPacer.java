/*
 * Slows a video decode thread while a frame's PTS leads the sink's audio clock by more than the
 * sink's read-ahead threshold. throttle checks the lead once and skips pacing when the clock is
 * unavailable or the excess is implausibly large. Otherwise it sleeps in short slices, rechecking
 * the clock, until the lead falls within the threshold, the generation changes, the sink closes or
 * the wait budget runs out.
 */
package org.cyrafen.floatplayer.decode;

import org.cyrafen.float_.decode.PlaybackSink;
import org.cyrafen.util.Log;

/**
 * 视频限速器：视频 PTS 领先主时钟（readAhead）超过 sink 给出的阈值时，在墙钟预算内分片 sleep，
 * 等主时钟追上。
 *
 * <p>超出阈值的部分若大于 3000ms，判定为 PTS/时钟异常：本帧不按时间限速，改由帧队列背压，
 * 仅首次告警。否则限速至收敛或墙钟预算（{@link #WAIT_BUDGET_MS}）用尽；预算用尽时首次告警，
 * 放弃本帧限速，同样交由帧队列背压。
 */
public final class VideoPacer {

    private static final long WAIT_BUDGET_MS = 120L;   // 单帧限速墙钟预算

    private final PlaybackSink.VideoSink sink;
    /**
     * Like limitWarned, set once and never cleared, so each warning is logged at most once per
     * pacer.
     */
    private boolean sleepWarned;    // 预算用尽告警已发

    private static final int  MAX_SLEEP_MS  = 20;

    private static final long READ_AHEAD_EXCESS_US = 5_000_000L;   // 5s：超出阈值部分大于此判异常超限
    private static final long READ_AHEAD_ABSURD_US = 3_000_000L;   // 3s：超出阈值部分大于此判物理不可能
    private boolean limitWarned;    // 物理不可能告警已发

    public VideoPacer(PlaybackSink.VideoSink sink) {
        this.sink = sink;
    }

    /**
     * @param onWaitTick 等待中每次醒来后执行
     * @return 本帧实际限速耗时（ms），未限速为 0
     */
    public long throttle(long videoPtsUs, int gen, Runnable onWaitTick) throws InterruptedException {
        // 取主时钟；哨兵值表示暂不可用
        long audioClock = sink.getAudioClock(videoPtsUs);
        // Long.MIN_VALUE from the sink means no clock yet, and the frame passes unpaced.
        if (audioClock == Long.MIN_VALUE) return 0L;
        long readAhead  = videoPtsUs - audioClock;
        long threshold  = sink.readAheadUs();
        // A lead at or within the threshold needs no wait.
        if (readAhead <= threshold) return 0L;
        // 1) 物理不可能（超出 > 3000ms）：时钟异常，不按时间限速
        if (readAhead - threshold > READ_AHEAD_ABSURD_US) {
            if (!limitWarned) {
                limitWarned = true;
                final long exMs = readAhead / 1000;
                final long vpMs = videoPtsUs / 1000;
                Log.warn(() -> "[VideoDecodePump][DIAG-LIMITER] 预读差物理不可能: readAhead=" + exMs
                    + "ms (videoPts=" + vpMs + "ms) → 判定 PTS/时钟异常，本帧不按时间限速（改由帧队列背压，见本类注释）");
            }
            return 0L;
        }
        // 2) 异常超限（超出 > 5000ms）：告警，照常限速
        if (readAhead - threshold > READ_AHEAD_EXCESS_US) {
            final long exMs = readAhead / 1000;
            final long vpMs = videoPtsUs / 1000;
            Log.warn(() -> "[VideoDecodePump][DIAG-LIMITER] 预读超限异常: readAhead=" + exMs
                + "ms (videoPts=" + vpMs + "ms) → 分片可中断限速");
        }
        // 3) 在墙钟预算内分片等待主时钟追上；预算用尽首次告警
        final long t0 = System.currentTimeMillis();
        // Stops as soon as the sink closes or its generation no longer matches the frame's gen.
        while (!sink.isClosed() && sink.getGeneration() == gen) {
            long clock = sink.getAudioClock(videoPtsUs);
            if (clock == Long.MIN_VALUE) break;   // 时钟不可用则停止等待
            long ahead = videoPtsUs - clock;
            // The clock and the threshold are both read fresh on each pass.
            long over = ahead - sink.readAheadUs();
            if (over <= 0) break;
            // Slices continue while less than 120 ms has passed, so the last slice can take the
            // total to about 140 ms.
            if (System.currentTimeMillis() - t0 < WAIT_BUDGET_MS) {
                // Sleeps the excess in whole ms plus one, capped at 20 ms; 7,500 us over sleeps 8
                // ms, and 50 ms over sleeps 20 ms.
                Thread.sleep(Math.min(MAX_SLEEP_MS, over / 1000 + 1));
                onWaitTick.run();
                continue;
            }
            if (!sleepWarned) {
                sleepWarned = true;
                final long slMs = System.currentTimeMillis() - t0;
                final long exMs = ahead / 1000;
                Log.warn(() -> "[VideoDecodePump][DIAG-LIMITER] 本帧限速睡满 " + slMs
                    + "ms 仍未收敛（readAhead=" + exMs + "ms）→ 放弃本帧限速，交由帧队列背压");
            }
            break;
        }
        // Wall time since t0, which includes the clock checks, so a frame that never slept returns
        // 0 or a few ms.
        return System.currentTimeMillis() - t0;
    }
}

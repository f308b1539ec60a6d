/*
 * Keeps a playback time per generation: a new generation's first sample sets the anchor, later
 * calls extrapolate from wall time, and pauses shift the anchor.
 */
package org.cyrafen.floatplayer.decode;

/**
 * 按代际重锚的播放时钟：代际变化时以当前样本重锚，否则按墙钟经过时间推进。
 */
public final class PlaybackClock {

    private int generation = Integer.MIN_VALUE;
    private long anchorPtsUs;
    private long anchorNs;

    /**
     * 当前 PTS = 锚点 PTS + 墙钟经过时间。
     * 代际变化 → 以本次样本重锚。
     */
    public synchronized long sync(long ptsUs, long nowNs, int gen) {
        if (generation != gen) {
            generation = gen;
            anchorPtsUs = ptsUs;
            anchorNs = nowNs;
            return ptsUs;
        }
        // Here ptsUs is ignored; for example, anchored at 1,000,000 us, a call 0.5 s later returns
        // 1,500,000 us.
        return anchorPtsUs + (nowNs - anchorNs) / 1000L;
    }

    /** 暂停时长计入锚点，续播时时钟不跳。 */
    public synchronized void addPause(long pauseNs) {
        anchorNs += pauseNs;
    }

    public synchronized void reset() {
        generation = Integer.MIN_VALUE;
        anchorPtsUs = 0L;
        anchorNs = 0L;
    }
}

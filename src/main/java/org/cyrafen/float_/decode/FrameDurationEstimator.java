/*
 * Estimates a frame-duration cap from recent presentation timestamps. onFrame stores the gap
 * between consecutive frames of the same generation in a ring buffer. computeCapUs returns twice
 * the median gap, or the caller's fallback until four samples exist.
 */
package org.cyrafen.float_.decode;

import java.util.Arrays;

public final class FrameDurationEstimator {
    private static final int DEFAULT_WINDOW = 8;
    private static final long MAX_PLAUSIBLE_DELTA_US = 500_000L;
    private static final int MIN_SAMPLES = 4;

    private final long[] deltas;
    private int writeIndex;
    private int sampleCount;
    private long lastPtsUs = Long.MIN_VALUE;
    private int lastGen  = Integer.MIN_VALUE;

    public FrameDurationEstimator() {
        this(DEFAULT_WINDOW);
    }

    public FrameDurationEstimator(int window) {
        this.deltas = new long[Math.max(1, window)];
    }

    public void onFrame(long ptsUs, int gen) {
        // A generation change or a non-increasing pts records no gap but still becomes the new
        // baseline, and older samples are kept.
        if (gen == lastGen && lastPtsUs != Long.MIN_VALUE && ptsUs > lastPtsUs) {
            long dUs = ptsUs - lastPtsUs;
            if (dUs > 0 && dUs <= MAX_PLAUSIBLE_DELTA_US) {
                deltas[writeIndex] = dUs;
                writeIndex = (writeIndex + 1) % deltas.length;
                if (sampleCount < deltas.length) sampleCount++;
            }
        }
        lastPtsUs = ptsUs;
        lastGen = gen;
    }

    public long computeCapUs(long fallbackCapUs) {
        if (sampleCount < MIN_SAMPLES) return fallbackCapUs;
        long[] sorted = new long[sampleCount];
        // Before the ring wraps, the first sampleCount slots are exactly the written ones; after
        // it wraps, sampleCount equals the array length.
        System.arraycopy(deltas, 0, sorted, 0, sampleCount);
        Arrays.sort(sorted);
        // Example: gaps of 40000, 40000, 41000 and 42000 us give a median of (40000+41000)/2 =
        // 40500 and a cap of 81000 us.
        long median = (sampleCount & 1) == 1
                ? sorted[sampleCount / 2]
                : (sorted[sampleCount / 2 - 1] + sorted[sampleCount / 2]) / 2L;
        long cap = median * 2L;
        return cap > 0 ? cap : fallbackCapUs;
    }
}

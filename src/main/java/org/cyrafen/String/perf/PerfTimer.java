package org.cyrafen.String.perf;

/**
 * Largest single duration per category, in microseconds. Categories: 0 blocking I/O, 1 whole
 * video method, 2 whole audio method, 3 avcodec video, 4 avcodec audio. Each category is written by
 * one decode thread and read once at close, so no lock is taken.
 */
public final class PerfTimer {

    private final long[] maxUs = new long[5];

    /** Records the time elapsed since {@code t0Ns} (a System.nanoTime value). */
    public void mark(int cat, long t0Ns) {
        add(cat, (System.nanoTime() - t0Ns) / 1000);
    }

    public void add(int cat, long us) {
        if (us > maxUs[cat]) maxUs[cat] = us;
    }

    public long getBlockingIoUs() { return maxUs[0]; }
    public long getPostVideoUs() { return maxUs[1]; }
    public long getPostAudioUs() { return maxUs[2]; }
    public long getAvcodecVideoUs() { return maxUs[3]; }
    public long getAvcodecAudioUs() { return maxUs[4]; }
}

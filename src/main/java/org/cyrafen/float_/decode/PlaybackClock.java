/*
 * Provides the master playback time. When audio is present, the device is ready and an anchor has
 * been set, it extrapolates the audio anchor by elapsed monotonic time, and only for the matching
 * audio generation. Otherwise ensureClockUs and syncClockUs fall back to two separate clocks of
 * the same class name from another package, each fed the frame's pts. Pauses are applied to the
 * anchor by shiftForPause and to both fallback clocks by onPause.
 */
package org.cyrafen.float_.decode;

public final class PlaybackClock {
    private final boolean hasAudio;

    private volatile long clockUs = -1L;
    private volatile long lastUpdateUs;

    private volatile int audioGen = Integer.MIN_VALUE;
    private volatile boolean deviceReady;

    private final org.cyrafen.floatplayer.decode.PlaybackClock anchor =
            new org.cyrafen.floatplayer.decode.PlaybackClock();

    private final org.cyrafen.floatplayer.decode.PlaybackClock pauseTracker =
            new org.cyrafen.floatplayer.decode.PlaybackClock();

    public PlaybackClock(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    /**
     * lastUpdateUs must be System.nanoTime()/1000 taken when clockUs was current. clockUs is
     * written last, so a reader of the volatile clockUs that sees the new value also sees the new
     * time and gen.
     */
    public synchronized void setAnchor(long clockUs, long lastUpdateUs, int gen) {
        this.lastUpdateUs = lastUpdateUs;
        this.audioGen = gen;
        this.clockUs = clockUs;
    }

    public synchronized void reset() {
        this.lastUpdateUs = 0L;
        this.audioGen = Integer.MIN_VALUE;
        this.clockUs = -1L;
    }

    public void setDeviceReady(boolean ready) {
        this.deviceReady = ready;
    }

    public synchronized long getCurrentUs() {
        long snapClock = clockUs;
        if (snapClock < 0) return -1L;
        long now = System.nanoTime() / 1000L;
        // Example: an anchor of 5,000,000 us set at 100,000,000 us and read at 100,250,000 us
        // gives 5,250,000 us; negative results clamp to 0.
        long elapsed = snapClock + (now - lastUpdateUs);
        return elapsed > 0 ? elapsed : 0L;
    }

    public long getClockUs() {
        return clockUs;
    }

    public boolean isUsable() {
        return hasAudio && deviceReady && clockUs >= 0L;
    }

    private long currentIfFresh(int gen) {
        if (isUsable() && audioGen == gen) {
            return getCurrentUs();
        }
        return -1L;
    }

    public long peekClockUs(int gen) {
        return currentIfFresh(gen);
    }

    public long ensureClockUs(long ptsUsForAnchor, int gen) {
        long read = currentIfFresh(gen);
        if (read >= 0) return read;
        return pauseTracker.sync(ptsUsForAnchor, System.nanoTime(), gen);
    }

    public long syncClockUs(long ptsUsForAnchor, int gen) {
        long read = currentIfFresh(gen);
        if (read >= 0) return read;
        return anchor.sync(ptsUsForAnchor, System.nanoTime(), gen);
    }

    public void onPause(long pauseDurationNs) {
        anchor.addPause(pauseDurationNs);
        pauseTracker.addPause(pauseDurationNs);
    }

    /**
     * Moving lastUpdateUs forward by the pause, converted from ns to us, keeps the paused time out
     * of the extrapolation.
     */
    public void shiftForPause(long pauseDurationNs) {
        if (clockUs >= 0L) {
            lastUpdateUs += pauseDurationNs / 1000L;
        }
    }

    public void stopClock() {
        anchor.reset();
        pauseTracker.reset();
        reset();
    }

    public String describe() {
        return "clock{audioClockUs=" + clockUs +
                " lastUpdateUs=" + lastUpdateUs +
                " gen=" + audioGen +
                " deviceReady=" + deviceReady +
                " hasAudio=" + hasAudio + "}";
    }
}

package org.cyrafen.String;

/**
 * Seek trim gate for decoded video frames: after {@link #setTargetUs}, frames whose pts lies
 * before the target are dropped, so the first picture shown after a seek is the target frame.
 * The first kept frame ends the trim; a frame without pts (Long.MIN_VALUE) is kept and ends it
 * too. Despite the name it gates pictures, not subtitles. Used on the video decode thread only.
 */
final class SubtitleClock {

    /**
     * Long.MIN_VALUE means no trim is pending.
     */
    private long targetUs = Long.MIN_VALUE;

    boolean isTrimming() {
        return targetUs != Long.MIN_VALUE;
    }

    /** true → the frame lies before the seek target and is dropped. */
    boolean isBeforeSeek(long rawPtsUs) {
        if (targetUs == Long.MIN_VALUE) return false;
        if (rawPtsUs != Long.MIN_VALUE && rawPtsUs < targetUs) return true;
        targetUs = Long.MIN_VALUE;
        return false;
    }

    void setTargetUs(long us) {
        targetUs = us;
    }

    void reset() {
        targetUs = Long.MIN_VALUE;
    }
}

/*
 * Decides once per run whether playback finished or failed, and posts that single outcome to the
 * UI executor. The demux and per-track drain marks each call tryFinish, which posts finishedAction
 * only when demux is done and every track present is drained, while reportError posts errorAction
 * instead. Both claim the reported flag with compareAndSet, so the first outcome wins and later
 * calls do nothing. suppress blocks both outcomes until reset; clearUnlessSuppressed rearms the
 * tracker only while not suppressed.
 */
package org.cyrafen.float_.decode;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.cyrafen.floatplayer.PlaybackError;

public final class EndOfStreamTracker {
    private final boolean hasVideo;
    private final boolean hasAudio;
    private final AtomicBoolean demuxDone = new AtomicBoolean();
    private final AtomicBoolean videoDrained = new AtomicBoolean();
    private final AtomicBoolean audioDrained = new AtomicBoolean();
    private final AtomicBoolean reported = new AtomicBoolean();
    /**
     * Set only by reportError, so it stays null after a normal finish and isCleanFinish can tell
     * the two apart.
     */
    private volatile String errorMessage;
    private final AtomicBoolean suppressed = new AtomicBoolean();
    private final Executor uiExecutor;
    private final Runnable finishedAction;
    private final BiConsumer<PlaybackError, String> errorAction;

    public EndOfStreamTracker(boolean hasVideo,
                              boolean hasAudio,
                              Executor uiExecutor,
                              Runnable finishedAction,
                              BiConsumer<PlaybackError, String> errorAction) {
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
        this.uiExecutor = uiExecutor;
        this.finishedAction = finishedAction;
        this.errorAction = errorAction;
    }

    public void reset() {
        demuxDone.set(false);
        videoDrained.set(false);
        audioDrained.set(false);
        reported.set(false);
        errorMessage = null;
        suppressed.set(false);
    }

    /**
     * While suppressed, all flags stay as they are, reported included, so outcomes remain blocked;
     * only reset lifts suppression.
     */
    public void clearUnlessSuppressed() {
        if (suppressed.get()) {
            return;
        }
        demuxDone.set(false);
        videoDrained.set(false);
        audioDrained.set(false);
        reported.set(false);
        errorMessage = null;
    }

    public void markDemuxDone() {
        demuxDone.set(true);
        tryFinish();
    }

    public void markVideoDrained() {
        // A track the stream lacks sets no flag, since allFinished ignores it, but the call still
        // retries finishing.
        if (!hasVideo) {
            tryFinish();
            return;
        }
        videoDrained.set(true);
        tryFinish();
    }

    public void markAudioDrained() {
        if (!hasAudio) {
            tryFinish();
            return;
        }
        audioDrained.set(true);
        tryFinish();
    }

    public void reportError(PlaybackError reason, String message) {
        if (suppressed.get()) {
            return;
        }
        // Only one caller can flip reported, so an error racing a finish produces exactly one
        // callback.
        if (!reported.compareAndSet(false, true)) {
            return;
        }
        errorMessage = message;
        uiExecutor.execute(() -> errorAction.accept(reason, message));
    }

    public void suppress() {
        suppressed.set(true);
        // Setting reported too makes both compareAndSet claims fail and isReported return true.
        reported.set(true);
    }

    public boolean isReported() {
        return reported.get();
    }

    public boolean isCleanFinish() {
        // True after a finish, and also after suppress when no error message was recorded.
        return reported.get() && errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String describe() {
        return "eos{demuxDone=" + demuxDone.get()
                + " videoDrained=" + videoDrained.get()
                + " audioDrained=" + audioDrained.get()
                + " reported=" + reported.get()
                + " suppressed=" + suppressed.get() + "}";
    }

    private boolean allFinished() {
        // A track marked absent at construction counts as drained.
        return demuxDone.get()
                && (!hasVideo || videoDrained.get())
                && (!hasAudio || audioDrained.get());
    }

    private void tryFinish() {
        if (suppressed.get()) {
            return;
        }
        if (!allFinished()) {
            return;
        }
        if (!reported.compareAndSet(false, true)) {
            return;
        }
        // The callback runs on uiExecutor, not on the thread that made the last mark.
        uiExecutor.execute(finishedAction);
    }
}

package org.cyrafen.float_.decode;

import org.cyrafen.String.HwAccelDecoder;

/**
 * Callbacks from the decode threads to the player.
 */
public interface PlaybackSink {

    HwAccelDecoder getDecoder();

    boolean isClosed();

    int getGeneration();

    /** Generation of the audio chunks, bumped by seeks and audio-track switches. */
    int getAudioGeneration();

    /** Head-probe gate: false while decoded output is held back. */
    boolean isHeadGateOpen();

    void reportError(String reason, Throwable throwable);

    interface VideoSink extends PlaybackSink {
        void requestSeek(long seekTargetUs);

        /** 请求从 timeUs 起重放（软解重开后调用）。 */
        void requestReplay(long timeUs);

        /**
         * Called when the EOS entry is dequeued, before the decoder is drained. notifyEosDone
         * follows once draining ends.
         */
        void signalEos(String reason);

        boolean isAudioReady();

        void releaseAudioGate();

        boolean isRunning();

        void setDecodePts(long pts);

        void notifyFrameDecoded();

        void onFramePresented(long framePtsUs, int serial);

        long getAudioClock(long framePtsUs);

        /** How far (µs) a decoded frame may run ahead of the clock before the pacer waits. */
        long readAheadUs();

        /** 视频解码 EOS 完成（解码器已排空）。 */
        void notifyEosDone();

        /** 序列号切换通知（flush 后）。 */
        void onSerialChanged(int serial);
    }

    interface AudioSink extends PlaybackSink {
        /** Called after each queued chunk with the chunk-queue size. */
        void onAudioPrebuffered(int queueSize);

        void onAudioPts(long ptsUs);

        void flush();

        /** The pump switched to audio track trackIndex, which decodes at sampleRate/channels. */
        void writeSamples(int trackIndex, int sampleRate, int channels);

        void drainAudio();
    }

    interface ReadySink extends PlaybackSink {
        void resume();
    }
}

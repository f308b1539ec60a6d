/*
 * Moves video from compressed packets to decoded frames: it polls packets from videoQueue, decodes
 * them through the sink's HwAccelDecoder, copies each decoded image into a buffer from framePool
 * and offers it to frameQueue tagged with lastSerial. Subtitle packets are fed to the same decoder
 * only while they stay within a set lead over the video position. Track-switch requests from
 * submit are applied by applyRequests, which also runs from the offer and throttle callbacks so a
 * blocked enqueue or pacing wait still serves them. A change of serial flushes the decoder, and
 * each enqueued frame is paced by the VideoPacer.
 */
package org.cyrafen.float_.decode;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.bytedeco.ffmpeg.global.avcodec;
import org.cyrafen.String.HwAccelDecoder;
import org.cyrafen.floatplayer.decode.StreamQueue;
import org.cyrafen.floatplayer.decode.VideoPacer;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * Decode loop, runs until the sink closes. Each pass applies pending subtitle-track requests,
 * handles a reopen or head seek, feeds subtitles, waits on the audio prebuffer, then decodes one
 * packet.
 */
public final class VideoDecodePump implements Runnable {

    /**
     * How long the pump waits for audio to be ready before releasing the audio gate itself.
     */
    private static final long PREBUFFER_MS = 400;

    /**
     * A subtitle-track switch run on the decode thread; serial holds the track index (-1 = off).
     * The submitter waits on latch. applyRequests counts it down even if the switch throws.
     */
    public record DecodeRequest(int serial, CountDownLatch latch) {
        public int serial() { return serial; }
        public CountDownLatch latch() { return latch; }
    }

    private final PlaybackSink.VideoSink sink;
    private final StreamQueue videoQueue;
    private final StreamQueue subtitleQueue;
    private final PacketQueue frameQueue;
    private final ByteBufferPool framePool;
    private final ConcurrentLinkedQueue<DecodeRequest> requests = new ConcurrentLinkedQueue<>();

    /**
     * -1 means no serial seen yet, so the first serial is recorded without a flush.
     */
    private int lastSerial = -1;
    /**
     * Makes the head seek happen at most once per pump.
     */
    private boolean headSent;
    /**
     * 0 means no prebuffer wait is in progress.
     */
    private long prebufferStartMs;

    private final FrameCopier copier = new FrameCopier();
    private final VideoPacer audioGate;

    // ===== 诊断 =====
    private long framesEnqueued;
    /**
     * Counts frames decoded while the sink was not running; while it and framesEnqueued are both
     * 0, the next copy logs first-frame diagnostics.
     */
    private long droppedNoSurface;
    private long limiterSleepMs;
    private long lastDiagMs;

    // 字幕包 PTS 超前当前视频 PTS 的最大量
    private static final long SUBTITLE_LEAD_US = 2000000L;

    public VideoDecodePump(PlaybackSink.VideoSink sink,
                           StreamQueue videoQueue,
                           StreamQueue subtitleQueue,
                           PacketQueue frameQueue,
                           ByteBufferPool framePool) {
        this.sink = sink;
        this.audioGate = new VideoPacer(sink);
        this.videoQueue = videoQueue;
        this.subtitleQueue = subtitleQueue;
        this.frameQueue = frameQueue;
        this.framePool = framePool;
    }

    /**
     * The request waits in the queue until the next applyRequests call, which counts down its
     * latch.
     */
    public void submit(DecodeRequest request) {
        requests.add(request);
    }

    @Override
    public void run() {
        HwAccelDecoder decoder = sink.getDecoder();
        try {
            while (!sink.isClosed()) {
                applyRequests(decoder);
                // After reopening in software, a non-negative position triggers a replay request;
                // continue restarts the pass without decoding.
                if (decoder.isHwFallback()) {
                    long replayUs = decoder.reopenSoftwareDecoder();
                    if (replayUs >= 0) {
                        Log.warn(() -> "[VideoDecodePump][P7] 软解重开完成 → 请求重放 " + (replayUs / 1000) + "ms");
                        sink.requestReplay(replayUs);
                    }
                    continue;
                }
                // Leaves the decode loop entirely, not just this pass.
                if (decoder.nextPending() != null) {
                    break;
                }
                // Because of the short-circuit, consumeResizePending is not called once headSent
                // is true.
                if (!headSent && decoder.consumeResizePending()) {
                    headSent = true;
                    long headSeekUs = decoder.headSeekTargetUs();
                    if (headSeekUs >= 0) {
                        Log.info(() -> "[VideoDecodePump][HEAD] 定档完成 → 请求回绕 " + (headSeekUs / 1000) + "ms");
                        sink.requestSeek(headSeekUs);
                    }
                    continue;
                }
                StreamQueue.Entry peek = subtitleQueue.peek();
                // A new serial seen at the subtitle head is handled before subtitles are fed, so
                // they are fed after the flush.
                if (peek != null && !peek.isEos() && peek.gen() != lastSerial) {
                    handleSerialChange(decoder, peek.gen(), peek.targetUs());
                }
                drainSubtitles(decoder);

                // Example: first seen not ready at t = 1000 ms, the pump sleeps 5 ms per pass
                // until t exceeds 1400, then releases the gate and resets the timer.
                if (!sink.isAudioReady()) {
                    long now = System.currentTimeMillis();
                    if (prebufferStartMs == 0) {
                        prebufferStartMs = now;
                    }
                    if (now - prebufferStartMs > PREBUFFER_MS) {
                        Log.info(() -> "[VideoDecodePump][DIAG-PREBUF] 音频预缓冲未就绪但已等 " + (now - prebufferStartMs) + "ms → 放行（不再等音频）");
                        sink.releaseAudioGate();
                        prebufferStartMs = 0;
                    } else {
                        Thread.sleep(5);
                        continue;
                    }
                } else {
                    prebufferStartMs = 0;
                }

                StreamQueue.Entry entry = videoQueue.poll(10);
                if (entry == null) {
                    continue;
                }
                // At EOS the decoder is drained until it stops returning VIDEO, each drained frame
                // going through decodeFrame; the loop then keeps running instead of returning.
                if (entry.isEos()) {
                    sink.signalEos("EOF");
                    while (!sink.isClosed()) {
                        HwAccelDecoder.PacketResult drainResult = decoder.drainDecoder();
                        if (drainResult != HwAccelDecoder.PacketResult.VIDEO) {
                            break;
                        }
                        decodeFrame(decoder);
                    }
                    sink.notifyEosDone();
                    continue;
                }
                if (entry.gen() != lastSerial) {
                    handleSerialChange(decoder, entry.gen(), entry.targetUs());
                }

                // With the decoder closed the packet is freed without decoding.
                if (!decoder.isDecoderOpen()) {
                    avcodec.av_packet_free(entry.packet());
                    continue;
                }

                HwAccelDecoder.PacketResult result = decoder.decodeVideoPacket(entry.packet());
                if (result == HwAccelDecoder.PacketResult.VIDEO) {
                    decodeFrame(decoder);
                }
                // Freed whatever decodeVideoPacket returned.
                avcodec.av_packet_free(entry.packet());
            }
        } catch (Throwable t) {
            // Any throwable, from this thread's decoding or from request handling, ends the loop
            // and is reported as a "video-dec" error.
            CrashHandler.handleFatal(t);
            sink.reportError("video-dec", t);
        }
        logDiag("exit");
    }

    /**
     * Also called from the frame-queue and pacer ticks, so a track switch is not held up by a full
     * queue or a pacing sleep.
     */
    private void applyRequests(HwAccelDecoder decoder) {
        DecodeRequest request;
        while ((request = requests.poll()) != null) {
            try {
                // When called from run, an exception here still reaches run's catch after the
                // latch is counted down.
                decoder.selectSubtitleTrack(request.serial());
                sink.onSerialChanged(request.serial());
            } finally {
                request.latch().countDown();
            }
        }
    }

    private void handleSerialChange(HwAccelDecoder decoder, int serial, long seekTargetUs) {
        // Only changes after the first flush the decoders and move subtitle time to the seek
        // target.
        if (lastSerial >= 0) {
            decoder.flushDecoders(seekTargetUs);
            decoder.setSubtitleTimeUs(seekTargetUs);
        }
        lastSerial = serial;
    }

    private void drainSubtitles(HwAccelDecoder decoder) {
        while (true) {
            StreamQueue.Entry entry = subtitleQueue.peek();
            if (entry == null) return;
            if (entry.isEos()) {
                subtitleQueue.poll(0L);
                continue;
            }
            long videoPtsUs = decoder.getLastPtsUs();
            // Example: video at 10 s and a subtitle packet at 12.5 s exceeds 10 s plus the 2 s
            // lead, so draining stops and the packet stays queued. The check is skipped when
            // either PTS is unknown.
            if (videoPtsUs >= 0) {
                long pts = decoder.getSubtitlePts(entry.packet());
                if (pts != Long.MIN_VALUE && pts > videoPtsUs + SUBTITLE_LEAD_US) return;
            }
            entry = subtitleQueue.poll(0L);
            if (entry == null) return;
            // Packets of inactive subtitle streams are polled and dropped without feeding.
            if (!entry.isEos() && entry.packet().stream_index() == decoder.getActiveSubtitleTrack()) {
                decoder.feedSubtitle(entry.packet());
            }
            // Only non-EOS entries have their packet freed.
            if (!entry.isEos()) {
                avcodec.av_packet_free(entry.packet());
            }
        }
    }

    private void decodeFrame(HwAccelDecoder decoder) throws InterruptedException {
        long framePtsUs = decoder.getLastPtsUs();
        // The decode PTS is reported even when the frame is dropped below.
        sink.setDecodePts(framePtsUs);

        // While probing with the head gate closed, frames are neither copied nor counted.
        if (decoder.isProbing() && !sink.isHeadGateOpen()) {
            return;
        }
        if (!sink.isRunning()) {
            droppedNoSurface++;
            return;
        }

        // Sized to the decoder's full output capacity, which the bulk copy path writes in full.
        int needed = decoder.getOutByteBuffer().capacity();
        ByteBuffer frameBuffer = framePool.acquire(needed);
        try {
            copier.copyFrame(decoder, frameBuffer, framesEnqueued == 0 && droppedNoSurface == 0);
        } catch (Throwable t) {
            // Returns the pooled buffer before rethrowing so it is not lost.
            framePool.release(frameBuffer);
            throw t;
        }

        // A rejected push returns the buffer, and the frame is neither notified nor counted.
        if (enqueueFrame(frameBuffer, framePtsUs) != PacketQueue.PushResult.OK) {
            framePool.release(frameBuffer);
            return;
        }
        sink.notifyFrameDecoded();
        sink.onFramePresented(framePtsUs, lastSerial);
        framesEnqueued++;

        // throttle's return value is summed into limiterSleepMs, which the diagnostics log as
        // milliseconds.
        limiterSleepMs += audioGate.throttle(framePtsUs, lastSerial, () -> applyRequests(decoder));
        logDiag("tick");
    }

    private PacketQueue.PushResult enqueueFrame(ByteBuffer frameBuffer, long framePtsUs) throws InterruptedException {
        HwAccelDecoder decoder = sink.getDecoder();
        return frameQueue.offer(
                new PacketQueue.Entry(frameBuffer, framePtsUs, lastSerial),
                () -> applyRequests(decoder));
    }

    private void logDiag(String phase) {
        long now = System.currentTimeMillis();
        // Diagnostics are logged at most once per 3 s, except on exit.
        if (!"exit".equals(phase) && now - lastDiagMs < 3000) {
            return;
        }
        lastDiagMs = now;
        Log.info(() -> "[VideoDecodePump][DIAG] " + phase
                + ": enqueued=" + framesEnqueued
                + " dropNoSurface=" + droppedNoSurface
                + " limiterSleep=" + limiterSleepMs + "ms"
                + " pool{" + framePool.statsSummary() + "}"
                + " fq{" + frameQueue.size() + "}");
    }
}

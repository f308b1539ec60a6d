/*
 * Runs the demux thread as a loop. Each pass applies the newest pending seek, parks while any
 * packet queue is over its cap, then reads one packet and hands a cloned copy to the video, audio
 * or subtitle queue by stream index. Other threads add seek requests to seekRequests, and its
 * monitor also wakes this thread from its EOF and backpressure waits. At end of input it pushes
 * null into all three queues once, then idles until a seek arrives or the sink closes. Any thrown
 * error goes to the crash handler and the sink, and sink.resume() runs on every exit.
 */
package org.cyrafen.float_.decode;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.global.avcodec;
import org.cyrafen.String.HwAccelDecoder;
import org.cyrafen.floatplayer.decode.StreamQueue;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

public final class DemuxPump implements Runnable {

    /**
     * Per-queue byte caps passed to exceedsCap: 128 MiB for video, 32 MiB for audio and 16 MiB
     * for subtitles. Each queue is also capped at CAP_PACKETS packets.
     */
    private static final long VIDEO_CAP_BYTES = 128L * 1024 * 1024;

    private static final long AUDIO_CAP_BYTES = 32L * 1024 * 1024;

    private static final long SUB_CAP_BYTES = 16L * 1024 * 1024;

    private static final int CAP_PACKETS = 1_000;

    /**
     * Wait slice while parked on backpressure, so a drained queue is noticed within about 10 ms
     * even when nothing notifies.
     */
    private static final long PARK_POLL_MS = 10;

    /**
     * Parks longer than 1 s are logged at info, and those longer than 8 s at warn.
     */
    private static final long PARK_LOG_THRESHOLD_US = 1_000_000L;
    private static final long PARK_FATAL_US = 8_000_000L;

    private final PlaybackSink.ReadySink sink;
    private final StreamQueue videoQueue;
    private final StreamQueue audioQueue;
    private final StreamQueue subtitleQueue;

    /**
     * Guarded by its own monitor. requestSeek writes to it from any thread, and only the demux
     * thread drains it.
     */
    private final Deque<SeekRequest> seekRequests = new ArrayDeque<>();

    /**
     * Keeps the EOS nulls from being pushed again on each idle pass; it is cleared only after a
     * successful demuxSeek.
     */
    private boolean eofSent;

    private long capHits;

    private long lastDiagMs;

    public DemuxPump(PlaybackSink.ReadySink sink, StreamQueue videoQueue,
                     StreamQueue audioQueue, StreamQueue subtitleQueue) {
        this.sink = sink;
        this.videoQueue = videoQueue;
        this.audioQueue = audioQueue;
        this.subtitleQueue = subtitleQueue;
    }

    /**
     * Subtitles are flushed with the video generation, while audio gets its own. notifyAll wakes
     * the demux thread out of waitForWork or a backpressure park.
     */
    public void requestSeek(long targetUs, int generation, int audioGeneration) {
        synchronized (seekRequests) {
            seekRequests.addLast(new SeekRequest(targetUs, generation, audioGeneration));
            seekRequests.notifyAll();
        }
    }

    @Override
    public void run() {
        HwAccelDecoder decoder = sink.getDecoder();
        try {
            while (!sink.isClosed()) {
                // A pending seek is applied first, so the thread never parks or reads at the old
                // position while a seek is waiting.
                if (applyPendingSeek(decoder)) break;
                if (enforceBackpressure(decoder)) break;

                AVPacket packet = decoder.readPacket();
                if (packet == null) {
                    if (!eofSent) {
                        eofSent = true;
                        videoQueue.push(null);
                        audioQueue.push(null);
                        subtitleQueue.push(null);
                        sink.resume();
                        Log.info(() -> "[DemuxPump] EOF：已向三条包队列广播 EOS（线程驻留，等后续 seek）");
                    }
                    if (!waitForWork()) break;
                    continue;
                }

                routePacket(decoder, packet);
                // The queue holds its own clone, so the read slot's reference is released here
                // before the next read.
                avcodec.av_packet_unref(packet);

                logHeartbeat();
            }
        } catch (Throwable t) {
            CrashHandler.handleFatal(t);
            sink.reportError("demux", t);
        }
        sink.resume();
    }

    private boolean waitForWork() throws InterruptedException {
        synchronized (seekRequests) {
            while (!sink.isClosed() && seekRequests.isEmpty()) {
                // The 200 ms timeout lets the loop notice that the sink has closed even if nobody
                // notifies.
                seekRequests.wait(200L);
            }
        }
        return !sink.isClosed();
    }

    private void logHeartbeat() {
        long nowMs = System.currentTimeMillis();
        // lastDiagMs starts at 0, so the first call logs, and later calls log at most once every 3
        // seconds.
        if (nowMs - lastDiagMs < 3_000L) return;
        lastDiagMs = nowMs;
        Log.info(() -> "[DemuxPump][DIAG] 心跳 capHits=" + capHits
                + " " + videoQueue.describe()
                + " " + audioQueue.describe()
                + " " + subtitleQueue.describe());
    }

    /**
     * 批量 drain 取最新，前面中间的 seek 全部丢弃。
     */
    private boolean applyPendingSeek(HwAccelDecoder dec) {
        SeekRequest req;
        synchronized (seekRequests) {
            if (seekRequests.isEmpty()) return sink.isClosed();
            // Only the newest request is acted on; for example, seeks to 10 s, 20 s and 30 s
            // queued together become a single seek to 30 s.
            req = seekRequests.peekLast();
            seekRequests.clear();
        }
        try {
            dec.demuxSeek(req.getTargetUs());
            eofSent = false;
        } catch (Throwable t) {
            long targetMs = req.getTargetUs() / 1000L;
            Log.warn(() -> "[DemuxPump] demuxSeek 失败 target=" + targetMs + "ms: " + t.getMessage());
        }
        // Flushing runs even when demuxSeek threw, so the queues still move to the request's
        // generations and target.
        flushForSeek(req);
        return sink.isClosed();
    }

    private void flushForSeek(SeekRequest req) {
        videoQueue.reset(req.getVideoGen(), req.getTargetUs());
        subtitleQueue.reset(req.getVideoGen(), req.getTargetUs());
        audioQueue.reset(req.getAudioGen(), req.getTargetUs());
        long targetMs = req.getTargetUs() / 1000L;
        Log.info(() -> "[DemuxPump] seek flush: target=" + targetMs
                + "ms vGen=" + req.getVideoGen()
                + " aGen=" + req.getAudioGen());
    }

    /**
     * 背压封顶。
     */
    private boolean enforceBackpressure(HwAccelDecoder dec) throws InterruptedException {
        if (!isAnyQueueFull(dec)) return sink.isClosed();

        long blockStartNs = System.nanoTime();
        capHits++;
        // Logs the first cap hit and every 500th after it, for example hits 1, 500 and 1000.
        if (capHits == 1L || capHits % 500L == 0L) {
            Log.info(() -> "[DemuxPump][DIAG-CAP] 封顶命中#" + capHits
                    + " video{" + videoQueue.size() + "p/" + videoQueue.bytes() + "B}"
                    + " audio{" + audioQueue.size() + "p/" + audioQueue.bytes() + "B}"
                    + " sub{" + subtitleQueue.size() + "p/" + subtitleQueue.bytes() + "B}");
        }

        while (!sink.isClosed()) {
            synchronized (seekRequests) {
                // A queued seek ends the park, so applyPendingSeek runs on the next loop pass.
                if (!seekRequests.isEmpty()) break;
                seekRequests.wait(PARK_POLL_MS);
            }
            if (!isAnyQueueFull(dec)) break;
        }

        // Example: a park of 2,500,000 us is logged at info as 2500 ms, while 9,000,000 us is
        // logged at warn.
        long blockedUs = (System.nanoTime() - blockStartNs) / 1_000L;
        if (blockedUs > PARK_LOG_THRESHOLD_US) {
            long blockedMs = blockedUs / 1_000L;
            if (blockedUs > PARK_FATAL_US) {
                Log.warn(() -> "[DemuxPump][DIAG-CAP] 连续封顶 park " + blockedMs + "ms："
                        + "video{" + videoQueue.describe() + "} audio{" + audioQueue.describe() + "}");
            } else {
                Log.info(() -> "[DemuxPump][DIAG-CAP] 背压 park " + blockedMs + "ms："
                        + "video{" + videoQueue.describe() + "} audio{" + audioQueue.describe() + "}");
            }
        }

        return sink.isClosed();
    }

    /**
     * 任一队列超出字节或包数上限即为满。视频/音频一侧命中后短路跳过另一侧；字幕一侧总会检查。
     */
    private boolean isAnyQueueFull(HwAccelDecoder dec) {
        // && binds tighter than ||, so this reads as (video present and its queue over cap) or
        // (audio present and its queue over cap).
        boolean videoOrAudioFull = dec.hasVideoStream()
                && videoQueue.exceedsCap(VIDEO_CAP_BYTES, CAP_PACKETS)
                || dec.hasAudioStream2()
                && audioQueue.exceedsCap(AUDIO_CAP_BYTES, CAP_PACKETS);
        // A negative active subtitle track means no subtitle stream is selected, so the subtitle
        // queue never counts as full.
        boolean subFull = dec.getActiveSubtitleTrack() >= 0
                && subtitleQueue.exceedsCap(SUB_CAP_BYTES, CAP_PACKETS);
        return videoOrAudioFull || subFull;
    }

    /**
     * 把当前 packet 的引用拷贝一份（av_packet_clone），分发给匹配的队列。
     */
    private void routePacket(HwAccelDecoder dec, AVPacket slot) {
        int si = slot.stream_index();
        StreamQueue target = null;
        // Each index is checked for >= 0 first so that a missing stream's negative index cannot
        // match, and video wins if two indices coincide.
        if (dec.getVideoStreamIdx() >= 0 && si == dec.getVideoStreamIdx()) {
            target = videoQueue;
        } else if (dec.getAudioStreamIdx() >= 0 && si == dec.getAudioStreamIdx()) {
            target = audioQueue;
        } else if (dec.getActiveSubtitleTrack() >= 0 && si == dec.getActiveSubtitleTrack()) {
            target = subtitleQueue;
        }
        if (target == null) return;

        AVPacket dup = avcodec.av_packet_clone(slot);
        if (dup == null) {
            Log.warn(() -> "[DemuxPump] av_packet_clone 失败（内存不足？stream="
                    + si + "），丢包");
            return;
        }
        // Only a CLOSED result frees the clone in this method.
        if (target.push(dup) == StreamQueue.PushResult.CLOSED) {
            avcodec.av_packet_free(dup);
        }
    }

    /**
     * Immutable seek target in microseconds, together with the video and audio generations the
     * queues are reset to.
     */
    private record SeekRequest(long targetUs, int videoGen, int audioGen) {
        public long getTargetUs() { return targetUs; }

        public int getVideoGen() { return videoGen; }

        public int getAudioGen() { return audioGen; }
    }
}

/*
 * Runs on one decode thread that takes packet entries from a StreamQueue, decodes audio packets
 * with the decoder taken from the sink, and turns each decoded frame into a little-endian 16-bit
 * PCM Chunk offered to the chunk queue. Other threads only queue seek requests through submitSeek;
 * run applies them at the top of each loop pass and counts down their latch, so a caller can wait
 * on it. When an entry's generation changes, the decoder is reset to that entry's target and
 * trimming is switched on, and emitAudio then drops frames before the target. The loop ends when
 * the sink closes, in the D8 case, or on any throwable.
 */
package org.cyrafen.floatplayer.decode;

import java.nio.ShortBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.global.avcodec;
import org.cyrafen.app.AppSettings;
import org.cyrafen.float_.decode.AudioLimiter;
import org.cyrafen.float_.decode.PlaybackSink;
import org.cyrafen.String.HwAccelDecoder;
import org.cyrafen.String.HwAccelDecoder.PacketResult;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * 音频解码泵。从 StreamQueue 取包自解码，PCM 写入块队列。
 *
 * <p>要点：
 * <ul>
 *   <li><b>背压：</b>发送背压时若收到切轨请求，立刻放弃当前块。</li>
 *   <li><b>就绪门控：</b>每块只在 {@link PlaybackSink#isHeadGateOpen} 为真时发射。</li>
 *   <li><b>D8：</b>音频 PTS 乱跳判死时上报并结束解码。</li>
 *   <li><b>换代复位：</b>条目代际变化时按其 {@code targetUs} 复位解码器，并丢弃早于目标的残帧。</li>
 * </ul>
 */
public final class AudioDecodePump implements Runnable {

    /** 解码后的一块 PCM（交织 16bit）。 */
    public record Chunk(byte[] data, long pts, int gen) {}

    /** 一次切轨请求：由解码线程执行，完成后（含异常）countDown。 */
    public record SeekRequest(int gen, CountDownLatch done) {}

    /** 空块哨兵，代际为 {@link Integer#MIN_VALUE}。 */
    public static final Chunk SENTINEL = new Chunk(new byte[0], 0L, Integer.MIN_VALUE);

    private final PlaybackSink.AudioSink sink;
    private final StreamQueue packetQueue;
    private final BlockingQueue<Chunk> chunkQueue;
    /**
     * Filled by any thread through submitSeek and drained only by the decode thread in run, hence
     * the concurrent queue.
     */
    private final ConcurrentLinkedQueue<SeekRequest> seekRequests = new ConcurrentLinkedQueue<>();

    // 解码状态
    private int curGen = -1;
    /** 提交过切轨请求但解码线程未处理完的（粗判）。 */
    private volatile boolean seekInFlight;
    /** 发出的块所带的代际。 */
    private int activeChunkGen = -1;
    // 换代后置裁剪状态
    private boolean clipping;
    private long clipTargetUs;
    /**
     * Total duration of frames dropped since trimming was armed; trimming is given up once this
     * passes the target by 60 seconds.
     */
    private long clipDroppedUs;

    // 音频最大响度限制器（有视频时启用，代际变化时重置）
    private AudioLimiter limiter;
    /**
     * Sample rate the current limiter was built for; -1 makes the first standardized chunk build
     * one.
     */
    private int limiterRate = -1;
    /**
     * Sink audio generation the limiter was last reset for.
     */
    private int limiterGen = -1;

    // PCM 封包缓冲
    private byte[] pcmBuf;
    private long emittedChunks;
    private long trimmedChunks;
    private long lastDiagMs;

    public AudioDecodePump(PlaybackSink.AudioSink sink, StreamQueue packetQueue,
                           BlockingQueue<Chunk> chunkQueue) {
        this.sink       = sink;
        this.packetQueue = packetQueue;
        this.chunkQueue = chunkQueue;
    }

    /** 提交切轨请求，由解码线程在下一轮循环中处理。 */
    public void submitSeek(SeekRequest req) {
        // The flag is raised after the add; emitAudio reads it to stop retrying a full chunk
        // queue, so run reaches this request sooner.
        seekRequests.add(req);
        seekInFlight = true;
    }

    /** 是否有未处理完的切轨请求（粗判）。 */
    public boolean isSeekInFlight() {
        return seekInFlight;
    }

    @Override
    public void run() {
        // The decoder is fetched once, and every seek, track switch and decode in this loop goes
        // through it.
        HwAccelDecoder dec = sink.getDecoder();

        try {
            while (!sink.isClosed()) {

                // 1) 在解码线程内处理切轨请求
                SeekRequest req;
                while ((req = seekRequests.poll()) != null) {
                    try {
                        dec.selectAudioTrack(req.gen());
                        sink.writeSamples(req.gen(), dec.getAudioSampleRate(), dec.getAudioChannels());
                        // Chunks emitted after the switch carry the sink's audio generation as
                        // read here.
                        activeChunkGen = sink.getAudioGeneration();
                    } finally {
                        // This sits in finally, so a failing track switch still updates the flag
                        // and still releases the waiting caller; the exception then reaches the
                        // outer catch.
                        seekInFlight = !seekRequests.isEmpty();
                        req.done().countDown();
                    }
                }

                // 2) 取下一个包，最多等 10ms
                StreamQueue.Entry e = packetQueue.poll(10);
                // poll waits at most 10 ms, so an idle stream still brings the loop back to the
                // close check and to queued seeks.
                if (e == null) continue;

                // EOS：排空解码缓冲 + 底层音频
                if (e.isEos()) {
                    Log.info(() -> "[AudioDecodePump] EOS：排空音频缓冲收尾"
                        + " lastTs=" + dec.getAudioPtsUs()/1000 + "ms"
                        + " duration=" + dec.getDurationUs()/1000 + "ms"
                        + " chunks=" + emittedChunks);
                    // The decoder's buffered frames are emitted under the current chunk generation
                    // before the sink is told to drain; the loop then keeps waiting for entries.
                    while (!sink.isClosed() && dec.readAudioFrame() == PacketResult.AUDIO) {
                        emitAudio(dec, activeChunkGen);
                    }
                    sink.drainAudio();
                    continue;
                }

                // 代际变化：复位解码器并开启后置裁剪
                if (e.gen() != curGen) {
                    // The first entry, with curGen still -1, needs no decoder seek; each later
                    // generation change seeks to the entry's target.
                    if (curGen >= 0) {
                        dec.seekAudio(e.targetUs());
                    }
                    final int prevGen = curGen;
                    final int newGen = e.gen();
                    final long target = e.targetUs();
                    Log.info(() -> "[AudioDecodePump][SEEK-GEN] 换代复位: "
                        + prevGen + "→" + newGen + " target=" + target/1000 + "ms");
                    curGen = e.gen();
                    // Math.max keeps the chunk generation from moving back below one already set
                    // by a track switch.
                    activeChunkGen = Math.max(activeChunkGen, e.gen());
                    // Trimming is armed only for a non-negative generation with a positive target;
                    // otherwise frames are emitted from the first one.
                    clipping = curGen >= 0 && e.targetUs() > 0L;
                    clipTargetUs = e.targetUs();
                    clipDroppedUs = 0L;
                    if (e.packet() != null) {
                        final long pts = e.packet().pts();
                        Log.info(() -> "[AudioDecodePump][SEEK-GEN] 新代首包 rawPts="
                            + pts + " size=" + e.packet().size());
                    }
                }

                // 3) 自解码音频包
                AVPacket pkt = e.packet();
                // Only audio-stream packets are decoded, and only while the audio decoder is open;
                // other packets are freed here because the pump owns every packet it polls.
                if (pkt.stream_index() == dec.getAudioStreamIdx()
                        && dec.isAudioOpen()) {
                } else {
                    avcodec.av_packet_free(pkt);
                    continue;
                }
                PacketResult rp = dec.decodeAudioPacket(pkt);
                // Freed after the decode call, whatever it returned.
                avcodec.av_packet_free(pkt);

                // 解出音频帧则写队列
                if (rp == PacketResult.AUDIO) {
                    emitAudio(dec, activeChunkGen);
                    // 单包排空上限：封顶后剩余帧留待下一包继续排空，不丢帧。
                    int drained = 1;
                    while (drained < MAX_DRAIN_PER_PACKET && !sink.isClosed()
                            && dec.decodeAudioNext() == PacketResult.AUDIO) {
                        emitAudio(dec, activeChunkGen);
                        drained++;
                    }
                    if (drained >= MAX_DRAIN_PER_PACKET) {
                        final int d = drained;
                        Log.warn(() -> "[AudioDecodePump] 单包排空触顶 " + d
                            + " 帧（病态流），剩余帧留待下一包继续排空，不丢帧");
                    }
                }

                // If pending audio is still reported after this packet, the D8 case ends the pump:
                // the sink is flushed and the loop breaks, and the thread leaves through the exit
                // log.
                if (dec.hasAudioPending()) {
                    Log.error(() -> "[AudioDecodePump][D8] 音频 PTS 乱跳判死，上报门面");
                    sink.flush();
                    break;
                }

                logDiagTick();
            }
        } catch (Throwable th) {
            // Any failure, a track switch included, goes to the crash handler and is reported to
            // the sink as "audio-dec"; the exit log still runs afterwards.
            CrashHandler.handleFatal(th);
            sink.reportError("audio-dec", th);
        }
        logDiag("exit");
    }

    /** 每 3 秒至多输出一次诊断。 */
    private void logDiagTick() {
        // lastDiagMs starts at 0, so the first tick always logs.
        long now = System.currentTimeMillis();
        if (now - lastDiagMs < 3000L) {
            return;
        }
        lastDiagMs = now;
        logDiag("tick");
    }

    private void logDiag(String why) {
        Log.info(() -> "[AudioDecodePump][DIAG] " + why + ": chunks=" + emittedChunks + " trimmed="
            + trimmedChunks + " serial=" + curGen + " aq=" + (chunkQueue != null ? chunkQueue.size() : -1));
    }

    private void emitAudio(HwAccelDecoder dec, int chunkGen) {
        // Read once, so the same PTS decides the drop, is handed to the sink when trimming ends
        // and is stamped on the chunk.
        long ptsUs = dec.getAudioPtsUs();

        // 换代后置裁剪：丢弃 0 <= pts < clipTargetUs 的残帧；裁剪结束时把当前帧 PTS 交给 sink。
        if (clipping) {
            // A frame with negative PTS is not dropped; like a frame at or past the target, it
            // ends trimming at once.
            if (ptsUs >= 0 && ptsUs < clipTargetUs) {
                trimmedChunks++;
                int droppedSamples = dec.getAudioBufferedFrames();
                int sampleRate = dec.getAudioSampleRate();
                if (droppedSamples > 0 && sampleRate > 0) {
                    // Duration is frames over rate in long arithmetic; for example 1024 frames at
                    // 48000 Hz add 1024 * 1000000 / 48000 = 21333 us.
                    clipDroppedUs += droppedSamples * 1_000_000L / sampleRate;
                }
                // With a 10 s target, frames keep being dropped until more than 70 s of audio is
                // gone; then trimming is forced off and this frame is kept.
                if (clipDroppedUs <= clipTargetUs + 60_000_000L) {
                    return;
                }
                // 丢弃量超出目标 60s 仍未到达，时间线疑似停走，解除裁剪
                clipping = false;
                Log.warn(() -> "[AudioDecodePump] 裁剪超时兜底：已丢 "
                    + clipDroppedUs/1000 + "ms 音频仍未到达目标 "
                    + clipTargetUs/1000 + "ms，时间线疑似停走，解除裁剪");
            }
            clipping = false;
            // The sink gets the PTS of the first kept frame each time trimming ends.
            sink.onAudioPts(ptsUs);
        }

        // With no chunk queue, frames are still decoded and trimmed but nothing is emitted.
        if (chunkQueue == null) return;

        // sink 未就绪时不发射
        if (!sink.isHeadGateOpen()) return;

        // 封包
        ShortBuffer sb = dec.getAudioShortBuffer();
        int samples = dec.getAudioBufferedFrames();
        if (sb == null || samples <= 0) return;

        int channels = dec.getAudioChannels();
        int totalSamples = samples * channels;
        int chunkBytes = totalSamples * 2;
        // pcmBuf only grows, so frames of the same or a smaller size reuse it without allocating.
        if (pcmBuf == null || pcmBuf.length < chunkBytes) {
            pcmBuf = new byte[chunkBytes];
        }
        sb.position(0);
        // Reads from index 0 up to the buffer's limit; if it holds fewer samples than frames times
        // channels, the chunk is cut to what it holds.
        int got = Math.min(totalSamples, sb.remaining());
        // 有视频且开启响度标准化时才限幅，纯音频跳过
        boolean standardized = dec.hasVideoStream()
            && AppSettings.getInstance().isLoudnessNormEnabled();
        if (standardized) {
            int rate = dec.getAudioSampleRate();
            // The limiter is rebuilt on a sample rate change, but only reset on a change of the
            // sink's audio generation.
            if (limiter == null || limiterRate != rate) {
                limiter = new AudioLimiter(rate);
                limiterRate = rate;
            }
            int gen = sink.getAudioGeneration();
            if (gen != limiterGen) {
                limiter.reset();
                limiterGen = gen;
            }
        }
        int v;
        for (int k = 0; k < got; k++) {
            v = sb.get(k);
            if (standardized) v = limiter.process((short) v);
            // Low byte first; for example -2 (0xFFFE) is written as 0xFE, then 0xFF.
            pcmBuf[k*2]   = (byte)(v & 0xff);
            pcmBuf[k*2+1] = (byte)((v >> 8) & 0xff);
        }
        if (got < totalSamples) {
            chunkBytes = got * 2;   // 截断到实际帧
        }
        // The chunk gets its own exact-size copy because the next frame overwrites pcmBuf while
        // this chunk may still be queued.
        byte[] buf = new byte[chunkBytes];
        System.arraycopy(pcmBuf, 0, buf, 0, buf.length);

        Chunk sc = new Chunk(buf, ptsUs, chunkGen);
        // 背压：重试期间若有切轨请求，放弃当前块
        while (!sink.isClosed()) {
            try {
                // The 5 ms timeout makes each retry recheck closing and pending seeks; on success
                // the sink is told the queue depth.
                if (chunkQueue.offer(sc, 5, TimeUnit.MILLISECONDS)) {
                    sink.onAudioPrebuffered(chunkQueue.size());
                    emittedChunks++;
                    return;
                }
                // Seeks are applied only at the top of run, so waiting here on a full queue would
                // hold back a caller waiting on the request's latch.
                if (seekInFlight) {
                    // 放弃当前块，不阻塞切轨
                    Log.info(() -> "[AudioDecodePump] 发射重试中收到切轨请求，放弃当前块");
                    return;
                }
            } catch (InterruptedException ie) {
                // The chunk is dropped and the interrupt flag is set again for later checks.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Cap on frames emitted per packet by the drain loop in run, the first frame included.
     */
    private static final int MAX_DRAIN_PER_PACKET = 4096;
}

/*
 * Decodes one audio stream of an FFmpeg format context into interleaved 16-bit stereo PCM and
 * keeps a microsecond presentation clock alongside it. A caller opens a stream with
 * openAudioStream or switchStream, sets the stream time base, then feeds packets through
 * decodePacket and pulls any further ready frames with receivePending; onSeek, drainEof and
 * release handle seeks, end of file and teardown. Each successful receive converts into one reused
 * direct buffer and updates ptsUs, so a result read through the getters is only valid until the
 * next decode call. The clock chooses per frame between the container timestamp and a clock
 * advanced by converted sample counts, switching on missing, drifting or jumping timestamps.
 */
package org.cyrafen.String.decoder;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.cyrafen.String.metadata.StreamUtils;
import org.cyrafen.util.Log;

/**
 * 音频解码与 PTS 维护器。
 * <p>
 * 独立模块：自建 audio codecContext + audio SwrContext，
 * 每次 {@link #decodePacket} 完成 send→receive→convert 全链路，
 * 输出 S16 双声道 PCM，暴露 {@link #getPtsUs()} 供调用方使用。
 */
public final class AudioDecoder {

    /**
     * Non-null exactly while a codec is open; every decode entry point checks it first and isOpen
     * reports it.
     */
    private AVCodecContext codecContext;
    /**
     * Configured for S16 stereo output at the codec's own sample rate, so it converts format and
     * channel layout but not rate.
     */
    private SwrContext     swrContext;
    /** 音频解码帧复用（避免每次 send/receive 周期 alloc/free） */
    private AVFrame decodedFrame;

    /**
     * Compared in switchStream so that asking for the already open stream returns without
     * reopening.
     */
    private int streamIndex = -1;

    // ============================================================
    // 声道配置
    // ============================================================

    private int sampleRate;
    private int channelCount = 2;
    /** codec 名（诊断用，未知时为 "unknown"） */
    private String codecName;

    /** 本 decoder 输出的 ShortBuffer（复用） */
    private ShortBuffer outSamples;
    /** 底层 ByteBuffer（复用） */
    private ByteBuffer  outBytes;

    // ============================================================
    // 输出声道
    // ============================================================

    private int cachedSampleRate;
    /**
     * Fixed at 2 on open; multiplied by lastSamples it gives the number of valid shorts in
     * outSamples.
     */
    private int outChannels;

    // ============================================================
    // 解码状态
    // ============================================================

    private int  frameCounter;
    /** D8 异常跳变检测：上一 pkt 的 pts（MIN_VALUE = 从未见过） */
    private long lastInputTsUs = Long.MIN_VALUE;
    /** 连续异常跳变计数，>=2 判死 */
    private int  jumpStreak;
    /** 一次性死标志位：D8 连续 2 次异常跳变判死，停止后续检测避免日志风暴。 */
    private volatile boolean ptsDead;
    /** PTS 无效或前跳时回退到采样累计的次数（诊断用） */
    private long jumpCount;

    /**
     * Samples per channel written by the last swr_convert; e.g. 1024 means 2048 valid shorts in
     * outSamples.
     */
    private int  lastSamples;
    /**
     * Nanoseconds from the send (or receive) start to a successful receive; reset to 0 at each
     * entry so a call without a frame reports 0.
     */
    private long recvNs;
    /** 当前音频帧 PTS（微秒） */
    private long ptsUs;
    /** 上一帧 PTS（微秒） */
    private long lastPtsUs;
    /** 按采样累计推进的音频时钟（下一帧预期 PTS，微秒） */
    private long clockUs;

    /** 音频时钟是否已启动 */
    private boolean startedClock;
    /** seek/切流后首帧标记：true = 下一帧按首帧规则处理 */
    private boolean firstFrame;
    /** 音频时钟是否已根据 audio pts 初始化基准 */
    private boolean baseSet;
    /** PTS 漂移/空帧回退模式：容器 PTS 与实际采样累计对不上时，禁用容器
     *  PTS 更新，改为采样累计推进时钟。漂移 < 容差/2 连续若干帧后自动恢复。 */
    private boolean fallbackMode;
    /** fallbackMode 下 drift 持续小于容差/2 的帧计数，满阈值后退出 fallback */
    private int     convergeCount;
    /** 容器 PTS 与采样累计偏差过大次数（诊断用） */
    private long    ptsMismatchCount;

    /** seek 后容器 PTS 重新起算时的偏移（seekTargetUs - 首帧 PTS） */
    private long ptsOffset;
    /** seek 时设定的目标时间，首帧 PTS 落后该时间 > 30s 时判为容器重置时钟 */
    private long seekTargetUs;
    /**
     * Both the minimum seek target and the minimum gap for the first-frame offset rule in
     * receiveAndConvert.
     */
    private static final long SEEK_THRESHOLD_US = 30_000_000L; // 30s

    /** 累计解码帧数（每 60 帧汇总一次性能报告） */
    private long frameTotal;

    /** 流性能诊断：各阶段累计耗时（用于 60 帧报告） */
    private long sumRecvNs;
    /**
     * These accumulate over the frames since lastReportFrames and are zeroed after each 60-frame
     * report.
     */
    private long sumSwrNs;
    private long sumTotalNs;
    private long lastReportFrames;

    /**
     * The frame is allocated once and reused by every receive; av_frame_unref after each frame
     * keeps it empty, and only release frees it.
     */
    public AudioDecoder() {
        decodedFrame = av_frame_alloc();
    }

    /**
     * 打开音频 codec 并初始化重采样（输出 S16 双声道）。
     *
     * @return true = 打开成功，
     *         false = 参数无效、解码器不可用或重采样初始化失败。
     */
    public boolean openAudioStream(AVFormatContext fmtCtx, int audioStreamIdx) {
        // Recorded before validation, so a failed open still leaves the requested index here.
        this.streamIndex = audioStreamIdx;
        if (fmtCtx == null || audioStreamIdx < 0) return false;

        AVStream     stream = fmtCtx.streams(audioStreamIdx);
        AVCodecParameters par = stream.codecpar();
        AVCodec      dec  = avcodec_find_decoder(par.codec_id());
        if (dec == null) {
            Log.warn(() -> "[HwAccelDecoder] 找不到音频解码器: codecId=" + par.codec_id());
            return false;
        }

        // 记录 codec 名（在 null 校验后才访问 dec.name()）
        this.codecName = dec.name() != null ? dec.name().getString() : "unknown";

        codecContext = avcodec_alloc_context3(dec);
        // Copies sample rate, format and channel layout from the stream into the context before it
        // is opened.
        avcodec_parameters_to_context(codecContext, par);
        // pkt_timebase 设为流的时间基
        codecContext.pkt_timebase(stream.time_base());

        int err = avcodec_open2(codecContext, dec, (AVDictionary) null);
        if (err < 0) {
            Log.warn(() -> "[HwAccelDecoder] 音频解码器打开失败: err=" + err);
            // Frees the half-built context so isOpen reports false after a failed open.
            avcodec_free_context(codecContext);
            codecContext = null;
            return false;
        }

        this.sampleRate = codecContext.sample_rate();
        // A codec reporting no rate falls back to 44100 so the resampler and clock maths never
        // divide by zero.
        if (sampleRate <= 0) sampleRate = 44100;

        // 声道布局判定：
        //   - inLayout：order != UNSPEC 且声道数 > 0 → av_channel_layout_copy（按源布局重采样）
        //               否则 → av_channel_layout_default（按 nb_channels 建默认布局，声道数未知时按 2）
        //   - outLayout 固定为双声道
        AVChannelLayout outLayout = new AVChannelLayout();
        // The output layout is the default two-channel layout regardless of source channel count;
        // mono or 5.1 sources are up- or down-mixed by the resampler.
        av_channel_layout_default(outLayout, 2);

        AVChannelLayout inLayout = new AVChannelLayout();
        AVChannelLayout codecLayout = codecContext.ch_layout();
        int inChannels = codecLayout.nb_channels();
        // A zero order or a non-positive channel count gets a default layout built from the count,
        // e.g. 6 channels gives the default 6-channel layout and an unknown count gives stereo.
        if (codecLayout.order() == 0 /*AV_CHANNEL_ORDER_UNSPEC*/ || inChannels <= 0) {
            int ch = inChannels > 0 ? inChannels : 2;
            av_channel_layout_default(inLayout, ch);
            Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO] 输入声道布局=UNSPEC，用默认布局: channels=" + ch);
        } else {
            av_channel_layout_copy(inLayout, codecLayout);
        }

        // Because sampleRate already holds the codec rate when that is positive, input and output
        // rates match and only format and layout change.
        int inSampleRate = codecContext.sample_rate() > 0 ? codecContext.sample_rate() : sampleRate;
        int inSampleFmt  = codecContext.sample_fmt();

        Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO] 重采样参数: inRate=" + inSampleRate
                + " inFmt=" + inSampleFmt
                + " outRate=" + sampleRate + " outFmt=S16"
                + " inLayout.order=" + inLayout.order()
                + " inLayout.nb_channels=" + inLayout.nb_channels()
                + " outLayout.order=" + outLayout.order()
                + " outLayout.nb_channels=" + outLayout.nb_channels());

        // Each failure path below frees what was built so far and returns false, leaving both
        // contexts null.
        swrContext = swr_alloc();
        Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO] swr_alloc: swrCtx=" + (swrContext != null ? "non-null" : "NULL")
                + " addr=0x" + Long.toHexString(swrContext != null ? swrContext.address() : 0L));
        if (swrContext == null) {
            Log.warn(() -> "[HwAccelDecoder] swr_alloc 返回 null");
            avcodec_free_context(codecContext);
            codecContext = null;
            return false;
        }

        // 用 swr_config_frame 绑定输入/输出 frame 参数
        AVFrame inFrame = av_frame_alloc();
        // These throwaway frames only describe input and output formats for swr_config_frame; they
        // carry no samples and are freed right after configuring.
        inFrame.format(inSampleFmt);
        inFrame.sample_rate(inSampleRate);
        av_channel_layout_copy(inFrame.ch_layout(), inLayout);

        AVFrame outFrame = av_frame_alloc();
        outFrame.format(AV_SAMPLE_FMT_S16);
        outFrame.sample_rate(sampleRate);
        av_channel_layout_default(outFrame.ch_layout(), 2);

        Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO] swr_config_frame 入参: inFrame.fmt=" + inFrame.format()
                + "(" + StreamUtils.sampleFormatName(inFrame.format()) + ")"
                + " rate=" + inFrame.sample_rate()
                + " ch=" + inFrame.ch_layout().nb_channels()
                + " outFrame.fmt=" + outFrame.format() + "(S16)"
                + " rate=" + outFrame.sample_rate()
                + " ch=" + outFrame.ch_layout().nb_channels());
        // Output frame is passed first and input second, matching swr_config_frame's argument
        // order.
        int configRet = swr_config_frame(swrContext, outFrame, inFrame);
        Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO] swr_config_frame ret=" + configRet);
        av_frame_free(inFrame);
        av_frame_free(outFrame);

        if (configRet < 0) {
            Log.warn(() -> "[HwAccelDecoder] swr_config_frame 失败 ret=" + configRet);
            swr_free(swrContext);
            swrContext = null;
            avcodec_free_context(codecContext);
            codecContext = null;
            return false;
        }

        // The resampler is unusable until this succeeds; swr_is_initialized is only read for the
        // log line.
        int initRet = swr_init(swrContext);
        int initialized = swr_is_initialized(swrContext);
        Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO] swr_init 返回: initRet=" + initRet
                + " isInitialized=" + initialized);

        if (initRet < 0) {
            Log.warn(() -> "[HwAccelDecoder][DIAG-AUDIO] swr_init 失败详情: err=" + initRet
                    + " inSampleFmt=" + inSampleFmt + "(" + StreamUtils.sampleFormatName(inSampleFmt) + ")"
                    + " outSampleFmt=S16"
                    + " inRate=" + inSampleRate + " outRate=" + sampleRate
                    + " inCh=" + inChannels + " outCh=2");
            swr_free(swrContext);
            swrContext = null;
            avcodec_free_context(codecContext);
            codecContext = null;
            return false;
        }

        // 动态确定缓冲区大小：以 codecCtx->frame_size 为基准（至少 4096 采样），留 1.5 倍弹性。
        int maxFrameSamples = Math.max(4096, codecContext.frame_size());
        if (codecContext.frame_size() > 4096) {
            int fs = codecContext.frame_size();
            Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO] codec frame_size=" + fs
                    + " > 4096，扩大缓冲");
        }
        // 留 50% 余量
        outBytes   = ByteBuffer.allocateDirect((maxFrameSamples + (maxFrameSamples >> 1)) * 2 * 2)
                               .order(ByteOrder.nativeOrder());
        // The short view shares memory with outBytes, and native byte order lets the native S16
        // samples be read back directly.
        outSamples = outBytes.asShortBuffer();

        // Per-open counters and output description are reset; clock fields are left for onSeek or
        // switchStream to set.
        frameCounter = 0;
        cachedSampleRate = sampleRate;
        outChannels      = 2;
        channelCount     = 2;

        Log.info(() -> "[HwAccelDecoder] 音频解码器就绪: "
                + sampleRate + "Hz/" + outChannels + "ch codec=" + codecName);
        return true;
    }

    /**
     * 换音频流：释放旧音频资源后重新打开。
     * 切音轨后时钟从当前音频 PTS 继续，下一帧按首帧规则处理。
     */
    public boolean switchStream(AVFormatContext fmtCtx, int newStreamIdx, double newTimeBase) {
        // Reopening the same open stream would only discard decoder state, so it is skipped.
        if (newStreamIdx == streamIndex && codecContext != null) {
            return true;
        }
        // Both contexts are freed before openAudioStream allocates new ones, so the old stream
        // leaves nothing behind.
        if (codecContext != null) { avcodec_free_context(codecContext); codecContext = null; }
        if (swrContext   != null) { swr_free(swrContext);               swrContext   = null; }

        boolean ok = openAudioStream(fmtCtx, newStreamIdx);
        // The time base is stored even when the open failed.
        this.timeBase = newTimeBase;
        if (codecContext != null) {
            // Flushes the freshly opened codec so it starts with no pending frames.
            avcodec_flush_buffers(codecContext);
        }
        // 继承当前音频 PTS，时钟不从 0 重算
        this.clockUs      = this.ptsUs;
        // The clock carries on from the last audio PTS; with seekTargetUs set to it, the next
        // frame's first-frame rule can realign a track whose timestamps restart near zero. ptsDead
        // and the diagnostic counters keep their values.
        this.lastPtsUs    = this.ptsUs;
        this.startedClock = true;
        this.baseSet      = true;
        this.firstFrame   = true;
        this.ptsOffset    = 0;
        this.seekTargetUs = this.ptsUs;
        this.lastSamples  = 0;
        this.lastInputTsUs = Long.MIN_VALUE;
        this.jumpStreak   = 0;
        this.fallbackMode   = false;
        this.convergeCount  = 0;
        return ok;
    }

    /**
     * Until setTimeBase is called, container timestamps are read as microseconds.
     */
    private double timeBase = 1e-06;

    /** 设置音频流时间基（仅接受正值） */
    public void setTimeBase(double timeBase) {
        // Zero or negative values are ignored so the PTS conversion cannot collapse to 0 or flip
        // sign.
        if (timeBase > 0) this.timeBase = timeBase;
    }

    /**
     * 喂入一个 packet，解码 + 重采样出 PCM。
     * <p>
     * 返回 true 表示取出并转换了一帧；false 表示解码器未打开或暂无可取的帧。
     *
     * @param pkt 由调用方读
     * @return true=成功，false=解码器未打开或无帧
     */
    public boolean decodePacket(AVPacket pkt) {
        // Without an open codec the packet is not consumed or unreferenced.
        if (codecContext == null) return false;

        // entryNs feeds the total-time statistic, sendStart the send-plus-receive time in recvNs.
        long entryNs = System.nanoTime();
        long sendStart = System.nanoTime();
        recvNs = 0;
        // The send result is not checked; a rejected packet simply leads to a receive that finds
        // no frame.
        avcodec_send_packet(codecContext, pkt);
        // Unreferencing frees the packet's data after sending, so the caller can reuse the same
        // AVPacket for the next read.
        av_packet_unref(pkt);   // 使用完主动释放内部 buf
        // At most one frame is taken per packet; frames the decoder still holds stay queued until
        // receivePending is called.
        return receiveAndConvert(entryNs, sendStart);
    }

    /**
     * 不喂 packet，仅从 codec 取出已就绪的帧并转 PCM。
     * <p>
     * 返回后，调用方可调用 {@link #getOutSamples()} / {@link #getPtsUs()} / {@link #getLastSamples()}
     * 取结果。
     *
     * @return true=成功解码并转换一帧，false=codec 未打开或无就绪帧
     */
    public boolean receivePending() {
        if (codecContext == null) return false;
        recvNs = 0;
        long entryNs = System.nanoTime();
        // With no send step, the receive time is measured from entry.
        return receiveAndConvert(entryNs, entryNs);
    }

    /** 内部：尝试从 codec 取一帧并做 swr 转换 → 更新 ptsUs / lastSamples */
    private boolean receiveAndConvert(long entryNs, long sendStart) {
        // A negative result covers both "needs more input" and end of stream; in either case no
        // state changes.
        if (avcodec_receive_frame(codecContext, decodedFrame) < 0) {
            return false;
        }
        recvNs = System.nanoTime() - sendStart;

        long convertStart = System.nanoTime();
        int frameCount;
        // Without a resampler or buffer the frame is still unreferenced and counted, and true is
        // returned, but ptsUs and lastSamples keep their old values.
        if (swrContext != null && outSamples != null) {
            // 输出缓冲（按双声道计）不足时扩容
            int nbSamples = decodedFrame.nb_samples();
            // needed is in shorts: samples per channel times two output channels.
            int needed = nbSamples * 2;
            // Example: nbSamples 8000 gives 16000 shorts, exceeding 12288; with frame_size 1024
            // the target is max(16000, 2048) = 16000, plus half is 24000, allocated as 96000 bytes
            // or 48000 shorts.
            if (needed > outSamples.capacity()) {
                int targetSamples = Math.max(needed,
                        codecContext.frame_size() > 0 ? codecContext.frame_size() * 2 : 8192);
                // 每次扩容多留 50%，防连续扩容
                int withSlack = targetSamples + (targetSamples >> 1);
                outBytes = ByteBuffer.allocateDirect(withSlack * 2 * 2).order(ByteOrder.nativeOrder());
                outSamples = outBytes.asShortBuffer();
                Log.info(() -> "[HwAccelDecoder] 音频缓冲动态扩容: " + withSlack
                         + " 采样 (frame=" + nbSamples + ")");
            }
            // Position 0 makes the native pointer wrapped from the buffer start at the first
            // sample.
            outSamples.position(0);
            Pointer outPtr = new Pointer(outSamples);
            // S16 is interleaved, so the output needs only one plane pointer, while the input may
            // have one plane per channel.
            PointerPointer outPtrs = new PointerPointer(1);
            outPtrs.put(0, outPtr);
            PointerPointer inPtrs = decodedFrame.data();
            int fmt = decodedFrame.format();
            int chCount = decodedFrame.ch_layout().nb_channels();
            // best_effort_timestamp is read before unref; it may be AV_NOPTS_VALUE.
            long ptsTs = decodedFrame.best_effort_timestamp();
            // DIAG: 前 3 帧打印输出缓冲与各输入平面地址
            if (frameCounter < 3) {
                // Diagnostic only: the first three frames log the addresses of the output buffer
                // and each input plane.
                long outAddr = outPtr.address();
                // 解析 fmt 是否 planar（planar = data[i] 各声道独立平面；interleaved = data[0] 单平面）
                int fmtPlanar = av_sample_fmt_is_planar(fmt);
                Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO-FRAME] #" + frameCounter
                         + " nbSamples=" + nbSamples
                         + " fmt=" + fmt + "(" + StreamUtils.sampleFormatName(fmt) + ")"
                         + " ch=" + chCount
                         + " pts=" + ptsTs
                         + " outAddr=0x" + Long.toHexString(outAddr)
                         + " outCapacity=" + outSamples.capacity()
                         + " isPlanar=" + fmtPlanar);
                // A null plane pointer fails the instanceof check and is logged as null.
                for (int pp = 0; pp < chCount; pp++) {
                    final int idx = pp;
                    if (!(inPtrs.get(idx) instanceof Pointer)) {
                        Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO-FRAME]   inPlane[" + idx + "]=null");
                    } else {
                        Pointer pl = inPtrs.get(idx);
                        String plAddr = (pl != null ? "0x" + Long.toHexString(pl.address()) : "null");
                        Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO-FRAME]   inPlane[" + idx + "]=" + plAddr);
                    }
                }
            }
            // ret is the number of samples per channel actually written, which drives both the
            // clock step and lastSamples.
            int ret = swr_convert(swrContext,
                                  outPtrs, nbSamples,
                                  inPtrs,  nbSamples);
            frameCount = ret;

            // 先计算候选 PTS
            long currentSamplesUs = sampleRate > 0 ? (long)(ret * 1_000_000.0 / sampleRate) : 0;
            // Example: pts 90000 with a 1/90000 time base gives 1000000us; a missing PTS becomes
            // Long.MIN_VALUE as a sentinel.
            long candidatePtsUs = ptsTs != AV_NOPTS_VALUE
                    ? (long)(ptsTs * timeBase * 1_000_000) : Long.MIN_VALUE;

            // Captured before any branch overwrites lastPtsUs, so jump checks compare with the
            // previous frame.
            long prevPts = lastPtsUs;
            // Only reached when neither onSeek nor switchStream has set the base yet, i.e. on the
            // first frame after open.
            if (!baseSet) {
                // 时钟基准尚未建立：以首帧 PTS 为初值，无 PTS 时从 0 起
                baseSet = true;
                clockUs = candidatePtsUs != Long.MIN_VALUE ? candidatePtsUs : 0;
            }
            // PTS 漂移检测：容器 PTS 与采样累计时钟偏差 > max(300ms, samplesUs*4) 视为
            // 容器 PTS 失真，改用采样累计推进时钟。
            long drift = (candidatePtsUs != Long.MIN_VALUE) ? Math.abs(candidatePtsUs - clockUs) : Long.MAX_VALUE;
            // Example: 1024 samples at 44100Hz last 23219us, four of which is 92876us, so the
            // 300ms floor applies; a missing PTS gives an infinite drift that always exceeds it.
            long driftTolerance = Math.max(300_000L, currentSamplesUs * 4);

            // Branches are tried in order: first frame, unstarted clock, missing PTS, large drift,
            // fallback recovery, forward jump, normal. Exactly one sets ptsUs and clockUs.
            if (firstFrame) {
                firstFrame = false;
                // seek/切流后首帧：若容器 PTS 落后 seek 目标过远（目标 > 30s、PTS 不到目标一半且差距 > 30s），
                // 视为容器重新起算，本代加偏移对齐到 seek 目标。
                if (candidatePtsUs != Long.MIN_VALUE) {
                    // Example: seek target 120s and first PTS 5s; 5s is below 60s and 115s exceeds
                    // 30s, so an offset of 115s makes this frame 120s. ptsOffset 0 limits this to
                    // once per seek.
                    if (ptsOffset == 0 && seekTargetUs > SEEK_THRESHOLD_US
                            && candidatePtsUs < seekTargetUs / 2
                            && seekTargetUs - candidatePtsUs > SEEK_THRESHOLD_US) {
                        // The offset is added only to this first frame's candidate; later frames
                        // use raw container PTS.
                        ptsOffset = seekTargetUs - candidatePtsUs;
                        final long rawPtsUs = candidatePtsUs;
                        candidatePtsUs += ptsOffset;
                        final long off = ptsOffset;
                        Log.warn(() -> "[HwAccelDecoder] 容器音频 PTS 在 seek 后重新从 " + rawPtsUs / 1000
                                 + "ms 起算（相对落点时间线），本代基准偏移 " + off / 1000 + "ms 对齐到 seek 目标");
                    }
                    // The first frame takes its container PTS as truth and the clock expects the
                    // next frame one frame duration later.
                    ptsUs   = candidatePtsUs;
                    clockUs = candidatePtsUs + currentSamplesUs;
                } else {
                    // No PTS on the first frame: the frame gets the seek target or inherited PTS
                    // held in clockUs.
                    ptsUs   = clockUs;
                    clockUs = clockUs + currentSamplesUs;
                }
                // A new seek or switch cancels any fallback carried over from the old position.
                fallbackMode  = false;
                convergeCount = 0;
            } else if (!startedClock) {
                startedClock = true;
                // Only hit when no seek or switch has started the clock yet; the frame's own PTS
                // is used, else the base from above.
                ptsUs   = candidatePtsUs != Long.MIN_VALUE ? candidatePtsUs : clockUs;
                clockUs = ptsUs + currentSamplesUs;
                fallbackMode  = false;
                convergeCount = 0;
            } else if (candidatePtsUs == Long.MIN_VALUE) {
                // PTS 无效：按采样累计推进时钟
                ptsUs   = clockUs;
                clockUs = clockUs + currentSamplesUs;
                // Only the first three occurrences are logged to keep logs quiet on streams with
                // no timestamps.
                long jc = ++jumpCount;
                if (jc <= 3) Log.info(() -> "[HwAccelDecoder] 音频时间戳回退采样累计（PTS=NOPTS），累计 "
                         + jc + " 次");
            } else if (drift > driftTolerance) {
                // 偏差超出容差：进入回退模式，按采样累计推进时钟
                fallbackMode  = true;
                // A large drift also restarts the recovery count, even when fallback was already
                // active.
                convergeCount = 0;
                // The frame is stamped with the sample-accumulated clock, ignoring the container
                // value.
                ptsUs   = clockUs;
                clockUs = clockUs + currentSamplesUs;
                // Only the first three mismatches log a warning.
                long pm = ++ptsMismatchCount;
                if (pm <= 3) Log.warn(() -> "[HwAccelDecoder] 容器音频 PTS 与实际采样不匹配（偏差 "
                         + drift / 1000 + "ms > 容差 " + driftTolerance / 1000
                         + "ms），改用采样累计时间线；累计 " + pm + " 次");
            } else if (fallbackMode) {
                // 回退模式：容器 PTS 不信任，用采样累计推进；drift 连续 8 帧小于容差/2
                // 后退出回退，恢复使用容器 PTS
                if (drift < driftTolerance / 2) {
                    // Example with a 300ms tolerance: drift must stay below 150ms for 8 frames in
                    // a row; any frame between 150ms and 300ms resets the count.
                    convergeCount++;
                    // On the eighth converging frame fallback ends and that same frame already
                    // uses the container PTS below.
                    if (convergeCount >= 8) {
                        fallbackMode = false;
                        Log.info(() -> "[HwAccelDecoder] 容器音频 PTS 已与采样累计收敛，恢复使用容器 PTS");
                    }
                } else {
                    convergeCount = 0;
                }
                // Re-checked because the block above may have just left fallback mode.
                if (fallbackMode) {
                    ptsUs   = clockUs;
                    clockUs = clockUs + currentSamplesUs;
                } else {
                    ptsUs   = candidatePtsUs;
                    clockUs = candidatePtsUs + currentSamplesUs;
                }
            } else if (candidatePtsUs - prevPts > 2_000_000) {
                // PTS 相对上一帧前跳 > 2s：不采信，按采样累计推进
                ptsUs   = clockUs;
                // A forward jump over 2s is not adopted; the frame is stamped with the accumulated
                // clock instead.
                clockUs = clockUs + currentSamplesUs;
                // The same counter as the missing-PTS branch, so the first three of either kind
                // are logged.
                long jc = ++jumpCount;
                if (jc <= 3) {
                    long jumpMs = (candidatePtsUs - prevPts) / 1000;
                    Log.info(() -> "[HwAccelDecoder] 音频时间戳回退采样累计（PTS 前跳 "
                             + jumpMs + "ms），累计 " + jc + " 次");
                }
            } else {
                // 使用容器 PTS；若比上一帧回退超过 2s，做 D8 跳变检测
                ptsUs   = candidatePtsUs;
                clockUs = candidatePtsUs + currentSamplesUs;
                // Backward jumps over 2s are still adopted as the new time, and are only recorded
                // for the dead-stream check.
                if (candidatePtsUs < prevPts - 2_000_000) {
                    // nbSamples here is the decoded frame's sample count, not the converted count.
                    checkPtsJump(candidatePtsUs, nbSamples);
                }
            }

            // Callers read ptsUs, lastSamples and outSamples as one result for this frame.
            lastSamples = ret;
            // Becomes prevPts for the next frame's jump checks.
            lastPtsUs   = ptsUs;

            // 前 5 帧诊断：转换后前 8 个 sample，看是否有非零值
            if (frameCounter < 5) {
                // Diagnostic only: the first five frames log up to 8 output shorts to show whether
                // silence was produced.
                final int dbgCount = frameCount;
                final long dbgTs = ptsUs;
                // Bounded by the shorts actually written, so a zero-sample conversion logs an
                // empty array.
                final short[] head = new short[Math.min(8, frameCount * outChannels)];
                outSamples.position(0);
                for (int i = 0; i < head.length && i < outSamples.capacity(); i++) {
                    head[i] = outSamples.get(i);
                }
                Log.info(() -> "[HwAccelDecoder][DIAG-AUDIO-OUT] #" + frameCounter
                         + " swrRet=" + dbgCount
                         + " ts=" + dbgTs + "us"
                         + " firstSamples=" + StreamUtils.shortArrayToString(head));
            }
            // Counts converted frames only; it gates the two diagnostic blocks above.
            frameCounter++;
        }

        // 转换段耗时（receive 之后到此）
        swrNs = System.nanoTime() - convertStart;

        // Unreferencing releases the decoder's sample buffers while keeping the frame struct for
        // the next receive.
        avutil.av_frame_unref(decodedFrame);

        // 流性能诊断：累计各阶段耗时，每 60 帧汇总报告
        sumRecvNs  += recvNs;
        // Totals are kept for every received frame, including ones without a resampler.
        sumSwrNs   += swrNs;
        // Total time runs from entry, so for decodePacket it includes send, receive and convert.
        sumTotalNs += System.nanoTime() - entryNs;
        frameTotal++;
        // Example: 60 frames totalling 30ms average 500us each, giving 1e9 / 500000 = 2000 frames
        // per second as the reported rate.
        if (frameTotal - lastReportFrames >= 60) {
            long n = frameTotal - lastReportFrames;
            long avgRecv  = sumRecvNs  / n / 1000;
            long avgSwr   = sumSwrNs   / n / 1000;
            long avgTotal = sumTotalNs / n / 1000;
            long totalFrames = frameTotal;
            // max(1, ...) guards against a zero average when frames take under a nanosecond on
            // average after integer division.
            final long fps = 1_000_000_000L / Math.max(1, sumTotalNs / n);
            Log.info(() -> String.format("[HwAccelDecoder][PERF-AUDIO] 最近%d帧: sendRecv=%dus swr=%dus total=%dus (%dfps) | 累计帧=%d",
                     n, avgRecv, avgSwr, avgTotal, fps, totalFrames));
            // Sums restart so each report covers only the latest window.
            sumRecvNs = 0; sumSwrNs = 0; sumTotalNs = 0;
            lastReportFrames = frameTotal;
        }
        // True means a frame was received, whether or not it was converted.
        return true;
    }

    /**
     * 在文件尾 drain 缓冲帧：
     * {@code avcodec_send_packet(ctx, null)} 后取出一帧并转换。
     * <p>
     * 副作用：完成后 audio codec 处于 EOF 状态，后续不能继续 {@link #decodePacket}；
     * 如需复用，调用方应 reset codec（{@link org.bytedeco.ffmpeg.global.avcodec#avcodec_flush_buffers}）。
     *
     * @return true=取出并处理了一帧；false=无剩余或 codec 未打开
     */
    public boolean drainEof() {
        // No codec means nothing to drain.
        if (codecContext == null) return false;
        // EOF signal
        avcodec_send_packet(codecContext, null);
        // The null packet puts the decoder into draining mode; each call returns one buffered
        // frame until receive fails.
        if (avcodec_receive_frame(codecContext, decodedFrame) < 0) return false;

        // Drained frames bypass the clock logic: no drift, fallback or jump checks, and no frame
        // counter or timing statistics.
        if (swrContext != null && outSamples != null) {
            // 与 receiveAndConvert 类似的动态扩容（drain 末帧 nb_samples 可能比上一帧大）
            int frameSamples = decodedFrame.nb_samples();
            // Example: 5000 samples gives 10000 shorts; against 12288 no growth is needed, while
            // 7000 samples (14000 shorts) would grow to max(7000, frame_size) plus half.
            if (frameSamples * 2 > outSamples.capacity()) {
                int targetSamples = Math.max(frameSamples,
                        codecContext.frame_size() > 0 ? codecContext.frame_size() : 4096);
                int withSlack = targetSamples + (targetSamples >> 1);
                outBytes = ByteBuffer.allocateDirect(withSlack * 2 * 2).order(ByteOrder.nativeOrder());
                outSamples = outBytes.asShortBuffer();
                Log.info(() -> "[HwAccelDecoder] 音频缓冲动态扩容(EOF): " + withSlack + " 采样");
            }
            // Same single interleaved output plane as in receiveAndConvert.
            outSamples.position(0);
            PointerPointer outPtrs = new PointerPointer(1);
            outPtrs.put(0, new Pointer(outSamples));
            PointerPointer inPtrs = decodedFrame.data();
            // ret may be less than nb_samples; callers must use lastSamples, not the frame size.
            int ret = swr_convert(swrContext, outPtrs, decodedFrame.nb_samples(),
                                  inPtrs,  decodedFrame.nb_samples());
            long ts = decodedFrame.best_effort_timestamp();
            // A drained frame without a timestamp keeps the previous ptsUs.
            if (ts != AV_NOPTS_VALUE) {
                ptsUs = (long)(ts * timeBase * 1_000_000);
            }
            // lastSamples and lastPtsUs change only when a conversion ran.
            lastSamples = ret;
            lastPtsUs   = ptsUs;
        }
        avutil.av_frame_unref(decodedFrame);
        // Returns true whenever a frame was received, even if no resampler was present to convert
        // it.
        return true;
    }

    /**
     * seek 后调用：清空 codec 缓冲，并以 seekTs 重置 PTS、时钟与跳变检测状态。
     *
     * @param seekTs seek 目标时间（微秒）
     */
    public void onSeek(long seekTs) {
        // Flushing drops frames decoded from before the seek so they are not stamped with the new
        // time.
        if (codecContext != null) avcodec_flush_buffers(codecContext);
        // 以 seek 目标为时钟基准；下一帧按首帧规则校正 PTS
        ptsUs      = seekTs;
        // ptsUs and lastPtsUs report the target until the first new frame arrives, so forward and
        // backward jump checks measure from it.
        lastPtsUs  = seekTs;
        Log.info(() -> "[HwAccelDecoder] 音频链 flush: ts=" + seekTs / 1000 + "ms");
        // The dead-stream detector restarts its reference, but ptsDead itself stays set once set.
        lastInputTsUs = Long.MIN_VALUE;
        jumpStreak = 0;
        // With clock and base marked started, the next frame goes to the first-frame branch rather
        // than the open-time initialisation.
        startedClock = true;
        baseSet      = true;
        clockUs      = seekTs;
        // The next frame takes its own PTS, or the seek target when it has none.
        firstFrame      = true;
        // Lets the first-frame rule detect a container whose timestamps restart after the seek and
        // add an offset.
        seekTargetUs    = seekTs;
        ptsOffset       = 0;
        // Any earlier fallback is dropped because drift is measured against the new clock.
        fallbackMode    = false;
        convergeCount   = 0;
    }

    /**
     * D8 异常跳变检测：
     * <ul>
     *   <li>阈值 limit = max(5 × 帧采样时长, 2_000_000us)</li>
     *   <li>首次调用：初始化 lastInputTsUs 返回</li>
     *   <li>之后每次：delta = 当前 − last；若 delta 不在 [0, limit] 则 jumpStreak++，否则清零；连续 2 次判死</li>
     * </ul>
     */
    private void checkPtsJump(long newPtsUs, int nbSamples) {
        // 已死，无需再判
        if (ptsDead) return;
        // The first backward jump only becomes the reference; streaks start from the second call.
        if (lastInputTsUs == Long.MIN_VALUE) {
            lastInputTsUs = newPtsUs;
            return;
        }
        // 上限 = 5 帧采样时长，至少 2s
        long lim = Math.max(5L * (nbSamples > 0 && sampleRate > 0
                    ? (long)(nbSamples * 1_000_000.0 / sampleRate) : 0),
                2_000_000L);
        // delta is measured between successive backward jumps, since this runs only when the PTS
        // fell over 2s below the previous frame.
        long delta = newPtsUs - lastInputTsUs;
        // Example: 1024 samples at 44100Hz give 5 × 23219 = 116095us, so the 2s floor sets the
        // limit; any negative delta or one above 2s counts.
        if (delta < 0 || delta > lim) {
            jumpStreak++;
            long dd = delta; long ll = lim; int js = jumpStreak;
            Log.warn(() -> "[HwAccelDecoder][D8] 音频 PTS 跳变: delta=" + dd + "us limit=" + ll
                     + "us streak=" + js);
            // Two out-of-range deltas in a row set ptsDead; a single in-range delta in between
            // clears the streak.
            if (jumpStreak >= 2) {
                ptsDead = true;
                Log.error(() -> "[HwAccelDecoder][D8] 音频 PTS 连续乱跳判死：文件无法正常解码");
            }
        } else {
            // An in-range delta breaks the streak, so isolated jumps never mark the stream dead.
            jumpStreak = 0;
        }
        // Always updated, so each call compares with the previous backward jump.
        lastInputTsUs = newPtsUs;
    }

    /** 上次 receive 之后的转换段耗时（纳秒） */
    private long swrNs;

    // ============================================================
    // 解码输出
    // ============================================================

    public ShortBuffer getOutSamples()     { return outSamples; }
    /**
     * Read together with getOutSamples: the valid region is lastSamples times getOutChannels
     * shorts from index 0.
     */
    public int         getLastSamples()    { return lastSamples; }
    public long        getRecvNs()         { return recvNs; }
    public long        getPtsUs()          { return ptsUs; }
    public int         getCachedSampleRate() { return cachedSampleRate; }
    /** 输出声道数 */
    public int         getOutChannels()    { return outChannels; }
    /** 原始采样率（未 resample 前） */
    public int         getSampleRate()     { return sampleRate; }

    /** codec 已打开即可解码 */
    public boolean isOpen() { return codecContext != null; }

    /** D8: PTS 已跳变判死 */
    public boolean isPtsDead() { return ptsDead; }

    /** codec 名（如 mp3 / aac / ac3 / pcm_s16le 等），open 后非空，供诊断 */
    public String getCodecName() { return codecName; }

    /**
     * 生成各音频流的描述字符串（序号从 1 起）。
     */
    public List<String> describeAudioStreams(AVFormatContext fmtCtx) {
        // A null context yields an empty list rather than an exception.
        List<String> out = new ArrayList<>();
        if (fmtCtx == null) return out;
        int audioLogical = 0;
        // Only audio streams are counted, so the label number is the position among audio streams,
        // e.g. streams [video, audio, audio] give labels 1 and 2.
        for (int i = 0; i < fmtCtx.nb_streams(); i++) {
            AVStream stream = fmtCtx.streams(i);
            if (stream.codecpar().codec_type() == AVMEDIA_TYPE_AUDIO) {
                out.add(StreamUtils.describeTrack(stream, audioLogical + 1, /*isVideo=*/false));
                audioLogical++;
            }
        }
        return out;
    }

    /** 释放 codec + swr + frame 资源 */
    public void release() {
        // Each resource is freed only when present and then nulled, so calling release twice does
        // no harm.
        if (swrContext   != null) { swr_free(swrContext);                  swrContext   = null; }
        if (codecContext != null) { avcodec_free_context(codecContext);     codecContext = null; }
        if (decodedFrame != null) { avutil.av_frame_free(decodedFrame);     decodedFrame = null; }
        // The direct buffers are dropped here; any ShortBuffer a caller kept from getOutSamples
        // still refers to the old memory.
        outSamples  = null;
        outBytes    = null;
        // Resetting the index means a later switchStream to any stream reopens instead of
        // returning early.
        streamIndex = -1;
    }
}

/*
 * Turns subtitle packets from an FFmpeg demuxer into on-screen output by one of three routes that
 * selectTrack picks from the stream's codec id. On the libass route, raw packet text is fed to a
 * LibassRenderer. On the bitmap route, avcodec decodes packets into timed windows of palette
 * rectangles. On the text route, avcodec decodes packets into strings kept in a CueCache. onPacket
 * sends each packet along the route chosen by the bitmapActive and textActive flags, and
 * renderFrame later draws into a BGRA frame, either through libass or by scaling and
 * alpha-blending the window that covers the frame time. selectTrack must run before packets
 * arrive, flush is for seeks, and release frees the native decoder and renderer.
 */
package org.cyrafen.String.subtitle;

import static org.bytedeco.ffmpeg.global.avutil.AV_TIME_BASE;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avcodec.AVSubtitle;
import org.bytedeco.ffmpeg.avcodec.AVSubtitleRect;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.cyrafen.app.AppInfo;
import org.cyrafen.libass.LibassRenderer;
import org.cyrafen.String.metadata.StreamUtils;
import org.cyrafen.util.Log;

/** 字幕解码器。负责文本/位图字幕的解码、libass 渲染与帧合成。<p>通过
 * {@link #setDisplayMetrics} 注入展示高度与底距 DIP，用于计算字幕底距像素。*/
public final class SubtitleDecoder {

    // ═══════════════════════════════ 常量 ═══════════════════════════════

    /**
     * 位图字幕窗口队列保留上限，超出时丢弃最老窗口
     */
    private static final int MAX_WINDOWS = 32;

    /**
     * 字幕正文日志开关（默认关）。默认只按条数采样记录，不输出正文。
     * <p>JVM 参数 {@code -Dcyrafen.sub.textlog=true} 启用。</p>
     */
    private static final boolean TEXT_LOG =
            Boolean.getBoolean("cyrafen.sub.textlog");

    // ═══════════════════════════════ 流信息 ═══════════════════════════════

    /**
     * 字幕轨道数量
     */
    private final int trackCount;
    /**
     * 字幕流 stream_index 列表
     */
    private final int[] streamIndexes;
    /**
     * 字幕流 codec_id 列表（与 streamIndexes 对应）
     */
    private final int[] codecIds;

    /**
     * 字幕流 time_base 列表（与 streamIndexes 对应）
     */
    private final double[] timeBases;

    /**
     * 当前活跃字幕流的 stream_index
     */
    private volatile int activeTrack = -1;
    /**
     * 上次请求的字幕轨道
     */
    private int requestedTrack = -1;
    /**
     * 当前活跃字幕时间基（pts → 秒）
     */
    private double ptsScale = 1e-06;

    /**
     * 文本字幕缓冲，按时间区间存储
     */
    private final CueCache subtitleBuffer = new CueCache();

    // ═══════════════════════════════ 字幕解码器 ═══════════════════════════════

    /**
     * libass 渲染器（ASS/SSA 字幕的位图渲染）
     */
    private LibassRenderer bitmapRenderer;

    /**
     * libass 字幕流索引
     */
    private int bitmapStreamIdx = -1;

    /**
     * libass 渲染是否活跃
     */
    private boolean bitmapActive;

    /**
     * 当前字幕编解码器上下文（SRT / PGS）
     */
    private AVCodecContext codecContext;

    /**
     * avcodec 字幕解码器对应的流索引
     */
    private int codecStreamIdx = -1;

    /**
     * PGS/DVD 位图字幕是否活跃
     */
    private boolean textActive;

    // ═══════════════════════════════ PGS 位图缓冲 ═══════════════════════════════

    /**
     * 位图字幕窗口队列（时间升序）：解码时入队，擦除包裁剪结束时间，上屏时按帧时间取命中窗口
     */
    private final Deque<SubtitleWindow> windows = new ArrayDeque<>();

    /**
     * 位图字幕坐标系宽度（从 codecpar/extradata 读取，用于窗口坐标缩放到输出帧）
     */
    private int videoWidth;
    /**
     * 位图字幕坐标系高度
     */
    private int videoHeight;

    /**
     * 有窗口但未命中的帧计数（用于日志采样）
     */
    private long missCount;

    /**
     * 命中但未写入不透明像素的帧计数（用于日志采样）
     */
    private long blankFrames;

    /**
     * 上次上屏的窗口起始 ts（窗口切换日志去重）
     */
    private long lastWindow = Long.MIN_VALUE;

    /**
     * 位图字幕合成进帧的帧计数
     */
    private long compositedFrames;

    /**
     * libass 已渲染的帧数
     */
    private long bitmapFrames;

    /**
     * 当前展示区高度（DIP），供底距 px 换算；未注入为 -1
     */
    private volatile double displayHeightDip = -1.0;

    /**
     * 底距（DIP），渲染时换算像素；<=0 表示无底距
     */
    private volatile double gapDip = -1.0;

    /** 已解出的文本字幕条数 */
    private long textCount;

    // ═══════════════════════════════ 当前文本字幕 ═══════════════════════════════

    /**
     * 当前文本字幕内容
     */
    private String currentText = "";
    /**
     * 当前文本字幕起始时间（微秒）
     */
    private long textStartUs = -1;
    /**
     * 当前文本字幕结束时间（微秒）
     */
    private long textEndUs = -1;
    /**
     * 最近一次视频帧时间戳（字幕包处理时记录，用于 flush 决定清理哪些字幕窗口）
     */
    private long lastVideoTsUs = -1;

    // ═══════════════════════════════ 内部类 ═══════════════════════════════

    /**
     * 一块位图字幕矩形（一帧字幕可能由多个矩形组成）
     * pixels 为 indexed8 调色板像素（每像素 1 字节索引），palette 为 ARGB 调色板
     */
    private record PixelRect(byte[] pixels, int[] palette,
                             int x, int y, int width, int height, int stride) {
        /**
         * getX and the other getters return the record components unchanged; pixels holds one
         * palette index per byte, with row y starting at y × stride.
         */
        public byte[] getPixels() {
            return pixels;
        }

        public int[] getPalette() {
            return palette;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getStride() {
            return stride;
        }
    }

    /**
     * 位图字幕窗口：起止时间 + 本次显示的位图块（只在 [startUs,endUs] 内显示）
     */
    private record SubtitleWindow(long startUs, long endUs, List<PixelRect> rects) {}

    // ═══════════════════════════════ 构造器 ═══════════════════════════════

    /**
     * 创建字幕解码器
     * @param streamIdxTable 全部字幕流的 stream_index
     * @param codecIdTable   全部字幕流的 codec_id
     * @param timeBaseTable  全部字幕流的 time_base
     * @param trackCount     字幕轨道总数(0 = 无字幕)
     */
    public SubtitleDecoder(int[] streamIdxTable, int[] codecIdTable,
                           double[] timeBaseTable, int trackCount) {
        // Null tables become empty arrays, so selectTrack's bounds checks reject every track id
        // instead of throwing. trackCount is stored as given and is not checked against the table
        // lengths.
        this.streamIndexes = streamIdxTable != null ? streamIdxTable : new int[0];
        this.codecIds = codecIdTable != null ? codecIdTable : new int[0];
        this.timeBases = timeBaseTable != null ? timeBaseTable : new double[0];
        this.trackCount = trackCount;
    }

    // ═══════════════════════════════ 查询 ═══════════════════════════════

    /**
     * 注入展示区度量(DIP)：displayHeightDip=展示区高度，gapDip=用户底距。
     * 底距所占帧像素 = SubtitleLayout.dipToPx(帧高, displayHeightDip, gapDip)。
     */
    public void setDisplayMetrics(double displayHeightDip, double gapDip) {
        // Both fields are volatile and are read by computeGapPx on each renderFrame call, so they
        // can be set from another thread while rendering runs; a new gap takes effect on the next
        // frame.
        this.displayHeightDip = displayHeightDip;
        this.gapDip = gapDip;
    }

    /**
     * 当前底距（像素，随帧高度换算，供 libass 与位图合成共用）。gapDip<=0 时为 0
     */
    private int computeGapPx(int frameH) {
        // The volatile field is read once into a local so the check and the conversion see the
        // same value. A gap of zero or below, including the initial -1, yields 0 pixels and turns
        // off bottom shifting in both the libass and bitmap paths.
        double gd = gapDip;
        if (gd <= 0) return 0;
        return SubtitleLayout.dipToPx(frameH, displayHeightDip, gd);
    }

    /**
     * 获取字幕轨道总数
     *
     * @return 轨道数
     */
    public int getTrackCount() {
        return trackCount;
    }

    /**
     * 获取当前活跃字幕流索引
     *
     * @return stream_index，-1 表示未选择
     */
    public int getActiveTrack() {
        return activeTrack;
    }

    /**
     * 当前是否有活跃字幕
     *
     * @return true 表示已选择字幕轨道
     */
    public boolean hasActiveTrack() {
        // Only a successful selectTrack stores a non-negative stream index here; closing the track
        // or release puts it back to -1.
        return activeTrack >= 0;
    }

    /**
     * 当前 libass 渲染是否活跃
     *
     * @return true 表示 libass 渲染活跃
     */
    public boolean isBitmapActive() {
        return bitmapActive;
    }

    /**
     * 当前 PGS/DVD 位图字幕是否活跃
     *
     * @return true 表示 PGS/DVD 位图字幕活跃
     */
    public boolean isTextActive() {
        // True when selectTrack took the palette-bitmap branch; onPacket then sends packets to
        // decodeBitmapSubtitle, and renderFrame composites the queued windows.
        return textActive;
    }

    // ═══════════════════════════════ 字幕轨道管理 ═══════════════════════════════

    /**
     * 获取字幕流描述列表
     *
     * @param fmtCtx AVFormatContext
     * @return 字幕流描述列表
     */
    public List<String> listSubtitleTracks(AVFormatContext fmtCtx) {
        List<String> tracks = new ArrayList<>();
        if (fmtCtx == null) return tracks;

        // trackId counts only subtitle streams, in stream order, and is passed 1-based to
        // describeTrack, so the n-th subtitle stream in the container is labelled n whether or not
        // it can be decoded.
        int trackId = 0;
        for (int i = 0; i < fmtCtx.nb_streams(); i++) {
            AVStream stream = fmtCtx.streams(i);
            AVCodecParameters codecpar = stream.codecpar();
            if (codecpar.codec_type() != avutil.AVMEDIA_TYPE_SUBTITLE) continue;
            tracks.add(StreamUtils.describeTrack(stream, trackId + 1, true));
            trackId++;
        }
        return tracks;
    }

    /**
     * 读取位图字幕的坐标系基准尺寸
     *
     * <p>优先取字幕流 {@code codecpar().width/height}；缺失时解析 {@code extradata} 中的
     * {@code size: WxH}；都没有则为 0，合成时按视频尺寸处理。</p>
     *
     * @param fmtCtx    格式上下文
     * @param streamIdx 字幕流索引
     */
    private void readVideoSize(AVFormatContext fmtCtx, int streamIdx) {
        // Resetting first means a stream without size information never inherits the previous
        // track's coordinate system; 0 later makes renderFrame fall back to the video size.
        videoWidth = 0;
        videoHeight = 0;
        if (fmtCtx == null || streamIdx < 0 || streamIdx >= fmtCtx.nb_streams()) return;
        AVCodecParameters par = fmtCtx.streams(streamIdx).codecpar();
        // 1. codecpar 分辨率
        if (par.width() > 0 && par.height() > 0) {
            videoWidth = par.width();
            videoHeight = par.height();
        }
        // 2. extradata 中的 size: WxH（只看前 256 字节）
        else if (par.extradata() != null && !par.extradata().isNull()
                && par.extradata_size() > 0) {
            // Each byte is widened to one char, so an ASCII header line such as 'size: 720x480'
            // can be matched and yields 720 and 480. Only the first 256 bytes are scanned, so a
            // size line further in is not found and the size stays 0.
            int len = Math.min(par.extradata_size(), 256);
            StringBuilder sb = new StringBuilder(len);
            for (int i = 0; i < len; i++) {
                byte b = par.extradata().get(i);
                sb.append((char) (b & 0xFF));
            }
            Matcher m = Pattern.compile("size:\\s*(\\d+)x(\\d+)").matcher(sb.toString());
            if (m.find()) {
                videoWidth = Integer.parseInt(m.group(1));
                videoHeight = Integer.parseInt(m.group(2));
            }
        }

        // The values are copied into final locals so the log message shows them as they are now,
        // even if the lambda runs later.
        final int w = videoWidth, h = videoHeight;
        Log.info(() -> "[HwAccelDecoder][SUB-BITMAP] 字幕坐标系基准: "
                + (w > 0 ? w + "x" + h + "（codecpar/extradata）"
                : "未知，按视频尺寸"));
    }

    /**
     * 查找默认字幕流 track_id
     *
     * <p>优先级：
     * <ol>
     *   <li>标记 DISPOSITION_DEFAULT 的可解码字幕流</li>
     *   <li>若不存在，且可解码字幕流唯一 → 取该轨</li>
     *   <li>否则 → -1</li>
     * </ol></p>
     *
     * @param fmtCtx AVFormatContext
     * @return track_id，-1 表示无可用字幕
     */
    public int findDefaultTrack(AVFormatContext fmtCtx) {
        if (fmtCtx == null) return -1;
        // trackId advances for every subtitle stream, decodable or not, so the returned id uses
        // the same numbering as listSubtitleTracks. Example: an unsupported subtitle stream
        // followed by one supported, non-default stream gives ids 0 and 1; the supported count is
        // 1, so 1 is returned.
        int trackId = 0;
        int firstSupportedId = -1;
        int firstSupportedCount = 0;

        for (int i = 0; i < fmtCtx.nb_streams(); i++) {
            AVStream stream = fmtCtx.streams(i);
            if (stream.codecpar().codec_type() != avutil.AVMEDIA_TYPE_SUBTITLE) continue;
            if (!StreamUtils.isSubtitleCodec(stream.codecpar().codec_id())) {
                trackId++;
                continue;
            }
            firstSupportedCount++;
            if (firstSupportedId < 0) firstSupportedId = trackId;

            // 优先级 1: 找 default_disposition
            if ((stream.disposition() & avformat.AV_DISPOSITION_DEFAULT) != 0) {
                return trackId;
            }
            trackId++;
        }

        // 没有标记 default 的可解码字幕流：唯一时选择它
        return firstSupportedCount == 1 ? firstSupportedId : -1;
    }

    /**
     * 统计当前容器中可解码字幕轨道数（仅 ASS/SRT/SSA 文本字幕 + PGS 图形字幕）
     *
     * @param fmtCtx AVFormatContext
     * @return 可解码字幕轨数
     */
    public int countSupportedTracks(AVFormatContext fmtCtx) {
        // Applies the same two tests as findDefaultTrack, so a result of 1 matches the case where
        // findDefaultTrack falls back to the single decodable stream.
        if (fmtCtx == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < fmtCtx.nb_streams(); i++) {
            AVStream stream = fmtCtx.streams(i);
            if (stream.codecpar().codec_type() == avutil.AVMEDIA_TYPE_SUBTITLE
                    && StreamUtils.isSubtitleCodec(stream.codecpar().codec_id())) {
                count++;
            }
        }
        return count;
    }

    // ═══════════════════════════════ 轨道切换 ═══════════════════════════════

    /**
     * 切换字幕轨道
     *
     * <p>trackId >= 0 时打开对应字幕流解码器并进行渲染；
     * trackId = -1 时关闭字幕显示（不关闭解码器，便于快速切回）。</p>
     *
     * @param trackId   字幕轨道索引
     * @param fmtCtx    格式上下文
     * @param outW      输出宽度（libass 渲染）
     * @param outH      输出高度（libass 渲染）
     * @return true 表示切换成功
     */
    public boolean selectTrack(int trackId, AVFormatContext fmtCtx,
                               int outW, int outH) {
        // The request is recorded even when the id later turns out to be invalid.
        requestedTrack = trackId;
        // Closing keeps codecContext and bitmapRenderer alive, so selecting the same stream again
        // can skip reinitialisation. It returns false, the same result as a failed switch.
        if (trackId < 0) {
            // 关闭字幕：清空窗口缓冲，但不释放解码器（快速切回）
            activeTrack = -1;
            bitmapActive = false;
            textActive = false;
            clearWindows();
            resetText();
            subtitleBuffer.clear();
            Log.info(() -> "[HwAccelDecoder] 字幕已关闭");
            return false;
        }
        // 切到真实轨道：trackId 必须合法
        if (trackId >= streamIndexes.length || trackId >= codecIds.length) {
            Log.warn(() -> "[HwAccelDecoder] 字幕流 " + trackId + " 不存在");
            return false;
        }
        int streamIdx = streamIndexes[trackId];
        int codecId = codecIds[trackId];

        // Two fixed codec ids select the libass route and two others select the bitmap-window
        // route; any other id goes to the avcodec text route.
        boolean isLibass = codecId == 94230 /* ASS */ || codecId == 94212 /* SSA */;
        boolean isPgs = codecId == 94214 /* HDMV_PGS */ || codecId == 94208 /* DVD_SUBTITLE */;

        // The libass route is taken only when AppInfo enables it; otherwise these two ids fall
        // through to the final else and are decoded as text.
        if (isLibass && AppInfo.isLibassEnabled()) {
            textActive = false;
            clearWindows();
            // 只有换了流才重新初始化 libass
            if (bitmapStreamIdx != streamIdx) {
                if (initLibass(fmtCtx, streamIdx, outW, outH)) {
                    bitmapActive = true;
                } else {
                    // libass 失败降级为 avcodec 文本字幕
                    bitmapActive = false;
                    // The fallback goes through openTextDecoder. If no context is open for this
                    // stream yet, its openDecoder step tries initLibass once more for these ids
                    // before allocating an avcodec context.
                    openTextDecoder(fmtCtx, streamIdx, outW, outH);
                }
            } else {
                // 同一流已初始化，直接复用
                bitmapActive = true;
            }
        } else if (isPgs) {
            textActive = true;
            bitmapActive = false;
            // 读取位图坐标系尺寸（用于窗口坐标缩放到输出帧）
            clearWindows();
            // The size is read before the decoder opens, so compositeWindow scales the first
            // window in the stream's own coordinate system.
            readVideoSize(fmtCtx, streamIdx);
            openTextDecoder(fmtCtx, streamIdx, outW, outH);
        } else {
            bitmapActive = false;
            textActive = false;
            clearWindows();
            // The text route uses no bitmap coordinate system, so the size is zeroed.
            videoWidth = 0;
            videoHeight = 0;
            openTextDecoder(fmtCtx, streamIdx, outW, outH);
        }

        // 解码器与 libass 都不可用就不渲染
        if (codecContext == null && (!bitmapActive || bitmapRenderer == null || !bitmapRenderer.isInitialized())) {
            return false;
        }

        // activeTrack holds the container stream index, not the track id passed in.
        activeTrack = streamIdx;

        // 重置 ptsScale
        if (trackId < timeBases.length) {
            ptsScale = timeBases[trackId];
        }

        // 冲刷旧状态
        if (codecContext != null) avcodec.avcodec_flush_buffers(codecContext);
        if (bitmapRenderer != null) bitmapRenderer.flushEvents();
        resetText();
        subtitleBuffer.clear();

        Log.info(() -> "[HwAccelDecoder] 切换字幕: track=" + trackId + " streamIdx=" + streamIdx);
        return true;
    }

    /**
     * 初始化 libass 字幕渲染
     *
     * @param fmtCtx    格式上下文
     * @param streamIdx 字幕流索引
     * @param outW      输出宽度
     * @param outH      输出高度
     * @return true 表示初始化成功
     */
    private boolean initLibass(AVFormatContext fmtCtx, int streamIdx,
                               int outW, int outH) {
        try {
            // The renderer is created once and reused; later calls only clear its track, so the
            // size given to initRenderer stays until updateRenderSize changes it.
            if (bitmapRenderer == null) {
                bitmapRenderer = new LibassRenderer();
                bitmapRenderer.initRenderer(outW, outH);
            } else {
                bitmapRenderer.clearTrack();
            }

            AVStream stream = fmtCtx.streams(streamIdx);
            BytePointer extradata = stream.codecpar().extradata();
            int extradataSize = stream.codecpar().extradata_size();
            // The stream's extradata is copied into a Java array and passed to libass together
            // with the output size; without extradata, loadCodecPrivate is not called.
            if (extradata != null && !extradata.isNull() && extradataSize > 0) {
                byte[] data = new byte[extradataSize];
                extradata.get(data, 0, extradataSize);
                bitmapRenderer.loadCodecPrivate(data, outW, outH);
            }

            // The index is set only after setup succeeds, so selectTrack's same-stream check never
            // reuses a renderer whose setup threw.
            bitmapStreamIdx = streamIdx;
            final int extLen = (extradata != null ? extradataSize : 0);
            Log.info(() -> "[HwAccelDecoder] libass 位图渲染 ASS 字幕: streamIdx="
                    + streamIdx + " extradata=" + extLen + " bytes");
            return true;
        } catch (Exception e) {
            Log.warn(() -> "[HwAccelDecoder] libass 初始化失败: " + e.getMessage());
            if (bitmapRenderer != null) {
                bitmapRenderer.release();
                bitmapRenderer = null;
            }
            bitmapStreamIdx = -1;
            return false;
        }
    }

    /**
     * 打开（或复用）avcodec 字幕解码器
     *
     * @param fmtCtx    格式上下文
     * @param streamIdx 字幕流索引
     * @param outW      输出宽度
     * @param outH      输出高度
     */
    private void openTextDecoder(AVFormatContext fmtCtx, int streamIdx,
                                 int outW, int outH) {
        // Reuse requires both an open context and the same stream. A context opened for another
        // stream is freed first, because it was configured from that stream's parameters.
        if (codecContext != null && codecStreamIdx == streamIdx) {
            return;  // 已经打开
        }

        if (codecContext != null) {
            avcodec.avcodec_free_context(codecContext);
            codecContext = null;
            codecStreamIdx = -1;
            final int si = streamIdx;
            Log.info(() -> "[HwAccelDecoder] 字幕编码类型变更，重建解码器: streamIdx=" + si);
        }

        openDecoder(fmtCtx, streamIdx, outW, outH);
        // codecStreamIdx is set only when openDecoder left a context, so a failed open is retried
        // on the next selection.
        codecStreamIdx = codecContext != null ? streamIdx : -1;
    }

    /**
     * 打开字幕解码器
     *
     * <p>仅支持 ASS / SRT / SSA 文本字幕和 PGS 图形字幕，其他编码格式暂不解码。</p>
     *
     * @param fmtCtx    格式上下文
     * @param streamIdx 流索引
     * @param outW      输出宽度
     * @param outH      输出高度
     */
    private void openDecoder(AVFormatContext fmtCtx, int streamIdx,
                             int outW, int outH) {
        AVStream stream = fmtCtx.streams(streamIdx);
        AVCodecParameters par = stream.codecpar();

        int codecId = par.codec_id();
        AVCodec decoder = avcodec.avcodec_find_decoder(codecId);
        if (decoder == null || decoder.isNull()) {
            Log.warn(() -> "[HwAccelDecoder] 未找到字幕解码器: codecId=" + codecId);
            return;
        }

        // The decoder is looked up before the support check so that the warning can name the
        // codec.
        String codecName = decoder.name() != null ? decoder.name().getString() : "unknown";

        // 只支持 ASS/SRT/SSA 文本字幕和 PGS 图形字幕，其他编码类型跳过
        if (!StreamUtils.isSubtitleCodec(codecId)) {
            Log.warn(() -> "[HwAccelDecoder] 字幕类型暂不支持: codec=" + codecName
                    + " (仅支持 ASS/SRT/SSA 文本字幕和 PGS 图形字幕)");
            return;
        }

        // libass 位图渲染 ASS/SSA
        if ((codecId == 94230 || codecId == 94212) && AppInfo.isLibassEnabled()) {
            if (initLibass(fmtCtx, streamIdx, outW, outH)) {
                bitmapActive = true;
                return;
            }
            // libass 失败降级为 avcodec 文本字幕
            Log.warn(() -> "[HwAccelDecoder] libass 初始化失败，降级为文本字幕");
            bitmapActive = false;
        }

        // SRT / SSA / PGS 等 codec 通过 avcodec 打开解码器
        codecContext = avcodec.avcodec_alloc_context3(decoder);
        if (codecContext == null || codecContext.isNull()) {
            Log.error(() -> "[HwAccelDecoder] 字幕解码器上下文分配失败");
            return;
        }

        // The stream parameters are copied into the fresh context. On failure the context is freed
        // and nulled, so codecContext is never left half-configured.
        int ret = avcodec.avcodec_parameters_to_context(codecContext, par);
        if (ret < 0) {
            Log.error(() -> "[HwAccelDecoder] 字幕解码器参数复制失败: err=" + ret);
            avcodec.avcodec_free_context(codecContext);
            codecContext = null;
            return;
        }

        // pkt_timebase tells the decoder which time base packet timestamps use; it is set before
        // avcodec_open2.
        codecContext.pkt_timebase(stream.time_base());
        int openRet = avcodec.avcodec_open2(codecContext, decoder, (AVDictionary) null);
        if (openRet < 0) {
            Log.error(() -> "[HwAccelDecoder] 字幕解码器打开失败: err=" + openRet);
            avcodec.avcodec_free_context(codecContext);
            codecContext = null;
            return;
        }

        Log.info(() -> "[HwAccelDecoder] 字幕解码器初始化成功: codec=" + codecName
                + " streamIdx=" + streamIdx);
    }

    // ═══════════════════════════════ 字幕包处理 ═══════════════════════════════

    /**
     * 将字幕 pts 转为微秒
     *
     * @param pkt 字幕包
     * @return 字幕显示时间（微秒），无效时 Long.MIN_VALUE
     */
    public long ptsToUs(AVPacket pkt) {
        // Example: pts 90000 with ptsScale 1/90000 gives 1 s, times AV_TIME_BASE (1,000,000),
        // which is 1,000,000 µs. A missing or negative pts returns Long.MIN_VALUE, so callers must
        // test for it before comparing times.
        if (pkt == null) return Long.MIN_VALUE;
        long pts = pkt.pts();
        if (pts == avutil.AV_NOPTS_VALUE || pts < 0) return Long.MIN_VALUE;
        return (long) (pts * ptsScale * AV_TIME_BASE);
    }

    /**
     * 处理字幕包：解码并缓存
     *
     * <p>libass 渲染：直接喂给 bitmapRenderer，渲染时按视频位置取画面。
     * PGS/DVD 图形字幕：解码 → 位图窗口入队，渲染时合成到帧。
     * 其他文本字幕：解码 → 文本存入 subtitleBuffer，按时间区间管理显示。</p>
     *
     * @param pkt 字幕包
     * @param videoTsUs 当前视频帧时间戳（微秒，包无有效 pts 时作为字幕时间）
     */
    public void onPacket(AVPacket pkt, long videoTsUs) {
        if (pkt == null) return;

        // Only non-negative timestamps are kept; flush later uses this value to decide which
        // bitmap windows have already passed.
        if (videoTsUs >= 0) lastVideoTsUs = videoTsUs;

        // Route order matters: libass wins whenever its renderer exists and is active, even if a
        // codec context is also open from an earlier fallback.
        if (bitmapRenderer != null && bitmapActive) {
            feedLibass(pkt);
        } else if (textActive && codecContext != null) {
            decodeBitmapSubtitle(pkt, videoTsUs);
        } else if (codecContext != null) {
            decodeTextSubtitle(pkt, videoTsUs);
        }
    }

    /**
     * libass 字幕包入队（不经 avcodec 解码，剥除 HTML 样式标签后连同起止时间交给 libass）
     *
     * @param pkt 字幕包
     */
    private void feedLibass(AVPacket pkt) {
        int size = pkt.size();
        long pts = pkt.pts();
        // Packets without a payload or with a negative pts are dropped, since each libass event
        // needs a start time.
        if (size <= 0 || pts < 0 || pkt.data() == null || pkt.data().isNull()) return;

        byte[] data = new byte[size];
        pkt.data().get(data, 0, size);

        byte[] stripped = stripTagsBytes(data);

        // Times go to libass in milliseconds. Example: pts 45000 with ptsScale 0.001 gives 45000
        // ms. A duration of 0 or less is replaced by 3000 ms so the event still shows.
        long startMs = (long) (pts * ptsScale * 1000.0);
        long durMs = (long) ((pkt.duration()) * ptsScale * 1000.0);
        if (durMs <= 0) durMs = 3000;  // 兜底 3 秒

        bitmapRenderer.addEvent(stripped, startMs, durMs);
    }

    // 包时间（微秒），无有效 pts 时退回视频帧时间戳
    private long packetTimeUs(AVPacket pkt, long videoTsUs) {
        // Same conversion as ptsToUs, but without a usable pts it returns videoTsUs instead of
        // Long.MIN_VALUE, so decoded subtitles without timestamps are anchored to the video frame
        // that was current when they arrived.
        long pts = pkt.pts();
        return (pts != avutil.AV_NOPTS_VALUE && pts >= 0)
                ? (long) (pts * ptsScale * AV_TIME_BASE) : videoTsUs;
    }

    /**
     * Takes the longer of the packet duration and the decoder's end minus start display time (in
     * milliseconds, hence × 1000). Example: packet duration 2000 at ptsScale 0.001 gives 2,000,000
     * µs and 1500 ms gives 1,500,000 µs, so 2,000,000 is used. A result of 0 means neither source
     * had a positive duration.
     */
    private long displayDurationUs(AVPacket pkt, AVSubtitle sub) {
        long pktDurUs = pkt.duration() > 0 ? (long) (pkt.duration() * ptsScale * AV_TIME_BASE) : 0;
        long subDurUs = ((long) sub.end_display_time() - sub.start_display_time()) * 1000L;
        return Math.max(pktDurUs, subDurUs);
    }

    /**
     * 文本字幕解码 → 文本存入 subtitleBuffer（按时间区间管理显示）
     */
    private void decodeTextSubtitle(AVPacket pkt, long videoTsUs) {
        // AVSubtitle and IntPointer are native allocations made for each packet; the single
        // avsubtitle_free at the end releases the decoded rects.
        AVSubtitle sub = new AVSubtitle();
        IntPointer hasSubtitle = new IntPointer(1);

        int ret = avcodec.avcodec_decode_subtitle2(codecContext, sub, hasSubtitle, pkt);
        // Decoding errors and packets that yield no subtitle leave currentText and the cue cache
        // unchanged.
        if (ret >= 0 && hasSubtitle.get(0) != 0) {
            int nbRects = sub.num_rects();  //矩形数
            if (nbRects > 0) {
                StringBuilder textBuilder = new StringBuilder();

                for (int i = 0; i < nbRects; i++) {
                    AVSubtitleRect rect = sub.rects(i);
                    int type = rect.type();   //1：位图，2：普通文本，3：ASS 文本
                    if (type == 2 || type == 3) {
                        String text = null;
                        // ASS 格式（含样式标签）
                        if (rect.ass() != null && !rect.ass().isNull()) {
                            text = StreamUtils.readCString(rect.ass());
                        }
                        // 普通文本（fallback）
                        if ((text == null || text.isEmpty()) && rect.text() != null && !rect.text().isNull()) {
                            text = StreamUtils.readCString(rect.text());
                        }
                        if (text == null || text.isEmpty()) continue;

                        // ASS 格式取第 8 个逗号之后的部分作为 Text 字段
                        if (type == 3 && text.contains(",,")) {
                            String[] fields = text.split(",", 9);
                            if (fields.length == 9) {
                                text = fields[8].trim();
                            }
                        }

                        // 去除 ASS 覆盖标签 {...}
                        text = text.replaceAll("\\{[^}]*\\}", "");
                        text = text.replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ");
                        // 去除 HTML 样式标签
                        text = stripTags(text);
                        // Rects that end up empty after stripping are skipped, so they add no
                        // blank lines to the joined text.
                        if (text.isEmpty()) continue;

                        // Several text rects from one packet are joined with newlines into a
                        // single cue.
                        if (textBuilder.length() > 0) textBuilder.append("\n");
                        textBuilder.append(text);
                    }
                }

                if (textBuilder.length() > 0) {
                    currentText = textBuilder.toString();

                    // packet 时间戳 + subtitle 显示时间 = 字幕区间
                    long packetUs = packetTimeUs(pkt, videoTsUs);
                    long durationUs = displayDurationUs(pkt, sub);
                    // Example: a packet at 10,000,000 µs with start_display_time 0 and a 2,000,000
                    // µs duration gives the cue [10,000,000, 12,000,000]; with no duration the cue
                    // lasts 3,000,000 µs.
                    textStartUs = packetUs + sub.start_display_time() * 1_000L;
                    textEndUs = textStartUs + (durationUs > 0 ? durationUs : 3_000_000L);
                    // currentText and the start and end fields hold only the newest cue;
                    // lookupText queries the cue cache instead.
                    subtitleBuffer.addCue(currentText, textStartUs, textEndUs);

                    // 正文只在 TEXT_LOG 开启时输出，否则按条数采样记录
                    textCount++;
                    final long s = textStartUs, ee = textEndUs;
                    final String tx = currentText;
                    // Subtitle text reaches the log only when the system property is set.
                    // Otherwise only the first cue and every 100th are logged, with time and
                    // length but no text.
                    if (TEXT_LOG) {
                        final String preview = tx.length() > 30 ? tx.substring(0, 30) + "…" : tx;
                        Log.info(() -> "[HwAccelDecoder][TEXTSUB] 文本字幕解出: time="
                                + s / 1000 + "-" + ee / 1000 + "ms text=\"" + preview + "\"");
                    } else if (textCount == 1 || textCount % 100 == 0) {
                        final long c = textCount, len = tx.length();
                        Log.info(() -> "[HwAccelDecoder][TEXTSUB] 文本字幕已解出 " + c
                                + " 条，本条 time=" + s / 1000 + "-" + ee / 1000 + "ms len=" + len
                                + "（正文默认不落盘，-Dcyrafen.sub.textlog=true 可打开）");
                    }
                }
            }
        }

        avcodec.avsubtitle_free(sub);
    }

    /** 去除 HTML 样式标签（如 {@code <font>}、{@code <b>}），{@code <br>} 换成换行符。 **/
    static String stripTags(String text) {
        // A string without '<' is returned unchanged, so plain lines cost one scan.
        if (text == null || text.isEmpty() || text.indexOf('<') < 0) return text;
        // <br/> 等换行标签 → 换行符（必须在泛化剥标签之前处理）
        text = BR_PATTERN.matcher(text).replaceAll("\n");
        // Example: 'a<br/><i>b</i>' becomes 'a\n<i>b</i>' and then 'a\nb'. Tags outside the name
        // list and lone '<' characters stay in the text.
        return TAG_PATTERN.matcher(text).replaceAll("");
    }

    /**
     * Matches an opening, closing or self-closing tag from the listed names, case-insensitively,
     * optionally with attributes whose values are double-quoted, single-quoted or bare. A name
     * must be followed by whitespace, '/' or '>', so '<bold>' is not taken for '<b>'.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile(
            "<\\s*/?\\s*(?i:font|b|i|u|s|br|p|span|ruby|rt|rp|strike|em|strong|"
            + "sup|sub|div|mark|blink|a|c|v)"
            + "(\\s+[a-zA-Z_:][-a-zA-Z0-9_:.]*\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\"'\\s>]+))*\\s*/?\\s*>"
    );

    /**
     * Matches <br>, <br/> and spaced or upper-case forms such as '< BR / >'.
     */
    private static final Pattern BR_PATTERN = Pattern.compile("(?i)<\\s*br\\s*/?\\s*>");

    /** {@link #stripTags} 的 byte[] 版本：按 UTF-8 解码后逐行剥标签，{@code <br>} 换成 ASS 换行 {@code \N}；
     *  没有 {@code <} 或没有改动时原样返回输入数组。 **/
    static byte[] stripTagsBytes(byte[] data) {
        // Returning the original array when nothing changed also keeps any bytes that are not
        // valid UTF-8 intact, since they are never re-encoded.
        if (data == null || data.length == 0) return data;
        String decoded = new String(data, StandardCharsets.UTF_8);
        if (decoded.indexOf('<') < 0) return data;
        // Limit -1 keeps trailing empty strings, so the join restores the original line breaks
        // exactly.
        String[] lines = decoded.split("\n", -1);
        boolean changed = false;
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            if (l.indexOf('<') < 0) continue;
            // <br> becomes the two characters \N, the ASS line break, rather than a real newline;
            // quoteReplacement stops the backslash from being read as an escape in the
            // replacement.
            String s = BR_PATTERN.matcher(l).replaceAll(Matcher.quoteReplacement("\\N"));
            String r = TAG_PATTERN.matcher(s).replaceAll("");
            if (!r.equals(l)) { lines[i] = r; changed = true; }
        }
        return changed ? String.join("\n", lines).getBytes(StandardCharsets.UTF_8) : data;
    }

    /** PGS/DVD 位图字幕解码 → 窗口入队；无位图的擦除包截断上一个窗口 */
    private void decodeBitmapSubtitle(AVPacket pkt, long videoTsUs) {
        AVSubtitle sub = new AVSubtitle();
        IntPointer hasSubtitle = new IntPointer(1);

        int ret = avcodec.avcodec_decode_subtitle2(codecContext, sub, hasSubtitle, pkt);
        // A failed decode or an empty result frees the subtitle and returns without touching the
        // window queue.
        if (ret < 0 || hasSubtitle.get(0) == 0) {
            avcodec.avsubtitle_free(sub);
            return;
        }

        int nb = sub.num_rects();
        boolean decoded = false;
        // rects is null only when nb is 0; the loop then does not run and decoded stays false, so
        // the null list is never used.
        List<PixelRect> rects = nb > 0 ? new ArrayList<>(nb) : null;
        for (int i = 0; i < nb; i++) {
            AVSubtitleRect r = sub.rects(i);
            // Only rects of type 1 are converted; other rect types in the same subtitle are
            // ignored.
            if (r.type() != 1 /* SUBTITLE_BITMAP */) continue;
            int rw = r.w(), rh = r.h();
            if (rw <= 0 || rh <= 0 || r.data(0) == null || r.data(0).isNull()) continue;

            // The stride falls back to the width when linesize is missing. pixels holds stride ×
            // height bytes, so row y starts at y × stride, as blitRect indexes it. Example: width
            // 600, linesize 608, height 40 gives 24,320 bytes.
            int stride = r.linesize(0) > 0 ? r.linesize(0) : rw;
            byte[] pixels = new byte[stride * rh];
            r.data(0).get(pixels);

            // Without a palette plane all 256 entries stay 0, so every index has alpha 0 and
            // blitRect draws nothing for this rect.
            int[] palette = new int[256];
            if (r.data(1) != null && !r.data(1).isNull()) {
                byte[] pal = new byte[256 * 4];
                r.data(1).get(pal, 0, pal.length);
                for (int c = 0; c < 256; c++) {
                    int o = c * 4;
                    // Byte o+3 of each 4-byte entry becomes alpha. Bytes o+2, o+1 and o fill the
                    // lower 24 bits in that order, matching how blitRect reads them.
                    palette[c] = ((pal[o + 3] & 0xFF) << 24)
                            | ((pal[o + 2] & 0xFF) << 16)
                            | ((pal[o + 1] & 0xFF) << 8)
                            | (pal[o] & 0xFF);
                }
            }
            rects.add(new PixelRect(pixels, palette, r.x(), r.y(), rw, rh, stride));
            decoded = true;
        }

        if (decoded) {
            long pktStart = packetTimeUs(pkt, videoTsUs);
            long durationUs = displayDurationUs(pkt, sub);
            // Example: a packet at 5,000,000 µs with start 0 and a 4,000,000 µs duration gives the
            // window [5,000,000, 9,000,000].
            long winStart = pktStart + sub.start_display_time() * 1_000L;
            // With a duration, the window ends at winStart plus duration. Without one it shows
            // for 3 s from winStart.
            long winEnd = durationUs > 0 ? winStart + durationUs
                    : winStart + 3_000_000L;   // 无时长时默认显示 3 秒
            pushWindow(new SubtitleWindow(winStart, winEnd, rects));
            // 位图解码结果：rect 数 + 首块尺寸/位置 + 时间窗
            int rn = rects.size();
            // rects.get(0) cannot fail here, because decoded becomes true only after at least one
            // rect is added.
            final int d0w = rects.get(0).getWidth(), d0h = rects.get(0).getHeight();
            final int d0x = rects.get(0).getX(), d0y = rects.get(0).getY();
            final long ws = winStart, we = winEnd;
            Log.info(() -> "[HwAccelDecoder][SUB-BITMAP] 位图解码: rects=" + rn
                    + " 首块=" + d0w + "x" + d0h + " pos=(" + d0x + "," + d0y + ")"
                    + " time=" + ws / 1000 + "-" + we / 1000 + "ms");
        } else if (!windows.isEmpty()) {
            // 擦除包：把上一块截断在本次包的时间点
            long now = packetTimeUs(pkt, videoTsUs);
            SubtitleWindow last = windows.peekLast();
            if (last != null && now > last.startUs()) {
                // Records are immutable, so the newest window is replaced rather than edited;
                // older windows keep their end times.
                windows.pollLast();
                windows.addLast(new SubtitleWindow(last.startUs(), now, last.rects()));
                final long t = now;
                Log.info(() -> "[HwAccelDecoder][SUB-BITMAP] 擦除包：字幕止于 " + t / 1000 + "ms");
            } else {
                windows.clear();
                Log.info(() -> "[HwAccelDecoder][SUB-BITMAP] 擦除包：无有效 pts，立即清除当前位图");
            }
        }

        avcodec.avsubtitle_free(sub);
    }

    /**
     * Windows are appended in arrival order; renderFrame's search expects ascending start times,
     * which arrival order gives when packets come in pts order. Beyond MAX_WINDOWS the oldest
     * window is dropped, so at most 32 are held.
     */
    private void pushWindow(SubtitleWindow w) {
        windows.addLast(w);
        while (windows.size() > MAX_WINDOWS) windows.pollFirst();
    }

    // ═══════════════════════════════ 帧渲染 ═══════════════════════════════

    /**
     * 把字幕渲染到输出帧上
     *
     * <p>libass 活跃时由 libass 按当前帧时间渲染；PGS/DVD 活跃且队列有窗口时，
     * 丢弃已过期窗口，取命中当前帧时间的窗口合成到帧。</p>
     *
     * @param outLayout 输出帧（BGRA 像素）
     * @param outW      输出宽度
     * @param outH      输出高度
     * @param srcStride 输出帧行步长（字节）
     * @param videoW    视频宽度（位图坐标系未知时作为基准）
     * @param videoH    视频高度（位图坐标系未知时作为基准）
     * @param frameTsUs 当前视频帧时间戳
     * @return true 表示画有字幕内容
     */
    public boolean renderFrame(ByteBuffer outLayout, int outW, int outH,
                               int srcStride, int videoW, int videoH,
                               long frameTsUs) {
        boolean subRendered = false;
        // The gap is computed once per frame from the output height and is shared by both drawing
        // paths.
        int gapPx = computeGapPx(outH);

        // libass 位图渲染 ASS
        if (bitmapActive && bitmapRenderer != null && bitmapRenderer.isInitialized()) {
            // libass draws from position 0 of the buffer and gets the frame time in milliseconds.
            // subRendered is set whenever libass runs, whether or not an event is visible at that
            // time.
            outLayout.position(0);
            bitmapRenderer.setBottomMarginPx(gapPx);
            bitmapRenderer.renderFrame(outLayout, outW, outH, srcStride,
                    frameTsUs / 1000L);  // libass 需要毫秒时间
            subRendered = true;
            bitmapFrames++;
        }

        // PGS/DVD 图形字幕：矩形块合成到帧
        if (textActive && !windows.isEmpty()) {
            // 优先用字幕自身坐标系，未知时用视频尺寸
            int vw = videoWidth > 0 ? videoWidth : videoW;
            int vh = videoHeight > 0 ? videoHeight : videoH;
            // 清掉已过期的最老窗口
            while (!windows.isEmpty() && windows.peekFirst().endUs() < frameTsUs) {
                windows.pollFirst();
            }
            // 按时间升序找第一个命中当前时间的窗口
            SubtitleWindow hit = null;
            // The search stops at the first window that starts after the frame. The first window
            // that covers the frame is drawn, so overlapping windows are never combined.
            for (SubtitleWindow w : windows) {
                if (w.startUs() > frameTsUs) break;          // 未来窗口，停
                if (frameTsUs <= w.endUs()) {
                    hit = w;
                    break;
                }
            }
            if (hit == null) {
                // Counting from 1, misses 1, 121, 241 and so on are logged, one line per 120
                // missed frames.
                if ((++missCount % 120) == 1) {
                    // 采样记录未命中：帧时间戳 vs 队列窗口区间
                    SubtitleWindow first = windows.peekFirst();
                    SubtitleWindow last = windows.peekLast();
                    final long ts = frameTsUs / 1000;
                    final long qs = windows.size();
                    final String range = (first != null && last != null)
                            ? (first.startUs() / 1000 + "~" + last.endUs() / 1000) : "empty";
                    Log.info(() -> "[HwAccelDecoder][SUB-BITMAP][DIAG] 未命中: 帧ts=" + ts
                            + "ms 队列=" + qs + " 窗口范围=" + range + "ms");
                }
            } else if (compositeWindow(outLayout, outW, outH, srcStride, vw, vh, frameTsUs, hit, gapPx)) {
                subRendered = true;
            }
        }

        return subRendered;
    }

    /**
     * 将命中的位图字幕窗口的矩形块缩放并 alpha 合成到输出帧 BGRA 上。
     * <p>坐标系高度未知时，按位图最低边猜测常见分辨率作为基准；gapPx>0 时按 SubtitleLayout
     * 计算贴底平移。</p>
     *
     * @return true 表示画了内容
     */
    private boolean compositeWindow(ByteBuffer outLayout, int outW, int outH, int srcStride,
                                    int videoW, int videoH, long frameTsUs,
                                    SubtitleWindow win, int gapPx) {
        // An erase never leaves a window with an empty list, but an empty window would draw
        // nothing and return false here.
        if (win.rects().isEmpty()) return false;

        // maxBottom is the lowest edge over all rects in the subtitle's own coordinates; it is
        // used only to guess the coordinate height.
        int maxBottom = 0;
        for (PixelRect r : win.rects()) {
            maxBottom = Math.max(maxBottom, r.getY() + r.getHeight());
        }

        int baseW = videoW;
        int baseH = videoH;
        // 坐标系未知：位图最低边落在某个常见高度的 80%~100% 内时，以该高度为基准
        if (videoHeight <= 0 && maxBottom > 0 && videoH > 0) {
            for (int candidateH : new int[]{2160, 1080, 720, 576, 480, 360}) {
                if (candidateH < videoH) {
                    double ratio = (double) maxBottom / candidateH;
                    if (ratio >= 0.8 && ratio <= 1.0) {
                        baseH = candidateH;
                        baseW = Math.max(1, (int) Math.round((double) videoW * candidateH / videoH));
                        break;
                    }
                }
            }
        }

        // These factors scale subtitle coordinates to the output frame; a zero base leaves a scale
        // of 1. Example: base 1280x720 drawn into 1920x1080 gives sx = sy = 1.5.
        double sx = baseW > 0 ? (double) outW / baseW : 1.0;
        double sy = baseH > 0 ? (double) outH / baseH : 1.0;

        // 有底距时按各 rect 在输出帧上的纵向范围计算贴底平移
        int shiftPx = 0;
        SubtitleLayout.LayoutResult layout = SubtitleLayout.LayoutResult.EMPTY;
        // Spans are each rect's top and bottom row after vertical scaling. computeGapBox turns
        // them into the shift, and blitRect asks the returned layout, rect by rect, whether to
        // apply it. With no gap, the EMPTY layout is passed instead.
        if (gapPx > 0) {
            java.util.List<int[]> spans = new java.util.ArrayList<>(win.rects().size());
            for (PixelRect r : win.rects()) {
                int top = (int) Math.round(r.getY() * sy);
                int bot = (int) Math.round((r.getY() + r.getHeight()) * sy);
                spans.add(new int[]{top, bot});
            }
            layout = SubtitleLayout.computeGapBox(outH, spans, gapPx);
            shiftPx = layout.getShiftPx();
        }

        outLayout.position(0);
        int touched = 0;
        for (PixelRect r : win.rects()) {
            // touched sums the visible pixels written by all rects; it decides whether the call
            // succeeded and drives the sampled diagnostics.
            touched += blitRect(outLayout, r, outW, outH, srcStride, sx, sy, layout);
        }

        // 0 = 命中但没有写入不透明像素：采样记录诊断信息
        if (touched == 0) {
            // Blank hits are sampled like misses, one log line per 120. The largest pixel index
            // and the alpha of palette entries 0 and 1 are logged to show whether the pixels point
            // at transparent palette entries.
            if ((++blankFrames % 120) == 1) {
                PixelRect r0 = win.rects().get(0);
                final int rx = (int) Math.round(r0.getX() * sx), ry = (int) Math.round(r0.getY() * sy);
                final int rw = Math.max(1, (int) Math.round(r0.getWidth() * sx));
                final int rh = Math.max(1, (int) Math.round(r0.getHeight() * sy));
                final int ow = outW, oh = outH;
                final int pal0 = (r0.getPalette()[0] >>> 24) & 0xFF;
                final int pal1 = r0.getPalette().length > 1 ? (r0.getPalette()[1] >>> 24) & 0xFF : -1;
                int maxIdx = 0;
                for (byte b : r0.getPixels()) {
                    int v = b & 0xFF;
                    if (v > maxIdx) maxIdx = v;
                }
                final int maxIdxFinal = maxIdx;
                Log.info(() -> "[HwAccelDecoder][SUB-BITMAP][DIAG] 命中但 0 像素: rect=" + rx + "," + ry
                        + " " + rw + "x" + rh + " 输出=" + ow + "x" + oh
                        + " 首块索引max=" + maxIdxFinal
                        + " 调色板a0=" + pal0 + " a1=" + pal1);
            }
            return false;
        }

        compositedFrames++;
        // The placement is logged once per window, keyed on its start time, rather than on every
        // frame the window covers.
        if (lastWindow != win.startUs()) {
            lastWindow = win.startUs();
            final int opaque = touched;
            final long ts = frameTsUs / 1000;
            final long ws = win.startUs() / 1000, we = win.endUs() / 1000;
            final long cf = compositedFrames;
            PixelRect r0 = win.rects().get(0);
            final int sdx = (int) Math.round(r0.getX() * sx);
            final int sdy = (int) Math.round(r0.getY() * sy) + shiftPx;
            final int sdw = Math.max(1, (int) Math.round(r0.getWidth() * sx));
            final int sdh = Math.max(1, (int) Math.round(r0.getHeight() * sy));
            final int shiftCopy = shiftPx;
            final int srcX = r0.getX(), srcY = r0.getY();
            final int srcW = r0.getWidth(), srcH = r0.getHeight();
            Log.info(() -> "[HwAccelDecoder][SUB-BITMAP] 上屏合成: 帧ts=" + ts
                    + "ms 窗口=[" + ws + "," + we + "]ms 输出位置=" + sdx + "," + sdy
                    + " " + sdw + "x" + sdh
                    + " | 源rect=" + srcX + "," + srcY + " " + srcW + "x" + srcH
                    + " base=" + videoW + "x" + videoH + " out=" + outW + "x" + outH
                    + " 底距=" + gapPx + "px 贴底平移=" + shiftCopy + "px"
                    + " 不透明像素=" + opaque
                    + " 累计" + cf + "帧");
        }
        return true;
    }

    /**
     * 把单个像素矩形双线性缩放并 alpha 合成到输出帧（BGRA）。
     *
     * <p>y 取 round(y*sy)，到达贴底区的 rect 再加上平移量；绘制区域裁剪到 [0,outW)x[0,outH)。</p>
     *
     * @return 本次写入的不透明像素(alpha>2)数，0 表示没有写入
     */
    private int blitRect(ByteBuffer outLayout, PixelRect r,
                         int outW, int outH, int srcStride,
                         double sx, double sy,
                         SubtitleLayout.LayoutResult layout) {
        int srcW = r.getWidth(), srcH = r.getHeight(), stride = r.getStride();
        if (stride <= 0 || srcW <= 0 || srcH <= 0) return 0;

        // Example: rect y 600 at sy 1.5 gives baseY 900. If the layout says that row reaches its
        // anchor, the shift is added to give inY; otherwise the rect keeps its scaled place. Width
        // and height are at least 1, so tiny rects still cover a pixel.
        int baseY = (int) Math.round(r.getY() * sy);
        int pxX = (int) Math.round(r.getX() * sx);
        int inY = baseY + (layout.reachesAnchor(baseY) ? layout.getShiftPx() : 0);
        int pxW = Math.max(1, (int) Math.round(srcW * sx));
        int pxH = Math.max(1, (int) Math.round(srcH * sy));

        // The destination box is clipped to the frame; a rect entirely outside it returns 0
        // without sampling.
        final int bx0 = Math.max(0, pxX), by0 = Math.max(0, inY);
        final int bx1 = Math.min(outW, pxX + pxW), by1 = Math.min(outH, inY + pxH);
        if (bx0 >= bx1 || by0 >= by1) return 0;

        int[] palette = r.getPalette();
        byte[] px = r.getPixels();
        // invX and invY map one output pixel back to source pixels. Example: srcW 600 scaled to
        // pxW 900 gives invX ≈ 0.667.
        double invX = srcW / (double) pxW, invY = srcH / (double) pxH;

        outLayout.position(0);

        int density = 0;
        for (int y = by0; y < by1; y++) {
            // 双线性采样：源坐标及上下两行的权重
            double sfY = (y - inY + 0.5) * invY - 0.5;
            int iY0 = (int) Math.floor(sfY), iY1 = iY0 + 1;
            double fY = sfY - iY0;
            if (iY0 < 0) iY0 = 0; else if (iY0 >= srcH) iY0 = srcH - 1;
            if (iY1 < 0) iY1 = 0; else if (iY1 >= srcH) iY1 = srcH - 1;
            double oYm = 1.0 - fY, oY = fY;
            // srcStride is the output frame's byte stride, not the rect's; each output pixel takes
            // 4 bytes in B, G, R, A order.
            int destOffset = y * srcStride + bx0 * 4;
            for (int x = bx0; x < bx1; x++) {
                double sfX = (x - pxX + 0.5) * invX - 0.5;
                int iX0 = (int) Math.floor(sfX), iX1 = iX0 + 1;
                double fX = sfX - iX0;
                if (iX0 < 0) iX0 = 0; else if (iX0 >= srcW) iX0 = srcW - 1;
                if (iX1 < 0) iX1 = 0; else if (iX1 >= srcW) iX1 = srcW - 1;
                double oXm = 1.0 - fX, oX = fX;
                // The four bilinear weights always sum to 1, since each axis pair sums to 1.
                double w00 = oXm * oYm, w10 = oX * oYm, w01 = oXm * oY, w11 = oX * oY;

                // The 0xFF mask keeps byte indices 128 to 255 from turning negative.
                int c00 = palette[px[iY0 * stride + iX0] & 0xFF];
                int c10 = palette[px[iY0 * stride + iX1] & 0xFF];
                int c01 = palette[px[iY1 * stride + iX0] & 0xFF];
                int c11 = palette[px[iY1 * stride + iX1] & 0xFF];

                {// alpha 加权插值：全透明采样点只计入总权重，不参与颜色
                    // Colour is averaged with weight × alpha, so transparent neighbours do not
                    // darken the edges, while alpha is averaged over all four weights. Example:
                    // one opaque white sample and one transparent sample at weight 0.5 each give
                    // pA = 127.5 over wSum 1, so pa = 128 while the colour stays 255.
                    double pA = 0, pR = 0, pG = 0, pB = 0, wSum = 0;
                    int a;
                    a = (c00 >>> 24) & 0xFF; wSum += w00; if (a > 0) { double w = w00 * a; pA += w; pR += w * ((c00 >>> 16) & 0xFF); pG += w * ((c00 >>> 8) & 0xFF); pB += w * (c00 & 0xFF); }
                    a = (c10 >>> 24) & 0xFF; wSum += w10; if (a > 0) { double w = w10 * a; pA += w; pR += w * ((c10 >>> 16) & 0xFF); pG += w * ((c10 >>> 8) & 0xFF); pB += w * (c10 & 0xFF); }
                    a = (c01 >>> 24) & 0xFF; wSum += w01; if (a > 0) { double w = w01 * a; pA += w; pR += w * ((c01 >>> 16) & 0xFF); pG += w * ((c01 >>> 8) & 0xFF); pB += w * (c01 & 0xFF); }
                    a = (c11 >>> 24) & 0xFF; wSum += w11; if (a > 0) { double w = w11 * a; pA += w; pR += w * ((c11 >>> 16) & 0xFF); pG += w * ((c11 >>> 8) & 0xFF); pB += w * (c11 & 0xFF); }
                    if (pA <= 0 || wSum <= 0) continue;  // 全透明
                    int pa = (int) Math.round(pA / wSum);
                    // Results with alpha 2 or below are neither written nor counted, so
                    // near-invisible fringes do not count as drawn pixels.
                    if (pa > 2) {
                        density++;
                        int blue  = (int) Math.round(pB / pA);
                        int green = (int) Math.round(pG / pA);
                        int red   = (int) Math.round(pR / pA);
                        int idx = destOffset + (x - bx0) * 4;
                        // From alpha 250 upward the pixel is written fully opaque instead of being
                        // blended.
                        if (pa >= 250) {
                            // 近乎不透明：直接覆盖
                            outLayout.put(idx, (byte) blue);
                            outLayout.put(idx + 1, (byte) green);
                            outLayout.put(idx + 2, (byte) red);
                            outLayout.put(idx + 3, (byte) 255);
                        } else {
                            // 半透明：按源 alpha 与目标混合
                            int a2 = 255 - pa;
                            int dB = outLayout.get(idx) & 0xFF;
                            int dG = outLayout.get(idx + 1) & 0xFF;
                            int dR = outLayout.get(idx + 2) & 0xFF;
                            int dA = outLayout.get(idx + 3) & 0xFF;
                            outLayout.put(idx, (byte) Math.min((blue * pa + dB * a2 + 127) / 255, 255));
                            outLayout.put(idx + 1, (byte) Math.min((green * pa + dG * a2 + 127) / 255, 255));
                            outLayout.put(idx + 2, (byte) Math.min((red * pa + dR * a2 + 127) / 255, 255));
                            outLayout.put(idx + 3, (byte) Math.min(pa + (dA * a2 + 127) / 255, 255));
                        }
                    }
                }
            }
        }
        return density;
    }

    private void clearWindows() {
        windows.clear();
    }

    // ═══════════════════════════════ 文本字幕 ═══════════════════════════════

    /**
     * 获取当前文本字幕内容
     *
     * @return 当前字幕文本，无字幕返回空串
     */
    public String getCurrentText() {
        return currentText;
    }

    /**
     * 获取文本字幕起始时间（微秒）
     *
     * @return 起始时间，无字幕返回 -1
     */
    public long getTextStartUs() {
        return textStartUs;
    }

    /**
     * 获取文本字幕结束时间（微秒）
     *
     * @return 结束时间，无字幕返回 -1
     */
    public long getTextEndUs() {
        return textEndUs;
    }

    /**
     * 查询指定时间点命中的字幕文本
     *
     * @param ptsUs 查询时间（微秒）
     * @return 命中文本
     */
    public String lookupText(long ptsUs) {
        // The answer comes from the cue cache that decodeTextSubtitle fills, not from currentText;
        // selectTrack, flush and release empty that cache.
        return subtitleBuffer.textAt(ptsUs);
    }

    /**
     * 重置文本字幕状态
     */
    private void resetText() {
        // These are the no-text values the getters document: an empty string and -1 for both
        // times.
        currentText = "";
        textStartUs = -1;
        textEndUs = -1;
    }

    // ═══════════════════════════════ 清理 ═══════════════════════════════

    /**
     * 冲刷解码器缓冲区
     *
     * <p>用于 seek 后的重置：只清掉已过期的位图窗口，保留未来窗口</p>
     */
    public void flush() {
        // Native decoder state, queued libass events and the newest text cue are dropped.
        if (codecContext != null) avcodec.avcodec_flush_buffers(codecContext);
        if (bitmapRenderer != null) bitmapRenderer.flushEvents();
        resetText();
        // 只清过期窗口（endUs <= 最近视频位置），保留未来窗口
        long now = lastVideoTsUs;
        long dropped = 0;
        while (!windows.isEmpty() && windows.peekFirst().endUs() <= now) {
            windows.pollFirst();
            dropped++;
        }
        if (dropped > 0 || !windows.isEmpty()) {
            final long drop = dropped;
            final long kept = windows.size();
            final long nowMs = now / 1000;
            Log.info(() -> "[HwAccelDecoder][SUB-BITMAP] flush: 清过期窗口=" + drop
                    + " 保留未来窗口=" + kept + " (视频位置=" + nowMs + "ms)");
        }
        // The text cue cache is cleared completely, unlike the bitmap window queue.
        subtitleBuffer.clear();
    }

    /**
     * 输出尺寸变化时调整 libass 渲染尺寸
     */
    public void updateRenderSize(int outW, int outH) {
        // Only an initialised renderer is resized, and only to a positive size; anything thrown by
        // resize is caught here, so the caller never sees a failure.
        try {
            if (bitmapRenderer != null && bitmapRenderer.isInitialized() && outW > 0 && outH > 0) {
                bitmapRenderer.resize(outW, outH);
            }
        } catch (Throwable ignored) {
            // 忽略
        }
    }

    /**
     * libass 已渲染的帧数
     */
    public long getBitmapFrames() {
        return bitmapFrames;
    }

    /**
     * 已合成进帧的位图字幕帧数（PGS/DVD 实际写入了不透明像素的帧）
     */
    public long getCompositedFrames() {
        // Counts only frames in which compositeWindow wrote at least one visible pixel.
        return compositedFrames;
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // Frees the codec context and the renderer and resets the selection flags and stream
        // indexes to their unselected values, so a later selectTrack has to build the decoder or
        // renderer again.
        clearWindows();
        if (codecContext != null) {
            avcodec.avcodec_free_context(codecContext);
            codecContext = null;
            codecStreamIdx = -1;
        }
        if (bitmapRenderer != null) {
            bitmapRenderer.release();
            bitmapRenderer = null;
        }
        bitmapStreamIdx = -1;
        activeTrack = -1;
        bitmapActive = false;
        textActive = false;
        subtitleBuffer.clear();
    }
}

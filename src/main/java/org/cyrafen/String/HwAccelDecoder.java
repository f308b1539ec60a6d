/*
 * Opens a media file with FFmpeg through the JavaCPP bindings, picks a video stream and an audio
 * stream, and turns the file into a pull-based series of decode results. Each nextFrame call reads
 * packets until either one video frame has been scaled into a BGRA output buffer with subtitles
 * drawn on it, or a batch of audio samples is ready, and reports which through PacketResult. Video
 * first tries a D3D11VA device, then a DXVA2 device, and copies hardware surfaces back to system
 * memory. After five transfer failures in a row it reopens in software and seeks back. The output
 * buffer, its stride and the scaler context are rebuilt when the decoded frame size or the maximum
 * output size changes; size requests are only recorded and take effect at the start of the next
 * nextFrame. A seek runs demuxSeek, then flushDecoders, then seekAudio, so that queued packets,
 * decoder state and subtitles match the new position.
 */
package org.cyrafen.String;

import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avformat.av_read_frame;
import static org.bytedeco.ffmpeg.global.avformat.avformat_alloc_context;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_flush;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_seek_file;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_EOF;
import static org.bytedeco.ffmpeg.global.avutil.AV_FRAME_DATA_DISPLAYMATRIX;
import static org.bytedeco.ffmpeg.global.avutil.AV_HWDEVICE_TYPE_NONE;
import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGRA;
import static org.bytedeco.ffmpeg.global.avutil.AV_TIME_BASE;
import static org.bytedeco.ffmpeg.global.avutil.av_buffer_ref;
import static org.bytedeco.ffmpeg.global.avutil.av_buffer_unref;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_get_side_data;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_unref;
import static org.bytedeco.ffmpeg.global.avutil.av_free;
import static org.bytedeco.ffmpeg.global.avutil.av_hwdevice_ctx_create;
import static org.bytedeco.ffmpeg.global.avutil.av_hwdevice_find_type_by_name;
import static org.bytedeco.ffmpeg.global.avutil.av_hwframe_transfer_data;
import static org.bytedeco.ffmpeg.global.avutil.av_image_fill_arrays;
import static org.bytedeco.ffmpeg.global.avutil.av_image_get_buffer_size;
import static org.bytedeco.ffmpeg.global.avutil.av_malloc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecHWConfig;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVFrameSideData;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.cyrafen.String.decoder.AudioDecoder;
import org.cyrafen.String.color.FrameColor;
import org.cyrafen.String.loader.FfmpegLoader;
import org.cyrafen.String.metadata.StreamUtils;
import org.cyrafen.String.metadata2.MediaInfo;
import org.cyrafen.String.metadata2.MediaInfoReader;
import org.cyrafen.String.perf.PerfTimer;
import org.cyrafen.String.probe.StreamProbe;
import org.cyrafen.String.probe.StreamSelector;
import org.cyrafen.String.scaling.HwAdaptiveScaler;
import org.cyrafen.String.scaling.SwsScaler;
import org.cyrafen.String.subtitle.SubtitleDecoder;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * Owns every native FFmpeg object it allocates and frees them in close. The decode, seek and close
 * methods share mutable state without locking; only the size-request, stream-index and
 * display-metric fields are volatile.
 */
public class HwAccelDecoder implements AutoCloseable {

	/**
	 * Stores the subtitle display metrics and forwards them at once when a subtitle decoder
	 * exists. After close the decoder is null, so only the fields change.
	 */
	public void setDisplayDip(double displayedDipH, double gapDipValue) {
		this.displayDip = displayedDipH;
		this.gapDip = gapDipValue;
		SubtitleDecoder sr = subtitleRenderer;
		if (sr != null) sr.setDisplayMetrics(displayedDipH, gapDipValue);
	}

	private SubtitleDecoder getSubtitleRenderer() {
		return subtitleRenderer;
	}

	/**
	 * Initializes the FFmpeg libraries through FfmpegLoader. This is separate from the static
	 * block, which only loads the binding classes.
	 */
	public static void loadNative() {
		FfmpegLoader.initFfmpeg();
	}

	/**
	 * Opens the file in probe-only mode, with no decoders and no DRM check, and returns the stored
	 * duration. Zero, negative values and any failure all map to -1. try-with-resources frees the
	 * native handles before the method returns.
	 */
	public static long probeDuration(String path) {
		try (HwAccelDecoder probe = new HwAccelDecoder(path, -1, true)) {
			long d = probe.getDurationUs();
			return d > 0 ? d : -1;
		} catch (Exception e) {
			Log.warn(() -> "[HwAccelDecoder] probeDurationUs 失败: " + path + " → " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Returns {width, height}. In probe mode no video decoder is opened, so loadStreamInfo takes
	 * the size from the stream's codec parameters. Any failure yields {0, 0}.
	 */
	public static int[] probeVideoSize(String path) {
		try (HwAccelDecoder probe = new HwAccelDecoder(path, -1, true)) {
			return new int[] { probe.getSrcWidth(), probe.getSrcHeight() };
		} catch (Exception e) {
			Log.warn(() -> "[HwAccelDecoder] probeVideoSize 失败: " + path + " → " + e.getMessage());
			return new int[] { 0, 0 };
		}
	}

	/**
	 * Returns null on any failure. Exceptions are only logged. Other Throwables, that is Errors,
	 * are first passed to CrashHandler.handleFatal and then logged.
	 */
	public static MediaInfo probeMediaInfo(String path) {
		try (HwAccelDecoder probe = new HwAccelDecoder(path, -1, true)) {
			return probe.buildMediaInfo();
		} catch (Exception e) {
			Log.warn(() -> "[HwAccelDecoder] probeMediaInfo 失败: " + path + " → " + e.getMessage());
			return null;
		} catch (Throwable t) {
			CrashHandler.handleFatal(t);
			Log.warn(() -> "[HwAccelDecoder] probeMediaInfo 异常: " + path + " → " + t);
			return null;
		}
	}

	/**
	 * Reads metadata from the open format context, so it must run before close. That is why
	 * probeMediaInfo calls it inside the try block.
	 */
	private MediaInfo buildMediaInfo() {
		return MediaInfoReader.read(formatContext, durationMs);
	}

	/**
	 * Coded size of the video stream. It comes from the decoder context when one is open,
	 * otherwise from the codec parameters.
	 */
	private int srcWidth, srcHeight;
	private double frameRate;
	/**
	 * Duration as returned by StreamSelector.readTimeline. getDurationUs returns it unchanged, and
	 * MediaInfoReader receives it.
	 */
	private long durationMs;
	private long startTimeUs;
	private int rotation;
	private int audioSampleRate;
	private int audioChannels;
	private int audioTrackCount;
	private int subtitleTrackCount;
	/**
	 * Stream index of each audio track, in track-ordinal order; selectAudioTrack maps an ordinal
	 * through this array. These arrays start empty, so length checks made before loadStreamInfo
	 * see no tracks.
	 */
	private int[] audioTrackIndices = new int[0];
	private int[] subtitleIndices = new int[0];
	private int[] subtitleCodecIds = new int[0];
	private double[] subtitleTimeBases = new double[0];
	private double[] audioTrackRates = new double[0];
	private boolean hasVideo, hasAudio;
	private String videoCodecName, audioCodecName;


	/**
	 * Demuxer context. openInput allocates it, the packet and seek methods read it, and close
	 * closes it last.
	 */
	private AVFormatContext formatContext;
	/**
	 * A single reusable packet that readPacket fills. Callers get this same object back, so it is
	 * valid only until the next read, and each consumer unrefs it.
	 */
	private AVPacket packet;
	/**
	 * rawFrame receives every decoded frame, and hwFrame receives the system-memory copy of a
	 * hardware surface. Both are reused across frames and unref'd after each one.
	 */
	private AVFrame rawFrame, hwFrame;

	/**
	 * Video decoder. It is null in probe mode, when the file has no video stream, and briefly
	 * during a software reopen. Many methods treat null as "no video decoding".
	 */
	private AVCodecContext codecContext;
	/**
	 * This object's own reference to the hardware device. The codec context holds a separate
	 * reference made by av_buffer_ref, so this one must be unreffed on its own.
	 */
	private AVBufferRef hwDeviceRef;
	/**
	 * Pixel format that marks a decoded frame as a hardware surface; -1 when no matching hardware
	 * config was found.
	 */
	private int hwPixFmt = -1;
	/**
	 * True once the hardware device context was created and attached to the codec. It does not
	 * prove that frames actually arrive in hardware format.
	 */
	private boolean hwAccelActive;
	/**
	 * Three states: null until the first frame arrives, then whether that frame really had
	 * hwPixFmt. isHwAccelActive prefers this value over hwAccelActive.
	 */
	private Boolean hwVerified;
	private final SwsScaler swsScaler = new SwsScaler();
	/**
	 * Current BGRA output dimensions, always matching the allocated outBuffer.
	 */
	private int outWidth, outHeight;
	/**
	 * Size of the frame the output pipeline was last built for. Setting it to -1 forces a rebuild
	 * on the next frame.
	 */
	private int frameWidth, frameHeight;
	/**
	 * Caps on the output size passed to computeOutputSize; 0 when none was given.
	 */
	private int maxOutWidth, maxOutHeight;

	/**
	 * Aspect and colour values used until loadStreamInfo reads the stream's real values.
	 */
	private double sampleAspect = 1.0;
	private int colorTrc = 2;
	private int colorSpace = 2;
	private int colorRange = 0;
	private int colorPrimaries = 2;

	/**
	 * Number of valid entries in frameNsRing for the current report window.
	 */
	private int ringCount;
	/**
	 * Frames to leave out of the adaptive statistics after a pipeline rebuild, because that frame
	 * includes allocation and scaler setup time.
	 */
	private int skipPerfFrames = 1;
	/**
	 * Makes sure the display-matrix side data is inspected on the first frame only.
	 */
	private boolean sideDataRead = false;
	private final String filePath;
	/**
	 * Set first in close. Most public methods check it and then return EOF, null or nothing.
	 */
	private boolean closed;

	private static final boolean DIAG_ENABLED = true;

	/**
	 * Created on the first HDR frame that needs it and closed in close; tonemapFrame is likewise
	 * allocated on first use.
	 */
	private ColorConverter colorConverter;
	private AVFrame tonemapFrame;

	/**
	 * Output caps requested through requestOutputSize. They are volatile, so a write from another
	 * thread is visible when nextPending reads them.
	 */
	private volatile int pendingMaxW, pendingMaxH;
	/**
	 * Set by requestOutputSize or by the adaptive statistics, and consumed at the start of the
	 * next nextFrame.
	 */
	private volatile boolean needsReopen;

	/**
	 * Adaptive scaling statistics and head-probe state. It decides when the output size should
	 * change and caps requested edges.
	 */
	private final HwAdaptiveScaler perfStats = new HwAdaptiveScaler();

	private boolean wantAudio = true;

	private final AudioDecoder audioDecoder = new AudioDecoder();
	/**
	 * Time in microseconds of the last output video frame. flushDecoders also sets it to the seek
	 * target, and a hardware fallback uses it as the replay position.
	 */
	private long videoPtsUs;
	/**
	 * Video time base as a double. Multiplying a pts by it and by 1,000,000 gives microseconds.
	 */
	private double timeBase;

	/**
	 * Selected stream indices, where -1 means none. The video index drops to -1 when the decoder
	 * cannot be found or opened.
	 */
	private volatile int videoStreamIdx = -1;
	private volatile int audioStreamIdx = -1;
	/**
	 * Audio selection passed to StreamSelector.selectAudioTrack. selectAudioTrack later overwrites
	 * it with a track ordinal.
	 */
	private int requestedAudioIdx;

	private volatile double displayDip = -1;
	private volatile double gapDip = -1;

	/**
	 * Null after close. Every subtitle accessor checks for null and then returns a neutral value.
	 */
	private SubtitleDecoder subtitleRenderer;

	/**
	 * Native BGRA pixel buffer behind outFrame, allocated with av_malloc and 64-byte line
	 * alignment. outByteBuffer views the same memory. outStride is the number of bytes per row and
	 * can exceed outWidth*4 because of alignment.
	 */
	private BytePointer outBuffer;
	private ByteBuffer outByteBuffer;
	private int outStride;

	/**
	 * Holds the seek target, so frames before it can be dropped before any conversion.
	 */
	private final SubtitleClock subtitleClock = new SubtitleClock();
	/**
	 * Frames dropped since the last seek; reported once when trimming ends.
	 */
	private int earlyDropCount;

	/**
	 * When true, openVideoDecoder skips the hardware device lookup. reopenSoftwareDecoder sets it
	 * and nothing clears it.
	 */
	private boolean forceSoftware;
	/**
	 * Consecutive hardware transfer failures, reset on the next success. Five in a row trigger a
	 * fallback.
	 */
	private int hwFailStreak;
	private boolean hwFallback;
	/**
	 * Position to replay from after a fallback: the last positive video pts, or 0.
	 */
	private long fallbackPtsUs;

	/**
	 * Code from avcodec_send_packet meaning the decoder takes no input until frames are received
	 * from it.
	 */
	private static final int EAGAIN = -11;
	/**
	 * Clones of packets the decoder refused with EAGAIN. They are resent in order before the next
	 * packet, owned here and freed with av_packet_free.
	 */
	private final ArrayDeque<AVPacket> pendingPackets = new ArrayDeque<>();
	/**
	 * Limit on queued clones. Further refused packets are dropped rather than pushing older ones
	 * out.
	 */
	private static final int MAX_PENDING = 32;
	/**
	 * Extra surfaces requested from the hardware frame pool through extra_hw_frames.
	 */
	private static final int HW_EXTRA_FRAMES = 20;
	/**
	 * Video frames that reached scaling; drives the early diagnostic logs and the side-data read
	 * on frame 1.
	 */
	private int frameCount;

	private AVFrame outFrame;
	/**
	 * Pointer arrays handed to swsScaler.scale. srcPointers is rebuilt for each frame from
	 * whichever frame is scaled.
	 */
	private PointerPointer srcPointers;
	private PointerPointer dstPointers;

	/**
	 * Total failed hardware transfers, used to throttle the warning log.
	 */
	private long hwTransferFailures;
	/**
	 * Frames that had no best-effort timestamp; only the first three are logged.
	 */
	private long noPtsCount;

	/**
	 * Frames counted in the performance statistics; frames skipped after a pipeline rebuild are
	 * not counted.
	 */
	private long videoFrames;
	/**
	 * Nanosecond stamps per frame that feed the running sums of the report window.
	 */
	private long recvDoneNs;
	private long hwTransferNs;
	private long swsNs;
	private long hwOrFilterNs;
	private long callbackNs;

	// categories: 0 blocking I/O, 1 whole video method, 2 whole audio method, 3 avcodec video, 4 avcodec audio
	private final PerfTimer perfTimer = new PerfTimer();

	static {
		// Loads the FFmpeg binding classes once, when this class is initialized, before any
		// constructor runs.
		FfmpegLoader.loadFfmpegClasses();
	}

	/**
	 * Defaults: audio selection -1, full decoding, no output caps, audio enabled.
	 */
	public HwAccelDecoder(String filePath) throws IOException {
		this(filePath, -1);
	}

	public HwAccelDecoder(String filePath, int audioStreamIdx) throws IOException {
		this(filePath, audioStreamIdx, false);
	}

	public HwAccelDecoder(String filePath, int audioStreamIdx, boolean probeOnly) throws IOException {
		this(filePath, audioStreamIdx, probeOnly, 0, 0);
	}

	public HwAccelDecoder(String filePath, int audioStreamIdx, boolean probeOnly,
			int maxOutputWidth, int maxOutputHeight) throws IOException {
		this(filePath, audioStreamIdx, probeOnly, maxOutputWidth, maxOutputHeight, true);
	}

	/**
	 * Allocates the packet and the frames first, so close can free them after any later failure.
	 * It then opens the input and selects streams. Outside probe mode it also checks DRM and opens
	 * the decoders. Finally it reads stream info and creates the subtitle decoder. On failure it
	 * closes the partly built instance. IOExceptions, including DecodeException and DrmException,
	 * propagate unchanged; other exceptions are wrapped in an IOException.
	 */
	public HwAccelDecoder(String filePath, int audioStreamIdx, boolean probeOnly,
			int maxOutputWidth, int maxOutputHeight, boolean wantAudio) throws IOException {

		this.filePath = filePath;
		this.requestedAudioIdx = audioStreamIdx;
		this.maxOutWidth = maxOutputWidth;
		this.maxOutHeight = maxOutputHeight;
		this.pendingMaxW = maxOutputWidth;
		this.pendingMaxH = maxOutputHeight;
		this.wantAudio = wantAudio;

		try {
			packet = new AVPacket();
			rawFrame = av_frame_alloc();
			hwFrame = av_frame_alloc();
			outFrame = av_frame_alloc();

			openInput(filePath);
			findStreams();

			if (!probeOnly) checkDrm();

			if (!probeOnly) {
				if (videoStreamIdx >= 0) openVideoDecoder();
				// Audio opens when a stream was selected or the file has any audio stream.
				// openAudioDecoder returns at once if audioStreamIdx is still negative.
				if (wantAudio && (audioStreamIdx >= 0 || hasAudioStream())) openAudioDecoder();
			}

			// Also runs in probe mode. Without a codec context it only reads sizes from the codec
			// parameters, but it still reads the timeline and the track lists.
			loadStreamInfo();
			// Created even when there are no subtitle tracks, so subtitle calls only need a null
			// check, which guards the state after close.
			subtitleRenderer = new SubtitleDecoder(subtitleIndices, subtitleCodecIds, subtitleTimeBases, subtitleTrackCount);
			if (gapDip > 0) subtitleRenderer.setDisplayMetrics(displayDip, gapDip);

		} catch (IOException e) {
			close();
			throw e;
		} catch (Exception e) {
			close();
			throw new IOException("解码器初始化失败: " + filePath, e);
		}
	}

	/**
	 * Treats the presence of either container tag as protection, whatever its value, and throws
	 * DrmException; the constructor rethrows that exception as is.
	 */
	private void checkDrm() throws IOException {
		String encryption = MediaInfoReader.readTag(formatContext, "encryption");
		String asfProtection = MediaInfoReader.readTag(formatContext, "ASF_Protection_Type");
		if (encryption != null || asfProtection != null) {
			Log.warn(() -> "[HwAccelDecoder][D0] 检测到 DRM 保护媒体: encryption=" + encryption
					+ " ASF_Protection_Type=" + asfProtection + " → " + filePath);
			throw new DrmException("DRM 保护媒体，无法解码: " + filePath);
		}
	}

	private void openInput(String filePath) throws IOException {
		formatContext = avformat_alloc_context();
		int ret = avformat_open_input(formatContext, filePath, null, (AVDictionary) null);
		if (ret < 0) {
			// -1163346256 is AVERROR_PATCHWELCOME, which FFmpeg returns for unsupported APE versions
			if (ret == -1163346256 && filePath.toLowerCase(Locale.ROOT).endsWith(".ape")) {
				// Only for logging: the APE version read from the file is reported, and any error
				// while reading it is ignored, so the DecodeException below is still thrown.
				try {
					int ver = StreamUtils.readApeVersion(filePath);
					Log.warn(() -> "[HwAccelDecoder] APE 文件版本不支持: " + filePath + " version=" + ver + " (FFmpeg 支持 3800-3990)");
				} catch (Exception ignored) {}
			}
			throw new DecodeException("无法打开媒体文件: " + filePath
					+ " (err=" + ret + " " + StreamUtils.errorString(ret) + ")");
		}
		// Fills in stream parameters such as sizes and durations, which stream selection and
		// loadStreamInfo depend on.
		int findRet = avformat_find_stream_info(formatContext, (AVDictionary) null);
		if (findRet < 0) {
			throw new DecodeException("无法获取流信息: " + filePath
					+ " (err=" + findRet + " " + StreamUtils.errorString(findRet) + ")");
		}
	}

	/**
	 * Picks the video stream and the audio stream for requestedAudioIdx; either one may be -1.
	 */
	private void findStreams() {
		videoStreamIdx = StreamSelector.findBestVideoStream(formatContext);
		audioStreamIdx = StreamSelector.selectAudioTrack(formatContext, requestedAudioIdx);
	}

	private boolean hasAudioStream() {
		return StreamSelector.hasAudioStream(formatContext);
	}

	/**
	 * Sets up codecContext for the video stream with hardware or threaded software decoding. If no
	 * decoder exists or opening fails, videoStreamIdx becomes -1 and the rest of the class treats
	 * the file as having no decodable video.
	 */
	private void openVideoDecoder() {
		AVCodecParameters codecpar = formatContext.streams(videoStreamIdx).codecpar();
		AVCodec codec = avcodec.avcodec_find_decoder(codecpar.codec_id());
		if (codec == null) {
			Log.warn(() -> "[HwAccelDecoder] 找不到视频解码器: codecId=" + codecpar.codec_id());
			videoStreamIdx = -1;
			return;
		}
		videoCodecName = codec.name() != null ? codec.name().getString() : "unknown";
		int caps = codec.capabilities();
		String vcn = videoCodecName;
		Log.info(() -> "[HwAccelDecoder][DIAG-CAPS] 视频编解码器能力: codec=" + vcn
				+ " capabilities=0x" + Integer.toHexString(caps)
				+ " FRAME_THREADS=" + ((caps & avcodec.AV_CODEC_CAP_FRAME_THREADS) != 0)
				+ " SLICE_THREADS=" + ((caps & avcodec.AV_CODEC_CAP_SLICE_THREADS) != 0)
				+ " DR1=" + ((caps & avcodec.AV_CODEC_CAP_DR1) != 0)
				+ " DELAY=" + ((caps & avcodec.AV_CODEC_CAP_DELAY) != 0));
		// Hardware lookup order is D3D11VA, then DXVA2. forceSoftware, set after a runtime
		// fallback, skips both.
		int hwDeviceType = forceSoftware ? AV_HWDEVICE_TYPE_NONE
				: av_hwdevice_find_type_by_name("d3d11va");
		if (!forceSoftware && hwDeviceType == AV_HWDEVICE_TYPE_NONE) {
			hwDeviceType = av_hwdevice_find_type_by_name("dxva2");
		}
		if (hwDeviceType != AV_HWDEVICE_TYPE_NONE) {
			// Walks the codec's hardware configs until avcodec_get_hw_config returns null. It
			// takes the first config that supports a device context of the chosen type; that
			// config's pixel format later identifies hardware frames.
			for (int i = 0; ; i++) {
				AVCodecHWConfig config = avcodec.avcodec_get_hw_config(codec, i);
				if (config == null) break;
				if ((config.methods() & avcodec.AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX) != 0
						&& config.device_type() == hwDeviceType) {
					hwPixFmt = config.pix_fmt();
					break;
				}
			}
		}
		codecContext = avcodec.avcodec_alloc_context3(codec);
		avcodec.avcodec_parameters_to_context(codecContext, codecpar);
		// 0 lets FFmpeg choose the thread count. It is replaced below when decoding in software.
		codecContext.thread_count(0);
		if (hwPixFmt >= 0) {
			// Empty holder that av_hwdevice_ctx_create fills with the new device reference.
			hwDeviceRef = new AVBufferRef((AVBufferRef) null);
			int r = av_hwdevice_ctx_create(hwDeviceRef, hwDeviceType, (String) null, null, 0);
			if (r >= 0) {
				// The codec gets its own reference, and hwDeviceRef keeps this object's reference,
				// so each is released independently.
				codecContext.hw_device_ctx(av_buffer_ref(hwDeviceRef));
				hwAccelActive = true;
				codecContext.extra_hw_frames(HW_EXTRA_FRAMES);
				Log.info(() -> "[HwAccelDecoder] hwaccel 启用: d3d11va/dxva2 hwPixFmt=" + hwPixFmt + " extraHwFrames=" + HW_EXTRA_FRAMES);
			} else {
				Log.warn(() -> "[HwAccelDecoder] hwaccel 设备创建失败(err=" + r + ")，回退 CPU");
			}
		}
		// In the software path threads are capped at 8: 12 cores give 8, 4 cores give 4.
		if (!hwAccelActive) {
			int cores = Runtime.getRuntime().availableProcessors();
			int threads = Math.min(cores, 8);
			codecContext.thread_count(threads);
			Log.info(() -> "[HwAccelDecoder] 软解多线程: thread_count=" + threads
					+ " (CPU cores=" + cores + ")");
		}
		int openRet = avcodec.avcodec_open2(codecContext, codec, (AVDictionary) null);
		if (openRet < 0) {
			Log.error(() -> "[HwAccelDecoder] 视频解码器打开失败: err=" + openRet);
			videoStreamIdx = -1;
			return;
		}
		int threadsActual = codecContext.thread_count();
		int threadType = codecContext.thread_type();
		Log.info(() -> "[HwAccelDecoder][DIAG-THREAD] avcodec_open2 后实际线程: thread_count=" + threadsActual
				+ " thread_type=" + threadType
				+ " (FF_THREAD_FRAME=1 FF_THREAD_SLICE=2) hwAccel=" + hwAccelActive);
		int codecW = codecContext.width(), codecH = codecContext.height();
		int parW = codecpar.width(), parH = codecpar.height();
		int pixFmt = codecContext.pix_fmt();
		Log.info(() -> "[HwAccelDecoder][DIAG-INIT] 解码器就绪: codecCtx="
				+ codecW + "x" + codecH + " pixFmt=" + pixFmt + " codecpar=" + parW + "x" + parH
				+ " hwAccel=" + hwAccelActive + " hwPixFmt=" + hwPixFmt);
		if (hwAccelActive) {
		}
		// Drops any scaler context left from earlier frames, so the next frame builds one for the
		// new decoder output.
		swsScaler.freeContext();
	}

	/**
	 * Copies the codec name, sample rate and channel count from the audio decoder. hasAudio
	 * becomes true only if the decoder actually opened.
	 */
	private void openAudioDecoder() {
		if (audioStreamIdx < 0) return;
		audioDecoder.openAudioStream(formatContext, audioStreamIdx);
		audioCodecName = audioDecoder.getCodecName();
		audioSampleRate = audioDecoder.getCachedSampleRate();
		audioChannels = audioDecoder.getOutChannels();
		if (audioDecoder.isOpen()) hasAudio = true;
	}

	/**
	 * Reads stream properties. When a video decoder is open, it also allocates the first BGRA
	 * output buffer with the size from computeOutputSize.
	 */
	private void loadStreamInfo() throws IOException {
		if (videoStreamIdx >= 0 && codecContext != null) {
			srcWidth = codecContext.width();
			srcHeight = codecContext.height();
			// Both dimensions must be positive; a stream reporting 0x0 counts as no video.
			hasVideo = srcWidth > 0 && srcHeight > 0;
			StreamProbe.StreamInfo vInfo = StreamProbe.probe(formatContext.streams(videoStreamIdx));
			frameRate = vInfo.frameRate();
			sampleAspect = vInfo.aspectRatio();
			rotation = vInfo.rotation();
			timeBase = vInfo.timeBase();
			colorTrc = vInfo.colorTrc();
			colorSpace = vInfo.colorSpace();
			colorRange = vInfo.colorRange();
			colorPrimaries = vInfo.colorPrimaries();
			// Starting frameWidth/frameHeight at the coded size means the first frame rebuilds the
			// buffer only if its real size differs.
			frameWidth = srcWidth;
			frameHeight = srcHeight;
			int[] osize = computeOutputSize(srcWidth, srcHeight, rotation, sampleAspect, maxOutWidth, maxOutHeight);
			outWidth = osize[0];
			outHeight = osize[1];
			int bufSize = av_image_get_buffer_size(AV_PIX_FMT_BGRA, outWidth, outHeight, 64);
			// Allocates 64 bytes beyond bufSize as slack. The pointer's capacity stays bufSize,
			// and that capacity is what the scaler is told it may write.
			outBuffer = new BytePointer(av_malloc(bufSize + 64)).capacity(bufSize);
			if (outBuffer.isNull()) throw new IOException("视频缓冲分配失败: " + bufSize + " bytes");
			outByteBuffer = outBuffer.asByteBuffer();
			// Points outFrame's planes and line sizes at outBuffer with 64-byte alignment, so the
			// scaler writes directly into the memory that getOutByteBuffer exposes.
			av_image_fill_arrays(new PointerPointer(outFrame), outFrame.linesize(),
					outBuffer, AV_PIX_FMT_BGRA, outWidth, outHeight, 64);
			outStride = outFrame.linesize(0);
			outFrame.format(AV_PIX_FMT_BGRA);
			outFrame.width(outWidth);
			outFrame.height(outHeight);
			dstPointers = new PointerPointer(outFrame);
			final int fOutW = outWidth, fOutH = outHeight, fSrcW = srcWidth, fSrcH = srcHeight;
			final int fBufCap = (int) outBuffer.capacity(), fBufStride = outStride;
			Log.info(() -> "[HwAccelDecoder][DIAG-BUF] 输出缓冲分配(官方模式): src=" + fSrcW + "x" + fSrcH
					+ " → out=" + fOutW + "x" + fOutH
					+ (fOutW == fSrcW && fOutH == fSrcH ? "" : " (降采样)")
					+ " stride=" + fBufStride
					+ (fBufStride > fOutW * 4 ? "(含对齐填充)" : "")
					+ " cap=" + fBufCap + "(" + (fBufCap / 1024) + "KB)");
		} else if (videoStreamIdx >= 0) {
			// No decoder, because of probe mode or an open failure: the size comes from the codec
			// parameters and no output buffer is allocated.
			AVCodecParameters cpar = formatContext.streams(videoStreamIdx).codecpar();
			srcWidth = cpar.width();
			srcHeight = cpar.height();
			hasVideo = srcWidth > 0 && srcHeight > 0;
		}
		// The current durationMs goes in and is replaced by the timeline's value.
		StreamSelector.Timeline2 tl = StreamSelector.readTimeline(formatContext, durationMs);
		durationMs = tl.duration();
		startTimeUs = tl.startTime();
		audioTrackCount = tl.audioCount();
		subtitleTrackCount = tl.subtitleCount();
		audioTrackIndices = tl.audioIndices();
		audioTrackRates = tl.audioTimeBases();
		subtitleIndices = tl.subtitleIndices();
		subtitleCodecIds = tl.subtitleCodecIds();
		subtitleTimeBases = tl.subtitleTimeBases();
		// Gives the audio decoder its stream time base only when that value is positive; otherwise
		// the decoder keeps its own.
		if (audioStreamIdx >= 0 && audioDecoder.isOpen()) {
			double tb = StreamSelector.audioTimeBase(formatContext, audioStreamIdx);
			if (tb > 0) audioDecoder.setTimeBase(tb);
		}
		Log.info(() -> "[HwAccelDecoder] 媒体信息: " + (hasVideo ? srcWidth + "x" + srcHeight : "无视频") + " "
				+ (hasAudio ? audioSampleRate + "Hz/" + audioChannels + "ch" : "无音频")
				+ " duration=" + durationMs / 1000 + "ms"
				+ " frameRate=" + String.format("%.2f", frameRate)
				+ " rotation=" + rotation
				+ " vCodec=" + videoCodecName
				+ " aCodec=" + audioCodecName
				+ " audioTracks=" + audioTrackCount
				+ " subtitleTracks=" + subtitleTrackCount
				+ " hwaccel=" + hwAccelActive);
	}

	/**
	 * Called at the top of nextFrame. It returns EOF once the decoder is closed. Otherwise it
	 * applies a pending size request and returns null, so decoding goes on.
	 */
	public PacketResult nextPending() {
		if (closed) return PacketResult.EOF;
		if (needsReopen) {
			needsReopen = false;
			// The new caps go through capToMaxEdge. The buffer is not reallocated here.
			maxOutWidth = capToMaxEdge(pendingMaxW);
			maxOutHeight = capToMaxEdge(pendingMaxH);
			// The value -1 makes the next frame's size check fail. The output buffer, scaler and
			// subtitle size are then rebuilt with the new caps inside decodeVideoPacket or
			// drainDecoder.
			frameWidth = -1;
			frameHeight = -1;
			skipPerfFrames = 1;
		}
		return null;
	}

	/**
	 * Returns the shared packet filled by av_read_frame. It returns null at end of file, on any
	 * read error, or when closed. The read time is kept for the perf report.
	 */
	public AVPacket readPacket() {
		if (closed || formatContext == null) return null;
		long t0 = System.nanoTime();
		int ret = av_read_frame(formatContext, packet);
		readNs = System.nanoTime() - t0;
		perfTimer.mark(0, t0);
		if (ret < 0) {
			// Unrefs the packet on failure, so the shared packet holds no stale data.
			av_packet_unref(packet);
			return null;
		}
		return packet;
	}

	public long getPerfBlockingIoUs() { return perfTimer.getBlockingIoUs(); }
	public long getPerfVideoPostUs() { return perfTimer.getPostVideoUs(); }
	public long getPerfAudioPostUs() { return perfTimer.getPostAudioUs(); }
	public long getPerfVideoAvcodecUs() { return perfTimer.getAvcodecVideoUs(); }
	public long getPerfAudioAvcodecUs() { return perfTimer.getAvcodecAudioUs(); }
	public int getVideoStreamIdx() { return videoStreamIdx; }
	public boolean isHwFallback() { return hwFallback; }
	public boolean isDecoderOpen() { return codecContext != null; }
	public boolean isAudioOpen() { return audioDecoder.isOpen(); }
	public int getAudioStreamIdx() { return audioStreamIdx; }
	public int getActiveSubtitleTrack() { return getSubtitleRenderer() != null ? getSubtitleRenderer().getActiveTrack() : -1; }

	/**
	 * VIDEO means the output buffer holds a new frame, AUDIO means samples are ready, and EOF
	 * means nothing more will come.
	 */
	public enum PacketResult { VIDEO, AUDIO, EOF }

	/**
	 * Reads packets until one yields a video frame or audio samples. Video packets go to
	 * decodeVideoPacket, audio packets to decodeAudioPacket, and packets of the active subtitle
	 * track to feedSubtitle. Every other packet is released and counted as skipped. At end of
	 * input, buffered video frames are drained one per call before audio.
	 */
	public PacketResult nextFrame() {
		// After a runtime hardware failure, reopens the decoder in software and seeks back before
		// reading anything more.
		if (hwFallback) applySeekPending();
		PacketResult pending = nextPending();
		if (pending != null) return pending;
		// Counts the packets skipped while looking for this frame; the count is summed into the
		// perf report.
		skipPktCount = 0;
		while (true) {
			AVPacket pkt = readPacket();
			if (pkt == null) {
				PacketResult vr = drainDecoder();
				if (vr == PacketResult.VIDEO) return vr;
				// A failed hardware transfer while draining ends the stream at once, and audio is
				// not drained.
				if (vr == PacketResult.EOF) return PacketResult.EOF;
				PacketResult ar = readAudioFrame();
				if (ar == PacketResult.AUDIO) return ar;
				return PacketResult.EOF;
			}
			int idx = pkt.stream_index();
			if (idx == videoStreamIdx && codecContext != null) {
				PacketResult r = decodeVideoPacket(pkt);
				if (r != null) return r;
			} else if (idx == audioStreamIdx && audioDecoder.isOpen()) {
				PacketResult r = decodeAudioPacket(pkt);
				if (r != null) return r;
			} else if (getSubtitleRenderer() != null && idx == getSubtitleRenderer().getActiveTrack()) {
				feedSubtitle(pkt);
			} else {
				av_packet_unref(pkt);
				skipPktCount++;
			}
		}
	}

	/**
	 * Sends one packet to the video decoder. It returns VIDEO after the first decoded frame is
	 * converted into the BGRA buffer, or null if no usable frame came out. Frames still buffered
	 * in the decoder stay there for later calls, so the next send can see EAGAIN, and the pending
	 * queue absorbs that.
	 */
	public PacketResult decodeVideoPacket(AVPacket pkt) {
		long t0 = System.nanoTime();

		long pt0 = System.nanoTime();
		// Resends earlier refused packets first to keep their order. It stops at the first EAGAIN
		// and keeps that packet at the head. Packets that fail with any other error are freed and
		// dropped.
		if (pendingPackets != null) {
			while (!pendingPackets.isEmpty()) {
				AVPacket queued = pendingPackets.peekFirst();
				int qRet = avcodec.avcodec_send_packet(codecContext, queued);
				if (qRet == EAGAIN) break;
				if (qRet < 0 && qRet != AVERROR_EOF) {
					Log.warn(() -> "[HwAccelDecoder][P8] 暂存包重发失败 err=" + qRet + "，丢弃该包");
				}
				avcodec.av_packet_free(queued);
				pendingPackets.pollFirst();
			}
		}
		// The caller's packet is unref'd below in every case. On EAGAIN a clone with its own
		// reference is queued instead, up to MAX_PENDING.
		int ret = avcodec.avcodec_send_packet(codecContext, pkt);
		if (ret == EAGAIN) {
			if (pendingPackets.size() < MAX_PENDING) {
				pendingPackets.addLast(avcodec.av_packet_clone(pkt));
			} else {
				Log.error(() -> "[HwAccelDecoder][P8] 待发队列满(" + MAX_PENDING + ")，跳过本包以保住队列中的旧包（旧包更可能是参考帧）——若频繁出现说明反压异常");
			}
		}
		// Send errors are counted and logged at most once per 5-second window, with the running
		// count and the last code. The first error only starts the window.
		if (ret < 0 && ret != EAGAIN) {
			sendErrorCount++;
			lastSendError = ret;
			long now = System.nanoTime();
			if (sendErrorWindowStart == 0) {
				sendErrorWindowStart = now;
			} else if (now - sendErrorWindowStart >= 5_000_000_000L) {
				final long cnt = sendErrorCount;
				final int lastErr = lastSendError;
				Log.warn(() -> "[HwAccelDecoder] avcodec_send_packet(video) 失败（5s 累计 " + cnt + " 次，最近 err=" + lastErr + "）");
				sendErrorCount = 0;
				sendErrorWindowStart = now;
			}
		}
		av_packet_unref(pkt);
		// Yields at most one displayed frame: the loop returns after scaling and only goes on past
		// frames it drops.
		while (avcodec.avcodec_receive_frame(codecContext, rawFrame) >= 0) {
			boolean trimPending = subtitleClock.isTrimming();
			long pts = rawFrame.best_effort_timestamp();
			// Example: pts 180000 with a time base of 1/90000 gives 2,000,000 µs. A missing pts
			// maps to Long.MIN_VALUE.
			long rawPtsUs = pts != AV_NOPTS_VALUE ? (long) (pts * timeBase * 1_000_000) : Long.MIN_VALUE;
			// Frames before the seek target are released before any transfer, tone mapping or
			// scaling, and are only counted.
			if (subtitleClock.isBeforeSeek(rawPtsUs)) {
				av_frame_unref(rawFrame);
				earlyDropCount++;
				continue;
			}
			// trimPending was read before the check, so the summary is logged on the first frame
			// kept after trimming.
			if (trimPending) {
				final int dropCount = earlyDropCount;
				earlyDropCount = 0;
				final String ptsStr = (rawPtsUs == Long.MIN_VALUE) ? "未知(PTS 无效，已放过)" : (rawPtsUs / 1000 + "ms");
				Log.info(() -> "[HwAccelDecoder][P5] seek 早裁剪: 丢弃 " + dropCount + " 帧(免回读+免转换) → 落幅 pts=" + ptsStr);
			}
			// Send/receive time runs from before the pending resends up to this frame.
			sendRecvNs = System.nanoTime() - pt0;
			perfTimer.add(3, sendRecvNs / 1000);
			recvDoneNs = System.nanoTime();
			// Decides hwVerified once, on the first received frame. With a device context it
			// compares the frame format to hwPixFmt, because the decoder can still output software
			// frames.
			if (hwVerified == null) {
				if (!hwAccelActive) {
					hwVerified = false;
					String vcn = videoCodecName;
					Log.info(() -> "[HwAccelDecoder][DIAG-HW] 编码无硬解配置，按软解播放: codec=" + vcn);
				} else {
					boolean realHw = rawFrame.format() == hwPixFmt;
					hwVerified = realHw;
					int fmt = rawFrame.format(), hwFmt = hwPixFmt;
					if (realHw) {
						Log.info(() -> "[HwAccelDecoder][DIAG-HW] 硬解已实际生效: 首帧 fmt=" + fmt + " == hwPixFmt=" + hwFmt);
					} else {
						Log.warn(() -> "[HwAccelDecoder][DIAG-HW] 硬解未实际生效: 设备上下文已建但首帧 fmt=" + fmt + " ≠ hwPixFmt=" + hwFmt + " → 实为软解（常见原因：该分辨率超出硬解单元上限或驱动未给表面），后续 hwaccel 报 false");
					}
				}
			}
			AVFrame swsSource = rawFrame;
			// Only frames in hwPixFmt are copied to system memory. Software frames go to the
			// scaler directly, even while a device is open.
			if (hwAccelActive && rawFrame.format() == hwPixFmt) {
				final int hwW = rawFrame.width(), hwH = rawFrame.height();
				final int hwFmtDbg = rawFrame.format();
				long t3 = System.nanoTime();
				int tRet = av_hwframe_transfer_data(hwFrame, rawFrame, 0);
				hwTransferNs = System.nanoTime() - t3;
				// A failed transfer drops the frame, and warnings are limited to the first three
				// failures and every 60th after that. Five failures in a row set hwFallback, with
				// the last positive video pts (or 0) as the replay point. nextFrame acts on it at
				// its next call.
				if (tRet < 0) {
					final long failures = ++hwTransferFailures;
					hwFailStreak++;
					if (failures <= 3 || failures % 60 == 0) {
						Log.warn(() -> "[HwAccelDecoder] av_hwframe_transfer_data 失败 ret=" + tRet
								+ "（累计 " + failures + "），跳过该帧防花屏");
					}
					if (hwAccelActive && !hwFallback && hwFailStreak >= 5) {
						hwFallback = true;
						fallbackPtsUs = videoPtsUs > 0 ? videoPtsUs : 0;
						Log.error(() -> "[HwAccelDecoder][P7] 运行期硬解连续失败 " + hwFailStreak
								+ " 次 → 回退软解并从 " + (fallbackPtsUs / 1000) + "ms 重放");
					}
					av_frame_unref(rawFrame);
					continue;
				}
				swsSource = hwFrame;
				// Any success resets the streak, so only five consecutive failures cause a
				// fallback.
				hwFailStreak = 0;
				srcPointers = new PointerPointer(hwFrame);
				if (frameCount < 3) {
					final int sw = hwFrame.width(), sh = hwFrame.height();
					final int sFmt = hwFrame.format();
					Log.info(() -> "[HwAccelDecoder][DIAG-HW] hw转移: ret=" + tRet + " hw=" + hwW + "x" + hwH + " fmt=" + hwFmtDbg + " → sw=" + sw + "x" + sh + " fmt=" + sFmt);
				}
			} else {
				srcPointers = new PointerPointer(rawFrame);
			}
			hwOrFilterNs = 0;
			AVFrame finalFrame = swsSource;
			long t4a = System.nanoTime();
			// HDR path: the stream's colour values are written onto the frame, and the converter
			// then decides whether to tone map for the effective output size. If tone mapping
			// succeeds, the tone-mapped frame is scaled instead and unref'd afterwards; if it
			// fails, the original frame is scaled.
			if (FrameColor.isHdrTransfer(swsSource, colorTrc)) {
				FrameColor.applyStreamColor(swsSource, colorTrc, colorSpace, colorRange, colorPrimaries);
				if (colorConverter == null) colorConverter = new ColorConverter();
				final String srcFmt = StreamUtils.pixelFormatName(swsSource.format());
				final String tf = FrameColor.transferFunctionName(colorTrc);
				final String cs = "bt2020";
				final String cSpace = FrameColor.colorspaceName(colorSpace);
				final String cRange = FrameColor.colorRangeName(colorRange);
				final int effOutW = FrameColor.scaledWidth(swsSource.width(), maxOutWidth);
				final int effOutH = FrameColor.scaledHeight(swsSource.width(), swsSource.height(), sampleAspect, maxOutWidth);
				if (colorConverter.needsTonemap(swsSource, srcFmt, tf, cs, cSpace, cRange, effOutW, effOutH)) {
					if (tonemapFrame == null) tonemapFrame = av_frame_alloc();
					if (colorConverter.tonemap(swsSource, tonemapFrame)) {
						finalFrame = tonemapFrame;
						srcPointers = new PointerPointer(finalFrame);
					}
				}
			}
			hwOrFilterNs = System.nanoTime() - t4a;
			int sW = swsSource.width(), sH = swsSource.height(), sFmt = swsSource.format(), sLz = swsSource.linesize(0);
			int dW = finalFrame.width(), dH = finalFrame.height(), dFmt = finalFrame.format();
			frameCount++;
			final int fc = frameCount;
			if (fc <= 3) {
				final boolean inHw = (swsSource == hwFrame), inTm = (finalFrame != swsSource);
				final int cW = srcWidth, cH = srcHeight, oW = outWidth, oH = outHeight;
				final int bCap = (int) outBuffer.capacity(), bStr = outStride;
				Log.info(() -> "[HwAccelDecoder][DIAG-FRAME] #" + fc + " srcFrame=" + sW + "x" + sH + " fmt=" + sFmt + " linesize=" + sLz
						+ " hw=" + inHw
						+ (inTm ? " | 滤镜输出=" + dW + "x" + dH : "")
						+ " | codec=" + cW + "x" + cH + " scale=" + oW + "x" + oH
						+ " | bufCap=" + bCap + " bufStride=" + bStr);
			}
			// When the frame size differs from the last one, or nextPending has set -1, this block
			// frees and reallocates the output buffer and recomputes stride and output size. It
			// also drops the scaler context, leaves the next frame out of the stats and resizes
			// the subtitle overlay.
			if (sW != frameWidth || sH != frameHeight) {
				final boolean hasPrev = (frameWidth > 0 && frameHeight > 0);
				if (hasPrev) {
					Log.warn(() -> "[HwAccelDecoder] 帧尺寸变化: " + sW + "x" + sH
							+ " (原src=" + frameWidth + "x" + frameHeight
							+ " codec=" + srcWidth + "x" + srcHeight + ") frame#" + fc);
				} else {
					Log.info(() -> "[HwAccelDecoder] 按新档位重建输出管线: " + sW + "x" + sH
							+ " (codec=" + srcWidth + "x" + srcHeight + ") frame#" + fc);
				}
				frameWidth = sW;
				frameHeight = sH;
				int[] osize = computeOutputSize(sW, sH, rotation, sampleAspect, maxOutWidth, maxOutHeight);
				int ow = osize[0], oh = osize[1];
				// The old buffer is freed before outBuffer is replaced, and outByteBuffer is
				// derived again, since the old view pointed at the freed memory.
				if (outBuffer != null) av_free(outBuffer);
				int bufSize = av_image_get_buffer_size(AV_PIX_FMT_BGRA, ow, oh, 64);
				outBuffer = new BytePointer(av_malloc(bufSize + 64)).capacity(bufSize);
				outByteBuffer = outBuffer.asByteBuffer();
				av_image_fill_arrays(new PointerPointer(outFrame), outFrame.linesize(),
						outBuffer, AV_PIX_FMT_BGRA, ow, oh, 64);
				outStride = outFrame.linesize(0);
				outWidth = ow; outHeight = oh;
				swsScaler.freeContext();
				skipPerfFrames = 1;
				updateSubtitleSize();
			}
			// Configured on every frame from the frame actually scaled, tone-mapped or not; the
			// buffer capacity bounds what the scaler may write.
			swsScaler.configure(dFmt, dW, dH, outWidth, outHeight, outStride, outBuffer.capacity());
			long t4 = System.nanoTime();
			scaleFrame(finalFrame);
			swsNs = System.nanoTime() - t4;
			// Only the tone-mapped frame is unref'd here. srcPointers is cleared because it
			// pointed into that frame.
			if (finalFrame != swsSource) {
				av_frame_unref(finalFrame);
				srcPointers = null;
			}
			// Reads the display-matrix side data from the first frame only. The angle comes from
			// entries 0 and 3. For example, im[0]=0 and im[3]=65536 give atan2(-65536, 0) = -90°,
			// which is negated to 90; the result is then normalized into 0..359. It replaces
			// rotation only when the stream metadata gave 0.
			if (!sideDataRead && frameCount == 1) {
				sideDataRead = true;
				try {
					AVFrameSideData sd = av_frame_get_side_data(rawFrame, AV_FRAME_DATA_DISPLAYMATRIX);
					if (sd != null && !sd.isNull() && sd.size() >= 9 * Integer.BYTES) {
						BytePointer dataPtr = sd.data();
						byte[] mb = new byte[9 * Integer.BYTES];
						dataPtr.get(mb, 0, mb.length);
						ByteBuffer matBuf = ByteBuffer.wrap(mb).order(ByteOrder.nativeOrder());
						int[] im = new int[9];
						for (int k = 0; k < 9; k++) im[k] = matBuf.getInt();
						int angle = (int) Math.round(-Math.toDegrees(Math.atan2(-(double) im[3], im[0])));
						angle = ((angle % 360) + 360) % 360;
						if (angle != 0 && rotation == 0) {
							rotation = angle;
							final int logAngle = angle;
							final int logIm0 = im[0], logIm3 = im[3];
							Log.info(() -> "[HwAccelDecoder] 帧级 display matrix 旋转: im[0]=" + logIm0 + " im[3]=" + logIm3 + " → rotation=" + logAngle + "°");
						} else if (angle != 0) {
							final int a = angle;
							Log.info(() -> "[HwAccelDecoder] 帧级 display matrix=" + a + "° 但 metadata 已有 rotation=" + rotation + "°，保留 metadata 值");
						}
					}
				} catch (Exception e) {
					Log.info(() -> "[HwAccelDecoder] 帧级 display matrix 读取失败: " + e.getMessage());
				}
			}
			// A missing timestamp keeps the previous videoPtsUs, so the frame reuses the last
			// known time.
			long markPts = rawFrame.best_effort_timestamp();
			if (markPts != AV_NOPTS_VALUE) {
				videoPtsUs = (long) (markPts * timeBase * 1_000_000);
			} else {
				final long missing = ++noPtsCount;
				if (missing <= 3) Log.warn(() -> "[HwAccelDecoder] 视频帧 best_effort=NOPTS（累计 " + missing + "），沿用上帧时间戳");
			}
			av_frame_unref(rawFrame);
			callbackNs = 0;
			long subNs0 = System.nanoTime();
			// Subtitles are drawn directly into the BGRA output after scaling, at the current
			// frame time.
			if (getSubtitleRenderer() != null) getSubtitleRenderer().renderFrame(outByteBuffer, outWidth, outHeight, outStride, srcWidth, srcHeight, videoPtsUs);
			callbackNs = System.nanoTime() - subNs0;
			long totalNs = System.nanoTime() - t0;
			// The first frame after a rebuild is only logged. Other frames add their timings to
			// the window sums and the ring, and perfStats.onFrame can request a new output size
			// through needsReopen.
			if (skipPerfFrames > 0) {
				skipPerfFrames--;
				long us = totalNs / 1000;
				Log.info(() -> "[HwAccelDecoder][PERF] 跳过管线重建帧 " + us + "us（不计入自适应统计窗）");
			} else {
				totalPostNs += (System.nanoTime() - recvDoneNs);
				hwPostNs += hwTransferNs;
				swsPostNs += swsNs;
				chainPostNs += hwOrFilterNs;
				subPostNs += callbackNs;
				readSumNs += readNs;
				sendRecvSumNs += sendRecvNs;
				skipSumPkts += skipPktCount;
				totalGrabNs += totalNs;
				// The ring holds 64 entries. A report window is at most 60 counted frames and
				// ringCount resets with each report, so the guard is never reached in practice.
				if (ringCount < PERF_WINDOW_MAX) {
					frameNsRing[ringCount++] = totalNs;
				}
				videoFrames++;
				if (perfStats.onFrame(totalNs / 1000, videoPtsUs, hwTransferNs, swsNs + hwOrFilterNs + callbackNs, outWidth, outHeight, frameRate)) {
					needsReopen = true;
				}
			}
			// The report window grows with playback: 20 frames up to frame 60, 30 up to frame 180,
			// then 60. For example, videoFrames 200 with lastReportFrame 140 fires a report. n is
			// at least 20, so the averages never divide by zero.
			int perfWindow = (videoFrames <= 60) ? 20 : (videoFrames <= 180) ? 30 : 60;
			if (videoFrames - lastReportFrame >= perfWindow) {
				long n = videoFrames - lastReportFrame;
				long avgRead = readSumNs / n / 1000;
				long avgSendRecv = sendRecvSumNs / n / 1000;
				long avgPost = totalPostNs / n / 1000;
				long avgHw = hwPostNs / n / 1000;
				long avgSws = swsPostNs / n / 1000;
				long avgChain = chainPostNs / n / 1000;
				long avgSub = subPostNs / n / 1000;
				long avgTotal = totalGrabNs / n / 1000;
				long medianUs = medianFrameTimeUs();
				long avgSkipPkts = skipSumPkts / n;
				long totalFrames = videoFrames;
				// Frames per second from the average total time: 16,666,666 ns per frame gives 60,
				// and max(1, ...) guards a zero average.
				long fps = 1_000_000_000L / Math.max(1, totalGrabNs / n);
				Log.info(() -> String.format("[HwAccelDecoder][PERF] 最近%d帧: totalGrab=%dus(p50=%dus) read=%dus sendRecv=%dus postProc=%dus(hw=%d+sws=%d+chain=%d+sub=%d) skipPkts=%d/帧 (%dfps) | 累计帧=%d",
						n, avgTotal, medianUs, avgRead, avgSendRecv, avgPost, avgHw, avgSws, avgChain, avgSub, avgSkipPkts, fps, totalFrames));
				// The pixel count of the sample is 0 when post-processing averaged 0 µs.
				double pixels = (avgSws + avgChain + avgSub) > 0 ? HwAdaptiveScaler.megapixels(outWidth, outHeight) : 0;
				perfStats.recordSample(pixels, avgSws + avgChain + avgSub, avgHw);
				// The median frame time and the smaller of the two caps feed the adaptive
				// decision. A true result schedules a resize for the next nextFrame.
				if (perfStats.adaptOnFrame(medianUs, frameRate, outWidth, outHeight, Math.min(maxOutWidth, maxOutHeight))) {
					needsReopen = true;
				}
				// All window sums and the ring reset, and the next window counts from the current
				// frame total.
				totalPostNs = hwPostNs = swsPostNs = chainPostNs = subPostNs = 0;
				readSumNs = sendRecvSumNs = skipSumPkts = totalGrabNs = 0;
				ringCount = 0;
				lastReportFrame = videoFrames;
			}
			perfTimer.mark(1, t0);
			return PacketResult.VIDEO;
		}
		// Reached when the decoder had no frame ready or every received frame was dropped.
		perfTimer.mark(1, t0);
		return null;
	}

	/**
	 * Perf accumulators in nanoseconds, summed over one report window and cleared after each
	 * report.
	 */
	private long readNs, sendRecvNs, totalPostNs, hwPostNs, swsPostNs, chainPostNs, subPostNs;
	private long readSumNs, sendRecvSumNs, skipSumPkts;
	private long lastReportFrame;

	/**
	 * State for rate-limiting the send-error log.
	 */
	private long sendErrorCount, sendErrorWindowStart;
	private int lastSendError;

	private long skipPktCount;
	private long totalGrabNs;

	/**
	 * Capacity of the frame-time ring used for the median.
	 */
	private static final int PERF_WINDOW_MAX = 64;
	private final long[] frameNsRing = new long[PERF_WINDOW_MAX];

	/**
	 * Median of the current window's total frame times, in microseconds; 0 when the window is
	 * empty. It sorts a copy, so the ring order stays as it was. For an even count the two middle
	 * values are averaged: 10, 20, 30 and 40 ms give 25,000 µs.
	 */
	private long medianFrameTimeUs() {
		int n = Math.min(ringCount, PERF_WINDOW_MAX);
		if (n <= 0) return 0;
		long[] tmp = Arrays.copyOf(frameNsRing, n);
		Arrays.sort(tmp);
		long median = (n & 1) == 1 ? tmp[n / 2] : (tmp[n / 2 - 1] + tmp[n / 2]) / 2;
		return median / 1000;
	}

	/**
	 * Returns AUDIO when the audio decoder produced samples, else null, so nextFrame keeps
	 * reading. Receive time goes into category 4 only for calls that produced samples.
	 */
	public PacketResult decodeAudioPacket(AVPacket pkt) {

		long t0 = System.nanoTime();
		boolean got = audioDecoder.decodePacket(pkt);
		perfTimer.mark(2, t0);
		if (got) perfTimer.add(4, audioDecoder.getRecvNs() / 1000);
		return got ? PacketResult.AUDIO : null;
	}

	/**
	 * Collects more samples already buffered in the audio decoder, without sending a packet.
	 */
	public PacketResult decodeAudioNext() {
		long t0 = System.nanoTime();
		boolean got = audioDecoder.receivePending();
		perfTimer.mark(2, t0);
		if (got) perfTimer.add(4, audioDecoder.getRecvNs() / 1000);
		return got ? PacketResult.AUDIO : null;
	}

	/**
	 * Passes the packet and the current video time to the subtitle decoder, then releases the
	 * packet and counts it as skipped for the perf report.
	 */
	public void feedSubtitle(AVPacket pkt) {
		if (getSubtitleRenderer() != null) {
			getSubtitleRenderer().onPacket(pkt, videoPtsUs);
		}
		av_packet_unref(pkt);
		skipPktCount++;
	}

	/**
	 * Signals end of stream to the video decoder and returns one remaining frame per call, scaled
	 * into the output buffer with subtitles. Unlike decodeVideoPacket, it has no seek trimming,
	 * tone mapping or perf statistics. It returns null when no frame remains and EOF when a
	 * hardware transfer fails.
	 */
	public PacketResult drainDecoder() {
		if (codecContext == null) return null;
		avcodec.avcodec_send_packet(codecContext, null);
		if (avcodec.avcodec_receive_frame(codecContext, rawFrame) >= 0) {
			AVFrame swsSource = rawFrame;
			if (hwAccelActive && rawFrame.format() == hwPixFmt) {
				int tRet = av_hwframe_transfer_data(hwFrame, rawFrame, 0);
				if (tRet < 0) {
					final long failures = ++hwTransferFailures;
					Log.warn(() -> "[HwAccelDecoder] EOF排空 transfer 失败 ret=" + tRet + "（累计 " + failures + "），跳过该帧");
					av_frame_unref(rawFrame);
					return PacketResult.EOF;
				}
				swsSource = hwFrame;
				srcPointers = new PointerPointer(hwFrame);
			} else {
				srcPointers = new PointerPointer(rawFrame);
			}
			int sW = swsSource.width(), sH = swsSource.height(), sFmt = swsSource.format();
			frameCount++;
			// Same rebuild as in decodeVideoPacket, but without perf skipping or the subtitle
			// resize.
			if (sW != frameWidth || sH != frameHeight) {
				final boolean hasPrev = (frameWidth > 0 && frameHeight > 0);
				if (hasPrev) {
					Log.warn(() -> "[HwAccelDecoder] EOF排空帧尺寸变化: " + sW + "x" + sH
							+ " (原src=" + frameWidth + "x" + frameHeight
							+ " codec=" + srcWidth + "x" + srcHeight + ") → 重分配输出缓冲");
				} else {
					Log.info(() -> "[HwAccelDecoder] EOF排空按新档位重建输出管线: " + sW + "x" + sH
							+ " (codec=" + srcWidth + "x" + srcHeight + ") → 重分配输出缓冲");
				}
				frameWidth = sW;
				frameHeight = sH;
				int[] osize = computeOutputSize(sW, sH, rotation, sampleAspect, maxOutWidth, maxOutHeight);
				int ow = osize[0], oh = osize[1];
				if (outBuffer != null) av_free(outBuffer);
				int bufSize = av_image_get_buffer_size(AV_PIX_FMT_BGRA, ow, oh, 64);
				outBuffer = new BytePointer(av_malloc(bufSize + 64)).capacity(bufSize);
				outByteBuffer = outBuffer.asByteBuffer();
				av_image_fill_arrays(new PointerPointer(outFrame), outFrame.linesize(),
						outBuffer, AV_PIX_FMT_BGRA, ow, oh, 64);
				outStride = outFrame.linesize(0);
				outWidth = ow; outHeight = oh;
				swsScaler.freeContext();
			}
			// frameWidth/frameHeight equal this frame's size after the check above.
			swsScaler.configure(sFmt, frameWidth, frameHeight, outWidth, outHeight, outStride, outBuffer.capacity());
			scaleFrame(swsSource);
			long pts = rawFrame.best_effort_timestamp();
			if (pts != AV_NOPTS_VALUE) {
				videoPtsUs = (long) (pts * timeBase * 1_000_000);
			}
			av_frame_unref(rawFrame);
			if (getSubtitleRenderer() != null) getSubtitleRenderer().renderFrame(outByteBuffer, outWidth, outHeight, outStride, srcWidth, srcHeight, videoPtsUs);
			return PacketResult.VIDEO;
		}
		return null;
	}

	/**
	 * Drains audio after end of input and returns AUDIO while samples remain.
	 */
	public PacketResult readAudioFrame() {
		return audioDecoder.drainEof() ? PacketResult.AUDIO : null;
	}

	/**
	 * Reopens in software when a fallback is pending, then seeks to the saved position. A negative
	 * result means there is nothing to do or the reopen failed.
	 */
	private void applySeekPending() {
		long seekTo = reopenSoftwareDecoder();
		if (seekTo < 0) return;
		seek(seekTo);
	}

	/**
	 * Acts once per fallback, because it clears hwFallback first. It frees the decoder and the
	 * device, forces software and reopens the video decoder. It returns the replay position in
	 * microseconds, or -1 when no fallback was pending, no decoder existed, or the reopen failed.
	 */
	public long reopenSoftwareDecoder() {
		if (!hwFallback) return -1;
		hwFallback = false;
		hwFailStreak = 0;
		if (codecContext == null) return -1;
		final long seekTo = fallbackPtsUs;
		Log.warn(() -> "[HwAccelDecoder][P7] 执行软解回退：重开解码器并重放 " + (seekTo / 1000) + "ms");
		avcodec.avcodec_free_context(codecContext);
		codecContext = null;
		if (hwDeviceRef != null) { av_buffer_unref(hwDeviceRef); hwDeviceRef = null; }
		hwAccelActive = false;
		// Marks the decoder as non-hardware, so isHwAccelActive reports false without waiting for
		// a first frame.
		hwVerified = false;
		hwPixFmt = -1;
		forceSoftware = true;
		// Releases the scaler so it is rebuilt for the frames of the reopened decoder.
		swsScaler.close();
		openVideoDecoder();
		if (codecContext == null || videoStreamIdx < 0) {
			Log.error(() -> "[HwAccelDecoder][P7] 软解重开失败，解码器不可用");
			return -1;
		}
		return seekTo;
	}

	private int[] computeOutputSize(int srcW, int srcH, int rotation, double sar, int maxOutWidth, int maxOutHeight) {
		return HwAdaptiveScaler.computeOutputSize(srcW, srcH, rotation, sar, maxOutWidth, maxOutHeight);
	}

	/**
	 * Limits one requested edge with the adaptive scaler's cap.
	 */
	private int capToMaxEdge(int requestedW) {
		return perfStats.capToMaxEdge(requestedW);
	}

	private void updateSubtitleSize() {
		if (getSubtitleRenderer() != null) getSubtitleRenderer().updateRenderSize(outWidth, outHeight);
	}

	/**
	 * Passes the closed flag, frame rate, duration, output size and the smaller cap. The probe's
	 * results are read through isProbing, consumeResizePending and headSeekTargetUs.
	 */
	public void startProbe() {
		perfStats.startHeadProbe(closed, frameRate, durationMs, outWidth, outHeight, Math.min(maxOutWidth, maxOutHeight));
	}

	public boolean isProbing() { return perfStats.isProbing(); }

	public boolean consumeResizePending() { return perfStats.consumeResizePending(); }

	public void cancelProbe() { perfStats.cancelProbe(); }

	public long headSeekTargetUs() { return perfStats.getRewindPtsUs(); }

	/**
	 * Sets the colour space and range on the scaler, then converts srcFrame into outFrame, which
	 * means into outBuffer. For the first two frames it logs whether stride times output height
	 * fits the buffer capacity. Pointer arrays are created only when missing.
	 */
	private void scaleFrame(AVFrame srcFrame) {
		swsScaler.applyColorSpace(srcFrame, colorSpace, colorRange);

		if (frameCount <= 2) {
			final int bW = frameWidth, bH = frameHeight, oW = outWidth, oH = outHeight;
			final int bStr = outStride, bBufCap = (int) outBuffer.capacity();
			final int srcFW = srcFrame.width(), srcFH = srcFrame.height(), srcLiLe = srcFrame.linesize(0);
			final int writeBytes = bStr * oH, cap = bBufCap;
			Log.info(() -> "[HwAccelDecoder][DIAG-SWSCALE] sws_scale入参: srcFrame=" + srcFW + "x" + srcFH + " srcLinesize=" + srcLiLe
					+ " | sws源=" + bW + "x" + bH + " → 输出=" + oW + "x" + oH
					+ " | dstStride=" + bStr + " dstCap=" + cap
					+ " | 写入字节=" + writeBytes + " vs cap=" + cap
					+ (writeBytes > cap ? " ← ★溢出!" : " (安全)"));
		}
		if (srcPointers == null) srcPointers = new PointerPointer(srcFrame);
		if (dstPointers == null) dstPointers = new PointerPointer(outFrame);
		swsScaler.scale(srcFrame, outFrame, srcPointers, dstPointers);
	}

	public long getStartTimeUs() { return startTimeUs; }

	public boolean hasAudioPending() { return audioDecoder.isPtsDead(); }

	/**
	 * Frees every queued packet clone. Seek and close call it so that stale packets are never
	 * sent.
	 */
	private void clearPending() {
		while (!pendingPackets.isEmpty()) {
			AVPacket p = pendingPackets.pollFirst();
			if (p != null) avcodec.av_packet_free(p);
		}
	}

	/**
	 * Seeks the demuxer first, then flushes decoder buffers, queued packets and subtitles, then
	 * resets audio. The three steps are public and can also be called separately, in this order.
	 */
	public void seek(long targetUs) {
		if (closed || formatContext == null) return;
		demuxSeek(targetUs);
		flushDecoders(targetUs);
		seekAudio(targetUs);
	}

	public void demuxSeek(long targetUs) {
		if (closed || formatContext == null) return;
		// Converts microseconds to AV_TIME_BASE units. With FFmpeg's AV_TIME_BASE of 1,000,000 the
		// value is unchanged: 5,000,000 µs stays 5,000,000.
		long timestamp = (long) (targetUs * (double) AV_TIME_BASE / 1_000_000);
		// Stream -1 makes FFmpeg read the timestamp in AV_TIME_BASE units, and the open min/max
		// bounds allow any nearby landing point. The return code is only logged.
		int ret = avformat_seek_file(formatContext, -1, Long.MIN_VALUE, timestamp, Long.MAX_VALUE, 0);
		// Discards buffered demuxer data, so the next read starts from the seek point.
		avformat_flush(formatContext);
		Log.info(() -> "[HwAccelDecoder] demuxSeek完成: target=" + targetUs / 1000 + "ms avTimestamp=" + timestamp + " av_seek_frame_ret=" + ret);
	}

	/**
	 * Queued packet clones are freed because they belong to the old position. videoPtsUs is set to
	 * the target, so time reads before the first new frame report the target.
	 */
	public void flushDecoders(long targetUs) {
		if (closed) return;
		clearPending();
		if (codecContext != null) avcodec.avcodec_flush_buffers(codecContext);

		if (getSubtitleRenderer() != null) getSubtitleRenderer().flush();
		videoPtsUs = targetUs;
	}

	public void seekAudio(long targetUs) {
		if (closed) return;
		audioDecoder.onSeek(targetUs);
	}

	/**
	 * Only records the request; nextPending applies it at the next nextFrame. Non-positive sizes
	 * are ignored.
	 */
	public void requestOutputSize(int maxW, int maxH) {
		if (maxW <= 0 || maxH <= 0) return;
		pendingMaxW = maxW;
		pendingMaxH = maxH;
		needsReopen = true;
	}

	/**
	 * Applies new caps at once. It reallocates the output buffer for the last frame size, or for
	 * the coded size before any frame has arrived, drops the scaler context, resizes subtitles and
	 * clears any pending request. With no decoder, or after close, only the caps are stored.
	 */
	public void applyOutputSize(int maxW, int maxH) {
		if (maxW <= 0 || maxH <= 0) return;
		maxOutWidth = capToMaxEdge(maxW);
		maxOutHeight = capToMaxEdge(maxH);
		pendingMaxW = maxW;
		pendingMaxH = maxH;
		needsReopen = false;
		if (closed || codecContext == null) return;
		int[] osize = computeOutputSize(
				frameWidth > 0 ? frameWidth : srcWidth, frameHeight > 0 ? frameHeight : srcHeight,
				rotation, sampleAspect, maxOutWidth, maxOutHeight);
		if (outBuffer != null) av_free(outBuffer);
		int bufSize = av_image_get_buffer_size(AV_PIX_FMT_BGRA, osize[0], osize[1], 64);
		outBuffer = new BytePointer(av_malloc(bufSize + 64)).capacity(bufSize);
		outByteBuffer = outBuffer.asByteBuffer();
		av_image_fill_arrays(new PointerPointer(outFrame), outFrame.linesize(),
				outBuffer, AV_PIX_FMT_BGRA, osize[0], osize[1], 64);
		outStride = outFrame.linesize(0);
		outWidth = osize[0]; outHeight = osize[1];
		swsScaler.freeContext();
		updateSubtitleSize();
	}

	/**
	 * Forwards the target time to the clock that drops early video frames after a seek.
	 */
	public void setSubtitleTimeUs(long us) {
		subtitleClock.setTargetUs(us);
	}

	/**
	 * trackIndex is an ordinal into audioTrackIndices, not a stream index: with indices {1, 3},
	 * track 1 selects stream 3. Out-of-range ordinals and the stream already active are ignored.
	 */
	public void selectAudioTrack(int trackIndex) {
		if (closed || trackIndex < 0 || trackIndex >= audioTrackIndices.length) return;
		int newStreamIdx = audioTrackIndices[trackIndex];
		if (newStreamIdx == audioStreamIdx) return;
		audioStreamIdx = newStreamIdx;
		requestedAudioIdx = trackIndex;
		// Time base for the new track from the timeline list, or 1e-6 when the list is shorter.
		double fallbackRate = trackIndex < audioTrackRates.length ? audioTrackRates[trackIndex] : 1e-6;
		audioDecoder.switchStream(formatContext, newStreamIdx, fallbackRate);
		audioSampleRate = audioDecoder.getCachedSampleRate();
		audioChannels = audioDecoder.getOutChannels();
		Log.info(() -> "[HwAccelDecoder] 切换音轨: track=" + trackIndex + " streamIdx=" + newStreamIdx);
	}

	public List<String> getAudioTrackNames() {
		if (closed || formatContext == null) return new ArrayList<>();
		return audioDecoder.describeAudioStreams(formatContext);
	}

	/**
	 * A second call returns at once, because closed is set first. It releases the scaler,
	 * converter, audio and subtitles, then the codec context, then its own device reference, then
	 * the frames, pointer arrays and packet, and closes the demuxer last. Each release checks for
	 * null, so it also works on a partly built instance.
	 */
	@Override
	public void close() {
		if (closed) return;
		String path = filePath;
		closed = true;
		subtitleClock.reset();
		clearPending();
		if (outBuffer != null) { av_free(outBuffer); outBuffer = null; outByteBuffer = null; }
		swsScaler.close();
		if (colorConverter != null) { colorConverter.close(); colorConverter = null; }
		if (tonemapFrame != null) { av_frame_free(tonemapFrame); tonemapFrame = null; }
		audioDecoder.release();
		if (subtitleRenderer != null) { subtitleRenderer.release(); subtitleRenderer = null; }
		if (codecContext != null) { avcodec.avcodec_free_context(codecContext); codecContext = null; }
		if (hwDeviceRef != null) { av_buffer_unref(hwDeviceRef); hwDeviceRef = null; }
		if (rawFrame != null) { av_frame_free(rawFrame); rawFrame = null; }
		if (hwFrame != null) { av_frame_free(hwFrame); hwFrame = null; }
		if (outFrame != null) { av_frame_free(outFrame); outFrame = null; }
		if (srcPointers != null) { srcPointers.deallocate(); srcPointers = null; }
		if (dstPointers != null) { dstPointers.deallocate(); dstPointers = null; }
		if (packet != null) { av_packet_unref(packet); packet = null; }
		if (formatContext != null) { avformat_close_input(formatContext); formatContext = null; }

		// The peak-timing summary is logged only when at least 60 frames were counted.
		if (videoFrames >= 60) {
			final long bIo = perfTimer.getBlockingIoUs() / 1000;
			final long acV = perfTimer.getAvcodecVideoUs() / 1000;
			final long acA = perfTimer.getAvcodecAudioUs() / 1000;
			final long psV = perfTimer.getPostVideoUs() / 1000;
			final long psA = perfTimer.getPostAudioUs() / 1000;
			Log.info(() -> "[HwAccelDecoder][P8] 单次最大耗时ms: 阻塞I/O=" + bIo + " avcodecV=" + acV + " avcodecA=" + acA + " 整方法V=" + psV + " 整方法A=" + psA);
		}
		Log.info(() -> "[HwAccelDecoder] 已释放: " + path);
	}

	public int getSubtitleTrackCount() {
		return subtitleTrackCount;
	}

	public List<String> getSubtitleTrackNames() {
		// Returns an empty list when closed or when there is no subtitle decoder.
		if (getSubtitleRenderer() == null || closed || formatContext == null) return new ArrayList<>();
		return getSubtitleRenderer().listSubtitleTracks(formatContext);
	}

	public int getSubtitleStreamIndex() {
		if (getSubtitleRenderer() == null || closed || formatContext == null) return -1;
		return getSubtitleRenderer().findDefaultTrack(formatContext);
	}

	public long getSubtitlePts(AVPacket pkt) {
		return getSubtitleRenderer() != null ? getSubtitleRenderer().ptsToUs(pkt) : Long.MIN_VALUE;
	}

	public int countSubtitleTracks() {
		if (getSubtitleRenderer() == null || closed || formatContext == null) return 0;
		return getSubtitleRenderer().countSupportedTracks(formatContext);
	}

	public boolean hasActiveSubtitle() {
		return getSubtitleRenderer() != null && getSubtitleRenderer().hasActiveTrack();
	}

	/**
	 * Passes the demuxer and the current output size along with the chosen track.
	 */
	public void selectSubtitleTrack(int trackIndex) {
		if (closed || getSubtitleRenderer() == null) return;
		getSubtitleRenderer().selectTrack(trackIndex, formatContext, outWidth, outHeight);
	}

	public String getSubtitleText() {
		return getSubtitleRenderer() != null ? getSubtitleRenderer().getCurrentText() : "";
	}

	public long getSubtitleStartUs() {
		return getSubtitleRenderer() != null ? getSubtitleRenderer().getTextStartUs() : -1;
	}

	public long getSubtitleEndUs() {
		return getSubtitleRenderer() != null ? getSubtitleRenderer().getTextEndUs() : -1;
	}

	public String lookupSubtitle(long ptsUs) {
		return getSubtitleRenderer() != null ? getSubtitleRenderer().lookupText(ptsUs) : "";
	}

	public long getSubtitleBitmapFrames() { return getSubtitleRenderer() != null ? getSubtitleRenderer().getBitmapFrames() : 0; }
	public long getCompositedFrames() { return getSubtitleRenderer() != null ? getSubtitleRenderer().getCompositedFrames() : 0; }

	public int getSrcWidth() { return srcWidth; }
	public int getSrcHeight() { return srcHeight; }
	public double getFrameRate() { return frameRate; }
	/**
	 * Returns the stored duration field unchanged.
	 */
	public long getDurationUs() { return durationMs; }
	public int getRotation() { return rotation; }
	public int getAudioSampleRate() { return audioSampleRate; }
	public int getAudioChannels() { return audioChannels; }
	public int getAudioTrackCount() { return audioTrackCount; }
	public boolean hasVideoStream()  { return hasVideo; }
	public boolean hasAudioStream2() { return hasAudio; }
	/**
	 * Before the first frame, reports whether a device was attached. After it, reports whether
	 * that first frame was really a hardware surface.
	 */
	public boolean isHwAccelActive() { return hwVerified != null ? hwVerified : hwAccelActive; }
	public String getVideoCodecName() { return videoCodecName; }
	public String getAudioCodecName() { return audioCodecName; }
	public int getOutputWidth() { return outWidth; }
	public int getOutputHeight() { return outHeight; }
	public String getFilePath() { return filePath; }
	/**
	 * Time of the last video frame, or the seek target right after a flush.
	 */
	public long getLastPtsUs() { return videoPtsUs; }
	public long getAudioPtsUs() { return audioDecoder.getPtsUs(); }
	public int getAudioBufferedFrames() { return audioDecoder.getLastSamples(); }

	/**
	 * View over the native output buffer. It is replaced whenever the buffer is reallocated, so
	 * callers must fetch it again after a size change.
	 */
	public ByteBuffer getOutByteBuffer() { return outByteBuffer; }
	public int getOutStride() { return outStride; }
	public ShortBuffer getAudioShortBuffer() { return audioDecoder.getOutSamples(); }

	@Override
	public String toString() {
		return "[HwAccelDecoder closed=" + closed + " file=" + filePath + "]";
	}

	/**
	 * Thrown when the file cannot be opened or its stream info cannot be read. It is an
	 * IOException, so the constructor rethrows it unwrapped.
	 */
	public static class DecodeException extends IOException {
		public DecodeException(String message) {
			super(message);
		}
	}

	/**
	 * Subtype thrown by checkDrm for protected media, so callers can tell it apart from other open
	 * failures.
	 */
	public static class DrmException extends DecodeException {
		public DrmException(String message) {
			super(message);
		}
	}
}

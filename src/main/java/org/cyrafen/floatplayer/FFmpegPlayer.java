/*
 * Plays one media file by driving a native HwAccelDecoder from three daemon pump threads (demux,
 * video decode and audio decode), an audio output thread and a single-thread render executor, all
 * created in startPlayback and torn down in release. Video frames pass from the packet queue
 * through the FrameScheduler into uploadFrame, which keeps only the newest frame and posts one
 * copy job to the JavaFX thread to fill the bound PixelBuffer. Audio chunks pass through a bounded
 * queue to runAudioOutput, which applies volume, writes them to a SourceDataLine and anchors the
 * shared PlaybackClock that video timing reads. Two counters, seekGeneration and audioGeneration,
 * tag frames and chunks so that work left over from an older seek or track switch is discarded. At
 * start, optional head gates hold audio and rendering until a probe and a few prebuffered frames
 * are ready or 2.5 s pass. Callers construct the player, may bind a pixel buffer and listener,
 * then call a play method, and finish with release.
 */
package org.cyrafen.floatplayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.image.PixelBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.cyrafen.String.HwAccelDecoder;
import org.cyrafen.String.metadata.StreamUtils;
import org.cyrafen.core.DurationCache;
import org.cyrafen.floatplayer.decode.AudioDecodePump;
import org.cyrafen.float_.decode.ByteBufferPool;
import org.cyrafen.float_.decode.DemuxPump;
import org.cyrafen.float_.decode.EndOfStreamTracker;
import org.cyrafen.float_.decode.FrameScheduler;
import org.cyrafen.float_.decode.PacketQueue;
import org.cyrafen.float_.decode.PlaybackClock;
import org.cyrafen.float_.decode.PlaybackSink;
import org.cyrafen.floatplayer.decode.StreamQueue;
import org.cyrafen.float_.decode.VideoDecodePump;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * Besides the public MediaPlayer API, the class implements the sink and host callbacks that the
 * demux, decode and frame-scheduling pumps call on their own threads, which is why most shared
 * fields are volatile or atomic.
 */
public class FFmpegPlayer implements MediaPlayer, PlaybackSink.ReadySink, PlaybackSink.VideoSink, PlaybackSink.AudioSink,
        FrameScheduler.PumpHost {

    /**
     * Loads the decoder's native library through HwAccelDecoder; it is static because it does not
     * depend on any player instance.
     */
    public static void initNative() { HwAccelDecoder.loadNative(); }

    /**
     * Used in log lines and as the key passed to DurationCache.markFailed when an audio-only
     * source fails.
     */
    private final String sourcePath;
    private final HwAccelDecoder decoder;
    /**
     * Source dimensions as reported by the decoder; they are what getVideoWidth/getVideoHeight and
     * listener.onPlaying report, not the possibly downscaled output size.
     */
    private int sourceWidth;
    private int sourceHeight;
    /**
     * Last known output (scaled) size; it is written on pump threads in setDecodePts and read
     * elsewhere, hence volatile.
     */
    private volatile int decodeWidth;
    private volatile int decodeHeight;
    private final int maxOutWidth;
    private final int maxOutHeight;

    /**
     * Compared on the absolute timestamp scale: relative limits in seek and getPositionUs subtract
     * startOffsetUs from it. A value of 0 or less means the duration is unknown.
     */
    private long durationUs;
    /**
     * A value of 0 or less means unknown; getMaxDelay, computeReadAheadUs and seek then fall back
     * to fixed defaults.
     */
    private double frameRate;
    /**
     * May change after the first decoded frame, when setDecodePts rereads it from the decoder.
     */
    private volatile int rotation;

    private boolean hasVideo;
    private boolean hasAudio;
    /**
     * Sample rate and channel count change when writeSamples switches the audio track, so the
     * output thread reads them fresh for every chunk.
     */
    private volatile int audioSampleRate;
    private volatile int channelCount;

    private String videoCodecName;
    private String audioCodecName;

    /**
     * Render target; renderPendingFrame compares it by identity with the buffer captured at upload
     * time, so replacing it drops frames meant for the old buffer.
     */
    private volatile PixelBuffer<ByteBuffer> pixelBuffer;

    /**
     * Picks the output size tier from a display demand; it is built from the larger of the two
     * screen caps.
     */
    private final ResolutionLadder ladder;
    /**
     * The last tier sent to the decoder, -1 before any pick; setPhysicalSize forwards a tier only
     * when it differs from this.
     */
    private int requestedTier = -1;
    private ExecutorService renderExecutor;
    private FrameScheduler frameScheduler;
    /**
     * Keeps the warning about a shut-down render executor to one line per start; startPlayback
     * clears it.
     */
    private final AtomicBoolean renderWarned = new AtomicBoolean();

    /**
     * Presentation time of the last shown frame, or the last audio anchor when there is no video;
     * it serves as the position while paused and as the floor for currentAudioClockUs.
     */
    private volatile long lastPtsUs;
    /**
     * Long.MIN_VALUE means no seek target; while set for the current generation, getPositionUs
     * reports it instead of the clock so the UI does not jump back before the seek lands.
     */
    private volatile long seekTargetUs = Long.MIN_VALUE;
    /**
     * Generation of the seek that set seekTargetUs; the first frame or audio anchor of that
     * generation clears the target.
     */
    private volatile int pendingSeekGen = Integer.MIN_VALUE;

    /**
     * Lets setDecodePts run its one-time size and rotation sync on the first frame after a pixel
     * buffer is bound.
     */
    private volatile boolean firstFrameSeen;
    /**
     * Only used to log the read-ahead budget when the computed frame count changes.
     */
    private long lastReadAheadFrames = Long.MIN_VALUE;

    /**
     * Shared audio-anchored clock; startPlayback replaces it, and every read or write passes the
     * current audioGeneration.
     */
    private PlaybackClock clock;

    /**
     * Set when pause turns on; pause uses it on resume to tell the clock how long playback stood
     * still.
     */
    private volatile long pauseStartNs;

    /**
     * Null when there is no audio, the format is unsupported or the line failed to open; the
     * output thread then drops chunks instead of writing.
     */
    private SourceDataLine audioLine;
    private final AtomicBoolean paused = new AtomicBoolean();
    private final AtomicBoolean released = new AtomicBoolean();
    private final AtomicBoolean muted = new AtomicBoolean();
    private final AtomicInteger volume = new AtomicInteger(100);

    /**
     * Runs runAudioOutput; release stops it by offering the SENTINEL and interrupting it.
     */
    private Thread audioOutThread;

    /**
     * Absolute target of the latest seek, -1 before any; the output thread uses it to reject
     * implausible first chunks as clock anchors.
     */
    private volatile long seekPtsUs = -1;

    private static final int BUFFER_POOL_SIZE = 4;

    /**
     * Pool of frame buffers shared by the video pump, the pending frame and the packet queue;
     * every buffer taken must be released back, which release() checks through getOutstanding.
     */
    private ByteBufferPool bufferPool;
    /**
     * Decoded video frames waiting to be shown; its size is what the head gates count against
     * PREBUFFER_FRAMES.
     */
    private PacketQueue packetQueue;
    /**
     * Demuxed packets per stream, filled by DemuxPump and read by the decode pumps; release closes
     * them to unblock those threads.
     */
    private StreamQueue videoStream;
    private StreamQueue audioStream;
    private StreamQueue subtitleStream;
    private DemuxPump demuxPump;
    private VideoDecodePump videoDecodePump;
    private AudioDecodePump audioDecodePump;
    private Thread demuxThread;
    private Thread videoDecodeThread;
    private Thread audioDecodeThread;
    /**
     * Collects drain and error signals from the pumps and reports finish or error to the listener
     * on the JavaFX thread.
     */
    private EndOfStreamTracker eosTracker;
    /**
     * Holds at most one frame waiting for the JavaFX thread; a newer upload replaces it, so
     * rendering never falls behind by more than one frame.
     */
    private final AtomicReference<PendingFrame> pendingFrame = new AtomicReference<>();
    /**
     * True while a renderPendingFrame job is queued on the JavaFX thread, so a burst of uploads
     * posts only one job.
     */
    private final AtomicBoolean renderPosted = new AtomicBoolean();

    /**
     * Pairs a frame buffer with its seek generation and the pixel buffer that was bound when it
     * was uploaded, so stale frames can be recognised at render time.
     */
    private record PendingFrame(ByteBuffer buffer, int generation,
                                PixelBuffer<ByteBuffer> pixelBuffer) {
    }

    private PlayerListener listener;

    /**
     * Render statistics, each read and zeroed together by getCounters.
     */
    private final AtomicLong renderNanos = new AtomicLong();
    private final AtomicLong renderCount = new AtomicLong();
    private final AtomicLong renderDropped = new AtomicLong();
    /**
     * Generation of the last frame actually copied into the pixel buffer; waitForPlaybackStart
     * waits for it to match the current seek generation before sound starts.
     */
    private volatile int lastRenderedGen = Integer.MIN_VALUE;

    /**
     * Generation whose audio has already passed the start handshake, so later chunks of the same
     * generation skip it.
     */
    private volatile int startedGen = Integer.MIN_VALUE;

    /**
     * Handshake wait before the first seek (generation 0); HEAD_WAIT_MS applies after seeks.
     */
    private static final long HEAD_WAIT_SHORT_MS = 1200L;

    private static final long HEAD_WAIT_MS = 2500L;

    /**
     * Bounds the decoded audio waiting for output, so the audio pump blocks or waits rather than
     * decoding far ahead.
     */
    private static final int AUDIO_QUEUE_CAPACITY = 512;

    /**
     * Decoded audio chunks tagged with their audio generation; the SENTINEL chunk tells the output
     * thread to exit.
     */
    private BlockingQueue<AudioDecodePump.Chunk> audioQueue;

    /**
     * Set by writeSamples and consumed by the output thread, so the line is reopened on the same
     * thread that writes to it.
     */
    private volatile boolean audioLineReopenPending;

    /**
     * True when nothing is queued and the line's buffer has played out; drainAudio waits on it,
     * and seekTo clears it.
     */
    private volatile boolean audioIdle = true;

    /**
     * Stream start time from the decoder; every position given to or taken from the listener is
     * relative to it.
     */
    private long startOffsetUs;

    private long startTimeMs;

    /**
     * Counted in onFramePresented; if it is still zero when video reaches its end, notifyEosDone
     * reports the file as corrupt.
     */
    private volatile int decodedVideoFrames;

    /**
     * Index of the selected audio track; writeSamples updates it on the pump thread, and
     * selectAudioTrack compares it with the requested index after waiting.
     */
    private volatile int audioTrackIndex = -1;

    private int audioTrackCount;

    /**
     * Track names fetched once at start; the getters hand out copies of them.
     */
    private List<String> audioTrackNames;

    private List<String> cachedSubtitleNames;

    private int subtitleTrackCount;

    /**
     * Selected subtitle track, -1 for none; autoEnableSubtitle only acts while it is negative.
     */
    private volatile int subtitleTrackIndex = -1;

    /**
     * Set by writeSamples so that, on the next generation change, the output thread closes the
     * switch gate (audioSwitched becomes false) instead of leaving it open as after a plain seek.
     */
    private volatile boolean audioPrebuffered;

    /**
     * Switch gate read through isAudioReady: false after a track switch until onAudioPrebuffered
     * sees enough queued chunks or releaseAudioGate opens it.
     */
    private volatile boolean audioSwitched;

    /**
     * Inverted system property: the head probe is off unless cyrafen.headprobe.enable is true.
     */
    private static final boolean HEAD_PROBE_DISABLED = !Boolean.getBoolean("cyrafen.headprobe.enable");

    /**
     * Number of decoded frames that must be queued before either head gate opens; it is also
     * handed to the FrameScheduler.
     */
    private static final int PREBUFFER_FRAMES = 4;

    /**
     * After this long from headStartMs, both head gates open even if the probe or prebuffer is not
     * done.
     */
    private static final long HEAD_TIMEOUT_MS = 2500L;

    /**
     * Audio-side head gate checked by shouldWaitForHead; headPlaybackOpen is the render-side gate
     * checked by isBuffering.
     */
    private volatile boolean headGateOpen = true;

    private volatile boolean headPlaybackOpen = true;

    /**
     * Only set when the gates are armed; the gate checks test the open flags first, so its zero
     * value before arming is never used for a timeout.
     */
    private long headStartMs;

    /**
     * Last frame serial whose first presented frame was logged, so onFramePresented acts once per
     * generation.
     */
    private volatile int seekDoneGen = Integer.MIN_VALUE;

    /**
     * True from seekTo until the first frame (or, for audio-only, the first audio pts) of the seek
     * generation arrives; it drives listener.onSeekDone.
     */
    private volatile boolean seekPending;

    /**
     * Incremented by each seek; video frames carry it, and rendering and time updates ignore
     * frames of any other value.
     */
    private volatile int seekGeneration;

    /**
     * Level probe state is static and written without locks from the output threads;
     * getAudioLevelStats reads it.
     */
    private static volatile boolean rmsProbeEnabled;
    private static long rmsSamples;
    private static long nonZeroSamples;
    private static int peakAbs;
    private static double squareSum;

    /**
     * Chunk count that onAudioPrebuffered needs before it opens the switch gate after a track
     * change.
     */
    private static final int PREBUF_QUEUE_THRESHOLD = 10;

    /**
     * How long selectAudioTrack and selectSubtitleTrack wait for the pump to confirm a switch.
     */
    private static final long SWITCH_TIMEOUT_MS = 2000L;

    public FFmpegPlayer(String path) {
        // An audio index of -1 lets the decoder choose; audioTrackIndex is then recorded as 0.
        this(path, -1);
    }

    public FFmpegPlayer(String path, int audioStreamIdx) {
        // Passes 0 for both output caps.
        this(path, audioStreamIdx, 0, 0);
    }

    /**
     * Opens the decoder and copies its stream description into fields; everything later reads
     * these copies rather than asking the decoder again.
     */
    public FFmpegPlayer(String path, int audioStreamIdx, int maxOutW, int maxOutH) {
        this.sourcePath = path;
        this.maxOutWidth = maxOutW;
        this.maxOutHeight = maxOutH;
        this.ladder = new ResolutionLadder(Math.max(maxOutW, maxOutH));
        // Kept outside the try so the catch block can close a decoder that opened but failed while
        // being queried.
        HwAccelDecoder a = null;
        try {
            a = new HwAccelDecoder(path, audioStreamIdx, false, maxOutW, maxOutH);
            this.decoder = a;
            this.sourceWidth = decoder.getSrcWidth();
            this.sourceHeight = decoder.getSrcHeight();
            this.durationUs = decoder.getDurationUs();
            this.frameRate = decoder.getFrameRate();
            this.hasVideo = decoder.hasVideoStream();
            this.hasAudio = decoder.hasAudioStream2();
            this.clock = new PlaybackClock(this.hasAudio);
            this.audioSampleRate = decoder.getAudioSampleRate();
            this.channelCount = decoder.getAudioChannels();
            this.videoCodecName = decoder.getVideoCodecName();
            this.audioCodecName = decoder.getAudioCodecName();
            this.rotation = decoder.getRotation();
            this.audioTrackCount = decoder.getAudioTrackCount();
            this.subtitleTrackCount = decoder.getSubtitleTrackCount();
            // A negative requested index is recorded as track 0.
            this.audioTrackIndex = (audioStreamIdx >= 0) ? audioStreamIdx : 0;
            this.decodeWidth = decoder.getOutputWidth();
            this.decodeHeight = decoder.getOutputHeight();
            this.startOffsetUs = decoder.getStartTimeUs();
            // Local copies freeze the sizes seen at construction for the lazily built log message.
            int outW = this.decodeWidth;
            int outH = this.decodeHeight;
            Log.info(() -> "[FFmpegPlayer][DIAG-INIT] 构造完成: video(源)=" + sourceWidth + "x" + sourceHeight
                    + " decode(输出)=" + outW + "x" + outH
                    + " 屏幕上限=" + maxOutWidth + "x" + maxOutHeight
                    + ((sourceWidth == outW && sourceHeight == outH) ? " (无降采样)"
                            : " ← 降采样"));
            Log.info(() -> "[FFmpegPlayer] 媒体信息: "
                    + (hasVideo ? sourceWidth + "x" + sourceHeight : "无视频") + " "
                    + (hasAudio ? audioSampleRate + "Hz/" + channelCount + "ch" : "无音频")
                    + " duration=" + (durationUs / 1000) + "ms"
                    + " frameRate=" + frameRate
                    + " rotation=" + rotation
                    + " vCodec=" + videoCodecName + " aCodec=" + audioCodecName
                    + " audioTracks=" + audioTrackCount
                    + " subtitleTracks=" + subtitleTrackCount
                    + " hwaccel=" + decoder.isHwAccelActive());
        } catch (Exception e) {
            // Closes the partly set-up decoder before rethrowing, with a message built from the
            // whole cause chain.
            if (a != null) {
                try {
                    a.close();
                } catch (Exception ignored) {
                }
            }
            throw new RuntimeException(VideoPlayerFactory.describeChain(e), e);
        }
    }

    /**
     * Enables the decoder's default subtitle track at start, unless there are no subtitle tracks
     * or one is already chosen.
     */
    private void autoEnableSubtitle() {
        if (subtitleTrackCount <= 0 || subtitleTrackIndex >= 0) {
            return;
        }
        // A negative index means there is no default; the two log branches tell apart "nothing
        // renderable" from "several renderable tracks and no default".
        int defaultTrack = decoder.getSubtitleStreamIndex();
        if (defaultTrack < 0) {
            int renderable = decoder.countSubtitleTracks();
            int tracks = subtitleTrackCount;
            if (renderable <= 0) {
                Log.info(() -> "[FFmpegPlayer] 字幕轨不自动启用（编码不受支持，需等支持后再选）: tracks=" + tracks);
            } else {
                Log.info(() -> "[FFmpegPlayer] 字幕轨不自动启用（多条可渲染轨且无 default 标记，需手动选）: tracks=" + tracks
                        + " renderable=" + renderable);
            }
            return;
        }
        try {
            decoder.selectSubtitleTrack(defaultTrack);
            // The index is recorded only if the decoder confirms an active subtitle after
            // selection; otherwise subtitleTrackIndex stays -1.
            if (decoder.hasActiveSubtitle()) {
                this.subtitleTrackIndex = defaultTrack;
                Log.info(() -> "[FFmpegPlayer] 自动启用字幕轨: track=" + defaultTrack + "/" + subtitleTrackCount);
            } else {
                Log.warn(() -> "[FFmpegPlayer] 字幕轨自动启用失败（渲染路径不可用）: track=" + defaultTrack);
            }
        } catch (Throwable e) {
            CrashHandler.handleFatal(e);
            Log.warn(() -> "[FFmpegPlayer] 字幕轨自动启用异常: " + e.getMessage());
        }
    }

    /**
     * Resets all per-run state, builds queues, gates and threads, and announces playback to the
     * listener; play and play2 call it.
     */
    private void startPlayback() {
        released.set(false);
        paused.set(false);
        audioSwitched = false;
        startTimeMs = System.currentTimeMillis();
        decodedVideoFrames = 0;
        // A fresh clock and zeroed generations mean nothing left from an earlier run can anchor or
        // match the new one.
        clock = new PlaybackClock(hasAudio);
        audioGeneration = 0;
        seekGeneration = 0;
        startedGen = Integer.MIN_VALUE;
        lastRenderedGen = Integer.MIN_VALUE;
        seekDoneGen = Integer.MIN_VALUE;
        pendingSeekGen = Integer.MIN_VALUE;
        seekTargetUs = Long.MIN_VALUE;
        audioPrebuffered = false;
        renderWarned.set(false);
        seekPtsUs = -1;
        audioIdle = true;
        audioLineReopenPending = false;
        firstFrameSeen = false;
        if (hasVideo) {
            // Only video needs the frame pool (6 buffers) and the frame queue (4 entries); with
            // audio only both are null, and later code checks for that.
            bufferPool = new ByteBufferPool(6);
            packetQueue = new PacketQueue(4);
        } else {
            bufferPool = null;
            packetQueue = null;
        }
        pendingFrame.set(null);
        renderPosted.set(false);
        // Finish and error callbacks go through Platform::runLater and read listener when they
        // fire, so a listener set after start is still used.
        eosTracker = new EndOfStreamTracker(hasVideo, hasAudio, Platform::runLater,
                () -> {
                    if (listener != null) {
                        listener.onFinished();
                    }
                },
                (error, message) -> {
                    if (listener != null) {
                        listener.onError(error, message);
                    }
                });
        videoStream = new StreamQueue("video", 0, 0);
        audioStream = new StreamQueue("audio", 0, 0);
        subtitleStream = new StreamQueue("sub", 0, 0);

        boolean headProbeReady = false;
        // The head probe runs only when the system property cyrafen.headprobe.enable is true, and
        // only for video.
        if (hasVideo && !HEAD_PROBE_DISABLED && decoder != null) {
            decoder.startProbe();
            headProbeReady = decoder.isProbing();
        }
        if (headProbeReady) {
            // Hold audio and rendering until the head probe and the prebuffer are done
            headGateOpen = false;
            headPlaybackOpen = false;
            headStartMs = System.currentTimeMillis();
            Log.info(() -> "[FFmpegPlayer][HEAD] 预热门控武装（预热测速+预缓冲，兜底 2500ms）");
        } else {
            headGateOpen = true;
            headPlaybackOpen = true;
        }
        // The line is opened before the output thread starts, so its first iteration already sees
        // it.
        openAudioLine();
        if (hasAudio) {
            audioQueue = new LinkedBlockingQueue<>(AUDIO_QUEUE_CAPACITY);
            audioOutThread = new Thread(this::runAudioOutput, "ffmpeg-audio-out");
            audioOutThread.setDaemon(true);
            audioOutThread.start();
        }
        if (hasVideo) {
            // A single thread means FrameScheduler runs are never concurrent, however many
            // notifyFrameDecoded calls arrive.
            renderExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ffmpeg-render");
                t.setDaemon(true);
                return t;
            });
            frameScheduler = new FrameScheduler(this, packetQueue, bufferPool, PREBUFFER_FRAMES);
        }
        if (decoder != null) {
            audioTrackNames = decoder.getAudioTrackNames();
            cachedSubtitleNames = decoder.getSubtitleTrackNames();
        }
        if (hasVideo) {
            autoEnableSubtitle();
        }
        // Consumers start before DemuxPump, so each queue the demuxer fills already has a reader.
        if (hasAudio) {
            audioDecodePump = new AudioDecodePump(this, audioStream, audioQueue);
            audioDecodeThread = startThread("ffmpeg-audio-dec", audioDecodePump);
        }
        if (hasVideo) {
            videoDecodePump = new VideoDecodePump(this, videoStream, subtitleStream, packetQueue, bufferPool);
            videoDecodeThread = startThread("ffmpeg-video-dec", videoDecodePump);
        }
        demuxPump = new DemuxPump(this, videoStream, audioStream, subtitleStream);
        demuxThread = startThread("ffmpeg-demux", demuxPump);
        // Logs whether the bound pixel buffer matches the decode size; -1 means no buffer is
        // bound.
        int pbW = (pixelBuffer != null) ? (int) pixelBuffer.getWidth() : -1;
        int pbH = (pixelBuffer != null) ? (int) pixelBuffer.getHeight() : -1;
        int outW = decodeWidth;
        int outH = decodeHeight;
        Log.info(() -> "[FFmpegPlayer][DIAG-START] 播放启动(三泵): decode=" + outW + "x" + outH
                + " pixelBuf=" + pbW + "x" + pbH + (pbW == outW && pbH == outH ? "" : " ← pixelBuf≠decode!")
                + " hasVideo=" + hasVideo
                + " hasAudio=" + hasAudio);
        // Runs on the caller's thread; the duration is given in ms, or -1 when unknown.
        if (listener != null) {
            long dur = durationUs > 0 ? durationUs / 1000 : -1;
            listener.onPlaying(sourceWidth, sourceHeight, dur);
        }
    }

    /**
     * Daemon threads do not keep the JVM alive if release is never called.
     */
    private static Thread startThread(String name, Runnable pump) {
        Thread t = new Thread(pump, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Polled every 10 ms by the audio output thread before each chunk. While the probe runs it
     * waits; afterwards it opens the audio gate once at least 4 frames are queued and the pixel
     * buffer matches the output size. Example: probe done at 1.3 s with 4 frames queued at
     * 1280x720 in a 1280x720 buffer opens the gate; with a mismatched buffer it waits until 2500
     * ms, when signalEos opens both gates.
     */
    private boolean shouldWaitForHead() {
        if (headGateOpen) {
            return false;
        }
        if (released.get()) {
            return false;
        }
        if (isHeadTimedOut()) {
            signalEos("超时兜底");
            return false;
        }

        if (decoder != null && decoder.isProbing()) {
            return true;
        }
        int qSize = (packetQueue != null) ? packetQueue.size() : 0;
        if (qSize >= PREBUFFER_FRAMES && isRenderSizeMatched()) {
            headGateOpen = true;
            Log.info(() -> "[FFmpegPlayer][HEAD] 音频放行: 预缓冲 " + qSize + " 帧达标, 耗时=" + (System.currentTimeMillis() - headStartMs) + "ms");
            return false;
        }
        return true;
    }

    /**
     * Render-side head gate. It also requires audioHeadReady, so rendering is released only after
     * audio has started the clock and at least 4 frames are queued at the right size, or after the
     * shared timeout.
     */
    @Override
    public boolean isBuffering() {
        if (headPlaybackOpen) {
            return false;
        }
        if (released.get()) {
            return false;
        }
        if (isHeadTimedOut()) {
            signalEos("超时兜底");
            return false;
        }
        if (!audioHeadReady()) {
            return true;
        }
        int qSize = (packetQueue != null) ? packetQueue.size() : 0;
        if (qSize >= PREBUFFER_FRAMES && isRenderSizeMatched()) {
            headPlaybackOpen = true;
            Log.info(() -> "[FFmpegPlayer][HEAD] 渲染放行: 时钟已启动+预缓冲 " + qSize + " 帧, 耗时=" + (System.currentTimeMillis() - headStartMs) + "ms");
            return false;
        }
        return true;
    }

    /**
     * Opens both head gates at once; it does nothing when both are already open, so repeated calls
     * log once.
     */
    @Override
    public void signalEos(String why) {
        if (headGateOpen && headPlaybackOpen) {
            return;
        }
        long elapsed = System.currentTimeMillis() - headStartMs;
        headGateOpen = true;
        headPlaybackOpen = true;

        Log.warn(() -> "[FFmpegPlayer][HEAD] 预热门控提前放行: " + why + "（已用 " + elapsed + "ms）——本轮不做预热定档，交给运行期自适应");
    }

    /**
     * Measured from headStartMs, so it only means something while a gate is armed.
     */
    private boolean isHeadTimedOut() {
        return System.currentTimeMillis() - headStartMs >= HEAD_TIMEOUT_MS;
    }

    /**
     * With no audio or no line there is no clock to wait for; otherwise the clock counts as
     * started once it reads non-negative.
     */
    private boolean audioHeadReady() {
        if (!hasAudio || audioLine == null) {
            return true;
        }
        return clock.getClockUs() >= 0L;
    }

    // Holds the audio output until the current generation's first frame is on screen, or until a timeout passes
    private boolean waitForPlaybackStart() {
        // Without both streams and a working line, there is no frame to wait for or no sound to
        // hold back.
        if (!hasVideo || !hasAudio || audioLine == null) {
            return true;
        }
        int tickedGen = Integer.MIN_VALUE;
        long deadline = 0L;
        while (!released.get()) {
            int gen = seekGeneration;
            // Generation 0 (first start) waits 1200 ms, later generations 2500 ms.
            long handshakeMs = (gen == 0) ? HEAD_WAIT_SHORT_MS : HEAD_WAIT_MS;
            // A new generation from a seek restarts the deadline for that generation.
            if (gen != tickedGen || deadline == 0L) {
                tickedGen = gen;
                deadline = System.currentTimeMillis() + handshakeMs;
            }
            // Pausing keeps pushing the deadline forward, so time spent paused does not use up the
            // handshake wait.
            if (paused.get()) {
                deadline = System.currentTimeMillis() + handshakeMs;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                continue;
            }
            if (gen == startedGen) {
                return true;
            }
            // renderPendingFrame sets lastRenderedGen only after a successful copy, so this means
            // a frame of this generation is actually on screen.
            if (lastRenderedGen == gen) {
                startedGen = gen;
                Log.info(() -> "[FFmpegPlayer][DIAG-AUDIO] 起播握手：本代首帧已上屏，开声卡 gen=" + gen);
                return true;
            }
            // On timeout the generation is marked started anyway, so audio never waits on video
            // for longer than the handshake window.
            if (System.currentTimeMillis() >= deadline) {
                startedGen = gen;
                Log.warn(() -> "[FFmpegPlayer][DIAG-AUDIO] 起播握手超时 " + handshakeMs + "ms，先开声卡 gen=" + gen);
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Reached only on release; the caller then ends the output thread.
        return false;
    }

    /**
     * No pixel buffer or decoder counts as a mismatch; an output size not yet known (0 or less)
     * counts as a match.
     */
    private boolean isRenderSizeMatched() {
        PixelBuffer<ByteBuffer> pb = pixelBuffer;
        HwAccelDecoder d = decoder;
        if (pb == null || d == null) {
            return false;
        }
        int ow = d.getOutputWidth();
        int oh = d.getOutputHeight();
        if (ow <= 0 || oh <= 0) {
            return true;
        }
        return pb.getWidth() == ow && pb.getHeight() == oh;
    }

    @Override
    public void notifyFrameDecoded() {

        // After release, or with no render executor (audio only), decoded-frame notifications are
        // dropped; the warning fires only when the executor was shut down while the player is
        // still live.
        if (renderExecutor == null || renderExecutor.isShutdown() || released.get()) {

            if (!released.get() && renderExecutor != null && renderExecutor.isShutdown()
                    && renderWarned.compareAndSet(false, true)) {
                Log.warn(() -> "[FFmpegPlayer][DIAG-RENDER] 渲染执行器已关闭但视频泵仍在送帧：本任务被丢弃"
                        + "（EOS 驻留语义要求执行器保持可接活，见 videoDrained 注释）");
            }
            return;
        }
        renderExecutor.submit(frameScheduler);
    }

    @Override
    public int getSyncState() {
        // Returns the selected subtitle track index, -1 for none.
        return subtitleTrackIndex;
    }

    @Override
    public void setStatus(String text) {
        // The listener is read once, so a later setListener cannot change the target of an update
        // already posted.
        PlayerListener l = listener;
        if (l == null) {
            return;
        }
        Platform.runLater(() -> l.onSubtitleChanged(text));
    }

    /**
     * Called with a buffer taken from bufferPool. The older pending frame's buffer goes back to
     * the pool unless it is the same buffer, and a render job is posted only if none is queued;
     * this keeps at most one frame and one job in flight.
     */
    @Override
    public void uploadFrame(ByteBuffer frameBuf, int gen) {
        // The pixel buffer bound now is captured, so a frame uploaded before a rebind is dropped
        // rather than copied into a buffer of another size.
        PendingFrame incoming = new PendingFrame(frameBuf, gen, pixelBuffer);
        PendingFrame old = pendingFrame.getAndSet(incoming);
        if (old != null && old.buffer() != incoming.buffer()) {

            bufferPool.release(old.buffer());
        }
        if (renderPosted.compareAndSet(false, true)) {
            Platform.runLater(this::renderPendingFrame);
        }
    }

    @Override
    public void presentFrame(int gen, long ptsUs) {
        lastPtsUs = ptsUs;
        // The first shown frame of the pending seek ends the period in which getPositionUs reports
        // the seek target.
        if (gen == pendingSeekGen) {
            seekTargetUs = Long.MIN_VALUE;
        }
        PlayerListener l = listener;
        if (l != null && ptsUs > 0) {
            // The time is worked out on the calling thread as the clock or last frame pts minus
            // startOffsetUs, floored at 0; the JavaFX job drops it if a newer seek happened
            // meanwhile. Frames with pts 0 or less send no update.
            long relativeUs = Math.max(0L, currentAudioClockUs() - startOffsetUs);
            Platform.runLater(() -> {

                if (gen != seekGeneration) {
                    return;
                }
                l.onTimeChanged(relativeUs);
            });
        }
    }

    /**
     * While paused, returns the last presented pts. Otherwise returns the larger of the clock (for
     * the current audio generation) and that pts, so the position never goes back behind the frame
     * on screen. Example: clock 10.02 s, last frame 10.04 s gives 10.04 s.
     */
    private long currentAudioClockUs() {
        long lastPts = lastPtsUs;
        if (paused.get()) {

            return lastPts;
        }
        long clock = this.clock.peekClockUs(audioGeneration);
        return clock > lastPts ? clock : lastPts;
    }

    @Override
    public long getMaxDelay() {

        // Two frame periods: at 25 fps, 2,000,000 / 25 = 80,000 µs, the same as the fallback used
        // when the rate is unknown.
        return (frameRate > 0) ? (long) (2_000_000.0 / frameRate) : 80_000L;
    }

    @Override
    public long[] getCounters() {
        // Read-and-reset in the order total render nanoseconds, render count, dropped count, so
        // each call covers only the interval since the last one.
        return new long[]{
                renderNanos.getAndSet(0), renderCount.getAndSet(0), renderDropped.getAndSet(0)
        };
    }

    @Override
    public long getMasterClock(long ptsUsForAnchor) {
        // Lets the clock use this pts as its anchor when it has none for the current audio
        // generation.
        return clock.ensureClockUs(ptsUsForAnchor, audioGeneration);
    }

    /**
     * Runs on the JavaFX thread. It clears renderPosted first, so an upload arriving during the
     * copy posts a new job instead of being lost.
     */
    private void renderPendingFrame() {
        renderPosted.set(false);
        PendingFrame fr = pendingFrame.getAndSet(null);
        if (fr == null) {
            return;
        }
        ByteBuffer data = fr.buffer();
        try {
            PixelBuffer<ByteBuffer> target = fr.pixelBuffer();
            // Drops the frame after release, after a pixel buffer rebind, or when a seek has moved
            // past its generation; the finally block still returns its buffer.
            if (released.get() || pixelBuffer != target || fr.generation() != seekGeneration) {

                return;
            }
            long t0 = System.nanoTime();

            final boolean[] copied = {false};
            target.updateBuffer(p -> {
                ByteBuffer direct = p.getBuffer();
                // Copies only when the sizes agree exactly; a frame of another size (for example
                // during a tier change) is counted in renderDropped and not drawn.
                if (direct.capacity() == data.remaining()) {
                    direct.clear();

                    // The whole frame is copied from position 0, and the target is rewound so the
                    // pixel buffer reads it from the start.
                    data.position(0);
                    direct.put(data);
                    direct.rewind();
                    copied[0] = true;
                } else {

                    renderDropped.incrementAndGet();
                }
                return null;
            });
            renderNanos.addAndGet(System.nanoTime() - t0);
            // Counts every attempt that reached the pixel buffer, including size-mismatch drops.
            renderCount.incrementAndGet();
            if (copied[0]) {

                // Only a real copy advances lastRenderedGen, which is what releases the audio
                // start handshake.
                lastRenderedGen = fr.generation();
            }
        } catch (Throwable t) {
            CrashHandler.handleFatal(t);
            Log.warn(() -> "[FFmpegPlayer] 渲染帧失败: " + t.getMessage());
        } finally {
            // Every frame taken from pendingFrame goes back to the pool here, whether rendered,
            // dropped or failed.
            if (bufferPool != null) {
                bufferPool.release(data);
            }
        }
    }

    /**
     * Each pass handles in turn a pending line reopen, a generation change, pause, the head gate,
     * the start handshake and a test stall; it then polls one chunk, applies volume, writes it and
     * anchors the clock from it.
     */
    private void runAudioOutput() {
        Log.info(() -> "[FFmpegPlayer][DIAG-AUDIO] 音频输出线程启动");
        long threadStart = System.currentTimeMillis();
        long lastDiagTime = 0L;
        long firstChunkTime = 0L;
        int totalChunksWritten = 0;
        int firstChunksVerbose = 0;
        int verboseLimit = 3;
        int firstChunkGen = Integer.MIN_VALUE;
        long firstGuardStartMs = 0L;
        int guardDropped = 0;
        // For up to 3 s after the first chunk of a seek that lands more than 5 s from the target,
        // such chunks are still written but do not anchor the clock.
        long CLOCK_GUARD_WINDOW_MS = 3_000L;
        // The audio generation this thread is currently playing; chunks tagged with any other
        // value are skipped.
        int now = audioGeneration;
        String exitReason = "loop-end";
        while (!released.get()) {
            try {

                if (audioLineReopenPending) {
                    reopenAudioLine();
                }
                int gen = audioGeneration;
                // On a new generation, queued chunks of other generations are purged (the SENTINEL
                // is kept), the line is flushed so old sound stops at once, and the clock is reset
                // before new chunks anchor it.
                if (gen != now) {
                    now = gen;

                    if (audioQueue != null) {
                        audioQueue.removeIf(
                                it -> it != null && it != AudioDecodePump.SENTINEL && it.gen() != gen);
                    }
                    if (audioLine != null) {
                        try {
                            audioLine.flush();
                        } catch (Throwable ignored) {
                        }
                    }
                    clock.reset();
                    // After a track switch (writeSamples set audioPrebuffered) this closes the
                    // switch gate; after a plain seek it leaves it open.
                    audioSwitched = !audioPrebuffered;
                    audioPrebuffered = false;
                    threadStart = System.currentTimeMillis();
                    firstChunkTime = 0L;
                    lastDiagTime = 0L;
                    totalChunksWritten = 0;
                    firstChunksVerbose = 0;
                }

                // The line is stopped during pause. On resume the clock is shifted by the paused
                // span, so it does not jump ahead by the time spent paused.
                if (paused.get() && !released.get()) {
                    if (audioLine != null) {
                        try {
                            audioLine.stop();
                        } catch (Throwable ignored) {
                        }
                    }
                    long pauseStart = System.nanoTime();
                    while (paused.get() && !released.get()) {
                        Thread.sleep(20);
                    }
                    if (!released.get()) {
                        if (audioLine != null) {
                            audioLine.start();
                        }
                        clock.shiftForPause(System.nanoTime() - pauseStart);
                    }
                }
                if (released.get()) {
                    break;
                }

                while (shouldWaitForHead()) {
                    if (released.get()) {
                        break;
                    }
                    Thread.sleep(10);
                }
                if (released.get()) {
                    break;
                }

                if (!waitForPlaybackStart()) {
                    break;
                }

                // A test hook: while the system property cyrafen.probe.stallAudioOut is true,
                // nothing is written.
                while (Boolean.getBoolean("cyrafen.probe.stallAudioOut") && !released.get()) {
                    Thread.sleep(20);
                }
                if (released.get()) {
                    break;
                }
                // The 100 ms timeout makes the loop recheck release, generation and pause at least
                // ten times a second while no audio arrives.
                AudioDecodePump.Chunk item = audioQueue.poll(100, TimeUnit.MILLISECONDS);
                if (item == null) {

                    if (audioLine != null && audioLine.isOpen()) {
                        // available() at least equal to the buffer size means the line has played
                        // everything written, which drainAudio needs to see before finishing.
                        audioIdle = audioQueue.isEmpty() && audioLine.available() >= audioLine.getBufferSize();
                    }
                    continue;
                }

                // Offered by release; the thread exits without writing anything further.
                if (item == AudioDecodePump.SENTINEL) {
                    Log.info(() -> "[FFmpegPlayer][DIAG-AUDIO] 收到停止信号，线程退出");
                    break;
                }

                // Without an open line the chunk is dropped, and playback timing then comes from
                // video alone.
                if (audioLine == null || !audioLine.isOpen()) {
                    continue;
                }
                int chunkGen = item.gen();
                if (chunkGen != now) {

                    continue;
                }

                // The first three chunks of each generation are logged with up to eight 16-bit
                // little-endian samples each.
                if (firstChunksVerbose < verboseLimit) {

                    final int idx = firstChunksVerbose;
                    final int len = item.data().length;
                    final long ts = item.pts();
                    final short[] head = new short[Math.min(8, len / 2)];
                    for (int si = 0; si < head.length; si++) {
                        head[si] = (short) ((item.data()[si * 2] & 0xFF) | ((item.data()[si * 2 + 1] & 0xFF) << 8));
                    }
                    Log.info(() -> "[FFmpegPlayer][DIAG-AUDIO-WRITE] chunk#" + idx
                            + " len=" + len + "B ts=" + ts + "us gen=" + chunkGen
                            + " firstSamples=" + formatSamples(head));
                    firstChunksVerbose++;
                }

                byte[] toWrite = item.data();
                int v = volume.get();
                // Silence of the same length is written instead of skipping the chunk, so the line
                // keeps playing in real time and the clock keeps being anchored.
                if (muted.get() || v == 0) {

                    toWrite = new byte[item.data().length];
                } else if (v != 100) {
                    toWrite = new byte[item.data().length];
                    float gain = v / 100.0f;
                    int samples = item.data().length / 2;
                    for (int si = 0; si < samples; si++) {
                        short sample = (short) ((item.data()[si * 2] & 0xFF)
                                | ((item.data()[si * 2 + 1] & 0xFF) << 8));
                        short scaled = softClip(sample * gain / 32768.0f);
                        toWrite[si * 2] = (byte) (scaled & 0xFF);
                        toWrite[si * 2 + 1] = (byte) ((scaled >> 8) & 0xFF);
                    }
                }
                // Measured after volume, so the probe reflects what is written to the device.
                accumulateAudioLevel(toWrite);
                audioLine.write(toWrite, 0, toWrite.length);
                audioIdle = false;

                // Only chunks with a positive pts from the generation still current after the
                // write can move the clock.
                if (item.pts() > 0 && audioGeneration == now) {
                    long target = seekPtsUs;
                    // After a seek, the first chunk must land near the target before it may drive the clock
                    if (firstChunkGen != now && target >= 0) {
                        // A chunk within 5 s of the seek target is plausible and ends any guard
                        // window in progress.
                        boolean firstPlausible = Math.abs(item.pts() - target) <= 5_000_000L;
                        if (!firstPlausible) {

                            if (firstGuardStartMs == 0L) {
                                firstGuardStartMs = System.currentTimeMillis();
                            }
                            // Once the window runs out, the implausible chunk is accepted as the
                            // anchor so the clock cannot stay stalled.
                            if (System.currentTimeMillis() - firstGuardStartMs < CLOCK_GUARD_WINDOW_MS) {
                                guardDropped++;
                                if (guardDropped <= 3) {
                                    final long ts = item.pts();
                                    Log.warn(() -> "[FFmpegPlayer][CLOCK-GUARD] 拒绝 seek 后首块时钟: ts=" + (ts / 1000)
                                            + "ms 目标=" + (target / 1000) + "ms（差 " + ((ts - target) / 1000) + "ms）");
                                }
                                totalChunksWritten++;
                                continue;
                            }

                            firstChunkGen = now;
                        } else {

                            firstGuardStartMs = 0L;
                        }
                    }

                    if (firstChunkGen != now) {
                        firstChunkGen = now;
                    }
                    // Chunk length in µs for 16-bit samples: bytes * 1,000,000 / 2 / rate /
                    // channels. Example: 4096 bytes at 48 kHz stereo gives 4096 * 500,000 / 48,000
                    // / 2 = 21,333 µs.
                    long chunkUs = (long) item.data().length * 500_000L
                            / audioSampleRate / channelCount;
                    long audioEndPts = item.pts() + chunkUs;
                    long deviceLatencyUs = 0L;
                    if (audioLine != null && audioLine.isOpen()) {
                        // The bytes still queued in the device are converted to play time.
                        // Example: 9600 bytes at 48 kHz stereo gives 9600 * 1,000,000 / 48,000 / 2
                        // / 2 = 50,000 µs.
                        int queuedBytes = audioLine.getBufferSize() - audioLine.available();
                        if (queuedBytes > 0 && audioSampleRate > 0 && channelCount > 0) {
                            deviceLatencyUs = (long) queuedBytes * 1_000_000L
                                    / audioSampleRate / channelCount / 2L;
                        }
                    }

                    // The end of the chunk minus what the device still holds is the pts being
                    // heard now; it is floored at 0.
                    long anchorPts = audioEndPts - deviceLatencyUs;
                    if (anchorPts < 0) {
                        anchorPts = 0L;
                    }
                    clock.setAnchor(anchorPts, System.nanoTime() / 1_000L, now);

                    // With no video, this thread drives position updates itself and calls the
                    // listener directly from the audio thread, not via runLater.
                    if (!hasVideo) {
                        if (now == pendingSeekGen) {
                            seekTargetUs = Long.MIN_VALUE;
                        }
                        lastPtsUs = anchorPts;
                        PlayerListener l = listener;
                        if (l != null) {
                            l.onTimeChanged(Math.max(0L, anchorPts - startOffsetUs));
                        }
                    }
                }
                totalChunksWritten++;
                long nowTs = System.currentTimeMillis();
                // The first chunk of each generation logs how long it took since the thread start
                // or the last generation change.
                if (firstChunkTime == 0L) {
                    firstChunkTime = nowTs;
                    final long latency = firstChunkTime - threadStart;
                    final int qSize = audioQueue.size();
                    Log.info(() -> "[FFmpegPlayer][DIAG-AUDIO] 首块写入声卡 | latencyFromStart=" + latency
                            + "ms | queueDepth=" + qSize);
                }

                // A status snapshot is logged at most every 3 s.
                if (nowTs - lastDiagTime >= 3000) {
                    lastDiagTime = nowTs;
                    final long wall = (nowTs - threadStart) / 1000;
                    final int written = totalChunksWritten;
                    final long clockUs = clock.getClockUs() / 1000;
                    final int qSize = audioQueue.size();
                    Log.info(() -> "[FFmpegPlayer][DIAG-AUDIO] 音频线程快照 | wall=" + wall
                            + "s | chunksWritten=" + written
                            + " | audioClockUs=" + clockUs
                            + "ms | queueDepth=" + qSize
                            + " | lineBufUsed=" + (audioLine != null ? audioLine.getBufferSize() - audioLine.available() : -1));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                exitReason = "interrupted";
                break;
            } catch (Exception e) {
                if (!released.get()) {
                    Log.warn(() -> "[FFmpegPlayer] 音频线程写入失败: " + e.getMessage());
                }
            }
        }
        final int totalWritten = totalChunksWritten;
        final long wallSec = (System.currentTimeMillis() - threadStart) / 1000;
        final String reason = exitReason;
        Log.info(() -> "[FFmpegPlayer][DIAG-AUDIO] 音频输出线程退出 | totalChunks=" + totalWritten
                + " | wall=" + wallSec + "s | why=" + reason);
    }

    // Linear up to the 0.7 knee, tanh-compressed above it, so amplified samples do not clip hard
    private static short softClip(float x) {
        final float knee = 0.7f;
        float ax = x < 0 ? -x : x;
        float y;
        if (ax <= knee) {
            y = x;
        } else {
            float sign = x < 0 ? -1f : 1f;
            y = sign * (knee + (1f - knee) * (float) Math.tanh((ax - knee) / (1f - knee)));
        }
        // Maps back to the 16-bit range and clamps to [-32768, 32767].
        int s = (int) (y * 32767.0f);
        if (s > 32767) {
            s = 32767;
        } else if (s < -32768) {
            s = -32768;
        }
        return (short) s;
    }

    public static void resetAudioProbe() {
        // The probe state is static, so it is shared by every player. Collection runs only while
        // the system property cyrafen.probe.audioRms was true at the last reset.
        rmsProbeEnabled = Boolean.getBoolean("cyrafen.probe.audioRms");
        rmsSamples = 0;
        nonZeroSamples = 0;
        peakAbs = 0;
        squareSum = 0.0;
    }

    /**
     * Returns {RMS in dBFS, peak absolute sample, percent of zero samples, sample count}. Dividing
     * by at least 1 avoids division by zero, and an RMS near zero is reported as -120. Example:
     * RMS 3277 gives 20 * log10(0.1) = -20 dBFS.
     */
    public static long[] getAudioLevelStats() {
        long n = Math.max(1L, rmsSamples);
        double rms = Math.sqrt(squareSum / (double) n);
        long rmsDbfs = (rms <= 1e-9) ? -120L : Math.round(20.0 * Math.log10(rms / 32768.0));
        long silenceRatio = (rmsSamples == 0L) ? 100L : (long) (100.0 * (rmsSamples - nonZeroSamples) / rmsSamples);
        return new long[]{rmsDbfs, peakAbs, silenceRatio, rmsSamples};
    }

    /**
     * Reads 16-bit little-endian samples; it does nothing unless the last resetAudioProbe enabled
     * collection.
     */
    private static void accumulateAudioLevel(byte[] d) {
        if (!rmsProbeEnabled || d == null) {
            return;
        }
        int frames = d.length / 2;
        for (int ri = 0; ri < frames; ri++) {
            short s = (short) ((d[ri * 2] & 0xFF) | ((d[ri * 2 + 1] & 0xFF) << 8));
            if (s != 0) {
                nonZeroSamples++;
            }
            int a = s < 0 ? -(int) s : (int) s;
            if (a > peakAbs) {
                peakAbs = a;
            }
            squareSum += (double) s * s;
            rmsSamples++;
        }
    }

    /**
     * Frame budget: the smaller of a 384 MiB byte budget and a time budget, never below 30 frames,
     * then capped by a 1 GiB ceiling (never below 4). Example: 1920x1080 output is 8,294,400 bytes
     * per frame; software decoding at 30 fps gives time 180, bytes 48, ceiling 129, so 48 frames =
     * 1,600,000 µs.
     */
    private long computeReadAheadUs() {
        final long MIN_FRAMES = 30L;
        final long BYTE_BUDGET = 384L * 1024 * 1024;
        final long BYTE_CEIL = 1024L * 1024 * 1024;
        double fps = frameRate > 0 ? frameRate : 30.0;
        int ow = decoder.getOutputWidth();
        int oh = decoder.getOutputHeight();
        // An output size not yet known gives 1 byte per frame, so the byte limits do not divide by
        // zero.
        long frameBytes = Math.max(1L, (long) ow * oh * 4);
        long framesByBytes = Math.max(1L, BYTE_BUDGET / frameBytes);
        long framesByCeiling = Math.max(1L, BYTE_CEIL / frameBytes);
        // About one second of frames with hardware decoding, six seconds otherwise
        long framesByTime = Math.max(1L, (long) ((decoder.isHwAccelActive() ? 1L : 6L) * fps));
        long target = Math.max(MIN_FRAMES, Math.min(framesByBytes, framesByTime));
        long frames = Math.min(target, Math.max(4L, framesByCeiling));
        long readAheadUs = (long) (frames * 1_000_000.0 / fps);
        // Logs only when the frame count changes, since this runs whenever a pump asks for the
        // budget.
        if (frames != lastReadAheadFrames) {
            lastReadAheadFrames = frames;
            String cause = (frames < target)
                    ? "内存硬顶byCeiling"
                    : (target == MIN_FRAMES)
                    ? "MIN_FRAMES托底"
                    : (framesByTime <= framesByBytes) ? "时间上限" : "字节软预算";
            Log.info(() -> "[FFmpegPlayer][DIAG-READAHEAD] 预读上限: frames=" + frames
                    + " cap=" + (readAheadUs / 1000) + "ms 主导=" + cause
                    + " | out=" + ow + "x" + oh
                    + " fps=" + String.format("%.1f", fps)
                    + " frameBytes=" + (frameBytes / 1024) + "KB"
                    + " hwAccel=" + decoder.isHwAccelActive()
                    + " | time=" + framesByTime + " byBytes=" + framesByBytes
                    + " byCeil=" + framesByCeiling + " target=" + target);
        }
        return readAheadUs;
    }

    /**
     * Does nothing if a line is already open or the stream has no usable rate or channel count; it
     * opens signed 16-bit little-endian PCM.
     */
    private void openAudioLine() {
        if (audioLine != null) {
            return;
        }
        if (!hasAudio || audioSampleRate <= 0 || channelCount <= 0) {
            return;
        }
        try {
            AudioFormat fmt = new AudioFormat(audioSampleRate, 16, channelCount, true, false);
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, fmt);
            // An unsupported format leaves audioLine null and tells the clock the device is not
            // ready.
            if (!AudioSystem.isLineSupported(info)) {
                Log.warn(() -> "[FFmpegPlayer] 音频格式不支持: " + fmt);
                clock.setDeviceReady(false);
                return;
            }
            audioLine = (SourceDataLine) AudioSystem.getLine(info);
            // 50 ms of 16-bit PCM
            int bufferSize = audioSampleRate * channelCount * 2 * 50 / 1000;
            // The line may grant another size; the code reads getBufferSize back for latency and
            // idle checks. Example at 48 kHz stereo: 48,000 * 2 * 2 * 50 / 1000 = 9600 bytes
            // requested.
            audioLine.open(fmt, bufferSize);
            audioLine.start();
            clock.setDeviceReady(true);
            Log.info(() -> "[FFmpegPlayer] 音频输出就绪: " + fmt + " bufferSize=" + audioLine.getBufferSize());
        } catch (LineUnavailableException e) {
            Log.error(() -> "[FFmpegPlayer] 音频输出初始化失败: " + e.getMessage(), e);
            // A line that cannot be opened leaves audio unplayed; chunks are then skipped by the
            // output thread.
            audioLine = null;
            clock.setDeviceReady(false);
        }
    }

    /**
     * Runs on the audio output thread after writeSamples; the flag is cleared first, and the new
     * line uses the rate and channels writeSamples stored.
     */
    private void reopenAudioLine() {
        audioLineReopenPending = false;
        if (audioLine != null) {
            try {
                audioLine.stop();
            } catch (Throwable ignored) {
            }
            try {
                audioLine.close();
            } catch (Throwable ignored) {
            }
            audioLine = null;
        }
        openAudioLine();
        int rate = audioSampleRate;
        int channels = channelCount;
        Log.info(() -> "[FFmpegPlayer] 切轨后重建声卡: " + rate + "Hz/" + channels + "ch"
                + (audioLine != null ? " 成功" : " 失败（无声卡，音频块将被丢弃）"));
    }

    @Override
    public HwAccelDecoder getDecoder() {
        return decoder;
    }

    @Override
    public boolean isClosed() {
        return released.get();
    }

    @Override
    public int getGeneration() {
        // Exposes the seek generation that pumps tag video frames with.
        return seekGeneration;
    }

    @Override
    public int getAudioGeneration() {
        return audioGeneration;
    }

    @Override
    public boolean isHeadGateOpen() {
        return headGateOpen;
    }

    /**
     * The first pump error wins: it sets released, so the other loops wind down, and reports
     * through the EOS tracker. Threads, queues and the decoder are still freed only by release().
     */
    @Override
    public void reportError(String source, Throwable t) {
        if (released.get()) {
            return;
        }
        Log.error(() -> "[FFmpegPlayer] " + source + " 泵异常: " + t.getMessage(), t);
        released.set(true);
        // Only audio-only sources are recorded in DurationCache as failed, with the failure kind
        // chosen by VideoPlayerFactory.
        if (!hasVideo) {
            DurationCache.markFailed(sourcePath,
                    VideoPlayerFactory.classifyFailure(t, sourcePath));
            Log.warn(() -> "[FFmpegPlayer] 已标记不支持: " + sourcePath);
        }
        if (eosTracker != null) {
            eosTracker.reportError(PlaybackError.GENERIC, t.getMessage() != null ? t.getMessage()
                    : source + " 泵异常");
        }
    }

    @Override
    public void resume() {
        // Per this code, tells the EOS tracker that demuxing is done.
        if (eosTracker != null) {
            eosTracker.markDemuxDone();
        }
    }

    @Override
    public void requestSeek(long targetUs) {
        // Takes an absolute target, so unlike seek() it adds no start offset, clamps nothing and
        // does not open the head gates.
        seekTo(targetUs);
    }

    @Override
    public void requestReplay(long targetUs) {
        seekTo(targetUs);
    }

    @Override
    public boolean isAudioReady() {
        // Open when there is no audio, no line, or the switch gate has been released.
        return !hasAudio || audioLine == null || audioSwitched;
    }

    @Override
    public void releaseAudioGate() {
        audioSwitched = true;
    }

    @Override
    public boolean isRunning() {
        // Reports whether a pixel buffer is bound, not whether playback is advancing.
        return pixelBuffer != null;
    }

    @Override
    public void setDecodePts(long ptsUs) {

        // Nothing happens until a pixel buffer is bound, so the first-frame sync runs against the
        // buffer actually in use.
        if (pixelBuffer == null) {
            return;
        }

        // On the first frame, the decoder's output size and rotation become authoritative. A
        // rotation change re-announces onPlaying, and a pixel buffer of a different size prompts
        // onVideoResized so the UI rebuilds it.
        if (!firstFrameSeen) {
            firstFrameSeen = true;
            int outW = decoder.getOutputWidth();
            int outH = decoder.getOutputHeight();
            int codecW = this.decodeWidth;
            int codecH = this.decodeHeight;

            this.decodeWidth = outW;
            this.decodeHeight = outH;
            int finalRot = decoder.getRotation();
            if (finalRot != this.rotation) {
                this.rotation = finalRot;
                Log.info(() -> "[FFmpegPlayer] 首帧后旋转角更新: rotation=" + rotation);
                if (listener != null) {
                    int fw = sourceWidth;
                    int fh = sourceHeight;
                    long dur = durationUs > 0 ? durationUs / 1000 : -1;
                    Platform.runLater(() -> listener.onPlaying(fw, fh, dur));
                }
            }
            int pixW = (int) pixelBuffer.getWidth();
            int pixH = (int) pixelBuffer.getHeight();
            Log.info(() -> "[FFmpegPlayer][DIAG-DIM] 首帧尺寸同步: scale=" + outW + "x" + outH
                    + " codec=" + codecW + "x" + codecH
                    + " pixelBuf=" + pixW + "x" + pixH
                    + (pixW == outW && pixH == outH ? " (一致)" : " ← 与 PixelBuffer 不同!"));

            if (listener != null && (pixW != outW || pixH != outH)) {
                Log.warn(() -> "[FFmpegPlayer][P4] 首帧输出与 PixelBuffer 不符("
                        + pixW + "x" + pixH + " vs " + outW + "x" + outH + ") → 请求重建");
                Platform.runLater(() -> listener.onVideoResized(outW, outH));
            }
            return;
        }
        // Later frames only report a change of output size, as happens when the tier changes.
        int ow = decoder.getOutputWidth();
        int oh = decoder.getOutputHeight();
        if (ow > 0 && oh > 0 && (ow != decodeWidth || oh != decodeHeight)) {
            this.decodeWidth = ow;
            this.decodeHeight = oh;
            Log.info(() -> "[FFmpegPlayer][P4] 输出尺寸跨档: " + ow + "x" + oh);
            if (listener != null) {
                Platform.runLater(() -> listener.onVideoResized(ow, oh));
            }
        }
    }

    @Override
    public void onFramePresented(long ptsUs, int serial) {
        // Each presented frame counts, including those after a seek; notifyEosDone uses the total.
        decodedVideoFrames++;
        if (serial == seekDoneGen) {
            return;
        }
        seekDoneGen = serial;
        Log.info(() -> "[FFmpegPlayer][DIAG-SEEK] seek后首帧视频PTS: " + (ptsUs / 1000) + "ms (" + (ptsUs / 1000000) + "s)");

        // A seek finishes only when the frame's serial is the latest seek generation, so an older
        // seek that lands late does not report done.
        if (seekPending && serial == seekGeneration) {
            seekPending = false;
            if (listener != null) {
                Platform.runLater(listener::onSeekDone);
            }
        }
    }

    @Override
    public long getAudioClock(long ptsUs) {
        return clock.syncClockUs(ptsUs, audioGeneration);
    }

    @Override
    public long readAheadUs() {
        return computeReadAheadUs();
    }

    /**
     * Waits up to 5 s for the queued frames to be shown, then marks video drained, or reports
     * CORRUPT if no frame was ever presented.
     */
    @Override
    public void notifyEosDone() {
        long deadline = System.currentTimeMillis() + 5_000L;
        while (!released.get() && System.currentTimeMillis() < deadline
                && packetQueue != null && packetQueue.size() != 0) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!released.get() && eosTracker != null) {
            if (decodedVideoFrames == 0) {
                Log.warn(() -> "[FFmpegPlayer] 视频轨存在但未解出任何帧（文件可能损坏或不完整）: " + sourcePath);

                eosTracker.reportError(PlaybackError.CORRUPT,
                        "视频流无法解码（文件可能损坏或不完整）");
            } else {
                eosTracker.markVideoDrained();
            }
        }
    }

    @Override
    public void onSerialChanged(int trackIndex) {
        // Records the index as the active subtitle track; selectSubtitleTrack compares against it
        // after its latch returns.
        subtitleTrackIndex = trackIndex;
    }

    @Override
    public void onAudioPrebuffered(int queueSize) {
        // Opens the switch gate once the pump reports at least 10 queued chunks; it does nothing
        // if the gate is already open.
        if (!audioSwitched && queueSize >= PREBUF_QUEUE_THRESHOLD) {
            audioSwitched = true;
            Log.info(() -> "[FFmpegPlayer][DIAG-PREBUF] 音频预缓冲完成 queue=" + queueSize);
        }
    }

    @Override
    public void onAudioPts(long tsUs) {
        // For video sources, onFramePresented completes seeks instead.
        if (hasVideo) {
            return;
        }
        // Completes a pending seek for audio-only sources when the audio generation equals the
        // seek generation.
        if (seekPending && seekGeneration == audioGeneration) {
            seekPending = false;
            if (listener != null) {
                Platform.runLater(listener::onSeekDone);
            }
        }
    }

    @Override
    public void flush() {
        // Per this code, it marks the player released and reports a CORRUPT error; threads and the
        // decoder are left for release().
        released.set(true);
        Log.error(() -> "[FFmpegPlayer][D8] 音频 PTS 乱跳判死，停止播放并上报失败");
        if (eosTracker != null) {
            eosTracker.reportError(PlaybackError.CORRUPT,
                    "音频流时间戳严重异常，文件无法正常解码");
        }
    }

    @Override
    public synchronized void writeSamples(int trackIndex, int sampleRate, int channels) {
        this.audioSampleRate = sampleRate;
        this.channelCount = channels;
        this.audioTrackIndex = trackIndex;
        audioPrebuffered = true;

        // A new audio generation makes the output thread drop chunks of the old track, flush the
        // line and reset the clock; the reopen flag has it reopen the line with the new format.
        audioGeneration++;
        audioLineReopenPending = true;
        Log.info(() -> "[FFmpegPlayer] 切换音轨: track=" + trackIndex + " " + sampleRate + "Hz/" + channels + "ch");
    }

    @Override
    public void drainAudio() {
        int gen = audioGeneration;
        long deadline = System.currentTimeMillis() + 5_000L;
        int lastSize = -1;
        while (!released.get() && System.currentTimeMillis() < deadline) {
            // A track switch is served by this same pump thread, so the drain gives way to it;
            // the switch seeks back, and the EOS read after that drains again.
            if (audioGeneration != gen || audioDecodePump.isSeekInFlight()) {
                return;
            }
            boolean queueEmpty = audioQueue == null || audioQueue.isEmpty();
            if (queueEmpty && audioIdle) {
                break;
            }
            // The 5 s allowance counts from the last chunk the output took (or from the pause),
            // so the many seconds of audio decoded ahead of the EOS still play out.
            int size = audioQueue == null ? 0 : audioQueue.size();
            // Example: 40 chunks queued; each time the count drops the 5 s deadline moves forward,
            // so the wait can run well past 5 s and gives up only after 5 s without progress.
            if (size != lastSize || paused.get()) {
                lastSize = size;
                deadline = System.currentTimeMillis() + 5_000L;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // A generation change during the wait means this end of stream belongs to superseded
        // audio, so it is not reported.
        if (audioGeneration != gen) {
            return;
        }
        if (eosTracker != null) {
            eosTracker.markAudioDrained();
        }
    }

    /**
     * Toggles pause. On resume the paused span is passed to the clock, so the position does not
     * leap forward.
     */
    @Override
    public void pause() {
        if (released.get()) {
            return;
        }
        boolean nextState = !paused.get();
        paused.set(nextState);
        Log.info(() -> "[FFmpegPlayer] 暂停切换: paused=" + nextState);
        if (nextState) {
            pauseStartNs = System.nanoTime();
        } else if (pauseStartNs != 0L) {
            long pausedNs = System.nanoTime() - pauseStartNs;
            clock.onPause(pausedNs);
        }
    }

    @Override
    public void stop() {
        release();
    }

    /**
     * Teardown order: set the flag and mute EOS reports, close the queues to unblock the pumps,
     * join the pumps, stop rendering, return every pooled buffer, stop the audio thread, close the
     * line, and finally close the decoder.
     */
    public void release() {
        released.set(true);
        paused.set(false);
        if (eosTracker != null) {
            eosTracker.suppress();
        }
        if (videoStream != null) {
            videoStream.close();
        }
        if (audioStream != null) {
            audioStream.close();
        }
        if (subtitleStream != null) {
            subtitleStream.close();
        }
        if (packetQueue != null) {
            packetQueue.close();
        }
        // The non-short-circuit | joins all three threads even if an earlier one timed out; the
        // result is true if any is still alive.
        boolean headGateTimedOut = joinThread(demuxThread, "ffmpeg-demux")
                | joinThread(videoDecodeThread, "ffmpeg-video-dec")
                | joinThread(audioDecodeThread, "ffmpeg-audio-dec");
        demuxThread = null;
        videoDecodeThread = null;
        audioDecodeThread = null;
        if (renderExecutor != null) {
            // Stopped only after the pumps are joined, so no new render task is submitted while it
            // shuts down.
            renderExecutor.shutdownNow();
            try {
                renderExecutor.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            renderExecutor = null;
        }
        if (packetQueue != null) {
            // Frames still queued are returned to the pool, so the outstanding count below shows
            // only buffers lost elsewhere.
            for (PacketQueue.Entry entry : packetQueue.drain()) {
                if (bufferPool != null) {
                    bufferPool.release(entry.getBuffer());
                }
            }
        }
        PendingFrame pf = pendingFrame.getAndSet(null);
        if (pf != null && bufferPool != null) {
            bufferPool.release(pf.buffer());
        }
        if (bufferPool != null) {
            Log.info(() -> "[FFmpegPlayer][POOL] 停止时帧池: " + bufferPool.statsSummary());
            if (bufferPool.getOutstanding() != 0) {
                Log.warn(() -> "[FFmpegPlayer][POOL] 仍有未归还缓冲 " + bufferPool.getOutstanding() + " 块（漏还）");
            }
        }
        if (audioOutThread != null) {
            if (audioQueue != null) {
                // The SENTINEL wakes a thread waiting in poll; the interrupt covers the
                // sleep-based waits.
                audioQueue.offer(AudioDecodePump.SENTINEL);
            }
            audioOutThread.interrupt();
            try {
                audioOutThread.join(3000);
            } catch (InterruptedException ignored) {
            }
            if (audioOutThread.isAlive()) {
                Log.warn(() -> "[FFmpegPlayer] 音频线程 3s 内未退出");
            }
            audioOutThread = null;
        }
        if (audioLine != null) {
            try {
                audioLine.stop();
            } catch (Throwable ignored) {
            }
            try {
                audioLine.close();
            } catch (Throwable ignored) {
            }
            audioLine = null;
        }
        audioQueue = null;
        // A pump thread still inside a native call keeps the decoder open to avoid use-after-free
        if (!headGateTimedOut) {
            try {
                decoder.close();
            } catch (Exception ignored) {
            }
            Log.info(() -> "[FFmpegPlayer] 已释放: " + sourcePath);
        } else {
            Log.warn(() -> "[FFmpegPlayer] R-13 部分资源已释放，解码器暂保留待泵线程退出: " + sourcePath);
        }
    }

    /**
     * Interrupts the thread and waits up to 3 s; returns true if it is still alive, which makes
     * release keep the decoder open.
     */
    private static boolean joinThread(Thread t, String name) {
        if (t == null) {
            return false;
        }
        t.interrupt();
        try {
            t.join(3000);
        } catch (InterruptedException ignored) {
        }
        if (t.isAlive()) {
            Log.error(() -> "[FFmpegPlayer] R-13 " + name + " 线程 3s 未退出，原生调用仍在进行，跳过 decoder.close() 防 use-after-free");
            return true;
        }
        return false;
    }

    /**
     * Raises both generations together, so frames and chunks of the previous position are ignored
     * everywhere, and hands the absolute target to the demux pump.
     */
    private synchronized void seekTo(long targetUs) {
        seekGeneration++;
        audioGeneration++;
        int vGen = seekGeneration;
        int aGen = audioGeneration;
        if (packetQueue != null) {
            // Sets the new generation on the frame queue before the demux pump is asked to seek.
            packetQueue.setGeneration(vGen);
        }
        if (eosTracker != null) {
            eosTracker.clearUnlessSuppressed();
        }
        // Cleared so drainAudio does not treat the seek's empty queue as the end of playback.
        audioIdle = false;
        seekPtsUs = targetUs;
        seekTargetUs = targetUs;
        pendingSeekGen = vGen;
        seekPending = true;
        if (demuxPump != null) {
            demuxPump.requestSeek(targetUs, vGen, aGen);
        }
        Log.info(() -> "[FFmpegPlayer] seek 发起: " + (targetUs / 1000) + "ms vGen=" + vGen + " aGen=" + aGen);
    }

    @Override
    public void seek(long timeUs) {
        if (released.get()) {
            return;
        }

        // A user seek during the head phase cancels the probe and opens both gates, so the seek is
        // not held behind the startup wait.
        if (!headGateOpen || !headPlaybackOpen) {

            if (decoder != null) {
                decoder.cancelProbe();
            }
            signalEos("外部 seek");
        }

        // Clamps to one frame before the end. Example: 60 s duration, offset 0 and 25 fps give a
        // 40,000 µs guard, so 61 s becomes 59.96 s.
        if (durationUs > 0) {
            long guard = frameRate > 0 ? (long) (1_000_000.0 / frameRate) : 40_000L;
            long maxRelUs = durationUs - startOffsetUs - guard;
            if (maxRelUs > 0 && timeUs > maxRelUs) {
                timeUs = maxRelUs;
            }
        }
        // Converts the relative time to the stream's absolute timestamp scale.
        seekTo(timeUs + startOffsetUs);
    }

    @Override
    public void setVolume(int vol) {
        // Values above 100 amplify through softClip, up to 130.
        volume.set(Math.max(0, Math.min(130, vol)));
    }

    public int getVolume() {
        return volume.get();
    }

    @Override
    public void setMuted(boolean mute) {
        muted.set(mute);
    }

    public boolean isMuted() {
        return muted.get();
    }

    @Override
    public boolean isPlaying() {
        return !released.get() && !paused.get();
    }

    @Override
    public boolean isFinished() {
        return eosTracker != null && eosTracker.isCleanFinish();
    }

    @Override
    public boolean isCancelled() {
        // Returns the pause state.
        return paused.get();
    }

    public boolean isReleased() {
        return released.get();
    }

    @Override
    public int getVideoWidth() {
        return sourceWidth;
    }

    @Override
    public int getVideoHeight() {
        return sourceHeight;
    }

    @Override
    public long getDurationMs() {
        return durationUs > 0 ? durationUs / 1000 : -1;
    }

    public long getDurationUsRaw() {
        return durationUs;
    }

    public double getFrameRateValue() {
        return frameRate;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    public boolean hasVideoTrack() {
        return hasVideo;
    }

    public boolean hasAudioTrack() {
        return hasAudio;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioChannels() {
        return channelCount;
    }

    public String getVideoCodecName() {
        return videoCodecName;
    }

    public String getAudioCodecName() {
        return audioCodecName;
    }

    @Override
    public long getPositionUs() {
        // While the latest seek is pending, its target is reported. Example: a seek to 30 s reads
        // 30 s until its first frame shows, even if the clock still holds the old position.
        long suggested = seekTargetUs;
        long rawPosition = (suggested != Long.MIN_VALUE && pendingSeekGen == seekGeneration)
                ? suggested
                : currentAudioClockUs();
        // Converted to relative time and clamped to [0, duration - offset] when the duration is
        // known.
        long relativeUs = Math.max(0L, rawPosition - startOffsetUs);
        if (durationUs > 0) {
            long maxRelUs = durationUs - startOffsetUs;
            if (maxRelUs > 0 && relativeUs > maxRelUs) {
                relativeUs = maxRelUs;
            }
        }
        return relativeUs;
    }

    @Override
    public int getAudioStreamCount() {
        return audioTrackCount;
    }

    @Override
    public int getAudioTrackIndex() {
        return audioTrackIndex;
    }

    @Override
    public int getSubtitleTrackCount() {
        return subtitleTrackCount;
    }

    @Override
    public int getSubtitleTrackIndex() {
        return subtitleTrackIndex;
    }

    @Override
    public List<String> getSubtitleTrackNames() {
        // Returns a copy of the list cached at start. Without it, the decoder is asked, and on
        // failure numbered names from 1 are generated.
        List<String> cached = cachedSubtitleNames;
        if (cached != null) {
            return new ArrayList<>(cached);
        }
        try {
            return decoder.getSubtitleTrackNames();
        } catch (Exception e) {
            Log.warn(() -> "[FFmpegPlayer] 获取字幕列表失败: " + e.getMessage());
            List<String> fallback = new ArrayList<>();
            for (int i = 0; i < subtitleTrackCount; i++) {
                fallback.add(StreamUtils.getNamer().subtitleTrackName(i + 1));
            }
            return fallback;
        }
    }

    @Override
    public List<String> getAudioTrackNames() {
        List<String> cached = audioTrackNames;
        if (cached != null) {
            return new ArrayList<>(cached);
        }
        try {
            return decoder.getAudioTrackNames();
        } catch (Exception e) {
            Log.warn(() -> "[FFmpegPlayer] 获取音轨列表失败: " + e.getMessage());
            List<String> fallback = new ArrayList<>();
            for (int i = 0; i < audioTrackCount; i++) {
                fallback.add(StreamUtils.getNamer().audioTrackName(i + 1));
            }
            return fallback;
        }
    }

    @Override
    public boolean selectAudioTrack(int trackIndex) {
        if (released.get()) {
            return false;
        }
        if (trackIndex < 0 || trackIndex >= audioTrackCount) {
            return false;
        }
        if (!hasAudio) {
            return false;
        }

        // Read before the switch, so the seek back can realign the new track with the picture.
        long savedPosition = getPositionUs();
        AudioDecodePump pump = this.audioDecodePump;
        // Before start there is no pump, so the decoder is switched directly on the calling
        // thread.
        if (pump == null) {
            try {
                decoder.selectAudioTrack(trackIndex);
                audioSampleRate = decoder.getAudioSampleRate();
                channelCount = decoder.getAudioChannels();
                audioTrackIndex = trackIndex;
                Log.info(() -> "[FFmpegPlayer] 切换音轨(未起播,直调): " + trackIndex);
                return true;
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[FFmpegPlayer] 切换音轨失败: " + t.getMessage(), t);
                return false;
            }
        }
        CountDownLatch done = new CountDownLatch(1);
        // The pump performs the switch on its own thread; writeSamples records the new index
        // before the latch is counted down.
        pump.submitSeek(new AudioDecodePump.SeekRequest(trackIndex, done));
        boolean completed = false;
        try {
            completed = done.await(SWITCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!completed) {
            Log.warn(() -> "[FFmpegPlayer] 切换音轨超时（2000ms 未回执），放弃: track=" + trackIndex);
            return false;
        }
        Log.info(() -> "[FFmpegPlayer] 切换音轨: " + trackIndex + " 实际=" + audioTrackIndex);
        // Success requires that the pump actually selected the requested track.
        boolean success = audioTrackIndex == trackIndex && !released.get();

        if (success) {
            // The saved position is relative, which is what seek() expects.
            seek(savedPosition);
            Log.info(() -> "[FFmpegPlayer] 切轨后位置对齐: seek 回 " + (savedPosition / 1000) + "ms");
        }
        return success;
    }

    /**
     * A negative index is forwarded to the pump and does not cause a seek afterwards.
     */
    public boolean selectSubtitleTrack(int trackIndex) {
        if (released.get()) {
            return false;
        }

        // Before start there is no video pump, so the decoder is switched directly.
        VideoDecodePump pump = this.videoDecodePump;
        if (pump == null) {
            try {
                decoder.selectSubtitleTrack(trackIndex);
                subtitleTrackIndex = trackIndex;
                Log.info(() -> "[FFmpegPlayer] 切换字幕(未起播,直调): track=" + trackIndex);
                return true;
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[FFmpegPlayer] 切换字幕失败: " + t.getMessage(), t);
                return false;
            }
        }
        long savedPosition = getPositionUs();
        CountDownLatch done = new CountDownLatch(1);
        pump.submit(new VideoDecodePump.DecodeRequest(trackIndex, done));
        boolean completed = false;
        try {
            completed = done.await(SWITCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!completed) {
            Log.warn(() -> "[FFmpegPlayer] 切换字幕超时（2000ms 未回执），放弃: track=" + trackIndex);
            return false;
        }
        Log.info(() -> "[FFmpegPlayer] 切换字幕: track=" + trackIndex + " 实际=" + subtitleTrackIndex);
        boolean success = subtitleTrackIndex == trackIndex && !released.get();
        // The demuxer has read ahead without the new track's packets, so playback re-reads from
        // the current position, as after an audio-track switch.
        if (success && trackIndex >= 0) {
            seek(savedPosition);
        }
        return success;
    }

    @Override
    public void setListener(PlayerListener callback) {
        this.listener = callback;
    }

    @Override
    public void play2() {
        startPlayback();
    }

    /**
     * Binds the render target and listener, then starts playback.
     */
    public void play(PixelBuffer<ByteBuffer> pixelBuf, PlayerListener cb) {
        this.pixelBuffer = pixelBuf;
        this.listener = cb;
        int pbW = (pixelBuf != null) ? (int) pixelBuf.getWidth() : -1;
        int pbH = (pixelBuf != null) ? (int) pixelBuf.getHeight() : -1;
        Log.info(() -> "[FFmpegPlayer][DIAG-PLAY] play(pixelBuf)入参: pixelBuf=" + pbW + "x" + pbH
                + " decode=" + decodeWidth + "x" + decodeHeight
                + " video=" + sourceWidth + "x" + sourceHeight);
        startPlayback();
    }

    public void play(PlayerListener cb) {
        this.listener = cb;
        startPlayback();
    }

    /**
     * Prefers the decoder's current output width when it is known, and falls back to the last
     * value seen.
     */
    public int getOutputWidth() {
        HwAccelDecoder d = decoder;
        if (d != null) {
            int w = d.getOutputWidth();
            if (w > 0) {
                return w;
            }
        }
        return decodeWidth;
    }

    public int getOutputHeight() {
        HwAccelDecoder d = decoder;
        if (d != null) {
            int h = d.getOutputHeight();
            if (h > 0) {
                return h;
            }
        }
        return decodeHeight;
    }

    /**
     * Picks a tier for the given display size and sends it as both width and height through
     * applyOutputSize, even if it is unchanged.
     */
    public void requestDisplayTier(int physicalW, int physicalH) {
        if (decoder == null) {
            return;
        }
        int demand = Math.max(physicalW, physicalH);
        if (demand <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        int tier = ladder.pick(demand, now);
        requestedTier = tier;
        decoder.applyOutputSize(tier, tier);
        Log.info(() -> "[FFmpegPlayer][P4] 起播档位: demand=" + demand + "px → tier=" + tier + "px");
    }

    /**
     * Sends a tier through requestOutputSize only when it differs from the last one requested, so
     * small resizes within one tier send nothing.
     */
    @Override
    public void setPhysicalSize(int physicalW, int physicalH) {
        if (decoder == null || physicalW <= 0 || physicalH <= 0) {
            return;
        }
        int demand = Math.max(physicalW, physicalH);
        long now = System.currentTimeMillis();
        int tier = ladder.pick(demand, now);
        if (tier != requestedTier) {
            requestedTier = tier;
            decoder.requestOutputSize(tier, tier);
            Log.info(() -> "[FFmpegPlayer][P4] 输出档位: demand=" + demand + "px → tier=" + tier + "px（含滞回/去抖）");
        }
    }

    @Override
    public void setSubtitleOffset(double displayedVideoHeightDip, double gapDip) {
        if (decoder == null) {
            return;
        }
        decoder.setDisplayDip(displayedVideoHeightDip, gapDip);
    }

    @Override
    public void bindVideoSurface(PixelBuffer<ByteBuffer> buffer) {
        // Frames uploaded for the previous buffer are dropped at render time, because their
        // captured buffer no longer matches.
        this.pixelBuffer = buffer;
    }

    @Override
    public PixelBuffer<ByteBuffer> getPixelBuffer() {
        return pixelBuffer;
    }

    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public int getAudioTrackCount() {
        return audioTrackCount;
    }

    public int getSelectedAudioTrack() {
        return audioTrackIndex;
    }

    private static String formatSamples(short[] arr) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(arr[i]);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Raised by seekTo and writeSamples; it tags audio chunks and the clock. The output thread
     * compares each chunk's tag against the value it is playing.
     */
    private volatile int audioGeneration;

    /**
     * Case-insensitive extension check (Locale.ROOT lowering); a null name is not a media file.
     */
    public static boolean isMediaFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp4")
                || lower.endsWith(".mkv")
                || lower.endsWith(".mov")
                || lower.endsWith(".avi")
                || lower.endsWith(".wmv")
                || lower.endsWith(".flv")
                || lower.endsWith(".webm")
                || lower.endsWith(".m4v")
                || lower.endsWith(".ts")
                || lower.endsWith(".mp3")
                || lower.endsWith(".flac")
                || lower.endsWith(".wav")
                || lower.endsWith(".aac")
                || lower.endsWith(".ogg")
                || lower.endsWith(".m4a")
                || lower.endsWith(".wma")
                || lower.endsWith(".aiff");
    }
}

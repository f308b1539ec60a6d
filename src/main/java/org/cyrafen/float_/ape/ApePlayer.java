/*
 * Plays an APE file by decoding it through MacLibrary into PCM and writing that PCM to a Java
 * Sound SourceDataLine. The constructor opens the native decoder handle and reads the stream
 * format. play2 opens the line and starts two daemon threads: a decode thread that turns each
 * native read into a timestamped chunk, and an output thread that takes chunks, applies volume or
 * mute, writes them and tracks the position. The bounded queue and the END_MARKER chunk link the
 * two threads. The atomic flags and decodeLock are the state shared with pause, seek and release,
 * and release closes the line and the handle last.
 */
package org.cyrafen.float_.ape;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.floatplayer.PlaybackError;
import org.cyrafen.floatplayer.PlayerListener;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * APE 音频播放器。
 * <p>
 * 使用 MACDll64.dll 解码 APE 文件为原始 PCM，
 * javax.sound.sampled.SourceDataLine 输出音频。
 * 无音频输出设备时通过监听器报告错误，不抛异常。
 */
public class ApePlayer implements MediaPlayer {

    /**
     * Blocks requested from the decoder per read; with a blockAlign of 4 one read fills at most
     * 4096 bytes.
     */
    private static final int BUFFER_BLOCKS = 1024;
    /**
     * Maximum number of chunks waiting between the two threads; when it is full the decode thread
     * waits in offer, which bounds memory to about this many chunks.
     */
    private static final int QUEUE_CAPACITY = 50;

    private final String filePath;
    private final MacLibrary library;
    /**
     * Native decoder handle; release closes it and sets it to null, and seek checks for null
     * before using it.
     */
    private Pointer handle;

    // APE 文件信息
    private int sampleRate;
    private int bitsPerSample;
    private int channels;
    /**
     * Bytes per block, one sample for every channel; it converts the decoder's block counts to
     * byte counts and back.
     */
    private int blockAlign;
    /**
     * Upper bound for seek targets.
     */
    private long totalBlocks;
    private long durationMs;

    // 输出控制
    private SourceDataLine line;
    /**
     * The decode thread sleeps in 50 ms steps while this is set; seek also sets it for the length
     * of a seek.
     */
    private final AtomicBoolean paused = new AtomicBoolean();
    /**
     * Once set, both loops leave and pause and seek become no-ops; only startPlayback clears it.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final AtomicBoolean muted = new AtomicBoolean();
    private final AtomicInteger volume = new AtomicInteger(100);

    private Thread decodeThread;
    private Thread outputThread;
    private BlockingQueue<AudioChunk> queue;

    /**
     * Block index of the next read. The decode thread advances it and seek resets it, both under
     * decodeLock, and the decode thread compares it with its own snapshot to notice a seek.
     */
    private volatile long decodedBlocks;
    /** Set when the output thread has played the last decoded chunk. */
    private volatile boolean finished;
    /**
     * Microseconds at the end of the last chunk written to the line, or the seek target right
     * after a seek.
     */
    private volatile long positionUs;
    /** Guards native reads and seeks on handle together with decodedBlocks. */
    private final Object decodeLock = new Object();

    private PlayerListener listener;

    // ===== 构造/open =====

    public ApePlayer(String filePath) {
        this.filePath = filePath;
        this.library = MacLibrary.getInstance();
        // Without the native library nothing can be decoded, so construction throws instead of
        // returning a player that cannot play.
        if (library == null) {
            throw new RuntimeException("MACDll64.dll 不可用，无法播放 APE 文件");
        }

        IntByReference errorCode = new IntByReference();
        this.handle = library.open(filePath, errorCode);
        // A handle that comes back with a nonzero error code still counts as failure, and it is
        // destroyed before the exception so the native decoder is not left open.
        if (handle == null || errorCode.getValue() != 0) {
            if (handle != null) library.close(handle);
            throw new RuntimeException("无法打开 APE 文件: " + filePath + " (errorCode=" + errorCode.getValue() + ")");
        }

        // 读取文件信息
        this.sampleRate = (int) library.getInfo(handle, MacLibrary.INFO_SAMPLE_RATE);
        // GetInfo returns a long; the format fields are narrowed to int, while the block count and
        // the duration stay long.
        this.bitsPerSample = (int) library.getInfo(handle, MacLibrary.INFO_BITS_PER_SAMPLE);
        this.channels = (int) library.getInfo(handle, MacLibrary.INFO_CHANNELS);
        this.blockAlign = (int) library.getInfo(handle, MacLibrary.INFO_BLOCK_ALIGN);
        this.totalBlocks = library.getInfo(handle, MacLibrary.INFO_TOTAL_BLOCKS);
        this.durationMs = library.getInfo(handle, MacLibrary.INFO_DURATION_MS);

        Log.info(() -> "[ApePlayer] 媒体信息: " + sampleRate + "Hz/" + bitsPerSample + "bit/" + channels + "ch"
                + " blockAlign=" + blockAlign + " totalBlocks=" + totalBlocks + " duration=" + durationMs + "ms"
                + " file=" + filePath);
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void play2() {
        startPlayback();
    }

    /**
     * Resets the per-run counters and flags before opening the line. If the line cannot be opened,
     * the error goes to the listener on the FX thread and no thread is started, so queue stays
     * null.
     */
    private void startPlayback() {
        stopped.set(false);
        paused.set(false);
        decodedBlocks = 0;
        positionUs = 0;
        finished = false;

        // 打开音频输出
        openLine();
        if (line == null) {
            Log.error(() -> "[ApePlayer] 音频输出初始化失败");
            if (listener != null) {
                Platform.runLater(() -> listener.onError(PlaybackError.GENERIC, "音频输出设备不可用"));
            }
            return;
        }

        queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);

        // Both threads are daemon threads, so they do not keep the JVM alive on their own.
        outputThread = new Thread(this::outputLoop, "ape-audio-out");
        outputThread.setDaemon(true);
        outputThread.start();

        decodeThread = new Thread(this::decodeLoop, "ape-decode");
        decodeThread.setDaemon(true);
        decodeThread.start();

        if (listener != null) {
            // Called directly on the calling thread with position 0, unlike the error and finish
            // reports, which go through Platform.runLater.
            listener.onPlaying(0, 0, durationMs);
        }
        Log.info(() -> "[ApePlayer] 播放已启动");
    }

    /**
     * Runs on the decode thread until stop, error or end of stream; each native read becomes one
     * AudioChunk stamped with the time of its first block.
     */
    private void decodeLoop() {
        try {
            // A direct buffer sized for BUFFER_BLOCKS full blocks, so the native call can write
            // into its memory.
            ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_BLOCKS * blockAlign);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            LongByReference retrieved = new LongByReference();

            while (!stopped.get()) {
                if (paused.get()) {
                    Thread.sleep(50);
                    continue;
                }

                buffer.clear();
                retrieved.setValue(0);
                int ret;
                long blocksRetrieved;
                long chunkTimeUs;
                long endBlocks;
                // The native read and the block counter change under decodeLock, so a seek never
                // overlaps them.
                synchronized (decodeLock) {
                    ret = library.getData(handle, buffer, BUFFER_BLOCKS, retrieved);
                    blocksRetrieved = retrieved.getValue();
                    // The chunk time is taken before the counter advances: at 44100 Hz with
                    // decodedBlocks at 44100, the chunk starts at 1,000,000 us.
                    chunkTimeUs = decodedBlocks * 1_000_000L / sampleRate;
                    if (ret == 0 && blocksRetrieved > 0) decodedBlocks += blocksRetrieved;
                    // endBlocks holds the counter after this read; a seek changes decodedBlocks,
                    // which ends the offer loop below and drops this stale chunk.
                    endBlocks = decodedBlocks;
                }

                if (ret != 0) {
                    Log.warn(() -> "[ApePlayer] GetData 返回错误: rc=" + ret);
                    break;
                }
                // Zero blocks with a success code means the stream has ended.
                if (blocksRetrieved <= 0) {
                    // 解码结束
                    break;
                }

                // blocks -> bytes
                int bytes = (int) (blocksRetrieved * blockAlign);
                // Copies into a fresh array because the direct buffer is reused by the next read
                // while the output thread may still hold this chunk.
                byte[] pcm = new byte[bytes];
                buffer.position(0);
                buffer.get(pcm, 0, bytes);

                AudioChunk chunk = new AudioChunk(pcm, chunkTimeUs);
                // Offers with a 200 ms timeout so a full queue never blocks for good, and a stop
                // or seek is seen between attempts; a pause keeps the chunk.
                while (!stopped.get() && decodedBlocks == endBlocks) {
                    if (queue.offer(chunk, 200, TimeUnit.MILLISECONDS)) break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            // handleFatal is called for every Throwable, but the listener hears of the error only
            // when playback was not already stopped.
            CrashHandler.handleFatal(e);
            if (!stopped.get()) {
                Log.error(() -> "[ApePlayer] 解码循环异常: " + e.getMessage(), e);
                if (listener != null) {
                    Platform.runLater(() -> listener.onError(PlaybackError.GENERIC, e.getMessage()));
                }
            }
            // An error ends playback without a finish report.
            stopped.set(true);
        } finally {
            // At the end of the file END_MARKER is queued behind the decoded chunks, so the output
            // thread plays them all and then reports the end. After a stop or an error it only
            // wakes the output thread's take().
            if (queue != null && stopped.get()) {
                // offer returns at once if the queue is full rather than waiting for room.
                queue.offer(END_MARKER);
            } else if (queue != null) {
                try {
                    // put waits for room, so at the natural end the marker is not lost behind a
                    // full queue.
                    queue.put(END_MARKER);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Runs on the output thread. It takes chunks in order and writes them to the line, and that
     * write blocks while the line's buffer is full, which paces the decode thread to playback
     * speed through the bounded queue.
     */
    private void outputLoop() {
        Log.info(() -> "[ApePlayer] 音频输出线程启动");
        try {
            while (!stopped.get()) {
                AudioChunk chunk = queue.take();
                if (chunk == END_MARKER) {
                    // drain waits until the line has played everything written, so finished and
                    // onFinished follow the last audible sample.
                    if (!stopped.get() && line != null) line.drain();
                    // Stays false when the marker came from a stop.
                    finished = !stopped.get();
                    break;
                }
                // With no open line, chunks are still taken and dropped so the queue keeps moving.
                if (line == null || !line.isOpen()) continue;

                byte[] pcm = chunk.data();
                int vol = volume.get();
                if (muted.get() || vol == 0) {
                    // Mute writes a zeroed array of the same length, so the line's timing and
                    // positionUs keep advancing.
                    pcm = new byte[chunk.data().length]; // 静音
                } else if (vol != 100) {
                    // At volume 100 the decoded bytes are written unchanged; any other nonzero
                    // volume goes through applyVolume.
                    pcm = applyVolume(chunk.data(), vol);
                }
                line.write(pcm, 0, pcm.length);

                if (blockAlign > 0 && sampleRate > 0) {
                    // End of this chunk: 4096 bytes at blockAlign 4 is 1024 blocks, which at 44100
                    // Hz adds 23219 us to the chunk's start time.
                    positionUs = chunk.timeUs() + (long) (pcm.length / blockAlign) * 1_000_000L / sampleRate;
                } else {
                    positionUs = chunk.timeUs();
                }

                // 时间更新
                if (chunk.timeUs() > 0 && listener != null) {
                    // Reports the chunk's start time rather than positionUs, skips the chunk at
                    // time zero, and runs on the output thread, not the FX thread.
                    listener.onTimeChanged(chunk.timeUs());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            if (!stopped.get()) {
                Log.warn(() -> "[ApePlayer] 音频输出异常: " + e.getMessage());
            }
        } finally {
            // onFinished is posted whenever the loop ends without a stop, including after an
            // output exception or an interrupt.
            if (!stopped.get() && listener != null) {
                Platform.runLater(listener::onFinished);
            }
            Log.info(() -> "[ApePlayer] 音频输出线程退出");
        }
    }

    /** 应用音量缩放（带软削波）。 */
    private byte[] applyVolume(byte[] pcm, int vol) {
        // Scales each whole sample by vol/100 and soft-clips it back to the same width; 130 is the
        // highest volume setVolume allows.
        byte[] out = new byte[pcm.length];
        float factor = vol / 100.0f;
        int bytesPerSample = bitsPerSample / 8;
        // 2^(bits-1): 32768 for 16-bit samples and 8388608 for 24-bit samples.
        float fullScale = (float) (1L << (bitsPerSample - 1));
        for (int i = 0; i + bytesPerSample <= pcm.length; i += bytesPerSample) {
            // Samples are read as signed little-endian of bitsPerSample bits: each byte is masked
            // and the shifts keep the top byte's sign. 8-bit samples are unsigned around 128. A
            // trailing partial sample stays zero in the output.
            int sample = 0;
            for (int b = 0; b < bytesPerSample; b++) sample |= (pcm[i + b] & 0xFF) << (8 * b);
            sample = bitsPerSample == 8 ? sample - 128 : (sample << (32 - bitsPerSample)) >> (32 - bitsPerSample);
            // At volume 50, a 16-bit sample of 20000 becomes 10000.0.
            float scaled = sample * factor;
            // Dividing by the full scale maps the scaled sample to about [-1.3, 1.3) at volume 130
            // before clipping.
            int soft = (int) (softClip(scaled / fullScale) * (fullScale / 32768f)) + (bitsPerSample == 8 ? 128 : 0);
            // softClip returns a 16-bit value, which the fullScale/32768 factor stretches back to
            // the sample's width (for 24-bit, 16384 becomes 4194304); the low bytes are then
            // written back little-endian.
            for (int b = 0; b < bytesPerSample; b++) out[i + b] = (byte) (soft >> (8 * b));
        }
        return out;
    }

    /** 软削波：threshold=0.7, overflow → 平滑压缩到 [0.7, 1.0]。 */
    private static short softClip(float x) {
        // Values up to 0.7 in magnitude map linearly onto 16-bit range; above that, tanh bends the
        // curve so the magnitude approaches 1.0 but never passes it. For example, x = 1.0 gives
        // 0.7 + 0.3·tanh(1) ≈ 0.928, about 30423.
        final float threshold = 0.7f;
        float absX = x < 0 ? -x : x;
        if (absX <= threshold) {
            return (short) (x * 32767);
        }
        float sign = x < 0 ? -1f : 1f;
        float softened = threshold + (1.0f - threshold)
                * (float) Math.tanh((absX - threshold) / (1.0f - threshold));
        int result = (int) (sign * softened * 32767f);
        // Keeps the short cast from wrapping around.
        if (result > 32767) result = 32767;
        else if (result < -32768) result = -32768;
        return (short) result;
    }

    /** 打开音频输出 SourceDataLine（200ms 缓冲）。无设备时 line 保持 null，不抛异常。 */
    private void openLine() {
        // Returns at once when a line is already held from an earlier call.
        if (line != null) return;
        try {
            // Signed samples above 8 bits and unsigned at 8 bits, little-endian, matching how
            // applyVolume reads them.
            AudioFormat format = new AudioFormat(sampleRate, bitsPerSample, channels, bitsPerSample > 8, false);
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            // An unsupported format leaves line null, which startPlayback reports as an output
            // error.
            if (!AudioSystem.isLineSupported(info)) {
                Log.warn(() -> "[ApePlayer] 音频格式不支持: " + format);
                return;
            }
            line = (SourceDataLine) AudioSystem.getLine(info);
            // Requests 200 ms at two bytes per sample per channel, so 44100 Hz stereo asks for
            // 17640 bytes; the line may choose another size, which the log shows.
            int bufferSize = sampleRate * channels * 2 * 200 / 1000;
            line.open(format, bufferSize);
            line.start();
            Log.info(() -> "[ApePlayer] 音频输出就绪: " + format + " bufferSize=" + line.getBufferSize());
        } catch (LineUnavailableException e) {
            Log.error(() -> "[ApePlayer] 音频输出初始化失败: " + e.getMessage(), e);
            line = null;
        }
    }

    // ===== 播放控制 =====

    @Override
    public void pause() {
        // Toggles rather than sets: each call flips paused and stops or restarts the line to
        // match; it does nothing after a stop.
        if (stopped.get()) return;
        boolean newPaused = !paused.get();
        paused.set(newPaused);
        Log.info(() -> "[ApePlayer] 暂停切换: paused=" + newPaused);
        if (line != null) {
            if (newPaused) {
                // SourceDataLine.stop halts output but keeps the buffered data, so a later start
                // resumes from the same point.
                line.stop();
            } else {
                line.start();
            }
        }
    }

    @Override
    public void stop() {
        release();
    }

    public void release() {
        // The decode thread is interrupted and joined first, then a marker and an interrupt end
        // the output thread, and only after that are the line and the native handle closed; each
        // join waits at most 3 s.
        stopped.set(true);
        paused.set(false);
        if (decodeThread != null) {
            decodeThread.interrupt();
            try { decodeThread.join(3000); } catch (InterruptedException ignored) {}
        }
        if (queue != null) queue.offer(END_MARKER);
        if (outputThread != null) {
            outputThread.interrupt();
            try { outputThread.join(3000); } catch (InterruptedException ignored) {}
        }
        if (line != null) {
            try { line.stop(); } catch (Throwable ignored) {}
            try { line.close(); } catch (Throwable ignored) {}
            line = null;
        }
        // With handle set to null a later seek returns early, and a second release skips the
        // native close.
        queue = null;
        if (handle != null) {
            try { library.close(handle); } catch (Throwable ignored) {}
            handle = null;
        }
        Log.info(() -> "[ApePlayer] 已释放: " + filePath);
    }

    @Override
    public void seek(long timeUs) {
        // Ignored after a stop or release, or when the sample rate is not positive.
        if (stopped.get() || handle == null || sampleRate <= 0) return;

        boolean wasPaused = paused.get();
        try {
            // Forcing paused makes the decode thread idle between reads; finally clears it again
            // only if playback was running before the seek.
            paused.set(true);

            // Converts time to a block index clamped to [0, totalBlocks-1]: 2.5 s at 44100 Hz is
            // block 110250.
            long blockOffset = Math.max(0, Math.min(timeUs * sampleRate / 1_000_000L, totalBlocks - 1));

            synchronized (decodeLock) {
                library.seek(handle, blockOffset);
                // The native seek and the counter reset happen together under the lock, so the
                // next read is stamped from the new block, and a chunk read before the seek sees
                // the changed counter and is dropped.
                decodedBlocks = blockOffset;
            }
            positionUs = timeUs;

            // 清空音频缓冲区
            if (queue != null) queue.clear();

            Log.info(() -> "[ApePlayer] seek 成功: " + timeUs / 1000 + "ms → block=" + blockOffset);
            if (listener != null) {
                Platform.runLater(listener::onSeekDone);
            }
        } catch (Throwable e) {
            // On failure the error is logged and passed to CrashHandler, and no seek-done report
            // is posted.
            CrashHandler.handleFatal(e);
            Log.warn(() -> "[ApePlayer] seek 失败: " + e.getMessage());
        } finally {
            if (!wasPaused) {
                paused.set(false);
            }
        }
    }

    @Override
    public void setVolume(int vol) {
        // Clamped to 0..130; values above 100 amplify and depend on the soft clipping in
        // applyVolume.
        volume.set(Math.max(0, Math.min(130, vol)));
    }

    @Override
    public void setMuted(boolean mute) {
        muted.set(mute);
    }

    // ===== MediaPlayer 状态 =====

    @Override public int getSubtitleTrackCount() {
        return 0;
    }

    @Override public int getVideoWidth() {
        return 0;
    }

    @Override public int getVideoHeight() {
        return 0;
    }

    @Override public long getDurationMs() {
        return durationMs;
    }

    public boolean hasVideoTrack() {
        return false;
    }

    public boolean hasAudioTrack() {
        return true;
    }

    @Override
    public long getPositionUs() {
        return positionUs;
    }

    @Override
    public int getVolume() {
        return volume.get();
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isCancelled() {
        return paused.get();
    }

    public boolean isMuted() {
        return muted.get();
    }

    @Override
    public boolean isPlaying() {
        return !stopped.get() && !paused.get();
    }

    /**
     * Sentinel that outputLoop recognises by reference, not by its empty content.
     */
    private static final AudioChunk END_MARKER = new AudioChunk(new byte[0], 0);

    /**
     * One decoded span: its PCM bytes and the time of its first block in microseconds.
     */
    private record AudioChunk(byte[] data, long timeUs) {
    }
}

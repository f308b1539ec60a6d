/*
 * Resolves media durations and playability, loading the native FFmpeg core once and remembering
 * per-file failures under a normalized path key. requestDuration answers from the item itself,
 * from an in-memory map, or from a validated on-disk properties entry. Otherwise it queues the
 * callback under the item's absolute path and submits one computeDuration to the single-thread
 * parse executor, and later requests for the same path join that queue. computeDuration tries
 * MediaStats seconds first, then parseDuration, which probes the container, opens a full player,
 * and falls back to ApePlayer for .ape files. Positive results go to memory and the database, and
 * queued callbacks are delivered through FxBatcher.
 */
package org.cyrafen.core;

import java.io.BufferedReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

import javafx.application.Platform;
import javafx.scene.image.PixelFormat;

import org.cyrafen.controller.MainController;
import org.cyrafen.controller.PhotoDatabase;
import org.cyrafen.String.HwAccelDecoder;
import org.cyrafen.floatplayer.FFmpegPlayer;
import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.floatplayer.VideoPlayerFactory;
import org.cyrafen.float_.ape.ApePlayer;
import org.cyrafen.media.MediaStats;
import org.cyrafen.runtime.FxBatcher;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

public final class DurationCache {

    /**
     * Daemon threads, so pending release work never keeps the JVM alive; the single thread runs
     * stops one at a time in submission order.
     */
    private static final ExecutorService releaseExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ffmpeg-release");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A single thread serializes duration parsing, so at most one queued computeDuration runs at a
     * time.
     */
    private static final ExecutorService parseExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ffmpeg-parse");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set when initNative fails and never cleared, so later calls return false without retrying
     * the load.
     */
    private static boolean ffmpegFailed;
    // 按规范化路径记录失败原因
    private static final Map<String, Integer> failureReasons = new ConcurrentHashMap<>();
    /**
     * Decides whether normalizeKey lowercases paths, matching case-insensitive file names on
     * Windows.
     */
    private static final boolean isWindows = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("win");

    /**
     * Builds the failure-map key from the absolute, normalized path, lowercased on Windows, so
     * "C:\a\..\B.mp3" and "c:\b.mp3" share one key. Null maps to an empty key, and a path that
     * cannot be parsed falls back to the raw string.
     */
    private static String normalizeKey(String path) {
        if (path == null) return "";
        try {
            String norm = Path.of(path).toAbsolutePath().normalize().toString();
            return isWindows ? norm.toLowerCase(Locale.ROOT) : norm;
        } catch (Exception e) {
            return path;
        }
    }

    public static boolean isMarkedFailed(String absolutePath) {
        return failureReasons.containsKey(normalizeKey(absolutePath));
    }

    /**
     * Returns the reason code stored by markFailed, or 0 when the file was never marked.
     */
    public static int failureReason(String absolutePath) {
        Integer r = failureReasons.get(normalizeKey(absolutePath));
        return r == null ? 0 : r;
    }

    /**
     * A later mark for the same normalized path replaces the earlier reason.
     */
    public static void markFailed(String absolutePath, int reason) {
        failureReasons.put(normalizeKey(absolutePath), reason);
    }

    /** 尝试打开媒体文件，失败则标记为不可播放。内核不可用时视为不可播放（返回false）。 */
    public static boolean checkPlayable(String absolutePath) {
        // A file marked earlier is rejected without touching native code.
        if (isMarkedFailed(absolutePath)) return false;
        if (!initNative()) return false;
        HwAccelDecoder decoder = null;
        try {
            // Opening the file and decoding one frame form the probe; a throwable from either step
            // lands in the catch.
            decoder = new HwAccelDecoder(absolutePath);
            decoder.nextFrame();  // 解码一帧以验证文件可读
            return true;
        } catch (Throwable e) {
            CrashHandler.handleFatal(e);
            // FFmpeg 不支持（如 APE）→ 尝试 ApePlayer
            if (isApe(absolutePath) && org.cyrafen.float_.ape.MacLibrary.isAvailable()) {
                Log.info(() -> "[Playback] FFmpeg 不支持，尝试 ApePlayer: " + absolutePath);
                ApePlayer ape = null;
                try {
                    ape = new ApePlayer(absolutePath);
                    return true;  // ApePlayer 可播放
                } catch (Throwable ae) {
                    CrashHandler.handleFatal(ae);
                    Log.warn(() -> "[Playback] ApePlayer 也无法播放: " + absolutePath
                            + " (" + ae.getClass().getSimpleName() + ": " + ae.getMessage() + ")");
                    // 继续标记失败
                } finally {
                    if (ape != null) try { ape.release(); } catch (Throwable ignored) {}
                }
            }
            // Reached when FFmpeg fails and the APE fallback was skipped or also failed; the
            // reason is classified from the FFmpeg throwable, not the APE one.
            markFailed(absolutePath,
                    VideoPlayerFactory.classifyFailure(e, absolutePath));
            Log.warn(() -> "[Playback] 文件不可播放，已标记: " + absolutePath
                    + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
            return false;
        } finally {
            // Runs on every exit, including the successful return, so the decoder is always closed
            // after the probe.
            if (decoder != null) try { decoder.close(); } catch (Throwable ignored) {}
        }
    }
    /**
     * Becomes true after the first successful load; it is read and written only inside the
     * synchronized initNative.
     */
    private static boolean nativeReady;
    /**
     * Read and written under the class lock; setVolumeBase clamps every written value into 0..130.
     */
    private static int volumeBase = 200;

    private DurationCache() {}

    /** Force-load the native FFmpeg library. */
    public static synchronized boolean initNative() {
        // Synchronized, so the loading runs at most once even when several threads ask at the
        // same moment.
        if (nativeReady) return true;
        if (ffmpegFailed) {
            // 内核加载失败：不再重复尝试。
            return false;
        }
        try {
            // 加载 ffmpeg 核心库
            FFmpegPlayer.initNative();
            // Set only after FFmpegPlayer.initNative returns, so a thrown load leaves this false
            // and sets ffmpegFailed instead.
            nativeReady = true;
            Log.info(() -> "[Playback] 播放内核就绪（ffmpeg 核心库已加载），音量基准=" + volumeBase);
            return true;
        } catch (Throwable e) {
            CrashHandler.handleFatal(e);
            ffmpegFailed = true;
            String cn = e.getClass().getSimpleName();
            Log.error(() -> "[Playback] 播放内核加载失败：" + cn, e);
            return false;
        }
    }

    /** 设置音量基准 0-130 */
    public static synchronized void setVolumeBase(int vol) {
        // Clamps the value: 150 becomes 130 and -5 becomes 0.
        volumeBase = Math.max(0, Math.min(130, vol));
    }

    /** 当前音量基准 */
    public static synchronized int getVolumeBase() {
        return volumeBase;
    }

    /** Create a PixelBuffer backed by a direct ByteBuffer (BGRA). */
    public static javafx.scene.image.PixelBuffer<ByteBuffer> createPixelBuffer(
            int width, int height, ByteBuffer[] bufferOut) {
        // Uses four bytes per pixel for BGRA, so 1920x1080 needs 8,294,400 bytes; the product is
        // computed in int arithmetic.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        javafx.scene.image.PixelBuffer<ByteBuffer> pb = new javafx.scene.image.PixelBuffer<>(
                width, height, buf, PixelFormat.getByteBgraPreInstance());
        // The caller's one-element array receives the backing buffer so pixels can be written into
        // it directly; a null or empty array is ignored.
        if (bufferOut != null && bufferOut.length > 0) bufferOut[0] = buf;
        return pb;
    }

    /** Submit a task to the shared release executor. */
    public static void submitRelease(Runnable task) {
        // Tasks run one at a time on the daemon release thread; the returned Future is discarded,
        // so exceptions thrown by the task go unreported.
        releaseExecutor.submit(task);
    }

    /** Release a player on a background thread (non-blocking). */
    public static void releasePlayer(MediaPlayer player) {
        if (player == null) return;
        Log.info(() -> "[Playback] 释放播放器（后台线程）");
        // Only stop() is called here; its exceptions are swallowed so one failing player does not
        // block later release tasks.
        releaseExecutor.submit(() -> {
            try { player.stop(); } catch (Throwable ignored) {}
        });
    }

    /**
     * 提取媒体时长（毫秒），失败时返回 -1。
     * ① 容器级时长探测
     * ② 完整打开播放器读取时长
     * APE 文件可由 ApePlayer 兜底。
     */
    public static long parseDuration(Path path) {
        // Without the native core, every file reports -1.
        if (!initNative()) return -1;
        String abs = path.toAbsolutePath().toString();
        // Files marked failed skip FFmpeg entirely; only .ape files still get an ApePlayer
        // duration, which may itself be -1.
        if (isMarkedFailed(abs)) {
            // APE 额外尝试 ApePlayer 兜底
            if (isApe(abs) && org.cyrafen.float_.ape.MacLibrary.isAvailable()) {
                return apeDuration(abs);
            }
            return -1;
        }

        FFmpegPlayer player = null;
        try {
            // ① 优先: 容器级时长探测（微秒）
            long us = HwAccelDecoder.probeDuration(abs);
            // The probe returns microseconds, so 245,300,000 µs becomes 245,300 ms; a zero or
            // negative probe falls through to a full open.
            if (us > 0) return us / 1000;

            // ② 兜底: 完整打开播放器
            player = new FFmpegPlayer(abs);
            long ms = player.getDurationMs();
            if (ms > 0) return ms;

            Log.warn(() -> "[Playback] parseDuration 时长为 0: " + path.getFileName());
            return -1;

        } catch (Throwable e) {
            CrashHandler.handleFatal(e);
            // FFmpeg 失败 → APE 格式尝试 ApePlayer
            if (isApe(abs) && org.cyrafen.float_.ape.MacLibrary.isAvailable()) {
                // A non-positive APE result is not returned; control falls through to logging and
                // -1.
                long ape = apeDuration(abs);
                if (ape > 0) return ape;
            }

            String msg = e.getMessage();
            // Only this one error code marks the file failed, so later calls skip FFmpeg; other
            // errors return -1 but leave the file open to retry.
            if (msg != null && msg.contains("err=-1163346256")) {
                markFailed(abs, VideoPlayerFactory.classifyMessage(msg, abs));
                Log.warn(() -> "[Playback] FFmpeg 不支持该文件格式（如 APE 版本>3990），已标记跳过: "
                        + path.getFileName());
            } else {
                Log.warn(() -> "[Playback] 无法打开媒体文件: "
                        + path.getFileName() + " (" + msg + ")");
            }
            return -1;
        } finally {
            if (player != null) try { player.release(); } catch (Throwable ignored) {}
        }
    }


    /** 用 ApePlayer 解析 APE 文件时长（最终兜底） */
    private static long apeDuration(String absPath) {
        // Returns whatever getDurationMs reports, including zero, and -1 only when ApePlayer
        // throws; the player is released either way.
        ApePlayer ape = null;
        try {
            ape = new ApePlayer(absPath);
            long ms = ape.getDurationMs();
            Log.info(() -> "[Playback] ApePlayer 解析 APE 时长: " + ms + "ms");
            return ms;
        } catch (Throwable t) {
            CrashHandler.handleFatal(t);
            Log.warn(() -> "[Playback] ApePlayer 时长解析失败: " + t.getMessage());
            return -1;
        } finally {
            if (ape != null) try { ape.release(); } catch (Throwable ignored) {}
        }
    }
    /**
     * Case-insensitive suffix check; null is never treated as APE.
     */
    private static boolean isApe(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".ape");
    }

    /** Returns the shared single-thread executor for background duration parsing.
     *  Use this instead of creating a new Executor per call. */
    public static java.util.concurrent.ExecutorService getParseExecutor() {
        return parseExecutor;
    }

    // ---- Duration cache ----

    private static final Path cacheFile = Paths.get(
            System.getProperty("java.io.tmpdir"), "cyrafen-durations.properties");
    /**
     * Guards durations, pendingCallbacks and cacheProps; callbacks themselves run outside it.
     */
    private static final Object lock = new Object();
    /**
     * Keyed by the raw item.absolutePath() string, unlike failureReasons, which uses normalizeKey.
     */
    private static final Map<String, Long> durations = new HashMap<>();
    /**
     * A list present for a key means a computeDuration is queued or running for it;
     * notifyCallbacks removes the list.
     */
    private static final Map<String, List<LongConsumer>> pendingCallbacks = new HashMap<>();
    private static Properties cacheProps;

    /**
     * Loads the temp-dir properties file lazily on first use under the lock; a missing or
     * unreadable file yields empty properties, and the file is never reread afterwards.
     */
    private static Properties loadProperties() {
        if (cacheProps == null) {
            cacheProps = new Properties();
            if (Files.isRegularFile(cacheFile)) {
                try (BufferedReader reader = Files.newBufferedReader(cacheFile, StandardCharsets.UTF_8)) {
                    cacheProps.load(reader);
                } catch (Throwable ignored) {}
            }
        }
        return cacheProps;
    }

    /** Fast (non-blocking) last-known duration of a media file in milliseconds, or null. */
    public static Long getDuration(PhotoItem item) {
        // Fast path: already parsed in-memory
        long known = item.durationMs();
        // A positive duration already on the item wins over every cache.
        if (known > 0) {
            return known;
        }

        String key = item.absolutePath();

        synchronized (lock) {
            Long cached = durations.get(key);
            if (cached != null) {

                return cached;
            }

            // Check disk cache — validate size+modified match before trusting
            String entry = loadProperties().getProperty(key);
            if (entry != null) {
                // Entries have the form size:modified:duration, e.g. "4096:12345:245300"; the
                // first two fields must equal the item's current size and modified values.
                String[] parts = entry.split(":");
                if (parts.length == 3
                        && parts[0].equals(Long.toString(item.size()))
                        && parts[1].equals(Long.toString(item.modified()))) {
                    try {
                        long disk = Long.parseLong(parts[2]);

                        // A valid disk entry moves out of the loaded properties into memory and
                        // the database, so each entry is used only once; the file itself is not
                        // rewritten here.
                        cacheProps.remove(key);
                        durations.put(key, disk);
                        item.setDurationMs(disk);
                        persistDuration(item, disk);
                        return disk;
                    } catch (NumberFormatException ignored) {}
                }
                // Invalid or stale — drop the entry
                cacheProps.remove(key);
            }
            return null;
        }
    }

    /** Store duration in memory and in the database in milliseconds. */
    public static void storeDuration(PhotoItem item, long ms) {
        // Zero and negative values, such as the -1 failure result, are never stored.
        if (ms <= 0) return;
        item.setDurationMs(ms);

        String key = item.absolutePath();

        synchronized (lock) {
            durations.put(key, ms);

        }
        // The database write happens outside the lock, so a slow save does not block other
        // lookups.
        persistDuration(item, ms);
    }

    private static void persistDuration(PhotoItem item, long ms) {
        PhotoDatabase db = MainController.databaseService();
        // Skipped when no database service exists; the key here is item.path().toString(), not the
        // absolute path used in memory.
        if (db != null) db.saveDuration(item.path().toString(), ms);
    }

    /** Register a callback for when the duration becomes available in milliseconds. */
    public static void requestDuration(PhotoItem item, LongConsumer callback) {
        // A known duration is still delivered through Platform.runLater rather than inline.
        Long cached = getDuration(item);
        if (cached != null) {
            long cachedMs = cached;
            Platform.runLater(() -> callback.accept(cachedMs));
            return;
        }

        // A file already marked failed gets -1 without queuing any work.
        if (isMarkedFailed(item.absolutePath())) {
            Platform.runLater(() -> callback.accept(-1));
            return;
        }

        String key = item.absolutePath();

        synchronized (lock) {
            // Rechecked under the lock in case a computation stored a value after getDuration
            // returned.
            Long duration = durations.get(key);
            if (duration != null) {

                Platform.runLater(() -> callback.accept(duration));
                return;
            }

            List<LongConsumer> list = pendingCallbacks.get(key);
            // A request is already in flight, so the callback joins the existing list and no
            // second parse is submitted.
            if (list != null) {

                list.add(callback);
                return;
            }

            list = new ArrayList<>();
            list.add(callback);
            pendingCallbacks.put(key, list);

        }

        // Submitted after leaving the lock; only the requester that created the list reaches this
        // line.
        parseExecutor.submit(() -> computeDuration(item));
    }

    /** Public helper — synchronously compute and store duration for an item (background thread). */
    public static void resolveDuration(PhotoItem item) {
        // Runs on the caller's thread and still notifies any callbacks that requestDuration queued
        // for the item.
        computeDuration(item);
    }

    private static void computeDuration(PhotoItem item) {
        String key = item.absolutePath();

        // May find a value stored while this task waited in the queue; the queued callbacks still
        // receive it.
        Long already = getDuration(item);
        if (already != null) {
            notifyCallbacks(key, already);
            return;
        }
        String itemAbs = item.path().toAbsolutePath().toString();
        // A file marked failed, possibly while this task waited, resolves its callbacks with -1.
        if (isMarkedFailed(itemAbs)) {
            notifyCallbacks(key, -1);
            return;
        }

        // ① 优先使用 MediaStats 读取时长（秒）
        double probeSec = MediaStats.getMediaDuration(item.path());
        long parsedMs;
        if (probeSec > 0) {
            // Converts seconds to milliseconds with truncation: 245.3678 s gives 245367 ms.
            parsedMs = (long) (probeSec * 1000);
        } else if (initNative() && !isMarkedFailed(itemAbs)) {
            // ② 回退到 ffmpeg native
            parsedMs = parseDuration(item.path());
            // Pauses the parse thread for 200 ms after each native parse, which spaces out
            // consecutive native opens; an interrupt ends the pause and restores the interrupt
            // flag.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            parsedMs = -1;
        }

        if (parsedMs > 0) {
            storeDuration(item, parsedMs);
        }
        // Callbacks receive either a positive value or a non-positive failure result; in both
        // cases the pending list is cleared, so a later request starts a fresh parse.
        notifyCallbacks(key, parsedMs);
    }

    private static void notifyCallbacks(String key, long ms) {
        List<LongConsumer> list;
        synchronized (lock) {

            // Removing the list under the lock means callbacks registered after this point start a
            // new list and a new parse.
            list = pendingCallbacks.remove(key);
        }
        if (list != null) {
            for (LongConsumer c : list) {
                // Each callback is queued on FxBatcher rather than called on the parse thread.
                FxBatcher.getInstance().enqueue(() -> c.accept(ms));
            }
        }
    }

    /** Graceful shutdown — waits up to 3s for pending release/parse tasks. */
    public static synchronized void shutdown() {
        // Both executors stop accepting tasks first, then each gets up to three seconds before
        // forced cancellation, so the total wait can reach six seconds.
        releaseExecutor.shutdown();
        parseExecutor.shutdown();
        try {
            if (!releaseExecutor.awaitTermination(3, TimeUnit.SECONDS))
                releaseExecutor.shutdownNow();
            if (!parseExecutor.awaitTermination(3, TimeUnit.SECONDS))
                parseExecutor.shutdownNow();
        } catch (InterruptedException e) {
            // An interrupt during the wait forces both executors down and restores the caller's
            // interrupt flag.
            releaseExecutor.shutdownNow();
            parseExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Produces first-frame thumbnails for video items and hands each result to a callback, with null
 * meaning failure. load answers at once when the instance is closed, the path is poisoned, or the
 * image is already in the in-memory LRU. Otherwise it joins an in-flight request for the same path
 * or starts one on a two-thread priority pool. The task calls frame, which tries the optional disk
 * cache keyed by path, size and mtime before decoding with StillFrameDecoder and writing back.
 * Successes fill the LRU and clear the path in FailureRegistry, decode failures are recorded
 * there, and every waiting callback is delivered through FxBatcher.
 */
package org.cyrafen;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import org.cyrafen.controller.DiskCache;
import org.cyrafen.media.StillFrameDecoder;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.FailureRegistry;
import org.cyrafen.runtime.FxBatcher;
import org.cyrafen.util.Log;
import org.cyrafen.util.PriorityTask;

/**
 * 视频缩略图：经 FFmpeg 解出首帧，按旋转元数据转正，长边缩到 {@value #THUMB_SIZE}。
 * 结果进磁盘缓存（若有）与内存 LRU；回调在 FX 线程，失败给 null。同一文件的并发请求共用一次解码。
 */
public class MediaThumbnails {

    /**
     * Passed as both the width and height limit to the decoder and as part of the disk cache key,
     * so entries stored under another size never match.
     */
    static final int THUMB_SIZE = 320;
    /**
     * Upper bound on the LRU: the put that makes it 301 entries evicts the least recently accessed
     * one.
     */
    private static final int MEMORY_MAX = 300;

    private final DiskCache diskCache;

    /**
     * Exactly two daemon workers; waiting tasks are ordered by PriorityTask.ORDER rather than by
     * arrival. The queue's 64 is only an initial capacity, since PriorityBlockingQueue is
     * unbounded, so execute rejects only after shutdown.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(64, PriorityTask.ORDER),
            r -> Thread.ofPlatform().daemon(true).name("video-thumb-", 0).unstarted(r));

    /**
     * One future per absolute path while a decode is queued or running; later callers for that
     * path attach to it instead of decoding again.
     */
    private final Map<String, CompletableFuture<Image>> pending = new ConcurrentHashMap<>();

    /**
     * Access order is on, so get also reorders the map; every read and write therefore holds the
     * map's lock.
     */
    private final LinkedHashMap<String, Image> memory = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            return size() > MEMORY_MAX;
        }
    };

    /**
     * Written by shutdown and read by callers and workers on other threads.
     */
    private volatile boolean closed;

    public MediaThumbnails() {
        this(null);
    }

    public MediaThumbnails(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    public void load(PhotoItem item, Consumer<Image> callback) {
        load(item, callback, false);
    }

    /**
     * background only lowers the task's queue priority; cache hits and joined requests are
     * unaffected.
     */
    public void load(PhotoItem item, Consumer<Image> callback, boolean background) {
        String absPath = item.absolutePath();
        // Poisoned paths are answered with null without any decode attempt.
        if (closed || FailureRegistry.getInstance().isPoisoned(absPath)) {
            Platform.runLater(() -> callback.accept(null));
            return;
        }
        Image cached;
        synchronized (memory) {
            cached = memory.get(absPath);
        }
        if (cached != null) {
            Platform.runLater(() -> callback.accept(cached));
            return;
        }
        CompletableFuture<Image> mine = new CompletableFuture<>();
        // putIfAbsent picks a single owner. If two loads for one file race, the first inserts its
        // future and submits the task, and the second receives that future and only adds its
        // callback.
        CompletableFuture<Image> shared = pending.putIfAbsent(absPath, mine);
        if (shared == null) {
            try {
                // The owner submits exactly one task for this path; the callback is attached below
                // whether the task runs or is rejected.
                executor.execute(new PriorityTask(background ? PriorityTask.BACKGROUND_PRIORITY : PriorityTask.DEFAULT_PRIORITY, () -> {
                    Image result = null;
                    try {
                        // Checked again because shutdown can happen while the task waits in the
                        // queue.
                        BufferedImage bi = closed ? null : frame(item.path());
                        if (bi != null) {
                            result = SwingFXUtils.toFXImage(bi, null);
                            synchronized (memory) {
                                memory.put(absPath, result);
                            }
                            FailureRegistry.getInstance().forget(absPath);
                        } else if (!closed) {
                            // Only reached while still open, so a null caused by shutdown is not
                            // counted as a decode failure.
                            FailureRegistry.getInstance().recordFailure(absPath);
                        }
                    } finally {
                        // The image is already in memory by now, so a load arriving after this
                        // removal hits the cache instead of starting a second decode.
                        pending.remove(absPath);
                        mine.complete(result);
                    }
                }));
            } catch (RejectedExecutionException e) {
                // A rejected submit still completes the future with null, so this caller's
                // callback fires and the path can be requested again.
                pending.remove(absPath);
                mine.complete(null);
            }
        }
        (shared != null ? shared : mine)
                .whenComplete((img, ex) -> FxBatcher.getInstance().enqueue(() -> callback.accept(img)));
    }

    /**
     * size and mtime stay 0 without a disk cache. If the stat throws part way, mtime may still be
     * 0, and the mtime > 0 test below then skips the write-back.
     */
    private BufferedImage frame(Path src) {
        long size = 0, mtime = 0;
        if (diskCache != null) {
            try {
                size = Files.size(src);
                mtime = Files.getLastModifiedTime(src).toMillis();
                BufferedImage hit = diskCache.get(src.toString(), size, mtime, THUMB_SIZE);
                if (hit != null) return hit;
            } catch (Exception e) {
                Log.error(() -> "[PV-VIDEO-THUMB] 磁盘缓存查询失败: " + e.getMessage(), e);
            }
        }
        long t0 = System.currentTimeMillis();
        BufferedImage bi = StillFrameDecoder.decode(src.toFile(), THUMB_SIZE, THUMB_SIZE);
        if (bi == null) {
            Log.warn(() -> "[PV-VIDEO-THUMB] 首帧解码失败：" + src.getFileName());
            return null;
        }
        Log.info(() -> "[PV-VIDEO-THUMB] 首帧解码完成：" + src.getFileName() + " " + bi.getWidth() + "×"
                + bi.getHeight() + " 耗时=" + (System.currentTimeMillis() - t0) + "ms");
        // No disk write after shutdown or when the file could not be stat'ed.
        if (diskCache != null && mtime > 0 && !closed) diskCache.put(src.toString(), size, mtime, THUMB_SIZE, bi);
        return bi;
    }

    public void clear() {
        // Drops only the in-memory images; the disk cache and in-flight requests are left alone.
        synchronized (memory) {
            memory.clear();
        }
    }

    public void shutdown() {
        // Set before stopping the pool, so new loads answer null at once and a task that is
        // already running skips decoding and failure recording.
        closed = true;
        executor.shutdownNow();
    }
}

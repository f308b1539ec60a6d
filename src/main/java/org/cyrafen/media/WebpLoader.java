/*
 * Turns WebP photos into JavaFX images sized to a requested bounding box. Each request checks an
 * LRU memory cache first, then an optional disk cache, and only then decodes on one background
 * thread. Requests are keyed by path plus the box rounded up to multiples of 32, and concurrent
 * requests for the same key share one future. Results reach callbacks through FxBatcher, or
 * through Platform.runLater for early exits. Failures are recorded in FailureRegistry, and
 * poisoned paths are refused before any work. After shutdown, every pending and new request gets
 * null.
 */
package org.cyrafen.media;

import java.awt.image.BufferedImage;
import java.io.File;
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
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.FailureRegistry;
import org.cyrafen.runtime.FxBatcher;
import org.cyrafen.util.Log;
import org.cyrafen.util.PriorityTask;

public class WebpLoader {
    private static final long TIMEOUT = 10L;
    private static final int MAX_ENTRIES = 200;
    private static final long MAX_BYTES = 256L * 1024 * 1024; // 256MB

    /**
     * Estimated pixel bytes held by memoryCache; it is read and changed only while holding the
     * memoryCache lock.
     */
    private long cacheBytes = 0;

    /**
     * The single worker means decodes run one at a time, and the priority queue lets user requests
     * overtake queued prefetches. Threads are daemons, so they never keep the JVM alive.
     */
    private final ExecutorService decodeExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(64, PriorityTask.ORDER), r -> Thread.ofPlatform().daemon(true)
            .name("webp-", 0).unstarted(r)
    );
    /**
     * Holds in-flight decodes by cache key. An entry is removed when its decode ends, so later
     * requests go to the memory cache instead.
     */
    private final Map<String, CompletableFuture<Image>> pendingFutures = new ConcurrentHashMap<>();

    private volatile boolean closed = false;
    private final DiskCache diskCache;

    public WebpLoader() {
        this.diskCache = null;
    }

    public WebpLoader(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    /**
     * The access-order flag makes this an LRU map. After each put, removeEldestEntry drops the
     * least recently used entry if there are more than 200 entries or the estimated bytes exceed
     * 256MB, and subtracts that entry's size from cacheBytes.
     */
    private final LinkedHashMap<String, Image> memoryCache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            if (size() > MAX_ENTRIES || cacheBytes > MAX_BYTES) {
                cacheBytes -= sizeOf(eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public static boolean isWebp(PhotoItem item) {
        return item != null && item.image() && "webp".equals(item.extension());
    }

    /**
     * Full-size decode through FFmpeg. Returns null when there is no picture or the decode fails.
     */
    public static BufferedImage decode(File file) {
        // A 0×0 target asks for the picture at full size.
        BufferedImage bi = StillFrameDecoder.decode(file, 0, 0);
        if (bi == null) Log.error(() -> "[PV-WEBP] 同步解码失败：" + file.getName());
        return bi;
    }

    public void decode(PhotoItem item, int maxWidth, int maxHeight, Consumer<Image> callback) {
        this.decode(item, maxWidth, maxHeight, callback, false);
    }
    public void decode(PhotoItem item, int maxWidth, int maxHeight, Consumer<Image> callback, boolean isPrefetch) {
        if (closed) {
            Platform.runLater(() -> callback.accept(null));
            return;
        }
        String itemPath = item.absolutePath();
        // Paths that failed before are answered with null at once, with no new decode attempt.
        if (FailureRegistry.getInstance().isPoisoned(itemPath)) {
            Platform.runLater(() -> callback.accept(null));
            return;
        }

        // Rounding lets nearby sizes share one cache entry: a 1000×700 request becomes 1024×704.
        maxWidth = alignSize(maxWidth);
        maxHeight = alignSize(maxHeight);

        String cacheKey = item.path() + "@" + maxWidth + "x" + maxHeight;
        int finalMaxWidth = maxWidth;
        int finalMaxHeight = maxHeight;
        Log.info(() -> "[PV-WEBP] 请求：" + item.path().getFileName() + " target=" + finalMaxWidth + "×" + finalMaxHeight);

        Image cached;
        // Even get must hold the lock, because an access-ordered LinkedHashMap reorders itself on
        // every read.
        synchronized (memoryCache) { cached = memoryCache.get(cacheKey); }

        if (cached != null) {
            Log.info(() -> "[PV-WEBP] 命中内存缓存：" + item.path().getFileName());
            Platform.runLater(() -> callback.accept(cached));
            return;
        }

        // Concurrent requests for the same key share a single decode
        Path path = item.path();
        CompletableFuture<Image> mine = new CompletableFuture<>();
        // Only the caller whose future was inserted submits a decode; the others just wait on the
        // existing one.
        CompletableFuture<Image> shared = pendingFutures.putIfAbsent(cacheKey, mine);
        boolean iOwn = (shared == null);
        final CompletableFuture<Image> future = iOwn ? mine : shared;

        if (iOwn) {
            try {
                decodeExecutor.execute(new PriorityTask(isPrefetch ? PriorityTask.BACKGROUND_PRIORITY : PriorityTask.DEFAULT_PRIORITY, () -> {
                    try {
                        Image result = decode(path, finalMaxWidth, finalMaxHeight, item);
                        mine.complete(result);
                    } catch (Throwable t) {
                        mine.complete(null);
                    } finally {
                        // Removing the key in finally keeps a failed decode from leaving a future
                        // that later requests would reuse.
                        pendingFutures.remove(cacheKey);
                    }
                }));
            } catch (RejectedExecutionException e) {
                // Once the executor is shut down it rejects new tasks, so the future is completed
                // with null here to keep waiters from hanging.
                pendingFutures.remove(cacheKey);
                mine.complete(null);
            }
        }

        // This runs once for each sharer of the future. The containsKey check stops sharers from
        // adding the same image again and counting its bytes twice.
        future.whenComplete((result, ex) -> FxBatcher.getInstance().enqueue(() -> {
            if (result != null && !result.isError()) {
                synchronized (memoryCache) {
                    if (!memoryCache.containsKey(cacheKey)) {
                        cacheBytes += sizeOf(result);
                        memoryCache.put(cacheKey, result);
                    }
                }
                FailureRegistry.getInstance().forget(itemPath);
                callback.accept(result);
            } else {
                // Failures are not recorded while closing, because shutdown completes every
                // pending future with null.
                if (!closed) FailureRegistry.getInstance().recordFailure(itemPath);
                callback.accept(null);
            }
        }));
    }

    public void clear() {
        synchronized (memoryCache) {
            memoryCache.clear();
            cacheBytes = 0;
        }
    }

    // Estimated size in bytes, assuming 4 bytes per pixel
    private static long sizeOf(Image image) {
        if (image == null) return 0;
        // Before an image finishes loading, its width and height may still be zero, so the
        // requested size is used instead. Example: 1024×704 estimates to 2,883,584 bytes.
        double w = image.getWidth() > 0 ? image.getWidth() : image.getRequestedWidth();
        double h = image.getHeight() > 0 ? image.getHeight() : image.getRequestedHeight();
        return (long) (Math.max(0, w) * Math.max(0, h) * 4);
    }

    public void shutdown() {
        this.closed = true;
        // shutdownNow interrupts the running decode and drops queued ones. Completing the pending
        // futures afterwards ensures each waiting callback still receives null.
        this.decodeExecutor.shutdownNow();
        pendingFutures.values().forEach(f -> f.complete(null));
    }

    // Rounds up to a multiple of 32, at least 32
    private static int alignSize(int n) {
        // Example: 0 becomes 32, 33 becomes 64, and 64 stays 64.
        return Math.max(32, ((n + 31) / 32) * 32);
    }

    private Image decode(Path src, int maxW, int maxH, PhotoItem item) {
        // The disk cache is keyed by the longer side together with file size and modification
        // time, so an edited file misses the cache.
        int targetSize = Math.max(maxW, maxH);

        if (diskCache != null && !closed) {
            try {
                long size = Files.size(src);
                long mtime = Files.getLastModifiedTime(src).toMillis();
                BufferedImage diskHit = diskCache.get(src.toString(), size, mtime, targetSize);
                if (diskHit != null) {
                    FailureRegistry.getInstance().forget(item.absolutePath());
                    Log.info(() -> "[PV-WEBP] 命中磁盘缓存：" + src.getFileName());
                    return SwingFXUtils.toFXImage(diskHit, null);
                }
            } catch (Exception e) {
                Log.error(() -> "[PV-WEBP] 磁盘缓存查询失败: " + e.getMessage(), e);
            }
        }

        try {
            // Decoded straight to the aligned target box, so the disk entry for this size holds
            // an image of that size.
            BufferedImage bi = StillFrameDecoder.decode(src.toAbsolutePath().toFile(), maxW, maxH);
            if (bi != null) {
                if (diskCache != null && !closed) {
                    try {
                        long size = Files.size(src);
                        long mtime = Files.getLastModifiedTime(src).toMillis();
                        diskCache.put(src.toString(), size, mtime, targetSize, bi);
                    } catch (Exception e) {
                        Log.error(() -> "[PV-WEBP] 写入磁盘缓存失败: " + e.getMessage(), e);
                    }
                }
                Log.info(() -> "[PV-WEBP] JavaCPP 解码成功：" + src.getFileName());
                return SwingFXUtils.toFXImage(bi, null);
            }
        } catch (Exception e) {
            Log.error(() -> "[PV-WEBP] 解码异常：" + src.getFileName() + " → " + e.getMessage());
        }

        // Returning null tells decode's whenComplete step to record a failure for this path.
        return null;
    }
}

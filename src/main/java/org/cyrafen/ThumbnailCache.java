/*
 * Loads and caches thumbnails for photo items, handing video, WebP and HEIC items to separate
 * loaders and decoding standard images and RAW files itself on priority-ordered daemon thread
 * pools. A standard image is looked up in order: an in-memory cache keyed by path and width
 * bucket, a larger cached bucket for the same path, an optional disk cache, and finally an ImageIO
 * decode that subsamples large baseline JPEGs before a two-stage downscale. Concurrent requests
 * for one key are merged in inFlight so a single decode answers every callback, and background
 * requests wait until the user has been idle. RAW files try their embedded EXIF thumbnail first
 * and fall back to RawDecoder on a single thread. dispose() shuts the pools down and answers
 * pending standard-image callbacks with null, so no work should be submitted after it.
 */
package org.cyrafen;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageReadParam;

import org.cyrafen.app.ExifReader;
import org.cyrafen.controller.DiskCache;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.media.WebpLoader;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.FailureRegistry;
import org.cyrafen.runtime.FxBatcher;
import org.cyrafen.runtime.IdleDetector;
import org.cyrafen.runtime.MemoryMonitor;
import org.cyrafen.util.Log;
import org.cyrafen.util.PriorityTask;

public class ThumbnailCache {
    /**
     * SIZED_CACHE_MAX caps sizedCache entries; BUCKET_STEP is the granularity bucketFor rounds up
     * to; SCALE_FACTOR enlarges the requested width before bucketing, so a 200 px request becomes
     * 300 and then bucket 320.
     */
    private static final int SIZED_CACHE_MAX = 300, BUCKET_STEP = 32;
    private static final double SCALE_FACTOR = 1.5;

    // ── CPU 感知的解码并发控制 ──
    // 根据核心数动态调整并发度：1 核机器解码工作者 = 1，4 核 = 3，8 核 = 7
    private static final int WORKER_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    // 限制同时进行的图片解码任务数
    private static final Semaphore decodeSlots = new Semaphore(Math.max(1, WORKER_THREADS - 1));

    /**
     * Two daemon threads extract EXIF thumbnails. Core and maximum sizes are equal and the
     * priority queue is unbounded (64 is only its initial capacity), so execute queues work rather
     * than rejecting it until the pool is shut down. Every task submitted here is a PriorityTask,
     * which the queue's comparator orders.
     */
    private final ExecutorService thumbExecutor = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(64, PriorityTask.ORDER), // 优先级队列
            runnable -> {
                Thread t = new Thread(runnable, "exif-thumb");
                t.setDaemon(true);
                return t;
            }
    );

    /**
     * One thread, so RAW decodes run strictly one at a time, ordered by priority.
     */
    private final ExecutorService rawExecutor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(64, PriorityTask.ORDER), // 优先级队列
            runnable -> {
                Thread t = new Thread(runnable, "libraw");
                t.setDaemon(true);
                return t;
            }
    );

    /**
     * WORKER_THREADS threads run standard-image tasks, but decodeSlots lets only max(1,
     * WORKER_THREADS − 1) of them decode at once; on 8 cores that is 7 workers and 6 slots.
     */
    private final ExecutorService stdExecutor = new ThreadPoolExecutor(
            WORKER_THREADS, WORKER_THREADS, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(64, PriorityTask.ORDER), // 优先级队列
            runnable -> {
                // Thread numbers come from the static counter declared below, which is initialised
                // at class load, before any instance builds this pool.
                Thread t = new Thread(runnable, "std-img-" + stdThreadIds.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
    );
    /**
     * Static, so thread names keep counting across every ThumbnailCache instance.
     */
    private static final AtomicInteger stdThreadIds = new AtomicInteger(1);

    private final MediaThumbnails mediaThumbs;
    private final HeicDecoder heicDecoder;
    private final WebpLoader webpDecoder;
    private final DiskCache diskCache;
    /**
     * Keeps warmUpImageIo from starting its thread more than once per instance.
     */
    private volatile boolean warmUpStarted;

    /**
     * Maps a sizedCache key to the callbacks waiting for it; always accessed under
     * synchronized(inFlight). An entry lives from the first request until the load finishes, fails
     * or is cancelled, and whoever removes it owns the duty to answer its callbacks.
     */
    private final Map<String, PendingLoad> inFlight = new HashMap<>();
    /**
     * A background standard-image load runs only after IdleDetector reports at least this much
     * idle time, unless a foreground request has joined it.
     */
    private static final long IDLE_DEFER_MS = 5000L;
    /**
     * Static single-thread scheduler shared by all instances; it only re-submits deferred
     * background tasks to stdExecutor.
     */
    private static final ScheduledExecutorService deferExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread t = new Thread(runnable, "thumb-bg-defer");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set by dispose; checked before new work and inside deferred and disk-cache steps, so work
     * reaching those checks afterwards answers null or skips the disk.
     */
    private volatile boolean disposed;

    /**
     * Access-ordered LRU of EXIF thumbnails keyed by path string and capped at 500 entries; filled
     * by loadFallback and loadExifOrRaw and guarded by its own monitor.
     */
    private final LinkedHashMap<String, Image> exifCache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) { return size() > 500; }
    };

    /**
     * Access-ordered LRU keyed "path@bucket". Its monitor also guards bucketIndex, and both must
     * change together so a bucket found in the index is still in the cache.
     */
    private final LinkedHashMap<String, Image> sizedCache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            // Called by put while the caller already holds the sizedCache lock, so touching
            // bucketIndex here stays consistent. The 301st entry evicts the least recently used
            // one.
            if (size() > SIZED_CACHE_MAX) {
                // 解析 key 并从 bucketIndex 中移除对应条目，避免内存泄漏
                int at = eldest.getKey().lastIndexOf('@');
                if (at > 0) {
                    // The part before the last '@' is the path's string form and the part after is
                    // the bucket; lastIndexOf keeps an '@' inside the path intact.
                    java.nio.file.Path p = java.nio.file.Path.of(eldest.getKey().substring(0, at));
                    NavigableMap<Integer, Image> bm = bucketIndex.get(p);
                    if (bm != null) {
                        bm.remove(Integer.parseInt(eldest.getKey().substring(at + 1)));
                        if (bm.isEmpty()) bucketIndex.remove(p);
                    }
                }
                return true;
            }
            return false;
        }
    };

    /** 按原图路径存储每个 bucket 变体的索引：Path → NavigableMap<bucket, Image> */
    private final Map<java.nio.file.Path, NavigableMap<Integer, Image>> bucketIndex = new HashMap<>();

    /**
     * Public so it can be registered with MemoryMonitor; both callbacks post their work to the FX
     * thread and trim under the sizedCache lock.
     */
    public final MemoryMonitor.Listener memoryListener = new MemoryMonitor.Listener() {
        @Override
        public void onWarning() {
            // Warning level drops the oldest half: iteration of an access-ordered map runs from
            // least to most recently used, so 300 entries shrink to 150.
            Platform.runLater(() -> {
                int before;
                synchronized (sizedCache) {
                    before = sizedCache.size();
                    int target = before / 2;
                    var it = sizedCache.entrySet().iterator();
                    // Removing through the iterator keeps iteration valid; calling
                    // sizedCache.remove inside the loop would throw
                    // ConcurrentModificationException.
                    while (it.hasNext() && sizedCache.size() > target) {
                        var e = it.next();
                        it.remove();
                        // 清理 bucketIndex 中对应条目
                        int at = e.getKey().lastIndexOf('@');
                        if (at > 0) {
                            java.nio.file.Path p = java.nio.file.Path.of(e.getKey().substring(0, at));
                            NavigableMap<Integer, Image> bm = bucketIndex.get(p);
                            if (bm != null) {
                                bm.remove(Integer.parseInt(e.getKey().substring(at + 1)));
                                if (bm.isEmpty()) bucketIndex.remove(p);
                            }
                        }
                    }
                }
                Log.info(() -> "[PV-THUMB] M2 警告修剪：" + before + " → " + sizedCache.size() + " 项");
            });
        }
        @Override
        public void onCritical() {
            // Critical level empties the sized cache and its index entirely; the EXIF cache is
            // left alone.
            Platform.runLater(() -> {
                synchronized (sizedCache) {
                    int before = sizedCache.size();
                    sizedCache.clear();
                    bucketIndex.clear();
                    Log.warn(() -> "[PV-THUMB] M2 紧急清空：" + before + " 项");
                }
            });
        }
    };

    /**
     * Collects every callback for one key. foreground becomes true as soon as any foreground
     * request joins, which lets a deferred background task skip its idle wait; callbacks are only
     * modified under the inFlight lock.
     */
    private static final class PendingLoad {
        final List<Consumer<Image>> callbacks = new ArrayList<>();
        volatile boolean foreground;
        PendingLoad(Consumer<Image> first) { callbacks.add(first); }
    }

    /**
     * Without a disk cache argument the disk tier is skipped.
     */
    public ThumbnailCache(HeicDecoder heic) {
        this(heic, null);
    }

    public ThumbnailCache(HeicDecoder heic, DiskCache diskCache) {
        this.heicDecoder = heic;
        this.diskCache = diskCache;
        this.mediaThumbs = new MediaThumbnails(diskCache);
        this.webpDecoder = new WebpLoader(diskCache);
        warmUpImageIo();
    }

    /**
     * No HEIC decoder and no disk cache: HEIC requests answer null and only memory caches are
     * used.
     */
    public ThumbnailCache() {
        this.heicDecoder = null;
        this.diskCache = null;
        this.mediaThumbs = new MediaThumbnails();
        this.webpDecoder = new WebpLoader();
        warmUpImageIo();
    }

    /**
     * Touches the ImageIO plugin registry and runs a 1×1 JPEG write/read round trip on a daemon
     * thread so the first real decode does not pay that start-up cost; failure is only logged.
     */
    private void warmUpImageIo() {
        if (warmUpStarted) return;
        warmUpStarted = true;
        Thread t = new Thread(() -> {
            try {
                javax.imageio.ImageIO.getImageReadersByFormatName("JPEG").hasNext();
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "jpg", baos);
                javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(baos.toByteArray()));
                Log.info(() -> "[PV-THUMB] ImageIO SPI 预热完成");
            } catch (Throwable any) {
                Log.error(() -> "[PV-THUMB] ImageIO SPI 预热失败（★ImageIO 通道不可用，标准图片缩略图将失败）: " + any);
            }
        }, "imageio-warmup");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Counts distinct keys being loaded, not callbacks.
     */
    public int pendingCount() {
        synchronized (inFlight) { return inFlight.size(); }
    }

    /**
     * Fills caches only: each branch runs at background priority with a callback that discards the
     * result. The first matching type flag wins, so WebP and HEIC are checked before RAW; purpose
     * only reaches log lines.
     */
    public void preload(PhotoItem item, double targetW, String purpose) {
        if (disposed) return;
        if (item.webp()) {
            loadWebpThumbnail(item, (int) targetW, img -> {}, true);
        } else if (item.heic()) {
            loadHeicThumbnail(item, (int) targetW, i -> {}, true);
        } else if (item.raw()) {
            loadExifOrRaw(item, i -> {}, true);
        } else if (item.video()) {
            loadVideoThumbnail(item, i -> {}, true);
        } else if (item.image()) {
            loadImage(item, targetW, img -> {}, true, purpose);
        }
    }

    /**
     * Foreground load labelled for on-screen display.
     */
    public void loadImage(PhotoItem item, double targetW, Consumer<Image> callback) {
        loadImage(item, targetW, callback, false, "前台显示");
    }

    /**
     * Picks the log label from the background flag.
     */
    public void loadWithPriority(PhotoItem item, double targetW, Consumer<Image> callback, boolean background) {
        loadImage(item, targetW, callback, background, background ? "后台预取" : "前台显示");
    }

    /**
     * RAW files leave for the EXIF/RAW path before the disposed check, which loadExifOrRaw repeats
     * itself. Cache hits call the callback directly on the caller's thread; all other answers come
     * later through Platform.runLater or FxBatcher.
     */
    public void loadImage(PhotoItem item, double targetW, Consumer<Image> imageCallback, boolean isBackground, String purpose) {
        // Non-images and refusals are answered asynchronously on the FX thread with null.
        if (!item.image()) { Platform.runLater(() -> imageCallback.accept(null)); return; }
        if (item.raw()) { loadExifOrRaw(item, imageCallback, isBackground); return; }
        if (disposed) { Platform.runLater(() -> imageCallback.accept(null)); return; }

        String path = item.absolutePath();
        if (FailureRegistry.getInstance().isPoisoned(path)) {
            Platform.runLater(() -> imageCallback.accept(null));
            return;
        }

        // Example: targetW 200 → 300 → bucketFor gives 320, so the key is the path followed by
        // "@320".
        int b = bucketFor(targetW * SCALE_FACTOR);
        Path imgPath = item.path();
        String key = imgPath + "@" + b;

        // ① 精确 bucket 命中：直接复用
        Image hit;
        synchronized (sizedCache) { hit = sizedCache.get(key); }
        // Exact hit is delivered synchronously, before returning.
        if (hit != null) {
            Log.info(() -> "[PV-THUMB] 内存缓存命中：" + item.path().getFileName() + " bucket=" + b + " 来自=" + purpose);
            imageCallback.accept(hit);
            return;
        }

        // ② 较大 bucket 复用：从 bucketIndex 中查找 ceiling 条目
        synchronized (sizedCache) {
            // ceilingEntry(b) yields the smallest cached bucket ≥ b; error images are skipped by
            // walking higherEntry. With buckets 320 and 640 cached, a request for 160 gets the 320
            // image. The callback runs while the sizedCache lock is held.
            NavigableMap<Integer, Image> bm = bucketIndex.get(imgPath);
            if (bm != null) {
                var ce = bm.ceilingEntry(b);
                while (ce != null) {
                    if (!ce.getValue().isError()) {
                        int bucketSize = ce.getKey();
                        Log.info(() -> "[PV-THUMB] 大桶复用：" + item.path().getFileName()
                                + " bucket=" + b + " → " + bucketSize + " 来自=" + purpose);
                        imageCallback.accept(ce.getValue());
                        return;
                    }
                    ce = bm.higherEntry(ce.getKey());
                }
            }
        }

        // Only the first request for a key creates the PendingLoad and submits a task; later ones
        // append their callback and, if foreground, upgrade the pending load.
        boolean enqueueNow = false;
        PendingLoad pl;
        synchronized (inFlight) {
            PendingLoad existing = inFlight.get(key);
            if (existing != null) {
                existing.callbacks.add(imageCallback);
                if (!isBackground) existing.foreground = true;
                pl = existing;
            } else {
                pl = new PendingLoad(imageCallback);
                pl.foreground = !isBackground;
                inFlight.put(key, pl);
                enqueueNow = true;
            }
        }
        if (!enqueueNow) return;

        try {
            // One-element array so the lambda can re-submit the very PriorityTask that wraps it;
            // it is assigned before the first execute.
            PriorityTask[] pt = new PriorityTask[1];
            // 后台加载：延迟提交，等待空闲
            Runnable task = () -> {
                // ☆ 后台任务在执行前再次检查空闲状态，让用户操作优先
                if (isBackground && !pl.foreground && !IdleDetector.getInstance().isIdleFor(IDLE_DEFER_MS)) {
                    // 用户仍处于活跃状态，重新延迟
                    long remaining = IDLE_DEFER_MS - IdleDetector.getInstance().idleMillis() + 100;
                    // Waits out the remaining idle time plus 100 ms, at least 100 ms; after 1200
                    // ms idle the delay is 5000 − 1200 + 100 = 3900 ms. The task then runs again
                    // and re-checks idleness.
                    deferExecutor.schedule(() -> {
                        // 取消状态检查（check disposed）
                        if (disposed) {
                            // Disposed while waiting: drain the pending load and answer all its
                            // callbacks with null.
                            PendingLoad dead;
                            synchronized (inFlight) { dead = inFlight.remove(key); }
                            if (dead != null) {
                                for (Consumer<Image> cb : dead.callbacks)
                                    Platform.runLater(() -> cb.accept(null));
                            }
                            return;
                        }
                        // Re-submits the same PriorityTask, keeping its original priority.
                        try {
                            // 重新提交同一任务，执行时再次检查空闲状态
                            stdExecutor.execute(pt[0]);
                        } catch (RejectedExecutionException ignored) {
                            // Rejected because the pool has shut down: answer all waiting
                            // callbacks with null.
                            PendingLoad dead;
                            synchronized (inFlight) { dead = inFlight.remove(key); }
                            if (dead != null) {
                                for (Consumer<Image> cb : dead.callbacks)
                                    Platform.runLater(() -> cb.accept(null));
                            }
                        }
                    }, Math.max(100, remaining), TimeUnit.MILLISECONDS);
                    // Returns before acquiring a decode slot, so deferred background work never
                    // holds one.
                    return;
                }
                // 用户已空闲或为前台请求：正常解码路径
                boolean acquired;
                // Blocks the pool thread until a slot is free. An interrupt, as sent by
                // shutdownNow, restores the interrupt flag and answers every waiting callback with
                // null.
                try { decodeSlots.acquire(); acquired = true; }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); PendingLoad dead; synchronized (inFlight) { dead = inFlight.remove(key); } if (dead != null) for (Consumer<Image> cb : dead.callbacks) Platform.runLater(() -> cb.accept(null)); return; }
                try {
                    // Returns null on failure, and waiting callbacks then receive null.
                    Image image = loadAndCache(item, imgPath, key, b, path, purpose);
                    PendingLoad toNotify;
                    // loadAndCache has already put the image into sizedCache, so a request
                    // arriving after this removal hits the cache, while one arriving before it was
                    // appended to the list being notified.
                    synchronized (inFlight) { toNotify = inFlight.remove(key); }
                    // Null when dispose already drained this key and answered its callbacks.
                    if (toNotify == null) return;
                    for (Consumer<Image> cb : toNotify.callbacks)
                        FxBatcher.getInstance().enqueue(() -> cb.accept(image));
                } finally { if (acquired) decodeSlots.release(); }
            };

            // 根据前台/后台设置优先级（前台 DEFAULT_PRIORITY > 后台 BACKGROUND_PRIORITY）
            pt[0] = new PriorityTask(isBackground ? PriorityTask.BACKGROUND_PRIORITY : PriorityTask.DEFAULT_PRIORITY, task);
            stdExecutor.execute(pt[0]);
        } catch (RejectedExecutionException ignored) {
            // stdExecutor refuses work only after shutdown; answer everyone with null.
            PendingLoad toNotify;
            synchronized (inFlight) { toNotify = inFlight.remove(key); }
            if (toNotify != null) for (Consumer<Image> cb : toNotify.callbacks) Platform.runLater(() -> cb.accept(null));
        }
    }

    /**
     * Runs on a std worker holding a decode slot. Both the disk path and the decode path put the
     * result into sizedCache and bucketIndex together; success clears the path from
     * FailureRegistry and decode failure records it there.
     */
    private Image loadAndCache(PhotoItem item, java.nio.file.Path imgPath, String key, int b, String path, String purpose) {
        // ③ 磁盘缓存
        if (diskCache != null && !disposed) {
            try {
                // File size and modification time are part of the disk lookup, so an edited file
                // misses the disk cache.
                long fileSize = java.nio.file.Files.size(imgPath);
                long fileMtime = java.nio.file.Files.getLastModifiedTime(imgPath).toMillis();
                BufferedImage diskImg = diskCache.get(imgPath.toString(), fileSize, fileMtime, b);
                if (diskImg != null) {
                    Log.info(() -> "[PV-THUMB] 磁盘缓存命中：" + item.path().getFileName() + " bucket=" + b + " 来自=" + purpose);
                    FailureRegistry.getInstance().forget(path);
                    // A null destination makes toFXImage allocate a new WritableImage.
                    WritableImage cleared = SwingFXUtils.toFXImage(diskImg, null);
                    synchronized (sizedCache) {
                        sizedCache.put(key, cleared);
                        bucketIndex.computeIfAbsent(imgPath, _k -> new TreeMap<>()).put(b, cleared);
                    }
                    return cleared;
                }
            } catch (Exception ex) {
                Log.error(() -> "[PV-THUMB] 磁盘缓存查询失败: " + ex.getMessage(), ex);
            }
        }

        // ④ ImageIO 解码 + 降采样
        try {
            long start = System.currentTimeMillis();
            // Subsampled fast path for large baseline JPEGs, otherwise full decode; either result
            // fits within bucket×bucket.
            BufferedImage src = decodeScaled(imgPath, b);
            long took = System.currentTimeMillis() - start;
            // Null means ImageIO found no reader for the file; this counts as a failure for the
            // path.
            if (src == null) {
                Log.info(() -> "[PV-THUMB] ImageIO 解码失败：" + item.path().getFileName() + " 来自=" + purpose);
                FailureRegistry.getInstance().recordFailure(path);
                return null;
            }
            FailureRegistry.getInstance().forget(path);

            // 写入磁盘缓存
            if (diskCache != null && !disposed) {
                // The downscaled image, not the original, is stored under this bucket.
                try {
                    long fileSize = java.nio.file.Files.size(imgPath);
                    long fileMtime = java.nio.file.Files.getLastModifiedTime(imgPath).toMillis();
                    diskCache.put(imgPath.toString(), fileSize, fileMtime, b, src);
                } catch (Exception ex) {
                    Log.error(() -> "[PV-THUMB] 写入磁盘缓存失败: " + ex.getMessage(), ex);
                }
            }

            Log.info(() -> "[PV-THUMB] ImageIO 解码完成：" + item.path().getFileName() + " " + src.getWidth() + "×" + src.getHeight() + " 耗时=" + took + "ms 来自=" + purpose);

            // Converted copy is what both caches and callbacks share.
            WritableImage image = SwingFXUtils.toFXImage(src, null);
            synchronized (sizedCache) {
                sizedCache.put(key, image);
                bucketIndex.computeIfAbsent(imgPath, _k -> new TreeMap<>()).put(b, image);
            }
            return image;
        } catch (Exception ex) {
            Log.error(() -> "[PV-THUMB] 解码失败: " + ex.getMessage(), ex);
            FailureRegistry.getInstance().recordFailure(path);
            return null;
        }
    }

    // ── 降采样解码：Baseline JPEG 的 source subsampling + Java 2D 二阶段缩放 ──

    /**
     * 解码主入口。对于 Baseline JPEG 大图使用 source subsampling，
     * 其他格式 / 小图 / Progressive JPEG 回退到完整解码。
     */
    private static BufferedImage decodeScaled(java.nio.file.Path file, int bucket) throws Exception {
        // ★ 快速通道：解析 JPEG SOF 标记后尝试 subsampling 解码
        BufferedImage subsampled = decodeSubsampled(file.toFile(), bucket);
        // Non-null only for baseline JPEGs large enough to subsample; everything else takes the
        // full decode.
        if (subsampled != null) return subsampled;

        // ★ 回退通道：完整解码 + Java 2D 二阶段缩放（2× 连续 drawImage）
        //   处理 Progressive JPEG / PNG / GIF / BMP 等格式
        BufferedImage full = javax.imageio.ImageIO.read(file.toFile());
        // ImageIO.read returns null when no registered reader accepts the file.
        if (full == null) return null;
        return scaleDown(full, bucket);
    }

    /**
     * 解析 JPEG SOI + SOF marker，提取编码标记、组件数和尺寸，不做像素解码。
     *
     * @return record{标记, 组件数, 宽, 高}；非 JPEG 或解析失败返回 null
     */
    private static JpegInfo readJpegInfo(File f) {
        // Walks marker segments without decoding pixels, reading through a 32 KiB buffer; the
        // guard stops after 10000 bytes or segments.
        try (java.io.InputStream in = new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(f.toPath()), 32768)) {
            // SOI 验证
            if (in.read() != 0xFF || in.read() != 0xD8) return null;

            // prevFF remembers a preceding 0xFF; runs of 0xFF fill bytes keep it set and are
            // skipped.
            boolean prevFF = false;
            for (int guard = 0; guard < 10000; guard++) {
                int b = in.read();
                if (b < 0) return null; // EOF
                if (b == 0xFF) { prevFF = true; continue; }
                // A byte not preceded by 0xFF where a marker should start means the stream is not
                // positioned on a marker.
                if (!prevFF) return null; // 结构损坏
                prevFF = false;
                int marker = 0xFF00 | b;

                // SOFn（不含 DHT C4 / JPG C8 / DAC CC）: [len:2][precision:1][h:2][w:2][comps:1]
                if (marker >= 0xFFC0 && marker <= 0xFFCF && marker != 0xFFC4 && marker != 0xFFC8 && marker != 0xFFCC) {
                    in.read(); in.read(); // segment length
                    in.read(); // sample precision
                    // SOF stores height before width. An EOF read gives (−1 << 8) | −1 = −1, so a
                    // truncated header fails the positive-size check below.
                    int h = (in.read() << 8) | in.read();
                    int w = (in.read() << 8) | in.read();
                    int comps = in.read();
                    if (w <= 0 || h <= 0) return null;
                    return new JpegInfo(marker, comps, w, h);
                }

                // SOS(DA) = 扫描开始，此前未找到 SOF
                if (marker == 0xFFDA) return null;

                // RST / TEM 无长度字段（FFD0~FFD7）
                if (marker >= 0xFFD0 && marker <= 0xFFD7) continue;

                // 其他 marker: 读长度后跳过
                int segLen = (in.read() << 8) | in.read(); // 长度包含这2字节
                // The length counts its own two bytes, so anything below 2 is corrupt; EOF also
                // lands here as −1.
                if (segLen < 2) return null;
                // skip may return fewer bytes than asked; a short skip aborts the parse.
                if (in.skip(segLen - 2L) != segLen - 2L) return null;
            }
            // Guard exhausted without finding a frame header.
            return null; // 超限
        } catch (java.io.IOException ex) {
            return null;
        }
    }

    /** SOF 标记信息 */
    private record JpegInfo(int marker, int components, int width, int height) {
        /**
         * Only SOF0 and SOF1 with 1–3 components qualify; progressive SOF2, other SOF types and
         * 4-component images take the full-decode path.
         */
        boolean isBaselineJpeg() {
            return (marker == 0xFFC0 || marker == 0xFFC1)  // SOF0 或 SOF1
                    && components >= 1 && components <= 3
                    && width > 0 && height > 0;
        }
    }

    /**
     * 快速通道：利用 ImageReader 的 source subsampling 直接读出缩小后的图像。
     * 仅适用于原文件尺寸远大于目标 bucket 的 baseline JPEG。
     *
     * @return 降采样后的 BufferedImage，不支持时返回 null
     */
    private static BufferedImage decodeSubsampled(File file, int bucket) {
        // A null result or a non-baseline frame sends decodeScaled to the full decode.
        JpegInfo info = readJpegInfo(file);
        if (info == null || !info.isBaselineJpeg()) return null;

        // subsample 因子：选使短边输出 ≥ bucket 的最大因子
        int shortSide = Math.min(info.width(), info.height());
        // Picks the largest factor whose short side still reaches the bucket. For 4000×3000 and
        // bucket 320, 3000/8 = 375 ≥ 320 gives 8; for bucket 480, 375 < 480 but 750 ≥ 480 gives 4.
        // A 600 px short side with bucket 320 gets no factor and returns null.
        int subsample = 1;
        for (int factor : new int[]{8, 4, 2}) {
            if (shortSide / factor >= bucket) {
                subsample = factor;
                break;
            }
        }
        if (subsample == 1) return null; // 不够大，无需 subsampling

        javax.imageio.stream.ImageInputStream stream = null;
        javax.imageio.ImageReader reader = null;
        try {
            // createImageInputStream returns null when no stream provider handles the file.
            stream = javax.imageio.ImageIO.createImageInputStream(file);
            if (stream == null) return null;

            var readers = javax.imageio.ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) return null;
            // The first reader ImageIO offers for this stream is used.
            reader = readers.next();
            // 忽略元数据
            reader.setInput(stream, false, true);
            ImageReadParam param = reader.getDefaultReadParam();
            // Keeps every nth pixel in both directions starting at offset 0, so the reader outputs
            // roughly width/n × height/n.
            param.setSourceSubsampling(subsample, subsample, 0, 0);

            BufferedImage subsampledImg = reader.read(0, param);
            if (subsampledImg == null) return null;

            // 二阶段精缩放（subsample 输出仍可能 > bucket，例如 4000×3000/8 → 500×375）
            return scaleDown(subsampledImg, bucket);
        } catch (Throwable ignored) {
            // Any Throwable here yields null, and decodeScaled then performs the full decode.
            return null;
        } finally {
            // Reader and stream are released on every exit path.
            if (reader != null) reader.dispose();
            if (stream != null) try { stream.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * 二阶段高质量缩放：2× 连续降采样 → 最终精缩放。
     */
    private static BufferedImage scaleDown(BufferedImage full, int bucket) {
        // The bucket bounds the longer side. Images already within bucket×bucket are returned
        // unchanged, so nothing is upscaled.
        int srcW = full.getWidth(), srcH = full.getHeight();
        if (srcW <= bucket && srcH <= bucket) return full;

        // Uniform scale fitting both sides: 500×375 into bucket 320 gives min(0.64, 0.853) = 0.64,
        // hence 320×240.
        double scale = Math.min((double) bucket / srcW, (double) bucket / srcH);
        int finalW = Math.max(1, (int) (srcW * scale));
        int finalH = Math.max(1, (int) (srcH * scale));
        // Keeps an alpha channel only when the source has one.
        int imageType = full.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;

        BufferedImage src = full;
        int w = srcW, h = srcH;

        // ★ 第一阶段：2× 连续降采样，逼近 2× finalW~2× finalH 时停止
        while (w > finalW * 2 || h > finalH * 2) {
            // Halves while either side exceeds twice the target, never going below it. 4000×3000
            // toward 320×240 passes 2000×1500, 1000×750 and 500×375, then stops since 500 ≤ 640
            // and 375 ≤ 480.
            int nw = Math.max(w / 2, finalW);
            int nh = Math.max(h / 2, finalH);
            BufferedImage half = new BufferedImage(nw, nh, imageType);
            Graphics2D g = half.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(src, 0, 0, nw, nh, null);
            g.dispose();
            // Intermediate images are flushed; the caller's original image is left untouched.
            if (src != full) src.flush();
            src = half;
            w = nw;
            h = nh;
        }

        // ★ 第二阶段：精缩放到目标尺寸
        if (w == finalW && h == finalH) return src;
        // Final bicubic pass to the exact target size.
        BufferedImage fin = new BufferedImage(finalW, finalH, imageType);
        Graphics2D g = fin.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(src, 0, 0, finalW, finalH, null);
        g.dispose();
        // Releases the last intermediate image unless it is the original.
        if (src != full) src.flush();
        return fin;
    }

    /**
     * Rounds up to a multiple of 32 with a minimum of 32: 0 → 32, 240 → 256, 300 → 320.
     */
    private static int bucketFor(double target) {
        return Math.max(BUCKET_STEP, (int) Math.ceil(target / BUCKET_STEP) * BUCKET_STEP);
    }

    /**
     * Video thumbnails come entirely from MediaThumbnails.
     */
    public void loadVideoThumbnail(PhotoItem item, Consumer<Image> imageCallback) {
        mediaThumbs.load(item, imageCallback);
    }

    public void loadVideoThumbnail(PhotoItem item, Consumer<Image> imageCallback, boolean background) {
        mediaThumbs.load(item, imageCallback, background);
    }

    /**
     * Without a HEIC decoder the callback receives null on the FX thread.
     */
    public void loadHeicThumbnail(PhotoItem item, int desiredWidth, Consumer<Image> imageCallback) {
        if (heicDecoder != null) heicDecoder.decode(item, desiredWidth, imageCallback);
        else Platform.runLater(() -> imageCallback.accept(null));
    }

    public void loadHeicThumbnail(PhotoItem item, int desiredWidth, Consumer<Image> imageCallback, boolean background) {
        if (heicDecoder != null) heicDecoder.decode(item, desiredWidth, imageCallback, background);
        else Platform.runLater(() -> imageCallback.accept(null));
    }

    /**
     * The desired width is passed as both the width and height arguments.
     */
    public void loadWebpThumbnail(PhotoItem item, int desiredWidth, Consumer<Image> imageCallback) {
        webpDecoder.decode(item, desiredWidth, desiredWidth, imageCallback);
    }

    public void loadWebpThumbnail(PhotoItem item, int desiredWidth, Consumer<Image> imageCallback, boolean background) {
        webpDecoder.decode(item, desiredWidth, desiredWidth, imageCallback, background);
    }

    public void loadThumbnail(PhotoItem item, double targetW, Consumer<Image> imageCallback) {
        loadThumbnail(item, targetW, imageCallback, false);
    }

    /** 支持后台优先级参数的版本 */
    public void loadThumbnail(PhotoItem item, double targetW, Consumer<Image> imageCallback, boolean isBackground) {
        // Dispatch order matters: video, WebP and HEIC go to their own loaders, audio answers
        // null, and everything else takes the two-track path below.
        if (item.video()) {
            loadVideoThumbnail(item, imageCallback, isBackground);
        } else if (item.webp()) {
            loadWebpThumbnail(item, (int) targetW, imageCallback, isBackground);
        } else if (item.heic()) {
            loadHeicThumbnail(item, (int) targetW, imageCallback, isBackground);
        } else if (item.audio()) {
            Platform.runLater(() -> imageCallback.accept(null));
        } else {
            // Two loads race here: the EXIF thumbnail and the sized decode. Null and error results
            // are filtered, so the callback may run zero, one or two times, and the shown code
            // fixes no order between the two answers.
            loadFallback(item, img -> { if (img != null && !img.isError()) imageCallback.accept(img); });
            loadWithPriority(item, targetW, img -> { if (img != null && !img.isError()) imageCallback.accept(img); }, isBackground);
        }
    }

    /**
     * One sized thumbnail of any kind, answered exactly once (null for audio or on failure). Unlike
     * loadThumbnail, no EXIF thumbnail is sent first.
     */
    public void requestThumbnail(PhotoItem item, int size, Consumer<Image> imageCallback) {
        if (item.video()) loadVideoThumbnail(item, imageCallback);
        else if (item.webp()) loadWebpThumbnail(item, size, imageCallback);
        else if (item.heic()) loadHeicThumbnail(item, size, imageCallback);
        else if (item.audio()) Platform.runLater(() -> imageCallback.accept(null));
        else loadImage(item, size, imageCallback);
    }

    /** Idle task: writes the thumbnails queued for the disk cache. */
    public void flushPendingWrites() {
        // Does nothing when no disk cache was supplied.
        if (diskCache != null) diskCache.flushPendingWrites();
    }

    public WebpLoader getWebpDecoder() { return webpDecoder; }

    /**
     * disposed is set first so deferred tasks and new calls refuse work; shutdownNow drops queued
     * tasks and interrupts running ones, then every pending standard-image callback receives null.
     */
    public void dispose() {
        disposed = true;
        mediaThumbs.shutdown();
        thumbExecutor.shutdownNow();
        rawExecutor.shutdownNow();
        stdExecutor.shutdownNow();
        List<PendingLoad> dead;
        synchronized (inFlight) {
            dead = new ArrayList<>(inFlight.values());
            inFlight.clear();
        }
        // Callbacks are answered outside the inFlight lock on the FX thread.
        for (PendingLoad p : dead)
            for (Consumer<Image> cb : p.callbacks) Platform.runLater(() -> cb.accept(null));
        webpDecoder.shutdown();
        if (heicDecoder != null) heicDecoder.shutdown();
    }

    /**
     * Empties memory caches in this class and in the delegate loaders; the disk cache and loads in
     * flight are left alone.
     */
    public void clear() {
        synchronized (sizedCache) { sizedCache.clear(); bucketIndex.clear(); }
        synchronized (exifCache) { exifCache.clear(); }
        if (heicDecoder != null) heicDecoder.clear();
        mediaThumbs.clear();
        webpDecoder.clear();
        Log.info(() -> "[PV-THUMB] 清空标准图片内存缓存 + EXIF 占位缓存");
    }

    /**
     * shutdownNow cannot be undone, so later submissions to this pool from loadFallback and
     * loadExifOrRaw are rejected and answered with null.
     */
    public void cancelExifLoads() {
        thumbExecutor.shutdownNow();
    }

    /**
     * Only for items flagged as EXIF-thumbnail candidates. Cache hits are answered through
     * Platform.runLater; otherwise the thumbnail is extracted at default priority on thumbExecutor
     * and cached on success.
     */
    public void loadFallback(PhotoItem item, Consumer<Image> imageCallback) {
        if (!item.exifThumbnailCandidate()) { Platform.runLater(() -> imageCallback.accept(null)); return; }
        if (disposed) { Platform.runLater(() -> imageCallback.accept(null)); return; }
        String path = item.path().toString();

        synchronized (exifCache) {
            Image cached = exifCache.get(path);
            if (cached != null) { Platform.runLater(() -> imageCallback.accept(cached)); return; }
        }

        try {
            thumbExecutor.execute(new PriorityTask(PriorityTask.DEFAULT_PRIORITY, () -> {
                byte[] thumbBytes = ExifReader.extractThumbnail(item.path().toFile());
                if (thumbBytes == null) { FxBatcher.getInstance().enqueue(() -> imageCallback.accept(null)); return; }
                try {
                    // Width and height of 0 keep the embedded thumbnail's own size; a bad image is
                    // reported through isError rather than an exception.
                    Image img = new Image(new ByteArrayInputStream(thumbBytes), 0, 0, true, true);
                    if (img.isError()) { FxBatcher.getInstance().enqueue(() -> imageCallback.accept(null)); return; }
                    synchronized (exifCache) { exifCache.put(path, img); }
                    FxBatcher.getInstance().enqueue(() -> imageCallback.accept(img));
                } catch (Exception ex) { FxBatcher.getInstance().enqueue(() -> imageCallback.accept(null)); }
            }));
        } catch (RejectedExecutionException ignored) {
            Platform.runLater(() -> imageCallback.accept(null));
        }
    }

    /**
     * Foreground shorthand for loadExifOrRaw.
     */
    private void loadPreview(PhotoItem item, Consumer<Image> imageCallback) {
        loadExifOrRaw(item, imageCallback, false);
    }

    /**
     * Tries the embedded EXIF thumbnail on a thumb thread and, when it is missing or unreadable,
     * hands the item to decodeRaw, which queues the heavy decode on rawExecutor instead of holding
     * the thumb thread.
     */
    private void loadExifOrRaw(PhotoItem item, Consumer<Image> imageCallback, boolean isBackground) {
        if (disposed) { Platform.runLater(() -> imageCallback.accept(null)); return; }
        String path = item.path().toString();
        synchronized (exifCache) {
            Image cached = exifCache.get(path);
            if (cached != null) { Platform.runLater(() -> imageCallback.accept(cached)); return; }
        }
        try {
            thumbExecutor.execute(new PriorityTask(isBackground ? PriorityTask.BACKGROUND_PRIORITY : PriorityTask.DEFAULT_PRIORITY, () -> {
                byte[] bytes = ExifReader.extractThumbnail(item.path().toFile());
                if (bytes != null) {
                    try {
                        Image img = new Image(new ByteArrayInputStream(bytes), 0, 0, true, true);
                        if (!img.isError()) {
                            synchronized (exifCache) { exifCache.put(path, img); }
                            FxBatcher.getInstance().enqueue(() -> imageCallback.accept(img));
                            return;
                        }
                    } catch (Exception ignored) {}
                }
                // Reached when no EXIF bytes exist, decoding threw, or the image reported an
                // error.
                decodeRaw(item, imageCallback, isBackground);
            }));
        } catch (RejectedExecutionException ignored) {
            Platform.runLater(() -> imageCallback.accept(null));
        }
    }

    /**
     * Foreground shorthand for decodeRaw.
     */
    private void loadRawPreview(PhotoItem item, Consumer<Image> imageCallback) {
        decodeRaw(item, imageCallback, false);
    }

    /**
     * RAW results share the disk cache key scheme with standard images but are never put into
     * sizedCache or exifCache.
     */
    private void decodeRaw(PhotoItem item, Consumer<Image> imageCallback, boolean isBackground) {
        if (disposed || !RawDecoder.isAvailable()) { Platform.runLater(() -> imageCallback.accept(null)); return; }

        Path imgPath = item.path();
        // Fixed bucket: bucketFor(240) = 256, regardless of the requested width.
        int b = bucketFor(160 * 1.5);

        try {
            rawExecutor.execute(new PriorityTask(isBackground ? PriorityTask.BACKGROUND_PRIORITY : PriorityTask.DEFAULT_PRIORITY, () -> {
                // ★ 磁盘缓存命中
                if (diskCache != null && !disposed) {
                    try {
                        long fileSize = java.nio.file.Files.size(imgPath);
                        long fileMtime = java.nio.file.Files.getLastModifiedTime(imgPath).toMillis();
                        BufferedImage diskImg = diskCache.get(imgPath.toString(), fileSize, fileMtime, b);
                        if (diskImg != null) {
                            Log.info(() -> "[PV-RAW] 磁盘缓存命中：" + item.name());
                            WritableImage cleared = SwingFXUtils.toFXImage(diskImg, null);
                            FxBatcher.getInstance().enqueue(() -> imageCallback.accept(cleared));
                            return;
                        }
                    } catch (Exception ex) {
                        Log.error(() -> "[PV-RAW] 磁盘缓存查询失败: " + ex.getMessage(), ex);
                    }
                }

                try {
                    BufferedImage img = RawDecoder.decode(item.path().toFile());
                    if (img == null) { FxBatcher.getInstance().enqueue(() -> imageCallback.accept(null)); return; }

                    int w = img.getWidth(), h = img.getHeight();
                    // One bilinear pass fits the decode into 256×256; 6000×4000 scales by 256/6000
                    // ≈ 0.0427 to 256×170. The target type drops any alpha channel.
                    if (w > b || h > b) {
                        double scale = Math.min((double) b / w, (double) b / h);
                        int sw = Math.max(1, (int) (w * scale)), sh = Math.max(1, (int) (h * scale));
                        BufferedImage scaled = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = scaled.createGraphics();
                        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        g.drawImage(img, 0, 0, sw, sh, null);
                        g.dispose();
                        // The full-size decode is flushed once the scaled copy exists.
                        img.flush();
                        img = scaled;
                    }

                    // 写入磁盘缓存
                    if (diskCache != null && !disposed) {
                        try {
                            long fileSize = java.nio.file.Files.size(imgPath);
                            long fileMtime = java.nio.file.Files.getLastModifiedTime(imgPath).toMillis();
                            diskCache.put(imgPath.toString(), fileSize, fileMtime, b, img);
                        } catch (Exception ex) {
                            Log.error(() -> "[PV-RAW] 写入磁盘缓存失败: " + ex.getMessage(), ex);
                        }
                    }

                    WritableImage image = SwingFXUtils.toFXImage(img, null);
                    // toFXImage copies the pixels, so the BufferedImage can be flushed before
                    // delivery.
                    img.flush();
                    FxBatcher.getInstance().enqueue(() -> imageCallback.accept(image));
                } catch (Exception ex) {
                    Log.error(() -> "[PV-RAW] LibRaw 缩略图解码失败: " + item.name() + " → " + ex.getMessage(), ex);
                    FxBatcher.getInstance().enqueue(() -> imageCallback.accept(null));
                }
            }));
        } catch (RejectedExecutionException ignored) {
            Platform.runLater(() -> imageCallback.accept(null));
        }
    }

}

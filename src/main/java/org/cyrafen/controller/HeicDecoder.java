package org.cyrafen.controller;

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

import org.cyrafen.media.StillFrameDecoder;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.FailureRegistry;
import org.cyrafen.runtime.FxBatcher;
import org.cyrafen.util.Log;
import org.cyrafen.util.PriorityTask;

/**
 * HEIC/HEIF 解码。经 FFmpeg（bytedeco：mov 解复用 + HEVC 解码，网格分块拼接，irot/imir 转正）
 * 解出已转正的图像，调用方不再按 EXIF 旋转。
 *
 * <ul>
 *   <li>缩略图：{@link #decode(PhotoItem, int, Consumer)}，长边不超过给定宽度，进磁盘缓存与内存 LRU。</li>
 *   <li>屏幕尺寸：{@link #decode(PhotoItem, int, int, Consumer)}，只进内存 LRU，{@link #trimCache} 修剪。</li>
 *   <li>原图：{@link #decode(File)}，同步，给转换 / 裁剪 / 水印 / 打印用。</li>
 * </ul>
 * 异步回调都在 FX 线程上执行，失败给 null。同一键的并发请求共用一次解码。
 */
public class HeicDecoder {

    private static final int THUMB_CACHE_MAX = 300;
    private static final int SCREEN_CACHE_MAX = 20;

    private final DiskCache diskCache;

    private final ExecutorService decodeExecutor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(64, PriorityTask.ORDER),
            r -> Thread.ofPlatform().daemon(true).name("heic-", 0).unstarted(r));

    private final Map<String, CompletableFuture<Image>> pending = new ConcurrentHashMap<>();

    /** 缩略图 LRU（键 路径@宽）与屏幕尺寸 LRU（键 路径@宽x高），访问顺序，读写都持锁。 */
    private final LinkedHashMap<String, Image> thumbCache = lru(THUMB_CACHE_MAX);
    private final LinkedHashMap<String, Image> screenCache = lru(SCREEN_CACHE_MAX);

    private volatile boolean closed;

    /**
     * @param diskCache 缩略图磁盘缓存，可为 null（不读写磁盘）
     * @param db        库数据库；解码只依赖文件本身，不读写数据库
     */
    public HeicDecoder(DiskCache diskCache, PhotoDatabase db) {
        this.diskCache = diskCache;
    }

    public static boolean isHeic(PhotoItem item) {
        return item != null && item.heic();
    }

    public void decode(PhotoItem item, int desiredWidth, Consumer<Image> callback) {
        decode(item, desiredWidth, callback, false);
    }

    /** 缩略图：长边不超过 desiredWidth。 */
    public void decode(PhotoItem item, int desiredWidth, Consumer<Image> callback, boolean background) {
        int size = Math.max(1, desiredWidth);
        String key = item.path() + "@" + size;
        submit(item, key, thumbCache, background ? PriorityTask.BACKGROUND_PRIORITY : PriorityTask.DEFAULT_PRIORITY, callback, () -> {
            Path src = item.path();
            long fileSize = 0, mtime = 0;
            if (diskCache != null) {
                try {
                    fileSize = Files.size(src);
                    mtime = Files.getLastModifiedTime(src).toMillis();
                    BufferedImage hit = diskCache.get(src.toString(), fileSize, mtime, size);
                    if (hit != null) {
                        Log.info(() -> "[PV-HEIC] 命中磁盘缓存：" + src.getFileName() + " size=" + size);
                        return hit;
                    }
                } catch (Exception e) {
                    Log.error(() -> "[PV-HEIC] 磁盘缓存查询失败: " + e.getMessage(), e);
                }
            }
            BufferedImage bi = StillFrameDecoder.decode(src.toFile(), size, size);
            if (bi != null && diskCache != null && mtime > 0 && !closed) {
                diskCache.put(src.toString(), fileSize, mtime, size, bi);
            }
            return bi;
        });
    }

    /** 屏幕尺寸：等比缩到 maxWidth×maxHeight 以内。 */
    public void decode(PhotoItem item, int maxWidth, int maxHeight, Consumer<Image> callback) {
        String key = item.path() + "@" + maxWidth + "x" + maxHeight;
        submit(item, key, screenCache, PriorityTask.DEFAULT_PRIORITY, callback,
                () -> StillFrameDecoder.decode(item.path().toFile(), maxWidth, maxHeight));
    }

    /** 预取屏幕尺寸图进内存缓存，不回调。 */
    public void decode(PhotoItem item, int maxWidth, int maxHeight) {
        String key = item.path() + "@" + maxWidth + "x" + maxHeight;
        submit(item, key, screenCache, PriorityTask.BACKGROUND_PRIORITY, null,
                () -> StillFrameDecoder.decode(item.path().toFile(), maxWidth, maxHeight));
    }

    /** 原图同步解码（已转正）；失败返回 null。 */
    public BufferedImage decode(File file) {
        return StillFrameDecoder.decode(file, 0, 0);
    }

    private interface Job {
        BufferedImage run() throws Exception;
    }

    private void submit(PhotoItem item, String key, LinkedHashMap<String, Image> cache, int priority,
                        Consumer<Image> callback, Job job) {
        Consumer<Image> cb = callback != null ? callback : img -> {};
        String absPath = item.absolutePath();
        if (closed || FailureRegistry.getInstance().isPoisoned(absPath)) {
            if (callback != null) Platform.runLater(() -> cb.accept(null));
            return;
        }
        Image cached;
        synchronized (cache) {
            cached = cache.get(key);
        }
        if (cached != null) {
            if (callback != null) Platform.runLater(() -> cb.accept(cached));
            return;
        }
        CompletableFuture<Image> mine = new CompletableFuture<>();
        CompletableFuture<Image> shared = pending.putIfAbsent(key, mine);
        CompletableFuture<Image> future = shared != null ? shared : mine;
        if (shared == null) {
            try {
                decodeExecutor.execute(new PriorityTask(priority, () -> {
                    Image result = null;
                    try {
                        long t0 = System.currentTimeMillis();
                        BufferedImage bi = closed ? null : job.run();
                        if (bi != null) {
                            result = SwingFXUtils.toFXImage(bi, null);
                            synchronized (cache) {
                                cache.put(key, result);
                            }
                            FailureRegistry.getInstance().forget(absPath);
                            Log.info(() -> "[PV-HEIC] 解码完成：" + item.name() + " " + bi.getWidth() + "×"
                                    + bi.getHeight() + " 耗时=" + (System.currentTimeMillis() - t0) + "ms");
                        } else if (!closed) {
                            FailureRegistry.getInstance().recordFailure(absPath);
                            Log.warn(() -> "[PV-HEIC] 解码失败：" + item.name());
                        }
                    } catch (Throwable t) {
                        Log.error(() -> "[PV-HEIC] 解码异常：" + item.name() + " → " + t, t);
                        if (!closed) FailureRegistry.getInstance().recordFailure(absPath);
                    } finally {
                        pending.remove(key);
                        mine.complete(result);
                    }
                }));
            } catch (RejectedExecutionException e) {
                pending.remove(key);
                mine.complete(null);
            }
        }
        if (callback != null) {
            future.whenComplete((img, ex) -> FxBatcher.getInstance().enqueue(() -> cb.accept(img)));
        }
    }

    /** 屏幕尺寸缓存只留最近用过的 keep 项。 */
    public void trimCache(int keep) {
        synchronized (screenCache) {
            var it = screenCache.entrySet().iterator();
            while (screenCache.size() > Math.max(0, keep) && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    public void clear() {
        synchronized (thumbCache) {
            thumbCache.clear();
        }
        synchronized (screenCache) {
            screenCache.clear();
        }
    }

    public void shutdown() {
        closed = true;
        decodeExecutor.shutdownNow();
        pending.values().forEach(f -> f.complete(null));
    }

    private static LinkedHashMap<String, Image> lru(int max) {
        return new LinkedHashMap<>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
                return size() > max;
            }
        };
    }
}

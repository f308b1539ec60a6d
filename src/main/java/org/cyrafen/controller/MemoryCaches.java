/*
 * Keeps at most 24 decoded preview images in one access-ordered map shared by all callers, so
 * reopening a recently viewed photo at the same size reuses its Image. Normal images are created
 * here and load in the background, while RAW previews are handed in through put and looked up with
 * getRaw. Every access takes the map's monitor, and a memory monitor drives trimming through
 * pressureListener.
 */
package org.cyrafen.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.image.Image;

import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.MemoryMonitor;
import org.cyrafen.util.Log;

/**
 * 大图预览的内存缓存（静态）：普通图片按目标尺寸后台加载的 JavaFX Image，以及 RAW 预览图。
 * 键为 路径@宽x高，访问顺序 LRU。内存告警时减半，紧急时清空。
 */
public final class MemoryCaches {

    private static final int MAX_ENTRIES = 24;

    /** 普通图片与 RAW 预览共用一个 LRU；RAW 键带 "raw:" 前缀。读写都持锁。 */
    private static final LinkedHashMap<String, Image> CACHE = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            // Runs after each put; with access order the eldest entry is the one least recently
            // read or written, so adding a 25th key evicts it.
            return size() > MAX_ENTRIES;
        }
    };

    public static final MemoryMonitor.Listener pressureListener = new MemoryMonitor.Listener() {
        @Override
        public void onWarning() {
            int before, after;
            synchronized (CACHE) {
                before = CACHE.size();
                // Halving by count: 24 entries become 12 and 1 becomes 0; both sizes are read
                // inside the lock and only logged after it is released.
                trimTo(before / 2);
                after = CACHE.size();
            }
            Log.info(() -> "[PV-MEM] 预览缓存警告修剪：" + before + " → " + after + " 项");
        }

        @Override
        public void onCritical() {
            clear();
            Log.warn(() -> "[PV-MEM] 预览缓存紧急清空");
        }
    };

    private MemoryCaches() {
    }

    /**
     * 取按目标尺寸等比缩放的图。未命中时新建一个后台加载的 Image 放进缓存并返回；调用方看
     * progress / isError 判断是否完成。出错的旧条目不复用。
     */
    public static Image get(PhotoItem item, double width, double height) {
        // Sizes are rounded into the key, so 799.6 x 600.2 and 800.4 x 599.8 share "path@800x600";
        // any other size is a separate entry.
        String key = item.path() + "@" + Math.round(width) + "x" + Math.round(height);
        synchronized (CACHE) {
            Image hit = CACHE.get(key);
            // An entry whose load failed is replaced by a fresh Image under the same key, which
            // lets a later call retry.
            if (hit != null && !hit.isError()) return hit;
            // Asks for a ratio-preserving, smoothed scale to fit the box and starts loading off
            // the calling thread, so this returns at once.
            Image img = new Image(item.path().toUri().toString(), width, height, true, true, true);
            CACHE.put(key, img);
            return img;
        }
    }

    /** 预取：开始后台加载并放进缓存，不等结果。 */
    public static void preload(PhotoItem item, double width, double height) {
        get(item, width, height);
    }

    /** RAW 预览命中返回缓存的图，未命中返回 null。 */
    public static Image getRaw(PhotoItem item, int width, int height) {
        synchronized (CACHE) {
            return CACHE.get(rawKey(item, width, height));
        }
    }

    public static void put(PhotoItem item, int width, int height, Image image) {
        if (image == null) return;
        synchronized (CACHE) {
            CACHE.put(rawKey(item, width, height), image);
        }
    }

    /** 只留最近用过的 keep 项。 */
    public static void trim(int keep) {
        synchronized (CACHE) {
            trimTo(keep);
        }
    }

    public static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    // 调用方持有 CACHE 锁
    private static void trimTo(int keep) {
        var it = CACHE.entrySet().iterator();
        // Iterates from the least recently used end; a negative keep acts as zero.
        while (CACHE.size() > Math.max(0, keep) && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    private static String rawKey(PhotoItem item, int width, int height) {
        return "raw:" + item.path() + "@" + width + "x" + height;
    }
}

package org.cyrafen.media;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrafen.String.HwAccelDecoder;
import org.cyrafen.String.metadata2.MediaInfo;
import org.cyrafen.core.DurationCache;

/**
 * Media-info cache for the info panel and duration probing: {@link MediaInfo} per file, read
 * through a probe-only decoder and kept in a small LRU map until {@link #invalidate} (tag write,
 * folder rebuild) or eviction.
 */
public final class MediaStats {

    private static final int MAX_ENTRIES = 256;

    /** Access-ordered, so the least recently read entry is evicted first. Guarded by itself. */
    private static final Map<Path, MediaInfo> cache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Path, MediaInfo> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private MediaStats() {
    }

    /** Cached or freshly probed info; null when the file cannot be opened or FFmpeg is unavailable. */
    public static MediaInfo readInfo(Path path) {
        Path key = path.toAbsolutePath().normalize();
        synchronized (cache) {
            MediaInfo hit = cache.get(key);
            if (hit != null) return hit;
        }
        if (!DurationCache.initNative()) return null;
        MediaInfo info = HwAccelDecoder.probeMediaInfo(key.toString());
        if (info != null) {
            synchronized (cache) {
                cache.put(key, info);
            }
        }
        return info;
    }

    public static void invalidate(Path path) {
        synchronized (cache) {
            cache.remove(path.toAbsolutePath().normalize());
        }
    }

    /** Duration in seconds; ≤ 0 when unknown, so the caller falls back to native parsing. */
    public static double getMediaDuration(Path path) {
        MediaInfo info = readInfo(path);
        return info != null && info.durationUs() > 0 ? info.durationUs() / 1_000_000.0 : -1;
    }
}

/*
 * Describes one library file by its path, scan-time facts and a few per-file flags that can
 * change, and derives display values from them. The name, lowercase name and extension are worked
 * out once in the constructor. The format checks combine kind with that extension, and
 * totalDisplayRotation uses them to decide whether the EXIF angle still applies. Date text and
 * colors are computed on each call from captured and the path's hash.
 */
package org.cyrafen.model;

import org.cyrafen.util.ByteSizeFormat;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;

/**
 * 库中的一个媒体文件.
 *
 * <p>扫描得到的值不可变; 收藏 / 未读 / 用户旋转 / 时长 / MD5 由多个线程读写, 用 volatile.
 * 相等性只看路径: 控制器用仅含路径的探针对象查表, 并以 remove(old) + put(new) 替换条目.
 */
public final class PhotoItem {

    /**
     * These sets are matched against the lowercase extension and only count for items of kind
     * IMAGE.
     */
    private static final Set<String> HEIC_EXTENSIONS = Set.of("heic", "heif");
    private static final Set<String> RAW_EXTENSIONS = Set.of(
            "cr2", "cr3", "nef", "arw", "dng", "orf", "rw2",
            "raf", "pef", "mrw", "nrw", "srw", "3fr", "x3f");
    /** 可能带内嵌 EXIF 缩略图的格式 (JPEG / TIFF 以及基于 TIFF 的 RAW). */
    private static final Set<String> EXIF_THUMB_EXTENSIONS = Set.of("jpg", "jpeg", "tif", "tiff");

    private static final DateTimeFormatter YEAR_MONTH = DateTimeFormatter.ofPattern("yyyy-MM");
    private static final DateTimeFormatter CAPTURED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** 占位底色 (按路径散列取一个, 同一文件始终同色). */
    private static final String[] PLACEHOLDER_COLORS = {
            "#5b6b7f", "#6b5b7f", "#7f6b5b", "#5b7f6b", "#7f5b6b", "#6b7f5b", "#586a73", "#73586a"
    };
    /**
     * An entry is picked the same way as the placeholder colors, from the path's hash.
     */
    private static final String[] AUDIO_COLORS = {
            "#3a6ea5", "#8e44ad", "#c0392b", "#16a085", "#d35400", "#2c3e50"
    };

    private final Path path;
    private final long size;
    private final long modified;
    private final long captured;
    private final long created;
    private final int orientation;
    private final int pixelWidth;
    private final int pixelHeight;
    private final MediaKind kind;
    private final Path root;
    private final boolean exists;

    private final String name;
    private final String nameLower;
    private final String extension;

    /**
     * The fields below are not part of equals or hashCode, so changing them never moves an item
     * within a hash-based collection.
     */
    private volatile boolean favorite;
    private volatile boolean unread;
    private volatile int userRotation;
    private volatile long durationMs;
    private volatile String cachedHash;

    public PhotoItem(Path path, long size, long modified, long captured, long created,
                     int orientation, int pixelWidth, int pixelHeight, MediaKind kind, Path root, boolean exists) {
        this.path = path;
        this.size = size;
        this.modified = modified;
        this.captured = captured;
        this.created = created;
        this.orientation = orientation;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.kind = kind;
        this.root = root;
        this.exists = exists;
        // A path with no file-name part, such as a filesystem root, uses its whole string as the
        // name.
        Path fn = path.getFileName();
        this.name = fn == null ? path.toString() : fn.toString();
        this.nameLower = name.toLowerCase(Locale.ROOT);
        // The extension is whatever follows the last dot: "a.tar.gz" gives "gz", ".profile" gives
        // "profile", and "notes." gives an empty string.
        int dot = nameLower.lastIndexOf('.');
        this.extension = dot < 0 ? "" : nameLower.substring(dot + 1);
    }

    public Path path() { return path; }
    public long size() { return size; }
    public long modified() { return modified; }
    /** 排序 / 拍摄时间 (毫秒): EXIF 日期, 没有则为修改时间. */
    public long captured() { return captured; }
    public long created() { return created; }
    /** EXIF 方向 1..8. */
    public int orientation() { return orientation; }
    public int pixelWidth() { return pixelWidth; }
    public int pixelHeight() { return pixelHeight; }
    public MediaKind kind() { return kind; }
    /** 所属监视根目录. */
    public Path root() { return root; }
    public boolean exists() { return exists; }

    public String name() { return name; }
    public String nameLower() { return nameLower; }
    /** 小写扩展名, 不含点; 没有扩展名时为 "". */
    public String extension() { return extension; }
    /**
     * The path is resolved against the working directory and normalized on every call; nothing is
     * cached.
     */
    public String absolutePath() { return path.toAbsolutePath().normalize().toString(); }

    public boolean image() { return kind == MediaKind.IMAGE; }
    public boolean video() { return kind == MediaKind.VIDEO; }
    public boolean audio() { return kind == MediaKind.AUDIO; }

    public boolean heic() { return image() && HEIC_EXTENSIONS.contains(extension); }
    public boolean webp() { return image() && "webp".equals(extension); }
    public boolean raw() { return image() && RAW_EXTENSIONS.contains(extension); }

    /**
     * True for JPEG, TIFF and any RAW extension, but only when kind is IMAGE.
     */
    public boolean exifThumbnailCandidate() {
        return image() && (EXIF_THUMB_EXTENSIONS.contains(extension) || RAW_EXTENSIONS.contains(extension));
    }

    /** 分组键 "yyyy-MM" (本地时区, 按 captured). */
    public String yearMonth() {
        // Formatting uses whatever time zone is the system default at call time, so the same
        // captured value can land in another month if that zone changes.
        return YEAR_MONTH.format(Instant.ofEpochMilli(captured).atZone(ZoneId.systemDefault()));
    }

    /** EXIF 方向换算成顺时针角度 (镜像方向按其旋转部分计). */
    public double rotationAngle() {
        // Mirrored codes 4, 5 and 7 take the angle of their unmirrored partner. Code 2 and unknown
        // values count as 0.
        return switch (orientation) {
            case 3, 4 -> 180;
            case 5, 6 -> 90;
            case 7, 8 -> 270;
            default -> 0;
        };
    }

    /**
     * 显示时的总旋转角度. HEIC / WebP / RAW 的解码器已输出正向图像, 不再叠加 EXIF 角度.
     */
    public int totalDisplayRotation() {
        // floorMod folds the sum into 0..359. For example, orientation 6 plus a user rotation of
        // 270 gives 360, which becomes 0, and a user value of −90 with no EXIF angle gives 270.
        int exif = (heic() || webp() || raw()) ? 0 : (int) rotationAngle();
        return Math.floorMod(exif + userRotation, 360);
    }

    public String sizeText() { return ByteSizeFormat.formatBytes(size); }

    /** "宽 × 高"; 尺寸未知时为 "". */
    public String resolutionText() {
        if (pixelWidth <= 0 || pixelHeight <= 0) return "";
        return pixelWidth + " × " + pixelHeight;
    }

    public String capturedText() {
        return CAPTURED.format(Instant.ofEpochMilli(captured).atZone(ZoneId.systemDefault()));
    }

    /** CSS 颜色, 用在 linear-gradient(...) 中. */
    public String placeholderColor() {
        // floorMod keeps the index in range even for a negative hashCode, and equal paths always
        // map to the same entry.
        return PLACEHOLDER_COLORS[Math.floorMod(path.hashCode(), PLACEHOLDER_COLORS.length)];
    }

    public String audioColor() {
        return AUDIO_COLORS[Math.floorMod(path.hashCode(), AUDIO_COLORS.length)];
    }

    public boolean favorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    /** 不入库: 启动时由 created > 上次退出时间 得出. */
    public boolean unread() { return unread; }
    public void setUnread(boolean unread) { this.unread = unread; }

    /** 用户旋转角度 (0/90/180/270). */
    public int userRotation() { return userRotation; }
    public void setUserRotation(int userRotation) { this.userRotation = userRotation; }

    /** 音视频时长 (毫秒); ≤0 表示未知. */
    public long durationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }

    /** MD5 十六进制; 未计算时为 null. */
    public String cachedHash() { return cachedHash; }
    public void setCachedHash(String cachedHash) { this.cachedHash = cachedHash; }

    @Override
    public boolean equals(Object o) {
        // Only the path is compared, so two items for the same file with different sizes or flags
        // are equal. hashCode agrees because it uses the same path hash.
        return this == o || (o instanceof PhotoItem other && path.equals(other.path));
    }

    @Override
    public int hashCode() { return path.hashCode(); }

    @Override
    public String toString() { return "PhotoItem[" + path + "]"; }
}

package org.cyrafen.runtime;

import org.cyrafen.util.Log;

/**
 * 按硬件档位分级的**性能参数静态类**.
 *
 * <p>基于 {@link HardwareProfile} 在启动时一次性派生的参数。</p>
 */
public final class PerfConfig {

    /**
     * Constructing this forces HardwareProfile to initialise first.
     */
    private static final PerfConfig INSTANCE = new PerfConfig();

    // ── 预览参数 ──

    /** 预览最多文件数（总内存 GB × 2，夹紧到 5~20） */
    public final int previewMaxItems;
    /** 预览最大字节数（总内存 1/20，夹紧到 128MB~1GB） */
    public final long previewBytes;

    // ── 批次参数 ──
    /** 每批 item 投递数 */
    public static final int ITEM_BATCH_SIZE = 200;
    /** 缩略图批量大小 */
    public static final int THUMB_BATCH_SIZE = 200;
    /** 显示 item 上限 */
    public static final int DISPLAY_LIMIT = 500;

    /** 预览 items 上限 */
    public static final int PREVIEW_ITEMS_CAP = 300;
    /** 预览字节上限（2GB） */
    public static final long PREVIEW_BYTES_MAX = 2L * 1024 * 1024 * 1024;
    /** 预览 items 下限 */
    public static final int MIN_PREVIEW_ITEMS = 16;

    /** 索引条目上限（10 万） */
    public static final int MAX_INDEX_ENTRIES = 10_0000;

    private PerfConfig() {
        // Examples: 8 GB gives 16 items and about 409 MB. 2 GB gives 4, clamped to 5, and 102 MB,
        // clamped to 128 MB. 32 GB gives 64, clamped to 20, and 1.6 GB, clamped to 1 GB.
        HardwareProfile hp = HardwareProfile.getInstance();

        // 桌面预览上限按内存 GB 数线性缩放：每 GB 给 2 个槽，下限 5、上限 20。
        this.previewMaxItems = clampInt((int) hp.getTotalMemoryGb() * 2, 5, 20);
        // 预览字节上限按总内存 1/20，128MB~1GB 夹紧
        this.previewBytes = clampLong(hp.getTotalPhysicalMemory() / 20, 128L * 1024 * 1024, 1024L * 1024 * 1024);
    }

    public static PerfConfig getInstance() {
        return INSTANCE;
    }

    public static void logConfig() {
        var p = INSTANCE;
        Log.info(() -> "[PERF-CFG] previewMaxItems=" + p.previewMaxItems
                + " previewMaxBytes=" + (p.previewBytes / (1024 * 1024)) + "MB");
    }

    /**
     * Assumes lo <= hi. Otherwise lo always wins.
     */
    private static int clampInt(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static long clampLong(long v, long lo, long hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}

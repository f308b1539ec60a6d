/*
 * Carries library statistics as a fixed snapshot: counts per media kind, a byte total, and a
 * per-year photo and video breakdown, all set through one constructor.
 */
package org.cyrafen.media.stats;

import java.util.Map;

/** 图库统计（统计对话框用），由 PhotoDatabase.getStats() 生成。 */
public final class MediaStats {

    private MediaStats() {
    }

    /** 某一时刻的统计快照。 */
    public static final class Snapshot {
        public final int photos;
        public final int videos;
        public final int audios;
        /** 全部文件的总字节数。 */
        public final long totalSize;
        /** 拍摄年份 → {照片数, 视频数}，按年份升序。 */
        public final Map<Integer, int[]> byYear;

        /**
         * byYear is stored as given, without a copy, so its order and any later changes belong to
         * the caller.
         */
        public Snapshot(int photos, int videos, int audios, long totalSize, Map<Integer, int[]> byYear) {
            this.photos = photos;
            this.videos = videos;
            this.audios = audios;
            this.totalSize = totalSize;
            this.byYear = byYear;
        }
    }
}

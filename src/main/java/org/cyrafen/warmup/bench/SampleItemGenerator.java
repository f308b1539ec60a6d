/*
 * Builds deterministic lists of synthetic PhotoItem values for benchmarks. One seeded Random
 * chooses each item's kind, extension, size, folder path, timestamps, dimensions and orientation.
 * generate calls createItem in index order, and each call draws from the shared Random in a fixed
 * sequence, so the same seed and count always give the same list. A longer list starts with the
 * shorter one. Because the Random state persists, calling generate twice on one instance continues
 * the sequence rather than repeating it.
 */
package org.cyrafen.warmup.bench;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;

/**
 * 生成可复现的模拟媒体条目用于基准测试。
 * 类型分布：70% 图片 / 20% 视频 / 10% 音频，时间覆盖 2010-2026 年。
 * 每条包含 2-4 级文件夹深度、文件名和大小。
 */
public final class SampleItemGenerator {

    // ==================== 预设扩展名 ====================
    private static final String[] IMAGE_EXTENSIONS =
        {"jpg", "jpeg", "png", "heic", "webp", "bmp", "tiff"};
    private static final String[] VIDEO_EXTENSIONS =
        {"mp4", "mov", "avi", "mkv"};
    private static final String[] AUDIO_EXTENSIONS =
        {"mp3", "flac", "wav", "aac"};

    // ==================== 配置参数 ====================
    private static final int MIN_FOLDER_DEPTH = 2;
    private static final int MAX_FOLDER_DEPTH = 4;

    private static final String ROOT_DIR = "F:\\Photos";

    private final Random random;

    /**
     * Equal seeds give identical item sequences.
     */
    public SampleItemGenerator(long seed) {
        this.random = new Random(seed);
    }

    /** 使用默认种子 42。 */
    public SampleItemGenerator() {
        this(42L);
    }

    /**
     * 生成 count 条采样数据。
     * 时间从 2010-01-01 起约 16.6 年内均匀分布，70% 图片 / 20% 视频 / 10% 音频。
     */
    public List<PhotoItem> generate(int count) {
        List<PhotoItem> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            items.add(createItem(i));
        }
        return items;
    }

    private PhotoItem createItem(int index) {
        // 类型分布 70/20/10
        double typeRoll = random.nextDouble();
        MediaKind kind;
        String ext;
        long size;
        if (typeRoll < 0.7) {
            kind = MediaKind.IMAGE;
            ext = IMAGE_EXTENSIONS[random.nextInt(IMAGE_EXTENSIONS.length)];
            // nextLong(bound) returns a value in [0, bound), so image sizes run from 1,000,000 to
            // 29,999,999 bytes. Videos run from 50,000,000 to 3,999,999,999 bytes and audio from
            // 3,000,000 to 49,999,999 bytes.
            size = 1_000_000L + random.nextLong(29_000_000L);   // 1-30 MB
        } else if (typeRoll < 0.9) {
            kind = MediaKind.VIDEO;
            ext = VIDEO_EXTENSIONS[random.nextInt(VIDEO_EXTENSIONS.length)];
            size = 50_000_000L + random.nextLong(3_950_000_000L); // 50MB - 4GB
        } else {
            kind = MediaKind.AUDIO;
            ext = AUDIO_EXTENSIONS[random.nextInt(AUDIO_EXTENSIONS.length)];
            size = 3_000_000L + random.nextLong(47_000_000L);   // 3-50 MB
        }

        String dirPath = randomFolder();
        // The index is zero-padded to six digits, so index 42 gives IMG_000042.jpg. Each name
        // carries its own index, so file names never repeat within one list.
        String fileName = "IMG_%06d.%s".formatted(index, ext);
        Path path = Path.of(ROOT_DIR, dirPath, fileName);
        Path root = Path.of(ROOT_DIR);

        // 时间（毫秒）：2010-01-01 起 525,000,000,000 ms 内
        long minMs = 1262304000000L;  // 2010-01-01T00:00:00Z
        // The span is about 6,076 days. The cast truncates any fraction of a millisecond.
        long captured = minMs + (long)(random.nextDouble() * 525_000_000_000L);
        // modified falls 0 to 86,399,999 ms after captured and is passed in two argument
        // positions.
        long modified = captured + random.nextLong(86_400_000L); // ≤ 1 天偏移

        int width = 0, height = 0;
        // Audio items keep width and height at 0.
        if (kind != MediaKind.AUDIO) {
            // 常见分辨率
            int[] sizes = {1920, 2560, 3840, 4032, 6000, 8192};
            width = sizes[random.nextInt(sizes.length)];
            // The factor is 0.5625 plus a value in [0, 0.5). For width 1920 that gives heights
            // from 1080 to 2039 after truncation.
            height = (int) (width * (9.0 / 16 + random.nextDouble() * 0.5));
        }

        int orientation = 1;
        double orientRoll = random.nextDouble();
        // The split is 5% for 6, 3% for 3, 2% for 8, and the remaining 90% keep 1.
        if (orientRoll < 0.05) orientation = 6;
        else if (orientRoll < 0.08) orientation = 3;
        else if (orientRoll < 0.10) orientation = 8;

        return new PhotoItem(path, size, modified, captured, modified,
                orientation, width, height, kind, root, false);
    }

    /** 生成 2-4 级文件夹路径。 */
    private String randomFolder() {
        // nextInt(3) returns 0 to 2, so depth is 2, 3 or 4.
        int depth = MIN_FOLDER_DEPTH + random.nextInt(MAX_FOLDER_DEPTH - MIN_FOLDER_DEPTH + 1);
        StringBuilder sb = new StringBuilder();

        // 常见文件夹名片段（年份与中文主题）
        String[] names = {
            "2010", "2011", "2012", "2013", "2014", "2015", "2016",
            "2017", "2018", "2019", "2020", "2021", "2022", "2023",
            "2024", "2025", "2026",
            "旅行", "家庭", "工作", "手机备份", "相机导入",
            "截图", "扫描件", "春节", "暑假", "国庆"
        };

        for (int i = 0; i < depth; i++) {
            // A slash goes only between segments, giving paths like "2015/2019_3" with no leading
            // or trailing slash. Each segment has a 30% chance of a suffix from _0 to _9.
            if (i > 0) sb.append('/');
            sb.append(names[random.nextInt(names.length)]);

            // 偶尔在层名后加随机编号
            if (random.nextDouble() < 0.3) {
                sb.append('_').append(random.nextInt(10));
            }
        }
        return sb.toString();
    }
}

/*
 * Keeps one decoded RAW image in memory. store replaces the previous entry, and load hands it back
 * only while the file's path, size and modification time still match.
 */
package org.cyrafen.library;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * 最近一次提取出的 RAW 整图（内存，仅一项）。预览在适配档与原生档之间切换时，同一文件不必再提取 / 解码一遍。
 * 键为 绝对路径 + 大小 + 修改时间，文件改动后自然失效。整图很大，堆上限不足 2 GiB 时不启用。
 */
public final class RawCache {

    /**
     * Equals 2 GiB, compared against the JVM's maximum heap.
     */
    private static final long MIN_HEAP = 2L * 1024 * 1024 * 1024;

    /**
     * store changes key and image together under the class lock, so load never pairs one file's
     * key with another file's image.
     */
    private static String key;
    private static BufferedImage image;

    private RawCache() {
    }

    public static boolean isEnabled() {
        return Runtime.getRuntime().maxMemory() >= MIN_HEAP;
    }

    public static synchronized BufferedImage load(File file) {
        return image != null && keyOf(file).equals(key) ? image : null;
    }

    static synchronized void store(File file, BufferedImage img) {
        key = keyOf(file);
        image = img;
    }

    private static String keyOf(File file) {
        return file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
    }
}

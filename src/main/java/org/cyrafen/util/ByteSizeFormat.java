/*
 * Turns a byte count into a size string using 1024-based units, formatting numbers in the current
 * I18n locale; the two methods differ only in KB precision.
 */
package org.cyrafen.util;

import org.cyrafen.I18n;

/**
 * 字节大小的人类可读格式化.
 *
 * <p>单位串 KB/MB/GB 不走 i18n; 数字按当前 locale 格式化.
 */
public final class ByteSizeFormat {

    private static final long KILOBYTE = 1024L;
    private static final long MEGABYTE = KILOBYTE * 1024L;
    private static final long GIGABYTE = MEGABYTE * 1024L;

    private ByteSizeFormat() {
    }

    /** 文件大小精度格式化 — KB 整数 / MB 1 位 / GB 2 位. byte 也显式带单位. */
    public static String formatBytes(long bytes) {
        // Counts below 1024, negatives included, print as whole bytes, e.g. 512 gives "512 B".
        if (bytes < KILOBYTE) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            // 1536 bytes give kb = 1.5, which prints with no decimals as "2 KB"; formatBytesShort
            // prints "1.5 KB".
            return formatWith("%.0f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return formatWith("%.1f MB", mb);
        }
        double gb = mb / 1024.0;
        return formatWith("%.2f GB", gb);
    }

    /** 短格式 — KB / MB 1 位, GB 2 位. byte 显式带单位. */
    public static String formatBytesShort(long bytes) {
        if (bytes < KILOBYTE) {
            return bytes + " B";
        }
        if (bytes < MEGABYTE) {
            return formatWith("%.1f KB", bytes / (double) KILOBYTE);
        }
        if (bytes < GIGABYTE) {
            return formatWith("%.1f MB", bytes / (double) MEGABYTE);
        }
        return formatWith("%.2f GB", bytes / (double) GIGABYTE);
    }

    private static String formatWith(String pattern, double value) {
        // The locale picks the decimal separator, so 1.5 MB may appear as "1,5 MB".
        return String.format(I18n.currentLocale(), pattern, value);
    }
}

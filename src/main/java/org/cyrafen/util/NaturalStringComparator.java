/*
 * Orders strings naturally by walking both in step and splitting them into alternating runs of
 * ASCII digits and non-digits. Digit runs compare by numeric value, and text runs by a per-thread
 * Collator at secondary strength. Where the run kinds differ, the remaining suffixes are collated
 * as a whole. Each thread keeps its own Collator and bounded map of collation keys, so no state is
 * shared between threads, and a final String.compareTo makes only identical strings compare equal.
 */
package org.cyrafen.util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 自然字符串比较器 — 多语言文件名排序
 *
 * <p>规则:
 * <ul>
 *   <li>非数字段按 {@link Collator}(strength SECONDARY, 忽略大小写)比较
 *   <li>数字段按数值比较(去前导零)
 *   <li>同值时以 String.compareTo 兜底,
 *       保证 total order(TimSort 严格要求, 否则 IllegalArgumentException)
 * </ul>
 *
 * <p>CollationKey 带缓存. 线程安全: Collator/缓存均 ThreadLocal.
 */
public final class NaturalStringComparator {

    /**
     * When a thread's key cache reaches this many entries, it is emptied completely before the
     * next new key is stored.
     */
    private static final int MAX_CACHE_SIZE = 20_000;

    // strength SECONDARY: 忽略大小写差异(大小写由 tie-breaker 决定)
    private static final ThreadLocal<Collator> COLLATOR =
            ThreadLocal.withInitial(() -> {
                // Each thread's collator takes the default locale at that thread's first
                // comparison; later changes to the default do not reach it.
                Collator c = Collator.getInstance(Locale.getDefault());
                c.setStrength(Collator.SECONDARY);
                return c;
            });

    // 缓存 CollationKey 加速多次 compare
    private static final ThreadLocal<Map<String, CollationKey>> KEY_CACHE =
            ThreadLocal.withInitial(HashMap::new);

    private static final Comparator<String> COMPARATOR =
            NaturalStringComparator::compareNatural;

    private NaturalStringComparator() {
    }

    public static Comparator<String> comparator() {
        return COMPARATOR;
    }

    static int compareNatural(String a, String b) {
        int i = 0;
        int j = 0;
        // Trace "file10" against "file9": the text runs "file" collate equal, then the digit runs
        // "10" and "9" differ in significant length, 2 > 1, so file10 sorts after file9.
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            boolean digitA = isDigit(ca);
            boolean digitB = isDigit(cb);
            // If the two suffixes collate equal, the final String.compareTo tie-breaker
            // decides.
            if (digitA != digitB) {
                // 数字 vs 非数字: 对两串剩余部分整体做 collation 比较
                int result = compareCollated(a.substring(i), b.substring(j));
                if (result != 0) {
                    return result;
                }
                return a.compareTo(b);
            }
            // 同类型连续段
            int endA = scanRun(a, i, digitA);
            int endB = scanRun(b, j, digitB);
            String runA = a.substring(i, endA);
            String runB = b.substring(j, endB);
            int result;
            if (digitA) {
                result = compareDigitRuns(runA, runB);
            } else {
                result = compareCollated(runA, runB);
            }
            if (result != 0) {
                return result;
            }
            i = endA;
            j = endB;
        }
        // 有剩余部分的一方排后
        if (i < a.length()) return 1;
        if (j < b.length()) return -1;
        // 完全同值: 字符集上的 tie-breaker(确保 total order 同时区分大小写)
        return a.compareTo(b);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** 扫描连续同类字符段(数字 或 非数字)的结束位置. */
    private static int scanRun(String s, int start, boolean digit) {
        int i = start;
        while (i < s.length() && isDigit(s.charAt(i)) == digit) {
            i++;
        }
        return i;
    }

    /** 数字段按数值比较 — 去不改变值的前导零, 长度优先, 逐位兜底. */
    private static int compareDigitRuns(String x, String y) {
        // "007" and "7" both reduce to one significant digit and compare 0, leaving their order to
        // the final tie-breaker; for equal significant lengths the first differing digit decides,
        // and only the sign of the difference matters.
        int zx = countLeadingZeros(x);
        int zy = countLeadingZeros(y);
        int lx = x.length() - zx;
        int ly = y.length() - zy;
        if (lx != ly) {
            return Integer.compare(lx, ly);
        }
        for (int k = 0; k < lx; k++) {
            int diff = x.charAt(zx + k) - y.charAt(zy + k);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int countLeadingZeros(String s) {
        int k = 0;
        // Stops one short of the end so an all-zero run such as "000" keeps one "0" and compares
        // as zero rather than as an empty number.
        while (k < s.length() - 1 && s.charAt(k) == '0') {
            k++;
        }
        return k;
    }

    private static int compareCollated(String x, String y) {
        return collationKeyOf(x).compareTo(collationKeyOf(y));
    }

    private static CollationKey collationKeyOf(String s) {
        Map<String, CollationKey> cache = KEY_CACHE.get();
        // Keys are cached by the exact run or suffix string, so repeated sorts of the same names
        // reuse them.
        CollationKey key = cache.get(s);
        if (key != null) {
            return key;
        }
        if (cache.size() >= MAX_CACHE_SIZE) {
            // 超上限整体清空
            cache.clear();
        }
        key = COLLATOR.get().getCollationKey(s);
        cache.put(s, key);
        return key;
    }
}

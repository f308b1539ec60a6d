/*
 * Times how long it takes to generate synthetic item lists of growing size, group them by
 * year-month and sort them, then times the duplicate finder on smaller lists, printing one table
 * row per size. A 5,000-item warm-up pass first runs the grouping and sorting so that JIT
 * compilation is less likely to distort the first measured row. Every size uses a fresh generator
 * with the default seed, so each list is the same-length prefix of the longer ones. Between sizes
 * the list reference is dropped and a collection is requested, so the heap column mostly reflects
 * the current list.
 */
package org.cyrafen.warmup.bench;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.DuplicateFinder;

/**
 * 分组/排序/查重规模基准测试器。
 * 测量 10K-300K 条目的生成、分组、排序、查重耗时与堆占用。
 */
public final class BenchmarkMain {

    /**
     * Each size gives one row of the grouping and sorting table.
     */
    private static final int[] SCALE_SIZES = {10_000, 50_000, 100_000, 200_000, 300_000};
    /**
     * The duplicate finder runs only at these two smaller sizes.
     */
    private static final int[] DEDUP_SCALE_SIZES = {10_000, 50_000};
    /**
     * Integer division by this value truncates, so 1.9 MB of used heap prints as 1.
     */
    private static final long MB = 1_048_576L;

    public static void main(String[] args) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println(" Cyrafen I2 规模基准测试");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // ---- 预热 JVM ----
        System.out.println("\n── JVM 预热 ──");
        List<PhotoItem> warm = new SampleItemGenerator().generate(5_000);
        countYearMonths(warm);
        sortNewestFirst(warm);
        // Clearing the reference before System.gc lets the warm-up list be reclaimed. The call is
        // only a request to the JVM.
        warm = null;
        System.gc();
        System.out.println("预热完成，开始正式测试\n");

        // ---- 非查重测试 ----
        System.out.println("── 分组/排序/内存测试 ──");
        System.out.printf("%-8s %-10s %-10s %-10s %-12s %-10s%n",
            "规模", "生成ms", "分组ms", "排序ms", "堆占用MB", "桶数");
        System.out.println("─".repeat(65));

        for (int scale : SCALE_SIZES) {
            SampleItemGenerator gen = new SampleItemGenerator();

            // 生成数据
            long t0 = System.currentTimeMillis();
            List<PhotoItem> items = gen.generate(scale);
            // Each column is the difference between consecutive currentTimeMillis readings: t1-t0
            // is generation, t2-t1 is grouping and t3-t2 is sorting. Steps under 1 ms can print 0.
            long t1 = System.currentTimeMillis();

            // 分组
            int bucketCount = countYearMonths(items);
            long t2 = System.currentTimeMillis();

            // 排序
            sortNewestFirst(items);
            long t3 = System.currentTimeMillis();

            // 内存
            long heapUsed = usedHeapMb();

            // Heap is read after sorting while items is still referenced. It also counts the
            // grouping map and the sort copy if they have not been collected yet.
            System.out.printf("%-8d %-10d %-10d %-10d %-12d %-10d%n",
                scale, t1 - t0, t2 - t1, t3 - t2, heapUsed, bucketCount);

            items = null;
            System.gc();
        }

        // ---- 查重测试（较小规模） ----
        System.out.println("\n── 查重测试（五级漏斗） ──");
        System.out.printf("%-8s %-10s %-10s %-10s%n", "规模", "查重ms", "重复组", "取消");
        System.out.println("─".repeat(45));

        for (int scale : DEDUP_SCALE_SIZES) {
            SampleItemGenerator gen = new SampleItemGenerator();
            List<PhotoItem> items = gen.generate(scale);

            checkDuplicates(items);

            long t0 = System.currentTimeMillis();
            // The cancel check always returns false, so this caller never stops the run early. The
            // cancelled column therefore reports only what the finder itself decides.
            DuplicateFinder.DuplicateResult result = DuplicateFinder.findDuplicates(items, () -> false, null);
            long t1 = System.currentTimeMillis();

            System.out.printf("%-8d %-10d %-10d %-10s%n",
                scale, t1 - t0, result.getDuplicates().size(), result.isCancelled());

            items = null;
            result = null;
            System.gc();
        }

        // ---- 汇总 ----
        System.out.println("\n── 阈值建议 ──");
        // These lines are fixed text. Nothing here compares the measured times or heap with these
        // figures.
        System.out.println("若分组+排序 > 500ms → 建议切换为分组懒加载（A4）");
        System.out.println("若堆占用 > 512MB → 必须切换（移动端/低配机器 OOM 风险）");
        System.out.println("实测数据见上方表格，建议以 100K 为保守切换阈值");

        System.out.println("\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println(" 基准测试完成");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    // ==================== 基准操作 ====================

    /**
     * 按年月分组，返回桶数。
     */
    private static int countYearMonths(List<PhotoItem> items) {
        // The result is the number of distinct yearMonth() keys. The map is then discarded, so
        // only building it is measured.
        Map<String, List<PhotoItem>> byYearMonth = new LinkedHashMap<>();
        for (PhotoItem item : items) {
            byYearMonth.computeIfAbsent(item.yearMonth(), k -> new ArrayList<>()).add(item);
        }
        return byYearMonth.size();
    }

    /**
     * 对一份副本按拍摄时间倒序排序。
     */
    private static void sortNewestFirst(List<PhotoItem> items) {
        // The copy is sorted, not the caller's list, so the list keeps its generation order. The
        // reversed comparator puts larger captured values first.
        List<PhotoItem> copy = new ArrayList<>(items);
        copy.sort(Comparator.comparingLong(PhotoItem::captured).reversed());
    }

    /**
     * 当前不做任何处理。
     */
    private static void checkDuplicates(List<PhotoItem> items) {
    }

    /**
     * Total minus free memory includes garbage that has not been collected yet.
     */
    private static long usedHeapMb() {
        Runtime rt = Runtime.getRuntime();
        return (rt.totalMemory() - rt.freeMemory()) / MB;
    }
}

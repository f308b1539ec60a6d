/*
 * Captures the CPU count, total physical memory and JVM heap ceiling once, when the single
 * instance is created at class initialisation, and serves them unchanged afterwards. Physical
 * memory comes from the fallback chain in detectTotalMemory, and logProfile prints all three
 * values with the memory figures in MB.
 */
package org.cyrafen.runtime;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.cyrafen.util.Log;

/**
 * 启动时一次性检测的**固定硬件参数**.
 *
 * <p>这些值在 JVM 生命周期内不变（CPU 核数、总内存、堆上限）。</p>
 */
public final class HardwareProfile {

    private static final HardwareProfile INSTANCE = new HardwareProfile();

    /** 读不到物理内存时的兜底值：8GB */
    private static final long DEFAULT_TOTAL_MEMORY = 8L * 1024 * 1024 * 1024;

    /** JVM 可见的 CPU 核数（{@link Runtime#availableProcessors()}） */
    private final int cpuCores;

    /** 物理内存总字节数（优先通过 {@link OperatingSystemMXBean} 取；读不到时取 8GB） */
    private final long totalPhysicalMemory;

    /** JVM 堆上限（字节），即 {@code -Xmx} 值 */
    private final long maxHeapBytes;

    private HardwareProfile() {
        this.cpuCores = Runtime.getRuntime().availableProcessors();
        this.totalPhysicalMemory = detectTotalMemory();
        // maxMemory gives the heap ceiling; the JDK returns Long.MAX_VALUE when the heap has no
        // limit.
        this.maxHeapBytes = Runtime.getRuntime().maxMemory();
    }

    public static HardwareProfile getInstance() {
        return INSTANCE;
    }

    public static void logProfile() {
        var p = INSTANCE;
        // Bytes are divided by 1,048,576 so the log shows whole MB, truncated toward zero.
        Log.info(() -> "[HW-PROFILE] CPU=" + p.cpuCores + "核 总内存="
                + (p.totalPhysicalMemory / (1024 * 1024)) + "MB"
                + " JVM堆上限=" + (p.maxHeapBytes / (1024 * 1024)) + "MB");
    }

    public int getCpuCores() {
        return cpuCores;
    }

    public long getTotalPhysicalMemory() {
        return totalPhysicalMemory;
    }

    public long getMaxHeapBytes() {
        return maxHeapBytes;
    }

    /** 总内存（GB，向下取整） */
    public long getTotalMemoryGb() {
        // Integer division floors the result, so 16,900,000,000 bytes gives 15 rather than 16.
        return totalPhysicalMemory / (1024L * 1024 * 1024);
    }

    /**
     * 读取系统总物理内存.
     *
     * <ol>
     *   <li>{@code com.sun.management.OperatingSystemMXBean.getTotalMemorySize()}，大于 0 时采用</li>
     *   <li>system property {@code os.total.memory}（字节），大于 0 时采用</li>
     *   <li>兜底 8GB</li>
     * </ol>
     */
    private static long detectTotalMemory() {
        try {
            // The pattern match succeeds only on JVMs that expose the com.sun.management
            // extension. If it does not match, reports zero, or throws, the system property is
            // tried next.
            if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean bean) {
                long total = bean.getTotalMemorySize();
                if (total > 0) return total;
            }
        } catch (Exception ignore) { /* 取不到时走 system property */ }

        try {
            String ov = System.getProperty("os.total.memory");
            // A missing, non-positive or unparseable value (parseLong throws
            // NumberFormatException) falls back to 8GB.
            if (ov == null) return DEFAULT_TOTAL_MEMORY;
            long parsed = Long.parseLong(ov);
            if (parsed <= 0) return DEFAULT_TOTAL_MEMORY;
            return parsed;
        } catch (Exception ignore) {
            return DEFAULT_TOTAL_MEMORY;
        }
    }
}

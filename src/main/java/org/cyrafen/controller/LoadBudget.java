package org.cyrafen.controller;

/**
 * 当前负载读数（0–1000 的整数刻度），供后台预热判断是否让路：
 * {@link org.cyrafen.runtime.WarmupScheduler#setLoadProbe} 读取 {@link #current()}，超过其阈值即暂停。
 */
final class LoadBudget {

    /** Written from the FX thread, read by the warmup thread. */
    private static volatile int load;

    private LoadBudget() {
    }

    /** 记录新的负载读数。 */
    static void update(int value) {
        load = value;
    }

    /** 最近一次记录的负载读数。 */
    static int current() {
        return load;
    }
}

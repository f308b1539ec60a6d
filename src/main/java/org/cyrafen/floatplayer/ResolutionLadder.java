/*
 * Picks the long-edge tier to decode at from a demanded long edge and the current time. Tiers
 * start at 480 and grow ×1.25, rounded up: 480, 600, 750, 938, 1173 and so on, capped at the
 * screen's long edge. pick keeps a pendingTier and the time it was first seen, so after the first
 * call a new target takes effect only when a later call still asks for it at least 300 ms on.
 * Before any pick, current() returns the cap itself.
 */
package org.cyrafen.floatplayer;

/**
 * 渲染分辨率档位迟滞选择器（纯数值、无 FX 依赖）。
 *
 * <ul>
 *   <li>档位从 480 起按 ×1.25 递增（向上取整），封顶屏幕最长边</li>
 *   <li>首次调用直接采用目标档</li>
 *   <li>目标档与当前档不同时，需目标持续 {@code SWITCH_DELAY_MS} 不变才切换</li>
 *   <li>降档时若需求长边仍高于相邻下档的 85%，保持当前档不降</li>
 * </ul>
 */
final class ResolutionLadder {

    private static final int MIN_TIER = 480;
    private static final double TIER_GROWTH = 1.25;
    private static final long SWITCH_DELAY_MS = 300;
    private static final double DOWNSCALE_HYSTERESIS = 0.85;

    private final int maxEdge;
    private int currentTier;
    private int pendingTier = -1;
    private long pendingSinceMs;
    private boolean initialized;

    ResolutionLadder(int screenMaxLongEdge) {
        // 探不到屏（≤0）时按 3840 处理
        this.maxEdge = screenMaxLongEdge > 0 ? screenMaxLongEdge : 3840;
        this.currentTier = clampToMax(maxEdge);
    }

    /** @return 当前应解码的档位长边。 */
    int pick(int demandLongEdge, long nowMs) {
        // Demands below 1 count as 1, which maps to the 480 tier, or to the cap if the screen is
        // smaller.
        int target = tierFor(Math.max(1, demandLongEdge));
        if (!initialized) {
            initialized = true;
            currentTier = target;
            pendingTier = -1;
            return currentTier;
        }
        if (target == currentTier) {
            pendingTier = -1;
            return currentTier;
        }
        if (target < currentTier) {
            // 降档迟滞：需求仍高于相邻下档的 85% 时保持当前档；
            // 跌破后仍经 pendingTier 持续 SWITCH_DELAY_MS 才切
            int lower = lowerTier(currentTier);
            // Example: current tier 938 and demand 700 give target 750, and the tier below 938 is
            // 750; since 700 > 637.5 (750 × 0.85), 938 is kept and any pending switch is dropped.
            if (demandLongEdge > lower * DOWNSCALE_HYSTERESIS) {
                pendingTier = -1;
                return currentTier;
            }
        }
        // A new target restarts the timer, so a demand that keeps changing tiers delays the
        // switch.
        if (target != pendingTier) {
            pendingTier = target;
            pendingSinceMs = nowMs;
            return currentTier;
        }
        // Nothing switches by itself; for example, a target first seen at 1000 ms is applied on
        // the first call at or after 1300 ms.
        if (nowMs - pendingSinceMs >= SWITCH_DELAY_MS) {
            currentTier = target;
            pendingTier = -1;
        }
        return currentTier;
    }

    int current() {
        return currentTier;
    }

    /** 需求长边 → 档：取首个长边 ≥ 需求的 25%增长档，封顶 maxEdge。 */
    private int tierFor(int demandLongEdge) {
        int tier = MIN_TIER;
        // Stops at the first tier not below the demand or not below maxEdge; with the 3840
        // default, a demand of 3700 steps past 3584 to 4480, which clampToMax cuts to 3840.
        for (int i = 0; i < 64 && tier < demandLongEdge && tier < maxEdge; i++) {
            tier = (int) Math.ceil(tier * TIER_GROWTH);
        }
        return clampToMax(tier);
    }

    /** 给定档的相邻下档（最低档返回自身）。 */
    private static int lowerTier(int tier) {
        int lower = MIN_TIER;
        // Walks the same sequence and keeps the last tier strictly below the given one; 480 or
        // less returns 480, and a clamped 3840 returns 3584.
        for (int i = 0, cur = MIN_TIER; i < 64 && cur < tier; i++) {
            int next = (int) Math.ceil(cur * TIER_GROWTH);
            if (next >= tier) break;
            lower = next;
            cur = next;
        }
        return lower;
    }

    private int clampToMax(int tier) {
        return Math.min(tier, maxEdge);
    }
}

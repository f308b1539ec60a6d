/*
 * Tracks per-path failure counts and a poisoned flag in one process-wide instance, so callers can
 * skip files that keep failing. A path becomes poisoned in one of two ways. It can reach three
 * recorded failures, or it can be flagged at once through markPoisoned or markPoisonedWithReason,
 * and only that direct route stores a reason. Three concurrent maps keyed by the path hold the
 * count, flag and reason independently. forget, forgetAll and clearAll are the only ways to drop
 * them and let a path be processed again. Null paths are ignored or answered with an empty result.
 */
package org.cyrafen.runtime;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cyrafen.util.Log;

/**
 * 文件失败登记表——毒丸隔离.
 *
 * <h3>分级策略</h3>
 * <ol>
 *   <li>{@code recordFailure(path)} 累计失败次数；连续失败 {@code FAILURE_THRESHOLD} 次后
 *       打标为"毒丸"</li>
 *   <li>{@code markPoisoned(path)} 直接打标</li>
 *   <li>{@code isPoisoned(path)} 查询，业务线程跳过该文件，避免反复撞</li>
 *   <li>{@code forget(path)} 清除该文件的失败记录</li>
 * </ol>
 */
public final class FailureRegistry {

    /** 连续失败 3 次才判为毒丸（允许抖动/临时 IO 错误吸收） */
    private static final int FAILURE_THRESHOLD = 3;

    private static final FailureRegistry INSTANCE = new FailureRegistry();

    private final Map<String, Integer> failureCounts = new ConcurrentHashMap<>();
    private final Map<String, Boolean> poisoned = new ConcurrentHashMap<>();

    /** 毒化原因（缺省为 {@code other}）。未打标时为 null. */
    private final Map<String, String> reasons = new ConcurrentHashMap<>();

    private FailureRegistry() {}

    public static FailureRegistry getInstance() {
        return INSTANCE;
    }

    /** 累计失败一次；连续 {@link #FAILURE_THRESHOLD} 次后转毒丸 */
    public void recordFailure(String absolutePath) {
        if (absolutePath == null) return;
        // merge increments atomically, so concurrent failures on one path each get a distinct
        // count, and the first failure stores 1. Example: three calls yield 1, 2 and 3, and only
        // the third poisons the path; nothing here resets the count between calls.
        int count = failureCounts.merge(absolutePath, 1, Integer::sum);
        // Every failure past the threshold puts the flag again and logs again. This route stores
        // no reason, so getPoisonReason only returns one if a direct mark also happened.
        if (count >= FAILURE_THRESHOLD) {
            poisoned.put(absolutePath, true);
            Log.warn(
                    () -> "[FAIL-REG] 文件打标为毒丸（连续失败 " + count + " 次）: " + absolutePath);
        }
    }

    /** 清除指定文件的所有失败记录（计数/毒丸/原因）. */
    public void forget(String absolutePath) {
        if (absolutePath == null) return;
        failureCounts.remove(absolutePath);
        poisoned.remove(absolutePath);
        reasons.remove(absolutePath);
    }

    /**
     * 判定为确定性毒丸——跳过连续阈值，直接打标（但不再重试）.
     */
    public void markPoisoned(String absolutePath) {
        markPoisonedWithReason(absolutePath, "other");
    }

    /**
     * 确定性毒丸打标并记录原因（为空时记为 {@code other}）。
     * 判定为毒丸后只跳过、绝不再重试。
     */
    public void markPoisonedWithReason(String absolutePath, String reason) {
        if (absolutePath == null) return;
        // Null or blank reasons become "other". The failure count is left untouched, so a path can
        // be both counted and flagged.
        reasons.put(absolutePath, reason == null || reason.isBlank() ? "other" : reason);
        poisoned.put(absolutePath, true);
        Log.warn(
                () -> "[FAIL-REG] 确定性失败（" + reasons.get(absolutePath)
                        + "），直接打标为毒丸（不再重试）: " + absolutePath);
    }

    /**
     * 清除一组文件的所有失败记录（毒丸/计数/原因）.
     *
     * <p>用于重建范围：让这些条目重新参与处理。</p>
     */
    public void forgetAll(Collection<String> absolutePaths) {
        if (absolutePaths == null || absolutePaths.isEmpty()) return;
        int cleared = 0;
        for (String p : absolutePaths) {
            if (p == null) continue;
            failureCounts.remove(p);
            reasons.remove(p);
            // Only paths that were actually flagged add to cleared, so removing counts or reasons
            // from unflagged paths does not show in the log.
            if (poisoned.remove(p) != null) cleared++;
        }
        if (cleared > 0) {
            // Copied into a final local because the lambda cannot capture the counter that the
            // loop mutated.
            int c = cleared;
            Log.info(
                    () -> "[FAIL-REG] 重建范围解除毒丸 " + c + " 个");
        }
    }

    /** 文件失败原因分类；未打标返回 null. */
    public String getPoisonReason(String absolutePath) {
        return absolutePath == null ? null : reasons.get(absolutePath);
    }

    /** 是否已打标为毒丸（业务层调用，跳过此文件避免反复撞墙） */
    public boolean isPoisoned(String absolutePath) {
        // A path with no entry reads as false.
        return absolutePath != null && poisoned.getOrDefault(absolutePath, false);
    }

    public int getFailureCount(String absolutePath) {
        return absolutePath != null ? failureCounts.getOrDefault(absolutePath, 0) : 0;
    }

    /** 清空所有记录 */
    public void clearAll() {
        failureCounts.clear();
        poisoned.clear();
        reasons.clear();
    }

    public int poisonedCount() {
        // Counts flagged paths from both the threshold route and the direct route.
        return poisoned.size();
    }
}

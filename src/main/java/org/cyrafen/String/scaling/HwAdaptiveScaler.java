/*
 * Picks and lowers a long-edge cap (maxEdge) so that the time to grab each hardware-decoded frame
 * fits within 75% of one frame interval. It has two entry points. adaptOnFrame reacts to a
 * measured p50 grab time during playback. The head probe starts with startHeadProbe and is then
 * fed one frame at a time through onFrame; it measures a main phase and, if that is over budget, a
 * trial edge at 0.7× before settling on a level. Both paths use a least-squares model cost = a +
 * k·MPx built by recordSample, plus a hardware floor taken from the last two hw samples. When the
 * model is missing or contradicts the measurements, they fall back to a square-root ratio rule.
 */
package org.cyrafen.String.scaling;

import org.cyrafen.String.metadata.StreamUtils;
import org.cyrafen.util.Log;

public final class HwAdaptiveScaler {
    /**
     * Floor for the long edge: no path lowers maxEdge below this, and neither adaptation nor the
     * probe starts when the current edge is already at or below it.
     */
    private static final int MIN_EDGE = 480;
    /** 预算 = (1/fps) × 0.75；实测超预算×1.1 即判过载（容差）。 */
    private static final double BUDGET_RATIO = 0.75;
    /**
     * A grab must exceed budget × 1.1 to count as overload. New edges aim at budget × 0.9, which
     * leaves headroom.
     */
    private static final double OVER_BUDGET_RATIO = 1.1;
    private static final double UNDER_BUDGET_RATIO = 0.9;
    /**
     * adaptOnFrame lowers maxEdge at most this many times, because adaptCount is only ever
     * incremented.
     */
    private static final int MAX_ADAPT_ROUNDS = 3;
    /** -Dcyrafen.adapt.disable=true：关闭自适应降档与首段定档探针。 */
    private static final boolean ADAPT_DISABLED = Boolean.getBoolean("cyrafen.adapt.disable");

    /**
     * 0 means no cap. The adaptive path and the probe write it; capToMaxEdge reads it.
     */
    private volatile int maxEdge;
    private int adaptCount;
    /**
     * Counts consecutive calls that are over the tolerance but still within one frame interval;
     * two such calls are needed before acting.
     */
    private int slowFrameStreak;

    // ===== 精确解 · 在线最小二乘拟合 =====

    /** 精确解缩放比例下限。*/
    private static final double MIN_SCALE = 0.35;
    private static final int MIN_OUTPUT_DIM = 2;

    /** 滑动窗样本上限：超限减半衰减。*/
    private static final int MAX_SAMPLES = 64;
    /** 精确解低于实测外推档的此比例即视为背离。*/
    private static final double DIVERGENCE_RATIO = 0.75;
    /** 精确解返回值：模型未就绪/无解。*/
    private static final int NO_FIT_SOLUTION = -1;
    /** 精确解返回值：硬件地板已超预算。*/
    private static final int FLOOR_OVER_BUDGET = -2;

    /** 最小二乘累加量（cost_us = a + k·MPx，a=固定成本、k=每百万像素成本）。*/
    private int sampleCount;
    /**
     * Running sums for the least-squares fit. When MAX_SAMPLES is reached they are halved together
     * with sampleCount, so older samples weigh less.
     */
    private double sumMpx, sumCostUs, sumMpxSq, sumMpxCost;
    private double fixedCostUs;   // 拟合截距 a（us）
    private double costPerMpx;    // 拟合斜率 k（us/MPx）
    private boolean modelReady;   // 样本≥2 且方差非退化
    private boolean probeLogged;  // "定标就绪"日志只打一次
    /** 硬件通道耗时地板（us/帧）：取最近两次样本 hwUs 的较大值。*/
    private double hwCostUs;
    /** 硬件通道实测：上一样本 / 当前样本（us）。*/
    private double prevHwUs, curHwUs;

    // ===== 首段定档探针 =====
    private static final int PHASE_IDLE = 0;    // 未武装
    private static final int PHASE_PROBE = 1;   // 主相位采样（决定是否挂试探档）
    private static final int PHASE_TRIAL = 2;   // 试探档采样（决定定档）
    private static final int PHASE_DONE = 3;    // 探针已结束 / 已取消
    private static final int SKIP_FRAMES = 1;
    private static final int MIN_PROBE_FRAMES = 3;
    /** 试探档 = 主相位档 × 0.7。*/
    private static final double TRIAL_RATIO = 0.7;
    /** 极短视频门：时长已知且短于此值时不启用探针。*/
    private static final long MIN_DURATION_US = 3_000_000L;

    /**
     * Phases run IDLE → PROBE → TRIAL → DONE. TRIAL is skipped when the main phase is within
     * budget, and cancelProbe jumps straight to DONE.
     */
    private volatile int phase = PHASE_IDLE;
    private int mainEdge;                 // 主相位档（探针武装时的输出长边）
    private int probeFrames;
    /**
     * Per-phase accumulators over the counted frames; resetProbe clears them.
     */
    private long sumHwUs, sumCostAccUs, sumTotalUs;
    private double sumMpxAcc;
    private volatile long rewindPtsUs = -1; // 探针期首帧 pts（回绕位置）
    private volatile boolean resizePending; // 探针定档完成 → 调用方按新档重建
    /**
     * Main-phase results, kept for the trial-phase fallbacks and for the final log.
     */
    private double lastProbeMpx, lastProbeTotalUs;

    public HwAdaptiveScaler() {}

    /** 输出尺寸：按显示尺寸（src × SAR）贴几何上限等比缩小，偶数对齐；无需缩放/无上限时返回未旋转的显示尺寸。*/
    public static int[] computeOutputSize(int srcW, int srcH, int rotationDeg,
                                          double sampleAspectRatio, int maxW, int maxH) {
        double sar = sampleAspectRatio;
        int dispW = (int) Math.round(srcW * sar), dispH = srcH;
        // With no limit or an invalid source, returns the display size (width × SAR) made even,
        // without applying rotation.
        if (maxW <= 0 || maxH <= 0 || srcW <= 0 || srcH <= 0) {
            return new int[]{ StreamUtils.alignEven(dispW), StreamUtils.alignEven(dispH) };
        }
        // Normalises any angle into 0..359, so -90 becomes 270.
        int rot = ((rotationDeg % 360) + 360) % 360;
        if (rot == 90 || rot == 270) { int t = dispW; dispW = dispH; dispH = t; }
        // The tighter axis wins. Example: 1920x1080 with SAR 1 and a 1280x1280 limit gives
        // min(0.667, 1.185) = 0.667, so the output is 1280x720.
        double scale = Math.min((double) maxW / dispW, (double) maxH / dispH);
        // Never upscales. Note that this returns the unrotated display size, not the swapped one.
        if (scale >= 1.0) return new int[]{ StreamUtils.alignEven((int) Math.round(srcW * sar)), StreamUtils.alignEven(srcH) };
        int ow = StreamUtils.alignEven((int) Math.round(dispW * scale));
        int oh = StreamUtils.alignEven((int) Math.round(dispH * scale));
        // Keeps each side at least 2 so that a very small limit still yields a usable frame.
        if (ow < 2) ow = 2;
        if (oh < 2) oh = 2;
        final int fdw = dispW, fdh = dispH, fow = ow, foh = oh;
        Log.info(() -> "[HwAccelDecoder][DIAG-DOWNSCALE] 降采样: src=" + srcW + "x" + srcH
            + " SAR=" + String.format("%.4f", sar) + " 显示(旋转" + rotationDeg + "°)=" + fdw + "x" + fdh
            + " 上限=" + maxW + "x" + maxH + " scale=" + String.format("%.4f", scale)
            + " → out=" + fow + "x" + foh + " | 显示比 "
            + String.format("%.4f", (double) fdw / fdh) + "≈" + String.format("%.4f", (double) fow / foh));
        return new int[]{ ow, oh };
    }

    public static double megapixels(int w, int h) {
        // Returns 0 for non-positive sizes, and callers treat 0 as "no area".
        return (w > 0 && h > 0) ? (double) w * h / 1e6 : 0;
    }

    // ===== 在线自适应（实测触发）=====

    /** 把请求长边钳到 maxEdge（maxEdge ≤ 0 时不限）；请求 ≤ 0 时直接取 maxEdge。*/
    public int capToMaxEdge(int requestedEdgeLen) {
        int cap = maxEdge;
        if (cap <= 0) return requestedEdgeLen;
        return requestedEdgeLen > 0 ? Math.min(requestedEdgeLen, cap) : cap;
    }

    /**
     * 按近窗 p50 grab 耗时判断过载并降低 maxEdge：模型就绪走精确解（fixedCost + costPerMpx × area），
     * 否则回退比例式。
     */
    public boolean adaptOnFrame(long grabUsP50, double fps, int outWidth, int outHeight, int sourceMaxEdge) {
        if (ADAPT_DISABLED) return false;
        if (fps <= 0 || grabUsP50 <= 0) return false;
        // Example: 30 fps gives a 33333 us interval × 0.75 = 25000 us.
        long budgetUs = budgetUs(fps);
        if (budgetUs <= 0) return false;

        int outEdge = Math.max(outWidth, outHeight);
        // Uses the actual output edge first, then the current cap, then the source edge.
        int curEdge = outEdge > 0 ? outEdge : maxEdge > 0 ? maxEdge : sourceMaxEdge;
        if (curEdge <= MIN_EDGE) return false;

        // At 30 fps, anything up to 27500 us counts as fine and breaks the slow streak.
        if (grabUsP50 <= budgetUs * OVER_BUDGET_RATIO) { slowFrameStreak = 0; return false; }
        // 超预算但未超一整帧间隔：需连续两次才动作
        if (grabUsP50 <= (long) (1_000_000.0 / fps) && ++slowFrameStreak < 2) return false;
        slowFrameStreak = 0;
        if (adaptCount >= MAX_ADAPT_ROUNDS) return false;

        // computeEdgeFromFit can also return -1 (no solution) or -2 (floor over budget); both are
        // handled below.
        int predictedEdge = modelReady ? computeEdgeFromFit(budgetUs, outWidth, outHeight) : -1;
        // 精确解 ≥ 当前档：当前已在目标档内却仍慢 → 拟合矛盾
        if (predictedEdge > 0 && predictedEdge >= curEdge && grabUsP50 > budgetUs) predictedEdge = -1;

        boolean inverseFallback = false;
        if (predictedEdge > 0 && outEdge > 0) {
            // 精确解显著低于实测外推档时取外推档
            int inverseEdge = computeEdgeForBudget(budgetUs, grabUsP50, curEdge);
            // Example: if the extrapolated edge is 1000, any fitted edge below 750 is replaced by
            // 1000.
            if (predictedEdge < inverseEdge * DIVERGENCE_RATIO) {
                final int pe = predictedEdge, ie = inverseEdge;
                Log.info(() -> "[HwAccelDecoder][ADAPT] 精确解 " + pe + " 与实测外推 " + ie
                    + " 背离→取保守档");
                predictedEdge = inverseEdge;
                inverseFallback = true;
            }
        }
        String reason;
        if (predictedEdge > 0 && outEdge > 0) {
            // Clamps the result to no more than curEdge, makes it even, and keeps it at or above
            // MIN_EDGE.
            predictedEdge = Math.max(MIN_EDGE, Math.min(curEdge, predictedEdge) & ~1);
            reason = inverseFallback
                ? "实测外推档（精确解被一致性校验否决）"
                : "精确解(a=" + String.format("%.1f", fixedCostUs / 1000.0)
                + "ms k=" + String.format("%.1f", costPerMpx / 1000.0) + "ms/MPx hw="
                + String.format("%.1f", hwCostUs / 1000.0) + "ms)";
        } else if (predictedEdge == -2) {
            // 回读地板超预算：一步钳到实测外推档
            predictedEdge = Math.max(MIN_EDGE, computeEdgeForBudget(budgetUs, grabUsP50, curEdge));
            reason = "回读地板已超预算→单步上限缓解（根治需 GPU 端缩放）";
        } else {
            // Edge scales with the square root of cost because cost grows with area. Example:
            // budget 25000 and grab 40000 give sqrt(22500/40000) = 0.75, so 1920 becomes 1440. The
            // 0.5..0.9 clamp limits each step to a 10–50% cut.
            double ratio = Math.sqrt((budgetUs * UNDER_BUDGET_RATIO) / grabUsP50);
            ratio = Math.max(0.5, Math.min(0.9, ratio));
            predictedEdge = Math.max(MIN_EDGE, (int) (curEdge * ratio) & ~1);
            reason = "比例式（定标模型未就绪）";
        }
        // If the clamped edge is not lower than the current one, nothing changes and no adapt
        // round is used up.
        if (predictedEdge >= curEdge) return false;

        maxEdge = predictedEdge;
        adaptCount++;
        long fGrab = grabUsP50, fBudget = budgetUs; int fNew = predictedEdge, fCur = curEdge; String fR = reason;
        // Estimates the new cost by scaling the current area by the square of the edge ratio.
        double predNextUs = modelReady && curEdge > 0 ? predictCostUs(megapixels(outWidth, outHeight)
            * ((double) predictedEdge / curEdge) * ((double) predictedEdge / curEdge)) : -1;
        Log.info(() -> "[HwAccelDecoder][ADAPT] 实测 " + fGrab + "us/帧 > 预算 " + fBudget
            + "us（" + String.format("%.2f", fps) + "fps×" + BUDGET_RATIO + "）→ 输出长边 " + fCur
            + " 自适应降到 " + fNew + " | " + fR
            + (predNextUs > 0 ? " 预测新档≈" + (long) predNextUs + "us" : ""));
        return true;
    }

    private long budgetUs(double fps) {
        return fps <= 0 ? -1 : (long) ((1_000_000.0 / fps) * BUDGET_RATIO);
    }

    private double predictCostUs(double areaMpx) {
        // The prediction adds the hardware floor to a + k·area, so the fitted model itself covers
        // only the remaining cost. Returns -1 when there is no model or no area.
        return (modelReady && !(areaMpx <= 0)) ? hwCostUs + fixedCostUs + costPerMpx * areaMpx : -1;
    }

    /**
     * 记入定标样本：拟合 cost = a + k·MPx；hwWriteUs 用于更新硬件通道地板。
     */
    public void recordSample(double areaMpx, double totalGrabUs, double hwWriteUs) {
        if (areaMpx <= 0 || totalGrabUs <= 0) return;
        // 硬件通道地板：取上一样本与当前样本的较大值
        prevHwUs = curHwUs; curHwUs = Math.max(0, hwWriteUs); hwCostUs = Math.max(prevHwUs, curHwUs);
        // Example: at 64 samples the count drops to 32 and then becomes 33 once this sample is
        // added.
        if (sampleCount >= MAX_SAMPLES) { sampleCount >>= 1; sumMpx *= 0.5; sumCostUs *= 0.5; sumMpxSq *= 0.5; sumMpxCost *= 0.5; }
        sampleCount++;
        sumMpx += areaMpx; sumCostUs += totalGrabUs;
        sumMpxSq += areaMpx * areaMpx; sumMpxCost += areaMpx * totalGrabUs;
        if (sampleCount < 2) return;
        // Ordinary least squares. denom = n·Σx² − (Σx)², which is zero when every sample has the
        // same area.
        double denom = sampleCount * sumMpxSq - sumMpx * sumMpx;
        if (denom <= 1e-12) return; // 方差退化（面积未变）
        double k = (sampleCount * sumMpxCost - sumMpx * sumCostUs) / denom;
        double a = (sumCostUs - k * sumMpx) / sampleCount;
        // A rejected fit leaves the previous model, and modelReady, unchanged.
        if (k <= 0 || a < 0) return; // 斜率须为正、截距非负
        costPerMpx = k; fixedCostUs = a; modelReady = true;
        if (!probeLogged) {
            probeLogged = true;
            double fa = a, fk = k; int fs = sampleCount;
            Log.info(() -> "[HwAccelDecoder][HEAD-PROBE] 定标就绪 cost=a+k·MPx: a="
                + String.format("%.2f", fa / 1000.0) + "ms k="
                + String.format("%.2f", fk / 1000.0) + "ms/MPx hw地板="
                + String.format("%.2f", hwCostUs / 1000.0) + "ms 样本=" + fs);
        }
    }

    private int computeEdgeForBudget(long budgetUs, long totalUs, int curEdge) {
        // Returns curEdge unchanged on invalid input. Like the adaptive ratio branch, it does not
        // clamp to MIN_EDGE; callers do that.
        if (budgetUs <= 0 || totalUs <= 0 || curEdge <= 0) return curEdge;
        double ratio = Math.sqrt((budgetUs * UNDER_BUDGET_RATIO) / (double) totalUs);
        ratio = Math.max(0.5, Math.min(0.9, ratio));
        return (int) (curEdge * ratio) & ~1;
    }

    /**
     * 精确解：目标面积 = (预算×0.9 − hw地板 − 固定成本)/k（k 单位 us/MPx）。
     * @return >0 边长；-1 模型未就绪/无解；-2 硬件地板已超预算（降档救不回→需 GPU 端缩放）。
     */
    private int computeEdgeFromFit(long budgetUs, int outWidth, int outHeight) {
        if (!modelReady || budgetUs <= 0) return -1;
        double mpx = megapixels(outWidth, outHeight);
        int curEdge = Math.max(outWidth, outHeight);
        if (mpx <= 0 || curEdge <= 0) return -1;
        // 预算扣减硬件地板与固定成本
        double targetUs = budgetUs * 0.9 - hwCostUs - fixedCostUs;
        if (targetUs <= 0) return -2;
        double targetMpx = targetUs / costPerMpx;
        double scale = Math.sqrt(targetMpx / mpx);
        if (!Double.isFinite(scale) || scale <= 0) return -1;
        // The scale is floored at 0.35 but not capped at 1, so the result can exceed curEdge;
        // callers reject or clamp that.
        if (scale < MIN_SCALE) scale = MIN_SCALE;
        int edge = (int) (curEdge * scale) & ~1;
        return edge;
    }

    // ===== 首段定档探针 =====

    /**
     * 起播前调用：满足条件时武装定档探针（进入主相位采样）。
     * 已关闭/已禁用/帧率非法/时长过短/长边不高于保底档 → 不启用。
     */
    public boolean startHeadProbe(boolean closed, double fps, long durationUs,
                                  int outWidth, int outHeight, int sourceMaxEdge) {
        if (ADAPT_DISABLED || closed || fps <= 0) return false;
        // An unknown duration (≤ 0) does not block the probe.
        if (durationUs > 0 && durationUs < MIN_DURATION_US) return false; // 极短视频
        int outEdge = Math.max(outWidth, outHeight);
        int curEdge = outEdge > 0 ? outEdge : Math.max(0, sourceMaxEdge);
        if (curEdge <= MIN_EDGE) return false; // 已在保底档，无可降
        // mainEdge anchors the trial edge and every trial-phase fallback.
        mainEdge = curEdge;
        resizePending = false;
        // Cleared here so that the first frame with a valid pts after arming becomes the rewind
        // point.
        rewindPtsUs = -1;
        resetProbe(PHASE_PROBE);
        Log.info(() -> "[HwAccelDecoder][HEAD-PROBE] 武装: 主相位档=" + curEdge + " 预算="
            + budgetUs(fps) + "us (" + String.format("%.2f", fps) + "fps) 试探档="
            + ((int) (curEdge * TRIAL_RATIO) & ~1));
        return true;
    }

    /** 探针未结束（PROBE 主相位/TRIAL 试探）？*/
    public boolean isProbing() {
        int p = phase;
        return p == PHASE_PROBE || p == PHASE_TRIAL;
    }

    /** 取走 resize 标志：true → 调用方按新档重建缩放。*/
    public boolean consumeResizePending() {
        // Clears the flag so that each completed probe triggers one rebuild.
        if (resizePending) { resizePending = false; return true; }
        return false;
    }

    /** 外部接管播放位置：作废进行中的探针（不再回绕）。*/
    public void cancelProbe() {
        // Only affects a probe in progress. It also drops any pending resize so the caller does
        // not rebuild.
        if (phase == PHASE_PROBE || phase == PHASE_TRIAL) {
            phase = PHASE_DONE; resizePending = false;
            Log.info(() -> "[HwAccelDecoder][HEAD-PROBE] 已取消（外部接管播放位置，不再回绕）");
        }
    }

    /** 探针期首帧 pts；未捕获 -1。*/
    public long getRewindPtsUs() { return rewindPtsUs; }

    private void resetProbe(int newPhase) {
        probeFrames = 0; sumHwUs = 0; sumCostAccUs = 0; sumTotalUs = 0; sumMpxAcc = 0;
        phase = newPhase;
    }

    /**
     * 探针期每帧调用：丢弃首帧，其后累计两帧取均值记入定标样本并按相位决策。
     * @return true → maxEdge 已改
     */
    public boolean onFrame(long totalUs, long videoPtsUs, long hwNs, long costNs,
                           int outWidth, int outHeight, double fps) {
        // The phase is captured before resetProbe runs below, so the decision uses the phase that
        // produced these frames.
        int p = phase;
        if (p != PHASE_PROBE && p != PHASE_TRIAL) return false;
        // Set once per arming and kept across both phases.
        if (rewindPtsUs < 0 && videoPtsUs >= 0) rewindPtsUs = videoPtsUs; // 首帧 pts：回绕锚点
        probeFrames++;
        // The first frame of each phase is skipped; the next two are averaged (n = 2).
        if (probeFrames <= 1) return false; // 首帧不计入
        // Nanoseconds are truncated to microseconds per frame before summing.
        sumHwUs += hwNs / 1000;
        sumCostAccUs += costNs / 1000;
        sumTotalUs += totalUs;
        sumMpxAcc += megapixels(outWidth, outHeight);
        if (probeFrames < 3) return false;
        int n = probeFrames - 1;
        long hwUs = sumHwUs / n, costUs = sumCostAccUs / n, avgTotalUs = sumTotalUs / n;
        double mpx = sumMpxAcc / n;
        // The fitted sample is cost without hw time; the hw average only updates the floor.
        recordSample(mpx, costUs, hwUs);
        // IDLE is transient. decideMainPhase either moves to TRIAL or finishes, and
        // decideTrialPhase always finishes, setting DONE.
        resetProbe(PHASE_IDLE);
        if (p == PHASE_PROBE) return decideMainPhase(mpx, costUs, avgTotalUs, fps);
        return decideTrialPhase(mpx, costUs, avgTotalUs, outWidth, outHeight, fps);
    }

    /** 主相位决策：实测 total ≤ 预算 → 起播档不动；超预算 → 挂试探档进入 TRIAL。*/
    private boolean decideMainPhase(double mpx, double costUs, double totalUs, double fps) {
        lastProbeMpx = mpx;
        lastProbeTotalUs = totalUs;
        long budgetUs = budgetUs(fps);
        // Within budget (or invalid fps), the edge is left as is, but finishProbe still raises
        // resizePending.
        if (budgetUs <= 0 || totalUs <= budgetUs) {
            finishProbe("主相位实测 " + (long) totalUs + "us ≤ 预算 " + budgetUs + "us → 起播档不动");
            return false;
        }
        // Example: a main edge of 1920 gives a trial of 1344; a main edge of 600 gives 420, which
        // is raised to 480.
        int trialEdge = (int) (mainEdge * TRIAL_RATIO) & ~1;
        if (trialEdge < MIN_EDGE) trialEdge = MIN_EDGE;
        if (trialEdge >= mainEdge) {
            finishProbe("试探档不低于主相位档 → 起播档不动");
            return false;
        }
        final int te = trialEdge, edge = mainEdge; final double m = mpx, c = costUs, t = totalUs;
        // The trial edge becomes the cap. Returning true tells the caller that maxEdge changed, so
        // the TRIAL phase measures frames at the new size.
        maxEdge = te;
        resetProbe(PHASE_TRIAL);
        Log.info(() -> "[HwAccelDecoder][HEAD-PROBE] 主相位 " + edge + "px "
            + String.format("%.2f", m) + "MPx 实测 total=" + (long) t + "us(cost=" + (long) c
            + " hw=" + (long) hwCostUs + ")超预算 " + budgetUs(fps) + "us → 转试探档 " + te);
        return true;
    }

    /** 试探相位决策：按拟合结果定档；背离/回读超预算/拟合退化/模型矛盾时回退实测外推或比例式。*/
    private boolean decideTrialPhase(double mpx, double costUs, double totalUs,
                                     int outWidth, int outHeight, double fps) {
        long budgetUs = budgetUs(fps);
        int curEdge = Math.max(outWidth, outHeight);
        // curEdge is the edge of the trial-phase frames. The fit now has samples at two areas, so
        // the model can be ready.
        int targetEdge = computeEdgeFromFit(budgetUs, outWidth, outHeight);
        String reason;
        if (targetEdge > 0) {
            int extrapEdge = computeEdgeForBudget(budgetUs, (long) totalUs, curEdge);
            if (targetEdge < extrapEdge * DIVERGENCE_RATIO) {
                final int t = targetEdge, e = extrapEdge;
                Log.info(() -> "[HwAccelDecoder][HEAD-PROBE] 精确解 " + t
                    + "px 与实测外推 " + e + "px 背离（两点拟合噪声放大）→ 取保守档");
                targetEdge = extrapEdge; // 取实测外推档
                reason = "精确解背离→取实测外推档";
            } else {
                reason = "含截距精确解";
            }
        } else if (targetEdge == -2) {
            targetEdge = computeEdgeForBudget(budgetUs, (long) totalUs, curEdge);
            reason = "回读地板超预算→预飞行只走单步上限";
        } else {
            // Falls back on the main-phase total, measured at mainEdge, to derive a ratio of
            // mainEdge.
            double ratio = lastProbeTotalUs > 0 ? Math.sqrt((budgetUs * 0.9) / lastProbeTotalUs) : 0.9;
            ratio = Math.max(0.5, Math.min(0.9, ratio));
            targetEdge = (int) (mainEdge * ratio) & ~1;
            reason = "拟合退化→比例式兜底";
        }
        // The settled edge stays within [MIN_EDGE, mainEdge] and is made even.
        int newEdge = Math.max(MIN_EDGE, Math.min(mainEdge, targetEdge)) & ~1;
        if (newEdge >= mainEdge && lastProbeTotalUs > budgetUs) {
            // 主相位已超预算而模型给不出更低档 → 按主相位实测比例式
            double ratio = lastProbeTotalUs > 0 ? Math.sqrt((budgetUs * 0.9) / lastProbeTotalUs) : 0.9;
            ratio = Math.max(0.5, Math.min(0.9, ratio));
            newEdge = Math.max(MIN_EDGE, (int) (mainEdge * ratio) & ~1);
            reason = "模型与实测矛盾→比例式兜底";
        }
        // True whenever the settled edge differs from the trial edge, including when it is above
        // it.
        boolean down = newEdge != curEdge && newEdge > 0;
        if (down) maxEdge = newEdge;
        double predUs = predictCostUs(megapixels(outWidth, outHeight)
            * ((double) newEdge / Math.max(1, curEdge)) * ((double) newEdge / Math.max(1, curEdge)));
        finishProbe("试探 " + String.format("%.2f", mpx) + "MPx 实测 total=" + (long) totalUs
            + "us(cost=" + (long) costUs + ") → " + reason + "定档 " + newEdge + "px（现 " + curEdge + "px）"
            + (predUs > 0 ? "，预测≈" + (long) predUs + "us" : ""));
        return down;
    }

    private void finishProbe(String outcome) {
        // Every finished decision raises resizePending, even when the edge is unchanged.
        phase = PHASE_DONE; resizePending = true;
        final String o = outcome; final double m = lastProbeMpx, p = lastProbeTotalUs;
        Log.info(() -> "[HwAccelDecoder][HEAD-PROBE] 定档完成: " + o
            + " | 主相位 " + String.format("%.2f", m) + "MPx→" + (long) p + "us 回绕pts=" + rewindPtsUs + "us");
    }
}

package org.cyrafen.String.color;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;

/**
 * 帧级色彩处理纯逻辑。无 UI 依赖、无状态。
 *
 * <p>覆盖四类帧内逻辑：
 *  <ul>
 *    <li>{@link #scaledWidth}/{@link #scaledHeight}：按最大输出宽度与 SAR 计算输出尺寸，偶数约束；</li>
 *    <li>{@link #transferFunctionName}/{@link #colorspaceName}/{@link #colorRangeName}：
 *        FFmpeg 色彩枚举 → 字符串名映射；</li>
 *    <li>{@link #applyStreamColor}：就地把流的 trc/space/range/primaries 写回解码帧（仅在帧自报
 *        未指定时回填）；</li>
 *    <li>{@link #isHdrTransfer}：判断帧或流的 trc 是否为 HDR（PQ/HLG）。</li>
 *  </ul>
 */
public final class FrameColor {

    private FrameColor() {}

    // ─── 缩放几何 ───────────────────────────────────────────────────────────

    /**
     * 输出高：由 SAR 校正后的显示宽与 {@link #scaledWidth} 给出的输出宽等比推出，
     * 偶数化、下限 2，上限为偶数化后的 {@code frameH}（下限 2）。
     */
    public static int scaledHeight(int frameW, int frameH, double sampleAspectRatio, int maxOutputWidth) {
        // Clamping keeps the division below finite when SAR is 0 or negative. The result is the
        // SAR-corrected display width.
        double dar = Math.max(1e-6, frameW * sampleAspectRatio);
        int daW = Math.max(2, frameH & ~1);
        int outW = scaledWidth(frameW, maxOutputWidth);
        // Example: 720x480 with SAR 32/27 and no width limit gives dar 853.33 and outW 720. Then h
        // = round(720*480/853.33) = 405, made even to 404.
        int h = (int) Math.round((double) outW * frameH / dar);
        // Because of this cap, a SAR below 1 never yields a height taller than the even frame
        // height.
        return Math.min(Math.max(2, h & ~1), daW);
    }

    /**
     * 给定原始帧宽与上限，返回输出的偶数宽度：
     * <ul>
     *   <li>{@code maxOutputWidth <= 0}：保持原尺寸，{@code frameW & ~1}，下限 2；</li>
     *   <li>{@code maxOutputWidth > 0}：上限为 {@code maxOutputWidth & ~1}，同时 <b>不放大</b>：
     *       取其与偶数化帧宽的较小值，下限 2。</li>
     * </ul>
     */
    public static int scaledWidth(int frameW, int maxOutputWidth) {
        // A negative limit also means no limit, since -3 & ~1 is -4. Example: frameW 1921 with
        // limit 1281 gives 1280. With limit 4000 it gives 1920, so the width is never upscaled.
        int maxEven = maxOutputWidth & ~1;
        int framePx = Math.max(2, frameW & ~1);
        return maxEven > 0 ? Math.max(2, Math.min(maxEven, framePx)) : framePx;
    }

    // ─── 色彩原语映射 ───────────────────────────────────────────────────────

    /** trc 映射为传递函数名：HLG 映射为 arib-std-b67，其余一律按 PQ（smpte2084）。 */
    public static String transferFunctionName(int streamColorTrc) {
        // Every other value, unspecified included, falls through to PQ.
        return (streamColorTrc == 18) ? "arib-std-b67" : "smpte2084"; // 18=HLG/ARIB STD-B67, 默认 PQ
    }

    public static String colorspaceName(int streamColorSpace) {
        return (streamColorSpace == 10) ? "bt2020c" : "bt2020nc"; // 10=BT2020_CL, 其余 NCL
    }

    public static String colorRangeName(int streamColorRange) {
        return (streamColorRange == 2) ? "full" : "limited"; // 2=JPEG, 1=MPEG/limited
    }

    // ─── 流色彩写回 ─────────────────────────────────────────────────────────

    /**
     * 帧自身的 trc/colorspace/primaries 为 0 或未指定、range 为 0（未指定）时，
     * 用流级的值回填到帧上。
     */
    public static void applyStreamColor(AVFrame f, int streamTrc, int streamSpace,
                                        int streamRange, int streamPrimaries) {
        // Fields written before a native failure stay written. The rest keep the frame's own
        // values.
        try {
            if (f.color_trc() == avutil.AVCOL_TRC_UNSPECIFIED || f.color_trc() == 0) {
                f.color_trc(streamTrc);
            }
            if (f.colorspace() == avutil.AVCOL_SPC_UNSPECIFIED || f.colorspace() == 0) {
                f.colorspace(streamSpace);
            }
            // Range is refilled only when it is 0. Unlike the other three fields, it is not
            // compared with an unspecified constant.
            if (f.color_range() == 0) {
                f.color_range(streamRange);
            }
            if (f.color_primaries() == avutil.AVCOL_PRI_UNSPECIFIED || f.color_primaries() == 0) {
                f.color_primaries(streamPrimaries);
            }
        } catch (Throwable ignored) {
            // native 访问失败时保持帧原样。
        }
    }

    /**
     * Any native access failure reports non-HDR instead of throwing.
     */
    public static boolean isHdrTransfer(AVFrame f, int streamColorTrc) {
        try {
            int trc = f.color_trc();
            if (trc == avutil.AVCOL_TRC_UNSPECIFIED || trc == 0) {
                trc = streamColorTrc; // 帧未标记时回退流级
            }
            return trc == 16 /* PQ */ || trc == 18 /* HLG */;
        } catch (Throwable ignored) {
            return false;
        }
    }
}

/*
 * Wraps one FFmpeg SwsContext that converts decoded frames of a given pixel format and size into
 * BGRA at the output size. configure must run before scale. It rebuilds the context only when the
 * format or any dimension changes, and each rebuild resets the cached colour state so that
 * applyColorSpace re-applies colour details to the new context. scale and applyColorSpace return
 * early while no context exists; close and freeContext release the context and invalidate the
 * cached geometry.
 */
package org.cyrafen.String.scaling;

import static org.bytedeco.ffmpeg.global.avutil.AVCOL_RANGE_JPEG;
import static org.bytedeco.ffmpeg.global.avutil.AVCOL_RANGE_UNSPECIFIED;
import static org.bytedeco.ffmpeg.global.avutil.AVCOL_SPC_RGB;
import static org.bytedeco.ffmpeg.global.avutil.AVCOL_SPC_UNSPECIFIED;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGRA;
import static org.bytedeco.ffmpeg.global.swscale.SWS_BILINEAR;
import static org.bytedeco.ffmpeg.global.swscale.SWS_CS_ITU709;
import static org.bytedeco.ffmpeg.global.swscale.SWS_FAST_BILINEAR;

import java.nio.DoubleBuffer;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.cyrafen.String.metadata.StreamUtils;
import org.cyrafen.util.Log;

public final class SwsScaler {
    /**
     * Both width and height must shrink by at least this factor before the faster sampler is used.
     */
    private static final double FAST_BILINEAR_RATIO = 2.0;
    private static final boolean FAST_BILINEAR_DISABLED =
            Boolean.getBoolean("cyrafen.sws.fastbilinear.disable");

    private SwsContext swsContext;
    private int srcFormat = -1;
    private int srcWidth = -1;
    private int srcHeight = -1;
    private int outWidth = -1;
    private int outHeight = -1;
    /**
     * Cache of the last colour details applied. configure resets these sentinels on each rebuild
     * so that the next applyColorSpace call reaches the new context.
     */
    private int colorSpace = Integer.MIN_VALUE;
    private int colorRange = -1;

    public SwsScaler() {}

    public void close() {
        freeContext();
    }

    public void freeContext() {
        if (swsContext != null) {
            swscale.sws_freeContext(swsContext);
            swsContext = null;
        }
        // Resetting the geometry to -1 makes the next configure rebuild the context.
        srcFormat = srcWidth = srcHeight = outWidth = outHeight = -1;
    }

    public void configure(int pixFmt, int srcW, int srcH, int outW, int outH,
                          int bufWidth, long bufCapacity) {
        // bufWidth and bufCapacity are only logged; they play no part in the rebuild decision.
        if (swsContext == null
                || srcFormat != pixFmt
                || srcWidth != srcW
                || srcHeight != srcH
                || outWidth != outW
                || outHeight != outH) {
            freeContext();
            int flags = chooseScalerFlags(srcW, srcH, outW, outH);
            // The output is always BGRA, with no filters or extra parameters. If creation yields
            // null, the null context makes the next configure retry.
            swsContext = swscale.sws_getContext(
                    srcW, srcH, pixFmt,
                    outW, outH, AV_PIX_FMT_BGRA,
                    flags, null, null, (DoubleBuffer) null);
            srcFormat = pixFmt;
            srcWidth = srcW;
            srcHeight = srcH;
            outWidth = outW;
            outHeight = outH;
            colorSpace = Integer.MIN_VALUE;
            colorRange = -1;
            Log.info(() -> "[HwAccelDecoder][DIAG-SWS] SwsContext创建: "
                    + srcW + "x" + srcH + " fmt=" + pixFmt + " → " + outW + "x" + outH + " BGRA"
                    + (srcW != outW || srcH != outH ? " (降采样)" : "")
                    + " 采样器=" + ((flags & SWS_FAST_BILINEAR) != 0 ? "FAST_BILINEAR" : "BILINEAR")
                    + " | bufStride=" + bufWidth + " bufCap=" + bufCapacity);
        }
    }

    /** 宽高两向都缩小至少 2 倍时用 FAST_BILINEAR，否则 BILINEAR。*/
    private static int chooseScalerFlags(int srcW, int srcH, int outW, int outH) {
        if (FAST_BILINEAR_DISABLED || outW <= 0 || outH <= 0) {
            return SWS_BILINEAR;
        }
        // Example: 1920x1080 → 960x540 has ratios of 2 and 2, so FAST_BILINEAR; 1920x1080 →
        // 1280x720 uses BILINEAR.
        if ((double) srcW / outW >= FAST_BILINEAR_RATIO
                && (double) srcH / outH >= FAST_BILINEAR_RATIO) {
            return SWS_FAST_BILINEAR;
        }
        return SWS_BILINEAR;
    }

    /** 帧未标明色彩空间/范围时回退到流级参数；与上次相同则不重设。*/
    public void applyColorSpace(AVFrame src,
                                int streamColorSpace, int streamColorRange) {
        if (swsContext == null) {
            return;
        }
        int cs = src.colorspace();
        // An RGB tag on a decoded frame is treated like a missing one, so the stream value is
        // used.
        if (cs == AVCOL_SPC_UNSPECIFIED || cs == AVCOL_SPC_RGB) {
            cs = streamColorSpace;
        }
        int cr = src.color_range();
        if (cr == AVCOL_RANGE_UNSPECIFIED) {
            cr = streamColorRange;
        }
        // Skipping unchanged values avoids resetting the coefficients on every frame.
        if (cs == colorSpace && cr == colorRange) {
            return;
        }
        // The cache is updated before the attempt, so a failure is not retried for the same
        // values.
        colorSpace = cs;
        colorRange = cr;
        try {
            int coefficientType = StreamUtils.mapColorSpace(cs);
            int srcFullRange = (cr == AVCOL_RANGE_JPEG) ? 1 : 0;
            IntPointer flagsTable = swscale.sws_getCoefficients(coefficientType);
            IntPointer flags = swscale.sws_getCoefficients(SWS_CS_ITU709);
            // Source coefficients come from the mapped colour space, with full range only for JPEG
            // range. The destination is BT.709 full range, with brightness 0 and contrast and
            // saturation at 1<<16, which is 1.0 in 16.16 fixed point.
            swscale.sws_setColorspaceDetails(swsContext,
                    flagsTable, srcFullRange,
                    flags, 1, 0, 1 << 16, 1 << 16);
        } catch (Throwable t) {
            Log.warn(() -> "[HwAccelDecoder][P13] sws 色彩空间设置失败（保持默认）: " + t.getMessage());
        }
    }

    public void scale(AVFrame src, AVFrame dstFrame,
                      PointerPointer srcPlanes, PointerPointer dstPlanes) {
        if (swsContext == null) {
            return;
        }
        // Converts the whole frame in one slice starting at row 0. The caller supplies the plane
        // pointers, and the strides come from each frame's linesize.
        swscale.sws_scale(swsContext,
                srcPlanes, src.linesize(), 0, src.height(),
                dstPlanes, dstFrame.linesize());
    }
}

package org.cyrafen.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * EXIF Orientation 取向与几何变换. 支持 EXIF 标签取向与累积旋转角度两种输入.
 */
public final class ExifOrientation {

    private ExifOrientation() {
    }

    /** 角度路径: 累积角度 → EXIF 等价 orientation → 真实像素坐标变换.
     * 浮点角度截断为整数; 非 90/180/270 的角度按 1 (不变换) 处理. */
    public static BufferedImage orientByAngle(BufferedImage src, double angle) {
        // The cast truncates toward zero, so 89.9 becomes 89 and no transform is applied.
        // Negatives are wrapped, so -90 becomes 270, which maps to 8.
        int a = (int) angle;
        a = ((a % 360) + 360) % 360;
        int orientation = switch (a) {
            case 90 -> 6;
            case 180 -> 3;
            case 270 -> 8;
            default -> 1;
        };
        return applyOrientation(src, orientation);
    }

    /** EXIF 路径: 标准 8 取向 → AffineTransform + drawRenderedImage bicubic. */
    public static BufferedImage applyOrientation(BufferedImage src,
                                                  int orientation) {
        // Null input, orientation 1 and out-of-range codes return the same src instance, not a
        // copy.
        if (src == null || orientation < 2 || orientation > 8) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        // Each matrix maps source pixels into the output box. For case 6, (x, y) goes to (h − y,
        // x).
        AffineTransform at = switch (orientation) {
            case 2 -> new AffineTransform(-1, 0, 0, 1, w, 0);
            case 3 -> new AffineTransform(-1, 0, 0, -1, w, h);
            case 4 -> new AffineTransform(1, 0, 0, -1, 0, h);
            case 5 -> new AffineTransform(0, 1, 1, 0, 0, 0);
            case 6 -> new AffineTransform(0, 1, -1, 0, h, 0);
            case 7 -> new AffineTransform(0, -1, -1, 0, h, w);
            case 8 -> new AffineTransform(0, -1, 1, 0, 0, w);
            default -> new AffineTransform();
        };
        // Codes 5–8 swap the axes, so a 4000×3000 source becomes 3000×4000.
        int outW = orientation >= 5 ? h : w;
        int outH = orientation >= 5 ? w : h;
        // The BufferedImage constructor rejects TYPE_CUSTOM, so such sources are redrawn as
        // TYPE_INT_ARGB when they carry alpha, else TYPE_INT_RGB. Indexed sources keep their palette.
        int type = src.getType();
        BufferedImage out = type == BufferedImage.TYPE_BYTE_INDEXED
                || type == BufferedImage.TYPE_BYTE_BINARY
                ? new BufferedImage(outW, outH, type, (IndexColorModel) src.getColorModel())
                : new BufferedImage(outW, outH,
                type == BufferedImage.TYPE_CUSTOM
                        ? (src.getColorModel().hasAlpha()
                                ? BufferedImage.TYPE_INT_ARGB
                                : BufferedImage.TYPE_INT_RGB)
                        : type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // drawRenderedImage 按 at 在新 g 绘制, 自动落对 [0,outW)×[0,outH) 框
        g.drawRenderedImage(src, at);
        g.dispose();
        return out;
    }
}

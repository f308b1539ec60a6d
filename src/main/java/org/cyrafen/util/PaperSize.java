/*
 * Lists common print paper sizes, each with a label, its dimensions in both inches and
 * millimetres, and a fixed 300 DPI. The constructor treats a width above 20 as millimetres and any
 * other width as inches, converting with 25.4. Every listed constant, A4 and A3 included, is given
 * in inches.
 */
package org.cyrafen.util;

import org.cyrafen.I18n;

/**
 * 常用印刷纸张尺寸
 */
public enum PaperSize {
    INCH_3x5("3×5 (3R)", 3, 5, 300),
    INCH_4x6("4×6 (4R)", 4, 6, 300),
    INCH_5x7("5×7 (5R)", 5, 7, 300),
    INCH_6x8("6×8 (6R)", 6, 8, 300),
    INCH_8x10("8×10 (8R)", 8, 10, 300),
    INCH_10x12("10×12", 10, 12, 300),
    INCH_A4("A4", 8.27, 11.69, 300),
    INCH_A3("A3", 11.69, 16.54, 300),
    /**
     * CUSTOM has no label and zero size, so it reports 0 × 0 pixels and takes its name from I18n.
     */
    CUSTOM(null, 0, 0, 300);

    private final String displayName;
    // 英寸
    private final double widthInch;
    // 英寸
    private final double heightInch;
    // 毫米
    private final double widthMm;
    // 毫米
    private final double heightMm;
    private final int dpi;

    PaperSize(
            String displayName,
            double width,
            double height,
            int dpi) {
        this.displayName = displayName;
        this.dpi = dpi;

        if (width > 20) { // 假设大于20的数值是毫米
            this.widthMm = width;
            this.heightMm = height;
            this.widthInch = width / 25.4;
            this.heightInch = height / 25.4;
        } else {
            this.widthInch = width;
            this.heightInch = height;
            this.widthMm = width * 25.4;
            this.heightMm = height * 25.4;
        }
    }

    public String getDisplayName() {
        return displayName != null ? displayName
                : I18n.translate("photoSize.custom");
    }

    public double getWidthInch() {
        return widthInch;
    }

    public double getHeightInch() {
        return heightInch;
    }

    public double getWidthMm() {
        return widthMm;
    }

    public double getHeightMm() {
        return heightMm;
    }

    public int getDpi() {
        return dpi;
    }

    // 计算像素尺寸
    public int getWidthPixels() {
        // Pixels are inches times DPI, rounded: A4 gives 8.27 × 300 = 2481 by 11.69 × 300 = 3507,
        // and 4×6 gives 1200 × 1800.
        return (int) Math.round(widthInch * dpi);
    }

    public int getHeightPixels() {
        return (int) Math.round(heightInch * dpi);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}

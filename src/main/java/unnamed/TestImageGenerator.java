/*
 * Writes a fixed set of synthetic test images under one base directory: mock screenshots, groups
 * of near-duplicate pictures, and plain outdoor scenes meant as negative samples. main creates the
 * base directory and then runs the three generators in turn. Each generator creates its own
 * subdirectories, draws images with Graphics2D and passes them to saveImage, which chooses PNG or
 * JPEG from the file extension. Each similar-photo group paints one image through a PaintAction
 * and derives brightened, darkened and noisy copies from it.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * 生成测试图片：截图、相似照片和负样本
 * 每类图片生成多张，覆盖多种场景
 */
public class TestImageGenerator {

    /**
     * Every output path is built by appending backslash-separated segments to this base, so the
     * layout is Windows-style.
     */
    static final String BASE_DIR = "D:\\picaviva_test";
    static final Random RANDOM = new Random(42);

    public static void main(String[] args) throws Exception {
        // Each generator also calls mkdirs on its own full subdirectory path, so the order of the
        // three calls below only changes the order of the console messages.
        new File(BASE_DIR).mkdirs();

        generateScreenshots();
        generateSimilarPhotos();
        generateNegatives();

        System.out.println("✅ 全部测试图片已生成到 " + BASE_DIR);
    }

    // ==================== 截图 ====================
    static void generateScreenshots() throws IOException {

        // Android 截图 × 3 张（不同设备/场景）
        String androidDir = BASE_DIR + "\\screenshots\\android\\Screenshots";
        new File(androidDir).mkdirs();
        // The first six screenshots are tall portrait canvases and the last three are wide
        // landscape ones; the .png extension makes saveImage write them losslessly.
        saveImage(createScreenshot(1080, 2400, new Color(33, 150, 243), "Android 14", "12:30"),
                androidDir, "Screenshot_20260901-103000.png");
        saveImage(createScreenshot(1080, 2400, new Color(76, 175, 80), "Android 14", "14:15"),
                androidDir, "Screenshot_20260902-141522.png");
        saveImage(createScreenshot(1440, 3200, new Color(255, 87, 34), "Android 15", "09:45"),
                androidDir, "Screenshot_20260903-094500.png");

        // iPhone 截图 × 3 张
        String iphoneDir = BASE_DIR + "\\screenshots\\iphone";
        new File(iphoneDir).mkdirs();
        saveImage(createScreenshot(1290, 2796, new Color(0, 122, 255), "iOS 18", "10:30"),
                iphoneDir, "屏幕快照 2026-09-01 上午10.30.00.png");
        saveImage(createScreenshot(1170, 2532, new Color(52, 199, 89), "iOS 18", "15:45"),
                iphoneDir, "屏幕快照 2026-09-02 下午3.45.12.png");
        saveImage(createScreenshot(1290, 2796, new Color(255, 59, 48), "iOS 17", "08:00"),
                iphoneDir, "屏幕快照 2026-09-03 上午8.00.30.png");

        // Mac 截图 × 3 张
        String macDir = BASE_DIR + "\\screenshots\\mac";
        new File(macDir).mkdirs();
        saveImage(createScreenshot(2560, 1600, new Color(88, 86, 214), "macOS Sequoia", "11:20"),
                macDir, "Screen Shot 2026-09-01 at 11.20.30.png");
        saveImage(createScreenshot(3024, 1964, new Color(255, 149, 0), "macOS Sonoma", "16:00"),
                macDir, "Screen Shot 2026-09-02 at 16.00.45.png");
        saveImage(createScreenshot(2560, 1600, new Color(175, 82, 222), "macOS Sequoia", "20:30"),
                macDir, "Screen Shot 2026-09-03 at 20.30.15.png");

        // This count is fixed text and matches the nine saveImage calls above only while both are
        // kept in step.
        System.out.println("  截图：9 张（Android×3 + iPhone×3 + Mac×3）");
    }

    /**
     * Every element is sized as a fraction of the canvas. For 1080x2400, the bar is 96 px high
     * with a 57 px font. The cards are 972x360 starting at y=168 and step down by 396, so the
     * fifth ends at 2112. The nav strip starts at 2328. For 2560x1600, the fifth card ends at 1408
     * and the nav strip starts at 1552, so the cards clear the strip in both orientations.
     */
    static BufferedImage createScreenshot(int width, int height, Color bg, String os, String time) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(245, 245, 245));
        g.fillRect(0, 0, width, height);

        int barHeight = (int)(height * 0.04);
        g.setColor(bg);
        g.fillRect(0, 0, width, barHeight);
        g.setColor(Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, (int)(barHeight * 0.6)));
        g.drawString(time, (int)(width * 0.03), (int)(barHeight * 0.72));
        g.drawString(os, (int)(width * 0.70), (int)(barHeight * 0.72));

        int pad = (int)(width * 0.05);
        int cardW = width - pad * 2;
        int cardH = (int)(height * 0.15);
        int y = barHeight + (int)(height * 0.03);

        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(255, 255, 255));
            g.fillRoundRect(pad, y, cardW, cardH, 20, 20);
            g.setColor(new Color(224, 224, 224));
            g.drawRoundRect(pad, y, cardW, cardH, 20, 20);
            // Alpha 40 gives a faint tint of the accent colour; the image is TYPE_INT_RGB, so the
            // blend is baked into opaque pixels.
            g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 40));
            g.fillRoundRect(pad + 10, y + 10, cardW - 20, cardH / 3, 10, 10);
            g.setColor(new Color(51, 51, 51));
            g.setFont(new Font("SansSerif", Font.PLAIN, (int)(cardH * 0.18)));
            g.drawString("Item " + (i + 1) + " - " + os, pad + 20, y + (int)(cardH * 0.65));
            // Each step adds the card height plus 1.5% of the canvas height, which leaves a gap
            // between cards.
            y += cardH + (int)(height * 0.015);
        }

        int navH = (int)(height * 0.03);
        g.setColor(new Color(232, 232, 232));
        g.fillRect(0, height - navH, width, navH);
        g.setColor(bg);
        int pillW = (int)(width * 0.3);
        // The pill is 30% of the width and centred horizontally. It is inset 5 px from the top and
        // bottom of the strip; for 1080 wide that is 324 px at x=378.
        g.fillRoundRect((width - pillW) / 2, height - navH + 5, pillW, navH - 10, 8, 8);

        g.dispose();
        return image;
    }

    // ==================== 相似照片 ====================
    static void generateSimilarPhotos() throws IOException {
        String dir = BASE_DIR + "\\similar";
        new File(dir).mkdirs();

        // 组1：风景（4张）
        generateVariants(dir, "group1_landscape", 1200, 800, (g, w, h) -> {
            g.setPaint(new GradientPaint(0, 0, new Color(135, 206, 235), w, h, new Color(34, 139, 34)));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(255, 215, 0));
            g.fillOval(w / 4, h / 6, w / 5, w / 5);
            g.setColor(new Color(51, 102, 51));
            g.fillArc(-w / 4, h / 2, w + w / 2, h, 0, 180);
        });

        // 组2：人像（4张）
        generateVariants(dir, "group2_portrait", 800, 1200, (g, w, h) -> {
            g.setColor(new Color(222, 184, 135));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(205, 133, 63));
            g.fillOval(w / 3, h / 8, w / 3, w / 3);
            g.setColor(new Color(139, 69, 19));
            g.fillRect(w / 4, h / 2, w / 2, h / 2);
        });

        // 组3：建筑（4张）
        generateVariants(dir, "group3_building", 1600, 1000, (g, w, h) -> {
            g.setColor(new Color(176, 196, 222));
            g.fillRect(0, 0, w, h);
            // The widths sum to 750. With 40 px gaps after each building starting from x=50, the
            // fifth ends at x=960, and the tallest height of 700 fits under 1000, so the skyline
            // stays inside the 1600x1000 canvas.
            int[] bw = {120, 180, 100, 200, 150};
            int[] bh = {400, 600, 350, 700, 500};
            int x = 50;
            for (int i = 0; i < 5; i++) {
                g.setColor(new Color(80 + i * 15, 80 + i * 15, 96 + i * 10));
                g.fillRect(x, h - bh[i], bw[i], bh[i]);
                g.setColor(new Color(255, 255, 204));
                // Windows are 20x25 and placed every 60 px down and every 40 px across, with
                // margins inside each wall. For the first building (x=50, width 120), the columns
                // fall at 65, 105 and 145.
                for (int wy = h - bh[i] + 30; wy < h - 30; wy += 60) {
                    for (int wx = x + 15; wx < x + bw[i] - 15; wx += 40) {
                        g.fillRect(wx, wy, 20, 25);
                    }
                }
                x += bw[i] + 40;
            }
        });

        // 组4：食物（4张）
        generateVariants(dir, "group4_food", 1000, 1000, (g, w, h) -> {
            g.setColor(new Color(62, 39, 35));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(250, 250, 250));
            g.fillOval(w / 6, h / 6, w * 2 / 3, h * 2 / 3);
            g.setColor(new Color(224, 224, 224));
            g.drawOval(w / 6, h / 6, w * 2 / 3, h * 2 / 3);
            g.setColor(new Color(255, 111, 0));
            g.fillOval(w / 3, h / 3, w / 4, h / 5);
            g.setColor(new Color(76, 175, 80));
            g.fillOval(w / 2, h / 2 - 30, w / 5, h / 6);
            g.setColor(new Color(211, 47, 47));
            g.fillOval(w / 3 - 20, h / 2 + 20, w / 5, h / 5);
        });

        // 组5：宠物（4张）
        generateVariants(dir, "group5_pet", 1000, 800, (g, w, h) -> {
            g.setColor(new Color(200, 230, 201));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(160, 82, 45));
            g.fillOval(w / 4, h / 3, w / 2, h / 3);
            g.fillOval(w / 3 - 30, h / 5, w / 4, w / 4);
            g.setColor(new Color(139, 69, 19));
            g.fillOval(w / 3 - 50, h / 6, 60, 80);
            g.fillOval(w / 3 + 40, h / 6, 60, 80);
            g.setColor(Color.BLACK);
            g.fillOval(w / 3 - 10, h / 4, 15, 15);
            g.fillOval(w / 3 + 30, h / 4, 15, 15);
        });

        System.out.println("  相似照片：5 组 × 4 张 = 20 张");
    }

    static void generateVariants(String dir, String name, int w, int h,
                                 PaintAction paint) throws IOException {
        // The group's files go into a subdirectory named after the group, so groups never share a
        // folder.
        String groupDir = dir + "\\" + name;
        new File(groupDir).mkdirs();

        BufferedImage original = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = original.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The painter draws once onto the original; the three derived images are built from its
        // pixels, and none of the helpers modify it.
        paint.paint(g, w, h);
        g.dispose();

        // All four names end in .jpg, so the group is saved lossy and the variants also differ by
        // compression artefacts.
        saveImage(original, groupDir, name + "_original.jpg");
        saveImage(adjustBrightness(original, 1.15f), groupDir, name + "_brighter.jpg");
        saveImage(adjustBrightness(original, 0.9f), groupDir, name + "_darker.jpg");
        saveImage(addNoise(original, 8), groupDir, name + "_noisy.jpg");
    }

    interface PaintAction {
        void paint(Graphics2D g, int w, int h);
    }

    /**
     * Each channel is multiplied and truncated, then clamped. With factor 1.15, a channel of 200
     * becomes 230, and 230 becomes 264, clamped to 255. With 0.9, 200 becomes 180. Alpha from
     * getRGB is dropped when the result is repacked.
     */
    static BufferedImage adjustBrightness(BufferedImage img, float factor) {
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                int r = clamp((int)(((rgb >> 16) & 0xFF) * factor));
                int gv = clamp((int)(((rgb >> 8) & 0xFF) * factor));
                int b = clamp((int)((rgb & 0xFF) * factor));
                result.setRGB(x, y, (r << 16) | (gv << 8) | b);
            }
        }
        return result;
    }

    static BufferedImage addNoise(BufferedImage img, int intensity) {
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The generator is re-seeded on every call, so the same noise sequence repeats across runs
        // and across groups of the same size.
        Random rng = new Random(123);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                // nextInt(2*intensity+1) minus intensity gives an offset from -intensity to
                // +intensity; with 8, that is -8..8. Three draws per pixel are taken in red,
                // green, blue order, row by row.
                int r = clamp(((rgb >> 16) & 0xFF) + rng.nextInt(intensity * 2 + 1) - intensity);
                int gv = clamp(((rgb >> 8) & 0xFF) + rng.nextInt(intensity * 2 + 1) - intensity);
                int b = clamp((rgb & 0xFF) + rng.nextInt(intensity * 2 + 1) - intensity);
                result.setRGB(x, y, (r << 16) | (gv << 8) | b);
            }
        }
        return result;
    }

    // ==================== 负样本 ====================
    static void generateNegatives() throws IOException {
        String negDir = BASE_DIR + "\\negative";
        new File(negDir).mkdirs();
        // Camera-style folder and file names let these normal photos be told apart from the
        // screenshot folders by path as well as content.
        String dcim = negDir + "\\DCIM\\Camera";
        new File(dcim).mkdirs();
        // Two landscape images and one portrait one, all large, saved as JPEG because of their
        // extensions.
        saveImage(createPhoto(4000, 3000, "DSC_0001"), dcim, "DSC_0001.jpg");
        saveImage(createPhoto(4032, 3024, "DSC_0002"), dcim, "DSC_0002.jpg");
        saveImage(createPhoto(3000, 4000, "IMG_20260901"), dcim, "IMG_20260901_103000.jpg");
        System.out.println("  负样本：3 张正常照片（不应被识别为截图）");
    }

    /**
     * The upper half is a sky gradient, the lower half a ground gradient, with a sun, a trunk and
     * a crown scaled to the canvas. For 4000x3000, the sun is a 500 px circle at (800,375), the
     * trunk is 200x1000 at (3000,1000), and the crown is an 800 px circle at (2600,500).
     */
    static BufferedImage createPhoto(int w, int h, String name) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Both gradient points share x=0, so the colour changes only vertically from the top edge
        // to the middle.
        g.setPaint(new GradientPaint(0, 0, new Color(135, 206, 235), 0, h / 2, new Color(224, 240, 255)));
        g.fillRect(0, 0, w, h / 2);
        g.setPaint(new GradientPaint(0, h / 2, new Color(124, 179, 66), 0, h, new Color(85, 139, 47)));
        g.fillRect(0, h / 2, w, h / 2);
        g.setColor(new Color(255, 235, 59));
        g.fillOval(w / 5, h / 8, w / 8, w / 8);
        g.setColor(new Color(93, 64, 55));
        g.fillRect(w * 3 / 4, h / 3, w / 20, h / 3);
        g.setColor(new Color(46, 125, 50));
        g.fillOval(w * 3 / 4 - w / 10, h / 6, w / 5, w / 5);
        g.dispose();
        return img;
    }

    // ==================== 工具 ====================
    static void saveImage(BufferedImage image, String dir, String filename) throws IOException {
        File file = new File(dir, filename);
        // Lower-casing with Locale.ROOT keeps the check independent of the default locale, so
        // ".PNG" also matches. Every other extension is written as JPEG.
        String format = filename.toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg";
        ImageIO.write(image, format, file);
    }

    static int clamp(int v) {
        // Keeping each channel within 0..255 stops it spilling into neighbouring bits when
        // repacked. For example, 264 becomes 255 and -5 becomes 0, where a negative value would
        // otherwise set the high bits after shifting.
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}

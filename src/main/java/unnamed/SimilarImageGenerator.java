/*
 * For each of five group names, takes the first PNG in the source folder whose name starts with
 * the group name and an underscore. It writes four JPEG variants into a per-group output folder:
 * an unchanged copy, one 15% brighter, one 10% darker and one with per-channel noise of up to ±8.
 * Groups with no match or an unreadable image are reported and skipped. Every variant is built as
 * a new TYPE_INT_RGB image, so any source alpha is dropped.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * 生成相似图组:
 * <p>每组取 1 张原图(源目录中以 {@code <组>_} 开头的第一个 .png) + 3 张变体:
 * <ul>
 *   <li>{@code <组>_original.jpg} - 原图 JPEG 化</li>
 *   <li>{@code <组>_brighter.jpg} - 亮度+15%</li>
 *   <li>{@code <组>_darker.jpg} - 亮度-10%</li>
 *   <li>{@code <组>_noisy.jpg} - 加少量(±8)噪点</li>
 * </ul>
 * <p>输出至 {@code D:\picaviva_test\similar\<组>\}。
 */
public class SimilarImageGenerator {

    public static void main(String[] args) throws Exception {
        String[] groups = {"group1_landscape", "group2_portrait", "group3_building",
                "group4_food", "group5_pet"};
        String root = "C:\\Users\\sampleuser\\.qoder\\vibe_images";
        for (String g : groups) {
            // The parent of root/<group>.png is root itself, so every group searches the same
            // folder.
            File dir = new File(root, g + ".png").getParentFile();
            // 每组只取第一个匹配的原图
            File[] src = dir.listFiles((d, n) -> n.startsWith(g + "_") && n.endsWith(".png"));
            if (src == null || src.length == 0) {
                System.out.println("  ⚠ 未找到原图: " + g);
                continue;
            }
            // ImageIO.read returns null when no reader recognises the file, which the next check
            // reports.
            BufferedImage orig = ImageIO.read(src[0]);
            if (orig == null) {
                System.out.println("  ⚠ 读取失败: " + src[0]);
                continue;
            }
            String outDir = "D:\\picaviva_test\\similar\\" + g;
            new File(outDir).mkdirs();
            // Factor 1.0 leaves every channel unchanged, so this only re-encodes the image as an
            // RGB JPEG.
            saveJpeg(adjustBrightness(orig, 1.0f), outDir, g + "_original.jpg");
            saveJpeg(adjustBrightness(orig, 1.15f), outDir, g + "_brighter.jpg");
            saveJpeg(adjustBrightness(orig, 0.9f), outDir, g + "_darker.jpg");
            saveJpeg(addNoise(orig, 8), outDir, g + "_noisy.jpg");
            System.out.println("  ✅ " + g + "（" + orig.getWidth() + "×" + orig.getHeight() + "）");
        }
        System.out.println("完成");
    }

    static void saveJpeg(BufferedImage img, String dir, String name) throws Exception {
        ImageIO.write(img, "jpg", new File(dir, name));
    }

    /**
     * Clamps to the 0–255 channel range; for example, 264 becomes 255 and -3 becomes 0.
     */
    static int clampColor(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    static BufferedImage adjustBrightness(BufferedImage src, float factor) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                // Each channel is scaled and truncated before clamping. At 1.15, 230 gives 264.5,
                // truncated to 264 and clamped to 255; at 0.9, 100 gives 90.
                int r = clampColor((int) (((rgb >> 16) & 0xFF) * factor));
                int gr = clampColor((int) (((rgb >> 8) & 0xFF) * factor));
                int b = clampColor((int) ((rgb & 0xFF) * factor));
                out.setRGB(x, y, (r << 16) | (gr << 8) | b);
            }
        }
        return out;
    }

    static BufferedImage addNoise(BufferedImage src, int noise) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The fixed seed makes the noise identical on every run for the same image, since values
        // are drawn in the same order: red, green, blue for each pixel, row by row.
        Random rnd = new Random(123);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                // nextInt(2 * noise + 1) - noise gives an offset from -noise to +noise; with noise
                // 8, a channel of 250 plus 8 is clamped to 255.
                int r = clampColor(((rgb >> 16) & 0xFF) + rnd.nextInt(2 * noise + 1) - noise);
                int gr = clampColor(((rgb >> 8) & 0xFF) + rnd.nextInt(2 * noise + 1) - noise);
                int b = clampColor((rgb & 0xFF) + rnd.nextInt(2 * noise + 1) - noise);
                out.setRGB(x, y, (r << 16) | (gr << 8) | b);
            }
        }
        return out;
    }
}

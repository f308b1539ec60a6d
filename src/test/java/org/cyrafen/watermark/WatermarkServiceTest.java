/*
 * Draws a 400×300 PNG of one flat colour in a temporary folder, wraps it in a PhotoItem and runs
 * WatermarkService.process on it with fixed-size white text placed bottom-right. The listener
 * keeps only the final Result. The test then checks the output file's name and size, that every
 * changed pixel lies in the lower-right region and that enough of them changed, that a row near
 * the bottom edge is untouched, and that the source file's bytes are unchanged.
 */
package org.cyrafen.watermark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import javafx.scene.paint.Color;

import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A bottom-right text watermark changes pixels in that corner and nowhere else; the original stays. */
class WatermarkServiceTest {

    @TempDir
    Path dir;

    @Test
    void bottomRightTextTouchesOnlyThatCorner() throws Exception {
        int w = 400, h = 300;
        BufferedImage src = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // A single fill colour means any pixel that differs in the output can only have come from
        // the watermark.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) src.setRGB(x, y, 0x204060);
        Path png = dir.resolve("photo.png");
        ImageIO.write(src, "png", png.toFile());
        byte[] before = Files.readAllBytes(png);
        PhotoItem item = new PhotoItem(png, Files.size(png), Files.getLastModifiedTime(png).toMillis(), 0, 0,
                1, w, h, MediaKind.IMAGE, dir, true);

        WatermarkService.Options options = new WatermarkService.Options("© Cyrafen", null,
                WatermarkService.Position.BOTTOM_RIGHT, 0.8f, "SansSerif", 24,
                WatermarkService.SizeMode.FIXED, Color.WHITE, 10, true, null);
        // Reading this after process returns assumes onFinished has already run by then; otherwise
        // result.get() is null and the next assertion throws.
        AtomicReference<WatermarkService.Result> result = new AtomicReference<>();
        new WatermarkService(null).process(List.of(item), options, new WatermarkService.ProgressListener() {
            @Override public void onProgress(int index, int total, String name) { }
            @Override public void onSuccess(String outPath) { }
            @Override public void onError(String name, String code) { }
            @Override public void onFinished(WatermarkService.Result r) { result.set(r); }
        });

        assertTrue(result.get().isSuccess());
        // The expected output sits beside the source, with _watermark added before the extension:
        // photo.png becomes photo_watermark.png.
        Path out = dir.resolve("photo_watermark.png");
        assertEquals(out.toString(), result.get().getAssets().get(0).path());
        BufferedImage marked = ImageIO.read(out.toFile());
        assertEquals(w, marked.getWidth());
        assertEquals(h, marked.getHeight());
        int changedInCorner = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Masking with 0xFFFFFF drops the alpha byte, so only the RGB channels are
                // compared.
                boolean changed = (marked.getRGB(x, y) & 0xFFFFFF) != 0x204060;
                // For 400×300 this region is x ≥ 200 and y ≥ 225, the right half of the bottom
                // quarter.
                boolean corner = x >= w / 2 && y >= h * 3 / 4;
                if (changed && corner) changedInCorner++;
                assertTrue(corner || !changed, "pixel changed outside the corner at " + x + "," + y);
            }
        }
        // Requiring more than 50 changed pixels shows that text was actually drawn, not merely
        // that nothing outside the corner changed.
        assertTrue(changedInCorner > 50);
        // The margin is kept free.
        for (int x = 0; x < w; x++) assertEquals(0x204060, marked.getRGB(x, h - 5) & 0xFFFFFF);
        // The source bytes read before processing must match byte for byte, so the original file
        // was not rewritten.
        assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(png)));
    }
}

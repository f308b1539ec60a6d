package org.cyrafen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

import org.cyrafen.I18n;
import org.cyrafen.controller.MainWindowHarness;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Crop window: a PNG with transparency exported uncropped as JPG gives a JPEG of the same size,
 * the transparent part on white. Needs a display (CI runs under xvfb-run).
 */
class CropWindowTest {

    @Test
    void uncroppedTransparentPngExportsAsJpeg(@TempDir Path root) throws Throwable {
        // a fresh install at root, so the saved crop folder goes to root/config
        MainWindowHarness.runInRoot(root, CropWindowTest.class, "exportTransparentPng");
    }

    public static void exportTransparentPng() throws Exception {
        Path dir = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        BufferedImage src = new BufferedImage(120, 80, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = src.createGraphics();
        g.setColor(Color.BLUE);
        g.fillOval(30, 10, 60, 60);
        g.dispose();
        Path png = dir.resolve("logo.png");
        ImageIO.write(src, "png", png.toFile());
        PhotoItem item = new PhotoItem(png, Files.size(png), Files.getLastModifiedTime(png).toMillis(), 0, 0,
                1, 0, 0, MediaKind.IMAGE, dir, true);

        CropWindow window = MainWindowHarness.callFx(() -> {
            CropWindow w = new CropWindow(null, item, null);
            w.show();
            return w;
        });
        // export acts once the photo is in the preview
        MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(
                () -> ((ImageView) window.getScene().lookup(".image-view")).getImage() != null));
        Button export = MainWindowHarness.callFx(() -> (Button) window.getScene().getRoot().lookupAll(".button")
                .stream().filter(n -> I18n.translate("crop.export").equals(((Button) n).getText()))
                .findFirst().orElseThrow());
        MainWindowHarness.runFx(export::fire);
        // a good export closes the single-photo window; a failed one enables the button again
        MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> !window.isShowing() || !export.isDisabled()));

        BufferedImage jpg = ImageIO.read(dir.resolve("logo_cropped.jpg").toFile());
        assertNotNull(jpg);
        assertEquals(120, jpg.getWidth());
        assertEquals(80, jpg.getHeight());
        assertTrue((jpg.getRGB(3, 3) & 0xFF) > 240, "transparent corner on white");
        assertTrue((jpg.getRGB(60, 40) >> 16 & 0xFF) < 40, "blue centre kept");
    }
}

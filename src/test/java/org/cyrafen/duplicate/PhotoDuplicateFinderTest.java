/*
 * Draws a synthetic scene and saves three PNGs: the 640x480 original, a bicubic copy at half size,
 * and a mirrored, recoloured variant. PhotoDuplicateFinder.find then runs over all three with
 * LOOSE sensitivity. The test expects a single group holding the original and its copy, with a
 * hash returned for every input, the ungrouped one included. The within helper re-applies the
 * three Hamming-distance bounds to the returned hashes, so the grouping is also checked against
 * the thresholds themselves.
 */
package org.cyrafen.duplicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoHash;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Similar photos: a resized copy groups with its original, a different picture does not. */
class PhotoDuplicateFinderTest {

    @TempDir
    Path dir;

    @Test
    void resizedCopyJoinsItsOriginalWithinLooseThresholds() throws Exception {
        BufferedImage original = scene(640, 480, false);
        PhotoItem a = save(original, "original.png");
        PhotoItem small = save(resize(original, 320, 240), "small.png");
        PhotoItem other = save(scene(640, 480, true), "other.png");
        PhotoDuplicateFinder finder = new PhotoDuplicateFinder(null);

        // No entries are passed in the map, yet hashes for all three files are expected back in
        // the result.
        PhotoDuplicateFinder.Result result = finder.find(List.of(a, small, other), Map.of(),
                PhotoDuplicateFinder.Sensitivity.LOOSE, () -> false, null, null);

        // Only one group is expected: the mirrored picture is left out.
        assertEquals(1, result.groups().size());
        // The larger original is kept first.
        assertEquals(List.of(a, small), result.groups().get(0));
        // Hashes are keyed by the path string, and the ungrouped file gets one too.
        assertEquals(Set.of(a.path().toString(), small.path().toString(), other.path().toString()),
                result.hashes().keySet());
        // The copy is inside every LOOSE bound, the other picture outside at least one.
        PhotoDuplicateFinder.Sensitivity loose = PhotoDuplicateFinder.Sensitivity.LOOSE;
        PhotoHash ha = result.hashes().get(a.path().toString());
        PhotoHash hs = result.hashes().get(small.path().toString());
        PhotoHash ho = result.hashes().get(other.path().toString());
        assertTrue(within(ha, hs, loose));
        assertTrue(!within(ha, ho, loose));
    }

    /**
     * Counts the differing bits of each 64-bit hash pair through XOR and bitCount, and requires
     * all three counts to fall within their own bounds; for example, 0b1011 against 0b0011 gives
     * XOR 0b1000, a distance of 1.
     */
    private static boolean within(PhotoHash x, PhotoHash y, PhotoDuplicateFinder.Sensitivity s) {
        return Long.bitCount(x.phash() ^ y.phash()) <= s.phashMax
                && Long.bitCount(x.dhash() ^ y.dhash()) <= s.dhashMax
                && Long.bitCount(x.chash() ^ y.chash()) <= s.chashMax;
    }

    /** A gradient sky with a sun and a house; mirrored and recoloured when flipped. */
    private static BufferedImage scene(int w, int h, boolean flipped) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The normal sky is a vertical blue-to-peach gradient, while the flipped one runs
        // diagonally from green to yellow, so colour and layout both change.
        g.setPaint(flipped ? new GradientPaint(0, 0, new Color(20, 90, 30), w, h, new Color(230, 220, 90))
                : new GradientPaint(0, 0, new Color(40, 110, 220), 0, h, new Color(250, 200, 150)));
        g.fillRect(0, 0, w, h);
        // For w=640, x0 is 64 normally and 384 when flipped, so the house moves from the left side
        // to the right.
        int x0 = flipped ? w * 3 / 5 : w / 10;
        g.setColor(flipped ? new Color(120, 20, 140) : new Color(250, 230, 40));
        // The sun's left edge is w - x0 - w/5: 640-64-128=448 normally and 640-384-128=128 when
        // flipped, so sun and house swap sides.
        g.fillOval(w - x0 - w / 5, h / 10, w / 5, w / 5);
        g.setColor(flipped ? new Color(240, 240, 240) : new Color(160, 40, 30));
        g.fillRect(x0, h / 2, w / 3, h / 3);
        g.setColor(new Color(30, 30, 30));
        // The dark door sits w/8 (80 px at w=640) inside the house's left edge, in the lower part
        // of the house.
        g.fillRect(x0 + w / 8, h * 2 / 3, w / 12, h / 6);
        g.dispose();
        return img;
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        // Bicubic interpolation gives a smooth downscale, so the small copy stays close to the
        // original.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private PhotoItem save(BufferedImage img, String name) throws Exception {
        Path p = dir.resolve(name);
        ImageIO.write(img, "png", p.toFile());
        // Width and height come from the image, which lets the finder place the 640x480 original
        // ahead of the 320x240 copy.
        return new PhotoItem(p, Files.size(p), Files.getLastModifiedTime(p).toMillis(), 0, 0,
                1, img.getWidth(), img.getHeight(), MediaKind.IMAGE, dir, true);
    }
}

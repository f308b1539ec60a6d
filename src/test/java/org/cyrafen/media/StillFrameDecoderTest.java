/*
 * Decodes a still image from a rotated MP4 and from a HEIC file, both made by TestMedia. It checks
 * the pixel size and where a red block lands.
 */
package org.cyrafen.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.cyrafen.TestMedia;

class StillFrameDecoderTest {

    @TempDir
    Path dir;

    /**
     * Loose thresholds, so colours shifted by lossy compression still count as red.
     */
    private static boolean reddish(int rgb) {
        Color c = new Color(rgb);
        return c.getRed() > 150 && c.getBlue() < 100;
    }

    @Test
    void videoRotationMetadataTurnsTheFrameUpright() throws Exception {
        Path mp4 = TestMedia.video(dir, "r.mp4", 320, 240, 90);
        // With both extra arguments 0 the result keeps the full pixel size, which the HEIC test
        // also checks at 640x480.
        BufferedImage img = StillFrameDecoder.decode(mp4.toFile(), 0, 0);
        assertNotNull(img);
        // The 320x240 source turned by 90 degrees comes out 240 wide and 320 tall.
        assertEquals(240, img.getWidth());
        assertEquals(320, img.getHeight());
        // 90° clockwise: the red top-left block ends up top-right.
        assertTrue(reddish(img.getRGB(img.getWidth() - 10, 10)));
        assertTrue(!reddish(img.getRGB(10, 10)));
    }

    @Test
    void heicDecodesAtFullSize() throws Exception {
        Path heic = TestMedia.heic(dir, "f.heic", 640, 480);
        // Skips rather than fails when TestMedia.heic returns null.
        assumeTrue(heic != null, "heif-enc (libheif-examples) missing");
        BufferedImage img = StillFrameDecoder.decode(heic.toFile(), 0, 0);
        assertEquals(640, img.getWidth());
        assertEquals(480, img.getHeight());
        assertTrue(reddish(img.getRGB(10, 10)));
    }
}

/*
 * Checks RawDecoder.decode on a DNG built by TestMedia.dng and on a non-RAW file, and skips every
 * test when RawDecoder.isAvailable() reports that LibRaw cannot be used.
 */
package org.cyrafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RAW through the system LibRaw (Debian libraw20) via the java.lang.foreign binding in stubs/libraw. */
class RawDecoderTest {

    @TempDir
    Path dir;

    @BeforeEach
    void libraw() {
        // This is an assumption, not an assertion: without the library each test is reported as
        // skipped rather than failed.
        assumeTrue(RawDecoder.isAvailable(), "system LibRaw (libraw20) missing");
    }

    @Test
    void cameraOrientationIsApplied() throws Exception {
        BufferedImage img = RawDecoder.decode(TestMedia.dng(dir, "o6.dng", 64, 48, 6).toFile());
        assertNotNull(img);
        // Orientation 6 (90° clockwise): 64×48 sensor data shows as 48×64, the bright left half on top.
        assertEquals(48, img.getWidth());
        assertEquals(64, img.getHeight());
        // TestMedia.dng writes 40000 into the left half of the sensor and 4000 into the right
        // half, so after the rotation the point near the top must be greener than the one near the
        // bottom.
        assertTrue(new Color(img.getRGB(24, 8)).getGreen() > new Color(img.getRGB(24, 56)).getGreen());
    }

    @Test
    void notARawFileGivesNull() throws Exception {
        Path bad = dir.resolve("bad.nef");
        Files.write(bad, "garbage".getBytes());
        // A .nef name does not make plain text decodable; decode must answer null rather than
        // throw.
        assertNull(RawDecoder.decode(bad.toFile()));
    }
}

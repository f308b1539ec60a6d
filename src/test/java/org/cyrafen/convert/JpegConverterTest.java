/*
 * Builds a small library in a temp folder holding one valid 321x123 PNG and one 3-byte file, and
 * puts a file at the PNG's target JPEG name ahead of time. It then runs JpegConverter.convert over
 * both items and records every listener callback as a string. The assertions check the exact order
 * of events and that the pre-existing file keeps its single byte. They also check that the
 * converted file lands under the same relative folder with a "_1" suffix and that ImageIO reads it
 * back as a JPEG of the original size.
 */
package org.cyrafen.convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PNG → JPEG: same pixel size, folder structure kept, existing files never replaced, bad files reported. */
class JpegConverterTest {

    @TempDir
    Path tmp;

    @Test
    void pngBecomesJpegOfTheSameSize() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("library"));
        Path album = Files.createDirectories(root.resolve("2024/trip"));
        // The half-transparent fill gives the source an alpha channel; the test checks only the
        // output format and size, not pixel values.
        BufferedImage img = new BufferedImage(321, 123, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(200, 40, 40, 128));
        g.fillRect(10, 10, 200, 100);
        g.dispose();
        Path png = album.resolve("beach.png");
        ImageIO.write(img, "png", png.toFile());
        // Three bytes no image reader can decode, so this item is expected to fail with
        // "decode-failed" while the batch carries on.
        Path broken = Files.write(album.resolve("broken.png"), new byte[]{1, 2, 3});
        Path out = tmp.resolve("out");
        // A file already holding the target name must survive.
        Path taken = Files.write(Files.createDirectories(out.resolve("2024/trip")).resolve("beach.jpg"), new byte[]{42});

        List<String> events = new ArrayList<>();
        JpegConverter converter = new JpegConverter(null);
        converter.convert(List.of(item(png, root), item(broken, root)), 0.9f, out, true, true, List.of(root),
                new ConversionListener() {
                    // Each tick is recorded as done/remaining, so two items give p1/1 after the
                    // first and p2/0 after the second.
                    @Override public void onProgress(int done, int remaining) { events.add("p" + done + "/" + remaining); }
                    @Override public void onFileFailed(String fileName, String reasonCode) { events.add(fileName + ":" + reasonCode); }
                    @Override public void onFinished(int converted, int failed) { events.add("done " + converted + "," + failed); }
                    @Override public void onCancelled(int donePartial) { events.add("cancelled"); }
                });

        // The order shows that the broken file's failure is reported before its own progress tick,
        // and that a single summary of 1 converted and 1 failed follows with no cancel event.
        assertEquals(List.of("p1/1", "broken.png:decode-failed", "p2/0", "done 1,1"), events);
        // The resolved directory is compared in absolute, normalized form, so the relative temp
        // path given as out still matches.
        assertEquals(out.toAbsolutePath().normalize(), converter.getResolvedOutputDir());
        assertArrayEquals(new byte[]{42}, Files.readAllBytes(taken));
        // beach.jpg is already taken in the mirrored 2024/trip folder, so the output is expected
        // under the "_1" name beside it.
        Path jpg = out.resolve("2024/trip/beach_1.jpg");
        assertTrue(Files.isRegularFile(jpg));
        try (ImageInputStream in = ImageIO.createImageInputStream(jpg.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            // next() throws NoSuchElementException if no installed reader recognises the file,
            // which fails the test.
            ImageReader reader = readers.next();
            reader.setInput(in);
            assertEquals("jpeg", reader.getFormatName().toLowerCase());
            assertEquals(321, reader.getWidth(0));
            assertEquals(123, reader.getHeight(0));
            reader.dispose();
        }
    }

    /**
     * The seventh and eighth arguments, the width and height slots the duplicate-finder test fills
     * from the image, are 0 here, so the 321x123 checked above must come from the file itself.
     */
    private static PhotoItem item(Path p, Path root) throws Exception {
        return new PhotoItem(p, Files.size(p), Files.getLastModifiedTime(p).toMillis(), 0, 0,
                1, 0, 0, MediaKind.IMAGE, root, true);
    }
}

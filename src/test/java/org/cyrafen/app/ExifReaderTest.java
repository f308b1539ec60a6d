/*
 * Checks that the EXIF orientation and pixel size read from a JPEG reach a PhotoItem's display
 * rotation. It also checks that a truncated JPEG gives default values and no thumbnail instead of
 * an exception.
 */
package org.cyrafen.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.cyrafen.TestMedia;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;

class ExifReaderTest {

    @TempDir
    Path dir;

    @Test
    void exifOrientationReachesTheDisplayRotation() throws Exception {
        Path jpg = TestMedia.jpegWithExif(dir, "o6.jpg", 640, 480, 6, 160, 120);
        ExifReader.PerFileResult r = ExifReader.readExif(jpg.toFile());
        // The helper received width 640, height 480 and orientation 6, so all three must come back
        // exactly from the EXIF block.
        assertArrayEquals(new int[]{6, 640, 480}, new int[]{r.orientation(), r.width(), r.height()});
        // The scanner stores the orientation in the item; the gallery rotates JPEGs by it.
        PhotoItem item = new PhotoItem(jpg, Files.size(jpg), 0L, 0L, 0L, r.orientation(), r.width(), r.height(),
                MediaKind.IMAGE, dir, true);
        // Orientation 6 must turn into a 90 degree rotation once the reader's value is stored in
        // the item.
        assertEquals(90, item.totalDisplayRotation());
    }

    @Test
    void unreadableFileGivesDefaultsAndNoThumbnail() throws Exception {
        Path bad = dir.resolve("bad.jpg");
        // The JPEG start marker FF D8 followed by three bytes of junk: the file looks like a JPEG
        // but has no readable segments.
        Files.write(bad, new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // Record equality compares all four components, so the fallback values (orientation 1,
        // zero width and height) must all hold when parsing fails.
        assertEquals(new ExifReader.PerFileResult(0L, 1, 0, 0), ExifReader.readExif(bad.toFile()));
        assertNull(ExifReader.extractThumbnail(bad.toFile()));
    }
}

/*
 * Drives ThumbnailCache end to end on files made by TestMedia in a temporary directory: each test
 * requests a thumbnail through the callback API, blocks on TestMedia.await and checks the long
 * side of the returned Image, or that it is null. newCache pairs a DiskCache under dir/cache with
 * a HeicDecoder built on the same cache. Each test disposes its caches in finally, and tests that
 * need WebP, HEIC or LibRaw stop on an assumption when the tool is missing.
 */
package org.cyrafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import javafx.scene.image.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.cyrafen.controller.DiskCache;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;

/**
 * Gallery thumbnails through ThumbnailCache. Needs the JavaFX toolkit, so a display: CI runs
 * the tests under xvfb-run. WebP and video come from the bytedeco FFmpeg encoders; HEIC needs
 * heif-enc (Debian libheif-examples) and RAW needs the system LibRaw (libraw20), else skipped.
 */
class ThumbnailCacheTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void fx() {
        // Runs once before any test in the class, because the Image results need the JavaFX
        // toolkit.
        TestMedia.startFx();
    }

    private static double longSide(Image img) {
        // Compares only the longer side, so landscape and portrait results of one bucket match the
        // same expected value.
        return Math.max(img.getWidth(), img.getHeight());
    }

    private ThumbnailCache newCache() {
        // The HeicDecoder is built on the same DiskCache that the ThumbnailCache receives.
        DiskCache disk = new DiskCache(dir.resolve("cache"), null);
        return new ThumbnailCache(new HeicDecoder(disk, null), disk);
    }

    @Test
    void thumbnailComesBackAtTheAskedSizeForJpegPngWebpAndVideo() throws Exception {
        ThumbnailCache cache = newCache();
        try {
            // Standard images are decoded for a 1.5× bucket (rounded up to 32): 128 → 192.
            PhotoItem jpeg = TestMedia.item(TestMedia.jpeg(dir, "a.jpg", 1600, 1200), MediaKind.IMAGE);
            // The asserted long side is the bucket size, not the source's 1600.
            assertEquals(192, longSide(TestMedia.await(cb -> cache.requestThumbnail(jpeg, 128, cb))));
            PhotoItem png = TestMedia.item(TestMedia.png(dir, "b.png", 400, 300), MediaKind.IMAGE);
            // The 400×300 PNG is still larger than 192, so it lands in the same bucket as the
            // JPEG.
            assertEquals(192, longSide(TestMedia.await(cb -> cache.requestThumbnail(png, 128, cb))));
            // Video thumbnails have one fixed size.
            PhotoItem video = TestMedia.item(TestMedia.video(dir, "d.mp4", 640, 480, 0), MediaKind.VIDEO);
            // For video, both the 640×480 frame size and the requested 128 give way to
            // MediaThumbnails.THUMB_SIZE.
            assertEquals(MediaThumbnails.THUMB_SIZE, longSide(TestMedia.await(cb -> cache.requestThumbnail(video, 128, cb))));

            Path webpFile = TestMedia.webp(dir, "c.webp", 640, 480);
            // Placed after the other asserts, so a missing libwebp skips only the WebP check.
            assumeTrue(webpFile != null, "libwebp encoder missing");
            PhotoItem webp = TestMedia.item(webpFile, MediaKind.IMAGE);
            // Unlike JPEG and PNG, the WebP result is expected at exactly the requested 128.
            assertEquals(128, longSide(TestMedia.await(cb -> cache.requestThumbnail(webp, 128, cb))));
        } finally {
            cache.dispose();
        }
    }

    @Test
    void heicThumbnailComesBackAtTheAskedSize() throws Exception {
        Path heicFile = TestMedia.heic(dir, "e.heic", 640, 480);
        // heic answers null when heif-enc cannot produce a file, which marks the test as skipped.
        assumeTrue(heicFile != null, "heif-enc (libheif-examples) missing");
        PhotoItem heic = TestMedia.item(heicFile, MediaKind.IMAGE);
        ThumbnailCache cache = newCache();
        try {
            assertEquals(128, longSide(TestMedia.await(cb -> cache.requestThumbnail(heic, 128, cb))));
        } finally {
            cache.dispose();
        }
    }

    @Test
    void rawThumbnailComesFromLibRaw() throws Exception {
        assumeTrue(RawDecoder.isAvailable(), "system LibRaw (libraw20) missing");
        // Orientation 1 leaves the 640×480 DNG unrotated.
        PhotoItem raw = TestMedia.item(TestMedia.dng(dir, "f.dng", 640, 480, 1), MediaKind.IMAGE);
        ThumbnailCache cache = newCache();
        try {
            // RAW previews always use the 256 bucket.
            assertEquals(256, longSide(TestMedia.await(cb -> cache.requestThumbnail(raw, 128, cb))));
        } finally {
            cache.dispose();
        }
    }

    @Test
    void secondRequestIsServedFromTheDiskCache() throws Exception {
        Path src = TestMedia.jpeg(dir, "g.jpg", 800, 600);
        PhotoItem item = TestMedia.item(src, MediaKind.IMAGE);
        DiskCache disk = new DiskCache(dir.resolve("cache"), null);
        ThumbnailCache first = new ThumbnailCache(null, disk);
        // The first cache decodes the real JPEG, and flushPendingWrites puts its result on disk
        // before dispose.
        assertNotNull(TestMedia.await(cb -> first.requestThumbnail(item, 128, cb)));
        first.flushPendingWrites();
        first.dispose();

        // Same size and mtime but unreadable content: only a disk hit can still give a picture.
        FileTime mtime = Files.getLastModifiedTime(src);
        // Zeros of the same length keep the size, and restoring the mtime keeps the values that
        // item was built with.
        Files.write(src, new byte[(int) Files.size(src)]);
        Files.setLastModifiedTime(src, mtime);
        // A fresh ThumbnailCache over a new DiskCache on the same folder rules out any in-memory
        // hit.
        ThumbnailCache second = new ThumbnailCache(null, new DiskCache(dir.resolve("cache"), null));
        try {
            Image img = TestMedia.await(cb -> second.requestThumbnail(item, 128, cb));
            assertNotNull(img);
            // The disk entry is the 192 bucket that the first cache wrote for the same 128
            // request.
            assertEquals(192, longSide(img));
        } finally {
            second.dispose();
        }
    }

    @Test
    void embeddedExifThumbnailIsTheFallback() throws Exception {
        PhotoItem item = TestMedia.item(TestMedia.jpegWithExif(dir, "h.jpg", 640, 480, 1, 160, 120), MediaKind.IMAGE);
        // No-argument constructor, so this test uses no disk cache.
        ThumbnailCache cache = new ThumbnailCache();
        try {
            // loadFallback is expected to answer the embedded 160×120 EXIF thumbnail, not a scaled
            // copy of the 640×480 main image.
            Image img = TestMedia.await(cb -> cache.loadFallback(item, cb));
            assertEquals(160, img.getWidth());
            assertEquals(120, img.getHeight());
        } finally {
            cache.dispose();
        }
    }

    @Test
    void corruptFilesAnswerNullInsteadOfThrowing() throws Exception {
        ThumbnailCache cache = newCache();
        try {
            // One file per format tested above, each holding the same plain text.
            for (String name : List.of("x.jpg", "x.png", "x.webp", "x.heic", "x.dng", "x.mp4")) {
                Path p = dir.resolve(name);
                Files.write(p, "not a picture at all".getBytes());
                // Only .mp4 is marked VIDEO; every other file is requested as an image.
                PhotoItem item = TestMedia.item(p, name.endsWith(".mp4") ? MediaKind.VIDEO : MediaKind.IMAGE);
                // The file name serves as the failure message, naming the format that did not
                // answer null.
                assertNull(TestMedia.await(cb -> cache.requestThumbnail(item, 128, cb)), name);
            }
        } finally {
            cache.dispose();
        }
    }
}

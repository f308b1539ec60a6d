/*
 * Runs FileScanner over temporary folder trees and checks what its listener receives. One scan
 * mixes image, video, audio and other files and checks that each media file arrives with its size,
 * times, pixel size and scan root. The other scan is stopped from inside the first batch and must
 * then report neither removals nor completion. The helper at the end builds a JPEG with an EXIF
 * capture date through the project's EXIF writer, so the scanner's date parsing is tested against
 * that writer's output.
 */
package org.cyrafen.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.ExifWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Library scan: every supported file with its facts; stop mid-scan. */
class FileScannerTest {

    @TempDir
    Path dir;

    @Test
    void scanFindsEachKindAndSkipsTheRest() throws Exception {
        // The image sits two folders below the scan root, so the scan must descend into
        // subfolders.
        Path trip = Files.createDirectories(dir.resolve("2019/trip"));
        Path jpg = trip.resolve("a.jpg");
        Files.write(jpg, jpegWithDateTaken(40, 30, "2019:05:06 07:08:09"));
        // The upper-case extension checks that kind detection ignores case; the byte content is
        // never decoded as video.
        Path mp4 = Files.write(dir.resolve("clip.MP4"), new byte[100]);
        Path mp3 = Files.write(trip.resolve("song.mp3"), new byte[50]);
        // A non-media file, and a JPEG inside a folder named cache; the key set asserted below
        // expects both to be left out.
        Files.writeString(dir.resolve("notes.txt"), "not media");
        Files.write(Files.createDirectories(dir.resolve("cache")).resolve("thumb.jpg"), new byte[10]);

        Map<String, PhotoItem> found = new HashMap<>();
        AtomicReference<FileScanner.ScanSummary> done = new AtomicReference<>();
        // Stop supplier always false and no known items, so the scan runs to the end and has
        // nothing to report as removed.
        new FileScanner().scan(List.of(dir), new FileScanner.Listener() {
            @Override public void onBatch(List<PhotoItem> batch, int totalSoFar) {
                batch.forEach(it -> found.put(it.name(), it));
            }
            @Override public void onDone(FileScanner.ScanSummary summary) { done.set(summary); }
        }, () -> false, Map.of());

        // With one file of each found kind and no known items, the componentwise record comparison
        // expects 1, 1, 1 and 0.
        assertEquals(new FileScanner.ScanSummary(1, 1, 1, 0), done.get());
        // Items are keyed by file name, so this set also proves that no file came twice in the
        // batches.
        assertEquals(Set.of("a.jpg", "clip.MP4", "song.mp3"), found.keySet());

        PhotoItem image = found.get("a.jpg");
        assertEquals(MediaKind.IMAGE, image.kind());
        assertEquals(Files.size(jpg), image.size());
        assertEquals(Files.getLastModifiedTime(jpg).toMillis(), image.modified());
        assertEquals(40, image.pixelWidth());
        assertEquals(30, image.pixelHeight());
        // The EXIF date string carries no zone, so the expected instant reads it in the system
        // default zone, as the scanner must.
        assertEquals(LocalDateTime.of(2019, 5, 6, 7, 8, 9).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                image.captured());
        // The item's root is the folder handed to scan, not the subfolder that holds the file.
        assertEquals(dir, image.root());

        assertEquals(MediaKind.VIDEO, found.get("clip.MP4").kind());
        assertEquals(Files.size(mp4), found.get("clip.MP4").size());
        PhotoItem audio = found.get("song.mp3");
        assertEquals(MediaKind.AUDIO, audio.kind());
        // Without EXIF the file sorts by its modification time.
        assertEquals(Files.getLastModifiedTime(mp3).toMillis(), audio.captured());
    }

    @Test
    void stoppedScanReportsNeitherRemovalsNorDone() throws Exception {
        Path first = Files.createDirectories(dir.resolve("first"));
        Path second = Files.createDirectories(dir.resolve("second"));
        // One video per root folder, so a scan that stops early sees only the first root's file.
        Files.write(first.resolve("a.mp4"), new byte[10]);
        Files.write(second.resolve("b.mp4"), new byte[10]);
        // A known file that is gone would be reported removed by a completed scan.
        PhotoItem gone = new PhotoItem(first.resolve("gone.jpg"), 1, 1, 1, 1, 1, 0, 0,
                MediaKind.IMAGE, first, true);

        // The listener sets this flag after the first batch, and the scan polls it through
        // stop::get.
        AtomicBoolean stop = new AtomicBoolean();
        List<PhotoItem> delivered = new ArrayList<>();
        // Receives either the removed-path set or the summary; it must still be null at the end.
        AtomicReference<Object> removedOrDone = new AtomicReference<>();
        new FileScanner().scan(List.of(first, second), new FileScanner.Listener() {
            @Override public void onBatch(List<PhotoItem> batch, int totalSoFar) {
                delivered.addAll(batch);
                stop.set(true);
            }
            @Override public void onRemoved(Set<String> absolutePaths) { removedOrDone.set(absolutePaths); }
            @Override public void onDone(FileScanner.ScanSummary summary) { removedOrDone.set(summary); }
        }, stop::get, Map.of(gone.absolutePath(), gone));

        // Only the first root's file arrived, so the scan did not go on into the second root after
        // the flag was set.
        assertEquals(List.of("a.mp4"), delivered.stream().map(PhotoItem::name).toList());
        // The known item gone.jpg does not exist, so a finished scan would have reported it; a
        // stopped scan reports nothing.
        assertNull(removedOrDone.get());
    }

    /** A plain JPEG with an EXIF DateTimeOriginal, built with the project's own EXIF writer. */
    static byte[] jpegWithDateTaken(int w, int h, String exifDate) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        Metadata meta = new Metadata();
        ExifSubIFDDirectory sub = new ExifSubIFDDirectory();
        sub.setString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, exifDate);
        meta.addDirectory(sub);
        // The EXIF writer turns the metadata into APP1 segment bytes; null would mean nothing
        // could be built, so the test fails here instead.
        byte[] app1 = ExifWriter.buildExifSegment(meta);
        assertNotNull(app1);
        // The segment is inserted into the plain JPEG bytes that ImageIO produced.
        return ExifWriter.injectExif(out.toByteArray(), app1);
    }
}

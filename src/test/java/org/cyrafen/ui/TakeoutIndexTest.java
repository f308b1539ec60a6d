/*
 * Builds one album folder with an album metadata.json, five media files and three sidecars, runs
 * TakeoutIndex.parse on the folder above it, and checks the counts and the timestamp each media
 * file receives. The sidecar timestamps 100, 200 and 300 show which sidecar each file was paired
 * with.
 */
package org.cyrafen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Takeout sidecar pairing: copies, edited versions and truncated names get the right sidecar. */
class TakeoutIndexTest {

    @TempDir
    Path root;

    @Test
    void eachMediaFileFindsItsOwnSidecar() throws Exception {
        Path album = Files.createDirectories(root.resolve("Trip"));
        // The album's own metadata.json counts towards the one album, not towards the three
        // sidecars.
        Files.writeString(album.resolve("metadata.json"), "{\"title\": \"Trip\", \"description\": \"\"}");
        Path original = touch(album.resolve("IMG.jpg"));
        sidecar(album.resolve("IMG.jpg.json"), "IMG.jpg", 100);
        Path copy = touch(album.resolve("IMG(1).jpg"));
        // The copy's counter follows the media extension in its sidecar name ("IMG.jpg(1).json"),
        // not the base name as in the media file.
        sidecar(album.resolve("IMG.jpg(1).json"), "IMG.jpg", 200);
        // No sidecar of its own; it gets the original's timestamp, 100.
        Path edited = touch(album.resolve("IMG-edited.jpg"));
        String longName = "PXL_20230101_123456789.NIGHT.PORTRAIT-01.COVER.jpg";
        Path truncated = touch(album.resolve(longName));
        // The sidecar name is cut short, ending in ".j.json", while its title holds the full media
        // name.
        sidecar(album.resolve("PXL_20230101_123456789.NIGHT.PORTRAIT-01.COVER.j.json"), longName, 300);
        Path clip = touch(album.resolve("clip.mp4"));

        TakeoutIndex.Result result = TakeoutIndex.parse(root);
        Map<Path, TakeoutIndex.Record> records = result.getRecords();

        assertEquals(5, result.getMediaCount());
        assertEquals(3, result.getMetadataCount());
        assertEquals(1, result.getAlbumCount());
        assertEquals(100, records.get(original).getTimestamp());
        assertEquals(200, records.get(copy).getTimestamp());
        assertEquals(100, records.get(edited).getTimestamp());
        assertEquals(300, records.get(truncated).getTimestamp());
        assertTrue(records.containsKey(clip));
        // The clip is counted as media and kept in the map, but its value is null because no
        // sidecar matches it.
        assertNull(records.get(clip));
    }

    private static Path touch(Path p) throws Exception {
        return Files.write(p, new byte[1]);
    }

    private static void sidecar(Path json, String title, long taken) throws Exception {
        // The timestamp is written as a JSON string, and every sidecar sits at latitude and
        // longitude 0.0.
        Files.writeString(json, "{\"title\": \"" + title + "\", \"photoTakenTime\": {\"timestamp\": \""
                + taken + "\"}, \"geoData\": {\"latitude\": 0.0, \"longitude\": 0.0}}");
    }
}

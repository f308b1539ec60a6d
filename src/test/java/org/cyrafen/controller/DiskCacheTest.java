/*
 * Checks two DiskCache behaviours against a temporary folder. Eviction must find an entry stored
 * under a path with a ".." segment by its normalised absolute path. Compaction must keep only the
 * newest of two entries for the same path.
 */
package org.cyrafen.controller;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskCacheTest {

    @TempDir
    Path dir;

    @Test
    void evictByAbsolutePathRemovesEntriesStoredUnderAnotherSpelling() {
        DiskCache cache = new DiskCache(dir, null);
        // The stored key keeps its ".." segment; eviction below uses the normalised spelling of
        // the same file.
        String stored = dir.resolve("photos/../photos/a.jpg").toString();
        cache.put(stored, 10, 20, 320, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
        // Writes are pushed to disk before the size check and the eviction, so the entry is there
        // to remove.
        cache.flushPendingWrites();
        assertTrue(cache.size() > 0);
        cache.evict(dir.resolve("photos/a.jpg").toAbsolutePath().normalize().toString());
        // A fresh cache on the same folder reads only what is on disk, so this proves the entry
        // left the disk and not just memory.
        assertNull(new DiskCache(dir, null).get(stored, 10, 20, 320));
    }

    @Test
    void compactDropsEntriesOfOlderFileVersions() {
        DiskCache cache = new DiskCache(dir, null);
        String p = dir.resolve("b.png").toString();
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        // The same path is stored twice with different second and third arguments, as two states
        // of one file.
        cache.put(p, 10, 1000, 320, img);
        cache.put(p, 12, 2000, 320, img);
        // After compaction only the later entry (12, 2000) may answer.
        cache.compact();
        assertNull(cache.get(p, 10, 1000, 320));
        assertNotNull(cache.get(p, 12, 2000, 320));
    }
}

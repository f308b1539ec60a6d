package org.cyrafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Exact duplicates: files with the same bytes form one group; same size alone is not enough. */
class DuplicateFinderTest {

    @TempDir
    Path dir;

    @Test
    void identicalFilesFormOneGroup() throws Exception {
        byte[] content = new byte[100_000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31);
        byte[] other = content.clone();
        // Same size and same first 64 KB, different tail: only the full hash can tell them apart.
        other[other.length - 1] ^= 1;
        PhotoItem a = item(Files.write(dir.resolve("a.jpg"), content));
        PhotoItem b = item(Files.write(dir.resolve("copy of a.jpg"), content));
        PhotoItem c = item(Files.write(dir.resolve("c.jpg"), other));

        DuplicateFinder.DuplicateResult result = DuplicateFinder.findDuplicates(List.of(a, b, c), () -> false, null);

        assertFalse(result.isCancelled());
        assertEquals(1, result.getDuplicates().size());
        assertEquals(Set.of(a, b), Set.copyOf(result.getDuplicates().get(0)));
        // Every hashed file is handed back for the database cache.
        assertEquals(3, result.hashes().size());
    }

    private PhotoItem item(Path p) throws Exception {
        return new PhotoItem(p, Files.size(p), Files.getLastModifiedTime(p).toMillis(), 0, 0,
                1, 0, 0, MediaKind.IMAGE, dir, true);
    }
}

/*
 * Renames four files in LinkedHashMap insertion order, passing a data-move callback that throws
 * for b. The test then checks which files were renamed, refused, rolled back or never reached.
 */
package org.cyrafen.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** When moving a file's library data fails, the file goes back to its old name and the batch stops. */
class FileRenamerTest {

    @TempDir
    Path dir;

    @Test
    void failedDataMoveRollsBackAndAbortsTheBatch() throws Exception {
        Path a = Files.writeString(dir.resolve("a.jpg"), "a");
        Path b = Files.writeString(dir.resolve("b.jpg"), "b");
        Path c = Files.writeString(dir.resolve("c.jpg"), "c");
        Path taken = Files.writeString(dir.resolve("taken.jpg"), "keep");
        LinkedHashMap<Path, Path> pairs = new LinkedHashMap<>();
        // Iteration follows insertion order, so this pair runs while a.jpg still exists and is
        // refused before a moves away.
        pairs.put(taken, dir.resolve("a.jpg"));          // target exists: refused, not replaced
        pairs.put(a, dir.resolve("trip_01.jpg"));
        pairs.put(b, dir.resolve("trip_02.jpg"));        // the data move for this one fails
        pairs.put(c, dir.resolve("trip_03.jpg"));
        List<Path> migrated = new ArrayList<>();

        // The callback runs for each completed rename; it records a's new path, and for b it
        // throws before recording anything.
        FileRenamer.Outcome outcome = new FileRenamer().renameAll(pairs, () -> false, null, (from, to) -> {
            if (from.equals(b)) throw new IllegalStateException("db down");
            migrated.add(to);
        });

        // Record equality compares every component of the outcome at once.
        assertEquals(new FileRenamer.Outcome(1, 3, 1, List.of()), outcome);
        assertEquals(List.of(dir.resolve("trip_01.jpg")), migrated);
        assertEquals("a", Files.readString(dir.resolve("trip_01.jpg")));
        // b holds its old name and content because its rename was undone after the callback threw.
        assertEquals("b", Files.readString(b));
        assertEquals("keep", Files.readString(taken));
        // c is still under its old name because the batch stopped at b and never tried it.
        assertTrue(Files.exists(c));
        assertTrue(Files.notExists(dir.resolve("trip_02.jpg")));
        assertTrue(Files.notExists(dir.resolve("trip_03.jpg")));
    }
}

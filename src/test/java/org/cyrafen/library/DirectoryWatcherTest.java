/*
 * Starts a DirectoryWatcher on the temp root, with queues as its add and delete callbacks. The
 * test writes a JPEG and a text file into a subfolder and expects only the JPEG to be reported,
 * mapped to the root it was found under. It then deletes the JPEG and expects that deletion to be
 * reported. poll waits up to 10 s and returns null on timeout, which fails the comparison.
 */
package org.cyrafen.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Folder watching: a media file added, then removed, in a watched subfolder. */
class DirectoryWatcherTest {

    @TempDir
    Path root;

    @Test
    void watcherSeesAnAddAndADelete() throws Exception {
        Path sub = Files.createDirectories(root.resolve("sub"));
        BlockingQueue<Map<Path, Path>> added = new LinkedBlockingQueue<>();
        BlockingQueue<List<Path>> deleted = new LinkedBlockingQueue<>();
        // The third callback discards its changes, and the last argument is passed as null.
        DirectoryWatcher watcher = new DirectoryWatcher(added::add, deleted::add, changes -> { }, null);
        watcher.start(List.of(root));
        try {
            Path photo = Files.write(sub.resolve("new.jpg"), new byte[10]);
            Files.writeString(sub.resolve("notes.txt"), "not media");
            // New file → its watched root.
            assertEquals(Map.of(photo, root), added.poll(10, TimeUnit.SECONDS));

            Files.delete(photo);
            assertEquals(List.of(photo), deleted.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally ends the watch even when a poll assertion fails.
            watcher.stop();
        }
    }
}

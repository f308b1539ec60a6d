package org.cyrafen.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DurationCacheTest {

    /** An .ape FFmpeg cannot open, with no Monkey's Audio DLL to fall back on (Linux), is marked. */
    @Test
    void unplayableFileIsMarkedFailed(@TempDir Path dir) throws Exception {
        Path bad = dir.resolve("broken.ape");
        Files.write(bad, new byte[]{'M', 'A', 'C', ' ', 1, 2, 3});
        String abs = bad.toAbsolutePath().toString();
        assertFalse(DurationCache.checkPlayable(abs));
        assertTrue(DurationCache.isMarkedFailed(abs));
    }
}

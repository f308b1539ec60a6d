/*
 * Tests ConfigMigrator.migrate on properties files kept as <root>/config/cyrafen.properties inside
 * a temporary directory. Each test writes an old config whose scan.dirs entries carry an extension
 * list after '|' and runs the migration from the old root to the new one. It then reads scan.dirs
 * back through java.util.Properties and checks both the reported count and the rewritten value, in
 * which each folder ends in |true and the extensions are gone.
 */
package org.cyrafen.Object;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Migration: an older install's watched folders, written there as {@code dir|exts}, come
 * over in the {@code path|recursive} form AppSettings reads, so they stay watched.
 */
class ConfigMigratorTest {

    @TempDir
    Path dir;

    @Test
    void migratedSettingsFileKeepsItsFolders() throws Exception {
        Path photos = Files.createDirectories(dir.resolve("Photos"));
        Path videos = Files.createDirectories(dir.resolve("Videos"));
        Path oldRoot = dir.resolve("old");
        Path newRoot = dir.resolve("new");
        // Two folders separated by ';', each followed by its own extension list; no config exists
        // on the new side yet.
        writeProps(oldRoot.resolve("config"), "scan.dirs=" + esc(photos + "|jpg,png;" + videos + "|mp4"));

        ConfigMigrator.MigrationResult r = ConfigMigrator.migrate(oldRoot.resolve("config"),
                newRoot.resolve("config"), oldRoot, newRoot, true);

        // Both folders count because the new side started with none.
        assertEquals(2, r.scanDirCount);
        assertEquals(photos + "|true;" + videos + "|true", readScanDirs(newRoot.resolve("config")));
    }

    @Test
    void mergeAppendsOnlyNewFoldersAsWatched() throws Exception {
        Path photos = Files.createDirectories(dir.resolve("Photos"));
        Path videos = Files.createDirectories(dir.resolve("Videos"));
        Path oldRoot = dir.resolve("old");
        Path newRoot = dir.resolve("new");
        writeProps(oldRoot.resolve("config"), "scan.dirs=" + esc(photos + "|jpg;" + videos + "|mp4"));
        // The new config already lists Photos, so Videos is the only folder it lacks.
        writeProps(newRoot.resolve("config"), "scan.dirs=" + esc(photos + "|true"));

        ConfigMigrator.MigrationResult r = ConfigMigrator.migrate(oldRoot.resolve("config"),
                newRoot.resolve("config"), oldRoot, newRoot, true);

        // The count covers only the appended folder: Photos was already present, so the result is
        // 1, not 2.
        assertEquals(1, r.scanDirCount);
        // The entry already in the new file keeps first place, and Videos is appended after it.
        assertEquals(photos + "|true;" + videos + "|true", readScanDirs(newRoot.resolve("config")));
    }

    private static void writeProps(Path configDir, String line) throws Exception {
        Files.createDirectories(configDir);
        Files.writeString(configDir.resolve("cyrafen.properties"), line + "\n", StandardCharsets.UTF_8);
    }

    /** Properties escapes: backslashes in Windows paths. */
    private static String esc(String v) {
        // Properties.load reads a backslash as an escape, so each one is doubled; a path like
        // C:\Photos would otherwise lose its separators.
        return v.replace("\\", "\\\\");
    }

    private static String readScanDirs(Path configDir) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(configDir.resolve("cyrafen.properties"), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        // Properties.load has already undone the escaping, so the value compares directly with the
        // plain path strings.
        return p.getProperty("scan.dirs");
    }
}

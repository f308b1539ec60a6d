/*
 * Exercises PhotoDatabase directly, without the window. Each test builds its databases on the
 * @TempDir folder through db(), which records them so closeAll shuts all of them after the test.
 * The items come from item(), whose only varying parts are the path and the capture time. The
 * tests check what survives a close and reopen, how tags, albums, virtual groups, renames and
 * deletions keep their links consistent, and how open() reports a newer schema or a corrupt file.
 * The last test also goes through BackupManager and removes the backup copies it adds outside the
 * temporary folder.
 */
package org.cyrafen.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.cyrafen.app.AppInfo;
import org.cyrafen.backup.BackupManager;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library database on a temporary config folder. AppInfo.getConfigDir() follows the code
 * location and cannot be redirected, so the folder is handed to the constructor, as the
 * controller does with AppInfo.getConfigDir().
 */
class PhotoDatabaseTest {

    @TempDir
    Path config;

    /**
     * Every database a test opened, including ones it already closed, so closeAll reaches them
     * even when an assertion stops the test part way.
     */
    private final List<PhotoDatabase> opened = new ArrayList<>();

    private PhotoDatabase db(BackupManager backups) {
        PhotoDatabase db = new PhotoDatabase(config, backups);
        opened.add(db);
        return db;
    }

    @AfterEach
    void closeAll() {
        opened.forEach(PhotoDatabase::close);
    }

    private static PhotoItem item(String path, long captured) {
        Path p = Path.of(path);
        // The parent folder is passed as the item's root, which the rename test later expects to
        // follow the folder's new name.
        return new PhotoItem(p, 1000, 2000, captured, 3000, 6, 4000, 3000, MediaKind.IMAGE, p.getParent(), true);
    }

    @Test
    void itemsAndTheirStateSurviveCloseAndReopen() {
        PhotoDatabase db = db(null);
        db.saveItems(List.of(item("/lib/a.jpg", 10), item("/lib/b.jpg", 20)));
        db.setFavorite("/lib/a.jpg", true);
        db.updateRotation("/lib/a.jpg", 90);
        db.saveDuration("/lib/b.jpg", 4500);
        // A rescan saves a fresh item (not favourite) for the same file; stored user state stays.
        db.saveItems(List.of(item("/lib/a.jpg", 10)));
        db.close();

        // A second instance on the same folder reads what the first wrote. loadAllPhotos is keyed
        // by the absolute, normalized path string, which can differ from the "/lib/..." text
        // (Windows adds a drive letter). Tags and albums below come back under the exact strings
        // that were passed in.
        Map<String, PhotoItem> all = db(null).loadAllPhotos();
        assertEquals(2, all.size());
        PhotoItem a = all.get(Path.of("/lib/a.jpg").toAbsolutePath().normalize().toString());
        assertEquals(item("/lib/a.jpg", 0), a);
        assertTrue(a.favorite());
        assertEquals(90, a.userRotation());
        assertEquals(6, a.orientation());
        assertEquals(4000, a.pixelWidth());
        assertEquals(Path.of("/lib"), a.root());
        assertEquals(4500, all.get(Path.of("/lib/b.jpg").toAbsolutePath().normalize().toString()).durationMs());
    }

    @Test
    void tagIsDroppedFromDictionaryOnlyWhenNoPhotoUsesIt() {
        PhotoDatabase db = db(null);
        // join waits for the tag update to finish, so the reads below see it. Removing cat from
        // a.jpg alone keeps cat in the dictionary, because b.jpg still uses it.
        db.updateTags(List.of("/lib/a.jpg", "/lib/b.jpg"), List.of("cat"), List.of()).join();
        db.updateTags(List.of("/lib/a.jpg"), List.of(), List.of("cat")).join();
        assertEquals(List.of("cat"), db.loadTagDictionary());
        assertEquals(Map.of("/lib/b.jpg", List.of("cat")), db.loadTags());

        db.updateTags(List.of("/lib/b.jpg"), List.of(), List.of("cat")).join();
        assertEquals(List.of(), db.loadTagDictionary());

        // dog enters the dictionary without any photo. After a.jpg is tagged with it, deleting the
        // tag must take it off the photo too, which leaves no tag links at all.
        db.addTag("dog");
        db.updateTags(List.of("/lib/a.jpg"), List.of("dog"), List.of());
        db.deleteTag("dog");
        assertEquals(Map.of(), db.loadTags());
    }

    @Test
    void unfavouriteLeavesEveryAlbumAndDeletingAnAlbumDropsItsPhotos() {
        PhotoDatabase db = db(null);
        db.createAlbum("Trip", null);
        db.createAlbum("Home", null);
        Map<Integer, String> names = db.getAlbumNames();
        // Names come back with Home before Trip, although Trip was created first.
        assertEquals(List.of("Home", "Trip"), List.copyOf(names.values()));
        int trip = idOf(names, "Trip");
        int home = idOf(names, "Home");
        db.addToAlbum(trip, List.of("/lib/a.jpg", "/lib/b.jpg"));
        // a.jpg is listed twice but counts once, so an album holds each path at most once.
        db.addToAlbum(home, List.of("/lib/a.jpg", "/lib/a.jpg"));
        assertEquals(Map.of(trip, 2, home, 1), db.getAlbumCounts());

        // Unfavouring a.jpg takes it out of both albums, not just one.
        db.removeFavorite("/lib/a.jpg");
        assertEquals(Set.of("/lib/b.jpg"), db.getAlbumPaths(trip));
        assertEquals(Set.of(), db.getAlbumPaths(home));

        db.deleteAlbum(trip);
        // Home still exists but is empty, so the empty map also shows that albums with no photos
        // are left out of the counts.
        assertEquals(Map.of(), db.getAlbumCounts());
    }

    @Test
    void aFolderBelongsToAtMostOneVirtualGroup() {
        PhotoDatabase db = db(null);
        db.createVirtualGroup("Family", null);
        db.createVirtualGroup("Work", null);
        Map<Integer, String> names = db.getVgNames();
        int family = idOf(names, "Family");
        int work = idOf(names, "Work");
        db.addVirtualGroupFolder(family, "/lib/2019");
        db.addVirtualGroupFolder(family, "/lib/2020");
        // Adding 2019 to Work moves it out of Family instead of sharing it.
        db.addVirtualGroupFolder(work, "/lib/2019");
        assertEquals(Map.of(family, Set.of("/lib/2020"), work, Set.of("/lib/2019")), db.getVgFolders());

        // removeVirtualGroupFolder needs only the folder, since a folder belongs to at most one
        // group. Afterwards Work has no folders and, like the removed Family, is absent from
        // getVgFolders, while Work's name stays.
        db.removeVirtualGroupFolder("/lib/2019");
        db.removeVirtualGroup(family);
        assertEquals(Map.of(), db.getVgFolders());
        assertEquals(Map.of(work, "Work"), db.getVgNames());
    }

    @Test
    void renamingAFolderMovesItsDataButNotASiblingWithTheSamePrefix() {
        PhotoDatabase db = db(null);
        // trips shares the text prefix /lib/trip with the renamed folder. Its c.jpg must keep its
        // folder and change only through its own file rename.
        db.saveItems(List.of(item("/lib/trip/a.jpg", 1), item("/lib/trip/sub/b.jpg", 2), item("/lib/trips/c.jpg", 3)));
        db.setFavorite("/lib/trip/a.jpg", true);
        db.updateTags(List.of("/lib/trip/sub/b.jpg", "/lib/trips/c.jpg"), List.of("sea"), List.of());
        db.setFolderColor("/lib/trip", "red");
        db.createAlbum("Best", null);
        int album = idOf(db.getAlbumNames(), "Best");
        db.addToAlbum(album, List.of("/lib/trip/a.jpg"));

        // Both renames return futures, and join waits for each before the reads. The favourite,
        // tags, root, album membership and folder colour (the third element of the folder meta
        // array) all move to /lib/journey, including the nested sub folder.
        db.renamePath("/lib/trip", "/lib/journey", true).join();
        db.renameFile("/lib/trips/c.jpg", "/lib/trips/c2.jpg").join();

        Map<String, PhotoItem> all = db.loadAllPhotos();
        assertEquals(Set.of(abs("/lib/journey/a.jpg"), abs("/lib/journey/sub/b.jpg"), abs("/lib/trips/c2.jpg")),
                all.keySet());
        assertTrue(all.get(abs("/lib/journey/a.jpg")).favorite());
        assertEquals(Path.of("/lib/journey"), all.get(abs("/lib/journey/a.jpg")).root());
        assertEquals(Map.of("/lib/journey/sub/b.jpg", List.of("sea"), "/lib/trips/c2.jpg", List.of("sea")), db.loadTags());
        assertEquals(Set.of("/lib/journey/a.jpg"), db.getAlbumPaths(album));
        assertEquals("red", db.loadFolderMetas().get("/lib/journey")[2]);
    }

    @Test
    void deletingAnItemLeavesATombstoneAndDropsItsLinks() {
        PhotoDatabase db = db(null);
        db.saveItems(List.of(item("/lib/a.jpg", 1), item("/lib/b.jpg", 2)));
        db.updateTags(List.of("/lib/a.jpg"), List.of("x"), List.of());
        // deleteItems removes the row but keeps a tombstone for its path, and drops a.jpg's tag
        // link.
        db.deleteItems(Set.of("/lib/a.jpg"));

        assertEquals(List.of("/lib/b.jpg"), db.listItemPaths());
        // The argument is an array of patterns in SQL LIKE form, where % matches the rest of the
        // path.
        assertEquals(List.of("/lib/a.jpg"), db.findTombstones(new String[]{"/lib/%"}));
        assertEquals(Map.of(), db.loadTags());
        assertEquals(1, db.mediaCount());

        // Saving the same path again clears its tombstone.
        db.saveItems(List.of(item("/lib/a.jpg", 1)));
        assertEquals(List.of(), db.findTombstones(new String[]{"/lib/%"}));
    }

    @Test
    void timeCapsuleHoldsEarlierYearsOfToday() {
        PhotoDatabase db = db(null);
        LocalDate today = LocalDate.now();
        // All capture times are at noon. The same day three years back qualifies; today itself and
        // the day before that anniversary do not, so only then.jpg is listed.
        db.saveItems(List.of(
                item("/lib/then.jpg", millis(today.minusYears(3))),
                item("/lib/now.jpg", millis(today)),
                item("/lib/other.jpg", millis(today.minusYears(3).minusDays(1)))));
        assertEquals(List.of(Path.of("/lib/then.jpg")),
                db.loadTimeCapsulePhotos().stream().map(PhotoItem::path).toList());
    }

    @Test
    void aLibraryFromANewerVersionIsRefused() throws Exception {
        PhotoDatabase db = db(null);
        // open then close creates the schema on disk, so a version row can be added outside
        // PhotoDatabase.
        db.open();
        db.close();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + config.resolve(AppInfo.DB_FILE));
             Statement st = c.createStatement()) {
            // Raw JDBC on the same file records a schema version one above the code's current
            // version.
            st.executeUpdate("INSERT INTO schema_version(version) VALUES (" + (PhotoDatabase.Schema.currentVersion() + 1) + ")");
        }
        PhotoDatabase newer = db(null);
        newer.open();
        // A newer library is reported as a distinct kind of failure and leaves the instance dead.
        assertTrue(newer.isFailed() && newer.isNewerVersion());
        assertTrue(newer.isDead());
    }

    /**
     * Backup then restore gives the same library, through the start-up recovery path for a
     * corrupt file. BackupManager keeps its copies in AppInfo.getBackupDir(), which cannot be
     * redirected; the copies made here are removed afterwards.
     */
    @Test
    void aCorruptLibraryIsRecoveredFromItsBackup() throws Exception {
        // Whether the shared backup folder existed beforehand decides whether finally may delete
        // it. The backups already present are remembered so that only this test's copies get
        // removed.
        Path backupDir = AppInfo.getBackupDir();
        boolean hadBackupDir = backupDir != null && Files.isDirectory(backupDir);
        BackupManager backups = new BackupManager(config);
        List<Path> before = backups.listBackups();
        try {
            PhotoDatabase db = db(backups);
            db.saveItems(List.of(item("/lib/a.jpg", 1), item("/lib/b.jpg", 2)));
            db.setFavorite("/lib/b.jpg", true);
            db.updateTags(List.of("/lib/a.jpg"), List.of("sun"), List.of());
            Map<String, PhotoItem> original = db.loadAllPhotos();
            db.close();
            // The backup is taken after close, from the finished files.
            assertTrue(backups.createBackup());

            // Every file named in DB_FILES is removed before the main one is rewritten as 1500
            // bytes of text, so only that text file is left where the library was.
            for (String f : AppInfo.DB_FILES) Files.deleteIfExists(config.resolve(f));
            Files.writeString(config.resolve(AppInfo.DB_FILE), "not a database ".repeat(100));

            PhotoDatabase broken = db(backups);
            broken.open();
            // The damage counts as a failure of the library itself, not of its environment, and
            // the existing backups are found.
            assertTrue(broken.isFailed());
            assertFalse(broken.isEnvironmentError());
            assertTrue(broken.hasBackups());

            // Order matters: the handles are closed before the restore overwrites the files, then
            // dropped, then reopened on the restored copy. The backup restored is the last one
            // listed.
            broken.close();
            assertTrue(backups.restoreBackup(backups.listBackups().getLast()).success());
            broken.dropHandles();
            broken.reopen();

            assertFalse(broken.isDead());
            Map<String, PhotoItem> restored = broken.loadAllPhotos();
            // Equality of the whole library, plus the favourite and tag checks, shows that user
            // state came back and not just the item rows.
            assertEquals(original, restored);
            assertTrue(restored.get(abs("/lib/b.jpg")).favorite());
            assertEquals(Map.of("/lib/a.jpg", List.of("sun")), broken.loadTags());
        } finally {
            // Only backup folders that were not there before are removed. Each is walked and
            // sorted in reverse, so children come before their parents and every directory is
            // already empty when it is deleted.
            for (Path b : backups.listBackups()) {
                if (before.contains(b)) continue;
                try (Stream<Path> files = Files.walk(b)) {
                    for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
                }
            }
            // The backup folder itself is deleted only if this test brought it into being.
            if (!hadBackupDir && backupDir != null) Files.deleteIfExists(backupDir);
        }
    }

    private static int idOf(Map<Integer, String> names, String name) {
        // Throws NoSuchElementException when no entry has that name; when names repeat, the first
        // one in map order wins.
        return names.entrySet().stream().filter(e -> e.getValue().equals(name)).findFirst().orElseThrow().getKey();
    }

    private static String abs(String path) {
        // Produces the same key form that loadAllPhotos uses, as shown by the first test.
        return Path.of(path).toAbsolutePath().normalize().toString();
    }

    private static long millis(LocalDate day) {
        // Noon in the system zone keeps the instant well inside the given day.
        return day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}

/*
 * Drives three main-window jobs end to end, each in its own install root that
 * MainWindowHarness.runInRoot sets up before running the named public static method: an import
 * from an exported album folder, a migration from an older install found beside the new one, and a
 * backup copy of a newly added file. Windows and buttons are found by their title or text,
 * translated through I18n, and dialog internals are reached by reflection where native folder
 * choosers would stand in the way. Every read of the scene graph goes through callFx or runFx, and
 * waitUntil polls wherever the window updates asynchronously.
 */
package org.cyrafen.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.TestMedia;
import org.cyrafen.app.AppSettings;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs run from the main window: Google Takeout import, migration from an older install,
 * media backup. Needs a display (xvfb-run in CI).
 */
class ImportBackupMigrationJobsTest {

    /**
     * The value is in seconds, and the sidecar carries it as a string. The library item's
     * captured() is compared against TAKEN * 1000, so the import has to turn seconds into
     * milliseconds.
     */
    private static final long TAKEN = 1561975200L;   // 2019-07-01 10:00 UTC

    @Test
    void takeoutImportLandsItsDatesInTheLibrary(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, ImportBackupMigrationJobsTest.class, "takeout");
    }

    /**
     * home.jpg gives the first scan a real library to finish on before the import runs. The
     * exported picture sits in an album folder two levels below the Takeout folder, with its .json
     * sidecar beside it.
     */
    public static void takeout() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        TestMedia.jpeg(lib, "home.jpg", 64, 48);
        Path album = Files.createDirectories(MainWindowHarness.root().resolve("export/Takeout/Google Photos/Trip"));
        TestMedia.jpeg(album, "IMG_0001.jpg", 64, 48);
        // The sidecar names its picture by title and gives the taken time. The date checked at the
        // end equals this timestamp, so the test shows it was read from here.
        Files.writeString(album.resolve("IMG_0001.jpg.json"),
                "{\"title\":\"IMG_0001.jpg\",\"photoTakenTime\":{\"timestamp\":\"" + TAKEN + "\"}}");
        Path target = Files.createDirectories(MainWindowHarness.root().resolve("google"));

        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib);
            h.awaitScan();
            MainWindowHarness.runFx(() -> h.invoke("onTakeoutImport"));
            Parent pane = window(I18n.translate("takeout.title"));
            Button start = button(pane, I18n.translate("takeout.startImport"));
            // The folder choosers are native; the dialog gets what they would return.
            Object dialog = captured(start.getOnAction());
            MainWindowHarness.runFx(() -> set(dialog, "targetPath", target));
            // album.getParent().getParent() is export/Takeout, the level the parser is handed. The
            // call runs on the test thread, and Start is then polled until parsing has enabled it.
            call(dialog, "parseTakeout", album.getParent().getParent());
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> !start.isDisabled()));
            MainWindowHarness.runFx(start::fire);

            // The target outside the library becomes a library folder; the rescan reads the date.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> item(h, "IMG_0001.jpg") != null));
            h.awaitScan();
            assertEquals(TAKEN * 1000, MainWindowHarness.callFx(() -> item(h, "IMG_0001.jpg").captured()));
            // target lies outside lib, so finding it among the enabled watch paths shows that the
            // import added it as a library folder.
            assertTrue(AppSettings.getInstance().getEnabledWatchPaths().contains(target));
        }
    }

    @Test
    void migrationFromAnOlderInstallBringsItsFoldersAndFavourites(@TempDir Path dir) throws Throwable {
        // The old and new roots sit side by side under dir, which is where migrate() looks for the
        // older install (via resolveSibling). app.properties is written before the older install's
        // session so that this install reports the older version.
        Path old = dir.resolve("old");
        Files.createDirectories(old.resolve("config"));
        Files.writeString(old.resolve("config/app.properties"), "app.version=0.9.0\n");
        MainWindowHarness.runInRoot(old, ImportBackupMigrationJobsTest.class, "olderInstall");
        // The Windows layout of an older install around its config/cyrafen.db.
        Files.writeString(old.resolve("Cyrafen.exe"), "MZ");
        Files.createDirectories(old.resolve("app"));
        Files.writeString(old.resolve("app/Cyrafen-0.9.0.jar"), "");
        // The new root starts empty, so its first start is the one that searches for an older
        // install and offers to migrate.
        MainWindowHarness.runInRoot(dir.resolve("new"), ImportBackupMigrationJobsTest.class, "migrate");
    }

    public static void olderInstall() throws Exception {
        // photos sits beside old, outside that install root, so migrate() can expect this same
        // folder as the only watch path afterwards. Only a.jpg is favourited; b.jpg is the
        // control.
        Path lib = Files.createDirectories(MainWindowHarness.root().resolveSibling("photos"));
        TestMedia.jpeg(lib, "a.jpg", 64, 48);
        TestMedia.jpeg(lib, "b.jpg", 64, 48);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib);
            h.awaitScan();
            MainWindowHarness.runFx(() -> h.controller().favoritePhotos(List.of(item(h, "a.jpg"))));
        }
    }

    public static void migrate() throws Exception {
        Path old = MainWindowHarness.root().resolveSibling("old");
        try (MainWindowHarness h = MainWindowHarness.open()) {
            // The first start finds the older install beside this one and offers to migrate.
            Parent choice = window(I18n.translate("migrate.welcome.title"));
            MainWindowHarness.runFx(button(choice, I18n.translate("migrate.welcome.migrate"))::fire);
            Parent wizard = window(I18n.translate("migrate.title"));
            // The wizard's first text field takes the older install's path. The two Next presses
            // after it step through the check page and the preview page.
            MainWindowHarness.runFx(() -> nodes(wizard, TextField.class).getFirst().setText(old.toString()));
            press(wizard, "migrate.next");   // check
            press(wizard, "migrate.next");   // preview
            // Start is ignored while the preview still counts; Back shows once it is done.
            shown(wizard, "migrate.prev");
            press(wizard, "migrate.start");

            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> item(h, "a.jpg") != null
                    && item(h, "b.jpg") != null && item(h, "a.jpg").favorite()));
            // b.jpg had no favourite mark in the older install, so it must also arrive without
            // one.
            assertTrue(!MainWindowHarness.callFx(() -> item(h, "b.jpg").favorite()));
            // Comparing against a one-element list means the new install ends with exactly the
            // older install's library folder as its watch paths.
            assertEquals(List.of(old.resolveSibling("photos")), AppSettings.getInstance().getEnabledWatchPaths());
        }
    }

    @Test
    void mediaBackupCopiesANewFileToTheTarget(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, ImportBackupMigrationJobsTest.class, "mediaBackup");
    }

    /**
     * The settings are written before open(), as an earlier session would have saved them. target
     * is never created here, so backedUp stays false until the backup itself makes the folder.
     */
    public static void mediaBackup() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        Path target = MainWindowHarness.root().resolve("backup-drive");
        // The backup folder as set in the settings dialog in an earlier session.
        MainWindowHarness.setWatchDirs(lib);
        AppSettings.getInstance().setBackupTarget(target.toString());
        AppSettings.getInstance().setBackupEnabled(true);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.awaitScan();
            TestMedia.jpeg(lib, "new.jpg", 64, 48);
            // Copies run once the user has been idle for 8 s.
            MainWindowHarness.waitUntil(() -> backedUp(target, "new.jpg"));
        }
    }

    /**
     * Returns false while target does not exist. Otherwise it walks the whole tree, so the copy
     * counts wherever under target the backup puts it.
     */
    private static boolean backedUp(Path target, String name) throws Exception {
        if (!Files.isDirectory(target)) return false;
        try (Stream<Path> s = Files.walk(target)) {
            return s.anyMatch(p -> p.getFileName().toString().equals(name));
        }
    }

    private static PhotoItem item(MainWindowHarness h, String name) throws ReflectiveOperationException {
        for (PhotoItem p : h.<List<PhotoItem>>field("master")) if (p.name().equals(name)) return p;
        return null;
    }

    /** The root of the showing window with this title (waits for it). */
    private static Parent window(String title) throws Exception {
        // Waits for the window first, then looks it up again on the FX thread. Only showing Stages
        // whose title matches exactly are considered, so popups such as context menus are skipped.
        MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> find(title) != null));
        return MainWindowHarness.callFx(() -> find(title));
    }

    private static Parent find(String title) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof Stage s && title.equals(s.getTitle())) return s.getScene().getRoot();
        }
        return null;
    }

    /** Waits for the visible, enabled button with this text's key, then presses it. */
    private static void press(Parent root, String key) throws Exception {
        Button b = shown(root, key);
        MainWindowHarness.runFx(b::fire);
    }

    /**
     * Waits until the button with the translated text is found, visible and enabled, then looks it
     * up again. Back is used this way only to wait for the preview to finish; it is never pressed.
     */
    private static Button shown(Parent root, String key) throws Exception {
        String text = I18n.translate(key);
        MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> {
            Button b = button(root, text);
            return b != null && b.isVisible() && !b.isDisabled();
        }));
        return button(root, text);
    }

    private static Button button(Parent root, String text) throws Exception {
        return MainWindowHarness.callFx(() -> {
            // Only visible buttons match, so a hidden button with the same text is passed over.
            // The first match in depth-first order wins.
            for (Button b : nodes(root, Button.class)) if (text.equals(b.getText()) && b.isVisible()) return b;
            return null;
        });
    }

    /**
     * Collects nodes in depth-first pre-order, so getFirst() on the result is the first matching
     * node in layout order.
     */
    private static <T> List<T> nodes(Node n, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(n)) out.add(type.cast(n));
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) out.addAll(nodes(c, type));
        return out;
    }

    /** The object a handler lambda was made in (its one captured value). */
    private static Object captured(Object lambda) throws ReflectiveOperationException {
        // Reads the lambda's first declared field, which is its one captured value, making it
        // accessible first.
        Field f = lambda.getClass().getDeclaredFields()[0];
        f.setAccessible(true);
        return f.get(lambda);
    }

    private static void set(Object o, String field, Object value) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Finds only a method declared on the object's own class that takes exactly one Path, private
     * or not.
     */
    private static void call(Object o, String method, Path arg) throws ReflectiveOperationException {
        Method m = o.getClass().getDeclaredMethod(method, Path.class);
        m.setAccessible(true);
        m.invoke(o, arg);
    }
}

/*
 * Starts the main window through MainWindowHarness on a temporary root and drives it as a user
 * would. Each @Test passes the harness the name of a public static method of this class. That
 * method writes dated sample JPEGs under the root, opens the window, picks the library and waits
 * for the scan, then checks controls it looks up by their field names. The recovery test runs two
 * such sessions on one root and damages the library database file between them, so the second
 * start finds the file unreadable and must recover the backup the first one made.
 */
package org.cyrafen.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.cyrafen.app.AppInfo;
import org.cyrafen.backup.BackupManager;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window as the app starts it, with a scanned library. Needs a display (xvfb-run in CI). */
class MainWindowTest {

    @Test
    void scannedFolderShowsInGalleryByFolderAndByEra(@TempDir Path root) throws Throwable {
        // The work runs in scannedFolderShows, named here only as a string, so renaming that
        // method also means changing this argument.
        MainWindowHarness.runInRoot(root, MainWindowTest.class, "scannedFolderShows");
    }

    public static void scannedFolderShows() throws Exception {
        Path lib = MainWindowHarness.root().resolve("photos");
        Path trip = Files.createDirectories(lib.resolve("trip"));
        Path home = Files.createDirectories(lib.resolve("home"));
        // Two files go in trip and one in home, with distinct dates: the folder check expects
        // exactly trip's two names, and the era check expects home's photo alone under 2023-01.
        writeJpeg(trip.resolve("a.jpg"), LocalDate.of(2021, 5, 3));
        writeJpeg(trip.resolve("b.jpg"), LocalDate.of(2021, 5, 4));
        writeJpeg(home.resolve("c.jpg"), LocalDate.of(2023, 1, 9));

        try (MainWindowHarness h = MainWindowHarness.open()) {
            VBox welcome = h.field("welcomePane");
            assertTrue(MainWindowHarness.callFx(welcome::isVisible), "an empty library starts on the welcome pane");

            h.chooseLibrary(lib);
            h.awaitScan();
            ListView<GroupRow> gallery = h.field("galleryList");

            // Folder mode: the folder's row in the side panel filters the gallery to its items.
            VBox panel = h.field("folderPanel");
            // Scene nodes are looked up and clicked on the FX thread, and the side panel row is
            // found by the trip Path itself.
            MainWindowHarness.runFx(() -> {
                Node item = MainWindowHarness.findByMeta(panel, trip);
                assertNotNull(item, "the scanned folder is listed in the side panel");
                click(item);
            });
            assertEquals(List.of("a.jpg", "b.jpg"), MainWindowHarness.callFx(() -> MainWindowHarness.galleryNames(gallery)));
            assertFalse(MainWindowHarness.callFx(welcome::isVisible));

            // Era mode: the month of the home folder's photo shows it.
            ToggleButton era = h.field("eraModeBtn");
            TreeView<String> eraTree = h.field("eraTree");
            MainWindowHarness.runFx(() -> era.setSelected(true));
            MainWindowHarness.runFx(() -> {
                TreeItem<String> month = null;
                // Months are searched only among the root's direct children, so the era tree must
                // list 2023-01 at its top level for this to find it.
                for (TreeItem<String> t : eraTree.getRoot().getChildren()) {
                    if ("2023-01".equals(t.getValue())) month = t;
                }
                assertNotNull(month, "the era tree lists the photo's month");
                eraTree.getSelectionModel().select(month);
            });
            // An empty task on the FX thread, so whatever the selection queued there ahead of it
            // has run before the gallery is read.
            MainWindowHarness.runFx(() -> { });
            assertEquals(List.of("c.jpg"), MainWindowHarness.callFx(() -> MainWindowHarness.galleryNames(gallery)));
        }
    }

    @Test
    void damagedLibraryIsRestoredFromItsBackupAtStart(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, MainWindowTest.class, "sessionWithFavouriteAndBackup");
        // The first session left its database under the shared root. Overwriting its first 100
        // bytes, which are the SQLite file header, with 0x5A keeps the file size but leaves it
        // unreadable as a database when the second session starts.
        Path db = root.resolve("config").resolve("cyrafen.db");
        byte[] bytes = Files.readAllBytes(db);
        java.util.Arrays.fill(bytes, 0, 100, (byte) 0x5A);
        Files.write(db, bytes);
        MainWindowHarness.runInRoot(root, MainWindowTest.class, "nextStartRestoresBackup");
    }

    public static void sessionWithFavouriteAndBackup() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        // Of the two dated files, only a.jpg is made a favourite; that flag is the piece of user
        // state the later restore check looks for.
        writeJpeg(lib.resolve("a.jpg"), LocalDate.of(2022, 3, 1));
        writeJpeg(lib.resolve("b.jpg"), LocalDate.of(2022, 3, 2));
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib);
            h.awaitScan();
            List<PhotoItem> master = h.field("master");
            // The favourite is set through the controller on the FX thread while the window is
            // open. The try block then closes the window before the backup below copies the files.
            MainWindowHarness.runFx(() -> h.controller().favoritePhotos(
                    master.stream().filter(p -> p.path().endsWith("a.jpg")).toList()));
        }
        // The daily backup the next start would make of the healthy library.
        assertTrue(new BackupManager(AppInfo.getConfigDir()).createBackup());
    }

    public static void nextStartRestoresBackup() throws Exception {
        try (MainWindowHarness h = MainWindowHarness.open()) {
            // The scan thread finds the database damaged and offers the backups.
            Button restore = null;
            // Polls on the FX thread every 50 ms for up to 30 seconds, because the dialog appears
            // only once start-up has found the damage. A button still null at the deadline fails
            // the assertion below.
            long deadline = System.currentTimeMillis() + 30_000;
            while (restore == null && System.currentTimeMillis() < deadline) {
                restore = MainWindowHarness.callFx(MainWindowTest::backupButton);
                if (restore == null) Thread.sleep(50);
            }
            assertNotNull(restore, "the recovery dialog offers the backup");
            Button chosen = restore;
            MainWindowHarness.runFx(chosen::fire);
            // Firing the button starts the restore. Waiting until master holds both files shows
            // the restored library has loaded, and awaitScan then lets the scan finish before the
            // favourites are read.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> {
                List<PhotoItem> master = h.field("master");
                return master.size() == 2;
            }));
            h.awaitScan();
            List<PhotoItem> master = h.field("master");
            assertEquals(List.of("a.jpg"), MainWindowHarness.callFx(() -> master.stream().filter(PhotoItem::favorite)
                    .map(p -> p.path().getFileName().toString()).toList()), "the favourite came back with the backup");
        }
    }

    /** The first backup's button in the recovery dialog (its buttons sit in a .dlg-btn-row). */
    private static Button backupButton() {
        // Searches the scene of every window, skipping windows that have none, and returns the
        // first Button in the first matching row. Null means no dialog is showing yet, which the
        // polling loop above treats as a reason to try again.
        for (Window w : Window.getWindows()) {
            if (w.getScene() == null) continue;
            for (Node row : w.getScene().getRoot().lookupAll(".dlg-btn-row")) {
                for (Node n : ((Parent) row).getChildrenUnmodifiable()) {
                    if (n instanceof Button b) return b;
                }
            }
        }
        return null;
    }

    private static void writeJpeg(Path file, LocalDate date) throws Exception {
        // A 64x48 RGB image left all black; only the fact that ImageIO writes a real JPEG matters
        // here, not the content.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", file.toFile());
        // The modification time is the only date set on the file: noon on the given day in the
        // system zone. So the 2023-01-09 photo belongs in month 2023-01.
        Files.setLastModifiedTime(file, FileTime.from(date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
    }

    /** A left click in the middle of n (scene coordinates: the window edges are resize zones). */
    private static void click(Node n) {
        // Bounds are turned into scene coordinates, and the centre is used for both the scene and
        // the screen position. Only press and release are fired, with the primary button flagged
        // down, the event marked synthesized and no pick result.
        var b = n.localToScene(n.getLayoutBounds());
        double x = b.getCenterX(), y = b.getCenterY();
        for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
            Event.fireEvent(n, new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
        }
    }
}

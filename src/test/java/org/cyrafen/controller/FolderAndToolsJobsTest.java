/*
 * Drives the real main window through MainWindowHarness to check folder menu actions, delete, item
 * details, tray, time capsule, folder watching, settings, update banner, notices and the usage
 * report. Each @Test passes a temporary root and the name of a public static method to runInRoot.
 * Some tests run several methods on the same root so that a later start sees what an earlier one
 * saved. The static methods read and call controller members by name through the harness, do
 * JavaFX work on the FX thread with runFx and callFx, and poll with waitUntil for asynchronous
 * results. Local HTTP servers are started in the @Test method before runInRoot and stopped in its
 * finally block. The helpers build JPEG libraries with set modification times, find dialogs by
 * window title and walk node trees.
 */
package org.cyrafen.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Folder menu, delete / export / import, item info, tray, time capsule, folder watching, settings,
 * update banner and notices, usage report: each through the main window as the app starts it
 * (MainWindowHarness). Needs a display (xvfb-run in CI).
 */
class FolderAndToolsJobsTest {

    // ── folder context menu ──

    @Test
    void folderColourFromContextMenuSurvivesRestart(@TempDir Path root) throws Throwable {
        // Both runs share the root, so the second starts with the colour and database the first
        // one saved.
        MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "colourFolder");
        MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "colourAfterRestart");
    }

    public static void colourFolder() throws Exception {
        Path trip = library("a.jpg", "b.jpg");
        try (MainWindowHarness h = scanned(trip.getParent())) {
            VBox panel = h.field("folderPanel");
            MainWindowHarness.runFx(() -> {
                // findByMeta finds the side-panel row of the trip folder; the context-menu event
                // fired at it makes the window remember that folder and open folderMenu.
                Node row = MainWindowHarness.findByMeta(panel, trip);
                assertNotNull(row, "the folder is listed in the side panel");
                Event.fireEvent(row, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                        5, 5, 100, 100, false, null));
            });
            // Folder colour ▸ opens the palette; its fourth cell is green.
            Object colourMenu = h.field("folderColorMenu");
            // The palette parts are private record components, read through record(); the menus
            // are hidden afterwards so no popup stays open.
            MainWindowHarness.runFx(() -> {
                ((MenuItem) record(colourMenu, "entry")).fire();
                ((List<?>) record(colourMenu, "cells")).stream().map(Button.class::cast).toList().get(3).fire();
                ((ContextMenu) record(colourMenu, "paletteMenu")).hide();
                ((ContextMenu) h.field("folderMenu")).hide();
            });
            assertEquals("green", MainWindowHarness.callFx(() -> folderColour(h, trip)));
        }
    }

    public static void colourAfterRestart() throws Exception {
        // No files are written here: the library from the first run is still in the shared root.
        Path trip = MainWindowHarness.root().resolve("photos").resolve("trip");
        try (MainWindowHarness h = MainWindowHarness.open()) {
            // Folder metadata loads after the window opens, so the test waits for the trip entry
            // before reading its colour.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(
                    () -> h.<Map<Path, ?>>field("folderMetas").containsKey(trip)));
            assertEquals("green", MainWindowHarness.callFx(() -> folderColour(h, trip)));
        }
    }

    @Test
    void rebuildIndexEndsWithItsDoneStatusAndKeepsTheItems(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "rebuildIndex");
    }

    public static void rebuildIndex() throws Exception {
        Path trip = library("a.jpg", "b.jpg");
        try (MainWindowHarness h = scanned(trip.getParent())) {
            MainWindowHarness.runFx(() -> {
                h.setField("contextMenuFolder", trip);   // as a right-click on the folder's row sets it
                // Menu items are found by their translated text, so this follows the active
                // locale.
                menuItem(h.<ContextMenu>field("folderMenu").getItems(), I18n.translate("main.menu.rebuildIndex")).fire();
            });
            AtomicBoolean scanning = h.field("scanning");
            // The scanning flag clears when the rebuild ends; it is read on the FX thread.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> !scanning.get()));
            Thread.sleep(200);   // longer than the batcher's delay: a late progress text would show now
            Label status = h.field("statusLabel");
            // The done status counts both files; any progress text shown after the rebuild would
            // replace it and fail this check.
            assertEquals(I18n.formatMessage("main.status.rebuildDone", 2), MainWindowHarness.callFx(status::getText));
            // The rebuild must keep the items and not just empty the list.
            assertNotNull(MainWindowHarness.callFx(() -> item(h, "b.jpg")));
        }
    }

    // ── delete (recycle bin, or permanently where the bin is unavailable) ──

    @Test
    void deleteRemovesItemFromGalleryDatabaseAndDisk(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "deleteItem");
    }

    public static void deleteItem() throws Exception {
        Path trip = library("a.jpg", "b.jpg");
        Path a = trip.resolve("a.jpg");
        try (MainWindowHarness h = scanned(trip.getParent())) {
            ListView<GroupRow> gallery = h.field("galleryList");
            showFolder(h, trip);   // the Delete key acts from the gallery, not from a text box
            MainWindowHarness.runFx(() -> h.<Set<PhotoItem>>field("selection").add(item(h, "a.jpg")));
            // Posted without waiting, so this thread stays free to answer the confirmation dialog
            // the handler opens.
            Platform.runLater(() -> invokeQuietly(h, "onDelete"));
            pressInDialog(I18n.translate("main.dialog.confirmDelete"), ButtonType.OK);
            // Off Windows and macOS the recycle bin is not available: the code then offers to
            // delete permanently.
            MainWindowHarness.waitUntil(() -> !Files.exists(a)
                    || MainWindowHarness.callFx(() -> dialog(I18n.translate("dialog.trashFail.title")) != null));
            // The file still being there means the trash failed and the permanent-delete dialog is
            // showing; OK confirms it.
            if (Files.exists(a)) pressInDialog(I18n.translate("dialog.trashFail.title"), ButtonType.OK);

            // The in-memory list, the gallery and the database are updated at different times, so
            // each is awaited or checked in turn.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> item(h, "a.jpg") == null));
            assertFalse(Files.exists(a));
            assertEquals(List.of("b.jpg"), MainWindowHarness.callFx(() -> MainWindowHarness.galleryNames(gallery)));
            PhotoDatabase db = h.field("db");
            // The database is keyed by absolute path; its row goes away asynchronously.
            MainWindowHarness.waitUntil(() -> !db.loadAllPhotos().containsKey(a.toAbsolutePath().toString()));
        }
    }

    // ── item details, copy path ──

    @Test
    void detailsDialogAndCopyPathShowTheItem(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "itemInfo");
    }

    public static void itemInfo() throws Exception {
        Path trip = library("a.jpg");
        try (MainWindowHarness h = scanned(trip.getParent())) {
            MainWindowHarness.runFx(() -> {
                h.<Set<PhotoItem>>field("selection").add(item(h, "a.jpg"));
                // onInfo acts on the current selection, so the item is selected first.
                h.invoke("onInfo");
            });
            DialogPane info = MainWindowHarness.callFx(() -> dialog(I18n.translate("main.menu.details")));
            assertNotNull(info, "the details dialog is open");
            assertTrue(MainWindowHarness.callFx(() -> texts(info).contains("a.jpg")));
            // The details window is closed so it does not stay open in later checks or tests.
            MainWindowHarness.runFx(() -> info.getScene().getWindow().hide());

            MainWindowHarness.runFx(() -> {
                // tileMenu builds a tile's context menu directly for the item, so no right-click
                // on a tile is needed.
                ContextMenu menu = h.controller().tileMenu(item(h, "a.jpg"), null);
                menuItem(menu.getItems(), I18n.translate("main.menu.copyPath")).fire();
            });
            // Copy Path must put the file's full path text on the system clipboard.
            assertEquals(trip.resolve("a.jpg").toString(),
                    MainWindowHarness.callFx(() -> Clipboard.getSystemClipboard().getString()));
        }
    }

    // ── tray ──

    @Test
    void trayTakesSelectionFavouritesAllAndClears(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "tray");
    }

    public static void tray() throws Exception {
        Path trip = library("a.jpg", "b.jpg", "c.jpg");
        try (MainWindowHarness h = scanned(trip.getParent())) {
            TrayManager tray = h.field("trayManager");
            showFolder(h, trip);
            MainWindowHarness.runFx(() -> {
                h.<Set<PhotoItem>>field("selection").addAll(List.of(item(h, "a.jpg"), item(h, "b.jpg")));
                h.invoke("onAddSelectionToTray");
            });
            // Only the two selected items go into the tray.
            assertEquals(2, MainWindowHarness.callFx(tray::tileCount));

            // Favouriting the tray marks only its items; c.jpg was never in the tray and must stay
            // unmarked.
            MainWindowHarness.runFx(() -> h.invoke("onFavoriteTray"));
            assertTrue(MainWindowHarness.callFx(() -> item(h, "a.jpg").favorite() && item(h, "b.jpg").favorite()));
            assertFalse(MainWindowHarness.callFx(() -> item(h, "c.jpg").favorite()));
            PhotoDatabase db = h.field("db");
            // The favourite flag reaches the database later than the in-memory item, hence the
            // poll.
            MainWindowHarness.waitUntil(() -> db.loadAllPhotos().get(trip.resolve("b.jpg").toAbsolutePath().toString()).favorite());

            MainWindowHarness.runFx(() -> h.invoke("onClearTray"));
            assertEquals(0, MainWindowHarness.callFx(tray::tileCount));

            // More ▸ Add to album ▸ Trip puts the tray's items in the album.
            db.createAlbum("Trip", () -> { });
            MainWindowHarness.waitUntil(() -> db.getAlbumNames().containsValue("Trip"));
            // The first id is Trip's because the fresh root has no other album.
            int id = db.getAlbumNames().keySet().iterator().next();
            MainWindowHarness.runFx(() -> {
                // Reloads the album list so the Add to album submenu offers Trip.
                h.invoke("refreshAlbums");
                Set<PhotoItem> selection = h.field("selection");
                selection.clear();
                selection.add(item(h, "c.jpg"));
                h.invoke("onAddSelectionToTray");
                MenuButton more = h.field("trayMoreBtn");
                more.show();
                Menu toAlbum = (Menu) menuItem(more.getItems(), I18n.translate("main.menu.addToAlbum"));
                toAlbum.show();
                // The item is fired while the More menu and its submenu are open, then the menu is
                // closed.
                menuItem(toAlbum.getItems(), "Trip").fire();
                more.hide();
            });
            String c = trip.resolve("c.jpg").toAbsolutePath().toString();
            // The tray was cleared before c.jpg was added, so the album must hold exactly that one
            // path.
            MainWindowHarness.waitUntil(() -> db.getAlbumPaths(id).equals(Set.of(c)));
        }
    }

    // ── time capsule ──

    @Test
    void timeCapsuleShowsOnlyThisDayInEarlierYears(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "timeCapsule");
    }

    public static void timeCapsule() throws Exception {
        Path trip = Files.createDirectories(MainWindowHarness.root().resolve("photos").resolve("trip"));
        // writeJpeg sets only the modification time, so this is the capture date the capsule sees;
        // the other file is three days off and must be filtered out.
        writeJpeg(trip.resolve("then.jpg"), LocalDate.now().minusYears(4));
        writeJpeg(trip.resolve("other.jpg"), LocalDate.now().minusYears(4).minusDays(3));
        try (MainWindowHarness h = scanned(trip.getParent())) {
            MainWindowHarness.runFx(() -> h.invoke("onTimeCapsule"));
            // The filter flag is set asynchronously after onTimeCapsule.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> h.<Boolean>field("filterTimeCapsule")));
            // An empty FX task lets the gallery updates queued before it run, so the list is read
            // after the filter has applied.
            MainWindowHarness.runFx(() -> { });
            ListView<GroupRow> gallery = h.field("galleryList");
            assertEquals(List.of("then.jpg"), MainWindowHarness.callFx(() -> MainWindowHarness.galleryNames(gallery)));
            HBox banner = h.field("timeCapsuleBanner");
            assertTrue(MainWindowHarness.callFx(banner::isVisible));

            // The banner's exit button leaves the capsule.
            MainWindowHarness.runFx(() -> {
                // Fires each Button in the banner; the test expects exactly this to leave the
                // capsule.
                for (Node n : banner.getChildren()) if (n instanceof Button b) b.fire();
            });
            assertFalse(MainWindowHarness.callFx(() -> h.<Boolean>field("filterTimeCapsule")));
            assertFalse(MainWindowHarness.callFx(banner::isVisible));
        }
    }

    // ── folder watching ──

    @Test
    void watcherPicksUpNewAndRemovedFiles(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "watching");
    }

    public static void watching() throws Exception {
        Path trip = library("a.jpg", "b.jpg");
        try (MainWindowHarness h = scanned(trip.getParent())) {
            // Written after the scan, so only the folder watcher can bring this file into the
            // list.
            writeJpeg(trip.resolve("new.jpg"), LocalDate.of(2022, 3, 1));
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> item(h, "new.jpg") != null));
            Files.delete(trip.resolve("b.jpg"));
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> item(h, "b.jpg") == null));
            // Removing one file must leave the others in the list.
            assertNotNull(MainWindowHarness.callFx(() -> item(h, "a.jpg")));
        }
    }

    // ── settings and log settings ──

    @Test
    void settingsAndLogSettingsDialogsApplyAndPersist(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "settings");
    }

    public static void settings() throws Exception {
        try (MainWindowHarness h = MainWindowHarness.open()) {
            AppSettings config = AppSettings.getInstance();
            // A fresh root starts with usage statistics on, so firing the checkbox turns them off.
            assertTrue(config.isStatsEnabled());
            // Posted so that this thread can look for the modal settings dialog while it is open.
            Platform.runLater(() -> invokeQuietly(h, "onSettings"));
            String title = I18n.translate("settings.dialog.title");
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> dialog(title) != null));
            MainWindowHarness.runFx(() -> {
                DialogPane pane = dialog(title);
                // all() also reaches ScrollPane content, so controls inside scrolled sections are
                // found; they are matched by translated text.
                for (Node n : all(pane)) {
                    if (n instanceof RadioButton r && r.getText().equals(I18n.translate("settings.theme.dark"))) r.fire();
                    if (n instanceof CheckBox c && c.getText().equals(I18n.translate("settings.stats.enable"))) c.fire();
                }
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            });
            // The darkMode field changes only once the dialog's OK result is applied; the saved
            // settings are checked after that.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> h.<Boolean>field("darkMode")));
            assertTrue(config.isDarkTheme());
            assertFalse(config.isStatsEnabled());

            // Log settings: flipping "write log files" reaches the logger and the settings.
            Platform.runLater(() -> invokeQuietly(h, "onLogSettings"));
            String logTitle = I18n.translate("logSettings.title");
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> dialog(logTitle) != null));
            boolean wanted = MainWindowHarness.callFx(() -> {
                DialogPane pane = dialog(logTitle);
                CheckBox enable = null;
                // Keeps the last CheckBox found in the pane; that is the write-log-files box the
                // test flips.
                for (Node n : all(pane)) if (n instanceof CheckBox c) enable = c;
                enable.fire();
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
                // Returns the state after the flip, which the settings and the logger must both
                // end up with.
                return enable.isSelected();
            });
            // The dialog's result is applied once its nested event loop has returned.
            MainWindowHarness.waitUntil(() -> config.isLogEnabled() == wanted);
            // The logger's state must follow the setting, not just the saved value.
            assertEquals(wanted, org.cyrafen.util.Log.isEnabled());
        }
    }

    // ── update banner and notices from the update stand-in ──

    @Test
    void updateBannerAndNoticeStripComeFromTheServer(@TempDir Path root, @TempDir Path served,
                                                     @TempDir Path stubOut) throws Throwable {
        // The server folder holds the release description and the notice list; the window is
        // expected to show both.
        Files.writeString(served.resolve("release.json"),
                "{\"version\":\"9.9.9\",\"siteUrl\":\"http://127.0.0.1/\"}", StandardCharsets.UTF_8);
        Files.writeString(served.resolve("notices.json"),
                "[{\"id\":\"n1\",\"date\":\"2026-01-02\",\"title\":\"Hello\",\"title_en\":\"Hello\","
                        + "\"body\":\"b\",\"url\":\"http://127.0.0.1/n1\"}]", StandardCharsets.UTF_8);
        HttpServer server = startUpdateStandIn(stubOut, served);
        try {
            // Points the update check at the local server's free port through the config file of
            // the shared root.
            writeConfig(root, "app.properties",
                    "app.update.url=http://127.0.0.1:" + server.getAddress().getPort() + "/release.json\n");
            MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "updateAndNotices");
        } finally {
            server.stop(0);
        }
    }

    /**
     * Checks that the version from release.json appears in the update banner and the notice title
     * in the notice strip.
     */
    public static void updateAndNotices() throws Exception {
        try (MainWindowHarness h = MainWindowHarness.open()) {
            Label banner = h.field("updateBanner");
            // The update check runs in the background, so the banner is polled until it shows.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(banner::isVisible));
            assertTrue(MainWindowHarness.callFx(banner::getText).contains("9.9.9"));
            // The notice strip is created only once notices have arrived, so the field is null
            // until then.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> h.field("noticeCardBox") != null));
            VBox strip = h.field("noticeCardBox");
            assertTrue(MainWindowHarness.callFx(() -> texts(strip).contains("Hello")));
        }
    }

    // ── anonymous usage report ──

    @Test
    void usageReportGoesOnceADayAndNotWhenOptedOut(@TempDir Path root) throws Throwable {
        // Counts report requests; each is answered 204 with no body (length -1).
        AtomicInteger reports = new AtomicInteger();
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/report", ex -> {
            reports.incrementAndGet();
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        try {
            // Report requests go to the local counting server.
            writeConfig(root, "app.properties",
                    "app.license.url=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
            MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "startAndWaitForReport");
            // The first start of the day sends exactly one report.
            assertEquals(1, reports.get());
            // A second start on the same day sends nothing.
            MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "startAndWaitForReport");
            assertEquals(1, reports.get());
            // Opted out (a new day): nothing either.
            MainWindowHarness.runInRoot(root, FolderAndToolsJobsTest.class, "optOutAndStart");
            assertEquals(1, reports.get());
        } finally {
            server.stop(0);
        }
    }

    public static void startAndWaitForReport() throws Exception {
        try (MainWindowHarness h = MainWindowHarness.open()) {
            // The report goes out on the common pool right after the window shows.
            ForkJoinPool.commonPool().awaitQuiescence(15, TimeUnit.SECONDS);
            // After a report the settings store today's epoch day, and that is what blocks a
            // second report on the same day.
            assertEquals(LocalDate.now().toEpochDay(), AppSettings.getInstance().getStatsLastDay());
        }
    }

    public static void optOutAndStart() throws Exception {
        // Clearing the last-report day acts as a new day, so only the opt-out can stop the report.
        AppSettings.getInstance().setStatsLastDay(0);
        AppSettings.getInstance().setStatsEnabled(false);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            ForkJoinPool.commonPool().awaitQuiescence(15, TimeUnit.SECONDS);
            // With statistics off no report is made, so the day stays 0.
            assertEquals(0, AppSettings.getInstance().getStatsLastDay());
        }
    }

    // ── helpers ──

    /** root/photos/trip with the given JPEGs (dated 2021-05-03); returns the trip folder. */
    private static Path library(String... names) throws Exception {
        // Files go under root/photos/trip, the path that colourAfterRestart and timeCapsule
        // rebuild.
        Path trip = Files.createDirectories(MainWindowHarness.root().resolve("photos").resolve("trip"));
        for (String n : names) writeJpeg(trip.resolve(n), LocalDate.of(2021, 5, 3));
        return trip;
    }

    /**
     * Returns an opened harness after the scan of lib; callers close it with try-with-resources.
     */
    private static MainWindowHarness scanned(Path lib) throws Exception {
        MainWindowHarness h = MainWindowHarness.open();
        h.chooseLibrary(lib);
        h.awaitScan();
        return h;
    }

    /** Clicks the folder's side-panel row (the gallery then shows it) and focuses the gallery. */
    private static void showFolder(MainWindowHarness h, Path folder) throws Exception {
        VBox panel = h.field("folderPanel");
        MainWindowHarness.runFx(() -> {
            Node row = MainWindowHarness.findByMeta(panel, folder);
            // Press then release at the row's centre in scene coordinates acts as one primary
            // click.
            var b = row.localToScene(row.getLayoutBounds());
            for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                Event.fireEvent(row, new MouseEvent(type, b.getCenterX(), b.getCenterY(), b.getCenterX(), b.getCenterY(),
                        MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            }
        });
        // The gallery gets focus so key-driven handlers such as delete act on it.
        MainWindowHarness.runFx(() -> h.<ListView<?>>field("galleryList").requestFocus());
    }

    private static void writeJpeg(Path file, LocalDate date) throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", file.toFile());
        // Noon in the system zone keeps the timestamp on the given local date.
        Files.setLastModifiedTime(file, FileTime.from(date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
    }

    private static void writeConfig(Path root, String name, String text) throws Exception {
        Files.createDirectories(root.resolve("config"));
        // Settings files are read from root/config, so they must exist before runInRoot starts the
        // app.
        Files.writeString(root.resolve("config").resolve(name), text, StandardCharsets.UTF_8);
    }

    /** Compiles stubs/update-server/UpdateServerStub.java and serves folder on a free loopback port. */
    private static HttpServer startUpdateStandIn(Path out, Path folder) throws Exception {
        // Resolved against the working directory, which must be the project folder.
        Path src = Path.of("stubs", "update-server", "UpdateServerStub.java").toAbsolutePath();
        // A return value of 0 means the compile succeeded.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), src.toString());
        assertEquals(0, rc, "stand-in compiles");
        // The platform loader as parent means the class is loaded from out and not looked up on
        // the test classpath.
        ClassLoader loader = new URLClassLoader(new URL[] {out.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
        // Calls the compiled class's static start(int, Path) and returns the running server.
        return (HttpServer) loader.loadClass("UpdateServerStub").getMethod("start", int.class, Path.class)
                .invoke(null, 0, folder);
    }

    private static PhotoItem item(MainWindowHarness h, String name) throws Exception {
        // Linear search of the master list by file name; returns the first match, or null when
        // nothing matches.
        for (PhotoItem p : h.<List<PhotoItem>>field("master")) if (p.name().equals(name)) return p;
        return null;
    }

    private static String folderColour(MainWindowHarness h, Path folder) throws Exception {
        Object meta = h.<Map<Path, ?>>field("folderMetas").get(folder);
        // Null when the folder has no metadata entry; otherwise the record's color component.
        return meta == null ? null : (String) record(meta, "color");
    }

    private static Object record(Object rec, String component) throws Exception {
        var m = rec.getClass().getDeclaredMethod(component);
        // The record types are not public, so their accessors must be made accessible before the
        // call.
        m.setAccessible(true);
        return m.invoke(rec);
    }

    private static void invokeQuietly(MainWindowHarness h, String handler) {
        try {
            h.invoke(handler);
        } catch (Exception e) {
            // Wraps checked exceptions so the call fits a Runnable posted with Platform.runLater.
            throw new RuntimeException(e);
        }
    }

    /** The DialogPane of the showing dialog with this title, or null. */
    private static DialogPane dialog(String title) {
        for (Window w : Window.getWindows()) {
            // Only showing Stages whose scene root is a DialogPane count, so the main window and
            // other windows with the same title are skipped.
            if (w.isShowing() && w instanceof Stage s && title.equals(s.getTitle())
                    && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane p) return p;
        }
        return null;
    }

    /** Waits for the dialog with this title, then presses its button of the given type. */
    private static void pressInDialog(String title, ButtonType type) throws Exception {
        MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> dialog(title) != null));
        // The lookup is repeated on the FX thread because the dialog was found in an earlier FX
        // call.
        MainWindowHarness.runFx(() -> ((ButtonBase) dialog(title).lookupButton(type)).fire());
    }

    private static MenuItem menuItem(List<MenuItem> items, String text) {
        for (MenuItem mi : items) if (text.equals(mi.getText())) return mi;
        // A missing item fails the test with the text that was looked for.
        throw new AssertionError("no menu item " + text);
    }

    /** n and every node below it, each once (a ScrollPane's content counted through its skin or not). */
    private static List<Node> all(Node n) {
        // The ordered set drops nodes reached twice, once as a ScrollPane's content and again
        // through its skin's children, and keeps the tree order.
        Set<Node> out = new java.util.LinkedHashSet<>();
        out.add(n);
        if (n instanceof javafx.scene.control.ScrollPane sp && sp.getContent() != null) out.addAll(all(sp.getContent()));
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) out.addAll(all(c));
        return new ArrayList<>(out);
    }

    private static List<String> texts(Node n) {
        List<String> out = new ArrayList<>();
        // Only Label nodes count; text in other controls is not collected.
        for (Node c : all(n)) if (c instanceof Label l) out.add(l.getText());
        return out;
    }
}

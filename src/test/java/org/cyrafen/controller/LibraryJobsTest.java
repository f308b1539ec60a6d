/*
 * Exercises library jobs through the real main window. Each test runs one public static scenario
 * in a fresh temp root through MainWindowHarness.runInRoot. Each scenario writes media to disk,
 * chooses it as the library, waits for the scan, and then acts as a user would: menu items found
 * by translated text, synthetic mouse, scroll and context-menu events, and dialogs answered as
 * they open. Results are checked in the controller's private fields read through the harness, in
 * the database through MainController.databaseService() after a flush, and in AppSettings.
 */
package org.cyrafen.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.TestMedia;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Library jobs run from the main window's own menus, toolbar, side panel and context menus.
 * Needs a display (xvfb-run in CI).
 */
class LibraryJobsTest {

    @Test
    void manageFoldersRescanRebuildAndStopScan(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, LibraryJobsTest.class, "foldersAndScans");
    }

    @Test
    void gallerySortsViewsZoomsAndSearches(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, LibraryJobsTest.class, "galleryModes");
    }

    @Test
    void tilesShowThumbnailsForEachKindAndCachesClear(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, LibraryJobsTest.class, "thumbnails");
    }

    @Test
    void modifierClicksExtendTheSelection(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, LibraryJobsTest.class, "selection");
    }

    @Test
    void heartAndMenuFavouriteReachTheDatabaseAndPanels(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, LibraryJobsTest.class, "favourites");
    }

    @Test
    void tagsAreCreatedAssignedRenamedDeletedAndFilter(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, LibraryJobsTest.class, "tags");
    }

    @Test
    void albumsAreCreatedFilledRenamedAndDeleted(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, LibraryJobsTest.class, "albums");
    }

    @Test
    void virtualGroupHoldsItsFolder(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, LibraryJobsTest.class, "virtualGroups");
    }


    public static void foldersAndScans() throws Exception {
        // other is a second library root outside lib. Removing it in Manage folders therefore
        // leaves exactly lib, with home and trip as its two subfolders.
        Path lib = MainWindowHarness.root().resolve("photos");
        Path home = Files.createDirectories(lib.resolve("home"));
        Path trip = Files.createDirectories(lib.resolve("trip"));
        Path other = Files.createDirectories(MainWindowHarness.root().resolve("other"));
        jpeg(home.resolve("a.jpg"), 2023);
        jpeg(trip.resolve("b.jpg"), 2022);
        for (int i = 0; i < 300; i++) jpeg(other.resolve("c" + i + ".jpg"), 2021);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib, other);
            h.awaitScan();
            // 302 is 1 file in home, 1 in trip and 300 in other. libraryNames reads master, so
            // this counts every item, not only those the gallery shows.
            assertEquals(302, libraryNames(h).size());

            // The stop button ends a running File ▸ Rescan. It is pressed as soon as the scan
            // shows it, while the scan still runs, and the outcome is read at once.
            Button stop = h.field("stopScanBtn");
            CompletableFuture<Boolean> stopped = new CompletableFuture<>();
            // Runs on the FX thread the moment the stop button turns visible. It removes itself
            // first, so later visibility changes do not press stop again. It then checks the
            // outcome in the same handler, before any later event can change it. The future
            // carries the verdict to the test thread, and an exception fails the future instead of
            // being lost on the FX thread.
            ChangeListener<Boolean> press = new ChangeListener<>() {
                @Override public void changed(ObservableValue<? extends Boolean> o, Boolean was, Boolean now) {
                    if (!now) return;
                    stop.visibleProperty().removeListener(this);
                    stop.fire();
                    try {
                        // All three must hold at once: the stop button is hidden, the scanning
                        // flag is cleared, and the status shows scanStopped with master's size at
                        // that moment, whatever count the scan had reached.
                        stopped.complete(!stop.isVisible() && !h.<AtomicBoolean>field("scanning").get()
                                && status(h).equals(I18n.formatMessage("main.status.scanStopped",
                                        h.<List<?>>field("master").size())));
                    } catch (Exception e) {
                        stopped.completeExceptionally(e);
                    }
                }
            };
            MainWindowHarness.runFx(() -> {
                // The listener is attached in the same FX task that starts the rescan, so the
                // button's first appearance cannot be missed.
                stop.visibleProperty().addListener(press);
                menuItem(h, "fxml.main.menu.rescan").fire();
            });
            assertTrue(stopped.get(60, TimeUnit.SECONDS));

            // File ▸ Manage folders: removing a folder drops its items and rescans the rest.
            answerDialog(h, () -> menuItem(h, "fxml.main.menu.folderManager").fire(), pane -> {
                // The folder manager lists Paths, and other is selected by equality with the Path
                // given to chooseLibrary.
                ListView<Path> list = (ListView<Path>) pane.lookup(".list-view");
                list.getSelectionModel().select(other);
                buttonWithText(pane, I18n.translate("folderManager.remove")).fire();
                okButton(pane).fire();
            });
            h.awaitScan();
            assertEquals(List.of(lib), AppSettings.getInstance().getEnabledWatchPaths());
            // libraryNames sorts by name, so the expected list is in name order, not scan order.
            assertEquals(List.of("a.jpg", "b.jpg"), libraryNames(h));

            // File ▸ Rescan picks up a file added on disk.
            jpeg(home.resolve("d.jpg"), 2023);
            MainWindowHarness.runFx(() -> menuItem(h, "fxml.main.menu.rescan").fire());
            h.awaitScan();
            assertEquals(List.of("a.jpg", "b.jpg", "d.jpg"), libraryNames(h));
            // 3 counts a.jpg, b.jpg and the newly added d.jpg.
            assertEquals(I18n.formatMessage("main.status.reloadDone", 3), status(h));

            // Folder row ▸ Rebuild index scans that one folder again.
            MainWindowHarness.runFx(() -> fire(contextMenu(panelRow(h, trip)), "main.menu.rebuildIndex"));
            // The count is 1 because trip holds one file, b.jpg. The status is polled because the
            // rebuild finishes asynchronously.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(
                    () -> I18n.formatMessage("main.status.rebuildDone", 1).equals(status(h))));
            // The rebuild must neither lose items nor add duplicates.
            assertEquals(List.of("a.jpg", "b.jpg", "d.jpg"), libraryNames(h));
        }
    }


    public static void galleryModes() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        // The name prefixes put the three files in a different order by name than by pixel size.
        // The size assertions rely on larger pictures giving larger files.
        jpeg(lib.resolve("a_small.jpg"), 2021, 40, 30);
        jpeg(lib.resolve("b_big.jpg"), 2021, 900, 700);
        jpeg(lib.resolve("c_mid.jpg"), 2021, 400, 300);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib);
            h.awaitScan();
            openRow(h, lib);
            ComboBox<String> sort = h.field("sortCombo");
            ComboBox<String> view = h.field("viewModeCombo");

            // A click on the sidebar mode button that is already on keeps folder mode.
            ToggleButton folders = h.field("folderModeBtn");
            // Firing a ToggleButton normally deselects it when it is on. Seeing it still selected,
            // with the folder view visible, shows the window keeps folder mode.
            MainWindowHarness.runFx(folders::fire);
            assertTrue(MainWindowHarness.callFx(folders::isSelected));
            assertTrue(MainWindowHarness.callFx(() -> h.<Node>field("folderScroll").isVisible()));

            // Sort by size: largest first; by name: natural order.
            MainWindowHarness.runFx(() -> sort.setValue("size"));
            assertEquals(List.of("b_big.jpg", "c_mid.jpg", "a_small.jpg"), galleryOrder(h));
            MainWindowHarness.runFx(() -> sort.setValue("name"));
            assertEquals(List.of("a_small.jpg", "b_big.jpg", "c_mid.jpg"), galleryOrder(h));

            // Detail list: the table holds the items; sorting its size column carries over to the
            // timeline view, whose sort box now reads "size".
            TableView<PhotoItem> table = h.field("detailTable");
            MainWindowHarness.runFx(() -> view.setValue("detail_list"));
            assertTrue(MainWindowHarness.callFx(table::isVisible));
            assertEquals(3, MainWindowHarness.callFx(() -> table.getItems().size()));
            // Sorting the detail table's size column descending is done on the FX thread. The
            // timeline then shows the sort box at "size" and the order b, c, a, which shows that
            // the table's sort carries over.
            MainWindowHarness.runFx(() -> {
                TableColumn<PhotoItem, ?> size = table.getColumns().stream()
                        .filter(c -> "size".equals(c.getId())).findFirst().orElseThrow();
                size.setSortType(TableColumn.SortType.DESCENDING);
                table.getSortOrder().setAll(List.of(size));
            });
            MainWindowHarness.runFx(() -> view.setValue("timeline"));
            assertEquals("size", MainWindowHarness.callFx(sort::getValue));
            assertEquals(List.of("b_big.jpg", "c_mid.jpg", "a_small.jpg"), galleryOrder(h));

            // Ctrl+wheel zooms (the slider moves and, after the pause, the setting is saved).
            Slider zoom = h.field("zoomSlider");
            ListView<GroupRow> gallery = h.field("galleryList");
            double before = MainWindowHarness.callFx(zoom::getValue);
            // Negative deltaY with Ctrl down zooms out, so the slider value must drop. The setting
            // is saved only after a pause, so it is polled, and compared exactly against the value
            // the slider reached.
            MainWindowHarness.runFx(() -> Event.fireEvent(gallery, ctrlScroll(gallery, -40)));
            double after = MainWindowHarness.callFx(zoom::getValue);
            assertTrue(after < before);
            MainWindowHarness.waitUntil(() -> AppSettings.getInstance().getZoomLevel() == after);

            // Search by name narrows the gallery; the clear mark restores it.
            TextField search = h.field("searchField");
            // Upper-case "MID" matches c_mid.jpg, so the name search ignores case.
            MainWindowHarness.runFx(() -> search.setText("MID"));
            assertEquals(List.of("c_mid.jpg"), galleryOrder(h));
            Label clear = h.field("searchClearBtn");
            // The clear mark is a Label, so it is clicked with synthetic mouse events rather than
            // fired.
            MainWindowHarness.runFx(() -> click(clear));
            assertEquals(3, galleryOrder(h).size());
        }
    }


    public static void thumbnails() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        // Eight files, one per format: JPEG, PNG, GIF, BMP, MP4 video, WebP, HEIC and DNG.
        TestMedia.jpeg(lib, "a.jpg", 640, 480);
        TestMedia.png(lib, "b.png", 300, 200);
        ImageIO.write(TestMedia.picture(120, 90), "gif", lib.resolve("c.gif").toFile());
        ImageIO.write(TestMedia.picture(120, 90), "bmp", lib.resolve("d.bmp").toFile());
        TestMedia.video(lib, "e.mp4", 320, 240, 0);
        TestMedia.webp(lib, "f.webp", 320, 240);
        TestMedia.heic(lib, "g.heic", 320, 240);
        TestMedia.dng(lib, "h.dng", 64, 48, 1);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib);
            h.awaitScan();
            openRow(h, lib);
            List<String> names = galleryNames(h);
            try (var files = Files.list(lib)) {
                // The gallery's sorted names must equal the sorted directory listing, so every
                // file on disk shows as an item.
                assertEquals(files.map(f -> f.getFileName().toString()).sorted().toList(), names);
            }
            // Every tile gets its picture (heif-enc or the webp encoder may be missing here).
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> tilesWithPicture(h).containsAll(names)));

            // Settings ▸ clear caches: the callback reports success and the tiles load again.
            String[] result = {"pending"};
            // doClearCaches is private and reached by reflection. Its callback gets null on
            // success, otherwise a failure value. The array starts at "pending" so the wait can
            // tell "not called yet" apart from a null success.
            MainWindowHarness.runFx(() -> {
                var m = MainController.class.getDeclaredMethod("doClearCaches", Consumer.class);
                m.setAccessible(true);
                m.invoke(h.controller(), (Consumer<String>) fail -> result[0] = fail);
            });
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> !"pending".equals(result[0])));
            assertNull(result[0]);
            assertEquals(I18n.translate("settings.cache.cleared"), MainWindowHarness.callFx(() -> status(h)));
            // After the caches are cleared, the wait shows that every tile loads its picture
            // again.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> tilesWithPicture(h).containsAll(names)));
        }
    }


    public static void selection() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        for (String n : List.of("a", "b", "c", "d")) jpeg(lib.resolve(n + ".jpg"), 2020);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib);
            h.awaitScan();
            openRow(h, lib);
            Set<PhotoItem> sel = h.field("selection");
            // The plain click on a.jpg sets the anchor for the Shift-click that follows.
            MainWindowHarness.runFx(() -> click(tile(h, "a.jpg")));
            // Shift-click selects the range from the anchor, Ctrl-click toggles one tile.
            MainWindowHarness.runFx(() -> click(tile(h, "c.jpg"), false, true));
            // In name order the gallery reads a, b, c, d, so the range from a to c takes in b as
            // well.
            assertEquals(Set.of("a.jpg", "b.jpg", "c.jpg"), names(sel));
            MainWindowHarness.runFx(() -> click(tile(h, "b.jpg"), true, false));
            assertEquals(Set.of("a.jpg", "c.jpg"), names(sel));
            MainWindowHarness.runFx(() -> menuItem(h, "fxml.main.menu.selectAll").fire());
            // Select all takes all four items. sel is the controller's live set, so each read sees
            // the state left by the FX task just run.
            assertEquals(4, sel.size());
            MainWindowHarness.runFx(() -> menuItem(h, "fxml.main.menu.deselect").fire());
            assertTrue(sel.isEmpty());
        }
    }


    public static void favourites() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        Path a = jpeg(lib.resolve("a.jpg"), 2020);
        jpeg(lib.resolve("b.jpg"), 2020);
        // The third file is a full-HD PNG with a screenshot-style name. Only it is expected in the
        // Screenshots row.
        ImageIO.write(TestMedia.picture(1920, 1080), "png", lib.resolve("Screenshot_2024-01-01.png").toFile());
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib);
            h.awaitScan();
            openRow(h, lib);

            // The heart on a tile favourites it: the heart turns on, the database keeps it and
            // the Favourites row lists it.
            MainWindowHarness.runFx(() -> click(tile(h, "a.jpg").lookup(".fav-heart")));
            // The tile is looked up again on every poll, because the gallery may replace tile
            // nodes after the change. The heart counts as on once it carries the "on" style class.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> tileOrNull(h, "a.jpg") != null
                    && tile(h, "a.jpg").lookup(".fav-heart").getStyleClass().contains("on")));
            // dbItems flushes first so queued writes are visible. Items are keyed by the file's
            // path string.
            assertTrue(dbItems().get(a.toString()).favorite());
            openRow(h, "__FAVORITES__");
            assertEquals(List.of("a.jpg"), galleryNames(h));

            // The tile menu's unfavourite takes it out again.
            MainWindowHarness.runFx(() -> fire(contextMenu(tile(h, "a.jpg")), "main.menu.unfavorite"));
            assertFalse(dbItems().get(a.toString()).favorite());
            // The unfavourite happens while the Favourites row is open, so the gallery must empty
            // without the row being reopened.
            assertEquals(List.of(), galleryNames(h));

            // The Screenshots row shows the detected screenshot.
            openRow(h, "__SCREENSHOTS__");
            // Neither a.jpg nor b.jpg shows here; only the PNG counts as a screenshot.
            assertEquals(List.of("Screenshot_2024-01-01.png"), galleryNames(h));
        }
    }


    public static void tags() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        Path a = jpeg(lib.resolve("a.jpg"), 2020);
        jpeg(lib.resolve("b.jpg"), 2020);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib);
            h.awaitScan();
            openRow(h, lib);

            // Tags header ▸ New tag.
            answerDialog(h, () -> fire(contextMenu(sectionHeader(h, "main.section.tags")), "main.menu.newTag"),
                    pane -> typeAndOk(pane, "beach"));
            // Tag rows carry "TAG:" plus the tag name as their meta.
            assertNotNull(MainWindowHarness.callFx(() -> panelRow(h, "TAG:beach")));

            // Toolbar tag button on a selected tile: the chip assigns the tag.
            MainWindowHarness.runFx(() -> click(tile(h, "a.jpg")));
            answerDialog(h, () -> ((Button) h.field("tagBtn")).fire(), pane -> {
                ((ToggleButton) pane.lookup(".tag-dialog-chip")).setSelected(true);
                okButton(pane).fire();
            });
            // The 1 is the number of selected items that got the tag.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(
                    () -> I18n.formatMessage("main.status.tagUpdated", 1).equals(status(h))));
            // The search box matches tags as well as names.
            TextField search = h.field("searchField");
            MainWindowHarness.runFx(() -> search.setText("bea"));
            // "bea" matches neither file name, so a hit on a.jpg shows that the search also reads
            // tags.
            assertEquals(List.of("a.jpg"), galleryNames(h));
            MainWindowHarness.runFx(search::clear);
            openRow(h, "TAG:beach");
            assertEquals(List.of("a.jpg"), galleryNames(h));
            // dbTags maps each path string to its list of tag names.
            assertEquals(List.of("beach"), dbTags().get(a.toString()));

            // Tag row ▸ Rename, then ▸ Delete.
            answerDialog(h, () -> fire(contextMenu(panelRow(h, "TAG:beach")), "main.menu.renameTag"),
                    pane -> typeAndOk(pane, "sea"));
            assertEquals(List.of("a.jpg"), galleryNames(h));
            assertEquals(List.of("sea"), dbTags().get(a.toString()));
            answerDialog(h, () -> fire(contextMenu(panelRow(h, "TAG:sea")), "main.menu.deleteTag"),
                    pane -> okButton(pane).fire());
            assertNull(MainWindowHarness.callFx(() -> panelRow(h, "TAG:sea")));
            // After the delete, a.jpg has no entry at all rather than an empty list.
            assertNull(dbTags().get(a.toString()));
        }
    }


    public static void albums() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        Path a = jpeg(lib.resolve("a.jpg"), 2020);
        jpeg(lib.resolve("b.jpg"), 2020);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib);
            h.awaitScan();
            openRow(h, lib);

            answerDialog(h, () -> fire(contextMenu(sectionHeader(h, "main.section.albums")), "main.menu.newAlbum"),
                    pane -> typeAndOk(pane, "Best"));
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> h.<Map<Integer, String>>field("albumMap").containsValue("Best")));
            // albumMap holds only the new album at this point, so its first key is Best's id.
            int id = MainWindowHarness.callFx(() -> h.<Map<Integer, String>>field("albumMap").keySet().iterator().next());

            // Tile menu ▸ Add to album ▸ Best, then the album row filters to it.
            MainWindowHarness.runFx(() -> fire(contextMenu(tile(h, "a.jpg")), "Best"));
            // Album rows carry their Integer id as meta, and the id is compared with equals on the
            // boxed value.
            openRow(h, id);
            assertEquals(List.of("a.jpg"), galleryNames(h));
            assertEquals(Set.of(a.toString()), MainController.databaseService().getAlbumPaths(id));

            // Tile menu ▸ Remove from album empties the filter.
            MainWindowHarness.runFx(() -> fire(contextMenu(tile(h, "a.jpg")),
                    I18n.formatMessage("main.menu.removeFromAlbum", "Best")));
            assertEquals(List.of(), galleryNames(h));
            assertTrue(MainController.databaseService().getAlbumPaths(id).isEmpty());

            // Album row ▸ Rename and ▸ Delete.
            answerDialog(h, () -> fire(contextMenu(panelRow(h, id)), "main.menu.renameAlbum"),
                    pane -> typeAndOk(pane, "Top"));
            // getAlbumNames maps album id to name, so the rename shows under the same id.
            assertEquals("Top", MainController.databaseService().getAlbumNames().get(id));
            answerDialog(h, () -> fire(contextMenu(panelRow(h, id)), "main.menu.deleteAlbum"),
                    pane -> okButton(pane).fire());
            assertNull(MainWindowHarness.callFx(() -> panelRow(h, id)));
            assertTrue(MainController.databaseService().getAlbumNames().isEmpty());
        }
    }


    public static void virtualGroups() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        Path trip = Files.createDirectories(lib.resolve("trip"));
        Path home = Files.createDirectories(lib.resolve("home"));
        jpeg(trip.resolve("a.jpg"), 2021);
        jpeg(home.resolve("b.jpg"), 2022);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            h.chooseLibrary(lib);
            h.awaitScan();

            // Folders header ▸ New virtual group; folder row ▸ Add to virtual group ▸ Trips.
            answerDialog(h, () -> fire(contextMenu(sectionHeader(h, "main.section.folders")), "main.menu.createVirtualGroup"),
                    pane -> typeAndOk(pane, "Trips"));
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> h.<Map<Integer, String>>field("vgMap").containsValue("Trips")));
            // vgMap holds only the new group, so its first key is that group's id.
            int id = MainWindowHarness.callFx(() -> h.<Map<Integer, String>>field("vgMap").keySet().iterator().next());
            // "Trips" is the group's submenu item; find looks inside submenus, so the nested item
            // is reached.
            MainWindowHarness.runFx(() -> fire(contextMenu(panelRow(h, trip)), "Trips"));
            openRow(h, "VG:" + id);
            assertEquals(List.of("a.jpg"), galleryNames(h));
            // getVgFolders maps group id to the set of folder path strings it holds.
            assertEquals(Set.of(trip.toString()), MainController.databaseService().getVgFolders().get(id));

            // Group row ▸ Rename.
            answerDialog(h, () -> fire(contextMenu(panelRow(h, "VG:" + id)), "main.menu.renameVirtualGroup"),
                    pane -> typeAndOk(pane, "Away"));
            assertEquals("Away", MainController.databaseService().getVgNames().get(id));

            // Folder inside the group ▸ Remove from virtual group.
            MainWindowHarness.runFx(() -> fire(contextMenu(panelRow(h, trip)), "main.menu.removeFromVirtualGroup"));
            // Once its only folder is removed, the group has no entry in getVgFolders.
            assertNull(MainController.databaseService().getVgFolders().get(id));

            // Put it back, then group row ▸ Delete keeps the folder.
            MainWindowHarness.runFx(() -> fire(contextMenu(panelRow(h, trip)), "Away"));
            answerDialog(h, () -> fire(contextMenu(panelRow(h, "VG:" + id)), "main.menu.deleteVirtualGroup"),
                    pane -> okButton(pane).fire());
            assertTrue(MainController.databaseService().getVgNames().isEmpty());
            // Deleting the group keeps the trip folder's own row in the panel.
            assertNotNull(MainWindowHarness.callFx(() -> panelRow(h, trip)));
        }
    }

    // ── helpers ──

    private static Path jpeg(Path file, int year) throws Exception {
        return jpeg(file, year, 64, 48);
    }

    private static Path jpeg(Path file, int year, int w, int h) throws Exception {
        // Writes a black JPEG of the given size and sets its modified time to midday on a fixed
        // day of the given year, in the local zone, so each item's date follows year.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file.toFile());
        Files.setLastModifiedTime(file, FileTime.from(
                LocalDate.of(year, 6, 1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
        return file;
    }

    private static String status(MainWindowHarness h) throws Exception {
        return ((Label) h.field("statusLabel")).getText();
    }

    private static Map<String, PhotoItem> dbItems() {
        // The flush makes queued database writes visible before the read.
        MainController.databaseService().flush();
        return MainController.databaseService().loadAllPhotos();
    }

    private static Map<String, List<String>> dbTags() {
        MainController.databaseService().flush();
        return MainController.databaseService().loadTags();
    }

    private static List<GroupRow> rows(MainWindowHarness h) throws Exception {
        // The gallery's items are GroupRows, each holding several photos in one row.
        return h.<ListView<GroupRow>>field("galleryList").getItems();
    }

    /** The gallery's items in display order. */
    private static List<String> galleryOrder(MainWindowHarness h) throws Exception {
        // Runs on the FX thread and flattens row by row, then each row's photos in order, which
        // gives display order.
        return MainWindowHarness.callFx(() -> {
            List<String> out = new ArrayList<>();
            for (GroupRow row : rows(h)) for (PhotoItem p : row.photos()) out.add(p.name());
            return out;
        });
    }

    /** The gallery's items, sorted by name. */
    private static List<String> galleryNames(MainWindowHarness h) throws Exception {
        List<String> out = galleryOrder(h);
        // sort(null) uses the natural String order.
        out.sort(null);
        return out;
    }

    /** Every item of the library, sorted by name. */
    private static List<String> libraryNames(MainWindowHarness h) throws Exception {
        return MainWindowHarness.callFx(() -> {
            List<String> out = new ArrayList<>();
            for (PhotoItem p : h.<List<PhotoItem>>field("master")) out.add(p.name());
            out.sort(null);
            return out;
        });
    }

    private static Set<String> names(Set<PhotoItem> items) {
        Set<String> out = new HashSet<>();
        for (PhotoItem p : items) out.add(p.name());
        return out;
    }

    /**
     * Searches every menu of the window's menu bar, including submenus, by translated text. A miss
     * throws, so the test fails naming the key.
     */
    private static MenuItem menuItem(MainWindowHarness h, String key) throws Exception {
        MenuBar bar = (MenuBar) h.stage().getScene().getRoot().lookup(".menu-bar");
        for (Menu m : bar.getMenus()) {
            MenuItem hit = find(m.getItems(), I18n.translate(key));
            if (hit != null) return hit;
        }
        throw new AssertionError("no menu item " + key);
    }

    private static MenuItem find(List<MenuItem> items, String text) {
        for (MenuItem i : items) {
            if (text.equals(i.getText())) return i;
            if (i instanceof Menu sub) {
                MenuItem hit = find(sub.getItems(), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Right-clicks n and returns the context menu that opened. */
    private static ContextMenu contextMenu(Node n) {
        // Fires the request at a point 2 px inside the node's top-left corner, in screen
        // coordinates. A showing ContextMenu is expected right after the event returns; fire()
        // hides each menu before acting, so earlier menus are closed.
        var b = n.localToScreen(n.getBoundsInLocal());
        Event.fireEvent(n, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 2, 2,
                b.getMinX() + 2, b.getMinY() + 2, false, null));
        for (Window w : Window.getWindows()) {
            if (w instanceof ContextMenu cm && cm.isShowing()) return cm;
        }
        throw new AssertionError("no context menu for " + n);
    }

    /** Fires the item labelled by an i18n key (or the literal text) and closes the menu. */
    private static void fire(ContextMenu menu, String keyOrText) {
        // The key's translation is tried first, then the literal text, which serves for album and
        // group names.
        String text = I18n.translate(keyOrText);
        MenuItem item = find(menu.getItems(), text);
        if (item == null) item = find(menu.getItems(), keyOrText);
        assertNotNull(item, "menu item " + keyOrText);
        // The menu is hidden before the item fires, so a dialog the item opens is not left behind
        // an open context menu.
        menu.hide();
        item.fire();
    }

    /** Runs action on the FX thread and answers the dialog it opens once it shows. */
    private static void answerDialog(MainWindowHarness h, MainWindowHarness.ThrowingRunnable action,
                                     Consumer<DialogPane> answer) throws Exception {
        // The window snapshot taken before action runs means only a window opened by action is
        // answered. The poll is queued first; if action opens a dialog and waits on it, the poll
        // still runs inside that wait and answers the dialog from there.
        MainWindowHarness.runFx(() -> {
            Set<Window> before = new HashSet<>(Window.getWindows());
            int[] tries = {0};
            Runnable[] poll = new Runnable[1];
            poll[0] = () -> {
                for (Window w : Window.getWindows()) {
                    if (before.contains(w) || !w.isShowing() || w.getScene() == null) continue;
                    if (w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) {
                        answer.accept(pane);
                        return;
                    }
                }
                // Each miss queues the poll again, up to 100,000 tries, after which polling stops.
                if (++tries[0] < 100_000) Platform.runLater(poll[0]);
            };
            Platform.runLater(poll[0]);
            action.run();
        });
    }

    private static void typeAndOk(DialogPane pane, String text) {
        ((TextField) pane.lookup(".text-field")).setText(text);
        okButton(pane).fire();
    }

    private static Button okButton(DialogPane pane) {
        for (ButtonType t : pane.getButtonTypes()) {
            // The OK button is found by its OK_DONE button data rather than its label.
            if (t.getButtonData() == ButtonBar.ButtonData.OK_DONE) return (Button) pane.lookupButton(t);
        }
        throw new AssertionError("no OK button");
    }

    private static Button buttonWithText(Node n, String text) {
        if (n instanceof Button b && text.equals(b.getText())) return b;
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                Button hit = buttonWithText(c, text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The side-panel row whose meta is the given folder, album id or marker string. */
    private static Node panelRow(MainWindowHarness h, Object meta) throws Exception {
        // meta is matched with equals against each node's "meta" property: a folder Path, an
        // Integer id, or a marker string such as "__FAVORITES__", "TAG:" plus a name, or "VG:"
        // plus an id.
        return findByMeta(h.<VBox>field("folderPanel"), meta);
    }

    private static Node findByMeta(Node n, Object meta) {
        // Only a visible node matches, but the search still descends into invisible parents.
        if (n.isVisible() && meta.equals(n.getProperties().get("meta"))) return n;
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                Node hit = findByMeta(c, meta);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static Node sectionHeader(MainWindowHarness h, String titleKey) throws Exception {
        String title = I18n.translate(titleKey);
        // Only direct children of the panel with the section-header class count, matched by the
        // text of their section-title label.
        for (Node n : h.<VBox>field("folderPanel").getChildren()) {
            if (n.getStyleClass().contains("section-header") && n.lookup(".section-title") instanceof Label l
                    && title.equals(l.getText())) return n;
        }
        throw new AssertionError("no section " + titleKey);
    }

    /** Clicks a side-panel row and waits until the gallery's tiles for it are laid out. */
    private static void openRow(MainWindowHarness h, Object meta) throws Exception {
        MainWindowHarness.runFx(() -> click(panelRow(h, meta)));
        // Waits until every item in the gallery has a shown tile. With an empty gallery the wait
        // succeeds at once.
        MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> {
            for (String name : galleryOrder(h)) if (tileOrNull(h, name) == null) return false;
            return true;
        }));
    }

    /** The gallery tile of the named item. */
    private static Node tile(MainWindowHarness h, String name) throws Exception {
        Node t = tileOrNull(h, name);
        if (t == null) throw new AssertionError("no tile " + name);
        return t;
    }

    private static Node tileOrNull(MainWindowHarness h, String name) throws Exception {
        ListView<?> gallery = h.field("galleryList");
        for (Node t : gallery.lookupAll(".tile")) {
            // Tiles are matched through the PhotoItem stored in their "photo" property.
            if (shown(t) && t.getProperties().get("photo") instanceof PhotoItem p && p.name().equals(name)) return t;
        }
        return null;
    }

    /** False for tiles in the list's spare (hidden) cells. */
    private static boolean shown(Node n) {
        // Walks up to the root; any invisible ancestor hides the node.
        for (Node a = n; a != null; a = a.getParent()) if (!a.isVisible()) return false;
        return true;
    }

    private static Set<String> tilesWithPicture(MainWindowHarness h) throws Exception {
        ListView<?> gallery = h.field("galleryList");
        Set<String> out = new HashSet<>();
        for (Node t : gallery.lookupAll(".tile")) {
            if (!shown(t) || !(t.getProperties().get("photo") instanceof PhotoItem p)) continue;
            // Audio items count as pictured without any image.
            boolean pictured = p.audio();
            for (Node v : t.lookupAll(".image-view")) {
                // A tile counts once any visible ImageView inside it holds an image.
                if (v instanceof ImageView iv && iv.getImage() != null && iv.isVisible()) pictured = true;
            }
            if (pictured) out.add(p.name());
        }
        return out;
    }

    private static void click(Node n) {
        click(n, false, false);
    }

    /** Clicks the middle of n (away from the window's resize band). */
    private static void click(Node n, boolean ctrl, boolean shift) {
        // The scene-coordinate centre is used for both the event and the screen coordinates.
        // Press, release and click are sent in that order with primary button down and "still
        // since press" set, so the sequence reads as a click, not a drag.
        var s = n.localToScene(n.getBoundsInLocal());
        for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
            Event.fireEvent(n, new MouseEvent(type, s.getCenterX(), s.getCenterY(), s.getCenterX(), s.getCenterY(),
                    MouseButton.PRIMARY, 1, shift, ctrl, false, false, true, false, false, true, false, false,
                    new PickResult(n, s.getCenterX(), s.getCenterY())));
        }
    }

    private static ScrollEvent ctrlScroll(Node target, double deltaY) {
        // Control is the only modifier set, the position is fixed at (10,10), and deltaY is used
        // for both the delta and the total delta.
        return new ScrollEvent(ScrollEvent.SCROLL, 10, 10, 10, 10, false, true, false, false, false, false,
                0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
    }
}

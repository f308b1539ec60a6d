/*
 * Drives the preview window from the main window. Each @Test runs one or two public static methods
 * of this class by name through MainWindowHarness.runInRoot. In those methods, openOn scans a
 * library under the root and shows its folder, a synthetic double-click on a gallery tile opens
 * the preview, and preview() fetches that window's controller from the static openCtrl of
 * PreviewController. The controller's private fields are then read by name through get, labels are
 * read on the FX thread, and input arrives as hand-built key, mouse and scroll events fired at the
 * nodes. rotationIsKeptForTheNextStart runs two sessions on one root, so the second sees the
 * rotation the first one stored.
 */
package org.cyrafen.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.TestMedia;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Preview window jobs, opened from the main window by a double-click on a tile.
 * Needs a display (xvfb-run in CI).
 */
class PreviewJobsTest {

    @Test
    void prevAndNextStopAtTheEndsWithAHint(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, PreviewJobsTest.class, "navigation");
    }

    @Test
    void rotationIsKeptForTheNextStart(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, PreviewJobsTest.class, "rotate");
        // Both runs use the same root, so rotationShownAfterRestart finds the library and the
        // stored turn that rotate left behind, without choosing the library again.
        MainWindowHarness.runInRoot(root, PreviewJobsTest.class, "rotationShownAfterRestart");
    }

    @Test
    void deleteFromThePreviewTakesTheItemOutOfTheGallery(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, PreviewJobsTest.class, "delete");
    }

    @Test
    void audioPlaysToItsEndInThePreview(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, PreviewJobsTest.class, "audio");
    }

    @Test
    void videoPlaysToItsEndInThePreview(@TempDir Path root) throws Throwable {
        MainWindowHarness.runInRoot(root, PreviewJobsTest.class, "video");
    }


    public static void navigation() throws Exception {
        Path lib = library("a", "b", "c");
        try (MainWindowHarness h = openOn(lib)) {
            // The tile is located after a layout pass, and a single MOUSE_CLICKED with click count
            // 2 stands in for the double-click.
            MainWindowHarness.runFx(() -> doubleClick(tile(h, "a.jpg")));
            Object pv = preview();
            Label index = get(pv, "indexLabel");
            Label hint = get(pv, "hintLabel");
            // The index label reads position / count, counting from 1.
            assertEquals("1 / 3", text(index));

            // ← on the first item stays there and says so.
            MainWindowHarness.runFx(() -> key(pv, KeyCode.LEFT));
            assertEquals("1 / 3", text(index));
            assertEquals(I18n.translate("preview.tip.first"), text(hint));
            assertTrue(MainWindowHarness.callFx(hint::isVisible));

            // The next button, then the wheel, step forward.
            MainWindowHarness.runFx(() -> press(get(pv, "nextBtn")));
            // The index reaching 2 shows that the button acts on MOUSE_PRESSED alone, since press
            // fires no release or click.
            assertEquals("2 / 3", text(index));
            // A wheel event with negative deltaY, at (10, 10) on the media pane, steps forward one
            // item, from 2 to 3.
            MainWindowHarness.runFx(() -> Event.fireEvent(get(pv, "mediaPane"), wheel(-40)));
            assertEquals("3 / 3", text(index));
            assertEquals("c.jpg", text(get(pv, "nameLabel")));

            // → on the last item stays there too; ← goes back.
            MainWindowHarness.runFx(() -> key(pv, KeyCode.RIGHT));
            assertEquals("3 / 3", text(index));
            assertEquals(I18n.translate("preview.tip.last"), text(hint));
            MainWindowHarness.runFx(() -> press(get(pv, "prevBtn")));
            assertEquals("2 / 3", text(index));
        }
    }


    public static void rotate() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        // A 2000x1500 picture, so the full-size decode can be recognised by its 2000-pixel width.
        TestMedia.jpeg(lib, "a.jpg", 2000, 1500);
        try (MainWindowHarness h = openOn(lib)) {
            MainWindowHarness.runFx(() -> doubleClick(tile(h, "a.jpg")));
            Object pv = preview();
            Node pane = get(pv, "mediaPane");
            // The first picture reaches a layer asynchronously, and shownLayer stays null until
            // then.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> shownLayer(pv) != null));

            // Ctrl+wheel zooms past the window (the picture is decoded again at full size); a drag
            // then moves it both ways.
            for (int i = 0; i < 6; i++) MainWindowHarness.runFx(() -> Event.fireEvent(pane, ctrlWheel(pane, 40)));
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(
                    () -> shownLayer(pv).getImage().getWidth() == 2000));
            // Translation is read after the zoom, so the drag's shift is measured from that point.
            // The layer must move by exactly the pointer offset, within half a pixel.
            double[] before = MainWindowHarness.callFx(
                    () -> new double[]{shownLayer(pv).getTranslateX(), shownLayer(pv).getTranslateY()});
            MainWindowHarness.runFx(() -> drag(pane, -100, -50));
            assertEquals(before[0] - 100, MainWindowHarness.callFx(() -> shownLayer(pv).getTranslateX()), 0.5);
            assertEquals(before[1] - 50, MainWindowHarness.callFx(() -> shownLayer(pv).getTranslateY()), 0.5);

            MainWindowHarness.runFx(() -> PreviewJobsTest.<Button>get(pv, "rotateRightBtn").fire());
            // flush is called so the rotation write is in the database before loadAllPhotos reads
            // it.
            MainController.databaseService().flush();
            // The key is lib.resolve("a.jpg").toString(), the same form the scanned path is stored
            // under.
            assertEquals(90, MainController.databaseService().loadAllPhotos()
                    .get(lib.resolve("a.jpg").toString()).userRotation());
        }
    }

    public static void rotationShownAfterRestart() throws Exception {
        Path lib = MainWindowHarness.root().resolve("photos");
        try (MainWindowHarness h = MainWindowHarness.open()) {
            // There is no chooseLibrary here, because the library is the one the earlier session
            // picked. awaitScan lets the start-up scan finish before the folder row is clicked.
            h.awaitScan();
            MainWindowHarness.runFx(() -> click(panelRow(h, lib)));
            MainWindowHarness.runFx(() -> doubleClick(tile(h, "a.jpg")));
            Object pv = preview();
            // The shown layer carries the saved turn once the picture has loaded.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> shownLayer(pv) != null));
            // 90.0 is the layer node's rotation in degrees, matching the userRotation of 90 that
            // rotate stored.
            assertEquals(90.0, MainWindowHarness.callFx(() -> shownLayer(pv).getRotate()));
        }
    }


    public static void delete() throws Exception {
        Path lib = library("a", "b", "c");
        try (MainWindowHarness h = openOn(lib)) {
            MainWindowHarness.runFx(() -> doubleClick(tile(h, "b.jpg")));
            Object pv = preview();
            // Delete asks first (and, where the recycle bin is out of reach, again to delete for
            // good): every question is answered yes.
            Platform.runLater(() -> key(pv, KeyCode.DELETE));
            // Each poll answers whatever dialog is showing with its OK button, however many
            // questions come, and stops once the gallery lists only a.jpg and c.jpg.
            MainWindowHarness.waitUntil(() -> {
                DialogPane pane = MainWindowHarness.callFx(PreviewJobsTest::openDialog);
                if (pane != null) MainWindowHarness.runFx(() -> okButton(pane).fire());
                return MainWindowHarness.callFx(() -> galleryNames(h).equals(List.of("a.jpg", "c.jpg")));
            });
            // The file is gone from disk, and the preview stays open on the item that followed
            // b.jpg, now 2 of 2.
            assertFalse(Files.exists(lib.resolve("b.jpg")));
            assertEquals("2 / 2", text(get(pv, "indexLabel")));
            assertEquals("c.jpg", text(get(pv, "nameLabel")));
        }
    }


    public static void video() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        // A 2-second 160x120 test pattern with a 440 Hz tone, cut to the shorter stream and
        // written as MPEG-4 video with AAC audio.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-shortest",
                "-c:v", "mpeg4", "-c:a", "aac", lib.resolve("v.mp4").toString());
        try (MainWindowHarness h = openOn(lib)) {
            MainWindowHarness.runFx(() -> doubleClick(tile(h, "v.mp4")));
            Object pv = preview();
            // Playing: the duration shows, frames reach the view and the button offers pause.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(
                    () -> "fltrmz-pause-24".equals(playIcon(pv))));
            // 00:02 is the clip's length in mm:ss. An image width of 160 in the view shows that
            // decoded frames arrived at the source size.
            assertEquals("00:02", text(get(pv, "totalTimeLabel")));
            ImageView view = get(pv, "videoView");
            assertEquals(160.0, MainWindowHarness.callFx(() -> view.getImage().getWidth()));
            // With nothing after it, the end of the clip leaves the button on play.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(
                    () -> "fltrmz-play-24".equals(playIcon(pv))));
            // videoFinished is a private Boolean field of the controller, read on the FX thread.
            assertTrue(MainWindowHarness.callFx(() -> PreviewJobsTest.<Boolean>get(pv, "videoFinished")));
        }
    }


    public static void audio() throws Exception {
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        // A 6-second 440 Hz tone encoded as FLAC.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=6", "-c:a", "flac",
                lib.resolve("a.flac").toString());
        try (MainWindowHarness h = openOn(lib)) {
            MainWindowHarness.runFx(() -> doubleClick(tile(h, "a.flac")));
            Object pv = preview();
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(
                    () -> "fltrmz-pause-24".equals(playIcon(pv))));
            // Timing starts only once playback has been seen, so the first moments may already
            // have passed. The 5600 ms floor leaves 400 ms of the 6000 ms clip for that.
            long started = System.currentTimeMillis();
            assertEquals("00:06", text(get(pv, "totalTimeLabel")));
            // The current-time label reaching 00:02 shows that the position advances during
            // playback.
            MainWindowHarness.waitUntil(() -> "00:02".equals(text(get(pv, "currentTimeLabel"))));
            // The whole clip is decoded ahead at once; it still plays to its last second.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(
                    () -> "fltrmz-play-24".equals(playIcon(pv))));
            long played = System.currentTimeMillis() - started;
            // Checks that playback lasted nearly as long as the clip rather than stopping early.
            assertTrue(played >= 5_600, "played " + played + " ms of a 6 s clip");
        }
    }

    // ── helpers ──

    private static Path library(String... names) throws Exception {
        // Each name becomes a black 64x48 JPEG with no date set, so only the names tell the items
        // apart.
        Path lib = Files.createDirectories(MainWindowHarness.root().resolve("photos"));
        for (String n : names) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
                    lib.resolve(n + ".jpg").toFile());
        }
        return lib;
    }

    /** Opens the main window on a scanned library with its folder shown in the gallery. */
    private static MainWindowHarness openOn(Path lib) throws Exception {
        MainWindowHarness h = MainWindowHarness.open();
        h.chooseLibrary(lib);
        h.awaitScan();
        // The folder row is clicked so the gallery shows this library's items, which tile and
        // galleryNames rely on.
        MainWindowHarness.runFx(() -> click(panelRow(h, lib)));
        return h;
    }

    /** The controller of the open preview window. */
    private static Object preview() throws Exception {
        // openCtrl is static, so f.get(null) reads it without an instance; null means no preview
        // window is open.
        Field f = PreviewController.class.getDeclaredField("openCtrl");
        f.setAccessible(true);
        Object pv = f.get(null);
        assertNotNull(pv, "the preview window is open");
        return pv;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object pv, String name) throws ReflectiveOperationException {
        // Fields are looked up on PreviewController itself, so only fields declared there, not
        // inherited ones, can be reached. Because the cast is unchecked, a wrong T fails with
        // ClassCastException where the caller uses the value.
        Field f = PreviewController.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(pv);
    }

    private static String text(Label l) throws Exception {
        // Label text is read on the FX thread through callFx.
        return MainWindowHarness.callFx(l::getText);
    }

    private static String playIcon(Object pv) throws ReflectiveOperationException {
        // The icon node is an Ikonli FontIcon, and its literal names the glyph that the media
        // tests compare.
        return ((org.kordamp.ikonli.javafx.FontIcon) get(pv, "playIcon")).getIconLiteral();
    }

    /** The image layer in front, or null while it has no picture. */
    private static ImageView shownLayer(Object pv) throws ReflectiveOperationException {
        // The controller keeps two image layers, and frontIsA says which one is in front. A front
        // layer that has no image yet yields null.
        ImageView v = get(pv, (Boolean) get(pv, "frontIsA") ? "layerA" : "layerB");
        return v.getImage() == null ? null : v;
    }

    /** A key pressed in the preview window (its scene's key filter handles it). */
    private static void key(Object pv, KeyCode code) {
        try {
            Stage stage = get(pv, "stage");
            // Fired at the root of the preview's own stage with no modifier keys, so the event's
            // dispatch passes through that scene's filters.
            Event.fireEvent(stage.getScene().getRoot(),
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked because key is also posted through Platform.runLater, whose
            // Runnable cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static ScrollEvent wheel(double deltaY) {
        // Fixed at (10, 10) in scene and screen coordinates, with no modifiers and neither direct
        // nor inertial. deltaY fills both the step and the total vertical delta, with no text
        // units.
        return new ScrollEvent(ScrollEvent.SCROLL, 10, 10, 10, 10, false, false, false, false, false, false,
                0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
    }

    /** Ctrl+wheel over the middle of n. */
    private static ScrollEvent ctrlWheel(Node n, double deltaY) {
        var c = n.localToScene(n.getBoundsInLocal());
        double x = c.getCenterX(), y = c.getCenterY();
        // The same as wheel, but at the node's centre and with the control key flagged.
        return new ScrollEvent(ScrollEvent.SCROLL, x, y, x, y, false, true, false, false, false, false,
                0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
    }

    /** A primary-button drag from the middle of n by (dx, dy). */
    private static void drag(Node n, double dx, double dy) {
        // Press, one drag step, then release; the drag event alone carries the full (dx, dy)
        // offset from the centre.
        var c = n.localToScene(n.getBoundsInLocal());
        double x = c.getCenterX(), y = c.getCenterY();
        Event.fireEvent(n, mouseAt(n, MouseEvent.MOUSE_PRESSED, x, y));
        Event.fireEvent(n, mouseAt(n, MouseEvent.MOUSE_DRAGGED, x + dx, y + dy));
        Event.fireEvent(n, mouseAt(n, MouseEvent.MOUSE_RELEASED, x + dx, y + dy));
    }

    private static MouseEvent mouseAt(Node n, javafx.event.EventType<MouseEvent> type, double x, double y) {
        // The primary button is flagged down for press and drag but not for release, and the pick
        // result names n as the target.
        return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false,
                type != MouseEvent.MOUSE_RELEASED, false, false, true, false, false, new PickResult(n, x, y));
    }

    private static void press(Node n) {
        // Only MOUSE_PRESSED is fired, with no release or click.
        mouse(n, MouseEvent.MOUSE_PRESSED, 1);
    }

    private static void click(Node n) {
        // Press, release and click in turn, each with click count 1 and all at n's centre.
        for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
            mouse(n, type, 1);
        }
    }

    private static void doubleClick(Node n) {
        // A lone MOUSE_CLICKED with click count 2, with no press or release.
        mouse(n, MouseEvent.MOUSE_CLICKED, 2);
    }

    /** A primary-button event in the middle of n, picked on n. */
    private static void mouse(Node n, javafx.event.EventType<MouseEvent> type, int clicks) {
        var s = n.localToScene(n.getBoundsInLocal());
        // The scene centre of n's local bounds serves as both the scene and the screen position,
        // with the primary button down and the event marked synthesized.
        Event.fireEvent(n, new MouseEvent(type, s.getCenterX(), s.getCenterY(), s.getCenterX(), s.getCenterY(),
                MouseButton.PRIMARY, clicks, false, false, false, false, true, false, false, true, false, false,
                new PickResult(n, s.getCenterX(), s.getCenterY())));
    }

    private static Node panelRow(MainWindowHarness h, Object meta) throws Exception {
        // Searches the side panel for the row whose meta property equals meta, such as the library
        // Path.
        return findByMeta(h.<VBox>field("folderPanel"), meta);
    }

    private static Node findByMeta(Node n, Object meta) {
        // Searches depth first. A node matches only while visible, but the children of a hidden
        // node are still searched, and the first match in child order wins.
        if (n.isVisible() && meta.equals(n.getProperties().get("meta"))) return n;
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                Node hit = findByMeta(c, meta);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The gallery tile of the named item (the list is laid out first so its cells exist). */
    private static Node tile(MainWindowHarness h, String name) throws Exception {
        javafx.scene.control.ListView<?> gallery = h.field("galleryList");
        // Must run on the FX thread, as every caller here does; layout() creates the shown cells.
        // Tiles are matched by the PhotoItem stored in their photo property.
        gallery.layout();
        for (Node t : gallery.lookupAll(".tile")) {
            if (t.getProperties().get("photo") instanceof PhotoItem p && p.name().equals(name)) return t;
        }
        throw new AssertionError("no tile " + name);
    }

    private static List<String> galleryNames(MainWindowHarness h) throws Exception {
        List<String> out = new ArrayList<>();
        // Collects the names from every group row into one list and sorts them in natural String
        // order, so the checks do not depend on gallery order.
        for (GroupRow row : h.<javafx.scene.control.ListView<GroupRow>>field("galleryList").getItems()) {
            for (PhotoItem p : row.photos()) out.add(p.name());
        }
        out.sort(null);
        return out;
    }

    /** The dialog now showing, if any. */
    private static DialogPane openDialog() {
        // Returns the first showing window, in Window.getWindows order, whose scene holds a
        // .dialog-pane node, or null when no dialog is up.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null
                    && w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) return pane;
        }
        return null;
    }

    private static Button okButton(DialogPane pane) {
        // Picks the button whose type carries OK_DONE data; lookupButton returns the node the pane
        // created for that type.
        for (ButtonType t : pane.getButtonTypes()) {
            if (t.getButtonData() == ButtonBar.ButtonData.OK_DONE) return (Button) pane.lookupButton(t);
        }
        throw new AssertionError("no OK button");
    }
}

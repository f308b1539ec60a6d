/*
 * Opens RenameDialog on the JavaFX thread for two files in a temp folder, then drives it from the
 * test thread. Every control access goes through onFx, which runs the work on the FX thread and
 * waits for it. Controls are found by style class and by their translated text. The test sets
 * rename modes and templates, reads the statuses and new names from the table rows and the state
 * of OK, and finally presses OK to compare the result map.
 */
package org.cyrafen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch rename dialog: a template gives numbered names, a name with a forbidden character is
 * refused. Needs a display (CI runs under xvfb-run).
 */
class RenameDialogTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which is the only case caught here.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // another test started the toolkit
        }
        // Keeps the toolkit alive after its last window closes, so later tests can still open
        // windows.
        Platform.setImplicitExit(false);
    }

    @Test
    void templateGivesNumberedNamesAndInvalidNamesAreRefused() throws Exception {
        List<PhotoItem> items = List.of(item("IMG_7.jpg"), item("IMG_8.jpg"));
        CompletableFuture<RenameDialog.RenameResult> result = new CompletableFuture<>();
        // The dialog is created and shown on the FX thread, and the future gets whatever
        // showAndGetResult returns; the test thread waits up to 10 s for it only after pressing
        // OK.
        Platform.runLater(() -> result.complete(new RenameDialog(null, items).showAndGetResult()));
        Parent root = waitForDialog();

        // The template field is the text field whose initial text is "{name}"; orElseThrow fails
        // the test if none matches.
        TextField template = onFx(() -> (TextField) root.lookupAll(".text-field").stream()
                .filter(n -> "{name}".equals(((TextField) n).getText())).findFirst().orElseThrow());
        Button ok = onFx(() -> (Button) root.lookupAll(".button").stream()
                .filter(n -> I18n.translate("common.ok").equals(((Button) n).getText())).findFirst().orElseThrow());
        onFx(() -> {
            select(root, "rename.mode.template");
            // A colon is a forbidden character, so both rows become INVALID and OK is disabled.
            template.setText("trip:{n}");
            return null;
        });
        assertEquals(List.of(RenameDialog.RenameStatus.INVALID, RenameDialog.RenameStatus.INVALID),
                onFx(() -> rows(root).stream().map(RenameDialog.RenameRow::status).toList()));
        assertTrue(onFx(ok::isDisabled));

        // When conflicts are skipped and the only change is a conflict, there is nothing to rename.
        onFx(() -> {
            select(root, "rename.conflict.skip");
            // The first file would become IMG_8.jpg, which already exists, so its row is a
            // CONFLICT; the second already has that name and stays UNCHANGED.
            template.setText("IMG_8");
            return null;
        });
        assertEquals(List.of(RenameDialog.RenameStatus.CONFLICT, RenameDialog.RenameStatus.UNCHANGED),
                onFx(() -> rows(root).stream().map(RenameDialog.RenameRow::status).toList()));
        assertTrue(onFx(ok::isDisabled));

        // {n} counts from 1 padded to two digits and the extension is kept, giving trip_01.jpg and
        // trip_02.jpg.
        onFx(() -> { template.setText("trip_{n}"); return null; });
        assertEquals(List.of("trip_01.jpg", "trip_02.jpg"),
                onFx(() -> rows(root).stream().map(RenameDialog.RenameRow::newName).toList()));
        onFx(() -> { ok.fire(); return null; });

        Map<Path, Path> renames = result.get(10, TimeUnit.SECONDS).getRenames();
        // Keys are the original paths; the new paths stay in the same folder.
        assertEquals(Map.of(items.get(0).path(), dir.resolve("trip_01.jpg"),
                items.get(1).path(), dir.resolve("trip_02.jpg")), renames);
    }

    /**
     * Fails with NoSuchElementException when no radio button carries the translated label.
     */
    private static void select(Parent root, String key) {
        ((RadioButton) root.lookupAll(".radio-button").stream()
                .filter(n -> I18n.translate(key).equals(((RadioButton) n).getText()))
                .findFirst().orElseThrow()).setSelected(true);
    }

    /**
     * The cast is unchecked because lookup returns a plain Node; the table is found by its style
     * class.
     */
    @SuppressWarnings("unchecked")
    private static List<RenameDialog.RenameRow> rows(Parent root) {
        return ((TableView<RenameDialog.RenameRow>) root.lookup(".rename-table")).getItems();
    }

    /**
     * Polls up to 100 times, 50 ms apart, so about 5 s, for a showing Stage whose title is the
     * translated rename title.
     */
    private static Parent waitForDialog() throws Exception {
        String title = I18n.translate("rename.title");
        for (int i = 0; i < 100; i++) {
            Parent root = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && s.isShowing() && title.equals(s.getTitle()))
                    .map(w -> w.getScene().getRoot()).findFirst().orElse(null));
            if (root != null) return root;
            Thread.sleep(50);
        }
        throw new AssertionError("rename dialog did not open");
    }

    /**
     * Scene nodes must be touched on the FX thread, so the work is queued there and this thread
     * waits up to 10 s. A Throwable from the work fails the future, and get then throws it wrapped
     * in an ExecutionException; the AtomicReference carries the value across threads.
     */
    private static <T> T onFx(Supplier<T> work) throws Exception {
        AtomicReference<T> value = new AtomicReference<>();
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                value.set(work.get());
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(10, TimeUnit.SECONDS);
        return value.get();
    }

    private PhotoItem item(String name) throws Exception {
        // Each file holds its own name as text; size and modified time come from disk.
        Path p = Files.writeString(dir.resolve(name), name);
        return new PhotoItem(p, Files.size(p), Files.getLastModifiedTime(p).toMillis(), 0, 0,
                1, 0, 0, MediaKind.IMAGE, dir, true);
    }
}

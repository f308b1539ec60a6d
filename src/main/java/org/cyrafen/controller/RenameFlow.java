/*
 * Runs a batch rename of photo files. A dialog collects an old-to-new path map, then a task on the
 * scan executor renames each file through FileRenamer and moves its database entry, and the JavaFX
 * thread reports the result. Both entry points reject an empty item list and then share one
 * private path. The file watcher is stopped before the task is submitted and restarted after the
 * results are applied, unless the app is exiting.
 */
package org.cyrafen.controller;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.cyrafen.core.service.FileRenamer;
import org.cyrafen.controller.PhotoDatabase;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.RenameDialog;
import org.cyrafen.ui.TransferDialog;
import org.cyrafen.I18n;
import org.cyrafen.util.Log;

/**
 * Holds no per-run state; each batch builds its own dialog, renamer and migrated map, so calls do
 * not share progress.
 */
final class RenameFlow {

    private final Set<PhotoItem> selection;
    private final ExecutorService scanExecutor;
    private final PhotoDatabase db;
    private final Supplier<Stage> stageSupplier;
    private final Label statusLabel;
    /**
     * Read only at the very end of a batch, so an exit that begins mid-rename still keeps the
     * watcher from restarting.
     */
    private final AtomicBoolean appExiting;
    private final Runnable stopWatcher;
    private final Runnable startWatcher;
    private final Consumer<String> infoDialog;
    /**
     * Receives only the pairs whose file and database entry both moved, in rename order.
     */
    private final Consumer<LinkedHashMap<Path, Path>> migrateRenameData;

    RenameFlow(Set<PhotoItem> selection,
               ExecutorService scanExecutor,
               PhotoDatabase db,
               Supplier<Stage> stageSupplier,
               Label statusLabel,
               AtomicBoolean appExiting,
               Runnable stopWatcher,
               Runnable startWatcher,
               Consumer<String> infoDialog,
               Consumer<LinkedHashMap<Path, Path>> migrateRenameData) {
        this.selection = selection;
        this.scanExecutor = scanExecutor;
        this.db = db;
        this.stageSupplier = stageSupplier;
        this.statusLabel = statusLabel;
        this.appExiting = appExiting;
        this.stopWatcher = stopWatcher;
        this.startWatcher = startWatcher;
        this.infoDialog = infoDialog;
        this.migrateRenameData = migrateRenameData;
    }

    void batchRename() {
        if (selection.isEmpty()) {
            infoDialog.accept(I18n.translate("common.noFilesSelected"));
            return;
        }
        // Copies the live selection so later selection changes do not alter the list the dialog
        // and renamer work from.
        runBatchRename(new ArrayList<>(selection), null);
    }

    /**
     * Unlike the selection path, this passes the caller's list as is and runs onDone only if at
     * least one pair migrated.
     */
    void batchRenameFromTray(List<PhotoItem> items, Runnable onDone) {
        if (items.isEmpty()) {
            infoDialog.accept(I18n.translate("common.noFilesSelected"));
            return;
        }
        runBatchRename(items, onDone);
    }

    private void runBatchRename(List<PhotoItem> items, Runnable onDone) {
        RenameDialog.RenameResult renameResult =
                new RenameDialog(stageSupplier.get(), items).showAndGetResult();
        // A closed dialog, a missing map or an empty map all end here, before the watcher is
        // stopped, so nothing needs restoring.
        if (renameResult == null || renameResult.getRenames() == null || renameResult.getRenames().isEmpty()) return;
        doBatchRename(items, renameResult.getRenames(), onDone);
    }

    private void doBatchRename(List<PhotoItem> items, LinkedHashMap<Path, Path> renameMap, Runnable onDone) {
        // Stopped first so the renames the worker makes are not picked up as external file changes
        // while the batch runs.
        stopWatcher.run();
        TransferDialog transferDialog = new TransferDialog(stageSupplier.get(), I18n.translate("rename.progress.title"));
        transferDialog.show();
        FileRenamer renamer = new FileRenamer();
        scanExecutor.submit(() -> {
            // pairs whose database entry has been moved along with the file
            LinkedHashMap<Path, Path> migrated = new LinkedHashMap<>();
            FileRenamer.Outcome result;
            try {
                result = renamer.renameAll(renameMap, transferDialog::isCancelled,
                    (progress, message) -> transferDialog.setProgress(progress.doubleValue(), message),
                    (from, to) -> {
                        String src = from.toAbsolutePath().toString();
                        String dst = to.toAbsolutePath().toString();
                        // A missing database aborts the batch on the first pair, not per file:
                        // the renamer moves that file back and tries no further pairs.
                        if (db == null) throw new IllegalStateException("数据库不可用");
                        // Blocks the worker until the database call completes, so a pair is
                        // recorded in migrated only after its entry has moved. A failure here
                        // makes the renamer move the file back and abort the rest of the batch.
                        db.renameFile(src, dst).join();
                        migrated.put(from, to);
                    });
            } catch (RuntimeException e) {
                Log.error(() -> "[PV-RENAME] 批量重命名中止", e);
                // Rebuilds a count from what actually migrated: with 10 pairs and an abort after
                // 3, this reports 3 succeeded and 7 failed, with no rollback failures listed.
                result = new FileRenamer.Outcome(migrated.size(), renameMap.size() - migrated.size(), 0, List.of());
            }
            final FileRenamer.Outcome finalResult = result;
            // Everything below touches JavaFX controls, so it runs on the application thread after
            // the worker finishes.
            Platform.runLater(() -> {
                transferDialog.hideAsync();
                try {
                    // Caller-side data is updated before the status text, so a failure here
                    // replaces the text through the catch below.
                    if (!migrated.isEmpty()) {
                        migrateRenameData.accept(migrated);
                    }
                    // Cancellation takes precedence, so a cancelled batch reports only its success
                    // count even if some pairs failed.
                    if (transferDialog.isCancelled()) {
                        statusLabel.setText(I18n.formatMessage("rename.cancelled", finalResult.succeeded()));
                    } else if (finalResult.failed() > 0) {
                        statusLabel.setText(I18n.formatMessage("rename.done.fail", finalResult.succeeded(), finalResult.failed()));
                    } else {
                        statusLabel.setText(I18n.formatMessage("rename.done", finalResult.succeeded()));
                    }
                    // Lists the paths whose files could not be moved back, so the user can find
                    // files left under a new name.
                    if (!finalResult.rollbackFailures().isEmpty()) {
                        infoDialog.accept(I18n.translate("rename.rollbackFailed") + "\n"
                                + String.join("\n", finalResult.rollbackFailures()));
                    }
                    if (!migrated.isEmpty() && onDone != null) {
                        onDone.run();
                    }
                } catch (Exception e) {
                    Log.error(() -> "[PV-RENAME] migrateRenameData 异常", e);
                    statusLabel.setText(I18n.formatMessage("rename.done.fail", finalResult.succeeded(), finalResult.failed()));
                } finally {
                    // In finally so the watcher restarts even when the migration callback throws.
                    if (!appExiting.get()) startWatcher.run();
                }
            });
        });
    }
}

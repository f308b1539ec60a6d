package org.cyrafen.controller;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.cyrafen.I18n;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.FxBatcher;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

public class MainController {


    private record FolderMeta(Path path, String displayName, long sortDate, String color) {}


    @FXML private Label             statusLabel;



    private final Set<PhotoItem>     selection        = new LinkedHashSet<>();
    private final Map<PhotoItem, List<String>> tagMap = new HashMap<>();
    private final AppSettings  config         = AppSettings.getInstance();

    private PhotoDatabase            db = new PhotoDatabase(AppInfo.databaseFile(), backupService);
    private final DiskCache          diskCache = new DiskCache(AppInfo.cacheDirectory(), db);

    private final ThumbnailCache thumbnails    = new ThumbnailCache(heicDecoder, diskCache);
    private final ExecutorService    scanExecutor     =
            Executors.newSingleThreadExecutor(r -> Thread.ofPlatform().daemon(true).name("scan", 0).unstarted(r));
    private final AtomicBoolean scanning = new AtomicBoolean();
    private final AtomicBoolean appExiting = new AtomicBoolean();
    private final AtomicBoolean scanCancelled = new AtomicBoolean();
    private volatile boolean scanHitLicenseWall;
    private volatile boolean droppedAtCap;
    private final Set<String> purgedPaths = ConcurrentHashMap.newKeySet();

    private final List<PhotoItem>         master   = new ArrayList<>();
    private final Map<Path, PhotoItem>            byPath   = new HashMap<>();
    private final TreeMap<String, List<PhotoItem>> buckets  = new TreeMap<>(Comparator.reverseOrder());

    private final Map<Path, FolderMeta> folderMetas = new HashMap<>();
    private final Map<Path, Integer>    folderCounts = new HashMap<>();
    private final Map<Path, Path>       pendingWatch = new LinkedHashMap<>();
    private final Map<Path, Integer>    unreadCounts = new HashMap<>();

    private Path filterFolder;
    private int  tileGeneration;

    private Path contextMenuFolder;

    private final Map<Integer, Set<Path>> vgFolders   = new HashMap<>();
    private final Map<Path, Integer>       folderToVg  = new HashMap<>();


    private void migrateFolderData(Path oldPath, Path newPath, String newName) {
        // Colours are gathered before the folder maps are cleared below, and keyed by the path
        // each folder will have after the move. A subfolder keeps its colour: with oldPath /a and
        // newPath /b, /a/x becomes /b/x.
        Map<Path, String> oldPathToColor = new HashMap<>();
        folderMetas.forEach((path, meta) -> {
            if (meta.color() == null) return;
            Path entryPath = path;
            if (entryPath.equals(oldPath)) entryPath = newPath;
            else if (entryPath.startsWith(oldPath)) {
                // Relativize, then resolve against the new root. Equal paths are handled above,
                // because relativizing a path against itself gives an empty path.
                entryPath = newPath.resolve(oldPath.relativize(entryPath).toString()).normalize();
            }
            oldPathToColor.put(entryPath, meta.color());
        });

        FolderMeta meta = folderMetas.remove(oldPath);
        folderMetas.put(newPath, new FolderMeta(newPath, newName, meta != null ? meta.sortDate() : 0,
                meta != null ? meta.color() : null));

        // Read before the watch dirs are rewritten below, while the config still lists oldPath.
        boolean wasWatched = config.getEnabledWatchPaths().contains(oldPath);

        Map<Path, PhotoItem> relocated = new HashMap<>();
        for (int i = 0; i < master.size(); i++) {
            PhotoItem pi = master.get(i);
            if (pi.path().startsWith(oldPath)) {
                Path newItemPath = newPath.resolve(oldPath.relativize(pi.path()));
                // Items under a watched folder are re-rooted at the new folder. Otherwise they
                // keep their old root.
                Path newRoot = (wasWatched) ? newPath : pi.root();
                PhotoItem np = new PhotoItem(newItemPath, pi.size(), pi.modified(), pi.captured(), pi.created(),
                        pi.orientation(), pi.pixelWidth(), pi.pixelHeight(), pi.kind(), newRoot, pi.exists());
                // Favorite and unread are not constructor arguments, so they are copied over by
                // the setters.
                np.setFavorite(pi.favorite());
                np.setUnread(pi.unread());
                // Replaced in place so master keeps its order.
                master.set(i, np);
                relocated.put(pi.path(), np);
            }
        }
        // byPath is updated after the loop so each old key is removed exactly once.
        for (var e : relocated.entrySet()) {
            byPath.remove(e.getKey());
            byPath.put(e.getValue().path(), e.getValue());
        }
        // Buckets still hold the old objects, so they are rebuilt from master.
        buckets.clear();
        for (PhotoItem pi : master) {
            buckets.computeIfAbsent(pi.yearMonth(), k -> new ArrayList<>()).add(pi);
        }
        sortBuckets();

        // Tags are keyed by the item's old identity; a probe with the old path finds them.
        for (var e : relocated.entrySet()) {
            PhotoItem np = byPath.get(e.getValue().path());
            PhotoItem probe = new PhotoItem(e.getKey(), 0, 0, 0, 0,
                    1, 0, 0, MediaKind.IMAGE, oldPath, true);
            List<String> tags = tagMap.remove(probe);
            if (tags != null) tagMap.put(np, tags);
        }
        // The selection still holds the old objects. Each is swapped for the item now stored under
        // the same path, and kept as it is if there is none.
        if (!selection.isEmpty()) {
            Set<PhotoItem> rebuilt = new LinkedHashSet<>();
            for (PhotoItem s : selection) {
                PhotoItem np = byPath.get(s.path());
                rebuilt.add(np != null ? np : s);
            }
            selection.clear();
            selection.addAll(rebuilt);
        }

        // All folder maps are recomputed from master. A folder's sortDate becomes the newest
        // captured value of its items: captured 100 and 250 gives 250.
        folderMetas.clear();
        folderCounts.clear();
        unreadCounts.clear();
        for (PhotoItem pi : master) {
            Path parent = pi.path().getParent();
            folderCounts.merge(parent, 1, Integer::sum);
            folderMetas.compute(parent, (p, m) -> m == null
                    ? new FolderMeta(p, null, pi.captured(), null)
                    : new FolderMeta(m.path(), m.displayName(), Math.max(m.sortDate(), pi.captured()), m.color()));
            if (pi.unread()) unreadCounts.merge(parent, 1, Integer::sum);
        }
        // A colour comes back only for folders that still contain items.
        oldPathToColor.forEach((p, c) -> {
            FolderMeta m = folderMetas.get(p);
            if (m != null) folderMetas.put(p, new FolderMeta(m.path(), m.displayName(), m.sortDate(), c));
        });

        if (oldPath.equals(filterFolder)) filterFolder = newPath;

        // Only an entry equal to oldPath is rewritten; the other entries keep their order. The
        // watcher restarts on the new list.
        if (wasWatched) {
            List<AppSettings.ScanDir> dirs = new ArrayList<>();
            for (AppSettings.ScanDir d : config.getWatchDirs()) {
                if (d.getPath().equals(oldPath)) {
                    dirs.add(new AppSettings.ScanDir(newPath, d.isRecursive()));
                } else {
                    dirs.add(d);
                }
            }
            config.setWatchDirs(dirs);
            startWatcher();
        }

        // Virtual-group membership follows the folder to its new path.
        Integer vgId = folderToVg.remove(oldPath);
        if (vgId != null) {
            folderToVg.put(newPath, vgId);
            Set<Path> members = vgFolders.get(vgId);
            if (members != null) { members.remove(oldPath); members.add(newPath); }
        }

        // Later context-menu actions should act on the renamed folder.
        contextMenuFolder = newPath;
        buildFolderTree();
        rebuildGallery();
    }


    private static String rootCauseMessage(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        String m = cur.getMessage();
        // Falls back to the class name when the root cause has no message.
        return m != null ? m : cur.getClass().getSimpleName();
    }


    private void changeFolderDateDialog() {
        if (contextMenuFolder == null) return;
        FolderMeta meta = folderMetas.get(contextMenuFolder);
        if (meta == null) return;

        Dialog<ButtonType> dialog = new Dialog<>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.setTime"));
        dialog.setHeaderText(I18n.translate("main.dialog.setTimeHeader"));
        dialog.initOwner(stageOf());

        // sortDate is epoch millis shown as a date in the system zone. A sortDate of 0 shows the
        // epoch date, 1970-01-01, or 1969-12-31 west of UTC.
        LocalDate current = Instant.ofEpochMilli(meta.sortDate()).atZone(ZoneId.systemDefault()).toLocalDate();
        DatePicker picker = new DatePicker(current);
        picker.setPromptText(I18n.translate("main.dialog.datePrompt"));
        Button autoButton = new Button(I18n.translate("main.dialog.autoDate"));
        autoButton.getStyleClass().add("btn");
        autoButton.setOnAction(event -> applyAutoDate(picker, event));

        Label hint = LabelFactory.createHint(I18n.translate("main.dialog.timeHint"));
        hint.getStyleClass().addAll("tag-dialog-hint", "t-aux");
        HBox row = new HBox(8.0, picker, autoButton);
        row.setAlignment(Pos.CENTER_LEFT);
        dialog.getDialogPane().setContent(
                new VBox(10.0, LabelFactory.createFieldLabel(I18n.translate("main.dialog.timeLabel")), row, hint));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            // Cancel, or closing the dialog, changes nothing.
            if (type != ButtonType.OK) return;
            LocalDate value = picker.getValue();
            if (value == null) return;
            // Stored as local midnight of the chosen day.
            long millis = value.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // Rebuilt from the meta read before the dialog opened, keeping its name and colour.
            folderMetas.put(contextMenuFolder, new FolderMeta(meta.path(), meta.displayName(), millis, meta.color()));
            if (db != null) db.setFolderDate(contextMenuFolder.toString(), Long.valueOf(millis));
            buildFolderTree();
            // The gallery is redrawn only when it is filtered to this folder.
            if (contextMenuFolder.equals(filterFolder)) rebuildGallery();
            statusLabel.setText(I18n.formatMessage("main.status.timeSet", value));
        });
    }


    private void rebuildFolderIndex() {
        if (contextMenuFolder == null) return;
        // Only one scan may run at a time. A second request just reports that a scan is in
        // progress.
        if (!scanning.compareAndSet(false, true)) {
            statusLabel.setText(I18n.translate("main.status.scanning"));
            return;
        }
        // Copied so later context-menu changes do not affect the background task.
        Path folder = contextMenuFolder;
        String folderName = folder.getFileName() != null ? folder.getFileName().toString() : folder.toString();
        Log.info(() -> "[PV] 重建文件夹索引：" + folder);
        statusLabel.setText(I18n.formatMessage("main.status.rebuildIndex", folderName));

        // Every exit path below restarts the watcher.
        stopWatcher();

        // The snapshot is taken here, before the work moves off this thread. Keys are absolute,
        // normalized path strings, the form handed to the cache and database removals.
        final Map<String, PhotoItem> pathsToRebuild = new HashMap<>();
        for (PhotoItem pi : master) {
            if (pi.path().startsWith(folder)) pathsToRebuild.put(pi.path().toAbsolutePath().normalize().toString(), pi);
        }

        scanExecutor.submit(() -> {
            try {
                if (!pathsToRebuild.isEmpty()) {
                    if (diskCache != null) {
                        diskCache.evict(pathsToRebuild.keySet());
                    }
                    if (db != null) {
                        db.removeRows(pathsToRebuild.keySet());
                        db.removeFolderRows(pathsToRebuild.keySet());
                        db.removeTagRows(pathsToRebuild.keySet());
                        db.removeFavoriteRows(pathsToRebuild.keySet());
                    }
                    for (String key : pathsToRebuild.keySet()) {
                        org.cyrafen.MediaInfoCache.Store.invalidate(Path.of(key));
                    }
                    org.cyrafen.runtime.FailureRegistry.getInstance().forgetAll(pathsToRebuild.keySet());
                }
                thumbnails.clear();
                MemoryCaches.clear();
                // tileGeneration is changed only on the FX thread.
                Platform.runLater(() -> tileGeneration++);

                // Reset before the scan, since the listener and the cancel predicate read these
                // flags.
                scanCancelled.set(false); scanHitLicenseWall = false; droppedAtCap = false;
                // Queued on the same single-thread executor, so the scan starts only after this
                // purge task returns.
                scanExecutor.submit(() -> {
                    try {
                        FileScanner scanner = new FileScanner();
                        scanner.scan(List.of(folder), new FileScanner.ScanListener() {
                            @Override
                            public void onBatch(List<PhotoItem> items, int total) {
                                List<PhotoItem> accepted = new ArrayList<>(items);
                                // Drops files gone since they were listed and paths purged
                                // meanwhile.
                                accepted.removeIf(pi -> !pi.path().toFile().exists()
                                        || purgedPaths.contains(pi.absolutePath()));
                                if (accepted.isEmpty()) return;
                                int idx = freeRoomForNew();
                                // idx is how many new items may still be added. Zero or less means
                                // the library was already full when this batch started.
                                boolean atCap = idx <= 0;
                                // Only the free tier with a database looks up known paths, in both
                                // the relative and the absolute form. Otherwise the set is empty
                                // and every item counts against idx.
                                Set<String> orTagNot = (db == null || LicenseTier.getTier() != LicenseTier.Tier.FREE)
                                        ? Collections.emptySet()
                                        : db.findKnownPaths(accepted.stream().flatMap(pi -> java.util.stream.Stream.of(pi.path().toString(), pi.absolutePath())).toList());
                                List<PhotoItem> bufOrNull = new ArrayList<>();
                                int consumed = 0; boolean capSkipped = false;
                                // Known items always pass. New ones pass until idx is used up, and
                                // the rest are dropped. With idx 2 and 5 new items, 2 are kept and
                                // 3 dropped.
                                for (PhotoItem pi : accepted) {
                                    boolean known = orTagNot.contains(pi.absolutePath()) || orTagNot.contains(pi.path().toString());
                                    if (known) bufOrNull.add(pi);
                                    else if (consumed < idx) { bufOrNull.add(pi); consumed++; }
                                    else { capSkipped = true; }
                                }
                                // onRemoved reads this flag.
                                if (capSkipped) { droppedAtCap = true; }
                                if (bufOrNull.isEmpty()) return;
                                final List<PhotoItem> accepted2 = bufOrNull;
                                // Model changes are applied on the FX thread through the batcher.
                                FxBatcher.getInstance().enqueue(() -> {
                                    for (PhotoItem pi : accepted2) {
                                        PhotoItem old = byPath.get(pi.path());
                                        // Replacing an existing entry first undoes its counts so
                                        // totals are not doubled. Favorite, rotation and tags
                                        // carry over to the new item.
                                        if (old != null) {
                                            if (isFavNotInAlbum(old)) adjustFavCount(-1);
                                            adjustMediaCount(old, -1);
                                            master.remove(old);
                                            List<PhotoItem> ob = buckets.get(old.yearMonth());
                                            if (ob != null) { ob.remove(old); if (ob.isEmpty()) buckets.remove(old.yearMonth()); }
                                            folderCounts.merge(old.path().getParent(), -1, Integer::sum);
                                            pi.setFavorite(old.favorite());
                                            if (isFavNotInAlbum(pi)) adjustFavCount(1);
                                            pi.setUserRotation(old.userRotation());
                                            List<String> ot = tagMap.remove(old);
                                            if (ot != null && !ot.isEmpty()) {
                                                tagMap.put(pi, ot);
                                            }
                                            selection.remove(old);
                                        }
                                        master.add(pi);
                                        byPath.put(pi.path(), pi);
                                        buckets.computeIfAbsent(pi.yearMonth(), k -> new ArrayList<>()).add(pi);
                                        folderCounts.merge(pi.path().getParent(), 1, Integer::sum);
                                        folderMetas.compute(pi.path().getParent(),
                                                (p, m) -> m == null
                                                        ? new FolderMeta(p, null, pi.captured(), null)
                                                        : new FolderMeta(m.path(), m.displayName(), Math.max(m.sortDate(), pi.captured()), m.color()));
                                        adjustMediaCount(pi, 1);
                                    }
                                    statusLabel.setText(I18n.formatMessage("main.status.scanProgress", total));
                                    incrementalGallerySync();
                                });
                                // Saved on the scan thread right after enqueueing; it does not
                                // wait for the FX update.
                                if (db != null) db.saveItems(accepted2);
                                // Items dropped in a batch that started with room mean the limit
                                // was reached here, so the scan is cancelled. If the library was
                                // full from the start, the scan goes on so known items still
                                // refresh.
                                if (!atCap && accepted2.size() < accepted.size()) {
                                    scanHitLicenseWall = true;
                                    notifyLicenseWall();
                                    scanCancelled.set(true);
                                }
                            }

                            @Override
                            public void onReused(List<PhotoItem> items, int total) {
                            }

                            @Override
                            public void onRemoved(Set<String> paths) {
                                // When new items were dropped this round, the removed set cannot
                                // be trusted as deletions, so nothing is deleted.
                                if (droppedAtCap) {
                                    Log.info(() -> "[PV-SCAN] 库满轮次：跳过删除差集（本轮有新增被丢弃，判删不可信） paths=" + paths.size());
                                } else {
                                    if (db != null) {
                                        db.clearPendingDeletes();
                                        db.deletePaths(paths);
                                    }
                                    if (diskCache != null) diskCache.evict(paths);
                                    Platform.runLater(() -> {
                                        // Paths no longer in byPath are skipped.
                                        for (String path : paths) {
                                            Path p = Path.of(path);
                                            PhotoItem remove = byPath.get(p);
                                            if (remove == null) continue;
                                            if (isFavNotInAlbum(remove)) adjustFavCount(-1);
                                            adjustMediaCount(remove, -1);
                                            master.remove(remove);
                                            byPath.remove(remove.path());
                                            List<PhotoItem> bucket = buckets.get(remove.yearMonth());
                                            if (bucket != null) {
                                                bucket.remove(remove);
                                                if (bucket.isEmpty()) buckets.remove(remove.yearMonth());
                                            }
                                            folderCounts.merge(remove.path().getParent(), -1, Integer::sum);
                                            tagMap.remove(remove);
                                            selection.remove(remove);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onDone(FileScanner.ScanStats stats) {
                                Platform.runLater(() -> {
                                    scanning.set(false);
                                    sortBuckets(); recomputeMediaCount();
                                    buildFolderTree(); rebuildGallery();
                                    statusLabel.setText(I18n.formatMessage("main.status.rebuildDone", stats.total()));
                                    // After a completed scan, watch events queued meanwhile are
                                    // discarded. The cancel path drains them instead.
                                    startWatcher(); pendingWatch.clear();
                                });
                            }
                        }, () -> (appExiting.get() || scanCancelled.get()), pathsToRebuild, true);

                        // Cleanup after a non-exit cancel. The compare-and-set lets only one of
                        // onDone and this block do the cleanup.
                        if (scanCancelled.get() && !appExiting.get()) {
                            Platform.runLater(() -> {
                                if (!scanning.compareAndSet(true, false)) return;
                                sortBuckets();
                                buildFolderTree(); rebuildGallery();
                                startWatcher(); drainPendingWatch();
                            });
                        }
                    } catch (Throwable t) {
                        CrashHandler.handleFatal(t);
                        Log.error(() -> "[PV-SCAN] 重建索引扫描异常，强制收尾防 scanning 卡死：" + t, t);
                        Platform.runLater(() -> {
                            scanning.set(false); sortBuckets(); buildFolderTree();
                            rebuildGallery(); startWatcher(); drainPendingWatch();
                        });
                    }
                });
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[PV-SCAN] 重建索引前置异常，强制收尾防 scanning 卡死：" + t, t);
                // A failure before the scan only resets the flag and restarts the watcher.
                Platform.runLater(() -> { scanning.set(false); startWatcher(); });
            }
        });
    }

}

package org.cyrafen.controller;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import org.cyrafen.I18n;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.runtime.MemoryMonitor;
import org.cyrafen.runtime.WarmupScheduler;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;
import org.cyrafen.util.ScreenshotDetector;

public class MainController {

    @FXML private ListView<GroupRow> galleryList;
    @FXML private VBox welcomePane;

    private VBox scanStatusBox;

    private final Set<Path> preCountedFolders = new HashSet<>();
    @FXML private Label statusLabel;
    @FXML private ProgressBar scanProgress;
    @FXML private Button stopScanBtn;

    private final Set<PhotoItem> selection = new LinkedHashSet<>();
    private final Map<PhotoItem, List<String>> tagMap = new HashMap<>();
    private volatile List<String> restoredTagDictionary = List.of();
    private final java.util.LinkedHashSet<String> allTags = new java.util.LinkedHashSet<>();
    private final AppSettings config = AppSettings.load();
    private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);
    /**
     * A single daemon thread keeps scans strictly one at a time and does not keep the JVM alive on
     * exit.
     */
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(r ->
            Thread.ofPlatform().daemon(true).name("scan", 0).unstarted(r));
    private final AtomicBoolean scanning = new AtomicBoolean();

    private final AtomicBoolean appExiting = new AtomicBoolean();

    private final AtomicBoolean scanCancelled = new AtomicBoolean();

    private volatile boolean scanHitLicenseWall;

    private volatile boolean droppedAtCap;

    private volatile boolean startupLoadTruncated;

    private int gallerySyncedSize;

    private long scanTotalFxWaitMs;
    private long scanMaxFxWaitMs;
    private int scanBatchCountSummary;

    private int favCount;

    /**
     * Concurrent set, because it is read on the scan thread and in FX callbacks.
     */
    private final Set<String> purgedPaths = ConcurrentHashMap.newKeySet();

    private final List<PhotoItem> master = new ArrayList<>();
    private final Map<Path, PhotoItem> byPath = new HashMap<>();

    /**
     * Keys sort in descending string order, so the bucket with the highest yearMonth key comes
     * first.
     */
    private final java.util.TreeMap<String, List<PhotoItem>> buckets =
            new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
    private final Map<Path, FolderMeta> folderMetas = new HashMap<>();
    private final Map<Path, Integer> folderCounts = new HashMap<>();
    private FileScanner.ScanStats lastStats;
    private final Map<Path, Integer> unreadCounts = new HashMap<>();
    private boolean firstScanOfSession = true;

    private volatile boolean bootReconPending;
    private final AtomicInteger bootReconRemoved = new AtomicInteger();
    private final AtomicInteger bootReconReused = new AtomicInteger();

    private final Set<String> reconRemovedPaths = ConcurrentHashMap.newKeySet();
    private final Set<String> removedTombstones = ConcurrentHashMap.newKeySet();
    private long lastScanTreeRebuildMs;
    private Set<String> screenshotPaths = new HashSet<>();
    private boolean rootSelected;
    private javafx.scene.layout.HBox welcomeHintRow;
    private boolean flatGalleryDirty = true;

    private record FolderMeta(Path path, String displayName, long sortDate, String color) {}

    private void loadKnownAndScan(List<Path> roots,
                                  Map<String, PhotoItem> known,
                                  Map<String, List<String>> restoredTags,
                                  Map<String, Object[]> restoredFolderMetas) {
        try {
            if (db != null) db.ensureOpen();
            long loadT0 = System.currentTimeMillis();
            known.putAll(db.loadKnownFiles());
            restoredTags.putAll(db.loadTags());
            restoredTagDictionary = db.loadTagDictionary();
            restoredFolderMetas.putAll(db.loadFolderMetas());
            Log.info(() -> "[TEST-PERF] DB加载已知记录: photos=" + known.size()
                    + " tags=" + restoredTags.size()
                    + " folders=" + restoredFolderMetas.size()
                    + " 耗时=" + (System.currentTimeMillis() - loadT0) + "ms");
            doScan(roots, known, restoredTags, restoredFolderMetas);
        } catch (Throwable e) {
            CrashHandler.handleFatal(e);
            Log.error(() -> "[PV-SCAN] 扫描前置加载异常，释放 scanning 防卡死：" + e, e);
            javafx.application.Platform.runLater(() -> {
                scanning.set(false);
                WarmupScheduler.getInstance().markScanning(false);
                ScanCoordinator.getInstance().setRunning(false);
            });
        }
    }

    private void doScan(List<Path> roots,
                        Map<String, PhotoItem> known,
                        Map<String, List<String>> restoredTags,
                        Map<String, Object[]> restoredFolderMetas) {
        if (bootReconPending) {
            Log.info(() -> "[PV-RECON] ⟲ 开机对账开始：库基线=" + known.size()
                    + " 条，核对根=" + roots + "（磁盘消失的基线文件将被判删，未变更文件直接复用）");
        }
        // Each scan starts with the cancel and cap flags cleared on the scan thread, before any FX
        // work is queued, so results from an earlier scan cannot stop or truncate this one.
        scanCancelled.set(false);
        scanHitLicenseWall = false;
        startupLoadTruncated = false;
        droppedAtCap = false;
        int[] batchCount = {0};
        scanTotalFxWaitMs = 0;
        scanMaxFxWaitMs = 0;
        scanBatchCountSummary = 0;

        lastScanTreeRebuildMs = 0;

        javafx.application.Platform.runLater(() -> {

            master.clear();
            byPath.clear();
            purgedPaths.clear();
            removedTombstones.clear();
            buckets.clear();
            folderMetas.clear();
            folderCounts.clear();
            preCountedFolders.clear();
            unreadCounts.clear();
            tagMap.clear();
            allTags.clear();
            allTags.addAll(restoredTagDictionary);
            lastStats = null;
            favCount = 0;
            galleryList.getItems().clear();
            gallerySyncedSize = 0;
            flatGalleryDirty = true;
            showEmptyState(false);

            if (scanStatusBox != null && scanStatusBox.isVisible()) {
                scanStatusBox.setVisible(false);
                scanStatusBox.setManaged(false);
                if (welcomeHintRow != null) {
                    welcomeHintRow.setVisible(true);
                    welcomeHintRow.setManaged(true);
                }
            }
            scanProgress.setVisible(true);
            scanProgress.setManaged(true);
            scanProgress.setProgress(-1);
            stopScanBtn.setVisible(true);
            stopScanBtn.setManaged(true);
            // Array holder so the count can be updated from the batch lambdas; they all run on the
            // FX thread.
            final int[] skipped = {0};

            // The restore list is built from the full baseline. Tags and folder metadata are
            // applied only in the last batch, after every restored item is in byPath.
            List<PhotoItem> restoreList = new ArrayList<>(known.values());
            // On the FREE tier only the newest maxDevices items by capture time are restored;
            // startupLoadTruncated records that the rest were left out.
            if (LicenseTier.getTier() == LicenseTier.Tier.FREE) {
                int freeCap = LicenseTier.maxDevices();
                if (restoreList.size() > freeCap) {
                    startupLoadTruncated = true;
                    restoreList.sort((a, b) -> Long.compare(b.captured(), a.captured()));
                    restoreList = new ArrayList<>(restoreList.subList(0, freeCap));
                }
            }
            final List<PhotoItem> toRestore = restoreList;
            final int batchSize = 1000;
            final int knownTotal = restoreList.size();
            // Ceiling division, for the log only: 2500 known items with batchSize 1000 give 3
            // batches.
            final int batchTotal = (knownTotal + batchSize - 1) / batchSize;
            final long restoreT0 = System.currentTimeMillis();
            Log.info(() -> "[RESTORE.info] 开始恢复已知记录: total=" + knownTotal
                    + " batches=" + batchTotal + " batchSize=" + batchSize);
            // Each batch is a separate runLater, so the FX thread can repaint between batches.
            // Batches are posted in order from inside the outer runLater, so they always run after
            // the reset above.
            for (int start = 0; start < restoreList.size(); start += batchSize) {
            final int startIdx = start;
            final int end = Math.min(start + batchSize, restoreList.size());
            final boolean isLast = (end >= restoreList.size());
            final int totalAll = knownTotal;
            final int batchIndex = start / batchSize + 1;
            javafx.application.Platform.runLater(() -> {
                long batchStart = System.currentTimeMillis();
                for (int i = startIdx; i < end; i++) {
                    PhotoItem p = toRestore.get(i);
                    // A path already in removedTombstones is judged deleted, so it is skipped and
                    // never re-added to the gallery by a restore batch that lands after the
                    // removal.
                    if (removedTombstones.contains(p.absolutePath())) {
                        skipped[0]++;
                        continue;
                    }

                    master.add(p);
                    byPath.put(p.path(), p);
                    buckets.computeIfAbsent(p.yearMonth(), k -> new ArrayList<>()).add(p);
                    folderCounts.merge(p.path().getParent(), 1, Integer::sum);
                    accumulateFolderSortDate(p.path().getParent(), p.captured());

                    if (isFavNotInAlbum(p)) adjustFavCount(1);
                    adjustMediaCount(p, 1);
                }
                long batchMs = System.currentTimeMillis() - batchStart;
                // Logs only batches 1 and 2, every fifth batch and the last one, to keep large
                // restores from flooding the log.
                if (batchIndex <= 2 || isLast || batchIndex % 5 == 0) {
                    Log.info(() -> "[RESTORE.info] batch#" + batchIndex
                            + " done: items=" + end + "/" + totalAll
                            + " batchMs=" + (int) batchMs + "ms");
                }
                if (isLast) {
                    int totalRestoreMs = (int) (System.currentTimeMillis() - restoreT0);
                    Log.info(() -> "[WELCOME] doScan lastBatch: welcomeVisible="
                            + (welcomePane != null && welcomePane.isVisible())
                            + " rootSelected=" + rootSelected
                            + " totalKnown=" + totalAll
                            + " totalRestoreMs=" + totalRestoreMs);
                    // Tags whose path was not restored, because of the FREE cap or a tombstone,
                    // are dropped here: byPath has no item for them.
                    for (Map.Entry<String, List<String>> entry : restoredTags.entrySet()) {
                        PhotoItem p = byPath.get(Path.of(entry.getKey()));
                        if (p != null) {
                            tagMap.put(p, new ArrayList<>(entry.getValue()));
                            allTags.addAll(entry.getValue());
                        }
                    }

                    for (var entry : restoredFolderMetas.entrySet()) {
                        Path folderPath = Path.of(entry.getKey());
                        String fDisplayName = (String) entry.getValue()[0];
                        Long fSortDate = (Long) entry.getValue()[1];
                        String fColor = (String) entry.getValue()[2];
                        FolderMeta existing = folderMetas.get(folderPath);
                        // Stored folder metadata only overrides folders that already have an
                        // entry. A null field keeps the current value, so a saved colour alone
                        // does not clear the display name or sort date.
                        if (existing != null && (fDisplayName != null || fSortDate != null || fColor != null)) {
                            long effectiveSortDate = fSortDate != null ? fSortDate : existing.sortDate();
                            String effectiveDisplayName = fDisplayName != null ? fDisplayName : existing.displayName();
                            String effectiveColor = fColor != null ? fColor : existing.color();
                            folderMetas.put(folderPath, new FolderMeta(folderPath, effectiveDisplayName,
                                    effectiveSortDate, effectiveColor));
                        }
                    }
                    recomputeMediaCount();
                    rebuildGallery();
                    if (totalAll > 0) {
                        Log.info(() -> "[TEST-PERF] 已知记录恢复完成: 总数=" + totalAll
                                + " 分桶=" + buckets.size() + " 文件夹=" + folderMetas.size());
                    }
                    showLoadingOverlay(false);
                    if (skipped[0] > 0) {
                        int skippedCount = skipped[0];
                        Log.info(() -> "[PV-RECON] 恢复时跳过已判删条目=" + skippedCount
                                + "（删除差集早于恢复落地，防灰格复活）");
                    }
                    // Existence recon gets the full known map, not the capped restore list, so it
                    // checks every stored path.
                    startStartupExistenceRecon(known);
                }
            });
            }
        });

        scanExecutor.submit(() -> {
            try {

                // Folder enumeration runs only on a first load (empty baseline) outside the FREE
                // tier. Its result is published on the FX thread before the traversal batches
                // arrive.
                if (known.isEmpty() && !appExiting.get()
                        && org.cyrafen.license.LicenseTier.getTier()
                        != org.cyrafen.license.LicenseTier.Tier.FREE) {
                    Map<Path, long[]> enumResult = enumerateMediaFolders(roots);
                    if (!enumResult.isEmpty()) {
                        Platform.runLater(() -> publishEnumerationResult(enumResult));
                    }
                }

                new FileScanner().scan(roots, new FileScanner.ScanListener() {
            @Override
            public void onBatch(List<PhotoItem> batch, int totalSoFar) {
                List<PhotoItem> existing = new ArrayList<>(batch);
                // Drops files already gone from disk and paths purged during this scan, so neither
                // is shown nor saved.
                existing.removeIf(p -> !p.path().toFile().exists()
                        || purgedPaths.contains(p.absolutePath()));
                if (existing.isEmpty()) return;

                // When no quota is left, only items already in the baseline are accepted, as
                // refreshes. Any new item dropped marks the round as droppedAtCap.
                int allowed = freeQuota(existing.size());

                List<PhotoItem> toAdd;
                if (allowed <= 0) {
                    List<PhotoItem> knownOnly = knownOnly(existing, known);
                    if (knownOnly.size() < existing.size()) droppedAtCap = true;
                    if (knownOnly.isEmpty()) return;
                    toAdd = knownOnly;
                } else {
                    // Partial quota: only the first `allowed` new items are kept; the trimmed
                    // remainder triggers the license wall below.
                    toAdd = allowed < existing.size()
                            ? new ArrayList<>(existing.subList(0, allowed))
                            : existing;
                }
                batchCount[0]++;

                long fxStart = System.currentTimeMillis();
                org.cyrafen.runtime.FxBatcher.getInstance().enqueue(() -> {
                    long fxWait = System.currentTimeMillis() - fxStart;
                    scanTotalFxWaitMs += fxWait;
                    if (fxWait > scanMaxFxWaitMs) scanMaxFxWaitMs = fxWait;
                    scanBatchCountSummary++;
                    for (PhotoItem photo : toAdd) {
                        // The check is repeated on the FX thread, because the file may be deleted
                        // or purged between the scan thread and this callback.
                        if (!photo.path().toFile().exists()
                                || purgedPaths.contains(photo.absolutePath())) continue;
                        PhotoItem previous = byPath.get(photo.path());
                        // A rescanned path replaces its old item. Counts, bucket, folder count and
                        // selection are undone for the old item, and favourite, rotation and tags
                        // carry over, so user edits survive a rescan.
                        if (previous != null) {
                            if (isFavNotInAlbum(previous)) adjustFavCount(-1);
                            adjustMediaCount(previous, -1);
                            master.remove(previous);
                            List<PhotoItem> oldBucket = buckets.get(previous.yearMonth());
                            if (oldBucket != null) {
                                oldBucket.remove(previous);
                                // Empty buckets are removed so no empty month group remains in the
                                // gallery.
                                if (oldBucket.isEmpty()) buckets.remove(previous.yearMonth());
                            }
                            folderCounts.merge(previous.path().getParent(), -1, Integer::sum);
                            photo.setFavorite(previous.favorite());
                            // The favourite count is decremented for the old item above and
                            // incremented again here once the flag has been copied, so the net
                            // change is zero.
                            if (isFavNotInAlbum(photo)) adjustFavCount(1);
                            photo.setUserRotation(previous.userRotation());
                            List<String> savedTagList = tagMap.remove(previous);
                            if (savedTagList != null && !savedTagList.isEmpty()) {
                                tagMap.put(photo, savedTagList);
                            }
                            selection.remove(previous);
                        }
                        master.add(photo);
                        byPath.put(photo.path(), photo);
                        buckets.computeIfAbsent(photo.yearMonth(), k -> new ArrayList<>()).add(photo);

                        // Folders in preCountedFolders already have a count, so counting again
                        // here would double it.
                        if (!preCountedFolders.contains(photo.path().getParent())) {
                            folderCounts.merge(photo.path().getParent(), 1, Integer::sum);
                        }
                        accumulateFolderSortDate(photo.path().getParent(),
                                photo.captured());
                        adjustMediaCount(photo, 1);

                        if (photo.kind() == MediaKind.IMAGE
                                && !screenshotPaths.contains(photo.path().toString())
                                && ScreenshotDetector.isScreenshot(photo.name(),
                                    photo.path().toString(), photo.pixelWidth(), photo.pixelHeight())) {
                            screenshotPaths.add(photo.path().toString());
                            if (db != null) db.markScreenshot(photo.path().toString());
                        }
                    }

                    if (firstScanOfSession) markStartupNewItems(toAdd);
                    updateScanProgress(totalSoFar);
                    showLoadingOverlay(false);
                    updateScanStatusProgress(master.size());

                    if (!appExiting.get()) {
                        long syncStart = System.currentTimeMillis();
                        incrementalGallerySync();
                        long syncMs = System.currentTimeMillis() - syncStart;
                        if (syncMs > 50) {
                            Log.warn(() -> "[PV-ACCEPT] ⚠ incrementalSync 超50ms: " + syncMs
                                    + "ms 总条目=" + master.size());
                        }

                        long now = System.currentTimeMillis();
                        // The folder tree is rebuilt on every tenth batch or when 500 ms have
                        // passed, not on every batch, so the FX thread keeps up.
                        if (batchCount[0] % 10 == 0
                                || now - lastScanTreeRebuildMs >= 500) {
                            lastScanTreeRebuildMs = now;
                            buildFolderTree();
                        }
                    }

                    if (batchCount[0] == 1 || batchCount[0] % 10 == 0) {
                        Log.info(() -> "[TEST-PERF] 批次#" + batchCount[0] + " 本批=" + batch.size()
                                + " 累计=" + totalSoFar + " FX等待=" + fxWait
                                + "ms 堆=" + MemoryMonitor.getInstance().getUsedHeapMb()
                                + "MB/" + MemoryMonitor.getInstance().getMaxHeapMb() + "MB");
                    }
                });

                // Saving happens on the scan thread after the UI work is queued, so disk writes do
                // not hold up the FX thread.
                if (db != null) db.saveBatch(toAdd);

                // Only a partial quota reaches here. Cancelling makes the stop supplier return
                // true, so the scanner stops and the code after scan() finishes as cancelled.
                if (allowed > 0 && toAdd.size() < existing.size()) {
                    scanHitLicenseWall = true;
                    notifyLicenseWall();
                    scanCancelled.set(true);
                }
            }

            @Override
            public void onReused(List<PhotoItem> reused, int totalSoFar) {
                bootReconReused.addAndGet(reused.size());
                Platform.runLater(() -> {
                    if (appExiting.get()) return;
                    if (appExiting.get() || scanCancelled.get()) return;

                    statusLabel.setText(I18n.formatMessage("main.status.reused", totalSoFar));
                });
            }

            @Override
            public void onRemoved(Set<String> removedPaths) {

                // If new items were dropped at the cap this round, the removal diff is not
                // applied, following the log's reasoning that it cannot be trusted.
                if (droppedAtCap) {
                    Log.info(() -> "[PV-SCAN] 库满轮次：跳过删除差集（本轮有新增被丢弃，判删不可信） paths="
                            + removedPaths.size());
                    return;
                }
                int newCount = 0;
                // Paths already counted by existence recon are left out, so bootReconRemoved does
                // not count a deletion twice.
                for (String p : removedPaths) if (!reconRemovedPaths.contains(p)) newCount++;
                bootReconRemoved.addAndGet(newCount);
                applyRemovedPaths(removedPaths);
            }

            @Override
            public void onDone(FileScanner.ScanStats stats) {

                javafx.application.Platform.runLater(() -> {
                    if (appExiting.get()) return;
                    finishScan(stats, "main.status.scanDone", false);
                });
            }
        }, () -> appExiting.get() || scanCancelled.get(), known);

                // A cancelled scan never reaches onDone, so it is finished here. On app exit no
                // finish is run.
                if (scanCancelled.get() && !appExiting.get()) {

                    Platform.runLater(() -> finishScan(null, null, true));
                }
            } catch (Throwable e) {
                CrashHandler.handleFatal(e);
                Log.error(() -> "[PV-SCAN] 增量扫描异常，强制收尾防 scanning 卡死：" + e, e);
                Platform.runLater(() -> finishScan(null, null, true));
            }
        });
    }

    private void startStartupExistenceRecon(Map<String, PhotoItem> known) {
        // Runs only during a boot reconciliation with a non-empty baseline. It runs alongside the
        // traversal and stops on exit or cancel.
        if (!bootReconPending || known == null || known.isEmpty()) return;

        List<Path> reconRoots = config.getEnabledWatchPaths();
        Log.info(() -> "[PV-RECON] ⟲ 存在性对账开始（与遍历并行）：库内路径="
                + known.size() + " 根=" + reconRoots);
        ExistenceChecker.check(known.keySet(), reconRoots, gone -> {
            Platform.runLater(() -> {
                if (appExiting.get()) return;
                // Gone paths are recorded before they are applied, so the onRemoved count can skip
                // them.
                reconRemovedPaths.addAll(gone);
                bootReconRemoved.addAndGet(gone.size());
                applyRemovedPaths(gone);
            });
        }, () -> appExiting.get() || scanCancelled.get());
    }
}

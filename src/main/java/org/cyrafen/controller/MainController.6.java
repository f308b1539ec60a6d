package org.cyrafen.controller;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import org.cyrafen.I18n;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.WarmupScheduler;
import org.cyrafen.util.Log;

/**
 * The FX controller for the main window. Plain collections are used from the FX thread; atomics
 * and concurrent sets are also reached from background threads.
 */
public class MainController {

    @FXML private VBox welcomePane;
    private Label rebuildResultLabel;

    // ---- 扫描状态区 ----
    private VBox scanStatusBox;
    /**
     * Counts for these folders are replaced in finishScan by a recount from master, then the set
     * is cleared.
     */
    private final Set<Path> preCountedFolders = new HashSet<>();

    // ---- 扫描状态栏 ----
    @FXML private Label statusLabel;
    @FXML private ProgressBar scanProgress;
    @FXML private Button stopScanBtn;

    // ---- 选择/标签/设置 ----
    private final Set<PhotoItem> selection = new LinkedHashSet<>();
    private final Map<PhotoItem, List<String>> tagMap = new HashMap<>();
    private final AppSettings config = AppSettings.getInstance();

    // ---- 后台线程 ----
    private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);
    private final DiskCache diskCache = new DiskCache(AppInfo.getCacheDir(), db);
    private final AtomicBoolean scanning = new AtomicBoolean();
    private final AtomicBoolean appExiting = new AtomicBoolean();
    private final AtomicBoolean scanCancelled = new AtomicBoolean();
    // 激活后自动重新扫描（与 scanHitLicenseWall/startupLoadTruncated/droppedAtCap 配合）。
    private volatile boolean pendingRescanAfterActivation;
    private volatile boolean scanHitLicenseWall;
    private volatile boolean droppedAtCap;
    private volatile boolean startupLoadTruncated;
    // FX 等待计数（finishScan 收尾日志用）
    private long scanTotalFxWaitMs;
    private long scanMaxFxWaitMs;
    private int scanBatchCountSummary;
    private long scanStartTimeMs;
    // ---- 数据 ----
    private int favCount;
    private final Map<String, Set<Integer>> albumIndex = new HashMap<>();
    private final List<PhotoItem> master = new ArrayList<>();
    private final Map<Path, PhotoItem> byPath = new HashMap<>();
    // 「年月」桶按倒序排列
    private final TreeMap<String, List<PhotoItem>> buckets = new TreeMap<>(Comparator.reverseOrder());
    private final Map<Path, FolderMeta> folderMetas = new HashMap<>();
    // folder → 当前 master 里属于它的条目数（增删维护）
    private final Map<Path, Integer> folderCounts = new HashMap<>();
    // 最近一次扫描统计
    private FolderScanner.ScanStats lastStats;
    private final AtomicLong warmupLibEpoch = new AtomicLong();
    private final Queue<Thread> thumbPurgeThreads = new ConcurrentLinkedQueue<>();
    private boolean firstScanOfSession = true;
    // ---- 开机对账 ----
    // bootReconPending：本轮扫描是否负责对账；finishScan 收尾时打印结果并置回 false。
    private volatile boolean bootReconPending;
    // bootReconRemoved：本轮判定删除的条目数。
    private final AtomicInteger bootReconRemoved = new AtomicInteger();
    // bootReconReused：本轮复用的未变更条目数。
    private final AtomicInteger bootReconReused = new AtomicInteger();
    /**
     * Paths the boot reconciliation expects to remove; cleared when that reconciliation finishes.
     */
    private final Set<String> reconRemovedPaths = ConcurrentHashMap.newKeySet();
    // removedTombstones：删除差集中内存已无条目的路径。
    private final Set<String> removedTombstones = ConcurrentHashMap.newKeySet();
    /** 截图路径集合（rebuildGallery 用）。 */
    private Set<String> screenshotPaths = new HashSet<>();
    private boolean rootSelected;
    private boolean rebuildScanActive;
    /** albumId → albumName 映射。 */
    private final Map<Integer, String> albumMap = new LinkedHashMap<>();
    private int suppressTreeFilter;
    /**
     * sortDate is saved in finishScan, keyed by the folder's path string.
     */
    private record FolderMeta(Path path, String displayName, long sortDate, String color) {}

    /**
     * 接收已被外部删除的条目路径集合：在 FX 线程把它们从 byPath / master / buckets / tagMap /
     * selection / folderCounts / folderMetas 里摘除，并在后台线程清除缓存与库记录。空集直接返回。
     */
    private void applyRemovedPaths(Set<String> removedPaths) {
        if (removedPaths == null || removedPaths.isEmpty()) return;
        // The in-memory maps and lists are touched only on the FX thread. A task queued by
        // runLater may run after shutdown has begun, so it re-checks appExiting.
        Runnable removeFromMemory = () -> {
            if (appExiting.get()) return;
            List<PhotoItem> removedItems = new ArrayList<>();
            for (String p : removedPaths) {
                PhotoItem pi;
                try {
                    // Path.of throws on a malformed string; that path is still passed to the
                    // background purge below.
                    pi = byPath.remove(Path.of(p));
                } catch (RuntimeException e) {
                    // 非法路径：跳过内存摘除，库/缓存仍由后台清理
                    Log.warn(() -> "[PV-RECON] 删除差集含非法路径，跳过内存摘除：" + p);
                    pi = null;
                }
                if (pi == null) {
                    // 内存无此条目：记墓碑
                    removedTombstones.add(p);
                    // Paths already in reconRemovedPaths are expected to be absent from memory, so
                    // only unexpected misses are logged.
                    if (!reconRemovedPaths.contains(p))
                        Log.warn(() -> "[PV-RECON] 删除差集命中但内存无此条目，仍清库/缓存：" + p);
                    continue;
                }
                removedItems.add(pi);
                if (isFavNotInAlbum(pi)) adjustFavCount(-1);
                adjustMediaCount(pi, -1);
                master.remove(pi);
                List<PhotoItem> b = buckets.get(pi.yearMonth());
                if (b != null) {
                    b.remove(pi);
                    if (b.isEmpty()) buckets.remove(pi.yearMonth());
                }
                tagMap.remove(pi);
                selection.remove(pi);
                Path f = pi.path().getParent();
                folderCounts.merge(f, -1, Integer::sum);
                // When a folder's count reaches zero, its metadata and its database folder record
                // go with it.
                if (folderCounts.getOrDefault(f, 0) <= 0) {
                    folderCounts.remove(f);
                    folderMetas.remove(f);
                    if (db != null) db.deleteFolders(Set.of(f.toString()));
                }
            }
            WarmupScheduler.getInstance().forget(removedItems);
            rebuildGallery();
        };
        if (Platform.isFxApplicationThread()) {
            removeFromMemory.run();
        } else {
            Platform.runLater(removeFromMemory);
        }

        // 缓存与库记录在后台线程清理
        Set<String> purgeSet = Set.copyOf(removedPaths);
        // This purge runs alongside the FX-side removal with no ordering between them.
        Thread.ofPlatform().daemon(true).name("recon-purge").start(() -> {
            try {
                if (diskCache != null) {
                    for (String p : purgeSet) diskCache.evict(p);
                }
                if (db != null) db.deleteItems(purgeSet);
            } catch (Throwable e) {
                Log.error(() -> "[PV-RECON] 删除差集清理库/缓存异常：" + e, e);
            }
        });
    }

    // 更新扫描进度（累计计数）
    private void updateScanProgress(int totalSoFar) {
        // Late progress events are dropped so they cannot overwrite the stopped or done text set
        // by finishScan.
        if (scanCancelled.get()) return;
        if (!scanning.get()) return;
        statusLabel.setText(I18n.formatMessage("main.status.scanProgress", totalSoFar));
    }

    @FXML
    private void onStopScan() {
        if (!scanning.get() || appExiting.get()) return;
        scanCancelled.set(true);
        // Null stats and doneKey take the stopped branch in finishScan.
        finishScan(null, null, true);
    }

    // 扫描收尾：stats=正常完成，null=被中止。只执行一次。
    private void finishScan(FolderScanner.ScanStats stats, String doneKey, boolean stopped) {
        // Stop and normal completion can both reach this; only the caller that flips scanning from
        // true to false runs the teardown, and every later call returns here.
        if (!scanning.compareAndSet(true, false)) return; // 已收尾
        long _scanFinishMs = System.currentTimeMillis();
        WarmupScheduler.getInstance().markScanning(false);
        ScanCoordinator.getInstance().setActive(false);
        if (scanStartTimeMs > 0) Log.info(() -> "[STARTUP] 扫描耗时=" + (System.currentTimeMillis() - scanStartTimeMs) + "ms 条目数=" + master.size());
        // 开机对账收尾：打印结果。stats==null = 被中止/触顶/异常。
        if (bootReconPending) {
            bootReconPending = false;
            reconRemovedPaths.clear();
            // Null stats means the scan was stopped, capped or failed, so no deletions were
            // checked this round.
            if (stats == null) {
                Log.info(() -> "[PV-RECON] ⚠ 开机对账中止：扫描被停止/触顶/异常收尾，删除差集段未执行（本轮未判删任何文件，库数据未做删除核对）");
            } else {
                int scanned = stats.getImages() + stats.getVideos() + stats.getAudios();
                final int total = scanned, imgs = stats.getImages(), vids = stats.getVideos(), auds = stats.getAudios();
                // New or changed equals scanned minus reused, floored at 0. Example: 120 scanned
                // and 100 reused gives 20; 130 reused gives 0.
                int itemsAfterDb = Math.max(0, total - bootReconReused.get());
                Log.info(() -> "[PV-RECON] ✓ 开机对账结束：本轮扫到=" + total
                        + "（图=" + imgs + " 视频=" + vids + " 音频=" + auds + "） 复用未变更=" + bootReconReused.get()
                        + " 新增/变更=" + itemsAfterDb + " 判定删除=" + bootReconRemoved.get() + " 读不开条目=" + stats.getUnreadable()
                        + " 库内条目=" + master.size());
            }
        }
        scanProgress.setVisible(false);
        scanProgress.setManaged(false);
        stopScanBtn.setVisible(false);
        stopScanBtn.setManaged(false);
        lastStats = stats;

        // 持久化目录排序日期
        if (db != null) {
            Map<String, Long> fd = new HashMap<>();
            for (Map.Entry<Path, FolderMeta> e : folderMetas.entrySet())
                fd.put(e.getKey().toString(), e.getValue().sortDate());
            db.saveFolderDates(fd);
        }

        sortBuckets();
        loadAlbums();
        loadVirtualGroups();
        if (db != null) {
            screenshotPaths = db.getScreenshotPaths();
        }
        Log.info(() -> "[TEST-PERF] finishScan 收尾: sortBuckets+loadAlbums+loadVirtualGroups=" + (System.currentTimeMillis() - _scanFinishMs) + "ms");
        Log.info(() -> "[PV.info] finishScan: 相册数=" + albumMap.size() + " albumIndex条目=" + albumIndex.size() + " favCount=" + favCount);
        long _treeMs = System.currentTimeMillis();
        Log.info(() -> "[WELCOME] finishScan: welcomeVisible=" + (welcomePane != null && welcomePane.isVisible()) + " rootSelected=" + rootSelected + " suppressTreeFilter=" + suppressTreeFilter);
        // 清理已不在任何监控目录下的条目
        purgeStaleRecords();
        buildFolderTree();
        buildEraTree();
        recomputeMediaCount();
        rebuildGallery();
        Log.info(() -> "[TEST-PERF] finishScan 收尾: 树构建+网格重建=" + (System.currentTimeMillis() - _treeMs) + "ms 总耗时=" + (System.currentTimeMillis() - _scanFinishMs) + "ms");
        // 扫描总结日志
        {
            // Copied into locals because the lambda needs effectively final values; a single batch
            // of 100 ms or more is flagged.
            long _so = scanTotalFxWaitMs, _mo = scanMaxFxWaitMs; int _b = scanBatchCountSummary;
            Log.info(() -> "[PV-ACCEPT] 扫描总结: 条目=" + master.size() + " 批次=" + _b
                    + " FX累计等待=" + _so + "ms 最大单批FX等待=" + _mo + "ms"
                    + (_mo >= 100 ? " ⚠ 存在>100ms阻塞" : " ✓ 无>100ms阻塞")
                    + " 收尾总耗时=" + (System.currentTimeMillis() - _scanFinishMs) + "ms");
        }
        if (stopped) {
            statusLabel.setText(I18n.formatMessage("main.status.scanStopped", master.size()));
        } else {
            // When stopped is false, stats and doneKey must be non-null, or this throws.
            StringBuilder sb = new StringBuilder(I18n.formatMessage(doneKey, stats.getTotal()));
            if (stats.getUnreadable() > 0) sb.append(I18n.formatMessage("main.status.scanUnreadable", stats.getUnreadable()));
            statusLabel.setText(sb.toString());
        }
        // 按 master 重新计算预计数目录的条目数
        if (!preCountedFolders.isEmpty()) {
            // Recounts by walking master once per folder, so cost is folders × items; the set is
            // emptied afterwards.
            for (Path f : preCountedFolders) {
                int cnt = 0; for (PhotoItem pi : master) if (f.equals(pi.path().getParent())) cnt++;
                folderCounts.put(f, cnt);
            }
            preCountedFolders.clear();
        }

        if (scanStatusBox != null && scanStatusBox.isVisible()) {
            if (!stopped && stats != null)
                showScanComplete(stats.getTotal(), stats.getImages(), stats.getVideos(), stats.getAudios());
            else if (stopped)
                showScanComplete(master.size(), 0, 0, 0);
        }

        boolean empty = master.isEmpty();
        boolean welcomeShown = welcomePane != null && welcomePane.isVisible();
        if (welcomeShown && rebuildResultLabel != null && !stopped && doneKey != null &&
            "main.status.reloadDone".equals(doneKey)) {
            String statLine = I18n.formatMessage("fxml.main.welcome.rebuildDetail",
                stats.getTotal(), stats.getImages(), stats.getVideos(), stats.getAudios());
            rebuildResultLabel.setText(statLine);
        }
        rebuildScanActive = false;
        Log.info(() -> "[WELCOME.info] finishScan: master.size=" + master.size() + " welcomeVisible=" + (welcomePane != null && welcomePane.isVisible()));
        // The empty-state view is never shown while the welcome pane is visible.
        showEmptyState((empty || config.getEnabledWatchPaths().isEmpty()) && !welcomeShown);
        showLoadingOverlay(false);
        firstScanOfSession = false;
        warmupLibEpoch.incrementAndGet();
        hideScanToast();
        startWatcher();
        drainPendingWatch();
        maybeReconcileAfterOverflow();

        // 兜底重建：收尾后若 master 仍在增长，再重建一次视图
        int capturedSize = master.size();
        Platform.runLater(() -> {
            if (master.size() > capturedSize) {
                Log.info(() -> "[PV.info] 延迟兜底重建: master=" + master.size()
                        + " folderMetas=" + folderMetas.size() + " buckets=" + buckets.size());
                sortBuckets();
                buildFolderTree();
                buildEraTree();
                recomputeMediaCount();
                rebuildGallery();
                showEmptyState(master.isEmpty() || config.getEnabledWatchPaths().isEmpty());
            }
        });
        // 激活后若本轮曾被上限截断，则重新扫描一次
        if (pendingRescanAfterActivation) {
            // Cleared before the check, so one activation causes at most one rescan. It is queued
            // with runLater so that startScan runs after this teardown has finished.
            pendingRescanAfterActivation = false;
            if (LicenseTier.currentEdition() != LicenseTier.Edition.FREE
                    && (scanHitLicenseWall || startupLoadTruncated || droppedAtCap)
                    && !config.getEnabledWatchPaths().isEmpty() && !appExiting.get())
                Platform.runLater(this::startScan);
        }
    }

    // 扫描后主动清理已不在任何监控目录下的废弃条目
    private void purgeStaleRecords() {
        List<Path> enabledPaths = config.getEnabledWatchPaths();
        // With no enabled watch path, every item would look stale; return instead of wiping the
        // library.
        if (enabledPaths.isEmpty()) return;

        List<PhotoItem> stale = new ArrayList<>();
        for (PhotoItem pi : master) {
            boolean ok = false;
            for (Path ep : enabledPaths) {
                // Path.startsWith compares whole name elements, so "/a/bc" is not under "/a/b".
                if (pi.path().startsWith(ep)) { ok = true; break; }
            }
            if (!ok) stale.add(pi);
        }
        if (stale.isEmpty()) return;

        Log.info(() -> "[PV-CLEAN] 发现 " + stale.size() + " 条死数据，主动清除");

        Set<String> stalePaths = new HashSet<>();
        Set<Path> emptyFolders = new HashSet<>();
        for (PhotoItem pi : stale) {
            stalePaths.add(pi.path().toString());
            Path f = pi.path().getParent();
            byPath.remove(pi.path());
            if (isFavNotInAlbum(pi)) adjustFavCount(-1);
            adjustMediaCount(pi, -1);
            master.remove(pi);
            List<PhotoItem> b = buckets.get(pi.yearMonth());
            if (b != null) {
                b.remove(pi);
                if (b.isEmpty()) buckets.remove(pi.yearMonth());
            }
            tagMap.remove(pi);
            selection.remove(pi);
            folderCounts.merge(f, -1, Integer::sum);
            // Empty folders are collected here and deleted from the database in one call after the
            // loop.
            if (folderCounts.getOrDefault(f, 0) <= 0) {
                folderCounts.remove(f);
                folderMetas.remove(f);
                emptyFolders.add(f);
            }
        }

        if (db != null) {
            db.deleteItems(stalePaths);
            if (!emptyFolders.isEmpty()) {
                Set<String> folderPaths = emptyFolders.stream().map(Path::toString).collect(Collectors.toSet());
                db.deleteFolders(folderPaths);
            }
        }
        if (diskCache != null) {
            for (String p : stalePaths) diskCache.evict(p);
        }

        Log.info(() -> "[PV-CLEAN] 死数据清除完成: 文件=" + stale.size() + " 文件夹=" + emptyFolders.size());
    }

    /**
     * 清除落在 {@code oldRoots} 下、且不被 {@code newRoots} 重新覆盖的条目：库记录、缩略图缓存与预热队列。
     */
    private void purgeRemovedFolders(List<Path> oldRoots, List<Path> newRoots) {
        if (oldRoots == null || oldRoots.isEmpty()) return;

        // 是否落在「本次被移除且未被新目录覆盖」的旧目录下
        Predicate<Path> isRemoved = p -> {
            boolean inOld = false;
            for (Path o : oldRoots) if (p.startsWith(o)) { inOld = true; break; }
            if (!inOld) return false;
            for (Path n : newRoots) if (p.startsWith(n)) return false;
            return true;
        };
        // db 已关闭时跳过所有库操作
        boolean dbAlive = (db != null && !db.isClosed());
        // Database strings that are not valid paths are treated as not removed and kept.
        Predicate<String> elseHit = s -> {
            try { return isRemoved.test(Path.of(s)); }
            catch (Exception ignored) { return false; }
        };

        Set<String> itemPaths = new HashSet<>();
        List<PhotoItem> purgedItems = new ArrayList<>();
        if (dbAlive) {
            for (String p : db.listItemPaths()) if (elseHit.test(p)) itemPaths.add(p);
        }
        for (PhotoItem pi : master) if (isRemoved.test(pi.path())) {
            itemPaths.add(pi.path().toString()); purgedItems.add(pi);
        }

        Set<String> folderKeys = new HashSet<>();
        if (dbAlive) {
            for (String p : db.listFolderPaths()) if (elseHit.test(p)) folderKeys.add(p);
        }
        // 按旧目录前缀查询库内残留记录
        String[] likePats = oldRoots.stream().map(r -> r.toString() + "%").toArray(String[]::new);
        Set<String> residualFolders = new HashSet<>(), residualItems = new HashSet<>();
        // Seeded with the item paths, so thumbnail eviction also covers every purged item.
        Set<String> residualTombs = new HashSet<>(itemPaths);
        if (dbAlive) {
            for (String p : db.findFolderRecords(likePats)) if (elseHit.test(p)) residualFolders.add(p);
            for (String p : db.findItemRecords(likePats))   if (elseHit.test(p)) residualItems.add(p);
            for (String p : db.findTombstones(likePats))    if (elseHit.test(p)) residualTombs.add(p);
        }
        residualFolders.addAll(itemPaths);
        residualItems.addAll(itemPaths);
        // When nothing matches, return before the epoch bump and without starting a purge thread.
        if (itemPaths.isEmpty() && folderKeys.isEmpty() && residualFolders.isEmpty()
                && residualItems.isEmpty() && residualTombs.isEmpty()) return;

        if (dbAlive) {
            if (!itemPaths.isEmpty()) db.deleteItems(itemPaths);
            if (!residualItems.isEmpty()) db.purgeItems(residualItems);
            if (!residualFolders.isEmpty()) db.deleteFolderRecords(residualFolders);
            if (!folderKeys.isEmpty()) db.deleteFolders(folderKeys);
            if (!residualTombs.isEmpty()) db.deleteTombstones(residualTombs);
        }

        // 缩略图缓存在后台线程清除，失败忽略
        if (diskCache != null && !residualTombs.isEmpty()) {
            Set<String> purgeKeys = Set.copyOf(residualTombs);
            // Daemon thread, so it does not hold the JVM open at exit; errors are ignored, and it
            // is tracked in thumbPurgeThreads.
            Thread thread = new Thread(() -> {
                try {
                    diskCache.evictAll(purgeKeys);
                    diskCache.compact();
                } catch (Throwable e) {}
            }, "thumb-purge");
            thread.setDaemon(true);
            thumbPurgeThreads.add(thread);
            thread.start();
        }
        warmupLibEpoch.incrementAndGet();
        if (!purgedItems.isEmpty()) {
            WarmupScheduler.getInstance().forget(purgedItems);
        }
    }

}

package org.cyrafen.controller;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import org.cyrafen.I18n;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.FxBatcher;
import org.cyrafen.runtime.MemoryMonitor;
import org.cyrafen.runtime.WarmupScheduler;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.FolderManagerDialog;
import org.cyrafen.ui.LicenseDialogs;
import org.cyrafen.ui.MessageSeverity;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * Main application controller.
 */
public class MainController {

    // ===================== 私有字段 =====================

    /** 欢迎引导：重新扫描进度/结果标签 */
    private Label rebuildResultLabel;

    /** 本会话是否已提示过数据库恢复 */
    private volatile boolean dbRecoveryPrompted;

    /** 顶栏状态文字 */
    @FXML private Label statusLabel;

    /** 扫描进度条 */
    @FXML private ProgressBar scanProgress;
    /** 停止按钮——与进度条同显 */
    @FXML private Button stopScanBtn;

    private boolean darkMode = false;

    /**
     * Insertion order keeps selected items in the order they were picked.
     */
    private final Set<PhotoItem> selection = new LinkedHashSet<>();
    private final Map<PhotoItem, List<String>> tagMap = new HashMap<>();

    private final AppSettings config = AppSettings.getInstance();

    private BackupService backupService = new BackupService(AppInfo.dataDir());
    /**
     * backupService is declared above db so it is already set when the field initializer passes it
     * to the PhotoDatabase constructor; swapping the two declarations would hand it null.
     */
    private PhotoDatabase db = new PhotoDatabase(AppInfo.dataDir(), backupService);

    /**
     * A single daemon thread runs scans, counts and database opens one after another, and does not
     * keep the JVM alive on exit.
     */
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(r ->
            Thread.ofPlatform().daemon(true).name("scan", 0).unstarted(r));

    private final AtomicBoolean scanning = new AtomicBoolean();
    private final AtomicBoolean appExiting = new AtomicBoolean();
    /**
     * 本轮扫描的取消标志。
     * <p>每次启动全量扫描时重置为 false；命中许可墙时置 true。
     */
    private final AtomicBoolean scanCancelled = new AtomicBoolean();

    /** 许可墙对话框只弹一次的闸门；非 Free 时复位 */
    private final AtomicBoolean licenseWallAlertShown = new AtomicBoolean();

    /** 激活后需要补扫、但当时扫描仍在进行时置位 */
    private volatile boolean pendingRescanAfterActivation;

    /** 本轮扫描是否被许可墙中断 */
    private volatile boolean scanHitLicenseWall;

    /** 本轮是否因库满丢弃了新增项 */
    private volatile boolean droppedAtCap;

    private boolean freeQuotaNoticeShown;
    /** 扫描启动时间戳 */
    private long scanStartTimeMs;

    /** 为 true 时，下次启动扫描先显示加载遮罩 */
    private boolean armLoadingOverlayOnScanStart;

    /** 已随文件夹移除而清除的路径；扫描中到达的这些路径会被丢弃 */
    private final Set<String> purgedPaths = ConcurrentHashMap.newKeySet();

    private final List<PhotoItem> master = new ArrayList<>();
    /** 路径 → PhotoItem 查询 */
    private final Map<Path, PhotoItem> byPath = new HashMap<>();
    /**
     * Year-month keys are kept in descending string order, so the newest bucket comes first.
     */
    private final TreeMap<String, java.util.List<PhotoItem>> buckets = new TreeMap<>(Comparator.reverseOrder());

    /**
     * 每个文件夹下当前媒体数。
     * <p>增删时与 {@link #master} 同步维护（成对 ±1）。
     */
    private final Map<Path, Integer> folderCounts = new HashMap<>();

    private boolean firstScanOfSession = true;

    /** 扫描中上一次重建目录树的时刻 */
    private long lastScanTreeRebuildMs;

    private boolean rebuildScanActive;

    // ===================== 全量扫描 =====================

    private void doFullScan() {
        List<Path> roots = config.getEnabledWatchPaths();
        clearSelection();
        // 重置取消标志，每次扫描独立
        scanCancelled.set(false);
        // 清除上轮残留的标志
        scanHitLicenseWall = false;
        startupLoadTruncated = false;
        droppedAtCap = false;
        // 让下一个批次立刻重建一次目录树
        lastScanTreeRebuildMs = 0L;
        Platform.runLater(() -> {
            rebuildScanActive = true;
            if (rebuildResultLabel != null) {
                rebuildResultLabel.setText(I18n.translate("fxml.main.welcome.rebuildScanning"));
                rebuildResultLabel.setVisible(true);
                rebuildResultLabel.setManaged(true);
            }
            scanProgress.setVisible(true);
            scanProgress.setManaged(true);
            // -1 puts the progress bar in its indeterminate mode.
            scanProgress.setProgress(-1);
            stopScanBtn.setVisible(true);
            stopScanBtn.setManaged(true);
        });
        // 快照：扫描开始时的已知项，传给扫描器
        Map<String, PhotoItem> knownFiles = new HashMap<>();
        for (Map.Entry<Path, PhotoItem> e : byPath.entrySet()) {
            knownFiles.put(e.getKey().toString(), e.getValue());
        }
        // One-element arrays act as mutable counters that the listener lambdas can update.
        int[] totalBatch = {0};
        int[] rebuildProgress = {0};
        scanExecutor.submit(() -> {
            try {
                new FileScanner().scan(roots, new FileScanner.ScanListener() {
                    @Override
                    public void onBatch(List<PhotoItem> batch, int totalSoFar) {
                        // A copy is filtered, so the list passed in by the scanner stays
                        // unchanged.
                        List<PhotoItem> present = new ArrayList<>(batch);
                        // 丢弃已消失的文件和已随文件夹移除的路径
                        present.removeIf(item -> !item.path().toFile().exists()
                                || purgedPaths.contains(item.absolutePath()));
                        if (present.isEmpty()) {
                            return;
                        }
                        int quota = freeQuota(present.size());
                        boolean atCap = quota <= 0;
                        List<PhotoItem> accepted;
                        // With no room left, only items already in the start snapshot pass. Any
                        // new path is dropped and marks the round as droppedAtCap.
                        if (atCap) {
                            // 库已满：只接收已知项
                            List<PhotoItem> known = knownOnly(present, knownFiles);
                            if (known.size() < present.size()) {
                                droppedAtCap = true;
                            }
                            if (known.isEmpty()) {
                                return;
                            }
                            accepted = known;
                        } else {
                            // Example: quota 3 with 10 present items keeps the first 3 in scanner
                            // order. The remaining 7 set off the license wall below.
                            accepted = quota < present.size()
                                    ? new ArrayList<>(present.subList(0, quota))
                                    : present;
                        }
                        // Only batches that reach the UI post are counted. Empty or fully dropped
                        // batches returned earlier.
                        totalBatch[0]++;
                        FxBatcher.getInstance().post(() -> {
                            for (PhotoItem item : accepted) {
                                // A re-found path replaces its old object. Every structure the old
                                // item is in must be unwound here, or master, buckets and
                                // folderCounts would count it twice.
                                PhotoItem previous = byPath.get(item.path());
                                if (previous != null) {
                                    // 替换旧项，保留收藏、旋转和标签
                                    if (isFavNotInAlbum(previous)) {
                                        adjustFavCount(-1);
                                    }
                                    adjustMediaCount(previous, -1);
                                    master.remove(previous);
                                    List<PhotoItem> bucket = buckets.get(previous.yearMonth());
                                    if (bucket != null) {
                                        bucket.remove(previous);
                                        if (bucket.isEmpty()) {
                                            buckets.remove(previous.yearMonth());
                                        }
                                    }
                                    // Integer::sum never returns null, so merge keeps a key whose
                                    // count drops to 0 instead of removing it. The +1 at the end
                                    // of the loop then restores it for the same folder.
                                    folderCounts.merge(previous.path().getParent(), -1, Integer::sum);
                                    // The favorite flag is copied before the favorite count check
                                    // below, so the count follows the carried-over state, not the
                                    // fresh item's default.
                                    item.setFavorite(previous.favorite());
                                    if (isFavNotInAlbum(item)) {
                                        adjustFavCount(1);
                                    }
                                    item.setUserRotation(previous.userRotation());
                                    // Tags move to the new object's key, because tagMap is keyed
                                    // by the item instance. Empty lists are not carried over.
                                    List<String> tags = tagMap.remove(previous);
                                    if (tags != null && !tags.isEmpty()) {
                                        tagMap.put(item, tags);
                                    }
                                    // The new object starts out unselected. The old one must leave
                                    // selection, or it would hold a stale instance.
                                    selection.remove(previous);
                                } else {
                                    adjustMediaCount(item, 1);
                                }
                                master.add(item);
                                byPath.put(item.path(), item);
                                buckets.computeIfAbsent(item.yearMonth(), s -> new ArrayList<>()).add(item);
                                folderCounts.merge(item.path().getParent(), 1, Integer::sum);
                                accumulateFolderSortDate(item.path().getParent(), item.captured());
                            }
                            // New items are marked only during the first scan of the session.
                            if (firstScanOfSession) {
                                markStartupNewItems(accepted);
                            }
                            updateScanProgress(totalSoFar);
                            showLoadingOverlay(false);
                            // UI syncing and tree rebuilds are skipped once the app is exiting.
                            if (!appExiting.get()) {
                                long syncStart = System.currentTimeMillis();
                                incrementalGallerySync();
                                long syncMs = System.currentTimeMillis() - syncStart;
                                if (syncMs > 50L) {
                                    Log.warn(() -> "[PV-ACCEPT] ⚠ incrementalSync 超50ms: " + syncMs
                                            + "ms 总条目=" + master.size());
                                }
                                long now = System.currentTimeMillis();
                                // 每 10 批或至少间隔 500ms 重建一次目录树
                                if (totalBatch[0] % 10 == 0 || now - lastScanTreeRebuildMs >= 500L) {
                                    lastScanTreeRebuildMs = now;
                                    buildFolderTree();
                                }
                                // This counts the unfiltered batch size. The label refreshes after
                                // at least 500 items, then the counter restarts.
                                rebuildProgress[0] += batch.size();
                                if (rebuildProgress[0] >= 500) {
                                    rebuildProgress[0] = 0;
                                    if (rebuildResultLabel != null) {
                                        rebuildResultLabel.setText(I18n.formatMessage(
                                                "fxml.main.welcome.rebuildScanningProgress", master.size()));
                                    }
                                }
                            }
                            // Logs the first batch and every tenth batch after it.
                            if (totalBatch[0] == 1 || totalBatch[0] % 10 == 0) {
                                Log.info(() -> "[TEST-PERF] 全量批次#" + totalBatch[0]
                                        + " 本批=" + batch.size() + " 累计=" + totalSoFar + " 堆="
                                        + MemoryMonitor.getInstance().usedMb() + "MB/"
                                        + MemoryMonitor.getInstance().maxMb() + "MB");
                            }
                        });
                        // Items are saved on the scan thread right away. This does not wait for
                        // the FX post above to run.
                        if (db != null) {
                            db.saveItems(accepted);
                        }
                        // 本批被配额截断：命中许可墙，停止扫描
                        if (!atCap && accepted.size() < present.size()) {
                            scanHitLicenseWall = true;
                            notifyLicenseWall();
                            scanCancelled.set(true);
                        }
                    }

                    @Override
                    public void onReused(List<PhotoItem> reused, int totalSoFar) {
                        Platform.runLater(() -> {
                            if (!appExiting.get() && !scanCancelled.get()) {
                                statusLabel.setText(I18n.formatMessage("main.status.reused", totalSoFar));
                                rebuildProgress[0] += reused.size();
                                if (rebuildProgress[0] >= 500) {
                                    rebuildProgress[0] = 0;
                                    if (rebuildResultLabel != null) {
                                        rebuildResultLabel.setText(I18n.formatMessage(
                                                "fxml.main.welcome.rebuildScanningProgress", master.size()));
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onRemoved(Set<String> removedPaths) {
                        // 本轮有新增被丢弃时，删除差集不可信
                        if (droppedAtCap) {
                            Log.info(() -> "[PV-SCAN] 库满轮次：跳过删除差集（本轮有新增被丢弃，判删不可信） paths="
                                    + removedPaths.size());
                            return;
                        }
                        applyRemovedPaths(removedPaths);
                    }

                    @Override
                    public void onDone(FileScanner.ScanStats stats) {
                        Platform.runLater(() -> {
                            if (appExiting.get()) {
                                return;
                            }
                            finishScan(stats, "main.status.reloadDone", false);
                        });
                    }
                }, () -> appExiting.get() || scanCancelled.get(), knownFiles);
                // When the scan stops through cancellation, the finish call is made here with the
                // aborted flag. On app exit the finish is skipped entirely.
                if (scanCancelled.get() && !appExiting.get()) {
                    Platform.runLater(() -> finishScan(null, null, true));
                }
            } catch (Throwable t) {
                // 任何异常都要收尾，避免 scanning 状态卡死
                CrashHandler.handleFatal(t);
                Log.error(() -> "[PV-SCAN] 全量扫描异常，强制收尾防 scanning 卡死：" + t, t);
                Platform.runLater(() -> finishScan(null, null, true));
            }
        });
    }

    // ===================== 许可 =====================

    /** Free 库满 = `Tier.FREE && knownCount >= 上限` */
    private boolean freeLibraryAtCap(int knownCount) {
        return org.cyrafen.license.LicenseTier.getTier()
                == org.cyrafen.license.LicenseTier.Tier.FREE
                && knownCount >= org.cyrafen.license.LicenseTier.maxDevices();
    }

    /** 只保留已知项（按绝对路径或路径字符串匹配）。 */
    private static List<PhotoItem> knownOnly(List<PhotoItem> batch, Map<String, PhotoItem> known) {
        List<PhotoItem> out = new ArrayList<>();
        for (PhotoItem p : batch) {
            // Both forms are tried, because the snapshot is keyed by path.toString(), which may
            // differ from absolutePath().
            if (known.containsKey(p.absolutePath())
                    || known.containsKey(p.path().toString())) {
                out.add(p);
            }
        }
        return out;
    }

    /** 扫描线程调用：本批最多还能收入几条。无库或非 Free 时不限。 */
    private int freeQuota(int n) {
        if (db == null) {
            return n;
        }
        if (org.cyrafen.license.LicenseTier.getTier()
                != org.cyrafen.license.LicenseTier.Tier.FREE) {
            // The one-time alert gate is re-armed whenever the tier is not Free, so a later drop
            // back to Free can alert again.
            licenseWallAlertShown.set(false);
            return n;
        }
        db.refreshCount();
        // Example: with a limit of 1000, 995 stored and n = 20, this returns 5. With 1005 stored,
        // the max() clamps the result to 0.
        return Math.max(0, Math.min(n, org.cyrafen.license.LicenseTier.maxDevices() - db.mediaCount()));
    }

    private int freeRoomForNew() {
        if (db == null) {
            return Integer.MAX_VALUE;
        }
        if (org.cyrafen.license.LicenseTier.getTier()
                != org.cyrafen.license.LicenseTier.Tier.FREE) {
            licenseWallAlertShown.set(false);
            return Integer.MAX_VALUE;
        }
        db.refreshCount();
        return Math.max(0, org.cyrafen.license.LicenseTier.maxDevices() - db.mediaCount());
    }

    /**
     * 库满 → 一次性对话框（扫描线程调用；对话框在 FX 线程显示）。
     */
    private void notifyLicenseWall() {
        // The gate is consumed before the freeQuotaNoticeShown check. If that notice was already
        // shown, this call still uses up the alert.
        if (!licenseWallAlertShown.compareAndSet(false, true)) {
            return;
        }
        if (freeQuotaNoticeShown) {
            return;
        }
        Platform.runLater(() -> {
            // 弹框前记下是否为 Free，关闭后据此判断许可是否发生了变化
            boolean wasFree = org.cyrafen.license.LicenseTier.getTier()
                    == org.cyrafen.license.LicenseTier.Tier.FREE;
            boolean wantUpgrade = org.cyrafen.ui.Dialogs.showChoiceDialog(
                    stageOf(), darkMode, org.cyrafen.ui.MessageSeverity.INFO,
                    I18n.translate("license.dialog.title"),
                    I18n.translate("license.wall.header"),
                    I18n.translate("license.wall.text"),
                    I18n.translate("license.home.upgradeBtn"),
                    I18n.translate("license.wall.ok"));
            if (wantUpgrade) {
                LicenseDialogs.activate(stageOf());
            }
            applyLicenseTransitionAfterDialog(wasFree);
        });
    }

    /**
     * 对话框关闭后，若许可状态发生变化，刷新徽章与提示；
     * 变为非 Free 且本轮扫描因库满未完整时，重新扫描（扫描占用时标记待补扫）。
     */
    private void applyLicenseTransitionAfterDialog(boolean wasFree) {
        boolean isFree = org.cyrafen.license.LicenseTier.getTier()
                == org.cyrafen.license.LicenseTier.Tier.FREE;
        if (wasFree == isFree) {
            return;
        }
        refreshHomeUpgrade();
        refreshLicenseBanner();
        clearFreeNotice();
        if (isFree) {
            return;
        }
        // A rescan happens only if this round was cut short by the license. If a scan is already
        // running, startScan returns false and the rescan is left pending.
        if (!config.getEnabledWatchPaths().isEmpty()
                && (scanHitLicenseWall || startupLoadTruncated || droppedAtCap)
                && !startScan()) { pendingRescanAfterActivation = true; }
    }

    // ===================== 文件夹管理 =====================

    @FXML
    private void onFolderManager() {
        if (scanning.get()) {
            statusLabel.setText(I18n.translate("main.status.scanning"));
            return;
        }
        boolean hadFolders = !config.getEnabledWatchPaths().isEmpty();
        FolderManagerDialog.show(stageOf(), config).ifPresent(newFolders -> {
            // 记下修改前的文件夹，供清除被移除的文件夹
            java.util.List<java.nio.file.Path> beforeEnabled = new java.util.ArrayList<>(
                    config.getEnabledWatchPaths());
            config.setWatchDirs(newFolders);
            purgeRemovedFolders(beforeEnabled, config.getEnabledWatchPaths());
            startScanWithFreePrewarn();
        });
        // 之前和现在都没有文件夹 → 显示空状态
        if (!hadFolders && config.getEnabledWatchPaths().isEmpty()) {
            showEmptyState(true);
        }
    }

    /** Free 版扫描前预估：新文件夹会超出上限时先提示激活，再开始扫描。 */
    private void startScanWithFreePrewarn() {
        if (org.cyrafen.license.LicenseTier.getTier() != org.cyrafen.license.LicenseTier.Tier.FREE) {
            startScan();
            return;
        }
        // The count runs on the single scan thread. This keeps the file walk off the FX thread and
        // queues it behind any work already submitted.
        scanExecutor.submit(() -> {
            int incoming = countIncomingMedia(config.getEnabledWatchPaths());
            int quota = org.cyrafen.license.LicenseTier.maxDevices();
            // The whole incoming count is compared to the full limit, not to the room left. No
            // prompt is shown when the folders alone fit.
            if (incoming <= quota) {
                Platform.runLater(this::startScan);
                return;
            }
            int currentTotal = db != null ? db.mediaCount() : 0;
            // Example: incoming 1500, stored 800, limit 1000 gives needs 700 and remain 200.
            int needs = Math.max(0, incoming - currentTotal);
            int remain = Math.max(0, quota - currentTotal);
            Platform.runLater(() -> {
                boolean upgraded = org.cyrafen.ui.Dialogs.showChoiceDialog(
                        stageOf(), darkMode, org.cyrafen.ui.MessageSeverity.INFO,
                        I18n.translate("license.dialog.title"),
                        I18n.translate("license.prewarn.header"),
                        I18n.formatMessage("license.prewarn.text", needs, remain),
                        I18n.translate("license.activateBtn"),
                        I18n.translate("license.prewarn.continue"));
                if (upgraded) {
                    LicenseDialogs.activate(stageOf());
                    // true is passed because this path only runs while the tier is Free.
                    applyLicenseTransitionAfterDialog(true);
                }
                // The scan starts whichever button was chosen.
                startScan();
            });
        });
    }

    /** 统计目录下的媒体文件数（无法遍历的目录忽略） */
    private int countIncomingMedia(List<Path> watchPaths) {
        int count = 0;
        for (Path root : watchPaths) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Files.walk count is a long and is narrowed to int here.
                count += (int) paths
                        .filter(Files::isRegularFile)
                        .filter(FileScanner::isMediaFile)
                        .count();
            } catch (Exception ignored) {

            }
        }
        return count;
    }

    private boolean startupLoadTruncated;

    /**
     * 启动扫描。
     * <p>有数据库时先在扫描线程检查其状态：环境问题 → 提示后照常扫描；版本高于本程序 → 提示后退出；
     * 损坏或缺失且可恢复 → 经 {@link #handleDbFailure} 恢复后再扫描；其余情况直接扫描。
     * 无数据库时直接 {@link #doScan}。
     *
     * @return 已有扫描在进行时返回 false
     */
    private boolean startScan() {
        // The compare-and-set lets only one scan start. A caller that loses gets false and a
        // status message instead.
        if (!scanning.compareAndSet(false, true)) {
            statusLabel.setText(I18n.translate("main.status.scanning"));
            return false;
        }
        // This is a one-shot flag: it is cleared as soon as it is used.
        if (armLoadingOverlayOnScanStart) {
            armLoadingOverlayOnScanStart = false;
            showLoadingOverlay(true);
        }
        scanStartTimeMs = System.currentTimeMillis();
        WarmupScheduler.getInstance().markScanning(true);
        ScanCoordinator.getInstance().setActive(true);
        List<Path> watchPaths = config.getEnabledWatchPaths();

        // 新扫描不继承旧选中
        clearSelection();

        Map<String, PhotoItem> knownFiles = new HashMap<>();
        Map<String, List<String>> restoredTags = new HashMap<>();
        Map<String, Object[]> restoredFolderMetas = new HashMap<>();

        if (db != null) {
            scanExecutor.submit(() -> {
                // The database is opened on the scan thread, so a slow or failing open does not
                // block the UI.
                db.open();
                // 1) 环境问题：提示用户，照常扫描，不触发恢复流程
                if (db.isFailed() && db.isEnvironmentError()) {
                    Log.warn(() -> "[PV-DB-RECOVER] 环境问题，提示用户重启");
                    Platform.runLater(() -> org.cyrafen.ui.Dialogs.showMessageDialog(
                            stageOf(), darkMode, org.cyrafen.ui.MessageSeverity.ERROR,
                            I18n.translate("main.dialog.envError"),
                            I18n.translate("main.dialog.envErrorHint")));
                    loadKnownAndScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
                // 2) 库版本高于本程序：提示后退出，不提供恢复/重建
                } else if (db.isFailed() && db.isNewerVersion()) {
                    Log.warn(() -> "[PV-DB] 库版本高于本程序，提示后退出（不提供恢复/重建）");
                    Platform.runLater(() -> {
                        cancelLoadingTimeout();
                        showLoadingOverlay(false);
                        org.cyrafen.ui.Dialogs.showMessageDialog(
                                stageOf(), darkMode, org.cyrafen.ui.MessageSeverity.ERROR,
                                I18n.translate("main.dialog.dbTooNew"),
                                I18n.translate("main.dialog.dbTooNewHint"));
                        closeApplication();
                    });
                // 3) 库损坏 + 有备份服务 + 本会话尚未提示过：触发恢复流程
                } else if (db.isFailed() && backupService != null && !dbRecoveryPrompted) {
                    Log.info(() -> "[PV-DB-RECOVER] DB 损坏，触发恢复流程");
                    // The continuation resubmits to the scan executor, so loading and scanning
                    // stay on the scan thread after the dialog.
                    handleDbFailure(() -> scanExecutor.submit(() -> {
                        loadKnownAndScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
                    }), false);
                // 4) 损坏但已提示过或无备份服务 → 直接扫描
                } else if (db.isFailed()) {
                    if (backupService != null) {
                        Log.warn(() -> "[PV-DB-RECOVER] DB 仍损坏，已有备份服务但本会话已提示过，不再重复弹框（重启应用可重试其它备份）");
                    } else {
                        Log.warn(() -> "[PV-DB-RECOVER] DB 损坏但无备份服务，降级内存模式");
                    }
                    loadKnownAndScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
                // 5) 库文件缺失 + 有备份 + 本会话尚未提示过 → 恢复选择
                } else if (db.isFileMissing() && db.hasBackups() && !dbRecoveryPrompted) {
                    Log.info(() -> "[PV-DB-RECOVER] 库文件缺失但检测到备份，触发恢复选择");
                    handleDbFailure(() -> scanExecutor.submit(() -> {
                        loadKnownAndScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
                    }), true);
                } else {
                    if (db.isFileMissing() && db.hasBackups()) {
                        Log.warn(() -> "[PV-DB-RECOVER] 库文件缺失且存在历史备份，但本会话已提示过，不再重复弹框（重启应用可重试）");
                    }
                    loadKnownAndScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
                }
            });
        } else {
            // Without a database there is nothing to open or recover, so the scan starts at once
            // with empty maps.
            doScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
        }
        return true;
    }

}

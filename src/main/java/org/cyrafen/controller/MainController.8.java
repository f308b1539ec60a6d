package org.cyrafen.controller;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.FxBatcher;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;
import org.cyrafen.util.NaturalStringComparator;

public class MainController {

    // ==================== FXML 注入 ====================
    @FXML
    private ComboBox<String> sortCombo;
    @FXML
    private Label statusLabel;
    @FXML
    private Label countLabel;

    // ==================== 服务 ====================
    private final Set<PhotoItem> selection = new LinkedHashSet<>();
    private final Map<PhotoItem, List<String>> tagMap = new HashMap<>();
    private final AppSettings config = AppSettings.load();
    private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);
    /**
     * A single daemon thread runs incremental scans one after another and does not keep the JVM
     * alive on exit.
     */
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(runnable -> Thread.ofPlatform()
            .daemon(true).name("scan", 0L).unstarted(runnable));
    private final AtomicBoolean scanning = new AtomicBoolean();
    /** 应用退出信号：增量扫描据此中止。 */
    private final AtomicBoolean appExiting = new AtomicBoolean();
    /** 增量扫描因数量上限丢弃过文件时置位。 */
    private volatile boolean droppedAtCap;
    /** 按类型统计图片 / 视频 / 音频各自数量，用于底部统计栏分类显示。 */
    private int imageCount;
    private int videoCount;
    private int audioCount;
    /** 已物理删除的绝对路径集合；文件重新入库时从中移除。 */
    private final Set<String> purgedPaths = ConcurrentHashMap.newKeySet();
    private final List<PhotoItem> master = new ArrayList<>();
    private final Map<Path, PhotoItem> byPath = new HashMap<>();
    /**
     * Buckets iterate in descending key order.
     */
    private final TreeMap<String, List<PhotoItem>> buckets = new TreeMap<>(Comparator.reverseOrder());
    // ── 每文件夹装饰信息 ──
    private record FolderMeta(Path path, String displayName, long sortDate, String color) {
    }

    private final Map<Path, FolderMeta> folderMetas = new HashMap<>();
    private final Map<Path, Integer> folderCounts = new HashMap<>();

    /** 库时代计数：每次增量扫描收尾时递增。 */
    private final AtomicLong warmupLibEpoch = new AtomicLong();
    /**
     * Watch events are kept in arrival order. Each value is handed to the scanner through
     * before::get.
     */
    private final Map<Path, Path> pendingWatch = new LinkedHashMap<>();
    // 文件夹绝对路径 → 未读文件数
    private final Map<Path, Integer> unreadCounts = new HashMap<>();

    // ==================== UI 状态 ====================
    /** 详情视图下的表格控制器。 */
    private DetailTableController detailTableCtrl;
    private String detailSortColumn = "captured";
    private boolean detailSortAsc = false;
    // 程序化改 sortCombo 时抑制其监听，防止反向触发
    private boolean suppressSortComboListener;

    // ==================== 扫描提示横幅（无边框独立窗口） ====================
    private Stage toastStage;
    private StackPane toastWrap;
    private HBox toastBox;
    private Label toastLabel;
    private ProgressBar toastBar;
    private FontIcon toastIcon;
    /** 当前 Toast 显示的起始时刻（毫秒），供隐藏时计算是否达到最短展示时长。 */
    private long toastShownAt;
    /** 当前 Toast 的最短展示时长（毫秒）。 */
    private long toastMinShowMillis = 2500;
    private PauseTransition toastHideDelay;
    /** 由 {@link #showToast} 启动、到时结束的定时器；新 Toast 复用同一个定时器。 */
    private PauseTransition toastInfoTimer;

    /** 图库数据版本，媒体计数变动时递增。 */
    private long galleryDataVersion;
    /**
     * -1 marks the sorted cache as stale.
     */
    private long sortedCacheVersion = -1L;

    private enum ToastKind {
        /**
         * SCAN has no icon and no extra style class. It shows the progress bar instead.
         */
        SCAN(null, null),
        SUCCESS("fltral-checkmark-24", "toast-success"),
        WARNING("fltrmz-warning-24", "toast-warning");

        final String iconCode;
        final String cssClass;

        ToastKind(String iconCode, String cssClass) {
            this.iconCode = iconCode;
            this.cssClass = cssClass;
        }
    }

    // ==================== 增量路径 ====================

    /** 把待处理的监听变更交给后台增量扫描，收尾后刷新界面并继续排空。 */
    private void drainPendingWatch() {
        if (pendingWatch.isEmpty()) return;
        // Only one drain runs at a time. A call made while a scan is in progress returns at once,
        // and the onDone handler calls this method again to pick up anything that queued
        // meanwhile.
        if (!scanning.compareAndSet(false, true)) return;

        List<Path> paths = new ArrayList<>();
        Map<Path, Path> before = new HashMap<>();
        for (Map.Entry<Path, Path> e : pendingWatch.entrySet()) {
            paths.add(e.getKey());
            before.put(e.getKey(), e.getValue());
        }
        // The queue is emptied before the scan starts, so watch events that arrive during the scan
        // are kept for the next drain instead of being lost.
        pendingWatch.clear();
        if (paths.isEmpty()) {
            Log.info(() -> "[PV-WATCH] 待办全部已入库，跳过");
            scanning.set(false);
            return;
        }
        // The background task reads this copy rather than byPath, which the enqueued batches keep
        // changing. It also marks which files were already in the library when the cap was
        // reached.
        final Set<Path> knownSnapshot = new HashSet<>(byPath.keySet());
        final boolean deferCheck = freeLibraryAtCap(knownSnapshot.size());
        final java.util.concurrent.atomic.AtomicBoolean droppedThisDrain = new java.util.concurrent.atomic.AtomicBoolean(false);
        scanExecutor.submit(() -> {
            // The toast appears only if at least one path is new to the library and still exists
            // on disk. Deletions and edits to known files never raise it.
            if (!deferCheck && paths.stream().anyMatch(p -> !knownSnapshot.contains(p) && Files.exists(p))) {
                Platform.runLater(() -> showScanToast(I18n.translate("toast.scanningNew")));
            }
            try {
                new FileScanner().scan(paths, before::get, new FileScanner.ScanListener() {
                    @Override
                    public void onBatch(List<PhotoItem> batch, int total) {
                        int quota = freeQuota(batch.size());
                        // A quota of zero or less means the cap is reached. From then on only
                        // updates to known files get through, and new files are dropped.
                        boolean walled = quota <= 0;
                        // 已达上限时只放行已入库的文件
                        List<PhotoItem> committed;
                        if (walled) {
                            committed = new ArrayList<>();
                            for (PhotoItem it : batch) {
                                if (knownSnapshot.contains(it.path())) committed.add(it);
                            }
                            if (committed.size() < batch.size()) {
                                droppedAtCap = true;
                                droppedThisDrain.set(true);
                            }
                            if (committed.isEmpty()) return;
                        } else {
                            // The batch is cut to the quota and copied rather than kept as a view
                            // of batch. Example: with a quota of 3 and a batch of 5, the first 3
                            // are committed and 2 are dropped.
                            committed = quota < batch.size() ? new ArrayList<>(batch.subList(0, quota)) : batch;
                            if (committed.size() < batch.size()) {
                                droppedAtCap = true;
                                droppedThisDrain.set(true);
                            }
                        }
                        FxBatcher.getInstance().enqueue(() -> {
                            for (PhotoItem item : committed) {
                                PhotoItem old = byPath.get(item.path());
                                if (old != null) {
                                    // An unchanged size and modification time means nothing to do
                                    // for this entry.
                                    if (old.size() == item.size() && old.modified() == item.modified()) continue;
                                    // 文件遭改动：替换旧条目，沿用收藏、旋转与未读状态
                                    item.setFavorite(old.favorite());
                                    item.setUserRotation(old.userRotation());
                                    item.setUnread(old.unread());
                                    // The old entry is swapped out of every collection that holds
                                    // it (master, buckets, tagMap, selection, byPath). This keeps
                                    // them pointing at the same object.
                                    int idx = master.indexOf(old);
                                    if (idx >= 0) master.set(idx, item);
                                    // The old entry is removed from its old year-month bucket
                                    // because its capture month may have changed.
                                    List<PhotoItem> b = buckets.get(old.yearMonth());
                                    if (b != null) {
                                        b.remove(old);
                                        if (b.isEmpty()) buckets.remove(old.yearMonth());
                                    }
                                    List<String> tags = tagMap.remove(old);
                                    if (tags != null) tagMap.put(item, tags);
                                    if (selection.remove(old)) selection.add(item);
                                    byPath.put(item.path(), item);
                                    buckets.computeIfAbsent(item.yearMonth(), k -> new ArrayList<>()).add(item);
                                    // Counts change only when the media kind changes. Otherwise
                                    // galleryDataVersion is left as it is.
                                    if (old.kind() != item.kind()) {
                                        adjustMediaCount(old, -1);
                                        adjustMediaCount(item, +1);
                                    }
                                } else {
                                    purgedPaths.remove(item.absolutePath());
                                    master.add(item);
                                    byPath.put(item.path(), item);
                                    buckets.computeIfAbsent(item.yearMonth(), k -> new ArrayList<>()).add(item);
                                    // Folder counts, folder sort date and unread counts grow only
                                    // for new files. A replaced file keeps its place.
                                    folderCounts.merge(item.path().getParent(), 1, Integer::sum);
                                    accumulateFolderSortDate(item.path().getParent(), item.captured());
                                    // 新增文件标为未读
                                    item.setUnread(true);
                                    unreadCounts.merge(item.path().getParent(), 1, Integer::sum);
                                    adjustMediaCount(item, +1);
                                }
                            }
                            incrementalGallerySync();
                        });

                        // saveAll receives every committed item, including those the UI step skips
                        // as unchanged.
                        if (db != null) {
                            db.saveAll(committed);
                        }
                        // The license notice fires only when the quota cut a batch partway. It
                        // does not repeat while fully walled.
                        if (!walled && committed.size() < batch.size()) notifyLicenseWall();
                    }

                    @Override
                    public void onDone(FileScanner.ScanStats stats) {
                        Platform.runLater(() -> {

                            // Drain first so every batch queued by this scan is applied before the
                            // flag is cleared and the trees are rebuilt.
                            FxBatcher.getInstance().drain();
                            // This must be cleared before the drainPendingWatch call below, or its
                            // compareAndSet would fail.
                            scanning.set(false);
                            warmupLibEpoch.incrementAndGet();

                            hideScanToast();
                            if (db != null) {
                                Map<String, Long> dates = new HashMap<>();
                                for (Map.Entry<Path, FolderMeta> e : folderMetas.entrySet())
                                    dates.put(e.getKey().toString(), e.getValue().sortDate());
                                db.saveFolderSortDates(dates);
                            }
                            sortBuckets();

                            buildFolderTree();
                            buildEraTree();
                            rebuildGallery();

                            statusLabel.setText(droppedThisDrain.get()
                                    ? I18n.translate("license.wall.text")
                                    : I18n.formatMessage("main.status.newFiles", stats.addedCount()));

                            Log.info(() -> "[PV-WATCH] 增量完成：新增 " + stats.addedCount()
                                    + "，星标文件夹 " + unreadCounts.keySet());

                            // 扫描期间新到的变更继续排空
                            drainPendingWatch();

                            maybeReconcileAfterOverflow();
                        });
                    }
                }, appExiting::get);
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[PV-SCAN] 增量扫描异常，强制收尾防 scanning 卡死：" + t, t);
                Platform.runLater(() -> {
                    scanning.set(false);
                    warmupLibEpoch.incrementAndGet();
                    hideScanToast();
                    rebuildGallery();
                    drainPendingWatch();
                    maybeReconcileAfterOverflow();
                });
            }
        });
    }

    /** 把创建时间晚于上次退出时刻的条目标为未读，命中时提示。 */
    private void markStartupNewItems(List<PhotoItem> batch) {
        long baseline = config.lastShutdownMillis();
        // Zero or a negative value means no recorded shutdown time, so nothing is marked unread.
        if (baseline <= 0L) {
            return;
        }
        boolean found = false;
        int hits = 0;
        for (PhotoItem item : batch) {
            // The comparison is strict: an item created exactly at the baseline stays read.
            if (item.created() > baseline) {
                item.setUnread(true);
                unreadCounts.merge(item.path().getParent(), 1, Integer::sum);
                found = true;
                hits++;
            }
        }
        if (found) {
            final int hitCount = hits;
            Log.info(() -> "[PV-WATCH] 启动检测：本批命中 " + hitCount
                    + " 个离线新增（基线 " + Instant.ofEpochMilli(baseline) + "）");
            showScanToast(I18n.translate("toast.scanningNew"));
        }
    }

    // ==================== 提示横幅 ====================

    private void buildToastStage() {
        toastBar = new ProgressBar(-1.0);
        toastBar.setPrefWidth(90.0);
        toastIcon = new FontIcon();
        toastIcon.getStyleClass().add("toast-icon");
        toastLabel = LabelFactory.createLabel();
        toastBox = new HBox(10.0, toastBar, toastIcon, toastLabel);
        toastBox.getStyleClass().addAll("scan-toast", "t-body");
        toastBox.setAlignment(Pos.CENTER_LEFT);
        toastWrap = new StackPane(toastBox);
        toastWrap.setPadding(new Insets(20.0));
        toastWrap.getStyleClass().add("app-root");
        toastWrap.getStyleClass().add("toast-stage-root");
        Scene scene = new Scene(toastWrap);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("/styles/base.css").toExternalForm());
        scene.getStylesheets().add(getClass().getResource("/styles/main.css").toExternalForm());
        toastStage = new Stage(StageStyle.TRANSPARENT);
        toastStage.initOwner(stageOf());
        toastStage.setAlwaysOnTop(true);
        toastStage.setScene(scene);
    }

    private void showScanToast(String text) {
        showToast(text, ToastKind.SCAN, 2500L);
    }

    private void showToast(String text, ToastKind kind, long autoHideMillis) {
        if (toastStage == null) {
            buildToastStage();
        }
        boolean scan = kind == ToastKind.SCAN;
        toastLabel.setText(text);
        toastShownAt = System.currentTimeMillis();
        // A scan toast always has a 2500 ms minimum. Other kinds use their auto-hide time as the
        // minimum.
        toastMinShowMillis = scan ? 2500L : autoHideMillis;
        // Pending timers from an earlier toast are stopped so they cannot hide this one.
        if (toastHideDelay != null) {
            toastHideDelay.stop();
        }
        if (toastInfoTimer != null) {
            toastInfoTimer.stop();
        }
        // 扫描型显示进度条，其余显示图标
        toastBar.setVisible(scan);
        toastBar.setManaged(scan);
        toastIcon.setVisible(!scan);
        toastIcon.setManaged(!scan);
        if (!scan) {
            toastIcon.setIconLiteral(kind.iconCode);
        }
        toastBox.getStyleClass().removeAll("toast-success", "toast-warning");
        if (kind.cssClass != null) {
            toastBox.getStyleClass().add(kind.cssClass);
        }
        // Only non-scan toasts hide themselves. A scan toast stays until hideScanToast is called.
        if (!scan) {
            if (toastInfoTimer == null) {
                toastInfoTimer = new PauseTransition();
                toastInfoTimer.setOnFinished(event -> onToastTimerFinished(event));
            }
            toastInfoTimer.setDuration(Duration.millis(autoHideMillis));
            toastInfoTimer.playFromStart();
        }
        boolean dark = config.isDarkMode();
        if (dark && !toastWrap.getStyleClass().contains("dark")) {
            toastWrap.getStyleClass().add("dark");
        } else if (!dark) {
            toastWrap.getStyleClass().remove("dark");
        }
        // A toast already on screen is resized and moved back into the corner without fading in
        // again.
        if (toastStage.isShowing()) {
            toastStage.sizeToScene();
            Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
            toastStage.setX(visualBounds.getMaxX() - toastStage.getWidth());
            toastStage.setY(visualBounds.getMaxY() - toastStage.getHeight());
            return;
        }
        // Opacity starts at 0 so the fade-in below begins from invisible.
        toastBox.setOpacity(0.0);
        toastStage.show();
        // The size is taken after show() so that getWidth and getHeight hold real values for
        // corner placement.
        toastStage.sizeToScene();
        // 贴放在主屏可视区域右下角
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        toastStage.setX(visualBounds.getMaxX() - toastStage.getWidth());
        toastStage.setY(visualBounds.getMaxY() - toastStage.getHeight());
        FadeTransition transition = new FadeTransition(Duration.millis(180.0), toastBox);
        transition.setToValue(1.0);
        transition.play();
    }

    /** 未达最短展示时长时延后隐藏，否则直接淡出。 */
    private void hideScanToast() {
        if (toastStage != null && toastStage.isShowing()) {
            long shown = System.currentTimeMillis() - toastShownAt;
            // Example: shown for 900 ms with a 2500 ms minimum, hiding is delayed by 1600 ms.
            if (shown < toastMinShowMillis) {
                if (toastHideDelay == null) {
                    toastHideDelay = new PauseTransition();
                    toastHideDelay.setOnFinished(event -> onToastHideDelayFinished(event));
                }
                toastHideDelay.setDuration(Duration.millis(toastMinShowMillis - shown));
                toastHideDelay.playFromStart();
                return;
            }
            fadeOutToast();
        }
    }

    private void fadeOutToast() {
        if (toastStage != null && toastStage.isShowing()) {
            FadeTransition transition = new FadeTransition(Duration.millis(220.0), toastBox);
            // The fade starts from the current opacity, so a toast still fading in does not jump.
            transition.setFromValue(toastBox.getOpacity());
            transition.setToValue(0.0);
            transition.setOnFinished(event -> onToastFadedOut(event));
            transition.play();
        }
    }

    // ==================== 统计栏 ====================

    private void updateCountLabel() {
        countLabel.setText(countText(imageCount + videoCount + audioCount, imageCount, videoCount, audioCount));
    }

    private void updateCountLabel(List<PhotoItem> visible) {
        int img = 0;
        int vid = 0;
        int aud = 0;
        for (PhotoItem item : visible) {
            // Anything that is neither image nor video is counted as audio.
            if (item.image()) {
                img++;
            } else if (item.video()) {
                vid++;
            } else {
                aud++;
            }
        }
        countLabel.setText(countText(img + vid + aud, img, vid, aud));
    }

    private void updateCountLabelFromRows(List<GroupRow> rows) {
        int img = 0;
        int vid = 0;
        int aud = 0;
        for (GroupRow row : rows) {
            for (PhotoItem item : row.photos()) {
                if (item.image()) {
                    img++;
                } else if (item.video()) {
                    vid++;
                } else {
                    aud++;
                }
            }
        }
        countLabel.setText(countText(img + vid + aud, img, vid, aud));
    }

    /** 多于一种媒体类型时附带分类明细，否则只显示总数。 */
    private static String countText(int total, int img, int vid, int aud) {
        // Details are shown only when two or more kinds are present. Example: 3 images, 0 videos
        // and 2 audio files give the detailed text, while 5 images alone give only the total. A
        // total of 0 always gives the plain total.
        if (total != 0 && (img > 0 ? 1 : 0) + (vid > 0 ? 1 : 0) + (aud > 0 ? 1 : 0) > 1) {
            StringBuilder builder = new StringBuilder();
            if (img > 0) {
                builder.append(I18n.formatMessage("main.status.partImages", img));
            }
            if (vid > 0) {
                builder.append(builder.length() > 0 ? " · " : "")
                        .append(I18n.formatMessage("main.status.partVideos", vid));
            }
            if (aud > 0) {
                builder.append(builder.length() > 0 ? " · " : "")
                        .append(I18n.formatMessage("main.status.partAudios", aud));
            }
            return I18n.formatMessage("main.status.countWithDetail", total, builder.toString());
        }
        return I18n.formatMessage("main.status.countTotal", total);
    }

    /** 按条目类型增减计数，并使图库数据版本失效。 */
    private void adjustMediaCount(PhotoItem item, int delta) {
        if (item.image()) {
            imageCount += delta;
        } else if (item.video()) {
            videoCount += delta;
        } else {
            audioCount += delta;
        }
        // Each single change bumps the version, so a full recompute bumps it once per item.
        galleryDataVersion += 1L;
    }

    private void recomputeMediaCount() {
        audioCount = 0;
        videoCount = 0;
        imageCount = 0;
        for (PhotoItem item : master) {
            adjustMediaCount(item, 1);
        }
    }

    // ==================== 排序 ====================

    private void sortBuckets() {
        Comparator<PhotoItem> comparator = currentComparator();
        for (List<PhotoItem> list : buckets.values()) {
            list.sort(comparator);
        }
    }

    private Comparator<PhotoItem> currentComparator() {
        String value = sortCombo.getValue();
        // A null combo value sorts by name.
        if (value == null) {
            value = "name";
        }
        Comparator<PhotoItem> comparator;
        switch (value) {
            case "name":
                comparator = Comparator.comparing(PhotoItem::name, NaturalStringComparator.instance());
                break;
            case "size":
                // Largest files come first.
                comparator = Comparator.comparingLong(PhotoItem::size).reversed();
                break;
            case "favorite":
                // Favorites come first, since reversed Boolean order puts true first, then newest
                // capture.
                comparator = Comparator.comparing(PhotoItem::favorite).reversed()
                        .thenComparing(Comparator.comparingLong(PhotoItem::captured).reversed());
                break;
            // Every other value, including "date_desc", sorts newest capture first.
            default:
                comparator = Comparator.comparingLong(PhotoItem::captured).reversed();
                break;
        }
        return comparator;
    }

    private Comparator<PhotoItem> detailComparator() {
        Comparator<PhotoItem> comparator;
        switch (detailSortColumn) {
            case "name":
                comparator = Comparator.comparing(PhotoItem::name, NaturalStringComparator.instance());
                break;
            case "type":
                comparator = Comparator.comparing(PhotoItem::extension, NaturalStringComparator.instance());
                break;
            case "captured":
                comparator = Comparator.comparingLong(PhotoItem::captured);
                break;
            case "modified":
                comparator = Comparator.comparingLong(PhotoItem::modified);
                break;
            case "size":
                comparator = Comparator.comparingLong(PhotoItem::size);
                break;
            default:
                comparator = Comparator.comparingLong(PhotoItem::captured);
                break;
        }
        // The base comparators are ascending, so descending order reverses them.
        return detailSortAsc ? comparator : comparator.reversed();
    }

    public void onTableSortChanged(String column, boolean asc) {
        detailSortColumn = column;
        detailSortAsc = asc;
        syncSortComboFromTable();
        // -1 never equals galleryDataVersion, which starts at 0 and only grows, so the next
        // rebuild must re-sort.
        sortedCacheVersion = -1L;
        rebuildGallery();
    }

    /** 把详情表格的排序列映射回 sortCombo，期间抑制其监听。 */
    private void syncSortComboFromTable() {
        String comboValue;
        // Columns without a combo entry, such as "type", fall back to "name". Both date columns
        // map to "date_desc".
        switch (detailSortColumn) {
            case "name":
                comboValue = "name";
                break;
            case "captured":
            case "modified":
                comboValue = "date_desc";
                break;
            case "size":
                comboValue = "size";
                break;
            default:
                comboValue = "name";
                break;
        }
        // Skip when the value already matches, so no change event fires.
        if (comboValue.equals(sortCombo.getValue())) {
            return;
        }
        // The finally block clears the flag even if a listener throws, so later user changes are
        // not ignored.
        suppressSortComboListener = true;
        try {
            sortCombo.setValue(comboValue);
        } finally {
            suppressSortComboListener = false;
        }
    }

    private void applyComboToDetailSort(String comboValue) {
        // A null combo value is treated as "name", matching currentComparator.
        switch (comboValue == null ? "name" : comboValue) {
            case "name":
                detailSortColumn = "name";
                detailSortAsc = true;
                break;
            case "size":
                detailSortColumn = "size";
                detailSortAsc = false;
                break;
            default:
                detailSortColumn = "captured";
                detailSortAsc = false;
                break;
        }
        // detailTableCtrl must be set before this is called.
        detailTableCtrl.setSortFromCombo(detailSortColumn, detailSortAsc);
    }
}

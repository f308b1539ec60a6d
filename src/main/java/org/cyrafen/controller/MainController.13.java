package org.cyrafen.controller;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.AboutDialog;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.FeedbackDialog;
import org.cyrafen.ui.ItemInfoDialog;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.ui.LicenseDialog;
import org.cyrafen.ui.LogSettingsDialog;
import org.cyrafen.ui.MessageSeverity;
import org.cyrafen.ui.TransferDialog;
import org.cyrafen.util.Log;

/**
 * 主界面控制器。
 */
public class MainController {

    // ══════════════════════════════════════════════════════════
    //  FXML 绑定
    // ══════════════════════════════════════════════════════════
    @FXML private ToggleButton folderModeBtn, eraModeBtn;
    @FXML private ComboBox<String> viewModeCombo;
    @FXML private ListView<GroupRow> galleryList;
    @FXML private VBox welcomePane;
    private TrayManager trayManager;
    // ── 菜单单选绑定 ──
    @FXML private RadioMenuItem menuViewLarge, menuViewDetail, menuViewTimeline;
    @FXML private RadioMenuItem menuSidebarFolder, menuSidebarTimeline;
    @FXML private Label statusLabel;
    @FXML private StackPane galleryStack;

    // ── 时光胶囊模式 ──
    private HBox timeCapsuleBanner;
    private boolean darkMode = false;
    /**
     * Keeps the order in which items were selected, which onInfo passes on.
     */
    private final Set<PhotoItem> selection = new LinkedHashSet<>();
    private final Map<PhotoItem, List<String>> tagMap = new HashMap<>();

    // ══════════════════════════════════════════════════════════
    //  持久化 & 后台扫描（管理非 UI 状态）
    // ══════════════════════════════════════════════════════════
    private final AppSettings config = AppSettings.getInstance();
    private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);
    private final DiskCache diskCache = new DiskCache(AppInfo.getCacheDir(), db);
    /** 扫描等后台任务：单线程守护线程执行。 */
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(run ->
        Thread.ofPlatform()
              .daemon(true).name("scan", 0).unstarted(run));
    /** 删除：独立单线程，不阻塞扫描。 */
    private final ExecutorService deleteExecutor = Executors.newSingleThreadExecutor(run ->
        Thread.ofPlatform()
              .daemon(true).name("delete", 0).unstarted(run));
    /**
     * Read by finishDelete to decide whether the watcher may restart.
     */
    private final java.util.concurrent.atomic.AtomicBoolean scanning = new java.util.concurrent.atomic.AtomicBoolean();
    /** 应用正在退出；此时后台回调不再碰 UI。 */
    private final java.util.concurrent.atomic.AtomicBoolean appExiting =
            new java.util.concurrent.atomic.AtomicBoolean();
    /** 已删除的绝对路径。 */
    private final Set<String> purgedPaths = ConcurrentHashMap.newKeySet();

    // ══════════════════════════════════════════════════════════
    //  数据模型
    // ══════════════════════════════════════════════════════════
    private final List<PhotoItem> master = new ArrayList<>();
    private final Map<Path, PhotoItem> byPath = new HashMap<>();
    /**
     * Keys are sorted descending, so the greatest key comes first.
     */
    private final TreeMap<String, List<PhotoItem>> buckets = new TreeMap<>(Comparator.reverseOrder());
    private final Map<Path, Integer> folderCounts = new HashMap<>();
    private boolean filterFavorites;
    // ── 时光胶囊模式 ──
    private boolean filterTimeCapsule;
    /**
     * Always replaced, never mutated, because both List.of and toList give unmodifiable lists.
     */
    private List<PhotoItem> timeCapsulePhotos = List.of();
    private boolean capsuleWasOnWelcome;
    // 图块代数：每次刷新画廊时递增
    private int tileGeneration;
    // 相册照片路径缓存
    private final Map<Integer, Set<String>> albumPhotoPaths = new HashMap<>();
    private final Map<Integer, Integer> albumCounts = new HashMap<>();

    private enum ToastKind {
        /**
         * SCAN has no icon and no extra style class.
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

    /**
     * Runs after the recycle-bin pass. It is only entered when some items could not be trashed,
     * and it offers to delete those permanently. removedPaths is shared with the delete thread and
     * is only read again in finishDelete after the runLater hand-off.
     */
    private void permPhase(List<PhotoItem> items, Set<String> removedPaths,
                           List<PhotoItem> trashFailed, TransferDialog progress,
                           boolean cancelled, Runnable afterDelete) {
        Log.info(() -> "[PV-DEL-DBG] permPhase() trashFailed.size=" + trashFailed.size()
                + ", cancelled=" + cancelled + ", appExiting=" + appExiting.get());
        // While the app is exiting, only the progress dialog is closed. No model or UI state is
        // changed.
        if (appExiting.get()) { if (progress != null) progress.hideAsync(); return; }
        if (trashFailed.isEmpty() || cancelled) {
            finishDelete(items, removedPaths, trashFailed, progress, afterDelete, true); return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        Dialogs.applyDialogStyleWithSeverity(confirm, darkMode, MessageSeverity.WARNING);
        confirm.setTitle(I18n.translate("dialog.trashFail.title"));
        confirm.setHeaderText(I18n.translate("dialog.trashFail.header"));
        confirm.setContentText(I18n.formatMessage("dialog.trashFail.content", trashFailed.size()));
        confirm.initOwner(stageOf());
        Button okBtn = (Button) confirm.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.getStyleClass().addAll("btn", "accent");
        okBtn.setText(I18n.translate("dialog.trashFail.permanent"));
        ((Button) confirm.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));
        var result = confirm.showAndWait();
        // Closing the dialog without pressing a button yields an empty result, which is treated
        // like Cancel.
        if (result.orElse(ButtonType.CANCEL) != ButtonType.OK) {
            finishDelete(items, removedPaths, trashFailed, progress, afterDelete, true); return;
        }
        final int total = trashFailed.size();
        deleteExecutor.submit(() -> {
            for (int i = 0; i < total; i++) {
                PhotoItem it = trashFailed.get(i);
                if (progress != null) {
                    // Cancelling stops the loop but still reaches finishDelete, so items deleted
                    // so far are purged and reported.
                    if (progress.isCancelled()) break;
                    // Progress is reported before the item is deleted. For example, the third of
                    // 10 items shows 0.2. total is never zero here because an empty trashFailed
                    // returned earlier.
                    progress.setProgress((double) i / total, it.name());
                }
                // deleteIfExists does not throw for a file that is already gone, so such an item
                // still counts as removed.
                try { Files.deleteIfExists(it.path()); removedPaths.add(it.absolutePath()); }
                catch (Exception e) { Log.error(() -> "[PV-DEL] 永久删除失败：" + it.path() + " → " + e.getMessage(), e); }
            }
            // finishDelete touches the status label, the toast and the in-memory indexes, so it
            // has to run on the FX thread.
            Platform.runLater(() -> finishDelete(items, removedPaths, trashFailed, progress, afterDelete, true));
        });
    }

    /**
     * Only items whose absolute path is in removedPaths count as deleted. The rest are reported as
     * failures. For example, 10 items with 7 removed give ok=7 and fail=3, and the toast becomes a
     * warning.
     */
    private void finishDelete(List<PhotoItem> items, Set<String> removedPaths,
                              List<PhotoItem> trashFailed, TransferDialog progress,
                              Runnable afterDelete, boolean usedRecycleBin) {
        Log.info(() -> "[PV-DEL-DBG] finishDelete() 开始, items.size=" + items.size()
                + ", removedPaths.size=" + removedPaths.size()
                + ", afterDelete=" + (afterDelete != null));
        if (progress != null) progress.hideAsync();
        if (appExiting.get()) {
            Log.warn(() -> "[PV-DEL-DBG] finishDelete: appExiting=true，跳过清理");
            return;
        }
        List<PhotoItem> deleted = new ArrayList<>();
        for (PhotoItem it : items) if (removedPaths.contains(it.absolutePath())) deleted.add(it);
        Log.info(() -> "[PV-DEL-DBG] finishDelete: deleted.size=" + deleted.size() + ", 开始 purgeItems");
        // A failure while purging is only logged, so the status text, toast, watcher restart and
        // afterDelete still run.
        try {
            purgeItems(deleted);
        } catch (Exception e) {
            Log.error(() -> "[PV-DEL-DBG] purgeItems 异常: " + e, e);
        }
        int ok = deleted.size();
        int fail = items.size() - ok;
        StringBuilder msg = new StringBuilder(I18n.formatMessage("main.status.deleted", ok));
        if (fail > 0) msg.append(I18n.formatMessage("main.status.deletedPartial", ok, fail));
        // The recover hint appears only when every item went to the recycle bin. It is left out as
        // soon as any item needed the permanent path.
        if (usedRecycleBin && trashFailed.isEmpty())
            msg.append(I18n.translate("main.status.deletedRecover"));
        statusLabel.setText(msg.toString());
        showToast(msg.toString(), fail > 0 ? ToastKind.WARNING : ToastKind.SUCCESS, 4200L);
        // The watcher is not restarted while a scan is running.
        if (!scanning.get()) startWatcher();
        if (afterDelete != null) {
            Log.info(() -> "[PV-DEL-DBG] 执行 afterDelete 回调");
            try { afterDelete.run(); Log.info(() -> "[PV-DEL-DBG] afterDelete 回调完成"); }
            catch (Exception e) { Log.error(() -> "[PV-DEL-DBG] afterDelete 回调异常: " + e, e); }
        } else Log.info(() -> "[PV-DEL-DBG] afterDelete 为 null，跳过回调");
    }

    // ══════════════════════════════════════════════════════════
    //  条目生命周期管理
    // ══════════════════════════════════════════════════════════
    private void purgeItems(List<PhotoItem> gone) {
        // An empty list returns before any rebuild, so nothing is redrawn.
        if (gone.isEmpty()) return;
        Set<String> goneSet = new HashSet<>();
        for (PhotoItem it : gone) goneSet.add(it.absolutePath());
        // Recorded in the concurrent set so background threads can see these paths as removed.
        purgedPaths.addAll(goneSet);
        org.cyrafen.runtime.WarmupScheduler.instance().forget(gone);
        for (PhotoItem it : gone) {
            // The favorite count must be adjusted before the album references below are removed.
            // isFavNotInAlbum reads album membership, and once the path is gone from the albums
            // every favorite would look album-free.
            if (isFavNotInAlbum(it)) adjustFavCount(-1);
            // master / byPath / buckets 三处索引同步
            master.remove(it);
            byPath.remove(it.path());
            List<PhotoItem> bl = buckets.get(it.yearMonth());
            // An emptied year-month bucket is dropped so no empty group remains in buckets.
            if (bl != null) { bl.remove(it); if (bl.isEmpty()) buckets.remove(it.yearMonth()); }
            // 标签
            tagMap.remove(it);
            // 相册引用
            {
                // Album sets are keyed by path().toString(), while goneSet and the caches use
                // absolutePath().
                String p = it.path().toString();
                for (var e : albumPhotoPaths.entrySet()) {
                    if (e.getValue().remove(p)) {
                        albumCounts.merge(e.getKey(), -1, Integer::sum);
                        albumIndexRemove(p, e.getKey());
                    }
                }
                albumIndexRemoveAll(p);
            }
            selection.remove(it);
            adjustMediaCount(it, -1);
            folderCounts.merge(it.path().getParent(), -1, Integer::sum);
            if (diskCache != null) diskCache.evict(it.absolutePath());
        }
        if (db != null) db.removePhotos(goneSet);
        trayManager.removeByPaths(goneSet);
        // 时光胶囊模式下：从胶囊列表移除已删除文件，重建画廊
        if (filterTimeCapsule) {
            timeCapsulePhotos = timeCapsulePhotos.stream()
                    .filter(p -> !goneSet.contains(p.absolutePath())).toList();
            // If no capsule photos remain, exitTimeCapsule already rebuilds the gallery, so the
            // return skips a second rebuild.
            if (timeCapsulePhotos.isEmpty()) {
                exitTimeCapsule();
                buildFolderTree();
                buildEraTree();
                updateSelectLabel();
                return;
            }
            // Refreshes the banner count after the removal.
            showTimeCapsuleBanner(timeCapsulePhotos.size());
        }
        rebuildGallery();
        buildFolderTree();
        buildEraTree();
        updateSelectLabel();
    }

    public void favoritePhotos(List<PhotoItem> items) {
        if (items.isEmpty()) return;
        boolean changed = false;
        for (PhotoItem p : items) {
            if (p.favorite()) continue;
            if (!inAnyAlbum(p)) adjustFavCount(1);
            p.setFavorite(true); changed = true;
            if (db != null) db.setFavorite(p.path().toString(), true);
        }
        if (changed) {
            buildFolderTree();
            // Only the favorites filter changes which items are shown. Otherwise, bumping the
            // generation and refreshing redraws the existing cells.
            if (filterFavorites) rebuildGallery(); else { tileGeneration++; galleryList.refresh(); }
        }
    }

    public void unfavoritePhotos(List<PhotoItem> items) {
        if (items.isEmpty()) return;
        for (PhotoItem p : items) {
            if (!p.favorite()) continue;
            // As in purgeItems, the count is checked while album membership is still intact,
            // before the loop below strips the path from every album.
            if (!inAnyAlbum(p)) adjustFavCount(-1);
            p.setFavorite(false);
            // 取消收藏时一并从所有相册移除
            String p2 = p.path().toString();
            for (var e : albumPhotoPaths.entrySet()) {
                if (e.getValue().remove(p2)) {
                    albumCounts.merge(e.getKey(), -1, Integer::sum);
                    albumIndexRemove(p2, e.getKey());
                }
            }
            albumIndexRemoveAll(p2);
            if (db != null) { db.setFavorite(p2, false); db.removeFavorite(p2); }
        }
        // Unlike favoritePhotos, this rebuilds even when no item changed.
        buildFolderTree();
        if (filterFavorites) rebuildGallery(); else { tileGeneration++; galleryList.refresh(); }
    }

    // ── 信息 ──
    @FXML private void onInfo() {
        if (selection.isEmpty()) { statusLabel.setText(I18n.translate("main.status.infoHint")); return; }
        ItemInfoDialog.show(stageOf(), new ArrayList<>(selection));
    }

    // ══════════════════════════════════════════════════════════
    //  查看 / 文件夹 / 时间线 / 退出
    // ══════════════════════════════════════════════════════════
    @FXML private void onFolderView() { folderModeBtn.setSelected(true); }
    @FXML private void onTimelineView() { eraModeBtn.setSelected(true); }
    @FXML private void onViewLargeIcons() { viewModeCombo.setValue("large_icons"); }
    @FXML private void onViewDetailList() { viewModeCombo.setValue("detail_list"); }
    @FXML private void onViewTimeline() { viewModeCombo.setValue("timeline"); }

    private void syncViewMenu() {
        // The menu items may be absent from the loaded layout. In that case there is nothing to
        // sync.
        if (menuViewLarge == null) return;
        switch (viewModeCombo.getValue()) {
            case "detail_list" -> menuViewDetail.setSelected(true);
            case "timeline" -> menuViewTimeline.setSelected(true);
            default -> menuViewLarge.setSelected(true);
        }
    }

    private void syncSidebarMenu() {
        // The menu items may be absent from the loaded layout. In that case there is nothing to
        // sync.
        if (menuSidebarFolder == null) return;
        if (folderModeBtn.isSelected()) menuSidebarFolder.setSelected(true);
        else menuSidebarTimeline.setSelected(true);
    }
    @FXML private void onExit() { onWinClose(); }

    // ── 激活 ──
    @FXML private void onActivation() {
        // The tier is captured before the dialog so a change from free can be detected after it
        // closes.
        boolean wasFree = LicenseTier.getTier() == LicenseTier.Tier.FREE;
        LicenseDialog.show(stageOf());
        applyLicenseTransitionAfterDialog(wasFree);
        refreshHomeUpgrade(); refreshLicenseBanner();
    }

    // ── 关于 ──
    @FXML private void onAbout() { AboutDialog.showAboutDialog(stageOf()); }

    // ── 意见反馈 ──
    @FXML private void onFeedback() { FeedbackDialog.show(stageOf()); }

    // ── 日志设置 ──
    @FXML private void onLogSettings() {
        LogSettingsDialog.showLogSettings(stageOf(), this::setLoggingEnabled);
        refreshWelcomeHints();
    }

    private void setLoggingEnabled(boolean enabled) {
        Log.setEnabled(enabled);
        config.setLogEnabled(enabled);
    }

    // ══════════════════════════════════════════════════════════
    //  时光胶囊模式
    // ══════════════════════════════════════════════════════════

    @FXML private void onTimeCapsule() {
        Log.info(() -> "[PV-TC] onTimeCapsule() 被调用, db=" + (db != null) + ", master.size=" + master.size());
        if (db == null) return;
        // The database load runs on the scan thread. All UI changes are posted back to the FX
        // thread.
        scanExecutor.submit(() -> {
            List<PhotoItem> photos = db.loadTimeCapsulePhotos();
            Log.info(() -> "[PV-TC] loadTimeCapsulePhotos 返回 " + photos.size() + " 张");
            Platform.runLater(() -> {
                if (photos.isEmpty()) {
                    Log.info(() -> "[PV-TC] 无照片，弹出空提示");
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    themeDialog(alert);
                    Dialogs.localizeOkButton(alert);
                    alert.setTitle(I18n.translate("timeCapsule.title")); alert.setHeaderText(null);
                    alert.setContentText(I18n.translate("timeCapsule.empty"));
                    alert.initOwner(stageOf()); alert.showAndWait(); return;
                }
                filterTimeCapsule = true;
                timeCapsulePhotos = photos;
                // Remembered so that exiting the capsule returns to the welcome page if that is
                // where it started.
                capsuleWasOnWelcome = welcomePane != null && welcomePane.isVisible();
                Log.info(() -> "[PV-TC] filterTimeCapsule=true, 准备隐藏欢迎页");
                showWelcomePane(false);
                Log.info(() -> "[PV-TC] galleryList.visible=" + galleryList.isVisible()
                        + " managed=" + galleryList.isManaged()
                        + " welcomeVisible=" + (welcomePane != null && welcomePane.isVisible())
                        + " listW=" + galleryList.getWidth());
                // Capsule mode always shows large icons.
                if (!"large_icons".equals(viewModeCombo.getValue()))
                    viewModeCombo.setValue("large_icons");
                setCapsuleControlsLocked(true);
                showTimeCapsuleBanner(photos.size());
                // The rebuild is posted one more FX turn later, so it runs after the welcome-pane
                // switch and the view-mode change have been handled.
                Platform.runLater(() -> {
                    Log.info(() -> "[PV-TC] 延迟重建: listW=" + galleryList.getWidth()
                            + " fixedCell=" + galleryList.getFixedCellSize());
                    rebuildGallery();
                    Log.info(() -> "[PV-TC] rebuildGallery 完成, galleryList.items="
                            + galleryList.getItems().size()
                            + " galleryList.visible=" + galleryList.isVisible()
                            + " fixedCell=" + galleryList.getFixedCellSize());
                });
                statusLabel.setText(I18n.formatMessage("timeCapsule.status",
                        LocalDate.now().getMonthValue(),
                        LocalDate.now().getDayOfMonth(),
                        photos.size()));
            });
        });
    }

    private void exitTimeCapsule() {
        filterTimeCapsule = false;
        timeCapsulePhotos = List.of();
        setCapsuleControlsLocked(false);
        hideTimeCapsuleBanner();
        // The welcome page comes back when the library is empty or when the capsule was opened
        // from it.
        if (master.isEmpty() || capsuleWasOnWelcome) showWelcomePane(true);
        capsuleWasOnWelcome = false;
        rebuildGallery();
        statusLabel.setText(I18n.translate("fxml.main.status.ready"));
    }

    /** 退出胶囊模式，不恢复到欢迎页，也不重建画廊。 */
    private void leaveTimeCapsuleIfNeeded() {
        if (!filterTimeCapsule) return;
        filterTimeCapsule = false;
        timeCapsulePhotos = List.of();
        setCapsuleControlsLocked(false);
        hideTimeCapsuleBanner();
        capsuleWasOnWelcome = false;
        statusLabel.setText(I18n.translate("fxml.main.status.ready"));
    }

    private void showTimeCapsuleBanner(int count) {
        // The banner is built once and then reused. Its text label must stay at child index 1,
        // which the lookup below relies on.
        if (timeCapsuleBanner == null) {
            timeCapsuleBanner = new HBox(10);
            timeCapsuleBanner.getStyleClass().add("time-capsule-banner");
            timeCapsuleBanner.setAlignment(Pos.CENTER_LEFT);
            timeCapsuleBanner.setPadding(new Insets(8, 14, 8, 14));
            FontIcon icon = new FontIcon("fltral-calendar-24");
            icon.setIconSize(16);
            icon.getStyleClass().add("muted-icon");
            Label textLabel = LabelFactory.emptyLabel();
            textLabel.getStyleClass().addAll("time-capsule-banner-title", "t-title");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Button exitBtn = new Button(I18n.translate("timeCapsule.exit"));
            exitBtn.getStyleClass().add("btn");
            exitBtn.setOnAction(e -> onCapsuleExitClicked(e));
            timeCapsuleBanner.getChildren().addAll(icon, textLabel, spacer, exitBtn);
            // NEGATIVE_INFINITY is USE_PREF_SIZE, so the banner keeps its preferred height instead
            // of stretching to fill the StackPane.
            timeCapsuleBanner.setMaxHeight(Double.NEGATIVE_INFINITY);
            galleryStack.getChildren().add(timeCapsuleBanner);
            StackPane.setAlignment(timeCapsuleBanner, Pos.TOP_CENTER);
            timeCapsuleBanner.heightProperty().addListener((obs, oldH, newH) -> onBannerHeightChanged(obs, oldH, newH));
        }
        // 构建日期文字
        LocalDate now = LocalDate.now();
        // The year range spans all capsule photos. One year uses the single-date text, otherwise
        // the range text, for example 2019 to 2023. Month and day always come from today. Callers
        // only pass a non-empty list; an empty one would leave the sentinel values in place.
        int minYear = Integer.MAX_VALUE, maxYear = Integer.MIN_VALUE;
        for (var p : timeCapsulePhotos) {
            int y = java.time.Instant.ofEpochMilli(p.captured())
                    .atZone(java.time.ZoneId.systemDefault()).getYear();
            if (y < minYear) minYear = y;
            if (y > maxYear) maxYear = y;
        }
        String dateStr = (minYear == maxYear)
                ? I18n.formatMessage("timeCapsule.date.ymd", String.valueOf(minYear),
                String.valueOf(now.getMonthValue()), String.valueOf(now.getDayOfMonth()))
                : I18n.formatMessage("timeCapsule.date.ymdRange", String.valueOf(minYear),
                String.valueOf(maxYear), String.valueOf(now.getMonthValue()),
                String.valueOf(now.getDayOfMonth()));
        ((Label) timeCapsuleBanner.getChildren().get(1))
                .setText(I18n.formatMessage("timeCapsule.banner", dateStr, count));
        syncCapsuleBannerInset();
        timeCapsuleBanner.setVisible(true);
        timeCapsuleBanner.setManaged(true);
    }

    private void hideTimeCapsuleBanner() {
        if (timeCapsuleBanner != null) {
            timeCapsuleBanner.setVisible(false);
            timeCapsuleBanner.setManaged(false);
            galleryList.setPadding(Insets.EMPTY);
        }
    }

}

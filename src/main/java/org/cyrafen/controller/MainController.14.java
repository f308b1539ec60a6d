package org.cyrafen.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.ThemeApplier;
import org.cyrafen.I18n;
import org.cyrafen.util.Log;

/** 主窗口控制器。 */
public class MainController {

    @FXML private ToggleButton themeBtn;
    @FXML private ComboBox<String> viewModeCombo, sortCombo;
    @FXML private ListView<GroupRow> galleryList;
    // 标题栏元素切主题后换亮/暗版资产（应用标志 + 文字 logo）
    @FXML private ImageView titleIcon;
    private ImageView welcomeLogo;
    @FXML private ImageView emptyLogo;
    private org.cyrafen.controller.TrayManager trayManager;

    @FXML private RadioMenuItem menuViewLarge, menuViewDetail, menuViewTimeline;
    @FXML private javafx.scene.control.CheckMenuItem menuDarkMode;
    @FXML private RadioMenuItem menuSimilarStrict, menuSimilarNormal, menuSimilarLoose;
    @FXML private Label statusLabel;

    /** 时间胶囊横幅（代码构建）。 */
    private HBox timeCapsuleBanner;
    // 虚拟分组展开状态（默认全部展开）
    private final java.util.Set<Integer> expandedVgGroups = new java.util.HashSet<>();
    private boolean darkMode = false;

    private final Set<PhotoItem> selection = new LinkedHashSet<>();
    private final AppSettings config = AppSettings.load();
    private PhotoDatabase db = new PhotoDatabase(AppInfo.getDatabasePath(), backupService);
    private final DiskCache diskCache = new DiskCache(org.cyrafen.app.AppInfo.getCacheDir(), db);
    private final HeicDecoder heicDecoder = new HeicDecoder(diskCache, db);
    private final ThumbnailCache thumbnails = new ThumbnailCache(heicDecoder, diskCache);
    /**
     * A single daemon thread runs tasks one at a time in submission order, and it does not keep
     * the JVM alive.
     */
    private final ExecutorService scanExecutor =
            Executors.newSingleThreadExecutor(
                    r -> Thread.ofPlatform().daemon(true).name("scan", 0).unstarted(r));
    /** 重复文件检测流程。 */
    private DupDetectFlow dupFlow;

    private final Map<Path, PhotoItem> byPath = new HashMap<>();
    /** 每文件夹照片数缓存（key=文件夹路径，value=包含的照片数）。 */
    private final Map<Path, Integer> folderCounts = new HashMap<>();
    /** 时间胶囊筛选模式。 */
    private boolean filterTimeCapsule;
    /** 磁贴代次：清缓存等重建时 ++，异步缩略图回调发现代次已变则丢弃结果，避免旧图贴到新磁贴。 */
    private int tileGeneration;
    /** 清缓存重入锁：只允许一次清缓存流程运行。 */
    private final AtomicBoolean cacheClearing = new AtomicBoolean();
    /** 清缓存完成回调队列（参数为错误摘要，null=成功）。 */
    private final ConcurrentLinkedQueue<Consumer<String>> cacheClearCallbacks =
            new ConcurrentLinkedQueue<>();
    private boolean darkClassHookInstalled;

    // ==================== 相册索引 ====================
    /** albumId → 相册名。 */
    private final Map<Integer, String> albumMap = new LinkedHashMap<>();
    /** albumId → 成员文件 path String 集合。 */
    private final Map<Integer, Set<String>> albumPhotoPaths = new HashMap<>();
    /** albumId → 数量（角标用）。 */
    private final Map<Integer, Integer> albumCounts = new HashMap<>();

    // ==================== 虚拟分组索引 ====================
    /** groupId → 分组名。 */
    private final Map<Integer, String> vgMap = new LinkedHashMap<>();
    /** groupId → 目录路径集合。 */
    private final Map<Integer, Set<Path>> vgFolders = new HashMap<>();
    /** groupId → 分组总数。 */
    private final Map<Integer, Integer> vgCounts = new HashMap<>();
    /** folderPath → groupId 映射。 */
    private final Map<Path, Integer> folderToVg = new HashMap<>();

    private void syncCapsuleBannerInset() {
        // The list is padded only while the capsule filter is on and the banner exists. Otherwise
        // the padding drops to 0.
        double inset = filterTimeCapsule && timeCapsuleBanner != null
                ? Math.max(0, timeCapsuleBanner.getHeight())
                : 0;
        galleryList.setPadding(new Insets(inset, 0, 0, 0));
    }

    private void setCapsuleControlsLocked(boolean locked) {
        if (viewModeCombo != null) viewModeCombo.setDisable(locked);
        if (sortCombo != null) sortCombo.setDisable(locked);
        if (menuViewLarge != null) menuViewLarge.setDisable(locked);
        if (menuViewDetail != null) menuViewDetail.setDisable(locked);
        if (menuViewTimeline != null) menuViewTimeline.setDisable(locked);
    }

    /* ===== 工具菜单：统计信息 ===== */

    @FXML private void onStats() {
        if (db == null) return;
        // Runs on the single scan thread, so it waits behind any queued scan, export or cache
        // clear, then hands the result back to the FX thread.
        scanExecutor.submit(() -> {
            var stats = db.getStats();
            javafx.application.Platform.runLater(() ->
                    org.cyrafen.ui.StatsDialog.showStatsDialog(stageOf(), stats));
        });
    }

    /* ===== 水印批量（作用于图库勾选集） ===== */

    /** 「工具」菜单 · 水印批量（作用于图库多选）：未选 → 提示；选了 → 打开水印参数对话框。 */
    @FXML private void onWatermark() {
        if (selection.isEmpty()) {
            showInfoDialog(I18n.translate("common.noFilesSelected"));
            return;
        }
        startWatermark(new ArrayList<>(selection), null);
    }

    /**
     * 水印流程入口：过滤出图片 → 打开 {@link org.cyrafen.ui.WatermarkDialog} 参数对话框。
     *
     * @param source     源文件列表（非图片将被过滤）
     * @param onFinished 对话框完成后的回调；可空
     */
    private void startWatermark(List<PhotoItem> source, Runnable onFinished) {
        List<PhotoItem> images = source.stream()
                .filter(p -> p.kind() == MediaKind.IMAGE).toList();
        if (images.isEmpty()) {
            showInfoDialog(I18n.translate("watermark.noSelection"));
            return;
        }
        var dialog = new org.cyrafen.ui.WatermarkDialog(stageOf(), images, heicDecoder);
        if (onFinished != null) dialog.setFinishedCallback(onFinished);
        dialog.show();
    }

    /** 「工具」菜单 · 打印（作用于图库多选）：未选 → 提示；选了 → 打开 {@link org.cyrafen.ui.PrintDialog}。 */
    @FXML private void onPrint() {
        if (selection.isEmpty()) {
            showInfoDialog(I18n.translate("common.noFilesSelected"));
            return;
        }
        // Unlike crop, print keeps the selection's insertion order, which is the order the items
        // were picked.
        List<PhotoItem> images = selection.stream()
                .filter(p -> p.kind() == MediaKind.IMAGE).toList();
        if (images.isEmpty()) {
            showInfoDialog(I18n.translate("print.noSelection"));
            return;
        }
        var src = new PrintSource(heicDecoder, thumbnails.getCache());
        new org.cyrafen.ui.PrintDialog(stageOf(), images, src, thumbnails).show();
    }

    /** 「工具」菜单 · 裁切（作用于图库多选）：只处理图片，非图片过滤。 */
    @FXML private void onCrop() {
        if (selection.isEmpty()) {
            showInfoDialog(I18n.translate("common.noFilesSelected"));
            return;
        }
        // 沿可见顺序过滤出图片（按 allPhotos 的顺序）
        List<PhotoItem> images = new ArrayList<>();
        // Items are taken in allPhotos order rather than in the order they were picked. Selected
        // items that are not in allPhotos are dropped.
        for (PhotoItem p : allPhotos()) {
            if (selection.contains(p) && p.kind() == MediaKind.IMAGE) images.add(p);
        }
        if (images.isEmpty()) {
            showInfoDialog(I18n.translate("crop.noSelection"));
            return;
        }
        var dialog = new org.cyrafen.ui.CropDialog(stageOf(), images, 0, heicDecoder);
        dialog.setOnFinished(s -> statusLabel.setText(s));
        dialog.show();
    }

    /* ===== 重复文件检测 ===== */

    @FXML private void onDuplicateDetect() {
        dupFlow.detectDuplicates();
    }

    @FXML private void onVisualDupDetect() {
        var sens = currentSensitivity();
        // The level is saved before detection starts, so it persists even if detection fails.
        config.setDupSensitivity(sens.name());   // 记住用户选择的敏感度
        dupFlow.detectVisualDuplicates(sens);
    }

    /** 当前勾选的相似度等级（菜单互斥单选；缺省按常规）。 */
    private DuplicateDetector.Sensitivity currentSensitivity() {
        // Null checks cover FXML not yet being injected. If both were selected, STRICT would take
        // priority over LOOSE.
        if (menuSimilarStrict != null && menuSimilarStrict.isSelected())
            return DuplicateDetector.Sensitivity.STRICT;
        if (menuSimilarLoose != null && menuSimilarLoose.isSelected())
            return DuplicateDetector.Sensitivity.LOOSE;
        return DuplicateDetector.Sensitivity.NORMAL;
    }

    /** 把上次选的敏感度勾回菜单（FXML 尚未注入时跳过）。 */
    private void restoreSimilarLevel() {
        if (menuSimilarStrict == null) return;
        switch (config.getDupSensitivity()) {
            case "STRICT" -> menuSimilarStrict.setSelected(true);
            case "LOOSE" -> menuSimilarLoose.setSelected(true);
            // Any unrecognized stored value falls back to NORMAL.
            default -> menuSimilarNormal.setSelected(true);
        }
    }

    /** 导出：带进度条 + 实时文件名 + 取消，逐文件复制到目标目录，同名自动加 _1/_2。 */
    private void doExport(List<PhotoItem> files, Path target, boolean fromTray) {
        // A root such as "/" has no file name, so the whole path is shown instead.
        String place = target.getFileName() != null ? target.getFileName().toString()
                : target.toString();
        var dlg = new org.cyrafen.ui.TransferDialog(
                stageOf(), I18n.translate("main.dialog.exportTitle"));
        dlg.show();
        scanExecutor.submit(() -> {
            int done = 0, fail = 0;
            // Cancellation is checked only between files, so a copy already in progress runs to
            // completion.
            for (int i = 0; i < files.size() && !dlg.isCancelled(); i++) {
                var photo = files.get(i);
                // 目标侧同名规避：存在则加 _1/_2 后缀
                Path out = target.resolve(photo.name());
                if (Files.exists(out)) {
                    String name = photo.name();
                    int dot = name.lastIndexOf('.');
                    String base = dot > 0 ? name.substring(0, dot) : name;
                    String ext = dot > 0 ? name.substring(dot) : "";
                    int n = 1;
                    while (Files.exists(out)) out = target.resolve(base + "_" + n++ + ext);
                }
                // Progress is reported before the copy, so it runs from 0 to (n-1)/n and never
                // reaches 1 inside the loop. For 4 files it shows 0, 0.25, 0.5 and 0.75.
                double p = (double) i / files.size();
                String cur = photo.name();
                dlg.setProgress(p, cur);
                // The copy has no replace option, so a file that appears at the target after the
                // existence check fails, and is counted in fail.
                try { Files.copy(photo.path(), out); done++; }
                catch (IOException e) { fail++; }
            }
            // These effectively final copies are what the lambdas below capture.
            int d = done, f = fail;
            boolean cancelled = dlg.isCancelled();
            if (cancelled) {
                dlg.showResult(I18n.formatMessage("main.status.exportCancelled", d));
            } else if (f > 0) {
                dlg.showResultWithFolder(
                        I18n.formatMessage("main.status.exportDoneFail", d, f), target);
            } else {
                dlg.showResultWithFolder(
                        I18n.formatMessage("main.status.exportDone", d, place), target);
            }
            javafx.application.Platform.runLater(() -> {
                // The status bar, the tray and the selection are touched only on the FX thread,
                // and only when something was copied or the run was cancelled. When every file
                // fails, only the dialog reports it.
                if (cancelled) {
                    statusLabel.setText(I18n.formatMessage("main.status.exportCancelled", d));
                } else if (d > 0) {
                    statusLabel.setText(
                            I18n.formatMessage("main.status.exportDone", d, place));
                    // 托盘导出成功 → 清空暂存区；图库导出只取消选中本次导出对象
                    if (fromTray) {
                        trayManager.clear();
                    } else {
                        // All requested files are deselected, including any that failed to copy.
                        selection.removeAll(files);
                        syncTileSelectionStyles();
                        updateSelectLabel();
                    }
                }
            });
        });
    }

    private void addScanDirectory(Path dir) {
        List<AppSettings.ScanDir> dirs = config.getWatchDirs();
        // Paths are compared with Path.equals, which is textual. Two different spellings of the
        // same folder count as separate entries.
        boolean exists = dirs.stream().anyMatch(d -> d.getPath().equals(dir));
        if (!exists) {
            dirs.add(new AppSettings.ScanDir(dir, true));
            config.setWatchDirs(dirs);   // 持久化，下次启动不丢
            statusLabel.setText(I18n.translate("main.status.importTargetCreated"));
        }
    }

    /* ===== 工具：设置 ===== */

    /** 「工具」菜单 · 设置：打开设置对话框，确认后应用备份/统计/字体/主题等改动。 */
    @FXML private void onSettings() {
        var result = org.cyrafen.ui.SettingsDialog.showSettings(
                stageOf(), config, diskCache, this::doClearCaches);
        if (result != null) {
            // This must be computed before the setters below, because it compares against the old
            // config values.
            boolean changed = result.isBackupEnabled() != config.isBackupEnabled()
                    || !result.getBackupTarget().equals(config.getBackupTarget());
            config.setBackupTarget(result.getBackupTarget());
            config.setBackupEnabled(result.isBackupEnabled());
            config.setStatsEnabled(result.isStatsEnabled());
            // 同步到 ScanCoordinator
            if (changed) ScanCoordinator.instance().setBackupEnabled(result.isBackupEnabled());
            // 字体改动：持久化并应用到全部窗口
            if (result.getUiFont() != null && !result.getUiFont().equals(config.getUiFont())) {
                config.setUiFont(result.getUiFont());
                org.cyrafen.ui.FontOverrides.applyToAllWindows();
            }
            if (result.isDarkTheme() != darkMode) {
                setDark(result.isDarkTheme());
                config.setDarkTheme(darkMode);   // 持久化，下次启动沿用
                statusLabel.setText(darkMode ? I18n.translate("main.status.themeDark") : I18n.translate("main.status.themeLight"));
            }
        }
        // This runs even when the dialog is cancelled, which means result is null.
        refreshWelcomeHints();   // 设置可能改变目录/缓存/统计开关，刷新欢迎面板入口
    }

    /** 重建缓存统一入口；传入回调会在完成后收到错误摘要（null=成功）。 */
    private void doClearCaches(Consumer<String> onFinished) {
        if (onFinished != null) cacheClearCallbacks.add(onFinished);
        // The callback is queued before the flag check. A call made while a clear is already
        // running still gets notified by that run, but it does not start a second one.
        if (!cacheClearing.compareAndSet(false, true)) return;
        statusLabel.setText(I18n.translate("main.status.rebuildCache"));
        scanExecutor.submit(() -> {
            String failure = null;
            try {
                // 只清缓存，不删用户原图
                if (diskCache != null) diskCache.clear();
                thumbnails.clear();
                MemoryCaches.clear();
                org.cyrafen.runtime.FailureRegistry.getInstance().clearAll();
                if (db != null) db.clearCache();
            } catch (RuntimeException e) {
                // A failure always produces a non-null summary, falling back to the exception's
                // class name, because callbacks read null as success.
                failure = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                final String fail = failure;
                org.cyrafen.util.Log.error(() -> "[PV.err] 重建缓存失败: " + fail, e);
            } finally {
                final String out = failure;
                Platform.runLater(() -> {
                    // Callbacks are drained before the flag is reset, so anything queued while the
                    // flag is still set is answered by this run.
                    tileGeneration++;   // 失效所有旧代次异步缩略图回调，避免旧图贴到重建后的新磁贴
                    statusLabel.setText(out == null
                            ? I18n.translate("settings.cache.cleared")
                            : I18n.formatMessage("settings.cache.clearFail", out));
                    rebuildGallery();   // 丢掉旧磁贴上已解码图片
                    drainCacheClearCallbacks(out);
                    cacheClearing.set(false);
                });
            }
        });
    }

    /**
     * Every queued callback gets the same summary. One that throws is logged and does not stop the
     * rest from running.
     */
    private void drainCacheClearCallbacks(String fail) {
        Consumer<String> callback;
        while ((callback = cacheClearCallbacks.poll()) != null) {
            try {
                callback.accept(fail);
            } catch (RuntimeException e) {
                org.cyrafen.util.Log.error(
                        () -> "[PV.err] 重建缓存收尾回调异常: " + e.getMessage(), e);
            }
        }
    }

    @FXML private void onToggleTheme() {
        setDark(!darkMode);
        config.setDarkTheme(darkMode);
        statusLabel.setText(darkMode ? I18n.translate("main.status.themeDark")
                                     : I18n.translate("main.status.themeLight"));
    }

    private void restoreTheme() {
        if (config.isDarkTheme()) setDark(true);
        else ThemeApplier.applyTheme(false);   // 浅色也经统一入口下发
    }

    /** 深色模式切换：先经 ThemeApplier 下发全局主题，再切本窗根节点 .dark 类驱动 CSS 联动。 */
    private void setDark(boolean dark) {
        // The field is set first because ThemeApplier, the menus, the preview windows and the
        // brand images all read darkMode.
        darkMode = dark;
        ThemeApplier.applyTheme(darkMode);
        // 仅对主窗口根节点做 CSS 联动；无 scene 时 Hook 补加
        Node root = themeBtn.getScene() == null ? null : themeBtn.getScene().getRoot();
        if (root != null) {
            if (darkMode) {
                // The style-class list accepts duplicates, so the class is added only when it is
                // missing.
                if (!root.getStyleClass().contains("dark")) root.getStyleClass().add("dark");
            } else {
                root.getStyleClass().remove("dark");
            }
        } else hookDarkClassOnScene();
        themeBtn.setSelected(darkMode);
        if (menuDarkMode != null) menuDarkMode.setSelected(darkMode); // 同步菜单勾选
        PreviewController.applyThemeToOpen(darkMode); // 同步全部已开预览弹窗深色模式
        // 标题栏深色：切换时重应用一次，保证已开窗同步
        org.cyrafen.util.WinDarkTitle.applyAll();
        // 切主题时换标题栏资产（亮/暗版）：标志图标 + 文字 logo 三处同步
        refreshBrandImages();
    }

    /** 主题切换·换亮/暗版标题栏资产（应用标志 + 文字 logo，三处同步）。 */
    private void refreshBrandImages() {
        javafx.scene.image.Image logo = org.cyrafen.util.BrandImages.getLogoText(darkMode);
        javafx.scene.image.Image icon = org.cyrafen.util.BrandImages.getAppIcon(darkMode);
        // A null image leaves the current image in place.
        if (logo != null) {
            if (welcomeLogo != null) welcomeLogo.setImage(logo);
            if (emptyLogo != null) emptyLogo.setImage(logo);
        }
        if (icon != null && titleIcon != null) titleIcon.setImage(icon);
    }

    /** scene 绑定后才能挂根类；未绑定 scene 时监听并在绑定后补加。 */
    private void hookDarkClassOnScene() {
        // The flag keeps listeners from stacking up. The one listener stays installed, so every
        // later scene change reapplies the current mode.
        if (darkClassHookInstalled) return;
        darkClassHookInstalled = true;
        themeBtn.sceneProperty().addListener((o, ov, nv) -> {
            if (nv != null) setDark(darkMode);
        });
    }

    /** 弹窗主题化：给 Dialog 的 DialogPane 加深/浅类与样式表。 */
    private void themeDialog(Dialog<?> dlg) {
        Dialogs.applyDialogStyle(dlg, darkMode);
    }

    /** 统一「设置卡片」视觉：加共享/主样式表与 settings-dialog 类，去掉系统图标与头区。 */
    private void themeAsSettingsCard(Dialog<?> dlg) {
        DialogPane pane = dlg.getDialogPane();
        String base = Dialogs.class.getResource("/styles/base.css").toExternalForm();
        String css = Dialogs.class.getResource("/styles/main.css").toExternalForm();
        // The contains checks make it harmless to call this more than once on the same dialog.
        if (!pane.getStylesheets().contains(base)) pane.getStylesheets().add(base);
        if (!pane.getStylesheets().contains(css)) pane.getStylesheets().add(css);
        if (darkMode && !pane.getStyleClass().contains("dark")) pane.getStyleClass().add("dark");
        if (!pane.getStyleClass().contains("settings-dialog")) pane.getStyleClass().add("settings-dialog");
        pane.setGraphic(null);        // 去图标
        pane.setHeaderText(null);     // 去系统标题/头区（只留内容 + 按钮条）
    }

    /**
     * 防按钮溢出：对话框<b>显示后</b>量按钮条真实宽度，必要时撑大 DialogPane 宽度。
     * 包装现有 onShown，而非覆盖它。
     */
    private void widenToFitButtons(Dialog<?> dlg, ButtonType... primaryFallbackOrder) {
        DialogPane pane = dlg.getDialogPane();
        EventHandler<DialogEvent> prev = dlg.getOnShown();
        // The previous onShown handler is wrapped and run first, so it is not replaced.
        dlg.setOnShown(e -> {
            if (prev != null) prev.handle(e);   // 先执行已有的 onShown
            widenLater(pane, 3);
        });
    }

    /** 按钮条宽 &gt; 窗宽则撑大 DialogPane 的 min/pref 宽度；宽度尚未测出时按 retries 再延一轮。 */
    private void widenLater(DialogPane pane, int retries) {
        Platform.runLater(() -> {
            Node bar = pane.lookup(".button-bar");
            if (!(bar instanceof Region region)) return; // 找不到按钮条则不处理
            // Example: a 420 px bar plus 12 + 12 px insets needs 444 px. A 400 px pane is widened
            // to 444, while a 444.3 px pane is left alone because of the 0.5 px tolerance.
            double need = region.prefWidth(-1)
                    + pane.getInsets().getLeft() + pane.getInsets().getRight();
            double cur = pane.getWidth();
            if (need <= cur + 0.5) {
                // A need of 1 px or less means the bar has not been measured yet. Starting with
                // retries = 3 allows up to 4 attempts in total.
                if (need <= 1 && retries > 0) widenLater(pane, retries - 1); // 尚未布局完成，再延一轮
                return;
            }
            double newMin = need;
            Log.info(() -> "[PV-DIALOG] 按钮条比窗宽：" + (int) cur + " → " + (int) newMin + "（防遮挡/省略号）");
            pane.setMinWidth(newMin);
            pane.setPrefWidth(newMin);
            pane.applyCss();
            pane.requestLayout();
            // 同步 Stage 实际尺寸
            if (pane.getScene() != null && pane.getScene().getWindow() instanceof Stage s) {
                // This makes the window follow the pane's new minimum and preferred width.
                s.sizeToScene();
            }
        });
    }

    // ==================== 相册 ====================

    /** 从数据库加载相册索引。 */
    private void loadAlbums() {
        // The maps are cleared before the db check, so with no db every album index is left empty.
        albumMap.clear();
        albumPhotoPaths.clear();
        albumCounts.clear();
        if (db == null) return;
        albumMap.putAll(db.getAlbumNames());
        albumCounts.putAll(db.getAlbumCounts());
        for (int albumId : albumMap.keySet()) {
            albumPhotoPaths.put(albumId, db.getAlbumPaths(albumId));
        }
        // Favorite flags are normalized first so that the album index and favorite count built
        // next see them. Only items already in byPath are affected, so byPath must be loaded
        // beforehand.
        normalizeAlbumFavorites();
        rebuildAlbumIndex();
        recomputeFavCount();
    }

    /** 收藏为全局属性：相册成员一律标为收藏（同步写回数据库）。 */
    private void normalizeAlbumFavorites() {
        for (Set<String> paths : albumPhotoPaths.values()) {
            for (String pathText : paths) {
                PhotoItem item = byPath.get(Path.of(pathText));
                if (item == null || item.favorite()) continue;
                item.setFavorite(true);
                // Only items that were not already favorites are written back.
                if (db != null) db.setFavorite(pathText, true);
            }
        }
    }

    /** 增删相册后刷新相册索引、分类树和网格。 */
    private void refreshAlbums() {
        loadAlbums();
        buildFolderTree();
        rebuildGallery();
    }

    // ==================== 虚拟分组 ====================

    /** 从数据库加载虚拟分组索引。 */
    private void loadVirtualGroups() {
        vgMap.clear();
        vgFolders.clear();
        vgCounts.clear();
        folderToVg.clear();
        if (db == null) return;
        vgMap.putAll(db.getVgNames());
        for (var e : db.getVgFolders().entrySet()) {
            int vgId = e.getKey();
            Set<Path> paths = new HashSet<>();
            for (String pathText : e.getValue()) {
                // Paths are stored as Path so they match the keys of folderCounts and the lookups
                // in folderToVg.
                paths.add(Path.of(pathText));
            }
            vgFolders.put(vgId, paths);
        }
        // 反向映射
        for (var e : vgFolders.entrySet()) {
            for (Path folder : e.getValue()) {
                // If a folder belongs to more than one group, the group iterated last wins.
                folderToVg.put(folder, e.getKey());
            }
        }
        refreshVgCounts();
        // 默认全部展开
        for (int vgId : vgMap.keySet()) expandedVgGroups.add(vgId);
    }

    /** 根据文件夹计数刷新虚拟分组总数。 */
    private void refreshVgCounts() {
        for (var e : vgFolders.entrySet()) {
            int total = 0;
            for (Path folder : e.getValue()) {
                // Counts depend on folderCounts being up to date. A folder with no count adds 0.
                total += folderCounts.getOrDefault(folder, 0);
            }
            vgCounts.put(e.getKey(), total);
        }
    }

    /** 增删分组后刷新分类树和网格。 */
    private void refreshVirtualGroups() {
        loadVirtualGroups();
        buildFolderTree();
        rebuildGallery();
    }
}

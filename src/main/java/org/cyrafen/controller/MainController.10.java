package org.cyrafen.controller;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.app.AppPaths;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.controller.cell.ViewMode;
import org.cyrafen.license.LicenseManager;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.WarmupScheduler;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.MessageSeverity;
import org.cyrafen.util.FontIcons;
import org.cyrafen.util.Log;

public class MainController {

    @FXML private HBox titleBar;
    @FXML private ListView<GroupRow> galleryList;
    @FXML private TableView<PhotoItem> detailTable;
    @FXML private VBox emptyPane;
    @FXML private VBox welcomePane;
    // 首次扫描状态卡片
    private VBox scanStatusBox;
    private Label scanStatusLabel;
    private Label scanStatusDetail;
    private Label scanStatusHint;
    // 预枚举已计数过的目录
    private final Set<Path> preCountedFolders = new HashSet<>();
    // 排序键仍为预枚举值的目录：首次 accumulateFolderSortDate 时直接替换，而非取最大值
    private final Set<Path> provisionalSortFolders = new HashSet<>();
    // 主页升级提示行（非付费版显示），详见 refreshHomeUpgrade
    private HBox homeUpgradeBox;
    private Label homeUpgradeHint;
    private Button homeUpgradeBtn;
    // 启动期全屏加载覆盖层
    @FXML private VBox loadingPane;
    private boolean startupLoadingVisible;

    // 启动加载超时兜底：覆盖层显示 30 秒后仍未关闭则弹窗，允许用户直接退出
    private ScheduledFuture<?> loadingTimeoutTimer;
    /**
     * Volatile because the timeout callback reads it on the FX thread.
     */
    private volatile boolean dbRecoveryInProgress;

    @FXML private HBox trayBar;
    // 全局许可证状态条（主页/空态时隐藏），由 refreshLicenseBanner 统一写入
    @FXML private HBox licenseBanner;
    @FXML private Label licenseBannerText;
    // 用户本次会话已关闭横幅
    private boolean licenseBannerDismissed;

    private boolean rootSelected;

    private ViewMode viewMode = ViewMode.LARGE_ICONS;

    private boolean darkMode = false;
    private double[] normalBounds;

    private final AppSettings config = AppSettings.load();
    private PhotoDatabase db = new PhotoDatabase(AppPaths.databasePath(), backupService);
    private final ThumbnailCache thumbnails = new ThumbnailCache(heicDecoder, diskCache);
    /**
     * Single-thread executors run the tasks of each kind one at a time. Daemon threads do not keep
     * the JVM alive.
     */
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(r ->
            Thread.ofPlatform().daemon(true).name("scan", 0).unstarted(r));
    private final ExecutorService deleteExecutor = Executors.newSingleThreadExecutor(r ->
            Thread.ofPlatform().daemon(true).name("delete", 0).unstarted(r));
    private final ExecutorService dupExecutor = Executors.newSingleThreadExecutor(r ->
            Thread.ofPlatform().daemon(true).name("dup-detect", 0).unstarted(r));
    // 加载超时使用独立守护线程，与扫描/删除执行器隔离
    private final ScheduledExecutorService loadingTimeoutExecutor = Executors.newSingleThreadScheduledExecutor(r ->
            Thread.ofPlatform().daemon(true).name("loading-timeout", 0).unstarted(r));
    private final AtomicBoolean appExiting = new AtomicBoolean();
    // 文件夹元数据（路径→元数据）
    private record FolderMeta(Path path, String displayName, long sortDate, String color) {}
    private final Map<Path, FolderMeta> folderMetas = new HashMap<>();
    private final Map<Path, Integer> folderCounts = new HashMap<>();  // 文件夹路径 → 文件数量
    private final Queue<Thread> thumbPurgeThreads = new ConcurrentLinkedQueue<>();

    private VBox noticeCardBox;
    private HBox welcomeHintRow;
    @FXML private HBox emptyUpgradeBox;
    private Label emptyUpgradeHint;
    private Button emptyUpgradeBtn;
    private int suppressTreeFilter;

    /**
     * "date_desc" and "name" share an icon; any other key gives null, which callers must handle.
     */
    private static FontIcon sortIcon(String sortBy) {
        String code = switch (sortBy) {
            case "date_desc" -> "fltral-arrow-sort-24";
            case "name" -> "fltral-arrow-sort-24";
            case "size" -> "fltral-data-histogram-24";
            case "favorite" -> "fltral-heart-24";
            default -> null;
        };
        return code != null ? FontIcons.createFontIcon(code, 14) : null;
    }

    /**
     * Expects "yyyy-MM"; any other text is shown unchanged.
     */
    private String groupTitle(String yearMonth) {
        try {
            return I18n.formatYearMonth(YearMonth.parse(yearMonth));
        } catch (DateTimeParseException e) {
            return yearMonth;
        }
    }

    private void showEmptyState(boolean show) {
        emptyPane.setVisible(show);
        emptyPane.setManaged(show);
        // 显示空态时隐藏加载覆盖层，并同步空态中的升级入口
        if (show) {
            // The empty state replaces the startup overlay, which also cancels its timeout.
            showLoadingOverlay(false);
            syncEmptyUpgrade();
        }
        refreshLicenseBanner();
    }

    /** 启动期全屏加载覆盖层显隐；显示时启动超时兜底，隐藏时取消。 */
    private void showLoadingOverlay(boolean show) {
        // 状态未变时跳过重复写入
        if (show == startupLoadingVisible) {
            return;
        }
        startupLoadingVisible = show;
        loadingPane.setVisible(show);
        loadingPane.setManaged(show);
        if (show) {
            scheduleLoadingTimeout();
        } else {
            cancelLoadingTimeout();
        }
    }

    /** 30 秒后若加载覆盖层仍在且未处于数据库恢复中，则弹出超时提示。 */
    private void scheduleLoadingTimeout() {
        // Keeps at most one pending timeout.
        cancelLoadingTimeout();
        loadingTimeoutTimer = loadingTimeoutExecutor.schedule(() -> {
            // 回到 FX 线程再操作界面
            Platform.runLater(() -> {
                // Re-checked on the FX thread when the timer fires. If the overlay was hidden
                // meanwhile, or database recovery is running, no dialog appears.
                if (startupLoadingVisible && !dbRecoveryInProgress) {
                    showLoadingTimeoutDialog();
                }
            });
        }, 30_000L, TimeUnit.MILLISECONDS);
    }

    private void cancelLoadingTimeout() {
        if (loadingTimeoutTimer != null) {
            // cancel(false) does not interrupt a task already running. Such a task still posts to
            // the FX thread, where the check above turns it into a no-op.
            loadingTimeoutTimer.cancel(false);
            loadingTimeoutTimer = null;
        }
    }

    /** 加载超时提示弹窗：仅一个关闭按钮，选择后保存窗口状态、清理并退出。 */
    private void showLoadingTimeoutDialog() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        Dialogs.applyDialogStyleWithSeverity(alert, darkMode, MessageSeverity.ERROR);
        alert.setTitle(I18n.translate("fxml.main.loading.timeout.title"));
        alert.setHeaderText(I18n.translate("fxml.main.loading.timeout.header"));
        alert.setContentText(I18n.translate("fxml.main.loading.timeout.content"));
        alert.initOwner(stageOf());
        ButtonType closeButton = new ButtonType(I18n.translate("fxml.main.loading.timeout.close"),
                ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(closeButton);
        alert.showAndWait().ifPresent(button -> {
            if (button == closeButton) {
                Log.info(() -> "[PV-LOADING] 用户选择关闭软件，请自行重启");
                // saveWindowState must run first: it sets appExiting and shuts down the executors
                // that runBackgroundCleanup then waits on.
                saveWindowState(stageOf());
                runBackgroundCleanup();
                Platform.exit();
            }
        });
    }

    private void showWelcomePane(boolean show) {
        if (welcomePane == null) {
            return;
        }
        // 仅在显隐状态实际变化时记录调用方，便于诊断
        boolean prev = welcomePane.isVisible();
        if (prev != show) {
            // The Throwable only captures the stack. Element 1 is the direct caller of this
            // method, and it is created only when visibility actually changes.
            Throwable t = new Throwable("showWelcomePane(" + show + ") caller");
            Log.info(() -> "[WELCOME] showWelcomePane(" + show + ") was=" + prev
                    + " suppressTreeFilter=" + suppressTreeFilter
                    + " rootSelected=" + rootSelected
                    + " caller=" + t.getStackTrace()[1].getMethodName()
                    + ":" + t.getStackTrace()[1].getLineNumber());
        }
        welcomePane.setVisible(show);
        welcomePane.setManaged(show);
        if (noticeCardBox != null) {
            // Only visibility is toggled here; the notice card keeps its layout space.
            noticeCardBox.setVisible(show);
        }
        if (show) {
            refreshHomeUpgrade();
        }
        // Must come after the visibility change, because the banner and content layers read
        // welcomePane.isVisible().
        refreshLicenseBanner();
        syncContentLayers();
    }

    /** 欢迎页显示时隐藏卡片与列表；否则按 viewMode 在 galleryList 与 detailTable 间切换。 */
    private void syncContentLayers() {
        boolean showWelcome = welcomePane != null && welcomePane.isVisible();
        boolean detailMode = viewMode == ViewMode.DETAIL_LIST;

        if (galleryList != null) {
            boolean v = !showWelcome && !detailMode;
            galleryList.setVisible(v);
            galleryList.setManaged(v);
        }
        if (detailTable != null) {
            boolean v = !showWelcome && detailMode;
            detailTable.setVisible(v);
            detailTable.setManaged(v);
        }
    }

    private void refreshHomeUpgrade() {
        // Order matters: syncEmptyUpgrade copies the text and button state that
        // refreshHomeUpgradePrimary has just set.
        refreshHomeUpgradePrimary();
        syncEmptyUpgrade();
    }

    /** 空态中的升级入口：非付费版显示，文案与按钮显隐对齐主页升级提示行。 */
    private void syncEmptyUpgrade() {
        if (emptyUpgradeBox == null || emptyUpgradeHint == null || emptyUpgradeBtn == null) {
            return;
        }
        boolean show = LicenseTier.getTier() != LicenseTier.Tier.PAID;
        emptyUpgradeBox.setVisible(show);
        emptyUpgradeBox.setManaged(show);
        if (!show) {
            return;
        }
        // Falls back to licenseHintText when the home row was never built, so both entries show
        // the same wording.
        String hint = homeUpgradeHint != null ? homeUpgradeHint.getText() : licenseHintText();
        emptyUpgradeHint.setText(hint != null ? hint : "");
        boolean ctaVisible = homeUpgradeBtn != null && homeUpgradeBtn.isVisible();
        emptyUpgradeBtn.setVisible(ctaVisible);
        emptyUpgradeBtn.setManaged(ctaVisible);
    }

    /**
     * 主页升级提示行：付费版隐藏。文案优先级：
     * 已撤销 > 凭据丢失 > 试用 > 免费版超出上限 > 默认免费提示。
     */
    private void refreshHomeUpgradePrimary() {
        if (homeUpgradeBox == null) {
            return;
        }
        LicenseTier.Tier tier = LicenseTier.getTier();
        LicenseManager mgr = LicenseManager.getInstance();
        if (tier == LicenseTier.Tier.PAID) {
            homeUpgradeBox.setVisible(false);
            homeUpgradeBox.setManaged(false);
            return;
        }
        homeUpgradeBox.setVisible(true);
        homeUpgradeBox.setManaged(true);
        int cap = LicenseTier.maxDevices();
        int n = db != null ? db.countItems() : 0;
        // Only FREE is checked, and strictly greater: with cap 3, n = 3 is not over, n = 4 is.
        boolean overCap = tier == LicenseTier.Tier.FREE && n > cap;
        if (org.cyrafen.license.Installation.isRevoked()) {
            homeUpgradeHint.setText(I18n.translate("license.home.revoked"));
            homeUpgradeBtn.setVisible(true);
            homeUpgradeBtn.setManaged(true);
        } else if (org.cyrafen.license.Installation.isCredentialLost()
                && (mgr == null || !mgr.hasCredentials())) {
            homeUpgradeHint.setText(I18n.translate("license.home.credLost"));
            homeUpgradeBtn.setVisible(true);
            homeUpgradeBtn.setManaged(true);
        } else if (tier == LicenseTier.Tier.TRIAL) {
            int left = mgr != null ? mgr.getTrialDaysLeft() : 0;
            // Negative remaining days display as 0; a missing manager also yields 0.
            homeUpgradeHint.setText(I18n.formatMessage("license.status.trial", Math.max(0, left)));
            homeUpgradeBtn.setVisible(true);
            homeUpgradeBtn.setManaged(true);
        } else if (overCap) {
            homeUpgradeHint.setText(I18n.formatMessage("license.wall.homeHint", cap, n));
            homeUpgradeBtn.setVisible(true);
            homeUpgradeBtn.setManaged(true);
        } else {
            homeUpgradeHint.setText(I18n.translate("license.home.freeHint"));
            homeUpgradeBtn.setVisible(true);
            homeUpgradeBtn.setManaged(true);
        }
    }

    /** 许可证提示文案，优先级同 refreshHomeUpgradePrimary；付费版返回 null。 */
    private String licenseHintText() {
        LicenseTier.Tier tier = LicenseTier.getTier();
        if (tier == LicenseTier.Tier.PAID) {
            return null;
        }
        LicenseManager mgr = LicenseManager.getInstance();
        if (org.cyrafen.license.Installation.isRevoked()) {
            return I18n.translate("license.home.revoked");
        }
        if (org.cyrafen.license.Installation.isCredentialLost()
                && (mgr == null || !mgr.hasCredentials())) {
            return I18n.translate("license.home.credLost");
        }
        if (tier == LicenseTier.Tier.TRIAL) {
            int left = mgr != null ? mgr.getTrialDaysLeft() : 0;
            return I18n.formatMessage("license.status.trial", Math.max(0, left));
        }
        int cap = LicenseTier.maxDevices();
        int n = db != null ? db.countItems() : 0;
        if (tier == LicenseTier.Tier.FREE && n > cap) {
            return I18n.formatMessage("license.wall.homeHint", cap, n);
        }
        return I18n.translate("license.home.freeHint");
    }

    /** 许可证状态条：主页/空态显示时或用户已关闭时隐藏，否则按提示文案显示。 */
    private void refreshLicenseBanner() {
        if (licenseBanner == null) {
            return;
        }
        // The welcome and empty panes carry their own upgrade prompt, so the banner stays hidden
        // while either is shown.
        boolean onPane = (welcomePane != null && welcomePane.isVisible())
                || (emptyPane != null && emptyPane.isVisible());
        if (onPane || licenseBannerDismissed) {
            licenseBanner.setVisible(false);
            licenseBanner.setManaged(false);
            return;
        }
        String hint = licenseHintText();
        boolean show = hint != null;
        // For PAID the hint is null and the banner hides, leaving the old text in the label.
        if (show && licenseBannerText != null) {
            licenseBannerText.setText(hint);
        }
        licenseBanner.setVisible(show);
        licenseBanner.setManaged(show);
    }

    /** 扫描开始：隐藏欢迎提示行与升级提示行，显示扫描状态卡片。 */
    private void showScanStatus() {
        if (scanStatusBox == null || welcomePane == null) {
            return;
        }
        if (welcomeHintRow != null) {
            welcomeHintRow.setVisible(false);
            welcomeHintRow.setManaged(false);
        }
        if (homeUpgradeBox != null) {
            homeUpgradeBox.setVisible(false);
            homeUpgradeBox.setManaged(false);
        }
        scanStatusLabel.setText(I18n.translate("main.scan.scanning"));
        scanStatusDetail.setText(I18n.translate("main.scan.searching"));
        scanStatusHint.setText(I18n.translate("main.scan.clickHint"));
        scanStatusBox.setVisible(true);
        scanStatusBox.setManaged(true);
    }

    private void updateScanStatusProgress(int scannedCount) {
        // Progress updates only while the status card is visible. The folder count includes
        // pre-enumerated folders.
        if (scanStatusBox == null || !scanStatusBox.isVisible()) {
            return;
        }
        int folderCount = folderMetas.size();
        scanStatusDetail.setText(I18n.formatMessage("main.scan.foundFiles", scannedCount, folderCount));
    }

    /** 扫描完成：显示文件总数与目录数，并恢复升级提示行。 */
    private void showScanComplete(int count, int images, int videos, int audios) {
        if (scanStatusBox == null || welcomePane == null || !welcomePane.isVisible()) {
            return;
        }
        int folders = folderMetas.size();
        scanStatusLabel.setText(I18n.translate("main.scan.complete"));
        scanStatusDetail.setText(I18n.formatMessage("main.scan.totalDetail", count, folders));
        scanStatusHint.setText(I18n.translate("main.scan.pickFolder"));
        // Restores the upgrade row hidden by showScanStatus; the welcome hint row stays hidden.
        if (homeUpgradeBox != null) {
            homeUpgradeBox.setVisible(true);
            homeUpgradeBox.setManaged(true);
            refreshHomeUpgrade();
        }
    }

    /**
     * 预枚举各根目录下的媒体目录，返回 目录 → {媒体文件数, 最新修改时间}。
     * 跳过隐藏目录与名为 cache 的目录（根目录除外），剔除不含媒体文件的目录。
     */
    private Map<Path, long[]> enumerateMediaFolders(List<Path> roots) {
        Map<Path, long[]> result = new HashMap<>();
        for (Path root : roots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try {
                Files.walkFileTree(root,
                    new SimpleFileVisitor<Path>() {
                        private Path currentDir;
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                                throws IOException {
                            // The root itself is never skipped, even if it is hidden or named
                            // cache.
                            if (!dir.equals(root)) {
                                if (Files.isHidden(dir) || "cache".equals(dir.getFileName().toString())) {
                                    return FileVisitResult.SKIP_SUBTREE;
                                }
                            }
                            currentDir = dir;
                            // The entry starts with count 0 and the directory's own mtime. The
                            // latest time is therefore the max of the directory mtime and its
                            // media mtimes. Directories that end with count 0 are dropped at the
                            // end.
                            result.computeIfAbsent(dir, d -> new long[]{0L, attrs.lastModifiedTime().toMillis()});
                            return FileVisitResult.CONTINUE;
                        }
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            if (!attrs.isRegularFile() || !org.cyrafen.controller.FileScanner.isMediaFile(file)) {
                                return FileVisitResult.CONTINUE;
                            }
                            long lm = attrs.lastModifiedTime().toMillis();
                            // preVisitDirectory has already added currentDir, so the fallback
                            // entry only guards a missing key.
                            long[] stats = result.computeIfAbsent(currentDir, d -> new long[]{0L, lm});
                            stats[0]++;
                            if (lm > stats[1]) {
                                stats[1] = lm;
                            }
                            return FileVisitResult.CONTINUE;
                        }
                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                            // 离开子目录后回到父目录，父目录中余下的文件仍计入父目录
                            currentDir = dir.getParent();
                            return FileVisitResult.CONTINUE;
                        }
                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException exc) {
                            return FileVisitResult.CONTINUE;
                        }
                    });
            } catch (IOException e) {
                Log.warn(() -> "[PV-ENUM] 枚举目录异常: " + root + " " + e.getMessage());
            }
        }
        // A directory whose media lies only in subdirectories counts 0 itself and is removed; its
        // subdirectories keep their own entries.
        result.entrySet().removeIf(e -> e.getValue()[0] == 0);
        return result;
    }

    /** 在 FX 线程发布预枚举结果：写入目录元数据与计数，重建目录树并显示扫描状态。 */
    private void publishEnumerationResult(Map<Path, long[]> enumerated) {
        // appExiting is set in saveWindowState, so a result posted after exit began never touches
        // the UI.
        if (appExiting.get()) {
            return;
        }
        for (Map.Entry<Path, long[]> e : enumerated.entrySet()) {
            Path folder = e.getKey();
            long count = e.getValue()[0];
            long firstSeen = e.getValue()[1];
            FolderMeta existing = folderMetas.get(folder);
            // The display name is reset to null, while a color already stored for the folder is
            // kept.
            folderMetas.put(folder, new FolderMeta(folder, null, firstSeen,
                    existing != null ? existing.color() : null));
            folderCounts.put(folder, (int) count);
            preCountedFolders.add(folder);
            // Marks the sort key as provisional so the first accumulateFolderSortDate overwrites
            // it.
            provisionalSortFolders.add(folder);
        }
        buildFolderTree();
        buildEraTree();
        showScanStatus();
        showLoadingOverlay(false);
        Log.info(() -> "[PV-ENUM] 预枚举完成: 目录=" + enumerated.size()
                + " 总文件=" + enumerated.values().stream().mapToLong(v -> v[0]).sum());
    }

    /** 累积目录排序时间：临时排序键首次被替换，之后取最大值。 */
    private void accumulateFolderSortDate(Path parent, long candidate) {
        // remove() returns true only on the first call for a folder still marked provisional. That
        // first scanned date replaces the pre-enumerated one instead of being compared with it.
        // For example, a provisional 2000 and a candidate 1500 give 1500; a later candidate 1800
        // then gives max(1500, 1800) = 1800.
        boolean replace = provisionalSortFolders.remove(parent);
        folderMetas.compute(parent, (p, meta) ->
                meta == null
                        ? new FolderMeta(p, null, candidate, null)
                        : new FolderMeta(meta.path(), meta.displayName(),
                                replace ? candidate : Math.max(meta.sortDate(), candidate),
                                meta.color()));
    }

    /** 恢复上次窗口位置与大小：尺寸足够且左上角位于某个屏幕内时才应用。 */
    private void restoreWindowState() {
        Stage stage = stageOf();
        if (stage == null) {
            return;
        }

        double savedX = config.getWindowX();
        double savedY = config.getWindowY();
        double savedW = config.getWindowWidth();
        double savedH = config.getWindowHeight();

        // A point 10 px inside the saved top-left corner must lie in some screen's visual bounds.
        // For example, a saved (100, 50) tests (110, 60). Rejected bounds leave the stage's
        // default placement.
        boolean sizeOk = savedW >= 800 && savedH >= 500;
        boolean onScreen = Screen.getScreens().stream()
                .anyMatch(s -> s.getVisualBounds().contains(savedX + 10, savedY + 10));

        if (sizeOk && onScreen) {
            stage.setX(savedX);
            stage.setY(savedY);
            stage.setWidth(savedW);
            stage.setHeight(savedH);
        }

        // Maximizing is applied even when the saved bounds were rejected.
        if (config.isWindowMaximized()) {
            onWinMaximize();
        }
    }

    private void saveWindowState(Stage stage) {
        // 最大化时保存最大化前的常规尺寸
        double[] bounds = normalBounds != null ? normalBounds
                : new double[]{stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()};
        config.setWindowBounds(bounds[0], bounds[1], bounds[2], bounds[3], normalBounds != null);
        config.markShutdown();
        Log.info(() -> "[PV-WATCH] 已写入退出时间基线：" + config.getLastShutdown());
        // Set before the executors stop, so work finishing during shutdown sees the flag.
        appExiting.set(true);
        // shutdownNow interrupts running tasks and drops queued ones.
        scanExecutor.shutdownNow();
        deleteExecutor.shutdownNow();
        dupExecutor.shutdownNow();
    }

    /** 退出前的后台清理：停止后台任务，限时等待缩略图清理线程，关闭监听、缓存与数据库。 */
    private void runBackgroundCleanup() {
        Log.info(() -> "[PV-EXIT] 后台清理开始");

        WarmupScheduler.instance().stop();
        ScanCoordinator.getInstance().cancelAll();

        try {
            // The result is ignored; cleanup goes on after at most 2 s whether or not the scan
            // task stopped.
            scanExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        // 缩略图清理线程合计最多等待 8 秒
        final long deadline = System.currentTimeMillis() + 8_000L;
        Thread purgeThread;
        while ((purgeThread = thumbPurgeThreads.poll()) != null) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }
            try {
                purgeThread.join(remaining);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The watcher and thumbnail cache close before the database; AppShutdown runs last.
        stopWatcher();
        thumbnails.close();
        if (db != null) {
            Log.info(() -> "[PV-EXIT] 开始关闭数据库（等待写操作完成）");
            db.close();
        }
        AppShutdown.shutdown();
        Log.info(() -> "[PV-EXIT] 后台清理完成");
    }

    /**
     * 按标题栏、其父容器与托盘栏的最小宽度加上窗口边框宽度设置窗口最小宽度，
     * 下限 1024，上限为主屏可视宽度减 24；只增不减。
     */
    private void applyContentMinWidth() {
        Stage stage = stageOf();
        if (stage == null || stage.getScene() == null) {
            return;
        }
        double contentMin = 0;
        if (titleBar != null) {
            contentMin = Math.max(contentMin, titleBar.minWidth(-1));
            if (titleBar.getParent() instanceof Region parent) {
                contentMin = Math.max(contentMin, parent.minWidth(-1));
            }
        }
        if (trayBar != null) {
            contentMin = Math.max(contentMin, trayBar.minWidth(-1));
        }
        // If nothing could be measured, the current minimum width is left as is.
        if (contentMin <= 0) {
            return;
        }
        // Window decoration width is stage width minus scene width, clamped at 0.
        double chromeW = Math.max(0, stage.getWidth() - stage.getScene().getWidth());
        double maxW = Screen.getPrimary().getVisualBounds().getWidth() - 24;
        // With content 1100.3, chrome 16 and a 1920 screen, maxW is 1896 and the result is 1117.
        // On a 1000 px screen, maxW is 976, and the 1024 floor wins over the screen cap.
        double minW = Math.max(1024, Math.min(Math.ceil(contentMin) + chromeW, maxW));
        if (minW > stage.getMinWidth()) {
            stage.setMinWidth(minW);
        }
    }

    private void initTitleBar() {
        titleBar.setOnMousePressed(this::onTitleBarPressed);
        titleBar.setOnMouseDragged(this::onTitleBarDragged);
        titleBar.setOnMouseClicked(this::onTitleBarClicked);
    }

}

package org.cyrafen.controller;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import org.cyrafen.I18n;
import org.cyrafen.runtime.WarmupScheduler;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.Object.StartupChoice;
import org.cyrafen.notice.NoticeDialog;
import org.cyrafen.notice.NoticeManager;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.MigrationDialog;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.ui.MessageSeverity;
import org.cyrafen.ui.FolderManagerDialog;
import org.cyrafen.ui.SettingsCards;
import org.cyrafen.ui.LicenseDialog;
import org.cyrafen.util.Log;
import org.cyrafen.util.CrashHandler;

/**
 * 主窗口 Controller。
 */
public class MainController {
   @FXML private Label statusLabel;
   @FXML private Label updateBanner;
   @FXML private StackPane galleryStack; // 画廊顶部公告条的浮层宿主

   private boolean armLoadingOverlayOnScanStart; // 本次扫描由用户选库触发：扫描开始即挂加载层
   private boolean darkMode = false;
   private final LinkedHashSet<String> allTags = new LinkedHashSet<>();
   private final AppSettings config = AppSettings.instance();
   private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);
   private final ThumbnailCache thumbnails = new ThumbnailCache(heicDecoder, diskCache);
 /**
  * One daemon thread, so scan tasks run one at a time in submission order and never keep the JVM
  * alive at exit.
  */
 private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(
            r -> Thread.ofPlatform().daemon(true).name("scan", 0).unstarted(r));
   private final AtomicBoolean scanning = new AtomicBoolean();
   private boolean freeQuotaNoticeShown; // 已置位则后续不再弹
   private volatile boolean bootReconPending; // 冷启扫描：待做后台对账
   private final AtomicInteger bootReconRemoved = new AtomicInteger();
   private final AtomicInteger bootReconReused = new AtomicInteger();
   private int tileGeneration;   // 瓦片世代号：rescan 清缓存时 +1
   private VBox noticeCardBox;
   private Label welcomeHintLabel;
   private HBox welcomeHintRow;
   @FXML private HBox emptyHintRow;

   private void refreshWelcomeHints() {
      if (welcomeHintRow != null && welcomeHintLabel != null) {
         List<Node> cells = new ArrayList<>();
         cells.add(welcomeHintLabel);
         appendSwitchHints(cells);
         renderHintRow(welcomeHintRow, cells);
      }
      if (emptyHintRow != null) {
         // 空态提示行：没有提示时整行隐藏
         List<Node> cells = new ArrayList<>();
         appendSwitchHints(cells);
         renderHintRow(emptyHintRow, cells);
         // Managed is cleared together with visible so the hidden row takes no layout space.
         boolean shown = !cells.isEmpty();
         emptyHintRow.setVisible(shown);
         emptyHintRow.setManaged(shown);
      }
   }

   // 备份/日志开关处于开启状态时，追加对应的提示标签
   private void appendSwitchHints(List<Node> out) {
      if (config.isBackupEnabled()) {
         Label backupHint = LabelFactory.label(I18n.translate("fxml.main.welcome.backupHint"));
         backupHint.getStyleClass().addAll("backup-home-hint", "t-aux", "warn");
         out.add(backupHint);
      }
      // The log hint needs both logging and file output enabled.
      if (Log.isEnabled() && Log.isFileEnabled()) {
         Label logHint = LabelFactory.label(I18n.translate("fxml.main.welcome.logHint"));
         logHint.getStyleClass().addAll("log-home-hint", "t-aux", "warn");
         out.add(logHint);
         Label closeLink = LabelFactory.label(I18n.translate("fxml.main.welcome.logClose"));
         closeLink.getStyleClass().addAll("log-home-close", "t-aux", "warn");
         closeLink.setCursor(Cursor.HAND);
         // Turns off both the live setting and the stored one, then rebuilds so the link
         // disappears.
         closeLink.setOnMouseClicked(e -> {  // 关闭日志落盘并刷新提示
            Log.setFileEnabled(false);
            config.setLogToFile(false);
            refreshWelcomeHints();
         });
         out.add(closeLink);
      }
   }

   /** 渲染提示行：相邻提示之间插入分隔符。 */
   private static void renderHintRow(HBox row, List<Node> cells) {
      var kids = row.getChildren();
      kids.clear();
      // A separator goes only between cells: 3 cells give 5 children.
      for (int i = 0; i < cells.size(); i++) {
         if (i > 0) {
            Label sep = LabelFactory.label("·");
            sep.getStyleClass().addAll("welcome-hint-sep", "t-meta");
            kids.add(sep);
         }
         kids.add(cells.get(i));
      }
   }

   /** 在提示行尾临时显示一条提示：停留 2 秒后淡出移除。 */
   private void showTransientHint(HBox row, String text) {
      // Forces the row visible even if the last refresh hid it for having no hints.
      row.setVisible(true);
      row.setManaged(true);
      Label hint = LabelFactory.label(text);
      hint.getStyleClass().addAll("log-home-hint", "t-aux", "warn");
      // renderHintRow clears the row, so any refresh during the 2 seconds drops this hint early.
      row.getChildren().add(hint);
      PauseTransition delay = new PauseTransition(Duration.seconds(2));
      FadeTransition fadeOut = new FadeTransition(Duration.millis(300), hint);
      fadeOut.setFromValue(1);
      fadeOut.setToValue(0);
      delay.setOnFinished(e -> fadeOut.play());
      fadeOut.setOnFinished(e -> {
         row.getChildren().remove(hint);
         // Rebuilds the rows, which may hide the empty-state row again.
         refreshWelcomeHints();
      });
      delay.play();
   }

   private void startupFlow() {
      Log.info(() -> "[PV-WATCH] 启动：监控根=" + config.getEnabledWatchPaths() + "，退出基线=" + config.getLastShutdown());
      if (!config.getEnabledWatchPaths().isEmpty()) {
         if (!checkMissingFolders()) {
            return;
         }
         // The reconciliation flag and counters are reset before startScan so the scan starts from
         // zero.
         bootReconPending = true;
         bootReconRemoved.set(0);
         bootReconReused.set(0);
         showLoadingOverlay(true);
         startScan();
      } else {
         statusLabel.setText(I18n.translate("main.status.noLibrary"));
         showEmptyState(true);
         if (db != null) { allTags.addAll(db.getAllTags()); }
         buildFolderTree();
         buildEraTree();
      }
   }

   private void initUpdateCheck() {
      // Runs on success and failure alike; the error is ignored and the banner only appears for a
      // ReleaseLink. UI work goes through runLater because completion may happen off the FX
      // thread.
      Updater.getUpdater().checkAsync().whenComplete((release, ex) -> Platform.runLater(() -> {
         if (release instanceof Updater.Release.ReleaseLink page) {
            updateBanner.setText(I18n.formatMessage("main.banner.newVersion", page.version()));
            updateBanner.setVisible(true);
            updateBanner.setManaged(true);
            updateBanner.setOnMouseClicked(e -> onUpdateBannerClicked(page, e));
      }
    }));
   }

   private void initNotice() {
      NoticeManager nm = NoticeManager.getInstance();
      // Cards are built whether the fetch succeeded or not, from whatever getUnread returns.
      nm.fetchNoticesAsync().whenComplete((ok, ex) -> Platform.runLater(() -> showNoticeCards(nm)));
   }

   /** 公告条：在画廊顶部为每条未读公告显示一行，可逐条关闭。 */
   private void showNoticeCards(NoticeManager nm) {
      if (galleryStack == null) return;
      List<NoticeManager.NoticeItem> items = nm.getUnread();
      if (items.isEmpty()) return;
      noticeCardBox = new VBox(6);
      noticeCardBox.getStyleClass().add("notice-strip");
      noticeCardBox.setMaxHeight(Double.NEGATIVE_INFINITY);  // 高度随内容，不撑满父 StackPane
      StackPane.setAlignment(noticeCardBox, Pos.TOP_CENTER);
      StackPane.setMargin(noticeCardBox, new Insets(8, 20, 0, 20));
      for (NoticeManager.NoticeItem item : items) {
         HBox card = new HBox(8);
         card.setAlignment(Pos.CENTER_LEFT);
         card.getStyleClass().add("notice-strip-item");
         Region dot = new Region();
         dot.getStyleClass().add("notice-strip-dot");
         Label title = LabelFactory.label(item.localizedTitle(I18n.configuredCode()));
         title.getStyleClass().addAll("notice-strip-title", "t-aux");
         HBox.setHgrow(title, Priority.ALWAYS); // 标题占满，关闭按钮推到右侧
         Label close = LabelFactory.label("✕");
         close.getStyleClass().addAll("notice-strip-close", "t-meta");
         close.setOnMouseClicked(ignored -> {
                  nm.dismiss(item.getId());
                  // Removing the last card also removes the strip and clears the field.
                  noticeCardBox.getChildren().remove(card);
                  if (noticeCardBox.getChildren().isEmpty()) {
                     galleryStack.getChildren().remove(noticeCardBox);
                     noticeCardBox = null;
         }
            });
         card.getChildren().addAll(dot, title, close);
         // Only notices with a non-empty URL get a clickable title.
         if (item.getUrl() != null && !item.getUrl().isEmpty()) {
            title.getStyleClass().add("clickable");
            title.setOnMouseClicked(e -> onNoticeTitleClicked(item, e));
         }
         noticeCardBox.getChildren().add(card);
      }
      galleryStack.getChildren().add(noticeCardBox);
   }

   @FXML
   private void onNotices() {
      NoticeDialog.show(stageOf());
   }

   @FXML
   private void onMigrate() {
      new MigrationDialog(stageOf(), db, () -> Platform.runLater(this::startScan),
            msg -> statusLabel.setText(msg)).show();
   }

   /** 首启选择：已做过选择则跳过；本机无旧安装时直接记为全新启动，否则询问是否迁移。 */
   private void maybeShowStartupChoice() {
      if (StartupChoice.hasChoiceFile()) {
         return;
      }
      if (!StartupChoice.getMigrationDetected()) {
         StartupChoice.recordFreshChoice();
         Log.info(() -> "[PV-MIG] 本机无旧安装痕迹（全新用户），不弹迁移框，自动记为全新启动");
         return;
      }
      javafx.scene.control.Dialog<ButtonType> dialog = new javafx.scene.control.Dialog<>();
      dialog.setTitle(I18n.translate("migrate.welcome.title"));
      dialog.initOwner(stageOf());
      javafx.scene.control.DialogPane dp = dialog.getDialogPane();
      themeAsSettingsCard(dialog);
      javafx.scene.control.Label body = LabelFactory.label(I18n.translate("migrate.welcome.content"));
      body.getStyleClass().add("t-aux");
      body.setWrapText(true);
      body.setMaxWidth(380);
      dp.setContent(SettingsCards.wrapCard(SettingsCards.createSection("fltral-arrow-sync-circle-16:20",
            I18n.translate("migrate.welcome.header"), body)));
      ButtonType migrate = new ButtonType(I18n.translate("migrate.welcome.migrate"));
      ButtonType fresh = new ButtonType(I18n.translate("migrate.welcome.fresh"));
      dp.getButtonTypes().setAll(migrate, fresh);
      Button primaryBtn = (Button) dp.lookupButton(migrate);
      if (primaryBtn != null) { primaryBtn.getStyleClass().addAll("btn", "accent"); }
      dp.addEventHandler(javafx.scene.input.KeyEvent.KEY_PRESSED, ke -> {
         if (ke.getCode() == javafx.scene.input.KeyCode.ESCAPE) { dp.requestFocus(); ke.consume(); }
      });
      // Deferred to the next pulse so it runs after the dialog has placed its own initial focus,
      // leaving no button focused.
      dialog.setOnShown(se -> javafx.application.Platform.runLater(dp::requestFocus));

      // If closed with neither button, no choice is recorded here, so the check at the top lets
      // this dialog show again next start.
      dialog.showAndWait().ifPresent(choice -> {
         if (choice == migrate) {
            onMigrate();
         } else if (choice == fresh) {
            StartupChoice.recordFreshChoice();
         }
      });
   }

   private void onExpiryNotice() {
      showTrialEndedNotice();
   }

   private void showTrialEndedNotice() {
      boolean upgrade = Dialogs.showChoiceDialog(stageOf(), darkMode, MessageSeverity.INFO,
            I18n.translate("license.dialog.title"),
            I18n.translate("license.trialEnded.header"),
            I18n.formatMessage("license.trialEnded.text", 1000),
            I18n.translate("license.home.upgradeBtn"),
            I18n.translate("common.close"));
      if (upgrade) {
         // Captured before the dialog so the tier change can be compared with the tier after it
         // closes.
         boolean wasFree = LicenseTier.getTier() == LicenseTier.Tier.FREE;
         LicenseDialog.show(stageOf());
         applyLicenseTransitionAfterDialog(wasFree);
         refreshHomeUpgrade();
         refreshLicenseBanner();
      }
   }

   /**
    * 免费版提示是否已弹过：以配置目录下的 .free-notice 标记文件为准。
    */
   private boolean freeNoticeAlreadyShown() {
      Path dir = AppInfo.getConfigDir();
      // With no config directory this always reads as not shown, and the marker cannot be written
      // either.
      return dir != null && Files.isRegularFile(dir.resolve(".free-notice"));
   }

   private void markFreeNoticeShown() {
      Path dir = AppInfo.getConfigDir();
      if (dir == null) {
         return;
      }
      try {
         // Only the file's presence is checked; its content does not matter.
         Files.writeString(dir.resolve(".free-notice"), "shown\n");
      } catch (IOException e) {
         Log.warn(() -> "[PV-LIC] 写入免费提示标记失败：" + e.getMessage());
      }
   }

   private void clearFreeNotice() {
      Path dir = AppInfo.getConfigDir();
      if (dir == null) {
         return;
      }
      try {
         Files.deleteIfExists(dir.resolve(".free-notice"));
      } catch (IOException ignored) {
      }
   }

   /** 免费版配额提示：库内照片数超过 1000 时只弹一次。
    * @param attempt 重试次数；照片数仍为 0 时每 500ms 重试，最多 10 次 */
   private void maybeShowFreeQuotaNotice(int attempt) {
      if (freeQuotaNoticeShown) { return; }
      if (LicenseTier.getTier() != LicenseTier.Tier.FREE) { freeQuotaNoticeShown = true; return; }
      if (freeNoticeAlreadyShown()) { freeQuotaNoticeShown = true; return; }
      if (db == null || db.isClosed()) { freeQuotaNoticeShown = true; return; }
      int total;
      try {
         total = db.getPhotoCount();
      } catch (Exception ignored) {
         total = 0;
      }
      // A count of 0 usually means the library is not loaded yet, so it is retried every 500ms for
      // up to 10 retries (about 5 seconds) before giving up quietly.
      if (total == 0 && attempt < 10) {
         PauseTransition retry = new PauseTransition(Duration.millis(500));
         retry.setOnFinished(e -> maybeShowFreeQuotaNotice(attempt + 1));
         retry.play();
         return;
      }
      // Set before the dialog so a later call in this session cannot show it twice.
      freeQuotaNoticeShown = true;
      // Same cap as the number passed to the trial-ended text; keep the two equal.
      int cap = 1000;
      // Strictly above the cap: 1000 photos shows nothing, 1001 shows the notice.
      if (total <= cap) { return; }
      // The marker is written before the dialog opens, so the notice stays suppressed on later
      // runs even if the dialog is never answered.
      markFreeNoticeShown();
      boolean upgrade = Dialogs.showChoiceDialog(stageOf(), darkMode, MessageSeverity.INFO,
            I18n.translate("license.dialog.title"),
            I18n.translate("license.freeStart.header"),
            I18n.formatMessage("license.freeStart.text", cap, total),
            I18n.translate("license.home.upgradeBtn"),
            I18n.translate("common.close"));
      if (upgrade) {
         LicenseDialog.show(stageOf());
         // Always true here because this path is only reached when the tier was FREE.
         applyLicenseTransitionAfterDialog(true);
         refreshHomeUpgrade();
         refreshLicenseBanner();
      }
   }

   /** 冷启时核查监控文件夹是否存在；有丢失时询问保留或移除。
     * @return 总是 true */
   private boolean checkMissingFolders() {
      List<AppSettings.ScanDir> missing = new ArrayList<>();
      for (AppSettings.ScanDir f : config.getWatchDirs()) {
         if (!Files.isDirectory(f.getPath())) { missing.add(f); }
      }
      if (missing.isEmpty()) { return true; }
      StringBuilder body = new StringBuilder();
      for (AppSettings.ScanDir f : missing) {
         body.append("• ").append(f.getPath()).append("\n");
      }
      javafx.scene.control.Dialog<ButtonType> flow = new javafx.scene.control.Dialog<>();
      flow.setTitle(I18n.translate("startup.missingFolders.title"));
      flow.initOwner(stageOf());
      javafx.scene.control.DialogPane pane = flow.getDialogPane();
      themeAsSettingsCard(flow);
      javafx.scene.control.Label bodyLabel = LabelFactory.label(I18n.formatMessage("startup.missingFolders.content", body.toString().trim()));
      bodyLabel.getStyleClass().add("t-aux");
      bodyLabel.setWrapText(true);
      bodyLabel.setMaxWidth(420);
      pane.setContent(SettingsCards.wrapCard(SettingsCards.createSection("fltral-folder-24:20",
            I18n.translate("startup.missingFolders.header"), bodyLabel)));
      ButtonType keepBtn = new ButtonType(I18n.translate("startup.missingFolders.keep"));
      ButtonType removeBtn = new ButtonType(I18n.translate("startup.missingFolders.remove"));
      pane.getButtonTypes().setAll(keepBtn, removeBtn);
      Button primaryBtn = (Button) pane.lookupButton(keepBtn);
      if (primaryBtn != null) { primaryBtn.getStyleClass().addAll("btn", "accent"); }
      // Escape is consumed so it never closes the dialog; it only moves focus to the pane.
      pane.addEventHandler(javafx.scene.input.KeyEvent.KEY_PRESSED, ke -> {
         if (ke.getCode() == javafx.scene.input.KeyCode.ESCAPE) { pane.requestFocus(); ke.consume(); }
      });
      flow.setOnShown(se -> javafx.application.Platform.runLater(pane::requestFocus));
      // Closing the dialog without a button keeps every folder.
      flow.showAndWait().ifPresent(choice -> {
         if (choice == removeBtn) {
            // 移除丢失的文件夹，并清理其数据
            List<Path> before = new ArrayList<>(config.getEnabledWatchPaths());
            List<AppSettings.ScanDir> kept = new ArrayList<>();
            for (AppSettings.ScanDir f : config.getWatchDirs()) {
               // Membership uses ScanDir.equals against the list built at the start of this
               // method.
               if (!missing.contains(f)) { kept.add(f); }
            }
            config.setWatchDirs(kept);
            purgeRemovedFolders(before, config.getEnabledWatchPaths());
         }
      });
      return true;
   }

   @FXML
   private void onChooseLibrary() {
      // The empty state is hidden while the dialog is open and restored on cancel.
      showEmptyState(false);
      FolderManagerDialog.show(stageOf(), config)
            .ifPresentOrElse(folders -> {
               config.setWatchDirs(folders);
               // Set before the scan starts so the loading overlay is attached as soon as it
               // begins.
               armLoadingOverlayOnScanStart = true;
               startScanWithFreePrewarn();
            }, () -> showEmptyState(true));
   }

   @FXML
   private void onRescan() {
      if (config.getEnabledWatchPaths().isEmpty()) {
         statusLabel.setText(I18n.translate("main.status.noLibraryShort"));
         return;
      }
      // Only one rescan at a time; a second call while the flag is set shows the status text and
      // returns without queuing work.
      if (!scanning.compareAndSet(false, true)) {
         statusLabel.setText(I18n.translate("main.status.scanning"));
         return;
      }
      Log.info(() -> "[PV] 扫描文件变动：清内存缓存（保留磁盘缩略图）后对账重扫");
      WarmupScheduler.getInstance().markScanning(true);
      ScanCoordinator.getInstance().setScanning(true);
      statusLabel.setText(I18n.translate("main.status.clearingReload"));
      // The watcher stays stopped while caches are cleared; the failure path below restarts it.
      stopWatcher();
      scanExecutor.submit(() -> {
         try {
            // 后台清内存缓存，再回 FX 线程整库重扫
            thumbnails.clearMemory();
            MemoryCaches.clearAll();
            if (db != null) {
               db.clearMemoryCache();
            }
            // tileGeneration is only bumped on the FX thread, after the memory caches are empty,
            // so tiles from before the rescan can be told apart by their generation.
            Platform.runLater(() -> {
               tileGeneration++;
               doFullScan();
            });
         } catch (Throwable t) {
            // 出错时复位扫描状态，避免 scanning 卡死
            CrashHandler.handleFatal(t);
            Log.error(() -> "[PV-SCAN] 重新加载清缓存异常，强制收尾防 scanning 卡死：" + t, t);
            Platform.runLater(() -> {
               scanning.set(false);
               WarmupScheduler.getInstance().markScanning(false);
               ScanCoordinator.getInstance().setScanning(false);
               startWatcher(); // 重扫中断也恢复监控
            });
         }
      });
   }
}

package org.cyrafen.controller;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.shutdown.ExitTimeoutHook;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.ui.TakeoutDialog;
import org.cyrafen.ui.TransferDialog;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;
import org.cyrafen.util.RestartManager;
import org.cyrafen.util.ThreadDumps;

public class MainController {

  @FXML
  private TextField searchField;
  @FXML
  private HBox searchPill;

  @FXML
  private Label searchClearBtn;

  @FXML
  private ListView<GroupRow> galleryList;
  @FXML
  private Label loadingLabel;
  @FXML
  private Label statusLabel;

  @FXML
  private HBox titleBar;
  @FXML
  private Tooltip maxTip;
  @FXML
  private FontIcon maxIcon;

  // 缩放滑块引用（对应FXML中的zoomSlider）
  @FXML
  private Slider zoomSlider;
  /** 正常态 [X, Y, Width, Height]。 */
  private double[] normalBounds;

  /**
   * Insertion order is kept, and the same photo can be selected only once.
   */
  private final Set<PhotoItem> selection = new LinkedHashSet<>();

  private final AppSettings config = AppSettings.getInstance();

  private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);

  /**
   * One daemon thread, so queued work never keeps the JVM alive at exit.
   */
  private final ExecutorService scanExecutor =
      Executors.newSingleThreadExecutor(
          r ->
              Thread.ofPlatform()
                  .daemon(true)
                  .name("scan", 0)
                  .unstarted(r));

  private final AtomicBoolean scanning = new AtomicBoolean();

  /** 退出流程只进入一次，防止重复退出。 */
  private final AtomicBoolean appExiting = new AtomicBoolean();

  /** 筛选前的全集。 */
  private final List<PhotoItem> master = new ArrayList<>();

  /** 文件夹元数据缓存：path -> {displayName, sortDate, color}。 */
  private final Map<Path, FolderMeta> folderMetas = new HashMap<>();

  // 无边框窗口边缘拖拽缩放时正在拖拽的边缘；为 null 时按鼠标位置检测。
  private String resizeEdge;

  /**
   * 最小化主窗口（无边框：由 FXML 按钮事件驱动）。
   */
  @FXML
  private void onWinMinimize() {
    Stage stage = stageOf();
    if (stage != null) {
      stage.setIconified(true);
    }
  }

  /**
   * 最大化/还原主窗口（无边框：由 FXML 按钮事件驱动）。
   * 最大化用 visualBounds 填满当前屏幕并记录 normalBounds，已最大化时还原。
   */
  @FXML
  private void onWinMaximize() {
    Stage stage = stageOf();
    if (stage == null) {
      return;
    }
    // A null normalBounds also means "not maximized". It is set only while the window is filled to
    // the visual bounds and cleared on restore.
    if (normalBounds == null) {
      normalBounds = new double[]{stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()};
      javafx.geometry.Rectangle2D b = screenOf(stage).getVisualBounds();   // 任务栏内可用区域：填满当前显示器
      stage.setX(b.getMinX());
      stage.setY(b.getMinY());
      stage.setWidth(b.getWidth());
      stage.setHeight(b.getHeight());
      maxTip.setText(I18n.translate("preview.tip.restore"));
      maxIcon.setIconLiteral("fltrmz-restore-16");
    } else {
      stage.setX(normalBounds[0]);
      stage.setY(normalBounds[1]);
      stage.setWidth(normalBounds[2]);
      stage.setHeight(normalBounds[3]);
      normalBounds = null;
      maxTip.setText(I18n.translate("preview.tip.maximize"));
      maxIcon.setIconLiteral("fltrmz-maximize-24");
    }
  }

  /**
   * 取窗口当前所在显示器（窗口尚无尺寸或找不到时回退主屏）。
   */
  private static Screen screenOf(Stage stage) {
    // Before the stage has a size, it matches no screen, so the primary screen is used.
    if (stage.getWidth() > 0 && stage.getHeight() > 0) {
      // If the window spans several displays, the first screen returned is used.
      Screen s = Screen.getScreensForRectangle(
          stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()).stream().findFirst()
          .orElse(null);
      if (s != null) {
        return s;
      }
    }
    return Screen.getPrimary();
  }

  /**
   * 关闭主窗口（无边框：由 FXML 按钮事件驱动）。
   * 保存窗口状态并显示遮罩，随后在 app-exit 线程里：关闭预览 → 后台清理 → Platform.exit →
   * 等待 FX 停止（最多 2s）→ 释放单实例锁 → 按需自动重启 → halt(0)。
   * 另有 25s 与 40s 两个看门狗线程，保证进程无论如何都会被终止。
   */
  @FXML
  private void onWinClose() {
    // 已在退出流程里：忽略重复触发
    if (!appExiting.compareAndSet(false, true)) {
      return;
    }
    // 退出兜底看门狗：25s 后无条件 halt
    Thread.ofPlatform().daemon(true).name("hard-halt-watchdog", 0).start(() -> {
      try {
        Thread.sleep(25_000);
      } catch (InterruptedException ignored) {
      }
      Runtime.getRuntime().halt(0);
    });
    Log.info(() -> "[PV-EXIT] 退出触发: master=" + master.size()
        + " scanning=" + scanning.get());
    saveWindowState(stageOf());
    loadingLabel.setText(I18n.translate("fxml.main.exitSaving"));
    showLoadingOverlay(true);
    Thread exitThread =
        Thread.ofPlatform()
            .daemon(true)
            .name("app-exit", 0)
            .start(() -> {
              try {
                // 先关预览，再做后台清理
                PreviewController.closePreviewForExit();
                runBackgroundCleanup();
              } catch (Throwable e) {
                CrashHandler.handleFatal(e);
                Log.error(() -> "[PV-EXIT] 后台清理异常，仍继续退出："
                    + e.getMessage(), e);
                // 再次确保库已关闭
                try {
                  // Cleanup may have failed before the database was closed, so close it again
                  // here. Failures are swallowed so Platform.exit in the finally block still runs.
                  if (db != null)
                    db.close();
                } catch (Throwable ignored2) {
                }
              } finally {
                try {
                  // This runs in finally, so FX shutdown is requested whether cleanup succeeded or
                  // not.
                  Platform.exit();
                } catch (Throwable t) {
                  CrashHandler.handleFatal(t);
                  Log.warn(() -> "[PV-EXIT] Platform.exit 异常，直接 halt：" + t.getMessage());
                }
                // 等 FX 应用线程停止（最多 2s）
                CyrafenApp.awaitFxStop(2000);
                // 释放单实例锁
                CyrafenApp.releaseLock();
                // 已请求重启（如语言切换）时自动拉起新进程
                try {
                  if (RestartManager.isRestartRequested()
                      && !RestartManager.restartApp()) {
                    // 拉起失败：提示用户
                    RestartManager.showRestartFailure();
                  }
                } catch (LinkageError | RuntimeException restartFault) {
                  // 自动重启不可用时按普通退出处理
                  Log.warn(() -> "[PV-EXIT] 自动重启不可用（类加载失败），按普通退出处理："
                      + restartFault);
                }
                Log.info(() -> "[PV-EXIT] 已释放锁，即将 halt(0) 结束进程 PID="
                    + ProcessHandle.current().pid());
                // Runtime.halt skips shutdown hooks and finalization, so the log writer has to be
                // flushed and closed by hand first.
                Log.closeWriter();   // 收尾日志刷盘关闭：避免 halt(0) 丢最后几行
                Runtime.getRuntime().halt(0);
              }
            });
    Thread.ofPlatform()
        .daemon(true)
        .name("app-watchdog", 0)
        .start(() -> {
          // 等 app-exit 线程最多 40s，未在此前 halt 即视为卡死
          try {
            // join returns early only if app-exit finishes. Normally app-exit halts the process
            // itself, so reaching the next step means the exit sequence is still running after 40
            // s.
            exitThread.join(40_000);
          } catch (InterruptedException ignored) {
          }
          // Everything before halt is best effort. Any Throwable from the hook, the thread dump or
          // the log close is ignored so the halt always happens.
          try {
            ExitTimeoutHook.onTimeout();
            Log.warn(() -> "[PV-EXIT] 清理超时(40s)，强制终止。卡住时的活动线程堆栈："
                + ThreadDumps.dumpThreadStacks());
            Log.closeWriter();
          } catch (Throwable ignored) {
            // 任何异常都不阻塞强制终止
          }
          Runtime.getRuntime().halt(0);
        });
  }

  /** 退出逻辑委托，行为与窗口关闭按钮一致。 */
  public void closeApplication() {
    onWinClose();
  }

  /**
   * 请求重启以应用语言变更：显示重启遮罩，标记需要重启后走统一退出序列。
   */
  private void restartForLanguageChange() {
    // If the overlay cannot be shown, the restart still goes ahead.
    try {
      loadingLabel.setText(I18n.translate("fxml.main.exitRestarting"));
      showLoadingOverlay(true);
    } catch (Throwable e) {
      // 遮罩显示失败不阻塞重启主流程
      Log.warn(() -> "[PV-I18N] 重启覆盖层显示失败：" + e.getMessage());
    }
    // The flag must be set before closeApplication. The exit thread checks isRestartRequested only
    // after cleanup, and a flag set later would be missed.
    RestartManager.requestRestart();
    closeApplication();
  }

  // 按 promptText 的文字宽度设置搜索框宽度，避免提示文字被截断；
  // 若因此父容器放不下，再按超出量收窄（下限 180）。
  private void fitSearchFieldToPrompt() {
    // 延后到布局/字体就绪后再测
    Platform.runLater(() -> {
      String p = searchField.getPromptText();
      if (p == null || p.isBlank()) {
        return;
      }
      javafx.scene.text.Text txt = new javafx.scene.text.Text(p);
      txt.setFont(searchField.getFont());
      // 24 px is added to the measured text width for padding. A 150.3 px prompt gives ceil(150.3)
      // + 24 = 175.
      double textW = Math.ceil(txt.getLayoutBounds().getWidth()) + 24;
      searchField.setPrefWidth(textW);
      // 父容器的偏好宽度超出实际宽度时，把超出量从搜索框宽度里扣掉
      Platform.runLater(
          () -> {
            if ((Object) searchPill.getParent() instanceof Region hbox) {
              double over = hbox.prefWidth(-1) - hbox.getWidth();
              // Overflow of up to half a pixel is treated as rounding, not a real overflow.
              if (over > 0.5) {
                searchField.setPrefWidth(Math.max(180, textW - over - 4));
              }
            }
          });
    });
  }

  private Stage stageOf() {
    // Returns null until the title bar is attached to a scene. Callers must handle null.
    return titleBar.getScene() != null ? (Stage) titleBar.getScene().getWindow() : null;
  }

  /**
   * 搜索框清除按钮：注册点击、文本变化与按键处理，并放入搜索药丸。
   */
  private void initSearchClearButton() {
    searchClearBtn.setFocusTraversable(false);
    searchClearBtn.setOnMouseClicked(ev -> onSearchClearClicked(ev));
    searchField
        .textProperty()
        .addListener(
            (o, ov, nv) -> onSearchTextChanged(o, ov, nv));
    searchField.setOnKeyPressed(ev -> onSearchKeyPressed(ev));
    searchPill.getChildren().add(searchClearBtn);
  }

  /**
   * 初始化Ctrl+滚轮缩放功能。
   * <p>在网格列表上注册滚动事件过滤器，并处理缩放滑块点击与 scene 变化。</p>
   */
  private void initCtrlScrollZoom() {
    double minCell = 160;
    // 用事件过滤器接收滚动事件
    galleryList.addEventFilter(javafx.scene.input.ScrollEvent.SCROLL,
        ev -> onCtrlScroll(ev));

    // 缩放滑块：点击处理
    zoomSlider.setOnMouseClicked(ev -> onZoomSliderClicked(ev));
    galleryList
        .sceneProperty()
        .addListener(
            (o, oldS, newS) -> onGallerySceneChanged(o, oldS, newS));

  }

  /**
   * 初始化窗口边缘拖拽缩放功能。
   * <p>主窗口无边框，需要手动实现8方向边缘拖拽。</p>
   */
  private void initWindowResize() {
    titleBar.getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> onResizePressed(ev));
    titleBar.getScene().addEventFilter(MouseEvent.MOUSE_DRAGGED, ev -> onResizeDragged(ev));
    titleBar.getScene().addEventFilter(MouseEvent.MOUSE_RELEASED, ev -> onResizeReleased(ev));
    titleBar.getScene().addEventFilter(MouseEvent.MOUSE_MOVED, ev -> onResizeMoved(ev));
  }

  /**
   * The resize band is 6 px wide on each side. Corners are tested first, so a point inside two
   * bands resolves to the diagonal. For example, with w = 800, sx = 797 and sy = 2 the result is
   * "ne".
   */
  private String detectResizeEdge(double sx, double sy) {
    var scene = titleBar.getScene();
    if (scene == null) return null;
    var w = scene.getWidth();
    var h = scene.getHeight();
    boolean left = sx < 6.0;
    boolean right = sx > w - 6.0;
    boolean top = sy < 6.0;
    boolean bottom = sy > h - 6.0;
    if (top && left) return "nw";
    if (top && right) return "ne";
    if (bottom && left) return "sw";
    if (bottom && right) return "se";
    if (left) return "w";
    if (right) return "e";
    if (top) return "n";
    if (bottom) return "s";
    return null;
  }

  private void updateResizeCursor(double sx, double sy) {
    var scene = titleBar.getScene();
    if (scene == null) return;
    // While a drag is in progress, the stored edge decides the cursor. The cursor then does not
    // change when the pointer leaves the 6 px band.
    var edge = resizeEdge != null ? resizeEdge : detectResizeEdge(sx, sy);
    javafx.scene.Cursor cursor = null;   // null → 恢复默认
    if (edge != null) {
      cursor =
          switch (edge) {
            case "n", "s" -> javafx.scene.Cursor.V_RESIZE;
            case "e", "w" -> javafx.scene.Cursor.H_RESIZE;
            case "nw", "se" -> javafx.scene.Cursor.NW_RESIZE;
            case "ne", "sw" -> javafx.scene.Cursor.NE_RESIZE;
            default -> null;
          };
    }
    // A null cursor is replaced with DEFAULT to reset the cursor explicitly.
    scene.setCursor(cursor != null ? cursor : javafx.scene.Cursor.DEFAULT);
  }

  @FXML
  private void onImport() {
    showImportDialog();
  }

  @FXML
  private void onTakeoutImport() {
    TakeoutDialog dlg = new TakeoutDialog(stageOf());
    dlg.setOnImported(() -> Platform.runLater(this::startScan));   // 导入完成后在 FX 线程触发重扫
    dlg.show();
  }

  private void showImportDialog() {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(I18n.translate("main.dialog.importSourcePrompt"));
    File file = chooser.showDialog(stageOf());
    if (file == null) return;
    Path dir = file.toPath();

    Dialog<ButtonType> dlg = new Dialog<>();
    themeDialog(dlg);
    dlg.setTitle(I18n.translate("main.dialog.importTitle"));
    dlg.setHeaderText(I18n.translate("main.dialog.importHeader"));
    dlg.initOwner(stageOf());
    dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    ((Button) dlg.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("main.dialog.importBtn"));
    ((Button) dlg.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

    // 导入目标选择器：选已有文件夹，亦可下方输入新路径
    ComboBox<String> targetCombo = new ComboBox<>();
    targetCombo.setPromptText(I18n.translate("main.dialog.importTargetExisting"));
    Map<String, Path> labelToPath = new LinkedHashMap<>();
    for (Path p : folderMetas.keySet()) {
      String label = folderMetas.get(p).displayName() != null ? folderMetas.get(p).displayName() : p.getFileName().toString();
      targetCombo.getItems().add(label);
      labelToPath.put(label, p);
    }
    String lastTarget = config.getImportTarget();
    // The target is pre-selected only when an existing folder's absolute path matches the saved
    // string exactly.
    if (!lastTarget.isEmpty()) {
      for (Map.Entry<String, Path> e : labelToPath.entrySet()) {
        if (e.getValue().toAbsolutePath().toString().equals(lastTarget)) {
          targetCombo.getSelectionModel().select(e.getKey());
          break;
        }
      }
    }

    TextField newTargetField = new TextField();
    newTargetField.setPromptText(I18n.translate("main.dialog.importTargetNewPrompt"));
    Button newTargetBrowse = new Button(I18n.translate("common.browse"));
    newTargetBrowse.getStyleClass().add("btn");
    newTargetBrowse.setOnAction(
        ev -> onImportBrowseClicked(newTargetField, ev));
    HBox newTargetRow = new HBox(8, newTargetField, newTargetBrowse);
    HBox.setHgrow(newTargetField, Priority.ALWAYS);
    newTargetField.setMinWidth(0);   // 防窄窗口偏好宽度截断

    CheckBox preserveSubDirs = new CheckBox(I18n.translate("main.dialog.importPreserve"));
    preserveSubDirs.setSelected(true);

    VBox content =
        new VBox(
            12,
            LabelFactory.label(I18n.translate("main.dialog.importTarget")),
            targetCombo,
            new Separator(),
            LabelFactory.label(I18n.translate("main.dialog.importTargetNew")),
            newTargetRow,
            preserveSubDirs);
    content.setPadding(new Insets(16));
    dlg.getDialogPane().setContent(content);

    dlg.showAndWait()
        .ifPresent(
            bt -> {
              if (bt != ButtonType.OK) return;

              Path target;
              boolean createdNew = false;
              String selected = targetCombo.getValue();
              String newPath = newTargetField.getText().trim();
              // A folder picked in the combo box wins over any text typed in the new-path field.
              if (selected != null && labelToPath.containsKey(selected)) {
                target = labelToPath.get(selected);
              } else if (!newPath.isEmpty()) {
                target = Path.of(newPath);
                createdNew = true;
                try {
                  // createDirectories also succeeds if the folder already exists. createdNew is
                  // still true in that case, so the path is later added as a scan directory.
                  Files.createDirectories(target);
                } catch (IOException e) {
                  Log.error(() -> "[PV-IMPORT] 创建目标目录失败：" + target + "："
                      + e.getMessage(), e);
                  statusLabel.setText(I18n.translate("main.status.libCreateFail"));
                  return;
                }
              } else {
                statusLabel.setText(I18n.translate("main.status.importSelectTarget"));
                return;
              }

              // 记住上次导入目标
              config.setImportTarget(target.toAbsolutePath().toString());
              doImport(List.of(dir), target, preserveSubDirs.isSelected(), createdNew);
            });
  }

  /**
   * 执行导入：扫描源，逐个复制到目标；目标为新建且有文件导入时加入扫描目录；
   * 有文件导入时触发重扫。
   */
  private void doImport(List<Path> sources, Path target, boolean preserveSubDirs, boolean createdNew) {
    record Job(Path src, Path rel) {
    }

    TransferDialog td = new TransferDialog(stageOf(), I18n.translate("main.dialog.importTitle"));
    td.show();
    // This is a single-thread executor, so the import waits behind any task already queued on it.
    scanExecutor.submit(
        () -> {
          List<Job> jobs = new ArrayList<>();
          for (Path src : sources) {
            try {
              if (Files.isDirectory(src)) {
                try (var stream = Files.walk(src)) {
                  stream
                      .filter(Files::isRegularFile)
                      .filter(FolderScanner::isMediaFile)
                      .forEach(p -> jobs.add(new Job(p, src.relativize(p))));
                }
              } else if (Files.isRegularFile(src) && FolderScanner.isMediaFile(src)) {
                // An empty relative path marks a single source file. That file always goes
                // directly into the target, even when preserveSubDirs is set.
                jobs.add(new Job(src, Path.of("")));
              }
            } catch (IOException e) {
              Log.error(() -> "[PV-IMPORT] 扫描导入源失败：" + src + "："
                  + e.getMessage(), e);
              td.showResult(I18n.translate("main.status.scanSourceFail"));
              // If walking any one source fails, the whole import is abandoned before anything is
              // copied.
              return;
            }
          }
          if (jobs.isEmpty()) {
            td.showResult(I18n.translate("main.status.importNoFiles"));
            return;
          }

          int imported = 0;
          int failed = 0;
          for (int i = 0; i < jobs.size(); i++) {
            if (td.isCancelled()) break;
            Job job = jobs.get(i);
            Path dest =
                preserveSubDirs && !job.rel().toString().isEmpty()
                    ? target.resolve(job.rel())
                    : target.resolve(job.src().getFileName());

            Path dest_parent = dest.getParent();
            try {
              if (!Files.exists(dest_parent)) {
                Files.createDirectories(dest_parent);
              }
            } catch (IOException e) {
              failed++;
              continue;
            }

            // 同名文件处理：重命名
            if (Files.exists(dest)) {
              String name = job.src().getFileName().toString();
              int dot = name.lastIndexOf('.');
              String base = dot > 0 ? name.substring(0, dot) : name;
              String ext = dot > 0 ? name.substring(dot) : "";
              int n = 1;
              // Name clashes are renamed after the source file name, inside the destination
              // folder. photo.jpg becomes photo_1.jpg, then photo_2.jpg, and so on. Names with no
              // dot, or only a leading dot such as .x, get the suffix at the end.
              while (Files.exists(dest)) {
                dest = dest_parent.resolve(base + "_" + n + ext);
                n++;
              }
            }

            // Progress is reported before the copy. For the 3rd of 10 files the fraction is 2/10 =
            // 0.2, and the loop never reports 1.0.
            double frac = (double) i / jobs.size();
            td.setProgress(frac, job.src().getFileName().toString());

            try {
              // With no copy options, Files.copy refuses an existing destination. A file that
              // appears after the rename check is counted as failed.
              Files.copy(job.src(), dest);
              imported++;
            } catch (IOException e) {
              failed++;
            }
          }

          // 新建目标且有文件导入 → 加入扫描目录
          if (createdNew && imported > 0) {
            final Path t = target;
            Platform.runLater(
                () -> addScanDirectory(t));
          }

          // These effectively final copies are needed for the lambdas below.
          int importedFinal = imported;
          int failedFinal = failed;
          // The cancel state is read once, so the dialog result and the status label agree.
          boolean cancelled = td.isCancelled();
          if (cancelled) {
            td.showResult(
                I18n.formatMessage("main.status.importCancelled", importedFinal));
          } else if (failedFinal > 0) {
            td.showResult(
                I18n.formatMessage("main.status.importDoneFail", importedFinal, failedFinal));
          } else {
            td.showResult(
                I18n.formatMessage("main.status.importDone", importedFinal));
          }
          Platform.runLater(
              () -> {
                statusLabel.setText(
                    cancelled
                        ? I18n.formatMessage("main.status.importCancelled", importedFinal)
                        : (importedFinal > 0
                        ? I18n.formatMessage("main.status.importDone", importedFinal)
                        : I18n.translate("main.status.importNoFiles")));
                // 有文件导入时触发重扫
                if (importedFinal > 0) {
                  startScan();
                }
              });
        });
  }

  @FXML
  private void onFavorite() {
    // 文本输入框获得焦点时忽略快捷键
    if (textInputFocused()) return;
    if (selection.isEmpty()) {
      showInfoDialog(I18n.translate("common.noFilesSelected"));
      return;
    }
    // The count is taken before the call, and a copy of the selection is passed in. The status
    // message therefore reflects exactly what was submitted.
    int count = selection.size();
    favoritePhotos(new ArrayList<>(selection));
    statusLabel.setText(I18n.formatMessage("main.status.favorited", count));
  }
}

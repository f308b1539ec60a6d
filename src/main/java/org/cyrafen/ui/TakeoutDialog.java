/*
 * A non-modal window that imports a Takeout photo export into a folder the user picks. The user
 * gives either a zip, which is unpacked into a temp directory, or a folder. TakeoutIndex.parse
 * then indexes it. When a target is set, every indexed file is copied under the target, keeping
 * its relative path. The EXIF and file time are written back from each record, and onImported runs
 * afterwards. Extraction, parsing, import and cleanup run on their own threads and post UI changes
 * through Platform.runLater. The shared cancelled flag, the busy flag and the synchronized
 * deleteTempDir keep the temp directory from being deleted too early or left behind.
 */
package org.cyrafen.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.app.AppSettings;
import org.cyrafen.takeout.ExifWriter;
import org.cyrafen.ui.TakeoutIndex;
import org.cyrafen.util.Log;

/**
 * Google Takeout 导入窗口（普通非模态，专属 Stage）。
 *
 * <p>选源（解压 zip / 直接选目录）→ 目标 → {@link TakeoutIndex#parse} →
 * 确认复制到目标目录，EXIF 时间写回文件，完成后回调。</p>
 */
public class TakeoutDialog {

    /**
     * Shared by the FX thread and every worker thread. It is set by Cancel, Esc, close request and
     * hide, and never cleared, so once the window closes this instance stays cancelled and
     * updateStartButton keeps Start disabled.
     */
    private final java.util.concurrent.atomic.AtomicBoolean cancelled = new java.util.concurrent.atomic.AtomicBoolean();
    private final Stage stage;
    private final Label sourceLabel;
    private final Label statusLabel;      // 索引统计
    private final Label targetLabel;
    private final Button startButton;
    private final Button cancelButton;
    private final Button browseSourceButton;
    private final Button browseTargetButton;
    private final ProgressBar progressBar;
    private final Label messageLabel;      // 提示 / 进度文案，合并行
    /**
     * Read once at construction, so a theme change while the window is open does not restyle it.
     */
    private final boolean darkMode = AppSettings.getInstance().isDarkTheme();

    private Path sourcePath;
    private Path targetPath;
    private Path tempDir;                  // zip 解压临时目录，关闭/换源时删除
    /**
     * True while extraction, parsing or import runs. The hide handler uses it to leave temp-dir
     * cleanup to the running worker.
     */
    private boolean busy;
    /**
     * Written by the parse worker and read on the FX thread; it is null until a parse succeeds and
     * reset whenever a new source is chosen.
     */
    private TakeoutIndex.Result parseResult;
    private Runnable onImported;

    /**
     * Builds the whole scene graph up front. Start stays disabled until updateStartButton finds a
     * parse result, source and target all present.
     */
    public TakeoutDialog(Window owner) {
        stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle(I18n.translate("takeout.title"));
        stage.setResizable(true);
        stage.setMinWidth(480);
        stage.setMinHeight(320);

        sourceLabel = LabelFactory.label(I18n.translate("takeout.noSource"));
        sourceLabel.getStyleClass().addAll("dlg-desc", "t-aux");
        browseSourceButton = new Button(I18n.translate("takeout.browseSource"));
        browseSourceButton.getStyleClass().add("btn");
        browseSourceButton.setOnAction(e -> chooseSource());

        statusLabel = LabelFactory.label("");
        statusLabel.getStyleClass().addAll("dlg-desc", "t-aux");

        targetLabel = LabelFactory.label(I18n.translate("takeout.noTarget"));
        targetLabel.getStyleClass().addAll("dlg-desc", "t-aux");
        Dialogs.applyLabelStyle(targetLabel);
        // 限制宽度，最小高度按当前宽度下换行后的所需高度计算
        targetLabel.setMaxWidth(380);
        // Before the first layout the width is 0, so the height is measured at the 380 cap.
        // Without this minimum, a long wrapped path could be squeezed to one line by the VBox.
        targetLabel.minHeightProperty().bind(
                javafx.beans.binding.Bindings.createDoubleBinding(
                        () -> targetLabel.prefHeight(
                                targetLabel.getWidth() > 0 ? targetLabel.getWidth() : 380),
                        targetLabel.fontProperty(),
                        targetLabel.textProperty(),
                        targetLabel.widthProperty()));
        // The tooltip follows the label text, so the full wrapped path can still be read if the
        // label is clipped.
        javafx.scene.control.Tooltip targetTip = new javafx.scene.control.Tooltip();
        targetTip.textProperty().bind(targetLabel.textProperty());
        targetLabel.setTooltip(targetTip);
        browseTargetButton = new Button(I18n.translate("takeout.browseTarget"));
        browseTargetButton.getStyleClass().add("btn");
        browseTargetButton.setOnAction(e -> chooseTarget());

        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(400);
        // Shown only when an import starts, in startImport.
        progressBar.setVisible(false);

        messageLabel = LabelFactory.label("");
        messageLabel.getStyleClass().addAll("dlg-desc", "t-aux");

        startButton = new Button(I18n.translate("takeout.startImport"));
        startButton.setDisable(true);
        startButton.getStyleClass().addAll("btn", "accent");
        startButton.setOnAction(e -> startImport());

        cancelButton = new Button(I18n.translate("common.cancel"));
        cancelButton.getStyleClass().add("btn");
        // Only raises the flag and hides; a running worker sees the flag at its next check and
        // stops on its own.
        cancelButton.setOnAction(e -> {
            cancelled.set(true);
            stage.hide();
        });

        // 文本为空时隐藏且不占位
        statusLabel.visibleProperty().bind(statusLabel.textProperty().isNotEmpty());
        // Binding managed to visible removes empty labels from layout entirely, so the blank
        // status and message rows add no gap to the 12px spacing.
        statusLabel.managedProperty().bind(statusLabel.visibleProperty());
        messageLabel.visibleProperty().bind(messageLabel.textProperty().isNotEmpty());
        messageLabel.managedProperty().bind(messageLabel.visibleProperty());
        // The hidden progress bar takes no space until startImport shows it.
        progressBar.managedProperty().bind(progressBar.visibleProperty());

        HBox sourceRow = new HBox(8, sourceLabel, browseSourceButton);
        sourceRow.setAlignment(Pos.CENTER_LEFT);
        VBox sourceSection = new VBox(6, createSectionTitle("fltral-folder-24", I18n.translate("takeout.sourceLabel")), sourceRow);

        HBox targetRow = new HBox(8, targetLabel, browseTargetButton);
        targetRow.setAlignment(Pos.CENTER_LEFT);
        VBox targetSection = new VBox(6, createSectionTitle("fltral-folder-open-24", I18n.translate("takeout.targetLabel")), targetRow);

        VBox content = new VBox(12, sourceSection, statusLabel, targetSection, progressBar, messageLabel);
        content.setPadding(new Insets(14, 16, 14, 16));
        content.getStyleClass().add("dlg-card");

        HBox buttonBar = new HBox(10, startButton, cancelButton);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.getStyleClass().add("dlg-button-bar");

        VBox root = new VBox(8, content, buttonBar);
        root.getStyleClass().add("app-dialog");
        root.setPadding(new Insets(12, 14, 0, 14));
        VBox.setVgrow(content, Priority.ALWAYS);

        Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("/styles/base.css").toExternalForm());
        scene.getStylesheets().add(getClass().getResource("/styles/main.css").toExternalForm());
        if (darkMode) {
            scene.getRoot().getStyleClass().add("dark");
        }
        // Esc behaves exactly like the Cancel button.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                cancelled.set(true);
                stage.hide();
            }
        });
        stage.setScene(scene);
        stage.getIcons().add(CyrafenApp.getAppIcon());

        stage.setOnCloseRequest(e -> cancelled.set(true));
        // 窗口关闭（含未导入前误关）清理 zip 解压的临时目录；导入中由 runImport 的 finally 收尾
        stage.setOnHidden(e -> {
            cancelled.set(true);
            // While busy, the worker cleans up instead: extraction and parsing see the flag and
            // delete the temp dir, and import deletes it in its finally block. This avoids
            // deleting files still being read.
            if (!busy) {
                new Thread(this::deleteTempDir, "takeout-cleanup").start();
            }
        });
        // Deferred with runLater so the new text has been laid out before adjustHeight measures
        // the preferred height.
        statusLabel.textProperty().addListener((o, ov, nv) -> Platform.runLater(this::adjustHeight));
        messageLabel.textProperty().addListener((o, ov, nv) -> Platform.runLater(this::adjustHeight));
        progressBar.visibleProperty().addListener((o, ov, nv) -> Platform.runLater(this::adjustHeight));
    }

    /** 导入完成（至少写入 1 个文件）时回调。 */
    public void setOnImported(Runnable callback) {
        // Called on the FX thread from runImport's final update, and only when at least one file
        // was imported.
        this.onImported = callback;
    }

    /** 所选的导入目标目录（未选为 null）。 */
    public Path getTargetPath() {
        return targetPath;
    }

    /**
     * The first show makes the window at least 600 wide; later shows keep a wider size the user
     * set.
     */
    public void show() {
        // 初始宽度至少 600
        stage.setWidth(Math.max(stage.getWidth() > 0 ? stage.getWidth() : 0, 600));
        stage.show();
        // 内容首选宽度超过窗口时加宽，再按内容调整高度。
        Platform.runLater(() -> {
            // Measured after show so the scene has been styled; the extra 24 allows for the window
            // edges. For example, a root preferring 650 gives 674, which is wider than 600, so the
            // window widens.
            double prefWidth = stage.getScene().getRoot().prefWidth(-1) + 24;
            if (prefWidth > stage.getWidth()) {
                stage.setWidth(prefWidth);
            }
            adjustHeight();
        });
    }

    /** 内容所需高度超过当前窗口高度时增高窗口（不调整宽度）。 */
    private void adjustHeight() {
        // Nothing to measure before the window is shown, since the chrome offset comes from the
        // real stage size.
        if (!stage.isShowing()) return;
        javafx.scene.Scene scene = stage.getScene();
        // Chrome is the title bar and border: the stage height minus the scene height. For
        // example, 400 − 370 gives 30; a root needing 420 then needs 450, which is more than
        // 400.5, so the stage grows to 450. The window never shrinks here.
        double chrome = Math.max(0, stage.getHeight() - scene.getHeight());
        double needed = scene.getRoot().prefHeight(scene.getWidth()) + chrome;
        if (needed > stage.getHeight() + 0.5) {
            stage.setHeight(needed);
        }
    }

    /**
     * Builds an icon plus title row; the glyph is sized 20 through the FontIcon name:size string
     * form.
     */
    private HBox createSectionTitle(String glyph, String title) {
        FontIcon icon = new FontIcon(glyph + ":20");
        Label label = LabelFactory.label(title);
        label.getStyleClass().addAll("settings-section-label", "t-sub");
        HBox titleBox = new HBox(8, icon, label);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.getStyleClass().add("settings-section-title");
        return titleBox;
    }

    /**
     * First asks whether the source is a zip or a folder, using a small dialog with Cancel and two
     * custom button types compared by identity. Then it opens the matching chooser and hands the
     * work to a background thread.
     */
    private void chooseSource() {
        Dialog<ButtonType> choice = new Dialog<>();
        choice.initOwner(stage);
        choice.setTitle(I18n.translate("takeout.chooseSourceType"));
        Dialogs.applyDialogStyle(choice, darkMode);
        choice.getDialogPane().getStyleClass().add("dlg-surface");
        choice.getDialogPane().getButtonTypes().addAll(Dialogs.cancelButton());

        VBox content = new VBox(6, LabelFactory.label(I18n.translate("takeout.sourceTypeHint")));
        content.setPadding(new Insets(12));
        choice.getDialogPane().setContent(content);

        javafx.scene.control.ButtonType zipBtn = new javafx.scene.control.ButtonType(
                I18n.translate("takeout.sourceTypeZip"));
        javafx.scene.control.ButtonType dirBtn = new javafx.scene.control.ButtonType(
                I18n.translate("takeout.sourceTypeDir"));
        choice.getDialogPane().getButtonTypes().addAll(zipBtn, dirBtn);

        java.util.Optional<ButtonType> result = choice.showAndWait();
        // Closing or cancelling the dialog matches neither custom button, so nothing changes.
        if (result.isEmpty()) return;

        if (result.get() == zipBtn) {
            FileChooser zipChooser = new FileChooser();
            zipChooser.setTitle(I18n.translate("takeout.chooseZip"));
            zipChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter(I18n.translate("takeout.filter.zip"), "*.zip"));
            File zip = zipChooser.showOpenDialog(stage);
            if (zip != null) {
                // Clearing parseResult along with setting busy makes Start stay disabled until the
                // new source is parsed.
                setBusy(true);
                parseResult = null;
                sourceLabel.setText(zip.getName());
                messageLabel.setText(I18n.translate("takeout.extracting"));
                new Thread(() -> extractZip(zip.toPath()), "takeout-extract").start();
            }
        } else if (result.get() == dirBtn) {
            javafx.stage.DirectoryChooser dirChooser = new javafx.stage.DirectoryChooser();
            dirChooser.setTitle(I18n.translate("takeout.chooseDir"));
            File dir = dirChooser.showDialog(stage);
            if (dir != null) {
                setBusy(true);
                parseResult = null;
                sourcePath = dir.toPath();
                sourceLabel.setText(dir.getName());
                messageLabel.setText(I18n.translate("takeout.parsing"));
                // sourcePath is set on the FX thread before the worker starts. parseTakeout
                // overwrites it with the same folder once parsing succeeds.
                new Thread(() -> {
                    // 清理之前 zip 解压留下的临时目录
                    deleteTempDir();
                    parseTakeout(sourcePath);
                }, "takeout-parse").start();
            }
        }
    }

    /**
     * Runs on the takeout-extract thread. It unpacks into a fresh temp directory, finds the export
     * root, and chains straight into parseTakeout on the same thread. Any failure deletes the
     * partial temp dir and reports takeout.extractFail.
     */
    private void extractZip(Path zipFile) {
        try {
            deleteTempDir(); // 重新选源时清理旧 zip 解压目录
            // The path is stored before any entry is written, so a failure or cancel halfway still
            // deletes the partial extraction.
            Path tmpDir = Files.createTempDirectory("cyrafen-takeout-");
            this.tempDir = tmpDir; // 记入字段，供 deleteTempDir 清理
            Log.info(() -> "[PV-TAKEOUT] 解压到临时目录: " + tmpDir);
            try (java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(Files.newInputStream(zipFile))) {
                java.util.zip.ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (cancelled.get()) break;
                    // Entries are streamed in archive order; a cancel stops extraction at the next
                    // entry and leaves the rest unwritten.
                    Path entryPath = tmpDir.resolve(entry.getName()).normalize();
                    // 防止 zip slip
                    if (!entryPath.startsWith(tmpDir)) continue;
                    if (entry.isDirectory()) {
                        Files.createDirectories(entryPath);
                    } else {
                        // Some archives omit directory entries, so parents are created for every
                        // file.
                        Files.createDirectories(entryPath.getParent());
                        Files.copy(zis, entryPath);
                    }
                }
            }
            // 定位 Takeout 根目录：优先 tmpDir 下匹配的目录，否则用 tmpDir 本身
            Path takeoutRoot = findTakeoutRoot(tmpDir);
            // If no top-level folder matches, the extraction root itself is indexed.
            if (takeoutRoot == null) takeoutRoot = tmpDir;
            if (cancelled.get()) {
                deleteTempDir();
                return;
            }
            parseTakeout(takeoutRoot);
        } catch (Exception e) {
            deleteTempDir();
            Log.error(() -> "[PV-TAKEOUT] 解压失败：" + e.getMessage(), e);
            Platform.runLater(() -> {
                setBusy(false);
                messageLabel.setText(I18n.translate("takeout.extractFail"));
                startButton.setDisable(true);
            });
        }
    }

    /**
     * Looks only at direct children of the extraction directory. Files.list gives no defined
     * order, so if several children match, the one returned is not fixed.
     */
    private Path findTakeoutRoot(Path extractDir) throws IOException {
        try (java.util.stream.Stream<Path> stream = Files.list(extractDir)) {
            return stream
                    .filter(Files::isDirectory)
                    .filter(p -> {
                        String name = p.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                        // Google Takeout 根目录：Google Photos (English) / Google 相册 (Chinese) / Takeout/
                        // 只检查解压目录的第一层
                        return name.contains("google photos")
                                || name.contains("google 相册")
                                || name.equals("takeout");
                    })
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Runs on the extract or parse thread. On success it publishes the stats and enables Start; on
     * failure it deletes any temp dir and shows takeout.parseFail.
     */
    private void parseTakeout(Path takeoutRoot) {
        try {
            parseResult = TakeoutIndex.parse(takeoutRoot);
            sourcePath = takeoutRoot;
            // Checked before posting so a closed window skips the UI update. It is checked again
            // inside runLater because the window can close between the two points.
            if (cancelled.get()) {
                // 窗口已关闭：丢弃结果并清理临时目录，不刷新已关闭窗口的状态
                deleteTempDir();
                return;
            }
            Platform.runLater(() -> {
                setBusy(false);
                if (cancelled.get()) {
                    // 窗口已关闭：在后台清理临时目录
                    new Thread(this::deleteTempDir, "takeout-cleanup").start();
                    return;
                }
                statusLabel.setText(I18n.formatMessage("takeout.stats",
                        parseResult.getMediaCount(), parseResult.getMetadataCount(), parseResult.getAlbumCount()));
                messageLabel.setText("");
                updateStartButton();
            });
        } catch (Exception e) {
            deleteTempDir();
            Log.error(() -> "[PV-TAKEOUT] 解析失败：" + takeoutRoot + "：" + e.getMessage(), e);
            Platform.runLater(() -> {
                setBusy(false);
                messageLabel.setText(I18n.translate("takeout.parseFail"));
                startButton.setDisable(true);
            });
        }
    }

    /**
     * Choosing a target needs no background work; the label shows the path wrapped at 46
     * characters.
     */
    private void chooseTarget() {
        javafx.stage.DirectoryChooser chooser = new javafx.stage.DirectoryChooser();
        chooser.setTitle(I18n.translate("takeout.chooseTarget"));
        File dir = chooser.showDialog(stage);
        if (dir != null) {
            targetPath = dir.toPath();
            targetLabel.setText(PathWrapper.wrapPath(dir.getAbsolutePath(), 46));
            updateStartButton();
        }
    }

    private void updateStartButton() {
        // Every condition must hold to enable Start. For example, with a finished parse and a
        // source but no target, Start stays disabled.
        startButton.setDisable(busy || cancelled.get() || parseResult == null || sourcePath == null || targetPath == null);
    }

    private void setBusy(boolean busy) {
        // The browse buttons are locked while busy, so the source or target cannot change under a
        // running worker.
        this.busy = busy;
        browseSourceButton.setDisable(busy);
        browseTargetButton.setDisable(busy);
        updateStartButton();
    }

    /** 删除 zip 解压的临时目录（同步方法，UI 线程与后台线程均可调用）。 */
    private synchronized void deleteTempDir() {
        // Snapshot and null-out inside the lock mean that when several threads ask for cleanup,
        // only the first deletes and the rest return at once.
        Path dir = tempDir;
        tempDir = null;
        if (dir == null) return;
        try (java.util.stream.Stream<Path> stream = Files.walk(dir)) {
            // Reverse path order puts children before parents, for example a/b/c.jpg, then a/b,
            // then a, so each directory is empty when it is deleted.
            for (Path p : stream.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            Log.warn(() -> "[PV-TAKEOUT] 临时目录清理失败: " + dir + " → " + e.getMessage());
        }
    }

    /**
     * Runs on the FX thread when Start is pressed. It checks the preconditions again, then runs
     * the copy loop on the takeout-import thread.
     */
    private void startImport() {
        if (busy || parseResult == null || targetPath == null) {
            return;
        }
        // 目标不能位于 zip 解压临时目录内（导入结束时该目录会被删除）
        if (tempDir != null && targetPath.toAbsolutePath().normalize()
                .startsWith(tempDir.toAbsolutePath().normalize())) {
            // The temp dir is deleted when the import finishes, so a target inside it would lose
            // the copied files.
            messageLabel.setText(I18n.translate("takeout.invalidTarget"));
            return;
        }
        setBusy(true);
        cancelButton.setText(I18n.translate("common.cancel"));
        progressBar.setVisible(true);
        progressBar.setProgress(0);
        new Thread(this::runImport, "takeout-import").start();
    }

    /**
     * Copies each indexed file. Per-file failures are counted and skipped, and an unexpected
     * exception ends the loop. Either way the temp dir is deleted before one final FX update
     * reports the counts.
     */
    private void runImport() {
        var records = parseResult.getRecords();
        int total = records.size();
        int done = 0;
        int imported = 0;
        int failed = 0;

        try {
            for (var entry : records.entrySet()) {
                if (cancelled.get()) break;
                Path sourceFile = entry.getKey();
                var record = entry.getValue();
                // The copy is needed because the runLater lambda must capture an effectively final
                // value. Progress is shown before each file, for example 3 of 12 gives 0.25.
                final int currentDone = done;
                String currentName = sourceFile.getFileName().toString();
                Platform.runLater(() -> {
                    progressBar.setProgress((double) currentDone / total);
                    messageLabel.setText(I18n.formatMessage("takeout.importing", currentName, currentDone, total));
                });
                // Records are keyed by paths under sourcePath, so for example Album/a.jpg is
                // copied to the same relative path under the target.
                Path relative = sourcePath.relativize(sourceFile);
                // 保持源目录下的相对路径
                Path targetFile = targetPath.resolve(relative);
                try {
                    Files.createDirectories(targetFile.getParent());
                } catch (IOException e) {
                    failed++;
                    done++;
                    continue;
                }
                // An existing file is never overwritten; a free _N name is used instead.
                if (Files.exists(targetFile)) {
                    targetFile = uniqueTarget(targetFile);
                }
                try {
                    Files.copy(sourceFile, targetFile);
                } catch (IOException e) {
                    Log.warn(() -> "[PV-TAKEOUT] 复制失败: " + currentName + " → " + e.getMessage());
                    failed++;
                    done++;
                    continue;
                }

                // EXIF 写回 JPEG
                if (record != null && isJpeg(targetFile)) {
                    // A JPEG whose EXIF write fails stays in the target but is counted as failed,
                    // and its file time is not set.
                    try {
                        ExifWriter.write(targetFile, record);
                    } catch (Exception e) {
                        final Path tf = targetFile;
                        Log.warn(() -> "[PV-TAKEOUT] EXIF 写回失败: " + tf.getFileName() + " → " + e.getMessage());
                        failed++;
                        done++;
                        continue;
                    }
                }

                // 文件系统时间
                if (record != null && record.hasTimestamp()) {
                    try {
                        // The record timestamp is in seconds, so it is scaled to milliseconds; for
                        // example 1,600,000,000 becomes 1,600,000,000,000.
                        Files.setLastModifiedTime(targetFile,
                                java.nio.file.attribute.FileTime.fromMillis(record.getTimestamp() * 1000L));
                    } catch (IOException ignored) {
                        // 时间写入失败不阻断
                    }
                }

                imported++;
                done++;
            }
            } catch (Exception e) {
                // Everything not yet processed counts as failed, and at least 1. For example,
                // total 10 with 4 done adds 6.
                failed += Math.max(1, total - done);
                Log.error(() -> "[PV-TAKEOUT] 导入中止", e);
            } finally {
                deleteTempDir(); // 清理 zip 解压的临时目录
            }

        final int fImported = imported;
        final int fFailed = failed;
        Platform.runLater(() -> {
            // Only busy is cleared here, not through setBusy, so the browse buttons stay disabled
            // and Start is turned into a Close button.
            busy = false;
            progressBar.setProgress(1.0);
            if (cancelled.get()) {
                messageLabel.setText(I18n.formatMessage("takeout.cancelled", fImported));
            } else if (fFailed > 0) {
                messageLabel.setText(I18n.formatMessage("takeout.doneWithFail", fImported, fFailed));
            } else {
                messageLabel.setText(I18n.formatMessage("takeout.done", fImported));
            }
            startButton.setText(I18n.translate("common.close"));
            startButton.getStyleClass().remove("accent");
            startButton.getStyleClass().add("btn");
            startButton.setDisable(false);
            startButton.setOnAction(e -> stage.hide());
            // Runs after the summary text is set, and only if at least one file was copied.
            if (fImported > 0 && onImported != null) {
                onImported.run();
            }
        });
    }

    /**
     * Decided by extension alone and case-insensitively, so IMG.JPG counts as a JPEG while .jpe
     * does not.
     */
    private boolean isJpeg(Path p) {
        String lower = p.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    /**
     * Puts _N before the last extension, starting at 2. For example, IMG_1.jpg becomes
     * IMG_1_2.jpg, then IMG_1_3.jpg, and archive.tar.gz becomes archive.tar_2.gz.
     */
    private Path uniqueTarget(Path targetFile) {
        String name = targetFile.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A leading dot is not treated as an extension, so .hidden becomes .hidden_2.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        Path dir = targetFile.getParent();
        for (int i = 2; i < 10000; i++) {
            Path candidate = dir.resolve(base + "_" + i + ext);
            if (!Files.exists(candidate)) {
                return candidate;
            }
        }
        // If every name through _9999 is taken, the original path is returned. Files.copy then
        // throws because the file exists, and the caller counts it as failed.
        return targetFile;
    }
}

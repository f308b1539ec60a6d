/*
 * Drives a five-step window that imports data from an older installation: the user picks a
 * directory, a background probe checks it, a background preview counts what would be imported, a
 * background migration runs with live status, and a summary is shown. The integer step plus the
 * result fields (probeResult, previewCounts, migrationResult, errorMessage) form the shared state,
 * and refresh rebuilds the content pane and button visibility from them. Each long task runs on
 * its own named thread and hands its result back through Platform.runLater, so those fields are
 * assigned on the JavaFX thread. The busy flag is set before a task starts and cleared in its
 * callback, and it blocks navigation and Escape.
 */
package org.cyrafen.ui;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.PhotoDatabase;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.Object.MigrationImporter;
import org.cyrafen.Object.MigrationProbe;
import org.cyrafen.Object.MigrationReport;
import org.cyrafen.Object.Migrator;
import org.cyrafen.Object.StartupChoice;
import org.cyrafen.util.Log;

/**
 * 迁移助手对话框。
 *
 * <p>流程：①选目录 → ②验证 → ③预览 → ④执行导入 → ⑤结果</p>
 */
public class MigrationDialog {

    // ─── 步骤定义 ─────────────────────────────────────
    private static final int STEP_SELECT = 0;
    /**
     * Step values are consecutive from zero, so refresh can build the title key migrate.step.N
     * from them and goBack can move back by subtracting one.
     */
    private static final int STEP_VALIDATE = 1;
    private static final int STEP_PREVIEW = 2;
    private static final int STEP_EXECUTE = 3;
    private static final int STEP_DONE = 4;

    // ─── 字段 ────────────────────────────────────────
    private final Stage stage;
    /**
     * Passed to Migrator.migrate and asked for mediaCount on the result step; that step checks it
     * for null before use.
     */
    private final PhotoDatabase db;
    /**
     * Run once per successful migration, after the result step has been shown.
     */
    private final Runnable completionHandler;
    /**
     * Set by the cancel button or by a close request while busy, and reset at the start of each
     * migration; the migration polls it through cancelRequested::get.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /** 迁移执行期间的状态消息接收器 */
    final Consumer<String> statusSink;

    /**
     * Changed only by goBack, the start methods and their runLater callbacks; refresh reads it to
     * pick the content and buttons.
     */
    private int step = STEP_SELECT;
    /**
     * True from just before a background task starts until its runLater callback clears it.
     */
    private volatile boolean busy;
    private Path selectedDir;
    /**
     * Null means not yet probed or probe still running; the validate step then shows a spinner
     * instead of checks.
     */
    private MigrationProbe.ProbeResult probeResult;
    /**
     * Each key becomes the label key migrate.pv.<key>; null means the preview is still running or
     * has not run.
     */
    private Map<String, Integer> previewCounts;
    /**
     * Filled by the migration thread's callback and summarised by MigrationReport on the result
     * step.
     */
    private Migrator.MigrationRequest migrationResult;
    /**
     * Extra warning shown under the validate checks; set when the preview fails and cleared when a
     * new directory or run starts.
     */
    private String errorMessage;
    /**
     * Read once at construction, so a theme change while the window is open is not picked up.
     */
    private final boolean darkTheme;

    // ─── 控件 ────────────────────────────────────────
    private final VBox contentBox = new VBox(10);
    private final Label titleLabel = LabelFactory.emptyLabel();
    /**
     * Kept for the dialog's lifetime, so the typed path survives moving back to the first step.
     */
    private final TextField dirField = new TextField();
    private final Button browseButton = new Button(I18n.translate("migrate.browse"));
    private final Button prevButton = new Button(I18n.translate("migrate.prev"));
    private final Button nextButton = new Button(I18n.translate("migrate.next"));
    private final Button startButton = new Button(I18n.translate("migrate.start"));
    private final Button cancelButton = new Button(I18n.translate("common.cancel"));
    private final Button closeButton = new Button(I18n.translate("common.close"));
    /**
     * Package-visible and reused on every run; the listener writes to it only through
     * Platform.runLater.
     */
    final Label progressLabel = LabelFactory.label(I18n.translate("migrate.exec.preparing"));

    /**
     * Same as the four-argument constructor with no status sink, so progress is shown only inside
     * the dialog.
     */
    public MigrationDialog(Window owner, PhotoDatabase db, Runnable onMigrateComplete) {
        this(owner, db, onMigrateComplete, null);
    }

    /**
     * Builds the whole layout once; later steps only replace the children of contentBox, and the
     * final refresh shows the first step.
     */
    public MigrationDialog(Window owner, PhotoDatabase db, Runnable onMigrateComplete,
                           Consumer<String> statusSink) {
        this.db = db;
        this.completionHandler = onMigrateComplete;
        this.statusSink = statusSink;
        this.darkTheme = AppSettings.getInstance().isDarkTheme();
        this.stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle(I18n.translate("migrate.title"));
        stage.setResizable(false);

        // ── 内容面板 ─────────────────────────────────
        titleLabel.getStyleClass().addAll("settings-section-label", "t-sub");
        bindLabelHeight(titleLabel);
        HBox cardTitle = new HBox(8, new FontIcon("fltral-arrow-sync-circle-16:20"), titleLabel);
        cardTitle.getStyleClass().add("settings-section-title");
        contentBox.setPadding(new Insets(4, 0, 0, 0));

        // ── 按钮 ─────────────────────────────────────
        browseButton.getStyleClass().add("btn");
        browseButton.setGraphic(new FontIcon("fltral-folder-open-24:16"));
        browseButton.setOnAction(event -> chooseDirectory());

        // A parseable path that differs from the current one drops any old probe result and error;
        // text that does not parse, or is blank, leaves selectedDir unchanged.
        dirField.textProperty().addListener((obs, old, val) -> {
            Path p = parsePath(val);
            if (p != null && !p.equals(selectedDir)) {
                selectedDir = p;
                probeResult = null;
                errorMessage = null;
            }
            // Recomputed on every keystroke, so Next enables as soon as any parseable path is
            // typed.
            nextButton.setDisable(!canProceed());
        });

        prevButton.getStyleClass().add("btn");
        prevButton.setOnAction(event -> goBack());

        nextButton.getStyleClass().addAll("btn", "accent");
        nextButton.setOnAction(event -> goNext());

        startButton.getStyleClass().addAll("btn", "accent");
        startButton.setOnAction(event -> startMigration());

        cancelButton.getStyleClass().add("btn");
        // Only raises the flag; the migration decides when to stop, and the label shows the
        // cancelling text until the listener overwrites it.
        cancelButton.setOnAction(event -> {
            cancelRequested.set(true);
            setStatus(I18n.translate("migrate.cancelling"));
        });

        closeButton.getStyleClass().add("btn");
        closeButton.setOnAction(event -> stage.hide());

        HBox buttonBar = new HBox(10, prevButton, nextButton, startButton, cancelButton, closeButton);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.getStyleClass().add("dlg-button-bar");

        VBox contentCard = new VBox(8, cardTitle, contentBox);
        contentCard.getStyleClass().add("settings-card");
        contentCard.setPadding(new Insets(14, 16, 14, 16));
        // 卡片宽度上限；高度随内容自适应
        contentCard.setMaxWidth(560);

        VBox root = new VBox(8, contentCard, buttonBar);
        root.getStyleClass().add("app-dialog");
        root.setPadding(new Insets(12, 14, 0, 14));

        var scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("/styles/base.css").toExternalForm());
        scene.getStylesheets().add(getClass().getResource("/styles/main.css").toExternalForm());
        if (darkTheme) scene.getRoot().getStyleClass().add("dark");

        // Escape closes on the first and last steps and steps back elsewhere; it does nothing
        // while a task runs.
        scene.setOnKeyPressed(ev -> {
            if (ev.getCode() == KeyCode.ESCAPE && !busy) {
                if (step == STEP_DONE || step == STEP_SELECT) {
                    stage.hide();
                } else {
                    goBack();
                }
            }
        });
        stage.setScene(scene);

        stage.getIcons().add(CyrafenApp.getAppIcon());
        // While busy the close is consumed and cancellation requested, so the window stays open
        // until the running task reports back.
        stage.setOnCloseRequest(ev -> {
            if (busy) {
                cancelRequested.set(true);
                ev.consume();
            }
        });

        // Shows the directory step with Next disabled, because selectedDir starts null.
        refresh();
    }

    // ═══════════════════════════════════════════════════
    //  显示
    // ═══════════════════════════════════════════════════

    public void show() {
        stage.show();
    }

    // ═══════════════════════════════════════════════════
    //  步骤刷新
    // ═══════════════════════════════════════════════════

    private void refresh() {
        contentBox.getChildren().setAll(buildStepContent(step));
        // Example: on the preview step (2) the key is migrate.step.2 formatted with 3 and 5.
        titleLabel.setText(I18n.formatMessage("migrate.step." + step, step + 1, STEP_DONE + 1));
        // Back is offered only on the validate and preview steps, and only when idle.
        prevButton.setVisible(step > STEP_SELECT && step < STEP_EXECUTE && !busy);
        prevButton.setManaged(prevButton.isVisible());
        // Next is first made visible on steps 0–2, then hidden again on the preview step where
        // Start takes its place.
        nextButton.setVisible(step == STEP_SELECT || step == STEP_VALIDATE || step == STEP_PREVIEW);
        nextButton.setManaged(nextButton.isVisible());
        startButton.setVisible(step == STEP_PREVIEW);
        startButton.setManaged(startButton.isVisible());
        if (step == STEP_PREVIEW) {
            nextButton.setVisible(false);
            nextButton.setManaged(false);
        }
        cancelButton.setVisible(step == STEP_EXECUTE);
        cancelButton.setManaged(cancelButton.isVisible());
        closeButton.setVisible(step == STEP_DONE);
        closeButton.setManaged(closeButton.isVisible());

        // Disabled state comes from canProceed, which also returns false while busy.
        nextButton.setDisable(!canProceed());
        browseButton.setDisable(busy || step != STEP_SELECT);
        dirField.setDisable(busy || step != STEP_SELECT);

        // Deferred so the stage resizes after the new content has been laid out.
        Platform.runLater(stage::sizeToScene);
    }

    private VBox buildStepContent(int currentStep) {
        return switch (currentStep) {
            case STEP_SELECT -> buildDirStep();
            case STEP_VALIDATE -> buildValidateStep();
            case STEP_PREVIEW -> buildPreviewStep();
            case STEP_EXECUTE -> buildRunStep();
            case STEP_DONE -> buildDoneStep();
            default -> new VBox();
        };
    }

    // ─── Step 1：选目录 ──────────────────────────────
    private VBox buildDirStep() {
        // Reuses the same field and browse button each time this step is rebuilt.
        dirField.setPromptText(I18n.translate("migrate.dir.prompt"));
        dirField.setMaxWidth(360);
        TextFieldSizing.fitWidthToPrompt(dirField);
        HBox dirBox = new HBox(8, dirField, browseButton);
        dirBox.setAlignment(Pos.CENTER_LEFT);

        Label hint = LabelFactory.label(I18n.translate("migrate.dir.hint"));
        hint.getStyleClass().addAll("dlg-desc", "t-aux");
        bindLabelHeight(hint);

        return new VBox(10, dirBox, hint);
    }

    // ─── Step 2：验证 ────────────────────────────────
    private VBox buildValidateStep() {
        if (probeResult == null) return buildStatusPane(I18n.translate("migrate.validating"));
        // A null or blank version string counts as unknown and forces the uncertain wording.
        boolean versionKnown = probeResult.oldVersion != null && !probeResult.oldVersion.isBlank();

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(6);
        addCheckRow(grid, 0, I18n.translate("migrate.check.exe"), probeResult.exeExists);
        addCheckRow(grid, 1, I18n.translate("migrate.check.jar"), probeResult.jarExists);
        addCheckRow(grid, 2, I18n.translate("migrate.check.db"), probeResult.dbValid);
        // Precedence: tooNew first, then uncertain or unknown version, otherwise ok; for example a
        // blank version that is not too new gives the uncertain text with the translated unknown
        // version.
        String versionLabel = probeResult.tooNew
                ? I18n.formatMessage("migrate.check.version.tooNew", versionText())
                : probeResult.uncertain || !versionKnown ? I18n.formatMessage("migrate.check.version.uncertain", versionText())
                : I18n.formatMessage("migrate.check.version.ok", versionText());
        // The version row is marked failed only when too new; an uncertain version still gets a
        // tick.
        addCheckRow(grid, 3, versionLabel, !probeResult.tooNew);

        VBox result = new VBox(10, grid);
        // At most one of these warnings appears, checked in this order; errorMessage is added
        // after it independently.
        if (probeResult.blacklisted) {
            result.getChildren().add(createWarning(I18n.translate("migrate.err.blacklist")));
        } else if (probeResult.selfDir) {
            result.getChildren().add(createWarning(I18n.translate("migrate.err.selfdir")));
        } else if (!probeResult.isEligible()) {
            result.getChildren().add(createWarning(I18n.translate("migrate.err.invalid")));
        } else if (probeResult.uncertain) {
            result.getChildren().add(createWarning(I18n.translate("migrate.warn.versionConfirm")));
        }

        if (errorMessage != null) {
            result.getChildren().add(createWarning(errorMessage));
        }

        return result;
    }

    // ─── Step 3：预览 ────────────────────────────────
    private VBox buildPreviewStep() {
        if (previewCounts == null) return buildStatusPane(I18n.translate("migrate.previewing"));

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(5);
        int row = 0;
        // Rows follow the map's own iteration order.
        for (var entry : previewCounts.entrySet()) {
            Label nameLabel = LabelFactory.label(I18n.translate("migrate.pv." + entry.getKey()));
            nameLabel.getStyleClass().addAll("dlg-desc", "t-aux");
            Label valLabel = LabelFactory.label(String.valueOf(entry.getValue()));
            valLabel.getStyleClass().addAll("dlg-strong", "t-sub");
            grid.addRow(row++, nameLabel, valLabel);
        }
        Label note = LabelFactory.label(I18n.translate("migrate.preview.lead"));
        note.getStyleClass().addAll("dlg-desc", "t-aux");
        bindLabelHeight(note);
        return new VBox(10, note, grid);
    }

    // ─── Step 4：执行（进度条 + 实时状态） ───────────
    private VBox buildRunStep() {
        // A progress value of -1 makes the bar indeterminate, since the migration reports stages
        // rather than a fraction.
        var pb = new ProgressBar(-1);
        pb.setMaxWidth(460);
        progressLabel.setId("migrate-exec-status");
        progressLabel.getStyleClass().addAll("dlg-desc", "t-aux");
        bindLabelHeight(progressLabel);
        return new VBox(12, pb, progressLabel);
    }

    // ─── Step 5：结果 ────────────────────────────────
    private VBox buildDoneStep() {
        StringBuilder sb = new StringBuilder();
        // migrationResult is always set by the migration callback before the step changes to this
        // one.
        sb.append(MigrationReport.buildSummary(migrationResult));
        Label resultLabel = LabelFactory.label(sb.toString());
        resultLabel.getStyleClass().addAll("dlg-desc", "t-aux");
        // 高度随内容文本伸展（换行不截断）
        bindLabelHeight(resultLabel);
        VBox.setVgrow(resultLabel, Priority.ALWAYS);

        Label note = LabelFactory.label(I18n.translate("migrate.done.tail"));
        note.getStyleClass().addAll("dlg-desc", "t-aux");
        bindLabelHeight(note);
        VBox inner = new VBox(10, resultLabel, note);

        // 免费版：导入后数量超出上限 → 轻提示
        if (LicenseTier.getTier() == LicenseTier.Tier.FREE) {
            int limit = LicenseTier.maxDevices();
            int count = 0;
            try { if (db != null) count = db.mediaCount(); } catch (Exception ignored) {}
            if (count > limit) {
                Label freeNote = LabelFactory.label(I18n.formatMessage("license.freeStart.text", limit, count));
                freeNote.getStyleClass().addAll("dlg-desc", "t-aux");
                bindLabelHeight(freeNote);
                inner.getChildren().add(freeNote);
            }
        }
        return inner;
    }

    // ─── 辅助 ────────────────────────────────────────

    private VBox buildStatusPane(String text) {
        var pb = new ProgressBar(-1);
        Label l = LabelFactory.label(text);
        l.getStyleClass().addAll("dlg-desc", "t-aux");
        return new VBox(12, pb, l);
    }

    /**
     * 标签高度随内容伸展（minHeight 绑定换行后的内容高度），长文本换行不被截断。
     */
    private static void bindLabelHeight(Label l) {
        // The min height follows the preferred height for the current width, falling back to 520
        // before the label has a width, and recomputes when font, text or width change.
        Dialogs.applyLabelStyle(l);
        l.setMaxWidth(Double.MAX_VALUE);
        l.minHeightProperty().bind(Bindings.createDoubleBinding(
                () -> l.prefHeight(l.getWidth() > 0 ? l.getWidth() : 520),
                l.fontProperty(), l.textProperty(), l.widthProperty()));
    }

    /**
     * Gate for Next: a chosen path on step 0, an eligible probe on step 1, finished counts on step
     * 2; never on later steps.
     */
    private boolean canProceed() {
        return switch (step) {
            case STEP_SELECT -> selectedDir != null && !busy;
            case STEP_VALIDATE -> probeResult != null && probeResult.isEligible() && !busy;
            case STEP_PREVIEW -> previewCounts != null && !busy;
            default -> false;
        };
    }

    private void goBack() {
        if (busy) return;
        // Clamped at the first step; moving back from preview keeps probeResult, so the checks
        // reappear without re-probing.
        step = Math.max(STEP_SELECT, step - 1);
        refresh();
    }

    private void goNext() {
        if (busy) return;
        switch (step) {
            // Next on the preview step does nothing; the Start button begins the import there.
            case STEP_SELECT -> startValidation();
            case STEP_VALIDATE -> startPreview();
            default -> { /* no-op */ }
        }
    }

    // ─── 异步验证 ────────────────────────────────────
    private void startValidation() {
        // Copied to a local so the worker probes the directory chosen at click time.
        Path dir = selectedDir;
        if (dir == null) return;
        step = STEP_VALIDATE;
        probeResult = null;
        errorMessage = null;
        setBusy(true);
        refresh();

        new Thread(() -> {
            // Probing runs off the JavaFX thread; its result is stored and shown only inside
            // runLater.
            MigrationProbe.ProbeResult result = Migrator.probe(dir);
            Platform.runLater(() -> {
                probeResult = result;
                setBusy(false);
                refresh();
            });
        }, "migrate-probe").start();
    }

    private void startPreview() {
        // Preview needs the old database file found by the probe; without it nothing happens.
        Path oldDb = probeResult != null ? probeResult.dbFile : null;
        if (oldDb == null) return;
        // The config folder is resolved under the old installation root reported by the probe.
        Path oldConfigDir = probeResult.oldRoot.resolve("config");
        step = STEP_PREVIEW;
        previewCounts = null;
        errorMessage = null;
        setBusy(true);
        refresh();

        new Thread(() -> {
            Map<String, Integer> counts = Migrator.previewCounts(oldDb, oldConfigDir);
            Platform.runLater(() -> {
                setBusy(false);
                // A null count map sends the user back to the validate step with migrate.err.wal
                // shown, keeping the probe result so Next can be retried.
                if (counts == null) {
                    step = STEP_VALIDATE;
                    errorMessage = I18n.translate("migrate.err.wal");
                    refresh();
                    return;
                }
                previewCounts = counts;
                refresh();
            });
        }, "migrate-preview").start();
    }

    // ─── 异步迁移 ────────────────────────────────────
    private void startMigration() {
        // Re-checks eligibility because Start is reachable only from the preview step but the
        // probe could be absent.
        if (busy || probeResult == null || !probeResult.isEligible()) return;
        // Clears any cancel request left from an earlier close attempt before this run polls it.
        cancelRequested.set(false);
        step = STEP_EXECUTE;
        setStatus(I18n.translate("migrate.exec.preparing"));
        setBusy(true);
        refresh();

        new Thread(() -> {
            // Listener callbacks arrive on the worker thread, so every UI or sink update is posted
            // through Platform.runLater; the stage name selects the key migrate.exec.<stage>.
            var listener = new MigrationImporter.MigrationListener() {
                @Override public void onStage(String stage) {
                    String label = I18n.translate("migrate.exec." + stage);
                    Platform.runLater(() -> progressLabel.setText(label));
                }
                @Override public void onProgress(String stage, int done, int total) {
                    // Stage counters go only to the external sink, not to the dialog's label.
                    if (statusSink == null) return;
                    // 镜像到外部状态接收器：阶段序号 + 阶段名
                    String msg = I18n.formatMessage("migrate.status.stage", done, total,
                            I18n.translate("migrate.exec." + stage));
                    Platform.runLater(() -> statusSink.accept(msg));
                }
                @Override public void onFound(int n) {
                    String msg = I18n.formatMessage("migrate.status.scan", n);
                    Platform.runLater(() -> {
                        progressLabel.setText(msg);
                        if (statusSink != null) statusSink.accept(msg);
                    });
                }
            };
            Migrator.MigrationRequest result;
            try {
                // The dialog's database and chosen directory are handed over with the cancel flag
                // as a supplier polled by the migration.
                result = Migrator.migrate(db, selectedDir, cancelRequested::get, listener);
            } catch (Exception e) {
                Log.error(() -> "[PV-MIG] 迁移线程异常：" + e.getMessage(), e);
                result = new Migrator.MigrationRequest();
                result.probe = probeResult;
                result.error = "所选目录不是一个可迁移的旧版本安装，请重新选择旧版本的安装根目录。";
            }

            // Effectively-final copy so the runLater lambda can capture it.
            Migrator.MigrationRequest finalResult = result;
            Platform.runLater(() -> {
                migrationResult = finalResult;
                setBusy(false);
                // The migrated choice is recorded only for a ready result that was not stopped.
                if (finalResult.isReady() && !finalResult.stopped) {
                    StartupChoice.recordMigratedChoice(selectedDir);
                }
                // The sink hears about cancelled or failed runs only; for example lastStage 2
                // gives the cancelled message with 2, 5 and 3, and missing stats give 0, 5 and 5.
                if (statusSink != null && !finalResult.isReady()) {
                    int done = finalResult.stats != null ? finalResult.stats.lastStage : 0;
                    int total = 5;
                    statusSink.accept(finalResult.stopped
                            ? I18n.formatMessage("migrate.status.cancelled", done, total, Math.max(0, total - done))
                            : I18n.translate("migrate.status.failed"));
                }
                // The step changes only after busy is cleared, so refresh shows Close and hides
                // Cancel.
                step = STEP_DONE;
                refresh();
                // Runs after the result step is visible and only for a ready result.
                if (finalResult.isReady() && completionHandler != null) {
                    completionHandler.run();
                }
            });
        }, "migrate-run").start();
    }

    /**
     * Updates only the directory controls; other buttons follow on the refresh call each caller
     * makes next.
     */
    private void setBusy(boolean b) {
        this.busy = b;
        browseButton.setDisable(b || step != STEP_SELECT);
        dirField.setDisable(b || step != STEP_SELECT);
    }

    private void setStatus(String text) {
        progressLabel.setText(text);
    }

    /**
     * Setting the field text already fires the listener; selectedDir is then set again from the
     * chosen File and Next re-evaluated.
     */
    private void chooseDirectory() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(I18n.translate("migrate.chooseDir"));
        File dir = chooser.showDialog(stage);
        if (dir != null) {
            dirField.setText(dir.getAbsolutePath());
            selectedDir = dir.toPath();
            probeResult = null;
            errorMessage = null;
            nextButton.setDisable(!canProceed());
        }
    }

    /**
     * Trims surrounding spaces; blank text or a string the file system rejects as a path yields
     * null.
     */
    private static Path parsePath(String v) {
        if (v == null || v.isBlank()) return null;
        try {
            return Path.of(v.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to the translated unknown-version text when there is no probe or the version is
     * blank.
     */
    private String versionText() {
        return probeResult != null && probeResult.oldVersion != null && !probeResult.oldVersion.isBlank()
                ? probeResult.oldVersion : I18n.translate("migrate.version.unknown");
    }

    /**
     * Places a tick or cross in column 0 and the label in column 1 of the given row.
     */
    private void addCheckRow(GridPane grid, int row, String label, boolean ok) {
        Label icon = LabelFactory.label(ok ? "✓" : "✕");
        icon.getStyleClass().addAll("t-status", ok ? "ok" : "err");
        Label text = LabelFactory.label(label);
        text.getStyleClass().addAll("dlg-desc", "t-aux");
        Dialogs.applyLabelStyle(text);
        grid.addRow(row, icon, text);
    }

    private Label createWarning(String msg) {
        Label l = LabelFactory.label(msg);
        l.getStyleClass().addAll("migrate-warn", "t-status", "warn");
        Dialogs.applyLabelStyle(l);
        // Width capped so long warnings wrap inside the card.
        l.setMaxWidth(470);
        return l;
    }
}

/*
 * Builds a window-modal dialog that gathers watermark settings for a caller-supplied photo list
 * and runs the job on one background thread. The settings are text or a picked image, position,
 * opacity, font, sizing mode, colour, margin and output location. The constructor builds the whole
 * control tree once. The start button validates the inputs, snapshots them into an Options record
 * on the FX thread, and submits the work to the worker. Progress and completion callbacks come
 * from the worker and are passed back with Platform.runLater before any control is touched; the
 * optional finished callback runs last, after the final status text is set.
 */
package org.cyrafen.ui;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.cyrafen.watermark.WatermarkService;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.app.AppSettings;
import org.cyrafen.CyrafenApp;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.I18n;
import org.cyrafen.util.FileRevealer;

/// 水印对话框：调用方提供图片列表，负责 JavaFX UI 和线程调度
public class WatermarkDialog extends Stage {

    /**
     * Kept as the caller's list, not copied; the service iterates it, and openOutputFolder reads
     * its first element.
     */
    private final List<PhotoItem> photos;
    private final WatermarkService service;
    /**
     * A single daemon platform thread, so jobs run one at a time and a pending job never keeps the
     * JVM alive; its name comes from the builder's "watermark" prefix plus a counter starting at
     * 0.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r ->
            Thread.ofPlatform().daemon(true).name("watermark", 0).unstarted(r));

    // UI 组件
    private final TextField textField = new TextField();
    /**
     * Not editable and only filled by chooseImage, so an empty value means "no image watermark".
     */
    private final TextField imagePathField = new TextField();
    private final ComboBox<WatermarkService.Position> positionBox = new ComboBox<>();
    /**
     * Range 0–100 with a default of 50; startWatermark divides by 100, so the service receives an
     * opacity between 0.0 and 1.0.
     */
    private final Slider opacitySlider = new Slider(0, 100, 50);
    private final ComboBox<String> fontBox = new ComboBox<>();
    /**
     * Free text; parseFontSize turns it into a clamped integer when a job starts.
     */
    private final TextField fontSizeField = new TextField("36");
    private final RadioButton fixedSizeButton = new RadioButton();
    private final RadioButton proportionalButton = new RadioButton();
    /**
     * COLORS is static, so it is initialised before this instance field even though it is declared
     * further down; the dialog starts with the first swatch.
     */
    private Color color = COLORS.get(0).toColor();
    private final MenuButton colorMenu = new MenuButton();
    private final Region colorChip = new Region();
    private final Label colorLabel = LabelFactory.bodyLabel("");
    /**
     * buildUi later replaces the value factory with one that has the same 0–200 range and default
     * of 20, and makes the spinner editable.
     */
    private final Spinner<Integer> marginSpinner = new Spinner<>(0, 200, 20);
    private final CheckBox sameDirCheck = new CheckBox();
    private final TextField outputDirField = new TextField();
    final ProgressBar progressBar = new ProgressBar(0);
    final Label statusLabel = LabelFactory.emptyLabel();
    private ScrollPane logScroll;
    final StringBuilder logBuilder = new StringBuilder();
    final Button startButton = new Button();
    final Button openFolderButton = new Button();

    /**
     * Each swatch's name is the suffix of its translation key ("watermark.color." + name), and its
     * hex string is parsed by Color.web; index 0 is the initial colour and the initially selected
     * ring.
     */
    private static final List<ColorSwatch> COLORS = List.of(
            new ColorSwatch("white", "#FFFFFF"),
            new ColorSwatch("black", "#000000"),
            new ColorSwatch("gray", "#8A8886"),
            new ColorSwatch("lightGray", "#D9D9D9"),
            new ColorSwatch("red", "#D13438"),
            new ColorSwatch("orange", "#F7630C"),
            new ColorSwatch("yellow", "#FDE300"),
            new ColorSwatch("green", "#107C10"),
            new ColorSwatch("cyan", "#00B7C3"),
            new ColorSwatch("blue", "#0078D4"),
            new ColorSwatch("purple", "#5C2D91"),
            new ColorSwatch("pink", "#E3008C"));

    /**
     * Runs on the FX thread once per finished job, after the status text is set; null means
     * nothing extra happens.
     */
    Runnable finishedCallback;
    /// @param owner 父窗口
    /// @param sourcePhotos 图片列表
    public WatermarkDialog(Stage owner, List<PhotoItem> sourcePhotos) {
        // Delegates with a null decoder, which the three-argument constructor passes straight to
        // WatermarkService.
        this(owner, sourcePhotos, null);
    }

    /// @param owner 父窗口
    /// @param sourcePhotos 图片列表
    /// @param heicDecoder HEIC/HEIF 解码回调，可为 null
    public WatermarkDialog(Stage owner, List<PhotoItem> sourcePhotos, HeicDecoder heicDecoder) {
        this.photos = sourcePhotos;
        // The service is built once per dialog and reused for every run.
        this.service = new WatermarkService(heicDecoder);
        initOwner(owner);
        // WINDOW_MODAL blocks input only to the owner window, not to the rest of the application.
        initModality(Modality.WINDOW_MODAL);
        setTitle(I18n.translate("watermark.title"));

        var icons = CyrafenApp.getAppIcons();
        // Icons are added only when the application supplies some, leaving the platform default
        // otherwise.
        if (!icons.isEmpty()) getIcons().addAll(icons);

        // Must come after photos is assigned, because the ready status shows photos.size().
        buildUi();
    }

    private void buildUi() {
        VBox root = new VBox(12);
        root.setPadding(new Insets(20));
        root.getStyleClass().add("app-dialog");

        // A shared minimum width for the row labels, so the controls in each row line up in one
        // column.
        double lw = 70;

        // 文字水印
        Label tl = LabelFactory.label(I18n.translate("watermark.textLabel"));
        tl.getStyleClass().add("t-label"); tl.setMinWidth(lw);
        textField.setPromptText(I18n.translate("watermark.textPrompt"));
        textField.setPrefWidth(400);

        // 图片/PNG 水印
        Label il = LabelFactory.label(I18n.translate("watermark.imageLabel"));
        il.getStyleClass().add("t-label"); il.setMinWidth(lw);
        imagePathField.setPromptText(I18n.translate("watermark.imagePrompt"));
        imagePathField.setEditable(false);
        TextFieldSizing.fitWidthToPrompt(imagePathField);
        Button browseBtn = new Button(I18n.translate("common.browse"));
        browseBtn.getStyleClass().add("btn");
        browseBtn.setOnAction(e -> chooseImage());
        HBox imageRow = new HBox(8, il, imagePathField, browseBtn);
        imageRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(imagePathField, Priority.ALWAYS);

        // 公共设置
        Label pl = LabelFactory.label(I18n.translate("watermark.position"));
        pl.getStyleClass().add("t-label"); pl.setMinWidth(lw);
        // Every enum constant is offered, with BOTTOM_RIGHT preselected.
        positionBox.getItems().addAll(WatermarkService.Position.values());
        positionBox.setValue(WatermarkService.Position.BOTTOM_RIGHT);
        // The cell factory only renders the drop-down list; the button cell below is also needed
        // so the selected value shows the translated label instead of the enum's toString.
        positionBox.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(WatermarkService.Position item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : positionLabel(item));
            }
        });
        positionBox.setButtonCell(new ListCell<>() {
            @Override protected void updateItem(WatermarkService.Position item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : positionLabel(item));
            }
        });

        Label op = LabelFactory.label(I18n.translate("watermark.opacity"));
        op.getStyleClass().add("t-label"); op.setMinWidth(lw);
        opacitySlider.setPrefWidth(200);
        Label ov = LabelFactory.bodyLabel("50%");
        // intValue truncates, so a slider value of 49.7 shows as "49%".
        opacitySlider.valueProperty().addListener((o, ov2, nv) -> ov.setText(nv.intValue() + "%"));

        Label fnl = LabelFactory.label(I18n.translate("watermark.fontName"));
        fnl.getStyleClass().add("t-label"); fnl.setMinWidth(lw);
        // Font family names come from the AWT graphics environment rather than from JavaFX's font
        // list.
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();
        fontBox.getItems().addAll(Arrays.asList(families));
        fontBox.setValue("SansSerif");
        fontBox.setPrefWidth(160);
        fontSizeField.setPrefWidth(50);
        fontSizeField.setPromptText(I18n.translate("watermark.fontSizePrompt"));

        // The shared ToggleGroup makes the two sizing buttons mutually exclusive; fixed size is
        // the default, and only a selected proportional button yields SizeMode.PROPORTIONAL.
        ToggleGroup tg = new ToggleGroup();
        fixedSizeButton.setText(I18n.translate("watermark.fixedSize"));
        fixedSizeButton.setToggleGroup(tg);
        fixedSizeButton.setSelected(true);
        proportionalButton.setText(I18n.translate("watermark.proportionalSize"));
        proportionalButton.setToggleGroup(tg);

        Label cl = LabelFactory.label(I18n.translate("watermark.color"));
        cl.getStyleClass().add("t-label"); cl.setMinWidth(lw);
        // FlowPane 12 色圆环弹出面板
        FlowPane swatches = new FlowPane(8, 8);
        swatches.setPrefWrapLength(250);
        // Holds every ring so that a press can clear the selected style from all of them before
        // marking its own.
        var selectedRings = new ArrayList<StackPane>();
        // Every ring press (the menu item closes the menu on release, so a click never arrives)
        // first clears the selected style on all rings, then marks its own, so exactly one ring
        // carries it.
        for (int ci = 0; ci < COLORS.size(); ci++) {
            ColorSwatch cc = COLORS.get(ci);
            Region chip = new Region();
            chip.getStyleClass().add("palette-color-chip");
            chip.setStyle("-fx-background-color:" + cc.hex() + ";");
            StackPane ring = new StackPane(chip);
            ring.setPadding(new Insets(3));
            ring.getStyleClass().add("palette-swatch-ring");
            // Only the first ring starts marked, matching the initial value of the colour field.
            if (ci == 0) ring.getStyleClass().add("palette-swatch-ring--sel");
            final ColorSwatch sc = cc;
            ring.setOnMousePressed(e -> {
                applyColor(sc);
                for (var r : selectedRings) r.getStyleClass().remove("palette-swatch-ring--sel");
                ring.getStyleClass().add("palette-swatch-ring--sel");
                // The palette lives inside a menu item, so the menu is hidden explicitly once a
                // colour is chosen.
                colorMenu.hide();
            });
            selectedRings.add(ring);
            swatches.getChildren().add(ring);
        }
        // The whole 12-swatch FlowPane is the graphic of one MenuItem, so the menu holds a single
        // entry.
        MenuItem mi = new MenuItem();
        mi.setGraphic(swatches);
        mi.getStyleClass().add("palette-item");
        colorMenu.getItems().add(mi);

        // 初始状态：第一个颜色
        colorChip.getStyleClass().add("palette-color-chip");
        // The menu button's chip and label start on COLORS.get(0), the same swatch the colour
        // field was initialised from.
        colorChip.setStyle("-fx-background-color:" + COLORS.get(0).hex() + ";");
        colorLabel.setText(COLORS.get(0).displayName());
        colorMenu.setGraphic(new HBox(8, colorChip, colorLabel));
        colorMenu.setPrefWidth(160);

        Label ml = LabelFactory.label(I18n.translate("watermark.margin"));
        ml.getStyleClass().add("t-label"); ml.setMinWidth(lw);
        marginSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 200, 20));
        marginSpinner.setEditable(true);

        sameDirCheck.setText(I18n.translate("watermark.sameDir"));
        sameDirCheck.setSelected(true);
        outputDirField.setPromptText(I18n.translate("watermark.outputDirPrompt"));
        outputDirField.setEditable(false);
        // The initial disabled state is set by hand because the listener below fires only when the
        // checkbox changes, and it starts checked.
        outputDirField.setDisable(true);
        Button outDirBtn = new Button(I18n.translate("common.browse"));
        outDirBtn.getStyleClass().add("btn");
        outDirBtn.setDisable(true);
        outDirBtn.setOnAction(e -> chooseOutputDir());
        // The disabled state follows the checkbox: while it is checked, the output directory
        // cannot be picked.
        sameDirCheck.selectedProperty().addListener((o, was, nv) -> {
            outputDirField.setDisable(nv);
            outDirBtn.setDisable(nv);
        });
        HBox outputDirRow = new HBox(8, outputDirField, outDirBtn);
        outputDirRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(outputDirField, Priority.ALWAYS);

        // 进度
        progressBar.setPrefWidth(400);
        // Hidden and unmanaged, the bar takes no layout space until a run starts.
        progressBar.setVisible(false); progressBar.setManaged(false);
        statusLabel.getStyleClass().add("t-body");
        // The "{0}" placeholder in the translated text is replaced with the number of photos.
        statusLabel.setText(I18n.translate("watermark.ready").replace("{0}", String.valueOf(photos.size())));
        Dialogs.applyLabelStyle(statusLabel);

        startButton.setText(I18n.translate("watermark.start"));
        startButton.getStyleClass().addAll("btn", "accent");
        startButton.setOnAction(e -> startWatermark());
        openFolderButton.setText(I18n.translate("watermark.openFolder"));
        openFolderButton.getStyleClass().add("btn");
        openFolderButton.setDisable(true);
        openFolderButton.setOnAction(e -> openOutputFolder());
        Button cancelBtn = new Button(I18n.translate("common.cancel"));
        cancelBtn.getStyleClass().add("btn");
        cancelBtn.setOnAction(e -> close());
        HBox btnRow = new HBox(12, startButton, openFolderButton, cancelBtn);
        btnRow.getStyleClass().add("dlg-btn-row");
        btnRow.setAlignment(Pos.CENTER_RIGHT);

        // The status label sits in a scroll pane capped at 140px high, so long messages scroll
        // vertically instead of stretching the dialog.
        logScroll = new ScrollPane(statusLabel);
        logScroll.setFitToWidth(true);
        logScroll.setMaxHeight(140);
        logScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        root.getChildren().addAll(
                tl, textField,
                imageRow,
                labeledRow(pl, positionBox),
                labeledRow(op, opacitySlider, ov),
                labeledRow(fnl, fontBox, fontSizeField),
                labeledRow(LabelFactory.emptyLabel(), fixedSizeButton, proportionalButton),
                labeledRow(cl, colorMenu),
                labeledRow(ml, marginSpinner),
                sameDirCheck, outputDirRow,
                progressBar, logScroll,
                btnRow);

        Scene scene = new Scene(root, 520, 620);
        // Both stylesheets are added to the scene; base.css comes first.
        scene.getStylesheets().add(getClass().getResource("/styles/base.css").toExternalForm());
        // main.css sizes the colour chips (bare Regions) of the colour menu
        scene.getStylesheets().add(getClass().getResource("/styles/main.css").toExternalForm());
        // The "dark" class goes on the root so the stylesheet rules can switch theme for the whole
        // dialog.
        if (AppSettings.getInstance().isDarkTheme()) scene.getRoot().getStyleClass().add("dark");
        scene.setOnKeyPressed(e -> { if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) close(); });
        setScene(scene);
        setResizable(false);
        // Only a close request from the window system triggers shutdownNow, which interrupts a
        // running job and drops queued ones.
        setOnCloseRequest(e -> worker.shutdownNow());
    }

    /**
     * Updates the colour used for the next job and the menu button's preview; the ring highlight
     * is handled by the caller.
     */
    private void applyColor(ColorSwatch c) {
        this.color = c.toColor();
        colorChip.setStyle("-fx-background-color:" + c.hex() + ";");
        colorLabel.setText(c.displayName());
    }

    /**
     * The class is always removed first, so repeated calls never stack duplicate "err" entries.
     */
    private void setError(boolean error) {
        statusLabel.getStyleClass().remove("err");
        if (error) statusLabel.getStyleClass().add("err");
    }

    private HBox labeledRow(Labeled label, javafx.scene.Node... nodes) {
        HBox r = new HBox(8, label);
        r.setAlignment(Pos.CENTER_LEFT);
        r.getChildren().addAll(nodes);
        return r;
    }

    /**
     * Builds keys such as "watermark.pos.BOTTOM_RIGHT" from the constant name.
     */
    private static String positionLabel(WatermarkService.Position pos) {
        return I18n.translate("watermark.pos." + pos.name());
    }

    private int parseFontSize() {
        // The parsed value is clamped to 8–500: "600" gives 500 and "3" gives 8, while "", "abc"
        // or "12.5" throw NumberFormatException and fall back to 36.
        try { return Math.max(8, Math.min(500, Integer.parseInt(fontSizeField.getText().trim()))); }
        catch (NumberFormatException e) { return 36; }
    }

    private void showError(String msg) {
        statusLabel.setText(msg);
        setError(true);
    }

    // 以下为 JavaFX 交互与工作线程调度

    private void chooseImage() {
        FileChooser fc = new FileChooser();
        fc.setTitle(I18n.translate("watermark.chooseImage"));
        // Only PNG, JPG and BMP files are offered; cancelling returns null, which leaves the
        // previous path unchanged.
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                I18n.translate("watermark.filter.image"), "*.png", "*.jpg", "*.bmp"));
        File f = fc.showOpenDialog(this);
        if (f != null) imagePathField.setText(f.getAbsolutePath());
    }

    private void chooseOutputDir() {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle(I18n.translate("watermark.chooseOutputDir"));
        // Cancelling the directory chooser returns null and keeps the previous directory.
        File d = dc.showDialog(this);
        if (d != null) outputDirField.setText(d.getAbsolutePath());
    }

    private void startWatermark() {
        // With no photos the button does nothing, and the status is left unchanged.
        if (photos.isEmpty()) return;
        String text = textField.getText();
        String imgPath = imagePathField.getText();
        // This check must come before the next one, which would also match whitespace-only text: "
        // " with no image gives blankText, "" with no image gives empty, and "   " with an image
        // passes and is sent untrimmed.
        if (!text.isEmpty() && text.trim().isEmpty() && imgPath.isEmpty()) {
            showError(I18n.translate("watermark.blankText"));
            return;
        }
        if (text.trim().isEmpty() && imgPath.isEmpty()) {
            showError(I18n.translate("watermark.empty"));
            return;
        }
        // A separate directory is required only when "same directory" is unchecked.
        if (!sameDirCheck.isSelected() && outputDirField.getText().trim().isEmpty()) {
            showError(I18n.translate("watermark.noOutputDir"));
            return;
        }

        // Start stays disabled until onFinished re-enables it, so a second job cannot be submitted
        // while one runs.
        startButton.setDisable(true);
        logBuilder.setLength(0);
        statusLabel.setText(I18n.translate("watermark.processing"));
        setError(false);

        // All control values are read here on the FX thread, so the worker never touches the UI;
        // an empty image path becomes null.
        WatermarkService.Options job = new WatermarkService.Options(
                text, imagePathField.getText().isEmpty() ? null : imagePathField.getText(),
                positionBox.getValue(), (float)(opacitySlider.getValue() / 100.0),
                fontBox.getValue(), parseFontSize(),
                proportionalButton.isSelected() ? WatermarkService.SizeMode.PROPORTIONAL : WatermarkService.SizeMode.FIXED,
                color, marginSpinner.getValue(),
                sameDirCheck.isSelected(), outputDirField.getText());

        progressBar.setVisible(true); progressBar.setManaged(true);
        progressBar.setProgress(0);
        logScroll.setPrefHeight(140);
        // Deferred so the window is resized after the now-managed progress bar has been laid out.
        javafx.application.Platform.runLater(this::sizeToScene);

        worker.submit(() -> {
            service.process(photos, job, new WatermarkService.ProgressListener() {
                @Override public void onProgress(int index, int total, String name) {
                    javafx.application.Platform.runLater(() -> {
                        // The fraction comes from the index, so index 3 of 10 draws the bar at
                        // 0.3.
                        progressBar.setProgress((double) index / total);
                        statusLabel.setText(I18n.translate("watermark.progress")
                                .replace("{0}", String.valueOf(index))
                                .replace("{1}", String.valueOf(total))
                                .replace("{2}", name));
                    });
                }
                // Per-file outcomes are ignored here; the dialog reports only the aggregate Result
                // from onFinished.
                @Override public void onSuccess(String n) {}
                @Override public void onError(String n, String err) {}
                @Override public void onFinished(WatermarkService.Result result) {
                    javafx.application.Platform.runLater(() -> {
                        progressBar.setVisible(false); progressBar.setManaged(false);
                        startButton.setDisable(false);
                        // Open-folder becomes available only after the first run completes,
                        // successful or not.
                        openFolderButton.setDisable(false);
                        String msg;
                        if (result.isSuccess()) {
                            // On success the message shows the success count, plus the path of the
                            // first saved asset if there is one.
                            String saved = result.getAssets().isEmpty() ? "" :
                                    result.getAssets().get(0).path();
                            msg = I18n.translate("watermark.done").replace("{0}", String.valueOf(result.getSuccessCount()));
                            if (!saved.isEmpty())
                                msg += " — " + saved;
                        } else {
                            msg = failureMessage(result.getCode());
                        }
                        statusLabel.setText(msg);
                        setError(!result.isSuccess());
                        // The callback runs after the status and error style are updated, and
                        // inside the same runLater, so it executes on the FX thread.
                        if (finishedCallback != null) finishedCallback.run();
                    });
                }
            });
        });
    }

    /// 将结果错误代码映射为本地化失败文本
    static String failureMessage(String code) {
        // Both a null code and any unrecognised code map to the generic failure text.
        if (code == null) return I18n.translate("watermark.fail.generic");
        return switch (code) {
            case "no-writer" -> I18n.translate("watermark.fail.noWriter");
            case "read-failed" -> I18n.translate("watermark.fail.read");
            default -> I18n.translate("watermark.fail.generic");
        };
    }

    /// 设置完成后回调
    public void setFinishedCallback(Runnable callback) {
        this.finishedCallback = callback;
    }

    private void openOutputFolder() {
        Path dir;
        if (sameDirCheck.isSelected()) {
            if (photos.isEmpty()) return;
            // In same-directory mode only the first photo's folder is opened, even if the photos
            // come from several folders; getParent is null for a path with no parent, which the
            // check below handles.
            dir = photos.get(0).path().getParent();
        } else {
            String outDir = outputDirField.getText();
            if (outDir == null || outDir.isBlank()) return;
            dir = Path.of(outDir.trim());
        }
        if (dir == null) return;
        // A null error means the folder was revealed; failures are wrapped in runLater so the
        // label is only changed on the FX thread.
        FileRevealer.revealAsync(dir, error -> {
                if (error == null) return;
                Platform.runLater(() -> {
                    statusLabel.setText(I18n.formatMessage("main.status.openFolderFail", error));
                    setError(true);
                });
        });
    }

    /**
     * Maps a palette name to a JavaFX colour and a translated display label; the hex must be a
     * string that Color.web accepts.
     */
    private record ColorSwatch(String name, String hex) {
        Color toColor() { return Color.web(hex); }
        String displayName() { return I18n.translate("watermark.color." + name); }
    }

}

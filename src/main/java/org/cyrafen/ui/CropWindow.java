/*
 * Provides a modal window that loads one photo or a queue of photos, lets the user move, resize or
 * scroll a crop rectangle over a scaled preview, and then exports or prints the cropped pixels.
 * The crop is held in normalized coordinates (0..1 of the oriented source image), which the mouse
 * handlers, layoutOverlay, applyCrop, export and print all share, so the preview's pixel size
 * never reaches the output. Decoding, export encoding and print cropping run on a single daemon
 * worker thread, and their results come back to the FX thread through Platform.runLater. In queue
 * mode, a successful export or a skip moves on to the next photo. After the last photo,
 * finishAndClose closes the window and reports a completed/skipped summary to the onFinished
 * callback.
 */
package org.cyrafen.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.imageio.ImageIO;

import org.cyrafen.RawDecoder;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.media.WebpLoader;
import org.cyrafen.app.AppSettings;
import org.cyrafen.CyrafenApp;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.I18n;
import org.cyrafen.util.ExifOrientation;
import org.cyrafen.util.FileRevealer;
import org.cyrafen.util.Log;

/**
 * The constructor builds the UI and starts loading right away, but showing the window is left to
 * the caller.
 */
public class CropWindow extends Stage {

    /**
     * Longest edge, in pixels, of the preview copy. A 4000x3000 source is shown from a 1200x900
     * copy, while export and print still use the full source.
     */
    private static final int MAX_PREVIEW_EDGE = 1200;

    /**
     * The ratio is output width divided by height. A value of 0 means free, and a negative value
     * means the source image's own ratio, resolved by ratioValue. toString returns the same
     * localized label as the custom cell.
     */
    public record CropRatio(String key, double ratio) {
        String localizedLabel() { return I18n.translate(key); }

        @Override public String toString() { return localizedLabel(); }
    }

    /**
     * Free crop: a ratio of 0 leaves width and height independent.
     */
    private static final CropRatio RATIO_FREE   = new CropRatio("crop.ratio.free", 0);
    private static final CropRatio RATIO_1X1    = new CropRatio("crop.ratio.1x1", 1.0);
    private static final CropRatio RATIO_4X3    = new CropRatio("crop.ratio.4x3", 4.0 / 3.0);
    private static final CropRatio RATIO_3X2    = new CropRatio("crop.ratio.3x2", 3.0 / 2.0);
    private static final CropRatio RATIO_16X9   = new CropRatio("crop.ratio.16x9", 16.0 / 9.0);
    private static final CropRatio RATIO_5X4    = new CropRatio("crop.ratio.5x4", 5.0 / 4.0);
    /**
     * Negative marker, resolved for each image: a 4000x3000 source gives 4/3 when it is used.
     */
    private static final CropRatio RATIO_ORIGINAL = new CropRatio("crop.ratio.original", -1);

    /**
     * The order of this array is the order shown in the ratio drop-down.
     */
    private static final CropRatio[] RATIOS = {
        RATIO_FREE, RATIO_1X1, RATIO_4X3, RATIO_3X2, RATIO_16X9, RATIO_5X4, RATIO_ORIGINAL
    };

    /**
     * The photo being cropped. It is always queue.get(queueIndex) after the constructor and after
     * each showNext.
     */
    private PhotoItem photo;

    /// 队列模式：待裁剪队列与当前位置（单张图等价于 size==1 的队列）
    private final List<PhotoItem> queue;
    /**
     * Index into queue. refreshChrome, showNext and skipCurrent compare it with queue.size() - 1
     * to detect the last photo.
     */
    private int queueIndex;
    private int completedCount;   // 已成功导出张数
    private int skippedCount;     // 跳过张数
    private boolean closing;      // 放行最终的 close()，区分用户关窗
    private Consumer<String> onFinished;  // 队列模式关窗时回传汇总
    /**
     * Used by loadImage for HEIC items only; the other formats go through static decoders.
     */
    private final HeicDecoder heicDecoder;

    /**
     * A single thread runs loading, export and print tasks one after another in submission order.
     * The thread is a daemon, named crop-0 and so on. finishAndClose calls shutdownNow on it,
     * which drops queued tasks and interrupts a running one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = Thread.ofPlatform().daemon(true).name("crop-", 0).unstarted(r);
        return t;
    });

    /**
     * Stays null while a load is pending or after a failed decode. The press, click and scroll
     * handlers, applyCrop, export and print all return early on null.
     */
    private BufferedImage sourceImage;      // 当前加载的（已按 EXIF 方向旋正）的图片
    private BufferedImage previewImage;      // 预览用的缩放副本
    /**
     * FX copy of previewImage. layoutOverlay takes the fit size from its pixel dimensions and does
     * nothing while it is null.
     */
    private javafx.scene.image.Image fxPreview;

    // 裁剪区域（归一化坐标，相对于图片原始尺寸）
    private double cropX, cropY, cropW, cropH;
    /**
     * False only until the first resetCropRect. While it is false, layoutOverlay hides the shades,
     * frame and handles.
     */
    private boolean hasCrop;

    // 拖拽状态
    private double dragStartX, dragStartY;
    /**
     * Normalized crop origin at press time. A body drag adds the total mouse delta to this fixed
     * base on each event instead of accumulating per-event steps.
     */
    private double dragOrigX, dragOrigY;
    /**
     * Set for a body drag. The press handler sets either this or activeHandle, never both.
     */
    private boolean dragging;
    /**
     * Indices follow hitTestHandle and layoutOverlay: 0 to 3 are the top-left, top-right,
     * bottom-left and bottom-right corners; 4 and 5 are the top and bottom midpoints; 6 and 7 are
     * the left and right midpoints.
     */
    private int activeHandle = -1;        // -1=无, 0-7=8个拖拽点
    /**
     * Half-size, in pane pixels, of the square hit box around each handle centre. It is wider than
     * the 5-pixel half-size of the drawn handle, so handles are easier to grab.
     */
    private static final double HANDLE_HIT_RADIUS = 12;
    /**
     * Captured at press time, so each drag event recomputes from the same edges rather than from
     * the previous event's result.
     */
    private double handleLeft, handleTop, handleRight, handleBottom;  // 拖拽手柄时的边缘基准
    /**
     * Smallest normalized span the handle logic allows, 4% of an image side. dragHandle's final
     * clamp of the origin to 0.96 equals 1 minus this value.
     */
    private static final double MIN_CROP_FRACTION = 0.04;
    /**
     * The timing fields below serve only the drag diagnostics in recordDragEvent, layoutOverlay
     * and logDragStats; no crop value depends on them.
     */
    private long lastFrameNanos;               // 上一帧时间戳
    private long lastDragEventNanos;           // 上一个 dragged 事件到达时间
    private int frameCount;
    private int eventCount;
    private int dragEventsInFrame;             // 当前帧前累积的 dragged 事件数（frame gap 检测）
    /**
     * Longest single layoutOverlay run since the last reset, in nanoseconds.
     */
    private long maxDrawNanos;
    private long totalDrawNanos;
    /**
     * Largest gap between the starts of consecutive layoutOverlay calls, in nanoseconds.
     */
    private long maxFrameGapNanos;

    // 预览区域的偏移和缩放信息（图片在预览控件中的布局）
    private double imageOffsetX, imageOffsetY;
    /**
     * Fitted picture size and its top-left offset inside previewPane, recomputed by every
     * layoutOverlay. The mouse handlers use them to convert between pane pixels and normalized
     * crop coordinates.
     */
    private double displayW, displayH;

    // UI 组件
    private ImageView previewView;
    private Pane previewPane;
    /**
     * Four translucent strips that darken the picture outside the crop: 0 above, 1 below, 2 left,
     * 3 right.
     */
    private final javafx.scene.shape.Rectangle[] shades = new javafx.scene.shape.Rectangle[4];
    private javafx.scene.shape.Rectangle cropFrame;
    /**
     * Eight 10x10 squares, indexed the same way as activeHandle.
     */
    private final javafx.scene.shape.Rectangle[] handles = new javafx.scene.shape.Rectangle[8];

    private final ComboBox<CropRatio> ratioBox = new ComboBox<>();
    private final TextField outputDirField = new TextField();
    private final ComboBox<String> formatBox = new ComboBox<>();
    /**
     * JPEG quality from 0.75 to 0.98, default 0.92. writeImage passes the value directly as the
     * writer's compression quality.
     */
    private final Slider qualitySlider = new Slider(0.75, 0.98, 0.92);
    private final Label qualityLabel = LabelFactory.bodyLabel("0.92");
    /**
     * Shows the size of the last written file. writeImage sets it from the worker thread through
     * runLater.
     */
    private final Label fileSizeLabel = LabelFactory.metaLabel("");
    private final ProgressBar progressBar = new ProgressBar(0);
    private final Label statusLabel = LabelFactory.statusLabel("");
    private final Button exportButton = new Button();
    private final Button printButton = new Button();
    /// 跳过按钮，仅队列模式可见
    private Button skipButton;

    /**
     * Single-photo form: a queue of one, so isBatch is false and the skip button and summary stay
     * inactive.
     */
    public CropWindow(Stage owner, PhotoItem initialPhoto, HeicDecoder heicDecoder) {
        this(owner, List.of(initialPhoto), 0, heicDecoder);
    }

    /// 以队列 + 起始下标构造；起始下标夹到队列范围内。
    public CropWindow(Stage owner, List<PhotoItem> photos, int startIndex, HeicDecoder heicDecoder) {
        // Copied into a new list, so later changes to the caller's list cannot shift the indices.
        this.queue = new ArrayList<>(photos);
        // Clamps the start index: with 5 photos, startIndex 9 gives 4 and -2 gives 0. An empty
        // list gives 0, and queue.get then throws, so callers must pass at least one photo.
        this.queueIndex = Math.max(0, Math.min(startIndex, this.queue.size() - 1));
        this.photo = queue.get(queueIndex);
        this.heicDecoder = heicDecoder;
        initOwner(owner);
        initModality(Modality.WINDOW_MODAL);
        setTitle(I18n.translate("crop.title"));
        getIcons().add(CyrafenApp.getAppIcon());
        // buildUi must come first. reloadPreview needs previewView, and refreshChrome only touches
        // the skip button once buildUi has created it.
        buildUi();
        // Loading is asynchronous, so the window can appear before the picture and crop box do.
        reloadPreview();
        refreshChrome();
    }

    /**
     * Receives the batch summary text on a final close, and only in queue mode.
     */
    public void setOnFinished(Consumer<String> cb) { this.onFinished = cb; }

    /**
     * A one-element list behaves exactly like the single-photo constructor.
     */
    private boolean isBatch() { return queue.size() > 1; }

    /// 依据队列进度刷新标题、按钮文字与跳过按钮可见性。
    private void refreshChrome() {
        // The batch title shows a 1-based position: queueIndex 2 of 5 reads as 3 of 5.
        setTitle(isBatch()
            ? I18n.formatMessage("crop.title.batch", queueIndex + 1, queue.size(), photo.name())
            : I18n.translate("crop.title"));
        // On the last queued photo the button reads "finish" rather than "next", because a
        // successful export there closes the window.
        exportButton.setText(isBatch()
            ? (queueIndex >= queue.size() - 1 ? I18n.translate("crop.exportFinish") : I18n.translate("crop.exportNext"))
            : I18n.translate("crop.export"));
        // Hidden and also unmanaged, so single mode leaves no gap in the button row.
        if (skipButton != null) { skipButton.setVisible(isBatch()); skipButton.setManaged(isBatch()); }
    }

    /// 推进到下一张；已是最后一张时结束并关窗。
    private void showNext() {
        // On the last photo, advancing means finishing. This is the path after a successful final
        // export.
        if (queueIndex >= queue.size() - 1) { finishAndClose(); return; }
        queueIndex++;
        photo = queue.get(queueIndex);
        sourceImage = null;   // 清旧源图
        // The chrome is refreshed before the load starts, so the title and button already name the
        // new photo while it decodes.
        refreshChrome();
        reloadPreview();
    }

    /// 跳过当前张（不导出、不弹窗）：与导出成功共用推进路径，计数区分。
    private void skipCurrent() {
        // Counted before the end check, so skipping the last photo still shows up in the summary.
        skippedCount++;
        if (queueIndex >= queue.size() - 1) { finishAndClose(); return; }
        showNext();
    }

    /// 放行真正的关窗（汇总在关窗时回传）。
    private void finishAndClose() {
        // The order matters: set the flag, stop the worker (queued tasks dropped, a running one
        // interrupted), report the summary, then close.
        closing = true;
        executor.shutdownNow();
        // The counts include only exports whose result had reached the FX thread before this
        // point.
        reportBatchSummary();
        close();
    }

    private void reportBatchSummary() {
        // Single-photo mode never reports, even when a callback is set.
        if (onFinished != null && isBatch()) {
            onFinished.accept(I18n.formatMessage("crop.batchSummary", completedCount, skippedCount));
        }
    }

    /// 取消确认：单张直接关闭；队列中未完成时提示剩余张数并给出「继续裁剪 / 放弃剩余」。
    private void confirmCancel() {
        if (!isBatch()) { finishAndClose(); return; }
        // Remaining includes the current photo: at index 2 of 5 it is 3.
        int remaining = queue.size() - queueIndex;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(this);
        alert.setTitle(I18n.translate("crop.cancelTitle"));
        alert.setHeaderText(null);
        alert.setContentText(I18n.formatMessage("crop.cancelConfirm", completedCount, remaining));
        // CANCEL_CLOSE data makes "continue" the result when the dialog is dismissed; orElse(cont)
        // below also covers an empty result.
        ButtonType cont = new ButtonType(I18n.translate("crop.continueBatch"), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType drop = new ButtonType(I18n.translate("crop.dropRest"), ButtonBar.ButtonData.NO);
        alert.getButtonTypes().setAll(cont, drop);
        Dialogs.applyDialogStyleWithSeverity(alert, AppSettings.getInstance().isDarkTheme(),
            MessageSeverity.WARNING);
        // 默认按钮给「继续裁剪」（安全侧）
        Button defaultBtn = (Button) alert.getDialogPane().lookupButton(cont);
        if (defaultBtn != null) defaultBtn.getStyleClass().addAll("btn", "accent");
        // Only an explicit "drop" ends the batch. Any other answer keeps the window open on the
        // current photo.
        if (alert.showAndWait().orElse(cont) == drop) finishAndClose();
    }

    private void buildUi() {
        // Builds the layout from top to bottom: preview, ratio row, output folder, format and
        // quality, progress, status, buttons. It also installs the key, close and width hooks and
        // picks the initial output folder.
        VBox root = new VBox(10);
        root.setPadding(new Insets(12));
        root.getStyleClass().add("app-dialog");

        // 预览区域（图片 + 裁剪覆盖层 StackPane 叠加）
        previewView = new ImageView();
        previewView.setPreserveRatio(true);
        previewView.setSmooth(true);

        previewPane = new Pane();
        // Picking on bounds lets presses on empty, transparent parts of the overlay pane still
        // reach the mouse handlers.
        previewPane.setPickOnBounds(true);

        buildOverlay();

        // previewPane sits above previewView in the stack, so it receives the mouse events, and
        // both share the same area.
        var previewStack = new StackPane(previewView, previewPane);
        previewStack.getStyleClass().add("crop-preview-surface");
        previewStack.setMinHeight(250);
        VBox.setVgrow(previewStack, Priority.ALWAYS);

        // Binding the fit size to the stack makes the picture follow the window while keeping its
        // ratio. layoutOverlay computes the same fit itself from the pane size.
        previewView.fitWidthProperty().bind(previewStack.widthProperty());
        previewView.fitHeightProperty().bind(previewStack.heightProperty());

        bindOverlayMouse();

        // 控制区域：比例选择 + 输出目录 + 参数
        ratioBox.getItems().addAll(RATIOS);
        ratioBox.setValue(RATIO_FREE);
        setupRatioCombo(ratioBox);
        // A new ratio reshapes the existing crop around its centre and redraws at once.
        ratioBox.setOnAction(e -> { fitCropToRatio(); layoutOverlay(); });

        Button resetCrop = new Button(I18n.translate("crop.cropToSelection"));
        resetCrop.getStyleClass().add("btn");
        // Commits the selection into sourceImage through applyCrop, so later crops, exports and
        // prints work on the cropped pixels.
        resetCrop.setOnAction(e -> applyCrop());

        Button resetBtn = new Button(I18n.translate("crop.reset"));
        resetBtn.getStyleClass().add("btn");
        // Reloads the photo from its file, which discards any applied crops and builds a fresh
        // centred crop rectangle.
        resetBtn.setOnAction(e -> reloadPreview());

        outputDirField.setPromptText(I18n.translate("crop.outputDirPrompt"));
        // Read-only, so the folder comes only from the browse dialog, the saved setting or the
        // photo's own folder.
        outputDirField.setEditable(false);
        Button browseBtn = new Button(I18n.translate("common.browse"));
        browseBtn.getStyleClass().add("btn");
        browseBtn.setOnAction(e -> chooseOutputDir());
        Button openOutputBtn = new Button(I18n.translate("crop.openFolder"));
        openOutputBtn.getStyleClass().add("btn");
        openOutputBtn.setFocusTraversable(false);
        // The status update is wrapped in runLater, so it reaches the label on the FX thread
        // whichever thread runs the callback.
        openOutputBtn.setOnAction(e -> {
            String dir = outputDirField.getText();
            // A blank field means there is no folder to reveal.
            if (dir == null || dir.isBlank()) return;
            FileRevealer.revealAsync(Path.of(dir.trim()),
                err -> { if (err != null) Platform.runLater(() -> statusLabel
                    .setText(I18n.formatMessage("main.status.openFolderFail", err))); });
        });

        var dirRow = new HBox(8, LabelFactory.label(I18n.translate("crop.outputDir")), outputDirField, browseBtn);
        // The first child is the folder label.
        dirRow.getChildren().get(0).getStyleClass().add("t-label");
        HBox.setHgrow(outputDirField, Priority.ALWAYS);
        dirRow.setAlignment(Pos.CENTER_LEFT);

        formatBox.getItems().addAll("JPG", "PNG");
        formatBox.setValue("JPG");
        // Quality only applies to JPG, so the slider and its value are hidden for PNG. They stay
        // managed, so the row keeps its spacing.
        formatBox.setOnAction(e -> {
            boolean isJpg = "JPG".equals(formatBox.getValue());
            qualitySlider.setVisible(isJpg);
            qualityLabel.setVisible(isJpg);
        });

        qualitySlider.setShowTickLabels(false);
        qualitySlider.setPrefWidth(120);
        // Shows two decimals; for example, 0.9234 reads 0.92.
        qualitySlider.valueProperty().addListener((o, a, b) -> qualityLabel.setText(String.format("%.2f", qualitySlider.getValue())));

        Label formatLabel = LabelFactory.label(I18n.translate("crop.format"));
        formatLabel.getStyleClass().add("t-label");
        Label qualLabel = LabelFactory.label(I18n.translate("crop.quality"));
        qualLabel.getStyleClass().add("t-label");
        var exportRow = new HBox(8, formatLabel, formatBox, qualLabel, qualitySlider, qualityLabel, fileSizeLabel);
        exportRow.setAlignment(Pos.CENTER_LEFT);

        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setVisible(false);
        statusLabel.setText(I18n.translate("crop.ready"));
        Dialogs.applyLabelStyle(statusLabel);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        // 最小高度随宽度、字体与文本自适应，宽度未知时按 516 估算，避免长文本被截断。
        statusLabel.minHeightProperty().bind(javafx.beans.binding.Bindings.createDoubleBinding(
            () -> statusLabel.prefHeight(statusLabel.getWidth() > 0 ? statusLabel.getWidth() : 516),
            statusLabel.fontProperty(), statusLabel.textProperty(), statusLabel.widthProperty()));

        exportButton.setText(I18n.translate("crop.export"));
        exportButton.getStyleClass().addAll("btn", "accent");
        exportButton.setOnAction(e -> exportCurrent());

        printButton.setText(I18n.translate("crop.print"));
        printButton.getStyleClass().add("btn");
        printButton.setOnAction(e -> printCurrent());

        skipButton = new Button(I18n.translate("crop.skip"));
        skipButton.getStyleClass().add("btn");
        skipButton.setOnAction(e -> skipCurrent());

        Button cancelBtn = new Button(I18n.translate("common.cancel"));
        cancelBtn.getStyleClass().add("btn");
        cancelBtn.setOnAction(e -> confirmCancel());

        var buttonRow = new HBox(12, exportButton, printButton, openOutputBtn, skipButton, cancelBtn);
        buttonRow.getStyleClass().add("dlg-btn-row");
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        var ratioLabel = LabelFactory.label(I18n.translate("crop.ratioLabel"));
        ratioLabel.getStyleClass().add("t-label");
        root.getChildren().addAll(previewStack, new HBox(8, ratioLabel, ratioBox, resetCrop, resetBtn), dirRow, exportRow, progressBar, statusLabel, buttonRow);

        // Initial size is 540x600; the minimum set below is 520x580.
        Scene scene = new Scene(root, 540, 600);
        scene.getStylesheets().add(getClass().getResource("/styles/base.css").toExternalForm());
        // The dark theme is read only here, when the window is built.
        if (AppSettings.getInstance().isDarkTheme()) scene.getRoot().getStyleClass().add("dark");

        // Escape goes through the same confirmation as the cancel button.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) confirmCancel();
        });

        setScene(scene);

        // 显示后若按钮行放不下，按需加宽窗口。
        setOnShown(e -> {
            // Example: buttons wanting 600 px plus 12+12 padding need 624 px. With a 540 px scene
            // in a 556 px window, the width becomes 624 + 16 = 640.
            double need = Math.ceil(buttonRow.prefWidth(-1))
                + root.getInsets().getLeft() + root.getInsets().getRight();
            double cur = getScene().getWidth();
            if (need > cur + 0.5) setWidth(need + Math.max(0, getWidth() - cur));
        });
        setResizable(true);
        setMinWidth(520);
        setMinHeight(580);

        // Resizing the pane changes the picture's fitted size and offset, so the overlay is laid
        // out again.
        previewPane.widthProperty().addListener((obs, o, n) -> layoutOverlay());
        previewPane.heightProperty().addListener((obs, o, n) -> layoutOverlay());

        // A saved output folder takes priority; otherwise the folder of the photo shown at
        // construction is used.
        String saved = AppSettings.getInstance().getCropOutput();
        if (!saved.isEmpty()) {
            outputDirField.setText(saved);
        } else {
            File parent = photo.path().toFile().getParentFile();
            if (parent != null) outputDirField.setText(parent.getAbsolutePath());
        }

        // When closing is set, the close goes through with cleanup. Otherwise the request is
        // vetoed and the cancel confirmation is shown instead.
        setOnCloseRequest(e -> {
            if (closing) { executor.shutdownNow(); reportBatchSummary(); return; }
            e.consume();   // 裁剪图可能还没导出，关窗走取消确认
            confirmCancel();
        });
    }

    /// 为比例下拉框设置自定义单元格（显示 i18n 标签）
    private static void setupRatioCombo(ComboBox<CropRatio> combo) {
        // The same cell class serves both the popup rows and the closed combo's button cell, so
        // both show localized labels.
        Callback<ListView<CropRatio>, ListCell<CropRatio>> factory = lv -> new CropRatioCell();
        combo.setCellFactory(factory);
        // The lambda ignores its ListView argument, so passing null for the button cell is enough.
        combo.setButtonCell(factory.call(null));
    }

    // ===== 裁剪覆盖层 =====

    private void buildOverlay() {
        // Overlay nodes are unmanaged, so the pane never lays them out; layoutOverlay positions
        // them by hand.
        for (int i = 0; i < 4; i++) {
            shades[i] = new javafx.scene.shape.Rectangle();
            shades[i].setFill(new Color(0, 0, 0, 0.5));
            shades[i].setManaged(false);
        }
        cropFrame = new javafx.scene.shape.Rectangle();
        cropFrame.setFill(Color.TRANSPARENT);
        cropFrame.setStroke(Color.WHITE);
        cropFrame.setStrokeWidth(1.5);
        // Dashed outline: 5 px drawn, 3 px gap.
        cropFrame.getStrokeDashArray().addAll(5.0, 3.0);
        cropFrame.setManaged(false);

        for (int i = 0; i < 8; i++) {
            handles[i] = new javafx.scene.shape.Rectangle(10, 10);
            handles[i].setFill(Color.WHITE);
            handles[i].setStroke(new Color(0, 0, 0, 0.6));
            handles[i].setStrokeWidth(1);
            handles[i].setManaged(false);
        }
        // Handles are added after the frame, so they paint on top of it.
        previewPane.getChildren().addAll(shades[0], shades[1], shades[2], shades[3], cropFrame);
        previewPane.getChildren().addAll(handles);
    }

    private void bindOverlayMouse() {
        previewPane.setOnMousePressed(e -> {
            // There is no crop until a load finishes, so presses before then are ignored.
            if (sourceImage == null || !hasCrop) return;
            // Each press starts a fresh set of drag statistics.
            resetDragStats();
            double mx = e.getX(), my = e.getY();
            double pixelLeft = imageOffsetX + cropX * displayW;
            double pixelTop = imageOffsetY + cropY * displayH;
            double pixelRight = pixelLeft + cropW * displayW;
            double pixelBottom = pixelTop + cropH * displayH;

            // Handles are tested first, so a press near a corner resizes even though it also lies
            // inside the crop body.
            int handleIdx = hitTestHandle(mx, my, pixelLeft, pixelTop, cropW * displayW, cropH * displayH);
            if (handleIdx >= 0) {
                activeHandle = handleIdx;
                handleLeft = cropX;
                handleTop = cropY;
                handleRight = cropX + cropW;
                handleBottom = cropY + cropH;
            } else if (mx >= pixelLeft && mx < pixelRight && my >= pixelTop && my < pixelBottom) {
                dragStartX = mx;
                dragStartY = my;
                dragOrigX = cropX;
                dragOrigY = cropY;
                dragging = true;
            }
        });
        previewPane.setOnMouseDragged(e -> {
            recordDragEvent();
            if (activeHandle >= 0) {
                dragHandle(e.getX(), e.getY());
                layoutOverlay();
                return;
            }
            if (!dragging) return;
            // The delta is in normalized units: a 60 px move on a 600 px wide picture is 0.1 of
            // the image width.
            double dx = (e.getX() - dragStartX) / displayW;
            double dy = (e.getY() - dragStartY) / displayH;
            // Clamped so the whole rectangle stays inside the image; a body move never changes the
            // size.
            cropX = clamp(dragOrigX + dx, 0, 1 - cropW);
            cropY = clamp(dragOrigY + dy, 0, 1 - cropH);
            layoutOverlay();
        });
        previewPane.setOnMouseReleased(e -> {
            // Release ends both modes and logs the statistics of the finished drag.
            dragging = false;
            activeHandle = -1;
            logDragStats();
        });
        // A double-click inside the crop applies it, the same as the crop-to-selection button.
        previewPane.setOnMouseClicked(e -> {
            if (e.getClickCount() != 2 || !hasCrop || sourceImage == null) return;
            double mx = e.getX(), my = e.getY();
            double pixelLeft = imageOffsetX + cropX * displayW;
            double pixelTop = imageOffsetY + cropY * displayH;
            if (mx >= pixelLeft && mx < pixelLeft + cropW * displayW
                    && my >= pixelTop && my < pixelTop + cropH * displayH) {
                applyCrop();
            }
        });
        previewPane.setOnScroll(e -> {
            if (sourceImage == null) return;
            CropRatio ar = ratioBox.getValue();
            double ir = (double) sourceImage.getWidth() / sourceImage.getHeight();
            double r = ratioValue(ar, ir);

            // Scrolling up (positive delta) shrinks the crop by 5% and scrolling down grows it by
            // 5%, with each side kept between 0.1 and 1 of the image.
            double factor = e.getDeltaY() > 0 ? 0.95 : 1.05;
            double newW = clamp(cropW * factor, 0.1, 1);
            double newH = clamp(cropH * factor, 0.1, 1);
            if (r > 0) {
                // Converts the ratio into normalized units. For 16:9 on a 4:3 image it is
                // (16/9)/(4/3) = 4/3, so the width fraction is 4/3 of the height fraction, and
                // whichever side is too long is shortened.
                double imageRatio = r / ir;
                if (newW / newH > imageRatio) newW = newH * imageRatio;
                else newH = newW / imageRatio;
            }
            newW = Math.min(newW, 1); newH = Math.min(newH, 1);
            // Scaling keeps the centre, unless that would push the rectangle past an image edge;
            // then the clamps shift it inward.
            double cx = cropX + cropW / 2, cy = cropY + cropH / 2;
            cropX = clamp(cx - newW / 2, 0, 1 - newW);
            cropY = clamp(cy - newH / 2, 0, 1 - newH);
            cropW = newW;
            cropH = newH;
            redrawOverlay();
        });
    }

    /**
     * Tests handles in index order and returns the first within reach. When a tiny crop makes the
     * hit boxes overlap, corners win over edge midpoints.
     */
    private int hitTestHandle(double mx, double my, double px, double py, double pw, double ph) {
        if (isNearPoint(mx, my, px, py)) return 0;
        if (isNearPoint(mx, my, px + pw, py)) return 1;
        if (isNearPoint(mx, my, px, py + ph)) return 2;
        if (isNearPoint(mx, my, px + pw, py + ph)) return 3;
        if (isNearPoint(mx, my, px + pw / 2, py)) return 4;
        if (isNearPoint(mx, my, px + pw / 2, py + ph)) return 5;
        if (isNearPoint(mx, my, px, py + ph / 2)) return 6;
        if (isNearPoint(mx, my, px + pw, py + ph / 2)) return 7;
        return -1;
    }

    private static boolean isNearPoint(double mx, double my, double px, double py) {
        // The hit area is a square, not a circle: both axes must be within HANDLE_HIT_RADIUS.
        return Math.abs(mx - px) <= HANDLE_HIT_RADIUS && Math.abs(my - py) <= HANDLE_HIT_RADIUS;
    }

    /** 返回有效宽高比：未选为 0（自由），负值比例取原图比例，否则为指定值 */
    private static double ratioValue(CropRatio ar, double imageRatio) {
        if (ar == null) return 0;
        if (ar.ratio() < 0) return imageRatio;
        return ar.ratio();
    }

    /** 根据 activeHandle 拖拽手柄调整裁剪区域 */
    private void dragHandle(double mx, double my) {
        CropRatio ar = ratioBox.getValue();
        double ir = (double) sourceImage.getWidth() / sourceImage.getHeight();
        double r = ratioValue(ar, ir);
        // The ratio in normalized units, with 0 meaning free. For 1:1 on a 3:2 image it is 2/3, so
        // a width fraction of 0.4 pairs with a height of 0.6.
        double ratio = r > 0 ? r / ir : 0;
        // Each handle moves the edges it touches. Corners move two edges, and midpoints move one.
        boolean moveLeft = activeHandle == 0 || activeHandle == 2 || activeHandle == 6;
        boolean moveRight = activeHandle == 1 || activeHandle == 3 || activeHandle == 7;
        boolean moveTop = activeHandle == 0 || activeHandle == 1 || activeHandle == 4;
        boolean moveBottom = activeHandle == 2 || activeHandle == 3 || activeHandle == 5;
        boolean isCorner = activeHandle <= 3;

        // Mouse position as a normalized image coordinate. Dragging past the picture edge pins it
        // at 0 or 1.
        double mx1 = clamp((mx - imageOffsetX) / displayW, 0, 1);
        double my1 = clamp((my - imageOffsetY) / displayH, 0, 1);

        double left, right, top, bottom;
        // Free ratio: each moving edge follows the mouse, and the other edges keep their values
        // from press time.
        if (ratio <= 0) {
            left = moveLeft ? mx1 : handleLeft;
            right = moveRight ? mx1 : handleRight;
            top = moveTop ? my1 : handleTop;
            bottom = moveBottom ? my1 : handleBottom;

            // A corner may be dragged across the opposite corner. The edges are then swapped, so
            // the rectangle flips instead of getting a negative size.
            if (isCorner) {
                if (left > right) { double t = left; left = right; right = t; }
                if (top > bottom) { double t = top; top = bottom; bottom = t; }
            } else {
                // An edge handle stops MIN_CROP_FRACTION short of the opposite edge: with the
                // right edge at 0.5, the left edge can reach at most 0.46.
                if (moveLeft) left = Math.min(left, right - MIN_CROP_FRACTION);
                if (moveRight) right = Math.max(right, left + MIN_CROP_FRACTION);
                if (moveTop) top = Math.min(top, bottom - MIN_CROP_FRACTION);
                if (moveBottom) bottom = Math.max(bottom, top + MIN_CROP_FRACTION);
            }
            left = clamp(left, 0, 1);
            right = clamp(right, 0, 1);
            top = clamp(top, 0, 1);
            bottom = clamp(bottom, 0, 1);
        } else {
            // 固定宽高比拖拽：锚定对边/中心，按约束最大可用跨度夹紧尺寸（不移动对边，避免越界）
            double fixedX = moveLeft ? handleRight : handleLeft;
            double fixedY = moveTop ? handleBottom : handleTop;
            if (isCorner) {
                // Room between the anchor and the image edge the corner moves toward. halfW and
                // halfH are the new width and height measured from the anchor.
                double maxHalfW = moveLeft ? fixedX : (1 - fixedX);
                double maxHalfH = moveTop ? fixedY : (1 - fixedY);
                // The width is the smaller of the mouse's horizontal reach and its vertical reach
                // times the ratio, capped by the room on both axes and floored at
                // MIN_CROP_FRACTION. Example with ratio 1, anchor (0.2, 0.2) and the mouse at
                // (0.9, 0.5): min(0.7, 0.3, 0.8, 0.8) = 0.3, so the crop is 0.3 by 0.3.
                double halfW = Math.max(Math.min(Math.min(Math.min(
                    Math.abs(mx1 - fixedX), Math.abs(my1 - fixedY) * ratio),
                    maxHalfW), ratio * maxHalfH), MIN_CROP_FRACTION);
                double halfH = halfW / ratio;
                if (moveLeft) { left = fixedX - halfW; right = fixedX; }
                else { left = fixedX; right = fixedX + halfW; }
                if (moveTop) { top = fixedY - halfH; bottom = fixedY; }
                else { top = fixedY; bottom = fixedY + halfH; }
            } else if (moveLeft || moveRight) {
                // 纯水平边：锚定对边，上下以中心对称扩展并夹到画面内，保持宽高比
                double maxHalfW = moveLeft ? fixedX : (1 - fixedX);
                // The height grows symmetrically around the old vertical centre. The largest such
                // height is twice the distance to the nearer edge: cy 0.3 allows 0.6.
                double cy = (handleTop + handleBottom) / 2;
                double maxHalfH = 2 * Math.min(cy, 1 - cy);
                // Also capped by ratio times the allowed height, so the height derived from this
                // width still fits.
                double halfW = Math.max(Math.min(Math.min(
                    Math.abs(mx1 - fixedX), maxHalfW), ratio * maxHalfH), MIN_CROP_FRACTION);
                double halfH = halfW / ratio;
                if (moveLeft) { left = fixedX - halfW; right = fixedX; }
                else { left = fixedX; right = fixedX + halfW; }
                top = cy - halfH / 2; bottom = cy + halfH / 2;
            } else {
                // 纯垂直边：锚定对边，左右以中心对称扩展并夹到画面内，保持宽高比
                double maxHalfH = moveTop ? fixedY : (1 - fixedY);
                // Same scheme rotated: the width grows symmetrically around the old horizontal
                // centre, limited by twice the distance to the nearer side.
                double cx = (handleLeft + handleRight) / 2;
                double maxHalfW = 2 * Math.min(cx, 1 - cx);
                double halfH = Math.max(Math.min(Math.min(
                    Math.abs(my1 - fixedY), maxHalfH), maxHalfW / ratio), MIN_CROP_FRACTION);
                double halfW = halfH * ratio;
                if (moveTop) { top = fixedY - halfH; bottom = fixedY; }
                else { top = fixedY; bottom = fixedY + halfH; }
                left = cx - halfW / 2; right = cx + halfW / 2;
            }
        }
        // The final clamp keeps the origin within 0..0.96, and each span between MIN_CROP_FRACTION
        // and the room left past the origin.
        cropX = clamp(left, 0, 0.96);
        cropY = clamp(top, 0, 0.96);
        cropW = clamp(right - left, MIN_CROP_FRACTION, 1 - cropX);
        cropH = clamp(bottom - top, MIN_CROP_FRACTION, 1 - cropY);
    }

    /** 应用裁剪：用当前裁剪区域覆盖 sourceImage（无输出文件） */
    private void applyCrop() {
        // Does nothing before a load has finished.
        if (sourceImage == null || !hasCrop) return;

        int ow = sourceImage.getWidth(), oh = sourceImage.getHeight();
        // Rounds the normalized crop to pixels and clamps it, so the region lies inside the source
        // and is at least 1x1.
        int cx = Math.max(0, Math.min((int) Math.round(cropX * ow), ow - 1));
        int cy = Math.max(0, Math.min((int) Math.round(cropY * oh), oh - 1));
        int cw = Math.max(1, Math.min((int) Math.round(cropW * ow), ow - cx));
        int ch = Math.max(1, Math.min((int) Math.round(cropH * oh), oh - cy));
        java.awt.Rectangle region = new java.awt.Rectangle(cx, cy, cw, ch);

        // Selections under 8 px on either side are ignored, and the image and crop stay as they
        // are.
        if (region.width < 8 || region.height < 8) return;

        // getSubimage shares the source's pixel data, so it is copied into a new RGB image, which
        // has no alpha channel.
        BufferedImage sub = sourceImage.getSubimage(region.x, region.y, region.width, region.height);
        sourceImage = new BufferedImage(sub.getWidth(), sub.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sourceImage.createGraphics();
        g.drawImage(sub, 0, 0, null);
        g.dispose();
        // The preview and crop box are rebuilt from the smaller source, because the old normalized
        // coordinates referred to the larger one.
        previewImage = downscale(sourceImage, MAX_PREVIEW_EDGE);
        resetCropRect();
        fxPreview = SwingFXUtils.toFXImage(previewImage, null);
        previewView.setImage(fxPreview);
        layoutOverlay();
        statusLabel.setText(I18n.translate("crop.cropped"));
    }

    /** 重绘覆盖层 */
    private void redrawOverlay() {
        layoutOverlay();
    }

    private void resetDragStats() {
        // Zeroes every drag counter and timestamp. A zero timestamp is what recordDragEvent and
        // layoutOverlay treat as "no previous event".
        eventCount = frameCount = dragEventsInFrame = 0;
        lastDragEventNanos = lastFrameNanos = 0;
        maxDrawNanos = totalDrawNanos = maxFrameGapNanos = 0;
    }

    private void recordDragEvent() {
        long now = System.nanoTime();
        eventCount++;
        dragEventsInFrame++;
        if (lastDragEventNanos != 0) {
            long gapMicros = (now - lastDragEventNanos) / 1000;
            // Logs gaps between drag events longer than 30,000 µs (30 ms).
            if (gapMicros > 30_000)
                Log.info(() -> "[PV-CROP-DRAG] 事件到达间隔 " + gapMicros + "µs（FX 线程疑似被占，取事件不及时）");
        }
        lastDragEventNanos = now;
    }

    private void logDragStats() {
        // With no frames there is nothing to average, and this also avoids dividing by zero.
        if (frameCount <= 0) return;
        long avgDrawMicros = totalDrawNanos / frameCount / 1000;
        long maxDrawMicros = maxDrawNanos / 1000;
        long maxGapMicros = maxFrameGapNanos / 1000;
        int frames = frameCount, events = eventCount;
        // The events-per-frame figure uses integer division: 25 events over 10 frames shows 2.
        Log.info(() -> "[PV-CROP-DRAG] 拖动结束：帧数=" + frames + " 事件数=" + events
            + " 平均每帧事件=" + events / frames
            + " 平均draw=" + avgDrawMicros + "µs 最大draw=" + maxDrawMicros
            + "µs 最大帧间隔=" + maxGapMicros + "µs");
        // Reset, so the next drag's statistics start clean.
        resetDragStats();
    }

    private void layoutOverlay() {
        // Nothing is laid out before the first preview exists.
        if (fxPreview == null) return;
        long frameStart = System.nanoTime();   // 观察点：量化重排成本，确认拖动卡顿来源
        double paneW = previewPane.getWidth(), paneH = previewPane.getHeight();
        double imgW = fxPreview.getWidth(), imgH = fxPreview.getHeight();
        // The same fit as the ImageView's preserveRatio: scale by the tighter axis. A 600x400
        // preview in a 540x300 pane gives min(0.9, 0.75) = 0.75, a 450x300 picture and offsets of
        // 45 and 0.
        double scale = Math.min(paneW / imgW, paneH / imgH);
        displayW = imgW * scale;
        displayH = imgH * scale;
        imageOffsetX = (paneW - displayW) / 2;
        imageOffsetY = (paneH - displayH) / 2;

        if (!hasCrop) {
            hideOverlay();
        } else {
            // The crop rectangle in pane pixels.
            double px = imageOffsetX + cropX * displayW;
            double py = imageOffsetY + cropY * displayH;
            double pw = cropW * displayW;
            double ph = cropH * displayH;

            // Shades span the full width above and below the crop, but only the crop's height to
            // its left and right, so the four strips never overlap.
            placeRect(shades[0], imageOffsetX, imageOffsetY, displayW, py - imageOffsetY);
            placeRect(shades[1], imageOffsetX, py + ph, displayW, imageOffsetY + displayH - py - ph);
            placeRect(shades[2], imageOffsetX, py, px - imageOffsetX, ph);
            placeRect(shades[3], px + pw, py, imageOffsetX + displayW - px - pw, ph);
            placeRect(cropFrame, px, py, pw, ph);

            // Half of the 10 px handle size, so each square is centred on its point.
            double hs = 5;
            double[][] pos = {
                {px, py}, {px + pw, py}, {px, py + ph}, {px + pw, py + ph},
                {px + pw / 2, py}, {px + pw / 2, py + ph}, {px, py + ph / 2}, {px + pw, py + ph / 2}
            };
            for (int i = 0; i < 8; i++) {
                placeRect(handles[i], pos[i][0] - hs, pos[i][1] - hs, hs * 2, hs * 2);
            }
        }
        // Timing only; layout is complete at this point.
        long drawNanos = System.nanoTime() - frameStart;
        frameCount++;
        totalDrawNanos += drawNanos;
        if (drawNanos > maxDrawNanos) maxDrawNanos = drawNanos;
        if (lastFrameNanos != 0) {
            long gap = frameStart - lastFrameNanos;
            if (gap > maxFrameGapNanos) maxFrameGapNanos = gap;
            if (dragging || activeHandle >= 0) {   // 仅拖动期间才值得记录，避免静止无用噪音
                long drawMicros = drawNanos / 1000, gapMicros = gap / 1000;
                int frameEvents = dragEventsInFrame;
                // Logs frames whose layout took more than 3 ms or that started more than 20 ms
                // after the previous frame.
                if (drawMicros > 3_000 || gapMicros > 20_000)
                    Log.info(() -> "[PV-CROP-DRAG] 慢帧 draw=" + drawMicros + "µs 帧间隔=" + gapMicros
                        + "µs 本帧前累积事件=" + frameEvents);
            }
        }
        lastFrameNanos = frameStart;
        // Starts counting drag events for the next frame.
        dragEventsInFrame = 0;
    }

    private static void placeRect(javafx.scene.shape.Rectangle r, double x, double y, double w, double h) {
        r.setX(x); r.setY(y);
        // Negative sizes become 0: a crop touching the image top gives a top shade with no height.
        r.setWidth(Math.max(0, w)); r.setHeight(Math.max(0, h));
        // Makes the shape visible again after hideOverlay.
        r.setVisible(true);
    }

    private void hideOverlay() {
        for (var s : shades) s.setVisible(false);
        cropFrame.setVisible(false);
        for (var h : handles) h.setVisible(false);
    }

    /** 重置裁剪框为居中的默认比例区域 */
    private void resetCropRect() {
        // Without a source image, the image ratio is unknown, so nothing changes.
        if (sourceImage == null) return;
        CropRatio ar = ratioBox.getValue();
        double ir = (double) sourceImage.getWidth() / sourceImage.getHeight();
        double r = ratioValue(ar, ir);
        if (r <= 0) {
            cropX = 0; cropY = 0; cropW = 1; cropH = 1;
        } else {
            // Starts from full width and derives the height; if that overflows, it uses full
            // height instead. For 1:1 on a 3:2 image, the normalized ratio is 2/3, h = 1.5 > 1, so
            // h = 1, w = 2/3, and x = 1/6.
            double w = 1, h = w / (r / ir);
            if (h > 1) { h = 1; w = h * (r / ir); }
            cropW = w; cropH = h;
            cropX = (1 - cropW) / 2;
            cropY = (1 - cropH) / 2;
        }
        // Set in both branches, which turns the overlay on from the first load.
        hasCrop = true;
    }

    /** 根据选择的宽高比调整裁剪框（固定中心点） */
    private void fitCropToRatio() {
        if (sourceImage == null) return;
        CropRatio ar = ratioBox.getValue();
        double ir = (double) sourceImage.getWidth() / sourceImage.getHeight();
        double r = ratioValue(ar, ir);
        // A free ratio resets to the full image rather than keeping the current box.
        if (r <= 0) { resetCropRect(); return; }
        // Without an existing crop there is no centre to keep, so the default box is used.
        if (!hasCrop) { resetCropRect(); return; }

        double imageRatio = r / ir;
        double centerX = cropX + cropW / 2, centerY = cropY + cropH / 2;
        // Keeps the current height and derives the width; if that overflows, it uses full width
        // and a height derived from it. A height of 0.6 with 16:9 on a 4:3 image gives a width of
        // 0.8.
        double h = cropH, w = h * imageRatio;
        if (w > 1) { w = 1; h = w / imageRatio; }
        cropW = w; cropH = h;
        // Re-centres on the old centre, shifted inward if it would cross an edge.
        cropX = clamp(centerX - cropW / 2, 0, 1 - cropW);
        cropY = clamp(centerY - cropH / 2, 0, 1 - cropH);
    }

    // ===== 图片加载 =====

    private void reloadPreview() {
        // Captured before submitting, so a later showNext cannot change which file this task
        // decodes.
        PhotoItem target = photo;
        // Cleared so the handlers ignore the old picture while the new one decodes.
        sourceImage = null;
        previewView.setImage(null);
        executor.submit(() -> {
            BufferedImage image = loadImage(target);
            // A failed decode leaves sourceImage null, so crop, export and print do nothing for
            // this photo until it is reset or skipped.
            if (image == null) {
                Platform.runLater(() -> statusLabel.setText(I18n.translate("crop.loadFail").replace("{0}", target.name())));
                return;
            }
            // 先按 EXIF 方向旋正
            if (!target.heic() && !target.webp() && !target.raw()) image = ExifOrientation.orientByAngle(image, target.rotationAngle());
            image = ExifOrientation.orientByAngle(image, (double) target.userRotation());
            // 保存缩放版供预览
            BufferedImage preview = downscale(image, MAX_PREVIEW_EDGE);
            BufferedImage finalImage = image;
            // All field writes happen on the FX thread. The crop is reset only here, once the new
            // source's ratio is known.
            Platform.runLater(() -> {
                sourceImage = finalImage;
                previewImage = preview;
                fxPreview = SwingFXUtils.toFXImage(previewImage, null);
                previewView.setImage(fxPreview);
                resetCropRect();
                layoutOverlay();
            });
        });
    }

    /**
     * Chooses a decoder by the item's flags in the order HEIC, WebP, RAW, then ImageIO. Any
     * exception is logged and turns into null, as does ImageIO.read when it has no reader for the
     * file.
     */
    private BufferedImage loadImage(PhotoItem item) {
        try {
            File f = item.path().toFile();
            if (item.heic()) return heicDecoder.decode(f);
            if (item.webp()) return WebpLoader.decode(f);
            if (item.raw()) return RawDecoder.decode(f);
            return ImageIO.read(f);
        } catch (Exception e) {
            Log.error(() -> "[PV-CROP] 加载失败：" + item.name(), e);
            return null;
        }
    }

    /**
     * Fits the image inside a square of boxEdge pixels, keeping its ratio.
     */
    private static BufferedImage downscale(BufferedImage src, int boxEdge) {
        int w = src.getWidth(), h = src.getHeight();
        int longest = Math.max(w, h);
        // Images that already fit are returned as the same instance, not a copy.
        if (longest <= boxEdge) return src;
        // Example: 4000x3000 gives a scale of 0.3 and a 1200x900 result; each side is at least 1
        // px.
        double scale = (double) boxEdge / longest;
        int nw = Math.max(1, (int) Math.round(w * scale));
        int nh = Math.max(1, (int) Math.round(h * scale));
        // A TYPE_CUSTOM image cannot be created from that type constant, so such sources are
        // scaled into RGB. Palette types would get a default palette, so they are scaled into
        // RGB, or ARGB when they carry alpha.
        int type = src.getType();
        if (type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY)
            type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage img = new BufferedImage(nw, nh,
            type != BufferedImage.TYPE_CUSTOM ? type : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Bicubic, quality-first rendering, because this copy is what the user judges the crop on.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        return img;
    }

    // ===== 导出 =====

    private void exportCurrent() {
        String dir = outputDirField.getText();
        // An output folder is required: an empty field shows an info dialog and nothing is queued.
        if (dir.isEmpty()) {
            showInfo(I18n.translate("crop.noOutputDir"));
            return;
        }
        // Before a load has finished there is nothing to export, and nothing is reported.
        if (sourceImage == null) return;
        // The folder is remembered before writing, whether or not the write succeeds.
        AppSettings.getInstance().setCropOutput(dir);

        // Export and skip stay disabled until the worker's result comes back, so a second export
        // or an advance cannot start meanwhile.
        exportButton.setDisable(true);
        skipButton.setDisable(true);
        progressBar.setVisible(true);
        progressBar.setProgress(0);

        File outDir = new File(dir);
        outDir.mkdirs();

        // 快照当前状态（导出异步，期间不响应 UI 变化）
        boolean hasC = hasCrop;
        double cx = cropX, cy = cropY, cw = cropW, ch = cropH;
        BufferedImage srcImage = sourceImage;
        String format = formatBox.getValue();
        double quality = qualitySlider.getValue();
        PhotoItem currentPhoto = photo;

        executor.submit(() -> {
            // Status updates are skipped once the window has closed.
            Platform.runLater(() -> { if (isShowing()) statusLabel.setText(currentPhoto.name()); });
            BufferedImage toExport = srcImage;

            if (hasC) {
                // Truncates rather than rounds (applyCrop rounds): cropX 0.333 on 1000 px gives
                // 333. The crop is cut only when it differs from the full image; otherwise the
                // source is exported as it is.
                int cropXk = (int) (cx * srcImage.getWidth());
                int cropYk = (int) (cy * srcImage.getHeight());
                int cropWk = (int) (cw * srcImage.getWidth());
                int cropHk = (int) (ch * srcImage.getHeight());
                if (cropXk > 0 || cropYk > 0 || cropWk < srcImage.getWidth() || cropHk < srcImage.getHeight()) {
                    cropXk = Math.max(0, Math.min(cropXk, srcImage.getWidth() - 1));
                    cropYk = Math.max(0, Math.min(cropYk, srcImage.getHeight() - 1));
                    cropWk = Math.max(1, Math.min(cropWk, srcImage.getWidth() - cropXk));
                    cropHk = Math.max(1, Math.min(cropHk, srcImage.getHeight() - cropYk));

                    BufferedImage cropped = srcImage.getSubimage(cropXk, cropYk, cropWk, cropHk);
                    // Copied into an RGB image, because the sub-image shares the source's data;
                    // the copy has no alpha.
                    toExport = new BufferedImage(cropped.getWidth(), cropped.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = toExport.createGraphics();
                    g.drawImage(cropped, 0, 0, null);
                    g.dispose();
                }
            }

            // Strips only the last extension: img.2.png becomes img.2.
            String baseName = currentPhoto.name().replaceAll("\\.[^.]+$", "");
            String ext = format.toLowerCase(Locale.ROOT);
            // Produces name_cropped.jpg, then name_cropped_1.jpg, name_cropped_2.jpg and so on.
            File outFile = uniqueFile(outDir, baseName + "_cropped", ext);
            boolean ok = writeImage(toExport, ext, outFile, quality);
            // If the window has already closed, the result is dropped: no count and no advance.
            Platform.runLater(() -> {
                if (!isShowing()) return;
                progressBar.setProgress(1);
                statusLabel.setText(ok ? I18n.translate("crop.done") : I18n.translate("crop.exportFail"));
                exportButton.setDisable(false);
                skipButton.setDisable(false);
                // 成功才推进队列（失败停留本张便于重试/跳过）；复用跳过的推进路径
                if (ok) { completedCount++; showNext(); }
            });
        });
    }

    private void printCurrent() {
        if (sourceImage == null) return;
        printButton.setDisable(true);
        statusLabel.setText(I18n.translate("crop.printing"));

        // Snapshot, as in export, so later UI changes cannot affect the job.
        boolean hasC = hasCrop;
        double cx = cropX, cy = cropY, cw = cropW, ch = cropH;
        BufferedImage srcImage = sourceImage;

        executor.submit(() -> {
            BufferedImage toPrint = srcImage;
            if (hasC) {
                // Same truncating crop rule as export.
                int cropXk = (int) (cx * srcImage.getWidth());
                int cropYk = (int) (cy * srcImage.getHeight());
                int cropWk = (int) (cw * srcImage.getWidth());
                int cropHk = (int) (ch * srcImage.getHeight());
                if (cropXk > 0 || cropYk > 0 || cropWk < srcImage.getWidth() || cropHk < srcImage.getHeight()) {
                    cropXk = Math.max(0, Math.min(cropXk, srcImage.getWidth() - 1));
                    cropYk = Math.max(0, Math.min(cropYk, srcImage.getHeight() - 1));
                    cropWk = Math.max(1, Math.min(cropWk, srcImage.getWidth() - cropXk));
                    cropHk = Math.max(1, Math.min(cropHk, srcImage.getHeight() - cropYk));

                    BufferedImage cropped = srcImage.getSubimage(cropXk, cropYk, cropWk, cropHk);
                    toPrint = new BufferedImage(cropped.getWidth(), cropped.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = toPrint.createGraphics();
                    g.drawImage(cropped, 0, 0, null);
                    g.dispose();
                }
            }
            BufferedImage finalPrint = toPrint;
            // printImage shows the print dialog, so it runs on the FX thread.
            Platform.runLater(() -> {
                if (!isShowing()) return;
                printImage(finalPrint);
            });
        });
    }

    private void printImage(BufferedImage img) {
        // Null means no printer is available; the button is enabled again and an info dialog
        // explains why.
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) {
            showInfo(I18n.translate("print.noPrinter"));
            printButton.setDisable(false);
            return;
        }
        // A cancelled dialog enables the button again without printing.
        if (!job.showPrintDialog(this)) {
            printButton.setDisable(false);
            return;
        }
        job.getJobSettings().setJobName("Cyrafen Print Job");
        PageLayout layout = job.getJobSettings().getPageLayout();
        javafx.scene.image.Image fxImg = SwingFXUtils.toFXImage(img, null);
        javafx.scene.image.ImageView iv = new javafx.scene.image.ImageView(fxImg);
        // Fits the page in both directions, enlarging small images too: 3000x2000 on a 500x700
        // printable area gives min(0.167, 0.35), so the print is 500x333.
        double scale = Math.min(
            layout.getPrintableWidth() / fxImg.getWidth(),
            layout.getPrintableHeight() / fxImg.getHeight());
        iv.setFitWidth(fxImg.getWidth() * scale);
        iv.setFitHeight(fxImg.getHeight() * scale);
        // One page per job; the result decides the status message.
        boolean ok = job.printPage(layout, iv);
        job.endJob();
        printButton.setDisable(false);
        statusLabel.setText(I18n.translate(ok ? "crop.printDone" : "crop.printFail"));
    }

    private void chooseOutputDir() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(I18n.translate("crop.chooseOutputDir"));
        File dir = chooser.showDialog(this);
        if (dir != null) outputDirField.setText(dir.getAbsolutePath());
    }

    // ===== 工具方法 =====

    private static File uniqueFile(File dir, String baseName, String ext) {
        // Tries the plain name first, then numbered suffixes starting at 1, until a name is free.
        File candidate = new File(dir, baseName + "." + ext);
        int n = 1;
        while (candidate.exists()) {
            candidate = new File(dir, baseName + "_" + n + "." + ext);
            n++;
        }
        return candidate;
    }

    private boolean writeImage(BufferedImage img, String format, File file, double quality) {
        try {
            if ("jpg".equals(format) || "jpeg".equals(format)) {
                // JPEG takes 8-bit RGB only: an uncropped source (alpha, palette, 16-bit) is
                // flattened onto white first, as the preview shows it.
                if (img.getType() != BufferedImage.TYPE_INT_RGB) {
                    BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = rgb.createGraphics();
                    // Draws onto white, so transparent areas come out white rather than black.
                    g.drawImage(img, 0, 0, java.awt.Color.WHITE, null);
                    g.dispose();
                    img = rgb;
                }
                // 用 ImageWriter + ImageWriteParam 显式设置压缩质量
                var writer = (javax.imageio.ImageWriter) javax.imageio.ImageIO
                    .getImageWritersByFormatName("jpg").next();
                // Explicit compression mode is required for the quality value to be accepted.
                var params = writer.getDefaultWriteParam();
                params.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
                params.setCompressionQuality((float) quality);
                // try-with-resources closes the stream before file.length is read below.
                try (var ios = javax.imageio.ImageIO.createImageOutputStream(file)) {
                    writer.setOutput(ios);
                    writer.write(null, new javax.imageio.IIOImage(img, null, null), params);
                }
                writer.dispose();
            } else {
                // PNG writes the image unchanged, so an uncropped source keeps its alpha.
                ImageIO.write(img, "png", file);
            }
            long bytes = file.length();
            // Above 1 MiB the size shows one decimal in MB; otherwise it shows whole KB,
            // truncated. 2,621,440 bytes show as 2.5 MB, and 900,000 bytes as 878 KB.
            String sizeStr = bytes > 1048576 ? String.format("%.1f MB", bytes / 1024.0 / 1024) : String.format("%d KB", bytes / 1024);
            // This runs on the worker thread, so the label update is posted to the FX thread.
            Platform.runLater(() -> {
                fileSizeLabel.setText(I18n.translate("crop.fileSize").replace("{0}", sizeStr));
            });
            return true;
        } catch (Exception e) {
            // Any failure is logged and returns false. The status then shows the export error, and
            // the queue stays on this photo.
            Log.error(() -> "[PV-CROP] 写出失败：" + e.getMessage(), e);
            return false;
        }
    }

    private void showInfo(String msg) {
        // A modal info dialog with a single OK button, styled to match the theme; it blocks until
        // dismissed.
        Alert a = new Alert(Alert.AlertType.INFORMATION, msg, new ButtonType[0]);
        a.getButtonTypes().setAll(Dialogs.okButton());
        a.initOwner(this);
        Dialogs.applyDialogStyle(a, AppSettings.getInstance().isDarkTheme());
        a.showAndWait();
    }

    private static double clamp(double v, double lo, double hi) {
        // If lo exceeds hi, the result is lo. With newW = 1, clamp(x, 0, 1 - newW) gives 0.
        return Math.max(lo, Math.min(hi, v));
    }
}

/*
 * Builds a window-modal print dialog with a settings panel on the left and a scaled page preview
 * on the right, split by a SplitPane whose divider is sized to the settings grid after the window
 * first appears. Almost every control change ends in refreshPreview, which recomputes the page
 * count, asks PrintService for the page layout and photo slots, and redraws the page, its
 * printable area and one clipped thumbnail cell per slot. The selected printer owns a PrinterJob,
 * and the paper list, the native printer dialog and startPrint all read it. For that reason,
 * changing the printer recreates the job and rebuilds the papers before the preview is redrawn.
 * The flags skipPrinterUpdate and updatingPapers stop listeners from reacting while the code
 * itself sets combo values.
 */
package org.cyrafen.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.ObservableSet;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.print.PageLayout;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.ThumbnailCache;
import org.cyrafen.service.PrintService;
import org.cyrafen.app.AppSettings;
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.Log;
import org.cyrafen.util.PrintLayout;
import org.cyrafen.util.PrintOrientation;
import org.cyrafen.util.BorderStyle;
import org.cyrafen.util.PrintRange;
import org.cyrafen.util.PageFit;

/** Native JavaFX printing dialog with a live layout preview. */
public class PrintDialog extends Stage {
    /**
     * Preview scale used when the scroll viewport has no size yet, for example before the first
     * layout pass; otherwise computeScale clamps the scale to the range 0.15 to 1.0.
     */
    private static final double MIN_SCALE = 0.55;
    /**
     * Extra horizontal allowance added to the 360px preview minimum whenever the left panel's
     * width is computed against the split width.
     */
    private static final double PANEL_GAP = 8;

    /**
     * Photos to print, sliced into consecutive pages of getPhotosPerPage items each;
     * refreshPreview and startPrint both index into this list directly.
     */
    private final List<PhotoItem> photos;
    private final PrintService printService;
    private final ThumbnailCache thumbnails;

    /**
     * Job for the printer shown in printerBox, or null when there is no printer; with null, the
     * preview uses the A4 fallback and startPrint only reports failure.
     */
    private PrinterJob printerJob;
    /**
     * Set just before printerBox.setValue after the native dialog, so the value listener keeps the
     * job that dialog configured; the listener clears it on its first firing.
     */
    private boolean skipPrinterUpdate;

    private final ComboBox<Printer> printerBox = new ComboBox<>();
    private final Spinner<Integer> copiesSpinner = new Spinner<>();
    private final ComboBox<PrintRange> rangeBox = new ComboBox<>();
    private final Button printButton = new Button();

    private final ComboBox<Paper> paperBox = new ComboBox<>();
    private final ToggleGroup layoutGroup = new ToggleGroup();
    /**
     * Current layout, kept equal to the user data of layoutGroup's selected toggle; it starts as
     * FULL_PAGE, and that button is preselected to match.
     */
    private PrintLayout layout = PrintLayout.FULL_PAGE;
    private final ComboBox<BorderStyle> borderBox = new ComboBox<>();
    private final ComboBox<PageFit> scaleBox = new ComboBox<>();
    private final CheckBox cycleFillCheckBox = new CheckBox();
    private final CheckBox rotateFillCheckBox = new CheckBox();
    private final ComboBox<PrintOrientation> orientationBox = new ComboBox<>();
    private final Label statusLabel = LabelFactory.statusLabel("");

    private final Label pageLabel = LabelFactory.metaLabel("");
    private final Button prevButton = new Button();
    private final Button nextButton = new Button();
    private final Button printerSettingsButton = new Button();
    /**
     * True while refreshPapers clears and refills paperBox, so those intermediate value changes do
     * not each redraw the preview.
     */
    private boolean updatingPapers;
    /**
     * Natural width of the settings panel, measured once after the window is shown; it stays zero
     * until then, which stops the split width listener from shrinking the panel early.
     */
    private double leftPanelWidth;
    private final Pane previewPane = new Pane();
    private ScrollPane previewScroll;
    /**
     * Zero-based index of the previewed page; refreshPreview clamps it into 0..pageCount-1.
     */
    private int pageIndex;
    /**
     * Number of preview pages, at least 1 even with no photos, so the label reads "1 / 1" rather
     * than "1 / 0".
     */
    private int pageCount = 1;

    public PrintDialog(Stage owner, List<PhotoItem> photos, PrintService printService,
                       ThumbnailCache thumbnails) {
        this.photos = photos;
        this.printService = printService;
        this.thumbnails = thumbnails;
        initOwner(owner);
        initModality(Modality.WINDOW_MODAL);
        setTitle(I18n.translate("print.title"));
        getIcons().add(CyrafenApp.getAppIcon());
        // Controls and listeners must exist before loadPrinters sets printerBox's value. The
        // closing refreshPreview draws the first page even when there is no printer and no
        // listener has fired.
        buildContent();
        loadPrinters();
        refreshPreview();
    }

    private void buildContent() {
        VBox left = buildLeftPanel();
        VBox right = buildPreviewPanel();
        SplitPane split = new SplitPane(left, right);
        split.setDividerPositions(0.40);
        split.getStyleClass().add("app-dialog");
        // 左右栏的最小宽度，避免面板被压得过窄
        left.setMinWidth(340);
        right.setMinWidth(360);
        // Keeps the settings panel's width fixed when the window resizes, so extra width goes to
        // the preview.
        SplitPane.setResizableWithParent(left, false);
        Scene scene = new Scene(split, 860, 640);
        // 窗口撑到内容宽度，必须推迟到第一次布局后：此时 SplitPane/GridPane 已能算出自然宽度
        setOnShown(e -> Platform.runLater(() -> fitDialogToContent(split, left)));
        // After the natural width is known, each resize of the split recomputes the settings width
        // so the preview keeps its 360px minimum.
        split.widthProperty().addListener((_, _, _) -> {
            if (leftPanelWidth > 0) {
                shrinkLeftPanel(split, left);
            }
        });
        // Stylesheet is resolved relative to CyrafenApp's class; the dark style class is added to
        // the root only when the dark theme setting is on.
        scene.getStylesheets().add(CyrafenApp.class.getResource("/styles/base.css").toExternalForm());
        if (AppSettings.getInstance().isDarkTheme()) {
            scene.getRoot().getStyleClass().add("dark");
        }
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) close();
        });
        setScene(scene);
        setMinWidth(640);
        setMinHeight(400);
    }

    /**
     * With no printers, the print button stays disabled and the job stays null; refreshPreview
     * writes the status only when a job exists, so the no-printer message remains visible.
     */
    private void loadPrinters() {
        ObservableSet<Printer> printers = Printer.getAllPrinters();
        if (printers.isEmpty()) {
            printButton.setDisable(true);
            statusLabel.setText(I18n.translate("print.noPrinter"));
            return;
        }
        printerBox.getItems().addAll(printers);
        printerBox.setValue(Printer.getDefaultPrinter());
        // Shows printer names; fromString is never used because the combo box is not made
        // editable.
        printerBox.setConverter(new StringConverter<>() {
            @Override public java.lang.String toString(Printer p) { return p == null ? "" : p.getName(); }
            @Override public Printer fromString(java.lang.String s) { return null; }
        });
        // Creates the job and fills the papers here as well, since setValue fires the listener
        // only when the value actually changes.
        createPrinterJob();
        refreshPapers();
    }

    /**
     * Replaces the job whenever the printer changes or a print ends unsuccessfully, so settings
     * made in the native dialog on the previous job do not carry over.
     */
    private void createPrinterJob() {
        Printer printer = printerBox.getValue();
        printerJob = printer == null ? null : PrinterJob.createPrinterJob(printer);
    }

    private void openPrintDialog() {
        if (printerJob == null) return;
        // The native dialog starts from the paper picked here, as the paper list is rebuilt from
        // the job afterwards.
        if (selectedPaper() != null)
            printerJob.getJobSettings().setPageLayout(PrintService.createPageLayout(printerJob, selectedPaper(), false));
        // Blocks until the native dialog closes; a cancel leaves the printer, papers and preview
        // as they were.
        boolean accepted = printerJob.showPrintDialog(this);
        if (!accepted) return;
        Printer selected = printerJob.getPrinter();
        // Compares by identity. The skip flag keeps the listener from discarding this configured
        // job, and refreshPapers then reads the job's page layout so paperBox shows the paper
        // chosen in the native dialog.
        if (selected != null && selected != printerBox.getValue()) {
            skipPrinterUpdate = true;
            printerBox.setValue(selected);
        }
        refreshPapers();
        refreshPreview();
    }

    /**
     * Runs once after showing. It forces CSS and layout so that widths are real, and a split width
     * of 1 or less means layout has not happened yet. The natural width is the grid's preferred
     * width, or the VBox's preferred width if no grid is found, rounded up and with the VBox's
     * left and right insets added.
     */
    private void fitDialogToContent(SplitPane split, VBox left) {
        split.applyCss();
        split.layout();
        if (split.getWidth() <= 1) return;

        Region grid = left.lookup(".grid-pane") instanceof Region r ? r : null;
        double naturalLeft = Math.ceil(grid == null ? left.prefWidth(-1) : grid.prefWidth(-1))
                + (left.getInsets().getLeft() + left.getInsets().getRight());
        leftPanelWidth = naturalLeft;
        // If the panel already has its natural width, within half a pixel, nothing is resized.
        if (naturalLeft <= left.getWidth() + 0.5) {
            return;
        }

        // Target window width is the natural width, plus the 360px preview minimum, plus whatever
        // the stage adds around the split, plus the gap, capped at the screen width less 80.
        // Example: natural 420, stage 860, split 844 gives 420+360+16+8 = 804, which is not wider
        // than 860, so the divider is moved instead.
        double maxWidth = Screen.getPrimary().getVisualBounds().getWidth() - 80;
        double targetOuterWidth = Math.min(
                naturalLeft + 360 + Math.max(0, getWidth() - split.getWidth()) + PANEL_GAP,
                maxWidth);
        if (targetOuterWidth > getWidth() + 0.5) {
            setWidth(targetOuterWidth);
        } else {
            shrinkLeftPanel(split, left);
        }
    }

    /**
     * Picks a settings width of min(natural, split - 360 - gap), raised to 340 but never above the
     * split width. Example: split 900, natural 450 gives min(450, 532) = 450 and divider 0.5.
     * Split 700 gives 332, which is raised to 340.
     */
    private void shrinkLeftPanel(SplitPane split, VBox left) {
        split.applyCss();
        split.layout();
        double splitWidth = split.getWidth();
        if (splitWidth <= 1 || leftPanelWidth <= 0) {
            return;
        }
        double total = splitWidth;
        double width = Math.min(leftPanelWidth, total - 360 - PANEL_GAP);
        if (width < 340) width = Math.min(340, total);
        // Changes within half a pixel are ignored, so resize events that change nothing leave the
        // divider alone. Raising the min width stops the split from squeezing the panel below the
        // chosen width.
        if (Math.abs(left.getWidth() - width) > 0.5) {
            left.setMinWidth(width);
            split.setDividerPositions(width / total);
            split.layout();
        }
    }

    private VBox buildLeftPanel() {
        // ---- 控件 ----
        printerBox.setPrefWidth(240);
        // The print button follows whether a printer is selected. When the skip flag is set, the
        // flag is consumed once and the job, papers and preview are left as openPrintDialog set
        // them.
        printerBox.valueProperty().addListener((_, _, v) -> {
            printButton.setDisable(v == null);
            if (skipPrinterUpdate) {
                skipPrinterUpdate = false;
                return;
            }
            createPrinterJob();
            refreshPapers();
            refreshPreview();
        });

        printerSettingsButton.setText(I18n.translate("print.printerSettings"));
        printerSettingsButton.getStyleClass().add("btn");
        printerSettingsButton.setFocusTraversable(false);
        printerSettingsButton.setOnAction(e -> openPrintDialog());

        paperBox.setPrefWidth(240);
        paperBox.setConverter(new StringConverter<>() {
            @Override public java.lang.String toString(Paper p) { return p == null ? "" : paperName(p); }
            @Override public Paper fromString(java.lang.String s) { return null; }
        });
        // Ignores the value changes made while refreshPapers rebuilds the list; only a user's
        // paper choice redraws.
        paperBox.valueProperty().addListener((_, _, paper) -> {
            if (updatingPapers) return;
            refreshPreview();
        });

        orientationBox.getItems().addAll(PrintOrientation.values());
        orientationBox.setValue(PrintOrientation.AUTO);
        orientationBox.valueProperty().addListener((_, _, _) -> refreshPreview());

        // Copies range from 1 to 999 and start at 1; the spinner is editable, so typed values are
        // handled by the value factory.
        copiesSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 999, 1));
        copiesSpinner.setPrefWidth(100);
        copiesSpinner.setEditable(true);

        rangeBox.getItems().addAll(PrintRange.values());
        rangeBox.setValue(PrintRange.ALL);
        rangeBox.setPrefWidth(120);

        borderBox.getItems().addAll(BorderStyle.values());
        borderBox.setValue(BorderStyle.NONE);
        borderBox.setMinWidth(Region.USE_PREF_SIZE);
        borderBox.valueProperty().addListener((_, _, _) -> refreshPreview());

        scaleBox.getItems().addAll(PageFit.values());
        scaleBox.setValue(PageFit.FIT);
        scaleBox.setMaxWidth(Double.MAX_VALUE);
        scaleBox.setMinWidth(Region.USE_PREF_SIZE);
        scaleBox.valueProperty().addListener((_, _, _) -> refreshPreview());

        cycleFillCheckBox.setText(I18n.translate("print.cycleFill"));
        cycleFillCheckBox.setOnAction(e -> refreshPreview());
        cycleFillCheckBox.setDisable(true); // 默认 FULL_PAGE 不能循环填充
        rotateFillCheckBox.setText(I18n.translate("print.rotateFill"));
        rotateFillCheckBox.setOnAction(e -> refreshPreview());
        // Check boxes and combo boxes keep their preferred width as their minimum, so their text
        // is not cut when the panel narrows.
        rotateFillCheckBox.setMinWidth(Region.USE_PREF_SIZE);
        cycleFillCheckBox.setMinWidth(Region.USE_PREF_SIZE);

        prevButton.getStyleClass().addAll("btn", "icon");
        prevButton.setGraphic(new FontIcon("fltral-chevron-left-24:16"));
        // Guards keep pageIndex within the current page range even if a click arrives while the
        // button is about to be disabled.
        prevButton.setOnAction(e -> { if (pageIndex > 0) { pageIndex--; refreshPreview(); } });
        nextButton.getStyleClass().addAll("btn", "icon");
        nextButton.setGraphic(new FontIcon("fltral-chevron-right-24:16"));
        nextButton.setOnAction(e -> { if (pageIndex < pageCount - 1) { pageIndex++; refreshPreview(); } });

        printButton.setText(I18n.translate("print.print"));
        printButton.getStyleClass().addAll("btn", "accent");
        printButton.setOnAction(e -> startPrint());
        Button cancelButton = new Button(I18n.translate("common.cancel"));
        cancelButton.getStyleClass().add("btn");
        cancelButton.setOnAction(e -> close());
        HBox buttonRow = new HBox(12, printButton, cancelButton);
        buttonRow.getStyleClass().add("dlg-btn-row");
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        printerBox.setMaxWidth(Double.MAX_VALUE);
        paperBox.setMaxWidth(Double.MAX_VALUE);
        orientationBox.setMaxWidth(Double.MAX_VALUE);
        borderBox.setMaxWidth(Double.MAX_VALUE);
        rangeBox.setMaxWidth(Double.MAX_VALUE);

        // Four columns of label, field, label, field: labels are right-aligned and never narrower
        // than their text, and fields take the spare width. Full-width rows span all four columns.
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 16, 8, 16));

        ColumnConstraints label1 = new ColumnConstraints();
        label1.setHalignment(HPos.RIGHT);
        label1.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints field1 = new ColumnConstraints();
        field1.setHgrow(Priority.ALWAYS);
        field1.setFillWidth(true);
        ColumnConstraints label2 = new ColumnConstraints();
        label2.setHalignment(HPos.RIGHT);
        label2.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints field2 = new ColumnConstraints();
        field2.setHgrow(Priority.ALWAYS);
        field2.setFillWidth(true);
        grid.getColumnConstraints().addAll(label1, field1, label2, field2);

        int row = 0;
        grid.add(sectionHeader(I18n.translate("print.group.printer")), 0, row++, 4, 1);
        grid.add(printerBox, 0, row++, 4, 1);
        grid.add(printerSettingsButton, 0, row++, 4, 1);
        GridPane.setHalignment(printerSettingsButton, HPos.RIGHT);

        grid.add(sectionHeader(I18n.translate("print.group.settings")), 0, row++, 4, 1);
        grid.add(settingLabel(I18n.translate("print.paper")), 0, row);
        grid.add(paperBox, 1, row++, 3, 1);
        grid.add(settingLabel(I18n.translate("print.orientation")), 0, row);
        grid.add(orientationBox, 1, row++, 3, 1);
        grid.add(settingLabel(I18n.translate("print.layoutCount")), 0, row);
        grid.add(buildLayoutButtons(), 1, row++, 3, 1);
        grid.add(settingLabel(I18n.translate("print.border")), 0, row);
        grid.add(borderBox, 1, row);
        grid.add(settingLabel(I18n.translate("print.scaleMode")), 2, row);
        grid.add(scaleBox, 3, row++);
        grid.add(cycleFillCheckBox, 1, row++, 3, 1);
        grid.add(rotateFillCheckBox, 1, row++, 3, 1);

        // 细节数值：份数 + 范围
        copiesSpinner.setMaxWidth(90);
        GridPane.setHalignment(copiesSpinner, HPos.LEFT);
        GridPane.setValignment(copiesSpinner, VPos.CENTER);
        grid.add(settingLabel(I18n.translate("print.copies")), 0, row);
        grid.add(copiesSpinner, 1, row);
        grid.add(settingLabel(I18n.translate("print.range")), 2, row);
        grid.add(rangeBox, 3, row);

        // Grows to take the spare height, which pins the status and buttons to the bottom of the
        // panel.
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        VBox footer = new VBox(8);
        footer.setPadding(new Insets(0, 16, 16, 16));
        footer.getChildren().addAll(statusLabel, new Separator(), buttonRow);

        return new VBox(grid, spacer, footer);
    }

    private Label sectionHeader(java.lang.String text) {
        Label l = LabelFactory.label(text);
        l.getStyleClass().addAll("dlg-section-header", "t-sub");
        GridPane.setHalignment(l, HPos.LEFT);
        return l;
    }

    private Label settingLabel(java.lang.String text) {
        Label l = LabelFactory.label(text);
        l.getStyleClass().add("t-label");
        GridPane.setValignment(l, VPos.CENTER);
        return l;
    }

    /**
     * One toggle per PrintLayout, each carrying its layout as user data; the one equal to the
     * current layout starts selected.
     */
    private Node buildLayoutButtons() {
        HBox row = new HBox(8);
        for (PrintLayout candidate : PrintLayout.values()) {
            ToggleButton button = new ToggleButton();
            button.setGraphic(layoutIcon(candidate));
            button.setToggleGroup(layoutGroup);
            button.getStyleClass().add("print-layout-btn");
            button.setTooltip(new Tooltip(candidate.toString()));
            button.setFocusTraversable(false);
            button.setUserData(candidate);
            if (candidate == layout) {
                button.setSelected(true);
            }
            row.getChildren().add(button);
        }
        // Clicking the selected toggle would leave none selected, so the old toggle is reselected
        // and a layout is always active. Cycle fill is only offered for tiled layouts and is
        // cleared when returning to FULL_PAGE.
        layoutGroup.selectedToggleProperty().addListener((_, oldToggle, newToggle) -> {
            if (newToggle == null) {
                layoutGroup.selectToggle(oldToggle);
                return;
            }
            layout = (PrintLayout) newToggle.getUserData();
            boolean tiled = layout != PrintLayout.FULL_PAGE;
            cycleFillCheckBox.setDisable(!tiled);
            if (!tiled) cycleFillCheckBox.setSelected(false);
            refreshPreview();
        });
        return row;
    }

    /**
     * Draws a 30x40 page thumbnail with one grey cell per photo. One photo gives a 1x1 grid, two
     * give one column of two rows, and larger counts use ceil(sqrt(count)) columns. Example: 4
     * gives a 2x2 grid with cells (24-2)/2 = 11 wide and (34-2)/2 = 16 high; 3 also gives 2x2,
     * with one slot left empty.
     */
    private Node layoutIcon(PrintLayout candidate) {
        double width = 30, height = 40, margin = 3, gap = 2;
        Pane icon = new Pane();
        icon.setPrefSize(width, height);
        // Offsetting the page by half a pixel puts its 1px stroke on whole pixels.
        Rectangle page = new Rectangle(0.5, 0.5, width - 1, height - 1);
        page.setFill(Color.WHITE);
        page.setStroke(Color.GRAY);
        icon.getChildren().add(page);
        int count = candidate.getPhotosPerPage();
        int columns;
        int rows;
        if (count == 1) {
            columns = rows = 1;
        } else if (count == 2) {
            columns = 1;
            rows = 2;
        } else {
            columns = (int) Math.ceil(Math.sqrt(count));
            rows = (int) Math.ceil((double) count / columns);
        }
        double availableWidth = width - 2 * margin;
        double availableHeight = height - 2 * margin;
        double cellWidth = (availableWidth - gap * (columns - 1)) / columns;
        double cellHeight = (availableHeight - gap * (rows - 1)) / rows;
        for (int i = 0; i < count; i++) {
            int row = i / columns;
            int column = i % columns;
            Rectangle cell = new Rectangle(
                    margin + column * (cellWidth + gap),
                    margin + row * (cellHeight + gap),
                    cellWidth, cellHeight);
            cell.setFill(Color.web("#c9c9c9"));
            icon.getChildren().add(cell);
        }
        return icon;
    }

    /**
     * Refills paperBox from the printer's supported papers and selects the paper of the job's
     * current page layout, or the printer's default if there is no layout. The finally block
     * clears the flag even on the early return when there is no printer.
     */
    private void refreshPapers() {
        Printer printer = printerBox.getValue();
        updatingPapers = true;
        try {
            paperBox.getItems().clear();
            if (printer == null) return;
            Set<Paper> papers = printer.getPrinterAttributes().getSupportedPapers();
            paperBox.getItems().addAll(papers);
            PageLayout current = printerJob == null ? null : printerJob.getJobSettings().getPageLayout();
            Paper select = current == null ? printer.getPrinterAttributes().getDefaultPaper() : current.getPaper();
            Paper match = null;
            // Matches by name, so the job's paper is found within the supported set; if no name
            // matches, the printer's default paper is used.
            for (Paper paper : papers) {
                if (select != null && paper.getName().equals(select.getName())) {
                    match = paper;
                    break;
                }
            }
            paperBox.setValue(match != null ? match : printer.getPrinterAttributes().getDefaultPaper());
        } finally {
            updatingPapers = false;
        }
    }

    /**
     * Converts points to whole millimetres with 25.4/72 mm per point. Example: 595.28pt × 25.4 /
     * 72 ≈ 210mm.
     */
    private java.lang.String paperName(Paper paper) {
        int width = (int) Math.round(paper.getWidth() * 25.4 / 72);
        int height = (int) Math.round(paper.getHeight() * 25.4 / 72);
        return paper.getName() + " (" + width + "×" + height + "mm)";
    }

    private Paper selectedPaper() {
        return paperBox.getValue();
    }

    private VBox buildPreviewPanel() {
        VBox panel = new VBox(8);
        panel.setPadding(new Insets(16));
        panel.setMinHeight(520);
        HBox nav = new HBox(8, prevButton, pageLabel, nextButton);
        nav.setAlignment(Pos.CENTER);
        ScrollPane scroll = new ScrollPane();
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.getStyleClass().add("print-preview-surface");
        previewPane.getStyleClass().add("print-preview-surface");
        StackPane container = new StackPane(previewPane);
        container.getStyleClass().add("print-preview-surface");
        scroll.setContent(container);
        previewScroll = scroll;
        // The container is made at least as large as the viewport so the StackPane centres the
        // preview. Each viewport size change redraws the preview, because the scale depends on
        // that size.
        scroll.viewportBoundsProperty().addListener((_, _, bounds) -> {
            container.setMinSize(bounds.getWidth(), bounds.getHeight());
            refreshPreview();
        });
        VBox.setVgrow(scroll, Priority.ALWAYS);
        panel.getChildren().addAll(nav, scroll);
        return panel;
    }

    /**
     * Redraws everything from scratch. pageCount is a ceiling division: 7 photos at 4 per page
     * gives (7+3)/4 = 2 pages, and page 2 covers indices 4 to 7, that is three photos. The clamp
     * keeps pageIndex valid after a layout change lowers the page count.
     */
    private void refreshPreview() {
        previewPane.getChildren().clear();
        PrintLayout p = layout;
        int perPage = p.getPhotosPerPage();
        pageCount = Math.max(1, (photos.size() + perPage - 1) / perPage);
        pageIndex = Math.min(pageIndex, pageCount - 1);
        pageLabel.setText((pageIndex + 1) + " / " + pageCount);
        prevButton.setDisable(pageIndex == 0);
        nextButton.setDisable(pageIndex >= pageCount - 1);
        int from = pageIndex * perPage;
        int to = Math.min(from + perPage, photos.size());
        List<PhotoItem> pageItems = photos.subList(from, to);
        if (printerJob != null) {
            statusLabel.setText(I18n.formatMessage("print.statusSummary",
                    String.valueOf(photos.size()), String.valueOf(pageCount)));
        }
        BorderStyle border = borderBox.getValue();
        boolean fill = scaleBox.getValue() == PageFit.FILL;
        PrintOrientation orientation = orientationBox.getValue();
        // Options are built from the same controls startPrint reads, so the preview slots match
        // what is printed.
        PrintService.PrintOptions options = new PrintService.PrintOptions(p, border, fill,
                cycleFillCheckBox.isSelected(), orientation,
                selectedPaper(), rotateFillCheckBox.isSelected());
        // Orientation for the page is decided by PrintService from the chosen mode and the photos
        // on this page, and that result picks the page layout or the A4 size below.
        boolean landscape = PrintService.isLandscape(orientation, pageItems, perPage);
        double pad = 12;
        double pw, ph, printableWidth, printableHeight, left, top;
        if (printerJob != null && printerJob.getPrinter() != null) {
            PageLayout layout = PrintService.createPageLayout(printerJob, selectedPaper(), landscape);
            printableWidth = layout.getPrintableWidth();
            printableHeight = layout.getPrintableHeight();
            left = layout.getLeftMargin();
            top = layout.getTopMargin();
            // Full sheet size is the printable area plus all four margins, so the outer rectangle
            // shows the paper and the inner one shows the printable area.
            pw = printableWidth + left + layout.getRightMargin();
            ph = printableHeight + top + layout.getBottomMargin();
        } else {
            // 无打印机时按 A4（pt）预览，页边距 10mm
            pw = landscape ? 841.8897637795276 : 595.2755905511812;
            ph = landscape ? 595.2755905511812 : 841.8897637795276;
            top = 28.34645669291339;
            left = 28.34645669291339;
            printableWidth = pw - 2 * left;
            printableHeight = ph - 2 * top;
        }
        // Scale is computed for the sheet plus a 12pt padding on each side, and that padding,
        // scaled, is used for both the x and y offsets.
        double scale = computeScale(pw + 2 * pad, ph + 2 * pad);
        double displayWidth = pw * scale;
        double displayHeight = ph * scale;
        double paddingX = pad * scale;
        previewPane.setPrefSize(displayWidth + 2 * paddingX, displayHeight + 2 * paddingX);
        Rectangle paper = new Rectangle(paddingX, paddingX, displayWidth, displayHeight);
        paper.setFill(Color.WHITE);
        paper.setStroke(Color.LIGHTGRAY);
        previewPane.getChildren().add(paper);
        Rectangle printable = new Rectangle(paddingX + left * scale, paddingX + top * scale,
                printableWidth * scale, printableHeight * scale);
        printable.setFill(null);
        printable.setStroke(Color.GRAY);
        previewPane.getChildren().add(printable);
        for (PrintService.PhotoSlot slot : printService.layoutSlots(printableWidth, printableHeight, pageItems.size(), options)) {
            // Slots whose index falls outside this page's photo list are skipped.
            if (slot.index() < 0 || slot.index() >= pageItems.size()) continue;
            PhotoItem item = pageItems.get(slot.index());
            double x = paddingX + (left + slot.x()) * scale;
            double y = paddingX + (top + slot.y()) * scale;
            double w = slot.width() * scale;
            double h = slot.height() * scale;
            // Inset between the frame and the photo, in preview pixels. Example: THICK_WHITE at
            // scale 0.5 gives 4px on each side, so a 100px slot holds a 92px photo area.
            double b = switch (border) {
                case THIN_WHITE -> 1.5 * scale;
                case THICK_WHITE -> 8 * scale;
                case DROP_SHADOW -> 4 * scale;
                default -> 0;
            };
            if (border != BorderStyle.NONE) {
                Rectangle framed = new Rectangle(x, y, w, h);
                framed.setFill(Color.WHITE);
                framed.setStroke(Color.LIGHTGRAY);
                previewPane.getChildren().add(framed);
                if (border == BorderStyle.DROP_SHADOW) {
                    framed.setEffect(new DropShadow(4, 2, 2, Color.GRAY));
                }
            }
            // Photo area is at least 1x1. The cell is clipped to that area, so fill-mode images
            // that overflow are cut, and its grey background shows until the thumbnail arrives.
            double cx = x + b, cy = y + b;
            double targetWidth = Math.max(1, w - 2 * b);
            double targetHeight = Math.max(1, h - 2 * b);
            Pane cell = new Pane();
            cell.setLayoutX(cx);
            cell.setLayoutY(cy);
            cell.setMinSize(targetWidth, targetHeight);
            cell.setPrefSize(targetWidth, targetHeight);
            cell.setMaxSize(targetWidth, targetHeight);
            cell.setClip(new Rectangle(0, 0, targetWidth, targetHeight));
            Rectangle fillBg = new Rectangle(0, 0, targetWidth, targetHeight);
            fillBg.setFill(Color.web("#ededed"));
            cell.getChildren().add(fillBg);
            previewPane.getChildren().add(cell);
            // Rotation and the rotate-fill setting are read now, so the asynchronous callback uses
            // the values in force when this preview was drawn.
            double rot = item.totalDisplayRotation();
            boolean rotateFillAllowed = rotateFillCheckBox.isSelected();
            thumbnails.requestThumbnail(item, 256, img -> {
                if (img == null) return;
                double imgW = img.getWidth(), imgH = img.getHeight();
                if (imgW <= 0 || imgH <= 0) return;
                // At 90 or 270 degrees the image's width and height swap for fitting purposes;
                // rotate-fill may add another quarter turn when PrintService judges that fits the
                // cell better.
                boolean sw = rot == 90 || rot == 270;
                double effW = sw ? imgH : imgW;
                double effH = sw ? imgW : imgH;
                boolean swapped = rotateFillAllowed
                        && PrintService.shouldRotate(effW, effH, targetWidth, targetHeight);
                double rotW = swapped ? effH : effW;
                double rotH = swapped ? effW : effH;
                // Fill scales to cover the cell and fit scales to fit inside it. Example: a
                // 256x192 image in a 100x150 cell gives fit zoom 100/256 ≈ 0.39, drawn 100x75 at y
                // 37.5. Fill zoom is 150/192 ≈ 0.78, drawn 200x150 at x -50, with the sides
                // clipped.
                double zoom = fill ? Math.max(targetWidth / rotW, targetHeight / rotH)
                        : Math.min(targetWidth / rotW, targetHeight / rotH);
                // Draw size uses the unrotated image size and is centred in the cell; setRotate
                // turns the view about its own centre, so the rotated picture stays centred.
                double drawWidth = imgW * zoom;
                double drawHeight = imgH * zoom;
                ImageView imageView = new ImageView(img);
                imageView.setPreserveRatio(false);
                imageView.setFitWidth(drawWidth);
                imageView.setFitHeight(drawHeight);
                imageView.setLayoutX((targetWidth - drawWidth) / 2);
                imageView.setLayoutY((targetHeight - drawHeight) / 2);
                double totalRot = rot + (swapped ? 90 : 0);
                if (totalRot != 0) imageView.setRotate(totalRot);
                cell.getChildren().add(imageView);
            });
        }
    }

    /**
     * Fits the padded sheet into the viewport less 16px, clamped to 0.15 to 1.0. Example: a
     * viewport of 500x600 and a sheet of 619.3x866 give min(484/619.3, 584/866) ≈ 0.674.
     */
    private double computeScale(double pw, double ph) {
        double vw = previewScroll == null ? 0 : previewScroll.getViewportBounds().getWidth();
        double vh = previewScroll == null ? 0 : previewScroll.getViewportBounds().getHeight();
        if (vw <= 0 || vh <= 0) return MIN_SCALE;
        double padding = 16;
        double fw = (vw - padding) / pw;
        double fh = (vh - padding) / ph;
        return Math.max(0.15, Math.min(1.0, Math.min(fw, fh)));
    }

    private void startPrint() {
        int copies = copiesSpinner.getValue();
        PrintService.PrintOptions options = new PrintService.PrintOptions(layout, borderBox.getValue(),
                scaleBox.getValue() == PageFit.FILL,
                cycleFillCheckBox.isSelected(), orientationBox.getValue(),
                selectedPaper(), rotateFillCheckBox.isSelected());
        if (printerJob == null) {
            statusLabel.setText(I18n.translate("print.printFailed"));
            return;
        }
        // 范围：全部照片 / 仅当前页
        List<PhotoItem> toPrint = photos;
        // CURRENT prints only the photos of the previewed page; the indices are clamped to the
        // list size, and the slice is copied into a new list.
        if (rangeBox.getValue() == PrintRange.CURRENT) {
            int perPage = layout.getPhotosPerPage();
            int from = Math.min(pageIndex * perPage, photos.size());
            int to = Math.min(from + perPage, photos.size());
            toPrint = new ArrayList<>(photos.subList(from, to));
        }
        List<PhotoItem> pages = toPrint;
        // The button stays disabled until the callback reports a result. On success the dialog
        // closes; on failure or cancel a fresh job is created for the next attempt and the button
        // is enabled again.
        printButton.setDisable(true);
        statusLabel.setText(I18n.translate("print.printing"));
        printService.print(printerJob, pages, options, copies, success -> {
            if (success) {
                close();
            } else {
                Log.warn(() -> "[PV-PRINT] 打印失败或用户取消");
                createPrinterJob();
                refreshPreview();
                printButton.setDisable(false);
                statusLabel.setText(I18n.translate("print.printFailed"));
            }
        });
    }

}

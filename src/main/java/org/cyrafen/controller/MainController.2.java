package org.cyrafen.controller;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import org.cyrafen.I18n;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.controller.cell.ViewModeCell;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.MemoryMonitor;
import org.cyrafen.runtime.WarmupScheduler;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.ui.LanguageMenu;
import org.cyrafen.util.BrandImages;
import org.cyrafen.util.FontIcons;
import org.cyrafen.util.Log;

/**
 * Main UI controller — wires the FXML widgets to the photo database, the caches
 * and the tray, duplicate and rename flows.
 */
public class MainController {

    // --- FXML fields ---
    @FXML
    private TextField searchField;
    @FXML
    private MenuButton languageBtn;

    @FXML
    private ToggleButton folderModeBtn;
    @FXML
    private ToggleButton eraModeBtn;
    @FXML
    private ComboBox<String> viewModeCombo;
    @FXML
    private TreeView<String> eraTree;
    @FXML
    private ComboBox<String> sortCombo;
    @FXML
    private Slider zoomSlider;
    @FXML
    private ListView<GroupRow> galleryList;
    @FXML
    private TableView<PhotoItem> detailTable;
    @FXML
    private VBox welcomePane;           // injected from FXML
    @FXML
    private ImageView titleIcon;
    private ImageView welcomeLogo;          // logo shown on the welcome pane
    private Label rebuildResultLabel; // dynamically created — hidden until used
    private VBox scanStatusBox; // dynamically created — hidden until used
    private Label scanStatusLabel; // dynamically created
    private Label scanStatusDetail; // dynamically created
    private Label scanStatusHint;  // dynamically created, same style as welcomeHintLabel
    private HBox homeUpgradeBox; // 首页升级提示：文案 + 升级按钮
    private Label homeUpgradeHint;
    private Button homeUpgradeBtn;
    @FXML
    private HBox trayTiles;
    @FXML
    private HBox trayBar;
    @FXML
    private HBox trayBadgeBox;
    @FXML
    private Button trayLeftBtn;
    @FXML
    private Button trayRightBtn;
    @FXML
    private ScrollPane trayScroll;
    private TrayManager trayManager;               // manages the tray tiles
    @FXML
    private Label trayHint;
    @FXML
    private Label trayBadgeLabel;
    @FXML
    private Button clearTrayBtn;
    @FXML
    private Button exportTrayBtn;
    @FXML
    private javafx.scene.control.MenuButton trayMoreBtn;
    @FXML
    private RadioMenuItem menuViewLarge;
    @FXML
    private RadioMenuItem menuViewDetail;
    @FXML
    private RadioMenuItem menuViewTimeline;
    @FXML
    private RadioMenuItem menuSidebarFolder;
    @FXML
    private RadioMenuItem menuSidebarTimeline;
    @FXML
    private CheckMenuItem menuDarkMode;
    @FXML
    private RadioMenuItem menuSimilarStrict;
    @FXML
    private RadioMenuItem menuSimilarNormal;
    @FXML
    private RadioMenuItem menuSimilarLoose;
    @FXML
    private Button favTrayBtn;
    @FXML
    private Label statusLabel;
    @FXML
    private Label licenseBannerText;
    /** Close label on the license banner. */
    @FXML
    private Label licenseBannerClose;
    /**
     * Reset to false by the tier listener on every tier change.
     */
    private boolean licenseBannerDismissed;  // dismiss flag — cleared on each tier change
    @FXML
    private StackPane galleryStack;          // gallery stacked pane — hosts rubber-band selection rect
    /**
     * The overlay is built in initialize() rather than injected from FXML.
     */
    private Pane rbOverlayPane;              // mouse-transparent Pane above galleryList for the RB rect

    private final DoubleProperty tileSize = new SimpleDoubleProperty(160.0);
    /**
     * Copy of {@link #tileSize} for readers that must not touch the JavaFX property,
     * kept current by the {@code tileSize} listener wired in {@code initialize()}.
     */
    private volatile double tileSizeSnapshot = 160.0;

    /** Tracks the current theme. */
    private boolean darkMode = false;

    /**
     * Keeps the order in which items were selected and ignores a second add of the same item.
     */
    private final Set<PhotoItem> selection = new LinkedHashSet<>();

    // --- Services ---
    private final AppSettings config = AppSettings.getInstance();
    /**
     * Field initializers run in declaration order, so db must stay above diskCache, and diskCache
     * above thumbnails. Each of them takes the one before it.
     */
    private PhotoDatabase db = new PhotoDatabase(AppInfo.databasePath(), backupService);
    private final DiskCache diskCache = new DiskCache(AppInfo.cacheDir(), db);
    private final ThumbnailCache thumbnails = new ThumbnailCache(heicDecoder, diskCache);

    /** Active instance. Set in initialize(). */
    private static MainController instance;

    /**
     * One daemon thread, so scans run one at a time and never keep the JVM alive at exit. The
     * thread is named "scan0".
     */
    private final java.util.concurrent.ExecutorService scanExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r ->
                    Thread.ofPlatform().daemon(true).name("scan", 0).unstarted(r));

    // Separate daemon executor for duplicate detection, apart from scanExecutor.
    private final java.util.concurrent.ExecutorService dupExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r ->
                    Thread.ofPlatform().daemon(true).name("dup-detect", 0).unstarted(r));

    private DupDetectFlow dupFlow;
    private RenameFlow renameFlow;

    /**
     * Shared with the rename flow so it can tell when the application is exiting.
     */
    private final AtomicBoolean appExiting = new AtomicBoolean();

    /**
     * Set when a tier rise asked for a rescan but startScan() did not start one.
     */
    private volatile boolean pendingRescanAfterActivation;
    /** Set when a scan ran into the licence limit; a tier rise then triggers a rescan. */
    private volatile boolean scanHitLicenseWall;

    /** Set when the startup load was cut short; a tier rise then triggers a rescan. */
    private volatile boolean startupLoadTruncated;

    /** Set when photos were dropped at the licence cap; a tier rise then triggers a rescan. */
    private volatile boolean droppedAtCap;

    /** Every {@link PhotoItem} currently loaded. */
    private final List<PhotoItem> master = new ArrayList<>();
    /** Fast {@code Path → PhotoItem} lookup. */
    private final Map<Path, PhotoItem> byPath = new HashMap<>();

    private DetailTableController detailTableCtrl;
    private PauseTransition zoomDebounce;
    /**
     * It lives inside welcomeHintRow, so remove or replace it through that row.
     */
    private Label welcomeHintLabel; // not a direct welcomePane child
    private HBox welcomeHintRow;
    @FXML
    private HBox emptyUpgradeBox;
    @FXML
    private ImageView emptyLogo;
    private Label emptyUpgradeHint;
    private Button emptyUpgradeBtn;

    // ------------------------------------------------------------------ init

    @FXML
    private void initialize() {
        // 启动计时起点
        long t0 = System.currentTimeMillis();
        Log.info(() -> "[PV-MAIN] 初始化开始");
        Log.setEnabled(config.isLogEnabled());
        // Set early so static access to the controller works during the rest of initialize().
        instance = this;
        LoadBudget.update(100);

        sortCombo.getItems().addAll("name", "date_desc", "size", "favorite");
        sortCombo.setButtonCell(new ListCell<>() {
            {
                setContentDisplay(ContentDisplay.LEFT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(sortLabel(item));
                    setGraphic(sortIcon(item));
                }
            }
        });
        sortCombo.setCellFactory(view -> createSortCell(view));
        sortCombo.getSelectionModel().selectFirst();
        // selectFirst() runs before the listener is attached, so the initial selection does not
        // trigger onSortChanged.
        sortCombo.valueProperty().addListener((obs, old, v) -> onSortChanged(obs, old, v));

        searchField.textProperty().addListener((obs, old, v) -> onSearchTextChanged(obs, old, v));
        PseudoClass focusedPC = PseudoClass.getPseudoClass("focused");
        searchField.focusedProperty().addListener((obs, was, focused) ->
                onSearchFocusChanged(focusedPC, obs, was, focused));

        initSearchClearButton();
        fitSearchFieldToPrompt();
        initCtrlScrollZoom();
        initTitleBar();

        // Zoom: slider drives tileSize; heavier work waits for a 200 ms pause.
        zoomSlider.setValue(config.getZoomLevel());
        // The binding makes tileSize follow the slider. Change the zoom through the slider,
        // because a bound property cannot be set directly.
        tileSize.bind(zoomSlider.valueProperty());
        zoomDebounce = new PauseTransition(Duration.millis(200.0));
        // Work that is too heavy for every slider tick runs here, once the slider has been still
        // for 200 ms.
        zoomDebounce.setOnFinished(e -> onZoomDebounceFinished(e));
        // The saved zoom level is applied before this listener is attached, so restoring it does
        // not start the debounce.
        zoomSlider.valueProperty().addListener((obs, old, v) -> onZoomSliderChanged(obs, old, v));

        folderModeBtn.selectedProperty().addListener((obs, was, selected) -> onFolderModeToggled(obs, was, selected));
        eraModeBtn.selectedProperty().addListener((obs, was, selected) -> onEraModeToggled(obs, was, selected));
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the buttons never shrink below the width
        // their text needs.
        folderModeBtn.setMinWidth(Double.NEGATIVE_INFINITY);
        eraModeBtn.setMinWidth(Double.NEGATIVE_INFINITY);
        for (ToggleButton button : new ToggleButton[]{folderModeBtn, eraModeBtn}) {
            button.setWrapText(false);
            button.setMinHeight(32.0);
            button.setPrefHeight(32.0);
            button.setMaxHeight(32.0);
        }
        // With fillHeight off, the HBox leaves the buttons at their fixed 32 px height.
        if (folderModeBtn.getParent() instanceof HBox box) {
            box.setFillHeight(false);
        }

        viewModeCombo.getItems().addAll("large_icons", "detail_list", "timeline");
        viewModeCombo.setButtonCell(new ViewModeCell());
        viewModeCombo.setCellFactory(view -> createViewModeCell(view));
        viewModeCombo.getSelectionModel().selectFirst();
        viewModeCombo.setMinWidth(Double.NEGATIVE_INFINITY);
        sortCombo.setMinWidth(Double.NEGATIVE_INFINITY);
        // As with the sort combo, the first item is selected before the listener exists, so
        // startup does not trigger a view-mode change.
        viewModeCombo.valueProperty().addListener((obs, old, v) -> onViewModeChanged(obs, old, v));

        // The groups are not kept in fields. Each item still refers to its group, and that is
        // enough to keep the items in a group mutually exclusive.
        new ToggleGroup().getToggles().addAll(menuViewLarge, menuViewDetail, menuViewTimeline);
        new ToggleGroup().getToggles().addAll(menuSidebarFolder, menuSidebarTimeline);
        new ToggleGroup().getToggles().addAll(menuSimilarStrict, menuSimilarNormal, menuSimilarLoose);
        menuViewLarge.setGraphic(FontIcons.icon("fltral-grid-24", 14));
        menuViewDetail.setGraphic(FontIcons.icon("fltral-list-24", 14));
        menuViewTimeline.setGraphic(FontIcons.icon("fltrmz-timeline-24", 14));
        menuSidebarFolder.setGraphic(FontIcons.icon("fltral-folder-24", 14));
        menuSidebarTimeline.setGraphic(FontIcons.icon("fltral-history-24", 14));
        menuDarkMode.setGraphic(FontIcons.icon("fltrmz-weather-moon-24", 14));
        syncViewMenu();
        syncSidebarMenu();
        setupFolderTreeContextMenu();

        eraTree.setCellFactory(view -> createEraTreeCell(view));
        EventHandler<MouseEvent> eraPressFilter = e -> onEraTreeMousePressed(e);
        eraTree.addEventFilter(MouseEvent.MOUSE_PRESSED, eraPressFilter);
        eraTree.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, item) -> onEraTreeSelectionChanged(obs, old, item));

        galleryList.setItems(FXCollections.observableArrayList());
        galleryList.setCellFactory(view -> createGalleryCell(view));
        // A value of zero or less turns off fixed cell sizing, so gallery rows can take different
        // heights.
        galleryList.setFixedCellSize(-1.0);
        galleryList.widthProperty().addListener((obs, old, w) -> onGalleryWidthChanged(obs, old, w));
        detailTableCtrl = new DetailTableController(this, detailTable);
        detailTable.setItems(FXCollections.observableArrayList());
        galleryList.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> onGalleryMousePressed(e));
        galleryList.addEventFilter(KeyEvent.KEY_PRESSED, e -> onGalleryKeyPressed(e));
        galleryList.sceneProperty().addListener((obs, old, scene) -> onGallerySceneChanged(obs, old, scene));

        // Rubber-band selection overlay above the gallery.
        rbOverlayPane = new Pane();
        // The overlay must not take mouse events. Presses, drags and releases have to reach
        // galleryList, where the rubber-band filters are registered.
        rbOverlayPane.setMouseTransparent(true);
        rbOverlayPane.setPickOnBounds(false);
        // Unmanaged, so the StackPane leaves it out of its layout. Its preferred size follows
        // galleryStack through the bindings below.
        rbOverlayPane.setManaged(false);
        rbOverlayPane.prefWidthProperty().bind(galleryStack.widthProperty());
        rbOverlayPane.prefHeightProperty().bind(galleryStack.heightProperty());
        StackPane.setAlignment(rbOverlayPane, Pos.TOP_LEFT);
        // Added last so it is drawn above galleryList.
        galleryStack.getChildren().add(rbOverlayPane);
        galleryList.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> onRubberBandPressed(e));
        galleryList.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> onRubberBandDragged(e));
        galleryList.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> onRubberBandReleased(e));

        // Tray, duplicate-detection and rename flows are built on a later pulse.
        Platform.runLater(() -> {
            trayScroll.setOnScroll(e -> onTrayScroll(e));
            trayManager = new TrayManager(trayScroll, trayBar, trayBadgeBox, trayLeftBtn, trayRightBtn, trayTiles,
                    trayHint, trayBadgeLabel, favTrayBtn, exportTrayBtn, trayMoreBtn, clearTrayBtn, statusLabel, byPath,
                    selection, thumbnails, this::showInfoDialog, this::syncTileSelectionStyles, this::updateSelectLabel);
            trayManager.init();
            buildTrayMoreMenu();
            dupFlow = new DupDetectFlow(master, dupExecutor, db, diskCache, thumbnails, this::stageOf, statusLabel,
                    () -> darkMode, this::deletePhotos, () -> tileSizeSnapshot);
            // The rename flow shares scanExecutor with scans. That executor has a single thread,
            // so rename work and scans never run at the same time; each waits for the other.
            renameFlow = new RenameFlow(selection, scanExecutor, db, this::stageOf, statusLabel, appExiting,
                    this::stopWatcher, this::startWatcher, this::showInfoDialog, this::migrateRenameData);
        });

        restoreTheme();
        LanguageMenu.install(languageBtn, config, this::restartForLanguageChange);
        restoreSimilarLevel();
        restoreWindowState();
        // Take the snapshot before adding the listener. tileSize is already bound to the restored
        // slider value, and from here on the listener keeps the copy current.
        tileSizeSnapshot = tileSize.get();
        tileSize.addListener((obs, old, v) -> onTileSizeChanged(obs, old, v));

        WarmupScheduler.getInstance().init(this::warmupItems, this::warmupFullLibrary, LoadBudget::update,
                this::warmOneHash);
        WarmupScheduler.getInstance().addIdleTask(thumbnails::flushPendingWrites);
        WarmupScheduler.getInstance().addIdleTask(this::flushWarmPendingHashes);
        SettingsSync.getInstance().attach(config);
        MemoryMonitor.getInstance().addListener(ImageMemory.pressureListener);
        MemoryMonitor.getInstance().addListener(thumbnails.pressureListener);

        // Welcome pane: logo, hint row, upgrade box, rebuild result and scan status.
        if (welcomePane != null) {
            Image logo = BrandImages.logo(darkMode);
            Log.info(() -> "[WELCOME.info] logo loaded=" + (logo != null));
            if (logo != null) {
                welcomeLogo = new ImageView(logo);
                welcomeLogo.setFitWidth(320.0);
                welcomeLogo.setFitHeight(320.0);
                welcomeLogo.setPreserveRatio(true);
                welcomeLogo.setSmooth(true);
                welcomeHintLabel = LabelFactory.withText(I18n.t("fxml.main.welcome.hint"));
                welcomeHintLabel.getStyleClass().addAll("welcome-hint", "t-aux");
                homeUpgradeHint = LabelFactory.blank();
                homeUpgradeHint.getStyleClass().addAll("welcome-hint", "t-aux");
                homeUpgradeBtn = new Button(I18n.t("license.home.upgradeBtn"));
                homeUpgradeBtn.getStyleClass().addAll("btn", "home-upgrade-btn");
                homeUpgradeBtn.setGraphic(FontIcons.icon("fltral-arrow-up-24", 15));
                homeUpgradeBtn.setGraphicTextGap(6.0);
                homeUpgradeBtn.setOnAction(e -> onHomeUpgradeClicked(e));
                homeUpgradeBox = new HBox(10.0, homeUpgradeHint, homeUpgradeBtn);
                homeUpgradeBox.setAlignment(Pos.CENTER);
                welcomeHintRow = new HBox(12.0);
                welcomeHintRow.setAlignment(Pos.CENTER);
                // This fills welcomeHintRow before the row is attached. welcomeHintLabel goes
                // inside that row, not directly into welcomePane.
                refreshWelcomeHints();
                welcomePane.getChildren().addAll(welcomeLogo, welcomeHintRow, homeUpgradeBox);
                rebuildResultLabel = LabelFactory.blank();
                rebuildResultLabel.getStyleClass().addAll("welcome-hint", "t-aux");
                // Hidden and unmanaged, so the label takes no layout space until it is shown.
                rebuildResultLabel.setVisible(false);
                rebuildResultLabel.setManaged(false);
                welcomePane.getChildren().add(rebuildResultLabel);
                scanStatusLabel = LabelFactory.blank();
                scanStatusLabel.getStyleClass().addAll("welcome-hint", "t-aux");
                scanStatusDetail = LabelFactory.blank();
                scanStatusDetail.getStyleClass().addAll("welcome-hint", "t-aux");
                scanStatusHint = LabelFactory.blank();
                scanStatusHint.getStyleClass().addAll("welcome-hint", "t-aux");
                scanStatusBox = new VBox(8.0, scanStatusLabel, scanStatusDetail, scanStatusHint);
                scanStatusBox.setAlignment(Pos.CENTER);
                // Like the rebuild label, the scan status box takes no space until made visible
                // and managed.
                scanStatusBox.setVisible(false);
                scanStatusBox.setManaged(false);
                welcomePane.getChildren().add(scanStatusBox);
                Log.info(() -> "[WELCOME.info] children added: count=" + welcomePane.getChildren().size()
                        + " logoImg=" + (welcomeLogo.getImage() != null ? "loaded" : "NULL")
                        + " hint='" + welcomeHintLabel.getText() + "'");
            } else {
                Log.warn(() -> "[WELCOME.info] icon resource NOT FOUND \u2014 logo skipped");
            }
        } else {
            Log.warn(() -> "[WELCOME.info] welcomePane is NULL \u2014 FXML injection failed");
        }

        // These images read darkMode after restoreTheme(), so they match the restored theme.
        Image titleImage = BrandImages.titleIcon(darkMode);
        Image emptyImage = BrandImages.logo(darkMode);
        if (titleIcon != null && titleImage != null) {
            titleIcon.setImage(titleImage);
        }
        if (emptyLogo != null && emptyImage != null) {
            emptyLogo.setImage(emptyImage);
        }
        // emptyUpgradeHint and emptyUpgradeBtn exist only when emptyUpgradeBox was injected.
        if (emptyUpgradeBox != null) {
            emptyUpgradeHint = LabelFactory.blank();
            emptyUpgradeHint.getStyleClass().addAll("welcome-hint", "t-aux");
            emptyUpgradeBtn = new Button(I18n.t("license.home.upgradeBtn"));
            emptyUpgradeBtn.getStyleClass().addAll("btn", "home-upgrade-btn");
            emptyUpgradeBtn.setGraphic(FontIcons.icon("fltral-arrow-up-24", 15));
            emptyUpgradeBtn.setGraphicTextGap(6.0);
            emptyUpgradeBtn.setOnAction(e -> onEmptyUpgradeClicked(e));
            emptyUpgradeBox.getChildren().addAll(emptyUpgradeHint, emptyUpgradeBtn);
        }

        // On a tier change: show the banner again, refresh the upgrade hints, and rescan
        // when a non-FREE tier lifts a limit the last load ran into.
        LicenseTier.addTierListener(tier -> Platform.runLater(() -> {
            licenseBannerDismissed = false;
            refreshHomeUpgrade();
            refreshLicenseBanner();
            if (tier != LicenseTier.Tier.FREE &&
                    (scanHitLicenseWall || startupLoadTruncated || droppedAtCap)) {
                // startScan() may refuse to start, for example while a scan is already running. In
                // that case the rescan is remembered in pendingRescanAfterActivation instead of
                // being lost.
                boolean started = startScan();
                if (!started)
                    pendingRescanAfterActivation = true;
            }
        }));
        // The reset hook may fire off the FX thread, so the expiry notice is posted to it.
        LicenseTier.addResetHook(() -> Platform.runLater(this::onExpiryNotice));

        Platform.runLater(() -> maybeShowFreeQuotaNotice(0));

        showWelcomePane(true);

        if (licenseBannerClose != null) {
            licenseBannerClose.setOnMouseClicked(e -> onLicenseBannerCloseClicked(e));
        }
        if (licenseBannerText != null) {
            licenseBannerText.setOnMouseClicked(e -> onLicenseBannerTextClicked(e));
        }

        // The galleryList null checks here only guard this log message.
        Log.info(() -> "[WELCOME.info] after showWelcomePane(true): galleryList.visible="
                + (galleryList != null ? galleryList.isVisible() : "null")
                + " galleryList.managed=" + (galleryList != null ? galleryList.isManaged() : "null"));
        if (welcomePane != null) {
            // Attached after showWelcomePane(true), so the initial show does not reach
            // onWelcomeVisibleChanged.
            welcomePane.visibleProperty().addListener((obs, was, now) -> onWelcomeVisibleChanged(obs, was, now));
        }

        updateSelectLabel();

        // The startup load begins after every listener above is attached, so its changes reach
        // them.
        startupFlow();

        // Startup choice is shown two pulses later.
        Platform.runLater(() -> Platform.runLater(this::maybeShowStartupChoice));

        initUpdateCheck();
        initNotice();

        // 启动总耗时（initialize() 起点→本行）
        Log.info(() -> "[STARTUP] initialize 总耗时=" + (System.currentTimeMillis() - t0) + "ms");
    }

}

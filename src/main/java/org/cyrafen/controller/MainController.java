package org.cyrafen.controller;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.I18n;
import org.cyrafen.controller.PhotoDatabase;
import org.cyrafen.backup.BackupManager;
import org.cyrafen.ThumbnailCache;
import org.cyrafen.duplicate.PhotoDuplicateFinder;
import org.cyrafen.library.DirectoryWatcher;
import org.cyrafen.backup.MediaBackupService;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.controller.DiskCache;
import org.cyrafen.app.FileScanner;
import org.cyrafen.core.Updater;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;
import org.cyrafen.controller.cell.ViewModeCell;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.runtime.MemoryMonitor;
import org.cyrafen.runtime.WarmupScheduler;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.ui.LanguageMenu;
import org.cyrafen.util.BrandImages;
import org.cyrafen.util.FontIcons;
import org.cyrafen.util.Log;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.FadeTransition;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import org.cyrafen.Object.StartupChoice;
import org.cyrafen.notice.NoticeDialog;
import org.cyrafen.notice.NoticeManager;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.MigrationDialog;
import org.cyrafen.ui.MessageSeverity;
import org.cyrafen.ui.FolderManagerDialog;
import org.cyrafen.ui.SettingsCards;

import org.cyrafen.util.CrashHandler;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import org.cyrafen.runtime.FxBatcher;

import org.cyrafen.model.MediaKind;
import org.cyrafen.util.ScreenshotDetector;
import java.util.LinkedHashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import java.time.Instant;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import org.cyrafen.util.NaturalStringComparator;
import java.util.Locale;
import org.cyrafen.controller.cell.ViewMode;
import java.nio.file.FileVisitResult;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import org.cyrafen.license.LicenseManager;
import java.io.File;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Separator;
import javafx.stage.DirectoryChooser;
import org.cyrafen.CyrafenApp;
import org.cyrafen.shutdown.ExitTimeoutHook;
import org.cyrafen.ui.TakeoutDialog;
import org.cyrafen.ui.TransferDialog;
import org.cyrafen.util.AppRestarter;
import org.cyrafen.util.SingleInstance;
import java.awt.Desktop;
import javafx.scene.layout.FlowPane;
import java.time.LocalDate;
import org.cyrafen.ui.AboutDialog;
import org.cyrafen.ui.ActivationDialog;
import org.cyrafen.ui.FeedbackDialog;
import org.cyrafen.ui.ItemInfoDialog;
import org.cyrafen.ui.LogSettingsDialog;
import java.util.function.Consumer;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import org.cyrafen.ui.ThemeApplier;
import java.time.ZoneId;
import java.util.Objects;
import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import org.cyrafen.util.FileRevealer;
import java.util.Collections;
import javafx.scene.control.DatePicker;
import java.util.Iterator;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.KeyCode;
import org.cyrafen.controller.cell.GridNav;
import javafx.collections.ObservableList;
import org.cyrafen.ui.SlideshowWindow;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.TreeCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.stage.WindowEvent;
import org.cyrafen.controller.cell.EraTreeCell;
import org.cyrafen.controller.cell.GroupCell;


/**
 * Controller for the main window.
 */
public class MainController {

    /**
     * One value per folder in folderMetas. As a record, equality compares all four fields, and
     * changing any of them means building a new instance.
     */
    private record FolderMeta(Path path, String displayName, long sortDate, String color) {}

    // ====================== Folder color palette ======================
    // Key identifies a palette color; user-facing names are localized through
    // the main.folderColor.* bundle keys (see the name() accessor below).
    private record FolderColor(String key, String hex) {
        /**
         * Translated on every call rather than stored in the record. For example, key "red" reads
         * the bundle key "main.folderColor.red".
         */
        String name() { return I18n.translate("main.folderColor." + key); }
    }
    /**
     * List.of gives an unmodifiable list of seven entries in the order written here, and it
     * rejects null entries when the class loads.
     */
    private static final List<FolderColor> FOLDER_PALETTE = List.of(
            new FolderColor("red",    "#D13438"),
            new FolderColor("orange", "#F7630C"),
            new FolderColor("yellow", "#FDE300"),
            new FolderColor("green",  "#107C10"),
            new FolderColor("blue",   "#0078D4"),
            new FolderColor("purple", "#5C2D91"),
            new FolderColor("gray",   "#8A8886"));

    @FXML private TextField searchField;
    @FXML private HBox searchPill;
    @FXML private Label searchClearBtn;

    @FXML private HBox titleBar;
    @FXML private Tooltip maxTip;
    @FXML private FontIcon maxIcon;

    @FXML private ToggleButton themeBtn;
    @FXML private MenuButton languageBtn;
    @FXML private ToggleButton folderModeBtn;
    @FXML private ToggleButton eraModeBtn;
    @FXML private ComboBox<String> viewModeCombo;
    @FXML private ScrollPane folderScroll;
    @FXML private VBox folderPanel;
    @FXML private TreeView<String> eraTree;
    @FXML private ComboBox<String> sortCombo;
    @FXML private FontIcon sortComboIcon;
    @FXML private Slider zoomSlider;

    @FXML private ListView<GroupRow> galleryList;
    @FXML private TableView<PhotoItem> detailTable;
    @FXML private VBox emptyPane, welcomePane;
    @FXML private ImageView titleIcon, emptyLogo;
    private ImageView welcomeLogo;
    private Label rebuildResultLabel;
    private VBox scanStatusBox;
    private Label scanStatusLabel, scanStatusDetail, scanStatusHint;
    // Folders whose listing has already been pre-counted.
    private final Set<Path> preCountedFolders = new HashSet<>();
    // Folders whose sort order is still provisional.
    private final Set<Path> provisionalSortFolders = new HashSet<>();

    // Upgrade prompt shown on the home pane.
    private HBox homeUpgradeBox; private Label homeUpgradeHint; private Button homeUpgradeBtn;
    // Startup loading overlay.
    @FXML private VBox loadingPane;
    @FXML private Label loadingLabel;
    // Whether the startup loading overlay is visible.
    private boolean startupLoadingVisible;
    /**
     * Null until a timeout is scheduled; the scheduled task runs on loadingTimeoutExecutor.
     */
    private ScheduledFuture<?> loadingTimeoutTimer;
    // Set while a corrupt database is being recovered; read from more than one thread.
    private volatile boolean dbRecoveryInProgress;
    // Set once the database recovery prompt has been shown.
    private volatile boolean dbRecoveryPrompted;
    // One-shot: show the loading overlay when the next scan starts.
    private boolean armLoadingOverlayOnScanStart;

    // Tray
    @FXML private HBox trayTiles;
    @FXML private HBox trayBar;
    @FXML private HBox trayBadgeBox;
    @FXML private Button trayLeftBtn, trayRightBtn;
    @FXML private ScrollPane trayScroll;
    private TrayManager trayManager;
    @FXML private Label trayHint, trayBadgeLabel;
    @FXML private Button clearTrayBtn, exportTrayBtn;

    // Menu items
    @FXML private MenuItem menuExport, menuFileDelete, menuPrint, menuFavorite, menuUnfavorite, menuTag, menuAddTray;
    @FXML private MenuItem menuCrop, menuBatchRename, menuConvertJpg, menuWatermark;
    @FXML private MenuButton trayMoreBtn;

    // View menu
    @FXML private RadioMenuItem menuViewLarge, menuViewDetail, menuViewTimeline;

    // Workspace options: sidebar style / dark mode / similarity strength
    @FXML private RadioMenuItem menuSidebarFolder, menuSidebarTimeline;
    @FXML private CheckMenuItem menuDarkMode;
    @FXML private RadioMenuItem menuSimilarStrict, menuSimilarNormal, menuSimilarLoose;

    // Action buttons
    @FXML private Button favTrayBtn, favBtn, delBtn, infoBtn, tagBtn, addTrayBtn;

    @FXML private Label statusLabel, selectLabel, countLabel;
    @FXML private ProgressBar scanProgress;
    @FXML private Label updateBanner;
    // Notice banner with its close button.
    @FXML private HBox noticeBanner; @FXML private Label noticeBannerText, noticeBannerClose;
    // License banner with its close button.
    @FXML private HBox licenseBanner; @FXML private Label licenseBannerText, licenseBannerClose;
    private boolean licenseBannerDismissed;
    @FXML private Button stopScanBtn;

    // Gallery stack (list + rubber band overlay)
    @FXML private StackPane galleryStack;

    // ---------- Rubber band selection ----------
    // rbPending = press seen but threshold not yet crossed;
    // rubberBanding = drag in progress.
    private double rbStartX;
    private double rbStartY;
    private boolean rbPending;
    private boolean rubberBanding;
    private Rectangle rbRect;
    private Pane rbOverlayPane;

    /** Drag distance before a press starts a rubber band. */
    private static final double RB_THRESHOLD = 5.0;

    // Time-capsule banner
    private HBox timeCapsuleBanner;

    // Currently selected item in the side panel.
    private Node selectedPanelItem;

    // Expanded sections of the side panel
    private final java.util.Set<String> expandedSections = new java.util.HashSet<>(java.util.Set.of("albums", "folders"));

    // Expanded virtual groups
    private final java.util.Set<Integer> expandedVgGroups = new java.util.HashSet<>();
    private ContextMenu rootMenu;

    // ---------- Debug toggle ----------
    // As a compile-time constant false, `if (DEBUG)` blocks are compiled out.
    private static final boolean DEBUG = false;

    /** Thumbnail side length in px. */
    private final javafx.beans.property.DoubleProperty tileSize = new javafx.beans.property.SimpleDoubleProperty(160.0);

    /** Snapshot of tileSize for reads off the FX thread. */
    private volatile double tileSizeSnapshot = 160.0;

    /** Snapshot of the currently visible items for the warmup thread. */
    private volatile List<PhotoItem> warmupVisibleSnapshot = List.of();

    // ========== State ==========

    private boolean darkMode = false;

    // Window drag
    private double dragOffsetX, dragOffsetY;
    private double[] normalBounds;

    // Multi-select
    private final Set<PhotoItem> selection = new LinkedHashSet<>();
    private PhotoItem rangeAnchor;
    private PhotoItem pendingNarrow;

    // Tags
    private final Map<PhotoItem, List<String>> tagMap = new HashMap<>();

    /** Tag dictionary restored at startup. */
    private volatile List<String> restoredTagDictionary = List.of();
    /**
     * Keeps insertion order and drops duplicates. Adding a tag that is already present leaves its
     * position unchanged.
     */
    private final LinkedHashSet<String> allTags = new LinkedHashSet<>();

    // Config
    private final AppSettings config = AppSettings.getInstance();

    // backupService is passed to the database, so it is declared first.
    private BackupManager backupService = new BackupManager(AppInfo.getConfigDir());
    /**
     * Field initializers run in declaration order, so backupService is already built here. If it
     * were declared below this line, this constructor would receive null.
     */
    private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);
    /** On-disk cache under the cache directory. */
    private final DiskCache diskCache = new DiskCache(AppInfo.getCacheDir(), db);
    /**
     * The diskCache field above is built from db, and this decoder takes both diskCache and db. It
     * must therefore stay below both declarations, or it is handed null.
     */
    private final HeicDecoder heicDecoder = new HeicDecoder(diskCache, db);
    /**
     * This needs heicDecoder and diskCache to be initialized first. Moving it above either of them
     * passes null into the cache.
     */
    private final ThumbnailCache thumbnails = new ThumbnailCache(heicDecoder, diskCache);
    /** Duplicate detection service used during warm-up. */
    private final PhotoDuplicateFinder warmDupService =
            new PhotoDuplicateFinder(diskCache);

    /** Hashes known to be valid during a warm load. */
    private java.util.Map<String, org.cyrafen.model.PhotoHash> warmHashValidity;

    /** Hashes computed during a warm load, buffered for a batched write. */
    private final java.util.Map<String, org.cyrafen.model.PhotoHash> warmPendingHashes =
            new java.util.HashMap<>();

    /** Number of buffered warm hashes that triggers a flush. */
    private static final int WARM_HASH_FLUSH_BATCH = 200;

    /**
     * Static, so a single slot is shared by every MainController instance; each assignment
     * overwrites the previous one.
     */
    private static MainController instance;
    /** Single-thread executor for background scanning (daemon thread, won't block exit). */
    private final ExecutorService scanExecutor =
            Executors.newSingleThreadExecutor(r -> Thread.ofPlatform().daemon(true).name("scan", 0).unstarted(r));
    /** Single background thread for delete file IO. */
    private final ExecutorService deleteExecutor =
            Executors.newSingleThreadExecutor(r -> Thread.ofPlatform().daemon(true).name("delete", 0).unstarted(r));
    /** Single daemon thread for duplicate detection. */
    private final ExecutorService dupExecutor =
            Executors.newSingleThreadExecutor(r -> Thread.ofPlatform().daemon(true).name("dup-detect", 0).unstarted(r));
    /** Duplicate-photo detection workflow — see {@link DupDetectFlow}. */
    private DupDetectFlow dupFlow;
    /** Batch-rename workflow — see {@link RenameFlow}. */
    private RenameFlow renameFlow;
    /** True while a scan is running. */
    private final AtomicBoolean scanning = new AtomicBoolean();
    /** Shared single-thread scheduler that backs {@link #loadingTimeoutTimer}. */
    private final ScheduledExecutorService loadingTimeoutExecutor =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                    r -> Thread.ofPlatform().daemon(true).name("loading-timeout", 0).unstarted(r));

    /** Set when the application is exiting; polled by background loops. */
    private final AtomicBoolean appExiting = new AtomicBoolean();

    /** Set when the user stops a scan. */
    private final AtomicBoolean scanCancelled = new AtomicBoolean();

    /** True once the license-wall alert has been shown. */
    private final AtomicBoolean licenseWallAlertShown = new AtomicBoolean();
    /** Set when a rescan should run after activation. */
    private volatile boolean pendingRescanAfterActivation;
    /** True when a scan ran into the license wall. */
    private volatile boolean scanHitLicenseWall;

    /** True when items were dropped at the item cap. */
    private volatile boolean droppedAtCap;

    /** True when the startup load was truncated. */
    private volatile boolean startupLoadTruncated;
    /** One-shot guard for the free-version notice. */
    private boolean freeQuotaNoticeShown;
    /** Marker file for the free-version notice. */
    private static final String FREE_NOTICE_FILE = ".free-notice";


    private long lastRebuildTime;
    /** Deferred rebuild flag. */
    private boolean pendingRebuild;

    /** Gallery size at the last sync. */
    private int gallerySyncedSize;

    /** Scan timing: total and maximum wait for the FX thread. */
    private long scanTotalFxWaitMs, scanMaxFxWaitMs;
    /** Scan timing: batches processed + wall-clock from scan start to completion. */
    private int scanBatchCountSummary;
    private long scanStartTimeMs;
    // Library counts
    private int favCount;
    private int imageCount;
    private int videoCount;
    private int audioCount;
    /** Album membership index. */
    private final Map<String, Set<Integer>> albumIndex = new HashMap<>();

    /** Paths purged from the library. */
    private final java.util.Set<String> purgedPaths = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Master list of all items. */
    private final java.util.List<PhotoItem> master = new ArrayList<>();
    /** Lookup: Path → PhotoItem. */
    private final Map<java.nio.file.Path, PhotoItem> byPath = new HashMap<>();

// Folder mode
    /** Folder metadata by path: display name, sort date and color. */
    private final Map<java.nio.file.Path, FolderMeta> folderMetas = new HashMap<>();
    private final Map<java.nio.file.Path, Integer> folderCounts = new HashMap<>();
    /** Items grouped by bucket key, in reverse key order. */
    private final TreeMap<String, List<PhotoItem>> buckets = new TreeMap<>(Comparator.reverseOrder());
    private FileScanner.ScanSummary lastStats;

    /** Warmup library cache, rebuilt when the epoch or the cap changes. */
    private final AtomicLong warmupLibEpoch = new AtomicLong();
    /**
     * Volatile reference to an immutable empty list. Readers on other threads see either the old
     * list or the new one whole, so the cache is replaced by assignment rather than edited in
     * place.
     */
    private volatile List<PhotoItem> warmupLibCache = List.of();
    /**
     * Starts at -1, which differs from warmupLibEpoch's starting value of 0. An epoch comparison
     * therefore treats the empty cache as stale before it is first built.
     */
    private volatile long warmupLibCacheEpoch = -1L;
    private volatile int warmupLibCacheCap = -1;
    /** Background threads purging thumbnails. */
    private final java.util.Queue<Thread> thumbPurgeThreads =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    /** Folder watcher. */
    private DirectoryWatcher watcher;
    /** Set when a watcher overflow still needs a reconcile. */
    private volatile boolean overflowReconcilePending;
    /** Folders waiting to be registered with the watcher. */
    private final Map<java.nio.file.Path, java.nio.file.Path> pendingWatch = new java.util.LinkedHashMap<>();
    /** Unread counts per folder. */
    private final Map<java.nio.file.Path, Integer> unreadCounts = new java.util.HashMap<>();
    private boolean firstScanOfSession = true;
    /** True while the startup reconciliation is in flight. */
    private volatile boolean bootReconPending;
    /** Count of photos removed during startup reconciliation. */
    private final java.util.concurrent.atomic.AtomicInteger bootReconRemoved = new java.util.concurrent.atomic.AtomicInteger();
    /** Count of photos reused during startup reconciliation. */
    private final java.util.concurrent.atomic.AtomicInteger bootReconReused = new java.util.concurrent.atomic.AtomicInteger();
    /** Paths removed during startup reconciliation. */
    private final java.util.Set<String> reconRemovedPaths = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Tombstones for paths removed during the session. */
    private final java.util.Set<String> removedTombstones = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Time of the last scan-tree rebuild, in ms. */
    private long lastScanTreeRebuildMs;

    // ========== Filter State ==========
    private Path filterFolder;
    private String filterMonth;
    private boolean filterFavorites;
    /**
     * Boxed Integer, like filterVirtualGroup below, so both default to null rather than 0.
     */
    private Integer filterAlbumId;
    private Integer filterVirtualGroup;
    private String filterTag;
    /** Screenshot filter mode. */
    private boolean filterScreenshot;
    /** Paths of screenshots. */
    private java.util.Set<String> screenshotPaths = new java.util.HashSet<>();
    /** Time-capsule filter mode. */
    private boolean filterTimeCapsule;
    /**
     * Starts as List.of(), which throws UnsupportedOperationException on add or remove. New
     * contents need a new list assigned to this field.
     */
    private java.util.List<org.cyrafen.model.PhotoItem> timeCapsulePhotos = java.util.List.of();


    private DetailTableController detailTableCtrl;
    private PauseTransition zoomDebounce;
    /**
     * It lives inside welcomeHintRow, so remove or replace it through that row.
     */
    private Label welcomeHintLabel; // not a direct welcomePane child
    private HBox welcomeHintRow;
    @FXML
    private HBox emptyUpgradeBox;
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
        sortCombo.setCellFactory(view -> createSortComboCell(view));
        sortCombo.getSelectionModel().selectFirst();
        // selectFirst() runs before the listener is attached, so the initial selection does not
        // trigger onSortComboChanged.
        sortCombo.valueProperty().addListener((obs, old, v) -> onSortComboChanged(obs, old, v));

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
        zoomSlider.valueProperty().addListener((obs, old, v) -> onZoomChanged(obs, old, v));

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
        menuViewLarge.setGraphic(FontIcons.createFontIcon("fltral-grid-24", 14));
        menuViewDetail.setGraphic(FontIcons.createFontIcon("fltral-list-24", 14));
        menuViewTimeline.setGraphic(FontIcons.createFontIcon("fltrmz-timeline-24", 14));
        menuSidebarFolder.setGraphic(FontIcons.createFontIcon("fltral-folder-24", 14));
        menuSidebarTimeline.setGraphic(FontIcons.createFontIcon("fltral-history-24", 14));
        menuDarkMode.setGraphic(FontIcons.createFontIcon("fltrmz-weather-moon-24", 14));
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
        galleryList.widthProperty().addListener((obs, old, w) -> onGallerySizeChanged(obs, old, w));
        detailTableCtrl = new DetailTableController(this, detailTable);
        detailTable.setItems(FXCollections.observableArrayList());
        galleryList.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> onGalleryModifierClick(e));
        galleryList.addEventFilter(KeyEvent.KEY_PRESSED, e -> onGalleryKeyPressed(e));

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
        galleryList.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> onGalleryMousePressed(e));
        galleryList.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> onGalleryMouseDragged(e));
        galleryList.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> onGalleryMouseReleased(e));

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
        LanguageMenu.setupLanguageButton(languageBtn, config, this::restartForLanguageChange);
        restoreSimilarLevel();
        // Take the snapshot before adding the listener. tileSize is already bound to the restored
        // slider value, and from here on the listener keeps the copy current.
        tileSizeSnapshot = tileSize.get();
        tileSize.addListener((obs, old, v) -> onTileSizeChanged(obs, old, v));

        WarmupScheduler.getInstance().setLoadProbe(LoadBudget::current);
        WarmupScheduler.getInstance().setFlusher(() -> {
            try { thumbnails.flushPendingWrites(); } finally { flushWarmPendingHashes(); }
        });
        WarmupScheduler.getInstance().start(this::warmupItems, this::warmupFullLibrary,
                org.cyrafen.core.DurationCache::resolveDuration, this::warmOneHash);
        SettingsSync.getInstance().attach(config);
        MemoryMonitor.getInstance().addListener(MemoryCaches.pressureListener);
        MemoryMonitor.getInstance().addListener(thumbnails.memoryListener);

        // Welcome pane: logo, hint row, upgrade box, rebuild result and scan status.
        if (welcomePane != null) {
            Image logo = BrandImages.getLogoText(darkMode);
            Log.info(() -> "[WELCOME.info] logo loaded=" + (logo != null));
            if (logo != null) {
                welcomeLogo = new ImageView(logo);
                welcomeLogo.setFitWidth(320.0);
                welcomeLogo.setFitHeight(320.0);
                welcomeLogo.setPreserveRatio(true);
                welcomeLogo.setSmooth(true);
                welcomeHintLabel = LabelFactory.label(I18n.translate("fxml.main.welcome.hint"));
                welcomeHintLabel.getStyleClass().addAll("welcome-hint", "t-aux");
                homeUpgradeHint = LabelFactory.emptyLabel();
                homeUpgradeHint.getStyleClass().addAll("welcome-hint", "t-aux");
                homeUpgradeBtn = new Button(I18n.translate("license.home.upgradeBtn"));
                homeUpgradeBtn.getStyleClass().addAll("btn", "home-upgrade-btn");
                homeUpgradeBtn.setGraphic(FontIcons.createFontIcon("fltral-arrow-up-24", 15));
                homeUpgradeBtn.setGraphicTextGap(6.0);
                homeUpgradeBtn.setOnAction(e -> onHomeUpgradeAction(e));
                homeUpgradeBox = new HBox(10.0, homeUpgradeHint, homeUpgradeBtn);
                homeUpgradeBox.setAlignment(Pos.CENTER);
                welcomeHintRow = new HBox(12.0);
                welcomeHintRow.setAlignment(Pos.CENTER);
                // This fills welcomeHintRow before the row is attached. welcomeHintLabel goes
                // inside that row, not directly into welcomePane.
                refreshWelcomeHints();
                welcomePane.getChildren().addAll(welcomeLogo, welcomeHintRow, homeUpgradeBox);
                rebuildResultLabel = LabelFactory.emptyLabel();
                rebuildResultLabel.getStyleClass().addAll("welcome-hint", "t-aux");
                // Hidden and unmanaged, so the label takes no layout space until it is shown.
                rebuildResultLabel.setVisible(false);
                rebuildResultLabel.setManaged(false);
                welcomePane.getChildren().add(rebuildResultLabel);
                scanStatusLabel = LabelFactory.emptyLabel();
                scanStatusLabel.getStyleClass().addAll("welcome-hint", "t-aux");
                scanStatusDetail = LabelFactory.emptyLabel();
                scanStatusDetail.getStyleClass().addAll("welcome-hint", "t-aux");
                scanStatusHint = LabelFactory.emptyLabel();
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
        Image titleImage = BrandImages.getAppIcon(darkMode);
        Image emptyImage = BrandImages.getLogoText(darkMode);
        if (titleIcon != null && titleImage != null) {
            titleIcon.setImage(titleImage);
        }
        if (emptyLogo != null && emptyImage != null) {
            emptyLogo.setImage(emptyImage);
        }
        // emptyUpgradeHint and emptyUpgradeBtn exist only when emptyUpgradeBox was injected.
        if (emptyUpgradeBox != null) {
            emptyUpgradeHint = LabelFactory.emptyLabel();
            emptyUpgradeHint.getStyleClass().addAll("welcome-hint", "t-aux");
            emptyUpgradeBtn = new Button(I18n.translate("license.home.upgradeBtn"));
            emptyUpgradeBtn.getStyleClass().addAll("btn", "home-upgrade-btn");
            emptyUpgradeBtn.setGraphic(FontIcons.createFontIcon("fltral-arrow-up-24", 15));
            emptyUpgradeBtn.setGraphicTextGap(6.0);
            emptyUpgradeBtn.setOnAction(e -> onUpgradeAction(e));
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
            licenseBannerClose.setOnMouseClicked(e -> onLicenseBannerDismissClicked(e));
        }
        if (licenseBannerText != null) {
            licenseBannerText.setOnMouseClicked(e -> onLicenseBannerUpgradeClicked(e));
        }

        // The galleryList null checks here only guard this log message.
        Log.info(() -> "[WELCOME.info] after showWelcomePane(true): galleryList.visible="
                + (galleryList != null ? galleryList.isVisible() : "null")
                + " galleryList.managed=" + (galleryList != null ? galleryList.isManaged() : "null"));
        if (welcomePane != null) {
            // Attached after showWelcomePane(true), so the initial show does not reach
            // onWelcomePaneVisibleChanged.
            welcomePane.visibleProperty().addListener((obs, was, now) -> onWelcomePaneVisibleChanged(obs, was, now));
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

   private int tileGeneration;   // 瓦片世代号：rescan 清缓存时 +1
   private VBox noticeCardBox;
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
            setLoggingEnabled(false);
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
         if (db != null) { allTags.addAll(db.loadTagDictionary()); }
         buildFolderTree();
         buildEraTree();
      }
   }

   private void initUpdateCheck() {
      // Runs on success and failure alike; the error is ignored and the banner only appears for a
      // ReleaseLink. UI work goes through runLater because completion may happen off the FX
      // thread.
      Updater.getInstance().checkAsync().whenComplete((release, ex) -> Platform.runLater(() -> {
         if (release instanceof Updater.UpdateResult.UpdateAvailable page) {
            updateBanner.setText(I18n.formatMessage("main.banner.newVersion", page.version()));
            updateBanner.setVisible(true);
            updateBanner.setManaged(true);
            updateBanner.setOnMouseClicked(e -> onUpdateBannerClicked(page, e));
      }
    }));
   }

   /** 点击更新横幅：在浏览器中打开新版本页面。 */
   private void onUpdateBannerClicked(Updater.UpdateResult.UpdateAvailable page, MouseEvent e) {
      openInBrowser(page.url());
   }

   /** 点击公告标题：在浏览器中打开公告链接。 */
   private void onNoticeTitleClicked(NoticeManager.NoticeItem item, MouseEvent e) {
      openInBrowser(item.url());
   }

   /** Opens a URL in the system browser off the FX thread; a failure is only logged. */
   private static void openInBrowser(String url) {
      Thread.ofVirtual().start(() -> {
         try {
            Desktop.getDesktop().browse(java.net.URI.create(url));
         } catch (Exception ex) {
            Log.warn(() -> "[PV-UPDATE] 无法打开链接: " + url + " " + ex.getMessage());
         }
      });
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
                  nm.dismiss(item.id());
                  // Removing the last card also removes the strip and clears the field.
                  noticeCardBox.getChildren().remove(card);
                  if (noticeCardBox.getChildren().isEmpty()) {
                     galleryStack.getChildren().remove(noticeCardBox);
                     noticeCardBox = null;
         }
            });
         card.getChildren().addAll(dot, title, close);
         // Only notices with a non-empty URL get a clickable title.
         if (item.url() != null && !item.url().isEmpty()) {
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
      body.setMinHeight(Region.USE_PREF_SIZE);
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
         ActivationDialog.show(stageOf());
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
      // The flag is set only when the notice shows: notifyLicenseWall reads it as "shown".
      if (LicenseTier.getTier() != LicenseTier.Tier.FREE) { return; }
      if (freeNoticeAlreadyShown()) { return; }
      if (db == null || db.isClosed()) { return; }
      int total;
      try {
         total = db.mediaCount();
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
      // Same cap as the number passed to the trial-ended text; keep the two equal.
      int cap = 1000;
      // Strictly above the cap: 1000 photos shows nothing, 1001 shows the notice.
      if (total <= cap) { return; }
      // Set before the dialog so a later call in this session cannot show it twice.
      freeQuotaNoticeShown = true;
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
         ActivationDialog.show(stageOf());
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
      // The folder list is on the lines after the first: the wrapped label keeps its full height.
      bodyLabel.setMinHeight(Region.USE_PREF_SIZE);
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
      MediaBackupService.getInstance().setScanning(true);
      statusLabel.setText(I18n.translate("main.status.clearingReload"));
      // The watcher stays stopped while caches are cleared; the failure path below restarts it.
      stopWatcher();
      scanExecutor.submit(() -> {
         try {
            // 后台清内存缓存，再回 FX 线程整库重扫
            thumbnails.clear();
            MemoryCaches.clear();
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
               MediaBackupService.getInstance().setScanning(false);
               startWatcher(); // 重扫中断也恢复监控
            });
         }
      });
   }

    private boolean rebuildScanActive;

    // ===================== 全量扫描 =====================

    private void doFullScan() {
        List<Path> roots = config.getEnabledWatchPaths();
        clearSelection();
        // 重置取消标志，每次扫描独立
        scanCancelled.set(false);
        // 清除上轮残留的标志
        scanHitLicenseWall = false;
        startupLoadTruncated = false;
        droppedAtCap = false;
        // 让下一个批次立刻重建一次目录树
        lastScanTreeRebuildMs = 0L;
        Platform.runLater(() -> {
            rebuildScanActive = true;
            if (rebuildResultLabel != null) {
                rebuildResultLabel.setText(I18n.translate("fxml.main.welcome.rebuildScanning"));
                rebuildResultLabel.setVisible(true);
                rebuildResultLabel.setManaged(true);
            }
            scanProgress.setVisible(true);
            scanProgress.setManaged(true);
            // -1 puts the progress bar in its indeterminate mode.
            scanProgress.setProgress(-1);
            stopScanBtn.setVisible(true);
            stopScanBtn.setManaged(true);
        });
        // 快照：扫描开始时的已知项，传给扫描器
        Map<String, PhotoItem> knownFiles = new HashMap<>();
        for (Map.Entry<Path, PhotoItem> e : byPath.entrySet()) {
            knownFiles.put(e.getKey().toString(), e.getValue());
        }
        // One-element arrays act as mutable counters that the listener lambdas can update.
        int[] totalBatch = {0};
        int[] rebuildProgress = {0};
        scanExecutor.submit(() -> {
            try {
                // Room at the start: a cap reached exactly at a batch end still sets off the wall.
                boolean startedWithRoom = freeRoomForNew() > 0;
                new FileScanner().scan(roots, new FileScanner.Listener() {
                    @Override
                    public void onBatch(List<PhotoItem> batch, int totalSoFar) {
                        // A copy is filtered, so the list passed in by the scanner stays
                        // unchanged.
                        List<PhotoItem> present = new ArrayList<>(batch);
                        // 丢弃已消失的文件和已随文件夹移除的路径
                        present.removeIf(item -> !item.path().toFile().exists()
                                || purgedPaths.contains(item.absolutePath()));
                        if (present.isEmpty()) {
                            return;
                        }
                        int quota = freeQuota(present.size());
                        boolean atCap = quota <= 0;
                        List<PhotoItem> accepted;
                        // With no room left, only items already in the start snapshot pass. Any
                        // new path is dropped and marks the round as droppedAtCap.
                        if (atCap) {
                            // 库已满：只接收已知项
                            List<PhotoItem> known = knownOnly(present, knownFiles);
                            if (known.size() < present.size()) {
                                droppedAtCap = true;
                                if (startedWithRoom) { scanHitLicenseWall = true; notifyLicenseWall(); scanCancelled.set(true); }
                            }
                            if (known.isEmpty()) {
                                return;
                            }
                            accepted = known;
                        } else {
                            // Example: quota 3 with 10 present items keeps the first 3 in scanner
                            // order. The remaining 7 set off the license wall below.
                            accepted = quota < present.size()
                                    ? new ArrayList<>(present.subList(0, quota))
                                    : present;
                        }
                        // Only batches that reach the UI post are counted. Empty or fully dropped
                        // batches returned earlier.
                        totalBatch[0]++;
                        FxBatcher.getInstance().enqueue(() -> {
                            for (PhotoItem item : accepted) {
                                // A re-found path replaces its old object. Every structure the old
                                // item is in must be unwound here, or master, buckets and
                                // folderCounts would count it twice.
                                PhotoItem previous = byPath.get(item.path());
                                if (previous != null) {
                                    // 替换旧项，保留收藏、旋转和标签
                                    if (isFavNotInAlbum(previous)) {
                                        adjustFavCount(-1);
                                    }
                                    adjustMediaCount(previous, -1);
                                    master.remove(previous);
                                    List<PhotoItem> bucket = buckets.get(previous.yearMonth());
                                    if (bucket != null) {
                                        bucket.remove(previous);
                                        if (bucket.isEmpty()) {
                                            buckets.remove(previous.yearMonth());
                                        }
                                    }
                                    // Integer::sum never returns null, so merge keeps a key whose
                                    // count drops to 0 instead of removing it. The +1 at the end
                                    // of the loop then restores it for the same folder.
                                    folderCounts.merge(previous.path().getParent(), -1, Integer::sum);
                                    // The favorite flag is copied before the favorite count check
                                    // below, so the count follows the carried-over state, not the
                                    // fresh item's default.
                                    item.setFavorite(previous.favorite());
                                    if (isFavNotInAlbum(item)) {
                                        adjustFavCount(1);
                                    }
                                    item.setUserRotation(previous.userRotation());
                                    // Tags move to the new object's key, because tagMap is keyed
                                    // by the item instance. Empty lists are not carried over.
                                    List<String> tags = tagMap.remove(previous);
                                    if (tags != null && !tags.isEmpty()) {
                                        tagMap.put(item, tags);
                                    }
                                    // The new object starts out unselected. The old one must leave
                                    // selection, or it would hold a stale instance.
                                    selection.remove(previous);
                                } else {
                                    adjustMediaCount(item, 1);
                                }
                                master.add(item);
                                byPath.put(item.path(), item);
                                buckets.computeIfAbsent(item.yearMonth(), s -> new ArrayList<>()).add(item);
                                folderCounts.merge(item.path().getParent(), 1, Integer::sum);
                                accumulateFolderSortDate(item.path().getParent(), item.captured());
                            }
                            // New items are marked only during the first scan of the session.
                            if (firstScanOfSession) {
                                markStartupNewItems(accepted);
                            }
                            updateScanProgress(totalSoFar);
                            showLoadingOverlay(false);
                            // UI syncing and tree rebuilds are skipped once the app is exiting.
                            if (!appExiting.get()) {
                                long syncStart = System.currentTimeMillis();
                                incrementalGallerySync();
                                long syncMs = System.currentTimeMillis() - syncStart;
                                if (syncMs > 50L) {
                                    Log.warn(() -> "[PV-ACCEPT] ⚠ incrementalSync 超50ms: " + syncMs
                                            + "ms 总条目=" + master.size());
                                }
                                long now = System.currentTimeMillis();
                                // 每 10 批或至少间隔 500ms 重建一次目录树
                                if (totalBatch[0] % 10 == 0 || now - lastScanTreeRebuildMs >= 500L) {
                                    lastScanTreeRebuildMs = now;
                                    buildFolderTree();
                                }
                                // This counts the unfiltered batch size. The label refreshes after
                                // at least 500 items, then the counter restarts.
                                rebuildProgress[0] += batch.size();
                                if (rebuildProgress[0] >= 500) {
                                    rebuildProgress[0] = 0;
                                    if (rebuildResultLabel != null) {
                                        rebuildResultLabel.setText(I18n.formatMessage(
                                                "fxml.main.welcome.rebuildScanningProgress", master.size()));
                                    }
                                }
                            }
                            // Logs the first batch and every tenth batch after it.
                            if (totalBatch[0] == 1 || totalBatch[0] % 10 == 0) {
                                Log.info(() -> "[TEST-PERF] 全量批次#" + totalBatch[0]
                                        + " 本批=" + batch.size() + " 累计=" + totalSoFar + " 堆="
                                        + MemoryMonitor.getInstance().getUsedHeapMb() + "MB/"
                                        + MemoryMonitor.getInstance().getMaxHeapMb() + "MB");
                            }
                        });
                        // Items are saved on the scan thread right away. This does not wait for
                        // the FX post above to run.
                        if (db != null) {
                            db.saveItems(accepted);
                        }
                        // 本批被配额截断：命中许可墙，停止扫描
                        if (!atCap && accepted.size() < present.size()) {
                            scanHitLicenseWall = true;
                            notifyLicenseWall();
                            scanCancelled.set(true);
                        }
                    }

                    @Override
                    public void onReused(List<PhotoItem> reused, int totalSoFar) {
                        Platform.runLater(() -> {
                            if (!appExiting.get() && !scanCancelled.get()) {
                                statusLabel.setText(I18n.formatMessage("main.status.reused", totalSoFar));
                                rebuildProgress[0] += reused.size();
                                if (rebuildProgress[0] >= 500) {
                                    rebuildProgress[0] = 0;
                                    if (rebuildResultLabel != null) {
                                        rebuildResultLabel.setText(I18n.formatMessage(
                                                "fxml.main.welcome.rebuildScanningProgress", master.size()));
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onRemoved(Set<String> removedPaths) {
                        // 本轮有新增被丢弃时，删除差集不可信
                        if (droppedAtCap) {
                            Log.info(() -> "[PV-SCAN] 库满轮次：跳过删除差集（本轮有新增被丢弃，判删不可信） paths="
                                    + removedPaths.size());
                            return;
                        }
                        applyRemovedPaths(removedPaths);
                    }

                    @Override
                    public void onDone(FileScanner.ScanSummary stats) {
                        Platform.runLater(() -> {
                            if (appExiting.get()) {
                                return;
                            }
                            finishScan(stats, "main.status.reloadDone", false);
                        });
                    }
                }, () -> appExiting.get() || scanCancelled.get(), knownFiles);
                // When the scan stops through cancellation, the finish call is made here with the
                // aborted flag. On app exit the finish is skipped entirely.
                if (scanCancelled.get() && !appExiting.get()) {
                    Platform.runLater(() -> finishScan(null, null, true));
                }
            } catch (Throwable t) {
                // 任何异常都要收尾，避免 scanning 状态卡死
                CrashHandler.handleFatal(t);
                Log.error(() -> "[PV-SCAN] 全量扫描异常，强制收尾防 scanning 卡死：" + t, t);
                Platform.runLater(() -> finishScan(null, null, true));
            }
        });
    }

    // ===================== 许可 =====================

    /** Free 库满 = `Tier.FREE && knownCount >= 上限` */
    private boolean freeLibraryAtCap(int knownCount) {
        return org.cyrafen.license.LicenseTier.getTier()
                == org.cyrafen.license.LicenseTier.Tier.FREE
                && knownCount >= org.cyrafen.license.LicenseTier.maxDevices();
    }

    /** 只保留已知项（按绝对路径或路径字符串匹配）。 */
    private static List<PhotoItem> knownOnly(List<PhotoItem> batch, Map<String, PhotoItem> known) {
        List<PhotoItem> out = new ArrayList<>();
        for (PhotoItem p : batch) {
            // Both forms are tried, because the snapshot is keyed by path.toString(), which may
            // differ from absolutePath().
            if (known.containsKey(p.absolutePath())
                    || known.containsKey(p.path().toString())) {
                out.add(p);
            }
        }
        return out;
    }

    /** 扫描线程调用：本批最多还能收入几条。无库或非 Free 时不限。 */
    private int freeQuota(int n) {
        if (db == null) {
            return n;
        }
        if (org.cyrafen.license.LicenseTier.getTier()
                != org.cyrafen.license.LicenseTier.Tier.FREE) {
            // The one-time alert gate is re-armed whenever the tier is not Free, so a later drop
            // back to Free can alert again.
            licenseWallAlertShown.set(false);
            return n;
        }
        // Example: with a limit of 1000, 995 stored and n = 20, this returns 5. With 1005 stored,
        // the max() clamps the result to 0.
        return Math.max(0, Math.min(n, org.cyrafen.license.LicenseTier.maxDevices() - db.mediaCount()));
    }

    private int freeRoomForNew() {
        if (db == null) {
            return Integer.MAX_VALUE;
        }
        if (org.cyrafen.license.LicenseTier.getTier()
                != org.cyrafen.license.LicenseTier.Tier.FREE) {
            licenseWallAlertShown.set(false);
            return Integer.MAX_VALUE;
        }
        return Math.max(0, org.cyrafen.license.LicenseTier.maxDevices() - db.mediaCount());
    }

    /**
     * 库满 → 一次性对话框（扫描线程调用；对话框在 FX 线程显示）。
     */
    private void notifyLicenseWall() {
        // The gate is consumed before the freeQuotaNoticeShown check. If that notice was already
        // shown, this call still uses up the alert.
        if (!licenseWallAlertShown.compareAndSet(false, true)) {
            return;
        }
        if (freeQuotaNoticeShown) {
            return;
        }
        Platform.runLater(() -> {
            // 弹框前记下是否为 Free，关闭后据此判断许可是否发生了变化
            boolean wasFree = org.cyrafen.license.LicenseTier.getTier()
                    == org.cyrafen.license.LicenseTier.Tier.FREE;
            boolean wantUpgrade = org.cyrafen.ui.Dialogs.showChoiceDialog(
                    stageOf(), darkMode, org.cyrafen.ui.MessageSeverity.INFO,
                    I18n.translate("license.dialog.title"),
                    I18n.translate("license.wall.header"),
                    I18n.translate("license.wall.text"),
                    I18n.translate("license.home.upgradeBtn"),
                    I18n.translate("license.wall.ok"));
            if (wantUpgrade) {
                ActivationDialog.show(stageOf());
            }
            applyLicenseTransitionAfterDialog(wasFree);
        });
    }

    /**
     * 对话框关闭后，若许可状态发生变化，刷新徽章与提示；
     * 变为非 Free 且本轮扫描因库满未完整时，重新扫描（扫描占用时标记待补扫）。
     */
    private void applyLicenseTransitionAfterDialog(boolean wasFree) {
        boolean isFree = org.cyrafen.license.LicenseTier.getTier()
                == org.cyrafen.license.LicenseTier.Tier.FREE;
        if (wasFree == isFree) {
            return;
        }
        refreshHomeUpgrade();
        refreshLicenseBanner();
        clearFreeNotice();
        if (isFree) {
            return;
        }
        // A rescan happens only if this round was cut short by the license. If a scan is already
        // running, startScan returns false and the rescan is left pending.
        if (!config.getEnabledWatchPaths().isEmpty()
                && (scanHitLicenseWall || startupLoadTruncated || droppedAtCap)
                && !startScan()) { pendingRescanAfterActivation = true; }
    }

    // ===================== 文件夹管理 =====================

    @FXML
    private void onFolderManager() {
        if (scanning.get()) {
            statusLabel.setText(I18n.translate("main.status.scanning"));
            return;
        }
        boolean hadFolders = !config.getEnabledWatchPaths().isEmpty();
        FolderManagerDialog.show(stageOf(), config).ifPresent(newFolders -> {
            // 记下修改前的文件夹，供清除被移除的文件夹
            java.util.List<java.nio.file.Path> beforeEnabled = new java.util.ArrayList<>(
                    config.getEnabledWatchPaths());
            config.setWatchDirs(newFolders);
            purgeRemovedFolders(beforeEnabled, config.getEnabledWatchPaths());
            startScanWithFreePrewarn();
        });
        // 之前和现在都没有文件夹 → 显示空状态
        if (!hadFolders && config.getEnabledWatchPaths().isEmpty()) {
            showEmptyState(true);
        }
    }

    /** Free 版扫描前预估：新文件夹会超出上限时先提示激活，再开始扫描。 */
    private void startScanWithFreePrewarn() {
        if (org.cyrafen.license.LicenseTier.getTier() != org.cyrafen.license.LicenseTier.Tier.FREE) {
            startScan();
            return;
        }
        // The count runs on the single scan thread. This keeps the file walk off the FX thread and
        // queues it behind any work already submitted.
        scanExecutor.submit(() -> {
            int incoming = countIncomingMedia(config.getEnabledWatchPaths());
            int quota = org.cyrafen.license.LicenseTier.maxDevices();
            // The whole incoming count is compared to the full limit, not to the room left. No
            // prompt is shown when the folders alone fit.
            if (incoming <= quota) {
                Platform.runLater(this::startScan);
                return;
            }
            int currentTotal = db != null ? db.mediaCount() : 0;
            // Example: incoming 1500, stored 800, limit 1000 gives needs 700 and remain 200.
            int needs = Math.max(0, incoming - currentTotal);
            int remain = Math.max(0, quota - currentTotal);
            Platform.runLater(() -> {
                boolean upgraded = org.cyrafen.ui.Dialogs.showChoiceDialog(
                        stageOf(), darkMode, org.cyrafen.ui.MessageSeverity.INFO,
                        I18n.translate("license.dialog.title"),
                        I18n.translate("license.prewarn.header"),
                        I18n.formatMessage("license.prewarn.text", needs, remain),
                        I18n.translate("license.activateBtn"),
                        I18n.translate("license.prewarn.continue"));
                if (upgraded) {
                    ActivationDialog.show(stageOf());
                    // true is passed because this path only runs while the tier is Free.
                    applyLicenseTransitionAfterDialog(true);
                }
                // The scan starts whichever button was chosen.
                startScan();
            });
        });
    }

    /** 统计目录下的媒体文件数（无法遍历的目录忽略） */
    private int countIncomingMedia(List<Path> watchPaths) {
        int count = 0;
        for (Path root : watchPaths) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Files.walk count is a long and is narrowed to int here.
                count += (int) paths
                        .filter(Files::isRegularFile)
                        .filter(FileScanner::isMediaFile)
                        .count();
            } catch (Exception ignored) {

            }
        }
        return count;
    }

    /**
     * 启动扫描。
     * <p>有数据库时先在扫描线程检查其状态：环境问题 → 提示后照常扫描；版本高于本程序 → 提示后退出；
     * 损坏或缺失且可恢复 → 经 {@link #handleDbFailure} 恢复后再扫描；其余情况直接扫描。
     * 无数据库时直接 {@link #doScan}。
     *
     * @return 已有扫描在进行时返回 false
     */
    private boolean startScan() {
        // The compare-and-set lets only one scan start. A caller that loses gets false and a
        // status message instead.
        if (!scanning.compareAndSet(false, true)) {
            statusLabel.setText(I18n.translate("main.status.scanning"));
            return false;
        }
        // This is a one-shot flag: it is cleared as soon as it is used.
        if (armLoadingOverlayOnScanStart) {
            armLoadingOverlayOnScanStart = false;
            showLoadingOverlay(true);
        }
        scanStartTimeMs = System.currentTimeMillis();
        WarmupScheduler.getInstance().markScanning(true);
        MediaBackupService.getInstance().setScanning(true);
        List<Path> watchPaths = config.getEnabledWatchPaths();

        // 新扫描不继承旧选中
        clearSelection();

        Map<String, PhotoItem> knownFiles = new HashMap<>();
        Map<String, List<String>> restoredTags = new HashMap<>();
        Map<String, Object[]> restoredFolderMetas = new HashMap<>();

        if (db != null) {
            scanExecutor.submit(() -> {
                // The database is opened on the scan thread, so a slow or failing open does not
                // block the UI.
                db.open();
                // 1) 环境问题：提示用户，照常扫描，不触发恢复流程
                if (db.isFailed() && db.isEnvironmentError()) {
                    Log.warn(() -> "[PV-DB-RECOVER] 环境问题，提示用户重启");
                    Platform.runLater(() -> org.cyrafen.ui.Dialogs.showMessageDialog(
                            stageOf(), darkMode, org.cyrafen.ui.MessageSeverity.ERROR,
                            I18n.translate("main.dialog.envError"),
                            I18n.translate("main.dialog.envErrorHint")));
                    loadKnownAndScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
                // 2) 库版本高于本程序：提示后退出，不提供恢复/重建
                } else if (db.isFailed() && db.isNewerVersion()) {
                    Log.warn(() -> "[PV-DB] 库版本高于本程序，提示后退出（不提供恢复/重建）");
                    Platform.runLater(() -> {
                        cancelLoadingTimeout();
                        showLoadingOverlay(false);
                        org.cyrafen.ui.Dialogs.showMessageDialog(
                                stageOf(), darkMode, org.cyrafen.ui.MessageSeverity.ERROR,
                                I18n.translate("main.dialog.dbTooNew"),
                                I18n.translate("main.dialog.dbTooNewHint"));
                        closeApplication();
                    });
                // 3) 库损坏 + 有备份服务 + 本会话尚未提示过：触发恢复流程
                } else if (db.isFailed() && backupService != null && !dbRecoveryPrompted) {
                    Log.info(() -> "[PV-DB-RECOVER] DB 损坏，触发恢复流程");
                    // The continuation resubmits to the scan executor, so loading and scanning
                    // stay on the scan thread after the dialog.
                    handleDbFailure(() -> scanExecutor.submit(() -> {
                        loadKnownAndScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
                    }), false);
                // 4) 损坏但已提示过或无备份服务 → 直接扫描
                } else if (db.isFailed()) {
                    if (backupService != null) {
                        Log.warn(() -> "[PV-DB-RECOVER] DB 仍损坏，已有备份服务但本会话已提示过，不再重复弹框（重启应用可重试其它备份）");
                    } else {
                        Log.warn(() -> "[PV-DB-RECOVER] DB 损坏但无备份服务，降级内存模式");
                    }
                    loadKnownAndScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
                // 5) 库文件缺失 + 有备份 + 本会话尚未提示过 → 恢复选择
                } else if (db.isFileMissing() && db.hasBackups() && !dbRecoveryPrompted) {
                    Log.info(() -> "[PV-DB-RECOVER] 库文件缺失但检测到备份，触发恢复选择");
                    handleDbFailure(() -> scanExecutor.submit(() -> {
                        loadKnownAndScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
                    }), true);
                } else {
                    if (db.isFileMissing() && db.hasBackups()) {
                        Log.warn(() -> "[PV-DB-RECOVER] 库文件缺失且存在历史备份，但本会话已提示过，不再重复弹框（重启应用可重试）");
                    }
                    loadKnownAndScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
                }
            });
        } else {
            // Without a database there is nothing to open or recover, so the scan starts at once
            // with empty maps.
            doScan(watchPaths, knownFiles, restoredTags, restoredFolderMetas);
        }
        return true;
    }

    private boolean rootSelected;
    private boolean flatGalleryDirty = true;

    private void loadKnownAndScan(List<Path> roots,
                                  Map<String, PhotoItem> known,
                                  Map<String, List<String>> restoredTags,
                                  Map<String, Object[]> restoredFolderMetas) {
        try {
            if (db != null) db.ensureOpen();
            long loadT0 = System.currentTimeMillis();
            known.putAll(db.loadAllPhotos());
            restoredTags.putAll(db.loadTags());
            restoredTagDictionary = db.loadTagDictionary();
            restoredFolderMetas.putAll(db.loadFolderMetas());
            Log.info(() -> "[TEST-PERF] DB加载已知记录: photos=" + known.size()
                    + " tags=" + restoredTags.size()
                    + " folders=" + restoredFolderMetas.size()
                    + " 耗时=" + (System.currentTimeMillis() - loadT0) + "ms");
            doScan(roots, known, restoredTags, restoredFolderMetas);
        } catch (Throwable e) {
            CrashHandler.handleFatal(e);
            Log.error(() -> "[PV-SCAN] 扫描前置加载异常，释放 scanning 防卡死：" + e, e);
            javafx.application.Platform.runLater(() -> {
                scanning.set(false);
                WarmupScheduler.getInstance().markScanning(false);
                MediaBackupService.getInstance().setScanning(false);
            });
        }
    }

    private void doScan(List<Path> roots,
                        Map<String, PhotoItem> known,
                        Map<String, List<String>> restoredTags,
                        Map<String, Object[]> restoredFolderMetas) {
        if (bootReconPending) {
            Log.info(() -> "[PV-RECON] ⟲ 开机对账开始：库基线=" + known.size()
                    + " 条，核对根=" + roots + "（磁盘消失的基线文件将被判删，未变更文件直接复用）");
        }
        // Each scan starts with the cancel and cap flags cleared on the scan thread, before any FX
        // work is queued, so results from an earlier scan cannot stop or truncate this one.
        scanCancelled.set(false);
        scanHitLicenseWall = false;
        startupLoadTruncated = false;
        droppedAtCap = false;
        int[] batchCount = {0};
        scanTotalFxWaitMs = 0;
        scanMaxFxWaitMs = 0;
        scanBatchCountSummary = 0;

        lastScanTreeRebuildMs = 0;

        javafx.application.Platform.runLater(() -> {

            master.clear();
            byPath.clear();
            purgedPaths.clear();
            removedTombstones.clear();
            buckets.clear();
            folderMetas.clear();
            folderCounts.clear();
            preCountedFolders.clear();
            unreadCounts.clear();
            tagMap.clear();
            allTags.clear();
            allTags.addAll(restoredTagDictionary);
            lastStats = null;
            favCount = 0;
            galleryList.getItems().clear();
            gallerySyncedSize = 0;
            flatGalleryDirty = true;
            showEmptyState(false);

            if (scanStatusBox != null && scanStatusBox.isVisible()) {
                scanStatusBox.setVisible(false);
                scanStatusBox.setManaged(false);
                if (welcomeHintRow != null) {
                    welcomeHintRow.setVisible(true);
                    welcomeHintRow.setManaged(true);
                }
            }
            scanProgress.setVisible(true);
            scanProgress.setManaged(true);
            scanProgress.setProgress(-1);
            stopScanBtn.setVisible(true);
            stopScanBtn.setManaged(true);
            // Array holder so the count can be updated from the batch lambdas; they all run on the
            // FX thread.
            final int[] skipped = {0};

            // The restore list is built from the full baseline. Tags and folder metadata are
            // applied only in the last batch, after every restored item is in byPath.
            List<PhotoItem> restoreList = new ArrayList<>(known.values());
            // On the FREE tier only the newest maxDevices items by capture time are restored;
            // startupLoadTruncated records that the rest were left out.
            if (LicenseTier.getTier() == LicenseTier.Tier.FREE) {
                int freeCap = LicenseTier.maxDevices();
                if (restoreList.size() > freeCap) {
                    startupLoadTruncated = true;
                    restoreList.sort((a, b) -> Long.compare(b.captured(), a.captured()));
                    restoreList = new ArrayList<>(restoreList.subList(0, freeCap));
                }
            }
            final List<PhotoItem> toRestore = restoreList;
            final int batchSize = 1000;
            final int knownTotal = restoreList.size();
            // Ceiling division, for the log only: 2500 known items with batchSize 1000 give 3
            // batches.
            final int batchTotal = (knownTotal + batchSize - 1) / batchSize;
            final long restoreT0 = System.currentTimeMillis();
            Log.info(() -> "[RESTORE.info] 开始恢复已知记录: total=" + knownTotal
                    + " batches=" + batchTotal + " batchSize=" + batchSize);
            // Each batch is a separate runLater, so the FX thread can repaint between batches.
            // Batches are posted in order from inside the outer runLater, so they always run after
            // the reset above.
            for (int start = 0; start < restoreList.size(); start += batchSize) {
            final int startIdx = start;
            final int end = Math.min(start + batchSize, restoreList.size());
            final boolean isLast = (end >= restoreList.size());
            final int totalAll = knownTotal;
            final int batchIndex = start / batchSize + 1;
            javafx.application.Platform.runLater(() -> {
                long batchStart = System.currentTimeMillis();
                for (int i = startIdx; i < end; i++) {
                    PhotoItem p = toRestore.get(i);
                    // A path already in removedTombstones is judged deleted, so it is skipped and
                    // never re-added to the gallery by a restore batch that lands after the
                    // removal.
                    if (removedTombstones.contains(p.absolutePath())) {
                        skipped[0]++;
                        continue;
                    }

                    master.add(p);
                    byPath.put(p.path(), p);
                    buckets.computeIfAbsent(p.yearMonth(), k -> new ArrayList<>()).add(p);
                    folderCounts.merge(p.path().getParent(), 1, Integer::sum);
                    accumulateFolderSortDate(p.path().getParent(), p.captured());

                    if (isFavNotInAlbum(p)) adjustFavCount(1);
                    adjustMediaCount(p, 1);
                }
                long batchMs = System.currentTimeMillis() - batchStart;
                // Logs only batches 1 and 2, every fifth batch and the last one, to keep large
                // restores from flooding the log.
                if (batchIndex <= 2 || isLast || batchIndex % 5 == 0) {
                    Log.info(() -> "[RESTORE.info] batch#" + batchIndex
                            + " done: items=" + end + "/" + totalAll
                            + " batchMs=" + (int) batchMs + "ms");
                }
                if (isLast) {
                    int totalRestoreMs = (int) (System.currentTimeMillis() - restoreT0);
                    Log.info(() -> "[WELCOME] doScan lastBatch: welcomeVisible="
                            + (welcomePane != null && welcomePane.isVisible())
                            + " rootSelected=" + rootSelected
                            + " totalKnown=" + totalAll
                            + " totalRestoreMs=" + totalRestoreMs);
                    // Tags whose path was not restored, because of the FREE cap or a tombstone,
                    // are dropped here: byPath has no item for them.
                    for (Map.Entry<String, List<String>> entry : restoredTags.entrySet()) {
                        PhotoItem p = byPath.get(Path.of(entry.getKey()));
                        if (p != null) {
                            tagMap.put(p, new ArrayList<>(entry.getValue()));
                            allTags.addAll(entry.getValue());
                        }
                    }

                    for (var entry : restoredFolderMetas.entrySet()) {
                        Path folderPath = Path.of(entry.getKey());
                        String fDisplayName = (String) entry.getValue()[0];
                        Long fSortDate = (Long) entry.getValue()[1];
                        String fColor = (String) entry.getValue()[2];
                        FolderMeta existing = folderMetas.get(folderPath);
                        // Stored folder metadata only overrides folders that already have an
                        // entry. A null field keeps the current value, so a saved colour alone
                        // does not clear the display name or sort date.
                        if (existing != null && (fDisplayName != null || fSortDate != null || fColor != null)) {
                            long effectiveSortDate = fSortDate != null ? fSortDate : existing.sortDate();
                            String effectiveDisplayName = fDisplayName != null ? fDisplayName : existing.displayName();
                            String effectiveColor = fColor != null ? fColor : existing.color();
                            folderMetas.put(folderPath, new FolderMeta(folderPath, effectiveDisplayName,
                                    effectiveSortDate, effectiveColor));
                        }
                    }
                    recomputeMediaCount();
                    rebuildGallery();
                    if (totalAll > 0) {
                        Log.info(() -> "[TEST-PERF] 已知记录恢复完成: 总数=" + totalAll
                                + " 分桶=" + buckets.size() + " 文件夹=" + folderMetas.size());
                    }
                    showLoadingOverlay(false);
                    if (skipped[0] > 0) {
                        int skippedCount = skipped[0];
                        Log.info(() -> "[PV-RECON] 恢复时跳过已判删条目=" + skippedCount
                                + "（删除差集早于恢复落地，防灰格复活）");
                    }
                    // Existence recon gets the full known map, not the capped restore list, so it
                    // checks every stored path.
                    startStartupExistenceRecon(known);
                }
            });
            }
        });

        scanExecutor.submit(() -> {
            try {

                // Folder enumeration runs only on a first load (empty baseline) outside the FREE
                // tier. Its result is published on the FX thread before the traversal batches
                // arrive.
                // Room at the start: a cap reached exactly at a batch end still sets off the wall.
                boolean startedWithRoom = freeRoomForNew() > 0;
                if (known.isEmpty() && !appExiting.get()
                        && org.cyrafen.license.LicenseTier.getTier()
                        != org.cyrafen.license.LicenseTier.Tier.FREE) {
                    Map<Path, long[]> enumResult = enumerateMediaFolders(roots);
                    if (!enumResult.isEmpty()) {
                        Platform.runLater(() -> publishEnumerationResult(enumResult));
                    }
                }

                new FileScanner().scan(roots, new FileScanner.Listener() {
            @Override
            public void onBatch(List<PhotoItem> batch, int totalSoFar) {
                List<PhotoItem> existing = new ArrayList<>(batch);
                // Drops files already gone from disk and paths purged during this scan, so neither
                // is shown nor saved.
                existing.removeIf(p -> !p.path().toFile().exists()
                        || purgedPaths.contains(p.absolutePath()));
                if (existing.isEmpty()) return;

                // When no quota is left, only items already in the baseline are accepted, as
                // refreshes. Any new item dropped marks the round as droppedAtCap.
                int allowed = freeQuota(existing.size());

                List<PhotoItem> toAdd;
                if (allowed <= 0) {
                    List<PhotoItem> knownOnly = knownOnly(existing, known);
                    if (knownOnly.size() < existing.size()) droppedAtCap = true;
                    if (knownOnly.size() < existing.size() && startedWithRoom) { scanHitLicenseWall = true; notifyLicenseWall(); scanCancelled.set(true); }
                    if (knownOnly.isEmpty()) return;
                    toAdd = knownOnly;
                } else {
                    // Partial quota: only the first `allowed` new items are kept; the trimmed
                    // remainder triggers the license wall below.
                    toAdd = allowed < existing.size()
                            ? new ArrayList<>(existing.subList(0, allowed))
                            : existing;
                }
                batchCount[0]++;

                long fxStart = System.currentTimeMillis();
                org.cyrafen.runtime.FxBatcher.getInstance().enqueue(() -> {
                    long fxWait = System.currentTimeMillis() - fxStart;
                    scanTotalFxWaitMs += fxWait;
                    if (fxWait > scanMaxFxWaitMs) scanMaxFxWaitMs = fxWait;
                    scanBatchCountSummary++;
                    for (PhotoItem photo : toAdd) {
                        // The check is repeated on the FX thread, because the file may be deleted
                        // or purged between the scan thread and this callback.
                        if (!photo.path().toFile().exists()
                                || purgedPaths.contains(photo.absolutePath())) continue;
                        PhotoItem previous = byPath.get(photo.path());
                        // A rescanned path replaces its old item. Counts, bucket, folder count and
                        // selection are undone for the old item, and favourite, rotation and tags
                        // carry over, so user edits survive a rescan.
                        if (previous != null) {
                            if (isFavNotInAlbum(previous)) adjustFavCount(-1);
                            adjustMediaCount(previous, -1);
                            master.remove(previous);
                            List<PhotoItem> oldBucket = buckets.get(previous.yearMonth());
                            if (oldBucket != null) {
                                oldBucket.remove(previous);
                                // Empty buckets are removed so no empty month group remains in the
                                // gallery.
                                if (oldBucket.isEmpty()) buckets.remove(previous.yearMonth());
                            }
                            folderCounts.merge(previous.path().getParent(), -1, Integer::sum);
                            photo.setFavorite(previous.favorite());
                            // The favourite count is decremented for the old item above and
                            // incremented again here once the flag has been copied, so the net
                            // change is zero.
                            if (isFavNotInAlbum(photo)) adjustFavCount(1);
                            photo.setUserRotation(previous.userRotation());
                            List<String> savedTagList = tagMap.remove(previous);
                            if (savedTagList != null && !savedTagList.isEmpty()) {
                                tagMap.put(photo, savedTagList);
                            }
                            selection.remove(previous);
                        }
                        master.add(photo);
                        byPath.put(photo.path(), photo);
                        buckets.computeIfAbsent(photo.yearMonth(), k -> new ArrayList<>()).add(photo);

                        // Folders in preCountedFolders already have a count, so counting again
                        // here would double it.
                        if (!preCountedFolders.contains(photo.path().getParent())) {
                            folderCounts.merge(photo.path().getParent(), 1, Integer::sum);
                        }
                        accumulateFolderSortDate(photo.path().getParent(),
                                photo.captured());
                        adjustMediaCount(photo, 1);

                        if (photo.kind() == MediaKind.IMAGE
                                && !screenshotPaths.contains(photo.path().toString())
                                && ScreenshotDetector.isScreenshot(photo.name(),
                                    photo.path().toString(), photo.pixelWidth(), photo.pixelHeight())) {
                            screenshotPaths.add(photo.path().toString());
                            if (db != null) db.markScreenshot(photo.path().toString());
                        }
                    }

                    if (firstScanOfSession) markStartupNewItems(toAdd);
                    updateScanProgress(totalSoFar);
                    showLoadingOverlay(false);
                    updateScanStatusProgress(master.size());

                    if (!appExiting.get()) {
                        long syncStart = System.currentTimeMillis();
                        incrementalGallerySync();
                        long syncMs = System.currentTimeMillis() - syncStart;
                        if (syncMs > 50) {
                            Log.warn(() -> "[PV-ACCEPT] ⚠ incrementalSync 超50ms: " + syncMs
                                    + "ms 总条目=" + master.size());
                        }

                        long now = System.currentTimeMillis();
                        // The folder tree is rebuilt on every tenth batch or when 500 ms have
                        // passed, not on every batch, so the FX thread keeps up.
                        if (batchCount[0] % 10 == 0
                                || now - lastScanTreeRebuildMs >= 500) {
                            lastScanTreeRebuildMs = now;
                            buildFolderTree();
                        }
                    }

                    if (batchCount[0] == 1 || batchCount[0] % 10 == 0) {
                        Log.info(() -> "[TEST-PERF] 批次#" + batchCount[0] + " 本批=" + batch.size()
                                + " 累计=" + totalSoFar + " FX等待=" + fxWait
                                + "ms 堆=" + MemoryMonitor.getInstance().getUsedHeapMb()
                                + "MB/" + MemoryMonitor.getInstance().getMaxHeapMb() + "MB");
                    }
                });

                // Saving happens on the scan thread after the UI work is queued, so disk writes do
                // not hold up the FX thread.
                if (db != null) db.saveItems(toAdd);

                // Only a partial quota reaches here. Cancelling makes the stop supplier return
                // true, so the scanner stops and the code after scan() finishes as cancelled.
                if (allowed > 0 && toAdd.size() < existing.size()) {
                    scanHitLicenseWall = true;
                    notifyLicenseWall();
                    scanCancelled.set(true);
                }
            }

            @Override
            public void onReused(List<PhotoItem> reused, int totalSoFar) {
                bootReconReused.addAndGet(reused.size());
                Platform.runLater(() -> {
                    if (appExiting.get()) return;
                    if (appExiting.get() || scanCancelled.get()) return;

                    statusLabel.setText(I18n.formatMessage("main.status.reused", totalSoFar));
                });
            }

            @Override
            public void onRemoved(Set<String> removedPaths) {

                // If new items were dropped at the cap this round, the removal diff is not
                // applied, following the log's reasoning that it cannot be trusted.
                if (droppedAtCap) {
                    Log.info(() -> "[PV-SCAN] 库满轮次：跳过删除差集（本轮有新增被丢弃，判删不可信） paths="
                            + removedPaths.size());
                    return;
                }
                int newCount = 0;
                // Paths already counted by existence recon are left out, so bootReconRemoved does
                // not count a deletion twice.
                for (String p : removedPaths) if (!reconRemovedPaths.contains(p)) newCount++;
                bootReconRemoved.addAndGet(newCount);
                applyRemovedPaths(removedPaths);
            }

            @Override
            public void onDone(FileScanner.ScanSummary stats) {

                javafx.application.Platform.runLater(() -> {
                    if (appExiting.get()) return;
                    finishScan(stats, "main.status.scanDone", false);
                });
            }
        }, () -> appExiting.get() || scanCancelled.get(), known);

                // A cancelled scan never reaches onDone, so it is finished here. On app exit no
                // finish is run.
                if (scanCancelled.get() && !appExiting.get()) {

                    Platform.runLater(() -> finishScan(null, null, true));
                }
            } catch (Throwable e) {
                CrashHandler.handleFatal(e);
                Log.error(() -> "[PV-SCAN] 增量扫描异常，强制收尾防 scanning 卡死：" + e, e);
                Platform.runLater(() -> finishScan(null, null, true));
            }
        });
    }

    private void startStartupExistenceRecon(Map<String, PhotoItem> known) {
        // Runs only during a boot reconciliation with a non-empty baseline. It runs alongside the
        // traversal and stops on exit or cancel.
        if (!bootReconPending || known == null || known.isEmpty()) return;

        List<Path> reconRoots = config.getEnabledWatchPaths();
        Log.info(() -> "[PV-RECON] ⟲ 存在性对账开始（与遍历并行）：库内路径="
                + known.size() + " 根=" + reconRoots);
        ExistenceChecker.check(known.keySet(), reconRoots, gone -> {
            Platform.runLater(() -> {
                if (appExiting.get()) return;
                // Gone paths are recorded before they are applied, so the onRemoved count can skip
                // them.
                reconRemovedPaths.addAll(gone);
                bootReconRemoved.addAndGet(gone.size());
                applyRemovedPaths(gone);
            });
        }, () -> appExiting.get() || scanCancelled.get());
    }
    /** albumId → albumName 映射。 */
    private final Map<Integer, String> albumMap = new LinkedHashMap<>();
    private int suppressTreeFilter;

    /**
     * 接收已被外部删除的条目路径集合：在 FX 线程把它们从 byPath / master / buckets / tagMap /
     * selection / folderCounts / folderMetas 里摘除，并在后台线程清除缓存与库记录。空集直接返回。
     */
    private void applyRemovedPaths(Set<String> removedPaths) {
        if (removedPaths == null || removedPaths.isEmpty()) return;
        // The in-memory maps and lists are touched only on the FX thread. A task queued by
        // runLater may run after shutdown has begun, so it re-checks appExiting.
        Runnable removeFromMemory = () -> {
            if (appExiting.get()) return;
            List<PhotoItem> removedItems = new ArrayList<>();
            for (String p : removedPaths) {
                PhotoItem pi;
                try {
                    // Path.of throws on a malformed string; that path is still passed to the
                    // background purge below.
                    pi = byPath.remove(Path.of(p));
                } catch (RuntimeException e) {
                    // 非法路径：跳过内存摘除，库/缓存仍由后台清理
                    Log.warn(() -> "[PV-RECON] 删除差集含非法路径，跳过内存摘除：" + p);
                    pi = null;
                }
                if (pi == null) {
                    // 内存无此条目：记墓碑
                    removedTombstones.add(p);
                    // Paths already in reconRemovedPaths are expected to be absent from memory, so
                    // only unexpected misses are logged.
                    if (!reconRemovedPaths.contains(p))
                        Log.warn(() -> "[PV-RECON] 删除差集命中但内存无此条目，仍清库/缓存：" + p);
                    continue;
                }
                removedItems.add(pi);
                if (isFavNotInAlbum(pi)) adjustFavCount(-1);
                adjustMediaCount(pi, -1);
                master.remove(pi);
                List<PhotoItem> b = buckets.get(pi.yearMonth());
                if (b != null) {
                    b.remove(pi);
                    if (b.isEmpty()) buckets.remove(pi.yearMonth());
                }
                tagMap.remove(pi);
                selection.remove(pi);
                Path f = pi.path().getParent();
                folderCounts.merge(f, -1, Integer::sum);
                // When a folder's count reaches zero, its metadata and its database folder record
                // go with it.
                if (folderCounts.getOrDefault(f, 0) <= 0) {
                    folderCounts.remove(f);
                    folderMetas.remove(f);
                    if (db != null) db.deleteFolders(Set.of(f.toString()));
                }
            }
            WarmupScheduler.getInstance().forget(removedItems);
            rebuildGallery();
        };
        if (Platform.isFxApplicationThread()) {
            removeFromMemory.run();
        } else {
            Platform.runLater(removeFromMemory);
        }

        // 缓存与库记录在后台线程清理
        Set<String> purgeSet = Set.copyOf(removedPaths);
        // This purge runs alongside the FX-side removal with no ordering between them.
        Thread.ofPlatform().daemon(true).name("recon-purge").start(() -> {
            try {
                if (diskCache != null) {
                    for (String p : purgeSet) diskCache.evict(p);
                }
                if (db != null) db.deleteItems(purgeSet);
            } catch (Throwable e) {
                Log.error(() -> "[PV-RECON] 删除差集清理库/缓存异常：" + e, e);
            }
        });
    }

    // 更新扫描进度（累计计数）
    private void updateScanProgress(int totalSoFar) {
        // Late progress events are dropped so they cannot overwrite the stopped or done text set
        // by finishScan.
        if (scanCancelled.get()) return;
        if (!scanning.get()) return;
        statusLabel.setText(I18n.formatMessage("main.status.scanProgress", totalSoFar));
    }

    @FXML
    private void onStopScan() {
        if (!scanning.get() || appExiting.get()) return;
        scanCancelled.set(true);
        // Null stats and doneKey take the stopped branch in finishScan.
        finishScan(null, null, true);
    }

    // 扫描收尾：stats=正常完成，null=被中止。只执行一次。
    private void finishScan(FileScanner.ScanSummary stats, String doneKey, boolean stopped) {
        // Stop and normal completion can both reach this; only the caller that flips scanning from
        // true to false runs the teardown, and every later call returns here.
        if (!scanning.compareAndSet(true, false)) return; // 已收尾
        long _scanFinishMs = System.currentTimeMillis();
        WarmupScheduler.getInstance().markScanning(false);
        MediaBackupService.getInstance().setScanning(false);
        if (scanStartTimeMs > 0) Log.info(() -> "[STARTUP] 扫描耗时=" + (System.currentTimeMillis() - scanStartTimeMs) + "ms 条目数=" + master.size());
        // 开机对账收尾：打印结果。stats==null = 被中止/触顶/异常。
        if (bootReconPending) {
            bootReconPending = false;
            reconRemovedPaths.clear();
            // Null stats means the scan was stopped, capped or failed, so no deletions were
            // checked this round.
            if (stats == null) {
                Log.info(() -> "[PV-RECON] ⚠ 开机对账中止：扫描被停止/触顶/异常收尾，删除差集段未执行（本轮未判删任何文件，库数据未做删除核对）");
            } else {
                int scanned = stats.images() + stats.videos() + stats.audio();
                final int total = scanned, imgs = stats.images(), vids = stats.videos(), auds = stats.audio();
                // New or changed equals scanned minus reused, floored at 0. Example: 120 scanned
                // and 100 reused gives 20; 130 reused gives 0.
                int itemsAfterDb = Math.max(0, total - bootReconReused.get());
                Log.info(() -> "[PV-RECON] ✓ 开机对账结束：本轮扫到=" + total
                        + "（图=" + imgs + " 视频=" + vids + " 音频=" + auds + "） 复用未变更=" + bootReconReused.get()
                        + " 新增/变更=" + itemsAfterDb + " 判定删除=" + bootReconRemoved.get() + " 读不开条目=" + stats.unreadable()
                        + " 库内条目=" + master.size());
            }
        }
        scanProgress.setVisible(false);
        scanProgress.setManaged(false);
        stopScanBtn.setVisible(false);
        stopScanBtn.setManaged(false);
        lastStats = stats;

        // 持久化目录排序日期
        if (db != null) {
            Map<String, Long> fd = new HashMap<>();
            for (Map.Entry<Path, FolderMeta> e : folderMetas.entrySet())
                fd.put(e.getKey().toString(), e.getValue().sortDate());
            db.saveFolderDates(fd);
        }

        sortBuckets();
        loadAlbums();
        loadVirtualGroups();
        if (db != null) {
            screenshotPaths = db.getScreenshotPaths();
        }
        Log.info(() -> "[TEST-PERF] finishScan 收尾: sortBuckets+loadAlbums+loadVirtualGroups=" + (System.currentTimeMillis() - _scanFinishMs) + "ms");
        Log.info(() -> "[PV.info] finishScan: 相册数=" + albumMap.size() + " albumIndex条目=" + albumIndex.size() + " favCount=" + favCount);
        long _treeMs = System.currentTimeMillis();
        Log.info(() -> "[WELCOME] finishScan: welcomeVisible=" + (welcomePane != null && welcomePane.isVisible()) + " rootSelected=" + rootSelected + " suppressTreeFilter=" + suppressTreeFilter);
        // 清理已不在任何监控目录下的条目
        purgeStaleRecords();
        buildFolderTree();
        buildEraTree();
        recomputeMediaCount();
        rebuildGallery();
        Log.info(() -> "[TEST-PERF] finishScan 收尾: 树构建+网格重建=" + (System.currentTimeMillis() - _treeMs) + "ms 总耗时=" + (System.currentTimeMillis() - _scanFinishMs) + "ms");
        // 扫描总结日志
        {
            // Copied into locals because the lambda needs effectively final values; a single batch
            // of 100 ms or more is flagged.
            long _so = scanTotalFxWaitMs, _mo = scanMaxFxWaitMs; int _b = scanBatchCountSummary;
            Log.info(() -> "[PV-ACCEPT] 扫描总结: 条目=" + master.size() + " 批次=" + _b
                    + " FX累计等待=" + _so + "ms 最大单批FX等待=" + _mo + "ms"
                    + (_mo >= 100 ? " ⚠ 存在>100ms阻塞" : " ✓ 无>100ms阻塞")
                    + " 收尾总耗时=" + (System.currentTimeMillis() - _scanFinishMs) + "ms");
        }
        if (stopped) {
            statusLabel.setText(I18n.formatMessage("main.status.scanStopped", master.size()));
        } else {
            // When stopped is false, stats and doneKey must be non-null, or this throws.
            StringBuilder sb = new StringBuilder(I18n.formatMessage(doneKey, stats.total()));
            if (stats.unreadable() > 0) sb.append(I18n.formatMessage("main.status.scanUnreadable", stats.unreadable()));
            statusLabel.setText(sb.toString());
        }
        // 按 master 重新计算预计数目录的条目数
        if (!preCountedFolders.isEmpty()) {
            // Recounts by walking master once per folder, so cost is folders × items; the set is
            // emptied afterwards.
            for (Path f : preCountedFolders) {
                int cnt = 0; for (PhotoItem pi : master) if (f.equals(pi.path().getParent())) cnt++;
                folderCounts.put(f, cnt);
            }
            preCountedFolders.clear();
        }

        if (scanStatusBox != null && scanStatusBox.isVisible()) {
            if (!stopped && stats != null)
                showScanComplete(stats.total(), stats.images(), stats.videos(), stats.audio());
            else if (stopped)
                showScanComplete(master.size(), 0, 0, 0);
        }

        boolean empty = master.isEmpty();
        boolean welcomeShown = welcomePane != null && welcomePane.isVisible();
        if (welcomeShown && rebuildResultLabel != null && !stopped && doneKey != null &&
            "main.status.reloadDone".equals(doneKey)) {
            String statLine = I18n.formatMessage("fxml.main.welcome.rebuildDetail",
                stats.total(), stats.images(), stats.videos(), stats.audio());
            rebuildResultLabel.setText(statLine);
        }
        rebuildScanActive = false;
        Log.info(() -> "[WELCOME.info] finishScan: master.size=" + master.size() + " welcomeVisible=" + (welcomePane != null && welcomePane.isVisible()));
        // The empty-state view is never shown while the welcome pane is visible.
        showEmptyState((empty || config.getEnabledWatchPaths().isEmpty()) && !welcomeShown);
        showLoadingOverlay(false);
        firstScanOfSession = false;
        warmupLibEpoch.incrementAndGet();
        hideScanToast();
        startWatcher();
        drainPendingWatch();
        maybeReconcileAfterOverflow();

        // 兜底重建：收尾后若 master 仍在增长，再重建一次视图
        int capturedSize = master.size();
        Platform.runLater(() -> {
            if (master.size() > capturedSize) {
                Log.info(() -> "[PV.info] 延迟兜底重建: master=" + master.size()
                        + " folderMetas=" + folderMetas.size() + " buckets=" + buckets.size());
                sortBuckets();
                buildFolderTree();
                buildEraTree();
                recomputeMediaCount();
                rebuildGallery();
                showEmptyState(master.isEmpty() || config.getEnabledWatchPaths().isEmpty());
            }
        });
        // 激活后若本轮曾被上限截断，则重新扫描一次
        if (pendingRescanAfterActivation) {
            // Cleared before the check, so one activation causes at most one rescan. It is queued
            // with runLater so that startScan runs after this teardown has finished.
            pendingRescanAfterActivation = false;
            if (LicenseTier.getTier() != LicenseTier.Tier.FREE
                    && (scanHitLicenseWall || startupLoadTruncated || droppedAtCap)
                    && !config.getEnabledWatchPaths().isEmpty() && !appExiting.get())
                Platform.runLater(this::startScan);
        }
    }

    // 扫描后主动清理已不在任何监控目录下的废弃条目
    private void purgeStaleRecords() {
        List<Path> enabledPaths = config.getEnabledWatchPaths();
        // With no enabled watch path, every item would look stale; return instead of wiping the
        // library.
        if (enabledPaths.isEmpty()) return;

        List<PhotoItem> stale = new ArrayList<>();
        for (PhotoItem pi : master) {
            boolean ok = false;
            for (Path ep : enabledPaths) {
                // Path.startsWith compares whole name elements, so "/a/bc" is not under "/a/b".
                if (pi.path().startsWith(ep)) { ok = true; break; }
            }
            if (!ok) stale.add(pi);
        }
        if (stale.isEmpty()) return;

        Log.info(() -> "[PV-CLEAN] 发现 " + stale.size() + " 条死数据，主动清除");

        Set<String> stalePaths = new HashSet<>();
        Set<Path> emptyFolders = new HashSet<>();
        for (PhotoItem pi : stale) {
            stalePaths.add(pi.path().toString());
            Path f = pi.path().getParent();
            byPath.remove(pi.path());
            if (isFavNotInAlbum(pi)) adjustFavCount(-1);
            adjustMediaCount(pi, -1);
            master.remove(pi);
            List<PhotoItem> b = buckets.get(pi.yearMonth());
            if (b != null) {
                b.remove(pi);
                if (b.isEmpty()) buckets.remove(pi.yearMonth());
            }
            tagMap.remove(pi);
            selection.remove(pi);
            folderCounts.merge(f, -1, Integer::sum);
            // Empty folders are collected here and deleted from the database in one call after the
            // loop.
            if (folderCounts.getOrDefault(f, 0) <= 0) {
                folderCounts.remove(f);
                folderMetas.remove(f);
                emptyFolders.add(f);
            }
        }

        if (db != null) {
            db.deleteItems(stalePaths);
            if (!emptyFolders.isEmpty()) {
                Set<String> folderPaths = emptyFolders.stream().map(Path::toString).collect(Collectors.toSet());
                db.deleteFolders(folderPaths);
            }
        }
        if (diskCache != null) {
            for (String p : stalePaths) diskCache.evict(p);
        }

        Log.info(() -> "[PV-CLEAN] 死数据清除完成: 文件=" + stale.size() + " 文件夹=" + emptyFolders.size());
    }

    /**
     * 清除落在 {@code oldRoots} 下、且不被 {@code newRoots} 重新覆盖的条目：库记录、缩略图缓存与预热队列。
     */
    private void purgeRemovedFolders(List<Path> oldRoots, List<Path> newRoots) {
        if (oldRoots == null || oldRoots.isEmpty()) return;

        // 是否落在「本次被移除且未被新目录覆盖」的旧目录下
        Predicate<Path> isRemoved = p -> {
            boolean inOld = false;
            for (Path o : oldRoots) if (p.startsWith(o)) { inOld = true; break; }
            if (!inOld) return false;
            for (Path n : newRoots) if (p.startsWith(n)) return false;
            return true;
        };
        // db 已关闭时跳过所有库操作
        boolean dbAlive = (db != null && !db.isClosed());
        // Database strings that are not valid paths are treated as not removed and kept.
        Predicate<String> elseHit = s -> {
            try { return isRemoved.test(Path.of(s)); }
            catch (Exception ignored) { return false; }
        };

        Set<String> itemPaths = new HashSet<>();
        List<PhotoItem> purgedItems = new ArrayList<>();
        if (dbAlive) {
            for (String p : db.listItemPaths()) if (elseHit.test(p)) itemPaths.add(p);
        }
        for (PhotoItem pi : master) if (isRemoved.test(pi.path())) {
            itemPaths.add(pi.path().toString()); purgedItems.add(pi);
        }

        Set<String> folderKeys = new HashSet<>();
        if (dbAlive) {
            for (String p : db.listFolderPaths()) if (elseHit.test(p)) folderKeys.add(p);
        }
        // 按旧目录前缀查询库内残留记录
        String[] likePats = oldRoots.stream().map(r -> r.toString() + "%").toArray(String[]::new);
        Set<String> residualFolders = new HashSet<>(), residualItems = new HashSet<>();
        // Seeded with the item paths, so thumbnail eviction also covers every purged item.
        Set<String> residualTombs = new HashSet<>(itemPaths);
        if (dbAlive) {
            for (String p : db.findFolderRecords(likePats)) if (elseHit.test(p)) residualFolders.add(p);
            for (String p : db.findItemRecords(likePats))   if (elseHit.test(p)) residualItems.add(p);
            for (String p : db.findTombstones(likePats))    if (elseHit.test(p)) residualTombs.add(p);
        }
        residualFolders.addAll(itemPaths);
        residualItems.addAll(itemPaths);
        // When nothing matches, return before the epoch bump and without starting a purge thread.
        if (itemPaths.isEmpty() && folderKeys.isEmpty() && residualFolders.isEmpty()
                && residualItems.isEmpty() && residualTombs.isEmpty()) return;

        if (dbAlive) {
            if (!itemPaths.isEmpty()) db.deleteItems(itemPaths);
            if (!residualItems.isEmpty()) db.purgeItems(residualItems);
            if (!residualFolders.isEmpty()) db.deleteFolders(residualFolders);
            if (!folderKeys.isEmpty()) db.deleteFolders(folderKeys);
            if (!residualTombs.isEmpty()) db.deleteTombstones(residualTombs);
        }

        // 缩略图缓存在后台线程清除，失败忽略
        if (diskCache != null && !residualTombs.isEmpty()) {
            Set<String> purgeKeys = Set.copyOf(residualTombs);
            // Daemon thread, so it does not hold the JVM open at exit; errors are ignored, and it
            // is tracked in thumbPurgeThreads.
            Thread thread = new Thread(() -> {
                try {
                    diskCache.evict(purgeKeys);
                    diskCache.compact();
                } catch (Throwable e) {}
            }, "thumb-purge");
            thread.setDaemon(true);
            thumbPurgeThreads.add(thread);
            thread.start();
        }
        warmupLibEpoch.incrementAndGet();
        if (!purgedItems.isEmpty()) {
            WarmupScheduler.getInstance().forget(purgedItems);
        }
    }


	/** 数据库恢复/重建失败：携带错误文案、回退是否完成、保留的现场目录与重开后是否仍不可用。 */
	private static final class RestoreFailedException extends RuntimeException {
		/** 原库文件是否已完整回退。 */
		final boolean rollbackComplete;
		/** 保留的现场目录；可能为 null。 */
		final Path retainedDir;
		/** 重新打开后数据库是否仍不可用。 */
		final boolean dbDead;

		RestoreFailedException(String message, boolean rollbackComplete, Path retainedDir, boolean dbDead) {
			super(message);
			this.rollbackComplete = rollbackComplete;
			this.retainedDir = retainedDir;
			this.dbDead = dbDead;
		}
	}

	/**
	 * 数据库不可用时的交互恢复：弹窗让用户选择从备份恢复或新建数据库，取消或超时则中止恢复。
	 * 选择后在扫描线程关闭连接、恢复备份或删除损坏的库文件，再重新打开数据库并调用 {@code afterRecovery}；
	 * 恢复成功时提示已恢复，恢复后仍不可用时告知保留的现场目录。
	 *
	 * @param missing true=库文件不存在；false=打开时判定损坏
	 */
	private void handleDbFailure(Runnable afterRecovery, boolean missing) {
		// These flags are set before any UI work. They are volatile because the scan thread and
		// the FX thread both read them.
		dbRecoveryPrompted = true;
		dbRecoveryInProgress = true;
		Log.info(() -> "[PV-DB-RECOVER] handleDbFailure 开始，dead=" + db.isDead());

		// 弹窗结果：非 null=从该备份恢复，null=新建数据库，异常完成=中止
		var restoreChoice = new CompletableFuture<Path>();
		Platform.runLater(() -> {
			// Stops the startup loading timeout from firing while the user is choosing.
			// releaseDbRecoveryUi schedules it again.
			cancelLoadingTimeout();
			var backups = backupService.listBackups().stream().filter(MainController::isRestorableBackup).toList();
			if (backups.isEmpty()) {
				// 无可用备份：确认则新建数据库，否则中止
				var confirm = new Alert(Alert.AlertType.WARNING);
				Dialogs.applyDialogStyleWithSeverity(confirm, darkMode, MessageSeverity.ERROR);
				confirm.setTitle(I18n.translate(missing ? "main.dialog.dbMissing" : "main.dialog.dbCorrupt"));
				confirm.setHeaderText(null);
				confirm.setContentText(I18n.translate(missing ? "main.dialog.dbMissingNoBackup" : "main.dialog.dbCorruptNoBackup") + "\n"
						+ I18n.translate("main.dialog.dbCorruptNewDb"));
				confirm.initOwner(stageOf());
				widenToFitButtons(confirm);
				var createNew = Dialogs.okButton();
				var keepEmpty = Dialogs.cancelButton();
				confirm.getButtonTypes().setAll(createNew, keepEmpty);
				// 等待超时等异常完成时关闭弹窗
				restoreChoice.whenComplete((r, ex) -> {
					if (ex != null)
						Platform.runLater(confirm::close);
				});
				// Closing the window without a button counts as cancel, which aborts recovery.
				if (confirm.showAndWait().orElse(keepEmpty) == createNew) {
					restoreChoice.complete(null);
				} else {
					restoreChoice.completeExceptionally(new CancellationException());
				}
				return;
			}
			var dialog = new Alert(Alert.AlertType.CONFIRMATION);
			Dialogs.applyDialogStyleWithSeverity(dialog, darkMode, MessageSeverity.ERROR);
			themeAsSettingsCard(dialog);
			dialog.setTitle(I18n.translate(missing ? "main.dialog.dbMissing" : "main.dialog.dbCorrupt"));
			// 自定义内容：信息卡 + 备份选择区（最新的备份在最前）
			VBox content = SettingsCards.createSeveritySection(MessageSeverity.ERROR,
					I18n.formatMessage(missing ? "main.dialog.dbMissingWithBackup" : "main.dialog.dbCorruptWithBackup", backups.size()));
			VBox btnBox = new VBox(6);
			btnBox.getStyleClass().add("dlg-btn-row");
			// A one-slot array lets the button handlers record a pick. It is read only after
			// showAndWait returns.
			Path[] chosen = {null};
			// Walks the list backwards, so the last element appears at the top. Only that button
			// gets the accent style and becomes the default button.
			for (int i = backups.size() - 1; i >= 0; i--) {
				Path backup = backups.get(i);
				String raw = backup.getFileName().toString();
				// Takes characters 0–7 of the folder name, swaps the character at index 8 for a
				// space, and keeps the rest. For example, "ABCDEFGH_IJKL" becomes "ABCDEFGH IJKL".
				// A name shorter than 9 characters throws StringIndexOutOfBoundsException.
				String ts = raw.substring(0, 8) + " " + raw.substring(9);
				Button btn = new Button(I18n.formatMessage("main.dialog.restoreTo", ts));
				btn.setMaxWidth(Double.MAX_VALUE);
				if (i == backups.size() - 1) {
					btn.getStyleClass().addAll("btn", "accent");
					btn.setDefaultButton(true);
				}
				btn.setOnAction(e -> restoreFromBackup(chosen, backup, dialog, e));
				btnBox.getChildren().add(btn);
			}
			content.getChildren().add(btnBox);
			dialog.getDialogPane().setContent(SettingsCards.wrapCard(content));

			ButtonType createBtn = new ButtonType(I18n.translate("main.dialog.createNewDb"), ButtonBar.ButtonData.NO);
			ButtonType keepBtn = Dialogs.cancelButton();
			dialog.getButtonTypes().setAll(createBtn, keepBtn);
			dialog.initOwner(stageOf());
			widenToFitButtons(dialog, createBtn);
			// 等待超时等异常完成时关闭弹窗
			restoreChoice.whenComplete((r, ex) -> {
				if (ex != null)
					Platform.runLater(dialog::close);
			});
			var choice = dialog.showAndWait();
			// A recorded backup takes priority over whatever button result the dialog reports.
			if (chosen[0] != null) {
				restoreChoice.complete(chosen[0]);
			} else if (choice.isPresent() && choice.get() == createBtn) {
				restoreChoice.complete(null);
			} else {
				restoreChoice.completeExceptionally(new CancellationException());
			}
		});

		restoreChoice
				.orTimeout(5, TimeUnit.MINUTES)
				// 恢复 IO 在扫描线程执行，不占用 FX 线程
				.thenAcceptAsync(restoreFrom -> {
					Log.info(() -> "[PV-DB-RECOVER] 用户选择: " + (restoreFrom != null ? restoreFrom : "新建数据库"));
					// A missing file plus "new database" needs no close, delete or reopen. The
					// current database is used as is.
					if (restoreFrom == null && missing) {
						// 库文件不存在且未选从备份恢复：保持空库直接继续
						Log.info(() -> "[PV-DB-RECOVER] 库缺失，保持空库直接扫描");
						afterRecovery.run();
						finishDbRecoveryUi();
						return;
					}
					long t0 = System.currentTimeMillis();
					Log.info(() -> "[PV-DB-RECOVER] 关闭连接...");
					// The connection must be closed before the backup replaces the files or the
					// corrupt file is deleted.
					db.close();
					Log.info(() -> "[PV-DB-RECOVER] 连接已关闭，耗时=" + (System.currentTimeMillis() - t0) + "ms");
					BackupManager.RestoreResult restoreResult = null;
					Path retained = null;
					RuntimeException restoreFailure = null;
					boolean restoreFailed = false;
					try {
						if (restoreFrom != null) {
							Log.info(() -> "[PV-DB-RECOVER] 从备份恢复: " + restoreFrom);
							restoreResult = backupService.restoreBackup(restoreFrom);
							restoreFailed = !restoreResult.success();
						} else {
							Log.info(() -> "[PV-DB-RECOVER] 删除损坏数据库文件...");
							retained = db.deleteCorruptFile();
							Log.info(() -> "[PV-DB-RECOVER] 数据库文件已删除，耗时=" + (System.currentTimeMillis() - t0) + "ms");
						}
					} catch (RuntimeException ex) {
						restoreFailure = ex;
					} finally {
						// 无论文件操作成败都重新打开数据库
						Log.info(() -> "[PV-DB-RECOVER] 重新打开数据库...");
						// Handles are dropped before reopen, whether the file step succeeded,
						// failed or threw.
						db.dropHandles();
						db.reopen();
					}
					boolean rebuildDead = db.isDead();
					Log.info(() -> "[PV-DB-RECOVER] awaitInit 完成，dead=" + rebuildDead + "，总耗时=" + (System.currentTimeMillis() - t0) + "ms");
					if (restoreFailure != null) {
						RuntimeException ex = restoreFailure;
						Log.error(() -> "[PV-DB-RECOVER] 重建数据库失败：" + ex.getMessage(), ex);
						// A thrown exception is reported with rollbackComplete false. The handler
						// then shows the retained folder, or the "none" text when retained is
						// null.
						throw new RestoreFailedException("重建数据库失败：" + ex.getMessage(), false, retained, rebuildDead);
					}
					if (restoreFailed) {
						BackupManager.RestoreResult failed = restoreResult;
						Log.error(() -> "[PV-DB-RECOVER] 备份恢复失败，回退" + (failed.rollbackComplete() ? "完成" : "不完整")
								+ "，重开原库 dead=" + rebuildDead + "：" + failed.error());
						throw new RestoreFailedException("备份恢复失败：" + failed.error(), failed.rollbackComplete(),
								failed.retainedDir(), rebuildDead);
					}
					Log.info(() -> "[PV-DB-RECOVER] 恢复/重建动作完成，耗时=" + (System.currentTimeMillis() - t0) + "ms");
					// 保留的现场目录，供告知指引
					Path diagDir = retained != null ? retained : (restoreResult != null ? restoreResult.retainedDir() : null);
					// Even when the reopened database is still dead, afterRecovery runs so loading
					// continues in degraded mode.
					if (rebuildDead) {
						Log.error(() -> "[PV-DB] 恢复后仍然失败，弹窗告知后降级内存模式");
						afterRecovery.run();
						notifyRecoveryUnavailableAndFinish(diagDir);
						return;
					}
					Log.info(() -> "[PV-DB] 恢复成功，继续加载");
					Log.info(() -> "[PV-DB-RECOVER] 执行 afterRecovery...");
					afterRecovery.run();
					Log.info(() -> "[PV-DB-RECOVER] afterRecovery 完成");
					Platform.runLater(() -> {
						Dialogs.showMessageDialog(stageOf(), darkMode, MessageSeverity.INFO,
								I18n.translate("main.dialog.recoverySuccessTitle"), I18n.translate("main.dialog.recoverySuccessHint"));
						releaseDbRecoveryUi();
					});
				}, scanExecutor).exceptionally(ex -> {
					Log.error(() -> "[PV-DB-RECOVER] 恢复已中止：" + ex.getMessage(), ex);
					Platform.runLater(() -> {
						// 复位扫描状态
						scanning.set(false);
						WarmupScheduler.getInstance().markScanning(false);
						MediaBackupService.getInstance().setScanning(false);
						hideScanToast();
						showLoadingOverlay(false);
						if (appExiting.get()) {
							// 退出进行中：不再弹窗
							releaseDbRecoveryUi();
							return;
						}
						// 恢复失败包装在 CompletionException 中
						Throwable cause = (ex instanceof CompletionException && ex.getCause() != null) ? ex.getCause() : ex;
						if (cause instanceof RestoreFailedException rf) {
							if (!rf.rollbackComplete) {
								String where = rf.retainedDir != null ? rf.retainedDir.toString()
										: I18n.translate("main.dialog.recoveryNoRetainedDir");
								Dialogs.showMessageDialog(stageOf(), darkMode, MessageSeverity.ERROR,
										I18n.translate("main.dialog.recoveryUnavailable"),
										I18n.formatMessage("main.dialog.recoveryUnavailableHint", where));
							} else if (rf.dbDead) {
								showInfoDialog(I18n.translate("main.dialog.recoveryFailedStillDead"));
							} else {
								showInfoDialog(I18n.translate("main.dialog.recoveryFailedReopened"));
							}
						} else {
							// 取消或超时
							showInfoDialog(I18n.translate("main.dialog.recoveryAborted"));
						}
						releaseDbRecoveryUi();
					});
					// Returning null lets the chain complete normally, so the failure is not
					// reported a second time.
					return null;
				});
	}

	/** 备份按钮：记下所选备份并关闭弹窗（所选备份优先于弹窗的按钮结果）。 */
	private void restoreFromBackup(Path[] chosen, Path backup, Alert dialog, ActionEvent e) {
		chosen[0] = backup;
		dialog.close();
	}

	/** 在 FX 线程结束恢复流程。 */
	private void finishDbRecoveryUi() {
		// Called from the scan thread. The flag reset and timeout scheduling must happen on the FX
		// thread.
		Platform.runLater(this::releaseDbRecoveryUi);
	}

	/** 结束恢复状态；启动期封面仍可见时重新安排加载超时。 */
	private void releaseDbRecoveryUi() {
		dbRecoveryInProgress = false;
		if (startupLoadingVisible) {
			scheduleLoadingTimeout();
		}
	}

	/**
	 * 恢复后数据库仍不可用：告知保留的现场目录与指引。
	 *
	 * @param retained 保留的现场目录；可能为 null
	 */
	private void notifyRecoveryUnavailableAndFinish(Path retained) {
		Platform.runLater(() -> {
			var where = retained != null ? retained.toString() : I18n.translate("main.dialog.recoveryNoRetainedDir");
			Dialogs.showMessageDialog(stageOf(), darkMode, MessageSeverity.ERROR, I18n.translate("main.dialog.recoveryUnavailable"),
					I18n.formatMessage("main.dialog.recoveryUnavailableHint", where));
			releaseDbRecoveryUi();
		});
	}

	/** 可用于恢复的备份：含非空的库文件。 */
	private static boolean isRestorableBackup(Path dir) {
		// A zero-length database file counts as unusable. An IOException while reading the size
		// also excludes the backup.
		Path dbFile = dir.resolve("cyrafen.db");
		try {
			return Files.isRegularFile(dbFile) && Files.size(dbFile) > 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 启动文件夹监视：先停止已有监视器；无监视路径时不启动。备份目标目录不被监视。
	 */
	private void startWatcher() {
		// Stops any existing watcher first, so at most one is ever running. If startup fails,
		// watcher stays null.
		stopWatcher();
		List<Path> paths = config.getEnabledWatchPaths();
		if (paths.isEmpty()) {
			return;
		}
		try {
			// 备份目标配置解析失败时不排除该目录
			Path ignoreRoot = null;
			String backupTarget = config.getBackupTarget();
			if (backupTarget != null && !backupTarget.isBlank()) {
				try {
					// The path is made absolute and normalized so it compares cleanly with watched
					// paths. An invalid path string throws InvalidPathException, which is a
					// RuntimeException and is caught below.
					ignoreRoot = Path.of(backupTarget).toAbsolutePath().normalize();
				} catch (RuntimeException ex) {
					Log.warn(() -> "[PV-WATCH] 备份目标配置非法，本次不排除该目录：" + backupTarget + " -> " + ex.getMessage());
				}
			}
			var w = new DirectoryWatcher(this::onWatchNewFiles, this::onWatchDeleted, roots -> MediaBackupService.getInstance().onFilesChanged(roots), ignoreRoot);
			w.setOverflowCallback(this::onWatchOverflow);
			w.start(paths);
			// The field is assigned only after watchRoots succeeds.
			watcher = w;
			Log.info(() -> "[PV-WATCH] 监视已启动：" + paths.size() + " 个监控根，注册 " + w.watchedCount() + " 个目录：" + paths);
		} catch (IOException e) {
			Log.error(() -> "[PV-WATCH] 监视启动失败：" + e, e);
			statusLabel.setText(I18n.translate("main.status.watchFail"));
		}
	}

	/** 停止并关闭当前监视器。 */
	private void stopWatcher() {
		if (watcher != null) {
			watcher.stop();
			watcher = null;
		}
	}

	/**
	 * 监视事件溢出（OVERFLOW）后：标记待对账，并在 FX 线程尝试安排一次全量扫描。
	 */
	private void onWatchOverflow() {
		if (appExiting.get()) {
			return;
		}
		// This callback comes from the watcher thread, so the flag is volatile. It is set before
		// the hop to the FX thread.
		overflowReconcilePending = true;
		Platform.runLater(this::maybeReconcileAfterOverflow);
	}

	/** 无扫描进行且待办队列为空时启动全量扫描，补上可能丢失的删除事件；否则保留待对账标记。 */
	private void maybeReconcileAfterOverflow() {
		if (!overflowReconcilePending || appExiting.get()) {
			return;
		}
		// While a scan or queued new files are pending, the flag stays set and no scan starts
		// here.
		if (scanning.get() || !pendingWatch.isEmpty()) {
			return;
		}
		// The flag is cleared before startScan so this reconcile is not started twice.
		overflowReconcilePending = false;
		Log.info(() -> "[PV-WATCH] OVERFLOW 后全库磁盘对账（补丢失的删除事件）");
		startScan();
	}

	/** 监视器发现的新文件（文件 → 监控根）：切到 FX 线程合入待办队列并处理。 */
	private void onWatchNewFiles(Map<Path, Path> freshWithRoots) {
		Log.info(() -> "[PV-WATCH] 收到新文件 " + freshWithRoots.size() + " 个，进待办排队");
		Platform.runLater(() -> {
			// A file that is already queued keeps its queue position, and its root is replaced by
			// the newer one.
			pendingWatch.putAll(freshWithRoots);
			drainPendingWatch();
		});
	}

	/** 监视器检测到的删除：在 FX 线程移除对应条目（目录删除时移除其下全部条目）并更新状态栏。 */
	private void onWatchDeleted(List<Path> deleted) {
		// 仅当所在驱动器可用且文件确实不存在时才算已删除
		List<Path> gone = new ArrayList<>(deleted.size());
		for (Path p : deleted) {
			// Files.notExists is also false when existence cannot be determined. The root check
			// keeps paths on an unavailable drive from counting as deleted.
			if (Files.notExists(p) && Files.isDirectory(p.getRoot())) {
				gone.add(p);
			}
		}
		if (gone.isEmpty()) {
			return;
		}
		Platform.runLater(() -> {
			// The set removes duplicates when several deleted paths match the same item, and keeps
			// the order they were found in.
			Set<PhotoItem> affected = new LinkedHashSet<>();
			for (Path d : gone) {
				PhotoItem exact = byPath.get(d);
				if (exact != null) {
					affected.add(exact);
				} else {
					var dirAbs = d.toAbsolutePath();
					for (PhotoItem it : master) {
						// Path.startsWith compares whole name elements, so a folder "a/b" does not
						// match "a/bc/x".
						if (it.path().toAbsolutePath().startsWith(dirAbs)) {
							affected.add(it);
						}
					}
				}
			}
			if (affected.isEmpty()) {
				return;
			}
			Log.info(() -> "[PV-WATCH] 外部删除同步移除 " + affected.size() + " 项");
			purgeItems(new ArrayList<>(affected));
			statusLabel.setText(I18n.formatMessage("main.status.deleted", affected.size()));
		});
	}
    private String detailSortColumn = "captured";
    private boolean detailSortAsc = false;
    // 程序化改 sortCombo 时抑制其监听，防止反向触发
    private boolean suppressSortComboListener;

    // ==================== 扫描提示横幅（无边框独立窗口） ====================
    private Stage toastStage;
    private StackPane toastWrap;
    private HBox toastBox;
    private Label toastLabel;
    private ProgressBar toastBar;
    private FontIcon toastIcon;
    /** 当前 Toast 显示的起始时刻（毫秒），供隐藏时计算是否达到最短展示时长。 */
    private long toastShownAt;
    /** 当前 Toast 的最短展示时长（毫秒）。 */
    private long toastMinShowMillis = 2500;
    private PauseTransition toastHideDelay;
    /** 由 {@link #showToast} 启动、到时结束的定时器；新 Toast 复用同一个定时器。 */
    private PauseTransition toastInfoTimer;

    /** 图库数据版本，媒体计数变动时递增。 */
    private long galleryDataVersion;
    /**
     * -1 marks the sorted cache as stale.
     */
    private long sortedCacheVersion = -1L;

    private enum ToastKind {
        /**
         * SCAN has no icon and no extra style class. It shows the progress bar instead.
         */
        SCAN(null, null),
        SUCCESS("fltral-checkmark-24", "toast-success"),
        WARNING("fltrmz-warning-24", "toast-warning");

        final String iconCode;
        final String cssClass;

        ToastKind(String iconCode, String cssClass) {
            this.iconCode = iconCode;
            this.cssClass = cssClass;
        }
    }

    // ==================== 增量路径 ====================

    /** 把待处理的监听变更交给后台增量扫描，收尾后刷新界面并继续排空。 */
    private void drainPendingWatch() {
        if (pendingWatch.isEmpty()) return;
        // Only one drain runs at a time. A call made while a scan is in progress returns at once,
        // and the onDone handler calls this method again to pick up anything that queued
        // meanwhile.
        if (!scanning.compareAndSet(false, true)) return;

        List<Path> paths = new ArrayList<>();
        Map<Path, Path> before = new HashMap<>();
        for (Map.Entry<Path, Path> e : pendingWatch.entrySet()) {
            paths.add(e.getKey());
            before.put(e.getKey(), e.getValue());
        }
        // The queue is emptied before the scan starts, so watch events that arrive during the scan
        // are kept for the next drain instead of being lost.
        pendingWatch.clear();
        if (paths.isEmpty()) {
            Log.info(() -> "[PV-WATCH] 待办全部已入库，跳过");
            scanning.set(false);
            return;
        }
        // The background task reads this copy rather than byPath, which the enqueued batches keep
        // changing. It also marks which files were already in the library when the cap was
        // reached.
        final Set<Path> knownSnapshot = new HashSet<>(byPath.keySet());
        final boolean deferCheck = freeLibraryAtCap(knownSnapshot.size());
        final java.util.concurrent.atomic.AtomicBoolean droppedThisDrain = new java.util.concurrent.atomic.AtomicBoolean(false);
        // New library items applied by this drain (not replacements of known files).
        final AtomicInteger addedThisDrain = new AtomicInteger();
        scanExecutor.submit(() -> {
            // The toast appears only if at least one path is new to the library and still exists
            // on disk. Deletions and edits to known files never raise it.
            if (!deferCheck && paths.stream().anyMatch(p -> !knownSnapshot.contains(p) && Files.exists(p))) {
                Platform.runLater(() -> showScanToast(I18n.translate("toast.scanningNew")));
            }
            try {
                new FileScanner().scanFiles(paths, before::get, new FileScanner.Listener() {
                    @Override
                    public void onBatch(List<PhotoItem> batch, int total) {
                        int quota = freeQuota(batch.size());
                        // A quota of zero or less means the cap is reached. From then on only
                        // updates to known files get through, and new files are dropped.
                        boolean walled = quota <= 0;
                        // 已达上限时只放行已入库的文件
                        List<PhotoItem> committed;
                        if (walled) {
                            committed = new ArrayList<>();
                            for (PhotoItem it : batch) {
                                if (knownSnapshot.contains(it.path())) committed.add(it);
                            }
                            if (committed.size() < batch.size()) {
                                droppedAtCap = true;
                                droppedThisDrain.set(true);
                            }
                            if (committed.isEmpty()) return;
                        } else {
                            // The batch is cut to the quota and copied rather than kept as a view
                            // of batch. Example: with a quota of 3 and a batch of 5, the first 3
                            // are committed and 2 are dropped.
                            committed = quota < batch.size() ? new ArrayList<>(batch.subList(0, quota)) : batch;
                            if (committed.size() < batch.size()) {
                                droppedAtCap = true;
                                droppedThisDrain.set(true);
                            }
                        }
                        FxBatcher.getInstance().enqueue(() -> {
                            for (PhotoItem item : committed) {
                                PhotoItem old = byPath.get(item.path());
                                if (old != null) {
                                    // An unchanged size and modification time means nothing to do
                                    // for this entry.
                                    if (old.size() == item.size() && old.modified() == item.modified()) continue;
                                    // 文件遭改动：替换旧条目，沿用收藏、旋转与未读状态
                                    item.setFavorite(old.favorite());
                                    item.setUserRotation(old.userRotation());
                                    item.setUnread(old.unread());
                                    // The old entry is swapped out of every collection that holds
                                    // it (master, buckets, tagMap, selection, byPath). This keeps
                                    // them pointing at the same object.
                                    int idx = master.indexOf(old);
                                    if (idx >= 0) master.set(idx, item);
                                    // The old entry is removed from its old year-month bucket
                                    // because its capture month may have changed.
                                    List<PhotoItem> b = buckets.get(old.yearMonth());
                                    if (b != null) {
                                        b.remove(old);
                                        if (b.isEmpty()) buckets.remove(old.yearMonth());
                                    }
                                    List<String> tags = tagMap.remove(old);
                                    if (tags != null) tagMap.put(item, tags);
                                    if (selection.remove(old)) selection.add(item);
                                    byPath.put(item.path(), item);
                                    buckets.computeIfAbsent(item.yearMonth(), k -> new ArrayList<>()).add(item);
                                    // Counts change only when the media kind changes. Otherwise
                                    // galleryDataVersion is left as it is.
                                    if (old.kind() != item.kind()) {
                                        adjustMediaCount(old, -1);
                                        adjustMediaCount(item, +1);
                                    }
                                } else {
                                    purgedPaths.remove(item.absolutePath());
                                    master.add(item);
                                    byPath.put(item.path(), item);
                                    buckets.computeIfAbsent(item.yearMonth(), k -> new ArrayList<>()).add(item);
                                    // Folder counts, folder sort date and unread counts grow only
                                    // for new files. A replaced file keeps its place.
                                    folderCounts.merge(item.path().getParent(), 1, Integer::sum);
                                    accumulateFolderSortDate(item.path().getParent(), item.captured());
                                    // 新增文件标为未读
                                    item.setUnread(true);
                                    unreadCounts.merge(item.path().getParent(), 1, Integer::sum);
                                    adjustMediaCount(item, +1);
                                    addedThisDrain.incrementAndGet();
                                }
                            }
                            incrementalGallerySync();
                        });

                        // saveItems receives every committed item, including those the UI step skips
                        // as unchanged.
                        if (db != null) {
                            db.saveItems(committed);
                        }
                        // The license notice fires only when the quota cut a batch partway. It
                        // does not repeat while fully walled.
                        if (!walled && committed.size() < batch.size()) notifyLicenseWall();
                    }

                    @Override
                    public void onDone(FileScanner.ScanSummary stats) {
                        Platform.runLater(() -> {

                            // Drain first so every batch queued by this scan is applied before the
                            // flag is cleared and the trees are rebuilt.
                            FxBatcher.getInstance().drain();
                            // This must be cleared before the drainPendingWatch call below, or its
                            // compareAndSet would fail.
                            scanning.set(false);
                            warmupLibEpoch.incrementAndGet();

                            hideScanToast();
                            if (db != null) {
                                Map<String, Long> dates = new HashMap<>();
                                for (Map.Entry<Path, FolderMeta> e : folderMetas.entrySet())
                                    dates.put(e.getKey().toString(), e.getValue().sortDate());
                                db.saveFolderDates(dates);
                            }
                            sortBuckets();

                            buildFolderTree();
                            buildEraTree();
                            rebuildGallery();

                            statusLabel.setText(droppedThisDrain.get()
                                    ? I18n.translate("license.wall.text")
                                    : I18n.formatMessage("main.status.newFiles", addedThisDrain.get()));

                            Log.info(() -> "[PV-WATCH] 增量完成：新增 " + addedThisDrain.get()
                                    + "，星标文件夹 " + unreadCounts.keySet());

                            // 扫描期间新到的变更继续排空
                            drainPendingWatch();

                            maybeReconcileAfterOverflow();
                        });
                    }
                }, appExiting::get);
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[PV-SCAN] 增量扫描异常，强制收尾防 scanning 卡死：" + t, t);
                Platform.runLater(() -> {
                    scanning.set(false);
                    warmupLibEpoch.incrementAndGet();
                    hideScanToast();
                    rebuildGallery();
                    drainPendingWatch();
                    maybeReconcileAfterOverflow();
                });
            }
        });
    }

    /** 把创建时间晚于上次退出时刻的条目标为未读，命中时提示。 */
    private void markStartupNewItems(List<PhotoItem> batch) {
        long baseline = config.getLastShutdown();
        // Zero or a negative value means no recorded shutdown time, so nothing is marked unread.
        if (baseline <= 0L) {
            return;
        }
        boolean found = false;
        int hits = 0;
        for (PhotoItem item : batch) {
            // The comparison is strict: an item created exactly at the baseline stays read.
            if (item.created() > baseline) {
                item.setUnread(true);
                unreadCounts.merge(item.path().getParent(), 1, Integer::sum);
                found = true;
                hits++;
            }
        }
        if (found) {
            final int hitCount = hits;
            Log.info(() -> "[PV-WATCH] 启动检测：本批命中 " + hitCount
                    + " 个离线新增（基线 " + Instant.ofEpochMilli(baseline) + "）");
            showScanToast(I18n.translate("toast.scanningNew"));
        }
    }

    // ==================== 提示横幅 ====================

    private void buildToastStage() {
        toastBar = new ProgressBar(-1.0);
        toastBar.setPrefWidth(90.0);
        toastIcon = new FontIcon();
        toastIcon.getStyleClass().add("toast-icon");
        toastLabel = LabelFactory.emptyLabel();
        toastBox = new HBox(10.0, toastBar, toastIcon, toastLabel);
        toastBox.getStyleClass().addAll("scan-toast", "t-body");
        toastBox.setAlignment(Pos.CENTER_LEFT);
        toastWrap = new StackPane(toastBox);
        toastWrap.setPadding(new Insets(20.0));
        toastWrap.getStyleClass().add("app-root");
        toastWrap.getStyleClass().add("toast-stage-root");
        Scene scene = new Scene(toastWrap);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("/styles/base.css").toExternalForm());
        scene.getStylesheets().add(getClass().getResource("/styles/main.css").toExternalForm());
        toastStage = new Stage(StageStyle.TRANSPARENT);
        toastStage.initOwner(stageOf());
        toastStage.setAlwaysOnTop(true);
        toastStage.setScene(scene);
    }

    private void showScanToast(String text) {
        showToast(text, ToastKind.SCAN, 2500L);
    }

    private void showToast(String text, ToastKind kind, long autoHideMillis) {
        if (toastStage == null) {
            buildToastStage();
        }
        boolean scan = kind == ToastKind.SCAN;
        toastLabel.setText(text);
        toastShownAt = System.currentTimeMillis();
        // A scan toast always has a 2500 ms minimum. Other kinds use their auto-hide time as the
        // minimum.
        toastMinShowMillis = scan ? 2500L : autoHideMillis;
        // Pending timers from an earlier toast are stopped so they cannot hide this one.
        if (toastHideDelay != null) {
            toastHideDelay.stop();
        }
        if (toastInfoTimer != null) {
            toastInfoTimer.stop();
        }
        // 扫描型显示进度条，其余显示图标
        toastBar.setVisible(scan);
        toastBar.setManaged(scan);
        toastIcon.setVisible(!scan);
        toastIcon.setManaged(!scan);
        if (!scan) {
            toastIcon.setIconLiteral(kind.iconCode);
        }
        toastBox.getStyleClass().removeAll("toast-success", "toast-warning");
        if (kind.cssClass != null) {
            toastBox.getStyleClass().add(kind.cssClass);
        }
        // Only non-scan toasts hide themselves. A scan toast stays until hideScanToast is called.
        if (!scan) {
            if (toastInfoTimer == null) {
                toastInfoTimer = new PauseTransition();
                toastInfoTimer.setOnFinished(event -> onToastTimerFinished(event));
            }
            toastInfoTimer.setDuration(Duration.millis(autoHideMillis));
            toastInfoTimer.playFromStart();
        }
        boolean dark = config.isDarkTheme();
        if (dark && !toastWrap.getStyleClass().contains("dark")) {
            toastWrap.getStyleClass().add("dark");
        } else if (!dark) {
            toastWrap.getStyleClass().remove("dark");
        }
        // A toast already on screen is resized and moved back into the corner without fading in
        // again.
        if (toastStage.isShowing()) {
            toastStage.sizeToScene();
            Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
            toastStage.setX(visualBounds.getMaxX() - toastStage.getWidth());
            toastStage.setY(visualBounds.getMaxY() - toastStage.getHeight());
            return;
        }
        // Opacity starts at 0 so the fade-in below begins from invisible.
        toastBox.setOpacity(0.0);
        toastStage.show();
        // The size is taken after show() so that getWidth and getHeight hold real values for
        // corner placement.
        toastStage.sizeToScene();
        // 贴放在主屏可视区域右下角
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        toastStage.setX(visualBounds.getMaxX() - toastStage.getWidth());
        toastStage.setY(visualBounds.getMaxY() - toastStage.getHeight());
        FadeTransition transition = new FadeTransition(Duration.millis(180.0), toastBox);
        transition.setToValue(1.0);
        transition.play();
    }

    /** 未达最短展示时长时延后隐藏，否则直接淡出。 */
    private void hideScanToast() {
        if (toastStage != null && toastStage.isShowing()) {
            long shown = System.currentTimeMillis() - toastShownAt;
            // Example: shown for 900 ms with a 2500 ms minimum, hiding is delayed by 1600 ms.
            if (shown < toastMinShowMillis) {
                if (toastHideDelay == null) {
                    toastHideDelay = new PauseTransition();
                    toastHideDelay.setOnFinished(event -> onToastHideDelayFinished(event));
                }
                toastHideDelay.setDuration(Duration.millis(toastMinShowMillis - shown));
                toastHideDelay.playFromStart();
                return;
            }
            fadeOutToast();
        }
    }

    private void fadeOutToast() {
        if (toastStage != null && toastStage.isShowing()) {
            FadeTransition transition = new FadeTransition(Duration.millis(220.0), toastBox);
            // The fade starts from the current opacity, so a toast still fading in does not jump.
            transition.setFromValue(toastBox.getOpacity());
            transition.setToValue(0.0);
            transition.setOnFinished(event -> onToastFadedOut(event));
            transition.play();
        }
    }

    /** 自动隐藏计时到：淡出提示。 */
    private void onToastTimerFinished(ActionEvent event) {
        fadeOutToast();
    }

    /** 最短展示时长已满足：淡出提示。 */
    private void onToastHideDelayFinished(ActionEvent event) {
        fadeOutToast();
    }

    /** 淡出结束：隐藏提示窗。 */
    private void onToastFadedOut(ActionEvent event) {
        toastStage.hide();
    }

    // ==================== 统计栏 ====================

    private void updateCountLabel() {
        countLabel.setText(countText(imageCount + videoCount + audioCount, imageCount, videoCount, audioCount));
    }

    private void updateCountLabel(List<PhotoItem> visible) {
        int img = 0;
        int vid = 0;
        int aud = 0;
        for (PhotoItem item : visible) {
            // Anything that is neither image nor video is counted as audio.
            if (item.image()) {
                img++;
            } else if (item.video()) {
                vid++;
            } else {
                aud++;
            }
        }
        countLabel.setText(countText(img + vid + aud, img, vid, aud));
    }

    private void updateCountLabelFromRows(List<GroupRow> rows) {
        int img = 0;
        int vid = 0;
        int aud = 0;
        for (GroupRow row : rows) {
            for (PhotoItem item : row.photos()) {
                if (item.image()) {
                    img++;
                } else if (item.video()) {
                    vid++;
                } else {
                    aud++;
                }
            }
        }
        countLabel.setText(countText(img + vid + aud, img, vid, aud));
    }

    /** 多于一种媒体类型时附带分类明细，否则只显示总数。 */
    private static String countText(int total, int img, int vid, int aud) {
        // Details are shown only when two or more kinds are present. Example: 3 images, 0 videos
        // and 2 audio files give the detailed text, while 5 images alone give only the total. A
        // total of 0 always gives the plain total.
        if (total != 0 && (img > 0 ? 1 : 0) + (vid > 0 ? 1 : 0) + (aud > 0 ? 1 : 0) > 1) {
            StringBuilder builder = new StringBuilder();
            if (img > 0) {
                builder.append(I18n.formatMessage("main.status.partImages", img));
            }
            if (vid > 0) {
                builder.append(builder.length() > 0 ? " · " : "")
                        .append(I18n.formatMessage("main.status.partVideos", vid));
            }
            if (aud > 0) {
                builder.append(builder.length() > 0 ? " · " : "")
                        .append(I18n.formatMessage("main.status.partAudios", aud));
            }
            return I18n.formatMessage("main.status.countWithDetail", total, builder.toString());
        }
        return I18n.formatMessage("main.status.countTotal", total);
    }

    /** 按条目类型增减计数，并使图库数据版本失效。 */
    private void adjustMediaCount(PhotoItem item, int delta) {
        if (item.image()) {
            imageCount += delta;
        } else if (item.video()) {
            videoCount += delta;
        } else {
            audioCount += delta;
        }
        // Each single change bumps the version, so a full recompute bumps it once per item.
        galleryDataVersion += 1L;
    }

    private void recomputeMediaCount() {
        audioCount = 0;
        videoCount = 0;
        imageCount = 0;
        for (PhotoItem item : master) {
            adjustMediaCount(item, 1);
        }
    }

    // ==================== 排序 ====================

    private void sortBuckets() {
        Comparator<PhotoItem> comparator = currentComparator();
        for (List<PhotoItem> list : buckets.values()) {
            list.sort(comparator);
        }
    }

    private Comparator<PhotoItem> currentComparator() {
        String value = sortCombo.getValue();
        // A null combo value sorts by name.
        if (value == null) {
            value = "name";
        }
        Comparator<PhotoItem> comparator;
        switch (value) {
            case "name":
                comparator = Comparator.comparing(PhotoItem::name, NaturalStringComparator.comparator());
                break;
            case "size":
                // Largest files come first.
                comparator = Comparator.comparingLong(PhotoItem::size).reversed();
                break;
            case "favorite":
                // Favorites come first, since reversed Boolean order puts true first, then newest
                // capture.
                comparator = Comparator.comparing(PhotoItem::favorite).reversed()
                        .thenComparing(Comparator.comparingLong(PhotoItem::captured).reversed());
                break;
            // Every other value, including "date_desc", sorts newest capture first.
            default:
                comparator = Comparator.comparingLong(PhotoItem::captured).reversed();
                break;
        }
        return comparator;
    }

    private Comparator<PhotoItem> detailComparator() {
        Comparator<PhotoItem> comparator;
        switch (detailSortColumn) {
            case "name":
                comparator = Comparator.comparing(PhotoItem::name, NaturalStringComparator.comparator());
                break;
            case "type":
                comparator = Comparator.comparing(PhotoItem::extension, NaturalStringComparator.comparator());
                break;
            case "captured":
                comparator = Comparator.comparingLong(PhotoItem::captured);
                break;
            case "modified":
                comparator = Comparator.comparingLong(PhotoItem::modified);
                break;
            case "size":
                comparator = Comparator.comparingLong(PhotoItem::size);
                break;
            default:
                comparator = Comparator.comparingLong(PhotoItem::captured);
                break;
        }
        // The base comparators are ascending, so descending order reverses them.
        return detailSortAsc ? comparator : comparator.reversed();
    }

    public void onTableSortChanged(String column, boolean asc) {
        detailSortColumn = column;
        detailSortAsc = asc;
        syncSortComboFromTable();
        // The combo changed without its listener, so the buckets the timeline shows follow it here.
        sortBuckets();
        // -1 never equals galleryDataVersion, which starts at 0 and only grows, so the next
        // rebuild must re-sort.
        sortedCacheVersion = -1L;
        rebuildGallery();
    }

    /** 把详情表格的排序列映射回 sortCombo，期间抑制其监听。 */
    private void syncSortComboFromTable() {
        String comboValue;
        // Columns without a combo entry, such as "type", fall back to "name". Both date columns
        // map to "date_desc".
        switch (detailSortColumn) {
            case "name":
                comboValue = "name";
                break;
            case "captured":
            case "modified":
                comboValue = "date_desc";
                break;
            case "size":
                comboValue = "size";
                break;
            default:
                comboValue = "name";
                break;
        }
        // Skip when the value already matches, so no change event fires.
        if (comboValue.equals(sortCombo.getValue())) {
            return;
        }
        // The finally block clears the flag even if a listener throws, so later user changes are
        // not ignored.
        suppressSortComboListener = true;
        try {
            sortCombo.setValue(comboValue);
        } finally {
            suppressSortComboListener = false;
        }
    }

    private void applyComboToDetailSort(String comboValue) {
        // A null combo value is treated as "name", matching currentComparator.
        switch (comboValue == null ? "name" : comboValue) {
            case "name":
                detailSortColumn = "name";
                detailSortAsc = true;
                break;
            case "size":
                detailSortColumn = "size";
                detailSortAsc = false;
                break;
            default:
                detailSortColumn = "captured";
                detailSortAsc = false;
                break;
        }
        // detailTableCtrl must be set before this is called.
        detailTableCtrl.setSortFromCombo(detailSortColumn, detailSortAsc);
    }
    // 关键字搜索（lower-case），空=不过滤
    private String searchText = "";
    // 当前视图布局
    private ViewMode viewMode = ViewMode.LARGE_ICONS;
    private String sortedCacheKey;
    private java.util.List<org.cyrafen.model.PhotoItem> sortedAllCache;   // 扁平排序结果
    private String lastGalleryContentKey;                                   // 上次重建时的筛选内容指纹
    // 相册 id → 照片路径集合
    private final java.util.Map<Integer, java.util.Set<String>> albumPhotoPaths = new java.util.HashMap<>();
    private final java.util.Map<Integer, Integer> albumCounts = new java.util.HashMap<>();
    private final java.util.Map<Integer, java.util.Set<Path>> vgFolders = new java.util.HashMap<>();
    private final java.util.Map<Integer, Integer> vgCounts = new java.util.HashMap<>();
    private int maxRowPhotos = 200;

    /** 排序指纹（含筛选条件）—— 供 rebuild 排序缓存命中判定 */
    private String sortedFingerprint() {
        // favCount and the album/virtual-group count hashes are part of the key, so favoriting or
        // album edits miss the sort cache even when galleryDataVersion is unchanged.
        return sortCombo.getValue() + "|" + filterFolder + "|" + filterMonth + "|" + filterFavorites + "|" + filterAlbumId
                + "|" + filterVirtualGroup + "|" + filterTag + "|" + searchText + "|" + favCount + "|" + albumCounts.hashCode() + "|" + vgCounts.hashCode();
    }

    /** 增量同步: 追加 master.subList(gallerySyncedSize, size) 到 galleryList（无筛选时） */
    private void incrementalGallerySync() {
        // 防护: 欢迎态或根节点选中时不追加条目
        if ((welcomePane != null && welcomePane.isVisible() && !rebuildScanActive) || rootSelected) {
            org.cyrafen.util.Log.info(() -> "[WELCOME] incrementalGallerySync GUARDED: welcomeVisible=" +
                    (welcomePane != null && welcomePane.isVisible()) + " rootSelected=" + rootSelected +
                    " master.size=" + master.size());
            return;
        }
        int size = master.size();
        if (size <= gallerySyncedSize) return;
        boolean hasFilter = filterFolder != null || filterFavorites
                || filterAlbumId != null || filterVirtualGroup != null
                || filterMonth != null || filterTag != null || !searchText.isEmpty();
        if (hasFilter || viewMode == ViewMode.DETAIL_LIST) {
            // 有筛选条件或详情模式时增量行级同步无法正确过滤 → 走全量重建
            rebuildGallery();
            return;
        }
        var items = galleryList.getItems();
        // 新增区间
        var added = master.subList(gallerySyncedSize, size);
        // 时间线模式: 按 yearMonth 重新分组全部条目并重建行
        if (viewMode == ViewMode.TIMELINE) {
            java.util.Map<String, java.util.List<org.cyrafen.model.PhotoItem>> ysMap = new java.util.LinkedHashMap<>();
            // The timeline branch regroups all of master, not just the added range, and replaces
            // every row.
            for (var p : master) ysMap.computeIfAbsent(p.yearMonth(), k -> new java.util.ArrayList<>()).add(p);
            var cols = computeTilesPerRow();
            // Before the list is laid out its width is 0, so the row width falls back to 200
            // tiles.
            if (cols <= 0) cols = 200;
            items.clear();
            for (var gEntry : ysMap.entrySet())
                appendGroupRows(items, groupTitle(gEntry.getKey()), gEntry.getValue(), cols);
        } else {
            // 无标题平铺: 每行最多 200 张，末行未满时先填满
            for (int start = 0; start < added.size(); start += 200) {
                int end = Math.min(start + 200, added.size());
                var chunk = new java.util.ArrayList<org.cyrafen.model.PhotoItem>(added.subList(start, end));
                var lastItem = items.isEmpty() ? null : items.get(items.size() - 1);
                // Titled rows are never merged into; a titled last row always gets a fresh row
                // after it.
                if (lastItem != null && lastItem.title().isEmpty() && lastItem.photos().size() < 200) {
                    // 追加到末行(未满): 合并
                    var merged = new java.util.ArrayList<org.cyrafen.model.PhotoItem>(lastItem.photos());
                    merged.addAll(chunk.subList(0, Math.min(chunk.size(), 200 - lastItem.photos().size())));
                    items.set(items.size() - 1, new GroupRow("", merged, merged.size()));
                    // 溢出: 剩余元素成新行
                    var overflow = chunk.size() - (200 - lastItem.photos().size());
                    if (overflow > 0) {
                        var rest = new java.util.ArrayList<org.cyrafen.model.PhotoItem>(chunk.subList(chunk.size() - overflow, chunk.size()));
                        items.add(new GroupRow("", rest, rest.size()));
                    }
                } else {
                    items.add(new GroupRow("", chunk, chunk.size()));
                }
            }
        }
        var added2 = size - gallerySyncedSize;
        gallerySyncedSize = size;
        flatGalleryDirty = true; // 条目增量变更 → 失效扁平缓存
        updateFixedCellHeight();
        // 低频进度日志(首批或每跨越 2000 条打印一次)
        if (gallerySyncedSize == added2 || gallerySyncedSize / 2000 != (gallerySyncedSize - added2) / 2000) {
            var totalSize = size;
            var rowCount = items.size();
            org.cyrafen.util.Log.info(() -> "[TEST-PERF] incrementalSync: 新增=" + added2 + " 总条目=" + totalSize + " 行数=" + rowCount);
        }
    }

    /** 核心：把 master + 筛选 + 排序 折叠为 GroupRow，并分发到各视图数据源 */
    /** 扫描中推迟的重建到期：清除挂起标记后重建。 */
    private void onGalleryRebuildDelayed(ActionEvent e) {
        pendingRebuild = false;
        rebuildGallery();
    }

    private void rebuildGallery() {
        // 筛选内容指纹变化 → 清空选区
        var contentKey = String.valueOf(filterFolder) + '|' + filterMonth + '|' + filterFavorites + '|' + filterAlbumId + '|' + filterVirtualGroup + '|' + filterTag + '|' + searchText + '|' + filterTimeCapsule +
                '|' + filterScreenshot + '|' + rootSelected;
        // Runs before the welcome/root guard, so a filter change clears the selection even when
        // the list is then emptied.
        if (!contentKey.equals(lastGalleryContentKey)) {
            lastGalleryContentKey = contentKey;
            clearSelection();
        }
        long t0 = System.currentTimeMillis();
        // 防护: 欢迎态或根节点选中时清空列表（回忆模式除外）
        if (!filterTimeCapsule && ((welcomePane != null && welcomePane.isVisible() && !rebuildScanActive) || rootSelected)) {
            org.cyrafen.util.Log.info(() -> "[WELCOME] rebuildGallery GUARDED: welcomeVisible=" +
                    (welcomePane != null && welcomePane.isVisible()) + " rootSelected=" + rootSelected);
            galleryList.getItems().clear();
            updateCountLabel();
            return;
        }
        // 扫描中节流: 400ms 内的重复重建合并为一次延迟重建
        if (scanning.get()) {
            long now = System.currentTimeMillis();
            // While scanning, a rebuild within 400ms of the last one is deferred. pendingRebuild
            // stops a second timer from being queued while one is waiting. lastRebuildTime only
            // advances while scanning.
            if (now - lastRebuildTime < 400) {
                if (!pendingRebuild) {
                    pendingRebuild = true;
                    var pause = new javafx.animation.PauseTransition(Duration.millis(400));
                    pause.setOnFinished(e -> onGalleryRebuildDelayed(e));
                    pause.play();
                }
                return;
            }
            lastRebuildTime = now;
        }

        java.util.List<GroupRow> rows;
        java.util.List<org.cyrafen.model.PhotoItem> detailData = null;
        if (filterTimeCapsule) {
            // 回忆: 按拍摄年份分组，年份降序；标题为首张照片的年月日 + 几年前
            rows = new java.util.ArrayList<>();
            int curYear = java.time.LocalDate.now().getYear();
            // Keys are capture years in the system time zone, not days; each year becomes one
            // titled group.
            var byDay = new java.util.LinkedHashMap<Integer, java.util.List<org.cyrafen.model.PhotoItem>>();
            for (var p : timeCapsulePhotos) {
                // Memories can still hold photos that have since left the library; those are
                // skipped.
                if (!byPath.containsKey(p.path())) continue; // 已不在图库
                int year = java.time.Instant.ofEpochMilli(p.captured()).atZone(java.time.ZoneId.systemDefault()).getYear();
                byDay.computeIfAbsent(year, k -> new java.util.ArrayList<>()).add(p);
            }
            byDay.entrySet().stream()
                    .sorted(java.util.Map.Entry.<Integer, java.util.List<org.cyrafen.model.PhotoItem>>comparingByKey().reversed())
                    .forEach(e -> {
                int year = e.getKey();
                int yearIdx = curYear - year;
                // Photos from the current or a future year are labelled as 1 year ago rather than
                // 0 or negative.
                if (yearIdx <= 0) yearIdx = 1; // 至少显示 1 年前
                // 从第一张的 captured 取月日
                java.util.List<org.cyrafen.model.PhotoItem> dayList = e.getValue();
                // The month and day in the title come from the first photo of that year's list, in
                // timeCapsulePhotos order.
                java.time.LocalDate d = java.time.Instant.ofEpochMilli(dayList.get(0).captured()).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
                String label = I18n.formatMessage("timeCapsule.date.ymd", String.valueOf(year), String.valueOf(d.getMonthValue()), String.valueOf(d.getDayOfMonth())) + " · " + I18n.formatPlural("group.yearsAgo", yearIdx);
                appendGroupRows(rows, label, dayList, 200);
            });
        } else if (viewMode == ViewMode.TIMELINE) {
            // 时间线视图: 按 yearMonth 标题分组展平为多行
            rows = new java.util.ArrayList<>();
            // buckets iterates keys in descending string order, so groups follow that order.
            for (var ent : buckets.entrySet()) {
                String ym = ent.getKey();
                if (filterMonth != null && !filterMonth.equals(ym)) continue;
                var matched = collectFiltered(ent.getValue());
                if (matched.isEmpty()) continue;
                appendGroupRows(rows, groupTitle(ym), matched, 200);
            }
        } else {
            // 收集所有命中条目 → 排序缓存命中则复用扁平结果，否则排序后缓存
            String key = sortedFingerprint();
            java.util.List<org.cyrafen.model.PhotoItem> all;
            // The cache hits only if both the data version and the fingerprint match. On a miss a
            // new list is built, so rows from earlier rebuilds that view the old list stay valid.
            if (sortedCacheVersion == galleryDataVersion && key.equals(sortedCacheKey) && sortedAllCache != null) {
                all = sortedAllCache;
            } else {
                all = new java.util.ArrayList<>();
                for (var ent : buckets.entrySet()) {
                    if (filterMonth != null && !filterMonth.equals(ent.getKey())) continue;
                    all.addAll(collectFiltered(ent.getValue()));
                }
                if (viewMode == ViewMode.DETAIL_LIST) all.sort(detailComparator());
                else all.sort(currentComparator());
                sortedAllCache = all;
                sortedCacheKey = key;
                sortedCacheVersion = galleryDataVersion;
            }

            if (viewMode == ViewMode.LARGE_ICONS) {
                if (all.isEmpty()) {
                    rows = java.util.List.of();
                } else {
                    // Ceiling division for the row count. Example: 450 photos → (450+199)/200 = 3
                    // rows of 200, 200 and 50.
                    rows = new java.util.ArrayList<>((all.size() + 200 - 1) / 200);
                    for (int s = 0; s < all.size(); s += 200) {
                        int e2 = Math.min(s + 200, all.size());
                        // Rows hold subList views of all, so all must not be structurally modified
                        // while these rows are shown.
                        rows.add(new GroupRow("", all.subList(s, e2), e2 - s));
                    }
                }
            } else if (viewMode == ViewMode.DETAIL_LIST) {
                // 详情表格：全量灌入 TableView
                detailTableCtrl.setData(all);
                detailTableCtrl.setPlaceholder(searchText.isEmpty() ? null : I18n.formatMessage("main.search.noResult", searchText));
                detailData = all;
                // In detail mode galleryList gets no rows; the count and the placeholder come from
                // the table data.
                rows = java.util.List.of(); // 不给 galleryList 灌行
            } else {
                rows = new java.util.ArrayList<>(all.size());
                // Any other view mode puts one photo per row.
                for (var p : all) rows.add(new GroupRow("", java.util.List.of(p), 1));
            }
        }
        galleryList.getItems().setAll(rows);
        // 状态栏数量
        if (viewMode == ViewMode.DETAIL_LIST && !filterTimeCapsule) {
            updateCountLabel(detailData == null ? java.util.List.of() : detailData);
        } else {
            updateCountLabelFromRows(rows);
        }

        // 详情模式以外: 搜索无果显示提示占位(详情表格走自带的 placeholder)
        if (viewMode != ViewMode.DETAIL_LIST) {
            long count = rows.stream().mapToInt(r -> r.photos().size()).sum();
            if (!searchText.isEmpty() && count == 0) {
                var hint = LabelFactory.label(I18n.formatMessage("main.search.noResult", searchText));
                hint.getStyleClass().addAll("empty-hint", "t-aux");
                galleryList.setPlaceholder(hint);
            } else {
                galleryList.setPlaceholder(new javafx.scene.layout.Region());
            }
        }
        flatGalleryDirty = true;
        // 最大行照片数，供行高计算
        maxRowPhotos = rows.stream().mapToInt(r -> r.photos().size()).max().orElse(200);

        updateFixedCellHeight();
        long elapsed = System.currentTimeMillis() - t0;
        if (!scanning.get() || elapsed > 50)
            org.cyrafen.util.Log.info(() -> "[TEST-PERF] rebuildGallery: 耗时=" + elapsed + "ms buckets=" + buckets.size() + " 总条目=" + master.size() + " 行数=" + rows.size() + " 照片数=" + rows.stream().mapToInt(r -> r.photos().size()).sum());
        if (!scanning.get())
            org.cyrafen.util.Log.info(() -> "[PV.info] rebuildGallery: fav=" + filterFavorites + " album=" + filterAlbumId + " folder=" + filterFolder + " → 过滤结果=" + rows.stream().mapToInt(r -> r.photos().size()).sum() + " setAll行数=" + rows.size() + " | items=" + galleryList.getItems().size() + " listW=" + galleryList.getWidth() + " listH=" + galleryList.getHeight() + " fixedCell=" + galleryList.getFixedCellSize() + " emptyVisible=" + emptyPane.isVisible() + " scanning=" + scanning.get() + " onFX=" + javafx.application.Platform.isFxApplicationThread());
        if (!scanning.get() && filterAlbumId != null && filterAlbumId > 0) {
            var ids = albumPhotoPaths.get(filterAlbumId);
            var paths = rows.stream().flatMap(r -> r.photos().stream()).map(p -> p.path().toString()).toList();
            org.cyrafen.util.Log.info(() -> "[PV.info] 相册诊断: albumId=" + filterAlbumId + " albumPhotoPaths.size=" + (ids != null ? ids.size() : "null") + " 匹配路径=" + paths);
            if (ids != null) org.cyrafen.util.Log.info(() -> "[PV.info] 相册存路径=" + ids);
        }

        // 空态切换：回忆模式不显示空态
        if (!scanning.get()) showEmptyState(!filterTimeCapsule && master.isEmpty());
        // Everything currently in master counts as shown, so the next incremental sync appends
        // only later additions.
        gallerySyncedSize = master.size();
        // 详情模式: 以当前焦点行为起点预热
        if (viewMode == ViewMode.DETAIL_LIST) {
            // The focused index is -1 when nothing is focused; it is clamped so the warmup starts
            // at row 0.
            publishWarmupSnapshot(Math.max(0, detailTable.getFocusModel().getFocusedIndex()));
        }
    }

    /** 按卡片宽度+间距估算每行可排下的 tile 数；列表尚未布局（宽度为 0）时返回 0 */
    private int computeTilesPerRow() {
        double flowW = galleryList.getWidth();
        if (flowW <= 0) return 0;
        double tile = tileSize.get();
        double gap = 12, padding = 50;
        double cardW = tile + 14;
        double usable = flowW - padding;
        // Gap is added to the usable width because n cards need only n-1 gaps. Example: width
        // 1000, tile 160 → card 174, usable 950, (950+12)/(174+12) = 5 tiles. Never below 1 once
        // the list has a width.
        return Math.max(1, (int) ((usable + gap) / (cardW + gap)));
    }

    /** 按每行 tilesPerRow 张把一组照片切成多行，仅首行带标题 */
    private static void appendGroupRows(java.util.List<GroupRow> rows, String title, java.util.List<org.cyrafen.model.PhotoItem> photos, int tilesPerRow) {
        int sz = photos.size();
        for (int i = 0; i < sz; i += tilesPerRow) {
            int e3 = Math.min(i + tilesPerRow, sz);
            // Every row of a group carries the whole group size, not its own slice size. Only the
            // first row is titled.
            rows.add(new GroupRow(i == 0 ? title : "", photos.subList(i, e3), sz));
        }
    }

    /** 行高: 时间线/回忆为可变行高(-1)，详情模式固定 56，其余按最大行照片数与每行 tile 数计算 */
    private void updateFixedCellHeight() {
        // Rows of different heights cannot share a fixed size, so -1 switches the list to per-cell
        // heights.
        if (filterTimeCapsule || viewMode == ViewMode.TIMELINE) {
            galleryList.setFixedCellSize(-1);
            return;
        }
        if (viewMode == ViewMode.DETAIL_LIST) {
            galleryList.setFixedCellSize(56);
            return;
        }
        double flowW = galleryList.getWidth();
        // The height is left unchanged until the list has a width; this also keeps
        // computeTilesPerRow from returning 0 here.
        if (flowW <= 0) return; // 尚未布局
        double tile = tileSize.get();
        double gap = 12, padding = 50;
        double cardH = tile + 90;
        double usable = flowW - padding;
        int tilesPerRow = computeTilesPerRow();
        int maxRowCount = (int) Math.ceil((double) Math.max(1, maxRowPhotos) / tilesPerRow);
        // Example: 200 photos at 5 per row → 40 rows; tile 160 gives card height 250, so flowH =
        // 40×250 + 39×12 = 10468.
        double flowH = maxRowCount * cardH + Math.max(0, maxRowCount - 1) * gap;
        // 时间线模式行含日期标题块→+36; 其他无标题→0
        double titleH = (viewMode == ViewMode.TIMELINE || filterTimeCapsule) ? 36 : 0;
        double cellH = flowH + titleH + 14;
        galleryList.setFixedCellSize(cellH);
        org.cyrafen.util.Log.info(() -> "[PV-GRID] updateFixedCellHeight: listW=" + (int) flowW + " tileSize=" + (int) tile
                + " tilesPerRow=" + tilesPerRow + " maxRowPhotos=" + maxRowPhotos + " rowsNeeded=" + maxRowCount
                + " flowH=" + (int) flowH + " headerH=" + (int) titleH + " cellH=" + (int) cellH + " viewMode=" + viewMode
                + " prefWrapLen=" + (int) usable);
    }

    // 根据当前筛选条件过滤并去重条目
    private java.util.List<org.cyrafen.model.PhotoItem> collectFiltered(java.util.List<org.cyrafen.model.PhotoItem> src) {
        java.util.List<org.cyrafen.model.PhotoItem> out = new java.util.ArrayList<>();
        // 诊断: 收藏过滤丢弃计数
        int dbgFavIn = 0, dbgFavInAlbum = 0;
        // 虚拟组文件夹集合在循环外取一次
        var groupFolders = filterVirtualGroup != null ? vgFolders.get(filterVirtualGroup) : null;
        for (var p : src) {
            if (filterFolder != null && !p.path().getParent().equals(filterFolder)) continue;
            if (filterVirtualGroup != null && (groupFolders == null || !groupFolders.contains(p.path().getParent()))) continue;
            if (filterTag != null) {
                var tags = tagMap.get(p);
                if (tags == null || !tags.contains(filterTag)) continue;
            }
            // 筛选: 仅截图
            if (filterScreenshot && !screenshotPaths.contains(p.path().toString())) continue;
            // 收藏过滤：仅保留 favorite=true 且未加入任何相册的照片
            if (filterFavorites) {
                if (!p.favorite()) { dbgFavIn++; continue; }
                if (inAnyAlbum(p)) { dbgFavInAlbum++; continue; }
            }
            // 相册过滤
            if (filterAlbumId != null) {
                // Only ids above 0 and exactly -1 filter here; any other non-positive id lets
                // every photo through this step.
                if (filterAlbumId > 0) {
                    // 普通相册：path 在 albumPhotoPaths 中
                    var paths = albumPhotoPaths.get(filterAlbumId);
                    if (paths == null || !paths.contains(p.path().toString())) continue;
                } else if (filterAlbumId == -1) {
                    // -1：仅保留已加入任意相册的照片
                    if (!inAnyAlbum(p)) continue;
                }
            }
            if (!matchesSearch(p)) continue;
            out.add(p);
        }
        // 内容级去重：仅在未按文件夹/虚拟组/普通相册筛选时生效；size+captured 相同视为同一张照片的副本
        if (filterFolder == null && filterVirtualGroup == null && (filterAlbumId == null || filterAlbumId < 0)) {
            out = dedupeCopies(out);
        }
        if (filterFavorites && (dbgFavIn > 0 || dbgFavInAlbum > 0)) {
            final int notFavorite = dbgFavIn;
            final int inAlbum = dbgFavInAlbum;
            org.cyrafen.util.Log.info(() -> "[PV.info] 收藏过滤丢弃: 未收藏=" + notFavorite + " 已入相册=" + inAlbum + " | master收藏标志=" + master.stream().filter(org.cyrafen.model.PhotoItem::favorite).count() + " favCount=" + favCount);
        }
        return out;
    }

    // 内容级去重：同一张照片的多份副本（size+captured 相同）折叠为 1 张，优先保留 收藏 > 已入相册 > 首条
    private java.util.List<org.cyrafen.model.PhotoItem> dedupeCopies(java.util.List<org.cyrafen.model.PhotoItem> list) {
        // Lists of 0 or 1 are returned as is; the caller may get the same list instance back.
        if (list.size() < 2) return list;
        java.util.Map<Long, org.cyrafen.model.PhotoItem> keep = new java.util.HashMap<>();
        for (var p : list) {
            // The key combines size and capture time into one long. Example: size 2000, captured
            // 1000 → 2000×31 + 1000 = 63000.
            long key = p.size() * 31L + p.captured();
            var cur = keep.get(key);
            if (cur == null || preferKept(p, cur)) keep.put(key, p);
        }
        // No key had more than one entry, so the input list is returned unchanged.
        if (keep.size() == list.size()) return list;
        java.util.List<org.cyrafen.model.PhotoItem> out = new java.util.ArrayList<>(keep.size());
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (var p : list) { // 按原顺序输出每个键选中的条目
            long key = p.size() * 31L + p.captured();
            // The identity check keeps only the chosen item per key, at its own position in the
            // list. seen stops the same object being emitted twice if it appears more than once.
            if (keep.get(key) == p && seen.add(key)) out.add(p);
        }
        return out;
    }

    // 同键候选取舍：收藏优先，已入相册次之，否则保留现有条目
    private boolean preferKept(org.cyrafen.model.PhotoItem cand, org.cyrafen.model.PhotoItem cur) {
        if (cand.favorite() != cur.favorite()) return cand.favorite();
        boolean cA = inAnyAlbum(cand), cB = inAnyAlbum(cur);
        if (cA != cB) return cA;
        // On a tie the existing item stays, so the earliest in list order wins.
        return false;
    }

    // 经 albumIndex 判断照片是否属于任一相册
    private boolean inAnyAlbum(org.cyrafen.model.PhotoItem p) {
        var ids = albumIndex.get(p.path().toString());
        return ids != null && !ids.isEmpty();
    }
    // 收藏节点计数口径：已收藏且未入任何相册
    private boolean isFavNotInAlbum(PhotoItem p) {
        return p.favorite() && !inAnyAlbum(p);
    }
    private void adjustFavCount(int delta) {
        favCount += delta;
    }
    // 由 master 全量重算收藏计数
    private void recomputeFavCount() {
        favCount = (int) master.stream().filter(this::isFavNotInAlbum).count();
    }
    // 相册反向索引增量维护
    private void albumIndexAdd(String face, int albumId) {
        albumIndex.computeIfAbsent(face, s -> new java.util.HashSet<>()).add(albumId);
    }
    private void albumIndexRemove(String face, int albumId) {
        var set = albumIndex.get(face);
        if (set != null) {
            set.remove(albumId);
            // Empty sets are removed so inAnyAlbum and the index agree on photos that leave their
            // last album.
            if (set.isEmpty()) albumIndex.remove(face);
        }
    }
    private void albumIndexRemoveAll(String face) {
        albumIndex.remove(face);
    }
    // 由 albumPhotoPaths 全量重建相册反向索引
    private void rebuildAlbumIndex() {
        // Rebuilt from albumPhotoPaths alone; any entries added through albumIndexAdd that are
        // missing there are lost.
        albumIndex.clear();
        for (var e : albumPhotoPaths.entrySet())
            for (var s : e.getValue())
                albumIndex.computeIfAbsent(s, k -> new java.util.HashSet<>()).add(e.getKey());
    }

    private boolean matchesSearch(org.cyrafen.model.PhotoItem p) {
        // searchText is expected lower-case already. Names are matched through nameLower, tags are
        // lowered with Locale.ROOT, and an empty text matches every photo.
        if (searchText.isEmpty()) return true;
        if (p.nameLower().contains(searchText)) return true;
        var tags = tagMap.get(p);
        if (tags != null) {
            for (var t : tags) if (t.toLowerCase(Locale.ROOT).contains(searchText)) return true;
        }
        return false;
    }

    private static String sortLabel(String key) {
        return switch (key) {
            case "date_desc" -> I18n.translate("main.sort.dateDesc");
            case "name" -> I18n.translate("main.sort.name");
            case "size" -> I18n.translate("main.sort.size");
            case "favorite" -> I18n.translate("main.sort.favorite");
            // Unknown sort keys are shown as the raw key text.
            default -> key;
        };
    }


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
                // The normal exit sequence: it saves the window state, cleans up, exits FX, then
                // releases the single-instance lock and halts.
                closeApplication();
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
        LicenseManager mgr = LicenseManager.existingInstance();
        if (tier == LicenseTier.Tier.PAID) {
            homeUpgradeBox.setVisible(false);
            homeUpgradeBox.setManaged(false);
            return;
        }
        homeUpgradeBox.setVisible(true);
        homeUpgradeBox.setManaged(true);
        int cap = LicenseTier.maxDevices();
        int n = db != null ? db.mediaCount() : 0;
        // Only FREE is checked, and strictly greater: with cap 3, n = 3 is not over, n = 4 is.
        boolean overCap = tier == LicenseTier.Tier.FREE && n > cap;
        if (org.cyrafen.license.Installation.isRevoked()) {
            homeUpgradeHint.setText(I18n.translate("license.home.revoked"));
            homeUpgradeBtn.setVisible(true);
            homeUpgradeBtn.setManaged(true);
        } else if (org.cyrafen.license.Installation.isCredentialLost()
                && (mgr == null || !mgr.isActivated())) {
            homeUpgradeHint.setText(I18n.translate("license.home.credLost"));
            homeUpgradeBtn.setVisible(true);
            homeUpgradeBtn.setManaged(true);
        } else if (tier == LicenseTier.Tier.TRIAL) {
            int left = mgr != null ? mgr.getRemainingTrialDays() : 0;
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
        LicenseManager mgr = LicenseManager.existingInstance();
        if (org.cyrafen.license.Installation.isRevoked()) {
            return I18n.translate("license.home.revoked");
        }
        if (org.cyrafen.license.Installation.isCredentialLost()
                && (mgr == null || !mgr.isActivated())) {
            return I18n.translate("license.home.credLost");
        }
        if (tier == LicenseTier.Tier.TRIAL) {
            int left = mgr != null ? mgr.getRemainingTrialDays() : 0;
            return I18n.formatMessage("license.status.trial", Math.max(0, left));
        }
        int cap = LicenseTier.maxDevices();
        int n = db != null ? db.mediaCount() : 0;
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
                            if (!attrs.isRegularFile() || !FileScanner.isMediaFile(file)) {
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

        WarmupScheduler.getInstance().stop();
        MediaBackupService.getInstance().stop();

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
        // The watcher and thumbnail cache close before the database; DurationCache runs last.
        stopWatcher();
        thumbnails.dispose();
        if (db != null) {
            Log.info(() -> "[PV-EXIT] 开始关闭数据库（等待写操作完成）");
            db.close();
        }
        org.cyrafen.core.DurationCache.shutdown();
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

    /** 标题栏按下：记下指针相对窗口左上角的偏移，供拖动使用。 */
    private void onTitleBarPressed(MouseEvent event) {
        Stage stage = stageOf();
        if (stage == null) return;
        dragOffsetX = event.getScreenX() - stage.getX();
        dragOffsetY = event.getScreenY() - stage.getY();
    }

    /** 拖动标题栏移动窗口；最大化时不移动。 */
    private void onTitleBarDragged(MouseEvent event) {
        Stage stage = stageOf();
        if (stage == null || normalBounds != null) return;
        stage.setX(event.getScreenX() - dragOffsetX);
        stage.setY(event.getScreenY() - dragOffsetY);
    }

    /** 双击标题栏：最大化 / 还原。 */
    private void onTitleBarClicked(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) onWinMaximize();
    }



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
                  if (AppRestarter.isRestartRequested()
                      && !AppRestarter.restartApp()) {
                    // 拉起失败：提示用户
                    AppRestarter.showRestartFailure();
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
                + SingleInstance.dumpThreadStacks());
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
    AppRestarter.requestRestart();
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
            (o, oldS, newS) -> onSceneChanged(o, oldS, newS));

  }

  /** 点击清除按钮：清空搜索框（文本监听随即重建画廊）并把焦点留在搜索框。 */
  private void onSearchClearClicked(MouseEvent ev) {
    searchField.clear();
    searchField.requestFocus();
  }

  /** 搜索框内按 Esc：清空搜索并把焦点交还画廊。 */
  private void onSearchKeyPressed(KeyEvent ev) {
    if (ev.getCode() == KeyCode.ESCAPE) {
      searchField.clear();
      galleryList.requestFocus();
      ev.consume();
    }
  }

  /** Ctrl+滚轮：按滑块的块增量缩放缩略图（滑块自身限定范围）。 */
  private void onCtrlScroll(ScrollEvent ev) {
    if (!ev.isControlDown() || ev.getDeltaY() == 0) return;
    double step = Math.signum(ev.getDeltaY()) * zoomSlider.getBlockIncrement();
    zoomSlider.setValue(zoomSlider.getValue() + step);
    ev.consume();
  }

  /** 双击缩放滑块：恢复默认缩略图尺寸。 */
  private void onZoomSliderClicked(MouseEvent ev) {
    if (ev.getClickCount() == 2) zoomSlider.setValue(AppSettings.DEFAULT_GALLERY_ZOOM);
  }

  /**
   * 初始化窗口边缘拖拽缩放功能。
   * <p>主窗口无边框，需要手动实现8方向边缘拖拽。</p>
   */
  private void initWindowResize() {
    new WindowResizeHandler(galleryList, this::stageOf, () -> normalBounds != null, null).install();
  }

  @FXML
  private void onImport() {
    showImportDialog();
  }

  @FXML
  private void onTakeoutImport() {
    TakeoutDialog dlg = new TakeoutDialog(stageOf());
    // 导入完成后在 FX 线程触发重扫；目标不在任何监控目录下时先加入扫描目录（同文件夹导入），否则重扫拾不到
    dlg.setOnImported(() -> Platform.runLater(() -> {
      Path target = dlg.getTargetPath().toAbsolutePath().normalize();
      if (config.getWatchDirs().stream().noneMatch(d -> target.startsWith(d.getPath().toAbsolutePath().normalize()))) {
        addScanDirectory(target);
      }
      startScan();
    }));
    dlg.show();
  }

  /** 导入弹窗的“浏览”：选择新的目标文件夹填入输入框。 */
  private void onImportBrowseClicked(TextField target, ActionEvent ev) {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(I18n.translate("main.dialog.importTargetNew"));
    File dir = chooser.showDialog(((Node) ev.getSource()).getScene().getWindow());
    if (dir != null) target.setText(dir.getAbsolutePath());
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
                      .filter(FileScanner::isMediaFile)
                      .forEach(p -> jobs.add(new Job(p, src.relativize(p))));
                }
              } else if (Files.isRegularFile(src) && FileScanner.isMediaFile(src)) {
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

    @FXML
    private void onUnfavorite() {
        if (textInputFocused()) return;
        if (selection.isEmpty()) { showInfoDialog(I18n.translate("common.noFilesSelected")); return; }
        // The list is copied, so the count shown is the size of the list actually passed.
        List<PhotoItem> toRemove = new ArrayList<>(selection);
        unfavoritePhotos(toRemove);
        statusLabel.setText(I18n.formatMessage("main.status.unfavorited", toRemove.size()));
    }

    @FXML
    private void onTag() {
        if (textInputFocused()) return;
        if (selection.isEmpty()) { showInfoDialog(I18n.translate("common.noFilesSelected")); return; }
        showTagDialog(new ArrayList<>(selection), null);
    }

    /**
     * 标签编辑对话框。
     * @param onDone 标签落库 + UI 同步完成后回调，可为 null
     */
    private void showTagDialog(List<PhotoItem> targetItems, Runnable onDone) {
        // existingTags is the union over all targets, so a tag held by only some items shows as
        // selected. Leaving it selected adds nothing to the items lacking it; clearing it removes
        // it from every target.
        Set<String> existingTags = new LinkedHashSet<>();
        for (var p : targetItems) {
            var tags = tagMap.get(p);
            if (tags != null) existingTags.addAll(tags);
        }

        Dialog<ButtonType> dlg = new Dialog<>();
        themeDialog(dlg);
        dlg.setTitle(I18n.translate("main.dialog.addTag"));
        dlg.setHeaderText(I18n.formatMessage("main.dialog.addTagHeader", targetItems.size()));
        dlg.initOwner(stageOf());

        Label hint = LabelFactory.headLabel(I18n.translate("main.dialog.tagDialogHint"));
        hint.getStyleClass().addAll("tag-dialog-hint", "t-aux");

        FlowPane chipPane = new FlowPane(6, 6);
        List<ToggleButton> chips = new ArrayList<>();
        for (String t : allTags) {
            ToggleButton tb = new ToggleButton(t);
            tb.getStyleClass().add("tag-dialog-chip");
            if (existingTags.contains(t)) tb.setSelected(true);
            chips.add(tb);
            chipPane.getChildren().add(tb);
        }

        TextField tf = new TextField();
        tf.setPromptText(I18n.translate("main.dialog.tagPrompt"));

        VBox content = new VBox(10, hint, chipPane, tf);
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dlg.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dlg.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dlg.showAndWait().ifPresent(btn -> {
            if (btn != ButtonType.OK) return;
            Set<String> newTags = new LinkedHashSet<>();
            for (ToggleButton tb : chips) if (tb.isSelected()) newTags.add(tb.getText());
            // At most one custom tag is added per confirm, after trimming; blank input adds
            // nothing.
            String custom = tf.getText().trim();
            if (!custom.isEmpty()) newTags.add(custom);

            // 增量计算：只对 delta 部分写库
            List<String> toAdd = new ArrayList<>();
            // Only the difference from existingTags is written. For example, existing {a,b} and
            // chosen {b,c} give toAdd [c] and toRemove [a].
            for (String t : newTags) if (!existingTags.contains(t)) toAdd.add(t);
            List<String> toRemove = new ArrayList<>();
            for (String t : existingTags) if (!newTags.contains(t)) toRemove.add(t);

            if (toAdd.isEmpty() && toRemove.isEmpty()) {
                statusLabel.setText(I18n.translate("main.status.tagNone"));
                return;
            }

            // 提取路径做数据库写入
            List<String> targetDbPaths = new ArrayList<>(targetItems.size());
            for (var item : targetItems) targetDbPaths.add(item.path().toString());

            // 异步写数据库，避免阻塞 FX 线程
            (db == null
                    ? java.util.concurrent.CompletableFuture.<Void>failedFuture(new IllegalStateException("数据库不可用"))
                    : db.updateTags(targetDbPaths, toAdd, toRemove)
            ).whenComplete((v, ex) -> Platform.runLater(() -> {
                // The write completes off the FX thread, so the UI update is posted with runLater.
                // It is dropped once exit has begun. A null db takes the same failure path.
                if (appExiting.get()) return;
                if (ex != null) {
                    showInfoDialog(I18n.translate("main.dialog.tagSaveFailed"));
                    return;
                }
                // UI 增量同步
                var syncPairs = targetDbPaths.stream().map(Path::of).map(byPath::get).filter(java.util.Objects::nonNull).toList();
                if (!toAdd.isEmpty()) {
                    // computeIfAbsent runs before the addAll argument is built, so tagMap.get(p)
                    // is never null inside the filter. The filter keeps a tag from being listed
                    // twice on one item.
                    for (var p : syncPairs) tagMap.computeIfAbsent(p, k -> new ArrayList<>()).addAll(toAdd.stream().filter(t -> !tagMap.get(p).contains(t)).toList());
                    allTags.addAll(toAdd);
                }
                if (!toRemove.isEmpty()) {
                    for (var p : syncPairs) {
                        var tags = tagMap.get(p);
                        if (tags != null) tags.removeAll(toRemove);
                    }
                    // A removed tag leaves allTags only when no item in tagMap still carries it.
                    // Checking this scans every item's tags.
                    Set<String> stillUsed = new HashSet<>(); for (var tv : tagMap.values()) stillUsed.addAll(tv);
                    for (String t : toRemove) if (!stillUsed.contains(t)) allTags.remove(t);
                }
                galleryDataVersion++;
                tileGeneration++;
                galleryList.refresh();
                buildFolderTree();

                java.util.List<String> affected = new java.util.ArrayList<>(); affected.addAll(toAdd); affected.addAll(toRemove);
                // The count covers only items still indexed by path when the write finished. Items
                // renamed or removed in the meantime get no in-memory update.
                statusLabel.setText(I18n.formatMessage("main.status.tagUpdated", syncPairs.size()));
                if (onDone != null) onDone.run();
            }));
        });
    }

    @FXML
    private void onFavoriteTray() {
        int traySize = trayManager.tileCount();
        favoritePhotos(trayManager.collectItems());
        statusLabel.setText(I18n.formatMessage("main.status.favTray", traySize));
    }

    @FXML
    private void onMenuExport() {
        if (selection.isEmpty()) { showInfoDialog(I18n.translate("common.noFilesSelected")); return; }
        var toExport = new ArrayList<>(selection);
        var dc = new javafx.stage.DirectoryChooser();
        dc.setTitle(I18n.translate("main.dialog.exportHeader"));
        var dir = dc.showDialog(stageOf());
        // null means the chooser was cancelled.
        if (dir == null) return;
        // The last argument is false here and true in onExport; that flag is the only difference
        // between exporting the selection and exporting the tray.
        doExport(toExport, dir.toPath(), false);
    }

    @FXML
    private void onExport() {
        List<PhotoItem> toExport = trayManager.collectItems();
        if (toExport.isEmpty()) { statusLabel.setText(I18n.translate("main.status.exportEmpty")); return; }
        var dc = new javafx.stage.DirectoryChooser();
        dc.setTitle(I18n.translate("main.dialog.exportHeader"));
        var dir = dc.showDialog(stageOf());
        if (dir == null) return;
        doExport(toExport, dir.toPath(), true);
    }

    /**
     * 焦点在文本框（搜索框、标签编辑框等）时抑制快捷键处理。
     */
    private boolean textInputFocused() {
        Scene s = galleryList.getScene();
        return s != null && s.getFocusOwner() instanceof javafx.scene.control.TextInputControl;
    }

    /**
     * 焦点不在会自行处理按键的输入控件上时返回 true。
     */
    private boolean deleteActionAllowed() {
        Scene s = galleryList.getScene();
        // With no scene there is no focus owner, so delete is allowed. This differs from
        // textInputFocused, where a missing scene also lets shortcuts run.
        if (s == null) return true;
        Node focus = s.getFocusOwner();
        return !(focus instanceof javafx.scene.control.TextInputControl)
                && !(focus instanceof javafx.scene.control.Slider)
                && !(focus instanceof javafx.scene.control.ComboBoxBase)
                && !(focus instanceof javafx.scene.control.Spinner)
                && !(focus instanceof javafx.scene.control.TreeView);
    }

    @FXML
    private void onDelete() {
        if (!deleteActionAllowed()) return;
        if (selection.isEmpty()) {
            showInfoDialog(I18n.translate("common.noFilesSelected"));
            return;
        }
        // Defaults to the system trash with no callbacks.
        deletePhotos(new ArrayList<>(selection));
    }

    // ==================== JPG/JPEG 快捷转换 ====================
    @FXML
    private void onConvertToJpg() {
        Log.info(() -> "[PV-CONVERT] 菜单触发，selection.size=" + selection.size());
        if (selection.isEmpty()) {
            showConvertInfo(I18n.translate("convert.noImageSelected"));
            return;
        }
        startConvertToJpg(new ArrayList<>(selection), null);
    }

    /**
     * 转换入口：过滤 → 早退提示 → 打开转换对话框。
     * @param onDone 转换对话框结束后的回调，可为 null
     */
    private void startConvertToJpg(List<PhotoItem> items, Runnable onDone) {
        // Non-images are dropped silently. onDone is passed on only when the dialog opens, never
        // on the early returns.
        var imageItems = items.stream().filter(PhotoItem::image).toList();
        if (imageItems.isEmpty()) {
            showConvertInfo(I18n.translate("convert.noImageSelected"));
            return;
        }
        // 全 JPG/JPEG → 无需转换
        boolean needsConvert = imageItems.stream().anyMatch(p -> {
            String ext = p.extension();
            return !"jpg".equals(ext) && !"jpeg".equals(ext);
        });
        if (!needsConvert) {
            showConvertInfo(I18n.translate("convert.allJpg"));
            return;
        }
        // This count is used only for the log; the dialog still receives every image, JPGs
        // included. For example, 5 images with 2 JPGs log nonJpg=3 and pass 5.
        long needConvert = imageItems.stream()
            .filter(p -> !"jpg".equals(p.extension()) && !"jpeg".equals(p.extension()))
            .count();
        Log.info(() -> "[PV-CONVERT] 打开转换对话框，imageItems=" + imageItems.size() + " nonJpg=" + needConvert);
        var dialog = new org.cyrafen.ui.ConvertDialog(stageOf(), imageItems, heicDecoder);
        if (onDone != null) dialog.setOnFinished(onDone);
        dialog.show();
    }

    private void showInfoDialog(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(I18n.translate("app.title")); alert.setHeaderText(null); alert.setContentText(msg);
        alert.initOwner(stageOf()); themeDialog(alert);
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.close"));
        alert.showAndWait();
    }

    /** 转换入口的所有提示弹窗统一标题。 */
    private void showConvertInfo(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(I18n.translate("convert.title")); alert.setHeaderText(null); alert.setContentText(msg);
        alert.initOwner(stageOf()); themeDialog(alert);
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.close"));
        alert.showAndWait();
    }


    // ==================== 批量重命名（Batch Rename） ====================
    @FXML private void onBatchRename() { renameFlow.batchRename(); }

    /**
     * 重命名成功后，把旧路径上的数据（master、索引、相册、截屏、托盘、标签、选择）迁移到新路径。
     */
    private void migrateRenameData(LinkedHashMap<Path, Path> map) {
        Log.info(() -> "[PV-RENAME] migrateRenameData 开始: successMap.size=" + map.size() + ", master.size=" + master.size());
        int matched = 0;
        for (var entry : map.entrySet()) {
            Path oldPath = entry.getKey();
            Path newPath = entry.getValue();
            boolean found = false;
            for (int i = 0; i < master.size(); i++) {
                var item = master.get(i);
                if (item.path().equals(oldPath)) {
                    found = true;
                    matched++;
                    // A new item is built for the new path. Mutable state is copied across by
                    // hand, so any state not copied here is lost on rename.
                    var newItem = new PhotoItem(
                            newPath, item.size(), item.modified(), item.captured(), item.created(),
                            item.orientation(), item.pixelWidth(), item.pixelHeight(),
                            item.kind(), item.root(), item.exists());
                    newItem.setFavorite(item.favorite());
                    newItem.setUnread(item.unread());
                    newItem.setUserRotation(item.userRotation());
                    newItem.setDurationMs(item.durationMs());
                    newItem.setCachedHash(item.cachedHash());
                    master.set(i, newItem);
                    byPath.remove(oldPath);
                    byPath.put(newPath, newItem);
                    String oldP = oldPath.toString();
                    String newP = newPath.toString();
                    for (var entry2 : albumPhotoPaths.entrySet()) {
                        if (entry2.getValue().remove(oldP)) {
                            entry2.getValue().add(newP);
                            albumIndexRemove(oldP, entry2.getKey());
                            albumIndexAdd(newP, entry2.getKey());
                        }
                    }
                    if (screenshotPaths.remove(oldP)) screenshotPaths.add(newP);
                    trayManager.renamePath(oldP, newP);
                    // tagMap and selection entries are moved from the old item to the replacement
                    // built above, so they follow the item to its new path.
                    var oldTags = tagMap.remove(item);
                    if (oldTags != null) tagMap.put(newItem, oldTags);
                    if (selection.remove(item)) selection.add(newItem);
                    // byPath holds one item per path, so only the first match in master is
                    // migrated.
                    break;
                }
            }
            // Unmatched entries are only logged; nothing else changes for them.
            if (!found) {
                Log.warn(() -> "[PV-RENAME] migrateRenameData: 未匹配 oldPath=" + oldPath
                        + " (class=" + oldPath.getClass().getSimpleName() + ")"
                        + ", master[0].path=" + (master.isEmpty() ? "EMPTY" : master.get(0).path())
                        + " (class=" + (master.isEmpty() ? "N/A" : master.get(0).path().getClass().getSimpleName()) + ")");
            }
        }
        final int finalMatched = matched;
        Log.info(() -> "[PV-RENAME] migrateRenameData 完成: matched=" + finalMatched + "/" + map.size());
        galleryDataVersion++;
        // 重建 buckets 索引
        buckets.clear();
        for (var item : master) {
            buckets.computeIfAbsent(item.yearMonth(), k -> new java.util.ArrayList<>()).add(item);
        }
        sortBuckets();
        rebuildGallery();
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    // ==================== 删除 / 照片文件操作 ====================
    public void deletePhotos(List<PhotoItem> photos) {
        deletePhotos(photos, true, null);
    }
    public void deletePhotos(List<PhotoItem> photos, boolean useSystemTrash, Runnable afterDelete) {
        deletePhotos(photos, useSystemTrash, afterDelete, null);
    }

    /**
     * 删除入口（带确认对话框）。
     * <p>onAbort 只在用户取消确认或 photos 为空时回调；用户确认后进入删除流程，不回调 onAbort。
     */
    public void deletePhotos(List<PhotoItem> photos, boolean useSystemTrash, Runnable afterDelete, Runnable onAbort) {
        // An empty list skips confirmation and calls onAbort at once.
        if (photos.isEmpty()) { fireAbort(onAbort); return; }
        String msg = photos.size() == 1
                ? I18n.formatMessage(useSystemTrash ? "main.dialog.deleteOne" : "main.dialog.deleteOnePermanent", photos.get(0).name())
                : I18n.formatMessage(useSystemTrash ? "main.dialog.deleteMany" : "main.dialog.deleteManyPermanent", photos.size());
        confirmAndDelete(photos, useSystemTrash, afterDelete, onAbort, msg);
    }

    /**
     * Exceptions from the callback are logged and swallowed, so they never escape the dialog
     * handling that calls this.
     */
    private static void fireAbort(Runnable onAbort) {
        if (onAbort == null) return;
        try {
            onAbort.run();
        } catch (Exception ex) {
            Log.error(() -> "[PV-DEL] onAbort 回调异常: " + ex, ex);
        }
    }

    /**
     * Empty input calls onAbort without showing a dialog.
     */
    private void confirmAndDelete(List<PhotoItem> photos, boolean useSystemTrash, Runnable afterDelete, Runnable onAbort, String msg) {
        if (photos.isEmpty()) {
            fireAbort(onAbort);
            return;
        }
        var alert = new Alert(Alert.AlertType.CONFIRMATION);
        // 删除确认使用 WARNING 样式
        org.cyrafen.ui.Dialogs.applyDialogStyleWithSeverity(alert, darkMode, org.cyrafen.ui.MessageSeverity.WARNING);
        alert.setTitle(I18n.translate("main.dialog.confirmDelete")); alert.setHeaderText(null); alert.setContentText(msg);
        alert.initOwner(stageOf());
        var okBtn = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.getStyleClass().addAll("btn", "accent"); okBtn.setText(I18n.translate("common.delete"));
        ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));
        // OK→删除；CANCEL/关闭窗口→onAbort
        alert.showAndWait()
                .ifPresentOrElse(
                        bt -> {
                            if (bt == ButtonType.OK) doDelete(photos, useSystemTrash, afterDelete);
                            else fireAbort(onAbort);
                        },
                        () -> fireAbort(onAbort)
                );
    }

    /**
     * 执行删除：停止文件监听，8 项及以上显示进度对话框，再按是否使用回收站分流。
     */
    private void doDelete(List<PhotoItem> photos, boolean useSystemTrash, Runnable afterDelete) {
        Log.info(() -> "[PV-DEL-DBG] doDelete() items.size=" + photos.size() + ", useRecycleBin=" + useSystemTrash + ", appExiting=" + appExiting.get());
        if (photos.isEmpty()) return;
        // Once the application is exiting, nothing is touched, not even the watcher.
        if (appExiting.get()) return;
        stopWatcher();

        TransferDialog p = null;
        // Below 8 items progress stays null, so no progress is shown and the loops cannot be
        // cancelled.
        if (photos.size() >= 8) {
            p = new TransferDialog(stageOf(), I18n.translate("main.deleteProgress.title"));
            p.show();
        }

        if (useSystemTrash) {
            trashPhase(photos, p, afterDelete);
        } else {
            permAllPhase(photos, p, afterDelete);
        }
    }

    /** 在 deleteExecutor 上逐个移入系统回收站，支持进度与取消；完成后在 FX 线程执行 permPhase。 */
    private void trashPhase(List<PhotoItem> photos, TransferDialog progress, Runnable afterDelete) {
        // Both collections are filled only on the single deleteExecutor thread, then passed to the
        // FX thread through runLater.
        Set<String> removedPaths = new HashSet<>();
        List<PhotoItem> trashFailed = new ArrayList<>();
        Log.info(() -> "[PV-DEL-DBG] trashPhase() 提交后台任务, items.size=" + photos.size());
        deleteExecutor.submit(() -> {
            Log.info(() -> "[PV-DEL-DBG] trashPhase 后台任务开始, 线程=" + Thread.currentThread().getName());
            int total = photos.size();
            boolean cancelled = false;
            for (int i = 0; i < total; i++) {
                PhotoItem item = photos.get(i);
                if (progress != null) {
                    // Cancelling stops before the current item. Items from here on end up in
                    // neither removedPaths nor trashFailed. Progress is i/total before item i is
                    // handled, so the 3rd of 8 items shows 0.25.
                    if (progress.isCancelled()) {
                        cancelled = true;
                        break;
                    }
                    progress.setProgress((double) i / total, item.name());
                }
                File file = item.path().toFile();
                // A file that is already gone counts as removed, the same as a successful move.
                if (!file.exists()) {
                    removedPaths.add(item.absolutePath());
                } else {
                    try {
                        // A false return and an exception both put the item in trashFailed, which
                        // is handed to permPhase along with the removed set.
                        if (Desktop.getDesktop().moveToTrash(file)) {
                            removedPaths.add(item.absolutePath());
                        } else {
                            trashFailed.add(item);
                        }
                    } catch (Exception ex) {
                        trashFailed.add(item);
                    }
                }
            }
            boolean wasCancelled = cancelled;
            Log.info(() -> "[PV-DEL-DBG] trashPhase 完成: removedPaths.size=" + removedPaths.size()
                    + ", trashFailed.size=" + trashFailed.size() + ", cancelled=" + wasCancelled);
            Platform.runLater(() -> {
                Log.info(() -> "[PV-DEL-DBG] trashPhase → Platform.runLater 执行 permPhase");
                permPhase(photos, removedPaths, trashFailed, progress, wasCancelled, afterDelete);
            });
        });
    }

    /** 在 deleteExecutor 上逐个永久删除，支持进度与取消；完成后在 FX 线程执行 finishDelete。 */
    private void permAllPhase(List<PhotoItem> photos, TransferDialog progress, Runnable afterDelete) {
        Set<String> removedPaths = new HashSet<>();
        List<PhotoItem> trashFailed = new ArrayList<>();
        Log.info(() -> "[PV-DEL-DBG] permAllPhase() 提交后台永久删除, items.size=" + photos.size());
        deleteExecutor.submit(() -> {
            int total = photos.size();
            for (int i = 0; i < total; i++) {
                PhotoItem item = photos.get(i);
                if (progress != null) {
                    if (progress.isCancelled()) {
                        break;
                    }
                    progress.setProgress((double) i / total, item.name());
                }
                // Success is judged by the file being absent afterwards. A failure is only logged,
                // and the item stays out of removedPaths. On this path trashFailed always stays
                // empty.
                try {
                    Files.deleteIfExists(item.path());
                    if (!Files.exists(item.path())) {
                        removedPaths.add(item.absolutePath());
                    }
                } catch (Exception ex) {
                    Log.error(() -> "[PV-DEL] 永久删除失败：" + item.path() + " → " + ex.getMessage(), ex);
                }
            }
            Platform.runLater(() -> finishDelete(photos, removedPaths, trashFailed, progress, afterDelete, false));
        });
    }

    private boolean capsuleWasOnWelcome;

    /**
     * Runs after the recycle-bin pass. It is only entered when some items could not be trashed,
     * and it offers to delete those permanently. removedPaths is shared with the delete thread and
     * is only read again in finishDelete after the runLater hand-off.
     */
    private void permPhase(List<PhotoItem> items, Set<String> removedPaths,
                           List<PhotoItem> trashFailed, TransferDialog progress,
                           boolean cancelled, Runnable afterDelete) {
        Log.info(() -> "[PV-DEL-DBG] permPhase() trashFailed.size=" + trashFailed.size()
                + ", cancelled=" + cancelled + ", appExiting=" + appExiting.get());
        // While the app is exiting, only the progress dialog is closed. No model or UI state is
        // changed.
        if (appExiting.get()) { if (progress != null) progress.hideAsync(); return; }
        if (trashFailed.isEmpty() || cancelled) {
            finishDelete(items, removedPaths, trashFailed, progress, afterDelete, true); return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        Dialogs.applyDialogStyleWithSeverity(confirm, darkMode, MessageSeverity.WARNING);
        confirm.setTitle(I18n.translate("dialog.trashFail.title"));
        confirm.setHeaderText(I18n.translate("dialog.trashFail.header"));
        confirm.setContentText(I18n.formatMessage("dialog.trashFail.content", trashFailed.size()));
        confirm.initOwner(stageOf());
        Button okBtn = (Button) confirm.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.getStyleClass().addAll("btn", "accent");
        okBtn.setText(I18n.translate("dialog.trashFail.permanent"));
        ((Button) confirm.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));
        var result = confirm.showAndWait();
        // Closing the dialog without pressing a button yields an empty result, which is treated
        // like Cancel.
        if (result.orElse(ButtonType.CANCEL) != ButtonType.OK) {
            finishDelete(items, removedPaths, trashFailed, progress, afterDelete, true); return;
        }
        final int total = trashFailed.size();
        deleteExecutor.submit(() -> {
            for (int i = 0; i < total; i++) {
                PhotoItem it = trashFailed.get(i);
                if (progress != null) {
                    // Cancelling stops the loop but still reaches finishDelete, so items deleted
                    // so far are purged and reported.
                    if (progress.isCancelled()) break;
                    // Progress is reported before the item is deleted. For example, the third of
                    // 10 items shows 0.2. total is never zero here because an empty trashFailed
                    // returned earlier.
                    progress.setProgress((double) i / total, it.name());
                }
                // deleteIfExists does not throw for a file that is already gone, so such an item
                // still counts as removed.
                try { Files.deleteIfExists(it.path()); removedPaths.add(it.absolutePath()); }
                catch (Exception e) { Log.error(() -> "[PV-DEL] 永久删除失败：" + it.path() + " → " + e.getMessage(), e); }
            }
            // finishDelete touches the status label, the toast and the in-memory indexes, so it
            // has to run on the FX thread.
            Platform.runLater(() -> finishDelete(items, removedPaths, trashFailed, progress, afterDelete, true));
        });
    }

    /**
     * Only items whose absolute path is in removedPaths count as deleted. The rest are reported as
     * failures. For example, 10 items with 7 removed give ok=7 and fail=3, and the toast becomes a
     * warning.
     */
    private void finishDelete(List<PhotoItem> items, Set<String> removedPaths,
                              List<PhotoItem> trashFailed, TransferDialog progress,
                              Runnable afterDelete, boolean usedRecycleBin) {
        Log.info(() -> "[PV-DEL-DBG] finishDelete() 开始, items.size=" + items.size()
                + ", removedPaths.size=" + removedPaths.size()
                + ", afterDelete=" + (afterDelete != null));
        if (progress != null) progress.hideAsync();
        if (appExiting.get()) {
            Log.warn(() -> "[PV-DEL-DBG] finishDelete: appExiting=true，跳过清理");
            return;
        }
        List<PhotoItem> deleted = new ArrayList<>();
        for (PhotoItem it : items) if (removedPaths.contains(it.absolutePath())) deleted.add(it);
        Log.info(() -> "[PV-DEL-DBG] finishDelete: deleted.size=" + deleted.size() + ", 开始 purgeItems");
        // A failure while purging is only logged, so the status text, toast, watcher restart and
        // afterDelete still run.
        try {
            purgeItems(deleted);
        } catch (Exception e) {
            Log.error(() -> "[PV-DEL-DBG] purgeItems 异常: " + e, e);
        }
        int ok = deleted.size();
        int fail = items.size() - ok;
        StringBuilder msg = new StringBuilder(I18n.formatMessage("main.status.deleted", ok));
        if (fail > 0) msg.append(I18n.formatMessage("main.status.deletedPartial", ok, fail));
        // The recover hint appears only when every item went to the recycle bin. It is left out as
        // soon as any item needed the permanent path.
        if (usedRecycleBin && trashFailed.isEmpty())
            msg.append(I18n.translate("main.status.deletedRecover"));
        statusLabel.setText(msg.toString());
        showToast(msg.toString(), fail > 0 ? ToastKind.WARNING : ToastKind.SUCCESS, 4200L);
        // The watcher is not restarted while a scan is running.
        if (!scanning.get()) startWatcher();
        if (afterDelete != null) {
            Log.info(() -> "[PV-DEL-DBG] 执行 afterDelete 回调");
            try { afterDelete.run(); Log.info(() -> "[PV-DEL-DBG] afterDelete 回调完成"); }
            catch (Exception e) { Log.error(() -> "[PV-DEL-DBG] afterDelete 回调异常: " + e, e); }
        } else Log.info(() -> "[PV-DEL-DBG] afterDelete 为 null，跳过回调");
    }

    // ══════════════════════════════════════════════════════════
    //  条目生命周期管理
    // ══════════════════════════════════════════════════════════
    private void purgeItems(List<PhotoItem> gone) {
        // An empty list returns before any rebuild, so nothing is redrawn.
        if (gone.isEmpty()) return;
        Set<String> goneSet = new HashSet<>();
        for (PhotoItem it : gone) goneSet.add(it.absolutePath());
        // Recorded in the concurrent set so background threads can see these paths as removed.
        purgedPaths.addAll(goneSet);
        org.cyrafen.runtime.WarmupScheduler.getInstance().forget(gone);
        for (PhotoItem it : gone) {
            // The favorite count must be adjusted before the album references below are removed.
            // isFavNotInAlbum reads album membership, and once the path is gone from the albums
            // every favorite would look album-free.
            if (isFavNotInAlbum(it)) adjustFavCount(-1);
            // master / byPath / buckets 三处索引同步
            master.remove(it);
            byPath.remove(it.path());
            List<PhotoItem> bl = buckets.get(it.yearMonth());
            // An emptied year-month bucket is dropped so no empty group remains in buckets.
            if (bl != null) { bl.remove(it); if (bl.isEmpty()) buckets.remove(it.yearMonth()); }
            // 标签
            tagMap.remove(it);
            // 相册引用
            {
                // Album sets are keyed by path().toString(), while goneSet and the caches use
                // absolutePath().
                String p = it.path().toString();
                for (var e : albumPhotoPaths.entrySet()) {
                    if (e.getValue().remove(p)) {
                        albumCounts.merge(e.getKey(), -1, Integer::sum);
                        albumIndexRemove(p, e.getKey());
                    }
                }
                albumIndexRemoveAll(p);
            }
            selection.remove(it);
            adjustMediaCount(it, -1);
            folderCounts.merge(it.path().getParent(), -1, Integer::sum);
            if (diskCache != null) diskCache.evict(it.absolutePath());
        }
        if (db != null) db.deleteItems(goneSet);
        trayManager.removeByPaths(goneSet);
        // 时光胶囊模式下：从胶囊列表移除已删除文件，重建画廊
        if (filterTimeCapsule) {
            timeCapsulePhotos = timeCapsulePhotos.stream()
                    .filter(p -> !goneSet.contains(p.absolutePath())).toList();
            // If no capsule photos remain, exitTimeCapsule already rebuilds the gallery, so the
            // return skips a second rebuild.
            if (timeCapsulePhotos.isEmpty()) {
                exitTimeCapsule();
                buildFolderTree();
                buildEraTree();
                updateSelectLabel();
                return;
            }
            // Refreshes the banner count after the removal.
            showTimeCapsuleBanner(timeCapsulePhotos.size());
        }
        rebuildGallery();
        buildFolderTree();
        buildEraTree();
        updateSelectLabel();
    }

    public void favoritePhotos(List<PhotoItem> items) {
        if (items.isEmpty()) return;
        boolean changed = false;
        for (PhotoItem p : items) {
            if (p.favorite()) continue;
            if (!inAnyAlbum(p)) adjustFavCount(1);
            p.setFavorite(true); changed = true;
            if (db != null) db.setFavorite(p.path().toString(), true);
        }
        if (changed) {
            buildFolderTree();
            // Only the favorites filter changes which items are shown. Otherwise, bumping the
            // generation and refreshing redraws the existing cells.
            if (filterFavorites) rebuildGallery(); else { tileGeneration++; galleryList.refresh(); }
        }
    }

    public void unfavoritePhotos(List<PhotoItem> items) {
        if (items.isEmpty()) return;
        for (PhotoItem p : items) {
            if (!p.favorite()) continue;
            // As in purgeItems, the count is checked while album membership is still intact,
            // before the loop below strips the path from every album.
            if (!inAnyAlbum(p)) adjustFavCount(-1);
            p.setFavorite(false);
            // 取消收藏时一并从所有相册移除
            String p2 = p.path().toString();
            for (var e : albumPhotoPaths.entrySet()) {
                if (e.getValue().remove(p2)) {
                    albumCounts.merge(e.getKey(), -1, Integer::sum);
                    albumIndexRemove(p2, e.getKey());
                }
            }
            albumIndexRemoveAll(p2);
            if (db != null) { db.setFavorite(p2, false); db.removeFavorite(p2); }
        }
        // Unlike favoritePhotos, this rebuilds even when no item changed.
        buildFolderTree();
        if (filterFavorites) rebuildGallery(); else { tileGeneration++; galleryList.refresh(); }
    }

    // ── Bridges for the preview window and DurationCache (act on the open main window) ──
    /** The library database, or null while no main window exists. */
    public static PhotoDatabase databaseService() {
        return instance != null ? instance.db : null;
    }

    static void favoriteFromMain(List<PhotoItem> items) {
        if (instance != null) instance.favoritePhotos(items);
    }

    static void unfavoriteFromMain(List<PhotoItem> items) {
        if (instance != null) instance.unfavoritePhotos(items);
    }

    static void addPhotoToTray(PhotoItem photo) {
        if (instance != null && instance.trayManager != null) instance.trayManager.addTile(photo);
    }

    /** Deletes through the main window's confirm + recycle-bin path; afterDelete runs once done. */
    static void deleteFromMain(List<PhotoItem> items, Runnable afterDelete) {
        if (instance != null) instance.deletePhotos(items, true, afterDelete);
    }

    // ── 信息 ──
    @FXML private void onInfo() {
        if (selection.isEmpty()) { statusLabel.setText(I18n.translate("main.status.infoHint")); return; }
        ItemInfoDialog.show(stageOf(), new ArrayList<>(selection));
    }

    // ══════════════════════════════════════════════════════════
    //  查看 / 文件夹 / 时间线 / 退出
    // ══════════════════════════════════════════════════════════
    @FXML private void onFolderView() { folderModeBtn.setSelected(true); }
    @FXML private void onTimelineView() { eraModeBtn.setSelected(true); }
    @FXML private void onViewLargeIcons() { viewModeCombo.setValue("large_icons"); }
    @FXML private void onViewDetailList() { viewModeCombo.setValue("detail_list"); }
    @FXML private void onViewTimeline() { viewModeCombo.setValue("timeline"); }

    private void syncViewMenu() {
        // The menu items may be absent from the loaded layout. In that case there is nothing to
        // sync.
        if (menuViewLarge == null) return;
        switch (viewModeCombo.getValue()) {
            case "detail_list" -> menuViewDetail.setSelected(true);
            case "timeline" -> menuViewTimeline.setSelected(true);
            default -> menuViewLarge.setSelected(true);
        }
    }

    private void syncSidebarMenu() {
        // The menu items may be absent from the loaded layout. In that case there is nothing to
        // sync.
        if (menuSidebarFolder == null) return;
        if (folderModeBtn.isSelected()) menuSidebarFolder.setSelected(true);
        else menuSidebarTimeline.setSelected(true);
    }
    @FXML private void onExit() { onWinClose(); }

    // ── 激活 ──
    @FXML private void onActivation() {
        // The tier is captured before the dialog so a change from free can be detected after it
        // closes.
        boolean wasFree = LicenseTier.getTier() == LicenseTier.Tier.FREE;
        ActivationDialog.show(stageOf());
        applyLicenseTransitionAfterDialog(wasFree);
        refreshHomeUpgrade(); refreshLicenseBanner();
    }

    // ── 关于 ──
    @FXML private void onAbout() { AboutDialog.showAboutDialog(stageOf()); }

    // ── 意见反馈 ──
    @FXML private void onFeedback() { FeedbackDialog.show(stageOf()); }

    // ── 日志设置 ──
    @FXML private void onLogSettings() {
        LogSettingsDialog.showLogSettings(stageOf(), this::setLoggingEnabled);
        refreshWelcomeHints();
    }

    private void setLoggingEnabled(boolean enabled) {
        Log.setEnabled(enabled);
        config.setLogEnabled(enabled);
    }

    // ══════════════════════════════════════════════════════════
    //  时光胶囊模式
    // ══════════════════════════════════════════════════════════

    @FXML private void onTimeCapsule() {
        Log.info(() -> "[PV-TC] onTimeCapsule() 被调用, db=" + (db != null) + ", master.size=" + master.size());
        if (db == null) return;
        // The database load runs on the scan thread. All UI changes are posted back to the FX
        // thread.
        scanExecutor.submit(() -> {
            List<PhotoItem> photos = db.loadTimeCapsulePhotos();
            Log.info(() -> "[PV-TC] loadTimeCapsulePhotos 返回 " + photos.size() + " 张");
            Platform.runLater(() -> {
                if (photos.isEmpty()) {
                    Log.info(() -> "[PV-TC] 无照片，弹出空提示");
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    themeDialog(alert);
                    Dialogs.localizeOkButton(alert);
                    alert.setTitle(I18n.translate("timeCapsule.title")); alert.setHeaderText(null);
                    alert.setContentText(I18n.translate("timeCapsule.empty"));
                    alert.initOwner(stageOf()); alert.showAndWait(); return;
                }
                filterTimeCapsule = true;
                timeCapsulePhotos = photos;
                // Remembered so that exiting the capsule returns to the welcome page if that is
                // where it started.
                capsuleWasOnWelcome = welcomePane != null && welcomePane.isVisible();
                Log.info(() -> "[PV-TC] filterTimeCapsule=true, 准备隐藏欢迎页");
                showWelcomePane(false);
                Log.info(() -> "[PV-TC] galleryList.visible=" + galleryList.isVisible()
                        + " managed=" + galleryList.isManaged()
                        + " welcomeVisible=" + (welcomePane != null && welcomePane.isVisible())
                        + " listW=" + galleryList.getWidth());
                // Capsule mode always shows large icons.
                if (!"large_icons".equals(viewModeCombo.getValue()))
                    viewModeCombo.setValue("large_icons");
                setCapsuleControlsLocked(true);
                showTimeCapsuleBanner(photos.size());
                // The rebuild is posted one more FX turn later, so it runs after the welcome-pane
                // switch and the view-mode change have been handled.
                Platform.runLater(() -> {
                    Log.info(() -> "[PV-TC] 延迟重建: listW=" + galleryList.getWidth()
                            + " fixedCell=" + galleryList.getFixedCellSize());
                    rebuildGallery();
                    Log.info(() -> "[PV-TC] rebuildGallery 完成, galleryList.items="
                            + galleryList.getItems().size()
                            + " galleryList.visible=" + galleryList.isVisible()
                            + " fixedCell=" + galleryList.getFixedCellSize());
                });
                statusLabel.setText(I18n.formatMessage("timeCapsule.status",
                        LocalDate.now().getMonthValue(),
                        LocalDate.now().getDayOfMonth(),
                        photos.size()));
            });
        });
    }

    private void exitTimeCapsule() {
        filterTimeCapsule = false;
        timeCapsulePhotos = List.of();
        setCapsuleControlsLocked(false);
        hideTimeCapsuleBanner();
        // The welcome page comes back when the library is empty or when the capsule was opened
        // from it.
        if (master.isEmpty() || capsuleWasOnWelcome) showWelcomePane(true);
        capsuleWasOnWelcome = false;
        rebuildGallery();
        statusLabel.setText(I18n.translate("fxml.main.status.ready"));
    }

    /** 退出胶囊模式，不恢复到欢迎页，也不重建画廊。 */
    /** 横幅上的“退出”按钮。 */
    private void onCapsuleExitClicked(ActionEvent e) {
        exitTimeCapsule();
    }

    /** 横幅高度变化时同步画廊顶部留白。 */
    private void onBannerHeightChanged(ObservableValue<? extends Number> obs, Number oldH, Number newH) {
        syncCapsuleBannerInset();
    }

    private void leaveTimeCapsuleIfNeeded() {
        if (!filterTimeCapsule) return;
        filterTimeCapsule = false;
        timeCapsulePhotos = List.of();
        setCapsuleControlsLocked(false);
        hideTimeCapsuleBanner();
        capsuleWasOnWelcome = false;
        statusLabel.setText(I18n.translate("fxml.main.status.ready"));
    }

    private void showTimeCapsuleBanner(int count) {
        // The banner is built once and then reused. Its text label must stay at child index 1,
        // which the lookup below relies on.
        if (timeCapsuleBanner == null) {
            timeCapsuleBanner = new HBox(10);
            timeCapsuleBanner.getStyleClass().add("time-capsule-banner");
            timeCapsuleBanner.setAlignment(Pos.CENTER_LEFT);
            timeCapsuleBanner.setPadding(new Insets(8, 14, 8, 14));
            FontIcon icon = new FontIcon("fltral-calendar-24");
            icon.setIconSize(16);
            icon.getStyleClass().add("muted-icon");
            Label textLabel = LabelFactory.emptyLabel();
            textLabel.getStyleClass().addAll("time-capsule-banner-title", "t-title");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Button exitBtn = new Button(I18n.translate("timeCapsule.exit"));
            exitBtn.getStyleClass().add("btn");
            exitBtn.setOnAction(e -> onCapsuleExitClicked(e));
            timeCapsuleBanner.getChildren().addAll(icon, textLabel, spacer, exitBtn);
            // NEGATIVE_INFINITY is USE_PREF_SIZE, so the banner keeps its preferred height instead
            // of stretching to fill the StackPane.
            timeCapsuleBanner.setMaxHeight(Double.NEGATIVE_INFINITY);
            galleryStack.getChildren().add(timeCapsuleBanner);
            StackPane.setAlignment(timeCapsuleBanner, Pos.TOP_CENTER);
            timeCapsuleBanner.heightProperty().addListener((obs, oldH, newH) -> onBannerHeightChanged(obs, oldH, newH));
        }
        // 构建日期文字
        LocalDate now = LocalDate.now();
        // The year range spans all capsule photos. One year uses the single-date text, otherwise
        // the range text, for example 2019 to 2023. Month and day always come from today. Callers
        // only pass a non-empty list; an empty one would leave the sentinel values in place.
        int minYear = Integer.MAX_VALUE, maxYear = Integer.MIN_VALUE;
        for (var p : timeCapsulePhotos) {
            int y = java.time.Instant.ofEpochMilli(p.captured())
                    .atZone(java.time.ZoneId.systemDefault()).getYear();
            if (y < minYear) minYear = y;
            if (y > maxYear) maxYear = y;
        }
        String dateStr = (minYear == maxYear)
                ? I18n.formatMessage("timeCapsule.date.ymd", String.valueOf(minYear),
                String.valueOf(now.getMonthValue()), String.valueOf(now.getDayOfMonth()))
                : I18n.formatMessage("timeCapsule.date.ymdRange", String.valueOf(minYear),
                String.valueOf(maxYear), String.valueOf(now.getMonthValue()),
                String.valueOf(now.getDayOfMonth()));
        ((Label) timeCapsuleBanner.getChildren().get(1))
                .setText(I18n.formatMessage("timeCapsule.banner", dateStr, count));
        syncCapsuleBannerInset();
        timeCapsuleBanner.setVisible(true);
        timeCapsuleBanner.setManaged(true);
    }

    private void hideTimeCapsuleBanner() {
        if (timeCapsuleBanner != null) {
            timeCapsuleBanner.setVisible(false);
            timeCapsuleBanner.setManaged(false);
            galleryList.setPadding(Insets.EMPTY);
        }
    }

    /** 清缓存重入锁：只允许一次清缓存流程运行。 */
    private final AtomicBoolean cacheClearing = new AtomicBoolean();
    /** 清缓存完成回调队列（参数为错误摘要，null=成功）。 */
    private final ConcurrentLinkedQueue<Consumer<String>> cacheClearCallbacks =
            new ConcurrentLinkedQueue<>();
    private boolean darkClassHookInstalled;

    // ==================== 虚拟分组索引 ====================
    /** groupId → 分组名。 */
    private final Map<Integer, String> vgMap = new LinkedHashMap<>();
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
        var src = new org.cyrafen.service.PrintService(heicDecoder);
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
        var dialog = new org.cyrafen.ui.CropWindow(stageOf(), images, 0, heicDecoder);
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
    private PhotoDuplicateFinder.Sensitivity currentSensitivity() {
        // Null checks cover FXML not yet being injected. If both were selected, STRICT would take
        // priority over LOOSE.
        if (menuSimilarStrict != null && menuSimilarStrict.isSelected())
            return PhotoDuplicateFinder.Sensitivity.STRICT;
        if (menuSimilarLoose != null && menuSimilarLoose.isSelected())
            return PhotoDuplicateFinder.Sensitivity.LOOSE;
        return PhotoDuplicateFinder.Sensitivity.NORMAL;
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
        var result = org.cyrafen.ui.SettingsDialog.show(
                stageOf(), config, diskCache, this::doClearCaches);
        if (result != null) {
            // This must be computed before the setters below, because it compares against the old
            // config values.
            boolean changed = result.backupEnabled() != config.isBackupEnabled()
                    || !result.backupTarget().equals(config.getBackupTarget());
            config.setBackupTarget(result.backupTarget());
            config.setBackupEnabled(result.backupEnabled());
            config.setStatsEnabled(result.statsEnabled());
            // 同步到媒体备份服务
            if (changed) MediaBackupService.getInstance().setEnabled(result.backupEnabled());
            // 字体改动：持久化并应用到全部窗口
            if (result.uiFont() != null && !result.uiFont().equals(config.getUiFont())) {
                config.setUiFont(result.uiFont());
                org.cyrafen.ui.FontOverrides.applyToAllWindows();
            }
            if (result.darkTheme() != darkMode) {
                setDark(result.darkTheme());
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

    // ── 构建 / 刷新目录树 ──

    private void buildFolderTree() {
        // The scroll position is read before the children are cleared. It is reapplied through
        // Platform.runLater after the rebuilt panel has been laid out, so the view does not jump
        // back to the top.
        double scrollY = folderScroll.getVvalue();
        // While this counter is above zero, applyFolderFilter only updates the filter fields and
        // skips the gallery rebuild. It is a counter rather than a flag so nested increments
        // unwind correctly, and the finally block keeps it balanced if building the tree throws.
        suppressTreeFilter++;
        try {
            folderPanel.getChildren().clear();
            List<Path> enabledRoots = config.getEnabledWatchPaths();

            // Only folders under a currently enabled watch root are shown. Entries for other roots
            // stay in folderMetas but are left out here.
            Set<Path> visibleFolders = folderMetas.keySet().stream()
                    .filter(f -> enabledRoots.stream().anyMatch(f::startsWith))
                    .collect(Collectors.toSet());
            Log.info(() -> "[PV.info] buildFolderTree: folderMetas=" + folderMetas.size()
                    + " visible=" + visibleFolders.size() + " master=" + master.size()
                    + " buckets=" + buckets.size() + " watchRoots=" + enabledRoots.size());

            // 收藏
            HBox favItem = buildPanelItem(FontIcons.createFontIcon("fltral-heart-24", 15),
                    I18n.formatMessage("main.status.favNode", favCount), "__FAVORITES__");
            folderPanel.getChildren().add(favItem);

            // 截图（有数据时才显示）
            if (!screenshotPaths.isEmpty()) {
                HBox scItem = buildPanelItem(FontIcons.createFontIcon("fltral-camera-24", 15),
                        I18n.formatMessage("main.status.screenshotNode", screenshotPaths.size()), "__SCREENSHOTS__");
                folderPanel.getChildren().add(scItem);
            }

            // 相册
            VBox albumsContent = new VBox(2);
            albumsContent.getStyleClass().add("section-content");
            for (var e : albumMap.entrySet()) {
                int aid = e.getKey();
                int cnt = albumCounts.getOrDefault(aid, 0);
                albumsContent.getChildren().add(buildPanelItem(FontIcons.createFontIcon("fltral-image-24", 14),
                        panelCountLabel(e.getValue(), cnt), aid));
            }
            folderPanel.getChildren().addAll(
                    buildSectionHeader("albums", I18n.translate("main.section.albums"), albumMap.size(), albumsContent),
                    albumsContent);

            // 标签（标签统计 + 排序）
            Map<String, Integer> tagCounts = new TreeMap<>();
            // Every known tag is seeded with zero so tags without photos still get a row. Tags
            // found only in tagMap are added by the merge. The TreeMap orders the rows by tag
            // name.
            for (String tag : allTags) tagCounts.put(tag, 0);
            for (var tags : tagMap.values())
                for (String t : tags)
                    tagCounts.merge(t, 1, Integer::sum);
            VBox tagsContent = new VBox(2);
            tagsContent.getStyleClass().add("section-content");
            for (var te : tagCounts.entrySet()) {
                String tag = te.getKey();
                int cnt = te.getValue();
                HBox tagItem = buildPanelItem(FontIcons.createFontIcon("fltrmz-tag-24", 14),
                        panelCountLabel(tag, cnt), "TAG:" + tag);
                ContextMenu tagMenu = new ContextMenu();
                MenuItem renameItem = new MenuItem(I18n.translate("main.menu.renameTag"), FontIcons.createFontIcon("fltrmz-rename-24", 14));
                // Each row gets its own menu, bound to this row's tag.
                renameItem.setOnAction(e -> onRenameTag(tag, e));
                MenuItem deleteItem = new MenuItem(I18n.translate("main.menu.deleteTag"), FontIcons.createFontIcon("fltral-delete-24", 14));
                deleteItem.setOnAction(e -> onDeleteTag(tag, e));
                tagMenu.getItems().addAll(renameItem, deleteItem);
                tagItem.setOnContextMenuRequested(e -> showTagMenu(tagMenu, tagItem, e));
                tagsContent.getChildren().add(tagItem);
            }
            folderPanel.getChildren().addAll(
                    buildSectionHeader("tags", I18n.translate("main.section.tags"), tagCounts.size(), tagsContent),
                    tagsContent);

            // 文件夹（树形层级：虚拟分组含子目录 > 散落文件夹按年分组）
            VBox folderNodes = new VBox(2);
            folderNodes.getStyleClass().add("section-content");
            refreshVgCounts();

            // 第一组：渲染虚拟分组，组内含子目录列表
            for (var ve : vgMap.entrySet()) {
                int vgId = ve.getKey();
                String vgName = ve.getValue();
                // Copied into a new list so the retainAll and sort below do not change the stored
                // set. A group with no visible member folder is skipped entirely.
                List<Path> vFolders = new ArrayList<>(vgFolders.getOrDefault(vgId, Set.of()));
                vFolders.retainAll(visibleFolders);
                if (vFolders.isEmpty()) continue;
                int vgCnt = vgCounts.getOrDefault(vgId, 0);

                boolean expanded = expandedVgGroups.contains(vgId);
                FontIcon vgChevron = new FontIcon("fltral-caret-right-24");
                vgChevron.setIconSize(12);
                vgChevron.getStyleClass().add("tree-chevron");
                vgChevron.setRotate(expanded ? 90 : 0);
                HBox vgItem = new HBox(6, vgChevron, FontIcons.createFontIcon("fltral-folder-link-20", 15));
                Label vgLabel = LabelFactory.label(panelCountLabel(vgName, vgCnt));
                vgLabel.getStyleClass().addAll("tree-label", "t-body");
                vgLabel.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(vgLabel, Priority.ALWAYS);
                vgLabel.setTooltip(new Tooltip(vgName));
                vgItem.getChildren().add(vgLabel);
                vgItem.setAlignment(Pos.CENTER_LEFT);
                vgItem.getStyleClass().add("vg-header");
                vgItem.setMaxWidth(Double.MAX_VALUE);
                // This header is not built by buildPanelItem but carries the same "meta" key. The
                // "VG:<id>" form is what applyFolderFilter parses and isCurrentFilterMatch
                // compares, e.g. group 7 gives "VG:7".
                vgItem.getProperties().put("meta", "VG:" + vgId);
                folderNodes.getChildren().add(vgItem);

                // 虚拟分组的子目录列表（内 VBox）
                VBox vgContent = new VBox(2);
                vgContent.getStyleClass().add("vg-member-content");
                vFolders.sort(Comparator.comparing(
                        f -> { var m = folderMetas.get(f); return m != null && m.displayName() != null ? m.displayName() : String.valueOf(f.getFileName()); },
                        NaturalStringComparator.comparator()));
                for (Path fp : vFolders) {
                    FolderMeta m = folderMetas.get(fp);
                    if (m == null) continue;
                    String name = m.displayName() != null ? m.displayName()
                            : (fp.getFileName() != null ? fp.getFileName().toString() : fp.toString());
                    Node fi = folderIcon(fp, 14);
                    vgContent.getChildren().add(buildPanelItem(fi, panelCountLabel(name, folderCounts.getOrDefault(fp, 0)), fp));
                }
                // Both visible and managed are toggled so a collapsed list takes up no layout
                // space.
                vgContent.setVisible(expanded);
                vgContent.setManaged(expanded);
                folderNodes.getChildren().add(vgContent);

                // header 行：按下与右键菜单
                vgItem.setOnMousePressed(e -> onVgPressed(vgContent, vgChevron, vgId, e));
                vgItem.setOnContextMenuRequested(e -> onVgContextMenu(vgId, vgItem, e));
            }

            // 第二组：散落文件夹，按年分组（降序）
            List<Path> ungrouped = new ArrayList<>(visibleFolders);
            // A folder assigned to a virtual group is listed only under that group.
            ungrouped.removeIf(folderToVg::containsKey);
            // Newest first. folderMetas.get never returns null here because every path comes from
            // its key set. The year headers below rely on this order: all folders of one year form
            // a single run, so each header is emitted once.
            ungrouped.sort(Comparator.comparingLong(f -> folderMetas.get(f).sortDate()).reversed());
            String prevYear = null;
            for (Path fp : ungrouped) {
                FolderMeta meta = folderMetas.get(fp);
                // The year is taken in the system time zone, so a sortDate of 0 gives 1970 under
                // UTC but 1969 in zones west of UTC.
                String year = String.valueOf(Instant.ofEpochMilli(meta.sortDate()).atZone(ZoneId.systemDefault()).getYear());
                if (!year.equals(prevYear)) {
                    folderNodes.getChildren().add(buildYearHeader(year));
                    prevYear = year;
                }
                String name = meta.displayName() != null ? meta.displayName()
                        : (fp.getFileName() != null ? fp.getFileName().toString() : fp.toString());
                int cnt = folderCounts.getOrDefault(fp, 0);
                Node fi = folderIcon(fp, 15);
                folderNodes.getChildren().add(buildPanelItem(fi, panelCountLabel(name, cnt), fp));
            }
            // The section count covers only ungrouped folders, not those shown inside virtual
            // groups.
            folderPanel.getChildren().addAll(
                    buildSectionHeader("folders", I18n.translate("main.section.folders"), ungrouped.size(), folderNodes),
                    folderNodes);
        } finally {
            suppressTreeFilter--;
        }

        restorePanelSelection();
        Log.info(() -> "[PANEL] buildFolderTree done: children=" + folderPanel.getChildren().size()
                + " vgMap=" + vgMap.size() + " folderToVg=" + folderToVg.size()
                + " albums=" + albumMap.size() + " folderMetas=" + folderMetas.size());
        Platform.runLater(() -> folderScroll.setVvalue(scrollY));
    }

    // ── 文件夹面板构建 ──

    private void applyFolderFilter(Object meta) {
        String metaStr = meta instanceof Path p ? "Path(" + p.getFileName() + ")"
                : meta instanceof Integer i ? "Album(" + i + ")"
                : String.valueOf(meta);
        Log.info(() -> "[PANEL] applyFolderFilter: meta=" + metaStr);
        // Every branch assigns all filter fields, so exactly one kind of filter is active
        // afterwards.
        if ("__FAVORITES__".equals(meta)) {
            filterFolder = null;
            filterFavorites = true;
            filterAlbumId = null;
            filterVirtualGroup = null;
            filterTag = null;
            filterScreenshot = false;
            rootSelected = false;
        } else if ("__ALBUMS__".equals(meta)) {
            filterFolder = null;
            filterFavorites = false;
            // -1 stands for all albums. isCurrentFilterMatch handles it apart from real album ids,
            // which it matches only when greater than zero.
            filterAlbumId = -1;
            filterVirtualGroup = null;
            filterTag = null;
            filterScreenshot = false;
            rootSelected = false;
        } else if (meta instanceof Integer) {
            filterFolder = null;
            filterFavorites = false;
            filterAlbumId = (Integer) meta;
            filterVirtualGroup = null;
            filterTag = null;
            filterScreenshot = false;
            rootSelected = false;
        } else if (meta instanceof String s && s.startsWith("VG:")) {
            filterFolder = null;
            filterFavorites = false;
            filterAlbumId = null;
            // Throws NumberFormatException if the text after "VG:" is not an integer.
            filterVirtualGroup = Integer.parseInt(s.substring(3));
            filterTag = null;
            filterScreenshot = false;
            rootSelected = false;
        } else if (meta instanceof String s && s.startsWith("TAG:")) {
            filterFolder = null;
            filterFavorites = false;
            filterAlbumId = null;
            filterVirtualGroup = null;
            filterTag = s.substring("TAG:".length());
            filterScreenshot = false;
            rootSelected = false;
        } else if ("__SCREENSHOTS__".equals(meta)) {
            filterFolder = null;
            filterFavorites = false;
            filterAlbumId = null;
            filterVirtualGroup = null;
            filterTag = null;
            filterScreenshot = true;
            rootSelected = false;
        } else {
            filterFolder = meta instanceof Path ? (Path) meta : null;
            filterFavorites = false;
            filterAlbumId = null;
            filterVirtualGroup = null;
            filterTag = null;
            filterScreenshot = false;
            rootSelected = !(meta instanceof Path);
        }
        // The month filter is dropped on every panel selection.
        filterMonth = null;

        // During buildFolderTree the counter is non-zero, so only the fields change and the
        // gallery is left as it is.
        if (suppressTreeFilter == 0) {
            Log.info(() -> "[PANEL] applyFolderFilter: suppress=0, rootSelected=" + rootSelected);
            showWelcomePane(false);
            leaveTimeCapsuleIfNeeded();
            rebuildGallery();
        } else {
            Log.info(() -> "[PANEL] applyFolderFilter: suppress=" + suppressTreeFilter + ", SKIP");
        }
    }

    private HBox buildPanelItem(Node icon, String label, Object meta) {
        HBox item = new HBox(6);
        item.setAlignment(Pos.CENTER_LEFT);
        item.getStyleClass().add("panel-item");
        item.setMaxWidth(Double.MAX_VALUE);
        if (icon != null) item.getChildren().add(icon);
        Label labelNode = LabelFactory.label(label);
        labelNode.getStyleClass().addAll("tree-label", "t-body");
        labelNode.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(labelNode, Priority.ALWAYS);
        labelNode.setTooltip(new Tooltip(label));
        item.getChildren().add(labelNode);
        // Stored so that restorePanelSelection can find this row again after a rebuild by
        // comparing it with the current filter.
        item.getProperties().put("meta", meta);
        item.setOnMousePressed(e -> onPanelItemPressed(item, e));
        item.setOnMouseReleased(e -> onPanelItemReleased(item, meta, e));
        item.setOnContextMenuRequested(e -> onPanelItemContextMenu(meta, item, e));
        return item;
    }

    private HBox buildSectionHeader(String id, String title, int count, VBox content) {
        FontIcon arrow = new FontIcon("fltral-chevron-right-24");
        arrow.setIconSize(12);
        arrow.getStyleClass().add("tree-chevron");
        boolean expanded = expandedSections.contains(id);
        arrow.setRotate(expanded ? 90 : 0);
        content.setVisible(expanded);
        // Both flags are set so a collapsed section takes up no layout space.
        content.setManaged(expanded);

        Label titleLbl = LabelFactory.label(title);
        titleLbl.getStyleClass().addAll("section-title", "t-sub");
        Label countLbl = LabelFactory.label(I18n.formatMessage("main.panel.countOnly", String.valueOf(count)));
        countLbl.getStyleClass().addAll("section-count", "t-aux");

        HBox header = new HBox(6, arrow, titleLbl, countLbl);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("section-header");
        header.setMaxWidth(Double.MAX_VALUE);
        header.setOnMousePressed(e -> onSectionHeaderPressed(content, arrow, id, e));
        header.setOnContextMenuRequested(e -> onSectionHeaderContextMenu(id, header, e));
        return header;
    }

    /** 面板行按下（左键）：立即高亮该行。 */
    private void onPanelItemPressed(HBox item, MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY) selectPanelItem(item);
    }

    /** 面板行松开（左键）：按该行应用筛选。 */
    private void onPanelItemReleased(HBox item, Object meta, MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY && selectedPanelItem == item) applyFolderFilter(meta);
    }

    /** 面板行右键：按行类型弹出对应菜单。 */
    private void onPanelItemContextMenu(Object meta, HBox item, ContextMenuEvent e) {
        showContextMenuForMeta(meta, item, e);
    }

    /** 分区标题左键：展开 / 折叠该分区。 */
    private void onSectionHeaderPressed(VBox content, FontIcon arrow, String id, MouseEvent e) {
        if (e.getButton() != MouseButton.PRIMARY) return;
        boolean expanded = !content.isVisible();
        content.setVisible(expanded);
        content.setManaged(expanded);
        arrow.setRotate(expanded ? 90 : 0);
        if (expanded) expandedSections.add(id); else expandedSections.remove(id);
    }

    /** 分区标题右键：相册→新建相册，标签→新建标签，文件夹→新建虚拟分组。 */
    private void onSectionHeaderContextMenu(String id, HBox header, ContextMenuEvent e) {
        ContextMenu menu = switch (id) {
            case "albums" -> albumsRootMenu;
            case "tags" -> tagSectionMenu;
            case "folders" -> rootMenu;
            default -> null;
        };
        if (menu != null) menu.show(header, e.getScreenX(), e.getScreenY());
        e.consume();
    }

    /** 虚拟分组标题左键：展开 / 折叠成员列表，并按该分组筛选。 */
    private void onVgPressed(VBox vgContent, FontIcon vgChevron, int vgId, MouseEvent e) {
        if (e.getButton() != MouseButton.PRIMARY) return;
        boolean expanded = !vgContent.isVisible();
        vgContent.setVisible(expanded);
        vgContent.setManaged(expanded);
        vgChevron.setRotate(expanded ? 90 : 0);
        if (expanded) expandedVgGroups.add(vgId); else expandedVgGroups.remove(vgId);
        Node header = (Node) e.getSource();
        selectPanelItem(header);
        applyFolderFilter(header.getProperties().get("meta"));
    }

    /** 虚拟分组标题右键：重命名 / 删除菜单。 */
    private void onVgContextMenu(int vgId, HBox vgItem, ContextMenuEvent e) {
        showContextMenuForMeta("VG:" + vgId, vgItem, e);
    }

    /** 标签行菜单“重命名”。 */
    private void onRenameTag(String tag, ActionEvent e) {
        contextMenuTagName = tag;
        renameTagDialog();
    }

    /** 标签行菜单“删除”。 */
    private void onDeleteTag(String tag, ActionEvent e) {
        contextMenuTagName = tag;
        deleteTagConfirm();
    }

    /** 标签行右键：弹出该行的菜单。 */
    private void showTagMenu(ContextMenu tagMenu, HBox tagItem, ContextMenuEvent e) {
        tagMenu.show(tagItem, e.getScreenX(), e.getScreenY());
        e.consume();
    }

    /** 色板中的颜色；null 或未知键返回 null（无颜色）。 */
    private static FolderColor folderColor(String key) {
        if (key == null) return null;
        for (FolderColor fc : FOLDER_PALETTE) {
            if (fc.key().equals(key)) return fc;
        }
        return null;
    }

    private HBox buildYearHeader(String year) {
        Label yearLabel = LabelFactory.label(year);
        yearLabel.getStyleClass().addAll("era-year", "t-aux");
        Region lineSegment = new Region();
        lineSegment.getStyleClass().add("era-line");
        lineSegment.setPrefHeight(1);
        lineSegment.setMaxHeight(1);
        HBox.setHgrow(lineSegment, Priority.ALWAYS);
        HBox row = new HBox(6, yearLabel, lineSegment);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("panel-year-header");
        row.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    private static String panelCountLabel(String name, int count) {
        return I18n.formatMessage("main.panel.nameCount", name, String.valueOf(count));
    }

    private void selectPanelItem(Node item) {
        // Only the previous node loses its highlight, so at most one row carries "selected".
        if (selectedPanelItem != null) selectedPanelItem.getStyleClass().remove("selected");
        selectedPanelItem = item;
        if (item != null) {
            item.getStyleClass().add("selected");
            Object meta = item.getProperties().get("meta");
            String mLabel = meta instanceof Path p ? "Path(" + p.getFileName() + ")"
                    : meta instanceof Integer i ? "Album(" + i + ")"
                    : String.valueOf(meta);
            Log.info(() -> "[PANEL] selectPanelItem: " + mLabel);
        }
    }

    /**
     * Decides whether a row's meta stands for the active filter. Meta values use the same encoding
     * that applyFolderFilter reads.
     */
    private boolean isCurrentFilterMatch(Object meta) {
        if (meta == null) return false;
        if (filterFavorites && "__FAVORITES__".equals(meta)) return true;
        if (filterAlbumId != null && filterAlbumId == -1 && "__ALBUMS__".equals(meta)) return true;
        if (filterAlbumId != null && filterAlbumId > 0 && filterAlbumId.equals(meta)) return true;
        if (filterVirtualGroup != null && ("VG:" + filterVirtualGroup).equals(meta)) return true;
        if (filterTag != null && ("TAG:" + filterTag).equals(meta)) return true;
        if (filterScreenshot && "__SCREENSHOTS__".equals(meta)) return true;
        if (filterFolder != null && filterFolder.equals(meta)) return true;
        return false;
    }

    private void restorePanelSelection() {
        // The previous node was discarded when the panel was cleared, so the reference is dropped
        // without touching its style.
        selectedPanelItem = null;
        if (filterFolder != null) {
            Integer vgId = folderToVg.get(filterFolder);
            if (vgId != null && !expandedVgGroups.contains(vgId)) {
                expandedVgGroups.add(vgId);
                // The filtered folder sits inside a collapsed virtual group, so the group is
                // marked expanded and the whole tree is rebuilt to show its row. The nested build
                // reaches this method again with the group now expanded, so it falls through to
                // the search instead of recursing again.
                buildFolderTree();
                return;
            }
        }
        String filterDesc = filterFavorites ? "fav"
                : filterAlbumId != null ? "album(" + filterAlbumId + ")"
                : filterVirtualGroup != null ? "vg(" + filterVirtualGroup + ")"
                : filterFolder != null ? "folder(" + filterFolder.getFileName() + ")" : "none";
        Log.info(() -> "[PANEL] restorePanelSelection: filter=" + filterDesc);
        if (selectPanelItemMatchingIn(folderPanel)) return;
        Log.info(() -> "[PANEL] restorePanelSelection: no match found");
    }

    private boolean selectPanelItemMatchingIn(VBox container) {
        // Depth-first in display order, descending into nested VBoxes such as section contents and
        // group member lists. The first matching HBox wins. Rows without meta, like year headers,
        // never match.
        for (var child : container.getChildren()) {
            if (child instanceof HBox item) {
                if (isCurrentFilterMatch(item.getProperties().get("meta"))) {
                    selectPanelItem(item);
                    return true;
                }
            } else if (child instanceof VBox nested) {
                if (selectPanelItemMatchingIn(nested)) return true;
            }
        }
        return false;
    }

    private Node folderIcon(Path folderPath, int size) {
        FontIcon base = FontIcons.createFontIcon("fltral-folder-24", size);
        FolderMeta meta = folderMetas.get(folderPath);
        applyFolderColorClass(base, meta != null ? meta.color() : null);
        // The star is added only for folders with unread items. The icon is then wrapped in an
        // HBox, which restylePanelItemIcon has to look into.
        if (unreadCounts.getOrDefault(folderPath, 0) <= 0) return base;
        Label star = LabelFactory.label("★");
        star.getStyleClass().addAll("new-mark", "t-status");
        HBox c = new HBox(3, base, star);
        c.setAlignment(Pos.CENTER_LEFT);
        return c;
    }

    private void applyFolderColorClass(org.kordamp.ikonli.javafx.FontIcon fi, String color) {
        // Old color classes are removed first so recoloring does not pile up classes.
        fi.getStyleClass().removeIf(cls -> cls.startsWith("panel-folder--"));
        boolean colored = folderColor(color) != null;
        // Colored folders use the filled icon, the others the outline one.
        String literal = colored ? "fltfal-folder-24" : "fltral-folder-24";
        if (!literal.equals(fi.getIconLiteral())) {
            // The size is read before the literal changes and set again afterwards, so the icon
            // keeps the size it had.
            int size = fi.getIconSize();
            fi.setIconLiteral(literal);
            fi.setIconSize(size);
        }
        // For example, color "red" adds the class "panel-folder--red", but only when folderColor
        // returns non-null for it.
        if (colored) fi.getStyleClass().add("panel-folder--" + color);
    }

    private void restylePanelItemIcon(Node item, String color) {
        if (!(item instanceof HBox box) || box.getChildren().isEmpty()) return;
        // The first child is the folder icon: either a bare FontIcon, or the HBox that folderIcon
        // builds when a star is shown.
        Node iconNode = box.getChildren().get(0);
        org.kordamp.ikonli.javafx.FontIcon fi = iconNode instanceof org.kordamp.ikonli.javafx.FontIcon f ? f
                : iconNode instanceof HBox hb ? hb.getChildren().stream().filter(org.kordamp.ikonli.javafx.FontIcon.class::isInstance)
                        .map(org.kordamp.ikonli.javafx.FontIcon.class::cast).findFirst().orElse(null) : null;
        if (fi != null) applyFolderColorClass(fi, color);
    }
    private final Map<String, Integer>             eraCounts   = new HashMap<>();

    // 右键菜单上下文
    private Path contextMenuFolder;

    private int    contextMenuAlbumId;   // 相册右键菜单上下文
    private int    contextMenuVgId;      // 虚拟相册右键菜单上下文

    /**
     * One instance, shared by every popup of folderMenu, and filled again each time it opens.
     */
    private final Menu        addToVgMenu     = new Menu(I18n.translate("main.menu.addToVirtualGroup"));
    private final SeparatorMenuItem vgSeparator  = new SeparatorMenuItem();

    private ContextMenu folderMenu;
    private ContextMenu vgFolderMenu;
    private ContextMenu tagSectionMenu;
    private FolderColorMenu folderColorMenu;   // 文件夹着色菜单(普通 / 虚拟)
    private FolderColorMenu vgFolderColorMenu;
    private javafx.scene.Node  contextMenuFolderAnchor;
    private double contextMenuScreenX;
    private double contextMenuScreenY;

    private ContextMenu albumsRootMenu;
    private ContextMenu albumMenu;
    private ContextMenu vgMenu;

    private void buildEraTree() {
        // This is a counter rather than a flag so nested rebuilds work. The finally block always
        // restores it, even if building the tree throws.
        suppressTreeFilter++;
        try {
            TreeItem<String> root = new TreeItem<>(
                    I18n.translate("main.status.eraTreeRoot"),
                    FontIcons.createFontIcon("fltral-history-24", 16));
            root.setExpanded(true);
            // Cleared before the rebuild so it only holds counts for the buckets that exist now.
            eraCounts.clear();
            String lastYear = null;
            for (var entry : buckets.entrySet()) {
                // Every bucket key must begin with a 4-character year, otherwise substring throws.
                // The keys are sorted newest first, so each year gets one header, placed above its
                // months. Example: "2024-05", "2024-01", "2023-12" gives YEAR:2024, 2024-05,
                // 2024-01, YEAR:2023, 2023-12.
                String year = entry.getKey().substring(0, 4);
                if (!year.equals(lastYear)) {
                    root.getChildren().add(new TreeItem<>("YEAR:" + year));
                    lastYear = year;
                }
                root.getChildren().add(new TreeItem<>(entry.getKey(),
                        FontIcons.createFontIcon("fltral-calendar-24", 15)));
                eraCounts.put(entry.getKey(), entry.getValue().size());
            }
            eraTree.setRoot(root);
        } finally {
            suppressTreeFilter--;
        }
    }
    private void showContextMenuForMeta(Object meta, javafx.scene.Node anchor, ContextMenuEvent e) {
        Log.info(() -> "[PANEL] showContextMenuForMeta: meta="
                + (meta instanceof Path p ? "Path(" + p.getFileName() + ")"
                   : meta instanceof Integer i ? "Album(" + i + ")" : String.valueOf(meta)));

        if (meta instanceof Path folder) {
            // The folder, anchor and screen position are kept because the colour entry later opens
            // its palette at this same spot and applies the colour to this folder.
            contextMenuFolder      = folder;
            contextMenuFolderAnchor = anchor;
            contextMenuScreenX     = e.getScreenX();
            contextMenuScreenY     = e.getScreenY();
            // 虚拟相册下的文件夹使用精简菜单(无"加入虚拟相册")
            if (folderToVg.containsKey(folder)) {
                syncFolderColorSelection(vgFolderColorMenu.cells(), vgFolderColorMenu.chip());
                vgFolderMenu.show(anchor, e.getScreenX(), e.getScreenY());
            } else {
                // 动态构建"加入虚拟相册"子菜单
                folderMenu.getItems().removeAll(vgSeparator, addToVgMenu);
                addToVgMenu.getItems().clear();
                if (vgMap.isEmpty()) {
                    MenuItem none = new MenuItem(I18n.translate("main.menu.noVirtualGroups"));
                    none.setDisable(true);
                    addToVgMenu.getItems().add(none);
                } else {
                    for (var entry : vgMap.entrySet()) {
                        // Copied into a local variable so each item's action keeps its own group
                        // id.
                        int vgId = entry.getKey();
                        MenuItem item = new MenuItem(entry.getValue(),
                                FontIcons.createFontIcon("fltral-group-24", 14));
                        item.setOnAction(ev -> addFolderToVirtualGroup(vgId));
                        addToVgMenu.getItems().add(item);
                    }
                }
                folderMenu.getItems().addAll(vgSeparator, addToVgMenu);
                syncFolderColorSelection(folderColorMenu.cells(), folderColorMenu.chip());
                folderMenu.show(anchor, e.getScreenX(), e.getScreenY());
            }
        } else if ("__ALBUMS__".equals(meta)) {
            albumsRootMenu.show(anchor, e.getScreenX(), e.getScreenY());
        } else if (meta instanceof Integer albumId) {
            contextMenuAlbumId = albumId;
            albumMenu.show(anchor, e.getScreenX(), e.getScreenY());
        } else if (meta instanceof String s && s.startsWith("VG:")) {
            // The text after "VG:" must be an integer, otherwise parseInt throws
            // NumberFormatException.
            contextMenuVgId = Integer.parseInt(s.substring(3));
            vgMenu.show(anchor, e.getScreenX(), e.getScreenY());
        }
        e.consume();
    }

    /** 菜单项 + 色板弹出菜单 + 色格按钮 + 菜单项最左的色块。 */
    private record FolderColorMenu(
            MenuItem entry, ContextMenu paletteMenu,
            List<Button> cells, javafx.scene.layout.Region chip) {}

    /** 构建"文件夹颜色"菜单项及其色板弹出菜单。 */
    private FolderColorMenu buildFolderColorMenu() {
        MenuItem entry = new MenuItem(I18n.translate("main.menu.folderColor"));

        // 最左色块:跟随当前选中色,由 syncFolderColorSelection 着色
        javafx.scene.layout.Region chip = new javafx.scene.layout.Region();
        chip.getStyleClass().addAll("palette-color-chip--none", "palette-color-chip--sm");
        entry.setGraphic(chip);

        ContextMenu paletteMenu = new ContextMenu();

        // 色板各色 + 末尾一格无色
        FlowPane row = new FlowPane(8, 8);
        row.setPrefWrapLength(166);
        List<Button> cells = new ArrayList<>();
        // The loop runs one step past the palette size. The extra last cell is "no colour": its fc
        // is null and its userData is null.
        for (int i = 0; i <= FOLDER_PALETTE.size(); i++) {
            FolderColor fc = i < FOLDER_PALETTE.size() ? FOLDER_PALETTE.get(i) : null;
            javafx.scene.layout.Region swatch = new javafx.scene.layout.Region();
            swatch.getStyleClass().add(fc == null ? "palette-color-chip--none" : "palette-color-chip");
            if (fc != null) swatch.setStyle("-fx-background-color:" + fc.hex() + ";");
            javafx.scene.layout.StackPane host = fc == null
                    ? new javafx.scene.layout.StackPane(swatch,
                            FontIcons.createFontIcon("fltral-dismiss-24", 12))
                    : new javafx.scene.layout.StackPane(swatch);
            // Index 1 is the dismiss icon, which only the no-colour host has.
            if (fc == null) host.getChildren().get(1).getStyleClass().add("palette-none-cross");
            Button cell = new Button();
            cell.getStyleClass().add("palette-swatch-btn");
            cell.setGraphic(host);
            cell.setUserData(fc == null ? null : fc.key());
            Tooltip.install(host, new Tooltip(fc == null ? I18n.translate("main.folderColor.none") : fc.name()));
            // The colour is applied to whichever folder was right-clicked last. After that, only
            // the clicked cell stays marked as selected.
            cell.setOnAction(ev -> {
                if (contextMenuFolder != null)
                    setFolderColor(contextMenuFolder, fc == null ? null : fc.key());
                for (Button b : cells) b.getStyleClass().remove("palette-swatch-btn--sel");
                cell.getStyleClass().add("palette-swatch-btn--sel");
                paletteMenu.hide();
            });
            cells.add(cell);
            row.getChildren().add(cell);
        }

        MenuItem paletteHost = new MenuItem();
        paletteHost.setGraphic(row);
        paletteHost.getStyleClass().add("palette-item");
        paletteMenu.getItems().add(paletteHost);

        // 点菜单项 → 在右键位置弹出色板
        entry.setOnAction(ev -> {
            // Opens the palette at the stored right-click position, then marks the folder's
            // current colour.
            paletteMenu.show(contextMenuFolderAnchor, contextMenuScreenX, contextMenuScreenY);
            syncFolderColorSelection(cells, chip);
        });
        return new FolderColorMenu(entry, paletteMenu, cells, chip);
    }

    /** 按 contextMenuFolder 的颜色同步色板选中态 + 菜单项最左色块颜色。 */
    private void syncFolderColorSelection(List<Button> cells, javafx.scene.layout.Region chip) {
        // A folder with no FolderMeta, or with no colour, matches the no-colour cell, since both
        // userData and c are null.
        FolderMeta fm = contextMenuFolder != null ? folderMetas.get(contextMenuFolder) : null;
        String c = fm != null ? fm.color() : null;
        for (Button b : cells) {
            b.getStyleClass().remove("palette-swatch-btn--sel");
            if (Objects.equals(b.getUserData(), c))
                b.getStyleClass().add("palette-swatch-btn--sel");
        }
        FolderColor fc = folderColor(c);
        // Both chip classes are removed first, so the chip ends up with exactly one of them.
        chip.getStyleClass().removeAll("palette-color-chip", "palette-color-chip--none");
        chip.getStyleClass().add(fc != null ? "palette-color-chip" : "palette-color-chip--none");
        chip.setStyle(fc != null ? "-fx-background-color:" + fc.hex() + ";" : "");
    }

    /** 写颜色(key==null 清除):更新该文件夹的 FolderMeta 并写入数据库。 */
    private void setFolderColor(Path folder, String key) {
        FolderMeta fm = folderMetas.get(folder);
        // The record cannot be changed, so a copy holding the new key replaces it. A folder with
        // no meta only has its colour written to the database.
        if (fm != null)
            folderMetas.put(folder, new FolderMeta(fm.path(), fm.displayName(), fm.sortDate(), key));
        if (db != null) db.setFolderColor(folder.toString(), key);

        // 就地刷新:若右键作用文件夹的树项在面板上,只换图标着色即时生效
        javafx.scene.Node anchor = contextMenuFolderAnchor;
        // The icon is only restyled when the anchor node belongs to this folder. Otherwise the new
        // colour is only stored.
        boolean inPanel = anchor != null
                && folder.equals(anchor.getProperties().get("meta"));
        if (inPanel) restylePanelItemIcon(anchor, key);

        Log.info(() -> "[PANEL] setFolderColor: " + folder
                + " -> " + key
                + " inMetas=" + (fm != null) + " db=" + (db != null) + " restyle=" + inPanel);

        FolderColor fc = folderColor(key);
        // The status name falls back from the display name to the last path element, then to the
        // full path when there is no file name, as with a root.
        String name = fm != null && fm.displayName() != null ? fm.displayName()
                : folder.getFileName() != null ? folder.getFileName().toString() : folder.toString();
        statusLabel.setText(fc == null ? I18n.formatMessage("main.status.colorCleared", name)
                : I18n.formatMessage("main.status.colorSet", name, fc.name()));
    }

    private void setupFolderTreeContextMenu() {
        addToVgMenu.setGraphic(FontIcons.createFontIcon("fltral-group-24", 14));

        // 普通文件夹菜单（"加入虚拟相册"在弹出时动态填充）
        this.folderMenu = new ContextMenu();
        MenuItem openInExplorer = new MenuItem(I18n.translate("main.menu.openInExplorer"),
                FontIcons.createFontIcon("fltrmz-open-folder-24", 14));
        openInExplorer.setOnAction(e -> openFolderInExplorer());

        MenuItem copyPath = new MenuItem(I18n.translate("main.menu.copyPath"),
                FontIcons.createFontIcon("fltral-copy-24", 14));
        copyPath.setOnAction(e -> copyFolderPath());

        MenuItem renameFolder = new MenuItem(I18n.translate("main.menu.renameFolder"),
                FontIcons.createFontIcon("fltrmz-rename-24", 14));
        renameFolder.setOnAction(e -> renameFolderDialog());

        MenuItem adjustDate = new MenuItem(I18n.translate("main.menu.adjustDate"),
                FontIcons.createFontIcon("fltral-calendar-24", 14));
        adjustDate.setOnAction(e -> adjustFolderDate());

        MenuItem rebuildFolder = new MenuItem(I18n.translate("main.menu.rebuildIndex"),
                FontIcons.createFontIcon("fltral-arrow-sync-24", 14));
        rebuildFolder.setOnAction(e -> scanAndRefresh());

        // Built once for each menu, so the normal and the virtual-group menus each get their own
        // cells and chip.
        folderColorMenu = buildFolderColorMenu();

        folderMenu.getItems().addAll(
                openInExplorer, copyPath,
                new SeparatorMenuItem(),
                renameFolder, adjustDate, folderColorMenu.entry(),
                rebuildFolder
        );

        // 虚拟相册内文件夹菜单（无"加入虚拟相册"，多一个"从虚拟相册中移除"）
        vgFolderMenu = new ContextMenu();
        MenuItem vgOpenInExplorer = new MenuItem(I18n.translate("main.menu.openInExplorer"),
                FontIcons.createFontIcon("fltrmz-open-folder-24", 14));
        vgOpenInExplorer.setOnAction(e -> openFolderInExplorer());

        MenuItem vgCopyPath = new MenuItem(I18n.translate("main.menu.copyPath"),
                FontIcons.createFontIcon("fltral-copy-24", 14));
        vgCopyPath.setOnAction(e -> copyFolderPath());

        MenuItem removeFromVg = new MenuItem(I18n.translate("main.menu.removeFromVirtualGroup"),
                FontIcons.createFontIcon("fltral-dismiss-24", 14));
        removeFromVg.setOnAction(e -> removeFolderFromVirtualGroup());

        MenuItem vgRenameFolder = new MenuItem(I18n.translate("main.menu.renameFolder"),
                FontIcons.createFontIcon("fltrmz-rename-24", 14));
        vgRenameFolder.setOnAction(e -> renameFolderDialog());

        MenuItem vgAdjustDate = new MenuItem(I18n.translate("main.menu.adjustDate"),
                FontIcons.createFontIcon("fltral-calendar-24", 14));
        vgAdjustDate.setOnAction(e -> adjustFolderDate());

        MenuItem vgRebuild = new MenuItem(I18n.translate("main.menu.rebuildIndex"),
                FontIcons.createFontIcon("fltral-arrow-sync-24", 14));
        vgRebuild.setOnAction(e -> scanAndRefresh());

        vgFolderColorMenu = buildFolderColorMenu();

        vgFolderMenu.getItems().addAll(
                vgOpenInExplorer, vgCopyPath,
                new SeparatorMenuItem(),
                removeFromVg, vgRenameFolder, vgAdjustDate, vgFolderColorMenu.entry(),
                vgRebuild
        );
        // ── 标签节点:新建标签 ─────────────────────────────────────────
        this.tagSectionMenu = new ContextMenu();
        MenuItem newTag = new MenuItem(I18n.translate("main.menu.newTag"),
                FontIcons.createFontIcon("fltrmz-tag-24", 14));
        newTag.setOnAction(e -> newTagDialog());
        tagSectionMenu.getItems().add(newTag);

        // ── 相册根节点：“新建相册” ──────────────────────────────────────
        this.albumsRootMenu = new ContextMenu();
        MenuItem newAlbum = new MenuItem(I18n.translate("main.menu.newAlbum"),
                FontIcons.createFontIcon("fltral-collections-add-24", 14));
        newAlbum.setOnAction(e -> newAlbumDialog());
        albumsRootMenu.getItems().add(newAlbum);

        // ── 相册节点：“重命名” / “删除” ────────────────────────────────
        this.albumMenu = new ContextMenu();
        MenuItem renameAlbum = new MenuItem(I18n.translate("main.menu.renameAlbum"),
                FontIcons.createFontIcon("fltrmz-rename-24", 14));
        // The album id is read when the item is clicked, so it uses whichever album
        // showContextMenuForMeta stored last.
        renameAlbum.setOnAction(e -> renameAlbumDialog());
        MenuItem deleteAlbum = new MenuItem(I18n.translate("main.menu.deleteAlbum"),
                FontIcons.createFontIcon("fltral-delete-24", 14));
        deleteAlbum.setOnAction(e -> deleteAlbumConfirm());
        albumMenu.getItems().addAll(renameAlbum, deleteAlbum);

        // ── 虚拟相册节点：“重命名” / “删除” ────────────────────────────
        this.vgMenu = new ContextMenu();
        MenuItem renameVirtualGroup = new MenuItem(
                I18n.translate("main.menu.renameVirtualGroup"),
                FontIcons.createFontIcon("fltrmz-rename-24", 14));
        // Like the album actions, this reads contextMenuVgId when clicked.
        renameVirtualGroup.setOnAction(e -> renameVirtualGroupDialog());
        MenuItem deleteVirtualGroup = new MenuItem(
                I18n.translate("main.menu.deleteVirtualGroup"),
                FontIcons.createFontIcon("fltral-delete-24", 14));
        deleteVirtualGroup.setOnAction(e -> deleteVirtualGroupConfirm());
        vgMenu.getItems().addAll(renameVirtualGroup, deleteVirtualGroup);

        this.rootMenu = new ContextMenu();
        MenuItem createVirtualGroup = new MenuItem(
                I18n.translate("main.menu.createVirtualGroup"),
                FontIcons.createFontIcon("fltral-group-24", 14));
        createVirtualGroup.setOnAction(e -> createVirtualGroupDialog());
        rootMenu.getItems().add(createVirtualGroup);
    }

    private void openFolderInExplorer() {
        Path folder = contextMenuFolder;
        if (folder == null) return;
        FileRevealer.openDirectoryAsync(folder, error -> {
            // A null error means the reveal worked. A failure updates the label through runLater,
            // so the change happens on the JavaFX thread.
            if (error == null) return;
            javafx.application.Platform.runLater(() ->
                    statusLabel.setText(I18n.formatMessage("main.status.openFolderFail", error)));
        });
    }

    private void copyFolderPath() {
        Path folder = contextMenuFolder;
        if (folder == null) return;
        ClipboardContent content = new ClipboardContent();
        // The clipboard gets the absolute form of the path.
        content.putString(folder.toAbsolutePath().toString());
        Clipboard.getSystemClipboard().setContent(content);
        statusLabel.setText(I18n.translate("main.status.pathCopied"));
    }

    private void renameFolderDialog() {
        if (contextMenuFolder == null) return;
        FolderMeta fm = folderMetas.get(contextMenuFolder);
        // Only folders that have a FolderMeta can be renamed; any other folder returns without
        // showing the dialog.
        if (fm == null) return;

        String oldName = contextMenuFolder.getFileName() != null
                ? contextMenuFolder.getFileName().toString()
                : contextMenuFolder.toString();
        Dialog<ButtonType> dialog = new Dialog<>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.renameFolder"));
        dialog.setHeaderText(I18n.formatMessage("main.dialog.renameFolderHeader", oldName));
        dialog.initOwner(stageOf());

        TextField nameField = new TextField(oldName);
        nameField.setPromptText(I18n.translate("main.dialog.namePrompt"));
        VBox box = new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.folderNameLabel")), nameField);
        dialog.getDialogPane().setContent(box);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(btn -> {
            if (btn != ButtonType.OK) return;
            String newName = nameField.getText().trim();
            // Blank names and unchanged names are ignored, so nothing is moved or written.
            if (newName.isEmpty() || newName.equals(oldName)) return;

            // Taken as a local copy so the rename, rollback and migration all use the folder that
            // was right-clicked, even if contextMenuFolder changes later.
            Path oldFolder = contextMenuFolder;
            Path parentFolder = oldFolder.getParent();
            Path newFolder = parentFolder.resolve(newName);

            // Read before stopWatcher, while the watch list still shows whether the old path was
            // enabled; the database rename carries that flag over to the new path.
            boolean wasWatching = config.getEnabledWatchPaths().contains(oldFolder);
            stopWatcher();     // 改名期间挂起 watcher
            // Disk first, then database: if the database step fails, the folder is moved back so
            // disk and database keep agreeing. The watcher is stopped before the move, and the
            // finally block restarts it on every path, including the early return after a failed
            // database write.
            try {
                // 先搬磁盘，再落库；落库失败则把磁盘改名回退
                Files.move(oldFolder, newFolder);
                try {
                    if (db != null)
                        db.renamePath(oldFolder.toString(), newFolder.toString(), wasWatching).join();
                } catch (RuntimeException dbEx) {
                    Log.error(() -> "[PV-RENAME] 重命名落库失败，回退磁盘改名："
                            + oldFolder + " → " + newFolder + "：" + rootCauseMessage(dbEx), dbEx);
                    boolean rollbackOk = false;
                    try {
                        Files.move(newFolder, oldFolder);
                        rollbackOk = true;
                    } catch (IOException | RuntimeException rbEx) {
                        Log.error(() -> "[PV-RENAME] 文件夹重命名落库失败且磁盘回退失败: "
                                + newFolder + " 未能改回 " + oldFolder, rbEx);
                    }
                    final String msg = rollbackOk
                        ? I18n.translate("main.status.renameFailDb")
                        : I18n.formatMessage("main.status.renameFailRevert", newName);
                    statusLabel.setText(msg);
                    return;
                }

                // 把老路径下的文件夹数据迁移到新路径
                migrateFolderData(oldFolder, newFolder, newName);
                statusLabel.setText(I18n.formatMessage("main.status.renamedFolder", newName));
            } catch (IOException ex) {
                Log.error(() -> "[PV-RENAME] 磁盘改名失败：" + oldFolder + " → " + newFolder + "：" + ex.getMessage(), ex);
                statusLabel.setText(I18n.translate("main.status.renameFailOs"));
            } finally {
                // 所有分支结束后恢复 watcher
                startWatcher();
            }
        });
    }



    private void migrateFolderData(Path oldPath, Path newPath, String newName) {
        // Colours are gathered before the folder maps are cleared below, and keyed by the path
        // each folder will have after the move. A subfolder keeps its colour: with oldPath /a and
        // newPath /b, /a/x becomes /b/x.
        Map<Path, String> oldPathToColor = new HashMap<>();
        folderMetas.forEach((path, meta) -> {
            if (meta.color() == null) return;
            Path entryPath = path;
            if (entryPath.equals(oldPath)) entryPath = newPath;
            else if (entryPath.startsWith(oldPath)) {
                // Relativize, then resolve against the new root. Equal paths are handled above,
                // because relativizing a path against itself gives an empty path.
                entryPath = newPath.resolve(oldPath.relativize(entryPath).toString()).normalize();
            }
            oldPathToColor.put(entryPath, meta.color());
        });

        FolderMeta meta = folderMetas.remove(oldPath);
        folderMetas.put(newPath, new FolderMeta(newPath, newName, meta != null ? meta.sortDate() : 0,
                meta != null ? meta.color() : null));

        // Read before the watch dirs are rewritten below, while the config still lists oldPath.
        boolean wasWatched = config.getEnabledWatchPaths().contains(oldPath);

        Map<Path, PhotoItem> relocated = new HashMap<>();
        for (int i = 0; i < master.size(); i++) {
            PhotoItem pi = master.get(i);
            if (pi.path().startsWith(oldPath)) {
                Path newItemPath = newPath.resolve(oldPath.relativize(pi.path()));
                // Items under a watched folder are re-rooted at the new folder. Otherwise they
                // keep their old root.
                Path newRoot = (wasWatched) ? newPath : pi.root();
                PhotoItem np = new PhotoItem(newItemPath, pi.size(), pi.modified(), pi.captured(), pi.created(),
                        pi.orientation(), pi.pixelWidth(), pi.pixelHeight(), pi.kind(), newRoot, pi.exists());
                // Favorite and unread are not constructor arguments, so they are copied over by
                // the setters.
                np.setFavorite(pi.favorite());
                np.setUnread(pi.unread());
                // Replaced in place so master keeps its order.
                master.set(i, np);
                relocated.put(pi.path(), np);
            }
        }
        // byPath is updated after the loop so each old key is removed exactly once.
        for (var e : relocated.entrySet()) {
            byPath.remove(e.getKey());
            byPath.put(e.getValue().path(), e.getValue());
        }
        // Buckets still hold the old objects, so they are rebuilt from master.
        buckets.clear();
        for (PhotoItem pi : master) {
            buckets.computeIfAbsent(pi.yearMonth(), k -> new ArrayList<>()).add(pi);
        }
        sortBuckets();

        // Tags are keyed by the item's old identity; a probe with the old path finds them.
        for (var e : relocated.entrySet()) {
            PhotoItem np = byPath.get(e.getValue().path());
            PhotoItem probe = new PhotoItem(e.getKey(), 0, 0, 0, 0,
                    1, 0, 0, MediaKind.IMAGE, oldPath, true);
            List<String> tags = tagMap.remove(probe);
            if (tags != null) tagMap.put(np, tags);
        }
        // The selection still holds the old objects. Each is swapped for the item now stored under
        // the same path, and kept as it is if there is none.
        if (!selection.isEmpty()) {
            Set<PhotoItem> rebuilt = new LinkedHashSet<>();
            for (PhotoItem s : selection) {
                PhotoItem np = byPath.get(s.path());
                rebuilt.add(np != null ? np : s);
            }
            selection.clear();
            selection.addAll(rebuilt);
        }

        // All folder maps are recomputed from master. A folder's sortDate becomes the newest
        // captured value of its items: captured 100 and 250 gives 250.
        folderMetas.clear();
        folderCounts.clear();
        unreadCounts.clear();
        for (PhotoItem pi : master) {
            Path parent = pi.path().getParent();
            folderCounts.merge(parent, 1, Integer::sum);
            folderMetas.compute(parent, (p, m) -> m == null
                    ? new FolderMeta(p, null, pi.captured(), null)
                    : new FolderMeta(m.path(), m.displayName(), Math.max(m.sortDate(), pi.captured()), m.color()));
            if (pi.unread()) unreadCounts.merge(parent, 1, Integer::sum);
        }
        // A colour comes back only for folders that still contain items.
        oldPathToColor.forEach((p, c) -> {
            FolderMeta m = folderMetas.get(p);
            if (m != null) folderMetas.put(p, new FolderMeta(m.path(), m.displayName(), m.sortDate(), c));
        });

        if (oldPath.equals(filterFolder)) filterFolder = newPath;

        // Only an entry equal to oldPath is rewritten; the other entries keep their order. The
        // watcher restarts on the new list.
        if (wasWatched) {
            List<AppSettings.ScanDir> dirs = new ArrayList<>();
            for (AppSettings.ScanDir d : config.getWatchDirs()) {
                if (d.getPath().equals(oldPath)) {
                    dirs.add(new AppSettings.ScanDir(newPath, d.isRecursive()));
                } else {
                    dirs.add(d);
                }
            }
            config.setWatchDirs(dirs);
            startWatcher();
        }

        // Virtual-group membership follows the folder to its new path.
        Integer vgId = folderToVg.remove(oldPath);
        if (vgId != null) {
            folderToVg.put(newPath, vgId);
            Set<Path> members = vgFolders.get(vgId);
            if (members != null) { members.remove(oldPath); members.add(newPath); }
        }

        // Later context-menu actions should act on the renamed folder.
        contextMenuFolder = newPath;
        buildFolderTree();
        rebuildGallery();
    }


    private static String rootCauseMessage(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        String m = cur.getMessage();
        // Falls back to the class name when the root cause has no message.
        return m != null ? m : cur.getClass().getSimpleName();
    }


    private void adjustFolderDate() {
        if (contextMenuFolder == null) return;
        FolderMeta meta = folderMetas.get(contextMenuFolder);
        if (meta == null) return;

        Dialog<ButtonType> dialog = new Dialog<>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.setTime"));
        dialog.setHeaderText(I18n.translate("main.dialog.setTimeHeader"));
        dialog.initOwner(stageOf());

        // sortDate is epoch millis shown as a date in the system zone. A sortDate of 0 shows the
        // epoch date, 1970-01-01, or 1969-12-31 west of UTC.
        LocalDate current = Instant.ofEpochMilli(meta.sortDate()).atZone(ZoneId.systemDefault()).toLocalDate();
        DatePicker picker = new DatePicker(current);
        picker.setPromptText(I18n.translate("main.dialog.datePrompt"));
        Button autoButton = new Button(I18n.translate("main.dialog.autoDate"));
        autoButton.getStyleClass().add("btn");
        autoButton.setOnAction(event -> applyAutoDate(picker, event));

        Label hint = LabelFactory.auxLabel(I18n.translate("main.dialog.timeHint"));
        hint.getStyleClass().addAll("tag-dialog-hint", "t-aux");
        HBox row = new HBox(8.0, picker, autoButton);
        row.setAlignment(Pos.CENTER_LEFT);
        dialog.getDialogPane().setContent(
                new VBox(10.0, LabelFactory.fieldLabel(I18n.translate("main.dialog.timeLabel")), row, hint));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            // Cancel, or closing the dialog, changes nothing.
            if (type != ButtonType.OK) return;
            LocalDate value = picker.getValue();
            if (value == null) return;
            // Stored as local midnight of the chosen day.
            long millis = value.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // Rebuilt from the meta read before the dialog opened, keeping its name and colour.
            folderMetas.put(contextMenuFolder, new FolderMeta(meta.path(), meta.displayName(), millis, meta.color()));
            if (db != null) db.setFolderDate(contextMenuFolder.toString(), Long.valueOf(millis));
            buildFolderTree();
            // The gallery is redrawn only when it is filtered to this folder.
            if (contextMenuFolder.equals(filterFolder)) rebuildGallery();
            statusLabel.setText(I18n.formatMessage("main.status.timeSet", value));
        });
    }


    /** “自动”按钮：把日期设为该文件夹内最早的拍摄日期（见 main.dialog.timeHint）。 */
    private void applyAutoDate(DatePicker picker, ActionEvent e) {
        Path folder = contextMenuFolder;
        if (folder == null) return;
        master.stream().filter(p -> folder.equals(p.path().getParent()))
                .mapToLong(PhotoItem::captured).min()
                .ifPresent(ms -> picker.setValue(
                        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()));
    }

    private void scanAndRefresh() {
        if (contextMenuFolder == null) return;
        // Only one scan may run at a time. A second request just reports that a scan is in
        // progress.
        if (!scanning.compareAndSet(false, true)) {
            statusLabel.setText(I18n.translate("main.status.scanning"));
            return;
        }
        // Copied so later context-menu changes do not affect the background task.
        Path folder = contextMenuFolder;
        String folderName = folder.getFileName() != null ? folder.getFileName().toString() : folder.toString();
        Log.info(() -> "[PV] 重建文件夹索引：" + folder);
        statusLabel.setText(I18n.formatMessage("main.status.rebuildIndex", folderName));

        // Every exit path below restarts the watcher.
        stopWatcher();

        // The snapshot is taken here, before the work moves off this thread. Keys are absolute,
        // normalized path strings, the form handed to the cache and database removals.
        final Map<String, PhotoItem> pathsToRebuild = new HashMap<>();
        for (PhotoItem pi : master) {
            if (pi.path().startsWith(folder)) pathsToRebuild.put(pi.path().toAbsolutePath().normalize().toString(), pi);
        }

        scanExecutor.submit(() -> {
            try {
                if (!pathsToRebuild.isEmpty()) {
                    if (diskCache != null) {
                        diskCache.evict(pathsToRebuild.keySet());
                    }
                    if (db != null) {
                        // Photo rows with their tag, album and group rows, without tombstones.
                        db.purgeItems(pathsToRebuild.keySet());
                        db.deleteFolders(pathsToRebuild.keySet());
                    }
                    for (String key : pathsToRebuild.keySet()) {
                        org.cyrafen.media.MediaStats.invalidate(Path.of(key));
                    }
                    org.cyrafen.runtime.FailureRegistry.getInstance().forgetAll(pathsToRebuild.keySet());
                }
                thumbnails.clear();
                MemoryCaches.clear();
                // tileGeneration is changed only on the FX thread.
                Platform.runLater(() -> tileGeneration++);

                // Reset before the scan, since the listener and the cancel predicate read these
                // flags.
                scanCancelled.set(false); scanHitLicenseWall = false; droppedAtCap = false;
                // Queued on the same single-thread executor, so the scan starts only after this
                // purge task returns.
                scanExecutor.submit(() -> {
                    try {
                        // Room at the start: a cap reached exactly at a batch end still sets off the wall.
                        boolean startedWithRoom = freeRoomForNew() > 0;
                        FileScanner scanner = new FileScanner();
                        scanner.scan(List.of(folder), new FileScanner.Listener() {
                            @Override
                            public void onBatch(List<PhotoItem> items, int total) {
                                List<PhotoItem> accepted = new ArrayList<>(items);
                                // Drops files gone since they were listed and paths purged
                                // meanwhile.
                                accepted.removeIf(pi -> !pi.path().toFile().exists()
                                        || purgedPaths.contains(pi.absolutePath()));
                                if (accepted.isEmpty()) return;
                                int idx = freeRoomForNew();
                                // idx is how many new items may still be added. Zero or less means
                                // the library was already full when this batch started.
                                boolean atCap = idx <= 0;
                                // Only the free tier with a database looks up known paths, in both
                                // the relative and the absolute form. Otherwise the set is empty
                                // and every item counts against idx.
                                Set<String> orTagNot = (db == null || LicenseTier.getTier() != LicenseTier.Tier.FREE)
                                        ? Collections.emptySet()
                                        : db.findKnownPaths(accepted.stream().flatMap(pi -> java.util.stream.Stream.of(pi.path().toString(), pi.absolutePath())).toList());
                                List<PhotoItem> bufOrNull = new ArrayList<>();
                                int consumed = 0; boolean capSkipped = false;
                                // Known items always pass. New ones pass until idx is used up, and
                                // the rest are dropped. With idx 2 and 5 new items, 2 are kept and
                                // 3 dropped.
                                for (PhotoItem pi : accepted) {
                                    boolean known = orTagNot.contains(pi.absolutePath()) || orTagNot.contains(pi.path().toString());
                                    if (known) bufOrNull.add(pi);
                                    else if (consumed < idx) { bufOrNull.add(pi); consumed++; }
                                    else { capSkipped = true; }
                                }
                                // onRemoved reads this flag.
                                if (capSkipped) { droppedAtCap = true; }
                                if (capSkipped && atCap && startedWithRoom) { scanHitLicenseWall = true; notifyLicenseWall(); scanCancelled.set(true); }
                                if (bufOrNull.isEmpty()) return;
                                final List<PhotoItem> accepted2 = bufOrNull;
                                // Model changes are applied on the FX thread through the batcher.
                                FxBatcher.getInstance().enqueue(() -> {
                                    for (PhotoItem pi : accepted2) {
                                        PhotoItem old = byPath.get(pi.path());
                                        // Replacing an existing entry first undoes its counts so
                                        // totals are not doubled. Favorite, rotation and tags
                                        // carry over to the new item.
                                        if (old != null) {
                                            if (isFavNotInAlbum(old)) adjustFavCount(-1);
                                            adjustMediaCount(old, -1);
                                            master.remove(old);
                                            List<PhotoItem> ob = buckets.get(old.yearMonth());
                                            if (ob != null) { ob.remove(old); if (ob.isEmpty()) buckets.remove(old.yearMonth()); }
                                            folderCounts.merge(old.path().getParent(), -1, Integer::sum);
                                            pi.setFavorite(old.favorite());
                                            if (isFavNotInAlbum(pi)) adjustFavCount(1);
                                            pi.setUserRotation(old.userRotation());
                                            List<String> ot = tagMap.remove(old);
                                            if (ot != null && !ot.isEmpty()) {
                                                tagMap.put(pi, ot);
                                            }
                                            selection.remove(old);
                                        }
                                        master.add(pi);
                                        byPath.put(pi.path(), pi);
                                        buckets.computeIfAbsent(pi.yearMonth(), k -> new ArrayList<>()).add(pi);
                                        folderCounts.merge(pi.path().getParent(), 1, Integer::sum);
                                        folderMetas.compute(pi.path().getParent(),
                                                (p, m) -> m == null
                                                        ? new FolderMeta(p, null, pi.captured(), null)
                                                        : new FolderMeta(m.path(), m.displayName(), Math.max(m.sortDate(), pi.captured()), m.color()));
                                        adjustMediaCount(pi, 1);
                                    }
                                    statusLabel.setText(I18n.formatMessage("main.status.scanProgress", total));
                                    incrementalGallerySync();
                                });
                                // Saved on the scan thread right after enqueueing; it does not
                                // wait for the FX update.
                                if (db != null) db.saveItems(accepted2);
                                // Items dropped in a batch that started with room mean the limit
                                // was reached here, so the scan is cancelled. If the library was
                                // full from the start, the scan goes on so known items still
                                // refresh.
                                if (!atCap && accepted2.size() < accepted.size()) {
                                    scanHitLicenseWall = true;
                                    notifyLicenseWall();
                                    scanCancelled.set(true);
                                }
                            }

                            @Override
                            public void onReused(List<PhotoItem> items, int total) {
                            }

                            @Override
                            public void onRemoved(Set<String> paths) {
                                // When new items were dropped this round, the removed set cannot
                                // be trusted as deletions, so nothing is deleted.
                                if (droppedAtCap) {
                                    Log.info(() -> "[PV-SCAN] 库满轮次：跳过删除差集（本轮有新增被丢弃，判删不可信） paths=" + paths.size());
                                } else {
                                    if (db != null) {
                                        db.deleteItems(paths);
                                    }
                                    if (diskCache != null) diskCache.evict(paths);
                                    Platform.runLater(() -> {
                                        // Paths no longer in byPath are skipped.
                                        for (String path : paths) {
                                            Path p = Path.of(path);
                                            PhotoItem remove = byPath.get(p);
                                            if (remove == null) continue;
                                            if (isFavNotInAlbum(remove)) adjustFavCount(-1);
                                            adjustMediaCount(remove, -1);
                                            master.remove(remove);
                                            byPath.remove(remove.path());
                                            List<PhotoItem> bucket = buckets.get(remove.yearMonth());
                                            if (bucket != null) {
                                                bucket.remove(remove);
                                                if (bucket.isEmpty()) buckets.remove(remove.yearMonth());
                                            }
                                            folderCounts.merge(remove.path().getParent(), -1, Integer::sum);
                                            tagMap.remove(remove);
                                            selection.remove(remove);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onDone(FileScanner.ScanSummary stats) {
                                Platform.runLater(() -> {
                                    // Batches still queued are applied first, as the full scan's
                                    // onDone does, so their progress text can't follow this one.
                                    FxBatcher.getInstance().drain();
                                    scanning.set(false);
                                    sortBuckets(); recomputeMediaCount();
                                    buildFolderTree(); rebuildGallery();
                                    statusLabel.setText(I18n.formatMessage("main.status.rebuildDone", stats.total()));
                                    // After a completed scan, watch events queued meanwhile are
                                    // discarded. The cancel path drains them instead.
                                    startWatcher(); pendingWatch.clear();
                                });
                            }
                        }, () -> (appExiting.get() || scanCancelled.get()), pathsToRebuild, true);

                        // Cleanup after a non-exit cancel. The compare-and-set lets only one of
                        // onDone and this block do the cleanup.
                        if (scanCancelled.get() && !appExiting.get()) {
                            Platform.runLater(() -> {
                                if (!scanning.compareAndSet(true, false)) return;
                                sortBuckets();
                                buildFolderTree(); rebuildGallery();
                                startWatcher(); drainPendingWatch();
                            });
                        }
                    } catch (Throwable t) {
                        CrashHandler.handleFatal(t);
                        Log.error(() -> "[PV-SCAN] 重建索引扫描异常，强制收尾防 scanning 卡死：" + t, t);
                        Platform.runLater(() -> {
                            scanning.set(false); sortBuckets(); buildFolderTree();
                            rebuildGallery(); startWatcher(); drainPendingWatch();
                        });
                    }
                });
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[PV-SCAN] 重建索引前置异常，强制收尾防 scanning 卡死：" + t, t);
                // A failure before the scan only resets the flag and restarts the watcher.
                Platform.runLater(() -> { scanning.set(false); startWatcher(); });
            }
        });
    }


    private static final int PREFETCH_LOOKAHEAD_ROWS = 3;
    private int prefetchWatermark = -1;
    private int prefetchGeneration = -1;
    private String contextMenuTagName;

    private void newAlbumDialog() {
        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.newAlbum"));
        dialog.setHeaderText(I18n.translate("main.dialog.newAlbumHeader"));
        dialog.initOwner(stageOf());

        var nameField = new TextField();
        nameField.setPromptText(I18n.translate("main.dialog.albumPrompt"));
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.albumNameLabel")), nameField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.create"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String name = nameField.getText().trim();
            if (name.isEmpty()) return;
            if (db != null) {
                // The refresh is posted to the FX thread because the creation callback may not run
                // there. The album shows up in the tree only after that callback.
                db.createAlbum(name, () -> Platform.runLater(this::refreshAlbums));
                statusLabel.setText(I18n.formatMessage("main.status.albumCreated", name));
            }
        });
    }

    private void renameAlbumDialog() {
        var oldName = albumMap.get(contextMenuAlbumId);
        if (oldName == null) return;

        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.renameAlbum"));
        dialog.setHeaderText(I18n.formatMessage("main.dialog.renameAlbumHeader", oldName));
        dialog.initOwner(stageOf());

        var nameField = new TextField(oldName);
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.newNameLabel")), nameField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String newName = nameField.getText().trim();
            // Blank input or an unchanged name does nothing. Unlike tags, there is no check
            // against other album names.
            if (newName.isEmpty() || newName.equals(oldName)) return;

            // The local name and tree are updated even when db is null, so the sidebar reflects
            // the rename regardless of persistence.
            albumMap.put(contextMenuAlbumId, newName);
            buildFolderTree();

            if (db != null) {
                db.renameAlbum(contextMenuAlbumId, newName);
            }

            statusLabel.setText(I18n.formatMessage("main.status.albumRenamed", newName));
        });
    }

    private void deleteAlbumConfirm() {
        var albumName = albumMap.get(contextMenuAlbumId);
        if (albumName == null) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        Dialogs.applyDialogStyleWithSeverity(alert, darkMode, MessageSeverity.WARNING);
        alert.setTitle(I18n.translate("main.dialog.confirmDeleteAlbum"));
        alert.setHeaderText(null);
        alert.setContentText(I18n.formatMessage("main.dialog.deleteAlbumMsg", albumName));
        alert.initOwner(stageOf());
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.delete"));
        ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        alert.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            int deletedId = contextMenuAlbumId;

            // The album is dropped from all three local maps before the index is rebuilt, so no
            // stale entry survives in the index.
            albumMap.remove(deletedId);
            albumPhotoPaths.remove(deletedId);
            albumCounts.remove(deletedId);
            rebuildAlbumIndex();

            // Null is checked first because comparing the Integer with an int unboxes it. Unboxing
            // a null would throw, and the unboxed compare is by value, not identity.
            boolean wasFiltered = filterAlbumId != null && filterAlbumId == deletedId;
            if (wasFiltered) filterAlbumId = null;

            buildFolderTree();
            // Rebuilt after clearing the filter, so a gallery showing the deleted album falls back
            // to the unfiltered view.
            rebuildGallery();

            if (db != null) {
                db.deleteAlbum(deletedId);
            }

            statusLabel.setText(I18n.formatMessage("main.status.albumDeleted", albumName));
        });
    }

    public DoubleProperty getTileSize() { return tileSize; }

    public ViewMode getViewMode() { return viewMode; }

    public boolean isTimeCapsuleMode() { return filterTimeCapsule; }

    public int getTileGeneration() { return tileGeneration; }

    public ThumbnailCache getThumbnails() { return thumbnails; }

    public HeicDecoder getHeicDecoder() { return heicDecoder; }

    public Set<PhotoItem> getSelection() { return selection; }

    public Label getStatusLabel() { return statusLabel; }

    public Map<PhotoItem, List<String>> getTagMap() { return tagMap; }

    public Map<String, Integer> getEraCounts() { return eraCounts; }

    public ListView<GroupRow> getGalleryList() { return galleryList; }

    public void setRangeAnchor(PhotoItem item) { this.rangeAnchor = item; }

    /**
     * Queues thumbnail requests for the items just below the viewport. prefetchWatermark marks how
     * far the previous call got, so repeated scroll events only request the new tail and don't
     * re-request what is already queued. Nothing is queued while a scan runs.
     */
    public void prefetchAhead(int topVisibleIndexInFlat) {
        if (scanning.get()) return;

        publishWarmupSnapshot(topVisibleIndexInFlat);

        int gen = tileGeneration;
        // Restart from the visible top when the tiles were invalidated (tileGeneration changed) or
        // the user scrolled back above the watermark. On the first call the watermark and
        // generation are both -1, so it always restarts.
        if (gen != prefetchGeneration || topVisibleIndexInFlat < prefetchWatermark) {
            prefetchGeneration = gen;
            prefetchWatermark = topVisibleIndexInFlat;
        }

        double requestSize = tileSize.get();
        // Floors stand in for the list size before layout, when height and width can still be 0.
        // Without them the row and column counts would collapse.
        double viewportH = Math.max(200, galleryList.getHeight());
        double viewportW = Math.max(400, galleryList.getWidth());

        boolean listMode = viewMode == ViewMode.DETAIL_LIST;
        int columns;
        double rowH;
        if (listMode) {
            columns = 1;
            rowH = 56;
        } else {
            double pad = 40;
            double gap = 12;
            double tileExtra = 14;
            // Same padding, gap and tile chrome as the grid layout. Example: width 1000 and tile
            // 160 give (1000 - 40 + 12) / (160 + 14 + 12) = 972 / 186, so 5 columns. Never fewer
            // than 1.
            columns = Math.max(1, (int) ((viewportW - pad + gap) / (requestSize + tileExtra + gap)));
            rowH = requestSize + 90;
        }
        int itemsPerScreen = Math.max(1, (int) (viewportH / rowH));
        // Example: height 800 with row 250 (160 + 90) gives 3 rows. 3 rows * 5 columns * 3
        // look-ahead screens = 45 items.
        int lookAheadItems = itemsPerScreen * columns * PREFETCH_LOOKAHEAD_ROWS;

        int flatSize = allPhotos().size();
        // Bounded by the list end, the look-ahead, and a hard 400 items past the top. This way one
        // call never queues an unbounded burst on very small tiles.
        int targetEnd = Math.min(
                Math.min(flatSize, topVisibleIndexInFlat + lookAheadItems),
                topVisibleIndexInFlat + 400);

        // The range is already covered, so there is nothing new to request.
        if (prefetchWatermark >= targetEnd) return;

        List<PhotoItem> flat = allPhotos();
        int start = prefetchWatermark;
        for (int i = start; i < targetEnd; i++) {
            thumbnails.preload(flat.get(i), requestSize, "网格预取");
        }
        prefetchWatermark = targetEnd;
    }

    /**
     * Publishes a copy of the items around the viewport: 60 items back and up to 500 in all. The
     * field is volatile and the list is a fresh ArrayList, so other threads that read it see a
     * whole list that later gallery changes do not alter.
     */
    private void publishWarmupSnapshot(int topVisibleIndexInFlat) {
        List<PhotoItem> flat = allPhotos();
        int n = flat.size();
        if (n == 0) {
            // An empty gallery publishes an empty snapshot rather than keeping the previous one.
            warmupVisibleSnapshot = List.of();
            return;
        }

        int lookBackItems = 60;
        int snapshotSize = 500;
        int from = Math.max(0, topVisibleIndexInFlat - lookBackItems);
        // Clamped to n so a top index past the end yields an empty sublist instead of throwing.
        from = Math.min(from, n);
        int to = Math.min(n, from + snapshotSize);

        warmupVisibleSnapshot = new ArrayList<>(flat.subList(from, to));
    }

    private void switchTreeMode(boolean folder) {
        Log.info(() -> "[PANEL] switchTreeMode: folderMode=" + folder);
        Node show = folder ? folderScroll : eraTree;
        Node hide = folder ? eraTree : folderScroll;
        hide.setVisible(false);
        // Unmanaged as well as invisible, so the hidden panel takes no layout space in the
        // sidebar.
        hide.setManaged(false);
        show.setVisible(true);
        show.setManaged(true);

        FadeTransition fade = new FadeTransition(Duration.millis(180), show);
        fade.setFromValue(0.35);
        fade.setToValue(1.0);
        fade.play();
        syncSidebarMenu();
    }

    // ── Rubber band / tile helpers ──

    private Node findTile(Node node) {
        Node n = node;
        // Walks up from the hit node to the enclosing tile. It stops at galleryList, so nodes
        // outside the gallery yield null.
        while (n != null && n != galleryList) {
            if (n.getStyleClass().contains("tile")) return n;
            n = n.getParent();
        }
        return null;
    }

    private PhotoItem photoOfTile(Node tile) {
        return (PhotoItem) tile.getProperties().get("photo");
    }

    private Node tileNodeFor(PhotoItem photo) {
        for (Node t : galleryList.lookupAll(".tile")) {
            // Identity match on the photo. isLayoutLive skips recycled cells that still carry the
            // photo but are hidden.
            if (photoOfTile(t) == photo && isLayoutLive(t)) return t;
        }
        return null;
    }

    private boolean isLayoutLive(Node n) {
        if (!galleryList.isVisible()) return false;
        Node a = n;
        // Every ancestor up to the list must be visible. A single hidden parent means the tile is
        // not on screen.
        while (a != null && a != galleryList) {
            if (!a.isVisible()) return false;
            a = a.getParent();
        }
        return true;
    }

    private void updateRubberBand(double curX, double curY) {
        if (rbRect == null) return;
        var p1 = galleryStack.sceneToLocal(rbStartX, rbStartY);
        var p2 = galleryStack.sceneToLocal(curX, curY);
        // Min and abs keep the width and height non-negative whichever way the user drags from the
        // start point.
        rbRect.setX(Math.min(p1.getX(), p2.getX()));
        rbRect.setY(Math.min(p1.getY(), p2.getY()));
        rbRect.setWidth(Math.abs(p2.getX() - p1.getX()));
        rbRect.setHeight(Math.abs(p2.getY() - p1.getY()));
    }

    private void applyRubberBandSelectionLive() {
        if (rbRect == null) return;
        // Band and tiles are both compared in scene coordinates, so scrolling and nesting inside
        // galleryStack do not shift the hit test.
        var band = rbRect.localToScene(rbRect.getBoundsInLocal());
        // Selection is rebuilt from scratch on every drag step. Only tiles that currently exist in
        // the list can be selected, and a tile leaving the band is deselected.
        selection.clear();
        for (Node tile : galleryList.lookupAll(".tile")) {
            var tb = tile.localToScene(tile.getBoundsInLocal());
            PhotoItem photo = photoOfTile(tile);
            if (photo != null && tb.intersects(band)) {
                selection.add(photo);
                if (!tile.getStyleClass().contains("selected")) {
                    tile.getStyleClass().add("selected");
                }
            } else {
                tile.getStyleClass().remove("selected");
            }
        }
        updateSelectLabel();
    }

    // ── Tag CRUD ──

    private void newTagDialog() {
        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.menu.newTag"));
        dialog.setHeaderText(I18n.formatMessage("main.dialog.addTagHeader", 0));
        dialog.initOwner(stageOf());

        var tagField = new TextField();
        tagField.setPromptText(I18n.translate("main.dialog.tagPrompt"));
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.tagNameLabel")), tagField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.create"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String tag = tagField.getText().trim();
            // Blank names and existing tags are ignored without feedback.
            if (tag.isEmpty() || allTags.contains(tag)) return;
            allTags.add(tag);
            if (db != null) {
                db.addTag(tag);
            }
            buildFolderTree();
            statusLabel.setText(I18n.formatMessage("main.status.tagAdded", 0, tag));
        });
    }

    private void renameTagDialog() {
        if (contextMenuTagName == null) return;
        String oldName = contextMenuTagName;

        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.renameTag"));
        dialog.setHeaderText(I18n.formatMessage("main.dialog.renameTagHeader", oldName));
        dialog.initOwner(stageOf());

        var nameField = new TextField(oldName);
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.tagNameLabel")), nameField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String newName = nameField.getText().trim();
            if (newName.isEmpty() || newName.equals(oldName)) return;
            // Renaming onto an existing tag is refused, so two tags are never merged.
            if (allTags.contains(newName)) return;
            for (var entry : tagMap.values()) {
                // Only the first occurrence in each photo's list is replaced.
                int idx = entry.indexOf(oldName);
                if (idx >= 0) entry.set(idx, newName);
            }
            allTags.remove(oldName);
            allTags.add(newName);
            // An active filter on the old name follows the rename, so the gallery does not
            // suddenly empty.
            if (oldName.equals(filterTag)) {
                filterTag = newName;
            }
            if (db != null) {
                db.renameTag(oldName, newName);
            }
            buildFolderTree();
            // Bumping tileGeneration makes cells and the next prefetch treat existing tiles as
            // stale, so tag captions are redrawn by refresh().
            tileGeneration++;
            galleryList.refresh();
            statusLabel.setText(I18n.formatMessage("main.status.tagRenamed", oldName, newName));
        });
    }

    private void deleteTagConfirm() {
        if (contextMenuTagName == null) return;
        String tagName = contextMenuTagName;

        // Counted before the dialog so the message can state how many photos lose the tag.
        int count = 0;
        for (var entry : tagMap.values()) {
            if (entry.contains(tagName)) count++;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        Dialogs.applyDialogStyleWithSeverity(alert, darkMode, MessageSeverity.WARNING);
        alert.setTitle(I18n.translate("main.dialog.confirmDeleteTag"));
        alert.setHeaderText(null);
        alert.setContentText(I18n.formatMessage("main.dialog.deleteTagMsg", tagName, count));
        alert.initOwner(stageOf());
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.delete"));
        ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        int finalCount = count;
        alert.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            Iterator<Map.Entry<PhotoItem, List<String>>> it = tagMap.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                // A photo whose last tag this was is dropped from tagMap entirely instead of
                // keeping an empty list.
                if (entry.getValue().remove(tagName) && entry.getValue().isEmpty()) {
                    it.remove();
                }
            }
            allTags.remove(tagName);
            // The gallery is rebuilt only when it was filtered by the deleted tag. Otherwise
            // refresh() below is enough.
            if (tagName.equals(filterTag)) {
                filterTag = null;
                rebuildGallery();
            }
            if (db != null) {
                db.deleteTag(tagName);
            }
            buildFolderTree();
            tileGeneration++;
            galleryList.refresh();
            statusLabel.setText(I18n.formatMessage("main.status.tagDeleted", tagName, finalCount));
        });
    }

    // ── Virtual group dialogs ──

    private void createVirtualGroupDialog() {
        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.createVg"));
        dialog.setHeaderText(I18n.translate("main.dialog.createVgHeader"));
        dialog.initOwner(stageOf());

        var nameField = new TextField();
        nameField.setPromptText(I18n.translate("main.dialog.vgPrompt"));
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.vgNameLabel")), nameField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.create"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String name = nameField.getText().trim();
            if (name.isEmpty()) return;
            if (db != null) {
                // As with albums, the group appears only once the callback has refreshed the
                // groups on the FX thread.
                db.createVirtualGroup(name, () -> Platform.runLater(this::refreshVirtualGroups));
                statusLabel.setText(I18n.formatMessage("main.status.vgCreated", name));
            }
        });
    }

    private void renameVirtualGroupDialog() {
        var oldName = vgMap.get(contextMenuVgId);
        if (oldName == null) return;

        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.menu.renameVirtualGroup"));
        dialog.setHeaderText(I18n.translate("main.dialog.createVgHeader"));
        dialog.initOwner(stageOf());

        var nameField = new TextField(oldName);
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.vgNameLabel")), nameField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String newName = nameField.getText().trim();
            if (newName.isEmpty() || newName.equals(oldName)) return;

            // Local state changes first, so the tree shows the new name even without a database.
            vgMap.put(contextMenuVgId, newName);
            buildFolderTree();

            if (db != null) {
                db.renameVirtualGroup(contextMenuVgId, newName);
            }

            statusLabel.setText(I18n.formatMessage("main.status.vgRenamed", newName));
        });
    }

    /** 当前视图照片扁平列表的缓存；dirty 时由 {@link #allPhotos()} 重建。 */
    private List<PhotoItem> flatGalleryCache = List.of();

    /**
     * 确认后删除右键作用的虚拟组：从各映射中移除，重建目录树与画廊，并从数据库删除。
     */
    private void deleteVirtualGroupConfirm() {
        String vgName = vgMap.get(contextMenuVgId);
        if (vgName == null) return;
        // Name and folder count are read before the dialog, so the status message reports what was
        // confirmed.
        int vgFolderCount = vgFolders.getOrDefault(contextMenuVgId, java.util.Set.<Path>of()).size();

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        Dialogs.applyDialogStyleWithSeverity(alert, darkMode, MessageSeverity.WARNING);
        alert.setTitle(I18n.translate("main.dialog.confirmDeleteVg"));
        alert.setHeaderText(null);
        alert.setContentText(I18n.formatMessage("main.dialog.deleteVgMsg", vgName, vgFolderCount));
        alert.initOwner(stageOf());
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.delete"));
        ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));
        alert.showAndWait().ifPresent(bt -> {
            if (bt != ButtonType.OK) return;
            int vgId = contextMenuVgId;
            vgMap.remove(vgId);
            vgFolders.remove(vgId);
            vgCounts.remove(vgId);
            expandedVgGroups.remove(vgId);
            // 同步移除指向该组的文件夹归属
            folderToVg.values().removeIf(id -> id.equals(vgId));
            // The null check must come first; the comparison unboxes filterVirtualGroup.
            if (filterVirtualGroup != null && filterVirtualGroup == vgId) filterVirtualGroup = null;
            buildFolderTree();
            rebuildGallery();
            // In-memory maps and views are updated first. With no database, only memory changes.
            if (db != null) db.removeVirtualGroup(vgId);
            statusLabel.setText(I18n.formatMessage("main.status.vgDeleted", vgName, vgFolderCount));
        });
    }

    /**
     * 把右键作用的文件夹加入虚拟组 gid：记录归属并展开该组，刷新计数、目录树与画廊，并写入数据库。
     */
    private void addFolderToVirtualGroup(int gid) {
        if (contextMenuFolder == null) return;

        String fname = contextMenuFolder.getFileName() != null
                ? contextMenuFolder.getFileName().toString() : contextMenuFolder.toString();
        String vgName = vgMap.get(gid);
        if (vgName == null) return;

        // The folder set for a group is created on its first folder.
        vgFolders.computeIfAbsent(gid, _k -> new java.util.HashSet<>()).add(contextMenuFolder);
        folderToVg.put(contextMenuFolder, gid);
        expandedVgGroups.add(gid);
        refreshVgCounts();
        buildFolderTree();
        rebuildGallery();
        if (db != null) db.addVirtualGroupFolder(gid, contextMenuFolder.toString());
        statusLabel.setText(I18n.formatMessage("main.status.vgAdded", fname, vgName));
    }

    /**
     * 将右键作用的文件夹移出其所属虚拟组（按 {@link #folderToVg} 查找）。无所属组则不改动。
     */
    private void removeFolderFromVirtualGroup() {
        if (contextMenuFolder == null) return;

        Integer oldGid = folderToVg.get(contextMenuFolder);

        if (oldGid == null) return;
        String fname = contextMenuFolder.getFileName() != null
                ? contextMenuFolder.getFileName().toString() : contextMenuFolder.toString();
        java.util.Set<Path> fset = vgFolders.get(oldGid);
        // The group may have no folder set; the folder mapping is still removed.
        if (fset != null) fset.remove(contextMenuFolder);
        folderToVg.remove(contextMenuFolder);
        refreshVgCounts();
        buildFolderTree();
        rebuildGallery();
        if (db != null) db.removeVirtualGroupFolder(contextMenuFolder.toString());
        statusLabel.setText(I18n.formatMessage("main.status.vgRemoved", fname));
    }

    // ====== 选取 ======

    /** 切换单项的选中状态，并以其为范围锚点。 */
    void toggleSelection(PhotoItem p, Node n) {
        pendingNarrow = null; // 取消挂起的收敛
        // remove returns false when the item was absent, so a single call toggles it in either
        // direction.
        if (!selection.remove(p)) selection.add(p);
        rangeAnchor = p;
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    /** 同步选中样式：详情视图刷新表格样式，平铺按选集增删 selected 样式类。 */
    private void syncTileSelectionStyles() {
        if (viewMode == ViewMode.DETAIL_LIST && detailTableCtrl != null) {
            detailTableCtrl.refreshSelectionStyles();
        }
        // Only tiles currently present as nodes are restyled. Tiles created later must apply the
        // selection themselves.
        for (Node tile : galleryList.lookupAll(".tile")) {
            PhotoItem p = photoOfTile(tile);
            if (p == null) continue;
            if (selection.contains(p)) {
                // The guard keeps at most one "selected" entry, since a style class list accepts
                // duplicates and remove drops only one occurrence.
                if (!tile.getStyleClass().contains("selected")) tile.getStyleClass().add("selected");
            } else {
                tile.getStyleClass().remove("selected");
            }
        }
    }

    /** 切换画廊的 gallery-inactive 样式；与当前态一致则不动。 */
    private void setGalleryActive(boolean active) {
        if (galleryList == null) return;
        // on is true when the gallery is currently inactive.
        boolean on = galleryList.getStyleClass().contains("gallery-inactive");
        if (active && on) {
            galleryList.getStyleClass().remove("gallery-inactive");
        } else if (!active && !on) {
            galleryList.getStyleClass().add("gallery-inactive");
        }
    }

    /**
     * 标记照片为已读，并扣减其所在文件夹的未读计数；仅当之前未读时生效。
     */
    public void markRead(PhotoItem p) {
        if (!p.unread()) return;
        p.setUnread(false);
        Integer old = unreadCounts.get(p.path().getParent());
        if (old == null) return;
        // The count is kept per parent folder and removed at 1 rather than stored as 0, so the map
        // never holds zero.
        if (old > 1) unreadCounts.put(p.path().getParent(), old - 1);
        else {
            unreadCounts.remove(p.path().getParent());
            // 该文件夹已无未读项：只重建目录树
            Path s = filterFolder; boolean sf = filterFavorites; Integer sa = filterAlbumId;
            // A counter rather than a flag, so nested suppressed rebuilds stay suppressed until
            // the outermost one ends.
            suppressTreeFilter++;
            buildFolderTree();
            suppressTreeFilter--;

        }
    }

    /**
     * 单击选中：点未选项则清空后独选它；点已选项（多选中）则挂起收敛，待松开时由
     * {@link #narrowOnRelease} 处理。
     */
    public void selectSingle(PhotoItem p, Node n) {
        markRead(p);
        n.getStyleClass().remove("unread");
        rangeAnchor = p;
        if (selection.contains(p)) {
            if (selection.size() == 1) return; // 已是唯一选中项
            // The multi-selection stays intact on press; narrowOnRelease decides on release.
            pendingNarrow = p; // 松开时再决定是否收敛
            return;
        }
        pendingNarrow = null;
        clearSelection();
        selection.add(p);
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    /**
     * 松开时：若 p 仍是挂起的收敛目标且当前多选，则收敛为对它的单选。
     */
    public void narrowOnRelease(PhotoItem p) {
        // Compared by identity, so only a release on the same instance narrows. Any toggle, clear
        // or table change in between cancels it.
        if (p == null || pendingNarrow != p) return;
        pendingNarrow = null;
        if (selection.size() <= 1) return; // 已是单选
        clearSelection();
        selection.add(p);
        rangeAnchor = p;
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    /** 作废挂起的收敛。 */
    public void clearPendingNarrow() { pendingNarrow = null; }

    /** 以当前列表序选中锚点到目标之间的区间（替换原选集）；锚点不在列表中时以目标为锚。 */
    void selectRange(PhotoItem p) {
        List<PhotoItem> items = allPhotos();
        int idx = items.indexOf(p);
        if (idx < 0) return;
        // The anchor index is -1 when there is no anchor or the anchor is not in the current list;
        // the target then becomes the anchor.
        int anchor = rangeAnchor != null ? items.indexOf(rangeAnchor) : -1;
        clearSelection();
        if (anchor < 0) anchor = idx;
        int lo = Math.min(anchor, idx), hi = Math.max(anchor, idx);
        // The anchor is not moved here, so repeated Shift moves extend from the same start. With
        // anchor 3, target 7 selects items 3–7; a later target of 1 selects 1–3.
        for (int i = lo; i <= hi; i++) selection.add(items.get(i));
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    // ====== 键盘导航 ======

    /** 方向键 → 方向；非方向键返 null。 */
    private static GridNav.Direction arrowDir(KeyCode c) {
        return switch (c) {
            case UP    -> GridNav.Direction.UP;
            case DOWN  -> GridNav.Direction.DOWN;
            case LEFT  -> GridNav.Direction.LEFT;
            case RIGHT -> GridNav.Direction.RIGHT;
            default    -> null;
        };
    }

    /**
     * 画廊键盘：快捷键+A 全选，方向键移动（Shift 扩选），Enter 预览选集中按列表序的首项。
     * 详情视图不在此处理。
     */
    private void onGalleryKeyPressed(KeyEvent e) {
        setGalleryActive(true);
        if (viewMode == ViewMode.DETAIL_LIST) {
            // 详情视图交给表格的原生键盘导航
            return;
        }
        // Shortcut is Ctrl or Cmd depending on platform. Combinations with Shift or Alt are left
        // to other handlers.
        if (e.getCode() == KeyCode.A && e.isShortcutDown() && !e.isShiftDown() && !e.isAltDown()) {
            onSelectAll();
            e.consume();
            return;
        }
        GridNav.Direction dir = arrowDir(e.getCode());
        if (dir != null) { moveByArrow(dir, e.isShiftDown()); e.consume(); return; }
        // Enter：预览选集中按列表序的首项
        if (e.getCode() == KeyCode.ENTER && !selection.isEmpty()) {
            PhotoItem head = null;
            // Uses list order, not the insertion order of the selection.
            for (PhotoItem p : allPhotos()) {
                if (selection.contains(p)) { head = p; break; }
            }
            if (head != null) openPreview(head);
            // Enter is consumed even if no selected item is in the current list.
            e.consume();
            return;
        }
    }

    /**
     * 方向键移动：从列表序中第一个选中项出发按网格移动；无选中时从首项或末项开始。
     * shift 时扩选到目标，否则独选目标。
     */
    private void moveByArrow(GridNav.Direction dir, boolean shift) {
        List<PhotoItem> items = allPhotos();
        int n = items.size();
        if (n == 0) return;
        int cur = -1;
        for (int i = 0; i < n; i++) {
            if (selection.contains(items.get(i))) { cur = i; break; }
        }
        int target;
        if (cur < 0) {
            // With no selection, Down and Right start at the first item, and Up and Left start at
            // the last.
            target = (dir == GridNav.Direction.DOWN || dir == GridNav.Direction.RIGHT) ? 0 : n - 1;
        } else {
            int cols = computeTilesPerRow();
            if (cols <= 0) return; // 画廊尚未布局
            target = GridNav.move(blockSizes(), cols, cur, dir);
            // If the move leaves the index unchanged, selection and scrolling are left alone.
            if (target == cur) return;
        }
        PhotoItem tp = items.get(target);
        if (shift) {
            selectRange(tp);
        } else {
            clearSelection();
            selection.add(tp);
            rangeAnchor = tp;
            syncTileSelectionStyles();
            updateSelectLabel();
        }
        scrollTileIntoView(target, computeTilesPerRow());
    }

    /** 各分组行的照片数。 */
    private List<Integer> blockSizes() {
        // One entry per group row, in display order, matching the blocks of the flat list.
        List<Integer> sizes = new ArrayList<>(galleryList.getItems().size());
        for (GroupRow gr : galleryList.getItems()) sizes.add(gr.photos().size());
        return sizes;
    }

    /** 滚动画廊，使扁平序中第 targetFlat 项可见。 */
    private void scrollTileIntoView(int targetFlat, int cols) {
        javafx.collections.ObservableList<GroupRow> groups = galleryList.getItems();
        // Subtract group sizes until the flat index falls inside a group. With sizes [5, 8] and
        // targetFlat 7, this gives group 1 and rem 2; with 4 columns that is row 0.
        int targetGroup = 0, rem = targetFlat;
        for (int gi = 0; gi < groups.size(); gi++) {
            int gsize = groups.get(gi).photos().size();
            if (rem < gsize) { targetGroup = gi; break; }
            rem -= gsize;
        }
        // Zero columns treats the target as being in the group's first row, which sends it down
        // the group-row path.
        int targetRow = cols > 0 ? rem / cols : 0;

        // 大图标且目标不在组内首行：按像素滚动；否则按分组行滚动。
        if (viewMode == ViewMode.LARGE_ICONS && targetRow != 0) {
            double cellH = galleryList.getFixedCellSize();
            ScrollBar sb = verticalScrollBar();
            if (!Double.isNaN(cellH) && cellH > 0 && sb != null && !groups.isEmpty()) {
                double vis = sb.getVisibleAmount();
                double vh = galleryViewportHeight();
                // The scroll bar's visible amount is vh / (vh + offsetMax), so offsetMax = vh * (1
                // - vis) / vis. For example, vh 600 and vis 0.25 give 1800 px of scroll range. A
                // vis outside (0, 1) means there is nothing to scroll, so this yields NaN and the
                // group-row fallback is used.
                double offsetMax = (vis <= 0 || vis >= 1 || vh <= 0) ? Double.NaN : vh * (1.0 - vis) / vis;
                if (!Double.isNaN(offsetMax) && offsetMax > 0) {
                    // 估算目标顶端：分组偏移 + 顶部留白 + 行偏移
                    double rowPitch = (tileSize.get() + 90.0) + 12.0;
                    // Group 2 with cellH 800 at row 3 and size 160 gives 1600 + 10 + 786 = 2396.
                    // This is only an estimate; it is replaced below when the tile node exists.
                    double targetTop = targetGroup * cellH + 10.0 + targetRow * rowPitch;
                    double curOff = sb.getValue() * offsetMax;
                    double tileH = tileSize.get() + 90.0;
                    if (rem < groups.get(targetGroup).photos().size()) {
                        Node tile = tileNodeFor(groups.get(targetGroup).photos().get(rem));
                        if (tile != null) { // 有实际节点时用其真实高度与位置
                            tileH = tile.getBoundsInLocal().getHeight();
                            // The tile's scene Y minus the list's scene Y is its offset inside the
                            // viewport. Adding curOff turns that into a content offset, the same
                            // unit as newOff.
                            targetTop = curOff + tile.localToScene(0, 0).getY() - galleryList.localToScene(0, 0).getY();
                        }
                    }
                    double targetBottom = targetTop + tileH;
                    // 已完整可见则不动，否则以最短距离滚到上沿或下沿可见
                    double newOff = targetTop < curOff ? targetTop
                                   : targetBottom > curOff + vh ? targetBottom - vh
                                   : curOff;
                    // The scroll bar value is a 0–1 fraction of offsetMax, the same ratio used to
                    // derive curOff, so the offset is clamped before dividing.
                    newOff = Math.max(0, Math.min(newOff, offsetMax));
                    sb.setValue(newOff / offsetMax);
                    return;
                }
                // 无可滚动距离：退回按分组行滚动
            } else {
                galleryList.scrollTo(targetGroup);
                return;
            }
        }

        galleryList.scrollTo(targetGroup);
    }

    /** 取画廊的垂直滚动条；没有则返回 null。 */
    private ScrollBar verticalScrollBar() {
        for (Node n : galleryList.lookupAll(".scroll-bar")) {
            if (n instanceof ScrollBar sb && sb.getOrientation() == Orientation.VERTICAL) return sb;
        }
        return null;
    }

    /** 画廊视口高度：取 virtual-flow 的布局高度，取不到时用列表本身的高度。 */
    private double galleryViewportHeight() {
        for (Node n : galleryList.lookupAll(".virtual-flow")) {
            double h = n.getLayoutBounds().getHeight();
            if (h > 0) return h;
        }
        return galleryList.getHeight();
    }

    /** 预热用的可见条目快照。 */
    private List<PhotoItem> warmupItems() {
        return warmupVisibleSnapshot;
    }

    /**
     * 当前视图的照片扁平列表：{@link ViewMode#DETAIL_LIST} 取详情表条目，其余按分组行展开。
     * 结果缓存，仅在 dirty 时重建。
     */
    private List<PhotoItem> allPhotos() {
        // The cached list is returned unchanged until flatGalleryDirty is set again. selectRange,
        // moveByArrow and Enter all rely on its order and indexes matching the rows on screen.
        if (flatGalleryDirty) {
            List<PhotoItem> list = new ArrayList<>();
            if (viewMode == ViewMode.DETAIL_LIST) {
                list.addAll(detailTable.getItems());
            } else {
                for (GroupRow row : galleryList.getItems()) list.addAll(row.photos());
            }
            flatGalleryCache = list;
            flatGalleryDirty = false;
        }
        return flatGalleryCache;
    }

    /**
     * 预热用：全库条目源。缓存键 (epoch, 容量上限) 未变时直接复用快照；否则在数据库尚未加载时
     * 加载之，按拍摄时间倒序裁到容量上限后存为新快照。加载失败时沿用上次快照。
     */
    private List<PhotoItem> warmupFullLibrary() {
        long epoch = warmupLibEpoch.get();
        int cap = LicenseTier.maxDevices();
        // The cache is reused only while both the epoch and the cap match what it was built with.
        if (warmupLibCacheEpoch == epoch && warmupLibCacheCap == cap) return warmupLibCache;
        if (db != null && !db.isLoaded()) {
            try {
                db.load();
                List<PhotoItem> src = new java.util.ArrayList<>(db.getAll().values());
                int total = src.size();
                // Integer.MAX_VALUE means no cap. Otherwise the newest items by capture time are
                // kept, so 5000 items with a cap of 1000 keep the newest 1000.
                if (cap < Integer.MAX_VALUE && src.size() > cap) {
                    src.sort((x, y) -> Long.compare(y.captured(), x.captured()));
                    // Copied so the cache does not hold a view backed by the full list.
                    src = new java.util.ArrayList<>(src.subList(0, cap));
                }
                warmupLibCache = src;
                warmupLibCacheEpoch = epoch;
                warmupLibCacheCap = cap;
                int kept = src.size();
                Log.info(() -> "[WARMUP] 全库条目源已加载: " + kept + " 条（" + "裁剪前=" + total + "，额度上限=" + (cap == Integer.MAX_VALUE ? "不限" : cap) + "）");
                return src;
            } catch (Exception e) {
                Log.warn(() -> "[WARMUP] 全库条目源加载失败，沿用上次快照: " + e.getMessage());
                return warmupLibCache;
            }
        }
        return warmupLibCache;
    }

    /**
     * 预热一张图的视觉指纹（预热线程调用）：库里已有且与文件大小、修改时间相符时跳过；
     * 新算出的指纹先缓存，攒满 {@link #WARM_HASH_FLUSH_BATCH} 条再批量写库。
     * @return 是否做了实际计算
     */
    private boolean warmOneHash(PhotoItem item) {
        if (warmHashValidity == null) {
            warmHashValidity = new java.util.HashMap<>(db != null ? db.getHashes() : Map.of());
        }
        String key = item.path().toString();
        org.cyrafen.model.PhotoHash known = warmHashValidity.get(key);
        if (known != null && known.size() == item.size() && known.modified() == item.modified()) return false;
        org.cyrafen.model.PhotoHash h = warmDupService.hash(item);
        if (h == null) return false;
        warmHashValidity.put(key, h);
        boolean full;
        synchronized (warmPendingHashes) {
            warmPendingHashes.put(key, h);
            full = warmPendingHashes.size() >= WARM_HASH_FLUSH_BATCH;
        }
        if (full) flushWarmPendingHashes();
        return true;
    }

    /** 把缓存的预热指纹写入数据库（预热一轮结束、线程退出或攒满一批时调用）。 */
    private void flushWarmPendingHashes() {
        java.util.Map<String, org.cyrafen.model.PhotoHash> batch;
        synchronized (warmPendingHashes) {
            if (warmPendingHashes.isEmpty()) return;
            batch = new java.util.HashMap<>(warmPendingHashes);
            warmPendingHashes.clear();
        }
        if (db != null) db.saveVisualHashes(batch);
    }

    /** 清空选集，并清除两种视图的选中态。 */
    public void clearSelection() {
        selection.clear();
        pendingNarrow = null; // 同时作废挂起的收敛
        syncTileSelectionStyles();
        galleryList.getSelectionModel().clearSelection();
        if (detailTableCtrl != null) detailTableCtrl.clearNativeSelection();
        updateSelectLabel();
    }

    /** 详情表选中变化时同步选集，并以最后一项为范围锚点。 */
    void replaceSelectionFromTable(List<PhotoItem> items) {
        // An unchanged table selection returns early, keeping the current anchor and pending
        // narrow.
        if (selection.size() == items.size() && selection.containsAll(items)) return;
        selection.clear();
        selection.addAll(items);
        pendingNarrow = null;
        // An empty table selection keeps the previous anchor.
        if (!items.isEmpty()) rangeAnchor = items.get(items.size() - 1);
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    /** 全选当前视图的所有照片，并清除两种视图的原生选中态。 */
    @FXML
    void onSelectAll() {
        pendingNarrow = null;
        selection.clear();
        selection.addAll(allPhotos());
        syncTileSelectionStyles();
        galleryList.getSelectionModel().clearSelection();
        if (detailTableCtrl != null) detailTableCtrl.clearNativeSelection();
        updateSelectLabel();
    }

    /** 清空当前选集。 */
    @FXML
    private void onDeselect() {
        clearSelection();
    }

    /** 聚焦搜索框并全选其文本。 */
    @FXML
    private void onSearch() {
        searchField.requestFocus();
        searchField.selectAll();
    }

    /** 更新选中数量与总大小标签，并按选集启禁菜单与按钮；只对图片生效的操作在未选中图片时禁用。 */
    public void updateSelectLabel() {
        boolean empty = selection.isEmpty();
        int activeCount = 0;
        if (empty) {
            selectLabel.setVisible(false);
            selectLabel.setManaged(false);
        } else {
            long totalSize = 0;
            for (PhotoItem p : selection) {
                // Summed as long so many large files do not overflow.
                totalSize += p.size();
                // Only items with image() true count toward the image-only actions below.
                if (p.image()) activeCount++;
            }
            selectLabel.setText(I18n.formatMessage("main.status.selectedCount", selection.size(), org.cyrafen.util.ByteSizeFormat.formatBytes(totalSize)));
            selectLabel.setVisible(true);
            selectLabel.setManaged(true);
        }

        if (menuExport != null) menuExport.setDisable(empty);
        if (menuFileDelete != null) menuFileDelete.setDisable(empty);
        if (menuFavorite != null) menuFavorite.setDisable(empty);
        if (menuUnfavorite != null) menuUnfavorite.setDisable(empty);
        if (menuTag != null) menuTag.setDisable(empty);
        if (menuAddTray != null) menuAddTray.setDisable(empty);
        // Print, crop, JPG conversion and watermark need at least one image in the selection; the
        // other actions only need a non-empty selection.
        if (menuPrint != null) menuPrint.setDisable(activeCount == 0);
        if (menuCrop != null) menuCrop.setDisable(activeCount == 0);
        if (menuBatchRename != null) menuBatchRename.setDisable(empty);
        if (menuConvertJpg != null) menuConvertJpg.setDisable(activeCount == 0);
        if (menuWatermark != null) menuWatermark.setDisable(activeCount == 0);
        if (favBtn != null) favBtn.setDisable(empty);
        if (delBtn != null) delBtn.setDisable(empty);
        if (tagBtn != null) tagBtn.setDisable(empty);
        if (addTrayBtn != null) addTrayBtn.setDisable(empty);
        if (infoBtn != null) infoBtn.setDisable(empty);
    }

    public void openPreview(PhotoItem photo) {
        markRead(photo);
        List<PhotoItem> all = allPhotos();
        // If the photo is not in the current list, indexOf returns -1, and the preview opens at
        // index 0.
        int idx = Math.max(0, all.indexOf(photo));
        Stage owner = stageOf();
        // The saved normal bounds [x, y, w, h] take precedence over the owner's current geometry.
        // Without either of them, every value falls back to 0.
        double ox = normalBounds != null ? normalBounds[0]
                : (owner != null ? owner.getX() : 0);
        double oy = normalBounds != null ? normalBounds[1]
                : (owner != null ? owner.getY() : 0);
        double ow = normalBounds != null ? normalBounds[2]
                : (owner != null ? owner.getWidth() : 0);
        double oh = normalBounds != null ? normalBounds[3]
                : (owner != null ? owner.getHeight() : 0);
        try {
            boolean opened = PreviewController.show(owner, ox, oy, ow, oh,
                    all, idx, darkMode, heicDecoder, thumbnails.getWebpDecoder(), config, thumbnails,
                    this::markRead);
            // A false return means the preview could not open this format. That case gets a
            // warning dialog, not the status-label path used for exceptions.
            if (!opened) {
                // 预览窗口打不开：格式不支持，弹窗提醒用户
                String message = DecodeFailureUi.copyForUnsupported(photo.path().toAbsolutePath().toString()).dialog();
                Alert al = new Alert(Alert.AlertType.WARNING);
                al.initOwner(stageOf());
                al.setTitle(I18n.translate("app.title"));
                al.setHeaderText(null);
                al.setContentText(message);
                themeDialog(al);
                Dialogs.localizeOkButton(al);
                al.showAndWait();
                Log.info(() -> "[MAIN] 显示不支持格式提示: " + message);
                return;
            }
        } catch (Exception ex) {
            Log.error(() -> "[MAIN] 预览窗打开失败: " + String.valueOf(photo.path()) + " → " + String.valueOf(ex), ex);
            statusLabel.setText(I18n.translate("main.status.previewFail"));
            statusLabel.setVisible(true);
        }
    }

    // ═══ 右键菜单 ═══
    /** 构建图库条目的右键菜单 */
    /** 瓦片菜单“查看 / 播放”。 */
    private void onTileMenuView(PhotoItem photo, ActionEvent e) {
        openPreview(photo);
    }

    /** 瓦片菜单“重命名”（仅单选时出现）。 */
    private void onTileMenuRename(ActionEvent e) {
        renameFlow.batchRename();
    }

    public ContextMenu tileMenu(PhotoItem photo, FontIcon favIcon) {
        MenuItem miView = new MenuItem(photo.image() ? I18n.translate("main.menu.viewLarge") : (photo.video() ? I18n.translate("main.menu.playVideo") : I18n.translate("main.menu.playAudio")),
                FontIcons.createFontIcon(photo.image() ? "fltral-image-24" : (photo.video() ? "fltrmz-play-24" : "fltrmz-music-note-24"), 14));
        miView.setOnAction(e -> onTileMenuView(photo, e));
        MenuItem miRename = new MenuItem(I18n.translate("main.menu.rename"), FontIcons.createFontIcon("fltrmz-rename-24", 14));
        miRename.setOnAction(e -> onTileMenuRename(e));
        MenuItem miInfo = new MenuItem(I18n.translate("main.menu.details"), FontIcons.createFontIcon("fltral-info-24", 14));
        miInfo.setOnAction(e -> ItemInfoDialog.show(stageOf(), new ArrayList<>(selection)));
        MenuItem miCopy = new MenuItem(I18n.translate("main.menu.copyPath"), FontIcons.createFontIcon("fltral-copy-24", 14));
        miCopy.setOnAction(e -> {
            // Copying uses the whole selection only when the clicked photo is part of it.
            // Otherwise it copies just the clicked photo. The favorite and album actions instead
            // use the selection whenever more than one item is selected.
            List<PhotoItem> targets = selection.contains(photo) ? new ArrayList<>(selection) : List.of(photo);
            StringBuilder sb = new StringBuilder();
            for (PhotoItem p : targets) { if (sb.length() > 0) sb.append('\n'); sb.append(p.path()); }
            ClipboardContent cc = new ClipboardContent();
            cc.putString(sb.toString());
            Clipboard.getSystemClipboard().setContent(cc);
            statusLabel.setText(I18n.translate("main.status.pathCopied"));
        });
        MenuItem miFav;
        if (photo.favorite()) {
            miFav = new MenuItem(I18n.translate("main.menu.unfavorite"), FontIcons.createFontIcon("fltral-heart-24", 14));
            miFav.setOnAction(e -> {
                List<PhotoItem> targets = selection.size() > 1 ? new ArrayList<>(selection) : List.of(photo);
                unfavoritePhotos(targets);
                statusLabel.setText(I18n.formatMessage("main.status.unfavorited", targets.size()));
            });
        } else {
            miFav = new MenuItem(I18n.translate("main.menu.favorite"), FontIcons.createFontIcon("fltral-heart-24", 14));
            miFav.setOnAction(e -> { onFavorite(); if (favIcon != null) favIcon.getStyleClass().add("on"); });
        }
        MenuItem miFolder = new MenuItem(I18n.translate("main.menu.openFolder"), FontIcons.createFontIcon("fltrmz-open-folder-24", 14));
        miFolder.setOnAction(e -> revealInExplorer(photo.path()));
        MenuItem miTray = new MenuItem(I18n.translate("main.menu.addToTray"), FontIcons.createFontIcon("fltrmz-pin-24", 14));
        miTray.setOnAction(e -> { if (selection.size() > 1) trayManager.addSelection(); else trayManager.addTile(photo); });
        MenuItem miDel = new MenuItem(I18n.translate("main.menu.delete"), FontIcons.createFontIcon("fltral-delete-24", 14));
        miDel.setOnAction(e -> onDelete());
        MenuItem miTag = new MenuItem(I18n.translate("main.menu.manageTags"), FontIcons.createFontIcon("fltrmz-tag-24", 14));
        miTag.setOnAction(e -> showTagDialog(new ArrayList<>(selection), null));

        // ═══ 添加到相册 + 从当前相册移除 ================================
        Menu miAddToAlbum = new Menu(I18n.translate("main.menu.addToAlbum"), FontIcons.createFontIcon("fltral-collections-24", 14));
        if (albumMap.isEmpty()) {
            MenuItem empty = new MenuItem(I18n.translate("main.menu.noAlbums")); empty.setDisable(true); miAddToAlbum.getItems().add(empty);
        } else {
            for (var ae : albumMap.entrySet()) {
                MenuItem mi = new MenuItem(ae.getValue());
                int aid = ae.getKey();
                mi.setOnAction(ev -> {
                    List<PhotoItem> targets = selection.size() > 1 ? new ArrayList<>(selection) : List.of(photo);
                    applyAddToAlbum(aid, ae.getValue(), targets, null);
                });
                miAddToAlbum.getItems().add(mi);
            }
        }
        // 从当前相册移除（仅在按相册筛选时出现）
        MenuItem miRemoveFromAlbum = null;
        // This item only appears while a positive album id is being filtered and that album still
        // exists in albumMap.
        if (filterAlbumId != null && filterAlbumId > 0 && albumMap.containsKey(filterAlbumId)) {
            // The album id is copied into a local variable so the handler keeps acting on this
            // album even if the filter changes later.
            int aid = filterAlbumId;
            miRemoveFromAlbum = new MenuItem(I18n.formatMessage("main.menu.removeFromAlbum", albumMap.get(aid)), FontIcons.createFontIcon("fltral-delete-24", 14));
            miRemoveFromAlbum.setOnAction(ev -> {
                List<PhotoItem> targets = selection.size() > 1 ? new ArrayList<>(selection) : List.of(photo);
                Set<String> pathSet = albumPhotoPaths.get(aid);
                int removed = 0;
                if (pathSet != null) {
                    for (PhotoItem p : targets) {
                        if (pathSet.remove(p.path().toString())) { removed++; albumIndexRemove(p.path().toString(), aid); }
                    }
                }
                if (removed > 0) {
                    albumCounts.merge(aid, -removed, Integer::sum);
                    // 精确补偿 fav_count：仅当该图移除相册后「不在任何相册」才 +1
                    for (PhotoItem p : targets) {
                        if (!p.favorite()) continue;
                        if (!inAnyAlbum(p)) adjustFavCount(1); // 移除后不在任何相册 → fav_count += 1
                    }
                    buildFolderTree(); rebuildGallery();
                }
                // 始终从数据库移除关联（即使不在 albumPhotoPaths 中）
                if (db != null) {
                    for (PhotoItem p : targets) db.removeFromAlbum(aid, p.path().toString());
                }
                statusLabel.setText(I18n.formatMessage("main.status.removedFromAlbum", albumMap.get(aid), removed));
            });
        }

        ContextMenu m = new ContextMenu();
        m.getItems().add(miView);
        // Rename is offered only when one item or none is selected. Renaming several items goes
        // through the tray.
        if (selection.size() <= 1) m.getItems().add(miRename);
        m.getItems().addAll(miFav, miInfo, miCopy, miFolder, miTray,  miTag, miAddToAlbum);
        if (miRemoveFromAlbum != null) m.getItems().add(miRemoveFromAlbum);
        m.getItems().addAll(new SeparatorMenuItem(), miDel);
        return m;
    }

    /** 将照片添加到指定相册(统一入口) — 更新内存索引、UI 与数据库，完成后执行可选回调 */
    private void applyAddToAlbum(int aid, String albumName, List<PhotoItem> targets, Runnable dbAction) {
        // fav_count 补偿：已收藏但尚未关联任何相册的图，加入相册后从收藏计数中扣除
        int favDelta = 0;
        // The favorite compensation has to be computed before the loop below adds paths to the
        // album index. Once albumIndexAdd has run, inAnyAlbum is true for every target, so
        // favDelta would always stay 0.
        for (PhotoItem p : targets) if (p.favorite() && !inAnyAlbum(p)) favDelta--;
        Set<String> pathSet = albumPhotoPaths.computeIfAbsent(aid, k -> new HashSet<>());
        // 仅统计实际新增(Set.add)的项
        List<PhotoItem> actuallyAdded = new ArrayList<>();
        for (PhotoItem p : targets) {
            if (pathSet.add(p.path().toString())) { actuallyAdded.add(p); albumIndexAdd(p.path().toString(), aid); }
        }
        // ── [PV.info] 调试日志：相册添加
        int added = actuallyAdded.size();
        Log.info(() -> "[PV.info] 添加到相册: albumId=" + aid + " 专辑名=" + albumName +
                " 目标=" + targets.size() + " 实际新增=" + added +
                " 新增路径=" + actuallyAdded.stream().map(p -> p.path().toString()).toList());
        if (added > 0) {
            albumCounts.merge(aid, added, Integer::sum);
            // fav_count 补偿仅在确有新增时生效
            adjustFavCount(favDelta);
            // Adding to an album also marks each newly added item as a favorite, both in memory
            // and in the database.
            for (PhotoItem p : actuallyAdded) if (!p.favorite()) {
                p.setFavorite(true);
                if (db != null) db.setFavorite(p.path().toString(), true);
            }
            // 重建目录树期间抑制树筛选
            suppressTreeFilter++;
            buildFolderTree();
            suppressTreeFilter--;
            // 收藏筛选模式下，从选择中移除刚加入相册的项
            if (filterFavorites) {
                selection.removeAll(actuallyAdded);
                updateSelectLabel();
            }
            rebuildGallery();
        }
        // 数据库写入
        if (db != null) {
            List<String> addPaths = new ArrayList<>();
            for (PhotoItem p : targets) addPaths.add(p.path().toString());
            db.addToAlbum(aid, addPaths);
        }
        statusLabel.setText(added > 0 ? I18n.formatMessage("main.status.addedToAlbum", added, albumName) : I18n.formatMessage("main.status.alreadyInAlbum", albumName));
        // The callback runs whether or not anything was added. The tray passes its clear action
        // here.
        if (dbAction != null) dbAction.run();
    }

    /**
     * 在系统文件管理器中打开并选中文件 — 委托 FileRevealer。
     * 失败时把原因显示在 statusLabel。
     */
    private void revealInExplorer(Path file) {
        // msg is null on success, and nothing is shown then. The status update is wrapped in
        // runLater because the async callback is not assumed to run on the FX thread.
        FileRevealer.revealAsync(file, msg -> {
            if (msg == null)
                return;
            Platform.runLater(() -> statusLabel.setText(I18n.formatMessage("main.status.revealFail", msg)));
        });
    }

    // ═══ 托盘按钮 — 清空 + 添加 + 更多菜单(标签/相册/重命名/转换/水印/删除) ═══
    @FXML private void onClearTray() { trayManager.clear(); }
    /**
     * This is ignored while a text field has focus, so the shortcut does not act while the user is
     * typing.
     */
    @FXML private void onAddSelectionToTray() { if (textInputFocused()) return; trayManager.addSelection(); }
    /** 构建 MenuButton 的子菜单 */
    private void buildTrayMoreMenu() {
        // This stays null when the FXML declares no button, and then no menu is built.
        if (trayMoreBtn == null) return;
        // 标签编辑(多图批量写入)
        MenuItem miTag = new MenuItem(I18n.translate("fxml.main.menu.tag"), FontIcons.createFontIcon("fltrmz-tag-24", 14));
        miTag.setOnAction(e -> {
            List<PhotoItem> photos = trayManager.collectItems();
            if (photos.isEmpty()) return;
            showTagDialog(photos, trayManager::clear);
        });
        // 添加到相册 (展开时刷新子菜单)
        Menu miAddToAlbum = new Menu(I18n.translate("main.menu.addToAlbum"));
        miAddToAlbum.setGraphic(FontIcons.createFontIcon("fltral-collections-24", 14));
        // The album list is rebuilt each time the submenu opens, so albums created later still
        // show up. It is filled once here too: a menu without items never opens.
        miAddToAlbum.setOnShowing(e -> refreshTrayAlbumMenu(miAddToAlbum));
        refreshTrayAlbumMenu(miAddToAlbum);
        // 多图重命名
        MenuItem miRename = new MenuItem(I18n.translate("fxml.main.menu.batchRename"), FontIcons.createFontIcon("fltrmz-rename-24", 14));
        miRename.setOnAction(e -> onTrayRename());
        // 转换为 JPG
        MenuItem miConvert = new MenuItem(I18n.translate("fxml.main.menu.convertToJpg"), 
            FontIcons.createFontIcon("fltral-convert-range-24", 14));
        miConvert.setOnAction(e -> {
            List<PhotoItem> photos = trayManager.collectItems();
            if (photos.isEmpty()) return;
            startConvertToJpg(photos, trayManager::clear);
        });
        // 添加水印
        MenuItem miWatermark = new MenuItem(I18n.translate("fxml.main.menu.watermark"), 
            FontIcons.createFontIcon("fltral-color-fill-24", 14));
        miWatermark.setOnAction(e -> {
            List<PhotoItem> photos = trayManager.collectItems();
            if (photos.isEmpty()) return;
            startWatermark(photos, trayManager::clear);
        });
        MenuItem miDelete = new MenuItem(I18n.translate("fxml.main.menu.delete"), FontIcons.createFontIcon("fltral-delete-24", 14));
        miDelete.setOnAction(e -> onTrayDelete());
        trayMoreBtn.getItems().addAll(miTag, miAddToAlbum, miRename, miConvert, miWatermark,
            new SeparatorMenuItem(), miDelete);
    }

    /** 托盘多图批量删除：确认后删除（使用回收站） */
    private void onTrayDelete() {
        List<PhotoItem> photos = trayManager.collectItems();
        if (photos.isEmpty()) { showInfoDialog(I18n.translate("common.noFilesSelected")); return; }
        confirmAndDelete(photos, true, null, null, I18n.formatMessage("main.dialog.deleteTrayMany", photos.size()));
    }

    /** 填充"添加到相册"子菜单 — 目标为托盘中的条目 */
    private void refreshTrayAlbumMenu(Menu miAdd) {
        // Existing entries are cleared first so that repeated openings do not stack duplicates.
        miAdd.getItems().clear();
        if (albumMap.isEmpty()) {
            MenuItem empty = new MenuItem(I18n.translate("main.menu.noAlbums")); empty.setDisable(true); miAdd.getItems().add(empty); return;
        }
        for (var ae : albumMap.entrySet()) {
            int aid = ae.getKey(); String aname = ae.getValue();
            MenuItem mi = new MenuItem(aname);
            mi.setOnAction(ev -> {
                List<PhotoItem> targets = trayManager.collectItems();
                if (targets.isEmpty()) return;
                applyAddToAlbum(aid, aname, targets, trayManager::clear);
            });
            miAdd.getItems().add(mi);
        }
    }

    /** 托盘批量重命名 — 完成后清空托盘 */
    private void onTrayRename() {
        List<PhotoItem> photos = trayManager.collectItems();
        if (photos.isEmpty()) {
            showInfoDialog(I18n.translate("common.noFilesSelected"));
            return;
        }
        renameFlow.batchRenameFromTray(photos, trayManager::clear);
    }

    // ═══ 幻灯片播放 ═══
    @FXML private void onSlideshow() { launchSlideshow(); }

    /**
     * 启动幻灯片 — from DB
     * 优先级: 1. Multi-select 中的图片. 2. 列表模式时当前焦点所在图片. 3. Icon模式时视口左上角第一个可见条目所属的 row 内第一张图
     */
    private void launchSlideshow() {
        org.cyrafen.util.Log.info(() -> "[SLIDESHOW] launchSlideshow() called");
        // 在主线程解析起播点
        final PhotoItem startItem = preferredSlideshowStart();
        // 幻灯片从 DB — 放到后台 I/O 线程，避免卡 UI
        statusLabel.setText(I18n.translate("slideshow.preparing"));
        new Thread(() -> {
            try {
                // A closed or missing database cancels the slideshow with a dialog instead of an
                // exception.
                if (db == null || db.isClosed()) {
                    org.cyrafen.util.Log.warn(() -> "[SLIDESHOW] 数据库不可用，取消");
                    Platform.runLater(() -> showInfoDialog(I18n.translate("slideshow.dbUnavailable")));
                    return;
                }
                Map<String, PhotoItem> allFromDb = db.loadAllPhotos();
                Log.info(() -> "[SLIDESHOW] loadAllPhotos returned: " + allFromDb.size() + " total records");
                // 只播放图片
                List<PhotoItem> images = allFromDb.values().stream()
                        .filter(PhotoItem::image).toList();
                Log.info(() -> "[SLIDESHOW] filtered images: " + images.size() + " (from " + allFromDb.size() + " total)");
                if (images.isEmpty()) {
                    org.cyrafen.util.Log.info(() -> "[SLIDESHOW] no images, aborting");
                    Platform.runLater(() -> showInfoDialog(I18n.translate("slideshow.noImages")));
                    return;
                }
                // The slideshow starts at 0 when there is no start item or its path is not among
                // the database images.
                int start = 0;
                if (startItem != null) {
                    for (int k = 0; k < images.size(); k++) {
                        // Items are matched by path because the database returns different
                        // PhotoItem instances from the ones shown in the gallery.
                        if (images.get(k).path().equals(startItem.path())) { start = k; break; }
                    }
                }
                final int startFinal = start;
                // SlideshowWindow is a UI call, so it goes back to the FX thread.
                Platform.runLater(() -> {
                    org.cyrafen.util.Log.info(() -> "[SLIDESHOW] launching SlideshowStage.show with " + images.size() + " images, start=" + startFinal);
                    SlideshowWindow.show(stageOf(), images, startFinal, 
                        heicDecoder,thumbnails.getWebpDecoder());
                });
            } catch (Exception e) {
                org.cyrafen.util.Log.error(() -> "[SLIDESHOW] 读取媒体库失败: " + e.getMessage(), e);
                // Some exceptions carry no message, so the class's simple name is used in its
                // place.
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                Platform.runLater(() -> showInfoDialog(I18n.formatMessage("slideshow.loadFail", msg)));
            }
        }, "slideshow-loader").start();
    }

    /** 主线程解析播放起点图片。 */
    private PhotoItem preferredSlideshowStart() {
        List<PhotoItem> all = allPhotos();
        // 1. 多选中的图片
        if (!selection.isEmpty()) {
            // Walking the displayed list, not the selection, picks the first selected image in
            // gallery order rather than in click order.
            for (PhotoItem p : all) { if (p.image() && selection.contains(p)) return p; }
        }
        // 2. 列表模式焦点
        if (viewMode == ViewMode.DETAIL_LIST) {
            // In list mode, a focused item that is not an image gives null. The icon-mode lookup
            // is not tried then.
            PhotoItem fi = detailTable.getFocusModel().getFocusedItem();
            return (fi != null && fi.image()) ? fi : null;
        }
        // 3. Icon模式视口左上角可见条目所属 row 首张
        try {
            ObservableList<GroupRow> items = galleryList.getItems();
            for (Node cell : galleryList.lookupAll(".list-cell")) {
                // Cells above the viewport (negative layoutY) or hidden cells are skipped. The
                // first remaining cell in lookup order wins.
                if (cell.getLayoutY() < 0 || !cell.isVisible()) continue;
                // Recycled empty cells hold a null item, which gives -1 here and is skipped by the
                // range check.
                int ix = galleryList.getItems().indexOf(((ListCell<?>) cell).getItem());
                if (ix >= 0 && ix < items.size()) {
                    GroupRow row = items.get(ix);
                    if (!row.photos().isEmpty()) {
                        PhotoItem first = row.photos().get(0);
                        if (first.image()) return first;
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** 환영 화면이 숨겨질 때 호출 위치를 로그로 남긴다 (디버깅용) */
    private static void onWelcomePaneVisibleChanged(ObservableValue value, Boolean b, Boolean b1) {
        // Logs only the true-to-false change, so showing the pane or setting false again logs
        // nothing.
        if (Boolean.FALSE.equals(b1) && Boolean.TRUE.equals(b)) {
            Throwable e = new Throwable("welcomePane hidden");
            // Frame 0 is this method; index 3 is read only when the trace has at least four
            // frames, otherwise frame 1 is logged instead.
            StackTraceElement element = e.getStackTrace().length > 3 ? e.getStackTrace()[3] : e.getStackTrace()[1];
            Log.info(() -> "[WELCOME-TRACE] welcomePane HIDDEN! caller=" + element.getMethodName() + ":"
                    + element.getLineNumber());
        }
    }

    private void onLicenseBannerUpgradeClicked(MouseEvent event) {
        // The tier is read before the dialog so the transition can compare before and after.
        boolean wasFree = LicenseTier.getTier() == LicenseTier.Tier.FREE;
        ActivationDialog.show(stageOf());
        applyLicenseTransitionAfterDialog(wasFree);
        refreshHomeUpgrade();
        refreshLicenseBanner();
    }

    private void onLicenseBannerDismissClicked(MouseEvent event) {
        // The flag is kept and the banner is unmanaged as well as hidden, so it takes no layout
        // space.
        licenseBannerDismissed = true;
        if (licenseBanner != null) {
            licenseBanner.setVisible(false);
            licenseBanner.setManaged(false);
        }
    }

    private void onUpgradeAction(ActionEvent event) {
        boolean wasFree = LicenseTier.getTier() == LicenseTier.Tier.FREE;
        ActivationDialog.show(stageOf());
        applyLicenseTransitionAfterDialog(wasFree);
        refreshHomeUpgrade();
        refreshLicenseBanner();
    }

    /**
     * Unlike the other upgrade paths, this one leaves the license banner unrefreshed.
     */
    private void onHomeUpgradeAction(ActionEvent event) {
        boolean wasFree = LicenseTier.getTier() == LicenseTier.Tier.FREE;
        ActivationDialog.show(stageOf());
        applyLicenseTransitionAfterDialog(wasFree);
        refreshHomeUpgrade();
    }

    private void onTileSizeChanged(ObservableValue value, Number number, Number number1) {
        // volatile makes the latest value visible to any thread reading the snapshot.
        tileSizeSnapshot = number1.doubleValue();
    }

    /** 세로 휠을 트레이의 가로 스크롤로 바꾼다 */
    private void onTrayScroll(ScrollEvent event) {
        double prefWidth = trayTiles.prefWidth(-1.0);
        double width = trayScroll.getViewportBounds().getWidth();
        // With no horizontal overflow there is nothing to scroll, and the divisor below would be
        // zero or negative.
        if (prefWidth <= width) {
            return;
        }
        // Maps wheel delta to a 0..1 Hvalue step scaled by the overflow width, e.g. content 1000,
        // viewport 600, deltaY -4 gives +4*30/400 = +0.3, so wheel-down moves right.
        double hvalue = trayScroll.getHvalue() - event.getDeltaY() * 30.0 / (prefWidth - width);
        // Hvalue is clamped to the 0..1 range.
        trayScroll.setHvalue(Math.min(1.0, Math.max(0.0, hvalue)));
    }

    /** 러버밴드 종료. 드래그 없이 놓으면 선택 해제 */
    private void onGalleryMouseReleased(MouseEvent event) {
        // Gestures not started by onGalleryMousePressed pass through unconsumed.
        if (!rbPending && !rubberBanding) {
            return;
        }
        if (rubberBanding) {
            rubberBanding = false;
            rbOverlayPane.getChildren().clear();
            rbRect = null;
            if (!selection.isEmpty()) {
                // The anchor becomes the earliest-inserted item of the LinkedHashSet, so a
                // following Shift click extends from it.
                rangeAnchor = selection.iterator().next();
            }
        } else {
            // A press and release on empty space without a 5px drag clears the selection.
            rbPending = false;
            clearSelection();
        }
        event.consume();
    }

    /** 5px 이상 드래그하면 러버밴드를 시작하고 선택을 갱신한다 */
    private void onGalleryMouseDragged(MouseEvent event) {
        // Ignores drags that did not begin with a plain press on empty space.
        if (!rbPending && !rubberBanding) {
            return;
        }
        double dx = event.getSceneX() - rbStartX;
        double dy = event.getSceneY() - rbStartY;
        if (!rubberBanding) {
            // Stays pending while both axes move under 5px; 5px on either axis starts the band.
            if (Math.abs(dx) < 5.0 && Math.abs(dy) < 5.0) {
                return;
            }
            rubberBanding = true;
            // Pending is cleared once banding starts, so release takes the banding branch and
            // keeps the selection.
            rbPending = false;
            rbRect = new Rectangle();
            rbRect.getStyleClass().add("rubber-band");
            rbOverlayPane.getChildren().add(rbRect);
        }
        updateRubberBand(event.getSceneX(), event.getSceneY());
        applyRubberBandSelectionLive();
        event.consume();
    }

    /** 타일 밖 빈 곳의 일반 클릭이면 러버밴드 대기 상태로 들어간다 */
    private void onGalleryMousePressed(MouseEvent event) {
        // Only plain primary clicks start a band; Ctrl and Shift clicks go to
        // onGalleryModifierClick.
        if (event.getButton() == MouseButton.PRIMARY && !event.isControlDown() && !event.isShiftDown()) {
            // Presses on a tile return unconsumed so the tile handles them itself.
            if (findTile(event.getPickResult().getIntersectedNode()) != null) {
                return;
            }
            // The detail list never starts a rubber band.
            if (viewMode == ViewMode.DETAIL_LIST) {
                return;
            }
            rbPending = true;
            rubberBanding = false;
            rbStartX = event.getSceneX();
            rbStartY = event.getSceneY();
            event.consume();
            return;
        }
    }

    private void onSceneChanged(ObservableValue value, Scene scene, Scene scene1) {
        // Setup runs only on the change from no scene to a scene.
        if (scene == null && scene1 != null) {
            scene1.getRoot()
                    .addEventFilter(MouseEvent.MOUSE_PRESSED,
                    event -> onSceneMousePressed(scene1, event));
            initWindowResize();
            // Deferred to a later pass on the FX thread, after the current handler finishes.
            Platform.runLater(this::applyContentMinWidth);
            // The scene gets its window only when the stage takes it (setScene), after this
            // listener first runs, so the window is wired up when it arrives.
            scene1.windowProperty().addListener((o, oldW, newW) -> onSceneWindowChanged(newW));
            onSceneWindowChanged(scene1.getWindow());
        }
    }

    /** 主窗口就绪：安装隐藏时保存窗口状态，并恢复上次的位置与大小。 */
    private void onSceneWindowChanged(javafx.stage.Window w) {
        if (!(w instanceof Stage window)) return;
        window.setOnHidden(event -> onWindowHidden(window, event));
        restoreWindowState();
    }

    private void onWindowHidden(Stage stage, WindowEvent event) {
        saveWindowState(stage);
    }

    /** 클릭 위치가 갤러리 안인지에 따라 갤러리 활성 상태를 바꾼다 (타이틀바 클릭은 무시) */
    private void onSceneMousePressed(Scene scene, MouseEvent event) {
        Node intersectedNode = event.getPickResult().getIntersectedNode();
        boolean inGallery = false;
        boolean inTitleBar = false;
        // Walks up from the picked node; whichever of gallery or title bar is met first decides.
        for (Node node = intersectedNode; node != null; node = node.getParent()) {
            if (node == galleryList) {
                inGallery = true;
                break;
            }
            if (node.getStyleClass().contains("app-title-bar")) {
                inTitleBar = true;
                break;
            }
        }
        // Title bar clicks leave the gallery's active state and focus unchanged.
        if (!inTitleBar) {
            setGalleryActive(inGallery);
        }
        if (!inGallery && !inTitleBar) {
            // Clicks outside the gallery pull focus to the root.
            scene.getRoot().requestFocus();
        }
    }

    /** Ctrl=토글, Shift=범위 선택 */
    private void onGalleryModifierClick(MouseEvent event) {
        if (!event.isControlDown() && !event.isShiftDown()) {
            return;
        }
        Node node = findTile(event.getPickResult().getIntersectedNode());
        PhotoItem item = node != null ? photoOfTile(node) : null;
        if (item != null) {
            if (event.isControlDown()) {
                toggleSelection(item, node);
            } else {
                selectRange(item);
            }
        }
        // Consumed even when no tile was hit, so a modifier click on empty space does nothing
        // else.
        event.consume();
    }

    private void onGallerySizeChanged(ObservableValue value, Number number, Number number1) {
        updateFixedCellHeight();
    }

    private ListCell createGalleryCell(ListView view) {
        return new GroupCell(this);
    }

    /** 연대 트리 선택에 따라 필터를 다시 설정한다 (연도 노드는 무시) */
    private void onEraTreeSelectionChanged(ObservableValue value, TreeItem item, TreeItem item1) {
        String s = item1 != null ? (String) item1.getValue() : null;
        // Year nodes leave every filter and the gallery untouched.
        if (s != null && s.startsWith("YEAR:")) {
            return;
        }
        // While the counter is non-zero the filters are still reset, but the welcome pane stays
        // and the gallery is not rebuilt.
        if (suppressTreeFilter == 0) {
            Log.info(() -> "[WELCOME] eraTree listener: suppress=0, hiding welcome. rootSelected=" + rootSelected);
            showWelcomePane(false);
        } else {
            Log.info(() -> "[WELCOME] eraTree listener: suppress=" + suppressTreeFilter + ", SKIP hide welcome");
        }
        rootSelected = item1 == eraTree.getRoot();
        // Only values shaped like "yyyy-MM" set a month filter; the root and every other node
        // clear it.
        filterMonth = s != null && s.matches("\\d{4}-\\d{2}") ? s : null;
        // Every other filter axis is cleared; search text and the time capsule flag are not
        // touched here.
        filterFolder = null;
        filterFavorites = false;
        filterAlbumId = null;
        filterVirtualGroup = null;
        filterTag = null;
        filterScreenshot = false;
        // Under suppression the caller must rebuild the gallery itself.
        if (suppressTreeFilter == 0) {
            leaveTimeCapsuleIfNeeded();
            rebuildGallery();
        }
    }

    /** 연도 헤더와 구분선은 클릭해도 선택되지 않게 한다 */
    private static void onEraTreeMousePressed(MouseEvent event) {
        // Consumes the press when any ancestor is a year header or separator, so the row is never
        // selected.
        for (Node intersectedNode = event.getPickResult().getIntersectedNode(); intersectedNode != null; intersectedNode = intersectedNode.getParent()) {
            if (intersectedNode.getStyleClass().contains("era-year-header")
                    || intersectedNode.getStyleClass().contains("section-separator")) {
                event.consume();
                return;
            }
        }
    }

    private TreeCell createEraTreeCell(TreeView view) {
        return new EraTreeCell(this);
    }

    private void onViewModeChanged(ObservableValue value, String s, String s1) {
        ViewMode mode;
        // Any value other than the two listed, including unknown ones, falls back to large icons.
        switch (s1) {
            case "detail_list":
                mode = ViewMode.DETAIL_LIST;
                break;
            case "timeline":
                mode = ViewMode.TIMELINE;
                break;
            default:
                mode = ViewMode.LARGE_ICONS;
                break;
        }
        viewMode = mode;
        boolean detail = viewMode == ViewMode.DETAIL_LIST;
        syncContentLayers();
        sortCombo.setVisible(!detail);
        sortCombo.setManaged(!detail);
        sortComboIcon.setVisible(!detail);
        sortComboIcon.setManaged(!detail);
        // The gallery cell factory is reset only for non-detail modes.
        if (!detail) {
            galleryList.setCellFactory(view -> createViewModeGalleryCell((ListView) view));
        }
        // Cell height is updated before the rebuild so the new rows use it.
        updateFixedCellHeight();
        rebuildGallery();
        if (filterTimeCapsule) {
            syncCapsuleBannerInset();
        }
        syncViewMenu();
    }

    private ListCell createViewModeGalleryCell(ListView view) {
        return new GroupCell(this);
    }

    private static ListCell createViewModeCell(ListView view) {
        return new ViewModeCell();
    }

    private void onEraModeToggled(ObservableValue value, Boolean b, Boolean b1) {
        // The argument means folder mode, so turning era mode on passes false.
        // A click on the button already on would leave neither on (toggle group); it stays on.
        if (!b1 && !folderModeBtn.isSelected()) { eraModeBtn.setSelected(true); return; }
        switchTreeMode(!b1);
    }

    private void onFolderModeToggled(ObservableValue value, Boolean b, Boolean b1) {
        if (!b1 && !eraModeBtn.isSelected()) { folderModeBtn.setSelected(true); return; }
        switchTreeMode(b1);
    }

    private void onZoomChanged(ObservableValue value, Number number, Number number1) {
        // Cell height follows the slider at once; refresh and saving wait for the debounce, which
        // restarts on each change.
        updateFixedCellHeight();
        zoomDebounce.playFromStart();
    }

    private void onZoomDebounceFinished(ActionEvent event) {
        // The generation is bumped before refresh so refreshed cells see the new value.
        tileGeneration++;
        galleryList.refresh();
        config.setGalleryZoom(zoomSlider.getValue());
    }

    private void onSearchFocusChanged(PseudoClass pc, ObservableValue value, Boolean b, Boolean b1) {
        searchPill.pseudoClassStateChanged(pc, b1);
    }

    private void onSearchTextChanged(ObservableValue value, String s, String s1) {
        // Locale.ROOT keeps lower-casing independent of the default locale; null becomes an empty
        // string.
        searchText = s1 == null ? "" : s1.trim().toLowerCase(Locale.ROOT);
        leaveTimeCapsuleIfNeeded();
        rebuildGallery();
    }

    private void onSortComboChanged(ObservableValue value, String s, String s1) {
        // Set while the combo value is changed by code, so that change triggers no re-sort.
        if (suppressSortComboListener) {
            return;
        }
        // The detail sort is applied only once its controller exists.
        if (viewMode == ViewMode.DETAIL_LIST && detailTableCtrl != null) {
            applyComboToDetailSort(s1);
        }
        sortBuckets();
        rebuildGallery();
    }

    /** 정렬 콤보 항목: 라벨 + 아이콘 */
    private ListCell createSortComboCell(ListView view) {
        return new ListCell<String>() {
            {
                setContentDisplay(ContentDisplay.LEFT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells clear text and graphic so a reused cell shows nothing stale.
                if (!empty && item != null) {
                    setText(MainController.sortLabel(item));
                    setGraphic(MainController.sortIcon(item));
                    return;
                }
                setText(null);
                setGraphic(null);
            }
        };
    }
}

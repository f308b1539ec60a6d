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
import org.cyrafen.controller.BackupService;
import org.cyrafen.controller.ThumbnailCache;
import org.cyrafen.controller.DuplicateDetector;
import org.cyrafen.controller.FolderWatcher;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.controller.DiskCache;
import org.cyrafen.service.FileScanner;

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
    private BackupService backupService = new BackupService(AppInfo.getConfigDir());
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
    private final DuplicateDetector warmDupService =
            new DuplicateDetector(diskCache);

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
    private FileScanner.ScanStats lastStats;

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
    private FolderWatcher watcher;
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

}

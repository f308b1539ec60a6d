package org.cyrafen.controller;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.app.AppSettings;
import org.cyrafen.floatplayer.BooleanToggle;
import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.floatplayer.PlayerListener;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.media.ThumbnailProvider;
import org.cyrafen.controller.WebpDecoder;
import org.cyrafen.model.PhotoItem;

public class PreviewController {

    private enum PlayMode {
        SINGLE_LOOP,
        SEQUENCE,
        SHUFFLE
    }
    private double barSpace = 125.0;
    private String currentMediaType = "image";
    private PauseTransition chromeAutoHide;
    private boolean chromeVisible = true;
    private Consumer<PhotoItem> onViewed;
    private final Map<Node, FadeTransition> chromeFades = new HashMap<>();
    private PauseTransition mediaClickDelay;
    /**
     * Clicks closer together than 250 ms can be told apart from a single click.
     */
    private static final double MEDIA_CLICK_DELAY_MS = 250.0;
    private static final double WHEEL_STEP = 40.0;
    private static final double FILM_H = 104.0;
    private static final double FILM_THUMB = 72.0;
    private static final double MEDIA_EDGE_GAP = 28.0;
    private static final double EDGE_TARGET_GAP = 10.0;
    private static final double VIDEO_BAR_GAP = 10.0;
    private static final double CASCADE_DX = 40.0;
    private static final double CASCADE_DY = 40.0;
    @FXML
    private HBox root;
    @FXML
    private StackPane contentPane;
    @FXML
    private StackPane mediaPane;
    @FXML
    private HBox topBar;
    @FXML
    private HBox bottomBar;
    @FXML
    private HBox filmStrip;
    @FXML
    private HBox filmContainer;
    @FXML
    private StackPane filmViewport;
    @FXML
    private Button filmLeftBtn;
    @FXML
    private Button filmRightBtn;
    @FXML
    private Label nameLabel;
    @FXML
    private Label indexLabel;
    @FXML
    private Label metaLabel;
    @FXML
    private Label titleNameLabel;
    @FXML
    private Label hintLabel;
    @FXML
    private Button prevBtn;
    @FXML
    private Button nextBtn;
    private Tooltip prevTip;
    private Tooltip nextTip;
    @FXML
    private FontIcon favPvIcon;
    @FXML
    private HBox pvTitleBar;
    @FXML
    private ImageView pvTitleIcon;
    @FXML
    private Button pvMinBtn;
    @FXML
    private Button pvMaxBtn;
    @FXML
    private FontIcon pvMaxIcon;
    @FXML
    private Tooltip pvMaxTip;
    @FXML
    private HBox videoBar;
    @FXML
    private FontIcon playIcon;
    @FXML
    private Label timeLabel;
    @FXML
    private Slider progressSlider;
    @FXML
    private Label currentTimeLabel;
    @FXML
    private Label totalTimeLabel;
    @FXML
    private FontIcon muteIcon;
    // Mute state kept for the whole preview session; changes are pushed to the player
    private final BooleanToggle sessionMute = new BooleanToggle(this::applyMuteToPlayer);
    @FXML
    private Button muteBtn;
    @FXML
    private Slider volumeSlider;
    @FXML
    private Button playlistBtn;
    @FXML
    private FontIcon playlistBtnIcon;
    @FXML
    private VBox playlistPanel;
    @FXML
    private StackPane playlistBackdrop;
    private boolean playlistShowing;
    @FXML
    private ListView<PhotoItem> playlistListView;
    @FXML
    private Label playlistCountLabel;
    @FXML
    private Label playlistEmptyLabel;
    /**
     * Starts as an empty list, never null, so it can be read before any playlist is built.
     */
    private List<PhotoItem> playlistItems = new ArrayList<>();
    private boolean playlistBuilt;
    private String playlistLastMediaType;
    /**
     * getPseudoClass returns one shared instance per name, so these are created once and reused by
     * every instance.
     */
    private static final PseudoClass ACTIVE = PseudoClass.getPseudoClass("active");
    private static final PseudoClass MISSING = PseudoClass.getPseudoClass("missing");
    private static final int PLAYLIST_PREFETCH_ITEMS = 32;
    @FXML
    private HBox playlistControls;
    @FXML
    private Button plPrevBtn;
    @FXML
    private Button plPlayBtn;
    @FXML
    private Button plNextBtn;
    @FXML
    private FontIcon plPrevIcon;
    @FXML
    private FontIcon plPlayIcon;
    @FXML
    private FontIcon plNextIcon;
    @FXML
    private Button playlistModeBtn;
    @FXML
    private FontIcon playlistModeIcon;
    @FXML
    private Tooltip playlistModeTip;
    private ContextMenu playModeMenu;
    /**
     * Sequence is the default until the user picks another mode.
     */
    private PlayMode playMode = PlayMode.SEQUENCE;
    private List<PhotoItem> photos;
    private int index;
    // Two stacked image layers used for cross-fading between items
    private ImageView layerA;
    private ImageView layerB;
    /**
     * Picks which of the two layers is in front; flipping it swaps front and back without moving
     * nodes.
     */
    private boolean frontIsA = true;
    private Timeline crossfade;
    private static final boolean DEBUG = false;
    /**
     * Pixel budget of 48,000,000, the count of an 8000 x 6000 image.
     */
    private static final double MAX_DECODE_PIXELS = 4.8E07;
    private static final double MAX_ZOOM_SCALE = 10.0;
    /**
     * Tolerance for comparing computed scale doubles, which rarely match exactly after arithmetic.
     */
    private static final double SCALE_EPS = 1e-06;
    private static final double RAW_EXIF_MIN_TRUST = 1000.0;
    private StackPane mediaContent;
    private long renderToken;
    private HeicDecoder heicDecoder;
    private WebpDecoder webpDecoder;
    private ThumbnailProvider thumbnails;
    private boolean filmEnabled;
    private FilmStripView filmStripView;
    /**
     * Static, so every preview window shares this one daemon thread. Tasks run one at a time in
     * submission order, and the daemon flag keeps a queued task from holding the JVM open at exit.
     */
    private static final ScheduledExecutorService RAW_PREVIEW_EXEC = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "raw-preview");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Shared single daemon thread, like the raw-preview executor, so metadata reads queue behind
     * each other rather than running in parallel.
     */
    private static final ExecutorService EXIF_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "exif-reader");
        thread.setDaemon(true);
        return thread;
    });
    private Region cinemaBackdrop;
    private FadeTransition cinemaFade;
    private boolean cinemaOn;
    private boolean cinemaPrimed;
    private ImageView videoView;
    private Text subtitleLabel;
    private DecodeFailureUi decodeFailureUi;
    private MediaPlayer player;
    private PixelBuffer<ByteBuffer> pixelBuffer;
    private ByteBuffer pixelBufData;
    /**
     * Volatile, so a value written on one thread is visible to reads on another without locking.
     * It does not make a read-modify-write atomic.
     */
    private volatile int playEpoch;
    private volatile boolean trackSwitching;
    /**
     * Twenty seconds allowed for the player to open.
     */
    private static final double PLAYER_OPEN_TIMEOUT_SEC = 20.0;
    private boolean lastOpenPending;
    private PlaybackProgressBar progressBar;
    private PlayerListener playerCallback;
    private boolean videoFinished;
    private boolean videoFadePending;
    private Timeline volumeFadeIn;
    private PauseTransition volumePersistDebounce;
    private boolean suppressVolumeSideEffects;
    private boolean volPersistIsVideo;
    private int volPersistValue;
    private boolean volPersistPending;
    /**
     * Zero until real dimensions are known. The scale factor starts at 1.0, meaning no scaling.
     */
    private int videoNativeWidth = 0;
    private int videoNativeHeight = 0;
    private int videoRawWidth = 0;
    private int videoRawHeight = 0;
    private double videoScaleFactor = 1.0;
    private boolean videoFollowWindow = true;
    /**
     * At most double the native size, so a 640 x 360 video is shown no larger than 1280 x 720.
     */
    private static final double MAX_VIDEO_UPSCALE = 2.0;
    private boolean videoRotSwap;
    /**
     * Start at -1, which no real width or height equals, so the first comparison with a measured
     * size always differs.
     */
    private int lastFitW = -1;
    private int lastFitH = -1;
    private boolean pendingFitToVideo;
    private boolean userResizedWindow;
    private long lastNavTime;
    @FXML
    private Button maximizeBtn;
    @FXML
    private FontIcon maximizeIcon;
    @FXML
    private Tooltip maximizeTip;
    @FXML
    private Region videoToolSep;
    @FXML
    private Button videoFavBtn;
    @FXML
    private FontIcon videoFavIcon;
    @FXML
    private Button videoInfoBtn;
    @FXML
    private Button videoDeleteBtn;
    @FXML
    private Button videoMaximizeBtn;
    @FXML
    private FontIcon videoMaximizeIcon;
    @FXML
    private Tooltip videoMaximizeTip;
    @FXML
    private Region trackSepLeft;
    @FXML
    private Button subtitleBtn;
    @FXML
    private Button audioTrackBtn;
    @FXML
    private Button rotateLeftBtn;
    @FXML
    private Button rotateRightBtn;
    @FXML
    private Button videoRotateLeftBtn;
    @FXML
    private Button videoRotateRightBtn;
    @FXML
    private StackPane exifBackdrop;
    @FXML
    private VBox exifPanel;
    @FXML
    private ScrollPane exifScroll;
    @FXML
    private VBox exifContent;
    @FXML
    private Button exifCloseBtn;
    private boolean exifShowing;
    private int detailEpoch;
    private MediaInfoPanel mediaInfoPanel;
    private File lastSubtitleDir;
    private String subtitleEncoding = "";
    private AppSettings config;
    private double wheelAccum;
    private boolean wheelLock;
    private PauseTransition wheelCooldown;
    private PauseTransition wheelIdle;
    private double displayScale = 1.0;
    private boolean scaleFollowFit = true;
    private double appliedScale = 1.0;
    private double appliedFitRatio = 1.0;
    private boolean nativeDecodeTier;
    private double panX = 0.0;
    private double panY = 0.0;
    private double mediaOffsetY = 0.0;
    private double panDragStartX;
    private double panDragStartY;
    private double panStartX;
    private double panStartY;
    private boolean panDragging;
    private PauseTransition hintHide;
    private VinylVisualizer vinylVisualizer;
    private boolean tagWriteWasPlaying;
    /**
     * -1 lies outside any valid millisecond position.
     */
    private long pendingSeekAfterStartMs = -1L;
    private double normalW;
    private double normalH;
    /**
     * Fixed 800 x 550 window size.
     */
    private static final double AUDIO_W = 800.0;
    private static final double AUDIO_H = 550.0;
    private Stage stage;
    /**
     * Static fields hold at most one stage and one controller for the whole application, shared by
     * every instance of this class.
     */
    private static Stage openStage;
    private static PreviewController openCtrl;
    @FXML
    private Button closeBtn;
    @FXML
    private Button pvCloseBtn;
    private double dragOffsetX;
    private double dragOffsetY;
    private double[] pvNormalBounds;
    private WindowResizeHandler windowResize;
    private boolean justExitedFullscreen;
    private List<Integer> cachedMediaIndices;
    private File lastSubtitleFile;
    private static final double SUB_BOTTOM_GAP = 16.0;
    /**
     * The -1.0 start values match no real pane height, font size or margin, so the first layout
     * pass never looks unchanged.
     */
    private double lastSubLayoutPaneH = -1.0;
    private double lastSubLayoutFont = -1.0;
    private double lastSubLayoutMargin = -1.0;
}

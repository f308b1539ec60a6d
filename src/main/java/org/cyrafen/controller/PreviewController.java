/*
 * Runs one undecorated preview window that shows a single item at a time from a list of photos,
 * videos and audio files. The static show method either reuses the registered window (openStage
 * with openCtrl) or loads the FXML, sizes and places a new Stage and wires this controller. Every
 * later step goes through render, which resets zoom, chrome and player state and then either
 * decodes an image for a two-layer cross-fade or opens a player on a background task. Late async
 * results are dropped by comparing captured counters: renderToken for decodes, playEpoch for
 * player opens, and the playerCallback identity for player events.
 */
package org.cyrafen.controller;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

import org.cyrafen.CyrafenApp;
import org.cyrafen.I18n;
import org.cyrafen.ThumbnailCache;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.core.DurationCache;
import org.cyrafen.floatplayer.BooleanToggle;
import org.cyrafen.floatplayer.FFmpegPlayer;
import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.floatplayer.PlaybackError;
import org.cyrafen.floatplayer.PlayerListener;
import org.cyrafen.floatplayer.VideoPlayerFactory;
import org.cyrafen.library.RawImageExtractor;
import org.cyrafen.media.WebpLoader;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.FontOverrides;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.util.BrandImages;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;
import org.cyrafen.util.TimeFormatter;

/**
 * 预览控制器
 * <p>
 * 显示照片/视频，支持胶片栏、播放列表与 EXIF 浮层、
 * 缩放平移、键盘快捷键、滚轮切换等交互。
 * </p>
 */
public class PreviewController {

    /**
     * Playback order that findNextMediaIndex follows when a track ends and that the playlist
     * previous/next buttons consult. SEQUENCE is the starting value, and setPlayMode is the only
     * place that changes it.
     */
    private enum PlayMode {
        SINGLE_LOOP,
        SEQUENCE,
        SHUFFLE
    }
    /** 底栏预留高度，计算视口时扣除 */
    private double barSpace = 125.0;
    // "image" | "video" | "audio"
    private String currentMediaType = "image";
    /** 2.5 秒无鼠标活跃自动隐藏（仅视频场景）；任意指针移动重置。 */
    private PauseTransition chromeAutoHide;
    /** 顶栏与底栏是否显示 */
    private boolean chromeVisible = true;
    /**
     * Called with the item at the start of every render. show replaces it on each call, so a
     * reused window reports views to the most recent caller rather than to the one that first
     * opened it.
     */
    private Consumer<PhotoItem> onViewed;
    /** 每个控件当前进行中的渐显渐隐动画。 */
    private final Map<Node, FadeTransition> chromeFades = new HashMap<>();
    /**
     * Created lazily by scheduleMediaTogglePlay. It delays a single click's play/pause on video by
     * 250 ms so that the second click of a double click can cancel it and maximize instead.
     */
    private PauseTransition mediaClickDelay;
    private static final double MEDIA_CLICK_DELAY_MS = 250.0;
    /**
     * Scroll delta that onSceneScroll must accumulate, in either direction, before it switches one
     * item. The handler compares against the same value, 40, written as a literal.
     */
    private static final double WHEEL_STEP = 40.0;
    /**
     * Strip height and thumbnail size for the film strip; initialize passes the same numbers, 104
     * and 72, to FilmStripView as literals.
     */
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
    /** 媒体渲染区 */
    @FXML
    private StackPane mediaPane;
    @FXML
    private HBox topBar;
    /** 底部栏（视频模式隐藏）。 */
    @FXML
    private HBox bottomBar;
    /** 胶卷带（音频模式隐藏）。 */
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
    // 收藏按钮图标
    @FXML
    private FontIcon favPvIcon;
    @FXML
    private HBox pvTitleBar;
    @FXML
    private ImageView pvTitleIcon;
    /** 最小化按钮。 */
    @FXML
    private Button pvMinBtn;
    @FXML
    private Button pvMaxBtn;
    @FXML
    private FontIcon pvMaxIcon;
    @FXML
    private Tooltip pvMaxTip;
    // 视频底栏
    @FXML
    private HBox videoBar;
    // 播放按钮图标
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
    /** 静音图标。 */
    @FXML
    private FontIcon muteIcon;
    // Mute state kept for the whole preview session; changes are pushed to the player
    private final BooleanToggle sessionMute = new BooleanToggle(this::applyMuteToPlayer);
    @FXML
    private Button muteBtn;
    /** 音量滑块。 */
    @FXML
    private Slider volumeSlider;
    @FXML
    private Button playlistBtn;
    @FXML
    private FontIcon playlistBtnIcon;
    /** 播放列表面板。 */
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
     * Subset of photos of the current kind: videos in video mode, otherwise audio files.
     * buildPlaylist refills it, and indexOf maps the current item into it, so items are found by
     * equals rather than by position in photos.
     */
    private List<PhotoItem> playlistItems = new ArrayList<>();
    /**
     * Together with playlistLastMediaType this decides in ensurePlaylistBuilt whether the list
     * must be rebuilt. setPhotos clears it so a new photo list always produces a fresh playlist.
     */
    private boolean playlistBuilt;
    private String playlistLastMediaType;
    /**
     * Pseudo-classes that PlaylistCell toggles: ACTIVE marks the row of the item being shown,
     * MISSING marks rows whose file no longer exists.
     */
    private static final PseudoClass ACTIVE = PseudoClass.getPseudoClass("active");
    private static final PseudoClass MISSING = PseudoClass.getPseudoClass("missing");
    /**
     * Count of items that prefetchPlaylistDurations asks DurationCache about, starting from the
     * current entry; that method uses the literal 32.
     */
    private static final int PLAYLIST_PREFETCH_ITEMS = 32;
    /** 播放列表控件条。 */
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
    private PlayMode playMode = PlayMode.SEQUENCE;
    /** 当前列表。 */
    private List<PhotoItem> photos;
    /** 当前索引。 */
    private int index;
    // Two stacked image layers used for cross-fading between items
    private ImageView layerA;
    private ImageView layerB;
    private boolean frontIsA = true;
    /** 图片切换的淡入淡出动画 */
    private Timeline crossfade;
    private static final boolean DEBUG = false;
    /**
     * Pixel budget of 48 million that decodeTarget enforces by scaling both sides by the same
     * factor.
     */
    private static final double MAX_DECODE_PIXELS = 4.8E07;
    /**
     * Zoom ceiling; onSceneScroll caps the display scale at 10 and treats 9.999999 or more as the
     * limit for its hint.
     */
    private static final double MAX_ZOOM_SCALE = 10.0;
    private static final double SCALE_EPS = 1e-06;
    /**
     * RAW width or height below 1000 is treated as unreliable metadata in fitDecodeBox,
     * nativeDecodeBox and applyTransform, which then fall back to other sizes.
     */
    private static final double RAW_EXIF_MIN_TRUST = 1000.0;
    // 当前媒体内容（占位符或图片），切走时回收
    private StackPane mediaContent;
    // 渲染代次：异步解码完成回调持旧值即丢弃（避免盖掉新图）
    private long renderToken;
    /** HEIC 解码器 */
    private HeicDecoder heicDecoder;
    /** WebP 解码器 */
    private WebpLoader webpDecoder;
    private ThumbnailCache thumbnails;
    /** 胶卷带是否启用（非音频模式）。 */
    private boolean filmEnabled;
    /** 胶卷带视图。 */
    private FilmStripView filmStripView;
    /**
     * One daemon thread shared by every preview window. RAW extractions, including those started
     * by neighbour preloading, therefore run one at a time in submission order, and the thread
     * does not keep the JVM alive at exit.
     */
    private static final ScheduledExecutorService RAW_PREVIEW_EXEC = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "raw-preview");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Single daemon thread handed to MediaInfoPanel for reading media details, so those reads
     * never run on the FX thread and never overlap each other.
     */
    private static final ExecutorService EXIF_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "exif-reader");
        thread.setDaemon(true);
        return thread;
    });
    /** 影院模式的氛围底板。 */
    private Region cinemaBackdrop;
    /** 氛围底板淡入淡出动画；首次直接置终态，之后才渐变。 */
    private FadeTransition cinemaFade;
    private boolean cinemaOn;
    /**
     * False until applyCinema has run once; the first call sets the backdrop opacity directly, and
     * only later calls animate.
     */
    private boolean cinemaPrimed;
    // 视频帧输出
    private ImageView videoView;
    /** 字幕文本。 */
    private Text subtitleLabel;
    /** 解码失败提示覆盖层。 */
    private DecodeFailureUi decodeFailureUi;
    /** 当前播放器实例；未启动时为 null。 */
    private MediaPlayer player;
    /** 视频帧输出缓冲及其底层数据 */
    private PixelBuffer<ByteBuffer> pixelBuffer;
    /** PixelBuffer 的底层直接缓冲区。 */
    private ByteBuffer pixelBufData;
    /**
     * Generation counter for player sessions, raised by every open, stop, release and open
     * timeout. Background open tasks and their runLater continuations compare their captured value
     * with it and quit or release the new player on mismatch. It is volatile because those tasks
     * read it off the FX thread.
     */
    private volatile int playEpoch;
    /** 是否正在切换音轨/字幕流。 */
    private volatile boolean trackSwitching;
    /**
     * The open timeout that armOpenTimeout arms is 20 seconds, matching this value.
     */
    private static final double PLAYER_OPEN_TIMEOUT_SEC = 20.0;
    /** 打开播放器的请求尚未完成 */
    private boolean lastOpenPending;
    /** 进度条，绑定到当前 {@link #player}。 */
    private PlaybackProgressBar progressBar;
    /** 当前有效的播放器回调；旧回调据此自行拦截 */
    private PlayerListener playerCallback;
    /** 视频已播放完毕 */
    private boolean videoFinished;
    /** 由 onTimeChanged 消费的一次性标记：开始淡入视频层 */
    private boolean videoFadePending;
    // 音量渐入动画
    private Timeline volumeFadeIn;
    // 音量持久化：debounce 防止滑块拖动时频繁写入
    private PauseTransition volumePersistDebounce;
    // 为 true 时音量变化不更新静音状态、不持久化
    private boolean suppressVolumeSideEffects;
    /** 标记上次变更音量的 type（true=视频，false=音频）。 */
    private boolean volPersistIsVideo;
    /** 待持久化的音量值。 */
    private int volPersistValue;
    /** 是否有待持久化的音量。 */
    private boolean volPersistPending;
    /**
     * Displayed video size after rotation. applyVideoRotation derives it from the raw size and
     * swaps the two values for 90 and 270 degrees, and updateVideoFit and maybeFitStageToVideo
     * size from it. Zero means not yet known.
     */
    private int videoNativeWidth = 0;
    private int videoNativeHeight = 0;
    /** 视频原始宽高（旋转前）；由 onPlaying / onVideoResized 填入。 */
    private int videoRawWidth = 0;
    private int videoRawHeight = 0;
    /** 手动缩放因子，videoFollowWindow=false 时生效。 */
    private double videoScaleFactor = 1.0;
    /** true=跟随窗口（最多放大 2 倍）；false=使用 videoScaleFactor。 */
    private boolean videoFollowWindow = true;
    /**
     * Upscale ceiling of 2 used when the video follows the window; updateVideoFit applies it as
     * the literal 2.0.
     */
    private static final double MAX_VIDEO_UPSCALE = 2.0;
    /** 为 true 时 fit 宽高对调（画面旋转 90°）。 */
    private boolean videoRotSwap;
    /**
     * Last fitted size, kept only so updateVideoFit logs when the size actually changes. render
     * resets both to -1 so the next fit is always logged.
     */
    private int lastFitW = -1;
    private int lastFitH = -1;
    /**
     * Set by render for a video and consumed once by maybeFitStageToVideo, which sizes the window
     * to the video the first time its real dimensions are known.
     */
    private boolean pendingFitToVideo;
    /**
     * Set only by the WindowResizeHandler callback installed in show and never cleared here. Once
     * the user has resized the window, maybeFitStageToVideo stops auto-fitting for the rest of the
     * window's life.
     */
    private boolean userResizedWindow;
    /** 上次切换时间（用于判断快速切换，动态调整过渡时长和预加载策略） */
    private long lastNavTime;
    @FXML
    private Button maximizeBtn;
    @FXML
    private FontIcon maximizeIcon;
    @FXML
    private Tooltip maximizeTip;
    /** 视频工具条：仅视频模式可见的分隔符与收藏/信息/删除/最大化按钮。 */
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
    /** 左旋按钮（音频模式隐藏）。 */
    @FXML
    private Button rotateLeftBtn;
    /** 右旋按钮（音频模式隐藏）。 */
    @FXML
    private Button rotateRightBtn;
    /** 视频模式的左/右旋按钮。 */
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
    /**
     * Whether the details overlay is open. render reloads the details for each new item while it
     * is true, and Esc closes it first.
     */
    private boolean exifShowing;
    /** 详情版本号，供 MediaInfoPanel 识别过期的异步回调。 */
    private int detailEpoch;
    private MediaInfoPanel mediaInfoPanel;
    /** 上次打开外部字幕的目录。 */
    private File lastSubtitleDir;
    /** 外部字幕编码，默认空串。 */
    private String subtitleEncoding = "";
    private AppSettings config;
    // 累积到 ±40 切换一次；切换后 120ms 冷却
    private double wheelAccum;
    /**
     * True during the 120 ms cooldown after a wheel switch. Scroll events in that window are
     * consumed without being accumulated.
     */
    private boolean wheelLock;
    // 切图冷却
    private PauseTransition wheelCooldown;
    // 停止滚动 0.5s 清零
    private PauseTransition wheelIdle;
    /** 缩放状态：scaleFollowFit 为真时按适应窗口比例显示，否则按 displayScale */
    private double displayScale = 1.0;
    /**
     * When true, applyScaleRatio uses the fit ratio and ignores displayScale. Ctrl+double click
     * and Ctrl+wheel turn it off, and zooming back down to the fit ratio turns it on again.
     */
    private boolean scaleFollowFit = true;
    /** 上次应用的缩放比例与适应窗口比例 */
    private double appliedScale = 1.0;
    /** 上次应用的适配比例；缩小到此即回到跟随适配 */
    private double appliedFitRatio = 1.0;
    /** 是否按原生像素尺寸解码 */
    private boolean nativeDecodeTier;
    /** 平移偏移（像素，相对视口中心） */
    private double panX = 0.0;
    private double panY = 0.0;
    /** 按顶栏与底栏高度差计算的纵向偏移 */
    private double mediaOffsetY = 0.0;
    /** 平移拖动起始场景坐标 + 起始平移值 */
    private double panDragStartX;
    private double panDragStartY;
    private double panStartX;
    private double panStartY;
    /** 是否正在拖动平移 */
    private boolean panDragging;
    private PauseTransition hintHide;
    /** 音频模式下的黑胶可视化版本。 */
    private VinylVisualizer vinylVisualizer;
    /** 写入标签前若当前项正在播放，则停播并记下播放位置。 */
    private boolean tagWriteWasPlaying;
    /**
     * Playback position in milliseconds to seek to once the next player reports onPlaying, or -1
     * for none. It is set when a tag write interrupts playback.
     */
    private long pendingSeekAfterStartMs = -1L;
    /** 音频模式覆盖前的窗口尺寸。 */
    private double normalW;
    private double normalH;
    /**
     * Audio window size; adjustWindowForType, show and the VinylVisualizer setup use the same 800
     * and 550 as literals.
     */
    private static final double AUDIO_W = 800.0;
    private static final double AUDIO_H = 550.0;
    private Stage stage;
    /**
     * App-wide single preview window and its controller. show reuses them while the stage is
     * showing, and onClose clears them only when the closing stage is the registered one.
     */
    private static Stage openStage;
    private static PreviewController openCtrl;
    /** 关闭按钮（随媒体类型在 videoBar 与 contentPane 间移动）。 */
    @FXML
    private Button closeBtn;
    @FXML
    private Button pvCloseBtn;
    /** 拖动标题栏移动窗口时鼠标相对窗口的偏移 */
    private double dragOffsetX;
    private double dragOffsetY;
    /** 最大化前的窗口位置与尺寸；为 null 表示未最大化。 */
    private double[] pvNormalBounds;
    private WindowResizeHandler windowResize;
    /** 刚退出全屏：吞掉随后的这次 Esc */
    private boolean justExitedFullscreen;
    /** 随机模式下的媒体索引缓存。 */
    private List<Integer> cachedMediaIndices;
    private File lastSubtitleFile;
    /**
     * Gap between subtitle and video bottom; updateSubtitleLabelLayout uses the literal 16 both
     * for its layout and for the offset it reports to the player.
     */
    private static final double SUB_BOTTOM_GAP = 16.0;
    /**
     * Values last logged by updateSubtitleLabelLayout, used only to log when the layout really
     * changes.
     */
    private double lastSubLayoutPaneH = -1.0;
    private double lastSubLayoutFont = -1.0;
    private double lastSubLayoutMargin = -1.0;

    /** 打开预览窗口。返回 true 表示已显示（或复用已有窗口跳到当前文件）。 */
    public static boolean show(Window owner,
                               double ownerX, double ownerY,
                               double normalW, double normalH,
                               java.util.List<PhotoItem> photos, int index,
                               boolean dark,
                               HeicDecoder heicDecoder, WebpLoader webpDecoder,
                               AppSettings config, ThumbnailCache thumbnails,
                               Consumer<PhotoItem> onViewed) throws IOException {
        // 不支持的音频：直接不打开预览窗口，不弹任何对话框（静默反馈）
        PhotoItem startItem = photos.get(index);
        // An audio item whose path DurationCache already marked as failed is refused before any
        // window work. The false result tells the caller that nothing was shown.
        if (startItem.audio()
                && DurationCache.isMarkedFailed(startItem.path().toAbsolutePath().toString())) {
            Log.info(() -> "[PV-PREV] 文件已知不支持，不打开预览窗: " + startItem.name());
            return false;
        }
        // 单例复用：已有预览窗口则只切换文件并提到前台，不再创建新窗口
        if (openStage != null && openStage.isShowing()) {
            openCtrl.onViewed = onViewed;   // 跟随最新的回调
            // setPhotos copies the caller's list into a new ArrayList and clamps the index, so the
            // reused controller keeps no reference to the list passed in.
            openCtrl.setPhotos(photos, index);
            openStage.toFront();
            return true;
        }
        // The current resource bundle is attached before loading, so resource keys in the FXML
        // resolve to the active language.
        FXMLLoader loader = new FXMLLoader(CyrafenApp.class.getResource("/fxml/Preview.fxml"));
        loader.setResources(I18n.currentBundle());
        Parent root = loader.load();
        double w, h;
        // With an owner, the caller's normal size is used. Without one, the window takes 85% of
        // the primary visual area but never less than 1100×750; a 1920×1040 area gives 1632×884.
        if (owner != null) {
            w = normalW; h = normalH;
        } else {
            javafx.geometry.Rectangle2D screen = javafx.stage.Screen.getPrimary().getVisualBounds();
            w = Math.max(1100, screen.getWidth() * 0.85);
            h = Math.max(750, screen.getHeight() * 0.85);
        }
        // sceneW and sceneH keep the non-audio size before the audio override. They are stored
        // later as normalW and normalH so that switching from audio back to an image or video can
        // restore them.
        double sceneW = w, sceneH = h;
        if (photos.get(index).audio()) { w = 800; h = 550; }
        Scene scene = new Scene(root, w, h);
        scene.getStylesheets().add(CyrafenApp.class.getResource("/styles/base.css").toExternalForm());
        scene.getStylesheets().add(CyrafenApp.class.getResource("/styles/preview.css").toExternalForm());
        FontOverrides.applyToScene(scene);
        Stage stage = new Stage();
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.NONE);
        stage.setTitle(I18n.translate("app.preview.title"));
        stage.setScene(scene);
        if (owner != null) {
            // The window is offset 40 px right and down from the owner position and clamped inside
            // the visual bounds of the screen containing the owner's top-left point. For example,
            // ownerX 1500 with a width of 800 on a 1920-wide screen gives min(1540, 1120) = 1120.
            Rectangle2D vb = Screen.getScreensForRectangle(owner.getX(), owner.getY(), 1, 1)
                .stream().findFirst().orElse(Screen.getPrimary()).getVisualBounds();
            double px = ownerX + 40, py = ownerY + 40;
            stage.setX(Math.max(vb.getMinX(), Math.min(px, vb.getMaxX() - w)));
            stage.setY(Math.max(vb.getMinY(), Math.min(py, vb.getMaxY() - h)));
        } else {
            // Centres the window on the primary screen. Math.max(0, ...) keeps the left and top
            // edges on screen when the window is larger than the visual area.
            Rectangle2D vb = Screen.getPrimary().getVisualBounds();
            stage.setX(vb.getMinX() + Math.max(0, (vb.getWidth() - w) / 2));
            stage.setY(vb.getMinY() + Math.max(0, (vb.getHeight() - h) / 2));
        }

        // Stage, decoders, settings and the thumbnail cache must be on the controller before
        // setPhotos, because render reads all of them.
        PreviewController ctrl = loader.getController();
        ctrl.stage = stage;
        ctrl.heicDecoder = heicDecoder;
        ctrl.webpDecoder = webpDecoder;
        ctrl.config = config;
        ctrl.thumbnails = thumbnails;
        ctrl.onViewed = onViewed;
        // 注册为单例
        openStage = stage;
        openCtrl = ctrl;
        // A close request is routed to onPreviewCloseRequest, which consumes the event and lets
        // onClose release the player and clear the registration before the stage closes.
        stage.setOnCloseRequest(ev -> onPreviewCloseRequest(stage, ctrl, ev));

        if (dark) ctrl.root.getStyleClass().add("dark");
        ctrl.refreshTitleIcon(dark);
        ctrl.bindKeys(scene);
        ctrl.initPvTitleBar();
        // The resize handler gets the title bar, a stage supplier, a maximized test
        // (pvNormalBounds non-null) and a callback that records a manual resize. That callback
        // turns off the automatic fit to video size.
        ctrl.windowResize = new WindowResizeHandler(
                ctrl.pvTitleBar,
                () -> ctrl.stage,
                () -> ctrl.pvNormalBounds != null,
                () -> ctrl.userResizedWindow = true);
        ctrl.windowResize.install();

        // 直接设置最小尺寸
        ctrl.normalW = sceneW;
        ctrl.normalH = sceneH;
        // Smallest window allowed; the zero minimum sizes set on root, contentPane and mediaPane
        // in initialize let the content shrink down to it.
        stage.setMinWidth(400);
        stage.setMinHeight(350);

        // 为预览窗口注入应用图标：把应用图标加进 stage，任务栏与标题栏图标即由此而来
        java.util.List<Image> appIconsForWindow = CyrafenApp.getAppIcons();
        if (!appIconsForWindow.isEmpty()) {
            stage.getIcons().addAll(appIconsForWindow);
            Log.info(() -> "[PV-PREV] 窗口图标已设置到 stage：" + appIconsForWindow.size()
                    + " 个尺寸 首张=" + (int)appIconsForWindow.get(0).getWidth() + "x"
                    + (int)appIconsForWindow.get(0).getHeight());
        } else {
            Log.warn(() -> "[PV-PREV] 应用图标加载失败，stage 无图标");
        }

        // The window is shown before any item is set, so the first render runs with a live stage
        // and laid-out panes.
        stage.show();

        // show() 之后重新设置图标，确保任务栏图标刷新
        if (!appIconsForWindow.isEmpty()) {
            stage.getIcons().clear();
            stage.getIcons().addAll(appIconsForWindow);
            Log.info(() -> "[PV-PREV] show() 后强制刷新任务栏图标：" + appIconsForWindow.size() + " 个尺寸");
        }

        ctrl.setPhotos(photos, index);

        ctrl.stage.setOnShown(evShow -> onPreviewShown(ctrl, evShow));
        Log.info(() -> "[PV-PREV] 预览窗已打开：起始索引=" + index
                + " 总数=" + photos.size() + " 文件=" + photos.get(index).name());
        return true;
    }

    /** 主题切换时同步已打开预览窗口 */
    public static void applyThemeToOpen(boolean dark) {
        // Adds "dark" only if it is missing, so repeated calls with true do not stack duplicate
        // style classes; the title icon is refreshed in both directions.
        if (openCtrl != null && openCtrl.root != null) {
            if (dark) {
                if (!openCtrl.root.getStyleClass().contains("dark"))
                    openCtrl.root.getStyleClass().add("dark");
            } else {
                openCtrl.root.getStyleClass().remove("dark");
            }
            openCtrl.refreshTitleIcon(dark);
        }
    }

    void refreshTitleIcon(boolean dark) {
        // A null brand image leaves the current icon in place instead of clearing it.
        if (pvTitleIcon == null) return;
        javafx.scene.image.Image icon = BrandImages.getAppIcon(dark);
        if (icon != null) pvTitleIcon.setImage(icon);
    }

    /**
     * Runs after FXML injection. It builds the stack inside mediaPane in paint order: cinema
     * backdrop at the bottom, then the two image layers, the video view and the subtitle text,
     * later nodes drawing above earlier ones until toFront reorders them. Helpers receive
     * suppliers rather than values, so they always read the controller's current photos, index,
     * stage and player.
     */
    @FXML private void initialize() {
        cinemaBackdrop = new Region();
        cinemaBackdrop.getStyleClass().add("cinema-backdrop");
        cinemaBackdrop.setMouseTransparent(true);
        cinemaBackdrop.setMinSize(0, 0);
        cinemaBackdrop.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // The backdrop starts invisible; the first applyCinema call then sets its final opacity
        // directly, without a fade.
        cinemaBackdrop.setOpacity(0.0);
        mediaPane.getChildren().add(cinemaBackdrop);
        layerA = new ImageView();
        layerB = new ImageView();
        // Both image layers start transparent, and showImage fades them in and out from there.
        layerA.setOpacity(0.0);
        layerB.setOpacity(0.0);
        mediaPane.getChildren().addAll(layerA, layerB);

        // 工具栏最大高度固定为 pref 高度
        topBar.setMaxHeight(Region.USE_PREF_SIZE);
        bottomBar.setMaxHeight(Region.USE_PREF_SIZE);
        videoBar.setMaxHeight(Region.USE_PREF_SIZE);
        pvTitleBar.setMaxHeight(Region.USE_PREF_SIZE);

        filmLeftBtn.getStyleClass().add("nav-btn");
        filmRightBtn.getStyleClass().add("nav-btn");

        // The strip reads photos and index through suppliers and selects an item by setting index
        // and calling render directly. That path does not stamp lastNavTime, so it gets the timing
        // used for slow navigation.
        filmStripView = new FilmStripView(filmStrip, filmContainer, filmViewport,
            filmLeftBtn, filmRightBtn,
            () -> photos, () -> index, i -> { index = i; render(); },
            () -> thumbnails, 72.0, 104.0);
        filmStripView.build();
        filmViewport.setMinWidth(0);
        // A change in viewport width refreshes the strip, but only while it is enabled, shown and
        // there are items.
        filmViewport.widthProperty().addListener((o, a, b) -> onFilmViewportWidthChanged(o, a, b));
        // Zero minimum sizes let the window shrink below the content's preferred sizes, down to
        // the stage minimum of 400×350.
        root.setMinWidth(0); root.setMinHeight(0);
        contentPane.setMinWidth(0); contentPane.setMinHeight(0);
        mediaPane.setMinSize(0, 0);

        // Fixed 280 px width for the playlist drawer; the 300 px slide offset used by the overlay
        // methods is larger, so the drawer ends up fully off the right edge.
        playlistPanel.setPrefWidth(280.0);
        playlistPanel.setMinWidth(280.0);
        playlistPanel.setMaxWidth(280.0);

        // For images only, a pane resize recomputes the fitted size and clamps the pan again,
        // because a smaller viewport shrinks the allowed pan range. Video resizing is handled by
        // the separate listener below.
        javafx.beans.InvalidationListener refitOnResize = o -> {
            if (photos == null || photos.isEmpty()) return;
            PhotoItem p = current();
            if (p.image() && frontLayer().getImage() != null) {
                applyTransform(frontLayer(), p);
                panX = clampPanX(panX);
                panY = clampPanY(panY);
                applyMediaTranslate();
                updatePanCursor();
            }
        };
        mediaPane.widthProperty().addListener(refitOnResize);
        mediaPane.heightProperty().addListener(refitOnResize);

        videoView = new ImageView();
        videoView.setOpacity(0.0);
        videoView.setPreserveRatio(true);
        // 窗口尺寸变化时重新计算视频 fit，并检查输出档位
        javafx.beans.InvalidationListener videoRefitOnResize = o -> {
            updateVideoFit();
            maybeUpdateOutputTier();
        };
        mediaPane.widthProperty().addListener(videoRefitOnResize);
        mediaPane.heightProperty().addListener(videoRefitOnResize);
        mediaPane.getChildren().add(videoView);

        // 字幕文本，底部居中显示
        subtitleLabel = new Text();
        subtitleLabel.setFont(Font.font("System", 32));
        subtitleLabel.setFill(Color.WHITE);
        subtitleLabel.setTextAlignment(TextAlignment.CENTER);
        // Starting values only; updateSubtitleLabelLayout replaces the font size, wrapping width
        // and bottom margin from the rendered video bounds.
        subtitleLabel.setWrappingWidth(900);
        subtitleLabel.setVisible(false);
        subtitleLabel.setMouseTransparent(true);
        StackPane.setAlignment(subtitleLabel, Pos.BOTTOM_CENTER);
        StackPane.setMargin(subtitleLabel, new Insets(0, 20, 24, 20));
        mediaPane.getChildren().add(subtitleLabel);

        // Any move or resize of the rendered video recomputes the subtitle placement.
        videoView.boundsInParentProperty().addListener((obs, oldB, newB) -> onVideoBoundsChanged(obs, oldB, newB));

        // The stage and the dark-theme state are supplied on each call, so the failure overlay
        // follows theme changes made after this point.
        decodeFailureUi = new DecodeFailureUi(mediaPane, () -> stage, () -> root.getStyleClass().contains("dark"));

        vinylVisualizer = new VinylVisualizer(mediaPane, () -> barSpace,
            800.0, 550.0);

        // The panel receives a supplier of detailEpoch so it can drop results once loadExifInfo
        // has moved on. It also receives the two tag-write hooks that pause and resume the player
        // around a write to the shown file.
        mediaInfoPanel = new MediaInfoPanel(exifContent, EXIF_EXECUTOR, () -> detailEpoch,
            this::hint, this::releaseForTagWrite, this::resumeAfterTagWrite);

        // Filters on root see every pointer move and press before any child does, so any pointer
        // activity resets video chrome auto-hide.
        root.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_MOVED, e -> onRootMouseMoved(e));
        root.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> onRootMousePressed(e));
        mediaPane.setOnMouseClicked(e -> onMediaClick(e));
        mediaPane.setOnContextMenuRequested(e -> onMediaContextMenu(e));

        initZoomAndPan();

        prevTip = new Tooltip(I18n.translate("preview.tip.prev"));
        nextTip = new Tooltip(I18n.translate("preview.tip.next"));
        prevBtn.setTooltip(prevTip);
        nextBtn.setTooltip(nextTip);
        // A second press filter on root handles the previous and next buttons on press rather than
        // on release.
        root.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> onRootMousePressedSecondary(e));

        playlistModeTip.setText(I18n.translate("preview.mode.sequence"));
        initPlayModeMenu();
        playlistBackdrop.setOnMouseClicked(e -> onPlaylistBackdropClicked(e));
        exifBackdrop.setOnMouseClicked(e -> onExifBackdropClicked(e));

        // Range 0 to 130, matching the clamp in effectiveVolume.
        volumeSlider.setMin(0);
        volumeSlider.setMax(130);
        volumeSlider.setValue(effectiveVolume(true));
        // DurationCache's volume base starts from the saved video volume; onVolumeValueChanged
        // keeps it updated afterwards.
        DurationCache.setVolumeBase((int) volumeSlider.getValue());
        progressBar = new PlaybackProgressBar(progressSlider, currentTimeLabel, totalTimeLabel,
            root, () -> player, () -> videoFinished);
        progressBar.bind();
        // The listener is attached after the initial setValue, so seeding the slider neither
        // changes mute nor schedules a settings write.
        volumeSlider.valueProperty().addListener((o, oV, nV) -> onVolumeValueChanged(o, oV, nV));
    }

    private void bindKeys(Scene scene) {
        // Filters on the scene run before the focused control, so shortcuts work anywhere.
        // onSceneKeyPressed then returns early for keys that a focused control needs. stage is
        // already set by show when this runs, so the fullscreen listener is installed.
        scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> onSceneKeyPressed(scene, e));
        scene.addEventFilter(javafx.scene.input.ScrollEvent.SCROLL, e -> onSceneScroll(e));
        if (stage != null) {
            stage.fullScreenProperty().addListener((o, oV, nV) -> onFullScreenChanged(o, oV, nV));
        }
    }

    private void initPvTitleBar() {
        pvTitleBar.setOnMousePressed(e -> onTitleBarPressed(e));
        pvTitleBar.setOnMouseDragged(e -> onTitleBarDragged(e));
        pvTitleBar.setOnMouseClicked(e -> onTitleBarClicked(e));
    }

    @FXML private void onPvMinimize() { if (stage != null) stage.setIconified(true); }

    /**
     * Toggles between maximized and the saved bounds, with pvNormalBounds as the flag. Afterwards
     * bar space, video fit and video bar margin are recomputed. Auto-hide is started only when
     * maximizing during video, and startVideoAutoHide still requires playback.
     */
    @FXML private void onPvMaximize() {
        if (stage == null) return;
        boolean maximizing = (pvNormalBounds == null);
        if (maximizing) {
            pvNormalBounds = new double[]{ stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight() };
            applyMaximizedBounds();
        } else {
            stage.setX(pvNormalBounds[0]);
            stage.setY(pvNormalBounds[1]);
            stage.setWidth(pvNormalBounds[2]);
            stage.setHeight(pvNormalBounds[3]);
            pvNormalBounds = null;
            // 还原后强制重新布局
            root.requestLayout();
            // 用户主动还原窗口 → 停掉沉浸期，立即显示 chrome
            cancelVideoAutoHide();
            if (!chromeVisible) showVideoChrome();
        }
        updateBarSpace();
        rebindVideoViewHeight();
        adjustVideoBarMargin();
        // 视频最大化 → 启动沉浸期自动隐藏
        if (maximizing && "video".equals(currentMediaType)) {
            startVideoAutoHide();
        } else {
            // 其余情况取消自动隐藏
            cancelVideoAutoHide();
        }
        syncMaximizeIcons(maximizing);
    }

    /**
     * 将 preview 窗口最大化到其所在屏幕。
     * 视频撑满屏幕 bounds；图片/音频使用 visualBounds。
     */
    private void applyMaximizedBounds() {
        // The screen is chosen from the saved normal bounds, so the window maximizes onto the
        // screen it covered most before maximizing.
        if (stage == null || pvNormalBounds == null) return;
        Screen screen = screenOf(pvNormalBounds[0], pvNormalBounds[1],
            pvNormalBounds[2], pvNormalBounds[3]);
        // 视频最大化：bounds（物理撑满屏幕）
        // 图片/音频：visualBounds（标准最大化，不盖菜单栏/Dock）
        Rectangle2D b = "video".equals(currentMediaType)
            ? screen.getBounds() : screen.getVisualBounds();
        stage.setX(b.getMinX());
        stage.setY(b.getMinY());
        stage.setWidth(b.getWidth());
        stage.setHeight(b.getHeight());
    }

    private void syncMaximizeIcons(boolean maximized) {
        // Keeps the title-bar button, the bottom-bar button and the optional video-bar button
        // showing the same maximize or restore icon and tooltip.
        pvMaxTip.setText(maximized ? I18n.translate("preview.tip.restore") : I18n.translate("preview.tip.maximize"));
        pvMaxIcon.setIconLiteral(maximized ? "fltrmz-restore-16" : "fltrmz-maximize-24");
        maximizeIcon.setIconLiteral(maximized ? "fltrmz-restore-16" : "fltrmz-maximize-24");
        maximizeTip.setText(maximized ? I18n.translate("preview.tip.restore") : I18n.translate("preview.tip.maximize"));
        if (videoMaximizeIcon != null) {
            videoMaximizeIcon.setIconLiteral(maximized ? "fltrmz-restore-16" : "fltrmz-maximize-24");
        }
        if (videoMaximizeTip != null) {
            videoMaximizeTip.setText(maximized ? I18n.translate("preview.tip.restore") : I18n.translate("preview.tip.maximize"));
        }
    }

    /**
     * 取与给定矩形交集面积最大的屏幕；矩形不落在任何屏幕上时回退主屏。
     */
    private static Screen screenOf(double x, double y, double w, double h) {
        // A window partly on two screens goes to the one with the larger visible overlap; a 1000
        // px wide window with 300 px on screen A and 700 px on screen B picks B.
        List<Screen> screens = Screen.getScreensForRectangle(x, y, w, h);
        if (screens.isEmpty()) {
            return Screen.getPrimary();
        }
        if (1 == screens.size()) {
            return screens.get(0);
        }
        // 多屏：比较可视区交集面积
        Screen best = screens.get(0);
        // Starting at -1 lets the first screen win even when its overlap area is zero.
        double bestArea = -1;
        for (Screen s : screens) {
            Rectangle2D b = s.getVisualBounds();
            double iw = Math.max(0, Math.min(x + w, b.getMaxX()) - Math.max(x, b.getMinX()));
            double ih = Math.max(0, Math.min(y + h, b.getMaxY()) - Math.max(y, b.getMinY()));
            double area = iw * ih;
            if (area > bestArea) {
                bestArea = area;
                best = s;
            }
        }
        return best;
    }

    private void setPhotos(List<PhotoItem> list, int startIndex) {
        // The index is clamped into range: a start of 10 with 4 items becomes 3, and a negative
        // start becomes 0. cachedMediaIndices is dropped so shuffle works from the new list.
        this.photos = new java.util.ArrayList<>(list);
        this.index = Math.max(0, Math.min(startIndex, list.size() - 1));
        this.playlistBuilt = false;
        this.cachedMediaIndices = null;
        render();
    }

    private PhotoItem current() {
        // No bounds check; callers rely on photos being non-empty and index being in range.
        return photos.get(index);
    }

    private ImageView frontLayer() {
        return frontIsA ? layerA : layerB;
    }

    private ImageView backLayer() {
        return frontIsA ? layerB : layerA;
    }

    /**
     * Central navigation step. In order, it notifies onViewed and sets labels, raises renderToken
     * to cancel pending decodes, resets zoom and pan, switches chrome for the media kind, exits
     * early for known-unsupported audio, sizes the window, resets video state, stops the player,
     * resets icons and fades out the old media before the per-kind branch.
     */
    private void render() {
        PhotoItem p = current();
        if (onViewed != null) onViewed.accept(p);
        Log.info(() -> "[PV-PREV] 渲染：" + p.name() + " 类型=" + p.kind() + " 索引=" + (index + 1) + "/" + photos.size());
        nameLabel.setText(p.name());
        if (titleNameLabel != null) {
            titleNameLabel.setText(p.name());
        }
        indexLabel.setText((index + 1) + " / " + photos.size());
        // Button state uses the new item's kind directly, because filmEnabled is only updated by
        // switchMediaMode a few steps later.
        boolean filmMode = !p.audio();
        prevBtn.setDisable(stepPrev(index, filmMode) < 0);
        nextBtn.setDisable(stepNext(index, filmMode) < 0);
        String res = p.resolutionText();
        // Shows "resolution · size" when a resolution text exists, otherwise the size alone.
        metaLabel.setText(res.isEmpty() ? p.sizeText() : res + " · " + p.sizeText());
        // The details overlay follows navigation while open; loadExifInfo raises detailEpoch so
        // earlier loads are dropped.
        if (exifShowing) loadExifInfo();
        renderToken++; // 新渲染：使此前任何在途解码回调作废
        resetZoomPan();
        cancelVideoAutoHide();
        cancelMediaClick();
        filmStripView.markRecenter(); // 切媒体：通知传送带重新居中
        switchMediaMode(p);
        if (!chromeVisible) showVideoChrome();
        // 已知不支持的音频：不打开播放界面，直接显示不支持提示
        if (p.audio() && DurationCache.isMarkedFailed(p.path().toAbsolutePath().toString())) {
            Log.info(() -> "[PV-AUDIO] 文件已知不支持，不打开播放界面: " + p.name());
            stopPlayer();
            showUnsupportedOverlay(p.path().toAbsolutePath().toString());
            return;
        }
        // For a video, the window is fitted later, once onPlaying reports the real size; images
        // and audio are sized immediately.
        if (p.video()) {
            pendingFitToVideo = true;
        } else {
            adjustWindowForType(p);
            pendingFitToVideo = false;
        }
        // The video layer stays hidden until the first onTimeChanged from the new player fades it
        // in.
        videoView.setOpacity(0); // 复位为隐藏
        videoFadePending = false;
        decodeFailureUi.hide();
        // 复位视频尺寸与旋转
        Log.info(() -> "[PV-PREV] render重置: nativeWidth/Height→0, 当前类型=" + current().kind());
        videoNativeWidth = 0;
        videoNativeHeight = 0;
        videoRawWidth = 0;
        videoRawHeight = 0;
        videoRotSwap = false;
        videoView.setRotate(0);
        lastFitW = -1;
        lastFitH = -1;
        // Stopping after the resets means late callbacks from the old player find playerCallback
        // null and return.
        stopPlayer();
        videoFinished = false;
        lastSubtitleFile = null;
        progressBar.reset();
        playIcon.setIconLiteral("fltrmz-play-24");
        if (plPlayIcon != null) {
            plPlayIcon.setIconLiteral("fltrmz-play-24");
        }
        // The favourite marker is removed from both icons and added back only when the new item is
        // a favourite.
        favPvIcon.getStyleClass().remove("on");
        if (videoFavIcon != null) {
            videoFavIcon.getStyleClass().remove("on");
        }
        if (p.favorite()){
            favPvIcon.getStyleClass().add("on");
            if (videoFavIcon != null) {
                videoFavIcon.getStyleClass().add("on");
            }
        }

        fadeOutCurrentMedia(p);

        if (p.video()) {
            // Video and audio both get the playlist. The pending debounced volume is written
            // first, then the slider moves to this kind's saved volume with side effects
            // suppressed, so the move neither toggles mute nor writes settings.
            ensurePlaylistBuilt(); // 视频也建播放列表
            updatePlaylistActive();
            flushVolumePersist();
            suppressVolumeSideEffects = true; // 设置滑块时抑制音量副作用
            try {
                volumeSlider.setValue(effectiveVolume(true));
            } finally {
                suppressVolumeSideEffects = false;
            }
            // Without the native playback layer, the video branch stops at a hint and a failure
            // overlay.
            if (!DurationCache.initNative()) {
                hint(I18n.translate("preview.hint.vlcUnavailable"));
                decodeFailureUi.show(I18n.translate("preview.overlay.decodeFail"));
                return;
            }
            startVideoPlayer(p);
        } else if (p.audio()) {
            Log.info(() -> "[PV-AUDIO] 进入音频通道: " + p.name() + " path=" + p.path());
            vinylVisualizer.show(p);
            ensurePlaylistBuilt(); // 音频也建播放列表
            updatePlaylistActive();
            flushVolumePersist();
            suppressVolumeSideEffects = true;
            try {
                volumeSlider.setValue(effectiveVolume(false));
            } finally {
                suppressVolumeSideEffects = false;
            }
            Log.info(() -> "[PV-AUDIO] 播放器可用=" + DurationCache.initNative() + " 音量=" + DurationCache.getVolumeBase());
            if (DurationCache.initNative()) {
                startAudioPlayer(p);
            } else {
                hint(I18n.translate("preview.hint.vlcUnavailable"));
                decodeFailureUi.show(I18n.translate("preview.overlay.decodeFail"));
            }
        } else {
            // The placeholder goes on top only when neither layer holds an image. Otherwise it
            // goes to the bottom, so the previous picture stays visible until the cross-fade.
            showPlaceholder(p, "fltral-image-24", layerA.getImage() == null && layerB.getImage() == null);
            loadImage(p, renderToken);
            preloadNeighbors();
        }
    }

    /**
     * 按媒体类型调整预览窗口尺寸：音频 800×550，视频/图片恢复常规尺寸；以窗口中心为枢轴。
     */
    private void adjustWindowForType(PhotoItem p) {
        // Resizes around the window centre. A 1200×800 window at (100, 100) switching to audio
        // becomes 800×550 at (300, 225). The early return while maximized keeps the saved bounds
        // in charge.
        if (stage == null) return;
        boolean isAudio = p.audio(); // 音频预览缩小，视频/图片恢复
        // 已保存常规尺寸（最大化态）时不调整
        if (pvNormalBounds != null) return;
        double targetW = isAudio ? 800 : normalW;
        double targetH = isAudio ? 550 : normalH;
        // Differences under 2 px on both sides are treated as already sized, avoiding a needless
        // move.
        if (Math.abs(stage.getWidth() - targetW) < 2 && Math.abs(stage.getHeight() - targetH) < 2) return;
        // 以窗口中心为枢轴调整尺寸
        double targetX = stage.getX() + (stage.getWidth() - targetW) / 2;
        double targetY = stage.getY() + (stage.getHeight() - targetH) / 2;
        stage.setX(targetX);
        stage.setY(targetY);
        stage.setWidth(targetW);
        stage.setHeight(targetH);
    }

    /** 视频真实宽高就绪后按其尺寸贴合窗口一次（不超过屏幕可视区的 85%）。 */
    private void maybeFitStageToVideo() {
        // One-shot: maximized, fullscreen or user-resized windows drop the request; an unknown
        // video size or chrome not yet laid out leaves it pending for the next attempt.
        if (!pendingFitToVideo || stage == null) return;
        if (pvNormalBounds != null || stage.isFullScreen()) {
            pendingFitToVideo = false;
            return;
        }
        if (userResizedWindow) {
            pendingFitToVideo = false; // 用户已手动调整窗口：不再自动贴合
            return;
        }
        if (videoNativeWidth <= 0 || videoNativeHeight <= 0) return;
        double topH = topChromeHeight();
        double bottomH = bottomChromeHeight();
        if (topH <= 0.0 || bottomH <= 0.0) return; // 界面布局就绪前不贴合
        Rectangle2D visual = screenOf(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()).getVisualBounds();
        // The window keeps the video width and the video height plus bars plus 20, within 640×480
        // and 85% of the visual area. A 1920×1080 video on a 2560×1400 area with bars of 40 and 60
        // gives 1920 × min(1200, 1190) = 1920×1190.
        double w = Math.max(640.0, Math.min(videoNativeWidth, visual.getWidth() * 0.85));
        double h = Math.max(480.0, Math.min((videoNativeHeight + topH + bottomH + 20.0), visual.getHeight() * 0.85));
        // Cleared before the no-change return, so the fit happens at most once per item even when
        // nothing moves.
        pendingFitToVideo = false;
        if (Math.abs(stage.getWidth() - w) < 2 && Math.abs(stage.getHeight() - h) < 2) return;
        double targetX = stage.getX() + (stage.getWidth() - w) / 2.0;
        double targetY = stage.getY() + (stage.getHeight() - h) / 2.0;
        stage.setWidth(w);
        stage.setHeight(h);
        stage.setX(targetX);
        stage.setY(targetY);
        Log.info(() -> "[PV-PREV] 视频自适应窗口：" + (int) w + "×" + (int) h + " (native=" + videoNativeWidth + "×" + videoNativeHeight + ")");
    }

    /** 媒体占位符：背景加居中图标；front 为真时置于顶层，否则置于最底层。 */
    private void showPlaceholder(PhotoItem p, String icon, boolean front) {
        // Only one placeholder exists at a time; the previous one is taken out of the pane before
        // a new one is built.
        if (mediaContent != null) {
            mediaPane.getChildren().remove(mediaContent); // 回收前一占位符
            mediaContent = null;
        }
        Region rect = new Region();
        rect.getStyleClass().add("pv-media-bg");
        if (p.audio()) {
            String c = p.audioColor();
            // Audio gets a gradient from audioColor to a darker derived shade; other kinds get a
            // transparent background class.
            rect.setStyle("-fx-background-color: linear-gradient(to bottom right, " + c + ", derive(" + c + ", -35%));" +
                    "-fx-background-radius: 10;");
        } else {
            rect.getStyleClass().add("pv-media-transparent");
        }
        rect.setPrefSize(p.image() ? 560 : 660, p.image() ? 420 : 371);
        FontIcon ico = new FontIcon(icon);
        ico.setIconSize(110);
        ico.getStyleClass().add("pv-media-icon");
        mediaContent = new StackPane(rect, ico);
        mediaContent.setAlignment(Pos.CENTER);
        if (front) {
            mediaPane.getChildren().add(mediaContent); // 顶层，盖住底层旧图
        } else {
            mediaPane.getChildren().add(0, mediaContent); // 底层
        }
    }

    /**
     * 异步解码图片，完成后显示，渲染代次不符的回调丢弃。HEIC、WebP、RAW 各走专用解码，
     * 其他图片经缓存/JavaFX 异步加载；失败给出提示。
     * <p>解码目标尺寸由 {@link #decodeTarget} 决定；缩放后经 {@link #requestDecodeTier} 按需换档重载。</p>
     * <p>nativeTier：原生分辨率档请求。</p>
     */
    private void loadImage(PhotoItem p, long token) {
        loadImage(p, token, false);
    }

    /**
     * Four decode paths: HEIC, WebP, RAW and everything else through MemoryCaches. Each delivery
     * compares the captured token with renderToken and discards results for an item the user has
     * left. requestDecodeTier passes the current token, so its reloads of the same item are kept.
     */
    private void loadImage(PhotoItem p, long token, boolean nativeTier) {
        if (HeicDecoder.isHeic(p)) {
            double[] tgt = decodeTarget(p, nativeTier);
            heicDecoder.decode(p, (int) tgt[0], (int) tgt[1], img -> {
                // 渲染代次校验：已换片则丢弃旧图
                if (token != renderToken) return;
                if (img == null || img.isError()) {
                    hint(loadFailHint(p));
                    return;
                }
                showImage(img, p);
            });
            return;
        }
        if (WebpLoader.isWebp(p)) {
            double[] tgt = decodeTarget(p, nativeTier);
            webpDecoder.decode(p, (int) tgt[0], (int) tgt[1], img -> {
                if (token != renderToken) return;
                if (img == null || img.isError()) {
                    hint(loadFailHint(p));
                    return;
                }
                showImage(img, p);
            });
            return;
        }
        if (p.raw()) {
            // RAW 走异步预览提取
            double[] tgt = decodeTarget(p, nativeTier);
            requestRawPreview(p, (int) tgt[0], (int) tgt[1], img -> {
                if (token != renderToken) return;
                if (img == null || img.isError()) {
                    hint(loadFailHint(p));
                    return;
                }
                showImage(img, p);
            });
            return;
        }
        double[] tgt = decodeTarget(p, nativeTier);
        // The cache may return an image that is still loading. If it is already complete or
        // failed, apply runs now; otherwise a progress listener runs apply once progress reaches 1
        // or an error appears.
        Image full = MemoryCaches.get(p, tgt[0], tgt[1]);
        Runnable apply = () -> {
            // 异步加载完成回调：若已换片则丢弃
            if (token != renderToken) return;
            if (full.isError()) {
                hint(loadFailHint(p));
                return;
            }
            showImage(full, p);
        };
        if (full.getProgress() >= 1.0 || full.isError()) {
            apply.run();
        } else {
            full.progressProperty()
                    .addListener((ChangeListener) (obs, oldVal, newVal) -> onImageProgress(full, apply, obs, (Number) oldVal, (Number) newVal));
        }
    }

    /**
     * 按显示倍率切换解码档：用户放大超过适配倍率时以原生分辨率重新加载，回落时恢复适配档。
     */
    private void requestDecodeTier() {
        // The full-resolution tier is used only while zoomed above the fit ratio. With a fit ratio
        // of 0.4, a display scale of 0.6 reloads at full resolution, and zooming back to 0.4
        // restores fit mode and the smaller decode. Repeated zoom steps within one tier cause no
        // reload.
        if (photos == null || photos.isEmpty() || !current().image()) return;
        PhotoItem p = current();
        if (WebpLoader.isWebp(p)) return; // WebP 不分档
        boolean native_ = !scaleFollowFit && displayScale > appliedFitRatio + 1.0e-6;
        if (native_ == nativeDecodeTier) return;
        nativeDecodeTier = native_;
        loadImage(p, renderToken, native_);
    }

    /**
     * RAW 预览加载（异步）：缓存命中 → runLater 回调；未命中 → 后台单线程提取+降采样(≤目标)
     * → 入缓存 → runLater 回调。15 秒未完成则取消。回调收 null 表失败。
     */
    private void requestRawPreview(PhotoItem p, int targetW, int targetH, java.util.function.Consumer<Image> ui) {
        // A cache hit is still delivered through runLater, so callers always receive the result
        // later on the FX thread, never inside this call.
        Image hit = MemoryCaches.getRaw(p, targetW, targetH);
        if (null != hit) {
            Platform.runLater(() -> ui.accept(hit));
            return;
        }
        java.io.File ref = p.path().toFile();
        java.util.concurrent.Future<?> task = RAW_PREVIEW_EXEC.submit(() -> {
            try {
                java.awt.image.BufferedImage bi = RawImageExtractor.extract(ref);
                if (null == bi) {
                    Platform.runLater(() -> ui.accept(null));
                    return;
                }
                // 降采样到目标内（不升采样）
                int w = bi.getWidth();
                int h = bi.getHeight();
                // Only downscales, fitting both sides. A 6000×4000 preview into a 1920×1080 target
                // uses min(0.32, 0.27) = 0.27 and becomes 1620×1080.
                if (w > targetW || h > targetH) {
                    double scale = Math.min((double) targetW / w, (double) targetH / h);
                    int nw = Math.max(1, (int) Math.round(w * scale));
                    int nh = Math.max(1, (int) Math.round(h * scale));
                    java.awt.image.BufferedImage t = new java.awt.image.BufferedImage(
                            nw, nh, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                    java.awt.Graphics2D g = t.createGraphics();
                    g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                            java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(bi, 0, 0, nw, nh, null);
                    g.dispose();
                    bi.flush(); // 原图丢弃，只留降采样结果
                    bi = t;
                }
                javafx.scene.image.WritableImage img;
                // The AWT image is flushed in finally, so its memory is released even if the FX
                // conversion throws.
                try {
                    img = javafx.embed.swing.SwingFXUtils.toFXImage(bi, null);
                } finally {
                    bi.flush();
                }
                // The cache key includes the requested target size, so a later request for another
                // size misses and extracts again.
                MemoryCaches.put(p, targetW, targetH, img);
                Platform.runLater(() -> ui.accept(img));
            } catch (Exception e) {
                // 记录异常原因并按失败回调
                Log.error(() -> "[PV-RAW] 预览提取异常: " + p.name() + " → " + e.getMessage(), e);
                Platform.runLater(() -> ui.accept(null));
            }
        });
        // The timeout task runs apart from the extraction thread. A task still not done when it runs is
        // cancelled with an interrupt and reported as null. A late result for an item the user has
        // left is dropped by the caller's token check.
        java.util.concurrent.CompletableFuture.delayedExecutor(15L, java.util.concurrent.TimeUnit.SECONDS).execute(() -> {
            if (!task.isDone()) {
                task.cancel(true);
                Log.warn(() -> "[PV-RAW] 提取超时（15s），中断: " + p.name());
                Platform.runLater(() -> ui.accept(null));
            }
        });
    }

    /** 加载失败提示文案。 */
    private String loadFailHint(PhotoItem p) {
        return I18n.formatMessage("preview.hint.imageLoadFail", p.name());
    }

    // ==================== 本地图片 ====================
    /** 按适应比例或手动缩放比例设置 ImageView 的显示尺寸；swap 为真时宽高交换 */
    private void applyScaleRatio(ImageView v, double dispW, double dispH, boolean swap) {
        // Example: a 4000×3000 image in a 1600×900 viewport at render scale 1.5 gives fitRatio
        // min(2400/4000, 1350/3000, 1) = 0.45; the fit width is 4000 × 0.45 / 1.5 = 1200 logical
        // px, which is 1800 physical px.
        double fitRatio = fitRatio(dispW, dispH);
        double s = scaleFollowFit ? fitRatio : displayScale;
        appliedScale = s;
        appliedFitRatio = fitRatio;
        // fitWidth/fitHeight 按逻辑像素度量，绘制时还要乘舞台渲染缩放；
        // 此处预除 renderScale，使最终视觉尺寸 = 显示尺寸×比例，不溢出视口。
        double si = s / renderScale();
        // dispW and dispH arrive in displayed orientation, while fit sizes apply before the
        // rotate, so they are swapped back when the rotation is a quarter turn.
        v.setFitWidth((swap ? dispH : dispW) * si);
        v.setFitHeight((swap ? dispW : dispH) * si);
    }

    private void showImage(Image img, PhotoItem rotPi) {
        // A cross-fade still running is stopped where it is, and the next fade starts from those
        // opacities.
        if (crossfade != null) {
            crossfade.stop();
            crossfade = null;
        }
        
        // 动态过渡时长：间隔 <500ms 用 80ms，<1000ms 用 150ms，否则 220ms
        long now = System.currentTimeMillis();
        long gap = lastNavTime > 0 ? now - lastNavTime : Long.MAX_VALUE;
        double duration = gap < 500 ? 80 : (gap < 1000 ? 150 : 220);
        
        ImageView front = frontLayer();
        ImageView back = backLayer();
        // The new picture goes into the back layer and is sized there; the runLater corrects the
        // vertical offset after the next layout pass, when bar heights are known.
        back.setImage(img);
        // 诊断：图片加载后确认尺寸匹配
        final PhotoItem diagPi = rotPi;
        org.cyrafen.util.Log.info(() -> "[PV-PREV] showImage: " + diagPi.path().getFileName()
            + " imageW=" + (int)img.getWidth() + " imageH=" + (int)img.getHeight()
            + " pixW=" + diagPi.pixelWidth() + " pixH=" + diagPi.pixelHeight()
            + " 类型=" + (diagPi.heic() ? "HEIC" : diagPi.webp() ? "WebP" : diagPi.raw() ? "RAW" : "标准")
            + " mediaW=" + (int) mediaPane.getWidth() + " mediaH=" + (int) mediaPane.getHeight());
        applyTransform(back, rotPi, img);
        // 布局完成后再按顶栏与底栏校准纵向偏移
        Platform.runLater(this::applyMediaTranslate);
        back.setOpacity(0);
        // The back layer is raised and faded in while the front fades out. frontIsA flips at once,
        // so frontLayer() already returns the incoming picture during the fade.
        back.toFront();

        // 显示图片时隐藏媒体内容容器
        if (mediaContent != null) mediaContent.setVisible(false);

        crossfade = new Timeline(
            new KeyFrame(Duration.millis(duration),
                new KeyValue(back.opacityProperty(), 1, Interpolator.EASE_BOTH),
                new KeyValue(front.opacityProperty(), 0, Interpolator.EASE_BOTH)));
        crossfade.setOnFinished(e -> onCrossfadeFinished(front, e));
        crossfade.play();
        frontIsA = !frontIsA;
    }

    /**
     * Navigation faster than 300 ms preloads only the items one step either side; otherwise two
     * either side. Only images are preloaded, each through its own decoder, and caches are trimmed
     * to 10 entries afterwards.
     */
    private void preloadNeighbors() {
        long now = System.currentTimeMillis();
        long gap = lastNavTime > 0 ? now - lastNavTime : Long.MAX_VALUE;
        int preloadRange = gap < 300 ? 1 : 2;
        for (int offset = -preloadRange; offset <= preloadRange; offset++) {
            if (offset == 0) continue;
            int idx = index + offset;
            if (idx < 0 || idx >= photos.size()) continue;
            PhotoItem item = photos.get(idx);
            if (!item.image()) continue;
            if (HeicDecoder.isHeic(item)) {
                double[] span = decodeTarget(item);
                heicDecoder.decode(item, (int) span[0], (int) span[1]);
            } else if (WebpLoader.isWebp(item)) {
                double[] span = decodeTarget(item);
                webpDecoder.decode(item, (int) span[0], (int) span[1],
                    img -> {});
            } else if (item.raw()) {
                double[] span = decodeTarget(item);
                requestRawPreview(item, (int) span[0], (int) span[1], img -> {});
            } else {
                double[] span = decodeTarget(item);
                MemoryCaches.preload(item, span[0], span[1]);
            }
        }
        MemoryCaches.trim(10);
        if (heicDecoder != null) heicDecoder.trimCache(10);
    }

    /** 适应窗口档的解码目标 */
    private double[] decodeTarget(PhotoItem item) {
        return decodeTarget(item, false);
    }

    /** 解码目标：tier=true 按原生像素尺寸（nativeDecodeBox），否则按适应窗口（fitDecodeBox）；总像素超过 4800 万时等比缩小 */
    private double[] decodeTarget(PhotoItem item, boolean tier) {
        // Example: a full-resolution box of 12000×8000 is 96 million pixels, twice the budget, so
        // both sides scale by √0.5 ≈ 0.707 to about 8485×5657.
        double[] bound = tier ? nativeDecodeBox(item) : fitDecodeBox(item);
        double bw = bound[0], bh = bound[1];
        double prod = bw * bh;
        if (prod > 4.8e7) {
            double k = Math.sqrt(4.8e7 / prod);
            bw *= k;
            bh *= k;
        }
        return new double[]{bw, bh};
    }

    /** 适应窗口上限：视口尺寸×渲染缩放，再限于源像素尺寸（不超采）；有 90/270 度旋转时视口宽高交换 */
    private double[] fitDecodeBox(PhotoItem item) {
        // Example: a 1600×800 viewport at render scale 2 gives a 3200×1600 box. A 90° rotation
        // swaps it to 1600×3200, and a 3000×4000 JPEG then keeps 1600×3200, since both are within
        // the source size.
        double[] vp = viewportSize();
        double rs = renderScale();
        double maxW = vp[0] * rs;
        double maxH = vp[1] * rs;
        if (item.pixelWidth() > 0 && item.pixelHeight() > 0) {
            // 旋转 90/270 度时显示宽高交换，上限同步交换
            boolean flip = Math.round(Math.abs(totalRotation(item)) / 90) % 2 == 1;
            if (flip) {
                double t = maxW;
                maxW = maxH;
                maxH = t;
            }
            double lim = item.pixelWidth(), lih = item.pixelHeight();
            // Standard formats are limited by the stored pixel size as is. HEIC, WebP and RAW
            // decoders return upright images, so their source size is swapped first for a 90 or
            // 270 degree angle.
            if (!item.heic() && !item.webp() && !item.raw()) {
                maxW = Math.min(maxW, lim);
                maxH = Math.min(maxH, lih);
            } else {
                // HEIC/WebP/RAW 解码输出已按 EXIF 转正，源尺寸取旋转后的宽高
                double ang = item.rotationAngle();
                if (ang == 90 || ang == 270) {
                    lim = item.pixelHeight();
                    lih = item.pixelWidth();
                }
                // RAW 的源尺寸小于 1000 时不据此限制
                if (!item.raw() || !(lim < 1000) && !(lih < 1000)) {
                    maxW = Math.min(maxW, lim);
                    maxH = Math.min(maxH, lih);
                }
            }
        }
        return new double[]{maxW, maxH};
    }

    /** 原生像素尺寸上限：源尺寸有效时直接使用（HEIC/WebP/RAW 按旋转交换宽高）；否则取屏幕物理分辨率，仍无结果则退回适应窗口上限 */
    private double[] nativeDecodeBox(PhotoItem item) {
        // Small RAW dimensions are not trusted, and neither are missing ones. Those cases fall
        // back to the physical screen size, and then to the fit box when the screen query returns
        // zeros.
        double w = item.pixelWidth();
        double h = item.pixelHeight();
        boolean smallRaw = item.raw() && (w < 1000 || h < 1000);
        if (w > 0 && h > 0 && !smallRaw) {
            if (!item.heic() && !item.webp() && !item.raw()
                    || item.rotationAngle() != 90 && item.rotationAngle() != 270) {
                return new double[]{w, h};
            }
            return new double[]{h, w};
        }
        int[] screenSize = queryScreenPhysicalSize();
        if (screenSize[0] > 0 && screenSize[1] > 0) {
            return new double[]{screenSize[0], screenSize[1]};
        }
        return fitDecodeBox(item);
    }

    /** 视口尺寸：布局前宽高不足时用默认值，高度扣除底栏与固定余量 */
    private double[] viewportSize() {
        // Before layout, when a side is 40 px or less, 1400×900 is assumed. The barSpace + 56
        // subtraction cancels out to pane height − top bar − bottom bar − 20; a 1200×800 pane with
        // bars of 40 and 70 leaves 1200×670.
        double w = mediaPane.getWidth() > 40 ? mediaPane.getWidth() : 1400;
        double h = (mediaPane.getHeight() > 40 ? mediaPane.getHeight() : 900) - barSpace - 56;
        return new double[]{w, h};
    }

    /** 顶栏实际高度：隐藏时为 0，显示时取标题栏与顶栏中较高者 */
    private double topChromeHeight() {
        if (!chromeVisible) return 0;
        return Math.max(pvTitleBar.getHeight(), topBar.getHeight());
    }

    /** 底栏实际高度：视频时取播放条高度加 10px 空隙，否则取底栏高度 */
    private double bottomChromeHeight() {
        // The extra 10 px for the video bar matches VIDEO_BAR_GAP; a hidden or unlaid-out bar
        // counts as 0.
        if (!chromeVisible) return 0;
        if ("video".equals(currentMediaType) && videoBar != null) {
            double h = videoBar.isVisible() ? videoBar.getHeight() : 0;
            return h > 0 ? h + 10 : 0;
        }
        return bottomBar.isVisible() ? bottomBar.getHeight() : 0;
    }

    /** 顶栏与底栏都显示时，按两者高度差的一半把媒体纵向居中 */
    private double mediaVisualOffset() {
        // Example: a top bar of 40 and a bottom bar of 70 give −15, moving the media up 15 px so
        // it sits midway between the bars. With either bar hidden the offset is 0.
        double top = topChromeHeight();
        double bottom = bottomChromeHeight();
        if (!(top <= 0) && !(bottom <= 0)) {
            double offset = (top - bottom) / 2;
            Log.info(() -> "[PV-PREV] mediaVisualOffset(" + currentMediaType + "): topChrome=" + (int) top
                    + " bottomChrome=" + (int) bottom + " → offset=" + (int) offset
                    + " 目标空隙=10px");
            return offset;
        }
        return 0;
    }

    private void applyMediaTranslate() {
        // mediaOffsetY is stored as well, because anchorPanTo needs it to find the on-screen
        // centre of the image.
        mediaOffsetY = mediaVisualOffset();
        // Image layers add the user's pan. The video view only gets the bar offset.
        layerA.setTranslateX(panX);
        layerB.setTranslateX(panX);
        layerA.setTranslateY(mediaOffsetY + panY);
        layerB.setTranslateY(mediaOffsetY + panY);
        if (videoView != null) {
            videoView.setTranslateY(mediaOffsetY);
        }
    }

    /** 适应窗口比例（不超过 1） */
    private double fitRatio(double dispW, double dispH) {
        // Capped at 1, so fit mode never enlarges a picture smaller than the viewport.
        double[] vp = viewportSize();
        double rs = renderScale();
        return Math.min(Math.min(vp[0] * rs / dispW, vp[1] * rs / dispH), 1.0);
    }

    private void applyTransform(ImageView v, PhotoItem photo) {
        applyTransform(v, photo, v.getImage());
    }

    /** 设置 ImageView 的显示尺寸、旋转与平移 */
    private void applyTransform(ImageView v, PhotoItem photo, Image img) {
        // Same viewport arithmetic as viewportSize, used only when no pixel size is known and the
        // layer is stretched to the viewport.
        double vpW = mediaPane.getWidth() > 40 ? mediaPane.getWidth() : 1400;
        double vpH = (mediaPane.getHeight() > 40 ? mediaPane.getHeight() : 900) - barSpace - 56;
        v.setPreserveRatio(true);
        v.setSmooth(true);
        // Standard formats are rotated by JavaFX. The stored pixel size is used, falling back to
        // the decoded image size, and swapped for display when the total rotation is a quarter
        // turn.
        if (!photo.heic() && !photo.webp() && !photo.raw()) {
            // 标准格式：旋转由 JavaFX 完成，显示尺寸按旋转交换
            double rot = totalRotation(photo);
            boolean swap = Math.round(Math.abs(rot) / 90) % 2 == 1;
            double pw = photo.pixelWidth();
            double ph = photo.pixelHeight();
            if ((pw <= 0 || ph <= 0) && img != null) {
                pw = img.getWidth();
                ph = img.getHeight();
            }
            if (pw > 0 && ph > 0) {
                applyScaleRatio(v, swap ? ph : pw, swap ? pw : ph, swap);
            } else {
                v.setFitWidth(swap ? vpH : vpW);
                v.setFitHeight(swap ? vpW : vpH);
            }
            v.setRotate(rot);
            v.setTranslateX(panX);
            v.setTranslateY(mediaOffsetY + panY);
            final double usedW = pw;
            final double usedH = ph;
            Log.info(() -> "[PV-PREV] applyTransform(标准): " + photo.path().getFileName() + " exifPixW="
                    + photo.pixelWidth() + " exifPixH=" + photo.pixelHeight() + " usedPixW=" + (int) usedW
                    + " usedPixH=" + (int) usedH + " imgNull=" + (img == null) + " fitW=" + (int) v.getFitWidth()
                    + " fitH=" + (int) v.getFitHeight() + " vpW=" + (int) vpW + " vpH=" + (int) vpH
                    + " rotate=" + v.getRotate() + " preserveRatio=" + v.isPreserveRatio());
            return;
        }
        // HEIC/WebP/RAW：源尺寸无效或 RAW 源尺寸过小时改用解码后的图片尺寸
        double rot = totalRotation(photo);
        boolean swap = Math.round(Math.abs(rot) / 90) % 2 == 1;
        double pw = photo.pixelWidth();
        double ph = photo.pixelHeight();
        // RAW sizes under 1000 and any non-positive size count as unreliable, in which case the
        // decoded image's size is used.
        boolean reliable = !(pw <= 0) && !(ph <= 0) && (!photo.raw() || !(pw < 1000) && !(ph < 1000));
        if (!reliable && img != null) {
            pw = img.getWidth();
            ph = img.getHeight();
        }
        // The upright decoder output is matched by swapping the stored size for a 90 or 270 degree
        // angle. The total display rotation is still applied by setRotate, and its own swap flag
        // decides the fit order.
        double ang = photo.rotationAngle();
        if (ang == 90 || ang == 270) {
            double t = pw;
            pw = ph;
            ph = t;
        }
        if (pw > 0 && ph > 0) {
            applyScaleRatio(v, pw, ph, swap);
        } else {
            v.setFitWidth(swap ? vpH : vpW);
            v.setFitHeight(swap ? vpW : vpH);
        }
        v.setRotate(rot);
        v.setTranslateX(panX);
        v.setTranslateY(mediaOffsetY + panY);
        final double dispW = pw;
        final double dispH = ph;
        Log.info(() -> "[PV-PREV] applyTransform(HEIC): " + photo.path().getFileName() + " exifPixW="
                + photo.pixelWidth() + " exifPixH=" + photo.pixelHeight() + " usedDispW=" + (int) dispW
                + " usedDispH=" + (int) dispH + " imgNull=" + (img == null) + " fitW=" + (int) v.getFitWidth()
                + " fitH=" + (int) v.getFitHeight() + " rotate=" + v.getRotate()
                + " preserveRatio=" + v.isPreserveRatio());
    }

    /** 总显示旋转角 */
    private static int totalRotation(PhotoItem p) { return p.totalDisplayRotation(); }

    /** 舞台渲染缩放（无舞台时为 1） */
    private double renderScale() {
        // The larger of the two axis scales is used, so decode and fit sizes suit the denser axis.
        return stage != null ? Math.max(stage.getRenderScaleX(), stage.getRenderScaleY()) : 1.0;
    }

    /** 窗口所在屏幕的物理分辨率 [宽, 高]；查询失败返回 [0, 0] 表示不限制 */
    private int[] queryScreenPhysicalSize() {
        // Physical size is the logical bounds times the screen's output scale, so 2560×1440 at 1.5
        // gives 3840×2160. A missing or non-positive scale counts as 1.
        try {
            Screen screen = null;
            if (stage != null && stage.getWidth() > 0 && stage.getHeight() > 0) {
                screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(), stage.getWidth(),
                        stage.getHeight()).stream().findFirst().orElse(null);
            }
            if (screen == null) {
                screen = Screen.getPrimary();
            }
            if (screen == null) {
                return new int[]{0, 0};
            }
            Rectangle2D bounds = screen.getBounds();
            double scaleX = screen.getOutputScaleX() > 0 ? screen.getOutputScaleX() : 1.0;
            double scaleY = screen.getOutputScaleY() > 0 ? screen.getOutputScaleY() : 1.0;
            int w = (int) Math.round(bounds.getWidth() * scaleX);
            int h = (int) Math.round(bounds.getHeight() * scaleY);
            if (w <= 0 || h <= 0) {
                return new int[]{0, 0};
            }
            Log.info(() -> "[PV-PREV] 屏幕物理分辨率上限: " + w + "x" + h
                    + " (逻辑=" + (int) bounds.getWidth() + "x" + (int) bounds.getHeight() + " outputScale="
                    + String.format("%.2f", scaleX) + ")");
            return new int[]{w, h};
        } catch (Throwable e) {
            // After reporting, the zeros returned make nativeDecodeBox fall back to the fit box.
            CrashHandler.handleFatal(e);
            Log.warn(() -> "[PV-PREV] 屏幕分辨率查询失败，不限制输出: " + e.getMessage());
            return new int[]{0, 0};
        }
    }

    /** 恢复适应窗口显示，清除原生解码档与平移 */
    private void resetZoomPan() {
        // The decode tier is reset without a reload, because render, the only caller, loads the
        // new item anyway.
        scaleFollowFit = true;
        displayScale = 1.0;
        nativeDecodeTier = false;
        panX = panY = 0;
    }

    /** 前景层旋转后的实显尺寸 [宽, 高] */
    private double[] shownImageSize() {
        // Reads the front layer's fit size, swapped for a quarter-turn rotate, so the result is
        // the on-screen width and height.
        ImageView v = frontLayer();
        double rot = v.getRotate();
        boolean swap = Math.round(Math.abs(rot) / 90) % 2 == 1;
        double w = swap ? v.getFitHeight() : v.getFitWidth();
        double h = swap ? v.getFitWidth() : v.getFitHeight();
        return new double[]{w, h};
    }

    /** 纵向平移限幅：实显高 ≤ 视口高时恒 0（不准纵移），超出时限到 ±(超出高度/2)（保证不露背景） */
    private double clampPanY(double y) {
        // Example: a picture shown 1200 px tall in an 800 px viewport may be panned at most ±200
        // px vertically; at 800 px or less the pan is forced to 0.
        double maxY = shownImageSize()[1] - viewportSize()[1];
        if (maxY <= 0) return 0;
        return Math.max(-maxY / 2, Math.min(maxY / 2, y));
    }

    /** 是否可拖动平移：当前为图片且实显尺寸在宽或高任一方向超出视口 */
    private boolean panActive() {
        // A 1 px tolerance keeps rounding from making a fitted picture draggable.
        if (photos == null || photos.isEmpty()) return false;
        PhotoItem it = current();
        if (!it.image()) return false;
        if (frontLayer().getImage() == null) return false;
        double[] shown = shownImageSize();
        double[] vp = viewportSize();
        return shown[0] > vp[0] + 1.0 || shown[1] > vp[1] + 1.0;
    }

    /** 以场景点 (sx, sy) 为锚点调整平移，使缩放比例由 oldR 变为 newR 时锚点下的像素保持不动 */
    private void anchorPanTo(double sx, double sy, double oldR, double newR) {
        // Keeps the pixel under the cursor fixed. With the cursor 100 px right of centre, pan 0
        // and a factor of 1.15, the new pan is 100 − 100 × 1.15 = −15. The centre includes
        // mediaOffsetY because the layers are translated by it.
        if (Math.abs(newR - oldR) < 1e-6) return;
        double k = newR / oldR;
        double cx = mediaPane.localToScene(0, 0).getX() + mediaPane.getWidth() / 2;
        double cy = mediaPane.localToScene(0, 0).getY() + mediaPane.getHeight() / 2 + mediaOffsetY;
        double anchorX = sx - cx, anchorY = sy - cy;
        panX = anchorX - (anchorX - panX) * k;
        panY = anchorY - (anchorY - panY) * k;
        panX = clampPanX(panX);
        panY = clampPanY(panY);
        ImageView v = frontLayer();
        v.setTranslateX(panX);
        v.setTranslateY(mediaOffsetY + panY);
    }

    /** 光标：不可移动 Cursor.DEFAULT；可移动空闲 OPEN_HAND、拖动 CLOSED_HAND */
    private void updatePanCursor() {
        // The cursor is recomputed from panActive on every move, press and release, so it follows
        // zoom changes without a separate update.
        if (!panActive()) mediaPane.setCursor(Cursor.DEFAULT);
        else mediaPane.setCursor(panDragging ? Cursor.CLOSED_HAND : Cursor.OPEN_HAND);
    }

    /** 在媒体区注册按下、拖动、释放与移动的鼠标过滤器 */
    private void initZoomAndPan() {
        // Filters run before mediaPane's click and context handlers, so a press that starts a pan
        // is consumed before other handlers see it.
        mediaPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> onPanPressed(e));
        mediaPane.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> onPanDragged(e));
        mediaPane.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> onPanReleased(e));
        mediaPane.addEventFilter(MouseEvent.MOUSE_MOVED, e -> onPanMoved(e));
    }

    /** 横向平移限幅：实显宽 ≤ 视口宽时恒 0（不准横移），超出时限到 ±(超出宽/2)（保证不露背景） */
    private double clampPanX(double x) {
        // Example: a picture shown 2000 px wide in a 1600 px viewport may be panned at most ±200
        // px horizontally.
        double maxX = shownImageSize()[0] - viewportSize()[0];
        if (maxX <= 0) return 0;
        return Math.max(-maxX / 2, Math.min(maxX / 2, x));
    }

    /** 淡出当前显示内容：视频层淡出 150ms；目标为音频时图片层也淡出（不可见的层直接清空）并隐藏媒体容器 */
    private void fadeOutCurrentMedia(PhotoItem rotItem) {
        // The video always fades out. Image layers are cleared only when moving to audio: visible
        // layers fade for 150 ms and empty on finish, hidden ones are emptied now. The captured
        // token stops a fade that ends after another render from clearing a new picture.
        if (videoView.getOpacity() > 0) {
            FadeTransition ft = new FadeTransition(Duration.millis(150), videoView);
            ft.setToValue(0);
            ft.play();
        }
        if (rotItem.audio()) {
            long token = renderToken;
            for (ImageView v : new ImageView[]{layerA, layerB}) {
                if (v.getImage() == null) continue;
                if (v.getOpacity() > 0) {
                    FadeTransition ft = new FadeTransition(Duration.millis(150), v);
                    ft.setToValue(0);
                    ft.setOnFinished(e -> onFadeFinished(token, v, e));
                    ft.play();
                } else {
                    v.setImage(null);
                }
            }
            if (mediaContent != null) mediaContent.setVisible(false);
        }
    }

    // ==================== 本地图片切换 ====================

    /** 上一张：有效切换时记录切换时间并渲染；无可切换目标返回 false */
    @FXML
    private boolean onPrev() {
        // Uses filmEnabled and returns false at a boundary, so the keyboard and button handlers
        // can hint and bounce instead.
        int target = stepPrev(index, filmEnabled);
        if (target < 0) return false;
        lastNavTime = System.currentTimeMillis();
        index = target;
        render();
        return true;
    }

    /** 下一张：有效切换时记录切换时间并渲染；无可切换目标返回 false */
    @FXML
    private boolean onNext() {
        int target = stepNext(index, filmEnabled);
        if (target < 0) return false;
        lastNavTime = System.currentTimeMillis();
        index = target;
        render();
        return true;
    }

    /**
     * Any result from the strip other than Integer.MIN_VALUE, including a negative one, is
     * returned as is; negative means there is nothing to move to.
     */
    private int stepPrev(int from, boolean filmOnly) {
        if (from < 0) return -1;
        if (filmOnly) {
            int r = filmStripView.prevInFilm(from);
            if (r != Integer.MIN_VALUE) return r;
            // 当前 idx 不在底片里：退化到相邻
            return from > 0 ? from - 1 : -1;
        }
        return from > 0 ? from - 1 : -1;
    }

    private int stepNext(int from, boolean filmOnly) {
        if (photos == null || from < 0) return -1;
        if (filmOnly) {
            int r = filmStripView.nextInFilm(from);
            if (r != Integer.MIN_VALUE) return r;
            return from < photos.size() - 1 ? from + 1 : -1;
        }
        return from < photos.size() - 1 ? from + 1 : -1;
    }

    /** 边界反馈：当前媒体轻微左右“弹”一下，表示已是首/末 */
    private void bounceBoundary(boolean forward) {
        // Moves the whole media area 6 px and back over two 120 ms cycles; the finish handler
        // resets it to 0 in case the animation was interrupted.
        javafx.scene.Node n = mediaPane; // 整个预览 StackPane 上弹一下
        javafx.animation.TranslateTransition tt = new javafx.animation.TranslateTransition(Duration.millis(120), n);
        tt.setFromX(0);
        tt.setByX(forward ? 6 : -6);
        tt.setAutoReverse(true);
        tt.setCycleCount(2);
        tt.setInterpolator(Interpolator.EASE_OUT);
        tt.setOnFinished(e -> n.setTranslateX(0));
        tt.play();
    }

    /**
     * 视频底栏：150ms 渐显渐隐。
     * 显示时先把节点拉入布局再渐显；渐隐结束后才隐藏。
     */
    private void setVideoBarVisible(boolean show) {
        // Shares chromeFades with fadeChromeElement, so any fade already running on the bar is
        // stopped before a new one starts. The bar is hidden and unmanaged only when its fade-out
        // completes.
        if (videoBar == null) return;
        if (show && videoBar.isVisible()) return;
        if (!show && !videoBar.isVisible()) return;
        javafx.animation.FadeTransition prev = chromeFades.remove(videoBar);
        if (prev != null) { prev.stop(); }
        if (show) {
            videoBar.setVisible(true);
            videoBar.setManaged(true);
            videoBar.setOpacity(0);
        }
        javafx.animation.FadeTransition ft = new javafx.animation.FadeTransition(Duration.millis(150), videoBar);
        ft.setToValue(show ? 1 : 0);
        if (!show) {
            ft.setOnFinished(e -> { videoBar.setVisible(false); videoBar.setManaged(false); });
        }
        chromeFades.put(videoBar, ft);
        ft.play();
    }

    // ── 播放列表覆盖层 ────────────────────────────────────────────
    @FXML
    private void onPlaylistToggle() {
        if (playlistShowing) {
            hidePlaylistOverlay();
        } else {
            showPlaylistOverlay();
        }
    }

    /**
     * The playlist is built first, then scrolled to the current item and its durations prefetched.
     * The backdrop fades in over 200 ms while the drawer slides in from 300 px over 250 ms.
     */
    private void showPlaylistOverlay() {
        ensurePlaylistBuilt();
        playlistShowing = true;
        int idx = playlistItems.indexOf(current());
        if (idx >= 0) playlistListView.scrollTo(idx);
        prefetchPlaylistDurations();

        // 浮层 FadeTransition 淡入
        playlistBackdrop.setOpacity(0);
        playlistBackdrop.setVisible(true);
        playlistBackdrop.setManaged(true);
        javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(Duration.millis(200), playlistBackdrop);
        fade.setToValue(1);
        fade.play();

        // 根据媒体类型确定底部偏移
        boolean v = "video".equals(currentMediaType);
        // The bottom margin is 60 px for video and 120 px otherwise, plus the film strip space.
        // Image mode with the strip shown gives 224, and the drawer height is bound to root height
        // − 234.
        double bottom = (v ? 60 : 120) + filmInset();
        javafx.scene.layout.StackPane.setMargin(playlistPanel,
                new javafx.geometry.Insets(5, 3, bottom, 0));
        playlistPanel.prefHeightProperty().unbind();
        playlistPanel.maxHeightProperty().unbind();
        playlistPanel.prefHeightProperty().bind(
                root.heightProperty().subtract(5 + bottom + 5));
                playlistPanel.maxHeightProperty().bind(
                        root.heightProperty().subtract(5 + bottom + 5));
                applyPlaylistControlStyles();

                // 抽屉 TranslateTransition 左滑入
                playlistPanel.setTranslateX(300);
                playlistPanel.setVisible(true);
                playlistPanel.setManaged(true);
                javafx.animation.TranslateTransition slide = new javafx.animation.TranslateTransition(Duration.millis(250), playlistPanel);
                slide.setToX(0);
                slide.setInterpolator(Interpolator.EASE_OUT);
                slide.play();
    }

    /**
     * Both nodes stay visible and managed until their animations end, then drop out of layout.
     */
    private void hidePlaylistOverlay() {
        playlistShowing = false;

        javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(Duration.millis(200), playlistBackdrop);
        fade.setToValue(0);
        fade.setOnFinished(e -> {
            playlistBackdrop.setVisible(false);
            playlistBackdrop.setManaged(false);
        });
        fade.play();

        javafx.animation.TranslateTransition slide = new javafx.animation.TranslateTransition(Duration.millis(250), playlistPanel);
        slide.setToX(300);
        slide.setInterpolator(Interpolator.EASE_IN);
        slide.setOnFinished(e -> {
            playlistPanel.setVisible(false);
            playlistPanel.setManaged(false);
        });
        slide.play();
    }

    // ── EXIF 详情浮层 ────────────────────────────────────────────
    @FXML
    private void onExifToggle() {
        if (exifShowing) {
            hideExifOverlay();
        } else {
            showExifOverlay();
        }
    }

    /**
     * Mirrors the playlist drawer: details load first, then the backdrop fades in and the panel
     * slides in with the same margins and height binding.
     */
    private void showExifOverlay() {
        exifShowing = true;
        loadExifInfo();

        exifBackdrop.setOpacity(0);
        exifBackdrop.setVisible(true);
        exifBackdrop.setManaged(true);
        javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(Duration.millis(200), exifBackdrop);
        fade.setToValue(1);
        fade.play();

        boolean v = "video".equals(currentMediaType);
        double b = (v ? 60 : 120) + filmInset();
        javafx.scene.layout.StackPane.setMargin(exifPanel, new javafx.geometry.Insets(5, 3, b, 0));
        exifPanel.prefHeightProperty().unbind();
        exifPanel.maxHeightProperty().unbind();
        exifPanel.prefHeightProperty().bind(
                root.heightProperty().subtract(5 + b + 5));
                exifPanel.maxHeightProperty().bind(
                        root.heightProperty().subtract(5 + b + 5));

                exifPanel.setTranslateX(300);
                exifPanel.setVisible(true);
                exifPanel.setManaged(true);
                javafx.animation.TranslateTransition slide = new javafx.animation.TranslateTransition(Duration.millis(250), exifPanel);
                slide.setToX(0);
                slide.setInterpolator(Interpolator.EASE_OUT);
                slide.play();
    }

    /**
     * Mirrors hidePlaylistOverlay, with the panel leaving layout only after its slide finishes.
     */
    private void hideExifOverlay() {
        exifShowing = false;

        javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(Duration.millis(200), exifBackdrop);
        fade.setToValue(0);
        fade.setOnFinished(e -> {
            exifBackdrop.setVisible(false);
            exifBackdrop.setManaged(false);
        });
        fade.play();

        javafx.animation.TranslateTransition slide = new javafx.animation.TranslateTransition(Duration.millis(250), exifPanel);
        slide.setToX(300);
        slide.setInterpolator(Interpolator.EASE_IN);
        slide.setOnFinished(e -> {
            exifPanel.setVisible(false);
            exifPanel.setManaged(false);
        });
        slide.play();
    }

    private void loadExifInfo() {
        // The epoch is raised before anything else, so even an early return invalidates results
        // still arriving for an older item.
        final int myEpoch = ++detailEpoch;
        PhotoItem item = current();
        if (item == null) return;
        mediaInfoPanel.load(item, myEpoch);
    }

    // ── 标签写入 ────────────────────────────────────────
    private void releaseForTagWrite(Path target) {
        // Acts only when a player exists and the write targets the shown file. The position is
        // converted from microseconds to milliseconds and kept only if playback was running;
        // stopPlayer then releases the player.
        if (player == null || current() == null || !target.equals(current().path())) return;
        tagWriteWasPlaying = player.isPlaying();
        pendingSeekAfterStartMs = tagWriteWasPlaying ? player.getPositionUs() / 1000 : -1;
        stopPlayer();
        if (playIcon != null) playIcon.setIconLiteral("fltrmz-play-24");
        if (plPlayIcon != null) plPlayIcon.setIconLiteral("fltrmz-play-24");
    }

    /** 标签写入完成后：若写入前在播放且仍是当前项，则重新启动播放器续播。 */
    private void resumeAfterTagWrite(Path target) {
        // Resumes only if playback was running before the write and the same file is still shown.
        // The player restarts as audio, and the saved position is applied in onPlaying.
        if (!tagWriteWasPlaying) return;
        tagWriteWasPlaying = false;
        if (current() == null || !target.equals(current().path())) {
            pendingSeekAfterStartMs = -1;
            return;
        }
        Log.info(() -> "[PV-TAG] resumeAfterTagWrite: 恢复播放 " + current().name()
                + " pendingSeekMs=" + pendingSeekAfterStartMs);
        vinylVisualizer.show(current());
        startAudioPlayer(current());
    }

    private void ensurePlaylistBuilt() {
        // Rebuilds when the flag is cleared or the media kind changed since the last build, and
        // drops the shuffle cache with it.
        if (!playlistBuilt || !currentMediaType.equals(playlistLastMediaType)) {
            playlistBuilt = true;
            playlistLastMediaType = currentMediaType;
            cachedMediaIndices = null;
            buildPlaylist();
        }
    }

    /**
     * The empty label and the list view are shown alternately. The cell factory is set again on
     * each rebuild.
     */
    private void buildPlaylist() {
        playlistItems.clear();

        // 视频模式收集所有视频，否则收集所有音频
        boolean lookingForVideo = "video".equals(currentMediaType);
        for (PhotoItem p : photos) {
            if (lookingForVideo ? p.video() : p.audio()) {
                playlistItems.add(p);
            }
        }

        playlistListView.getItems().setAll(playlistItems);
        playlistListView.setCellFactory(lv -> new PlaylistCell());
        playlistCountLabel.setText(I18n.formatMessage("preview.playlist.count", playlistItems.size()));

        boolean empty = playlistItems.isEmpty();
        playlistEmptyLabel.setVisible(empty);
        playlistEmptyLabel.setManaged(empty);
        playlistListView.setVisible(!empty);
        playlistListView.setManaged(!empty);
    }

    /** 从当前项起，为播放列表中最多 32 项预取时长。 */
    private void prefetchPlaylistDurations() {
        // Example: with the current item at position 40 of 100, positions 40 through 71 are
        // requested; if the current item is not in the list, prefetching starts at 0. Only items
        // without a cached duration are requested.
        if (playlistItems.isEmpty()) return;
        int start = playlistItems.indexOf(current());
        if (start < 0) start = 0;
        for (int i = start, end = Math.min(playlistItems.size(), start + 32); i < end; i++) {
            PhotoItem p = playlistItems.get(i);
            if (DurationCache.getDuration(p) == null) {
                DurationCache.requestDuration(p, d -> { });
            }
        }
    }

    private void updatePlaylistActive() {
        if (playlistListView == null) return;
        // refresh() makes every visible cell run updateItem again, which moves the ACTIVE marker
        // to the current item.
        playlistListView.refresh();
        // 滚到当前条目
        int activeIndex = playlistItems.indexOf(current());
        if (activeIndex >= 0) {
            playlistListView.scrollTo(activeIndex);
        }
        prefetchPlaylistDurations();
    }

    /** 退出时在 FX 线程上关闭打开的预览窗口，最多等待 5 秒。 */
    public static void closePreviewForExit() {
        // Posts the close to the FX thread and waits up to 5 seconds on the latch. finally always
        // counts the latch down, so the wait ends as soon as the close attempt finishes, even when
        // it throws.
        if (openStage != null && openStage.isShowing()) {
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    if (openCtrl != null) {
                        openCtrl.onClose();
                    } else {
                        openStage.close();
                        openStage = null;
                    }
                } catch (Throwable t) {
                    CrashHandler.handleFatal(t);
                    Log.warn(() -> "[PV-EXIT] 关闭预览窗异常: " + t.getMessage());
                } finally {
                    latch.countDown();
                }
            });
            try {
                latch.await(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Cancels auto-hide, the vinyl spin and the hint timer and releases the player, then clears
     * the registration only if this stage is the registered one before closing.
     */
    @FXML private void onClose() { cancelVideoAutoHide(); vinylVisualizer.stopSpin(); if (hintHide != null) hintHide.stop(); releasePlayerSession();
        if (stage == openStage) { openStage = null; openCtrl = null; }
        if (stage != null) stage.close(); }

    @FXML private void onRotateLeft() { rotateCurrent(-90); }

    @FXML private void onRotateRight() { rotateCurrent(90); }

    // 按用户偏移旋转当前媒体并写入数据库；音频不可旋转。
    private void rotateCurrent(int delta) {
        PhotoItem photo = current();
        if (photo.audio()) { hint(I18n.translate("preview.hint.imageOnly")); return; }
        // floorMod keeps the angle in 0..359: 0 − 90 gives 270, and 270 + 90 gives 0.
        int next = Math.floorMod(photo.userRotation() + delta, 360);
        photo.setUserRotation(next);
        PhotoDatabase db = databaseService();
        // The rotation is written to the database only when one is available; the item keeps it in
        // memory either way.
        if (db != null) db.updateRotation(photo.path().toString(), next);
        if (photo.video()) {
            applyVideoRotation();
        } else {
            applyTransform(frontLayer(), photo);
            applyTransform(backLayer(), photo);
        }
        hint(I18n.translate(delta > 0 ? "preview.hint.rotateRight" : "preview.hint.rotateLeft"));
    }

    /** 视频旋转：用户旋转角减去播放器报告的流旋转角；为 90/270 度时交换原始宽高，再重新适配。 */
    private void applyVideoRotation() {
        if (videoView == null || current() == null || !current().video()) return;
        int streamRotation = 0;
        if (player != null) {
            streamRotation = player.getRotation();
        }
        // Example: a stream rotation of −90 normalises to 270, and a user rotation of 0 then gives
        // floorMod(0 − 270, 360) = 90. The 1920×1080 raw size becomes a 1080×1920 display size.
        int align = ((streamRotation % 360) + 360) % 360;
        int rot = Math.floorMod(current().userRotation() - align, 360);
        videoRotSwap = rot == 90 || rot == 270;

        if (videoRawWidth > 0 && videoRawHeight > 0) {
            videoNativeWidth  = videoRotSwap ? videoRawHeight : videoRawWidth;
            videoNativeHeight = videoRotSwap ? videoRawWidth  : videoRawHeight;
        }
        videoView.setRotate(rot);
        updateVideoFit();
    }

    private static PhotoDatabase databaseService() {
        return MainController.databaseService();
    }

    /**
     * The new state is computed from the item's current flag. Both icons and a hint are updated
     * here, while the stored change is delegated to MainController.
     */
    @FXML private void onFavorite() { PhotoItem p = current(); boolean now = !p.favorite(); if (now) { MainController.favoriteFromMain(List.of(p)); favPvIcon.getStyleClass().add("on"); if (videoFavIcon != null) videoFavIcon.getStyleClass().add("on"); hint(I18n.formatMessage("preview.hint.favorited", p.name())); } else { MainController.unfavoriteFromMain(List.of(p)); favPvIcon.getStyleClass().remove("on"); if (videoFavIcon != null) videoFavIcon.getStyleClass().remove("on"); hint(I18n.formatMessage("preview.hint.unfavorited", p.name())); } }

    // 把当前项加入托盘并提示
    @FXML private void onAddTray() { MainController.addPhotoToTray(current()); hint(I18n.formatMessage("preview.hint.addedToTray", current().name())); }

    @FXML private void onInfo() { onExifToggle(); }

    // 经 MainController 删除当前项；回调里从 photos 移除并调整 index，列表空了就关窗。
    @FXML private void onDelete() { PhotoItem p = current(); String name = p.name();
        MainController.deleteFromMain(List.of(p), () -> { int i = photos.indexOf(p);
            if (i < 0) { if (photos.isEmpty()) onClose(); else render(); return; }
            photos.remove(i);
            if (photos.isEmpty()) { hint(I18n.formatMessage("preview.hint.deleted", name)); onClose(); return; }
            if (i < index) index--;
            if (index >= photos.size()) index = photos.size() - 1;
            render(); hint(I18n.formatMessage("preview.hint.deleted", name)); }); }

    /** 打开超时：标记等待中，20 秒后触发超时处理。 */
    private void armOpenTimeout(final int epoch) {
        // Every call creates its own timer. Older timers still fire, but onOpenTimeout ignores
        // them once playEpoch has moved on.
        lastOpenPending = true;
        PauseTransition timeout = new PauseTransition(Duration.seconds(20));
        timeout.setOnFinished(e -> onOpenTimeout(epoch, e));
        timeout.play();
    }

    private void startVideoPlayer(PhotoItem item) {
        // A missing file jumps to the next media item found by findNextMediaIndex. In SINGLE_LOOP
        // that returns the current index, so no jump happens.
        if (!java.nio.file.Files.exists(item.path())) {
            Log.error(() -> "[播放] ❌ 文件不存在，跳过：" + item.path());
            hint(I18n.translate("preview.hint.fileMissing"));
            // 跳到下一个可播放的媒体
            int next = findNextMediaIndex();
            if (next >= 0 && next != index) {
                index = next;
                render();
            }
            return;
        }
        // The epoch is taken before the background task is submitted, so navigating away before
        // the task runs makes it return immediately.
        int epoch = ++playEpoch;
        armOpenTimeout(epoch);
        // 视频层盖在图片 Pane 之上；收到首个时间回调后再淡入，避免图片→视频切换瞬间闪烁
        videoView.toFront();
        videoView.setOpacity(0);
        videoFadePending = true;
        String absPath = item.path().toAbsolutePath().toString();
        // 解码分辨率按屏幕物理像素
        int[] screenPhysical = queryScreenPhysicalSize();
        DurationCache.submitRelease(() -> {
            // 已被切走则跳过本轮
            if (epoch != playEpoch) return;
            FFmpegPlayer p = null;
            try {
                // 格式不支持时只报告失败，不构造播放器
                if (!DurationCache.checkPlayable(absPath)) {
                    Log.info(() -> "[播放] 文件格式不支持，不打开播放界面: " + absPath);
                    Platform.runLater(() -> {
                        if (epoch != playEpoch) return;
                        lastOpenPending = false;
                        DecodeFailureUi.UnsupportedCopy copy =
                                DecodeFailureUi.copyForUnsupported(absPath);
                        hint(copy.hint());
                        decodeFailureUi.report(copy.overlay(), copy.dialog());
                    });
                    return;
                }
                // Checked again right before the costly construction, because the user may have
                // navigated away during checkPlayable.
                if (epoch != playEpoch) return;
                p = new FFmpegPlayer(absPath, -1,
                        screenPhysical[0], screenPhysical[1]);
                final FFmpegPlayer fp = p;
                Platform.runLater(() -> {
                    // A player that opened for a superseded epoch is released here instead of
                    // being attached.
                    if (epoch != playEpoch) {
                        DurationCache.releasePlayer(fp);
                        return;
                    }
                    lastOpenPending = false;
                    // 成功启动 → 隐藏旧 overlay（之前的解码失败事件作废）
                    decodeFailureUi.hide();
                    player = fp;
                    // 按会话静音状态设置播放器
                    sessionMute.apply();
                    updateSubtitleLabelLayout();
                    int[] paneSize = mediaPanePhysicalSize();
                    fp.requestDisplayTier(paneSize[0], paneSize[1]);
                    // 诊断：解码分辨率 vs 视频分辨率
                    int decW = fp.getOutputWidth(), decH = fp.getOutputHeight();
                    Log.info(() -> "[PV-PREV][DIAG] 首次播放 PixelBuffer创建: decode=" + decW + "x" + decH +
                            " video=" + fp.getVideoWidth() + "x" + fp.getVideoHeight() + " bufSize=" + (decW * decH * 4 / 1024) + "KB");
                    // 建立 PixelBuffer 并绑定到 videoView，播放器直接向其写入帧
                    if (decW > 0 && decH > 0) {
                        // BGRA premultiplied at 4 bytes per pixel, so 1920×1080 needs 8,294,400
                        // bytes. The buffer is only built when the decoder reports a positive
                        // size.
                        pixelBufData = java.nio.ByteBuffer.allocateDirect(decW * decH * 4);
                        pixelBuffer = new javafx.scene.image.PixelBuffer<>(
                                decW, decH, pixelBufData,
                                javafx.scene.image.PixelFormat.getByteBgraPreInstance());
                        videoView.setImage(new javafx.scene.image.WritableImage(pixelBuffer));
                    }
                    // 每次新建回调对象，旧回调据此识别并拦截
                    playerCallback = createPlaybackCallback();
                    fp.setListener(playerCallback);
                    // Starts silent; onPlaying fades the volume up to the saved level.
                    fp.setVolume(0);
                    fp.play(pixelBuffer, playerCallback);
                    Log.info(() -> "[播放] FFmpegPlayer 已启动: " + absPath);
                });
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[播放] ❌ 播放器启动失败: " + t.getMessage(), t);
                // 成功路径已把 p 交给 Platform.runLater；失败路径在此兜底释放
                final FFmpegPlayer orphan = p;
                if (orphan != null) DurationCache.releasePlayer(orphan);
                Platform.runLater(() -> {
                    if (epoch != playEpoch) return;
                    lastOpenPending = false;
                    hint(I18n.translate("preview.hint.playerFail"));
                    // overlay 绘制 + 失败分类（1 = DRM，其它按 corrupt 处理）
                    int kind = VideoPlayerFactory.classifyFailure(t, absPath);
                    String suggestion = kind == 1
                            ? I18n.translate("preview.decodeFail.drm")
                            : I18n.translate("preview.decodeFail.corrupt");
                    decodeFailureUi.report(I18n.translate("preview.overlay.decodeFail"), suggestion);
                });
            }
        });
    }

    /** 音频专属播放器启动流程：不创建 PixelBuffer，不显示视频层 */
    private void startAudioPlayer(PhotoItem item) {
        // Audio uses VideoPlayerFactory.open and play2, with no pixel buffer and no video layer. A
        // file already marked as failed shows the unsupported overlay without consuming an epoch.
        Log.info(() -> "[PV-AUDIO] startAudioPlayer: " + item.name());
        if (!java.nio.file.Files.exists(item.path())) {
            Log.error(() -> "[PV-AUDIO] ❌ 文件不存在，跳过：" + item.path());
            hint(I18n.translate("preview.hint.fileMissing"));
            int next = findNextMediaIndex();
            if (next >= 0 && next != index) {
                index = next;
                render();
            }
            return;
        }
        String absPath = item.path().toAbsolutePath().toString();
        // 不支持的文件直接显示 overlay，不构造播放器，也不进 epoch 机制
        if (DurationCache.isMarkedFailed(absPath)) {
            Log.info(() -> "[PV-AUDIO] 跳过不支持的文件: " + item.name());
            showUnsupportedOverlay(absPath);
            return;
        }
        int epoch = ++playEpoch;
        armOpenTimeout(epoch);
        DurationCache.submitRelease(() -> {
            if (epoch != playEpoch) return;
            MediaPlayer mp = null;
            try {
                mp = VideoPlayerFactory.open(absPath);
                final MediaPlayer fp = mp;
                Platform.runLater(() -> {
                    if (epoch != playEpoch) { DurationCache.releasePlayer(fp); return; }
                    lastOpenPending = false;
                    player = fp;
                    // 按会话静音状态设置播放器
                    sessionMute.apply();
                    playerCallback = createPlaybackCallback();
                    player.setListener(playerCallback);
                    player.setVolume(0);
                    // 开始播放
                    player.play2();
                    Log.info(() -> "[PV-AUDIO] 播放器已启动 playEpoch=" + playEpoch + " type=" + fp.getClass().getSimpleName());
                });
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[PV-AUDIO] ❌ 播放器启动失败: " + t.getMessage(), t);
                // A failed open marks the path failed, so show and render later refuse it without
                // trying again.
                if (mp != null) DurationCache.releasePlayer(mp);
                int lastKind = VideoPlayerFactory.classifyFailure(t, absPath);
                DurationCache.markFailed(absPath, lastKind);
                // APE 解码器不可用时弹出安装提示，否则走通用不支持 overlay
                Platform.runLater(() -> {
                    if (epoch != playEpoch) return;
                    lastOpenPending = false;
                    // For an .ape file, when the decoder library is not available, an install hint
                    // dialog is shown instead of the generic overlay.
                    if (isApeFile(absPath) && !org.cyrafen.float_.ape.MacLibrary.isAvailable()) {
                        Alert installAlert = new Alert(Alert.AlertType.INFORMATION);
                        installAlert.setTitle(I18n.translate("preview.ape.title"));
                        installAlert.setHeaderText(null);
                        installAlert.setContentText(I18n.translate("preview.ape.installHint"));
                        installAlert.initOwner(stage);
                        Dialogs.applyDialogStyle(installAlert, org.cyrafen.app.AppSettings.getInstance().isDarkTheme());
                        Dialogs.localizeOkButton(installAlert);
                        installAlert.showAndWait();
                    } else {
                        showUnsupportedOverlay(absPath);
                    }
                });
            }
        });
    }

    private static boolean isApeFile(String path) {
        return path != null && path.toLowerCase(java.util.Locale.ROOT).endsWith(".ape");
    }

    /** 显示不支持的媒体文件 overlay，并 hint 提示 */
    private void showUnsupportedOverlay(String absPath) {
        DecodeFailureUi.UnsupportedCopy copy = DecodeFailureUi.copyForUnsupported(absPath);
        hint(copy.hint());
        decodeFailureUi.show(copy.overlay());
    }

    /** 构建播放器回调。每次新建实例，回调以 playerCallback 是否仍是自己来判断是否已被替换。 */
    private PlayerListener createPlaybackCallback() {
        // Each listener posts its work to the FX thread and checks there that it is still
        // playerCallback. stopPlayer, releasePlayerSession and replayCurrent replace or null that
        // field, which silences every earlier listener.
        return new PlayerListener() {
            @Override public void onPlaying(int vw, int vh, long durationMs) {
                Log.info(() -> "[PV-AUDIO] onPlaying: " + vw + "x" + vh + " duration=" + durationMs);
                // Steps on start: icons switch to pause, volume fades in to the saved level, audio
                // starts the vinyl spin, and video refreshes the window icons. Auto-hide is armed
                // if applicable, and the raw size feeds rotation and window fit. Then track
                // buttons update, the duration is stored and any saved seek runs.
                Platform.runLater(() -> {
                    if (playerCallback != this) return; // 旧回调，已被替换
                    videoFinished = false;
                    decodeFailureUi.hide();
                    playIcon.setIconLiteral("fltrmz-pause-24");
                        if (plPlayIcon != null) plPlayIcon.setIconLiteral("fltrmz-pause-24");
                    fadeVolumeIn(effectiveVolume(current().video()));
                    // 音频播放 → 开启黑胶旋转
                    if (current().audio()) {
                        Log.info(() -> "[PV-AUDIO] 启动黑胶旋转动画");
                        vinylVisualizer.startSpin();
                    }
                    // 视频播放 → 刷新任务栏图标
                    if (current().video() && stage != null) {
                        java.util.List<javafx.scene.image.Image> icons =
                                org.cyrafen.CyrafenApp.getAppIcons();
                        if (!icons.isEmpty()) {
                            stage.getIcons().clear();
                            stage.getIcons().addAll(icons);
                            Log.info(() -> "[PV-PREV] 视频播放后刷新任务栏图标：" + icons.size() + " 个尺寸");
                        }
                    }
                    if (videoAutoHideScene()) startVideoAutoHide();
                    // 视频尺寸：先暂存原始宽高，再应用旋转
                    if (current().video() && vw > 0 && vh > 0) {
                        videoRawWidth = vw;
                        videoRawHeight = vh;
                        applyVideoRotation();
                        Log.info(() -> "[PV-PREV] 视频显示尺寸：" + videoNativeWidth + "×" + videoNativeHeight
                                + " EXIF=" + (player != null ? player.getRotation() : 0)
                                + " user=" + current().userRotation());
                        maybeFitStageToVideo();
                    }
                    // 刷新音轨/字幕按钮状态
                    if (current().video()) {
                        updateTrackButtonsState();
                    }
                    // 记录时长并设置进度条
                    if (durationMs > 0) {
                        DurationCache.storeDuration(current(), durationMs);
                        progressBar.setDuration(durationMs);
                    }
                    // 应用开播前挂起的 seek（毫秒 → 微秒）
                    if (pendingSeekAfterStartMs >= 0 && player != null) {
                        Log.info(() -> "[PV-TAG] onPlaying 应用 pendingSeek: " + pendingSeekAfterStartMs + "ms");
                        // The saved position is in milliseconds and the player takes microseconds,
                        // so 83500 ms becomes 83,500,000 µs; it is cleared so it runs only once.
                        player.seek(pendingSeekAfterStartMs * 1000L);
                        pendingSeekAfterStartMs = -1;
                    }
                });
            }

            @Override public void onError(PlaybackError reason, String error) {
                Log.error(() -> "[PV-AUDIO] ❌ onError: " + reason + " | " + error);
                Platform.runLater(() -> {
                    if (playerCallback != this) return; // 旧回调，已被替换
                    hint(I18n.translate("preview.hint.playerFail"));
                    // A CORRUPT reason gets the corrupt-file text, and every other reason the
                    // generic text. The item is skipped only when its file no longer exists.
                    String body = (reason == PlaybackError.CORRUPT)
                            ? I18n.translate("preview.decodeFail.corrupt")
                            : I18n.translate("preview.decodeFail.msg");
                    decodeFailureUi.report(I18n.translate("preview.overlay.decodeFail"), body);
                    // 当前文件已不存在 → 切到下一个媒体
                    PhotoItem it = current();
                    if (it == null || Files.exists(it.path())) return;
                    int next = findNextMediaIndex();
                    if (next >= 0 && next != index) {
                        index = next;
                        render();
                    }
                });
            }

            @Override public void onTimeChanged(long timeUs) {
                // 旧回调直接拦截，不再排入 runLater
                if (playerCallback != this) return;
                long ms = timeUs / 1000L;
                Platform.runLater(() -> {
                    // 旧回调闭包 runLater（停止/切换后到达）拦截
                    if (playerCallback != this) return;
                    // 首个时间回调到达 → 淡入视频层
                    if (videoFadePending) {
                        // One-shot: only the first time update after render fades the video in.
                        // When the fade finishes, resetLayers clears the image layers underneath.
                        videoFadePending = false;
                        FadeTransition ft = new FadeTransition(Duration.millis(150), videoView);
                        ft.setFromValue(0);
                        ft.setToValue(1);
                        // 淡入完成后清空图片层
                        ft.setOnFinished(ev -> resetLayers(ev));
                        ft.play();
                    }
                    try {
                        progressBar.onTime(ms);
                    } catch (Throwable ignored) { /* 忽略进度条同步错误 */ }
                });
            }

            @Override public void onSeekDone() {
                Platform.runLater(() -> {
                    if (playerCallback != this) return; // 旧回调，已被替换
                    progressBar.onSeekDone();
                });
            }

            @Override public void onSubtitleChanged(String text) {
                Platform.runLater(() -> {
                    if (playerCallback != this) return; // 旧回调，已被替换
                    if (subtitleLabel == null) return;
                    if (text != null && !text.isEmpty()) {
                        subtitleLabel.setText(text);
                        subtitleLabel.setVisible(true);
                        subtitleLabel.toFront(); // 确保字幕在最上层
                    } else {
                        subtitleLabel.setVisible(false);
                        subtitleLabel.setText("");
                    }
                });
            }

            @Override public void onVideoResized(int width, int height) {
                Platform.runLater(() -> {
                    // Resizes the frame buffer when the decoder output size changes. The old frame
                    // is copied, scaled, into the new buffer, which is bound to the player before
                    // the fields and the image are swapped; a failure keeps the old buffer.
                    if (playerCallback != this || player == null) return;
                    if (width <= 0 || height <= 0) return;
                    PixelBuffer<java.nio.ByteBuffer> old = pixelBuffer;
                    if (old != null && old.getWidth() == width && old.getHeight() == height) return;
                    try {
                        // 先把旧帧缩放预填到新缓冲，再重建 PixelBuffer 交给播放器，避免切换时闪黑
                        int oldW = (old != null) ? old.getWidth() : 0;
                        int oldH = (old != null) ? old.getHeight() : 0;
                        java.nio.ByteBuffer newBuf = java.nio.ByteBuffer.allocateDirect(width * height * 4);
                        prefillScaled(pixelBufData, oldW, oldH, newBuf, width, height);
                        var newBuffer = new javafx.scene.image.PixelBuffer<>(
                                width, height, newBuf,
                                javafx.scene.image.PixelFormat.getByteBgraPreInstance());
                        player.bindVideoSurface(newBuffer);
                        pixelBufData = newBuf;
                        pixelBuffer = newBuffer;
                        videoView.setImage(new javafx.scene.image.WritableImage(newBuffer));
                        // 原始尺寸尚未填入时，以本次尺寸兜底
                        if (videoRawWidth <= 0 || videoRawHeight <= 0) {
                            videoRawWidth = width;  videoRawHeight = height;
                        }
                        // 重新应用旋转、更新显示尺寸并调整窗口
                        applyVideoRotation();
                        updateVideoFit();
                        maybeFitStageToVideo();
                        Log.info(() -> "[PV-PREV][P4] PixelBuffer 重建: " + width + "x" + height
                                + " | 显示几何保持源=" + videoRawWidth + "x" + videoRawHeight
                                + " fit=" + (int) videoView.getFitWidth() + "x" + (int) videoView.getFitHeight());
                    } catch (Throwable t) {
                        CrashHandler.handleFatal(t);
                        // 重建失败时保留原缓冲继续播放
                        Log.warn(() -> "[PV-PREV][P4] PixelBuffer 重建失败: " + t.getMessage());
                    }
                });
            }

            @Override public void onFinished() {
                Log.info(() -> "[PV-AUDIO] onFinished: isAudio=" + (current() != null ? current().audio() : "?")
                        + " playMode=" + playMode);
                Platform.runLater(() -> {
                    if (playerCallback != this) return; // 旧回调，已被替换
                    if (player == null) return;
                    progressBar.onFinished();
                    // Single loop replays in place. Any other next item fades the volume out and
                    // then renders it. With nothing next, playback stops on the current item and
                    // the icons return to play.
                    int next = findNextMediaIndex();
                    if (next == index && playMode == PlayMode.SINGLE_LOOP) {
                        // 单体循环 → 原地重播
                        if (current().video()) videoFinished = true;
                        replayCurrent();
                    } else if (next >= 0) {
                        // 有下一个 → 淡出音量后切换
                        if (current().video()) videoFinished = true;
                        fadeVolumeOut(() -> {
                            index = next;
                            render();
                        });
                    } else {
                        // 无下一个 → 停在当前文件，图标恢复为播放
                        if (current().video()) videoFinished = true;
                        playIcon.setIconLiteral("fltrmz-play-24");
                        if (plPlayIcon != null) plPlayIcon.setIconLiteral("fltrmz-play-24");
                    }
                });
            }

            // frontIsA returns to true, so the next picture loads into layerB.
            private void resetLayers(javafx.event.ActionEvent e) {
                layerA.setImage(null); layerA.setOpacity(0);
                layerB.setImage(null); layerB.setOpacity(0);
                frontIsA = true;
            }
        };
    }

    /**
     * 音量从 0 分步淡入到 target（每 30ms 一步，约 10 步）。
     */
    private void fadeVolumeIn(int target) {
        // Example: a target of 85 gives a chunk of 8 and (85 + 7) / 8 = 11 cycles every 30 ms,
        // stepping 8, 16 … 80 and then 85 once capped. The finish handler sets the exact target.
        if (player == null) return;
        Log.info(() -> "[PV-AUDIO] fadeVolumeIn: target=" + target);
        if (volumeFadeIn != null) volumeFadeIn.stop();
        final int[] step = {0};
        int chunk = Math.max(1, target / 10);
        volumeFadeIn = new Timeline(new KeyFrame(Duration.millis(30),
            e -> stepFadeIn(step, chunk, target, e)));
        volumeFadeIn.setCycleCount((target + chunk - 1) / chunk);
        volumeFadeIn.setOnFinished(e -> onFadeInFinished(target, e));
        volumeFadeIn.play();
    }

    /** 把音量淡出到 0 后执行回调。
     *  先抓取播放器引用，避免淡出期间 this.player 被置 null 导致 NPE。 */
    private void fadeVolumeOut(Runnable onComplete) {
        // Steps down by 10 every 30 ms from the slider value, so 75 takes 8 steps to reach 0.
        // onComplete runs only if the same player is still attached when the fade ends; otherwise
        // it is skipped.
        if (this.player == null) { onComplete.run(); return; }
        MediaPlayer p = this.player;
        int target = (int) volumeSlider.getValue();
        if (target <= 0) { onComplete.run(); return; }
        final int[] cur = {target};
        Timeline tl = new Timeline(new KeyFrame(Duration.millis(30),
            e -> onFadeVolumeStep(p, cur, e)));
        tl.setCycleCount((target + 9) / 10);
        tl.setOnFinished(e -> onFadeVolumeDone(p, onComplete, e));
        tl.play();
    }

    /**
     * 即时设音量。
     */
    private void applyVolume(int target) {
        if (player == null) return;
        player.setVolume(target);
        final int t = target;
        Log.info(() -> "[PV-AUDIO] applyVolume: target=" + t);
    }

    /** 视频/音频的已保存音量，限定在 0-130。 */
    private int effectiveVolume(boolean isVideo) {
        // Saved values outside 0..130 are clamped, so a stored 150 becomes 130.
        int v = isVideo ? AppSettings.getInstance().getVideoVolume() : AppSettings.getInstance().getAudioVolume();
        return Math.max(0, Math.min(130, v));
    }

    /** 防抖持久化音量：仅对视频/音频生效，200ms 内无新变更才写入设置。 */
    private void scheduleVolumePersist(int vol) {
        // The kind is captured when the volume changes, so a write that fires later still goes to
        // the right setting. Image items are not persisted. Each change restarts the 200 ms wait.
        PhotoItem p = (photos != null && !photos.isEmpty()) ? current() : null;
        if (p == null) return;
        if (p.video()) {
            volPersistIsVideo = true;
        } else if (p.audio()) {
            volPersistIsVideo = false;
        } else {
            return;
        }
        volPersistValue = vol;
        volPersistPending = true;
        if (volumePersistDebounce == null) {
            volumePersistDebounce = new PauseTransition(Duration.millis(200));
            volumePersistDebounce.setOnFinished(e -> onVolumePersistTimer(e));
        }
        volumePersistDebounce.playFromStart();
    }

    /** 立即写入待持久化的音量。 */
    private void persistVolumeNow() {
        // Clears the pending flag before writing, so a second call does nothing until another
        // change is scheduled.
        if (!volPersistPending) return;
        volPersistPending = false;
        if (volPersistIsVideo) AppSettings.getInstance().setVideoVolume(volPersistValue);
        else AppSettings.getInstance().setAudioVolume(volPersistValue);
    }

    /** 取消防抖并立即写入。 */
    private void flushVolumePersist() {
        if (volumePersistDebounce != null) volumePersistDebounce.stop();
        persistVolumeNow();
    }

    // ══════════════════════════════════════════════════════════════
    // 会话静音
    // ══════════════════════════════════════════════════════════════

    /**
     * 把会话静音推向播放引擎（被 {@link BooleanToggle} 调用），并同步静音按钮图标。
     */
    private void applyMuteToPlayer(boolean muted) {
        // The icon is updated even without a player, so the mute state shows before playback
        // starts.
        if (player != null) player.setMuted(muted);
        if (muteIcon != null) {
            muteIcon.setIconLiteral(muted ? "fltrmz-speaker-off-24" : "fltrmz-speaker-24");
        }
        Log.info(() -> "[PV-AUDIO] applyMute: targetMute=" + muted);
    }

    // ── 播放模式切换按钮 ──
    /** 播放模式按钮：弹出播放模式菜单。 */
    @FXML private void onModeClick() { onPlModeClick(); }

    // ══════════════════════════════════════════════════════════════
    // 音轨+字幕
    // ══════════════════════════════════════════════════════════════

    /** 字幕按钮：弹出字幕轨菜单。 */
    @FXML
    private void onSubtitleClick() {
        // The menu lists "off", a separator, a disabled header, one entry per embedded track, a
        // separator and "open file". A checkmark marks the track whose index equals the player's
        // current index, with -1 meaning off.
        if (player == null) return;
        Log.info(() -> "[PV-TRACK] 字幕按钮点击，当前文件=" + (current() != null ? current().name() : "null"));
        int streams = player.getSubtitleStreamCount();
        List<String> tracks = player.getSubtitleTrackNames();
        if (streams <= 0 || tracks == null || tracks.isEmpty()) {
            Log.info(() -> "[PV-TRACK][DIAG] subtitleTracks为空，显示noSubtitleTracks提示");
            // 没有字幕轨 → 提示
            hint(I18n.translate("preview.track.noSubtitleTracks"));
            return;
        }
        ContextMenu menu = new ContextMenu();
        int current = player.getSubtitleTrackIndex();
        // 关闭字幕选项
        MenuItem none = new MenuItem(I18n.translate("preview.track.disable"));
        none.setGraphic(trackCheckIcon(current == -1));
        none.setOnAction(e -> onSubtitleDisableSelected(current, e));
        menu.getItems().add(none);
        // 分割线
        menu.getItems().add(new SeparatorMenuItem());
        // 内嵌字幕标题（不可选）
        {
            MenuItem header = new MenuItem(I18n.translate("preview.track.embedded"));
            header.setDisable(true);
            menu.getItems().add(header);
        }
        for (int i = 0; i < tracks.size(); i++) {
            String name = tracks.get(i);
            final int idx = i;
            MenuItem mi = new MenuItem(name);
            mi.setGraphic(trackCheckIcon(i == current));
            mi.setOnAction(e -> onSubtitleTrackSelected(idx, name, e));
            menu.getItems().add(mi);
        }
        // 外部字幕文件
        menu.getItems().add(new SeparatorMenuItem());
        MenuItem openFile = new MenuItem(I18n.translate("preview.track.openFile"));
        openFile.setOnAction(e -> openSubtitleFile());
        menu.getItems().add(openFile);
        Bounds b = subtitleBtn.localToScreen(subtitleBtn.getBoundsInLocal());
        // Opens just below the button, left-aligned with it and 4 px down.
        menu.show(subtitleBtn, b.getMinX(), b.getMaxY() + 4);
    }

    /**
     * 音轨按钮：弹出音轨菜单。
     */
    @FXML
    private void onAudioTrackClick() {
        if (player == null) return;
        Log.info(() -> "[PV-TRACK] 音轨按钮点击，当前文件=" + (current() != null ? current().name() : "null"));
        // One entry per audio track name, with a checkmark on the player's current track index.
        List<String> tracks = player.getAudioTrackNames();
        int current = player.getAudioTrackIndex();
        int _ts = player.getAudioStreamCount(); Log.info(() -> "[PV-TRACK][DIAG] audioTracks=" + tracks + " trackCount=" + _ts + " currentIdx=" + current);
        if (tracks == null || tracks.isEmpty()) {
            Log.info(() -> "[PV-TRACK][DIAG] audioTracks为空，显示noAudioTracks提示");
            // 没有音轨 → 提示
            hint(I18n.translate("preview.track.noAudioTracks"));
            return;
        }
        ContextMenu menu = new ContextMenu();
        for (int i = 0; i < tracks.size(); i++) {
            String name = tracks.get(i);
            final int idx = i;
            MenuItem mi = new MenuItem(name);
            mi.setGraphic(trackCheckIcon(i == current));
            mi.setOnAction(e -> onAudioTrackSelected(idx, name, e));
            menu.getItems().add(mi);
        }
        Bounds b = audioTrackBtn.localToScreen(audioTrackBtn.getBoundsInLocal());
        menu.show(audioTrackBtn, b.getMinX(), b.getMaxY() + 4);
    }

    /** 轨选中标识图标：选中为 FontIcon 对勾；未选为不可见的 Region 垫片（等宽占位，菜单列对齐）。 */
    private static Node trackCheckIcon(boolean selected) {
        // The hidden 14 px spacer matches the 14 px checkmark, so every label in the menu starts
        // at the same x.
        final double W = 14;
        if (selected) {
            FontIcon ic = new FontIcon("fltral-checkmark-20:14");
            ic.getStyleClass().add("pv-track-check");
            return ic;
        } else {
            Region r = new Region();
            r.setPrefWidth(W); r.setMinWidth(W); r.setMaxWidth(W);
            r.setVisible(false);
            return r;
        }
    }

    // ══════════════════════════════════════════════════════════════
    // 播放列表管理栏
    // ══════════════════════════════════════════════════════════════

    @FXML
    private void onPlModeClick() {

        if (playModeMenu == null) return;
        Bounds b = playlistModeBtn.localToScreen(playlistModeBtn.getBoundsInLocal());
        // The menu height is estimated at 32 px per item, so three items open 96 px above the
        // button top.
        double h = playModeMenu.getItems().size() * 32;
        playModeMenu.show(playlistModeBtn, b.getMinX(), b.getMinY() - h);
    }

    private void initPlayModeMenu() {
        playModeMenu = new ContextMenu();
        MenuItem itemSeq = new MenuItem(
            I18n.translate("preview.mode.sequence"),
            new FontIcon("fltrmz-text-bullet-list-24:16"));
        MenuItem itemSingle = new MenuItem(
            I18n.translate("preview.mode.singleLoop"),
            new FontIcon("fltral-arrow-sync-circle-24:16"));
        MenuItem itemShuffle = new MenuItem(
            I18n.translate("preview.mode.shuffle"),
            new FontIcon("fltral-arrow-swap-24:16"));
        itemSeq.setOnAction(e -> onSequenceSelected(e));
        itemSingle.setOnAction(e -> onSingleLoopSelected(e));
        itemShuffle.setOnAction(e -> onShuffleSelected(e));
        playModeMenu.getItems().addAll(itemSeq, itemSingle, itemShuffle);
    }

    private void setPlayMode(PlayMode mode) {
        playMode = mode;
        String iconName; String tipText;
        switch (mode) {
            case SINGLE_LOOP: iconName = "fltral-arrow-sync-circle-24"; tipText = I18n.translate("preview.mode.singleLoop"); break;
            case SEQUENCE:    iconName = "fltrmz-text-bullet-list-24"; tipText = I18n.translate("preview.mode.sequence"); break;
            case SHUFFLE:     iconName = "fltral-arrow-swap-24"; tipText = I18n.translate("preview.mode.shuffle"); break;
            default: return;
        }
        if (playlistModeIcon != null) playlistModeIcon.setIconLiteral(iconName);
        playlistModeTip.setText(tipText);
    }

    /**
     * 根据当前播放模式查找下一个同类媒体。
     * @return 下一媒体索引；无结果返 {@code -1}。
     */
    private int findNextMediaIndex() {
        // Searches items of the current media kind only. SEQUENCE moves forward without wrapping
        // and returns -1 after the last item. SHUFFLE draws again until it differs from the
        // current index, except that a single-item list returns that item.
        boolean isVideo = "video".equals(currentMediaType);
        switch (playMode) {
            case SINGLE_LOOP:
                return index;
            case SEQUENCE:
                for (int i = index + 1; i < photos.size(); i++) {
                    boolean match = isVideo ? photos.get(i).video() : photos.get(i).audio();
                    if (match) return i;
                }
                return -1;
            case SHUFFLE:
                if (cachedMediaIndices == null) {
                    cachedMediaIndices = new ArrayList<>();
                    for (int i = 0; i < photos.size(); i++) {
                        boolean match = isVideo ? photos.get(i).video() : photos.get(i).audio();
                        if (match) cachedMediaIndices.add(i);
                    }
                }
                if (cachedMediaIndices.isEmpty()) return -1;
                // 单文件：回到自己
                if (cachedMediaIndices.size() == 1) return cachedMediaIndices.get(0);
                int rand;
                do { rand = cachedMediaIndices.get(ThreadLocalRandom.current().nextInt(cachedMediaIndices.size())); }
                while (rand == index);
                return rand;
            default:
                return -1;
        }
    }

    /** 重新播放当前视频/音频。 */
    private void replayCurrent() {
        // The old player is released and playerCallback cleared before the async open, so its late
        // events are dropped. openSized is used for both kinds, and video gets a new pixel buffer
        // sized from the decoder output.
        PhotoItem p = current();
        if (p == null) return;
        // 释放旧播放器，避免泄漏。
        if (player != null) { DurationCache.releasePlayer(player); player = null; }
        final int ep = ++playEpoch;
        playerCallback = null;
        armOpenTimeout(ep);
        String path = p.path().toAbsolutePath().toString();
        boolean isVideo = p.video();
        final int[] _maxSz = queryScreenPhysicalSize();
        DurationCache.submitRelease(() -> {
            if (ep != playEpoch) return;
            MediaPlayer opened = null;
            try {
                opened = VideoPlayerFactory.openSized(
                        path, -1, _maxSz[0], _maxSz[1]);
                final MediaPlayer safeP = opened;
                Platform.runLater(() -> {
                    if (ep != playEpoch) { DurationCache.releasePlayer(safeP); return; }
                    lastOpenPending = false;
                    this.player = safeP;
                    sessionMute.apply();
                    // 回调必须先注册完成
                    playerCallback = createPlaybackCallback();
                    safeP.setListener(playerCallback);
                    if (isVideo && safeP instanceof FFmpegPlayer ffmpeg) {
                        // PixelBuffer 按解码分辨率创建，从播放器查询（非 ImageView 显示尺寸）。
                        int pw = ffmpeg.getOutputWidth();
                        int ph = ffmpeg.getOutputHeight();
                        Log.info(() -> "[PV-PREV][DIAG] replayCurrent PixelBuffer创建: decode=" + pw + "x" + ph
                                + " video=" + ffmpeg.getVideoWidth() + "x" + ffmpeg.getVideoHeight()
                                + " bufSize=" + (pw * ph * 4 / 1024) + "KB");
                        if (pw > 0 && ph > 0) {
                            pixelBufData = java.nio.ByteBuffer.allocateDirect(pw * ph * 4);
                            pixelBuffer = new PixelBuffer<>(pw, ph, pixelBufData,
                                    PixelFormat.getByteBgraPreInstance());
                            videoView.setImage(new WritableImage(pixelBuffer));
                            ffmpeg.play(pixelBuffer, playerCallback);
                        } else {
                            // 回退：解码尺寸无效，不绑定 PixelBuffer 启动。
                            ffmpeg.play(playerCallback);
                        }
                    } else {
                        safeP.play2();
                    }
                    applyVolume(effectiveVolume(current() != null && current().video()));
                });
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[播放] ❌ 重播启动失败: " + t.getMessage(), t);
                if (opened != null) DurationCache.releasePlayer(opened);
                Platform.runLater(() -> {
                    if (ep == playEpoch) {
                        lastOpenPending = false;
                        hint(I18n.translate("preview.hint.playerFail"));
                        decodeFailureUi.show(I18n.translate("preview.overlay.decodeFail"));
                    }
                });
            }
        });
    }

    /** 停止播放并释放播放器，同时隐藏字幕。 */
    private void stopPlayer() {
        // Also raises playEpoch and clears the pending-open flag, so an open in flight releases
        // its player when it arrives. It differs from releasePlayerSession only in clearing the
        // subtitle text.
        Log.info(() -> "[PV-AUDIO] stopPlayer: player=" + (this.player != null));
        vinylVisualizer.hide();
        if (volumeFadeIn != null) { volumeFadeIn.stop(); volumeFadeIn = null; }
        playEpoch++; // 使进行中的异步打开失效
        lastOpenPending = false;
        playerCallback = null;
        if (subtitleLabel != null) { subtitleLabel.setVisible(false); subtitleLabel.setText(""); }
        if (this.player != null) { MediaPlayer p = this.player; this.player = null; DurationCache.releasePlayer(p); }
    }

    /** 释放播放器实例（不处理字幕）。 */
    private void releasePlayerSession() {
        Log.info(() -> "[PV-AUDIO] releasePlayerSession: 释放播放器实例");
        vinylVisualizer.hide();
        if (volumeFadeIn != null) { volumeFadeIn.stop(); volumeFadeIn = null; }
        playEpoch++;
        lastOpenPending = false;
        playerCallback = null;
        if (this.player != null) { MediaPlayer p = this.player; this.player = null; DurationCache.releasePlayer(p); }
    }

    @FXML
    private void onTogglePlay() {
        // Blocked during a track switch. After the end of a video it restarts through
        // replayCurrent. Otherwise it calls pause and reads isCancelled to decide which icon to
        // show, and pausing also stops the vinyl spin and brings the chrome back.
        Log.info(() -> "[PV-AUDIO] onTogglePlay: player=" + (player != null) + " finished=" + videoFinished);
        if (trackSwitching) {
            hint(I18n.translate("preview.hint.trackSwitching"));
            return;
        }
        if (player != null) {
            if (videoFinished) {
                replayCurrent();
            } else {
                player.pause();
                boolean paused = player.isCancelled();
                Log.info(() -> "[PV-AUDIO] 暂停/恢复 → paused=" + paused);
                playIcon.setIconLiteral(paused ? "fltrmz-play-24" : "fltrmz-pause-24");
                if (plPlayIcon != null)
                    plPlayIcon.setIconLiteral(paused ? "fltrmz-play-24" : "fltrmz-pause-24");
                if (paused) {
                    if (current().audio()) vinylVisualizer.stopSpin();
                    cancelVideoAutoHide();
                    if (!chromeVisible) {
                        showVideoChrome();
                    }
                } else {
                    if (current().audio()) vinylVisualizer.startSpin();
                    if (videoAutoHideScene()) {
                        startVideoAutoHide();
                    }
                }
            }
        }
    }

    private void onMediaClick(MouseEvent e) {
        // A double click on an image toggles actual size and fit with Ctrl, and otherwise
        // maximizes unless in fullscreen. On video, the second click cancels the delayed
        // single-click toggle from the first.
        if (e.getButton() != MouseButton.PRIMARY) return;
        if (e.getClickCount() == 2) {
            // 双击图片
            if (current().image()) {
                if (e.isControlDown()) {
                    // Ctrl+双击：切换显示模式（实际大小/适应窗口）
                    scaleFollowFit = !scaleFollowFit;
                    if (!scaleFollowFit) displayScale = 1.0;  // 实际像素
                    panX = 0; panY = 0;
                    applyTransform(frontLayer(), current());
                    requestDecodeTier();
                    hint(I18n.translate(scaleFollowFit ? "preview.hint.fitWindow" : "preview.hint.actualSize"));
                    updatePanCursor();
                } else {
                    // 普通双击：未全屏时最大化
                    if (stage == null || !stage.isFullScreen()) {
                        onPvMaximize();
                    }
                }
                return;
            }
            // 视频双击：取消延迟的单击，未全屏时最大化
            if (current().video() && (stage == null || !stage.isFullScreen())) {
                cancelMediaClick();
                onPvMaximize();
                return;
            }
        }
        if (player != null && current().video()) {
            // 延迟播放/暂停，以便区分双击
            scheduleMediaTogglePlay();
        } else if (player != null && current().audio()) {
            // 音频直接切换播放/暂停
            onTogglePlay();
        }
    }

    private void scheduleMediaTogglePlay() {
        // Each click restarts the same timer. The captured renderToken makes a toggle scheduled
        // before navigation do nothing.
        if (mediaClickDelay == null) {
            mediaClickDelay = new PauseTransition(Duration.millis(250));
        }
        mediaClickDelay.stop();
        long tok = renderToken;
        mediaClickDelay.setOnFinished(e -> onScheduledTogglePlay(tok, e));
        mediaClickDelay.playFromStart();
    }

    private void cancelMediaClick() {
        if (mediaClickDelay != null) mediaClickDelay.stop();
    }

    /**
     * 音量/静音切换：翻转 {@link #sessionMute}，其回调 {@link #applyMuteToPlayer} 同步到播放器。
     */
    @FXML private void onToggleMute() {
        // Only flips the state; the BooleanToggle callback pushes it to the player and the icon.
        sessionMute.toggle();
    }

    @FXML
    private void onPlPrevTrack() {
        // Wraps around: from the first entry it goes to the last. An item not in the list counts
        // as position 0 and so also goes to the last.
        if (playlistItems.isEmpty()) {
            org.cyrafen.util.Log.info(() -> "[播放列表] 上一首：播放列表为空");
            return;
        }
        PhotoItem next;
        switch (playMode) {
            case SHUFFLE -> {
                next = pickRandomPlaylistItem();
            }
            default -> {
                int curIdx = playlistItems.indexOf(current());
                if (curIdx < 0) curIdx = 0;
                int nextIdx = curIdx > 0 ? curIdx - 1 : playlistItems.size() - 1;
                next = playlistItems.get(nextIdx);
            }
        }
        navigateToPlaylistItem(next);
    }

    @FXML
    private void onPlNextTrack() {
        // Wraps around: from the last entry it goes to the first. An item not in the list counts
        // as -1 and goes to the first.
        if (playlistItems.isEmpty()) {
            org.cyrafen.util.Log.info(() -> "[播放列表] 下一首：播放列表为空");
            return;
        }
        PhotoItem next;
        switch (playMode) {
            case SHUFFLE -> {
                next = pickRandomPlaylistItem();
            }
            default -> {
                int curIdx = playlistItems.indexOf(current());
                if (curIdx < 0) curIdx = -1;
                int nextIdx = (curIdx < playlistItems.size() - 1) ? curIdx + 1 : 0;
                next = playlistItems.get(nextIdx);
            }
        }
        navigateToPlaylistItem(next);
    }

    /**
     * 随机挑选一个与当前项不同的播放列表项（仅一项时直接返回它）。
     */
    private PhotoItem pickRandomPlaylistItem() {
        // Draws until the pick differs from the current item by equals; a one-item list returns
        // that item directly.
        if (playlistItems.size() == 1) return playlistItems.get(0);
        PhotoItem cur = current();
        while (true) {
            PhotoItem pick = playlistItems.get(
                ThreadLocalRandom.current().nextInt(playlistItems.size()));
            if (!pick.equals(cur)) return pick;
        }
    }

    private void navigateToPlaylistItem(PhotoItem target) {
        // An item not in photos, or the one already shown, changes nothing.
        int targetIdx = photos.indexOf(target);
        org.cyrafen.util.Log.info(() -> "[PV-AUDIO] navigateToPlaylistItem: 目标=" + target.name() + " index=" + targetIdx + " currentIndex=" + index);
        if (targetIdx >= 0 && targetIdx != index) {
            lastNavTime = System.currentTimeMillis();
            index = targetIdx;
            render();
        }
    }

    /**
     * 切换影院氛围：{@code on=true} 时 root 加 {@code .cinema} 样式类，氛围底板淡入；
     * 否则移除样式类，底板淡出。
     */
    private void applyCinema(boolean on) {
        // Returns early unless the state changes or this is the very first call. The first call
        // sets the backdrop directly; later calls fade it over 220 ms.
        if (cinemaBackdrop == null) return;
        if (cinemaOn == on && cinemaPrimed) return;
        cinemaOn = on;
        if (on) {
            if (!root.getStyleClass().contains("cinema")) root.getStyleClass().add("cinema");
        } else {
            root.getStyleClass().remove("cinema");
        }
        if (cinemaFade != null) cinemaFade.stop();
        if (!cinemaPrimed) {
            // 首次：直接置终态，不做动画。
            cinemaPrimed = true;
            cinemaBackdrop.setOpacity(on ? 1.0 : 0.0);
            return;
        }
        // 后续：220ms 淡入（进入）/淡出（退出）。
        cinemaFade = new FadeTransition(Duration.millis(220), cinemaBackdrop);
        cinemaFade.setToValue(on ? 1.0 : 0.0);
        cinemaFade.setInterpolator(on ? Interpolator.EASE_OUT : Interpolator.EASE_IN);
        cinemaFade.play();
    }

    /**
     * 按媒体类型（视频/音频/图片）切换 chrome：影院氛围、底部栏、视频工具按钮、
     * 音轨/字幕与旋转按钮、视频条以及胶卷带显隐，随后重算布局。
     */
    private void switchMediaMode(PhotoItem photo) {
        // Sets currentMediaType first, because the helpers called afterwards read it to decide
        // which controls to show.
        if (photo.video()) {
            currentMediaType = "video";
            applyCinema(true);
            root.getStyleClass().remove("audio-mode");
            bottomBar.setVisible(false);
            bottomBar.setManaged(false);
            setVideoToolButtonsVisible(true);
            updateTrackButtonsState();  // video → 显示音轨/字幕按钮
            setRotateButtonsVisible(true); // video → 显示旋转按钮（含视频区块旋转按钮）
            setVideoBarVisible(true);
        } else if (photo.audio()) {
            currentMediaType = "audio";
            applyCinema(false);
            if (!root.getStyleClass().contains("audio-mode")) root.getStyleClass().add("audio-mode");
            bottomBar.setVisible(true);
            bottomBar.setManaged(true);
            setVideoToolButtonsVisible(false);
            updateTrackButtonsState();  // audio → 隐藏音轨/字幕按钮
            setRotateButtonsVisible(false); // audio → 隐藏旋转按钮
            setVideoBarVisible(true);
        } else {
            currentMediaType = "image";
            applyCinema(false);
            root.getStyleClass().remove("audio-mode");
            bottomBar.setVisible(true);
            bottomBar.setManaged(true);
            setVideoToolButtonsVisible(false);
            updateTrackButtonsState();  // image → 隐藏音轨/字幕按钮
            setRotateButtonsVisible(true); // image → 仅显示底部旋转按钮
            setVideoBarVisible(false);
        }

        // 音频模式不显示胶卷带；其他模式在 chrome 可见时显示。
        filmEnabled = !"audio".equals(currentMediaType);
        boolean showFilm = filmEnabled && chromeVisible;
        if (filmStrip != null) filmStrip.setVisible(showFilm);
        // chrome 显隐变更 → 重算 barSpace 与视频尺寸。
        updateBarSpace();
        rebindVideoViewHeight();
        applyBottomInset();
        applyMediaTranslate();
        // A maximized window is re-fitted because video uses full screen bounds and other kinds
        // use visual bounds.
        if (pvNormalBounds != null) {
            applyMaximizedBounds();
        }
        // 布局完成后再重算一次。
        Platform.runLater(() -> {
            contentPane.applyCss();
            contentPane.layout();
            applyBottomInset();
            updateBarSpace();
            rebindVideoViewHeight();
            applyMediaTranslate();
        });
        if (showFilm) filmStripView.refresh(false);
        org.cyrafen.util.Log.info(() -> "[PV-STYLE] switchMediaMode type=" + currentMediaType);
        org.cyrafen.util.Log.info(() -> "[PV-STYLE] pvMinBtn: classes=" + pvMinBtn.getStyleClass() + " inline=" + pvMinBtn.getStyle() + " bg=" + pvMinBtn.getBackground());
        org.cyrafen.util.Log.info(() -> "[PV-STYLE] pvMaxBtn: classes=" + pvMaxBtn.getStyleClass() + " inline=" + pvMaxBtn.getStyle() + " bg=" + pvMaxBtn.getBackground());
        org.cyrafen.util.Log.info(() -> "[PV-STYLE] pvCloseBtn: classes=" + pvCloseBtn.getStyleClass() + " inline=" + pvCloseBtn.getStyle() + " bg=" + pvCloseBtn.getBackground());
        if (playlistShowing) applyPlaylistControlStyles();

        if (videoAutoHideScene()) startVideoAutoHide();
        Platform.runLater(() -> {
            org.cyrafen.util.Log.info(() -> "[PV-STYLE][deferred] pvMinBtn fills=" + bgFills(pvMinBtn) + " inline=" + pvMinBtn.getStyle());
            org.cyrafen.util.Log.info(() -> "[PV-STYLE][deferred] pvMaxBtn fills=" + bgFills(pvMaxBtn) + " inline=" + pvMaxBtn.getStyle());
            org.cyrafen.util.Log.info(() -> "[PV-STYLE][deferred] pvCloseBtn fills=" + bgFills(pvCloseBtn) + " inline=" + pvCloseBtn.getStyle());
            org.cyrafen.util.Log.info(() -> "[PV-STYLE][deferred] playlistControls fills=" + bgFills(playlistControls) + " inline=" + playlistControls.getStyle());
        });
    }

    /**
     * 视频工具按钮（分隔符/收藏/信息/删除/最大化）显隐，visible 与 managed 同设。
     */
    private void setVideoToolButtonsVisible(boolean show) {
        if (videoToolSep != null) { videoToolSep.setVisible(show); videoToolSep.setManaged(show); }
        if (videoFavBtn != null) { videoFavBtn.setVisible(show); videoFavBtn.setManaged(show); }
        if (videoInfoBtn != null) { videoInfoBtn.setVisible(show); videoInfoBtn.setManaged(show); }
        if (videoDeleteBtn != null) { videoDeleteBtn.setVisible(show); videoDeleteBtn.setManaged(show); }
        if (videoMaximizeBtn != null) { videoMaximizeBtn.setVisible(show); videoMaximizeBtn.setManaged(show); }
    }

    /**
     * 音轨/字幕按钮状态：仅视频模式可见；字幕按钮始终可用，
     * 音轨按钮在播放器报告至少一条音轨时才可用。
     */
    private void updateTrackButtonsState() {
        // Runs on every mode switch, when the player may still be null and the audio button is
        // therefore disabled, and again from onPlaying once the streams are known.
        boolean isVideo = "video".equals(currentMediaType);

        // 左侧分隔符随视频模式显隐
        if (trackSepLeft != null) {
            trackSepLeft.setVisible(isVideo);
            trackSepLeft.setManaged(isVideo);
        }

        // 字幕按钮：手动打开文件，始终可用
        if (subtitleBtn != null) {
            subtitleBtn.setVisible(isVideo);
            subtitleBtn.setManaged(isVideo);
            subtitleBtn.setDisable(false);
        }

        // 音轨按钮：有音轨时才可用
        if (audioTrackBtn != null) {
            audioTrackBtn.setVisible(isVideo);
            audioTrackBtn.setManaged(isVideo);
            if (isVideo && player != null) {
                try {
                    int audioStreams = player.getAudioStreamCount();
                    List<?> trackNamesTmp = player.getAudioTrackNames();
                    org.cyrafen.util.Log.info(() -> "[PV-TRACK][DIAG] updateTrackButtons: audioTrackCount=" + audioStreams + " audioTracks=" + trackNamesTmp);
                    audioTrackBtn.setDisable(audioStreams < 1);
                } catch (Exception e) {
                    org.cyrafen.util.Log.warn(() -> "[PV-TRACK][DIAG] updateTrackButtons异常: " + e.getMessage());
                    audioTrackBtn.setDisable(true);
                }
            } else {
                // 非视频或播放器未就绪：禁用
                audioTrackBtn.setDisable(true);
            }
        }
    }

    /**
     * 旋转按钮显隐：底部左/右旋按钮随 {@code show}；视频区块的旋转按钮
     * 仅在 {@code show} 且为视频模式时显示。
     */
    private void setRotateButtonsVisible(boolean show) {
        // The bottom buttons follow show directly; the video-bar copies appear only when show is
        // true and the mode is video.
        if (rotateLeftBtn != null) {
            rotateLeftBtn.setVisible(show);
            rotateLeftBtn.setManaged(show);
        }
        if (rotateRightBtn != null) {
            rotateRightBtn.setVisible(show);
            rotateRightBtn.setManaged(show);
        }
        boolean isVideo = "video".equals(currentMediaType);
        if (videoRotateLeftBtn != null) {
            videoRotateLeftBtn.setVisible(show && isVideo);
            videoRotateLeftBtn.setManaged(show && isVideo);
        }
        if (videoRotateRightBtn != null) {
            videoRotateRightBtn.setVisible(show && isVideo);
            videoRotateRightBtn.setManaged(show && isVideo);
        }
    }

    /** 字符串 UTF-8 字节的十六进制表示。 */
    private static String toHex(String s) {
        try {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder(b.length * 3);
            for (byte x : b) sb.append(String.format("%02X ", x));
            return sb.toString().trim();
        } catch (Exception e) { return "?"; }
    }

    /**
     * 字幕按钮 → 文件选择器 → 加载所选外部字幕文件，并记住所在目录。
     */
    private void openSubtitleFile() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle(org.cyrafen.I18n.translate("preview.track.openFile"));
        fc.getExtensionFilters().addAll(
                new javafx.stage.FileChooser.ExtensionFilter(org.cyrafen.I18n.translate("preview.filter.subtitle"),
                        "*.srt", "*.ass", "*.ssa", "*.sub", "*.idx", "*.vtt"),
                new javafx.stage.FileChooser.ExtensionFilter(org.cyrafen.I18n.translate("preview.filter.subtitleSrt"), "*.srt"),
                new javafx.stage.FileChooser.ExtensionFilter(org.cyrafen.I18n.translate("preview.filter.subtitleAss"), "*.ass", "*.ssa"),
                new javafx.stage.FileChooser.ExtensionFilter(org.cyrafen.I18n.translate("common.filter.all"), "*.*"));
        // The last directory is used only if it still exists as a directory.
        if (lastSubtitleDir != null && lastSubtitleDir.isDirectory()) fc.setInitialDirectory(lastSubtitleDir);
        java.io.File f = fc.showOpenDialog(subtitleBtn.getScene().getWindow());
        if (f == null) return;
        lastSubtitleDir = f.getParentFile();
        lastSubtitleFile = f;
        loadExternalSubtitle(f, subtitleEncoding);
    }

    private void loadExternalSubtitle(java.io.File file, String enc) {
        if (file == null || !file.exists()) return;
        org.cyrafen.util.Log.info(() -> "[PV-TRACK] 外部字幕加载（阶段 3.5）: " + file.getName());
        hint(org.cyrafen.I18n.formatMessage("preview.hint.subtitleLoaded", file.getName()));
    }

    private void applyPlaylistControlStyles() {
        boolean video = "video".equals(currentMediaType);
        org.cyrafen.util.Log.info(() -> "[PV-STYLE] applyPlaylistControlStyles: video=" + video + " playlistControls.classes=" + playlistControls.getStyleClass() + " inline=" + playlistControls.getStyle() + " bg=" + playlistControls.getBackground());
        // A panel whose margin was never set has never been opened, so there is nothing to
        // restyle.
        if (StackPane.getMargin(playlistPanel) == null) return;
        double bottom = video ? 60 : 120;
        // 底部边距再加上胶卷带占用的高度
        bottom += filmInset();
        StackPane.setMargin(playlistPanel, new javafx.geometry.Insets(5, 3, bottom, 0));
        playlistPanel.prefHeightProperty().unbind();
        playlistPanel.maxHeightProperty().unbind();
        // 面板高度 = 窗口高度 − top(5) − bottom − 底部边距(5)
        playlistPanel.prefHeightProperty().bind(
            root.heightProperty().subtract(5 + bottom + 5)
        );
        playlistPanel.maxHeightProperty().bind(
            root.heightProperty().subtract(5 + bottom + 5)
        );
    }

    private void updateBarSpace() {
        // Audio uses a fixed 125 and unlaid-out bars a fallback of 80. Otherwise a top bar of 40
        // and a bottom bar of 70 give 40 + 70 + 20 − 56 = 74.
        if ("audio".equals(currentMediaType)) {
            barSpace = 125;
            return;
        }
        double topH = topChromeHeight();
        double bottomH = bottomChromeHeight();
        if (topH <= 0 || bottomH <= 0) {
            barSpace = 80; // 未布局完成降级
            return;
        }
        barSpace = Math.max(0, topH + bottomH + 20 - 56);

        org.cyrafen.util.Log.info(() -> "[PV-PREV] updateBarSpace(" + currentMediaType + "): top=" + (int)topH
                + " bottom=" + (int)bottomH + " → barSpace=" + (int)barSpace
                + " 目标空隙=10px");
    }

    /**
     * 按当前 barSpace 重新计算视频显示尺寸。
     */
    private void rebindVideoViewHeight() {
        updateVideoFit();
    }

    /**
     * mediaPane 的物理像素尺寸 [w,h]：逻辑尺寸乘以窗口所在屏幕（取不到时为主屏）的输出缩放；
     * 查询失败时按 1 倍计算。
     */
    private int[] mediaPanePhysicalSize() {
        // Uses the screen containing the stage's top-left point, or the primary screen; if the
        // scale query fails, 1 is used.
        javafx.scene.layout.StackPane src = mediaPane;
        if (src == null) return new int[]{0, 0};
        double scaleX = 1, scaleY = 1;
        try {
            javafx.stage.Screen s = javafx.stage.Screen.getPrimary();
            if (stage != null) {
                java.util.List<javafx.stage.Screen> list = javafx.stage.Screen.getScreensForRectangle(
                        stage.getX(), stage.getY(), 1, 1);
                if (!list.isEmpty()) s = list.get(0);
            }
            scaleX = s.getOutputScaleX();
            scaleY = s.getOutputScaleY();
        } catch (Throwable ignored) {}
        return new int[]{
                (int) Math.round(src.getWidth() * scaleX),
                (int) Math.round(src.getHeight() * scaleY)
        };
    }

    /**
     * 视频模式下把 mediaPane 的物理尺寸上报给播放器。
     */
    private void maybeUpdateOutputTier() {
        // Only video needs the pane's physical size, which the player receives to pick its output
        // size.
        if (player == null || !"video".equals(currentMediaType)) return;
        int[] p = mediaPanePhysicalSize();
        player.setPhysicalSize(p[0], p[1]);
    }

    /**
     * 按 mediaPane 可用区域（高度扣除 barSpace 与 56px）计算视频显示尺寸：
     * 可用区域小于原生尺寸时等比缩小；否则跟随窗口时最多放大 2 倍，手动时按 videoScaleFactor。
     * videoRotSwap 时 fit 宽高对调。原生尺寸未知时占满可用区域。
     */
    private void updateVideoFit() {
        // Example: a 1280×720 video in 1600×800 of space has fitScale min(1.25, 1.11) = 1.11.
        // Following the window gives 1422×800, a manual 1.0 gives 1280×720, and a space 1000 px
        // wide shrinks the video to 0.78.
        if (videoView == null) return;
        double viewW = (mediaPane.getWidth() > 40) ? mediaPane.getWidth() : 1400;
        double viewH = (mediaPane.getHeight() > 40) ? mediaPane.getHeight() : 900;
        double videoH = viewH - barSpace - 56;
        int fitW;
        int fitH;
        if (videoNativeWidth > 0 && videoNativeHeight > 0) {
            double fitScale = Math.min(viewW / videoNativeWidth, videoH / videoNativeHeight);
            double scale;
            if (fitScale < 1.0) {
                scale = fitScale;
            } else if (videoFollowWindow) {
                scale = Math.min(fitScale, 2.0);
            } else {
                scale = Math.min(videoScaleFactor, fitScale);
            }
            fitW = (int) (videoNativeWidth * scale);
            fitH = (int) (videoNativeHeight * scale);
            if (videoRotSwap) {
                videoView.setFitWidth(fitH);
                videoView.setFitHeight(fitW);
            } else {
                videoView.setFitWidth(fitW);
                videoView.setFitHeight(fitH);
            }
        } else {
            // 原生尺寸未知：占满可用区域
            fitW = (int) viewW;
            fitH = (int) videoH;
            videoView.setFitWidth(viewW);
            videoView.setFitHeight(videoH);
        }
        if (fitW != lastFitW || fitH != lastFitH) {
            lastFitW = fitW; lastFitH = fitH;
            org.cyrafen.util.Log.info(() -> "[PV-PREV] updateVideoFit: " + fitW + "×" + fitH
                    + (videoNativeWidth > 0 ? " (native=" + videoNativeWidth + "×" + videoNativeHeight + ")" : " (适配视口)"));
        }
        updateSubtitleLabelLayout(); // 视频尺寸变化后同步重算字幕位置
    }

    /**
     * 将 src（oldW×oldH，每像素 4 字节）按最近邻缩放写入 dst（newW×newH）。
     * 参数无效或缓冲区容量不足时不做任何事。
     */
    private static void prefillScaled(java.nio.ByteBuffer src, int oldW, int oldH,
                                      java.nio.ByteBuffer dst, int newW, int newH) {
        // Nearest-neighbour copy of whole 4-byte pixels: going from 4 to 8 columns maps
        // destination columns to 0, 0, 1, 1, 2, 2, 3, 3. Too-small buffers or non-positive sizes
        // leave the destination untouched.
        if (src == null || dst == null || oldW <= 0 || oldH <= 0 || newW <= 0 || newH <= 0) return;
        if (src.capacity() < oldW * oldH * 4 || dst.capacity() < newW * newH * 4) return;
        java.nio.IntBuffer s = src.asIntBuffer();
        java.nio.IntBuffer d = dst.asIntBuffer();
        int[] xMap = new int[newW];
        // 用 long 乘法避免大尺寸时溢出。
        for (int x = 0; x < newW; x++) xMap[x] = Math.min(oldW - 1, (int) ((long) x * oldW / newW));
        for (int y = 0; y < newH; y++) {
            int sRow = Math.min(oldH - 1, (int) ((long) y * oldH / newH)) * oldW;
            int dRow = y * newW;
            for (int x = 0; x < newW; x++) {
                d.put(dRow + x, s.get(sRow + xMap[x]));
            }
        }
    }

    /**
     * 按实际渲染的视频框计算字幕字号、换行宽度与底部边距。
     */
    private void updateSubtitleLabelLayout() {
        // Example: a 1000 px video box gives a 35 px font, and a 400 px box gives 14, raised to
        // 22. Wrapping is the video width − 40 within 160..1200. The text bottom sits 16 px above
        // the lower of pane and video bottom, but never above video top plus one line.
        if (subtitleLabel == null || mediaPane == null || videoView == null) {
            return;
        }
        double paneH = mediaPane.getHeight();
        if (paneH <= 40) { // 布局未稳定
            return;
        }
        // 字幕按实际渲染视频框定位
        javafx.geometry.Bounds vb = videoView.getBoundsInParent();
        double vw = vb.getWidth();
        double vh = vb.getHeight();
        if (vw <= 0 || vh <= 0) {
            return;
        }
        if (player != null) {
            // The player is told the rendered video height and the same 16 px gap.
            player.setSubtitleOffset(vh, 16.0);
        }
        // 字号按实际视频框高度等比：3.5%，限 22-44
        double fontSize = Math.max(22, Math.min(44, Math.round(vh * 0.035)));
        if (Math.abs(subtitleLabel.getFont().getSize() - fontSize) > 0.5) {
            subtitleLabel.setFont(Font.font("System", fontSize));
        }
        // 换行宽度 = 视频宽 - 40，限 160-1200
        subtitleLabel.setWrappingWidth(Math.max(160, Math.min(1200, vw - 40)));
        // 底边钳到容器内：min(容器底, 视频底) - 16
        double renderedBottom = Math.min(paneH, vb.getMaxY());
        double bottom = renderedBottom - 16;
        // 底边不高于视频顶 + 文本高度
        double lineH = subtitleLabel.getLayoutBounds().getHeight();
        double baseline = vb.getMinY() + lineH;
        if (bottom < baseline) {
            bottom = baseline;
        }
        double marginBottom = Math.max(0, paneH - bottom);
        Insets mg = StackPane.getMargin(subtitleLabel);
        if (mg == null || Math.abs(mg.getBottom() - marginBottom) > 0.5) {
            StackPane.setMargin(subtitleLabel, new Insets(
                    0, mg == null ? 20 : mg.getRight(),
                    marginBottom,
                    mg == null ? 20 : mg.getLeft()));
        }
        if (Math.abs(subtitleLabel.getTranslateY()) > 0.01) {
            subtitleLabel.setTranslateY(0);
        }
        // 仅关键量变化时记录日志
        if (Math.abs(lastSubLayoutPaneH - paneH) > 1.0
                || Math.abs(lastSubLayoutFont - fontSize) > 0.5
                || Math.abs(lastSubLayoutMargin - bottom) > 1.0) {
            lastSubLayoutPaneH = paneH;
            lastSubLayoutFont = fontSize;
            lastSubLayoutMargin = bottom;
            final double fb = bottom;
            Log.info(() -> "[PV-PREV][SUB-LAYOUT] paneH=" + (int) paneH
                    + " videoH=" + (int) vh
                    + " font=" + (int) fontSize
                    + " gap=16" + " bottom=" + (int) fb
                    + " margin=" + (int) marginBottom);
        }
    }

    /** 视频缩放右键菜单；窗口放不下视频原尺寸时不弹出。 */
    private void showVideoScaleMenu(double screenX, double screenY) {
        // Offered only when the video is known and at least its native size fits, since every
        // option in this menu is 1× or more.
        if (videoNativeWidth <= 0 || videoNativeHeight <= 0) {
            return;
        }
        double mw = mediaPane.getWidth() > 40 ? mediaPane.getWidth() : 1400;
        double mh = mediaPane.getHeight() > 40 ? mediaPane.getHeight() : 900;
        double availH = mh - barSpace - 56;
        double fit = Math.min(mw / videoNativeWidth, availH / videoNativeHeight);
        if (fit < 1.0) {
            return; // 窗口放不下视频原尺寸，无放大空间
        }
        ContextMenu cm = new ContextMenu();
        RadioMenuItem follow = new RadioMenuItem(I18n.translate("preview.video.scale.fit"));
        RadioMenuItem x1 = new RadioMenuItem(I18n.translate("preview.video.scale.original"));
        RadioMenuItem x15 = new RadioMenuItem(I18n.translate("preview.video.scale.x15"));
        RadioMenuItem x2 = new RadioMenuItem(I18n.translate("preview.video.scale.x2"));
        ToggleGroup tgV = new ToggleGroup();
        follow.setToggleGroup(tgV);
        x1.setToggleGroup(tgV);
        x15.setToggleGroup(tgV);
        x2.setToggleGroup(tgV);
        // 选中项按 videoFollowWindow + videoScaleFactor 派生
        if (videoFollowWindow) {
            follow.setSelected(true);
        } else {
            (Math.abs(videoScaleFactor - 1.0) < 0.01 ? x1
                    : Math.abs(videoScaleFactor - 1.5) < 0.01 ? x15 : x2).setSelected(true);
        }
        follow.setOnAction(ev -> setVideoFitMode(true));
        x1.setOnAction(ev -> setVideoScale(1.0));
        x15.setOnAction(ev -> setVideoScale(1.5));
        x2.setOnAction(ev -> setVideoScale(2.0));
        cm.getItems().addAll(follow, x1, x15, x2);
        cm.show(mediaPane, screenX, screenY);
    }

    private void setVideoScale(double f) {
        // A fixed factor stops following the window; updateVideoFit still caps it at the fit
        // scale.
        videoFollowWindow = false; // 固定态，不跟随窗口
        videoScaleFactor = f;
        Log.info(() -> "[PV-PREV] 视频缩放档位：固定 " + f + "×（不跟随窗口）");
        updateVideoFit();
    }

    private void setVideoFitMode(boolean fit) {
        videoFollowWindow = fit;
        Log.info(() -> "[PV-PREV] 视频缩放档位：适应窗口（跟随窗口，上限 2.0×）");
        updateVideoFit();
    }

    /**
     * 视频时 videoBar 贴近底边，其他媒体时上移给 bottomBar 让位；影卷显示时再加上影卷占位。
     */
    private void adjustVideoBarMargin() {
        // The bar gap is 10 px for video and 62 px for other kinds, plus strip space. Side and top
        // margins keep their previous values, or default to 90 and 0 when none were set.
        if (videoBar == null) {
            return;
        }
        double bottomGap = "video".equals(currentMediaType) ? 10.0 : 62.0;
        bottomGap += filmInset();
        Insets prev = StackPane.getMargin(videoBar);
        double l = prev != null ? prev.getLeft() : 90;
        double r = prev != null ? prev.getRight() : 90;
        double t = prev != null ? prev.getTop() : 0;
        StackPane.setMargin(videoBar, new Insets(t, l, bottomGap, r));
    }

    /** 影卷 chrome 显示时 mediaPane/bottomBar 底侧让出 filmH+10(buffer)=104。 */
    private double filmInset() {
        // 104 px while the strip is enabled and the chrome is visible, and 0 otherwise.
        return (filmEnabled && chromeVisible) ? 94 + 10 : 0;
    }

    /** 按 filmInset 让 mediaPane/bottomBar 底边避开影卷，并按媒体类型放置关闭钮。 */
    private void applyBottomInset() {
        // Video puts the close button inside the video bar. Other kinds place it at contentPane's
        // bottom right, raised by the strip inset plus the bottom bar's padding and border, so it
        // lines up with that bar.
        final double inset = filmInset();
        StackPane.setMargin(mediaPane, new Insets(0, 0, inset, 0));
        StackPane.setMargin(bottomBar, new Insets(0, 0, inset, 0));
        if (closeBtn != null) {
            if ("video".equals(currentMediaType)) {
                // 视频：关闭钮移入 videoBar
                moveCloseBtnInto(videoBar);
                HBox.setMargin(closeBtn, new Insets(0, 0, 0, 6));
            } else {
                // 其他：关闭钮移到 contentPane 右下角，与 bottomBar 底对齐
                moveCloseBtnInto(null);
                StackPane.setMargin(closeBtn, new Insets(0, 18,
                        inset + btnBaseline(bottomBar), 0));
            }
        }
        adjustVideoBarMargin();
    }

    /** 栏底部 padding 与最宽底边框之和。 */
    private static double btnBaseline(javafx.scene.layout.Region bar) {
        // Adds the bottom padding to the widest bottom border stroke, so a bar with 8 px padding
        // and a 1 px border gives 9.
        if (bar == null) {
            return 0;
        }
        double b = bar.getPadding() != null ? bar.getPadding().getBottom() : 0;
        javafx.scene.layout.Border border = bar.getBorder();
        if (border != null) {
            double bw = 0;
            for (javafx.scene.layout.BorderStroke s : border.getStrokes()) {
                bw = Math.max(bw, s.getWidths().getBottom());
            }
            b += bw;
        }
        return b;
    }

    /**
     * 把 closeBtn 挪到目标面板（null 表示 contentPane），同步 managed 与对齐。
     */
    private void moveCloseBtnInto(javafx.scene.layout.Pane target) {
        // Returns early when already in place. Otherwise it removes the button from its old Pane
        // parent before adding it, and bottom-right alignment applies only in contentPane.
        if (closeBtn == null) {
            return;
        }
        javafx.scene.layout.Pane dst = target != null ? target : contentPane;
        javafx.scene.Parent cur = closeBtn.getParent();
        if (cur == dst) {
            return;
        }
        if (cur instanceof javafx.scene.layout.Pane p) {
            p.getChildren().remove(closeBtn);
        }
        dst.getChildren().add(closeBtn);
        closeBtn.setManaged(true);
        if (dst == contentPane) {
            StackPane.setAlignment(closeBtn, javafx.geometry.Pos.BOTTOM_RIGHT);
        }
        Log.info(() -> "[PV-CLOSE] moved into " + (dst == contentPane ? "contentPane" : "videoBar"));
    }

    /** videoBar 中首个可见按钮的高度；没有则为 -1。 */
    private double firstBarButtonHeight() {
        if (videoBar == null) {
            return -1;
        }
        for (javafx.scene.Node n : videoBar.getChildrenUnmodifiable()) {
            if (n instanceof javafx.scene.control.Button b && b.isVisible()) {
                return b.getHeight();
            }
        }
        return -1;
    }

    /** 影卷手动左/右卷。 */
    @FXML
    private void onFilmScrollLeft() {
        filmStripView.scrollLeft();
    }

    @FXML
    private void onFilmScrollRight() {
        filmStripView.scrollRight();
    }

    // =================================================================
    // 自动隐藏 chrome（视频场景）
    // 触发：任意指针移动即显示；2.5s 无移动隐藏。
    // =================================================================

    /** 视频自动隐藏场景：视频 + 放大或全屏态。 */
    private boolean videoAutoHideScene() {
        // Auto-hide applies only to video shown maximized or fullscreen.
        return "video".equals(currentMediaType)
                && (pvNormalBounds != null || (stage != null && stage.isFullScreen()));
    }

    /** 播放器正在播放。 */
    private boolean videoPlayingNow() {
        return player != null && player.isPlaying();
    }

    private void startVideoAutoHide() {
        // 仅播放中才计时隐藏
        if (!videoPlayingNow()) {
            return;
        }
        if (chromeAutoHide == null) {
            chromeAutoHide = new javafx.animation.PauseTransition(Duration.seconds(2.5));
            chromeAutoHide.setOnFinished(e -> {
                if (videoAutoHideScene() && videoPlayingNow()) {
                    hideVideoChrome();
                }
            });
        }
        chromeAutoHide.playFromStart();
    }

    private void cancelVideoAutoHide() {
        if (chromeAutoHide != null) {
            chromeAutoHide.stop();
        }
    }

    /** 指针活动：显示 chrome 并重新计时。 */
    private void onVideoMouseActivity() {
        // Any pointer activity in the auto-hide scene shows the chrome and restarts the 2.5 s
        // countdown.
        if (!videoAutoHideScene()) {
            return;
        }
        if (!chromeVisible) {
            showVideoChrome();
        }
        startVideoAutoHide();
    }

    private void hideVideoChrome() {
        // 顶栏/底栏/按钮全部淡出
        chromeVisible = false;
        fadeChromeElement(pvTitleBar, false);
        fadeChromeElement(topBar, false);
        fadeChromeElement(videoBar, false);
        fadeChromeElement(prevBtn, false);
        fadeChromeElement(nextBtn, false);
        fadeChromeElement(closeBtn, false);
        if (filmEnabled) {
            fadeChromeElement(filmStrip, false);
        }
        // 影卷隐藏后底边回贴底
        applyBottomInset();
        applyChromeLayout();
    }

    private void showVideoChrome() {
        chromeVisible = true;
        fadeChromeElement(pvTitleBar, true);
        fadeChromeElement(topBar, true);
        // The video bar returns only for video or audio, since image mode shows the bottom bar
        // instead.
        if ("video".equals(currentMediaType) || "audio".equals(currentMediaType)) {
            fadeChromeElement(videoBar, true);
        }
        fadeChromeElement(prevBtn, true);
        fadeChromeElement(nextBtn, true);
        fadeChromeElement(closeBtn, true);
        if (filmEnabled) {
            fadeChromeElement(filmStrip, true);
            filmStripView.refresh(false);
        }
        applyBottomInset();
        applyChromeLayout();
    }

    /** chrome 切换后回算布局。 */
    private void applyChromeLayout() {
        // Deferred so that it measures bars after the visibility and fade changes just requested.
        javafx.application.Platform.runLater(() -> {
            // 强制重新应用 CSS + 重新布局
            contentPane.applyCss();
            contentPane.layout();
            applyBottomInset();
            updateBarSpace();
            rebindVideoViewHeight();
            applyMediaTranslate();
        });
    }

    /**
     * 单个 chrome 元素的淡入/淡出（200ms）。同一节点的前次过渡先停止；
     * 淡入前设为可见/managed，淡出完成后才 setVisible(false)/managed(false)。
     */
    private void fadeChromeElement(javafx.scene.Node node, boolean show) {
        if (node == null) {
            return;
        }
        // Stopping the previous fade leaves the node at its current opacity, so a reversal
        // continues from there.
        FadeTransition prev = chromeFades.remove(node);
        if (prev != null) {
            prev.stop(); // 从当前 opacity 原地反向
        }
        if (show) {
            node.setVisible(true);
            node.setManaged(true);
        }
        FadeTransition fade = new FadeTransition(Duration.millis(200), node);
        fade.setToValue(show ? 1.0 : 0.0);
        if (!show) {
            fade.setOnFinished(e -> {
                node.setVisible(false);
                node.setManaged(false);
            });
        }
        chromeFades.put(node, fade);
        fade.play();
    }

    private void hint(String msg) {
        // One shared timer restarts on every call, so the newest message stays for 1.5 s after the
        // last hint.
        hintLabel.setText(msg);
        hintLabel.setVisible(true);
        if (hintHide == null) {
            hintHide = new PauseTransition(Duration.millis(1500));
            hintHide.setOnFinished(e -> hintLabel.setVisible(false));
        }
        hintHide.playFromStart();
    }

    /** 背景 fill 简表（用于布局调试）。 */
    private static String bgFills(javafx.scene.layout.Region r) {
        if (r == null) {
            return "null";
        }
        javafx.scene.layout.Background b = r.getBackground();
        if (b == null) {
            return "null-bg";
        }
        java.util.List<javafx.scene.layout.BackgroundFill> fills = b.getFills();
        if (fills == null || fills.isEmpty()) {
            return "empty-fills";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < fills.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fills.get(i).getFill());
        }
        return sb.append("]").toString();
    }

    /** 延时切换播放：世代未变且仍为视频时才执行。 */
    private void onScheduledTogglePlay(long epoch, ActionEvent e) {
        // Runs only if no render happened since the click and a video with a player is still
        // shown.
        if (epoch == renderToken && player != null && current().video()) {
            onTogglePlay();
        }
    }

    private void onSequenceSelected(ActionEvent e) {
        setPlayMode(PlayMode.SEQUENCE);
    }

    private void onSingleLoopSelected(ActionEvent e) {
        setPlayMode(PlayMode.SINGLE_LOOP);
    }

    private void onShuffleSelected(ActionEvent e) {
        setPlayMode(PlayMode.SHUFFLE);
    }

    private void onAudioTrackSelected(int trackId, String label, ActionEvent e) {
        // The player and epoch are captured up front. finally always clears trackSwitching on the
        // FX thread, even after navigation, so a stale switch cannot lock out later ones; the
        // result hint appears only if the epoch still matches.
        MediaPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        if (trackSwitching) {
            hint(I18n.translate("preview.hint.trackSwitching"));
            return;
        }
        int epoch = playEpoch;
        trackSwitching = true;
        hint(I18n.translate("preview.hint.trackSwitching"));
        DurationCache.submitRelease(() -> {
            boolean ok = false;
            try {
                if (epoch != playEpoch) {
                    return;
                }
                ok = currentPlayer.selectAudioTrack(trackId);
                final boolean finalOk = ok;
                Log.info(() -> "[PV-TRACK] 切换音轨: idx=" + trackId + " name=" + label + " ok=" + finalOk);
            } catch (java.lang.Exception ex) {
                Log.warn(() -> "[PV-TRACK] 切换音轨失败: " + ex.getMessage());
            } finally {
                final boolean finalOk = ok;
                Platform.runLater(() -> {
                    trackSwitching = false;
                    if (epoch != playEpoch) {
                        return;
                    }
                    hint(finalOk
                            ? I18n.formatMessage("preview.hint.audioTrackSwitched", label)
                            : I18n.translate("preview.hint.trackSwitchFail"));
                });
            }
        });
    }

    private void onSubtitleTrackSelected(int trackId, String label, ActionEvent e) {
        // Only FFmpegPlayer supports subtitle track choice; other players ignore the selection.
        // The flow otherwise matches the audio track switch.
        if (!(player instanceof FFmpegPlayer ff)) {
            return;
        }
        if (trackSwitching) {
            hint(I18n.translate("preview.hint.trackSwitching"));
            return;
        }
        int epoch = playEpoch;
        trackSwitching = true;
        hint(I18n.translate("preview.hint.trackSwitching"));
        DurationCache.submitRelease(() -> {
            boolean ok = false;
            try {
                if (epoch != playEpoch) {
                    return;
                }
                ok = ff.selectSubtitleTrack(trackId);
                final boolean finalOk = ok;
                Log.info(() -> "[PV-TRACK] 切换字幕: idx=" + trackId + " name=" + label + " ok=" + finalOk);
            } catch (java.lang.Exception ex) {
                Log.warn(() -> "[PV-TRACK] 切换字幕失败: " + ex.getMessage());
            } finally {
                final boolean finalOk = ok;
                Platform.runLater(() -> {
                    trackSwitching = false;
                    if (epoch != playEpoch) {
                        return;
                    }
                    hint(finalOk
                            ? I18n.formatMessage("preview.hint.subtitleSwitched", label)
                            : I18n.translate("preview.hint.trackSwitchFail"));
                });
            }
        });
    }

    private void onSubtitleDisableSelected(int trackId, ActionEvent e) {
        // trackId is the index that was current when the menu was built; -1 means subtitles were
        // already off, so nothing is submitted.
        if (trackId == -1) {
            return;
        }
        if (!(player instanceof FFmpegPlayer ff)) {
            return;
        }
        if (trackSwitching) {
            hint(I18n.translate("preview.hint.trackSwitching"));
            return;
        }
        int epoch = playEpoch;
        trackSwitching = true;
        hint(I18n.translate("preview.hint.trackSwitching"));
        DurationCache.submitRelease(() -> {
            boolean ok = false;
            try {
                if (epoch != playEpoch) {
                    return;
                }
                ok = ff.selectSubtitleTrack(-1);
            } catch (java.lang.Exception ex) {
                Log.warn(() -> "[PV-TRACK] 关闭字幕失败: " + ex.getMessage());
            } finally {
                final boolean finalOk = ok;
                Platform.runLater(() -> {
                    trackSwitching = false;
                    if (epoch != playEpoch) {
                        return;
                    }
                    hint(finalOk
                            ? I18n.translate("preview.hint.subtitleDisabled")
                            : I18n.translate("preview.hint.trackSwitchFail"));
                });
            }
        });
    }

    private void onVolumePersistTimer(ActionEvent e) {
        persistVolumeNow();
    }

    private void onFadeVolumeDone(MediaPlayer p, Runnable next, ActionEvent e) {
        // The follow-up runs only if the faded player is still attached; otherwise it is skipped.
        if (player == p) {
            next.run();
        }
    }

    private void onFadeVolumeStep(MediaPlayer p, int[] v, ActionEvent e) {
        // Steps stop once another player is attached, leaving the new player's volume alone.
        if (player != p) {
            return;
        }
        v[0] = Math.max(v[0] - 10, 0);
        p.setVolume(v[0]);
    }

    private void onFadeInFinished(int target, ActionEvent event) {
        // Clears the field and sets the exact target volume, since the steps may stop short of it.
        volumeFadeIn = null;
        applyVolume(target);  // 收口校准到精确目标音量
    }

    private void stepFadeIn(int[] level, int step, int target, ActionEvent event) {
        // Each step adds one chunk and caps at the target, so the last step never overshoots.
        if (player == null) return;
        level[0] = Math.min(level[0] + step, target);
        player.setVolume(level[0]);
    }

    private void onOpenTimeout(int epoch, ActionEvent event) {
        // 代际吻合且仍在等待起播 ⇒ 按不可播放处理
        if (epoch != playEpoch || !lastOpenPending) return;
        this.lastOpenPending = false;
        Log.warn(() -> "[播放] 后台起播超时（>20.0s），按不可播放处理");
        playEpoch++;
        hint(I18n.translate("preview.hint.playerFail"));
        decodeFailureUi.report(I18n.translate("preview.overlay.decodeFail"),
                I18n.translate("preview.decodeFail.timeout"));
    }

    private void onFadeFinished(long token, ImageView view, ActionEvent event) {
        // 仅最新一次离场的收尾有效；其间已 render 过则 token 不等，跳过清空新图
        if (token != renderToken) return;
        view.setImage(null);
    }

    private void onPanMoved(MouseEvent event) {
        updatePanCursor();
    }

    private void onPanReleased(MouseEvent event) {
        panDragging = false;
        updatePanCursor();
    }

    private void onPanDragged(MouseEvent event) {
        // New pan = start pan + drag distance, then clamped. Consuming the drag keeps it from
        // reaching other handlers.
        if (!panDragging || !panActive()) return;
        panX = panStartX + (event.getSceneX() - panDragStartX);
        panY = panStartY + (event.getSceneY() - panDragStartY);
        panX = clampPanX(panX);
        panY = clampPanY(panY);
        applyMediaTranslate();
        updatePanCursor();
        event.consume();
    }

    private void onPanPressed(MouseEvent event) {
        // Starts a pan only on a primary press over a picture larger than the viewport.
        // Multi-click presses are passed on so a double click is not taken as a drag.
        if (!panActive() || !event.isPrimaryButtonDown()) return;
        if (event.getClickCount() >= 2) return; // 双击/三击不进入拖动平移
        panDragStartX = event.getSceneX();
        panDragStartY = event.getSceneY();
        panStartX = panX;
        panStartY = panY;
        panDragging = true;
        updatePanCursor();
        event.consume();
    }

    private void onCrossfadeFinished(ImageView view, ActionEvent event) {
        // Also hides the video view once an image has fully replaced it.
        view.setImage(null);  // 完全淡出后清空该图层
        videoView.setOpacity(0.0);
        crossfade = null;
    }

    private static void onImageProgress(Image image, Runnable onDone, ObservableValue value, Number oldValue, Number newValue) {
        // Fires when loading completes or fails, so callers see exactly one outcome per load.
        if (newValue.doubleValue() >= 1.0 || image.isError()) {
            onDone.run();
        }
    }

    private void onTitleBarClicked(MouseEvent event) {
        if (event.getClickCount() == 2) onPvMaximize();
    }

    private void onTitleBarDragged(MouseEvent event) {
        // The offset captured on press keeps the window at the same spot under the cursor while
        // dragging; a maximized window does not move.
        if (pvNormalBounds != null) return;  // 最大化时不允许拖动窗口
        stage.setX(event.getScreenX() - dragOffsetX);
        stage.setY(event.getScreenY() - dragOffsetY);
    }

    private void onTitleBarPressed(MouseEvent event) {
        dragOffsetX = event.getScreenX() - stage.getX();
        dragOffsetY = event.getScreenY() - stage.getY();
    }

    private void onFullScreenChanged(ObservableValue value, Boolean wasFullScreen, Boolean isFullScreen) {
        // 退出全屏：重排控制条与视频区域，并恢复控件显示
        if (wasFullScreen && !isFullScreen) {
            justExitedFullscreen = true;
            updateBarSpace();
            rebindVideoViewHeight();
            adjustVideoBarMargin();
            applyMediaTranslate();
            cancelVideoAutoHide();
            if (!chromeVisible) {
                showVideoChrome();
            }
        }
    }

    /**
     * Priority: scrolls over the playlist or details overlays are left to them, audio ignores the
     * wheel, Ctrl+wheel zooms images, an oversized picture pans vertically, and anything else
     * accumulates toward item switching.
     */
    private void onSceneScroll(ScrollEvent event) {
        // 滚动发生在播放列表或 EXIF 浮层上时交给浮层自身处理
        if (playlistPanel.isVisible() && playlistBackdrop.isVisible()) {
            Node target = (Node) event.getTarget();
            if (playlistPanel.contains(playlistPanel.sceneToLocal(target.localToScene(0.0, 0.0)))
                    || playlistBackdrop.contains(playlistBackdrop.sceneToLocal(target.localToScene(0.0, 0.0)))) {
                return;
            }
        }
        if (exifPanel.isVisible() && exifPanel.contains(exifPanel.sceneToLocal(event.getSceneX(), event.getSceneY()))) {
            return;
        }
        if (current().audio()) {
            event.consume();
            return;
        }
        // Ctrl+滚轮：以鼠标位置为锚点缩放图片
        if (event.isControlDown() && current().image()) {
            // The transform is refreshed first so appliedScale and appliedFitRatio match the
            // current viewport.
            applyTransform(frontLayer(), current());
            // 0.8695652… is 1/1.15, so one step in and one step out return to the same scale.
            double factor = event.getDeltaY() > 0.0 ? 1.15 : 0.8695652173913044;
            double oldScale = this.appliedScale;
            // Example: 0.5 zooms in to 0.575. A step that reaches or falls below the fit ratio
            // snaps back to fit mode.
            double newScale = Math.min(oldScale * factor, 10.0);
            if (newScale <= appliedFitRatio + 1e-06) {
                newScale = appliedFitRatio;
                scaleFollowFit = true;
            } else {
                scaleFollowFit = false;
            }
            displayScale = newScale;
            applyTransform(frontLayer(), current());
            anchorPanTo(event.getSceneX(), event.getSceneY(), oldScale, newScale);
            if (factor > 1.0 && newScale >= 9.999999) {
                hint(I18n.formatMessage("preview.hint.maxZoom", String.format("%.0f%%", 1000.0)));
            } else {
                hint(String.format("%.0f%%", newScale * 100.0));
            }
            requestDecodeTier();
            event.consume();
            return;
        }
        // 放大后滚轮纵向平移
        if (panActive() && !event.isControlDown()) {
            panY = clampPanY(panY + event.getDeltaY());
            applyMediaTranslate();
            event.consume();
            return;
        }
        if (wheelCooldown == null) {
            wheelCooldown = new PauseTransition(Duration.millis(120.0));
            wheelCooldown.setOnFinished(e -> onWheelCooldownFinished(e));
        }
        if (wheelIdle == null) {
            wheelIdle = new PauseTransition(Duration.millis(500.0));
            wheelIdle.setOnFinished(e -> onWheelIdle(e));
        }
        wheelIdle.stop();
        if (wheelLock) {
            event.consume();
            return;
        }
        // Trackpad deltas of −15, −15, −15 sum to −45, passing 40 and moving to the next item;
        // positive deltas go back. After a switch, 120 ms of cooldown passes, and 0.5 s without
        // scrolling clears a partial total.
        wheelAccum += event.getDeltaY();
        if (Math.abs(wheelAccum) >= 40.0) {
            if (wheelAccum < 0.0) {
                onNext();
            } else {
                onPrev();
            }
            wheelLock = true;
            wheelAccum = 0.0;
            wheelCooldown.playFromStart();
        }
        event.consume();
    }

    private void onWheelIdle(ActionEvent event) {
        wheelAccum = 0.0;
    }

    private void onWheelCooldownFinished(ActionEvent event) {
        wheelLock = false;
        if (wheelIdle != null) {
            wheelIdle.playFromStart();
        }
    }

    /**
     * F11 is always handled first. Text inputs keep every key. Value controls, lists and buttons
     * keep their own navigation and activation keys, and Space goes to a focused list or button
     * only when there is no player.
     */
    private void onSceneKeyPressed(Scene scene, KeyEvent event) {
        KeyCode code = event.getCode();
        if (code == KeyCode.F11) {
            if (stage != null) {
                boolean enterFullScreen = !stage.isFullScreen();
                stage.setFullScreen(enterFullScreen);
                Platform.runLater(() -> {
                    updateBarSpace();
                    rebindVideoViewHeight();
                    adjustVideoBarMargin();
                    if (enterFullScreen && videoAutoHideScene()) {
                        startVideoAutoHide();
                    }
                });
            }
            event.consume();
            return;
        }
        // 焦点控件自身需要的按键不拦截
        Node focusOwner = scene.getFocusOwner();
        if (focusOwner instanceof TextInputControl) {
            return;
        }
        boolean onValueControl = focusOwner instanceof Slider || focusOwner instanceof ComboBoxBase
                || focusOwner instanceof Spinner;
        boolean onList = focusOwner instanceof ListView;
        boolean onButton = focusOwner instanceof ButtonBase;
        if (onValueControl && (code == KeyCode.LEFT || code == KeyCode.RIGHT || code == KeyCode.UP || code == KeyCode.DOWN
                || code == KeyCode.HOME || code == KeyCode.END || code == KeyCode.PAGE_UP || code == KeyCode.PAGE_DOWN)) {
            return;
        }
        if (onList && (code == KeyCode.UP || code == KeyCode.DOWN || code == KeyCode.HOME || code == KeyCode.END
                || code == KeyCode.PAGE_UP || code == KeyCode.PAGE_DOWN || code == KeyCode.ENTER
                || code == KeyCode.SPACE && player == null)) {
            return;
        }
        if (onButton && (code == KeyCode.ENTER || code == KeyCode.SPACE && player == null)) {
            return;
        }
        if (code == KeyCode.DELETE && (onValueControl || onList || onButton)) {
            return;
        }
        // Esc closes, in order: details overlay, playlist (both unless fullscreen), maximize, the
        // swallowed post-fullscreen press, and finally the window.
        if (code == KeyCode.ESCAPE) {
            boolean fullScreen = stage != null && stage.isFullScreen();
            if (!fullScreen && exifShowing) {
                hideExifOverlay();
                event.consume();
                return;
            }
            if (!fullScreen && playlistShowing) {
                hidePlaylistOverlay();
                event.consume();
                return;
            }
            if (pvNormalBounds != null) {
                onPvMaximize();
                event.consume();
                return;
            }
            if (justExitedFullscreen) {
                justExitedFullscreen = false;
                event.consume();
                return;
            }
            onClose();
        } else if (code == KeyCode.LEFT) {
            if (!onPrev()) {
                hint(I18n.translate("preview.tip.first"));
                bounceBoundary(false);
            }
        } else if (code == KeyCode.RIGHT) {
            if (!onNext()) {
                hint(I18n.translate("preview.tip.last"));
                bounceBoundary(true);
            }
        } else if (code == KeyCode.SPACE) {
            onTogglePlay();
        } else if (code == KeyCode.F) {
            onFavorite();
        } else {
            // Keys not handled here are not consumed, so they still reach the focused control.
            if (code != KeyCode.DELETE) {
                return;
            }
            onDelete();
        }
        event.consume();
    }

    private void onVolumeValueChanged(ObservableValue value, Number oldValue, Number newValue) {
        // The volume always reaches the player and the volume base. Mute changes and persistence
        // only follow user changes, not slider moves made under suppressVolumeSideEffects.
        int vol = (int) Math.round(newValue.doubleValue());
        DurationCache.setVolumeBase(vol);
        if (player != null) {
            applyVolume(vol);
        }
        if (suppressVolumeSideEffects) {
            return;
        }
        sessionMute.muteOnVolume(vol);
        scheduleVolumePersist(vol);
    }

    private void onExifBackdropClicked(MouseEvent event) {
        hideExifOverlay();
    }

    private void onPlaylistBackdropClicked(MouseEvent event) {
        hidePlaylistOverlay();
    }

    private void onRootMousePressedSecondary(MouseEvent event) {
        // 向上找到被点中的按钮
        Node node = event.getPickResult().getIntersectedNode();
        while (node != null && !(node instanceof Button)) {
            node = node.getParent();
        }
        if (node == prevBtn) {
            if (!onPrev()) {
                hint(I18n.translate("preview.tip.first"));
                bounceBoundary(false);
            }
            event.consume();
        } else if (node == nextBtn) {
            if (!onNext()) {
                hint(I18n.translate("preview.tip.last"));
                bounceBoundary(true);
            }
            event.consume();
        }
    }

    private void onMediaContextMenu(ContextMenuEvent event) {
        // Only video gets the scale menu; other kinds leave the event unconsumed.
        if ("video".equals(currentMediaType)) {
            showVideoScaleMenu(event.getScreenX(), event.getScreenY());
            event.consume();
        }
    }

    private void onRootMousePressed(MouseEvent event) {
        onVideoMouseActivity();
    }

    private void onRootMouseMoved(MouseEvent event) {
        onVideoMouseActivity();
    }

    private void onVideoBoundsChanged(ObservableValue value, Bounds oldBounds, Bounds newBounds) {
        updateSubtitleLabelLayout();
    }

    private void onFilmViewportWidthChanged(ObservableValue value, Number oldValue, Number newValue) {
        if (filmEnabled && filmStrip.isVisible() && photos != null && !photos.isEmpty()) {
            filmStripView.refresh(true);
        }
    }

    private static void onPreviewShown(PreviewController controller, WindowEvent event) {
        // 首显：渲染当前媒体
        controller.render();
    }

    private static void onPreviewCloseRequest(Stage stage, PreviewController controller, WindowEvent event) {
        // 拦截关闭请求，交给 onClose 收尾
        event.consume();
        stage.setOnCloseRequest(null);
        controller.onClose();
    }

    /** 播放列表行：序号 | 名称 | 时长 */
    private class PlaylistCell extends ListCell<PhotoItem> {
        /**
         * One reusable row per cell: two-digit position, ellipsized name with a tooltip, and
         * duration.
         */
        private final HBox row;
        private final Label numLabel;
        private final Label nameLabel;
        private final Label durationLabel;

        // 时长探测防抖：快速滚动时跳过探测
        private final PauseTransition probeDebounce =
                new PauseTransition(javafx.util.Duration.millis(100));

        PlaylistCell() {
            getStyleClass().add("playlist-item");
            numLabel = LabelFactory.emptyLabel();
            numLabel.getStyleClass().addAll("playlist-item-num", "t-aux");
            nameLabel = LabelFactory.plainEmptyLabel();
            nameLabel.getStyleClass().addAll("playlist-item-name", "t-body");
            // 名字过长时省略，完整名称由 Tooltip 显示
            nameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            HBox.setHgrow(nameLabel, Priority.ALWAYS);
            Tooltip nameTip = new Tooltip();
            nameTip.textProperty().bind(nameLabel.textProperty());
            nameLabel.setTooltip(nameTip);
            durationLabel = LabelFactory.emptyLabel();
            durationLabel.getStyleClass().addAll("playlist-item-duration", "t-meta");
            row = new HBox(12, numLabel, nameLabel, durationLabel);
            row.getStyleClass().add("playlist-item-row");
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(0, 12, 0, 12));
            // 名字最大宽度随行宽调整
            nameLabel.setMaxWidth(170);
            // The name width follows the cell width minus 110, so a 280 px cell allows 170 px.
            widthProperty().addListener((o, ov, nv) -> {
                double width = nv.doubleValue();
                if (width > 0) nameLabel.setMaxWidth(width - 110);
            });
            setGraphic(row);
            // 点击行切换到该媒体
            setOnMouseClicked(e -> {
                PhotoItem clicked = getItem();
                if (clicked == null) return;
                int target = photos.indexOf(clicked);
                if (target < 0 || target == PreviewController.this.index) return;
                lastNavTime = System.currentTimeMillis();
                PreviewController.this.index = target;
                render();
            });
        }

        @Override
        protected void updateItem(PhotoItem item, boolean empty) {
            // The pending probe is cancelled first, because the cell may now show another item.
            super.updateItem(item, empty);
            probeDebounce.stop();  // 项已更换或清空，取消在途的探测
            if (empty || item == null) {
                setGraphic(null);
                pseudoClassStateChanged(ACTIVE, false);
                pseudoClassStateChanged(MISSING, false);
                return;
            }
            setGraphic(row);
            int idx = getIndex();
            // Shows the position in the list from 01, or "--" when the cell has no index.
            numLabel.setText(idx >= 0 ? String.format("%02d", idx + 1) : "--");
            nameLabel.setText(item.name());
            // 时长：有缓存值直接显示，否则先显示省略号，稍后探测
            Long dur = DurationCache.getDuration(item);
            durationLabel.setText(dur != null
                    ? org.cyrafen.util.TimeFormatter.formatDuration(dur) : "\u2026");
            // 文件不存在时标记 :missing
            boolean present = item.exists();
            pseudoClassStateChanged(MISSING, !present);
            // 当前播放项标记 :active
            final PhotoItem current = (PreviewController.this.index >= 0
                    && PreviewController.this.index < photos.size()) ? current() : null;
            pseudoClassStateChanged(ACTIVE, item.equals(current));
            // Without a cached duration, a probe starts after 100 ms of no change. The result is
            // applied only while the cell still shows the same item, checked before the request,
            // on arrival and again inside runLater.
            if (dur == null) {
                probeDebounce.setOnFinished(ev -> {
                    // 防抖到期时单元格已换项 ⇒ 放弃探测
                    if (!item.equals(getItem())) return;
                    DurationCache.requestDuration(item, duration -> {
                        if (duration > 0 && item.equals(getItem())) {
                            Platform.runLater(() -> {
                                if (item.equals(getItem())) {
                                    durationLabel.setText(org.cyrafen.util.TimeFormatter.formatDuration(duration));
                                }
                            });
                        }
                    });
                });
                probeDebounce.playFromStart();
            }
        }
    }
}

package org.cyrafen.controller;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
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
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.app.AppSettings;
import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.FontOverrides;
import org.cyrafen.util.BrandImages;
import org.cyrafen.util.Log;

/**
 * 预览窗口控制器。
 */
public class PreviewController {

    @FXML private HBox root;
    @FXML private StackPane contentPane;

    @FXML private StackPane mediaPane;
    @FXML private HBox topBar;
    @FXML private HBox bottomBar;
    @FXML private HBox filmStrip;
    @FXML private HBox filmContainer;
    @FXML private StackPane filmViewport;
    @FXML private Button filmLeftBtn, filmRightBtn;
    @FXML private Button prevBtn, nextBtn;
    private Tooltip prevTip, nextTip;
    @FXML private HBox pvTitleBar;
    @FXML private ImageView pvTitleIcon;
    @FXML private HBox videoBar;
    @FXML private Slider progressSlider;
    @FXML private Label currentTimeLabel, totalTimeLabel;
    @FXML private Slider volumeSlider;
    @FXML private VBox playlistPanel;
    @FXML private StackPane playlistBackdrop;
    @FXML private Tooltip playlistModeTip;

    private java.util.List<PhotoItem> photos;
    private int index;

    private double barSpace = 125.0;
    private boolean chromeVisible = true;
    private Consumer<PhotoItem> onViewed;
    private ImageView layerA, layerB;
    private HeicDecoder heicDecoder;
    private WebpDecoder webpDecoder;
    private ThumbnailCache thumbnails;
    private FilmStripView filmStripView;

    private static final ExecutorService EXIF_EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "exif-reader");
                t.setDaemon(true);
                return t;
            });

    private Region cinemaBackdrop;
    private ImageView videoView;
    private Text subtitleLabel;
    private DecodeFailureUi decodeFailureUi;
    private String currentMediaType = "image"; // "image" | "video" | "audio"

    private MediaPlayer player;
    /** 进度条，绑定到当前 {@link #player}。 */
    private PlaybackProgressBar progressBar;
    private boolean videoFinished;
    private boolean userResizedWindow;

    @FXML private StackPane exifBackdrop;
    @FXML private VBox exifContent;

    /** 详情版本号，供 MediaInfoPanel 识别过期的异步回调。 */
    private int detailEpoch;

    private MediaInfoPanel mediaInfoPanel;

    private AppSettings config;

    private double panX = 0, panY = 0;

    /** 音频模式下的黑胶可视化版本。 */
    private VinylVisualizer vinylVisualizer;

    /** 音频模式覆盖前的窗口尺寸。 */
    private double normalW, normalH;

    private Stage stage;

    /** 单实例引用：复用同一个预览窗口。 */
    private static Stage openStage;
    private static PreviewController openCtrl;

    /** 最大化前的窗口位置与尺寸；为 null 表示未最大化。 */
    private double[] pvNormalBounds;
    private WindowResizeHandler windowResize;

    /** 打开预览窗口。返回 true 表示已显示（或复用已有窗口跳到当前文件）。 */
    public static boolean show(Window owner,
                               double ownerX, double ownerY,
                               double normalW, double normalH,
                               java.util.List<PhotoItem> photos, int index,
                               boolean dark,
                               HeicDecoder heicDecoder, WebpDecoder webpDecoder,
                               AppSettings config, ThumbnailCache thumbnails,
                               Consumer<PhotoItem> onViewed) throws IOException {
        // 不支持的音频：直接不打开预览窗口，不弹任何对话框（静默反馈）
        PhotoItem startItem = photos.get(index);
        // This check runs before the reuse branch, so an unsupported start file also leaves an
        // already open window untouched.
        if (startItem.audio()
                && AppShutdown.isUnsupportedAudio(startItem.path().toAbsolutePath().toString())) {
            Log.info(() -> "[PV-PREV] 文件已知不支持，不打开预览窗: " + startItem.name());
            return false;
        }
        // 单例复用：已有预览窗口则只切换文件并提到前台，不再创建新窗口
        if (openStage != null && openStage.isShowing()) {
            // A reused window keeps the decoders, config, thumbnails and theme it was created
            // with; only the callback and list change. The callback is swapped before setPhotos so
            // the newly shown item goes to the latest listener.
            openCtrl.onViewed = onViewed;   // 跟随最新的回调
            openCtrl.setPhotos(photos, index);
            openStage.toFront();
            return true;
        }
        FXMLLoader loader = new FXMLLoader(CyrafenApp.class.getResource("/fxml/Preview.fxml"));
        loader.setResources(I18n.currentBundle());
        Parent root = loader.load();
        double w, h;
        if (owner != null) {
            w = normalW; h = normalH;
        } else {
            javafx.geometry.Rectangle2D screen = javafx.stage.Screen.getPrimary().getVisualBounds();
            // With no owner, the size is at least 1100x750, otherwise 85% of the visual bounds.
            // For example, 1920x1040 gives 1632x884.
            w = Math.max(1100, screen.getWidth() * 0.85);
            h = Math.max(750, screen.getHeight() * 0.85);
        }
        // sceneW/sceneH keep the full size before the audio override, so normalW/normalH hold the
        // size to return to when leaving audio mode, even if the window opens small.
        double sceneW = w, sceneH = h;
        // Audio opens at 800x550, the same base size passed to VinylVisualizer, whatever owner
        // size or screen fallback was worked out above.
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
            // The screen is picked from the owner's current top-left, while the position uses
            // ownerX/ownerY plus 40. The window's right and bottom edges are clamped into that
            // screen's visual bounds. Example: bounds 0..1920, w=1632, ownerX=400 gives px=440,
            // capped to 1920-1632=288. If w exceeds the screen width, max() wins and the left edge
            // sits at getMinX().
            Rectangle2D vb = Screen.getScreensForRectangle(owner.getX(), owner.getY(), 1, 1)
                .stream().findFirst().orElse(Screen.getPrimary()).getVisualBounds();
            double px = ownerX + 40, py = ownerY + 40;
            stage.setX(Math.max(vb.getMinX(), Math.min(px, vb.getMaxX() - w)));
            stage.setY(Math.max(vb.getMinY(), Math.min(py, vb.getMaxY() - h)));
        } else {
            Rectangle2D vb = Screen.getPrimary().getVisualBounds();
            // max(0, ...) pins an oversized window to the top-left corner instead of giving it a
            // negative offset.
            stage.setX(vb.getMinX() + Math.max(0, (vb.getWidth() - w) / 2));
            stage.setY(vb.getMinY() + Math.max(0, (vb.getHeight() - h) / 2));
        }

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
        stage.setOnCloseRequest(ev -> onPreviewCloseRequest(stage, ctrl, ev));

        if (dark) ctrl.root.getStyleClass().add("dark");
        ctrl.refreshTitleIcon(dark);
        ctrl.bindKeys(scene);
        ctrl.initPvTitleBar();
        // The suppliers are read on every drag. "Maximized" here means pvNormalBounds is set. Any
        // manual resize sets userResizedWindow.
        ctrl.windowResize = new WindowResizeHandler(
                ctrl.pvTitleBar,
                () -> ctrl.stage,
                () -> ctrl.pvNormalBounds != null,
                () -> ctrl.userResizedWindow = true);
        ctrl.windowResize.install();

        // 直接设置最小尺寸
        ctrl.normalW = sceneW;
        ctrl.normalH = sceneH;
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

        stage.show();

        // show() 之后重新设置图标，确保任务栏图标刷新
        if (!appIconsForWindow.isEmpty()) {
            // The icons are cleared and added again after show(), per the comment above, so the
            // taskbar picks them up.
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
        if (openCtrl != null && openCtrl.root != null) {
            if (dark) {
                // The contains check keeps "dark" from being added twice, so the single remove()
                // below clears it fully.
                if (!openCtrl.root.getStyleClass().contains("dark"))
                    openCtrl.root.getStyleClass().add("dark");
            } else {
                openCtrl.root.getStyleClass().remove("dark");
            }
            openCtrl.refreshTitleIcon(dark);
        }
    }

    void refreshTitleIcon(boolean dark) {
        if (pvTitleIcon == null) return;
        javafx.scene.image.Image icon = BrandImages.getAppIcon(dark);
        if (icon != null) pvTitleIcon.setImage(icon);
    }

    @FXML private void initialize() {
        cinemaBackdrop = new Region();
        cinemaBackdrop.getStyleClass().add("cinema-backdrop");
        cinemaBackdrop.setMouseTransparent(true);
        cinemaBackdrop.setMinSize(0, 0);
        cinemaBackdrop.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        cinemaBackdrop.setOpacity(0.0);
        // Child order sets the z-order in this StackPane, bottom to top: backdrop, image layers
        // A/B, video, subtitle. The backdrop and subtitle are mouse-transparent so clicks reach
        // mediaPane's handlers.
        mediaPane.getChildren().add(cinemaBackdrop);
        layerA = new ImageView();
        layerB = new ImageView();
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

        filmStripView = new FilmStripView(filmStrip, filmContainer, filmViewport,
            filmLeftBtn, filmRightBtn,
            () -> photos, () -> index, i -> { index = i; render(); },
            () -> thumbnails, 72.0, 104.0);
        filmStripView.build();
        // Zero minimum sizes let the window shrink to the 400x350 stage minimum without child pref
        // sizes holding it open.
        filmViewport.setMinWidth(0);
        filmViewport.widthProperty().addListener((o, a, b) -> onFilmViewportWidthChanged(o, a, b));
        root.setMinWidth(0); root.setMinHeight(0);
        contentPane.setMinWidth(0); contentPane.setMinHeight(0);
        mediaPane.setMinSize(0, 0);

        playlistPanel.setPrefWidth(280.0);
        // Equal min, pref and max fix the playlist at 280 px regardless of available space.
        playlistPanel.setMinWidth(280.0);
        playlistPanel.setMaxWidth(280.0);

        javafx.beans.InvalidationListener refitOnResize = o -> {
            // Skipped when the list is empty, or when the current item is not an image with a
            // decoded front layer. Pan is clamped again because a smaller pane shrinks the allowed
            // offset.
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
        subtitleLabel.setWrappingWidth(900);
        subtitleLabel.setVisible(false);
        subtitleLabel.setMouseTransparent(true);
        StackPane.setAlignment(subtitleLabel, Pos.BOTTOM_CENTER);
        StackPane.setMargin(subtitleLabel, new Insets(0, 20, 24, 20));
        mediaPane.getChildren().add(subtitleLabel);

        videoView.boundsInParentProperty().addListener((obs, oldB, newB) -> onVideoBoundsChanged(obs, oldB, newB));

        decodeFailureUi = new DecodeFailureUi(mediaPane, () -> stage, () -> root.getStyleClass().contains("dark"));

        vinylVisualizer = new VinylVisualizer(mediaPane, () -> barSpace,
            800.0, 550.0);

        // detailEpoch is read on each callback, so a result started before the epoch changed can
        // be recognised as stale.
        mediaInfoPanel = new MediaInfoPanel(exifContent, EXIF_EXECUTOR, () -> detailEpoch,
            this::hint, this::releaseForTagWrite, this::resumeAfterTagWrite);

        root.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_MOVED, e -> onRootMouseMoved(e));
        root.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> onRootMousePressed(e));
        mediaPane.setOnMouseClicked(e -> onMediaClick(e));
        mediaPane.setOnContextMenuRequested(e -> onMediaContextMenu(e));

        initZoomAndPan();

        prevTip = new Tooltip(I18n.translate("preview.tip.prev"));
        nextTip = new Tooltip(I18n.translate("preview.tip.next"));
        prevBtn.setTooltip(prevTip);
        nextBtn.setTooltip(nextTip);
        // This is a second MOUSE_PRESSED filter on root; both run, in registration order.
        root.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> onRootMousePressedSecondary(e));

        playlistModeTip.setText(I18n.translate("preview.mode.sequence"));
        initPlayModeMenu();
        playlistBackdrop.setOnMouseClicked(e -> onPlaylistBackdropClicked(e));
        exifBackdrop.setOnMouseClicked(e -> onExifBackdropClicked(e));

        volumeSlider.setMin(0);
        // The range goes up to 130, above the usual 100.
        volumeSlider.setMax(130);
        // The value is set and recorded before the listener below is attached, so this initial
        // value never goes through onVolumeValueChanged.
        volumeSlider.setValue(effectiveVolume(true));
        AppShutdown.recordVolume((int) volumeSlider.getValue());
        // The player is read through a supplier, so the bar follows each new player without being
        // rebound.
        progressBar = new PlaybackProgressBar(progressSlider, currentTimeLabel, totalTimeLabel,
            root, () -> player, () -> videoFinished);
        progressBar.bind();
        volumeSlider.valueProperty().addListener((o, oV, nV) -> onVolumeValueChanged(o, oV, nV));
    }

    private void bindKeys(Scene scene) {
        scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> onSceneKeyPressed(scene, e));
        scene.addEventFilter(javafx.scene.input.ScrollEvent.SCROLL, e -> onSceneScroll(e));
        // show() sets stage before calling bindKeys, so on that path the full-screen listener is
        // always attached.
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
    @FXML private void onPvMaximize() {
        if (stage == null) return;
        boolean maximizing = (pvNormalBounds == null);
        if (maximizing) {
            // Bounds are saved before applyMaximizedBounds, which reads them to choose the target
            // screen; restoring clears them back to null.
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
        if (stage == null || pvNormalBounds == null) return;
        // The screen is chosen from the pre-maximize rectangle, so the window maximizes on the
        // display it was on.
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
}

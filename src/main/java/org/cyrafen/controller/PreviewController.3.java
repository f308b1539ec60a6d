package org.cyrafen.controller;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.I18n;
import org.cyrafen.util.Log;

/**
 * 预览窗口控制器：浏览图片、播放视频与音频。
 */
public class PreviewController {


    private void syncMaximizeIcons(boolean maximized) {
        pvMaxTip.setText(maximized ? I18n.translate("preview.tip.restore") : I18n.translate("preview.tip.maximize"));
        pvMaxIcon.setIconLiteral(maximized ? "fltrmz-restore-16" : "fltrmz-maximize-24");
        maximizeIcon.setIconLiteral(maximized ? "fltrmz-restore-16" : "fltrmz-maximize-24");
        maximizeTip.setText(maximized ? I18n.translate("preview.tip.restore") : I18n.translate("preview.tip.maximize"));
        // The video controls may be absent from the loaded layout, hence the null checks.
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
        List<Screen> screens = Screen.getScreensForRectangle(x, y, w, h);
        if (screens.isEmpty()) {
            return Screen.getPrimary();
        }
        if (1 == screens.size()) {
            return screens.get(0);
        }
        // 多屏：比较可视区交集面积
        Screen best = screens.get(0);
        // Starting below zero lets the first screen win even with no overlap. Ties keep the
        // earlier screen. For a 100-wide window at x=1870 across two 1920-wide screens, each gets
        // 50×100, so the first is returned.
        double bestArea = -1;
        for (Screen s : screens) {
            // Visual bounds exclude taskbars and docks, so overlap is measured against usable
            // space.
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


    private boolean chromeVisible = true;

    @FXML
    private StackPane mediaPane;
    @FXML
    private Label nameLabel;
    @FXML
    private Label indexLabel;
    @FXML
    private Label metaLabel;
    @FXML
    private Label titleNameLabel;
    @FXML
    private Button prevBtn, nextBtn;
    @FXML
    private FontIcon favPvIcon;
    @FXML
    private FontIcon pvMaxIcon;
    @FXML
    private Tooltip pvMaxTip;
    @FXML
    private FontIcon playIcon;
    @FXML
    private Slider volumeSlider;

    private boolean playlistBuilt;

    @FXML
    private FontIcon plPlayIcon;

    private List<PhotoItem> photos;
    private int index;
    private Consumer<PhotoItem> onViewed;

    private ImageView layerA; // 初始在前
    private ImageView layerB;
    private boolean frontIsA = true;
    private StackPane mediaContent; // 当前媒体内容（占位符或图片），切走时回收
    private long renderToken; // 渲染代次：异步解码完成回调持旧值即丢弃（避免盖掉新图）
    private HeicDecoder heicDecoder;
    private WebpDecoder webpDecoder;
    private FilmStripView filmStripView;
    private ImageView videoView; // 视频帧输出
    private DecodeFailureUi decodeFailureUi;

    private PlaybackProgressBar progressBar;

    private boolean videoFinished;
    private boolean videoFadePending;
    private boolean suppressVolumeSideEffects;
    private int videoNativeWidth = 0;
    private int videoNativeHeight = 0;
    private int videoRawWidth = 0;
    private int videoRawHeight = 0;
    private boolean videoRotSwap;
    private int lastFitW = -1;
    private int lastFitH = -1;
    private boolean pendingFitToVideo;
    private boolean userResizedWindow;
    @FXML
    private FontIcon maximizeIcon;
    @FXML
    private Tooltip maximizeTip;
    @FXML
    private FontIcon videoFavIcon;
    @FXML
    private FontIcon videoMaximizeIcon;
    @FXML
    private Tooltip videoMaximizeTip;
    private boolean exifShowing;
    private double displayScale = 1.0;
    private boolean scaleFollowFit = true;
    private double appliedFitRatio = 1.0;
    private boolean nativeDecodeTier;
    private VinylVisualizer vinylVisualizer;

    private double normalW;
    private double normalH;

    private Stage stage;
    private double[] pvNormalBounds;

    private List<Integer> cachedMediaIndices;

    private File lastSubtitleFile;

    /**
     * Copies the list so later changes by the caller cannot shift index. The list must not be
     * empty: index clamps to 0 and render() reads that element. For example, start 7 with 5 items
     * gives 4, and -3 gives 0.
     */
    private void setPhotos(List<PhotoItem> list, int startIndex) {
        this.photos = new java.util.ArrayList<>(list);
        this.index = Math.max(0, Math.min(startIndex, list.size() - 1));
        this.playlistBuilt = false;
        this.cachedMediaIndices = null;
        render();
    }

    private PhotoItem current() {
        return photos.get(index);
    }

    private ImageView frontLayer() {
        return frontIsA ? layerA : layerB;
    }

    private ImageView backLayer() {
        return frontIsA ? layerB : layerA;
    }

    private void render() {
        PhotoItem p = current();
        if (onViewed != null) onViewed.accept(p);
        Log.info(() -> "[PV-PREV] 渲染：" + p.name() + " 类型=" + p.kind() + " 索引=" + (index + 1) + "/" + photos.size());
        nameLabel.setText(p.name());
        if (titleNameLabel != null) {
            titleNameLabel.setText(p.name());
        }
        indexLabel.setText((index + 1) + " / " + photos.size());
        boolean filmMode = !p.audio();
        prevBtn.setDisable(stepPrev(index, filmMode) < 0);
        nextBtn.setDisable(stepNext(index, filmMode) < 0);
        String res = p.resolutionText();
        metaLabel.setText(res.isEmpty() ? p.sizeText() : res + " · " + p.sizeText());
        if (exifShowing) loadExifInfo();
        // Must come before any load below is started, so callbacks from the previous item compare
        // unequal and are discarded.
        renderToken++; // 新渲染：使此前任何在途解码回调作废
        resetZoomPan();
        cancelVideoAutoHide();
        cancelMediaClick();
        filmStripView.markRecenter(); // 切媒体：通知传送带重新居中
        switchMediaMode(p);
        if (!chromeVisible) showVideoChrome();
        // 已知不支持的音频：不打开播放界面，直接显示不支持提示
        if (p.audio() && AppShutdown.isUnsupported(p.path().toAbsolutePath().toString())) {
            Log.info(() -> "[PV-AUDIO] 文件已知不支持，不打开播放界面: " + p.name());
            stopPlayer();
            showUnsupportedOverlay(p.path().toAbsolutePath().toString());
            return;
        }
        if (p.video()) {
            // Video waits for its real size before resizing the window; see maybeFitStageToVideo.
            pendingFitToVideo = true;
        } else {
            adjustWindowForType(p);
            pendingFitToVideo = false;
        }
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
        // -1 matches no real size, so the next fit always recomputes.
        lastFitW = -1;
        lastFitH = -1;
        stopPlayer();
        videoFinished = false;
        lastSubtitleFile = null;
        progressBar.reset();
        playIcon.setIconLiteral("fltrmz-play-24");
        if (plPlayIcon != null) {
            plPlayIcon.setIconLiteral("fltrmz-play-24");
        }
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
            ensurePlaylistBuilt(); // 视频也建播放列表
            updatePlaylistActive();
            flushVolumePersist();
            suppressVolumeSideEffects = true; // 设置滑块时抑制音量副作用
            // The finally block keeps the flag from staying set if setValue throws.
            try {
                volumeSlider.setValue(effectiveVolume(true));
            } finally {
                suppressVolumeSideEffects = false;
            }
            if (!AppShutdown.isPlayerAvailable()) {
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
            Log.info(() -> "[PV-AUDIO] 播放器可用=" + AppShutdown.isPlayerAvailable() + " 音量=" + AppShutdown.getVolume());
            if (AppShutdown.isPlayerAvailable()) {
                startAudioPlayer(p);
            } else {
                hint(I18n.translate("preview.hint.vlcUnavailable"));
                decodeFailureUi.show(I18n.translate("preview.overlay.decodeFail"));
            }
        } else {
            // The placeholder goes on top only when both layers are empty, that is, for the first
            // image. Otherwise it sits underneath, so the previous image stays visible until the
            // new one replaces it.
            showPlaceholder(p, "fltral-image-24", layerA.getImage() == null && layerB.getImage() == null);
            loadImage(p, renderToken);
            preloadNeighbors();
        }
    }

    /**
     * 按媒体类型调整预览窗口尺寸：音频 800×550，视频/图片恢复常规尺寸；以窗口中心为枢轴。
     */
    private void adjustWindowForType(PhotoItem p) {
        if (stage == null) return;
        boolean isAudio = p.audio(); // 音频预览缩小，视频/图片恢复
        // 已保存常规尺寸（最大化态）时不调整
        if (pvNormalBounds != null) return;
        double targetW = isAudio ? 800 : normalW;
        double targetH = isAudio ? 550 : normalH;
        // A tolerance under 2 px skips resizes that would only jitter the window.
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
        if (!pendingFitToVideo || stage == null) return;
        if (pvNormalBounds != null || stage.isFullScreen()) {
            pendingFitToVideo = false;
            return;
        }
        if (userResizedWindow) {
            pendingFitToVideo = false; // 用户已手动调整窗口：不再自动贴合
            return;
        }
        // Returning here without clearing the flag lets a later call retry once the size and
        // chrome are known. The other exits clear it for good.
        if (videoNativeWidth <= 0 || videoNativeHeight <= 0) return;
        double topH = topChromeHeight();
        double bottomH = bottomChromeHeight();
        if (topH <= 0.0 || bottomH <= 0.0) return; // 界面布局就绪前不贴合
        Rectangle2D visual = screenOf(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()).getVisualBounds();
        // For example, native 1920×1080 on a 1920×1040 visual area with 40 and 60 px chrome gives
        // w = min(1920, 1632) = 1632 and h = min(1080+40+60+20 = 1200, 884) = 884. The 640×480
        // floor applies even on smaller screens.
        double w = Math.max(640.0, Math.min(videoNativeWidth, visual.getWidth() * 0.85));
        double h = Math.max(480.0, Math.min((videoNativeHeight + topH + bottomH + 20.0), visual.getHeight() * 0.85));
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
        // Only one placeholder is kept in mediaPane at a time.
        if (mediaContent != null) {
            mediaPane.getChildren().remove(mediaContent); // 回收前一占位符
            mediaContent = null;
        }
        Region rect = new Region();
        rect.getStyleClass().add("pv-media-bg");
        if (p.audio()) {
            String c = p.audioColor();
            rect.setStyle("-fx-background-color: linear-gradient(to bottom right, " + c + ", derive(" + c + ", -35%));" +
                    "-fx-background-radius: 10;");
        } else {
            rect.getStyleClass().add("pv-media-transparent");
        }
        // Images get a 4:3 box (560×420); audio and video get about 16:9 (660×371 ≈ 660·9/16).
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
        if (WebpDecoder.isWebp(p)) {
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
        // Cached or already finished images, and failed ones, are applied at once. A pending load
        // is applied when its progress reaches completion.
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
        if (photos == null || photos.isEmpty() || !current().image()) return;
        PhotoItem p = current();
        if (WebpDecoder.isWebp(p)) return; // WebP 不分档
        // The epsilon keeps a scale that equals the fit ratio, up to rounding, on the fit tier.
        // Only a real zoom past fit switches to the native tier.
        boolean native_ = !scaleFollowFit && displayScale > appliedFitRatio + 1.0e-6;
        // Reloads only when the tier actually changes, so repeated zoom events at one tier do not
        // trigger new decodes.
        if (native_ == nativeDecodeTier) return;
        nativeDecodeTier = native_;
        // Reuses the current token rather than bumping it, so the tier reload is accepted for the
        // same item while render() still invalidates it.
        loadImage(p, renderToken, native_);
    }

    /** RAW 预览提取用的单线程后台执行器（守护线程）。 */
    private static final java.util.concurrent.ScheduledExecutorService RAW_PREVIEW_EXEC =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                // Daemon, so a pending extraction does not keep the JVM alive on exit.
                Thread t = new Thread(r, "raw-preview");
                t.setDaemon(true);
                return t;
            });

    /**
     * RAW 预览加载（异步）：缓存命中 → runLater 回调；未命中 → 后台单线程提取+降采样(≤目标)
     * → 入缓存 → runLater 回调。15 秒未完成则取消。回调收 null 表失败。
     */
    private void requestRawPreview(PhotoItem p, int targetW, int targetH, java.util.function.Consumer<Image> ui) {
        Image hit = MemoryCaches.getRaw(p, targetW, targetH);
        if (null != hit) {
            // A cache hit still goes through runLater, so the callback always runs later on the FX
            // thread, just as on a miss.
            Platform.runLater(() -> ui.accept(hit));
            return;
        }
        java.io.File ref = p.path().toFile();
        // Extractions run one at a time in submission order on the single raw-preview thread. Fast
        // stepping therefore queues work behind the current file.
        java.util.concurrent.Future<?> task = RAW_PREVIEW_EXEC.submit(() -> {
            try {
                java.awt.image.BufferedImage bi = ImageFileReader.read(ref);
                if (null == bi) {
                    Platform.runLater(() -> ui.accept(null));
                    return;
                }
                // 降采样到目标内（不升采样）
                int w = bi.getWidth();
                int h = bi.getHeight();
                if (w > targetW || h > targetH) {
                    // Fits inside the target keeping the aspect ratio. For example, 6000×4000 into
                    // 1920×1080 gives scale min(0.32, 0.27) = 0.27, so 1620×1080. max(1, …) keeps
                    // a very thin image from rounding to zero pixels.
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
                try {
                    img = javafx.embed.swing.SwingFXUtils.toFXImage(bi, null);
                } finally {
                    // Flushes whichever image is converted: the scaled copy, or the original when
                    // no scaling was needed.
                    bi.flush();
                }
                // The cache key is the requested target, not the scaled size, so a later request
                // with the same target hits it.
                MemoryCaches.put(p, targetW, targetH, img);
                Platform.runLater(() -> ui.accept(img));
            } catch (Exception e) {
                // 记录异常原因并按失败回调
                Log.error(() -> "[PV-RAW] 预览提取异常: " + p.name() + " → " + e.getMessage(), e);
                Platform.runLater(() -> ui.accept(null));
            }
        });
        // The timeout task shares the extraction thread. A task still not done when it runs is
        // cancelled with an interrupt and reported as null. A late result for an item the user has
        // left is dropped by the caller's token check.
        RAW_PREVIEW_EXEC.schedule(() -> {
            if (!task.isDone()) {
                task.cancel(true);
                Log.warn(() -> "[PV-RAW] 提取超时（15s），中断: " + p.name());
                Platform.runLater(() -> ui.accept(null));
            }
        }, 15L, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** 加载失败提示文案。 */
    private String loadFailHint(PhotoItem p) {
        return I18n.formatMessage("preview.hint.imageLoadFail", p.name());
    }
}

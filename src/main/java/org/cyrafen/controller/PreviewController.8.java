package org.cyrafen.controller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import org.cyrafen.floatplayer.BooleanToggle;
import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.model.PhotoItem;

public class PreviewController {

    @FXML private HBox root;
    @FXML private StackPane contentPane;
    @FXML private StackPane mediaPane;

    /** 底部栏（视频模式隐藏）。 */
    @FXML private HBox bottomBar;
    /** 胶卷带（音频模式隐藏）。 */
    @FXML private HBox filmStrip;

    /** 最小化按钮。 */
    @FXML private Button pvMinBtn;
    @FXML private Button pvMaxBtn;

    /** 会话级静音开关；变化时回调 applyMuteToPlayer。 */
    private final BooleanToggle sessionMute = new BooleanToggle(this::applyMuteToPlayer);

    /**
     * 音量/静音切换：翻转 {@link #sessionMute}，其回调 {@link #applyMuteToPlayer} 同步到播放器。
     */
    @FXML private void onToggleMute() {
        sessionMute.toggle();
    }

    /** 播放列表面板。 */
    @FXML private VBox playlistPanel;
    private boolean playlistShowing = false;
    /** 播放列表项（导航时在 photos 中定位）。 */
    private List<PhotoItem> playlistItems = new ArrayList<>();

    /** 播放列表控件条。 */
    @FXML private HBox playlistControls;

    // ── 播放模式 ──────────────────────────────────────────
    private PlayMode playMode = PlayMode.SEQUENCE;

    /** 当前可浏览的媒体列表；index 为当前项下标。 */
    private List<PhotoItem> photos;
    private int index;

    /** 胶卷带是否启用（非音频模式）。 */
    private boolean filmEnabled;
    /** chrome 是否可见，默认 true；与 filmEnabled 共同决定胶卷带显隐。 */
    private boolean chromeVisible = true;
    /** 胶卷带视图。 */
    private FilmStripView filmStripView;
    /** 影院模式的氛围底板。 */
    private Region cinemaBackdrop;
    /** 氛围底板淡入淡出动画；首次直接置终态，之后才渐变。 */
    private javafx.animation.FadeTransition cinemaFade;
    private boolean cinemaOn;
    private boolean cinemaPrimed;

    // ── 视频渲染表面 ──
    private ImageView videoView;

    /** 视频播放器。 */
    private MediaPlayer player;
    /** 视频原生分辨率（用于 updateVideoFit 计算自适应缩放倍率）。 */
    private int videoNativeWidth = 0, videoNativeHeight = 0;
    /** 手动缩放因子，videoFollowWindow=false 时生效。 */
    private double videoScaleFactor = 1.0;
    /** true=跟随窗口（最多放大 2 倍）；false=使用 videoScaleFactor。 */
    private boolean videoFollowWindow = true;
    /** 为 true 时 fit 宽高对调（画面旋转 90°）。 */
    private boolean videoRotSwap = false;
    /** 上次 updateVideoFit 计算出的 fitW/fitH（仅用于变化时打 log）。 */
    private int lastFitW = -1, lastFitH = -1;
    /** 上次播放列表导航的时间戳。 */
    private long lastNavTime = 0L;
    /** 视频工具条：仅视频模式可见的分隔符与收藏/信息/删除/最大化按钮。 */
    @FXML private javafx.scene.layout.Region videoToolSep;
    @FXML private Button videoFavBtn;
    @FXML private Button videoInfoBtn;
    @FXML private Button videoDeleteBtn;
    @FXML private Button videoMaximizeBtn;

    // ── 音轨/字幕按钮与左侧分隔符：仅视频模式可见（updateTrackButtonsState）。
    @FXML private Region trackSepLeft;
    @FXML private Button subtitleBtn;
    @FXML private Button audioTrackBtn;
    /** 左旋按钮（音频模式隐藏）。 */
    @FXML private Button rotateLeftBtn;
    /** 右旋按钮（音频模式隐藏）。 */
    @FXML private Button rotateRightBtn;
    /** 视频模式的左/右旋按钮。 */
    @FXML private Button videoRotateLeftBtn;
    @FXML private Button videoRotateRightBtn;

    // ── 外部字幕 ──
    /** 上次打开外部字幕的目录。 */
    private java.io.File lastSubtitleDir;
    /** 外部字幕编码，默认空串。 */
    private String subtitleEncoding = "";

    @FXML private Button pvCloseBtn;

    private javafx.stage.Stage stage;
    private double[] pvNormalBounds;
    private java.io.File lastSubtitleFile;

    @FXML
    private void onPlPrevTrack() {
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
                // If the current item is not in the playlist, curIdx becomes 0, so "previous"
                // wraps to the last item.
                if (curIdx < 0) curIdx = 0;
                int nextIdx = curIdx > 0 ? curIdx - 1 : playlistItems.size() - 1;
                next = playlistItems.get(nextIdx);
            }
        }
        navigateToPlaylistItem(next);
    }

    @FXML
    private void onPlNextTrack() {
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
                // If the current item is not in the playlist, curIdx becomes -1, so "next" starts
                // at the first item. After the last item it wraps to 0.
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
        if (playlistItems.size() == 1) return playlistItems.get(0);
        PhotoItem cur = current();
        while (true) {
            PhotoItem pick = playlistItems.get(
                ThreadLocalRandom.current().nextInt(playlistItems.size()));
            // Picks are redrawn until one differs from the current item, so shuffle does not
            // repeat the item now showing. Callers rule out an empty list.
            if (!pick.equals(cur)) return pick;
        }
    }

    private void navigateToPlaylistItem(PhotoItem target) {
        // The target is looked up in photos, not in playlistItems. A target that is not found, or
        // that is already current, causes no render and no lastNavTime update.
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
        if (cinemaBackdrop == null) return;
        // The early return applies only after the first call. The first call always sets the style
        // class and opacity, even when on matches the default.
        if (cinemaOn == on && cinemaPrimed) return;
        cinemaOn = on;
        if (on) {
            if (!root.getStyleClass().contains("cinema")) root.getStyleClass().add("cinema");
        } else {
            root.getStyleClass().remove("cinema");
        }
        // The running fade is stopped so that two transitions never drive opacity at the same
        // time. The new fade starts from the current opacity, so reversing halfway continues
        // smoothly.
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
        if (photo.video()) {
            // currentMediaType must be set before updateTrackButtonsState and
            // setRotateButtonsVisible run, because both read it.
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
        // The strip is refreshed only when it is shown.
        if (showFilm) filmStripView.refresh(false);
        org.cyrafen.util.Log.info(() -> "[PV-STYLE] switchMediaMode type=" + currentMediaType);
        org.cyrafen.util.Log.info(() -> "[PV-STYLE] pvMinBtn: classes=" + pvMinBtn.getStyleClass() + " inline=" + pvMinBtn.getStyle() + " bg=" + pvMinBtn.getBackground());
        org.cyrafen.util.Log.info(() -> "[PV-STYLE] pvMaxBtn: classes=" + pvMaxBtn.getStyleClass() + " inline=" + pvMaxBtn.getStyle() + " bg=" + pvMaxBtn.getBackground());
        org.cyrafen.util.Log.info(() -> "[PV-STYLE] pvCloseBtn: classes=" + pvCloseBtn.getStyleClass() + " inline=" + pvCloseBtn.getStyle() + " bg=" + pvCloseBtn.getBackground());
        if (playlistShowing) applyPlaylistControlStyles();

        // Auto-hide is restarted after each mode switch when the scene allows it.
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
        // Managed is set together with visible so that hidden buttons take up no layout space.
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
                    // The audio-track button is enabled only when the player reports at least one
                    // audio stream.
                    audioTrackBtn.setDisable(audioStreams < 1);
                } catch (Exception e) {
                    // Any error while querying the player leaves the audio-track button disabled.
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
            // The video-area rotate buttons need both show and video mode. Image mode gets only
            // the bottom-bar pair.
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
            // Each byte takes three characters: two hex digits and a space. Example: "é" gives "C3
            // A9"; trim drops the trailing space.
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
        // A remembered directory is used only if it is still a directory.
        if (lastSubtitleDir != null && lastSubtitleDir.isDirectory()) fc.setInitialDirectory(lastSubtitleDir);
        java.io.File f = fc.showOpenDialog(subtitleBtn.getScene().getWindow());
        // A cancelled dialog leaves the remembered directory and file unchanged.
        if (f == null) return;
        lastSubtitleDir = f.getParentFile();
        lastSubtitleFile = f;
        loadExternalSubtitle(f, subtitleEncoding);
    }

    private void loadExternalSubtitle(java.io.File file, String enc) {
        // A null or missing file returns without a hint.
        if (file == null || !file.exists()) return;
        org.cyrafen.util.Log.info(() -> "[PV-TRACK] 外部字幕加载（阶段 3.5）: " + file.getName());
        hint(org.cyrafen.I18n.formatMessage("preview.hint.subtitleLoaded", file.getName()));
    }

    private void applyPlaylistControlStyles() {
        boolean video = "video".equals(currentMediaType);
        org.cyrafen.util.Log.info(() -> "[PV-STYLE] applyPlaylistControlStyles: video=" + video + " playlistControls.classes=" + playlistControls.getStyleClass() + " inline=" + playlistControls.getStyle() + " bg=" + playlistControls.getBackground());
        // Only a panel that already has a StackPane margin is restyled. Without one, nothing is
        // changed.
        if (StackPane.getMargin(playlistPanel) == null) return;
        double bottom = video ? 60 : 120;
        // 底部边距再加上胶卷带占用的高度
        bottom += filmInset();
        StackPane.setMargin(playlistPanel, new javafx.geometry.Insets(5, 3, bottom, 0));
        // The old bindings are removed first so the new ones replace them. The bound expression
        // captures bottom as a constant, so this method must be called again when the media type
        // or film inset changes.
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

    private String currentMediaType = "image"; // "image" | "video" | "audio"

    /**
     * 媒体区域需扣除的上下栏高度（由 {@link #updateBarSpace} 计算）。
     */
    private double barSpace = 125;

    private void updateBarSpace() {
        if ("audio".equals(currentMediaType)) {
            barSpace = 125;
            return;
        }
        double topH = topChromeHeight();
        double bottomH = bottomChromeHeight();
        // Before the first layout pass, chrome heights read as 0. A fixed 80 is used until the
        // deferred pass in switchMediaMode recomputes it.
        if (topH <= 0 || bottomH <= 0) {
            barSpace = 80; // 未布局完成降级
            return;
        }
        // The 56 px is added back here because updateVideoFit subtracts it again. The total taken
        // from the media height is topH + bottomH + 20. With top 40 and bottom 60, barSpace is 64.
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
        javafx.scene.layout.StackPane src = mediaPane;
        if (src == null) return new int[]{0, 0};
        double scaleX = 1, scaleY = 1;
        try {
            javafx.stage.Screen s = javafx.stage.Screen.getPrimary();
            if (stage != null) {
                // The screen is chosen by the window's top-left corner. Example: an 800×450
                // logical pane on a 1.5× screen reports 1200×675.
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
        if (videoView == null) return;
        // A pane that is 40 px or smaller is treated as not yet laid out, and a 1400×900 viewport
        // is assumed instead.
        double viewW = (mediaPane.getWidth() > 40) ? mediaPane.getWidth() : 1400;
        double viewH = (mediaPane.getHeight() > 40) ? mediaPane.getHeight() : 900;
        // Example: a 1400×900 pane with barSpace 80 leaves 900-80-56 = 764 px of height for the
        // video.
        double videoH = viewH - barSpace - 56;
        int fitW;
        int fitH;
        if (videoNativeWidth > 0 && videoNativeHeight > 0) {
            // With 1920×1080 native video, fitScale = min(1400/1920, 764/1080) ≈ 0.707, giving
            // about 1358×764. With 640×360, fitScale ≈ 2.12; following the window caps that at
            // 2.0, giving 1280×720.
            double fitScale = Math.min(viewW / videoNativeWidth, videoH / videoNativeHeight);
            double scale;
            if (fitScale < 1.0) {
                scale = fitScale;
            } else if (videoFollowWindow) {
                scale = Math.min(fitScale, 2.0);
            } else {
                // A manual factor never grows the video past the available area, because it is
                // clamped to fitScale.
                scale = Math.min(videoScaleFactor, fitScale);
            }
            fitW = (int) (videoNativeWidth * scale);
            fitH = (int) (videoNativeHeight * scale);
            // The fit box is swapped for a 90° rotation. The logged fitW/fitH stay in native
            // orientation.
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
        // Only a changed size is logged, so repeated resizes don't flood the log. The starting
        // value of -1 makes the first call always log.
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
        if (src == null || dst == null || oldW <= 0 || oldH <= 0 || newW <= 0 || newH <= 0) return;
        if (src.capacity() < oldW * oldH * 4 || dst.capacity() < newW * newH * 4) return;
        // Each 4-byte pixel is read and written as one int, so its channel order is kept as is.
        // Absolute get/put leave both buffers' positions unchanged.
        java.nio.IntBuffer s = src.asIntBuffer();
        java.nio.IntBuffer d = dst.asIntBuffer();
        int[] xMap = new int[newW];
        // 用 long 乘法避免大尺寸时溢出。
        for (int x = 0; x < newW; x++) xMap[x] = Math.min(oldW - 1, (int) ((long) x * oldW / newW));
        for (int y = 0; y < newH; y++) {
            // The source row is picked by nearest neighbour: with oldH=1080 and newH=720, y=719
            // maps to 719*1080/720 = 1078. The min() keeps the result at or below oldH-1.
            int sRow = Math.min(oldH - 1, (int) ((long) y * oldH / newH)) * oldW;
            int dRow = y * newW;
            for (int x = 0; x < newW; x++) {
                d.put(dRow + x, s.get(sRow + xMap[x]));
            }
        }
    }

}

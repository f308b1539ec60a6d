package org.cyrafen.controller;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.cyrafen.I18n;
import org.cyrafen.floatplayer.FFmpegPlayer;
import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.util.Log;

/**
 * 内置统一预览/播放器窗口：图片预览与视频/音频播放。
 */
public class PreviewController {

    private enum PlayMode {
        SINGLE_LOOP,
        SEQUENCE,
        SHUFFLE
    }


    // ---------- 视频/音频容器高度 ----------
    private double barSpace = 125.0;

    /**
     * Compared with "video" and "audio"; any other value takes the non-video layout.
     */
    private String currentMediaType = "image";

    // ---------- 自动隐藏视图 ----------

    /** 2.5 秒无鼠标活跃自动隐藏（仅视频场景）；任意指针移动重置。 */
    private javafx.animation.PauseTransition chromeAutoHide;
    private boolean chromeVisible = true;
    /** 进行中的 chrome 淡入淡出过渡（避免 hide/show 交错）。 */
    private final Map<Node, FadeTransition> chromeFades = new HashMap<>();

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
    private Label hintLabel;
    @FXML
    private Button prevBtn, nextBtn;
    @FXML
    private HBox pvTitleBar;
    /** 视频底部播放控制栏（进度/音量）。 */
    @FXML
    private HBox videoBar;
    /** 当前画面世代：失效按世代排队的延时任务。 */
    private long renderToken;
    private boolean filmEnabled;
    private FilmStripView filmStripView;

    // ---------- 视频/音频 ----------
    private ImageView videoView;
    /** 字幕显示层（叠在 mediaPane 上）。 */
    private Text subtitleLabel;
    private MediaPlayer player;
    /** 播放世代；音轨/字幕切换的后台回调按此判断是否失效。 */
    private volatile int playEpoch;
    private volatile boolean trackSwitching;
    // 视频原始尺寸 + 缩放状态
    private int videoNativeWidth = 0;
    private int videoNativeHeight = 0;
    private double videoScaleFactor = 1.0;
    /** 默认跟随窗口（适应窗口，上限 2×）；选固定倍率→固定；选适应窗口→回跟随。 */
    private boolean videoFollowWindow = true;

    private PauseTransition hintHide;

    private Stage stage;
    /** 关闭按钮（随媒体类型在 videoBar 与 contentPane 间移动）。 */
    @FXML
    private Button closeBtn;
    /** 还原用的窗口 bounds。 */
    private double[] pvNormalBounds;

    /**
     * The -1 starting values force the first layout to be logged.
     */
    private double lastSubLayoutPaneH = -1, lastSubLayoutFont = -1, lastSubLayoutMargin = -1;

    /**
     * 按实际渲染的视频框计算字幕字号、换行宽度与底部边距。
     */
    private void updateSubtitleLabelLayout() {
        if (subtitleLabel == null || mediaPane == null || videoView == null) {
            return;
        }
        double paneH = mediaPane.getHeight();
        // While the pane is 40 px or shorter, layout is treated as unsettled and nothing is
        // changed.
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
            player.setSubtitleOffset(vh, 16.0);
        }
        // 字号按实际视频框高度等比：3.5%，限 22-44
        double fontSize = Math.max(22, Math.min(44, Math.round(vh * 0.035)));
        // Example: a 720 px high video frame gives round(25.2) = 25. Frames under about 629 px
        // clamp to 22 and over about 1257 px clamp to 44. The font is reset only when it changes
        // by more than half a point.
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
        // Example: paneH = 800 and video bottom at 700 give bottom = 684 and a margin of 116. If
        // the 16 px gap would push the text above the video top, bottom is raised to video top
        // plus one text line.
        double marginBottom = Math.max(0, paneH - bottom);
        Insets mg = StackPane.getMargin(subtitleLabel);
        if (mg == null || Math.abs(mg.getBottom() - marginBottom) > 0.5) {
            // Left and right margins are kept from the existing value, 20 each when none is set.
            // Only the bottom is recomputed.
            StackPane.setMargin(subtitleLabel, new Insets(
                    0, mg == null ? 20 : mg.getRight(),
                    marginBottom,
                    mg == null ? 20 : mg.getLeft()));
        }
        // Position comes only from the bottom margin, so any leftover vertical translation is
        // cleared.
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
        if (videoNativeWidth <= 0 || videoNativeHeight <= 0) {
            return;
        }
        // Before layout the pane can be 40 px or smaller, so a 1400×900 pane is assumed instead.
        double mw = mediaPane.getWidth() > 40 ? mediaPane.getWidth() : 1400;
        double mh = mediaPane.getHeight() > 40 ? mediaPane.getHeight() : 900;
        double availH = mh - barSpace - 56;
        // Example: native 640×360 in a 1400×900 pane gives availH = 900 - 125 - 56 = 719 and fit =
        // min(2.19, 1.997) ≈ 2.0, so the menu shows. At 1920×1080, fit ≈ 0.67 and no menu appears.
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
        videoFollowWindow = false; // 固定态，不跟随窗口
        videoScaleFactor = f;
        Log.info(() -> "[PV-PREV] 视频缩放档位：固定 " + f + "×（不跟随窗口）");
        // Fixed scale mode stays in effect until setVideoFitMode(true) is called.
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
        if (videoBar == null) {
            return;
        }
        // Video puts the bar 10 px above the bottom edge; other media use 62 to leave room for
        // bottomBar. The film inset is added on top.
        double bottomGap = "video".equals(currentMediaType) ? 10.0 : 62.0;
        bottomGap += filmInset();
        Insets prev = StackPane.getMargin(videoBar);
        // Without an existing margin, the sides default to 90 and the top to 0.
        double l = prev != null ? prev.getLeft() : 90;
        double r = prev != null ? prev.getRight() : 90;
        double t = prev != null ? prev.getTop() : 0;
        StackPane.setMargin(videoBar, new Insets(t, l, bottomGap, r));
    }

    /** 影卷 chrome 显示时 mediaPane/bottomBar 底侧让出 filmH+10(buffer)=104。 */
    private double filmInset() {
        // 94 + 10 = 104 while the film strip is enabled and chrome is visible. It is 0 otherwise,
        // so hiding chrome returns that space to the media.
        return (filmEnabled && chromeVisible) ? 94 + 10 : 0;
    }

    /** 按 filmInset 让 mediaPane/bottomBar 底边避开影卷，并按媒体类型放置关闭钮。 */
    private void applyBottomInset() {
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
        // This runs last because it reads the same filmInset and media type.
        adjustVideoBarMargin();
    }

    /** 栏底部 padding 与最宽底边框之和。 */
    private static double btnBaseline(javafx.scene.layout.Region bar) {
        if (bar == null) {
            return 0;
        }
        // Example: bottom padding 8 with bottom strokes of 1 and 2 gives 10. Only the widest
        // stroke counts.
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
        if (closeBtn == null) {
            return;
        }
        javafx.scene.layout.Pane dst = target != null ? target : contentPane;
        javafx.scene.Parent cur = closeBtn.getParent();
        // Already in the target: it returns early, so the button is not re-added and moved to the
        // end of the child list.
        if (cur == dst) {
            return;
        }
        if (cur instanceof javafx.scene.layout.Pane p) {
            p.getChildren().remove(closeBtn);
        }
        dst.getChildren().add(closeBtn);
        // A faded-out button has managed false. Moving restores layout participation but not
        // visibility or opacity.
        closeBtn.setManaged(true);
        // Alignment is set only for contentPane. Inside videoBar the button sits after the
        // existing children.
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
        // A non-null pvNormalBounds counts as the enlarged state. Auto-hide applies only to video,
        // enlarged or full screen.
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
            // Conditions are checked again when the timer fires, since playback or the scene may
            // change during the 2.5 s.
            chromeAutoHide.setOnFinished(e -> {
                if (videoAutoHideScene() && videoPlayingNow()) {
                    hideVideoChrome();
                }
            });
        }
        // Restarting from the start means each pointer move pushes the hide back a full 2.5 s.
        chromeAutoHide.playFromStart();
    }

    private void cancelVideoAutoHide() {
        if (chromeAutoHide != null) {
            chromeAutoHide.stop();
        }
    }

    /** 指针活动：显示 chrome 并重新计时。 */
    private void onVideoMouseActivity() {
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
        // videoBar is faded in only for video and audio, although hiding always fades it out.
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
        // Any earlier fade on this node is dropped and stopped first, so a show and a hide never
        // run on the same node together. A stopped transition does not fire its onFinished, so a
        // fade-out cut short by a fade-in never hides the node afterwards.
        FadeTransition prev = chromeFades.remove(node);
        if (prev != null) {
            // No fromValue is set, so the new fade starts from whatever opacity the stopped one
            // reached.
            prev.stop(); // 从当前 opacity 原地反向
        }
        if (show) {
            node.setVisible(true);
            node.setManaged(true);
        }
        FadeTransition fade = new FadeTransition(Duration.millis(200), node);
        fade.setToValue(show ? 1.0 : 0.0);
        if (!show) {
            // Visibility and managed are cleared only when the fade-out completes, so the node
            // keeps its layout space during the 200 ms fade.
            fade.setOnFinished(e -> {
                node.setVisible(false);
                node.setManaged(false);
            });
        }
        chromeFades.put(node, fade);
        fade.play();
    }

    private void hint(String msg) {
        hintLabel.setText(msg);
        hintLabel.setVisible(true);
        if (hintHide == null) {
            hintHide = new PauseTransition(Duration.millis(1500));
            hintHide.setOnFinished(e -> hintLabel.setVisible(false));
        }
        // One shared timer: a new hint replaces the text and restarts the full 1.5 s.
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
        // The queued toggle runs only if no newer render has happened and a video is still
        // current.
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
        // Local copy so the background task acts on the player that was current when the item was
        // picked, even if the field changes meanwhile.
        MediaPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        // Only one track switch runs at a time. The flag is cleared on the FX thread in finally,
        // so it resets after an early return or an exception too.
        if (trackSwitching) {
            hint(I18n.translate("preview.hint.trackSwitching"));
            return;
        }
        // Snapshot of the play epoch. If playback moves on before the background task runs or
        // returns, the switch is skipped or its hint suppressed.
        int epoch = playEpoch;
        trackSwitching = true;
        hint(I18n.translate("preview.hint.trackSwitching"));
        AppShutdown.runInBackground(() -> {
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
                    // A stale result still clears trackSwitching but shows no hint.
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
        // Subtitle tracks can be switched only on an FFmpegPlayer; other players are ignored.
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
        AppShutdown.runInBackground(() -> {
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
        AppShutdown.runInBackground(() -> {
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
        // The follow-up runs only if the fade's player is still the current one.
        if (player == p) {
            next.run();
        }
    }

    private void onFadeVolumeStep(MediaPlayer p, int[] v, ActionEvent e) {
        if (player != p) {
            return;
        }
        // v holds the running level between steps. Each step drops 10 and stops at 0, e.g. 35 → 25
        // → 15 → 5 → 0.
        v[0] = Math.max(v[0] - 10, 0);
        p.setVolume(v[0]);
    }

}

package org.cyrafen.controller;

import java.util.List;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import org.cyrafen.I18n;
import org.cyrafen.floatplayer.BooleanToggle;
import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.LabelFactory;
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

    /** 当前加载的媒体类型：image/video */
    private String currentMediaType = "image";

    private boolean chromeVisible = true;

    /** 媒体渲染区 */
    @FXML private StackPane mediaPane;
    /** 缩略图胶片栏 */
    @FXML private HBox filmStrip;
    @FXML private Button prevBtn;
    @FXML private Button nextBtn;
    @FXML private HBox videoBar;

    // 会话级静音状态
    private final org.cyrafen.floatplayer.BooleanToggle sessionMute =
            new org.cyrafen.floatplayer.BooleanToggle(this::applyMuteToPlayer);
    @FXML private VBox playlistPanel;
    @FXML private StackPane playlistBackdrop;
    private boolean playlistShowing;
    private static final PseudoClass ACTIVE = PseudoClass.getPseudoClass("active");
    private static final PseudoClass MISSING = PseudoClass.getPseudoClass("missing");

    private List<PhotoItem> photos;
    private int index;
    /** 图片切换的淡入淡出动画 */
    private Timeline crossfade;
    // 渲染令牌：离场收尾时据此判断其间是否已有新的渲染
    private long renderToken;
    /** 为 false 时不刷新胶片栏 */
    private boolean filmEnabled;
    private FilmStripView filmStripView;

    private ImageView videoView;

    /** 解码失败提示 */
    private DecodeFailureUi decodeFailureUi;
    private MediaPlayer player;
    // 播放代际令牌：超时回调据此核对是否仍是发起时的播放，不等则丢弃
    private volatile int playEpoch;
    // 起播是否仍在等待（未被真正开播取消）
    private boolean lastOpenPending;
    // 音量渐入动画
    private Timeline volumeFadeIn;
    // 为 true 时音量变化不更新静音状态、不持久化
    private boolean suppressVolumeSideEffects;
    /** 上次切换媒体的时间 */
    private long lastNavTime;

    @FXML private StackPane exifBackdrop;
    @FXML private VBox exifPanel;
    private boolean exifShowing;

    // ---- 鼠标滚轮切换媒体 ----
    // 累积到 ±40 切换一次；切换后 120ms 冷却
    private double wheelAccum;
    private boolean wheelLock;
    private PauseTransition wheelCooldown = null;  // 切图冷却
    private PauseTransition wheelIdle = null;      // 停止滚动 0.5s 清零

    // ------------------------------------------------------------
    // 图片缩放 / 平移
    // ------------------------------------------------------------
    /** 显示缩放倍率（1.0 = 100%），上限 10.0（1000%） */
    private double displayScale = 1.0;
    /** 是否跟随适配比例；用户手动缩放后为 false，缩小到适配比例时恢复 true */
    private boolean scaleFollowFit = true;
    /** 上次应用的实际缩放倍率；缩放锚定用 */
    private double appliedScale = 1.0;
    /** 上次应用的适配比例；缩小到此即回到跟随适配 */
    private double appliedFitRatio = 1.0;
    /** 水平 / 垂直平移偏移 */
    private double panX = 0, panY = 0;
    /** 平移拖动起始场景坐标 + 起始平移值 */
    private double panDragStartX, panDragStartY, panStartX, panStartY;
    /** 是否正在拖动平移 */
    private boolean panDragging;

    private Stage stage;
    /** 拖动标题栏移动窗口时鼠标相对窗口的偏移 */
    private double dragOffsetX, dragOffsetY;
    /** 最大化前的窗口位置尺寸；非 null 表示处于最大化 */
    private double[] pvNormalBounds;
    /** 刚退出全屏：吞掉随后的这次 Esc */
    private boolean justExitedFullscreen;

    /**
     * Clears the fade reference first, then sets the exact target volume once more.
     */
    private void _lambda$fadeVolumeIn$2(int target, ActionEvent event) {
        volumeFadeIn = null;
        applyVolume(target);  // 收口校准到精确目标音量
    }

    private void _lambda$fadeVolumeIn$1(int[] level, int step, int target, ActionEvent event) {
        if (player == null) return;
        // The level is kept in an array so the repeated callback can update it. Math.min stops the
        // last step at the target: with step 10 and target 35, the levels are 10, 20, 30, 35.
        level[0] = Math.min(level[0] + step, target);
        player.setVolume(level[0]);
    }

    private void _lambda$armOpenTimeout$0(int epoch, ActionEvent event) {
        // 代际吻合且仍在等待起播 ⇒ 按不可播放处理
        if (epoch != playEpoch || !lastOpenPending) return;
        this.lastOpenPending = false;
        Log.warn(() -> "[播放] 后台起播超时（>20.0s），按不可播放处理");
        // Bumping the epoch makes any other callback still holding the old epoch a no-op.
        playEpoch++;
        hint(I18n.translate("preview.hint.playerFail"));
        decodeFailureUi.report(I18n.translate("preview.overlay.decodeFail"),
                I18n.translate("preview.decodeFail.timeout"));
    }

    private ListCell _lambda$buildPlaylist$0(ListView view) {
        return new PlaylistCell();
    }

    private void _lambda$hideExifOverlay$1(ActionEvent event) {
        exifPanel.setVisible(false);
        exifPanel.setManaged(false);
        // 复位 translateX，防止残留偏移
        exifPanel.setTranslateX(0);
    }

    private void _lambda$hideExifOverlay$0(ActionEvent event) {
        exifBackdrop.setVisible(false);
        exifBackdrop.setManaged(false);
    }

    private void _lambda$hidePlaylistOverlay$1(ActionEvent event) {
        playlistPanel.setVisible(false);
        playlistPanel.setManaged(false);
        // 复位 translateX，防止残留偏移
        playlistPanel.setTranslateX(0);
    }

    private void _lambda$hidePlaylistOverlay$0(ActionEvent event) {
        playlistBackdrop.setVisible(false);
        playlistBackdrop.setManaged(false);
    }

    private void _lambda$setVideoBarVisible$0(ActionEvent event) {
        videoBar.setVisible(false);
        videoBar.setManaged(false);
    }

    private void _lambda$bounceBoundary$0(ActionEvent event) {
        // 动画结束后归零
        mediaPane.setTranslateX(0);
    }

    private void _lambda$fadeOutCurrentMedia$0(long token, ImageView view, ActionEvent event) {
        // 仅最新一次离场的收尾有效；其间已 render 过则 token 不等，跳过清空新图
        if (token != renderToken) return;
        view.setImage(null);
    }

    private void _lambda$initZoomAndPan$3(MouseEvent event) {
        updatePanCursor();
    }

    private void _lambda$initZoomAndPan$2(MouseEvent event) {
        panDragging = false;
        updatePanCursor();
    }

    private void _lambda$initZoomAndPan$1(MouseEvent event) {
        if (!panDragging || !panActive()) return;
        // The pan is the start offset plus the pointer's scene delta since the press. It is
        // clamped on every move, so it never leaves the allowed range.
        panX = panStartX + (event.getSceneX() - panDragStartX);
        panY = panStartY + (event.getSceneY() - panDragStartY);
        panX = clampPanX(panX);
        panY = clampPanY(panY);
        applyMediaTranslate();
        updatePanCursor();
        event.consume();
    }

    private void _lambda$initZoomAndPan$0(MouseEvent event) {
        if (!panActive() || !event.isPrimaryButtonDown()) return;
        // The second press of a double or triple click does not start a drag, so it cannot shift
        // the image.
        if (event.getClickCount() >= 2) return; // 双击/三击不进入拖动平移
        panDragStartX = event.getSceneX();
        panDragStartY = event.getSceneY();
        panStartX = panX;
        panStartY = panY;
        panDragging = true;
        updatePanCursor();
        event.consume();
    }

    private void _lambda$showImage$1(ImageView view, ActionEvent event) {
        view.setImage(null);  // 完全淡出后清空该图层
        videoView.setOpacity(0.0);
        crossfade = null;
    }

    private static void _lambda$loadImage$4(Image image, Runnable onDone, ObservableValue value, Number oldValue, Number newValue) {
        // onDone runs once loading reaches full progress or the image reports an error. This way a
        // failed load still completes.
        if (newValue.doubleValue() >= 1.0 || image.isError()) {
            onDone.run();
        }
    }

    private void _lambda$initPvTitleBar$2(MouseEvent event) {
        if (event.getClickCount() == 2) onPvMaximize();
    }

    private void _lambda$initPvTitleBar$1(MouseEvent event) {
        // pvNormalBounds is non-null while maximized, and in that state the title bar must not
        // move the window.
        if (pvNormalBounds != null) return;  // 最大化时不允许拖动窗口
        stage.setX(event.getScreenX() - dragOffsetX);
        stage.setY(event.getScreenY() - dragOffsetY);
    }

    private void _lambda$initPvTitleBar$0(MouseEvent event) {
        dragOffsetX = event.getScreenX() - stage.getX();
        dragOffsetY = event.getScreenY() - stage.getY();
    }

    private void _lambda$bindKeys$5(ObservableValue value, Boolean wasFullScreen, Boolean isFullScreen) {
        // 退出全屏：重排控制条与视频区域，并恢复控件显示
        if (wasFullScreen && !isFullScreen) {
            // Marks the exit so that the Esc which left full screen does not also close the
            // preview.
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

    private void _lambda$bindKeys$2(ScrollEvent event) {
        // 滚动发生在播放列表或 EXIF 浮层上时交给浮层自身处理
        if (playlistPanel.isVisible() && playlistBackdrop.isVisible()) {
            Node target = (Node) event.getTarget();
            // For the playlist, the check uses the event target's origin. For the EXIF panel
            // below, it uses the pointer position.
            if (playlistPanel.contains(playlistPanel.sceneToLocal(target.localToScene(0.0, 0.0)))
                    || playlistBackdrop.contains(playlistBackdrop.sceneToLocal(target.localToScene(0.0, 0.0)))) {
                return;
            }
        }
        if (exifPanel.isVisible() && exifPanel.contains(exifPanel.sceneToLocal(event.getSceneX(), event.getSceneY()))) {
            return;
        }
        // For audio, the wheel does nothing: it is consumed before the zoom, pan and navigation
        // steps.
        if (current().audio()) {
            event.consume();
            return;
        }
        // Ctrl+滚轮：以鼠标位置为锚点缩放图片
        if (event.isControlDown() && current().image()) {
            // Applied once before the current scale is read, so that the zoom step starts from
            // appliedScale and appliedFitRatio as refreshed for the front layer.
            applyTransform(frontLayer(), current());
            // The zoom-out factor is 1/1.15, so one notch in and one notch out land on the same
            // scale. For example, 1.0 × 1.15 = 1.15, then 1.15 × 0.8696 = 1.0.
            double factor = event.getDeltaY() > 0.0 ? 1.15 : 0.8695652173913044;
            double oldScale = this.appliedScale;
            double newScale = Math.min(oldScale * factor, 10.0);
            // Zooming down to the fit ratio, or within 1e-6 of it, snaps to that ratio exactly and
            // turns fit-following back on. Any larger scale is treated as a manual zoom.
            if (newScale <= appliedFitRatio + 1e-06) {
                newScale = appliedFitRatio;
                scaleFollowFit = true;
            } else {
                scaleFollowFit = false;
            }
            displayScale = newScale;
            applyTransform(frontLayer(), current());
            anchorPanTo(event.getSceneX(), event.getSceneY(), oldScale, newScale);
            // The scale is capped at exactly 10.0 by Math.min, so the tolerance only absorbs
            // rounding. The max-zoom hint is shown only when zooming in.
            if (factor > 1.0 && newScale >= 9.999999) {
                hint(I18n.format("preview.hint.maxZoom", String.format("%.0f%%", 1000.0)));
            } else {
                // The hint shows the scale as a whole percentage. For example, 1.15 is shown as
                // "115%".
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
        // Both timers are created lazily on the first plain wheel event and then reused.
        if (wheelCooldown == null) {
            wheelCooldown = new PauseTransition(Duration.millis(120.0));
            wheelCooldown.setOnFinished(e -> _lambda$bindKeys$3(e));
        }
        if (wheelIdle == null) {
            wheelIdle = new PauseTransition(Duration.millis(500.0));
            wheelIdle.setOnFinished(e -> _lambda$bindKeys$4(e));
        }
        // Stopped on every wheel event, so the 0.5s reset only runs after scrolling has really
        // paused.
        wheelIdle.stop();
        // During the 120ms cooldown, wheel events are swallowed and not accumulated, so one long
        // flick switches only one item.
        if (wheelLock) {
            event.consume();
            return;
        }
        // Wheel deltas add up until they reach ±40. For example, three notches of -15 give -45 and
        // switch once. A negative (downward) total goes to the next item; a positive one goes to
        // the previous item.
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

    private void _lambda$bindKeys$4(ActionEvent event) {
        wheelAccum = 0.0;
    }

    /**
     * The idle timer is started only after the cooldown ends, so a leftover partial sum is cleared
     * 0.5s later.
     */
    private void _lambda$bindKeys$3(ActionEvent event) {
        wheelLock = false;
        if (wheelIdle != null) {
            wheelIdle.playFromStart();
        }
    }

    private void _lambda$bindKeys$0(Scene scene, KeyEvent event) {
        KeyCode code = event.getCode();
        if (code == KeyCode.F11) {
            if (stage != null) {
                boolean enterFullScreen = !stage.isFullScreen();
                stage.setFullScreen(enterFullScreen);
                // Deferred so the layout is recomputed after the full-screen change has taken
                // effect. Auto-hide starts only when entering full screen.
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
        // F11 is handled above. Every other key stays with a focused text field.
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
        // && binds tighter than ||, so SPACE is left to the list only while no player exists. With
        // a player, SPACE still toggles playback.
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
        // Esc is resolved in this order: close EXIF, close the playlist, restore from maximized,
        // swallow the Esc right after leaving full screen, and only then close. The overlays are
        // left open in full screen.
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
            // Keys not handled here return without being consumed.
            if (code != KeyCode.DELETE) {
                return;
            }
            onDelete();
        }
        event.consume();
    }

    private void _lambda$initialize$20(ObservableValue value, Number oldValue, Number newValue) {
        // The slider value is rounded to an integer, so 37.6 becomes 38.
        int vol = (int) Math.round(newValue.doubleValue());
        // The volume is always remembered, even while side effects are suppressed. Only the
        // mute-state update and persisting are skipped.
        AppShutdown.rememberVolume(vol);
        if (player != null) {
            applyVolume(vol);
        }
        if (suppressVolumeSideEffects) {
            return;
        }
        sessionMute.onVolumeChanged(vol);
        scheduleVolumePersist(vol);
    }

    private void _lambda$initialize$17(MouseEvent event) {
        hideExifOverlay();
    }

    private void _lambda$initialize$16(MouseEvent event) {
        hidePlaylistOverlay();
    }

    private void _lambda$initialize$15(MouseEvent event) {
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

    private void _lambda$initialize$14(ContextMenuEvent event) {
        if ("video".equals(currentMediaType)) {
            showVideoScaleMenu(event.getScreenX(), event.getScreenY());
            event.consume();
        }
    }

    private void _lambda$initialize$13(MouseEvent event) {
        onVideoMouseActivity();
    }

    private void _lambda$initialize$12(MouseEvent event) {
        onVideoMouseActivity();
    }

    private void _lambda$initialize$7(ObservableValue value, Bounds oldBounds, Bounds newBounds) {
        updateSubtitleLabelLayout();
    }

    private void _lambda$initialize$4(ObservableValue value, Number oldValue, Number newValue) {
        if (filmEnabled && filmStrip.isVisible() && photos != null && !photos.isEmpty()) {
            filmStripView.refresh(true);
        }
    }

    private static void _lambda$show$8(PreviewController controller, WindowEvent event) {
        // 首显：渲染当前媒体
        controller.render();
    }

    private static void _lambda$show$1(Stage stage, PreviewController controller, WindowEvent event) {
        // 拦截关闭请求，交给 onClose 收尾
        event.consume();
        stage.setOnCloseRequest(null);
        controller.onClose();
    }

    private enum PlayMode {
        SINGLE_LOOP,
        SEQUENCE,
        SHUFFLE
    }

    /** 播放列表行：序号 | 名称 | 时长 */
    private class PlaylistCell extends ListCell<PhotoItem> {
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
            widthProperty().addListener((o, ov, nv) -> {
                double width = nv.doubleValue();
                // 110px is kept for the number and duration columns. For example, a 300px row
                // allows a 190px name. A width of 0, before layout, keeps the 170px default.
                if (width > 0) nameLabel.setMaxWidth(width - 110);
            });
            setGraphic(row);
            // 点击行切换到该媒体
            setOnMouseClicked(e -> {
                PhotoItem clicked = getItem();
                if (clicked == null) return;
                // The item is found by equals, and the first match wins. Clicking the item already
                // shown does nothing.
                int target = photos.indexOf(clicked);
                if (target < 0 || target == PreviewController.this.index) return;
                lastNavTime = System.currentTimeMillis();
                PreviewController.this.index = target;
                render();
            });
        }

        @Override
        protected void updateItem(PhotoItem item, boolean empty) {
            super.updateItem(item, empty);
            // Any probe scheduled for the previous item must not fire for this reused cell.
            probeDebounce.stop();  // 项已更换或清空，取消在途的探测
            if (empty || item == null) {
                setGraphic(null);
                pseudoClassStateChanged(ACTIVE, false);
                pseudoClassStateChanged(MISSING, false);
                return;
            }
            setGraphic(row);
            int idx = getIndex();
            // The position is 1-based and padded to two digits: index 0 shows "01", and index 99
            // shows "100".
            numLabel.setText(idx >= 0 ? String.format("%02d", idx + 1) : "--");
            nameLabel.setText(item.name());
            // 时长：有缓存值直接显示，否则先显示省略号，稍后探测
            Long dur = AppShutdown.cachedDuration(item);
            durationLabel.setText(dur != null
                    ? org.cyrafen.util.TimeFormatter.formatDuration(dur) : "\u2026");
            // 文件不存在时标记 :missing
            boolean present = item.exists();
            pseudoClassStateChanged(MISSING, !present);
            // 当前播放项标记 :active
            final PhotoItem current = (PreviewController.this.index >= 0
                    && PreviewController.this.index < photos.size()) ? current() : null;
            pseudoClassStateChanged(ACTIVE, item.equals(current));
            if (dur == null) {
                probeDebounce.setOnFinished(ev -> {
                    // 防抖到期时单元格已换项 ⇒ 放弃探测
                    if (!item.equals(getItem())) return;
                    AppShutdown.probeDuration(item, duration -> {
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

package org.cyrafen.controller;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.app.AppSettings;
import org.cyrafen.floatplayer.BooleanToggle;
import org.cyrafen.floatplayer.FFmpegPlayer;
import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.floatplayer.PlayerListener;
import org.cyrafen.floatplayer.VideoPlayerFactory;
import org.cyrafen.I18n;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * 预览控制器：图片缩放与拖动、视频/音频播放及控制栏。
 *
 * @see PhotoItem
 */
public class PreviewController {

    private String currentMediaType = "image";

    private boolean chromeVisible = true;
    private PauseTransition mediaClickDelay;

    /** 播放/暂停按钮图标。 */
    @FXML private FontIcon playIcon;

    // ── 静音 ──
    /** 静音图标。 */
    @FXML private FontIcon muteIcon;
    /** 会话静音状态，变化时调用 {@link #applyMuteToPlayer}。 */
    private final BooleanToggle sessionMute = new BooleanToggle(this::applyMuteToPlayer);

    /** 音量滑块。 */
    @FXML private Slider volumeSlider;

    @FXML private FontIcon  plPlayIcon;
    @FXML private Button    playlistModeBtn;
    @FXML private FontIcon  playlistModeIcon;
    @FXML private Tooltip   playlistModeTip;
    private ContextMenu playModeMenu;

    /** 播放模式。 */
    private enum PlayMode { SINGLE_LOOP, SEQUENCE, SHUFFLE }
    private PlayMode playMode = PlayMode.SEQUENCE;

    /** 当前列表。 */
    private List<PhotoItem> photos;
    /** 当前索引。 */
    private int index;
    private long renderToken;

    /** 视频画面控件。 */
    private ImageView videoView;
    /** 字幕文本。 */
    private Text subtitleLabel;

    /** 解码失败提示覆盖层。 */
    private DecodeFailureUi decodeFailureUi;

    /** 播放会话代号；递增后旧的异步打开结果被丢弃。 */
    private volatile int playEpoch;

    /** 视频画面的 PixelBuffer。 */
    private PixelBuffer<ByteBuffer> pixelBuffer;
    /** PixelBuffer 的底层直接缓冲区。 */
    private java.nio.ByteBuffer pixelBufData;

    /** 是否正在切换音轨/字幕流。 */
    private volatile boolean trackSwitching;

    /** 是否有尚未完成的打开操作。 */
    private boolean lastOpenPending;

    /** 播放器回调。 */
    private PlayerListener playerCallback;

    /** 视频是否已播放结束。 */
    private boolean videoFinished;

    // ── 音量淡入淡出 ──
    private Timeline volumeFadeIn;

    // ── 音轨+字幕 ──
    @FXML private Button subtitleBtn;
    @FXML private Button audioTrackBtn;

    /** 当前播放引擎。 */
    private MediaPlayer player;

    /**
     * 当前画布放大倍数。{@code scaleFollowFit=true} 时自动跟随适应比；
     * Ctrl+双击切到实际像素时为 1.0，允许超出窗口。
     */
    private double displayScale = 1.0;
    /**
     * While this is true, displayScale follows the fit ratio. Ctrl+double-click turns it off for
     * actual pixels.
     */
    private boolean scaleFollowFit = true;
    /** 拖到超出视口的画面平移偏移。 */
    private double panX = 0;

    private double panY = 0;

    /** 音频播放时的黑胶可视化。 */
    private VinylVisualizer vinylVisualizer;

    private Stage stage;

    /** 随机模式下的媒体索引缓存。 */
    private List<Integer> cachedMediaIndices;

    /**
     * 音量从 0 分步淡入到 target（每 30ms 一步，约 10 步）。
     */
    private void fadeVolumeIn(int target) {
        if (player == null) return;
        Log.info(() -> "[PV-AUDIO] fadeVolumeIn: target=" + target);
        // An unfinished earlier fade is stopped so that two timelines never drive the volume at
        // the same time.
        if (volumeFadeIn != null) volumeFadeIn.stop();
        final int[] step = {0};
        // Chunk is at least 1, so targets below 10 still advance by one per tick.
        int chunk = Math.max(1, target / 10);
        volumeFadeIn = new Timeline(new KeyFrame(Duration.millis(30),
            e -> stepFadeIn(step, chunk, target, e)));
        // The cycle count is target divided by chunk, rounded up, so the last tick can reach
        // target. For example, target 100 with chunk 10 gives 10 ticks (about 300ms), and target 7
        // with chunk 1 gives 7 ticks.
        volumeFadeIn.setCycleCount((target + chunk - 1) / chunk);
        volumeFadeIn.setOnFinished(e -> onFadeInFinished(target, e));
        volumeFadeIn.play();
    }

    /** 把音量淡出到 0 后执行回调。
     *  先抓取播放器引用，避免淡出期间 this.player 被置 null 导致 NPE。 */
    private void fadeVolumeOut(Runnable onComplete) {
        if (this.player == null) { onComplete.run(); return; }
        // The player is captured before the fade starts. Later ticks and the finish callback then
        // act on this instance even if the field is cleared or replaced.
        MediaPlayer p = this.player;
        int target = (int) volumeSlider.getValue();
        // A slider at 0 leaves nothing to fade, so the callback runs immediately and no timeline
        // is created.
        if (target <= 0) { onComplete.run(); return; }
        final int[] cur = {target};
        Timeline tl = new Timeline(new KeyFrame(Duration.millis(30),
            e -> stepFadeOut(p, cur, e)));
        // Ticks equal target divided by 10, rounded up. For example, 130 gives 13 ticks of 30ms,
        // about 390ms.
        tl.setCycleCount((target + 9) / 10);
        tl.setOnFinished(e -> onFadeOutFinished(p, onComplete, e));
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
        int v = isVideo ? AppSettings.getInstance().getVideoVolume() : AppSettings.getInstance().getAudioVolume();
        // Saved values are clamped. For example, 150 becomes 130 and -5 becomes 0.
        return Math.max(0, Math.min(130, v));
    }

    // 音量持久化：debounce 防止滑块拖动时频繁写入
    // ═══════════════════════════════════════════════════════════
    private javafx.animation.PauseTransition volumePersistDebounce;

    /** 标记上次变更音量的 type（true=视频，false=音频）。 */
    private boolean volPersistIsVideo;
    /** 待持久化的音量值。 */
    private int volPersistValue;

    /** 是否有待持久化的音量。 */
    private boolean volPersistPending;

    /** 防抖持久化音量：仅对视频/音频生效，200ms 内无新变更才写入设置。 */
    private void scheduleVolumePersist(int vol) {
        // Changes made while the list is empty, or while an image is shown, are dropped. Pending
        // state and the timer stay as they were.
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
            volumePersistDebounce.setOnFinished(e -> onVolumePersistDebounced(e));
        }
        // Each call restarts the 200ms window. While the slider is being dragged, only the value
        // present after 200ms of quiet is written.
        volumePersistDebounce.playFromStart();
    }

    /** 立即写入待持久化的音量。 */
    private void persistVolumeNow() {
        if (!volPersistPending) return;
        // Pending is cleared before writing, so a later flush or debounce finish does not write
        // the same value again.
        volPersistPending = false;
        if (volPersistIsVideo) AppSettings.getInstance().setVideoVolume(volPersistValue);
        else AppSettings.getInstance().setAudioVolume(volPersistValue);
    }

    /** 取消防抖并立即写入。 */
    private void flushVolumePersist() {
        // The timer is stopped so it cannot fire after this immediate write.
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
        if (player == null) return;
        Log.info(() -> "[PV-TRACK] 字幕按钮点击，当前文件=" + (current() != null ? current().name() : "null"));
        int streams = player.getSubtitleStreamCount();
        List<String> tracks = player.getSubtitleTrackNames();
        // Both a positive stream count and a non-empty name list are required before the menu is
        // built.
        if (streams <= 0 || tracks == null || tracks.isEmpty()) {
            Log.info(() -> "[PV-TRACK][DIAG] subtitleTracks为空，显示noSubtitleTracks提示");
            // 没有字幕轨 → 提示
            hint(I18n.translate("preview.track.noSubtitleTracks"));
            return;
        }
        ContextMenu menu = new ContextMenu();
        // A track index of -1 means subtitles are off, which puts the check mark on the disable
        // item.
        int current = player.getSubtitleTrackIndex();
        // 关闭字幕选项
        MenuItem none = new MenuItem(I18n.translate("preview.track.disable"));
        none.setGraphic(trackCheckIcon(current == -1));
        // The handler receives the index that was selected when the menu was built, not the index
        // at click time.
        none.setOnAction(e -> disableSubtitle(current, e));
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
            mi.setOnAction(e -> selectSubtitleTrack(idx, name, e));
            menu.getItems().add(mi);
        }
        Bounds b = subtitleBtn.localToScreen(subtitleBtn.getBoundsInLocal());
        menu.show(subtitleBtn, b.getMinX(), b.getMaxY() + 4);
    }

    /**
     * 音轨按钮：弹出音轨菜单。
     */
    @FXML
    private void onAudioTrackClick() {
        if (player == null) return;
        Log.info(() -> "[PV-TRACK] 音轨按钮点击，当前文件=" + (current() != null ? current().name() : "null"));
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
            mi.setOnAction(e -> selectAudioTrack(idx, name, e));
            menu.getItems().add(mi);
        }
        Bounds b = audioTrackBtn.localToScreen(audioTrackBtn.getBoundsInLocal());
        menu.show(audioTrackBtn, b.getMinX(), b.getMaxY() + 4);
    }

    /** 轨选中标识图标：选中为 FontIcon 对勾；未选为不可见的 Region 垫片（等宽占位，菜单列对齐）。 */
    private static Node trackCheckIcon(boolean selected) {
        // This width matches the 14px check icon, so checked and unchecked rows line up.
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
        // The menu height is estimated at 32px per item so the menu opens above the button. For
        // example, three items place it 96px above the button's top edge.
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
        itemSeq.setOnAction(e -> selectSequenceMode(e));
        itemSingle.setOnAction(e -> selectSingleLoopMode(e));
        itemShuffle.setOnAction(e -> selectShuffleMode(e));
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
        // Only the exact type "video" searches for videos. Every other value of currentMediaType
        // searches for audio items.
        boolean isVideo = "video".equals(currentMediaType);
        switch (playMode) {
            case SINGLE_LOOP:
                return index;
            case SEQUENCE:
                // Sequence mode never wraps around. After the last matching item it returns -1.
                for (int i = index + 1; i < photos.size(); i++) {
                    boolean match = isVideo ? photos.get(i).video() : photos.get(i).audio();
                    if (match) return i;
                }
                return -1;
            case SHUFFLE:
                // The shuffle index list is built on the first shuffle lookup and then reused as
                // long as it is non-null. It keeps the media type that was current when it was
                // built.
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
                // The draw repeats while it hits the current index. With two or more entries this
                // ends as soon as another index is drawn. It also ends at once if the current item
                // is not in the cache.
                do { rand = cachedMediaIndices.get(ThreadLocalRandom.current().nextInt(cachedMediaIndices.size())); }
                while (rand == index);
                return rand;
            default:
                return -1;
        }
    }

    /** 重新播放当前视频/音频。 */
    private void replayCurrent() {
        PhotoItem p = current();
        if (p == null) return;
        // 释放旧播放器，避免泄漏。
        if (player != null) { AppShutdown.close(player); player = null; }
        // Each open gets a new epoch. The worker and the FX callback below compare against it, so
        // a newer open or a stop makes this result stale.
        final int ep = ++playEpoch;
        playerCallback = null;
        armOpenTimeout(ep);
        String path = p.path().toAbsolutePath().toString();
        boolean isVideo = p.video();
        final int[] _maxSz = queryScreenPhysicalSize();
        AppShutdown.runAsync(() -> {
            if (ep != playEpoch) return;
            MediaPlayer opened = null;
            try {
                opened = VideoPlayerFactory.openSized(
                        path, -1, _maxSz[0], _maxSz[1]);
                final MediaPlayer safeP = opened;
                Platform.runLater(() -> {
                    // A player that finishes opening for an outdated epoch is closed here.
                    // Otherwise it would never be released.
                    if (ep != playEpoch) { AppShutdown.close(safeP); return; }
                    lastOpenPending = false;
                    this.player = safeP;
                    sessionMute.reset();
                    // 回调必须先注册完成
                    playerCallback = createPlaybackCallback();
                    safeP.setListener(playerCallback);
                    if (isVideo && safeP instanceof FFmpegPlayer ffmpeg) {
                        // PixelBuffer 按解码分辨率创建，从播放器查询（非 ImageView 显示尺寸）。
                        int pw = ffmpeg.decodeWidth();
                        int ph = ffmpeg.decodeHeight();
                        Log.info(() -> "[PV-PREV][DIAG] replayCurrent PixelBuffer创建: decode=" + pw + "x" + ph
                                + " video=" + ffmpeg.videoWidth() + "x" + ffmpeg.videoHeight()
                                + " bufSize=" + (pw * ph * 4 / 1024) + "KB");
                        // Zero or negative decode sizes cannot back a PixelBuffer. In that case
                        // decoding starts without a surface.
                        if (pw > 0 && ph > 0) {
                            // The buffer holds 4 bytes per pixel (premultiplied BGRA) at decode
                            // size. For example, 1920×1080 needs 1920×1080×4 = 8,294,400 bytes.
                            pixelBufData = java.nio.ByteBuffer.allocateDirect(pw * ph * 4);
                            pixelBuffer = new PixelBuffer<>(pw, ph, pixelBufData,
                                    PixelFormat.getByteBgraPreInstance());
                            videoView.setImage(new WritableImage(pixelBuffer));
                            ffmpeg.bindVideoSurface(pixelBuffer, playerCallback);
                        } else {
                            // 回退：解码尺寸无效，不绑定 PixelBuffer 启动。
                            ffmpeg.startWithoutSurface(playerCallback);
                        }
                    } else {
                        safeP.play2();
                    }
                    applyVolume(effectiveVolume(current() != null && current().video()));
                });
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[播放] ❌ 重播启动失败: " + t.getMessage(), t);
                if (opened != null) AppShutdown.close(opened);
                Platform.runLater(() -> {
                    // The failure hint and overlay appear only if no newer session has started
                    // since this open began.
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
        Log.info(() -> "[PV-AUDIO] stopPlayer: player=" + (this.player != null));
        vinylVisualizer.hide();
        if (volumeFadeIn != null) { volumeFadeIn.stop(); volumeFadeIn = null; }
        playEpoch++; // 使进行中的异步打开失效
        lastOpenPending = false;
        playerCallback = null;
        if (subtitleLabel != null) { subtitleLabel.setVisible(false); subtitleLabel.setText(""); }
        // The field is cleared before closing, so code that runs during close sees no current
        // player.
        if (this.player != null) { MediaPlayer p = this.player; this.player = null; AppShutdown.close(p); }
    }

    /** 释放播放器实例（不处理字幕）。 */
    private void releasePlayerSession() {
        // This does the same as stopPlayer but leaves the subtitle label untouched.
        Log.info(() -> "[PV-AUDIO] releasePlayerSession: 释放播放器实例");
        vinylVisualizer.hide();
        if (volumeFadeIn != null) { volumeFadeIn.stop(); volumeFadeIn = null; }
        playEpoch++;
        lastOpenPending = false;
        playerCallback = null;
        if (this.player != null) { MediaPlayer p = this.player; this.player = null; AppShutdown.close(p); }
    }


    @FXML
    private void onTogglePlay() {
        Log.info(() -> "[PV-AUDIO] onTogglePlay: player=" + (player != null) + " finished=" + videoFinished);
        // Play and pause are refused while an audio or subtitle track switch is in progress.
        if (trackSwitching) {
            hint(I18n.translate("preview.hint.trackSwitching"));
            return;
        }
        if (player != null) {
            // A finished video is reopened from the start instead of being toggled.
            if (videoFinished) {
                replayCurrent();
            } else {
                player.pause();
                // The state after pause() is read back from isCancelled(), and that value drives
                // both play icons.
                boolean paused = player.isCancelled();
                Log.info(() -> "[PV-AUDIO] 暂停/恢复 → paused=" + paused);
                playIcon.setIconLiteral(paused ? "fltrmz-play-24" : "fltrmz-pause-24");
                if (plPlayIcon != null)
                    plPlayIcon.setIconLiteral(paused ? "fltrmz-play-24" : "fltrmz-pause-24");
                if (paused) {
                    if (current().audio()) vinylVisualizer.stopSpin();
                    cancelVideoAutoHide();
                    // While paused, auto-hide is cancelled and the controls are forced visible.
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
        if (e.getButton() != MouseButton.PRIMARY) return;
        if (e.getClickCount() == 2) {
            // 双击图片
            if (current().image()) {
                if (e.isControlDown()) {
                    // Ctrl+双击：切换显示模式（实际大小/适应窗口）
                    scaleFollowFit = !scaleFollowFit;
                    // Actual-pixel mode fixes the scale at 1.0. Fit mode leaves the scale to
                    // follow the fit ratio. Pan is reset in both directions.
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
        // Video clicks wait so that a double-click can cancel them. Audio has no double-click
        // action, so it toggles at once.
        if (player != null && current().video()) {
            // 延迟播放/暂停，以便区分双击
            scheduleMediaTogglePlay();
        } else if (player != null && current().audio()) {
            // 音频直接切换播放/暂停
            onTogglePlay();
        }
    }

    private void scheduleMediaTogglePlay() {
        if (mediaClickDelay == null) {
            mediaClickDelay = new PauseTransition(Duration.millis(250));
        }
        // Stopping before re-arming leaves at most one toggle pending.
        mediaClickDelay.stop();
        // The renderToken value at scheduling time is passed along with the delayed toggle.
        long tok = renderToken;
        mediaClickDelay.setOnFinished(e -> finishMediaClickDelay(tok, e));
        mediaClickDelay.playFromStart();
    }

    private void cancelMediaClick() {
        if (mediaClickDelay != null) mediaClickDelay.stop();
    }

}

package org.cyrafen.controller;

import java.nio.ByteBuffer;
import java.nio.file.Files;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.floatplayer.VideoPlayerFactory;
import org.cyrafen.floatplayer.PlaybackError;
import org.cyrafen.floatplayer.BooleanToggle;
import org.cyrafen.floatplayer.FFmpegPlayer;
import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.floatplayer.PlayerListener;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.I18n;
import org.cyrafen.util.Log;
import org.cyrafen.util.CrashHandler;

/**
 * 预览/播放窗口控制器。
 */
public class PreviewController {


    @FXML
    private FontIcon playIcon;

    /** 会话静音状态；变化时通过 applyMuteToPlayer 应用到播放器 */
    private final BooleanToggle sessionMute = new BooleanToggle(this::applyMuteToPlayer);

    @FXML
    private FontIcon plPlayIcon;

    private PlayMode playMode = PlayMode.SEQUENCE;
    private int index;

    private ImageView layerA;
    private ImageView layerB;
    /**
     * resetLayers sets this back to true after clearing both layers.
     */
    private boolean frontIsA = true;

    private ImageView videoView;
    private Text subtitleLabel;

    private DecodeFailureUi decodeFailureUi;

    private VinylVisualizer vinylVisualizer;

    /** 视频已播放完毕 */
    private boolean videoFinished;
    /** 由 onTimeChanged 消费的一次性标记：开始淡入视频层 */
    private boolean videoFadePending;

    /**
     * 视频显示宽高（已按旋转修正）。
     * 0 = 未检测。
     */
    private int videoNativeWidth = 0;
    /**
     * Filled by applyVideoRotation from the raw size.
     */
    private int videoNativeHeight = 0;

    /** 视频原始宽高（旋转前）；由 onPlaying / onVideoResized 填入。 */
    private int videoRawWidth = 0;
    private int videoRawHeight = 0;

    /** 当前播放器实例；未启动时为 null。 */
    private MediaPlayer player;

    /** 视频帧输出缓冲及其底层数据 */
    private PixelBuffer<ByteBuffer> pixelBuffer;
    private ByteBuffer pixelBufData;

    /** 每次启动播放递增；异步任务据此判断是否已被切走 */
    private volatile int playEpoch;

    /** 打开播放器的请求尚未完成 */
    private boolean lastOpenPending;

    private PlaybackProgressBar progressBar;

    /** 当前有效的播放器回调；旧回调据此自行拦截 */
    private PlayerListener playerCallback;

    /** 开播后需要应用的 seek 位置（毫秒）；-1 表示无 */
    private long pendingSeekAfterStartMs = -1L;

    private Stage stage;

    /**
     * Only SINGLE_LOOP is tested here. SEQUENCE and SHUFFLE both go through findNextMediaIndex.
     */
    private enum PlayMode {
        SINGLE_LOOP,
        SEQUENCE,
        SHUFFLE
    }


    private void startVideoPlayer(PhotoItem item) {
        if (!java.nio.file.Files.exists(item.path())) {
            Log.error(() -> "[播放] ❌ 文件不存在，跳过：" + item.path());
            hint(I18n.translate("preview.hint.fileMissing"));
            // 跳到下一个可播放的媒体
            int next = findNextMediaIndex();
            // Requiring next != index keeps the same missing item from being rendered again. A
            // negative next means there is nothing to move to.
            if (next >= 0 && next != index) {
                index = next;
                render();
            }
            return;
        }
        // Each start takes a new epoch. Background work and queued FX tasks compare it with
        // playEpoch, and anything from an older epoch is dropped or closed.
        int epoch = ++playEpoch;
        armOpenTimeout(epoch);
        // 视频层盖在图片 Pane 之上；收到首个时间回调后再淡入，避免图片→视频切换瞬间闪烁
        videoView.toFront();
        // The layer stays transparent until the first onTimeChanged starts the fade.
        videoView.setOpacity(0);
        videoFadePending = true;
        String absPath = item.path().toAbsolutePath().toString();
        // 解码分辨率按屏幕物理像素
        int[] screenPhysical = queryScreenPhysicalSize();
        AppShutdown.runInBackground(() -> {
            // 已被切走则跳过本轮
            if (epoch != playEpoch) return;
            FFmpegPlayer p = null;
            try {
                // 格式不支持时只报告失败，不构造播放器
                if (!AppShutdown.isSupported(absPath)) {
                    Log.info(() -> "[播放] 文件格式不支持，不打开播放界面: " + absPath);
                    // The result is applied only if no newer start happened in the meantime.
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
                if (epoch != playEpoch) return;
                p = new FFmpegPlayer(absPath, -1,
                        screenPhysical[0], screenPhysical[1]);
                final FFmpegPlayer fp = p;
                Platform.runLater(() -> {
                    if (epoch != playEpoch) {
                        // A player built for an older epoch is closed here, not adopted.
                        // lastOpenPending is left alone because it belongs to the newer start.
                        AppShutdown.closePlayer(fp);
                        return;
                    }
                    // Only the current epoch clears the pending flag.
                    lastOpenPending = false;
                    // 成功启动 → 隐藏旧 overlay（之前的解码失败事件作废）
                    decodeFailureUi.hide();
                    player = fp;
                    // 按会话静音状态设置播放器
                    sessionMute.reapply();
                    updateSubtitleLabelLayout();
                    int[] paneSize = mediaPanePhysicalSize();
                    // Output size follows the media pane, while the decode size came from the
                    // screen.
                    fp.setOutputSize(paneSize[0], paneSize[1]);
                    // 诊断：解码分辨率 vs 视频分辨率
                    int decW = fp.decodeWidth(), decH = fp.decodeHeight();
                    Log.info(() -> "[PV-PREV][DIAG] 首次播放 PixelBuffer创建: decode=" + decW + "x" + decH +
                            " video=" + fp.videoWidth() + "x" + fp.videoHeight() + " bufSize=" + (decW * decH * 4 / 1024) + "KB");
                    // 建立 PixelBuffer 并绑定到 videoView，播放器直接向其写入帧
                    if (decW > 0 && decH > 0) {
                        // Sized at 4 bytes per pixel. For 1920x1080 that is 8,294,400 bytes, which
                        // the log above shows as 8100KB.
                        pixelBufData = java.nio.ByteBuffer.allocateDirect(decW * decH * 4);
                        pixelBuffer = new javafx.scene.image.PixelBuffer<>(
                                decW, decH, pixelBufData,
                                javafx.scene.image.PixelFormat.getByteBgraPreInstance());
                        videoView.setImage(new javafx.scene.image.WritableImage(pixelBuffer));
                    }
                    // 每次新建回调对象，旧回调据此识别并拦截
                    playerCallback = createPlaybackCallback();
                    // The same callback object is set as listener and passed to start. Only this
                    // instance passes the playerCallback identity checks.
                    fp.setListener(playerCallback);
                    // The player starts silent. onPlaying then ramps the volume up with
                    // fadeVolumeIn.
                    fp.setVolume(0);
                    fp.start(pixelBuffer, playerCallback);
                    Log.info(() -> "[播放] FFmpegPlayer 已启动: " + absPath);
                });
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[播放] ❌ 播放器启动失败: " + t.getMessage(), t);
                // 成功路径已把 p 交给 Platform.runLater；失败路径在此兜底释放
                final FFmpegPlayer orphan = p;
                if (orphan != null) AppShutdown.closePlayer(orphan);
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
        if (AppShutdown.isUnsupported(absPath)) {
            Log.info(() -> "[PV-AUDIO] 跳过不支持的文件: " + item.name());
            showUnsupportedOverlay(absPath);
            return;
        }
        int epoch = ++playEpoch;
        armOpenTimeout(epoch);
        AppShutdown.runInBackground(() -> {
            if (epoch != playEpoch) return;
            MediaPlayer mp = null;
            try {
                mp = VideoPlayerFactory.open(absPath);
                final MediaPlayer fp = mp;
                Platform.runLater(() -> {
                    if (epoch != playEpoch) { AppShutdown.closePlayer(fp); return; }
                    lastOpenPending = false;
                    player = fp;
                    // 按会话静音状态设置播放器
                    sessionMute.reapply();
                    playerCallback = createPlaybackCallback();
                    player.setListener(playerCallback);
                    player.setVolume(0);
                    // 开始播放
                    player.play();
                    Log.info(() -> "[PV-AUDIO] 播放器已启动 playEpoch=" + playEpoch + " type=" + fp.getClass().getSimpleName());
                });
            } catch (Throwable t) {
                CrashHandler.handleFatal(t);
                Log.error(() -> "[PV-AUDIO] ❌ 播放器启动失败: " + t.getMessage(), t);
                // mp is non-null only if open returned and something after it threw.
                if (mp != null) AppShutdown.closePlayer(mp);
                int lastKind = VideoPlayerFactory.classifyFailure(t, absPath);
                // The failure is recorded even if a newer start has already replaced this one.
                AppShutdown.recordFailure(absPath, lastKind);
                // APE 解码器不可用时弹出安装提示，否则走通用不支持 overlay
                Platform.runLater(() -> {
                    if (epoch != playEpoch) return;
                    lastOpenPending = false;
                    if (isApeFile(absPath) && !org.cyrafen.float_.ape.MacLibrary.isAvailable()) {
                        Alert installAlert = new Alert(Alert.AlertType.INFORMATION);
                        installAlert.setTitle(I18n.translate("preview.ape.title"));
                        installAlert.setHeaderText(null);
                        installAlert.setContentText(I18n.translate("preview.ape.installHint"));
                        installAlert.initOwner(stage);
                        Dialogs.applyDialogStyle(installAlert, org.cyrafen.app.AppSettings.getInstance().isDarkTheme());
                        Dialogs.localizeOkButton(installAlert);
                        // showAndWait blocks this handler until the dialog closes. Other FX events
                        // keep being processed meanwhile.
                        installAlert.showAndWait();
                    } else {
                        showUnsupportedOverlay(absPath);
                    }
                });
            }
        });
    }

    private static boolean isApeFile(String path) {
        // Locale.ROOT keeps lowercasing independent of the user locale, so ".APE" matches. Null
        // gives false.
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
        return new PlayerListener() {
            @Override public void onPlaying(int vw, int vh, long durationMs) {
                Log.info(() -> "[PV-AUDIO] onPlaying: " + vw + "x" + vh + " duration=" + durationMs);
                Platform.runLater(() -> {
                    // Identity comparison. A replaced callback must not touch the current UI.
                    if (playerCallback != this) return; // 旧回调，已被替换
                    videoFinished = false;
                    decodeFailureUi.hide();
                    playIcon.setIconLiteral("fltrmz-pause-24");
                        if (plPlayIcon != null) plPlayIcon.setIconLiteral("fltrmz-pause-24");
                    // This ramps up from the zero volume set when the player started.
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
                                + " EXIF=" + (player != null ? player.exifRotation() : 0)
                                + " user=" + current().userRotation());
                        maybeFitStageToVideo();
                    }
                    // 刷新音轨/字幕按钮状态
                    if (current().video()) {
                        updateTrackButtonsState();
                    }
                    // 记录时长并设置进度条
                    if (durationMs > 0) {
                        AppShutdown.recordDuration(current(), durationMs);
                        progressBar.setDuration(durationMs);
                    }
                    // 应用开播前挂起的 seek（毫秒 → 微秒）
                    if (pendingSeekAfterStartMs >= 0 && player != null) {
                        Log.info(() -> "[PV-TAG] onPlaying 应用 pendingSeek: " + pendingSeekAfterStartMs + "ms");
                        player.seekTo(pendingSeekAfterStartMs * 1000L);
                        pendingSeekAfterStartMs = -1;
                    }
                });
            }

            @Override public void onError(PlaybackError reason, String error) {
                Log.error(() -> "[PV-AUDIO] ❌ onError: " + reason + " | " + error);
                Platform.runLater(() -> {
                    if (playerCallback != this) return; // 旧回调，已被替换
                    hint(I18n.translate("preview.hint.playerFail"));
                    String body = (reason == PlaybackError.CORRUPT)
                            ? I18n.translate("preview.decodeFail.corrupt")
                            : I18n.translate("preview.decodeFail.msg");
                    decodeFailureUi.report(I18n.translate("preview.overlay.decodeFail"), body);
                    // 当前文件已不存在 → 切到下一个媒体
                    PhotoItem it = current();
                    // Only a file that has disappeared causes a move to the next item. A null item
                    // or an existing file stays put with the overlay shown.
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
                // Integer division truncates, so 1999 µs becomes 1 ms.
                long ms = timeUs / 1000L;
                Platform.runLater(() -> {
                    // 旧回调闭包 runLater（停止/切换后到达）拦截
                    if (playerCallback != this) return;
                    // 首个时间回调到达 → 淡入视频层
                    if (videoFadePending) {
                        videoFadePending = false;
                        FadeTransition ft = new FadeTransition(Duration.millis(150), videoView);
                        ft.setFromValue(0);
                        ft.setToValue(1);
                        // 淡入完成后清空图片层
                        ft.setOnFinished(ev -> resetLayers(ev));
                        ft.play();
                    }
                    // Progress bar errors are swallowed so later time updates and the fade still
                    // run.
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
                    // Null or empty text hides the label and clears it.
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
                    // Resizes are ignored once the player is cleared.
                    if (playerCallback != this || player == null) return;
                    if (width <= 0 || height <= 0) return;
                    PixelBuffer<java.nio.ByteBuffer> old = pixelBuffer;
                    // Nonpositive sizes and unchanged dimensions return early, so no buffer is
                    // reallocated.
                    if (old != null && old.getWidth() == width && old.getHeight() == height) return;
                    try {
                        // 先把旧帧缩放预填到新缓冲，再重建 PixelBuffer 交给播放器，避免切换时闪黑
                        int oldW = (old != null) ? old.getWidth() : 0;
                        int oldH = (old != null) ? old.getHeight() : 0;
                        // BGRA premultiplied uses 4 bytes per pixel, so 1280x720 needs 3,686,400
                        // bytes.
                        java.nio.ByteBuffer newBuf = java.nio.ByteBuffer.allocateDirect(width * height * 4);
                        // The old data is scaled into the new buffer first. With no old buffer,
                        // oldW and oldH are 0.
                        prefillScaled(pixelBufData, oldW, oldH, newBuf, width, height);
                        var newBuffer = new javafx.scene.image.PixelBuffer<>(
                                width, height, newBuf,
                                javafx.scene.image.PixelFormat.getByteBgraPreInstance());
                        // The player gets the new buffer before the fields change. If this throws,
                        // the catch below keeps the old buffer and fields.
                        player.setOutputPixelBuffer(newBuffer);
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
                    int next = findNextMediaIndex();
                    // If next equals index without SINGLE_LOOP, the next branch re-renders the
                    // same item.
                    if (next == index && playMode == PlayMode.SINGLE_LOOP) {
                        // 单体循环 → 原地重播
                        if (current().video()) videoFinished = true;
                        replayCurrent();
                    } else if (next >= 0) {
                        // 有下一个 → 淡出音量后切换
                        if (current().video()) videoFinished = true;
                        // The switch to the next item happens only after the volume fade-out
                        // completes.
                        fadeVolumeOut(() -> {
                            index = next;
                            render();
                        });
                    } else {
                        // 无下一个 → 停在当前文件，图标恢复为播放
                        if (current().video()) videoFinished = true;
                        // The player is not stopped here. Only the icons return to play.
                        playIcon.setIconLiteral("fltrmz-play-24");
                        if (plPlayIcon != null) plPlayIcon.setIconLiteral("fltrmz-play-24");
                    }
                });
            }

            private void resetLayers(javafx.event.ActionEvent e) {
                layerA.setImage(null); layerA.setOpacity(0);
                layerB.setImage(null); layerB.setOpacity(0);
                frontIsA = true;
            }
        };
    }



}

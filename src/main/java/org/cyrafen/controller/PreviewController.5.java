package org.cyrafen.controller;

import java.nio.file.Path;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.Messages;
import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

public class PreviewController {
    @FXML private HBox root;
    @FXML private StackPane mediaPane;
    @FXML private FontIcon favPvIcon;           // 收藏按钮图标
    @FXML private HBox videoBar;                // 视频底栏
    @FXML private FontIcon playIcon;            // 播放按钮图标
    private String currentMediaType = "image";    // 当前显示的媒体类型

    /** 每个控件当前进行中的渐显渐隐动画。 */
    private final java.util.Map<javafx.scene.Node, FadeTransition> chromeFades = new java.util.HashMap<>();

    private List<PhotoItem> photos;
    private int index;
    private FilmStripView filmStripView;
    private ImageView videoView;
    private MediaPlayer player;
    private boolean lastOpenPending;
    private int videoNativeWidth = 0;
    private int videoNativeHeight = 0;
    private int videoRawWidth = 0;
    private int videoRawHeight = 0;
    private boolean videoRotSwap;
    @FXML private FontIcon videoFavIcon;
    private PauseTransition hintHide;
    private VinylVisualizer vinylVisualizer;
    private Stage stage;
    private static Stage openStage;
    private static PreviewController openCtrl;
    private List<Integer> cachedMediaIndices;

    /**
     * Returns -1 when there is no earlier item. With filmOnly, the film strip decides, and
     * Integer.MIN_VALUE means the index is not on the film.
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

    /**
     * Returns -1 at the last item or when there is no list. The film fallback works the same way
     * as in stepPrev.
     */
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
        javafx.scene.Node n = mediaPane; // 整个预览 StackPane 上弹一下
        javafx.animation.TranslateTransition tt = new javafx.animation.TranslateTransition(Duration.millis(120), n);
        tt.setFromX(0);
        tt.setByX(forward ? 6 : -6);
        tt.setAutoReverse(true);
        // Two auto-reversed cycles move 6px out and back, 240ms in total.
        tt.setCycleCount(2);
        tt.setInterpolator(Interpolator.EASE_OUT);
        // Resets the offset even if the animation ends away from 0.
        tt.setOnFinished(e -> n.setTranslateX(0));
        tt.play();
    }

    /**
     * 视频底栏：150ms 渐显渐隐。
     * 显示时先把节点拉入布局再渐显；渐隐结束后才隐藏。
     */
    private void setVideoBarVisible(boolean show) {
        if (videoBar == null) return;
        // Repeated calls with the same state do nothing, so no fade restarts on every event.
        if (show && videoBar.isVisible()) return;
        if (!show && !videoBar.isVisible()) return;
        // A still-running fade is stopped, so its finish handler cannot hide the bar after a new
        // show.
        javafx.animation.FadeTransition prev = chromeFades.remove(videoBar);
        if (prev != null) { prev.stop(); }
        if (show) {
            videoBar.setVisible(true);
            videoBar.setManaged(true);
            // Opacity is zeroed before the fade so the bar does not flash at full opacity for a
            // frame.
            videoBar.setOpacity(0);
        }
        javafx.animation.FadeTransition ft = new javafx.animation.FadeTransition(Duration.millis(150), videoBar);
        ft.setToValue(show ? 1 : 0);
        if (!show) {
            // Visibility and layout space are only released once the fade-out has finished.
            ft.setOnFinished(e -> { videoBar.setVisible(false); videoBar.setManaged(false); });
        }
        chromeFades.put(videoBar, ft);
        ft.play();
    }

    // ── 播放列表覆盖层 ────────────────────────────────────────────

    @FXML private javafx.scene.layout.VBox playlistPanel;
    @FXML private javafx.scene.layout.StackPane playlistBackdrop;
    private boolean playlistShowing;
    @FXML private javafx.scene.control.ListView<PhotoItem> playlistListView;
    @FXML private javafx.scene.control.Label playlistCountLabel;
    @FXML private javafx.scene.control.Label playlistEmptyLabel;

    private java.util.List<PhotoItem> playlistItems = new java.util.ArrayList<>();
    private boolean playlistBuilt;
    private String playlistLastMediaType;

    @FXML private FontIcon plPlayIcon;

    @FXML
    private void onPlaylistToggle() {
        if (playlistShowing) {
            hidePlaylistOverlay();
        } else {
            showPlaylistOverlay();
        }
    }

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
        // In image mode with no film inset, bottom is 120, so the panel height is root height
        // minus 130.
        double bottom = (v ? 60 : 120) + filmInset();
        javafx.scene.layout.StackPane.setMargin(playlistPanel,
                new javafx.geometry.Insets(5, 3, bottom, 0));
        // Old bindings are dropped so the height follows the bottom value computed for this
        // opening.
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

    @FXML private javafx.scene.layout.StackPane exifBackdrop;
    @FXML private javafx.scene.layout.VBox exifPanel;
    private boolean exifShowing;
    // 加载代次：每次 loadExifInfo 自增，防快速换图时旧结果覆盖新图
    private int detailEpoch;
    private MediaInfoPanel mediaInfoPanel;

    @FXML
    private void onExifToggle() {
        if (exifShowing) {
            hideExifOverlay();
        } else {
            showExifOverlay();
        }
    }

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
        // Uses the same bottom offset as the playlist panel, so both drawers line up.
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
        // The epoch is bumped before the null check, so even with no current item, an older
        // in-flight load is superseded.
        final int myEpoch = ++detailEpoch;
        PhotoItem item = current();
        if (item == null) return;
        mediaInfoPanel.load(item, myEpoch);
    }

    // ── 标签写入 ────────────────────────────────────────

    /** 写入标签前若当前项正在播放，则停播并记下播放位置。 */
    private boolean tagWriteWasPlaying;   // 写入前是否在播放
    private long pendingSeekAfterStartMs = -1;  // 写入前播放位置，重启播放后从此处续播；-1 表示无

    private void releaseForTagWrite(Path target) {
        // Acts only when the written file is the one currently shown and a player exists.
        if (player == null || current() == null || !target.equals(current().path())) return;
        tagWriteWasPlaying = player.isPlaying();
        pendingSeekAfterStartMs = tagWriteWasPlaying ? player.getBufferedMs() / 1000 : -1;
        stopPlayer();
        if (playIcon != null) playIcon.setIconLiteral("fltrmz-play-24");
        if (plPlayIcon != null) plPlayIcon.setIconLiteral("fltrmz-play-24");
    }

    /** 标签写入完成后：若写入前在播放且仍是当前项，则重新启动播放器续播。 */
    private void resumeAfterTagWrite(Path target) {
        if (!tagWriteWasPlaying) return;
        // The flag is cleared first, so one release resumes playback at most once.
        tagWriteWasPlaying = false;
        // The current item changed during the write, so the saved position belongs to another file
        // and is dropped.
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
        // Rebuilds when the media type has changed since the last build, because the list contents
        // depend on it.
        if (!playlistBuilt || !currentMediaType.equals(playlistLastMediaType)) {
            playlistBuilt = true;
            playlistLastMediaType = currentMediaType;
            // Cached indices belong to the old list and are invalidated with it.
            cachedMediaIndices = null;
            buildPlaylist();
        }
    }

    private void buildPlaylist() {
        playlistItems.clear();

        // 视频模式收集所有视频，否则收集所有音频
        boolean lookingForVideo = "video".equals(currentMediaType);
        for (PhotoItem p : photos) {
            // Video mode lists every video. Any other mode, images included, lists audio.
            if (lookingForVideo ? p.video() : p.audio()) {
                playlistItems.add(p);
            }
        }

        playlistListView.getItems().setAll(playlistItems);
        playlistListView.setCellFactory(lv -> new ListCell<PhotoItem>() {
            @Override
            protected void updateItem(PhotoItem item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.name());
            }
        });
        playlistCountLabel.setText(Messages.formatMessage("preview.playlist.count", playlistItems.size()));

        // An empty list shows the empty label in place of the list view.
        boolean empty = playlistItems.isEmpty();
        playlistEmptyLabel.setVisible(empty);
        playlistEmptyLabel.setManaged(empty);
        playlistListView.setVisible(!empty);
        playlistListView.setManaged(!empty);
    }

    /** 从当前项起，为播放列表中最多 32 项预取时长。 */
    private void prefetchPlaylistDurations() {
        if (playlistItems.isEmpty()) return;
        int start = playlistItems.indexOf(current());
        // If the current item is not in the playlist, prefetching starts from the top.
        if (start < 0) start = 0;
        // The window is capped at 32 items. Starting at index 40 of 50 covers items 40 to 49.
        for (int i = start, end = Math.min(playlistItems.size(), start + 32); i < end; i++) {
            PhotoItem p = playlistItems.get(i);
            if (AppShutdown.cachedDuration(p) == null) {
                // The empty callback only warms the duration cache.
                AppShutdown.requestDuration(p, d -> { });
            }
        }
    }

    private void updatePlaylistActive() {
        if (playlistListView == null) return;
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
                // The wait is bounded at 5 seconds. Called on the FX thread, the queued close
                // cannot run until the wait times out.
                latch.await(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    @FXML private void onClose() { cancelVideoAutoHide(); vinylVisualizer.stopSpin(); if (hintHide != null) hintHide.stop(); releasePlayerSession();
        // The static references are cleared only when this window is the tracked one, so closing
        // another preview leaves them alone.
        if (stage == openStage) { openStage = null; openCtrl = null; }
        if (stage != null) stage.close(); }

    @FXML private void onRotateLeft() { rotateCurrent(-90); }
    @FXML private void onRotateRight() { rotateCurrent(90); }

    // 按用户偏移旋转当前媒体并写入数据库；音频不可旋转。
    private void rotateCurrent(int delta) {
        PhotoItem photo = current();
        if (photo.audio()) { hint(Messages.translate("preview.hint.imageOnly")); return; }
        // floorMod keeps the angle in 0..359. For example, 0 + -90 gives 270.
        int next = Math.floorMod(photo.userRotation() + delta, 360);
        photo.setUserRotation(next);
        PhotoDatabase db = databaseService();
        // Without a database service the rotation still applies in memory for this session.
        if (db != null) db.updateRotation(photo.path().toString(), next);
        if (photo.video()) {
            applyVideoRotation();
        } else {
            applyTransform(frontLayer(), photo);
            applyTransform(backLayer(), photo);
        }
        hint(Messages.translate(delta > 0 ? "preview.hint.rotateRight" : "preview.hint.rotateLeft"));
    }

    /** 视频旋转：用户旋转角减去播放器报告的流旋转角；为 90/270 度时交换原始宽高，再重新适配。 */
    private void applyVideoRotation() {
        if (videoView == null || current() == null || !current().video()) return;
        int streamRotation = 0;
        if (player != null) {
            streamRotation = player.getVideoRotation();
        }
        // Normalises the stream angle into 0..359, so a reported -90 becomes 270.
        int align = ((streamRotation % 360) + 360) % 360;
        // With user rotation 0 and stream 270, floorMod(0 - 270, 360) = 90, which swaps the axes.
        int rot = Math.floorMod(current().userRotation() - align, 360);
        videoRotSwap = rot == 90 || rot == 270;

        if (videoRawWidth > 0 && videoRawHeight > 0) {
            // A 1920x1080 raw frame becomes 1080x1920 when the axes are swapped. Both raw sizes
            // must be known first, or the native sizes keep their old values.
            videoNativeWidth  = videoRotSwap ? videoRawHeight : videoRawWidth;
            videoNativeHeight = videoRotSwap ? videoRawWidth  : videoRawHeight;
        }
        videoView.setRotate(rot);
        updateVideoFit();
    }

    private static PhotoDatabase databaseService() {
        return MainController.databaseService();
    }

    @FXML private void onFavorite() { PhotoItem p = current(); boolean now = !p.favorite(); if (now) { MainController.favoriteFromMain(List.of(p)); favPvIcon.getStyleClass().add("on"); if (videoFavIcon != null) videoFavIcon.getStyleClass().add("on"); hint(Messages.formatMessage("preview.hint.favorited", p.name())); } else { MainController.unfavoriteFromMain(List.of(p)); favPvIcon.getStyleClass().remove("on"); if (videoFavIcon != null) videoFavIcon.getStyleClass().remove("on"); hint(Messages.formatMessage("preview.hint.unfavorited", p.name())); } }
    // 把当前项加入托盘并提示
    @FXML private void onAddTray() { MainController.addPhotoToTray(current()); hint(Messages.formatMessage("preview.hint.addedToTray", current().name())); }
    @FXML private void onInfo() { onExifToggle(); }
    // 经 MainController 删除当前项；回调里从 photos 移除并调整 index，列表空了就关窗。
    @FXML private void onDelete() { PhotoItem p = current(); String name = p.name();
        // Runs after the delete. The item is looked up again because the list may have changed
        // meanwhile.
        MainController.deleteFromMain(List.of(p), () -> { int i = photos.indexOf(p);
            // The item is already gone from the list, so only a redraw or close is needed.
            if (i < 0) { if (photos.isEmpty()) onClose(); else render(); return; }
            photos.remove(i);
            if (photos.isEmpty()) { hint(Messages.formatMessage("preview.hint.deleted", name)); onClose(); return; }
            // Removing an item before the current one shifts the current one left by one.
            if (i < index) index--;
            // Deleting the last item moves the view to the new last item.
            if (index >= photos.size()) index = photos.size() - 1;
            render(); hint(Messages.formatMessage("preview.hint.deleted", name)); }); }

    /** 打开超时：标记等待中，20 秒后触发超时处理。 */
    private void armOpenTimeout(final int epoch) {
        // The flag stays true until the 20-second timeout clears it.
        lastOpenPending = true;
        PauseTransition timeout = new PauseTransition(Duration.seconds(20));
        timeout.setOnFinished(e -> {
            if (lastOpenPending) {
                lastOpenPending = false;
            }
        });
        timeout.play();
    }
}

/*
 * Drives a seek slider and its time labels for a player that is fetched from playerSupplier on
 * every use. bind wires mouse press and release, skin, value and theme listeners. The owner calls
 * onTime, onSeekDone, onFinished, setDuration and reset as playback events arrive. The dragging
 * and seekPending flags stop onTime from moving the thumb while the user holds it, or while a seek
 * issued during playback is in flight; a timeout lifts that lock. An accent rectangle laid over
 * the skin's track pane is clipped to the value/max fraction of the track width, showing played
 * progress in a second colour.
 */
package org.cyrafen.controller;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.cyrafen.floatplayer.MediaPlayer;
import org.cyrafen.util.Log;
import org.cyrafen.util.ThemeColors;
import org.cyrafen.util.TimeFormatter;

/**
 * 媒体进度条控制器：滑块 + 强调色填充 + 拖拽 seek 逻辑。
 *
 * <p>要点：
 * <ul>
 *   <li><b>双色轨道</b>：在轨道上叠一条强调色矩形，由剪裁矩形按进度裁切，展示左侧已播 / 右侧未播。</li>
 *   <li><b>拖拽防回弹</b>：按下时锁 scrub 并显示时间、松开时发 seek；scrub 期间忽略 {@code onTime}。</li>
 *   <li><b>seek 守护</b>：播放中 seek 后保持锁定直到 seek 完成；超过 {@code SEEK_LOCK_TIMEOUT_MS} 强制解锁。</li>
 * </ul>
 *
 * <p><b>UI 节流</b>：时间文本与进度的刷新由 {@link #UI_INTERVAL_MS} 节流。
 */
final class PlaybackProgressBar {

    /**
     * One throttle for onTime and showScrubTime through the shared lastUiAt, so label updates from
     * both together happen at most once per 200 ms.
     */
    private static final long UI_INTERVAL_MS = 200;
    /**
     * Checked only inside onTime, so the forced unlock happens on the first time callback that
     * arrives at least 3000 ms after the seek was armed.
     */
    private static final long SEEK_LOCK_TIMEOUT_MS = 3000;

    private final Slider slider;
    private final Label currentLabel;
    private final Label totalLabel;
    private final Node styleRoot;
    private final Supplier<MediaPlayer> playerSupplier;
    private final BooleanSupplier finishedSupplier;

    /**
     * All three stay null until a skin is installed and the track is built; syncClip and
     * refreshColors do nothing until then.
     */
    private Node track;
    private Rectangle accent;
    private Rectangle clip;

    private boolean dragging;
    /**
     * Volatile, so a write on one thread is seen by reads on another; dragging and lastUiAt are
     * plain fields.
     */
    private volatile boolean seekPending;
    private volatile long seekArmedAt;
    private long lastUiAt;

    PlaybackProgressBar(
            final Slider slider,
            final Label currentLabel,
            final Label totalLabel,
            final Node styleRoot,
            final Supplier<MediaPlayer> playerSupplier,
            final BooleanSupplier finishedSupplier) {
        this.slider = slider;
        this.currentLabel = currentLabel;
        this.totalLabel = totalLabel;
        this.styleRoot = styleRoot;
        this.playerSupplier = playerSupplier;
        this.finishedSupplier = finishedSupplier;
    }

    /** 绑定拖拽逻辑、皮肤就绪后构建双色轨道，并让颜色跟随主题变化。 */
    void bind() {
        // A press locks the slider against onTime before any value change, so the thumb does not
        // jump back while it is held.
        slider.setOnMousePressed(event -> {
            dragging = true;
            showScrubTime();
        });
        slider.setOnMouseReleased(event -> onScrubReleased());
        slider.skinProperty().addListener((skin, oldSkin, newSkin) -> {
            if (newSkin != null) {
                buildTwoToneTrack();
            }
        });
        // 进度变化：同步剪裁矩形宽度；拖拽中刷新时间
        slider.valueProperty().addListener((obs, oldValue, newValue) -> {
            syncClip();
            if (dragging) {
                showScrubTime();
            }
        });
        // 主题变化（切换 dark/light）时更新强调色
        styleRoot.getStyleClass().addListener((ListChangeListener<String>) change -> {
            while (change.next()) {
                if (!change.wasAdded() && !change.wasRemoved()) {
                    continue;
                }
                boolean dk = false;
                for (final String s : change.getAddedSubList()) {
                    if (s.equals("dark")) {
                        dk = true;
                        break;
                    }
                }
                if (!dk) {
                    for (final String s : change.getRemoved()) {
                        if (s.equals("dark")) {
                            dk = true;
                            break;
                        }
                    }
                }
                if (dk) {
                    refreshColors();
                    break;
                }
            }
        });
    }

    /**
     * 播放时间回调：刷新当前时间与 value。
     *
     * @param posMs 当前位置（毫秒）
     */
    void onTime(final long posMs) {
        final MediaPlayer p = playerSupplier.get();
        // After playback finishes, time callbacks are ignored so the end value set by onFinished
        // is not overwritten.
        if (p == null || finishedSupplier.getAsBoolean()) {
            return;
        }
        if (seekPending) {
            // Elapsed time since the seek was armed: armed at 10000, callback at 13000 gives 3000,
            // which unlocks and lets this tick update; at 12000 the callback returns early.
            final long deadline = System.currentTimeMillis() - seekArmedAt;
            if (deadline >= SEEK_LOCK_TIMEOUT_MS) {
                seekPending = false;
                dragging = false;
                Log.warn(() -> "[PV-SEEK] seek 超时未落幅，进度条强制解锁");
            } else {
                return;
            }
        } else if (dragging) {
            return;
        }
        final long now = System.currentTimeMillis();
        if (now - lastUiAt < UI_INTERVAL_MS) {
            return;
        }
        lastUiAt = now;
        showTime(posMs);
        // 同步 value 以保持进度条与时间文本一致
        final long durMs = p.getDurationMs();
        if (durMs > 0) {
            slider.setValue((double) posMs / durMs * slider.getMax());
        }
    }

    /** seek 完成回调：解锁 scrub。 */
    void onSeekDone() {
        seekPending = false;
        dragging = false;
        Log.info(() -> "[PV-SEEK] seek 完成，进度条已解锁");
    }

    /** 媒体播完回调：跳到 max 并复位拖拽 / seek 标记。 */
    void onFinished() {
        seekPending = false;
        dragging = false;
        // setValue fires the value listener, so the clip widens to the full track as well.
        slider.setValue(slider.getMax());
    }

    /** 更新总时长标签。 */
    void setDuration(final long durationMs) {
        totalLabel.setText(TimeFormatter.formatDuration(durationMs));
    }

    /** 清除所有状态与标签。 */
    void reset() {
        dragging = false;
        seekPending = false;
        lastUiAt = 0L;
        slider.setValue(0);
        currentLabel.setText("00:00");
        totalLabel.setText("00:00");
        // The explicit sync covers a value that was already 0, which fires no change event.
        syncClip();
    }

    /** 释放拖拽时按 value 发 seek。 */
    private void onScrubReleased() {
        // A release with no matching press is ignored.
        if (!dragging) {
            return;
        }
        final MediaPlayer p = playerSupplier.get();
        final long targetMs = scrubTimeMs();
        // With an unknown duration or no player, the drag is dropped without seeking and onTime
        // takes over again.
        if (targetMs < 0 || p == null) {
            dragging = false;
            return;
        }
        showTime(targetMs);
        // While playing, the lock stays on until onSeekDone or the timeout, so time callbacks from
        // before the seek cannot snap the thumb back. When paused, the lock is cleared at once. In
        // both cases the seek argument is the target in milliseconds times 1000.
        if (p.isPlaying()) {
            seekPending = true;
            seekArmedAt = System.currentTimeMillis();
            p.seek(targetMs * 1000L);
        } else {
            dragging = false;
            seekPending = false;
            p.seek(targetMs * 1000L);
            Log.info(() -> "[PV-SEEK] 暂停中提交 seek: 目标=" + targetMs + "ms，恢复播放时生效");
        }
    }

    /** 根据 slider value 计算目标毫秒，-1 表示无效（总时长未知等）。 */
    private long scrubTimeMs() {
        final MediaPlayer p = playerSupplier.get();
        final long durMs = p != null ? p.getDurationMs() : -1;
        if (durMs <= 0) {
            return -1;
        }
        // Example: value 50, max 100 and duration 200000 give a target of 100000 ms.
        return (long) (slider.getValue() / slider.getMax() * durMs);
    }

    private void showScrubTime() {
        final long targetMs = scrubTimeMs();
        if (targetMs < 0) {
            return;
        }
        final long now = System.currentTimeMillis();
        if (now - lastUiAt < UI_INTERVAL_MS) {
            return;
        }
        lastUiAt = now;
        showTime(targetMs);
    }

    /** 把毫秒写入当前时间 label。 */
    private void showTime(final long ms) {
        currentLabel.setText(TimeFormatter.formatDuration(ms));
    }

    /** 同步剪裁矩形宽度 = (value / max) * 轨道实际宽度。 */
    private void syncClip() {
        if (clip == null || track == null) {
            return;
        }
        // Example: value 25, max 100 and a track 400 wide give a clip width of 100.
        final double ratio = slider.getValue() / slider.getMax();
        clip.setWidth(ratio * track.getLayoutBounds().getWidth());
    }

    /**
     * 构建双色轨道：给 {@code .track} 加上 playback-track 样式类，在其上叠一条强调色矩形，
     * 由剪裁矩形按 value/max 动态裁切。
     */
    private void buildTwoToneTrack() {
        track = slider.lookup(".track");
        // If the lookup finds nothing or finds a non-Pane node, no overlay is built and later clip
        // syncs stay no-ops.
        if (!(track instanceof final Pane pane)) {
            return;
        }
        // The check stops the style class from being added twice when a new skin rebuilds the
        // track.
        if (!pane.getStyleClass().contains("playback-track")) {
            pane.getStyleClass().add("playback-track");
        }
        // 强调色矩形：宽度 / 高度跟随轨道变化，剪裁按 value/max 缩短
        accent = new Rectangle();
        accent.widthProperty().bind(Bindings.createDoubleBinding(
                () -> pane.getLayoutBounds().getWidth(), pane.layoutBoundsProperty()));
        accent.heightProperty().bind(Bindings.createDoubleBinding(
                () -> pane.getLayoutBounds().getHeight(), pane.layoutBoundsProperty()));
        // Height is fixed here; only the width is changed later, by syncClip.
        clip = new Rectangle(0, 0, 0, 10);
        accent.setClip(clip);
        // Unmanaged: sized from the track, so it must not feed back into the track's own size.
        accent.setManaged(false);
        // 后添加的节点在上层，叠在轨道之上
        pane.getChildren().add(accent);
        // The clip width depends on the track width, so a resize recomputes it even when the value
        // has not changed.
        pane.layoutBoundsProperty().addListener((obs, oldBounds, newBounds) -> syncClip());
        refreshColors();
        syncClip();
    }

    /** 从 {@code -app-accent} 取强调色填充矩形。 */
    private void refreshColors() {
        if (accent != null) {
            // Resolved against styleRoot on every call, so a theme switch picks up the new accent.
            accent.setFill(ThemeColors.resolveThemeColor(styleRoot, "-app-accent", Color.web("#0067c0")));
        }
    }
}

package org.cyrafen.floatplayer;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import javafx.scene.image.PixelBuffer;

/**
 * 媒体播放引擎统一接口。事件经 {@link PlayerListener} 派发。
 */
public interface MediaPlayer {

    /** 默认音量。 */
    int DEFAULT_VOLUME = 130;

    /** 注册事件监听器。 */
    void setListener(PlayerListener listener);

    /** 开始播放。 */
    void play2();

    /** 暂停。 */
    void pause();

    /** 停止播放。 */
    void stop();

    /** 跳转到指定位置（微秒）。 */
    void seek(long ptsUs);

    /** 设置音量。 */
    void setVolume(int volume);

    /** 静音开关。 */
    void setMuted(boolean on);

    /** 当前音量。 */
    int getVolume();

    /** 视频宽（像素）。 */
    int getVideoWidth();

    /** 视频高（像素）。 */
    int getVideoHeight();

    /** 媒体总时长（毫秒）。 */
    long getDurationMs();

    /** 媒体总时长（秒），由 {@link #getDurationMs()} 换算。 */
    default long getDurationSeconds() {
        // Integer division truncates: 1999 ms gives 1 s.
        return getDurationMs() / 1000;
    }

    /** 当前播放位置（微秒）。 */
    long getPositionUs();

    /** 画面旋转角（度，0/90/180/270）；默认 0。 */
    default int getRotation() {
        return 0;
    }

    /** 已缓冲时长（毫秒）；默认 0。 */
    default long getBufferedMs() {
        return 0;
    }

    /** 是否正在播放。 */
    boolean isPlaying();

    /** 是否已播放到文件尾。 */
    boolean isFinished();

    /** 是否已被取消；默认 false。 */
    default boolean isCancelled() {
        return false;
    }

    /** 是否可 seek；默认 false。 */
    default boolean isSeekable() {
        // Implementations that do not override this report no seeking.
        return false;
    }

    /** 是否处于暂停态；默认 false。 */
    default boolean isPaused() {
        return false;
    }

    /** 视频帧缓冲；默认 null。 */
    default PixelBuffer<ByteBuffer> getPixelBuffer() {
        // Null means no frame buffer; callers must check before use.
        return null;
    }

    /** 绑定外部视频帧缓冲；默认忽略。 */
    default void bindVideoSurface(PixelBuffer<ByteBuffer> pb) {
        // 默认无操作
    }

    /** 设置显示区物理像素尺寸；默认忽略。 */
    default void setPhysicalSize(int w, int h) {
        // 默认无操作
    }

    /**
     * 按显示中的视频高度与间距（dip）调整字幕位置；默认忽略。
     */
    default void setSubtitleOffset(double displayedVideoHeightDip, double gapDip) {
        // 默认无操作
    }

    /** 音轨数量；默认 1。 */
    default int getAudioTrackCount() {
        return 1;
    }

    /** 字幕轨数量；默认 0。 */
    default int getSubtitleTrackCount() {
        return 0;
    }

    /** 别名：同 {@link #getAudioTrackCount()}。 */
    default int getAudioStreamCount() {
        // Forwards, so overriding getAudioTrackCount changes both.
        return getAudioTrackCount();
    }

    /** 别名：同 {@link #getSubtitleTrackCount()}。 */
    default int getSubtitleStreamCount() {
        // Forwards, so overriding getSubtitleTrackCount changes both.
        return getSubtitleTrackCount();
    }

    /** 音轨可读名；默认空 list。 */
    default List<String> getAudioTrackNames() {
        return Collections.emptyList();
    }

    /**
     * 切换音轨。
     *
     * @param streamIdx 音轨序号（与 {@link #getAudioTrackNames()} 对齐）
     * @return 切换成功返回 true；默认不支持，返回 false
     */
    default boolean selectAudioTrack(int streamIdx) {
        // false also means switching is not supported.
        return false;
    }

    /** 当前音轨索引；默认 0。 */
    default int getAudioTrackIndex() {
        return 0;
    }

    /** 字幕轨可读名；默认空 list。 */
    default List<String> getSubtitleTrackNames() {
        return Collections.emptyList();
    }

    /** 当前字幕轨索引；默认 -1（无）。 */
    default int getSubtitleTrackIndex() {
        // -1 means no subtitle track is selected.
        return -1;
    }
}

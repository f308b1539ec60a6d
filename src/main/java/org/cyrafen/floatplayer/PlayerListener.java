package org.cyrafen.floatplayer;

/**
 * 播放事件回调。
 */
public interface PlayerListener {

    /**
     * 开始播放。
     *
     * @param w          视频宽
     * @param h          视频高
     * @param durationMs 总时长 (ms)
     */
    void onPlaying(int w, int h, long durationMs);

    /** 播放位置更新（微秒）。 */
    void onTimeChanged(long ptsUs);

    /** 播放到达文件尾。 */
    void onFinished();

    /** 播放出错：错误类型与详情。 */
    void onError(PlaybackError code, String detail);

    /** 跳转完成；默认无操作。 */
    default void onSeekDone() {
        // 默认无操作
    }

    /** 当前字幕文字变化；默认无操作。 */
    default void onSubtitleChanged(String text) {
        // 默认无操作
    }

    /** 视频尺寸变化；默认无操作。 */
    default void onVideoResized(int w, int h) {
        // 默认无操作
    }
}

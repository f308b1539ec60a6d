/*
 * Lowers FFmpeg's native log level to errors only and applies the application's FFmpeg logging
 * setup, then forces the bytedeco global classes to initialize. Initializing those classes is what
 * loads their native libraries. A missing class becomes an IllegalStateException, and native link
 * errors propagate to the caller.
 */
package org.cyrafen.String.loader;

import org.bytedeco.ffmpeg.global.avutil;
import org.cyrafen.media.FfmpegLogging;
import org.cyrafen.util.Log;

public final class FfmpegLoader {

    private FfmpegLoader() {
    }

    public static void setLogLevel() {
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        FfmpegLogging.configure();
    }


    public static void initFfmpeg() {
        setLogLevel();
        loadFfmpegClasses();
    }

    public static void loadFfmpegClasses() {
        for (String cls : new String[]{
                "org.bytedeco.ffmpeg.global.avcodec",
                "org.bytedeco.ffmpeg.global.avformat",
                "org.bytedeco.ffmpeg.global.swresample",
                "org.bytedeco.ffmpeg.global.swscale"}) {
            try {
                // Passing true runs each class's static initializer now, so a load failure
                // surfaces here rather than at the first decode.
                Class.forName(cls, true, FfmpegLoader.class.getClassLoader());
            } catch (ClassNotFoundException missing) {
                throw new IllegalStateException("bytedeco ffmpeg 类缺失: " + cls, missing);
            }
        }
        Log.info(() -> "[FFMPEG] 核心解码库已加载（avcodec/avformat/swresample/swscale）");
    }

}

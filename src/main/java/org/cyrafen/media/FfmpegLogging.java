package org.cyrafen.media;

import org.bytedeco.ffmpeg.avutil.LogCallback;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.cyrafen.util.Log;

/**
 * Routes FFmpeg's av_log output into the application log instead of stderr. Messages above the
 * level set with av_log_set_level are dropped; errors and worse are logged as warnings, the rest
 * as info.
 */
public final class FfmpegLogging {

    /** Held in a static field so the native side never calls a collected callback. */
    private static LogCallback callback;

    private FfmpegLogging() {
    }

    public static synchronized void configure() {
        if (callback != null) return;
        callback = new LogCallback() {
            @Override
            public void call(int level, BytePointer msg) {
                if (level > avutil.av_log_get_level() || msg == null || msg.isNull()) return;
                String text = msg.getString().trim();
                if (text.isEmpty()) return;
                if (level <= avutil.AV_LOG_ERROR) {
                    Log.warn(() -> "[FFMPEG] " + text);
                } else {
                    Log.info(() -> "[FFMPEG] " + text);
                }
            }
        };
        avutil.setLogCallback(callback);
    }
}

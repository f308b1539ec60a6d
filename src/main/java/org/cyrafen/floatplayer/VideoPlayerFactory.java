/*
 * Creates a playback engine for a path and sorts playback failures into DRM, APE or other. Both
 * open overloads delegate to openSized, with stream -1 and no size cap. openSized tries
 * FFmpegPlayer first and falls back to ApePlayer only for a .ape path when MacLibrary reports it
 * is available; in every other case it rethrows the original error. classifyFailure flattens an
 * exception's cause chain with describeChain and passes the text to classifyMessage. warmUp calls
 * FFmpegPlayer.initNative ahead of the first open and logs which engines are ready.
 */
package org.cyrafen.floatplayer;

import java.util.Locale;

import org.cyrafen.float_.ape.ApePlayer;
import org.cyrafen.float_.ape.MacLibrary;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * 播放引擎工厂：默认用 {@link FFmpegPlayer} 打开；.ape 文件在 FFmpeg 打开失败且
 * MAC 解码库可用时回退 {@link ApePlayer}。
 */
public class VideoPlayerFactory {

    public static MediaPlayer open(String path) {
        return open(path, -1);
    }

    public static MediaPlayer open(String path, int streamIdx) {
        return openSized(path, streamIdx, 0, 0);
    }

    /**
     * 与 {@link #open(String, int)} 等同，额外传入输出尺寸上限。
     *
     * @param maxOutW 输出宽上限（物理像素）；与 maxOutH 任一不大于 0 → 不降采样
     * @param maxOutH 同上，高
     */
    public static MediaPlayer openSized(String path, int streamIdx, int maxOutW, int maxOutH) {
        try {
            Log.info(() -> "[VideoPlayerFactory] 使用 FFmpegPlayer: " + path
                    + " 屏幕上限=" + maxOutW + "x" + maxOutH
                    + (maxOutW > 0 && maxOutH > 0 ? "" : " (不降采样)"));
            return new FFmpegPlayer(path, streamIdx, maxOutW, maxOutH);
        } catch (Throwable t) {
            // Every FFmpeg failure is passed to CrashHandler.handleFatal before the fallback is
            // tried, including failures the APE path then recovers from.
            CrashHandler.handleFatal(t);

            // .ape：FFmpeg 失败后尝试 MAC 解码库回退
            if (isApeFile(path) && MacLibrary.isAvailable()) {
                Log.info(() -> "[VideoPlayerFactory] FFmpeg 失败，回退 ApePlayer: " + path);
                try {
                    return new ApePlayer(path);
                } catch (Throwable apeError) {
                    CrashHandler.handleFatal(apeError);
                    // The wrapper message contains "APE" and "版本", so describeChain followed by
                    // classifyMessage reports APE_FAILURE for this .ape path.
                    throw new IllegalStateException("APE 回退解码失败（多为 3.95+/版本 4.x 压缩格式，现有解码器均不支持）: "
                            + path, apeError);
                }
            }
            // openSized declares no checked exceptions, so the original Throwable is rethrown
            // unchanged when no fallback applies.
            throw t;
        }
    }

    public static void warmUp() {
        FFmpegPlayer.initNative();
        if (MacLibrary.isAvailable()) {
            Log.info(() -> "[VideoPlayerFactory] APE 回退引擎就绪（MACDll64.dll）");
        }
        Log.info(() -> "[VideoPlayerFactory] 播放引擎就绪（ffmpeg 核心库已加载）");
    }

    /**
     * 0 means neither a DRM nor an APE failure was recognised.
     */
    public static final int NO_FAILURE = 0;

    /** 失败分型：DRM 加密。 */
    public static final int DRM_FAILURE = 1;

    /** 失败分型：.ape 文件的 APE/版本类解码错误。 */
    public static final int APE_FAILURE = 2;

    /**
     * 按异常链消息判定失败类型：{@link #DRM_FAILURE} 优先；{@link #APE_FAILURE} 仅针对
     * .ape 文件（匹配 APE/版本/err=-1163346256）；其余为 {@link #NO_FAILURE}。
     */
    public static int classifyFailure(Throwable t, String path) {
        return classifyMessage(describeChain(t), path);
    }

    /** 按消息文本判定失败类型，详见 {@link #classifyFailure}。 */
    public static int classifyMessage(String message, String path) {
        String m = message == null ? "" : message;
        // DRM is checked first, so a .ape message mentioning both DRM and APE yields DRM_FAILURE;
        // matching is case-sensitive substring search, and a null message becomes empty and yields
        // NO_FAILURE.
        if (m.contains("DRM")) return DRM_FAILURE;
        if (isApeFile(path) && (m.contains("APE") || m.contains("版本") || m.contains("err=-1163346256"))) {
            return APE_FAILURE;
        }
        return NO_FAILURE;
    }

    private static boolean isApeFile(String path) {
        // Lowercasing with the root locale makes ".APE" match whatever the default locale is.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".ape");
    }

    /** 沿 cause 链拼接各层异常 message（去重，总长到 2000 字符即停）。 */
    public static String describeChain(Throwable t) {
        StringBuilder sb = new StringBuilder();
        // The length is checked before each layer, so the last appended message can push the
        // result past 2000 characters.
        for (Throwable c = t; c != null && sb.length() < 2000; c = c.getCause()) {
            String m = c.getMessage();
            // A message already found anywhere in the text is skipped, so a wrapper that repeats
            // its cause's message adds nothing.
            if (m != null && !m.isEmpty() && sb.indexOf(m) < 0) {
                if (sb.length() > 0) sb.append(" | ");
                sb.append(m);
            }
            // Ends the walk when a cause refers to itself.
            if (c.getCause() == c) break;
        }
        return sb.toString();
    }
}

package org.cyrafen.String;

import static org.bytedeco.ffmpeg.global.avfilter.AV_BUFFERSRC_FLAG_KEEP_REF;
import static org.bytedeco.ffmpeg.global.avfilter.av_buffersink_get_frame;
import static org.bytedeco.ffmpeg.global.avfilter.av_buffersrc_add_frame_flags;
import static org.bytedeco.ffmpeg.global.avfilter.avfilter_get_by_name;
import static org.bytedeco.ffmpeg.global.avfilter.avfilter_graph_alloc;
import static org.bytedeco.ffmpeg.global.avfilter.avfilter_graph_config;
import static org.bytedeco.ffmpeg.global.avfilter.avfilter_graph_create_filter;
import static org.bytedeco.ffmpeg.global.avfilter.avfilter_graph_free;
import static org.bytedeco.ffmpeg.global.avfilter.avfilter_link;

import org.bytedeco.ffmpeg.avfilter.AVFilterContext;
import org.bytedeco.ffmpeg.avfilter.AVFilterGraph;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.cyrafen.util.Log;

/**
 * HDR (PQ / HLG, BT.2020) to SDR BT.709 tone-map through an avfilter chain:
 * buffer → zscale (to linear light, scaled to the output size) → tonemap (hable) → zscale (BT.709)
 * → buffersink, ending in yuv420p for swscale. The chain is built on the first HDR frame and
 * rebuilt only when the source size, format, colour tags or output size change. A chain that fails
 * to build stays failed for that key, so the caller scales the original frame without retrying
 * every frame. Decode thread only.
 */
final class ColorConverter {

    private AVFilterGraph graph;
    private AVFilterContext source;
    private AVFilterContext sink;
    /** Parameters the current chain was built for; null before the first build. */
    private String key;
    private boolean ready;

    /**
     * @return true when a tone-map chain for these parameters is ready, so {@link #tonemap} should
     *         be called; false → scale the source frame as is
     */
    boolean needsTonemap(AVFrame src, String srcPixFmt, String transfer, String primaries,
                         String matrix, String range, int outW, int outH) {
        String k = src.width() + "x" + src.height() + ":" + srcPixFmt + ":" + transfer + ":" + primaries
                + ":" + matrix + ":" + range + ":" + outW + "x" + outH;
        if (k.equals(key)) return ready;
        close();
        key = k;
        ready = build(src, transfer, primaries, matrix, range, outW, outH);
        final boolean ok = ready;
        Log.info(() -> "[HwAccelDecoder][HDR] 色调映射链" + (ok ? "就绪: " : "不可用，按原帧缩放: ") + k);
        return ready;
    }

    /** Runs one frame through the chain into dst; false → the caller scales the original. */
    boolean tonemap(AVFrame src, AVFrame dst) {
        if (!ready) return false;
        if (av_buffersrc_add_frame_flags(source, src, AV_BUFFERSRC_FLAG_KEEP_REF) < 0) return false;
        return av_buffersink_get_frame(sink, dst) >= 0;
    }

    private boolean build(AVFrame src, String transfer, String primaries, String matrix, String range,
                          int outW, int outH) {
        String[][] chain = {
                {"buffer", "video_size=" + src.width() + "x" + src.height() + ":pix_fmt=" + src.format()
                        + ":time_base=1/1000000:pixel_aspect=1/1"},
                {"zscale", "w=" + outW + ":h=" + outH + ":tin=" + transfer + ":pin=" + primaries
                        + ":min=" + matrix + ":rin=" + range + ":t=linear:npl=100"},
                {"format", "gbrpf32le"},
                {"zscale", "p=bt709"},
                {"tonemap", "tonemap=hable:desat=0"},
                {"zscale", "t=bt709:m=bt709:r=tv"},
                {"format", "yuv420p"},
                {"buffersink", null}};
        graph = avfilter_graph_alloc();
        if (graph == null) return false;
        AVFilterContext prev = null;
        for (int i = 0; i < chain.length; i++) {
            PointerPointer<AVFilterContext> out = new PointerPointer<>(1);
            int ret = avfilter_graph_create_filter(out, avfilter_get_by_name(chain[i][0]),
                    new BytePointer("f" + i), chain[i][1] == null ? null : new BytePointer(chain[i][1]),
                    null, graph);
            if (ret < 0) return false;
            AVFilterContext cur = out.get(AVFilterContext.class, 0);
            if (prev != null && avfilter_link(prev, 0, cur, 0) < 0) return false;
            if (prev == null) source = cur;
            prev = cur;
        }
        sink = prev;
        return avfilter_graph_config(graph, null) >= 0;
    }

    void close() {
        if (graph != null) avfilter_graph_free(graph);
        graph = null;
        source = null;
        sink = null;
        ready = false;
        key = null;
    }
}

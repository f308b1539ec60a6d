/*
 * Turns one media file into an upright, size-limited BufferedImage through FFmpeg. decode opens
 * the container, then either rebuilds a tile grid in decodeGrid or takes the first frame of one
 * chosen video stream in decodeStream. Both rely on decodeFirstFrames, which reads packets and
 * hands the first decoded frame of each wanted stream to a callback that converts it with toImage.
 * The orientation code comes from the display matrix before any decoding. scaleFor uses it to size
 * against the turned shape, and the turn itself is applied last.
 */
package org.cyrafen.media;

import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_side_data_get;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_parameters_to_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_frame;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_packet;
import static org.bytedeco.ffmpeg.global.avformat.AV_DISPOSITION_ATTACHED_PIC;
import static org.bytedeco.ffmpeg.global.avformat.AV_DISPOSITION_DEFAULT;
import static org.bytedeco.ffmpeg.global.avformat.AV_STREAM_GROUP_PARAMS_TILE_GRID;
import static org.bytedeco.ffmpeg.global.avformat.av_read_frame;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGRA;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_FLAG_ALPHA;
import static org.bytedeco.ffmpeg.global.avutil.av_display_rotation_get;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_get_buffer;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_unref;
import static org.bytedeco.ffmpeg.global.avutil.av_pix_fmt_desc_get;
import static org.bytedeco.ffmpeg.global.swscale.SWS_AREA;
import static org.bytedeco.ffmpeg.global.swscale.sws_freeContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_getContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_scale_frame;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avcodec.AVPacketSideData;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avformat.AVStreamGroup;
import org.bytedeco.ffmpeg.avformat.AVStreamGroupTileGrid;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;

import org.cyrafen.util.ExifOrientation;
import org.cyrafen.util.Log;

/**
 * 经 FFmpeg（bytedeco）解出一幅静态画面：HEIC/HEIF 主图（含 iPhone 的网格分块，按
 * AVStreamGroup TILE_GRID 拼接并裁剪）、WebP、以及视频的首帧。按容器的 display matrix
 * （HEIF 的 irot/imir、视频的旋转元数据）转正，再等比缩到 maxW×maxH 以内（≤0 表示不限）。
 * 每次调用自开自关，可在任意线程并发调用。失败返回 null。
 */
public final class StillFrameDecoder {

    /** AV_PKT_DATA_DISPLAYMATRIX（AVPacketSideDataType 枚举值）。 */
    private static final int AV_PKT_DATA_DISPLAYMATRIX = org.bytedeco.ffmpeg.global.avcodec.AV_PKT_DATA_DISPLAYMATRIX;

    /**
     * Only static methods are offered, so no instances are made.
     */
    private StillFrameDecoder() {
    }

    public static BufferedImage decode(File file, int maxW, int maxH) {
        AVFormatContext fmt = new AVFormatContext(null);
        // When avformat_open_input fails, FFmpeg frees the context itself, which is why this early
        // return does not reach avformat_close_input.
        if (avformat_open_input(fmt, file.getAbsolutePath(), null, (AVDictionary) null) < 0) {
            Log.warn(() -> "[PV-FRAME] FFmpeg 无法打开: " + file.getName());
            return null;
        }
        try {
            if (avformat_find_stream_info(fmt, (AVDictionary) null) < 0) return null;
            // Both branches read the orientation from coded side data: a grid group carries its
            // own, and a single stream has it in its codec parameters. Grid tiles decode at full
            // size and only fit shrinks them, whereas decodeStream already shrinks inside swscale.
            AVStreamGroup grid = findTileGrid(fmt);
            BufferedImage img;
            int orientation;
            if (grid != null) {
                AVStreamGroupTileGrid tg = grid.params_tile_grid();
                orientation = orientation(tg.coded_side_data(), tg.nb_coded_side_data());
                img = decodeGrid(fmt, grid, tg);
            } else {
                int idx = pickStream(fmt);
                if (idx < 0) return null;
                AVCodecParameters par = fmt.streams(idx).codecpar();
                orientation = orientation(par.coded_side_data(), par.nb_coded_side_data());
                img = decodeStream(fmt, idx, maxW, maxH, orientation);
            }
            if (img == null) return null;
            // Scaling runs before the turn, so fit and scaleFor size against the shape the image
            // will have after applyOrientation.
            return ExifOrientation.applyOrientation(fit(img, maxW, maxH, orientation), orientation);
        } catch (Throwable t) {
            Log.error(() -> "[PV-FRAME] FFmpeg 解码异常: " + file.getName() + " → " + t, t);
            return null;
        } finally {
            avformat_close_input(fmt);
        }
    }

    // HEIF 网格主图：取带 DEFAULT 标记的 TILE_GRID 组，没有则第一个
    private static AVStreamGroup findTileGrid(AVFormatContext fmt) {
        // Returns null when no TILE_GRID group exists, which sends decode down the single-stream
        // path.
        AVStreamGroup first = null;
        for (int g = 0; g < fmt.nb_stream_groups(); g++) {
            AVStreamGroup sg = fmt.stream_groups(g);
            if (sg.type() != AV_STREAM_GROUP_PARAMS_TILE_GRID) continue;
            if ((sg.disposition() & AV_DISPOSITION_DEFAULT) != 0) return sg;
            if (first == null) first = sg;
        }
        return first;
    }

    // 视频流优先选 DEFAULT 且非封面图的；都没有时退到第一个视频流（含封面图）
    private static int pickStream(AVFormatContext fmt) {
        // firstPlain keeps the first video stream without the attached-picture flag, and firstAny
        // keeps the first video stream of any kind. For example, streams [audio, cover art, video]
        // with no DEFAULT flag give 2. With no video stream the result is -1, and decode returns
        // null.
        int firstPlain = -1, firstAny = -1;
        for (int i = 0; i < fmt.nb_streams(); i++) {
            AVStream s = fmt.streams(i);
            if (s.codecpar().codec_type() != AVMEDIA_TYPE_VIDEO) continue;
            boolean attached = (s.disposition() & AV_DISPOSITION_ATTACHED_PIC) != 0;
            if (!attached && (s.disposition() & AV_DISPOSITION_DEFAULT) != 0) return i;
            if (!attached && firstPlain < 0) firstPlain = i;
            if (firstAny < 0) firstAny = i;
        }
        return firstPlain >= 0 ? firstPlain : firstAny;
    }

    private static BufferedImage decodeStream(AVFormatContext fmt, int idx, int maxW, int maxH, int orientation) {
        // A one-slot array lets the callback pass its result out. It stays null when no frame
        // arrives or toImage fails.
        BufferedImage[] out = new BufferedImage[1];
        decodeFirstFrames(fmt, Set.of(idx), (frame, s) -> {
            int w = frame.width(), h = frame.height();
            // 直接在 sws 里缩到目标档，转正后的宽高不超过 maxW×maxH
            double k = scaleFor(w, h, maxW, maxH, orientation);
            // Math.max(1, ...) keeps each side at least one pixel when k is very small.
            out[0] = toImage(frame, Math.max(1, (int) Math.round(w * k)), Math.max(1, (int) Math.round(h * k)));
        });
        return out[0];
    }

    private static BufferedImage decodeGrid(AVFormatContext fmt, AVStreamGroup grid, AVStreamGroupTileGrid tg) {
        // The canvas covers the full coded tile area, and the crop at the end cuts it to the
        // visible width × height at the group's offsets. Because it is TYPE_INT_RGB, any tile
        // alpha is dropped.
        BufferedImage canvas = new BufferedImage(tg.coded_width(), tg.coded_height(), BufferedImage.TYPE_INT_RGB);
        Map<Integer, Integer> tileOf = new HashMap<>();
        // Maps each tile's container stream index to its tile number, because decodeFirstFrames
        // reports frames by stream index. offsets_idx gives the position of the tile's stream
        // within the group.
        for (int i = 0; i < tg.nb_tiles(); i++) {
            tileOf.put(grid.streams(tg.offsets_idx(i)).index(), i);
        }
        // 每个分块是独立的 HEVC 图像：解出后贴到画布上它的偏移处
        int[] placed = {0};
        boolean[] failed = {false};
        decodeFirstFrames(fmt, tileOf.keySet(), (frame, s) -> {
            int t = tileOf.get(s);
            BufferedImage tile = toImage(frame, frame.width(), frame.height());
            if (tile == null) {
                failed[0] = true;
                return;
            }
            Graphics2D g = canvas.createGraphics();
            g.drawImage(tile, tg.offsets_horizontal(t), tg.offsets_vertical(t), null);
            g.dispose();
            placed[0]++;
        });
        // Returns null unless every mapped stream placed a tile. A tile goes missing when input
        // ends first, when a decoder cannot open, or when a tile fails conversion.
        if (failed[0] || placed[0] < tileOf.size()) {
            int n = placed[0];
            Log.warn(() -> "[PV-FRAME] HEIF 网格分块不全: " + n + "/" + tileOf.size());
            return null;
        }
        // getSubimage shares its pixels with the canvas rather than copying them.
        return canvas.getSubimage(tg.horizontal_offset(), tg.vertical_offset(), tg.width(), tg.height());
    }

    // 读包并解码，streams 中每个流解出的第一帧交给 sink（帧在回调后即释放）；全部到齐或输入读完为止
    private static void decodeFirstFrames(AVFormatContext fmt, Set<Integer> streams, BiConsumer<AVFrame, Integer> sink) {
        // This is a working copy, because streams are removed from it as their first frame
        // arrives; the caller's set stays untouched.
        Set<Integer> wanted = new HashSet<>(streams);
        // Decoders are opened lazily, one per stream, on that stream's first packet, and all of
        // them are freed in finally.
        Map<Integer, AVCodecContext> ctx = new HashMap<>();
        AVPacket pkt = av_packet_alloc();
        AVFrame frame = av_frame_alloc();
        try {
            while (!wanted.isEmpty()) {
                // On end of input or a read error, each stream still waiting gets one flush. A
                // null packet switches its decoder to draining, and one receive takes at most one
                // delayed frame. Streams with no opened decoder had no packets and are skipped.
                if (av_read_frame(fmt, pkt) < 0) {
                    // 输入读完：冲刷还在等的解码器，取出延迟的帧
                    for (int s : new ArrayList<>(wanted)) {
                        AVCodecContext c = ctx.get(s);
                        if (c == null) continue;
                        avcodec_send_packet(c, null);
                        if (avcodec_receive_frame(c, frame) >= 0) {
                            sink.accept(frame, s);
                            av_frame_unref(frame);
                        }
                    }
                    return;
                }
                int s = pkt.stream_index();
                if (!wanted.contains(s)) {
                    av_packet_unref(pkt);
                    continue;
                }
                // A stream whose codec cannot be found or opened ends the whole loop, and every
                // stream still waiting then gets nothing.
                AVCodecContext c = ctx.computeIfAbsent(s, k -> openDecoder(fmt.streams(k).codecpar()));
                if (c == null) {
                    av_packet_unref(pkt);
                    return;
                }
                // The send result is not checked. A packet that yields no frame yet just leaves
                // the receive below empty, and reading goes on.
                avcodec_send_packet(c, pkt);
                av_packet_unref(pkt);
                // There is one receive per packet. Once a frame is delivered, the stream leaves
                // wanted, so its later packets are dropped at the contains check.
                if (avcodec_receive_frame(c, frame) >= 0) {
                    // The sink must copy whatever it keeps, because unref releases the frame's
                    // buffers straight after.
                    sink.accept(frame, s);
                    av_frame_unref(frame);
                    wanted.remove(s);
                }
            }
        } finally {
            av_frame_free(frame);
            av_packet_free(pkt);
            for (AVCodecContext c : ctx.values()) if (c != null) avcodec_free_context(c);
        }
    }

    private static AVCodecContext openDecoder(AVCodecParameters par) {
        // Returns null when no decoder exists for the codec id or it cannot be configured. A
        // context allocated along the way is freed first.
        AVCodec codec = avcodec_find_decoder(par.codec_id());
        if (codec == null) return null;
        AVCodecContext c = avcodec_alloc_context3(codec);
        if (avcodec_parameters_to_context(c, par) < 0 || avcodec_open2(c, codec, (AVDictionary) null) < 0) {
            avcodec_free_context(c);
            return null;
        }
        return c;
    }

    // 帧 → BGRA（小端即 int ARGB）→ BufferedImage；源像素格式带 alpha 时保留透明度
    private static BufferedImage toImage(AVFrame src, int dw, int dh) {
        // Alpha is kept only when the source format's descriptor carries the alpha flag. Otherwise
        // the result is TYPE_INT_RGB, even though BGRA has an alpha byte.
        boolean alpha = av_pix_fmt_desc_get(src.format()) != null
                && (av_pix_fmt_desc_get(src.format()).flags() & AV_PIX_FMT_FLAG_ALPHA) != 0;
        // A single swscale pass converts to BGRA and resizes from the source size to dw × dh with
        // area averaging. The context is built per call and freed in finally.
        SwsContext sws = sws_getContext(src.width(), src.height(), src.format(), dw, dh, AV_PIX_FMT_BGRA,
                SWS_AREA, null, null, (double[]) null);
        if (sws == null) return null;
        AVFrame dst = av_frame_alloc();
        try {
            dst.format(AV_PIX_FMT_BGRA).width(dw).height(dh);
            // av_frame_get_buffer allocates with default alignment, so linesize can be larger than
            // dw × 4.
            if (av_frame_get_buffer(dst, 0) < 0 || sws_scale_frame(sws, dst, src) < 0) return null;
            BufferedImage out = new BufferedImage(dw, dh, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            int stride = dst.linesize(0);
            BytePointer data = dst.data(0);
            byte[] line = new byte[dw * 4];
            int[] row = new int[dw];
            for (int y = 0; y < dh; y++) {
                // For that reason rows are copied one at a time from the stride offset. Bytes
                // B,G,R,A read as a little-endian int give 0xAARRGGBB, the packed ARGB form that
                // setRGB takes.
                data.position((long) y * stride).get(line, 0, line.length);
                ByteBuffer.wrap(line).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(row);
                out.setRGB(0, y, dw, 1, row, 0, dw);
            }
            return out;
        } finally {
            av_frame_free(dst);
            sws_freeContext(sws);
        }
    }

    // display matrix → EXIF 方向 1..8（与 ffmpeg 命令行自动转正的判定一致）
    private static int orientation(AVPacketSideData sd, int nb) {
        // Returns 1 (upright) when there is no side data, no display matrix, or fewer than nine
        // 32-bit entries.
        if (sd == null || nb <= 0) return 1;
        AVPacketSideData m = av_packet_side_data_get(sd, nb, AV_PKT_DATA_DISPLAYMATRIX);
        if (m == null || m.isNull() || m.size() < 9 * 4) return 1;
        int[] dm = new int[9];
        new IntPointer(m.data()).get(dm);
        // av_display_rotation_get gives a counterclockwise angle, so negating and rounding gives
        // whole degrees clockwise. The next line folds that into 0..359; for example, −90 becomes
        // −90 − 360·floor(−0.2475) = 270.
        double theta = -Math.round(av_display_rotation_get(dm));
        theta -= 360 * Math.floor(theta / 360 + 0.9 / 360);
        // Each quarter turn has a plain and a mirrored EXIF code, and the sign of a matrix entry
        // picks between them. At 180 the signs of dm[0] and dm[4] choose 3, 2 or 4, and when both
        // are positive the result is 1.
        if (Math.abs(theta - 90) < 1.0) return dm[3] > 0 ? 5 : 6;
        if (Math.abs(theta - 180) < 1.0) {
            boolean h = dm[0] < 0, v = dm[4] < 0;
            return h && v ? 3 : h ? 2 : v ? 4 : 1;
        }
        if (Math.abs(theta - 270) < 1.0) return dm[3] < 0 ? 7 : 8;
        // At any other angle only a negative dm[4] counts, giving 4; everything else is upright.
        return dm[4] < 0 ? 4 : 1;
    }

    // 等比缩放系数（不放大）：按转正后的宽高计算
    private static double scaleFor(int w, int h, int maxW, int maxH, int orientation) {
        // Codes 5 to 8 turn the picture a quarter, so width and height swap before the limits are
        // applied. s starts at 1, so the image is never enlarged, and a limit of 0 or less is
        // skipped. Example: 4032×3024 with code 6 and an 800×800 limit gives ow 3024, oh 4032 and
        // s = 800/4032, so the frame becomes 800×600 before turning.
        int ow = orientation >= 5 ? h : w, oh = orientation >= 5 ? w : h;
        double s = 1.0;
        if (maxW > 0) s = Math.min(s, (double) maxW / ow);
        if (maxH > 0) s = Math.min(s, (double) maxH / oh);
        return s;
    }

    private static BufferedImage fit(BufferedImage img, int maxW, int maxH, int orientation) {
        // Returns the image unchanged when the rounded target equals its size, as with a frame
        // already shrunk in decodeStream.
        double s = scaleFor(img.getWidth(), img.getHeight(), maxW, maxH, orientation);
        int w = Math.max(1, (int) Math.round(img.getWidth() * s)), h = Math.max(1, (int) Math.round(img.getHeight() * s));
        if (w == img.getWidth() && h == img.getHeight()) return img;
        // Keeps an alpha channel when the source has one, and the bilinear draw below scales in a
        // single pass.
        BufferedImage out = new BufferedImage(w, h, img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }
}

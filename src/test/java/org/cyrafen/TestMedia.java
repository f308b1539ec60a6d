/*
 * Builds test media: a blue picture with a red top-left block, saved as JPEG or PNG through
 * ImageIO, encoded to WebP or MP4 with FFmpeg, converted to HEIC by the external heif-enc program,
 * or assembled byte by byte as TIFF layouts for the EXIF JPEG and the DNG. encode runs the FFmpeg
 * chain from encoder lookup to trailer and frees its native objects in finally. Helpers answer
 * null when a codec or tool is absent, so callers can skip. Further helpers wrap a file as a
 * PhotoItem, run the bundled ffmpeg, start JavaFX and wait for callback results.
 */
package org.cyrafen;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.image.Image;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avcodec.AVPacketSideData;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;

/**
 * Test media made in code: JPEG (optionally with an EXIF orientation and embedded thumbnail), PNG,
 * WebP and a short MP4 through the bytedeco FFmpeg encoders, HEIC through Debian's heif-enc
 * (libheif-examples) when installed, and a tiny uncompressed DNG for LibRaw. Each picture is blue
 * with a red block in the top-left quarter, so orientation can be checked by pixel.
 */
public final class TestMedia {

    private TestMedia() {
    }

    public static BufferedImage picture(int w, int h) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.RED);
        // Integer division sizes the block: a 1600×1200 picture gets a 400×300 red block, and for
        // w or h below 4 the block is empty.
        g.fillRect(0, 0, w / 4, h / 4);
        g.dispose();
        return b;
    }

    public static Path jpeg(Path dir, String name, int w, int h) throws IOException {
        Path p = dir.resolve(name);
        ImageIO.write(picture(w, h), "jpg", p.toFile());
        return p;
    }

    public static Path png(Path dir, String name, int w, int h) throws IOException {
        Path p = dir.resolve(name);
        ImageIO.write(picture(w, h), "png", p.toFile());
        return p;
    }

    /** JPEG with an APP1 EXIF block: IFD0 Orientation, IFD1 a JPEG thumbnail of thumbW×thumbH. */
    public static Path jpegWithExif(Path dir, String name, int w, int h, int orientation, int thumbW, int thumbH)
            throws IOException {
        // Both pictures are encoded into memory first, so the thumbnail length is known before the
        // EXIF block is sized.
        ByteArrayOutputStream main = new ByteArrayOutputStream(), th = new ByteArrayOutputStream();
        ImageIO.write(picture(w, h), "jpg", main);
        ImageIO.write(picture(thumbW, thumbH), "jpg", th);
        byte[] jpg = main.toByteArray(), thumb = th.toByteArray();
        // Capacity is the 8-byte TIFF header, an 18-byte IFD0 (count, one 12-byte entry, next-IFD
        // offset), the 2-byte IFD1 count, its two 12-byte entries, its 4-byte next-IFD offset,
        // then the thumbnail bytes.
        ByteBuffer t = ByteBuffer.allocate(8 + 18 + 2 + 24 + 4 + thumb.length).order(ByteOrder.BIG_ENDIAN);
        // 'MM' marks big-endian byte order, 42 is the TIFF magic, and IFD0 starts right after the
        // 8-byte header.
        t.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
        // The one entry holds the 16-bit orientation inline, padded with a zero short to fill the
        // 4-byte value field.
        t.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1)
                .putShort((short) orientation).putShort((short) 0);
        // IFD1 follows IFD0 directly at 8 + 18 = 26, which is also the next-IFD offset written
        // next.
        int ifd1 = 8 + 18;
        t.putInt(ifd1);
        t.putShort((short) 2);
        // The thumbnail offset is 26 + 2 + 24 + 4 = 56, the first byte after IFD1's closing zero;
        // offsets count from the 'MM' header, not from the start of the file.
        t.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(ifd1 + 2 + 24 + 4);
        t.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumb.length);
        // The zero ends the IFD chain, and the thumbnail lands at offset 56 as recorded, filling
        // the buffer to its capacity.
        t.putInt(0).put(thumb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The APP1 length counts its own two bytes, the six-byte Exif identifier and the TIFF
        // block, but not the FF E1 marker.
        int len = 2 + 6 + t.capacity();
        o.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) (len >> 8), (byte) len});
        o.writeBytes("Exif\0\0".getBytes());
        o.writeBytes(t.array());
        // Skips the encoded JPEG's own FF D8 start marker, because one was already written ahead
        // of APP1.
        o.write(jpg, 2, jpg.length - 2);
        Path p = dir.resolve(name);
        Files.write(p, o.toByteArray());
        return p;
    }

    /** Single-frame WebP through the libwebp encoder; null when this FFmpeg build lacks it. */
    public static Path webp(Path dir, String name, int w, int h) throws IOException {
        Path p = dir.resolve(name);
        // Encodes a single frame with no rotation; encode answers false when the encoder or muxer
        // cannot be set up.
        return encode(p, "webp", "libwebp", AV_PIX_FMT_YUV420P, w, h, 1, 0) ? p : null;
    }

    /** Ten-frame MPEG-4 Part 2 MP4; a non-zero rotation adds a display matrix (clockwise degrees). */
    public static Path video(Path dir, String name, int w, int h, int rotationCw) throws IOException {
        Path p = dir.resolve(name);
        // Ten frames at 10 fps make a one-second clip.
        return encode(p, "mp4", "mpeg4", AV_PIX_FMT_YUV420P, w, h, 10, rotationCw) ? p : null;
    }

    /** HEIC through heif-enc (Debian libheif-examples); null when the tool is absent. */
    public static Path heic(Path dir, String name, int w, int h) throws Exception {
        // heif-enc reads its input from a file, so the picture is first written as a temporary PNG
        // beside the target.
        Path src = png(dir, name + ".src.png", w, h);
        Path p = dir.resolve(name);
        try {
            Process pr = new ProcessBuilder("heif-enc", "-q", "80", "-o", p.toString(), src.toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A timeout, a non-zero exit or a missing output file all mean no HEIC; exitValue is
            // only reached after waitFor returned true, so the process has ended by then.
            if (!pr.waitFor(60, TimeUnit.SECONDS) || pr.exitValue() != 0 || !Files.isRegularFile(p)) return null;
        } catch (IOException noTool) {
            // start throws IOException when heif-enc cannot be launched, for example when it is
            // not on the PATH.
            return null;
        } finally {
            // Runs on every path, the null returns included, so the source PNG is deleted whether
            // or not encoding worked.
            Files.deleteIfExists(src);
        }
        return p;
    }

    /** Minimal uncompressed RGGB DNG (LibRaw reads it); left half bright, right half dark. */
    public static Path dng(Path dir, String name, int w, int h, int orientation) throws IOException {
        // One IFD entry: tag, type and count go into the 12-byte entry as given, and val holds the
        // little-endian value bytes, or null when the entry is to receive the pixel data offset
        // once that is known.
        record E(int tag, int type, int count, byte[] val) {
        }
        List<E> es = new ArrayList<>();
        es.add(new E(254, 4, 1, ints(0)));
        es.add(new E(256, 4, 1, ints(w)));
        es.add(new E(257, 4, 1, ints(h)));
        es.add(new E(258, 3, 1, shorts(16)));
        es.add(new E(259, 3, 1, shorts(1)));
        es.add(new E(262, 3, 1, shorts(32803)));
        es.add(new E(271, 2, 8, "Cyrafen\0".getBytes()));
        es.add(new E(272, 2, 5, "Test\0".getBytes()));
        // The null value is replaced by dataOff in the writing loop, because that offset depends
        // on how large the out-of-line values turn out.
        es.add(new E(273, 4, 1, null));
        es.add(new E(274, 3, 1, shorts(orientation)));
        es.add(new E(277, 3, 1, shorts(1)));
        es.add(new E(278, 4, 1, ints(h)));
        // Byte count of the pixel data is two bytes per 16-bit sample, so 640×480 gives 614400.
        es.add(new E(279, 4, 1, ints(w * h * 2)));
        es.add(new E(284, 3, 1, shorts(1)));
        es.add(new E(33421, 3, 2, shorts(2, 2)));
        es.add(new E(33422, 1, 4, new byte[]{0, 1, 1, 2}));
        es.add(new E(50706, 1, 4, new byte[]{1, 4, 0, 0}));
        es.add(new E(50708, 2, 13, "Cyrafen Test\0".getBytes()));
        es.add(new E(50717, 4, 1, ints(65535)));
        es.add(new E(50721, 10, 9, ints(1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1)));
        es.add(new E(50728, 5, 3, ints(1, 1, 1, 1, 1, 1)));
        es.add(new E(50778, 3, 1, shorts(21)));
        // Header (8) + entry count (2) + 22 entries of 12 bytes + next-IFD offset (4) = 278, where
        // the out-of-line values begin.
        int extraStart = 8 + 2 + es.size() * 12 + 4;
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        int[] offs = new int[es.size()];
        for (int i = 0; i < es.size(); i++) {
            byte[] v = es.get(i).val();
            // Only values longer than 4 bytes go out of line; shorter ones fit in the entry's own
            // value field.
            if (v != null && v.length > 4) {
                offs[i] = extraStart + extra.size();
                extra.writeBytes(v);
                // Keeps each out-of-line value at an even offset: the 5-byte "Test\0" placed at
                // 286 ends at 291, so a pad byte moves the next value to 292.
                if (extra.size() % 2 == 1) extra.write(0);
            }
        }
        // For this entry list the extra area takes 8, 5+1, 13+1, 72 and 24 bytes, 124 in all, so
        // pixel data starts at 402 whatever w and h are.
        int dataOff = extraStart + extra.size();
        ByteBuffer b = ByteBuffer.allocate(dataOff + w * h * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) es.size());
        for (int i = 0; i < es.size(); i++) {
            E e = es.get(i);
            // The null entry gets dataOff, computed just above.
            byte[] v = e.val() == null ? ints(dataOff) : e.val();
            b.putShort((short) e.tag()).putShort((short) e.type()).putInt(e.count());
            // Longer values store their offset; shorter ones are zero-padded to 4 bytes, so
            // shorts(16) is written as the bytes 10 00 00 00.
            if (v.length > 4) b.putInt(offs[i]);
            else b.put(java.util.Arrays.copyOf(v, 4));
        }
        // The zero ends the IFD chain and the padded extra area follows, which leaves the buffer
        // position at dataOff.
        b.putInt(0).put(extra.toByteArray());
        // Row-major 16-bit samples: 40000 for x below w/2 and 4000 otherwise, so with w = 64
        // columns 0–31 are the bright ones.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.putShort((short) (x < w / 2 ? 40000 : 4000));
        Path p = dir.resolve(name);
        Files.write(p, b.array());
        return p;
    }

    /**
     * Packs each value as a little-endian 16-bit short, cutting off the upper bits of larger ints,
     * to match the 'II' byte order dng writes.
     */
    private static byte[] shorts(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int x : v) b.putShort((short) x);
        return b.array();
    }

    /**
     * Same as shorts but with 32-bit values; dng's entries given 18 and 6 ints declare counts of 9
     * and 3, two ints per counted value.
     */
    private static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    /**
     * Encodes one still picture as frames for the named encoder and muxer, and answers false when
     * a setup step fails or the trailer cannot be written; early returns inside try still run
     * finally, which frees the native objects.
     */
    private static boolean encode(Path out, String muxer, String codecName, int pixFmt, int w, int h, int frames,
                                  int rotationCw) {
        AVCodec codec = avcodec_find_encoder_by_name(codecName);
        // No encoder of that name exists in this FFmpeg build; webp and video turn the false into
        // null.
        if (codec == null) return false;
        AVFormatContext oc = new AVFormatContext(null);
        // Fails when the muxer name is unknown, before the codec context, frames and packet are
        // allocated.
        if (avformat_alloc_output_context2(oc, null, muxer, out.toString()) < 0) return false;
        AVCodecContext cc = avcodec_alloc_context3(codec);
        AVFrame rgb = av_frame_alloc(), yuv = av_frame_alloc();
        AVPacket pkt = av_packet_alloc();
        SwsContext sws = null;
        try {
            // Time base 1/10 at 10 fps makes pts i equal i tenths of a second; the GOP size of 10
            // matches the ten-frame clip.
            cc.width(w).height(h).pix_fmt(pixFmt).time_base(av_make_q(1, 10)).framerate(av_make_q(10, 1)).gop_size(10);
            // Muxers that set AVFMT_GLOBALHEADER, MP4 among them, want codec headers in extradata,
            // and the flag must be set before avcodec_open2.
            if ((oc.oformat().flags() & AVFMT_GLOBALHEADER) != 0) cc.flags(cc.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
            if (avcodec_open2(cc, codec, (AVDictionary) null) < 0) return false;
            AVStream st = avformat_new_stream(oc, null);
            // The stream takes its parameters from the opened context, so this has to come after
            // avcodec_open2.
            avcodec_parameters_from_context(st.codecpar(), cc);
            st.time_base(cc.time_base());
            if (rotationCw != 0) {
                // av_packet_side_data_new adds an entry to the array reached through psd and keeps
                // its length in nb, both starting out empty.
                PointerPointer<AVPacketSideData> psd = new PointerPointer<AVPacketSideData>(1).put(0, (AVPacketSideData) null);
                IntPointer nb = new IntPointer(1).put(0);
                // 9 * 4 bytes is a 3×3 matrix of 32-bit ints, the size av_display_rotation_set
                // fills.
                AVPacketSideData sd = av_packet_side_data_new(psd, nb, AV_PKT_DATA_DISPLAYMATRIX, 9 * 4, 0);
                // av_display_rotation_set describes a clockwise rotation
                av_display_rotation_set(new IntPointer(sd.data()), rotationCw);
                // The possibly reallocated array and its new count go into the stream parameters
                // before the header is written, so the muxer can store the rotation.
                st.codecpar().coded_side_data(new AVPacketSideData(psd.get(0))).nb_coded_side_data(nb.get());
            }
            // Muxers that do their own I/O set AVFMT_NOFILE; a file is opened here only for the
            // others.
            if ((oc.oformat().flags() & AVFMT_NOFILE) == 0) {
                AVIOContext pb = new AVIOContext(null);
                if (avio_open(pb, out.toString(), AVIO_FLAG_WRITE) < 0) return false;
                oc.pb(pb);
            }
            if (avformat_write_header(oc, (AVDictionary) null) < 0) return false;
            // BGRA matches the little-endian bytes of a TYPE_INT_RGB pixel: blue, green, red, then
            // the unused top byte.
            rgb.format(AV_PIX_FMT_BGRA).width(w).height(h);
            yuv.format(pixFmt).width(w).height(h);
            av_frame_get_buffer(rgb, 0);
            av_frame_get_buffer(yuv, 0);
            int[] row = new int[w];
            byte[] line = new byte[w * 4];
            BufferedImage pic = picture(w, h);
            for (int y = 0; y < h; y++) {
                pic.getRGB(0, y, w, 1, row, 0, w);
                ByteBuffer.wrap(line).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(row);
                // Rows are placed by linesize, which can exceed w * 4 because FFmpeg may pad each
                // row.
                rgb.data(0).position((long) y * rgb.linesize(0)).put(line, 0, line.length);
            }
            // One conversion to the encoder's pixel format is enough, since every frame shows the
            // same picture.
            sws = sws_getContext(w, h, AV_PIX_FMT_BGRA, w, h, pixFmt, SWS_BICUBIC, null, null, (double[]) null);
            sws_scale_frame(sws, yuv, rgb);
            // Runs frames + 1 times: the last pass sends null, which puts the encoder into drain
            // mode so its buffered packets come out.
            for (int i = 0; i <= frames; i++) {
                if (i < frames) {
                    yuv.pts(i);
                    avcodec_send_frame(cc, yuv);
                } else {
                    avcodec_send_frame(cc, null);
                }
                // Takes every packet ready after each send; receive gives a negative code once it
                // needs more input or has flushed everything.
                while (avcodec_receive_packet(cc, pkt) >= 0) {
                    // Writing the header may change the stream time base, so packet times are
                    // converted from the codec's 1/10 into it.
                    av_packet_rescale_ts(pkt, cc.time_base(), st.time_base());
                    pkt.stream_index(st.index());
                    av_interleaved_write_frame(oc, pkt);
                }
            }
            return av_write_trailer(oc) >= 0;
        } finally {
            if (sws != null) sws_freeContext(sws);
            av_packet_free(pkt);
            av_frame_free(rgb);
            av_frame_free(yuv);
            avcodec_free_context(cc);
            // Closes the file only when avio_open set one, and does so before the context that
            // points to it is freed.
            if (oc.pb() != null && !oc.pb().isNull()) avio_closep(oc.pb());
            avformat_free_context(oc);
        }
    }

    /**
     * Takes the file's size and its last-modified time in milliseconds, used for both time fields,
     * and its parent folder; the remaining arguments are fixed.
     */
    public static PhotoItem item(Path p, MediaKind kind) throws IOException {
        return new PhotoItem(p, Files.size(p), Files.getLastModifiedTime(p).toMillis(),
                Files.getLastModifiedTime(p).toMillis(), 0L, 1, 0, 0, kind, p.getParent(), true);
    }

    /** Runs the ffmpeg program bundled in the bytedeco jar with the given arguments (quiet, overwrite). */
    public static void ffmpeg(String... args) throws Exception {
        // Loader.load unpacks the ffmpeg executable shipped with bytedeco and returns its path,
        // which becomes the first element of the command.
        List<String> cmd = new ArrayList<>(List.of(org.bytedeco.javacpp.Loader.load(org.bytedeco.ffmpeg.ffmpeg.class),
                "-hide_banner", "-loglevel", "error", "-y"));
        cmd.addAll(List.of(args));
        // The child process writes to the test's console; a non-zero exit becomes an IOException
        // that carries the full command.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed: " + cmd);
    }

    /** Starts the JavaFX toolkit once (needs a display; CI runs the tests under xvfb-run). */
    public static void startFx() {
        try {
            // Platform.startup works once per JVM and throws IllegalStateException on a later
            // call, which is caught below so every test class can call this.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
    }

    /** Runs an async thumbnail call and waits for its first answer (null included). */
    public static Image await(Consumer<Consumer<Image>> call) throws Exception {
        CompletableFuture<Image> f = new CompletableFuture<>();
        // CompletableFuture.complete ignores later calls, so only the first image or null
        // delivered counts.
        call.accept(img -> f.complete(img));
        // Waits at most 30 seconds; a call that never answers fails with TimeoutException.
        return f.get(30, TimeUnit.SECONDS);
    }
}

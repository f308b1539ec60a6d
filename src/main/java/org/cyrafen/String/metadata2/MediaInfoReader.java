/*
 * Turns an opened FFmpeg format context into a MediaInfo. It walks the streams in container order,
 * picks each stream's kind, and fills the video fields only for video and the audio fields only
 * for audio. Durations are converted to microseconds, with -1 when unset. Container tags come from
 * the format's metadata and fall back to the first audio stream's tags. Tag values are trimmed,
 * and blank ones become null.
 */
package org.cyrafen.String.metadata2;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.cyrafen.String.metadata.StreamUtils;
import org.cyrafen.String.probe.RotationReader;

/**
 * Reads {@link MediaInfo} and single tags from an opened format context. Stateless.
 */
public final class MediaInfoReader {

    private MediaInfoReader() {
    }

    /**
     * @param durationUs duration already worked out by the decoder (µs); ≤ 0 → the container's
     */
    public static MediaInfo read(AVFormatContext fmt, long durationUs) {
        // The container duration counts in AV_TIME_BASE units: 90,000,000 ticks × 1/1,000,000 s
        // gives 90,000,000 µs.
        long duration = durationUs > 0 ? durationUs : toUs(fmt.duration(), 1.0 / avutil.AV_TIME_BASE);
        List<MediaInfo.Stream> streams = new ArrayList<>();
        // Holds the metadata of the first audio stream only; later audio streams never replace it.
        AVDictionary tagsFallback = null;
        for (int i = 0; i < fmt.nb_streams(); i++) {
            AVStream st = fmt.streams(i);
            AVCodecParameters par = st.codecpar();
            int type = par.codec_type();
            boolean video = type == avutil.AVMEDIA_TYPE_VIDEO;
            boolean audio = type == avutil.AVMEDIA_TYPE_AUDIO;
            // Ogg/FLAC-style files keep their tags on the first audio stream, not the container.
            if (audio && tagsFallback == null) tagsFallback = st.metadata();
            // Cover art is a one-picture video stream; it is listed as "cover", not as video.
            String kind = video && (st.disposition() & avformat.AV_DISPOSITION_ATTACHED_PIC) != 0
                    ? "cover" : kindName(type);
            // Stream duration uses the stream's own time base. For example, 900,000 ticks at
            // 1/90,000 is 10 s, which gives 10,000,000 µs.
            streams.add(new MediaInfo.Stream(i, kind, StreamUtils.codecName(par.codec_id()),
                    tag(st.metadata(), "language"), tag(st.metadata(), "title"),
                    video ? par.width() : 0, video ? par.height() : 0,
                    video ? avutil.av_q2d(st.avg_frame_rate()) : 0,
                    video ? RotationReader.readRotation(st) : 0,
                    audio ? par.sample_rate() : 0, audio ? par.ch_layout().nb_channels() : 0,
                    par.bit_rate(), toUs(st.duration(), avutil.av_q2d(st.time_base()))));
        }
        // format is null when no input format is attached. List.copyOf hands out an unmodifiable
        // list of the streams.
        return new MediaInfo(fmt.iformat() != null ? fmt.iformat().name().getString() : null,
                duration, fmt.bit_rate(), List.copyOf(streams),
                tag(fmt.metadata(), tagsFallback, "title"), tag(fmt.metadata(), tagsFallback, "artist"),
                tag(fmt.metadata(), tagsFallback, "album"), tag(fmt.metadata(), tagsFallback, "genre"),
                tag(fmt.metadata(), tagsFallback, "date"), tag(fmt.metadata(), tagsFallback, "track"));
    }

    /** A container-level tag (case-insensitive key), or null when absent. */
    public static String readTag(AVFormatContext fmt, String key) {
        // A null context gives null instead of a lookup.
        return fmt == null ? null : tag(fmt.metadata(), key);
    }

    private static String tag(AVDictionary primary, AVDictionary fallback, String key) {
        String v = tag(primary, key);
        // The primary dictionary wins; the fallback is consulted only when the primary lacks the
        // key or holds a blank value.
        return v != null ? v : tag(fallback, key);
    }

    private static String tag(AVDictionary md, String key) {
        // Both a Java null and a wrapped null pointer count as an empty dictionary.
        if (md == null || md.isNull()) return null;
        AVDictionaryEntry en = avutil.av_dict_get(md, key, null, 0);
        if (en == null || en.isNull()) return null;
        String v = StreamUtils.readCString(en.value());
        // Values made only of whitespace count as absent, and the rest are returned trimmed.
        return v == null || v.isBlank() ? null : v.trim();
    }

    /** Unset timestamps (AV_NOPTS_VALUE or ≤ 0) give -1. */
    private static long toUs(long ts, double timeBaseSeconds) {
        // !(x > 0) also rejects NaN, which av_q2d produces for a 0/0 time base, as well as zero
        // and negative bases.
        if (ts <= 0 || ts == avutil.AV_NOPTS_VALUE || !(timeBaseSeconds > 0)) return -1;
        return (long) (ts * timeBaseSeconds * 1_000_000d);
    }

    private static String kindName(int type) {
        if (type == avutil.AVMEDIA_TYPE_VIDEO) return "video";
        if (type == avutil.AVMEDIA_TYPE_AUDIO) return "audio";
        if (type == avutil.AVMEDIA_TYPE_SUBTITLE) return "subtitle";
        if (type == avutil.AVMEDIA_TYPE_ATTACHMENT) return "attachment";
        // Every other type, unknown ones included, is reported as "data"; "cover" is chosen by the
        // caller, never here.
        return "data";
    }
}

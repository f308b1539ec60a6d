/*
 * Stateless helpers that pick streams out of an opened AVFormatContext and summarise its timeline.
 * Video selection goes to VideoStreamPicker. Audio selection counts audio streams in container
 * order, the same order readTimeline uses to fill its index arrays, so audioIndices[k] is the
 * stream that selectAudioTrack returns for k from 0 to audioCount-1. readTimeline turns container
 * and per-stream durations into microseconds, with fallbacks when they are missing.
 */
package org.cyrafen.String.probe;

import org.cyrafen.util.Log;

/**
 * 流选择器：选流索引，并读取 duration / startTime 以及各类流的索引、
 * time_base 等容器级信息的无状态 helper。
 */
public final class StreamSelector {

    private StreamSelector() {
    }

    /**
     * 选视频流索引：交给 {@link VideoStreamPicker#bestVideoStream}，封面图流不算。
     *
     * @param fmtCtx AVFormatContext；为 null 时返回 -1
     * @return 选中的流索引；没有可用视频流时返回 -1
     */
    public static int findBestVideoStream(org.bytedeco.ffmpeg.avformat.AVFormatContext fmtCtx) {
        return VideoStreamPicker.bestVideoStream(fmtCtx);
    }

    /**
     * 在 codec_type 为音频的流里按给定序号选择。{@code requestedTrack <= 0} 时返回第一条，
     * 否则按 0-based 序号选择；序号不存在时回落到第一条。
     *
     * @return 选中的流索引；fmtCtx 不含此类流时返回 -1
     */
    public static int selectAudioTrack(org.bytedeco.ffmpeg.avformat.AVFormatContext fmtCtx,
                                       int requestedTrack) {
        // -1 survives when the container has no audio stream, since neither loop then assigns.
        int selected = -1;
        for (int i = 0; i < fmtCtx.nb_streams(); i++) {
            int codecType = fmtCtx.streams(i).codecpar().codec_type();
            // Once a stream is selected, selected < 0 fails, so later audio streams are skipped.
            if (codecType == org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO && selected < 0) {
                if (requestedTrack <= 0) {
                    selected = i;
                } else {
                    int audioCount = 0;
                    // The inner loop counts audio streams at indices 0..i, giving this stream's
                    // 1-based audio ordinal. Example: for streams [video, audio, subtitle, audio]
                    // with requestedTrack 1, the count at i=1 is 1, not 2; at i=3 it is 2, so
                    // index 3 is chosen.
                    for (int j = 0; j <= i; j++) {
                        if (fmtCtx.streams(j).codecpar().codec_type()
                                == org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO) {
                            audioCount++;
                        }
                    }
                    if (audioCount == requestedTrack + 1) {
                        selected = i;
                    }
                }
            }
        }
        // 指定轨道不存在时回落到第一条
        if (selected < 0 && hasAudioStream(fmtCtx)) {
            for (int i = 0; i < fmtCtx.nb_streams(); i++) {
                if (fmtCtx.streams(i).codecpar().codec_type()
                        == org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO) {
                    selected = i;
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * 仅检查容器里是否有任何 codec_type 为音频的流。
     */
    public static boolean hasAudioStream(
            org.bytedeco.ffmpeg.avformat.AVFormatContext fmtCtx) {
        // This returns true on the first stream whose codec_type is AVMEDIA_TYPE_AUDIO.
        for (int i = 0; i < fmtCtx.nb_streams(); i++) {
            if (fmtCtx.streams(i).codecpar().codec_type()
                    == org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读容器的 duration / startTime（μs），并扫描音频与字幕流的索引、
     * codec_id 与 time_base。
     *
     * @param durationUsSoFar 已知时长（μs），{@code <= 0} 时从容器读取
     * @return 只读 {@link Timeline2} 记录类。
     */
    public static Timeline2 readTimeline(
            org.bytedeco.ffmpeg.avformat.AVFormatContext fmtCtx,
            long durationUsSoFar) {
        // A positive durationUsSoFar is used as is; the container is only consulted when it is
        // zero or negative.
        long duration = durationUsSoFar;
        if (duration <= 0) {
            // fmtCtx.duration() is in AV_TIME_BASE units, and the scale by 1_000_000 over
            // AV_TIME_BASE gives microseconds; with AV_TIME_BASE at 1,000,000, a value of
            // 5,000,000 stays 5,000,000. An AV_NOPTS_VALUE duration is Long.MIN_VALUE, stays
            // negative, and so drops into the per-stream fallback below.
            duration = (long) (fmtCtx.duration() * 1_000_000d
                    / org.bytedeco.ffmpeg.global.avutil.AV_TIME_BASE);
        }
        long startTimeUs = 0L;
        try {
            long streamStartTime = fmtCtx.start_time();
            // Only a set, positive start time is converted. A zero, negative or missing start time
            // leaves startTimeUs at 0, as does any exception.
            if (streamStartTime != org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE
                    && streamStartTime > 0) {
                startTimeUs = (long) (streamStartTime * 1_000_000d
                        / org.bytedeco.ffmpeg.global.avutil.AV_TIME_BASE);
                final long finalStartTimeUs = startTimeUs;
                Log.info(() ->
                        "[HwAccelDecoder][DIAG-TIMELINE] 容器起始时间=" + (finalStartTimeUs / 1000) + "ms"
                        + "（展示位置将减去它归 0）");
            }
        } catch (Exception ignored) {
        }
        // 容器级 duration 无效时，扫描所有流并取最大 duration
        // （按各自 time_base 转换为 μs）作为回退。
        if (duration <= 0) {
            long maxStreamDuration = 0L;
            int bestStreamIdx = -1;
            for (int si = 0; si < fmtCtx.nb_streams(); si++) {
                org.bytedeco.ffmpeg.avformat.AVStream st = fmtCtx.streams(si);
                long rawDur = st.duration(); // 以流 time_base 为单位
                if (rawDur <= 0) continue;
                double tb = org.bytedeco.ffmpeg.global.avutil.av_q2d(st.time_base());
                // 跳过无效 time_base（0 / NaN / Infinity）
                if (tb <= 0 || !Double.isFinite(tb)) continue;
                // Example: rawDur 900000 with a time_base of 1/90000 gives 10 s, stored as
                // 10,000,000 μs. The stream with the largest such value wins.
                long streamUs = (long) (rawDur * tb * 1_000_000d);
                if (streamUs > maxStreamDuration) {
                    maxStreamDuration = streamUs;
                    bestStreamIdx = si;
                }
            }
            // If no stream has a positive duration and a valid time base, duration keeps its
            // non-positive value and is returned that way.
            if (maxStreamDuration > 0) {
                final int finalBestIdx = bestStreamIdx;
                final long finalBestUs = maxStreamDuration;
                Log.info(() -> "[HwAccelDecoder][DIAG-DURATION] 容器时长无效，改用流 #" + finalBestIdx
                        + " 的 duration=" + (finalBestUs / 1000) + "ms");
                duration = maxStreamDuration;
            }
        }

        // totalAudioStreams counts AVMEDIA_TYPE_AUDIO streams and totalSubtitleStreams counts
        // AVMEDIA_TYPE_SUBTITLE streams. The arrays below are sized from these counts, so both
        // passes must classify streams the same way.
        int totalAudioStreams = 0;
        int totalSubtitleStreams = 0;
        for (int si = 0; si < fmtCtx.nb_streams(); si++) {
            int type = fmtCtx.streams(si).codecpar().codec_type();
            if (type == org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO) {
                totalAudioStreams++;
            }
            else if (type == org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_SUBTITLE) {
                totalSubtitleStreams++;
            }
        }
        int[] audioStreamIndices = new int[totalAudioStreams];
        double[] audioTimeBases   = new double[totalAudioStreams];
        int[] subtitleStreamIndices = new int[totalSubtitleStreams];
        int[] subtitleCodecIds       = new int[totalSubtitleStreams];
        double[] subtitleTimeBases   = new double[totalSubtitleStreams];
        int audIdx = 0;
        int subIdx = 0;
        // The loop stops early once every slot in both arrays is filled. Slot k holds the (k+1)-th
        // audio or subtitle stream in container order.
        for (int si = 0; si < fmtCtx.nb_streams() && (audIdx < totalAudioStreams || subIdx < totalSubtitleStreams); si++) {
            org.bytedeco.ffmpeg.avformat.AVStream stream = fmtCtx.streams(si);
            int type = stream.codecpar().codec_type();
            if (type == org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO
                    && audIdx < totalAudioStreams) {
                audioStreamIndices[audIdx] = si;
                audioTimeBases[audIdx] = org.bytedeco.ffmpeg.global.avutil.av_q2d(stream.time_base());
                audIdx++;
            }
            else if (type == org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_SUBTITLE
                    && subIdx < totalSubtitleStreams) {
                subtitleStreamIndices[subIdx] = si;
                // codec_id is recorded only for subtitles. The audio arrays carry just the index
                // and time base.
                subtitleCodecIds[subIdx] = stream.codecpar().codec_id();
                subtitleTimeBases[subIdx] = org.bytedeco.ffmpeg.global.avutil.av_q2d(stream.time_base());
                subIdx++;
            }
        }
        // The Timeline2 accessors return these same arrays, so writing into them changes what
        // every holder of the record sees.
        return new Timeline2(
                duration, startTimeUs,
                totalAudioStreams, totalSubtitleStreams,
                audioStreamIndices,
                audioTimeBases,
                subtitleStreamIndices,
                subtitleCodecIds,
                subtitleTimeBases);
    }

    public static double audioTimeBase(
            org.bytedeco.ffmpeg.avformat.AVFormatContext fmtCtx, int audioStreamIdx) {
        // -1 marks a null context or a negative index. Any other index goes straight to streams(),
        // so it must be below nb_streams.
        if (fmtCtx == null || audioStreamIdx < 0) {
            return -1;
        }
        return org.bytedeco.ffmpeg.global.avutil.av_q2d(fmtCtx.streams(audioStreamIdx).time_base());
    }

    /**
     * 容器 / 扫描结果的只读事实：时长与起始时间（μs），以及音频流和字幕流
     * 各自的数量、索引、time_base，字幕流另有 codec_id。
     */
    public record Timeline2(
            long duration,
            long startTime,
            int audioCount, int subtitleCount,
            int[] audioIndices,
            double[] audioTimeBases,
            int[] subtitleIndices,
            int[] subtitleCodecIds,
            double[] subtitleTimeBases) {
    }
}

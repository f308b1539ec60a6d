package org.cyrafen.String.metadata2;

import java.util.List;

/**
 * Facts of one media file for the info panel: container, duration, overall bit rate, every stream,
 * and the common tags (null when absent). Built by {@link MediaInfoReader#read}.
 *
 * @param format     container short name, e.g. "matroska,webm" or "mp3"
 * @param durationUs duration in µs, ≤ 0 when unknown
 * @param bitRate    overall bit rate in bit/s, ≤ 0 when unknown
 */
public record MediaInfo(String format, long durationUs, long bitRate, List<Stream> streams,
                        String title, String artist, String album, String genre, String date, String track) {

    /**
     * One stream in container order. Fields that do not apply to the kind are 0 or null.
     *
     * @param kind       "video", "cover" (attached picture), "audio", "subtitle", "data" or
     *                   "attachment"
     * @param codec      codec name, e.g. "h264", "aac", "subrip"
     * @param durationUs stream duration in µs, ≤ 0 when unknown
     */
    public record Stream(int index, String kind, String codec, String language, String title,
                         int width, int height, double frameRate, int rotation,
                         int sampleRate, int channels, long bitRate, long durationUs) {
    }
}

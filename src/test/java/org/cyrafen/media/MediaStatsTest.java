/*
 * Makes small clips with TestMedia.ffmpeg in a temp folder and reads them back through MediaStats:
 * stream kinds, sizes, sample rate, duration and the title tag. It also rewrites MP3 tags with
 * Id3TagWriter and calls MediaStats.invalidate before reading the file again.
 */
package org.cyrafen.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.cyrafen.TestMedia;
import org.cyrafen.String.metadata2.MediaInfo;
import org.cyrafen.util.Id3TagWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Media info and ID3 tag saving on clips made with the ffmpeg binary bundled in the bytedeco jar. */
class MediaStatsTest {

    @TempDir
    Path dir;

    @Test
    void listsStreamsAndDuration() throws Exception {
        Path clip = dir.resolve("v.mkv");
        // Two generated inputs, a 160x120 test pattern at 25 fps and a 48000 Hz sine, both 2 s
        // long, are muxed into one file, so the streams come back as video first and audio second.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=sample_rate=48000:duration=2", "-c:v", "mpeg4", "-c:a", "aac",
                "-metadata", "title=Français", clip.toString());
        MediaInfo info = MediaStats.readInfo(clip);
        assertEquals("Français", info.title(), "accented UTF-8 is not taken for GBK");
        assertEquals(List.of("video", "audio"), info.streams().stream().map(MediaInfo.Stream::kind).toList());
        assertEquals(160, info.streams().get(0).width());
        assertEquals(48000, info.streams().get(1).sampleRate());
        // Allows 0.1 s either way around the 2 s the inputs ask for.
        assertEquals(2.0, MediaStats.getMediaDuration(clip), 0.1);
    }

    @Test
    void savedMp3TagsAreReadBack() throws Exception {
        Path mp3 = dir.resolve("a.mp3");
        TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=duration=1", "-c:a", "libmp3lame", "-metadata", "title=Old",
                mp3.toString());
        // The file is read once before the tag write, so the reread after invalidate checks that
        // the new tags are seen rather than the old title.
        assertEquals("Old", MediaStats.readInfo(mp3).title());
        // Only the first, second and sixth values are checked afterwards, as title, artist and
        // track.
        Id3TagWriter.writeTags(mp3, new Id3TagWriter.TagFields("New", "Artist", "", "", "2024", "3"));
        MediaStats.invalidate(mp3);
        MediaInfo info = MediaStats.readInfo(mp3);
        assertEquals("New", info.title());
        assertEquals("Artist", info.artist());
        assertEquals("3", info.track());
    }
}

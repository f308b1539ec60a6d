/*
 * Generates two clips once in makeClips: a Matroska file with test video, two sine audio tracks at
 * different sample rates and one SubRip track, and an mp3. It starts the JavaFX toolkit and native
 * FFmpeg before any test runs. Each test builds its own player in the field, and release frees it
 * after every test, even a failed one. Events gathers callbacks from other threads into
 * thread-safe holders. Tests block on its future or latch, or poll with waitFor, which gives up
 * after 5 s and leaves the reporting to the assertion that follows.
 */
package org.cyrafen.floatplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.cyrafen.TestMedia;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays short clips, made with the ffmpeg binary bundled in the bytedeco jar, through FFmpegPlayer.
 * Frames and callbacks go through the JavaFX toolkit, so these tests need a display (CI:
 * xvfb-run). Audio goes to javax.sound; without a sound device video runs silent and the
 * audio-only test is skipped (CI: PulseAudio null sink with the ALSA pulse plugin).
 */
class FFmpegPlayerTest {

    @TempDir
    static Path dir;
    /** 3 s, 25 fps, 160x120; audio 48 kHz then 44.1 kHz; one SubRip track. */
    static Path video;
    /** 3 s mp3. */
    static Path audio;

    private FFmpegPlayer player;

    @BeforeAll
    static void makeClips() throws Exception {
        // The toolkit is started first, since frames and callbacks go through it.
        TestMedia.startFx();
        Path srt = dir.resolve("s.srt");
        Files.writeString(srt, "1\n00:00:00,100 --> 00:00:02,900\nHello, world\n");
        video = dir.resolve("v.mkv");
        // Mapping all four inputs fixes the stream order: 0 video, 1 the 48 kHz audio, 2 the 44.1
        // kHz audio, 3 the subtitle; the track-switch test depends on this order.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=3",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000:duration=3",
                "-f", "lavfi", "-i", "sine=frequency=880:sample_rate=44100:duration=3",
                "-i", srt.toString(), "-map", "0", "-map", "1", "-map", "2", "-map", "3",
                "-c:v", "mpeg4", "-c:a", "aac", "-c:s", "srt", video.toString());
        audio = dir.resolve("a.mp3");
        TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-c:a", "libmp3lame",
                audio.toString());
        FFmpegPlayer.initNative();
    }

    @AfterEach
    void release() {
        // The player may be null when the audio test is skipped by its assumption before creating
        // one.
        if (player != null) player.release();
    }

    /** Records the callbacks; onTimeChanged values are µs. */
    static final class Events implements PlayerListener {
        /**
         * This future is completed with the duration in ms when playback starts.
         */
        final CompletableFuture<Long> playing = new CompletableFuture<>();
        /**
         * Either onFinished or onError releases the latch, so a failed playback ends the wait
         * early with error set instead of timing out.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * Copy-on-write lists let the test read while player threads keep appending.
         */
        final List<Long> times = new CopyOnWriteArrayList<>();
        final List<String> subtitles = new CopyOnWriteArrayList<>();
        volatile String error;

        @Override public void onPlaying(int w, int h, long durationMs) { playing.complete(durationMs); }
        @Override public void onTimeChanged(long ptsUs) { times.add(ptsUs); }
        @Override public void onSubtitleChanged(String text) { subtitles.add(text); }
        @Override public void onFinished() { ended.countDown(); }
        @Override public void onError(PlaybackError code, String detail) {
            error = code + ": " + detail;
            ended.countDown();
        }
    }

    private Events playVideo() throws Exception {
        player = new FFmpegPlayer(video.toString());
        int w = player.getOutputWidth();
        int h = player.getOutputHeight();
        // Premultiplied BGRA takes 4 bytes per pixel, so the 160x120 clip needs a direct buffer of
        // 76,800 bytes.
        PixelBuffer<ByteBuffer> pb = new PixelBuffer<>(w, h, ByteBuffer.allocateDirect(w * h * 4),
                PixelFormat.getByteBgraPreInstance());
        Events ev = new Events();
        player.play(pb, ev);
        // Blocks until onPlaying fires, and throws TimeoutException after 5 s.
        ev.playing.get(5, TimeUnit.SECONDS);
        return ev;
    }

    /**
     * Polls every 10 ms and returns quietly on timeout, so the assertion that follows reports what
     * was seen.
     */
    private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(10);
    }

    @Test
    void videoPlaysToTheEndWithItsDuration() throws Exception {
        Events ev = playVideo();
        // Both durations are checked against 3000 ms with a 50 ms tolerance.
        assertEquals(3000, ev.playing.get(), 50);
        assertEquals(3000, player.getDurationMs(), 50);
        assertTrue(ev.ended.await(15, TimeUnit.SECONDS), "no onFinished");
        assertNull(ev.error);
        assertTrue(player.isFinished());
        // The last reported time must pass 2.5 s, which shows playback ran close to the end rather
        // than finishing early.
        assertTrue(ev.times.get(ev.times.size() - 1) > 2_500_000L, "last time " + ev.times);
    }

    @Test
    void seekLandsWithinAFrameOfTheTarget() throws Exception {
        Events ev = playVideo();
        waitFor(() -> !ev.times.isEmpty());
        // The seek target is in µs, the same unit as onTimeChanged.
        player.seek(1_500_000L);
        int before = ev.times.size();
        waitFor(() -> ev.times.size() > before);
        // The first time reported after the seek is taken as the landing point.
        long landed = ev.times.get(before);
        // 25 fps: one frame is 40 ms; frames before the target are trimmed.
        assertTrue(landed >= 1_500_000L && landed < 1_540_000L, "landed at " + landed);
    }

    @Test
    void trackSwitchesChangeTheDecodedStreams() throws Exception {
        Events ev = playVideo();
        assertTrue(player.getDecoder().hasActiveSubtitle(), "the only subtitle track starts enabled");

        assertTrue(player.selectAudioTrack(1));
        assertEquals(1, player.getAudioTrackIndex());
        // Audio track 1 is the second audio stream, which is stream index 2 in the mapping above;
        // its rate of 44100 confirms the switch.
        assertEquals(2, player.getDecoder().getAudioStreamIdx());
        assertEquals(44100, player.getAudioSampleRate());

        assertTrue(player.selectSubtitleTrack(-1));
        assertFalse(player.getDecoder().hasActiveSubtitle());
        ev.subtitles.clear();
        assertTrue(player.selectSubtitleTrack(0));
        assertTrue(player.getDecoder().hasActiveSubtitle());
        // The cue covers 0.1 s to 2.9 s, so turning the track back on should bring its text back
        // while the clip is still running.
        waitFor(() -> ev.subtitles.contains("Hello, world"));
        assertTrue(ev.subtitles.contains("Hello, world"), "subtitles " + ev.subtitles);

        // The short clip is read to its end at once, so these switches come while its audio drains.
        waitFor(() -> player.getPositionUs() > 500_000L);
        // Switches are also tested during playback and while paused, and after them the active
        // rate must still match track 1.
        assertTrue(player.selectAudioTrack(0), "switch while playing");
        player.pause();
        assertTrue(player.selectAudioTrack(1), "switch while paused");
        assertEquals(44100, player.getAudioSampleRate());
    }

    @Test
    void audioClockAdvancesOnAudioOnly() throws Exception {
        // The probe asks for a 44.1 kHz, 16-bit, stereo, signed, little-endian line; if none is
        // supported, the test is skipped.
        DataLine.Info line = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));
        assumeTrue(AudioSystem.isLineSupported(line), "no sound device");
        player = new FFmpegPlayer(audio.toString());
        Events ev = new Events();
        player.play(ev);
        // A fresh PulseAudio stream may hold the first writes for about a second.
        waitFor(() -> ev.times.size() > 10);
        // More than ten updates with a later last value show the clock advancing on audio alone.
        assertTrue(ev.times.size() > 10 && ev.times.get(ev.times.size() - 1) > ev.times.get(0),
                "time updates " + ev.times);
        assertTrue(player.getPositionUs() > 200_000L, "position " + player.getPositionUs());
    }
}

/*
 * Turns the libass entry points into typed Java calls, looked up by name once through JNA, and
 * shares one instance app-wide. getInstance builds that instance lazily and remembers a failure,
 * so later callers get null without another load attempt. The handle from libraryInit feeds
 * rendererInit and newTrack; the renderer and track then go into the setters, the process calls
 * and renderFrame. The static readers walk the returned image list by raw byte offsets, so they
 * are only valid for the 64-bit layout given below.
 */
package org.cyrafen.libass;

import com.sun.jna.Function;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.cyrafen.util.Log;

/**
 * Every libass call made by {@link LibassRenderer}, through JNA on {@link LibassLibrary}. The
 * static readers take fields of an {@code ASS_Image} (64-bit layout: w 0, h 4, stride 8,
 * bitmap 16, color 24, dst_x 28, dst_y 32, next 40).
 */
public final class LibassApi {

    /**
     * instance and failed are read and written only inside the synchronized getInstance.
     */
    private static LibassApi instance;
    private static boolean failed;

    /**
     * Each Function is resolved once in the constructor and reused for every call on this
     * instance.
     */
    private final Function libraryInit, libraryDone, rendererInit, rendererDone, setFrameSize,
            setStorageSize, setFonts, setFontScale, newTrack, freeTrack, processCodecPrivate,
            processData, processChunk, flushEvents, renderFrame;

    /**
     * JNA's getFunction throws UnsatisfiedLinkError for a missing symbol, so one absent symbol
     * aborts construction and getInstance sees no instance.
     */
    private LibassApi(LibassLibrary lib) {
        libraryInit = lib.function("ass_library_init");
        libraryDone = lib.function("ass_library_done");
        rendererInit = lib.function("ass_renderer_init");
        rendererDone = lib.function("ass_renderer_done");
        setFrameSize = lib.function("ass_set_frame_size");
        setStorageSize = lib.function("ass_set_storage_size");
        setFonts = lib.function("ass_set_fonts");
        setFontScale = lib.function("ass_set_font_scale");
        newTrack = lib.function("ass_new_track");
        freeTrack = lib.function("ass_free_track");
        processCodecPrivate = lib.function("ass_process_codec_private");
        processData = lib.function("ass_process_data");
        processChunk = lib.function("ass_process_chunk");
        flushEvents = lib.function("ass_flush_events");
        renderFrame = lib.function("ass_render_frame");
    }

    /** null when libass cannot be loaded or lacks a symbol; never throws. */
    public static synchronized LibassApi getInstance() {
        // A set instance or the failed flag ends the call at once. For example, with libass
        // missing, the first call sets failed and every later call returns null here.
        if (instance != null || failed) return instance;
        try {
            LibassLibrary lib = LibassLibrary.get();
            if (lib != null) instance = new LibassApi(lib);
        } catch (Throwable t) {
            Log.warn(() -> "[Libass] 符号解析失败: " + t.getMessage());
        }
        // Covers both failure paths: LibassLibrary.get returned null, or a symbol lookup threw.
        failed = instance == null;
        return instance;
    }

    public Pointer libraryInit() { return libraryInit.invokePointer(new Object[0]); }
    public void libraryDone(Pointer library) { libraryDone.invokeVoid(new Object[]{library}); }
    public Pointer rendererInit(Pointer library) { return rendererInit.invokePointer(new Object[]{library}); }
    public void freeRenderer(Pointer renderer) { rendererDone.invokeVoid(new Object[]{renderer}); }

    /**
     * Java ints are boxed and passed to C as int.
     */
    public void setFrameSize(Pointer renderer, int w, int h) {
        setFrameSize.invokeVoid(new Object[]{renderer, w, h});
    }

    public void setStorageSize(Pointer renderer, int w, int h) {
        setStorageSize.invokeVoid(new Object[]{renderer, w, h});
    }

    public void setFonts(Pointer renderer, String defaultFont, String defaultFamily, int fontProvider,
                         String config, int update) {
        setFonts.invokeVoid(new Object[]{renderer, defaultFont, defaultFamily, fontProvider, config, update});
    }

    /**
     * The boxed Double goes to C as a double.
     */
    public void setFontScale(Pointer renderer, double scale) { setFontScale.invokeVoid(new Object[]{renderer, scale}); }
    public Pointer newTrack(Pointer library) { return newTrack.invokePointer(new Object[]{library}); }
    public void freeTrack(Pointer track) { freeTrack.invokeVoid(new Object[]{track}); }

    /**
     * JNA passes the byte array as a pointer to its contents; size tells libass how many bytes to
     * read from it.
     */
    public void processCodecPrivate(Pointer track, byte[] data, int size) {
        processCodecPrivate.invokeVoid(new Object[]{track, data, size});
    }

    public void processData(Pointer track, byte[] data, int size) {
        processData.invokeVoid(new Object[]{track, data, size});
    }

    /**
     * The boxed Longs go to C as 64-bit integers, so the times are milliseconds without
     * truncation.
     */
    public void processChunk(Pointer track, byte[] data, int size, long startMs, long durationMs) {
        processChunk.invokeVoid(new Object[]{track, data, size, startMs, durationMs});
    }

    public void flushEvents(Pointer track) { flushEvents.invokeVoid(new Object[]{track}); }

    /**
     * The returned pointer is the head of an image list to be walked with next; changed receives
     * libass's change flag for this frame.
     */
    public Pointer renderFrame(Pointer renderer, Pointer track, long ms, IntByReference changed) {
        return renderFrame.invokePointer(new Object[]{renderer, track, ms, changed});
    }

    /**
     * JNA returns null for a zero pointer, so a walk stops when next returns null.
     */
    public static Pointer next(Pointer image) { return image.getPointer(40); }
    public static int imageWidth(Pointer image) { return image.getInt(0); }
    public static int imageHeight(Pointer image) { return image.getInt(4); }
    public static int imageStride(Pointer image) { return image.getInt(8); }
    /**
     * The bitmap holds one byte per pixel, and each row begins stride bytes after the previous
     * one. With stride 16, row 2 starts at byte 32 even when the width is 10.
     */
    public static Pointer imageBitmap(Pointer image) { return image.getPointer(16); }
    public static int imageColor(Pointer image) { return image.getInt(24); }
    public static int imageDstX(Pointer image) { return image.getInt(28); }
    public static int imageDstY(Pointer image) { return image.getInt(32); }
}

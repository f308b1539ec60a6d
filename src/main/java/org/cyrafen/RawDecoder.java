/*
 * Fully decodes a RAW file through LibRaw's native API using Java FFM bindings: init a handle,
 * open the file, unpack, run the dcraw processing, build a memory bitmap, and copy it into a
 * BufferedImage. A nonzero code at any step is logged and turns into null. The handle is closed
 * and the native bitmap freed on every path after they are obtained. decode is static
 * synchronized, so all calls run one at a time on the class lock. toBufferedImage validates the
 * bitmap header before copying any pixels.
 */
package org.cyrafen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import org.libraw.nativ.libraw_h;
import org.libraw.nativ.libraw_processed_image_t;

import org.cyrafen.util.LibRawNative;
import org.cyrafen.util.Log;

/**
 * RAW 全尺寸解码：LibRaw open → unpack → dcraw_process → make_mem_image（已按相机方向旋转），
 * 转成 TYPE_INT_RGB 的 BufferedImage。系统的 libraw（非 _r 版）不保证多线程安全，解码按类串行
 * （缩略图的 "libraw" 线程与预览的 RAW 线程可能同时调用）。
 */
public final class RawDecoder {

    /** LibRaw 内存图像类型 LIBRAW_IMAGE_BITMAP。 */
    private static final int LIBRAW_IMAGE_BITMAP = 2;

    private RawDecoder() {
    }

    public static boolean isAvailable() {
        // Asked again on every decode, so an unavailable library yields null instead of a native
        // call.
        return LibRawNative.load();
    }

    /**
     * 完整解码一个 RAW 文件。LibRaw 不可用、文件无法识别或解码失败时返回 null。
     */
    public static synchronized BufferedImage decode(File file) {
        if (file == null || !isAvailable()) return null;
        MemorySegment lr = libraw_h.libraw_init(0);
        // Checked before the try block, whose finally would otherwise close a NULL handle.
        if (lr.equals(MemorySegment.NULL)) return null;
        // The confined arena owns the path string and the error-code cell, and frees both when the
        // try ends, after the last native call that uses them.
        try (Arena arena = Arena.ofConfined()) {
            int rc = libraw_h.libraw_open_file(lr, arena.allocateFrom(file.getAbsolutePath()));
            if (rc != 0) {
                Log.warn(() -> "[PV-RAW] LibRaw 无法打开: " + file.getName() + " rc=" + rc);
                return null;
            }
            int ur = libraw_h.libraw_unpack(lr);
            if (ur != 0) {
                Log.warn(() -> "[PV-RAW] LibRaw unpack 失败: " + file.getName() + " rc=" + ur);
                return null;
            }
            int pr = libraw_h.libraw_dcraw_process(lr);
            if (pr != 0) {
                Log.warn(() -> "[PV-RAW] LibRaw dcraw_process 失败: " + file.getName() + " rc=" + pr);
                return null;
            }
            // Out-parameter that LibRaw fills in; it is read only when no image comes back.
            MemorySegment errc = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment img = libraw_h.libraw_dcraw_make_mem_image(lr, errc);
            if (img.equals(MemorySegment.NULL)) {
                int ec = errc.get(ValueLayout.JAVA_INT, 0);
                Log.warn(() -> "[PV-RAW] LibRaw make_mem_image 失败: " + file.getName() + " errc=" + ec);
                return null;
            }
            try {
                return toBufferedImage(img);
            } finally {
                // Runs even if conversion throws. toBufferedImage has already copied the pixels
                // into a Java array, so nothing reads the buffer after it is freed.
                libraw_h.libraw_dcraw_clear_mem(img);
            }
        } catch (Throwable t) {
            // Throwable is caught, so linkage or memory errors from the native calls also end as a
            // logged null.
            Log.error(() -> "[PV-RAW] LibRaw 解码异常: " + file.getName() + " → " + t, t);
            return null;
        } finally {
            // Runs on every exit after a successful init, including the early returns inside the
            // try.
            libraw_h.libraw_close(lr);
        }
    }

    // 8/16 位、1 或 3 通道的 BITMAP → INT_RGB（16 位取高字节）
    private static BufferedImage toBufferedImage(MemorySegment raw) {
        // The returned pointer has no usable length, so only the header is mapped first; data_size
        // from it decides the full mapping below.
        MemorySegment head = raw.reinterpret(libraw_processed_image_t.layout().byteSize());
        int type = libraw_processed_image_t.type(head);
        // Width and height are unsigned 16-bit fields; converting them as unsigned keeps sizes
        // above 32767 positive.
        int w = Short.toUnsignedInt(libraw_processed_image_t.width(head));
        int h = Short.toUnsignedInt(libraw_processed_image_t.height(head));
        int colors = libraw_processed_image_t.colors(head);
        int bits = libraw_processed_image_t.bits(head);
        long size = Integer.toUnsignedLong(libraw_processed_image_t.data_size(head));
        // Anything other than a 1- or 3-channel, 8- or 16-bit bitmap gives null.
        if (type != LIBRAW_IMAGE_BITMAP || w <= 0 || h <= 0 || (colors != 1 && colors != 3)
                || (bits != 8 && bits != 16)) return null;
        int bpp = colors * (bits / 8);
        // For example, 6000×4000 with 3 colours at 16 bits gives bpp 6 and needs 144,000,000
        // bytes; a smaller data_size rejects the image before any read.
        if (size < (long) w * h * bpp) return null;
        MemorySegment full = raw.reinterpret(head.byteSize() + size);
        byte[] data = libraw_processed_image_t.data(full).toArray(ValueLayout.JAVA_BYTE);

        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        int step = bits / 8; // 16 位按本机字节序，小端平台高字节在 +1
        // Each 16-bit sample is reduced to its high byte. A sample of 0x1234 stored little-endian
        // as 34 12 gives data[p+1] = 0x12.
        int hi = step == 2 ? 1 : 0;
        for (int y = 0, p = 0; y < h; y++) {
            for (int x = 0; x < w; x++, p += bpp) {
                int r = data[p + hi] & 0xFF;
                // With one colour the single sample is repeated for green and blue, giving grey.
                int g = colors == 3 ? data[p + step + hi] & 0xFF : r;
                int b = colors == 3 ? data[p + 2 * step + hi] & 0xFF : r;
                row[x] = (r << 16) | (g << 8) | b;
            }
            // One row buffer is reused and written one scanline per setRGB call.
            out.setRGB(0, y, w, 1, row, 0, w);
        }
        return out;
    }
}

/*
 * Produces one BufferedImage for a raw photo file: the cached copy when RawCache has one,
 * otherwise the largest image ImageIO can read from the file within MAX_PIXELS, otherwise a full
 * decode by RawDecoder. Every non-null result passes through remember, which stores it in the
 * cache when caching is enabled.
 */
package org.cyrafen.library;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.cyrafen.RawDecoder;
import org.cyrafen.util.Log;

/**
 * 从 RAW 文件中提取内嵌图像。
 *
 * 用 ImageIO 遍历文件内的全部图像（如 TIFF IFD），取不超过像素上限的最大一幅。
 */
public final class RawImageExtractor {

    // 单幅图像像素上限：超过者不选用
    private static final long MAX_PIXELS = 200_000_000L;

    private RawImageExtractor() {}

    /**
     * 提取 RAW 文件中最大幅的内嵌图像（BufferedImage）。
     * 失败或格式不支持时返回 null。
     *
     * <p>开启 {@link RawCache} 时先尝试从缓存读取，命中则直接返回。</p>
     */
    public static BufferedImage extract(File file) {
        if (RawCache.isEnabled()) {
            BufferedImage cached = RawCache.load(file);
            if (cached != null) {
                return cached;
            }
        }
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                Log.info(() -> "[PV-RAW] 无 ImageReader 支持，改用 LibRaw: " + file.getName());
                return remember(file, RawDecoder.decode(file));
            }
            ImageReader reader = readers.next();
            try {
                // seekForwardOnly is false so images can be read by index; metadata is ignored
                // because only pixels are used. If getNumImages throws, the outer catch returns
                // null and RawDecoder is not tried.
                reader.setInput(iis, false, true);
                int count = reader.getNumImages(true);
                Log.info(() -> "[PV-RAW] 发现 " + count + " 个图像: " + file.getName());
                BufferedImage best = null;
                long bestPixels = 0;
                for (int i = 0; i < count; i++) {
                    try {
                        BufferedImage img = reader.read(i);
                        int w = img.getWidth(), h = img.getHeight();
                        // Multiplied as long so large sizes don't overflow int. Images of 160×120
                        // (19,200 px) and 6000×4000 (24,000,000 px) select the latter; 20000×12000
                        // (240,000,000 px) exceeds the cap and is flushed.
                        long px = (long) w * h;
                        final int idx = i;
                        Log.info(() -> "[PV-RAW] IFD[" + idx + "]: " + w + "×" + h
                                + " (" + px / 1_000_000.0 + "MP)");
                        if (px > bestPixels && px <= MAX_PIXELS) {
                            // The previous best is flushed as soon as a larger image replaces it,
                            // so at most one candidate stays held.
                            if (best != null) best.flush();
                            best = img;
                            bestPixels = px;
                        } else {
                            img.flush();
                        }
                    } catch (Exception e) {
                        final int idx = i;
                        String em = e.getMessage();
                        Log.info(() -> "[PV-RAW] IFD[" + idx + "] 解码失败（跳过）: " + em);
                    }
                }
                final BufferedImage result = best;
                Log.info(() -> "[PV-RAW] 提取结果: " + file.getName() + " → "
                        + (result != null ? result.getWidth() + "×" + result.getHeight() : "null"));
                // ImageIO 读不出任何一幅（如 CR3/RAF/RW2）时由 LibRaw 完整解码
                return remember(file, best != null ? best : RawDecoder.decode(file));
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            Log.error(() -> "[PV-RAW] 提取失败: " + file.getName() + " → " + e.getMessage(), e);
            return null;
        }
    }

    private static BufferedImage remember(File file, BufferedImage img) {
        if (img != null && RawCache.isEnabled()) RawCache.store(file, img);
        return img;
    }
}

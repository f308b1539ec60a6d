/*
 * Makes watermarked copies of photos one at a time on the calling thread and reports each step to
 * a ProgressListener. process loads the mark image once, then calls processOne for each photo.
 * processOne decodes the picture upright, picks an output format, paints the source and then the
 * mark block through draw, encodes the result, carries EXIF over for JPEG, and writes it under the
 * first free name. For each call, the listener gets onProgress before each photo, then onSuccess
 * or onError for that photo, and a single onFinished at the end.
 */
package org.cyrafen.watermark;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import javafx.scene.paint.Color;

import com.drew.imaging.ImageMetadataReader;

import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.convert.JpegConverter;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.ExifWriter;
import org.cyrafen.util.Log;

/// 水印处理：把文字和/或图片水印按位置、透明度画到每张图的副本上，原图不动。
///
/// 文字与图片同时给出时，图片在上、文字在下，居中叠成一块再整体摆放。
/// 输出：同目录时命名为 `原名_watermark.扩展名`，否则放进输出目录并沿用原名；重名加 `_1`、`_2`……，从不覆盖。
/// 原格式有 ImageIO 写出器时沿用原格式（JPEG/PNG/BMP/GIF/TIFF），HEIC/WebP/RAW 等输出 JPEG。
public class WatermarkService {

    /** Sizes in PROPORTIONAL mode are meant for an image whose shorter side is this long. */
    private static final double REFERENCE_EDGE = 1000.0;
    /**
     * Applied only to JPEG output, through explicit compression mode in encode.
     */
    private static final float JPEG_QUALITY = 0.92f;
    /**
     * Name tries run from n = 0 (no suffix) up to _999; when all 1000 names are taken, the photo
     * fails with write-failed.
     */
    private static final int MAX_NAME_TRIES = 999;

    /// 水印锚点：九宫格。
    public enum Position {
        /**
         * draw reads placement from the constant names (LEFT/RIGHT at the end, TOP/BOTTOM at the
         * start), so renaming these constants changes where marks go.
         */
        TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        CENTER_LEFT, CENTER, CENTER_RIGHT,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }

    /// FIXED：字号、边距、水印图按像素；PROPORTIONAL：按短边 1000 px 的图换算，随图缩放。
    public enum SizeMode { FIXED, PROPORTIONAL }

    /**
     * opacity is 0..1. imagePath may be null. margin is the gap to the nearest image edges.
     * outputDir is used only when sameDir is false.
     */
    public record Options(String text, String imagePath, Position position, float opacity,
                          String fontFamily, int fontSize, SizeMode sizeMode, Color color,
                          int margin, boolean sameDir, String outputDir) {
    }

    public interface ProgressListener {
        /** index is 1-based: the file about to be processed. */
        void onProgress(int index, int total, String name);
        /** outPath is the written file. */
        void onSuccess(String outPath);
        void onError(String name, String code);
        void onFinished(Result result);
    }

    /** One written file. */
    public record Asset(String path) {
    }

    public static final class Result {
        private final int successCount;
        /**
         * Null when every photo succeeded, which includes an empty photo list.
         */
        private final String code;
        private final List<Asset> assets;

        Result(int successCount, String code, List<Asset> assets) {
            this.successCount = successCount;
            this.code = code;
            this.assets = assets;
        }

        /** True when at least one file was written. */
        public boolean isSuccess() { return successCount > 0; }

        public int getSuccessCount() { return successCount; }

        /** The first failure code (read-failed, no-writer, write-failed), or null. */
        public String getCode() { return code; }

        public List<Asset> getAssets() { return assets; }
    }

    /** Nullable: without it HEIC files fail with read-failed. */
    private final HeicDecoder heicDecoder;

    public WatermarkService(HeicDecoder heicDecoder) {
        this.heicDecoder = heicDecoder;
    }

    /** Blocks until every photo is handled; call it off the FX thread. */
    public void process(List<PhotoItem> photos, Options options, ProgressListener listener) {
        BufferedImage mark = null;
        if (options.imagePath() != null) {
            try {
                // ImageIO.read returns null for a format it cannot read; an IOException also
                // leaves mark null.
                mark = ImageIO.read(new File(options.imagePath()));
            } catch (IOException e) {
                Log.error(() -> "[PV-WATERMARK] 水印图读取失败：" + options.imagePath(), e);
            }
            // A failed mark image ends the run only when there is no text to fall back on; with
            // text, photos get a text-only mark.
            if (mark == null && blank(options.text())) {
                listener.onFinished(new Result(0, "read-failed", List.of()));
                return;
            }
        }
        int total = photos.size();
        int ok = 0;
        String firstCode = null;
        List<Asset> assets = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            PhotoItem item = photos.get(i);
            listener.onProgress(i + 1, total, item.name());
            // A one-slot array lets processOne return the failure code and still hand back the
            // written path.
            String[] out = new String[1];
            String code = processOne(item, options, mark, out);
            if (code == null) {
                ok++;
                assets.add(new Asset(out[0]));
                listener.onSuccess(out[0]);
            } else {
                // Result keeps only the first failure code; every failure still reaches onError.
                if (firstCode == null) firstCode = code;
                Log.warn(() -> "[PV-WATERMARK] 失败：" + item.name() + " (" + code + ")");
                listener.onError(item.name(), code);
            }
        }
        int okFinal = ok;
        Log.info(() -> "[PV-WATERMARK] 完成：" + okFinal + "/" + total);
        // Assets are in photo order, one per written file; List.copyOf makes the list
        // unmodifiable.
        listener.onFinished(new Result(ok, firstCode, List.copyOf(assets)));
    }

    /** Returns null on success and puts the written path in out[0]; otherwise a failure code. */
    private String processOne(PhotoItem item, Options o, BufferedImage mark, String[] out) {
        BufferedImage src = decode(item);
        if (src == null) return "read-failed";
        String format = item.extension();
        // Turning jpeg into jpg gives one spelling for the writer lookup, the JPEG checks below
        // and the output extension.
        if ("jpeg".equals(format)) format = "jpg";
        // Only formats with a writer keep their type; everything else becomes JPEG.
        if (!ImageIO.getImageWritersBySuffix(format).hasNext()) format = "jpg";
        // no-writer comes back only when even JPEG has no writer. For example, heic has no writer
        // and becomes jpg, so IMG.heic is written as IMG_watermark.jpg in same-folder mode.
        if (!ImageIO.getImageWritersBySuffix(format).hasNext()) return "no-writer";
        boolean jpeg = "jpg".equals(format);

        // JPEG cannot hold alpha and other writers keep whatever the source had.
        BufferedImage canvas = new BufferedImage(src.getWidth(), src.getHeight(),
                jpeg || !src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        // A new TYPE_INT_RGB canvas starts black; the white fill makes transparent areas of an
        // alpha source come out white in the JPEG.
        if (jpeg) {
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        g.drawImage(src, 0, 0, null);
        // The mark is painted after the source so it lies on top; the graphics are disposed before
        // encoding.
        draw(g, canvas.getWidth(), canvas.getHeight(), o, mark);
        g.dispose();

        byte[] bytes;
        try {
            bytes = encode(canvas, format);
        } catch (IOException e) {
            Log.error(() -> "[PV-WATERMARK] 编码失败：" + item.name(), e);
            return "write-failed";
        }
        // EXIF is copied only into JPEG output; other formats are written without it.
        if (jpeg) bytes = withExif(item.path().toFile(), bytes);

        // Same-folder mode writes next to the source; otherwise the trimmed output folder is used.
        Path dir = o.sameDir() ? item.path().toAbsolutePath().getParent() : Path.of(o.outputDir().trim());
        String name = item.name();
        int dot = name.lastIndexOf('.');
        // The _watermark suffix is added only in same-folder mode, so a copy in another folder
        // keeps the source's base name. The extension follows the chosen format, and dot > 0 keeps
        // a leading dot in the base.
        String base = (dot > 0 ? name.substring(0, dot) : name) + (o.sameDir() ? "_watermark" : "");
        try {
            // createDirectories also succeeds when the folder already exists.
            Files.createDirectories(dir);
        } catch (IOException e) {
            Log.error(() -> "[PV-WATERMARK] 无法创建输出目录：" + dir, e);
            return "write-failed";
        }
        for (int n = 0; n <= MAX_NAME_TRIES; n++) {
            // Example: beach.png in its own folder tries beach_watermark.png, then
            // beach_watermark_1.png, and so on.
            Path target = dir.resolve(base + (n == 0 ? "" : "_" + n) + "." + format);
            try {
                // CREATE_NEW never replaces a file, not even the original.
                Files.write(target, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                out[0] = target.toString();
                return null;
            } catch (FileAlreadyExistsException e) {
                // taken, try the next suffix
            } catch (IOException e) {
                // Any other write error ends this photo instead of trying further names.
                Log.error(() -> "[PV-WATERMARK] 写出失败：" + target, e);
                return "write-failed";
            }
        }
        return "write-failed";
    }

    /** Draws the mark block (image above text) at the chosen anchor with the chosen opacity. */
    private static void draw(Graphics2D g, int w, int h, Options o, BufferedImage mark) {
        // Example: a 4000×3000 picture in PROPORTIONAL mode gets scale 3.0, so font size 24
        // becomes 72 and margin 20 becomes 60. FIXED mode keeps scale 1.
        double scale = o.sizeMode() == SizeMode.PROPORTIONAL ? Math.min(w, h) / REFERENCE_EDGE : 1.0;
        int margin = (int) Math.round(o.margin() * scale);
        String text = blank(o.text()) ? null : o.text();

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // The font size is at least 1, so a tiny scale still yields a usable font.
        Font font = new Font(o.fontFamily(), Font.PLAIN, Math.max(1, (int) Math.round(o.fontSize() * scale)));
        FontMetrics fm = g.getFontMetrics(font);
        int textW = text == null ? 0 : fm.stringWidth(text);
        int textH = text == null ? 0 : fm.getAscent() + fm.getDescent();
        int markW = mark == null ? 0 : (int) Math.round(mark.getWidth() * scale);
        int markH = mark == null ? 0 : (int) Math.round(mark.getHeight() * scale);
        // The block is as wide as its wider part and as tall as both parts stacked.
        int blockW = Math.max(textW, markW);
        int blockH = textH + markH;
        // With no text and no mark, nothing is painted and the copy is still written.
        if (blockW <= 0 || blockH <= 0) return;

        // A block wider or taller than the room inside the margins is shrunk to fit.
        double fit = Math.min(1.0, Math.min((double) Math.max(1, w - 2 * margin) / blockW,
                (double) Math.max(1, h - 2 * margin) / blockH));
        // The room inside the margins counts as at least 1 pixel. Example: width 800, margin 20
        // and block width 1000 give fit 0.76, and the height test may lower it further.
        if (fit < 1.0) {
            font = font.deriveFont((float) (font.getSize2D() * fit));
            // Text is remeasured from the derived font, while the mark's size is scaled directly
            // by fit.
            fm = g.getFontMetrics(font);
            textW = text == null ? 0 : fm.stringWidth(text);
            textH = text == null ? 0 : fm.getAscent() + fm.getDescent();
            markW = (int) Math.round(markW * fit);
            markH = (int) Math.round(markH * fit);
            blockW = Math.max(textW, markW);
            blockH = textH + markH;
        }

        String p = o.position().name();
        // Names ending in LEFT or RIGHT pin x to a margin, and the rest centre it; TOP and BOTTOM
        // prefixes do the same for y. So CENTER_LEFT is centred vertically at the left margin.
        int x = p.endsWith("LEFT") ? margin : p.endsWith("RIGHT") ? w - margin - blockW : (w - blockW) / 2;
        int y = p.startsWith("TOP") ? margin : p.startsWith("BOTTOM") ? h - margin - blockH : (h - blockH) / 2;

        // Opacity is clamped to 0..1 and applies to mark and text alike.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                Math.max(0f, Math.min(1f, o.opacity()))));
        if (mark != null && markW > 0 && markH > 0) {
            // The mark is centred horizontally at the top of the block.
            g.drawImage(mark, x + (blockW - markW) / 2, y, markW, markH, null);
        }
        if (text != null) {
            Color c = o.color() == null ? Color.WHITE : o.color();
            // Only the colour's RGB is taken and its own alpha is dropped, so transparency comes
            // from opacity alone.
            g.setColor(new java.awt.Color((float) c.getRed(), (float) c.getGreen(), (float) c.getBlue()));
            g.setFont(font);
            // The text sits under the mark, centred, with its baseline one ascent below the mark's
            // bottom edge.
            g.drawString(text, x + (blockW - textW) / 2, y + markH + fm.getAscent());
        }
    }

    /** Full-size decode with the picture upright. Null when no decoder can read the file. */
    private BufferedImage decode(PhotoItem item) {
        try {
            // Any exception from the decoder is logged and becomes read-failed in processOne.
            return JpegConverter.decodeUpright(item, heicDecoder);
        } catch (Exception e) {
            Log.error(() -> "[PV-WATERMARK] 读取失败：" + item.name(), e);
            return null;
        }
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(format);
        // processOne has already checked that a writer exists for this format.
        ImageWriter writer = writers.next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            if ("jpg".equals(format)) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(JPEG_QUALITY);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The image stream is closed before the bytes are taken, so everything written reaches
            // bos.
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(img, null, null), param);
            }
            return bos.toByteArray();
        } finally {
            // The writer is disposed even when writing throws.
            writer.dispose();
        }
    }

    /** Carries the source's EXIF over with orientation 1; returns jpeg unchanged if there is none. */
    private static byte[] withExif(File source, byte[] jpeg) {
        try {
            // Orientation 1 is used because decode has already turned the pixels upright, so
            // viewers must not rotate them again.
            byte[] app1 = ExifWriter.buildExifSegment(ImageMetadataReader.readMetadata(source), 1);
            return app1 == null ? jpeg : ExifWriter.injectExif(jpeg, app1);
        } catch (Exception e) {
            // Any failure reading the metadata or rebuilding the segment falls back to the encoded
            // bytes as they are.
            return jpeg;
        }
    }

    private static boolean blank(String s) {
        // Whitespace-only text counts as blank.
        return s == null || s.trim().isEmpty();
    }
}

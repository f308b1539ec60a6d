package org.cyrafen.convert;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.drew.imaging.ImageMetadataReader;

import org.cyrafen.RawDecoder;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.media.WebpLoader;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.ExifOrientation;
import org.cyrafen.util.ExifWriter;
import org.cyrafen.util.Log;

/**
 * 把 HEIC / WebP / PNG / RAW 等图片转成 JPEG 副本，原文件不动。
 *
 * <p>像素先转正（EXIF 方向落到像素上），输出的 EXIF 沿用原文件的标签、方向写 1；
 * 透明区域铺白底。输出文件名取原名换 .jpg 扩展名，已存在时依次加 _1、_2……，从不覆盖。</p>
 */
public class JpegConverter {

    /** Highest numeric suffix tried before giving up on a free name. */
    private static final int MAX_NAME_TRIES = 999;

    /** Nullable: without it HEIC files fail with decode-failed. */
    private final HeicDecoder heicDecoder;
    private volatile boolean cancelled;
    private volatile Path resolvedOutputDir;

    public JpegConverter(HeicDecoder heicDecoder) {
        this.heicDecoder = heicDecoder;
    }

    /**
     * Blocks until every item is handled or the run is cancelled; call it off the FX thread.
     * quality is the JPEG quality 0..1. With keepStructure, a file under one of viewerRoots keeps
     * its folder path relative to that root below outputDir; other files go straight into it.
     */
    public void convert(List<PhotoItem> items, float quality, Path outputDir, boolean skipJpg,
                        boolean keepStructure, List<Path> viewerRoots, ConversionListener listener) {
        Path out = outputDir.toAbsolutePath().normalize();
        resolvedOutputDir = out;
        int total = items.size();
        int done = 0;
        int converted = 0;
        int failed = 0;
        Log.info(() -> "[PV-CONVERT] 开始：" + total + " 个文件 → " + out + "，质量 " + quality);
        for (PhotoItem item : items) {
            if (cancelled) {
                int d = done;
                Log.info(() -> "[PV-CONVERT] 已取消，完成 " + d + "/" + total);
                listener.onCancelled(done);
                return;
            }
            boolean jpeg = "jpg".equals(item.extension()) || "jpeg".equals(item.extension());
            if (!(skipJpg && jpeg)) {
                String code = convertOne(item, quality, targetDir(item, out, keepStructure, viewerRoots));
                if (code == null) {
                    converted++;
                } else {
                    failed++;
                    Log.warn(() -> "[PV-CONVERT] 失败：" + item.name() + " (" + code + ")");
                    listener.onFileFailed(item.name(), code);
                }
            }
            done++;
            listener.onProgress(done, total - done);
        }
        int c = converted, f = failed;
        Log.info(() -> "[PV-CONVERT] 完成：成功 " + c + "，失败 " + f);
        listener.onFinished(converted, failed);
    }

    public void cancel() {
        cancelled = true;
    }

    /** The absolute output folder of the current or last run; null before the first run. */
    public Path getResolvedOutputDir() {
        return resolvedOutputDir;
    }

    /** Returns null on success, otherwise the failure reason code. */
    private String convertOne(PhotoItem item, float quality, Path dir) {
        BufferedImage src = decode(item);
        if (src == null) return "decode-failed";
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) return "no-jpeg-encoder";
        ImageWriter writer = writers.next();
        byte[] bytes;
        try {
            bytes = encode(flatten(src), writer, quality);
        } catch (IOException e) {
            Log.error(() -> "[PV-CONVERT] JPEG 编码失败：" + item.name(), e);
            return "write-failed";
        } finally {
            writer.dispose();
        }
        bytes = withExif(item.path().toFile(), bytes);

        String name = item.name();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            Log.error(() -> "[PV-CONVERT] 无法创建输出目录：" + dir, e);
            return "write-failed";
        }
        Path first = dir.resolve(base + ".jpg");
        // A JPEG converted into its own folder would only gain a recompressed twin next to it.
        if (first.equals(item.path().toAbsolutePath().normalize())) return "name-conflict";
        for (int n = 0; n <= MAX_NAME_TRIES; n++) {
            Path target = n == 0 ? first : dir.resolve(base + "_" + n + ".jpg");
            try {
                // CREATE_NEW claims the name atomically, so an existing file is never replaced.
                Files.write(target, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                return null;
            } catch (FileAlreadyExistsException e) {
                // taken, try the next suffix
            } catch (IOException e) {
                Log.error(() -> "[PV-CONVERT] 写出失败：" + target, e);
                return "write-failed";
            }
        }
        return "name-alloc-failed";
    }

    private Path targetDir(PhotoItem item, Path out, boolean keepStructure, List<Path> viewerRoots) {
        if (!keepStructure || viewerRoots == null) return out;
        Path file = item.path().toAbsolutePath().normalize();
        Path best = null;
        for (Path root : viewerRoots) {
            Path r = root.toAbsolutePath().normalize();
            // The deepest matching root wins when watch roots are nested.
            if (file.startsWith(r) && (best == null || r.getNameCount() > best.getNameCount())) best = r;
        }
        Path parent = file.getParent();
        if (best == null || parent == null) return out;
        return out.resolve(best.relativize(parent).toString());
    }

    /** Full-size decode with the picture upright. Null when no decoder can read the file. */
    private BufferedImage decode(PhotoItem item) {
        try {
            return decodeUpright(item, heicDecoder);
        } catch (Exception e) {
            Log.error(() -> "[PV-CONVERT] 解码失败：" + item.name(), e);
            return null;
        }
    }

    /**
     * Full-size decode of a still photo with the picture upright (also used by the watermark
     * service). Null when no decoder can read the file.
     */
    public static BufferedImage decodeUpright(PhotoItem item, HeicDecoder heicDecoder) throws Exception {
        File f = item.path().toFile();
        // HEIC, WebP and RAW decoders hand back upright pixels already.
        if (item.heic()) return heicDecoder == null ? null : heicDecoder.decode(f);
        if (item.webp()) return WebpLoader.decode(f);
        if (item.raw()) {
            BufferedImage raw = RawDecoder.decode(f);
            return raw != null ? raw : ImageIO.read(f);
        }
        return ExifOrientation.applyOrientation(ImageIO.read(f), item.orientation());
    }

    /** JPEG has no alpha: transparent pixels end up on white. */
    private static BufferedImage flatten(BufferedImage src) {
        if (src.getType() == BufferedImage.TYPE_INT_RGB) return src;
        BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return rgb;
    }

    private static byte[] encode(BufferedImage img, ImageWriter writer, float quality) throws IOException {
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        return bos.toByteArray();
    }

    /** Carries the source's EXIF over with orientation 1; returns jpeg unchanged if there is none. */
    private static byte[] withExif(File source, byte[] jpeg) {
        try {
            byte[] app1 = ExifWriter.buildExifSegment(ImageMetadataReader.readMetadata(source), 1);
            return app1 == null ? jpeg : ExifWriter.injectExif(jpeg, app1);
        } catch (Exception e) {
            // PNG and other files without readable metadata are written without EXIF.
            return jpeg;
        }
    }
}

/*
 * Reads scan facts and embedded EXIF thumbnails with metadata-extractor. readExif parses the file
 * once and derives the capture time, the orientation and the width and height, falling back to
 * defaults on any error. The capture time falls back from the original date to the digitized date
 * to the IFD0 date. extractThumbnail takes offset and length from each thumbnail directory, slices
 * them out of the JPEG Exif APP1 segment or reads them straight from the file otherwise, and
 * returns the first result that starts with a JPEG start-of-image marker.
 */
package org.cyrafen.app;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentData;
import com.drew.imaging.jpeg.JpegSegmentReader;
import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.bmp.BmpHeaderDirectory;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.gif.GifHeaderDirectory;
import com.drew.metadata.heif.HeifDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.drew.metadata.png.PngDirectory;
import com.drew.metadata.webp.WebpDirectory;

import org.cyrafen.util.Log;

/**
 * EXIF 读取（metadata-extractor）：扫描时的拍摄时间 / 方向 / 尺寸，以及内嵌 JPEG 缩略图。
 * 无状态，可在多个线程上同时调用。
 */
public final class ExifReader {

    /** 内嵌缩略图长度上限，超出视为损坏。 */
    private static final int MAX_THUMB_BYTES = 4 * 1024 * 1024;

    /**
     * 扫描用的单文件结果。dateTaken 为毫秒（无则 0），orientation 为 EXIF 方向 1..8（无则 1），
     * width/height 为存储的像素尺寸（未转正，未知为 0）。
     */
    public record PerFileResult(long dateTaken, int orientation, int width, int height) {
    }

    /** 各容器的像素尺寸标签，按可信度排列：容器头在前，EXIF 记录在后。 */
    private record SizeTags(Class<? extends Directory> type, int width, int height) {
    }

    /**
     * size returns the first positive value found scanning from the top. A PNG whose header says
     * 200 and whose EXIF says 100 therefore reports 200.
     */
    private static final SizeTags[] SIZE_TAGS = {
            new SizeTags(JpegDirectory.class, JpegDirectory.TAG_IMAGE_WIDTH, JpegDirectory.TAG_IMAGE_HEIGHT),
            new SizeTags(PngDirectory.class, PngDirectory.TAG_IMAGE_WIDTH, PngDirectory.TAG_IMAGE_HEIGHT),
            new SizeTags(GifHeaderDirectory.class, GifHeaderDirectory.TAG_IMAGE_WIDTH, GifHeaderDirectory.TAG_IMAGE_HEIGHT),
            new SizeTags(BmpHeaderDirectory.class, BmpHeaderDirectory.TAG_IMAGE_WIDTH, BmpHeaderDirectory.TAG_IMAGE_HEIGHT),
            new SizeTags(WebpDirectory.class, WebpDirectory.TAG_IMAGE_WIDTH, WebpDirectory.TAG_IMAGE_HEIGHT),
            new SizeTags(HeifDirectory.class, HeifDirectory.TAG_IMAGE_WIDTH, HeifDirectory.TAG_IMAGE_HEIGHT),
            new SizeTags(ExifSubIFDDirectory.class, ExifDirectoryBase.TAG_EXIF_IMAGE_WIDTH, ExifDirectoryBase.TAG_EXIF_IMAGE_HEIGHT),
            new SizeTags(ExifIFD0Directory.class, ExifDirectoryBase.TAG_IMAGE_WIDTH, ExifDirectoryBase.TAG_IMAGE_HEIGHT),
    };

    private ExifReader() {
    }

    public static PerFileResult readExif(File file) {
        try {
            Metadata md = ImageMetadataReader.readMetadata(file);
            // Width and height are searched separately, so when one tag is missing they can come
            // from different directories.
            return new PerFileResult(dateTaken(md), orientation(md), size(md, true), size(md, false));
        } catch (Throwable e) {
            Log.info(() -> "[PV-EXIF] 读取失败，按默认值处理: " + file.getName() + " → " + e.getMessage());
            // The same defaults as a file with no metadata: no date, orientation 1, unknown size.
            return new PerFileResult(0L, 1, 0, 0);
        }
    }

    /**
     * 内嵌 EXIF 缩略图（JPEG 字节）；没有或读不出时返回 null。
     */
    public static byte[] extractThumbnail(File file) {
        try {
            Metadata md = ImageMetadataReader.readMetadata(file);
            // 偏移相对 EXIF 块：JPEG 里是 APP1 段内容的起点，TIFF 系 RAW 里就是文件起点
            byte[] exifSegment = exifSegment(file);
            for (ExifThumbnailDirectory dir : md.getDirectoriesOfType(ExifThumbnailDirectory.class)) {
                Integer offset = dir.getAdjustedThumbnailOffset();
                Integer length = dir.getInteger(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH);
                // Lengths of 2 or less are skipped because the marker check below reads two bytes;
                // oversized lengths are treated as corrupt.
                if (offset == null || length == null || offset < 0 || length <= 2 || length > MAX_THUMB_BYTES) continue;
                byte[] bytes = exifSegment != null ? slice(exifSegment, offset, length) : readAt(file, offset, length);
                // A slice that does not start with FF D8 falls through to the next thumbnail
                // directory, if any.
                if (bytes != null && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) return bytes;
            }
        } catch (Throwable e) {
            Log.info(() -> "[PV-EXIF] 缩略图读取失败: " + file.getName() + " → " + e.getMessage());
        }
        return null;
    }

    // JPEG 的 Exif APP1 段内容；不是 JPEG 或没有该段时返回 null
    private static byte[] exifSegment(File file) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The first two bytes must be the JPEG start-of-image marker; the file is closed
            // before the segment reader opens it again.
            if (raf.length() < 2 || raf.readUnsignedShort() != 0xFFD8) return null;
        }
        JpegSegmentData segments = JpegSegmentReader.readSegments(file, List.of(JpegSegmentType.APP1));
        for (byte[] seg : segments.getSegments(JpegSegmentType.APP1)) {
            // APP1 can also hold other payloads such as XMP; only a segment starting with the Exif
            // identifier is used.
            if (seg.length > 6 && new String(seg, 0, 6, StandardCharsets.ISO_8859_1).equals("Exif\0\0")) return seg;
        }
        return null;
    }

    private static byte[] slice(byte[] data, int offset, int length) {
        // The sum is taken as long so that an offset near Integer.MAX_VALUE plus the length cannot
        // wrap around and pass the bounds check.
        return (long) offset + length <= data.length ? Arrays.copyOfRange(data, offset, offset + length) : null;
    }

    private static byte[] readAt(File file, int offset, int length) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // An out-of-range request gives null rather than an end-of-file exception.
            if ((long) offset + length > raf.length()) return null;
            byte[] bytes = new byte[length];
            raf.seek(offset);
            raf.readFully(bytes);
            return bytes;
        }
    }

    private static long dateTaken(Metadata md) {
        ExifSubIFDDirectory sub = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        // The date is interpreted in the JVM's default time zone, so the same file can give
        // different milliseconds on differently configured machines.
        Date d = sub != null ? sub.getDateOriginal(TimeZone.getDefault()) : null;
        if (d == null && sub != null) d = sub.getDateDigitized(TimeZone.getDefault());
        if (d == null) {
            ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (ifd0 != null) d = ifd0.getDate(ExifDirectoryBase.TAG_DATETIME, TimeZone.getDefault());
        }
        return d != null ? d.getTime() : 0L;
    }

    private static int orientation(Metadata md) {
        ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
        Integer o = ifd0 != null ? ifd0.getInteger(ExifDirectoryBase.TAG_ORIENTATION) : null;
        // Missing or out-of-range values, such as 0 or 9, become 1.
        return o != null && o >= 1 && o <= 8 ? o : 1;
    }

    private static int size(Metadata md, boolean width) {
        for (SizeTags t : SIZE_TAGS) {
            for (Directory d : md.getDirectoriesOfType(t.type())) {
                Integer v = d.getInteger(width ? t.width() : t.height());
                if (v != null && v > 0) return v;
            }
        }
        // 0 means no listed directory had a positive value for this dimension.
        return 0;
    }
}

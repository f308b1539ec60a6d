/*
 * Fills in a JPEG's missing capture time and GPS position from a TakeoutIndex.Record and rewrites
 * the file in place. write checks each field against the file's current metadata. It then gathers
 * the existing IFD0, Exif and GPS directories plus the added values and has the util ExifWriter
 * build one APP1 segment. That segment goes in after stripExif has removed the old Exif segments.
 * When neither field is missing, the file is left untouched.
 */
package org.cyrafen.takeout;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import org.cyrafen.ui.TakeoutIndex;

/**
 * 把 Google Takeout 附属文件里的拍摄时间与位置写回 JPEG（原地替换 EXIF APP1）。
 *
 * <p>只补缺：文件已带 DateTimeOriginal / GPS 时保留相机原值。需要写时，以文件现有的
 * IFD0 / Exif / GPS 目录加上补入的值，经 {@link org.cyrafen.util.ExifWriter} 重建 APP1
 * （方向沿用文件自身的值），旧的 Exif APP1 被替换，其余段原样保留。</p>
 */
public final class ExifWriter {

    /** EXIF 时间不带时区，按本机时区写（读取方同样按本机时区解释）。 */
    private static final DateTimeFormatter EXIF_TIME = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss");

    private ExifWriter() {}

    public static void write(Path jpeg, TakeoutIndex.Record record) throws Exception {
        Metadata meta = ImageMetadataReader.readMetadata(jpeg.toFile());
        ExifIFD0Directory ifd0 = meta.getFirstDirectoryOfType(ExifIFD0Directory.class);
        ExifSubIFDDirectory sub = meta.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        GpsDirectory gps = meta.getFirstDirectoryOfType(GpsDirectory.class);

        boolean writeTime = record.hasTimestamp()
                && (sub == null || !sub.containsTag(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL));
        boolean writeGps = record.hasLocation() && (gps == null || gps.getGeoLocation() == null);
        if (!writeTime && !writeGps) return;

        Metadata out = new Metadata();
        if (ifd0 != null) out.addDirectory(ifd0);
        if (writeTime) {
            // An existing Exif sub-directory is reused, so its other tags survive; a new one is
            // made only when the file had none.
            if (sub == null) sub = new ExifSubIFDDirectory();
            sub.setString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, EXIF_TIME.format(
                    Instant.ofEpochSecond(record.getTimestamp()).atZone(ZoneId.systemDefault())));
        }
        if (sub != null) out.addDirectory(sub);
        if (writeGps) {
            // A fresh directory replaces any existing GPS directory, so none of its other tags
            // reach the new segment.
            gps = new GpsDirectory();
            // 十进制度数整体放进"度"，util.ExifWriter 经 getGeoLocation 重新拆成度分秒
            gps.setString(GpsDirectory.TAG_LATITUDE_REF, record.getLatitude() < 0 ? "S" : "N");
            // Example: latitude -33.8688 gives ref S and degrees 338688000/10000000, with zero
            // minutes and seconds.
            gps.setRationalArray(GpsDirectory.TAG_LATITUDE, degrees(record.getLatitude()));
            gps.setString(GpsDirectory.TAG_LONGITUDE_REF, record.getLongitude() < 0 ? "W" : "E");
            gps.setRationalArray(GpsDirectory.TAG_LONGITUDE, degrees(record.getLongitude()));
            if (record.getAltitude() != 0) {
                gps.setInt(GpsDirectory.TAG_ALTITUDE_REF, record.getAltitude() < 0 ? 1 : 0);
                // The magnitude is stored in hundredths, with ref 1 below zero: -12.5 gives ref 1
                // and 1250/100. A zero altitude writes neither tag.
                gps.setRational(GpsDirectory.TAG_ALTITUDE,
                        new Rational(Math.round(Math.abs(record.getAltitude()) * 100), 100));
            }
        }
        if (gps != null) out.addDirectory(gps);

        // Orientation is taken from the file's IFD0 and defaults to 1 when absent, so the rebuilt
        // segment keeps the file's rotation.
        int orientation = ifd0 != null && ifd0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)
                ? ifd0.getInt(ExifIFD0Directory.TAG_ORIENTATION) : 1;
        byte[] app1 = org.cyrafen.util.ExifWriter.buildExifSegment(out, orientation);
        byte[] bytes = Files.readAllBytes(jpeg);
        // The whole file is held in memory and overwritten. stripExif runs first so the old Exif
        // APP1 segments are gone before the new one is injected.
        Files.write(jpeg, org.cyrafen.util.ExifWriter.injectExif(stripExif(bytes), app1));
    }

    private static Rational[] degrees(double value) {
        return new Rational[]{
                new Rational(Math.round(Math.abs(value) * 10_000_000L), 10_000_000L),
                new Rational(0, 1), new Rational(0, 1)};
    }

    /** 去掉 SOS 之前所有 Exif APP1 段；其余段与压缩数据原样保留。 */
    private static byte[] stripExif(byte[] jpeg) {
        if (jpeg.length < 4) return jpeg;
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length);
        out.write(jpeg, 0, 2);
        int p = 2;
        // The walk stops at SOS, at a byte that is not 0xFF, or at a length under 2 or running
        // past the end. Everything from that point on is copied verbatim.
        while (p + 4 <= jpeg.length && (jpeg[p] & 0xFF) == 0xFF) {
            int marker = jpeg[p + 1] & 0xFF;
            if (marker == 0xDA) break;
            // The big-endian length counts its own two bytes but not the marker, so a segment
            // spans 2 + len bytes. For example, FF E1 00 10 at p is 18 bytes long and the next
            // marker sits at p + 18.
            int len = ((jpeg[p + 2] & 0xFF) << 8) | (jpeg[p + 3] & 0xFF);
            if (len < 2 || p + 2 + len > jpeg.length) break;
            // Only APP1 segments whose payload starts with ASCII "Exif" are dropped; APP1 segments
            // with any other payload are kept.
            boolean exif = marker == 0xE1 && len >= 8
                    && "Exif".equals(new String(jpeg, p + 4, 4, StandardCharsets.US_ASCII));
            if (!exif) out.write(jpeg, p, 2 + len);
            p += 2 + len;
        }
        out.write(jpeg, p, jpeg.length - p);
        return out.toByteArray();
    }
}

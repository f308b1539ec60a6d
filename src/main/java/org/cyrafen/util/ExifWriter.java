/*
 * Turns metadata-extractor directories into a JPEG APP1 EXIF segment, and separately splices such
 * a segment into a JPEG right after its start marker. buildExifSegment copies a fixed set of tags
 * from IFD0, every Exif SubIFD and the first GPS directory into three IfdEntry lists. It then adds
 * pointer entries that link the sub-IFDs, sorts each list by tag, and has buildTiffBlock lay out a
 * little-endian TIFF block in two passes: offsets first, then bytes. Each add helper skips a tag
 * that is absent or fails to read, so one bad value does not abort the segment.
 */
package org.cyrafen.util;

import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ExifWriter {

    /**
     * One 12-byte directory entry before layout; data already holds the value bytes in
     * little-endian order. Layout relies on data.length equalling count * typeSize(type), because
     * offsets are computed from that product while the copy step advances by data.length.
     */
    private record IfdEntry(int tag, int type, int count, byte[] data) {
        /*
            IFD: Image File Directory（图像文件目录）中的一个条目
         */
        // TAG 16 位；TYPE 16 位；COUNT 32 位；数据超过 4 字节时存偏移量
    }

    private ExifWriter() {
    }

    /**
     * Delegates with orientation 1, and returns null in the same case as the two-argument form,
     * when the metadata has none of the three directory kinds.
     */
    public static byte[] buildExifSegment(Metadata metadata) throws IOException {
        return buildExifSegment(metadata, 1);
    }

    /**
     * orientation goes into tag 0x0112 of IFD0: 1 for re-encoded, already upright pixels, or the
     * file's own value when the pixels are left as they are (Takeout import).
     */
    public static byte[] buildExifSegment(Metadata metadata, int orientation) throws IOException {

        // Only the first IFD0 and the first GPS directory are read, but every SubIFD directory is
        // collected, so tags from several SubIFDs all land in the single Exif sub-IFD list.
        ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        List<ExifSubIFDDirectory> subDirs = new ArrayList<>();
        for (var d : metadata.getDirectoriesOfType(ExifSubIFDDirectory.class)) {
            subDirs.add((ExifSubIFDDirectory) d);
        }
        GpsDirectory gps = metadata.getFirstDirectoryOfType(GpsDirectory.class);

        // With no source directory the result is null rather than an empty segment, so a caller
        // must check for null before calling injectExif, which reads its length.
        if (ifd0 == null && subDirs.isEmpty() && gps == null) {
            return null;
        }

        // Every failure inside, including the length-limit IOException thrown below, is caught
        // once and rethrown as an IOException that carries the original as its cause.
        try {
            List<IfdEntry> ifd0Entries = new ArrayList<>();
            List<IfdEntry> subEntries  = new ArrayList<>();
            List<IfdEntry> gpsEntries  = new ArrayList<>();

            // === IFD0 条目 ===
            if (ifd0 != null) {
                addAsciiTag(ifd0, ExifIFD0Directory.TAG_MAKE,             0x010F, ifd0Entries);
                addAsciiTag(ifd0, ExifIFD0Directory.TAG_MODEL,            0x0110, ifd0Entries);
                // Tag 0x0112 is written as SHORT orientation, whatever the source directory holds.
                ifd0Entries.add(new IfdEntry(0x0112, 3, 1, toShortBytes(orientation)));
                addRationalTag(ifd0, ExifIFD0Directory.TAG_X_RESOLUTION,   0x011A, ifd0Entries);
                addRationalTag(ifd0, ExifIFD0Directory.TAG_Y_RESOLUTION,   0x011B, ifd0Entries);
                addShortTag(ifd0, ExifIFD0Directory.TAG_RESOLUTION_UNIT,   0x0128, ifd0Entries);
                addAsciiTag(ifd0, ExifIFD0Directory.TAG_SOFTWARE,          0x0131, ifd0Entries);
                addAsciiTag(ifd0, ExifIFD0Directory.TAG_DATETIME,          0x0132, ifd0Entries);
                addAsciiTag(ifd0, 0x013C,                                  0x013C, ifd0Entries);
            }

            // === SubIFD 条目 ===
            for (var subDir : subDirs) {
                // The order of these calls does not matter, because the list is sorted by tag
                // before layout.
                addUndefinedTag(subDir, 0x9000,                                   0x9000, subEntries);
                addShortTag(subDir, ExifSubIFDDirectory.TAG_COLOR_SPACE,          0xA001, subEntries);
                addShortTag(subDir, 0xA002,                                       0xA002, subEntries);
                addShortTag(subDir, 0xA003,                                       0xA003, subEntries);
                addAsciiTag(subDir, ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL,    0x9003, subEntries);
                addAsciiTag(subDir, 0x9004,                                       0x9004, subEntries);
                addAsciiTag(subDir, 0x9291,                                       0x9291, subEntries);
                addAsciiTag(subDir, 0x9292,                                       0x9292, subEntries);
                addRationalTag(subDir, ExifSubIFDDirectory.TAG_EXPOSURE_TIME,          0x829A, subEntries);
                addRationalTag(subDir, ExifSubIFDDirectory.TAG_FNUMBER,                0x829D, subEntries);
                addShortTag(subDir, 0x8827,                                       0x8827, subEntries);
                addRationalTag(subDir, ExifSubIFDDirectory.TAG_FOCAL_LENGTH,            0x920A, subEntries);
                addSignedRationalTag(subDir, 0x9204,                              0x9204, subEntries);
                addRationalTag(subDir, ExifSubIFDDirectory.TAG_MAX_APERTURE,           0x9205, subEntries);
                addShortTag(subDir, 0x9207,                                       0x9207, subEntries);
                addShortTag(subDir, ExifSubIFDDirectory.TAG_FLASH,                      0x9209, subEntries);
                addShortTag(subDir, 0xA405,                                       0xA405, subEntries);
                addShortTag(subDir, 0x8830,                                       0x8830, subEntries);
                addAsciiTag(subDir, ExifSubIFDDirectory.TAG_LENS_MAKE,                  0xA433, subEntries);
                addAsciiTag(subDir, ExifSubIFDDirectory.TAG_LENS_MODEL,                 0xA434, subEntries);
                addRationalArrayTag(subDir, 0xA432,                               0xA432, 4, subEntries);
                addShortTag(subDir, ExifSubIFDDirectory.TAG_EXPOSURE_PROGRAM,           0x8822, subEntries);
                addRationalTag(subDir, 0x9206,                                    0x9206, subEntries);
                addSignedRationalTag(subDir, ExifSubIFDDirectory.TAG_SHUTTER_SPEED,    0x9201, subEntries);
                addRationalTag(subDir, ExifSubIFDDirectory.TAG_APERTURE,               0x9202, subEntries);
                addSignedRationalTag(subDir, 0x9203,                              0x9203, subEntries);
                // Writes tag 0xA214 from either 0xA214 or 0x9214; see addSubjectArea.
                addSubjectArea(subDir, subEntries);
                addShortTag(subDir, 0xA402,                                       0xA402, subEntries);
                addShortTag(subDir, 0xA403,                                       0xA403, subEntries);
                addShortTag(subDir, 0xA301,                                       0xA301, subEntries);
                addShortTag(subDir, 0xA217,                                       0xA217, subEntries);
                addRationalTag(subDir, ExifSubIFDDirectory.TAG_DIGITAL_ZOOM_RATIO,     0xA404, subEntries);
                // Time-offset tags go through addOffsetTag, which writes them as NUL-terminated
                // ASCII.
                addOffsetTag(subDir, 0x9010, 0x9010, subEntries);
                addOffsetTag(subDir, 0x9011, 0x9011, subEntries);
                addOffsetTag(subDir, 0x9012, 0x9012, subEntries);
            }

            // === GPS 条目 ===
            if (gps != null) {
                GeoLocation loc = gps.getGeoLocation();
                if (loc != null) {
                    // Coordinates are split into a hemisphere letter plus absolute degrees,
                    // minutes and seconds. For 37.7749 this gives degrees 37, minutes
                    // floor(0.7749*60)=46, and seconds 2266.494 % 1 * 60 = 29.64. toRationalBytes
                    // stores these as 370000/10000, 460000/10000 and 296400/10000.
                    double lat = loc.getLatitude();
                    double lon = loc.getLongitude();
                    double absLat = Math.abs(lat);
                    double absLon = Math.abs(lon);
                    // Reference letters are one ASCII letter plus a NUL, count 2, so they fit
                    // inline in the value field; a negative latitude or longitude becomes S or W.
                    gpsEntries.add(new IfdEntry(GpsDirectory.TAG_LATITUDE_REF, 2, 2,
                            (lat < 0 ? "S\0" : "N\0").getBytes()));
                    gpsEntries.add(new IfdEntry(GpsDirectory.TAG_LATITUDE, 5, 3,
                            toRationalBytes(new double[]{Math.floor(absLat), Math.floor(absLat % 1 * 60), absLat * 60 % 1 * 60})));
                    gpsEntries.add(new IfdEntry(GpsDirectory.TAG_LONGITUDE_REF, 2, 2,
                            (lon < 0 ? "W\0" : "E\0").getBytes()));
                    gpsEntries.add(new IfdEntry(GpsDirectory.TAG_LONGITUDE, 5, 3,
                            toRationalBytes(new double[]{Math.floor(absLon), Math.floor(absLon % 1 * 60), absLon * 60 % 1 * 60})));
                }

                // GpsDirectory.TAG_ALTITUDE (TAG 6) -- RATIONAL (单值)
                addRationalEntry(gps, GpsDirectory.TAG_ALTITUDE,           0x0006, gpsEntries);
                addShortTag(gps, GpsDirectory.TAG_ALTITUDE_REF,       0x0005, gpsEntries);
                addRationalTag(gps, GpsDirectory.TAG_SPEED,            0x000D, gpsEntries);
                addAsciiTag(gps, GpsDirectory.TAG_SPEED_REF,          0x000C, gpsEntries);
                addRationalTag(gps, GpsDirectory.TAG_TRACK,            0x0011, gpsEntries);
                addAsciiTag(gps, GpsDirectory.TAG_TRACK_REF,          0x0010, gpsEntries);
                addRationalTag(gps, GpsDirectory.TAG_IMG_DIRECTION,    0x0018, gpsEntries);
                addAsciiTag(gps, GpsDirectory.TAG_IMG_DIRECTION_REF,  0x0017, gpsEntries);
                addAsciiTag(gps, 0x001D,                               0x001D, gpsEntries);
                // The GPS time stamp is written only when it has exactly three rationals.
                addRationalArrayTag(gps, GpsDirectory.TAG_TIME_STAMP,  0x0007, 3, gpsEntries);
                addRationalTag(gps, 0x001F,                            0x001F, gpsEntries);
            }

            // === 注册 sub-IFD ===
            if (!subEntries.isEmpty())
                ifd0Entries.add(new IfdEntry(0x8769, 4, 1, toIntBytes(0)));
            // Like the Exif pointer above, the GPS pointer gets a 0 placeholder that
            // buildTiffBlock overwrites. An empty list gets neither a pointer nor an IFD, and when
            // ifd0 is null, IFD0 can hold only these pointers.
            if (!gpsEntries.isEmpty())
                ifd0Entries.add(new IfdEntry(0x8825, 4, 1, toIntBytes(0)));

            // === 按 TAG 升序排序 ===
            ifd0Entries.sort((a, b) -> Integer.compare(a.tag, b.tag));
            // Sorting must come before buildTiffBlock, because the offset arrays it builds are
            // indexed by list position; TIFF readers also expect ascending tags within each IFD.
            subEntries.sort((a, b) -> Integer.compare(a.tag, b.tag));
            gpsEntries.sort((a, b) -> Integer.compare(a.tag, b.tag));

            // === 构建 TIFF ===
            byte[] tiff = buildTiffBlock(ifd0Entries, subEntries, gpsEntries);

            // === 包装 APP1 JPEG ===
            byte[] exifHeader = "Exif\0\0".getBytes();
            int segPayload = exifHeader.length + tiff.length;
            // The length field is 16 bits, so a payload over 65533 bytes cannot be represented.
            if (segPayload + 2 > 0xFFFF)
                throw new IOException("EXIF 超出 JPEG APP1 长度上限");

            // The four leading bytes hold the FF E1 marker and the length, which is big-endian at
            // JPEG level even though the TIFF inside is little-endian.
            byte[] segment = new byte[4 + segPayload];
            segment[0] = (byte) 0xFF;
            segment[1] = (byte) 0xE1;
            // The length counts its own 2 bytes plus the payload but not the marker: a 6-byte
            // header and a 500-byte TIFF give 508, written as 0x01 0xFC.
            segment[2] = (byte) ((segPayload + 2) >> 8 & 0xFF);
            segment[3] = (byte) ((segPayload + 2) & 0xFF);
            System.arraycopy(exifHeader, 0, segment, 4, exifHeader.length);
            System.arraycopy(tiff, 0, segment, 4 + exifHeader.length, tiff.length);
            return segment;

        } catch (Exception e) {
            throw new IOException("EXIF APP1 构建失败", e);
        }
    }

    /**
     * Puts the APP1 segment directly after the two-byte SOI marker and copies every later byte
     * unchanged, so any APP1 segments already present follow the new one. Input that does not
     * start with FF D8 is returned as the same array.
     */
    public static byte[] injectExif(byte[] cleanedJpeg, byte[] exifApp1) {

        if (cleanedJpeg.length < 2 || cleanedJpeg[0] != (byte) 0xFF || cleanedJpeg[1] != (byte) 0xD8) {
            Log.warn(() -> "[PV-EXIF] 无效的 JPEG 数据，跳过 EXIF 注入");
            return cleanedJpeg;
        }

        byte[] result = new byte[cleanedJpeg.length + exifApp1.length];
        result[0] = (byte) 0xFF;
        result[1] = (byte) 0xD8;
        System.arraycopy(exifApp1, 0, result, 2, exifApp1.length);
        System.arraycopy(cleanedJpeg, 2, result, 2 + exifApp1.length, cleanedJpeg.length - 2);
        return result;
    }

    /*
        Type == 0x0001 One Byte [ 0x0007 UnDefined ]
        Type == 0x0002 ASCII
        Type == 0x0003 Short2Bytes_Word
        Type == 0x0004 Int4Bytes_Word
        Type == 0x0005 Rational Mathematical
        Type == 0x000A Signed Rational Mathematical
     */
    private static int typeSize(int dataType) {
        // Bytes per value for a TIFF field type. The product count * typeSize decides inline or
        // external storage in both layoutExternalData and writeIfd, so both depend on this one
        // table; unlisted types count as 1 byte.
        return switch (dataType) {
            case 1, 7 -> 1;   // U8  /  UNDEFINED
            case 2 -> 1;   // ASCII
            case 3 -> 2;   // U16
            case 4, 9 -> 4;  // U32 / SI32
            case 5, 10 -> 8;  // URational / SRational
            default -> 1;
        };
    }

    /**
     * The layout is the 8-byte header, then IFD0, the Exif IFD, the GPS IFD and external values.
     * For example, 10 IFD0 entries take 2+120+4=126 bytes, so the Exif IFD starts at 134; 20 Exif
     * entries take 246 bytes, which puts the GPS IFD at 380.
     */
    private static byte[] buildTiffBlock(
            List<IfdEntry> ifd0Entries,
            List<IfdEntry> subEntries,
            List<IfdEntry> gpsEntries)
    {
        final int headerSize = 8;
        int ifd0Size = 2 + ifd0Entries.size() * 12 + 4;
        // SubIFD
        int subOff      = hasExifIfdPointer(ifd0Entries) ? headerSize + ifd0Size : 0;
        int subIfdSize  = hasExifIfdPointer(ifd0Entries)? 2 + subEntries.size() * 12 + 4: 0;
        // GPS IFD
        int gpsOff      = hasGpsPointer(ifd0Entries) ? headerSize + ifd0Size + subIfdSize: 0;
        int gpsSize     = hasGpsPointer(ifd0Entries) ? 2 + gpsEntries.size() * 12 + 4: 0;
        // 外部数据起始偏移
        int nextOff = headerSize + ifd0Size + subIfdSize + gpsSize;

        List<byte[]> extData = new ArrayList<>();
        int[] ifd0Offs = new int[ifd0Entries.size()];
        int[] subOffs  = new int[subEntries.size()];
        int[] gpsOffs  = new int[gpsEntries.size()];


        // External blocks are laid out in IFD0, Exif, GPS order, and the copy loop below walks
        // extData in the same order, so these calls and that loop must stay in step.
        int endOff = layoutExternalData(ifd0Entries,  ifd0Offs, nextOff, extData);
        endOff = layoutExternalData(subEntries,   subOffs,  endOff, extData);
        endOff = layoutExternalData(gpsEntries,  gpsOffs,  endOff, extData);

        // A replaced pointer keeps its index and its 4-byte inline size, so ifd0Offs computed
        // above stays valid.
        if (hasExifIfdPointer(ifd0Entries)) setIfdPointer(ifd0Entries, ifd0Offs, 0x8769, subOff);
        if (hasGpsPointer(ifd0Entries)) setIfdPointer(ifd0Entries, ifd0Offs, 0x8825, gpsOff);

        int totalSize = endOff;
        // endOff is already even at this point, since each IFD takes 6 + 12n bytes and every
        // external block is padded.
        if (totalSize % 2 != 0) totalSize++;
        byte[] tiff = new byte[totalSize];

        // II selects little-endian order, which writeShort and writeInt follow; 42 is the TIFF
        // magic number and 8 is the offset of IFD0.
        tiff[0] = (byte) 'I';
        tiff[1] = (byte) 'I';
        writeShort(tiff, 2, 0x002A);
        writeInt(tiff, 4, headerSize);

        // Every IFD gets a next-IFD offset of 0, so the chain holds IFD0 alone.
        writeIfd(tiff, headerSize, ifd0Entries, ifd0Offs, 0);
        if (hasExifIfdPointer(ifd0Entries)) writeIfd(tiff, subOff, subEntries, subOffs, 0);
        if (hasGpsPointer(ifd0Entries)) writeIfd(tiff, gpsOff, gpsEntries, gpsOffs, 0);

        // p starts at nextOff and is padded to even after each block, exactly as in
        // layoutExternalData; a data array shorter or longer than count * typeSize would shift
        // every later block.
        int p = nextOff;
        for(byte[] d : extData) {
            System.arraycopy(d, 0, tiff, p, d.length);
            p += d.length;
            if (p % 2 != 0) tiff[p++] = 0;
        }
        return tiff;
    }

    /**
     * Presence is judged by tag alone; buildTiffBlock checks again after the placeholder is
     * replaced, which works because the replacement keeps the tag.
     */
    private static boolean hasExifIfdPointer(List<IfdEntry> entries) {
        for(IfdEntry e : entries) if(e.tag == 0x8769) return true;
        return false;
    }

    /**
     * Same check for the GPS pointer tag 0x8825.
     */
    private static boolean hasGpsPointer(List<IfdEntry> entries) {
        for(IfdEntry e : entries) if(e.tag == 0x8825) return true;
        return false;
    }

    /**
     * Replaces the first entry with pointerTag by a LONG entry holding offset, mutating entries in
     * place; nothing changes when the tag is absent.
     */
    private static void setIfdPointer(
            List<IfdEntry> entries,
            int[] extOffsets,
            int pointerTag,
            int offset)
    {
        for (int i = 0; i < entries.size(); i++) {
            IfdEntry e = entries.get(i);
            if (e.tag == pointerTag) {
                entries.set(i, new IfdEntry(pointerTag, 4, 1, toIntBytes(offset)));
                return;
            }
        }
    }

    /**
     * Writes the entry count, then 12 bytes per entry (tag, type, count, value field), then the
     * next-IFD offset. Values of up to 4 bytes are copied left-aligned, so a SHORT fills the first
     * two bytes; larger values get the offset that layoutExternalData stored at the same index.
     */
    private static void writeIfd(
            byte[] buf,
            int offset,
            List<IfdEntry> entries,
            int[] extOffsets,
            int nextIfdOff)
    {
        int p = offset;
        writeShort(buf, p, entries.size());
        p += 2;
        for (int i = 0; i < entries.size(); i++) {
            IfdEntry e = entries.get(i);
            writeShort(buf, p, e.tag);
            writeShort(buf, p +2, e.type);
            writeInt(buf, p +4, e.count);
            // Inline Data
            if (e.count * typeSize(e.type) <= 4) {
                System.arraycopy(e.data, 0, buf, p +8, Math.min(e.data.length, 4));
            }
            // External Data
            else {
                writeInt(buf, p +8, extOffsets[i]);
            }
            p += 12;
        }
        writeInt(buf, p, nextIfdOff);
    }

    /**
     * Assigns offsets only to values over 4 bytes, leaving 0 for inline ones, and returns the next
     * free offset. Starting at 482, a 6-byte string ends at 488, while a 7-byte one ends at 489
     * and is bumped to 490.
     */
    private static int layoutExternalData(
            List<IfdEntry> entries,
            int[] extOffsets,
            int startOffset,              // 起始偏移量
            List<byte[]> extData)
    {
        // 当前布局偏移量
        int off = startOffset;
        for (int i = 0; i < entries.size(); i++) {
            // 数据条目大小 = 单个元素的字节大小 * 元素总量
            int size = entries.get(i).count * typeSize(entries.get(i).type);
            // 外部数据
            if (size > 4) {
                extOffsets[i] = off;
                extData.add(entries.get(i).data);
                off += size;
                if (off % 2 != 0) off++;
            }
        }
        return off;
    }

    /**
     * Appends a NUL so that count includes the terminator; "Canon" gives count 6 and, being over 4
     * bytes, is stored externally. Missing or empty strings add nothing, Java's ASCII encoder
     * turns non-ASCII characters into '?', and read errors are ignored.
     */
    private static void addAsciiTag(Directory dir, int metaTag, int exifTag, List<IfdEntry> out) {
        try {
            String v = dir.getString(metaTag);
            if (v != null && !v.isEmpty()) {
                byte[] b = (v + "\0").getBytes("ASCII");
                out.add(new IfdEntry(exifTag, 2, b.length, b));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the low 16 bits are written, so 70000 would become 4464; the 4-byte buffer from
     * toShortBytes keeps the rest of the value field zero.
     */
    private static void addShortTag(Directory dir, int metaTag, int exifTag, List<IfdEntry> out) {
        try {
            if (dir.containsTag(metaTag)) {
                int v = dir.getInt(metaTag);
                out.add(new IfdEntry(exifTag, 3, 1, toShortBytes(v)));
            }
        } catch (Exception ignored) {
        }
    }

    /** 时区偏移标签 (0x9010/0x9011/0x9012) — 存为 ASCII 字符串，需特殊处理"+HH:MM" */
    private static void addOffsetTag(Directory dir, int metaTag, int exifTag, List<IfdEntry> out) {
        // Both branches write NUL-terminated ASCII. A matching string is written directly, and any
        // other value goes to addAsciiTag, which also drops empty strings.
        try {
            if (!dir.containsTag(metaTag)) return;
            // "+HH:MM" 形式按 ASCII 原样写入（含结尾 NUL）
            String s = dir.getString(metaTag);
            if (s != null && s.matches("[+\\-]\\d{2}:\\d{2}")) {
                // Sign, hours and minutes are all kept, e.g. "-05:30" is written as 7 ASCII bytes.
                byte[] data = (s + "\0").getBytes("ASCII");
                out.add(new IfdEntry(exifTag, 2, data.length, data));
            } else {
                // Other forms are written as ASCII text as well.
                addAsciiTag(dir, metaTag, exifTag, out);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps only the first two values of the source tag and writes any entry under 0xA214 as two
     * SHORTs, which fit inline. 0x9214 is read only when 0xA214 is missing or has fewer than two
     * values.
     */
    private static void addSubjectArea(Directory subDir, List<IfdEntry> out) {
        // 统一写为 SubjectLocation (0xA214)
        try {
            if (subDir.containsTag(0xA214)) {
                int[] vals = subDir.getIntArray(0xA214);
                if (vals != null && vals.length >= 2) {
                    byte[] data = new byte[4]; // 简化：写前2个 short (x, y)
                    writeShort(data, 0, vals[0]);
                    writeShort(data, 2, vals[1]);
                    out.add(new IfdEntry(0xA214, 3, 2, data));
                    return;
                }
            }
            // 回退到 SubjectArea (0x9214)
            if (subDir.containsTag(0x9214)) {
                int[] vals = subDir.getIntArray(0x9214);
                if (vals != null && vals.length >= 2) {
                    byte[] data = new byte[4];
                    writeShort(data, 0, vals[0]);
                    writeShort(data, 2, vals[1]);
                    out.add(new IfdEntry(0xA214, 3, 2, data));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Numerator and denominator are narrowed from long to int, keeping their low 32 bits, and
     * written as one unsigned RATIONAL of 8 bytes, which is stored externally.
     */
    private static void addRationalTag(Directory dir, int metaTag, int exifTag, List<IfdEntry> out) {
        try {
            if (dir.containsTag(metaTag)) {
                var r = dir.getRational(metaTag);
                if (r != null) {
                    byte[] data = new byte[8];
                    writeInt(data, 0, (int) r.getNumerator());
                    writeInt(data, 4, (int) r.getDenominator());
                    out.add(new IfdEntry(exifTag, 5, 1, data));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the same bytes as addRationalTag but typed SRATIONAL (10), so a numerator of -1 is
     * stored in two's complement and read back as negative.
     */
    private static void addSignedRationalTag(Directory dir, int metaTag, int exifTag, List<IfdEntry> out) {
        try {
            if (dir.containsTag(metaTag)) {
                var r = dir.getRational(metaTag);
                if (r != null) {
                    byte[] data = new byte[8];
                    writeInt(data, 0, (int) r.getNumerator());
                    writeInt(data, 4, (int) r.getDenominator());
                    out.add(new IfdEntry(exifTag, 10, 1, data));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Produces the same RATIONAL entry as addRationalTag. Here it holds the GPS altitude
     * magnitude, while the altitude reference is a separate SHORT entry.
     */
    private static void addRationalEntry(Directory dir, int metaTag, int exifTag, List<IfdEntry> out) {
        try {
            if (dir.containsTag(metaTag)) {
                var r = dir.getRational(metaTag);
                if (r != null) {
                    byte[] data = new byte[8];
                    writeInt(data, 0, (int) r.getNumerator());
                    writeInt(data, 4, (int) r.getDenominator());
                    out.add(new IfdEntry(exifTag, 5, 1, data));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only exactly count values are accepted; three give 24 bytes stored externally.
     */
    private static void addRationalArrayTag(Directory dir, int metaTag, int exifTag, int count, List<IfdEntry> out) {
        // A count mismatch drops the tag rather than padding or trimming it; the lens tag 0xA432
        // needs four values, 32 bytes.
        try {
            if (dir.containsTag(metaTag)) {
                var rats = dir.getRationalArray(metaTag);
                if (rats != null && rats.length == count) {
                    byte[] data = new byte[count * 8];
                    for (int i = 0; i < count; i++) {
                        writeInt(data, i * 8, (int) rats[i].getNumerator());
                        writeInt(data, i * 8 + 4, (int) rats[i].getDenominator());
                    }
                    out.add(new IfdEntry(exifTag, 5, count, data));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the raw bytes as UNDEFINED (type 7) with count equal to their length; an array of 4
     * bytes or fewer fits inline.
     */
    private static void addUndefinedTag(Directory dir, int metaTag, int exifTag, List<IfdEntry> out) {
        try {
            byte[] b = dir.getByteArray(metaTag);
            if (b != null && b.length > 0) {
                out.add(new IfdEntry(exifTag, 7, b.length, b));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A fixed denominator of 10000 keeps four decimal places, so 29.64 becomes 296400/10000. The
     * rounded long is narrowed to int, which holds values up to about 214748, well above the
     * degrees, minutes and seconds passed in here.
     */
    private static byte[] toRationalBytes(double[] values) {
        byte[] data = new byte[values.length * 8];
        for (int i = 0; i < values.length; i++) {
            writeInt(data, i * 8, (int) Math.round(values[i] * 10000));
            writeInt(data, i * 8 + 4, 10000);
        }
        return data;
    }

    private static byte[] toIntBytes(int v) {
        byte[] b = new byte[4];
        writeInt(b, 0, v);
        return b;
    }

    /**
     * Returns four bytes, not two, so the four-byte inline copy in writeIfd fills the value field
     * with the short followed by zeros.
     */
    private static byte[] toShortBytes(int v) {
        byte[] b = new byte[4];
        writeShort(b, 0, v);
        return b;
    }

    /**
     * Little-endian to match the II header; bits above 16 are dropped.
     */
    private static void writeShort(byte[] buf, int off, int v) {
        buf[off] = (byte) (v & 0xFF);
        buf[off + 1] = (byte) ((v >> 8) & 0xFF);
    }

    /**
     * Little-endian 32-bit write; every TIFF offset and LONG value passes through here.
     */
    private static void writeInt(byte[] buf, int off, int v) {
        buf[off] = (byte) (v & 0xFF);
        buf[off + 1] = (byte) ((v >> 8) & 0xFF);
        buf[off + 2] = (byte) ((v >> 16) & 0xFF);
        buf[off + 3] = (byte) ((v >> 24) & 0xFF);
    }
}

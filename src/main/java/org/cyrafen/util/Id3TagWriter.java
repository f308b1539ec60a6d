/*
 * Rewrites the ID3v2 tag at the start of an MP3 file while keeping the audio bytes as they are.
 * writeTags reads the whole file, and parseHeader checks the version, size and flags and collects
 * every frame outside the managed set. buildFrames then makes fresh text frames from TagFields,
 * and the pieces are joined into a new tag placed before the original audio. The new tag body
 * holds the new managed frames, then the preserved frames in their original order, then 1024 zero
 * bytes. A trailing 128-byte ID3v1 block is dropped. The result goes to a temp file in the same
 * directory, which is moved over the original, and the old modification and creation times are
 * then set again.
 */
package org.cyrafen.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * ID3v2 标签回写器（纯 Java，无第三方依赖）。
 *
 * <p>核心特性：
 * <ul>
 *   <li>Unsync scheme（标签头 flag bit 7）：读取时 {@code 0xFF 0x00} 解码为 {@code 0xFF}，写回时沿用原标签的设置
 *   <li>v2.3 / v2.4 标签按原版本写回；文件原本无 ID3v2 标签时写为 v2.3
 *   <li>仅替换以下 6 个受管字段：TIT2 TPE1 TALB TCON TYER/TDRC TRCK
 *   <li>其他已存在的帧（APIC / TXXX / COMM / USLT / TCOM / TPOS 等）按原始字节保留
 *   <li>写入文件使用「临时文件 → 原子改名」流程，并恢复原始时间戳
 * </ul>
 *
 * <p>v2.2 及更早、以及高于 v2.4 的标签直接拒绝并抛 {@link TagException}。
 */
public final class Id3TagWriter {

    /** 拒绝原因 - 目标文件只读或权限不足 */
    public static final String READONLY = "readonly";
    /** 拒绝原因 - 用户需先用其它工具升级到 v2.3 */
    public static final String OLD_VERSION = "old-version";
    /** 拒绝原因 - 文件版本高于 v2.4，应用尚未支持 */
    public static final String NEW_VERSION = "new-version";
    /** 拒绝原因 - 文件结构异常或已损坏 */
    public static final String CORRUPT = "corrupt";

    /**
     * Major version numbers as stored in the fourth header byte; the revision byte after it is
     * never read.
     */
    private static final int VERSION_2 = 2;
    private static final int VERSION_3 = 3;
    private static final int VERSION_4 = 4;

    /** 受管的 6 个字段 frame ID（用于 preserve-unknown 时跳过） */
    private static final Set<String> MANAGED_FRAME_IDS = Set.of("TIT2", "TPE1", "TALB", "TCON", "TYER", "TDRC", "TRCK");

    /** 标签尾部预留的零填充字节 */
    private static final int PADDING_SIZE = 1024;

    private Id3TagWriter() {}

    /** 6 个字段的"期望最终值"。传入空字符串表示该字段清空（删除对应帧）。 */
    public record TagFields(String title, String artist, String album,
                            String genre, String year, String track) {
        public String getTitle() { return title; }
        public String getArtist() { return artist; }
        public String getAlbum() { return album; }
        public String getGenre() { return genre; }
        public String getYear() { return year; }
        public String getTrack() { return track; }
    }

    /** 写入失败异常，附带机器可识别的 reason 代码 */
    public static class TagException extends IOException {
        /**
         * Machine-readable cause; every throw in this class uses one of READONLY, OLD_VERSION,
         * NEW_VERSION or CORRUPT, so callers can branch on it instead of parsing the message.
         */
        private final String reasonCode;
        public TagException(String reasonCode, String message) {
            super(message);
            this.reasonCode = reasonCode;
        }
        public TagException(String reasonCode, String message, Throwable cause) {
            super(message, cause);
            this.reasonCode = reasonCode;
        }
        public String getReasonCode() { return reasonCode; }
    }

    /**
     * 把 6 个字段写回 MP3 文件，原子替换、保留除受管帧外的所有原帧。
     *
     * @throws TagException 当文件版本不支持 / 文件结构异常 / 文件只读等情况
     */
    public static void writeTags(Path mp3Path, TagFields fields) throws IOException {
        // Attributes are read before anything is rewritten so the original timestamps can be
        // restored once the move has replaced the file.
        BasicFileAttributes attrs = Files.readAttributes(mp3Path, BasicFileAttributes.class);

        // The whole file is held in memory, and the audio bytes are later copied straight from
        // this array, so memory use grows with file size.
        byte[] fileBytes = Files.readAllBytes(mp3Path);
        TagHeader header = parseHeader(fileBytes); // 内部对 v2.2 抛 TagException

        // For a file with no ID3v2 tag this is 0, the field's default, so the audio starts at the
        // first byte.
        int oldTagTotal = header.audioOffset;

        // 若末尾有 ID3v1 标签（"TAG" + 125 字节），写回时去掉它
        int id3v1Len = 0;
        // Checked only when at least 128 bytes follow the old tag; e.g. a 10,000-byte file with a
        // 2,000-byte tag checks offset 9,872 for the footer.
        if (fileBytes.length - oldTagTotal >= 128 && hasId3v1Footer(fileBytes, fileBytes.length - 128)) {
            id3v1Len = 128;
        }
        int audioEnd = fileBytes.length - id3v1Len;
        // Rejects files whose tag and footer cover every byte, so the rewrite never produces a tag
        // with no audio behind it.
        if (audioEnd <= oldTagTotal) {
            throw new TagException(CORRUPT,
                    "MP3 文件结构异常：无音频数据区");
        }

        // 决定写回的目标版本：v2.3 与 v2.4 原样；v2.2 此处不会出现（已被 parseHeader 拒绝）
        int targetVersion = (header.version == VERSION_3 || header.version == VERSION_4)
                ? header.version : VERSION_3;

        // Managed frames are rebuilt from scratch, and a blank or null field yields no frame;
        // together with the filtering in collectPreservedFrames, this removes that field from the
        // file.
        List<byte[]> newFrames = buildFrames(fields, targetVersion);

        // 合并：新受管帧 + 保留帧 + 填充
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] f : newFrames) content.write(f);
        for (byte[] kept : header.preservedFrames) content.write(kept);
        // The zero bytes leave room in the tag, and on a later parse the first zero byte stops the
        // frame walk.
        content.write(new byte[PADDING_SIZE]);

        byte[] contentBytes = content.toByteArray();

        // 是否启用 unsync：沿用原标签头的设置
        boolean unsync = (header.flags & 0x80) != 0;
        // v2.3 preserved frames are kept decoded, so the whole block is encoded once here; v2.4
        // frames keep their stored bytes.
        byte[] frameBlock = unsync && targetVersion != VERSION_4 ? encodeUnsync(contentBytes) : contentBytes;

        // The header size is the length after unsync encoding, since that is the byte count on
        // disk. Only flag bit 7 is written, so any extended header or v2.4 footer from the old tag
        // is not carried over.
        byte[] tagHeaderBytes = buildHeader(targetVersion, unsync, frameBlock.length);

        // 写到同目录临时文件，再原子替换
        Path tmp = Files.createTempFile(mp3Path.toAbsolutePath().getParent(), ".cyrafen-tag-", ".tmp");
        // Output order: new header, frame block, then the original audio from the end of the old
        // tag to the start of any ID3v1 footer.
        try (OutputStream out = Files.newOutputStream(tmp)) {
            out.write(tagHeaderBytes);
            out.write(frameBlock);
            out.write(fileBytes, oldTagTotal, audioEnd - oldTagTotal);
        } catch (IOException e) {
            deleteQuietly(tmp);
            throw e;
        }

        try {
            // The temp file is created in the target's own directory so the move stays on one file
            // system, where a rename can be atomic.
            Files.move(tmp, mp3Path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AccessDeniedException ade) {
            deleteQuietly(tmp);
            throw new TagException(Id3TagWriter.READONLY,
                    "目标文件只读或权限不足：" + mp3Path.getFileName(), ade);
        } catch (AtomicMoveNotSupportedException anse) {
            // Falls back to a plain replacing move when the file system refuses an atomic one.
            Files.move(tmp, mp3Path, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Runs on every outcome; after a successful move the temp path no longer exists, so
            // this only clears leftovers.
            deleteQuietly(tmp);
        }

        // 恢复原始时间戳（修改时间 + 创建时间，原子替换会"吃掉"它们）
        Files.setLastModifiedTime(mp3Path, attrs.lastModifiedTime());
        try {
            // Restoring the creation time is best effort: if the file system cannot set it, the
            // error is swallowed and the write still counts as done.
            Files.setAttribute(mp3Path, "basic:creationTime", attrs.creationTime());
        } catch (IOException ignored) { }

        Log.info(() -> "[PV-TAG] 已写回: " + mp3Path.getFileName()
                + " targetVersion=v2." + targetVersion
                + " unsync=" + unsync
                + " preservedFrames=" + header.preservedFrames.size()
        );
    }

    // ============================================================================
    // 内部模型
    // ============================================================================

    private static final class TagHeader {
        int version;          // 3/4，无 ID3v2 标签时为 -1
        int flags;            // header flags byte
        int audioOffset;      // 原 ID3v2 整段总长度（含 10 字节头）
        List<byte[]> preservedFrames = new ArrayList<>();  // 其他帧原字节（v2.3 已解 unsync）
    }

    // ============================================================================
    // 解析
    // ============================================================================

    private static TagHeader parseHeader(byte[] data) throws IOException {
        // Version stays -1 and audioOffset stays 0 when the data is under 10 bytes or does not
        // begin with "ID3".
        TagHeader h = new TagHeader();
        h.version = -1;
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            // 文件原本无 ID3v2 标签，直接当作音频从头开始
            return h;
        }

        // Versions 2 and below and 5 and above are rejected before any other byte is read.
        int verByte = data[3] & 0xFF;
        if (verByte <= 2) {
            throw new TagException(OLD_VERSION,
                    "暂不支持旧版标签格式（ID3v2." + verByte + "），"
                            + "请先用其它工具升级到 ID3v2.3 后再编辑");
        }
        if (verByte > 4) {
            throw new TagException(NEW_VERSION,
                    "暂不支持该 ID3v2 版本（v2." + verByte + "）");
        }
        h.version = verByte;
        // Flag bits used here: 0x80 unsync, 0x40 extended header, 0x10 footer (v2.4 only).
        h.flags = data[5] & 0xFF;

        // sync-safe size
        int size = decodeSyncSafe(data[6], data[7], data[8], data[9]);
        // The total covers the 10-byte header, the declared body and, for v2.4 with the footer
        // flag, a 10-byte footer; e.g. a size of 257 with a footer gives 277.
        int totalLen = 10 + size + (h.version == VERSION_4 && (h.flags & 0x10) != 0 ? 10 : 0);
        if (totalLen > data.length) {
            throw new TagException(CORRUPT,
                    "ID3v2 声明长度超出文件实际长度，文件已损坏");
        }

        // 标签内部数据（不含头）
        byte[] tagBody = Arrays.copyOfRange(data, 10, 10 + size);
        boolean unsync = (h.flags & 0x80) != 0;
        // Only v2.3 bodies are decoded as a whole; v2.4 frames keep their stored bytes, which
        // matches how writeTags encodes.
        byte[] frameStream = unsync && h.version != VERSION_4 ? decodeUnsync(tagBody) : tagBody;

        int pos = 0;
        // 跳过扩展头（如有）
        if ((h.flags & 0x40) != 0) {
            // Frames begin right after the extended header, whose length extendedHeaderLength
            // derives from its stored size.
            int extSize = extendedHeaderLength(frameStream, h.version);
            pos = extSize;
        }

        collectPreservedFrames(frameStream, pos, frameStream.length, h.version, h.preservedFrames);
        // The audio offset is the tag's length on disk, not the decoded body length, so it stays
        // correct when decoding shortens the stream.
        h.audioOffset = totalLen;
        return h;
    }

    private static void collectPreservedFrames(byte[] stream, int start, int end, int version,
                                               List<byte[]> sink) throws IOException {
        // Walks frames of a 10-byte header plus body until fewer than 10 bytes remain or a zero
        // first byte marks the start of padding.
        int pos = start;
        while (pos + 10 <= end) {
            byte id0 = stream[pos];
            if (id0 == 0) {
                // padding
                break;
            }
            String frameId;
            try {
                frameId = new String(stream, pos, 4, StandardCharsets.ISO_8859_1);
            } catch (Exception ignored) {
                break;
            }
            int frameSize;
            // v2.4 frame sizes are sync-safe and v2.3 sizes are plain big-endian; a v2.3 size with
            // the top bit set reads as negative and is rejected below.
            if (version == VERSION_4) {
                frameSize = decodeSyncSafe(stream[pos + 4], stream[pos + 5], stream[pos + 6], stream[pos + 7]);
            } else {
                frameSize = readBigEndianInt(stream, pos + 4);
            }
            if (frameSize < 0 || pos + 10 + frameSize > end) {
                throw new TagException(CORRUPT,
                        "ID3v2 帧声明长度越界（frame=" + frameId + "），文件已损坏");
            }
            // 受管帧不收集 — 即使原文件中存在 — 由对应的新帧替代
            if (!MANAGED_FRAME_IDS.contains(frameId)) {
                // The whole frame, including its header and flag bytes, is kept raw so it can be
                // written back without re-encoding.
                sink.add(Arrays.copyOfRange(stream, pos, pos + 10 + frameSize));
            }
            pos += 10 + frameSize;
        }
    }

    private static int extendedHeaderLength(byte[] stream, int version) {
        // With at least 4 bytes of stream, the result is always between 4 and the stream length,
        // so pos never points past the end.
        if (stream.length < 4) return 0;
        if (version == VERSION_4) {
            // v2.4 扩展头 size 为 sync-safe，包含自身 4 字节
            int sz = decodeSyncSafe(stream[0], stream[1], stream[2], stream[3]);
            return Math.max(4, Math.min(sz, stream.length));
        } else {
            // v2.3 扩展头 size 为普通 4 字节，不包含自身
            int sz = readBigEndianInt(stream, 0);
            if (sz < 0) return 4;
            // E.g. a v2.3 size field of 6 skips 10 bytes, the 4-byte size field plus 6; a sum that
            // overflows to negative falls back to 4.
            return Math.max(4, Math.min(4 + sz, stream.length));
        }
    }

    // ============================================================================
    // 构建新帧
    // ============================================================================

    private static List<byte[]> buildFrames(TagFields f, int version) {
        // Year goes to TDRC for v2.4 and TYER otherwise; the other five IDs are the same in both
        // versions.
        List<byte[]> frames = new ArrayList<>(6);
        addTextFrame(frames, "TIT2", f.getTitle(), version);
        addTextFrame(frames, "TPE1", f.getArtist(), version);
        addTextFrame(frames, "TALB", f.getAlbum(), version);
        addTextFrame(frames, "TCON", f.getGenre(), version);
        addTextFrame(frames, version == VERSION_4 ? "TDRC" : "TYER", f.getYear(), version);
        addTextFrame(frames, "TRCK", f.getTrack(), version);
        return frames;
    }

    /** 仅当 value 非空时输出帧；空字符串或 null 视为"删除该字段" */
    private static void addTextFrame(List<byte[]> sink, String frameId, String value, int version) {
        // Values are trimmed, so input made only of whitespace also drops the frame.
        if (value == null) return;
        String v = value.trim();
        if (v.isEmpty()) return;

        byte[] payload;
        if (version == VERSION_4) {
            // 编码 0x03 = UTF-8
            byte[] text = v.getBytes(StandardCharsets.UTF_8);
            // v2.4 layout is the encoding byte, UTF-8 text and one zero terminator; "Hi" gives 1 +
            // 2 + 1 = 4 bytes.
            payload = new byte[1 + text.length + 1];
            payload[0] = 0x03;
            System.arraycopy(text, 0, payload, 1, text.length);
            payload[payload.length - 1] = 0;
        } else {
            // 编码 0x01 = UTF-16 with BOM
            byte[] bom = new byte[]{(byte) 0xFF, (byte) 0xFE};
            byte[] text = v.getBytes(StandardCharsets.UTF_16LE);
            // v2.3 layout is the encoding byte, the byte order mark, UTF-16LE text and a two-byte
            // terminator; "Hi" gives 1 + 2 + 4 + 2 = 9 bytes.
            payload = new byte[1 + bom.length + text.length + 2];
            payload[0] = 0x01;
            System.arraycopy(bom, 0, payload, 1, bom.length);
            System.arraycopy(text, 0, payload, 1 + bom.length, text.length);
            // 终止符两个 0x00
            payload[payload.length - 2] = 0;
            payload[payload.length - 1] = 0;
        }

        sink.add(buildFrame(frameId, payload, version));
    }

    private static byte[] buildFrame(String id, byte[] payload, int version) {
        // A frame is the 4-character ID, a 4-byte size that excludes the 10-byte header, and two
        // zero flag bytes; every caller passes a 4-character ASCII ID.
        byte[] frame = new byte[10 + payload.length];
        System.arraycopy(id.getBytes(StandardCharsets.ISO_8859_1), 0, frame, 0, 4);
        if (version == VERSION_4) {
            byte[] sz = encodeSyncSafe(payload.length);
            System.arraycopy(sz, 0, frame, 4, 4);
        } else {
            writeBigEndianInt(frame, 4, payload.length);
        }
        frame[8] = 0;
        frame[9] = 0;
        System.arraycopy(payload, 0, frame, 10, payload.length);
        return frame;
    }

    private static byte[] buildHeader(int version, boolean unsync, int bodyLen) {
        // The revision byte is 0, and unsync is the only flag that can be set; the body length is
        // encoded sync-safe for both versions.
        byte[] h = new byte[10];
        h[0] = 'I';
        h[1] = 'D';
        h[2] = '3';
        h[3] = (byte) (version & 0xFF);
        h[4] = 0;
        h[5] = (byte) (unsync ? 0x80 : 0);
        byte[] sz = encodeSyncSafe(bodyLen);
        System.arraycopy(sz, 0, h, 6, 4);
        return h;
    }

    // ============================================================================
    // Unsync scheme 编解码
    // ============================================================================

    private static byte[] decodeUnsync(byte[] in) {
        // Drops each 0x00 that directly follows 0xFF; e.g. FF 00 E0 decodes to FF E0, while FF E0
        // and a trailing FF pass through unchanged.
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            int b = in[i] & 0xFF;
            out.write(b);
            if (b == 0xFF && i + 1 < in.length && (in[i + 1] & 0xFF) == 0x00) {
                i++; // 跳过 0x00
            }
        }
        return out.toByteArray();
    }

    /**
     * Inserts 0x00 after every 0xFF, needed or not, so decodeUnsync restores the input exactly; FF
     * E0 becomes FF 00 E0, and FF 00 becomes FF 00 00.
     */
    private static byte[] encodeUnsync(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length + 8);
        for (byte b : in) {
            out.write(b & 0xFF);
            if ((b & 0xFF) == 0xFF) {
                out.write(0x00);
            }
        }
        return out.toByteArray();
    }

    // ============================================================================
    // 工具
    // ============================================================================

    private static boolean hasId3v1Footer(byte[] data, int off) {
        // The caller requires 128 bytes after the tag before calling, so off + 2 is always inside
        // the array.
        return data[off] == 'T' && data[off + 1] == 'A' && data[off + 2] == 'G';
    }

    private static int decodeSyncSafe(int b1, int b2, int b3, int b4) {
        // Uses the low 7 bits of each byte; 00 00 02 01 gives 2 × 128 + 1 = 257, and the largest
        // result is 2^28 − 1.
        return ((b1 & 0x7F) << 21) | ((b2 & 0x7F) << 14) | ((b3 & 0x7F) << 7) | (b4 & 0x7F);
    }

    private static byte[] encodeSyncSafe(int value) {
        // Inverse of decodeSyncSafe for values below 2^28; any higher bits are dropped.
        return new byte[]{
                (byte) ((value >> 21) & 0x7F),
                (byte) ((value >> 14) & 0x7F),
                (byte) ((value >> 7) & 0x7F),
                (byte) (value & 0x7F)
        };
    }

    private static int readBigEndianInt(byte[] arr, int off) {
        // A first byte of 0x80 or more yields a negative int, which both callers check for.
        return ((arr[off] & 0xFF) << 24)
                | ((arr[off + 1] & 0xFF) << 16)
                | ((arr[off + 2] & 0xFF) << 8)
                | (arr[off + 3] & 0xFF);
    }

    private static void writeBigEndianInt(byte[] arr, int off, int value) {
        arr[off]     = (byte) ((value >> 24) & 0xFF);
        arr[off + 1] = (byte) ((value >> 16) & 0xFF);
        arr[off + 2] = (byte) ((value >> 8) & 0xFF);
        arr[off + 3] = (byte) (value & 0xFF);
    }

    private static void deleteQuietly(Path p) {
        // Failures are ignored so the cleanup never replaces the exception already being thrown.
        try { Files.deleteIfExists(p); } catch (IOException ignored) { }
    }
}

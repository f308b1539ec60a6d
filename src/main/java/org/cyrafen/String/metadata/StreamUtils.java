/*
 * Static helpers that turn FFmpeg stream data into display text and small values: track labels,
 * language names, codec, pixel and sample format names, error messages, colour space and aspect
 * ratio values, and the version field of an APE header. describeTrack reads a stream's metadata
 * through readCString. readCString decodes NUL-terminated native text as UTF-8 or GBK and passes
 * valid UTF-8 through fixMojibake. If the metadata gives no usable text, describeTrack falls back
 * to languageName or the namer. The replaceable namer is the only mutable state; it is volatile,
 * so a namer set on one thread is seen by readers on others.
 */
package org.cyrafen.String.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;

/**
 * 媒体文件静态工具：编码器辅助查询（色彩空间/采样宽高比/像素格式映射）、
 * 音轨/字幕轨命名+语言识别、UTF-8/GBK 自适应编码修复、FFmpeg 错误串、APE 版本解析。
 * 唯一的状态是可替换的命名器。
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    // ---- 命名/语言策略（可替换） ----

    /** 音轨·字幕轨命名与语言名策略。默认标签为中文；可通过 {@link #setNamer} 替换。 */
    public interface TrackNamer {
        /**
         * Fallback label for an audio track, given the number passed to describeTrack.
         */
        String audioTrackName(int number);

        String subtitleTrackName(int number);

        /**
         * Label that languageName returns for a null, blank or "und" language code.
         */
        String unknownLabel();

        /**
         * Locale in which languageName renders language display names.
         */
        Locale getLocale();
    }

    private static final Charset GBK = Charset.forName("GBK");
    /**
     * Default labels put the track number after a Chinese word, so track 2 becomes "音轨 2" for
     * audio and "字幕 2" for subtitles, while language names are rendered in English.
     */
    private static final TrackNamer DEFAULT_NAMER = new TrackNamer() {
        @Override
        public String audioTrackName(int n) {
            return "音轨 " + n;
        }

        @Override
        public String subtitleTrackName(int n) {
            return "字幕 " + n;
        }

        @Override
        public String unknownLabel() {
            return "未知";
        }

        @Override
        public Locale getLocale() {
            return Locale.ENGLISH;
        }
    };
    private static volatile TrackNamer namer = DEFAULT_NAMER;

    public static void setNamer(TrackNamer n) {
        // A null argument is ignored, so the current namer stays and namer is never null.
        if (n != null)
            namer = n;
    }

    public static TrackNamer getNamer() {
        return namer;
    }

    // ---- 编码 / 轨道工具 ----

    /**
     * 取音/字幕轨道的可读名称：优先取“标题”，其次“语言码→可读语言名”，都没有就用缺省命名。
     *
     * @param trackNumber 缺省命名中使用的轨道序号
     * @param isSubtitle true 字幕轨、false 音轨（决定缺省命名）
     */
    public static String describeTrack(AVStream s, int trackNumber, boolean isSubtitle) {
        // Any exception while reading the metadata is swallowed, and the method falls through to
        // the numbered fallback name.
        try {
            AVDictionary md = s.metadata();
            if (md != null) {
                AVDictionaryEntry en = avutil.av_dict_get(md, "title", null, 0);
                if (en != null && en.value() != null) {
                    String t = readCString(en.value());
                    // An empty title is not used, and the language entry is tried next.
                    if (t != null && !t.isEmpty())
                        return t;
                }
                en = avutil.av_dict_get(md, "language", null, 0);
                if (en != null && en.value() != null) {
                    String lang = readCString(en.value());
                    // The language code is turned into a readable name, so "eng" gives "English"
                    // with the default namer.
                    if (lang != null && !lang.isEmpty())
                        return languageName(lang);
                }
            }
        } catch (Exception ignore) {
        }
        return isSubtitle ? namer.subtitleTrackName(trackNumber) : namer.audioTrackName(trackNumber);
    }

    /**
     * 从不带长度的 BytePointer 中安全读取至多 4096 字节并解码为字符串。
     * 不是合法 UTF-8 时按 GBK 解码；否则再启发式检测并修复 GBK 乱码。
     */
    public static String readCString(BytePointer p) {
        if (p == null || p.isNull())
            return null;
        int len = 0;
        // The scan for the NUL terminator stops at 4096 bytes, so a longer string is cut at that
        // length.
        while (len < 4096 && p.get(len) != 0)
            len++;
        if (len == 0)
            return "";
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++)
            buf[i] = p.get(i);
        String utf = new String(buf, UTF8);
        // Invalid UTF-8 sequences decode to U+FFFD, which is taken as the sign that the bytes are
        // GBK.
        if (utf.indexOf('\uFFFD') >= 0) {
            return new String(buf, GBK);
        }
        // Valid UTF-8 may still hold GBK text that was earlier decoded as ISO-8859-1, so
        // fixMojibake gets a chance to restore it.
        return fixMojibake(utf);
    }

    /**
     * 把 ISO 639-1/639-2 语言码转成命名器语言环境下的可读名（"ENG"→"English"）。
     * 显示名取不到时回退原始码。 给未知（und）和空码返回"未知"标签。
     */
    public static String languageName(String isoCode) {
        if (isoCode == null || isoCode.isBlank())
            return namer.unknownLabel();
        String code = isoCode.toLowerCase(Locale.ROOT);
        // "und" 是 ISO 不带语言；只回退语言码给用户毫无信息
        if ("und".equals(code))
            return namer.unknownLabel();
        // Both three-letter forms, such as "fre" and "fra", map to the two-letter tag that Locale
        // understands.
        String tag = ISO639_SHORT.get(code);
        if (tag == null && code.length() == 2)
            tag = code; // 2 位码(en/zh/fr...) 直接用 Locale 转
        if (tag == null)
            return isoCode; // 3 位也映射不出来的才给原码
        Locale l = Locale.forLanguageTag(tag);
        String name = l.getDisplayLanguage(namer.getLocale());
        // Locale returns the tag itself when it knows no name, so an unchanged result counts as a
        // miss; for example, "xx" yields "xx" and the original code is returned with the caller's
        // casing.
        return (name != null && !name.isEmpty() && !name.equalsIgnoreCase(tag)) ? name : isoCode;
    }

    /** 编码器 ID 转编码器名（avcodec_get_name）。 */
    public static String codecName(int codecId) {
        try {
            BytePointer p = avcodec.avcodec_get_name(codecId);
            // A null pointer from the call or any exception gives null.
            return p != null ? p.getString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** FFmpeg 错误码转人类可读串（av_strerror）。 */
    public static String errorString(int errnum) {
        BytePointer buf = new BytePointer(256);
        try {
            // Zero-filling the buffer lets the later NUL scan stop inside the buffer even if
            // av_strerror writes nothing.
            for (int i = 0; i < 256; i++)
                buf.put(i, (byte) 0);
            // A negative return gives a message carrying the raw code, for example "Unknown error
            // -22".
            if (avutil.av_strerror(errnum, buf, 256) < 0) {
                return "Unknown error " + errnum;
            }
            int len = 0;
            while (len < 256 && buf.get(len) != 0)
                len++;
            byte[] b = new byte[len];
            for (int i = 0; i < len; i++)
                b[i] = buf.get(i);
            return new String(b, UTF8);
        } finally {
            // The native buffer is freed in finally, including on the fallback return.
            buf.deallocate();
        }
    }

    /**
     * Monkey's Audio 版本：APE 文件头 "MAC "(4) + version(2,小端)，文件头 6 字节就够。
     *
     * @throws IOException 非 APE 或文件头不全
     */
    public static int readApeVersion(String path) throws IOException {
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            byte[] hdr = new byte[6];
            // A single read that returns fewer than six bytes is reported as an incomplete header.
            if (in.read(hdr) < 6)
                throw new IOException("APE 文件头不完整");
            if (hdr[0] != 'M' || hdr[1] != 'A' || hdr[2] != 'C' || hdr[3] != ' ')
                throw new IOException("非 APE 文件");
            // This reads a little-endian 16-bit value: bytes 0x96 and 0x0F give 0x0F96 = 3990.
            return (hdr[4] & 0xFF) | ((hdr[5] & 0xFF) << 8);
        }
    }

    /** 清除最低位，向下取到偶数。 */
    public static int alignEven(int v) {
        // This also works for negatives: 7 gives 6 and -3 gives -4, because clearing the low bit
        // rounds toward negative infinity in two's complement.
        return v & ~1;
    }

    // ---- libavutil 枚举→字符串映射 ----

    private static final java.nio.charset.Charset UTF8 = java.nio.charset.StandardCharsets.UTF_8;

    /** 像素格式枚举 → 字符串（AV_PIX_FMT_* 常量）。 */
    public static String pixelFormatName(int fmt) {
        try {
            BytePointer s = org.bytedeco.ffmpeg.global.avutil.av_get_pix_fmt_name(fmt);
            // A null result or any Throwable falls back to "yuv420p".
            return s != null && !s.isNull() ? s.getString() : "yuv420p";
        } catch (Throwable t) {
            return "yuv420p";
        }
    }

    /**
     * 按编码器 ID 判断是否为这里识别的几种字幕编码器。
     */
    public static boolean isSubtitleCodec(int codecId) {
        // Only these seven IDs count as subtitle codecs, and every other ID returns false.
        return codecId == 94230 || codecId == 94212 || codecId == 94225
                || codecId == 94216 || codecId == 94210 || codecId == 94214
                || codecId == 94208;
    }

    /** short[] 数组转 Java 风格字面量字符串（日志用）。 */
    public static String shortArrayToString(short[] arr) {
        // An empty array gives "[]", and a null array throws NullPointerException at arr.length.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < arr.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(arr[i]);
        }
        sb.append("]");
        return sb.toString();
    }

    /** 采样格式枚举 → 字符串码。 */
    public static String sampleFormatName(int fmt) {
        return switch (fmt) {
            case 0 -> "U8";      // AV_SAMPLE_FMT_U8
            case 1 -> "S16";     // AV_SAMPLE_FMT_S16
            case 2 -> "S32";     // AV_SAMPLE_FMT_S32
            case 3 -> "FLT";     // AV_SAMPLE_FMT_FLT
            case 4 -> "DBL";     // AV_SAMPLE_FMT_DBL
            case 5 -> "U8P";     // AV_SAMPLE_FMT_U8P
            case 6 -> "S16P";    // AV_SAMPLE_FMT_S16P
            case 7 -> "S32P";    // AV_SAMPLE_FMT_S32P
            case 8 -> "FLTP";    // AV_SAMPLE_FMT_FLTP
            case 9 -> "DBLP";    // AV_SAMPLE_FMT_DBLP
            case 10 -> "S64";    // AV_SAMPLE_FMT_S64
            case 11 -> "S64P";   // AV_SAMPLE_FMT_S64P
            // Values outside 0 to 11 keep the raw number in the text, for example "UNKNOWN(12)".
            default -> "UNKNOWN(" + fmt + ")";
        };
    }

    /**
     * 色彩空间归并：FFmpeg AV_COL_SPC_* 归到 1(BT.709)、5(BT.601)、7、9(BT.2020)，其余按 5 处理。
     */
    public static int mapColorSpace(int avcol) {
        try {
            return switch (avcol) {
                case 1 -> 1; // BT.709
                case 5, 6 -> 5; // BT.601
                case 7 -> 7; // SMPTE 240M
                case 9, 10 -> 9; // BT.2020 (CL/NCL)
                // Every unlisted value, for example 0 or 2, becomes 5 (BT.601).
                default -> 5;
            };
        } catch (Throwable t) {
            return 5;
        }
    }

    /**
     * 取样的像素宽高比，校验在 [0.5,2.0] 内才采纳，否则返回 1.0。
     */
    public static double sampleAspectRatio(AVCodecParameters par) {
        try {
            if (par == null)
                return 1.0;
            AVRational sar = par.sample_aspect_ratio();
            // A missing or non-positive numerator or denominator, such as 0/1, gives square
            // pixels.
            if (sar == null || sar.num() <= 0 || sar.den() <= 0)
                return 1.0;
            double ratio = avutil.av_q2d(sar);
            // For example, 4/3 gives about 1.333 and is kept, while 3/1 gives 3.0, which is
            // outside the range, so 1.0 is returned.
            return (ratio >= 0.5 && ratio <= 2.0) ? ratio : 1.0;
        } catch (Exception e) {
            return 1.0;
        }
    }

    /** A Latin accent next to an ASCII letter, as in "Français". */
    private static final Pattern LATIN_ACCENT = Pattern.compile("[A-Za-z][\\u0080-\\u00FF]|[\\u0080-\\u00FF][A-Za-z]");

    /**
     * 修复被当作 ISO-8859-1 解码的 GBK 文本：若所有字符都不超过 U+00FF 且含有高位字符，
     * 就把它们还原成原始字节并按 GBK 重新解码；结果含 U+FFFD 则保留原串。
     */
    private static String fixMojibake(String s) {
        if (s == null)
            return null;
        boolean hasHigh = false;
        // Any character above U+00FF shows the text did not come from an ISO-8859-1 decode, so the
        // string is returned untouched.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80)
                continue;
            if (c > 0xFF)
                return s;
            hasHigh = true;
        }
        // Pure ASCII needs no repair. A Latin accent sits next to an ASCII letter ("Français"),
        // where GBK byte pairs do not, so such text is kept as it is.
        if (!hasHigh || LATIN_ACCENT.matcher(s).find())
            return s;
        try {
            // Each char up to U+00FF maps back to exactly one byte in ISO-8859-1, which restores
            // the original bytes for the GBK decode.
            String fixed = new String(s.getBytes(StandardCharsets.ISO_8859_1), GBK);
            // If the restored bytes are not valid GBK, the result holds U+FFFD and the input
            // string is kept.
            return fixed.indexOf('\uFFFD') >= 0 ? s : fixed;
        } catch (Exception e) {
            return s;
        }
    }

    // ---- ISO 639 三位码→两位码映射 ----

    private static final Map<String, String> ISO639_SHORT = Map.ofEntries(
            Map.entry("eng", "en"), Map.entry("zho", "zh"), Map.entry("chi", "zh"),
            Map.entry("jpn", "ja"), Map.entry("kor", "ko"), Map.entry("fra", "fr"),
            Map.entry("fre", "fr"), Map.entry("deu", "de"), Map.entry("ger", "de"),
            Map.entry("spa", "es"), Map.entry("ita", "it"), Map.entry("rus", "ru"),
            Map.entry("por", "pt"), Map.entry("ara", "ar"), Map.entry("hin", "hi"),
            Map.entry("tha", "th"), Map.entry("vie", "vi"), Map.entry("nld", "nl"),
            Map.entry("dut", "nl"), Map.entry("pol", "pl"), Map.entry("ukr", "uk"),
            Map.entry("tur", "tr"));

}

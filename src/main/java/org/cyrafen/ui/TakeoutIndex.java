package org.cyrafen.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.cyrafen.app.FileScanner;
import org.cyrafen.util.Log;

/**
 * Google Takeout 导出索引。
 *
 * <p>遍历导出目录，把每个媒体文件与同目录下的 Google 相册 JSON 附属文件配对：
 * {@code photoTakenTime.timestamp}（秒）为拍摄时间，{@code geoData}（缺省时 {@code geoDataExif}）为位置。
 * 含相册元数据（{@code metadata.json}：有 title、无 photoTakenTime，或旧版 albumData）的目录计为一个相册。</p>
 *
 * <p>附属文件的命名：{@code IMG.jpg.json}、{@code IMG.jpg.supplemental-metadata.json}；
 * 重名副本 {@code IMG(1).jpg} 对应 {@code IMG.jpg(1).json}；编辑版 {@code IMG-edited.jpg} 沿用原图的；
 * 文件名过长被截断时按 JSON 内的 title 匹配。</p>
 */
public final class TakeoutIndex {

    /** 重名副本：基名 + (n) + 扩展名。 */
    private static final Pattern DUPLICATE = Pattern.compile("^(.*)\\((\\d+)\\)(\\.[^.]*)?$");
    /**
     * Inserted before ".json", or before the "(n)" of a duplicate, as in
     * img.jpg.supplemental-metadata(1).json.
     */
    private static final String SUPPLEMENTAL = ".supplemental-metadata";
    /**
     * Matched at the end of the base name, before the extension.
     */
    private static final String EDITED = "-edited";

    private TakeoutIndex() {}

    /** 解析导出根目录；遍历失败时抛出（调用方在后台线程上调用）。单个 JSON 读不了只记日志。 */
    public static Result parse(Path takeoutRoot) throws IOException {
        // 按目录归组，目录内的附属文件只与同目录媒体配对
        Map<Path, List<Path>> mediaByDir = new TreeMap<>();
        Map<Path, List<Path>> jsonByDir = new TreeMap<>();
        // Files.walk also yields the root and subdirectories, which isRegularFile filters out;
        // try-with-resources closes the walk stream.
        try (Stream<Path> stream = Files.walk(takeoutRoot)) {
            for (Path p : (Iterable<Path>) stream::iterator) {
                if (!Files.isRegularFile(p)) continue;
                String lower = p.getFileName().toString().toLowerCase(Locale.ROOT);
                // The extension test ignores case, so .JSON files count; files that are neither
                // JSON nor media by FileScanner are ignored.
                if (lower.endsWith(".json")) {
                    jsonByDir.computeIfAbsent(p.getParent(), k -> new ArrayList<>()).add(p);
                } else if (FileScanner.isMediaFile(p)) {
                    mediaByDir.computeIfAbsent(p.getParent(), k -> new ArrayList<>()).add(p);
                }
            }
        }

        Map<Path, Record> records = new LinkedHashMap<>();
        int mediaCount = 0;
        int metadataCount = 0;
        int albumCount = 0;
        // Taking the union of both key sets means a directory holding only JSON files is still
        // visited, so its sidecars and album files are counted.
        Set<Path> dirs = new TreeSet<>(mediaByDir.keySet());
        dirs.addAll(jsonByDir.keySet());
        for (Path dir : dirs) {
            Map<String, Record> sidecarByName = new HashMap<>();   // 小写文件名 → 记录
            Map<String, Record> sidecarByTitle = new HashMap<>();  // 小写 title → 记录；重复 title 记 null
            boolean album = false;
            for (Path json : jsonByDir.getOrDefault(dir, List.of())) {
                Map<String, Object> obj;
                try {
                    Object v = new JsonReader(Files.readString(json, StandardCharsets.UTF_8)).readDocument();
                    // A document whose top level is not an object is skipped without a log line
                    // and is not counted.
                    if (!(v instanceof Map<?, ?>)) continue;
                    obj = castMap(v);
                } catch (Exception e) {
                    Log.warn(() -> "[PV-TAKEOUT] 附属文件无法解析，跳过: " + json + " → " + e.getMessage());
                    continue;
                }
                // Either time key marks a media sidecar and counts it. One with only creationTime
                // gets a Record with timestamp 0.
                if (obj.containsKey("photoTakenTime") || obj.containsKey("creationTime")) {
                    Record r = toRecord(obj);
                    metadataCount++;
                    // The lowercase JSON file name is the key that findSidecar rebuilds from the
                    // media name.
                    sidecarByName.put(json.getFileName().toString().toLowerCase(Locale.ROOT), r);
                    if (obj.get("title") instanceof String t) {
                        String key = t.toLowerCase(Locale.ROOT);
                        // A second sidecar with the same title stores null, and later ones keep it
                        // null, so an ambiguous title matches nothing. For example, two sidecars
                        // titled IMG.jpg leave img.jpg mapped to null.
                        sidecarByTitle.put(key, sidecarByTitle.containsKey(key) ? null : r);
                    }
                } else if (obj.containsKey("albumData") || obj.get("title") instanceof String) {
                    album = true;
                }
            }
            // A folder counts as one album however many album files it holds.
            if (album) albumCount++;
            for (Path media : mediaByDir.getOrDefault(dir, List.of())) {
                mediaCount++;
                // Every media file gets an entry, null when no sidecar matched. Entries follow
                // sorted directory order, then walk order inside each directory.
                records.put(media, findSidecar(media.getFileName().toString(), sidecarByName, sidecarByTitle));
            }
        }
        // Effectively final copies for the logging lambda.
        final int m = mediaCount, md = metadataCount, a = albumCount;
        Log.info(() -> "[PV-TAKEOUT] 索引完成: 媒体=" + m + " 附属文件=" + md + " 相册=" + a + " 根=" + takeoutRoot);
        return new Result(records, mediaCount, metadataCount, albumCount);
    }

    /** 依次试：同名 .json / .supplemental-metadata.json，重名副本，编辑版的原图，JSON 内 title。无则 null。 */
    private static Record findSidecar(String name, Map<String, Record> byName, Map<String, Record> byTitle) {
        // Names are compared in lower case, so IMG.JPG finds img.jpg.json.
        String lower = name.toLowerCase(Locale.ROOT);
        // Example: img.jpg tries img.jpg.json, then img.jpg.supplemental-metadata.json.
        Record r = byName.get(lower + ".json");
        if (r == null) r = byName.get(lower + SUPPLEMENTAL + ".json");
        if (r != null) return r;

        // Example: img(1).jpg splits into img, 1 and .jpg, then tries img.jpg(1).json and
        // img.jpg.supplemental-metadata(1).json.
        Matcher dup = DUPLICATE.matcher(lower);
        if (dup.matches()) {
            // Without an extension group, img(2) looks for img(2).json, the same key the first
            // step already tried.
            String original = dup.group(1) + (dup.group(3) != null ? dup.group(3) : "");
            String n = "(" + dup.group(2) + ")";
            r = byName.get(original + n + ".json");
            if (r == null) r = byName.get(original + SUPPLEMENTAL + n + ".json");
            if (r != null) return r;
        }

        int dot = lower.lastIndexOf('.');
        // dot > 0 keeps a leading dot as part of the base name, so .hidden has no extension.
        String base = dot > 0 ? lower.substring(0, dot) : lower;
        if (base.endsWith(EDITED)) {
            // The original name is retried through every step, duplicates and title included:
            // img(1)-edited.jpg becomes img(1).jpg and then finds img.jpg(1).json. The edited
            // name's own title is never looked up.
            return findSidecar(base.substring(0, base.length() - EDITED.length())
                    + (dot > 0 ? lower.substring(dot) : ""), byName, byTitle);
        }
        // As a last resort for names shortened on export, the whole lowercase file name is looked
        // up among the sidecar titles; this gives null for no match or an ambiguous one.
        return byTitle.get(lower);
    }

    private static Record toRecord(Map<String, Object> obj) {
        // Stays 0 without a photoTakenTime object, which Record.hasTimestamp reads as no time.
        long ts = 0;
        if (obj.get("photoTakenTime") instanceof Map<?, ?> taken) {
            ts = toLong(taken.get("timestamp"));
        }
        double[] geo = geo(obj.get("geoData"));
        // geoDataExif is used only when geoData is missing, is not an object, or is at 0,0.
        if (geo == null) geo = geo(obj.get("geoDataExif"));
        return geo == null ? new Record(ts, false, 0, 0, 0) : new Record(ts, true, geo[0], geo[1], geo[2]);
    }

    /** Takeout 无位置时写 0,0；视为没有位置。 */
    private static double[] geo(Object v) {
        // Only exactly 0,0 is dropped. Missing or unparsable fields read as 0, so an object
        // lacking both coordinates also gives null, and a missing altitude gives 0.
        if (!(v instanceof Map<?, ?> g)) return null;
        double lat = toDouble(g.get("latitude"));
        double lon = toDouble(g.get("longitude"));
        if (lat == 0 && lon == 0) return null;
        return new double[]{lat, lon, toDouble(g.get("altitude"))};
    }

    private static long toLong(Object v) {
        try {
            // A string is trimmed and parsed as a whole number, so "1.5e9" gives 0. A JsonReader
            // number is a Double, and longValue drops its fraction. Other types give 0.
            if (v instanceof String s) return Long.parseLong(s.trim());
            if (v instanceof Number n) return n.longValue();
        } catch (NumberFormatException ignored) { }
        return 0;
    }

    private static double toDouble(Object v) {
        try {
            // Numbers and numeric strings are accepted; null, other types and unparsable text give
            // 0.
            if (v instanceof Number n) return n.doubleValue();
            if (v instanceof String s) return Double.parseDouble(s.trim());
        } catch (NumberFormatException ignored) { }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object v) {
        // JsonReader builds every object with String keys, and this unchecked cast relies on that.
        return (Map<String, Object>) v;
    }

    /** 解析结果。记录按媒体文件（遍历得到的路径，位于根下）索引；值为 null 表示没有附属文件，只复制。 */
    public static final class Result {
        private final Map<Path, Record> records;
        private final int mediaCount;
        private final int metadataCount;
        private final int albumCount;

        Result(Map<Path, Record> records, int mediaCount, int metadataCount, int albumCount) {
            this.records = records;
            this.mediaCount = mediaCount;
            this.metadataCount = metadataCount;
            this.albumCount = albumCount;
        }

        public Map<Path, Record> getRecords() { return records; }
        /**
         * mediaCount equals the number of record entries; metadataCount counts every parsed
         * sidecar, matched or not.
         */
        public int getMediaCount() { return mediaCount; }
        public int getMetadataCount() { return metadataCount; }
        public int getAlbumCount() { return albumCount; }
    }

    /** 一个附属文件的内容：拍摄时间（epoch 秒，0 = 无）与位置。 */
    public static final class Record {
        private final long timestamp;
        private final boolean location;
        private final double latitude;
        private final double longitude;
        private final double altitude;

        /**
         * When location is false, all three coordinates are 0 and carry no meaning.
         */
        Record(long timestamp, boolean location, double latitude, double longitude, double altitude) {
            this.timestamp = timestamp;
            this.location = location;
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
        }

        /**
         * Only a positive value counts, so 0 from a missing field and any negative time both mean
         * no timestamp.
         */
        public boolean hasTimestamp() { return timestamp > 0; }
        public long getTimestamp() { return timestamp; }
        public boolean hasLocation() { return location; }
        public double getLatitude() { return latitude; }
        public double getLongitude() { return longitude; }
        public double getAltitude() { return altitude; }
    }

    /** 最简 JSON 读取：对象 → Map，数组 → List，字符串，数字 → Double，true/false，null。 */
    private static final class JsonReader {
        /**
         * s is the whole document and pos the shared cursor. Each read method starts at its
         * value's first character and leaves pos just past what it consumed.
         */
        private final String s;
        private int pos;

        JsonReader(String s) { this.s = s; }

        Object readDocument() {
            Object v = readValue();
            skipWs();
            // Anything but whitespace after the first value is an error.
            if (pos != s.length()) throw error("多余内容");
            return v;
        }

        private Object readValue() {
            skipWs();
            if (pos >= s.length()) throw error("意外结尾");
            char c = s.charAt(pos);
            // The first character picks the kind of value; anything else goes to readNumber, which
            // throws if no number character follows.
            switch (c) {
                case '{': return readObject();
                case '[': return readArray();
                case '"': return readString();
                // expect checks the whole word, so input such as tru or nul fails.
                case 't': expect("true"); return Boolean.TRUE;
                case 'f': expect("false"); return Boolean.FALSE;
                case 'n': expect("null"); return null;
                default: return readNumber();
            }
        }

        private Map<String, Object> readObject() {
            Map<String, Object> m = new LinkedHashMap<>();
            // Skips the opening brace.
            pos++;
            skipWs();
            if (peek() == '}') { pos++; return m; }
            while (true) {
                skipWs();
                // A trailing comma fails here: {"a":1,} reaches '}' where a key should be.
                if (peek() != '"') throw error("缺少键");
                String key = readString();
                skipWs();
                if (peek() != ':') throw error("缺少 ':'");
                pos++;
                // A repeated key keeps its last value.
                m.put(key, readValue());
                skipWs();
                char c = peek();
                // The separator is consumed before it is checked, so pos is past the '}' on
                // return.
                pos++;
                if (c == '}') return m;
                if (c != ',') throw error("缺少 ',' 或 '}'");
            }
        }

        private List<Object> readArray() {
            List<Object> list = new ArrayList<>();
            pos++;
            skipWs();
            if (peek() == ']') { pos++; return list; }
            while (true) {
                // A trailing comma, as in [1,], reaches readValue with ']' and fails in
                // readNumber.
                list.add(readValue());
                skipWs();
                char c = peek();
                pos++;
                if (c == ']') return list;
                if (c != ',') throw error("缺少 ',' 或 ']'");
            }
        }

        private String readString() {
            StringBuilder sb = new StringBuilder();
            // Skips the opening quote. Every character other than a backslash, raw control
            // characters included, is copied as is.
            pos++;
            while (true) {
                if (pos >= s.length()) throw error("字符串未结束");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (pos >= s.length()) throw error("转义未结束");
                char e = s.charAt(pos++);
                switch (e) {
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'u' -> {
                        if (pos + 4 > s.length()) throw error("\\u 转义不完整");
                        // Four hex digits become one UTF-16 unit, so a surrogate pair arrives as
                        // two escapes. Bad hex throws NumberFormatException, which parse catches
                        // with the other failures.
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> sb.append(e);   // \" \\ \/
                }
            }
        }

        private Double readNumber() {
            // Takes the longest run of number characters and leaves validation to Double.valueOf,
            // so 1-2 throws there. Ten-digit second counts are far below 2^53 and stay exact as a
            // Double.
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            if (start == pos) throw error("无法识别的值");
            return Double.valueOf(s.substring(start, pos));
        }

        private void expect(String word) {
            if (!s.startsWith(word, pos)) throw error("应为 " + word);
            pos += word.length();
        }

        private char peek() {
            // Throws at the end of input, so callers need no bounds check before reading a
            // separator.
            if (pos >= s.length()) throw error("意外结尾");
            return s.charAt(pos);
        }

        private void skipWs() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        private IllegalArgumentException error(String what) {
            // Returned rather than thrown, so call sites read throw error(...); the message
            // includes pos to locate the problem.
            return new IllegalArgumentException("JSON " + what + "（位置 " + pos + "）");
        }
    }
}

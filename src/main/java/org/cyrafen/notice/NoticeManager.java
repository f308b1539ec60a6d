/*
 * Holds the current list of notices, fetched over HTTP from the configured URL, with a local JSON
 * cache as the fallback. It also records the notice ids the user has dismissed in an append-only
 * text file in the config directory. A single, lazily created instance loads the dismissed ids
 * when it is built. fetchNoticesAsync then replaces the volatile notice list on a background
 * thread, and readers such as getUnread filter that list against the dismissed set. Notice JSON is
 * read by a small scanner that splits out brace-balanced objects and pulls string fields by key,
 * including per-language title_ and body_ variants that NoticeItem resolves for a language code.
 */
package org.cyrafen.notice;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.cyrafen.app.AppInfo;
import org.cyrafen.util.Log;

public final class NoticeManager {

    /**
     * When built by parseNotices, every text field is non-null; a missing field becomes an empty
     * string.
     */
    public record NoticeItem(String id, String date, String title, String body, String url,
                             Map<String, String> titleTranslations, Map<String, String> bodyTranslations) {
        /**
         * Both maps are replaced with immutable copies, and null becomes an empty map, so lookups
         * in pickLocalized never hit a null map.
         */
        public NoticeItem {
            titleTranslations = titleTranslations == null ? Map.of() : Map.copyOf(titleTranslations);
            bodyTranslations = bodyTranslations == null ? Map.of() : Map.copyOf(bodyTranslations);
        }

        public String localizedTitle(String lang) {
            return pickLocalized(titleTranslations, title, lang);
        }

        public String localizedBody(String lang) {
            return pickLocalized(bodyTranslations, body, lang);
        }

        /**
         * The lookup order runs from the exact code, to the part before the first dash, to "en",
         * and then to the base field. For example, "pt-BR" tries "pt-BR", then "pt", then "en",
         * then the base text. For "zh-CN", after "zh-CN" and "zh" miss, the base text is returned
         * and "en" is never tried.
         */
        private static String pickLocalized(Map<String, String> translations, String fallback, String lang) {
            if (lang != null && !lang.isBlank()) {
                String exact = translations.get(lang);
                if (exact != null) return exact;
                int dash = lang.indexOf('-');
                // A dash must come after at least one character, so a code such as "-x" skips the
                // parent lookup.
                if (dash > 0) {
                    String parent = translations.get(lang.substring(0, dash));
                    if (parent != null) return parent;
                }
            }
            if (isChineseLocale(lang)) return fallback;
            String english = translations.get("en");
            if (english != null) return english;
            return fallback;
        }

        /**
         * The code is trimmed and lowercased, so " ZH-CN " matches; "zh-TW" is not in the set and
         * falls through to the "en" lookup.
         */
        private static boolean isChineseLocale(String lang) {
            if (lang == null) return false;
            String lowered = lang.trim().toLowerCase(Locale.ROOT);
            return lowered.equals("zh")
                    || lowered.equals("zh-hans")
                    || lowered.equals("zh-cn")
                    || lowered.equals("zh-sg");
        }
    }

    /**
     * Only the two synchronized static methods read or write this field, so concurrent first calls
     * create a single instance.
     */
    private static NoticeManager instance;

    public static synchronized NoticeManager getInstance() {
        if (instance == null) {
            instance = new NoticeManager();
        }
        return instance;
    }

    /**
     * Unlike getInstance, this never creates the manager and returns null until getInstance has
     * run.
     */
    public static synchronized NoticeManager existingInstance() {
        return instance;
    }

    /**
     * Volatile so that a list assigned on the background fetch thread is seen by UI readers; each
     * update swaps in a whole new list.
     */
    private volatile List<NoticeItem> notices = List.of();
    /**
     * Filled once in the constructor and then only added to by dismiss, so later outside edits to
     * the file are not seen.
     */
    private final Set<String> dismissedIds = new HashSet<>();

    private NoticeManager() {
        loadDismissed();
    }

    public CompletableFuture<Void> fetchNoticesAsync() {
        // The future completes normally even when fetching fails, because every exception is
        // caught and logged. An empty URL, a non-200 status or an exception all fall back to the
        // cache.
        return CompletableFuture.runAsync(() -> {
            String url = AppInfo.getNoticesUrl();
            if (url.isEmpty()) {
                Log.info(() -> "[PV-NOTICE] noticesUrl 为空，跳过拉取");
                loadCache();
                return;
            }
            try {
                // The same timeout in seconds from AppInfo bounds both the connection and the
                // whole request.
                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(AppInfo.getUpdateTimeout()))
                        .build();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(AppInfo.getUpdateTimeout()))
                        .GET()
                        .build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    String body = response.body();
                    notices = parseNotices(body);
                    // The raw body, not the parsed list, is cached, so loadCache later parses it
                    // the same way.
                    persistCache(body);
                    Log.info(() -> "[PV-NOTICE] 拉取成功，共 " + notices.size() + " 条通知");
                } else {
                    Log.warn(() -> "[PV-NOTICE] HTTP " + response.statusCode() + "，回退读缓存");
                    loadCache();
                }
            } catch (Exception e) {
                Log.warn(() -> "[PV-NOTICE] 拉取失败：" + e.getMessage() + "，回退读缓存");
                loadCache();
            }
        });
    }

    public List<NoticeItem> getNotices() {
        return notices;
    }

    /**
     * Scans in list order and returns null when the list is empty or every notice is dismissed.
     */
    public NoticeItem getFirstUnread() {
        for (NoticeItem n : notices) {
            if (!dismissedIds.contains(n.id())) return n;
        }
        return null;
    }

    /**
     * Builds a new list on each call, keeping the notices' order.
     */
    public List<NoticeItem> getUnread() {
        List<NoticeItem> unread = new ArrayList<>();
        for (NoticeItem n : notices) {
            if (!dismissedIds.contains(n.id())) unread.add(n);
        }
        return unread;
    }

    public boolean isDismissed(String id) {
        return dismissedIds.contains(id);
    }

    /**
     * Null and empty ids are ignored. Dismissing an id twice appends it to the file twice, but the
     * set collapses the copies when it is loaded.
     */
    public void dismiss(String id) {
        if (id == null || id.isEmpty()) return;
        dismissedIds.add(id);
        persistDismissed(id);
    }

    /**
     * Returns null when there is no config directory, and the callers then skip reading or writing
     * without a warning.
     */
    private Path dismissedFile() {
        Path dir = AppInfo.getConfigDir();
        return dir != null ? dir.resolve("notices-dismissed.txt") : null;
    }

    private void loadDismissed() {
        // The set is cleared first; readAllLines reads the whole file before any id is added, so a
        // read failure leaves the set empty and only logs a warning.
        dismissedIds.clear();
        try {
            Path file = dismissedFile();
            if (file != null && Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty()) dismissedIds.add(trimmed);
                }
            }
        } catch (Exception e) {
            Log.warn(() -> "[PV-NOTICE] 读取 dismissed 记录失败：" + e.getMessage());
        }
    }

    private void persistDismissed(String id) {
        try {
            Path file = dismissedFile();
            if (file != null) {
                Files.createDirectories(file.getParent());
                // CREATE with APPEND adds one line per call and creates the file on first use.
                Files.writeString(file, id + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Exception e) {
            Log.warn(() -> "[PV-NOTICE] 写入 dismissed 记录失败：" + e.getMessage());
        }
    }

    private Path cacheFile() {
        Path dir = AppInfo.getConfigDir();
        return dir != null ? dir.resolve("notices-cache.json") : null;
    }

    private void persistCache(String json) {
        try {
            Path file = cacheFile();
            if (file != null) {
                Files.createDirectories(file.getParent());
                // The default options truncate the file, so the cache always holds only the last
                // successful response.
                Files.writeString(file, json, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Log.warn(() -> "[PV-NOTICE] 写缓存失败：" + e.getMessage());
        }
    }

    private void loadCache() {
        try {
            Path file = cacheFile();
            // With no cache file, notices keeps its current value, which is the empty list at
            // startup.
            if (file != null && Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                notices = parseNotices(json);
                Log.info(() -> "[PV-NOTICE] 从缓存加载 " + notices.size() + " 条通知");
            }
        } catch (Exception e) {
            Log.warn(() -> "[PV-NOTICE] 读缓存失败：" + e.getMessage());
        }
    }

    // ── Minimal JSON parser ──

    static List<NoticeItem> parseNotices(String json) {
        List<NoticeItem> result = new ArrayList<>();
        if (json == null || json.isBlank()) return result;

        // Each pass finds the next '{', then walks forward counting depth to find its matching
        // '}'. Any text outside objects, such as enclosing array brackets or commas, is skipped by
        // the indexOf search.
        int pos = 0;
        while (true) {
            int start = json.indexOf('{', pos);
            if (start < 0) break;
            int depth = 0;
            int end = -1;
            // Quotes and backslash escapes are tracked so that braces inside string values do not
            // change the depth. For example, the object {"body":"a}b"} still ends at its last
            // brace.
            boolean inString = false;
            boolean escaped = false;
            for (int i = start; i < json.length(); i++) {
                char c = json.charAt(i);
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else {
                        if (c == '\\') {
                            escaped = true;
                        } else if (c == '"') {
                            inString = false;
                        }
                    }
                } else if (c == '"') {
                    inString = true;
                } else if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    depth--;
                    if (depth == 0) {
                        end = i;
                        break;
                    }
                }
            }
            // An object with no matching close ends the parse; items already found are kept.
            if (end < 0) break;

            String obj = json.substring(start, end + 1);
            String id = extractField(obj, "id");
            String date = extractField(obj, "date");
            String title = extractField(obj, "title");
            String body = extractField(obj, "body");
            String url = extractField(obj, "url");

            // Objects without a non-empty id are dropped, and other missing fields default to
            // empty strings.
            if (id != null && !id.isEmpty()) {
                Map<String, String> titleTranslations = parseTranslations(obj, "title_");
                Map<String, String> bodyTranslations = parseTranslations(obj, "body_");
                result.add(new NoticeItem(
                        id,
                        date != null ? date : "",
                        title != null ? title : "",
                        body != null ? body : "",
                        url != null ? url : "",
                        titleTranslations,
                        bodyTranslations));
            }

            // Scanning resumes after the closing brace, so objects nested inside a matched object
            // are never emitted as notices of their own.
            pos = end + 1;
        }
        return result;
    }

    /**
     * Walks every quoted token in the object and treats it as a key only when a colon and a string
     * value follow. Matching keys lose the prefix and have underscores turned into dashes, so
     * "title_zh_TW" becomes "zh-TW". The plain "title" key never matches, because it lacks the
     * trailing underscore.
     */
    private static Map<String, String> parseTranslations(String obj, String prefix) {
        Map<String, String> translations = new LinkedHashMap<>();
        int pos = 0;
        while (true) {
            int keyStart = obj.indexOf('"', pos);
            if (keyStart < 0) break;
            int keyEnd = obj.indexOf('"', keyStart + 1);
            if (keyEnd < 0) break;
            String key = obj.substring(keyStart + 1, keyEnd);
            int cursor = keyEnd + 1;
            while (cursor < obj.length() && Character.isWhitespace(obj.charAt(cursor))) {
                cursor++;
            }
            // A token with no colon after it is a value rather than a key, so scanning moves past
            // its closing quote.
            if (cursor >= obj.length() || obj.charAt(cursor) != ':') {
                pos = keyEnd + 1;
                continue;
            }
            cursor++;
            while (cursor < obj.length() && Character.isWhitespace(obj.charAt(cursor))) {
                cursor++;
            }
            // A non-string value, such as a number or an object, is skipped by resuming the scan
            // at its first character.
            if (cursor >= obj.length() || obj.charAt(cursor) != '"') {
                pos = cursor;
                continue;
            }

            ParsedString value = parseJsonString(obj, cursor + 1);
            // An unterminated string value ends the scan, and the translations found so far are
            // returned.
            if (value == null) break;
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                translations.put(key.substring(prefix.length()).replace('_', '-'), value.value());
            }
            pos = value.end();
        }
        return translations;
    }

    /**
     * Looks only at the first occurrence of the quoted key. If that occurrence is not followed by
     * a colon and a string, the result is null and no later occurrence is tried.
     */
    private static String extractField(String obj, String key) {
        String marker = "\"" + key + "\"";
        int idx = obj.indexOf(marker);
        if (idx < 0) return null;
        int cursor = idx + marker.length();
        while (cursor < obj.length() && Character.isWhitespace(obj.charAt(cursor))) {
            cursor++;
        }
        if (cursor >= obj.length() || obj.charAt(cursor) != ':') return null;
        cursor++;
        while (cursor < obj.length() && Character.isWhitespace(obj.charAt(cursor))) {
            cursor++;
        }
        if (cursor >= obj.length() || obj.charAt(cursor) != '"') return null;
        int start = cursor + 1;
        ParsedString value = parseJsonString(obj, start);
        return value == null ? null : value.value();
    }

    /**
     * start is the index just after the opening quote. The result holds the decoded text and the
     * index just past the closing quote, or null if the string never closes.
     */
    private static ParsedString parseJsonString(String obj, int start) {
        StringBuilder sb = new StringBuilder();
        int i = start;
        while (i < obj.length()) {
            char c = obj.charAt(i++);
            // A backslash that is the last character fails this test, is appended as-is, and the
            // loop then ends with null.
            if (c == '\\' && i < obj.length()) {
                char n = obj.charAt(i++);
                switch (n) {
                    case '"' -> sb.append('"');
                    case '\\' -> sb.append('\\');
                    case '/' -> sb.append('/');
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'u' -> {
                        // With fewer than four characters left, or a non-hex digit, only the
                        // letter u is appended, and the following characters are read as plain
                        // text.
                        int code = i + 4 <= obj.length() ? parseHex4(obj, i) : -1;
                        if (code >= 0) {
                            sb.append((char) code);
                            i += 4;
                        } else {
                            sb.append(n);
                        }
                    }
                    // Escapes not listed, such as \b, keep just the letter after the backslash.
                    default -> sb.append(n);
                }
                continue;
            }
            if (c == '"') {
                return new ParsedString(sb.toString(), i);
            }
            sb.append(c);
        }
        return null;
    }

    /**
     * The caller ensures four characters exist; "00ff" gives 0, 0, 15 and then 255, while any
     * non-hex digit returns -1.
     */
    private static int parseHex4(String s, int from) {
        int v = 0;
        for (int k = 0; k < 4; k++) {
            int d = Character.digit(s.charAt(from + k), 16);
            if (d < 0) return -1;
            v = v * 16 + d;
        }
        return v;
    }

    /**
     * end points past the closing quote, so the callers resume scanning there.
     */
    private record ParsedString(String value, int end) {
    }
}

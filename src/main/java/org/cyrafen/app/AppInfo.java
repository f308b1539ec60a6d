/*
 * Holds process-wide, read-only application metadata and the install folder layout, all fixed once
 * by the static initializer. The initializer first works out the app root from where this class
 * was loaded. It then loads the bundled /app.properties from the classpath and lets
 * root/config/app.properties override individual keys. The getters read the merged properties with
 * hard-coded defaults, and the folder getters resolve fixed subfolders under the root, returning
 * null when no root was found.
 */
package org.cyrafen.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

public final class AppInfo {

    /**
     * Shared by every getter and filled only in the static block, so later reads see the merged
     * embedded and external values.
     */
    private static final Properties props = new Properties();
    /**
     * Null only when resolveAppRoot returned null; every folder getter then returns null as well.
     */
    private static final Path baseDir;

    // ── 数据库文件名常量 ──────────────────────────────────────────────
    public static final String DB_FILE = "cyrafen.db";
    public static final String DB_WAL_FILE = "cyrafen.db-wal";
    public static final String DB_SHM_FILE = "cyrafen.db-shm";
    /** 三个数据库文件名的不可变列表。 */
    public static final List<String> DB_FILES = List.of(DB_FILE, DB_WAL_FILE, DB_SHM_FILE);

    static {
        // Declared outside the try so that an IOException while loading properties still leaves
        // the already resolved root in baseDir.
        Path root = null;
        try {
            // 1) 先算出 baseDir（加载配置文件需要它）
            root = resolveAppRoot();
            // 2) 嵌入式默认值
            try (InputStream in = AppInfo.class.getResourceAsStream("/app.properties")) {
                // With no embedded resource, nothing is loaded here and each getter falls back to
                // its own default.
                if (in != null) {
                    props.load(in);
                }
            }
            // 3) 外置覆盖
            if (root != null) {
                // Read after the embedded file, so its keys replace earlier values while keys it
                // omits keep the embedded ones.
                Path external = root.resolve("config").resolve("app.properties");
                if (Files.exists(external)) {
                    loadPropertiesFile(external, props);
                }
            }
        } catch (IOException ignored) {
        }
        baseDir = root;
    }

    private AppInfo() {
    }

    /**
     * 判断是否为主数据库相关文件，如 cyrafen.db/.db-wal/.db-shm/.db-journal。
     */
    public static boolean isDatabaseFile(String name) {
        // Prefix match, so any name starting with cyrafen.db counts, not only the three in
        // DB_FILES.
        return name != null && name.startsWith("cyrafen.db");
    }

    public static String getVersion() {
        return props.getProperty("app.version", "0.0.0");
    }

    public static String getUrl() {
        return props.getProperty("app.url", "");
    }

    public static String getFeedbackEmail() {
        return props.getProperty("app.feedback.email", "");
    }

    public static String getUpdateUrl() {
        return props.getProperty("app.update.url", "");
    }

    /**
     * An explicit app.notices.url wins. Otherwise the last path segment of the update URL is
     * replaced, so an update URL ending in /a/update.json yields one ending in /a/notices.json. An
     * update URL with no '/' gives an empty string.
     */
    public static String getNoticesUrl() {
        String url = props.getProperty("app.notices.url", "");
        if (!url.isEmpty()) return url;
        String m = getUpdateUrl();
        if (m.isEmpty()) return "";
        int slash = m.lastIndexOf('/');
        return slash >= 0 ? m.substring(0, slash + 1) + "notices.json" : "";
    }

    /**
     * Both a missing key, which parses the default "5", and a non-numeric value end at 5.
     */
    public static int getUpdateTimeout() {
        try {
            return Integer.parseInt(props.getProperty("app.update.timeout", "5"));
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    public static String getLicenseUrl() {
        return props.getProperty("app.license.url", "");
    }

    /** 购买授权页 URL（可通过外置 app.properties 覆盖）。 */
    public static String getLicenseBuyUrl() {
        return props.getProperty("license.buyUrl", "");
    }

    /** 忘记授权码页 URL（可通过外置 app.properties 覆盖）。 */
    public static String getLicenseRecoverUrl() {
        return props.getProperty("license.recoverUrl", "");
    }

    /** ASS/SSA 字幕是否经 libass 位图渲染（libass.enabled，默认开启；关闭则按文本字幕显示）。 */
    public static boolean isLibassEnabled() {
        // Trimming lets "true " count as true, and any value other than true, in any letter case,
        // turns libass off.
        return Boolean.parseBoolean(props.getProperty("libass.enabled", "true").trim());
    }

    // ── 模块化目录 ──────────────────────────────────────────────────

    public static Path getBaseDir() {
        return baseDir;
    }

    public static Path getConfigDir() {
        return baseDir != null ? baseDir.resolve("config") : null;
    }

    /** 缓存目录：app root / cache */
    public static Path getCacheDir() {
        return baseDir != null ? baseDir.resolve("cache") : null;
    }

    /** 运行日志目录：app root / logs */
    public static Path getLogsDir() {
        return baseDir != null ? baseDir.resolve("logs") : null;
    }

    /** 备份目录：app root / backup */
    public static Path getBackupDir() {
        return baseDir != null ? baseDir.resolve("backup") : null;
    }

    // ── 内部加载 ──────────────────────────────────────────────────

    private static Path resolveAppRoot() {
        // A jar inside a folder named app whose parent has a runtime folder yields that parent,
        // and any other jar yields its own folder. A classes folder yields two levels up, so
        // project/target/classes gives project. Any exception, such as a location that is not a
        // file URI, yields null.
        try {
            URL location = AppInfo.class.getProtectionDomain().getCodeSource().getLocation();
            Path jarPath = Path.of(URI.create(location.toString()));
            if (jarPath.toString().endsWith(".jar")) {
                Path jarsDir = jarPath.getParent(); // .../app
                if (jarsDir != null && "app".equalsIgnoreCase(jarsDir.getFileName().toString())) {
                    Path root = jarsDir.getParent();  // 发布包根目录
                    if (root != null && Files.isDirectory(root.resolve("runtime"))) {
                        return root;
                    }
                }
                return jarsDir;
            } else {
                return jarPath.getParent().getParent(); // 开发目录：classes 目录的上两级
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Simple line parser used for the external file: it splits at the first '=', trims key and
     * value, skips blank lines and lines starting with # or !, and drops lines with no '=' or an
     * empty key. Backslash escapes and ':' separators are not interpreted, so values are taken
     * literally, and a later line with the same key overrides an earlier one.
     */
    private static void loadPropertiesFile(Path path, Properties target) throws IOException {
        String content = Files.readString(path, StandardCharsets.UTF_8);
        for (String line : content.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                continue;
            }
            int idx = trimmed.indexOf('=');
            if (idx >= 0) {
                String key = trimmed.substring(0, idx).trim();
                String value = trimmed.substring(idx + 1).trim();
                if (!key.isEmpty()) {
                    target.setProperty(key, value);
                }
            }
        }
    }
}

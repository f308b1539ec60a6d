/*
 * Decides whether a candidate directory is an older install that can be migrated, and offers
 * read-only helpers for its database. probe fills a ProbeResult in a fixed order. It first checks
 * the path against drive roots, system directories and the new install's own directory. It then
 * looks for the launcher, a jar under app and a database file with a SQLite header. Finally it
 * reads a version and compares it with Updater.isNewer. isEligible combines the flags, and the
 * connection helpers serve a later read step on the probed dbFile.
 */
package org.cyrafen.Object;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cyrafen.core.Updater;
import org.cyrafen.util.Log;
import org.sqlite.SQLiteConfig;

/**
 * 一键迁移的扫描/校验阶段：判断候选旧安装目录是否可迁移。
 *
 * <ul>
 *   <li>黑名单（blacklisted）：盘根，或 Windows/Program Files/System32 等系统目录。</li>
 *   <li>自指排除（selfDir）：旧目录等于或位于本新版自身所在目录之下。</li>
 * </ul>
 * 其余候选需 {@code Cyrafen.exe} 存在 + {@code app/} 下有 Cyrafen jar + {@code config/cyrafen.db} 为合法 SQLite 头。
 * 版本高于本版为 tooNew；探不出版本或版本=本版为 uncertain。
 *
 * <p>旧库仅**只读打开**（{@code busy_timeout 5000}）。
 */
public final class MigrationProbe {

    private MigrationProbe() {}

    /** 单个候选目录的校验结果。{@link #isEligible} 综合各项给出「可迁移」结论。 */
    public static final class ProbeResult {
        /**
         * Fixed at construction so the log line and any later reader see the same candidate and
         * database path.
         */
        public final Path oldRoot;
        public final Path dbFile;
        public boolean exeExists;
        public boolean jarExists;
        public boolean dbValid;
        public String oldVersion;     // 探不到为 null
        public boolean tooNew;        // 版本高于本版
        public boolean uncertain;     // 版本探不出或等于本版
        public boolean blacklisted;   // 盘根或系统目录
        public boolean selfDir;       // 旧目录等于或位于本新版自身所在目录之下

        ProbeResult(Path oldRoot, Path dbFile) {
            this.oldRoot = oldRoot;
            this.dbFile = dbFile;
        }

        /**
         * uncertain and oldVersion are not consulted, so a candidate whose version is unknown or
         * equal is still eligible. All flags start false, so the result stays false until probe
         * has set the structural checks.
         */
        public boolean isEligible() {
            return exeExists && jarExists && dbValid && !blacklisted && !selfDir && !tooNew;
        }
    }

    /**
     * 校验单个候选目录。{@code newAppRoot} 为本新版所在目录（可为 null），用于自指排除。
     */
    public static ProbeResult probe(Path oldRoot, Path newAppRoot, String newVersion) {
        // The database location is fixed relative to the candidate root; no other layout is
        // searched.
        Path oldDb = oldRoot.resolve("config").resolve("cyrafen.db");
        ProbeResult r = new ProbeResult(oldRoot, oldDb);

        // ① 黑名单：盘根或系统目录
        r.blacklisted = isSystemDir(oldRoot) || isRootDir(oldRoot);
        // ② 自指排除：旧目录等于或位于本新版自身所在目录之下
        r.selfDir = newAppRoot != null && isUnder(oldRoot, newAppRoot);

        // ③ 结构：显式 root 布局，不递归任意 exe/db
        r.exeExists = Files.isRegularFile(oldRoot.resolve("Cyrafen.exe"));
        r.jarExists = hasCyrafenJar(oldRoot);
        r.dbValid = hasSqliteHeader(oldDb);

        // ④ 版本探测：探不出或等于本版 → uncertain；高于本版 → tooNew
        r.oldVersion = readVersion(oldRoot);
        if (r.oldVersion == null || r.oldVersion.isBlank()) {
            r.uncertain = true;
        } else if (Updater.isNewer(r.oldVersion, newVersion)) {
            r.tooNew = true;
        } else if (r.oldVersion.equals(newVersion)) {
            r.uncertain = true;
        }

        Log.info(() -> "[PV-MIG-PROBE] 校验 " + oldRoot
                + " exe=" + r.exeExists + " jar=" + r.jarExists + " db=" + r.dbValid
                + " ver=" + r.oldVersion + " tooNew=" + r.tooNew + " uncertain=" + r.uncertain
                + " blacklisted=" + r.blacklisted + " selfDir=" + r.selfDir);
        return r;
    }

    /** 是否为盘根（如 {@code C:\}）。 */
    private static boolean isRootDir(Path p) {
        // The path is made absolute first, so a relative candidate is judged by where it resolves;
        // C:\ has no parent and counts as a root.
        return p.toAbsolutePath().normalize().getParent() == null;
    }

    /** 是否落在系统目录（Windows / Program Files / System32）。 */
    private static boolean isSystemDir(Path p) {
        // Lowercased substring matching on backslash separators: for example D:\Games\Program
        // Files Backup\Picaviva contains "\program files" and is blacklisted.
        String norm = p.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
        return norm.contains("\\windows\\") || norm.endsWith("\\windows")
                || norm.contains("\\system32") || norm.contains("\\program files");
    }

    /** child 是否等于或位于 parent 之下（大小写不敏感，按路径段比）。 */
    private static boolean isUnder(Path child, Path parent) {
        String c = child.toAbsolutePath().normalize().toString();
        String k = parent.toAbsolutePath().normalize().toString();
        if (c.length() < k.length()) {
            return false;
        }
        // String prefix checked case-insensitively; the next line then requires a separator
        // boundary. Example: parent C:\Apps\Pica with child C:\Apps\Pica2 gives false, and with
        // child C:\apps\pica\old gives true.
        if (!c.regionMatches(true, 0, k, 0, k.length())) {
            return false;
        }
        return c.length() == k.length() || c.charAt(k.length()) == '\\' || c.charAt(k.length()) == '/';
    }

    /** {@code app/} 下是否有 Cyrafen*.jar（exe + jar + db 缺一不可）。 */
    private static boolean hasCyrafenJar(Path oldRoot) {
        Path appDir = oldRoot.resolve("app");
        if (!Files.isDirectory(appDir)) {
            return false;
        }
        try (Stream<Path> s = Files.list(appDir)) {
            // The name prefix is matched case-insensitively. Any .jar counts here, including names
            // ending in -sources.jar that scanJarVersion skips.
            return s.anyMatch(f -> {
                String n = f.getFileName().toString();
                return n.regionMatches(true, 0, "Cyrafen", 0, "Cyrafen".length())
                        && n.toLowerCase(Locale.ROOT).endsWith(".jar");
            });
        } catch (IOException e) {
            return false;
        }
    }

    /** 头 16 字节是合法 SQLite 数据库文件头：{@code SQLite format 3\0}。 */
    private static boolean hasSqliteHeader(Path db) {
        try {
            // A missing file, or one shorter than the 16-byte header, is rejected without being
            // opened.
            if (!Files.isRegularFile(db) || Files.size(db) < 16) {
                return false;
            }
            byte[] h = new byte[16];
            try (InputStream in = Files.newInputStream(db)) {
                // readNBytes keeps reading until 16 bytes or end of stream, so a short read means
                // a truncated file.
                if (in.readNBytes(h, 0, 16) != 16) {
                    return false;
                }
            }
            String magic = "SQLite format 3";
            for (int i = 0; i < magic.length(); i++) {
                if (h[i] != (byte) magic.charAt(i)) {
                    return false;
                }
            }
            // The 16th byte must be the zero terminator that follows the 15-character text.
            return h[15] == 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 探旧安装的 app.version：{@code config/app.properties} 的 {@code app.version=} → 旧版 jar 内
     * app.properties → null。
     */
    private static String readVersion(Path oldRoot) {
        // The config file wins; a missing, blank or unreadable value falls through to the jar
        // scan.
        Path props = oldRoot.resolve("config").resolve("app.properties");
        if (Files.isRegularFile(props)) {
            try {
                String v = parseAppVersion(Files.readString(props, StandardCharsets.UTF_8));
                if (v != null && !v.isBlank()) {
                    return v;
                }
            } catch (IOException ignored) {
                // 落到 jar 兜底
            }
        }
        return scanJarVersion(oldRoot);
    }

    /** 从 .properties 文本里解析 {@code app.version=} 值；不存在返 null。 */
    private static String parseAppVersion(String content) {
        // This is the same simple key=value scan as for log.enabled: the first app.version line
        // wins and its value is returned trimmed.
        for (String line : content.split("\\R")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) {
                continue;
            }
            int eq = t.indexOf('=');
            if (eq >= 0 && t.substring(0, eq).trim().equals("app.version")) {
                return t.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** 扫 {@code app/Cyrafen*.jar} 内 app.properties 的 app.version。 */
    private static String scanJarVersion(Path oldRoot) {
        Path appDir = oldRoot.resolve("app");
        if (!Files.isDirectory(appDir)) {
            return null;
        }
        try (Stream<Path> s = Files.list(appDir)) {
            // Sorting fixes the order, so the first matching jar that yields a non-null version
            // wins. A blank value still counts as found and makes probe report uncertain.
            for (Path f : s.sorted().toList()) {
                String n = f.getFileName().toString();
                if (!n.regionMatches(true, 0, "Cyrafen", 0, "Cyrafen".length())) {
                    continue;
                }
                String ln = n.toLowerCase(Locale.ROOT);
                if (!ln.endsWith(".jar") || ln.endsWith("-sources.jar") || ln.endsWith("-tests.jar")) {
                    continue;
                }
                String v = readJarVersion(f);
                if (v != null) {
                    return v;
                }
            }
        } catch (IOException ignored) {
            // null
        }
        return null;
    }

    private static String readJarVersion(Path jar) {
        // Any failure, including a file that is not a valid zip, yields null so that scanning can
        // move to the next jar.
        try (ZipFile z = new ZipFile(jar.toFile(), StandardCharsets.UTF_8)) {
            // Only an app.properties at the jar root is read.
            ZipEntry e = z.getEntry("app.properties");
            if (e == null) {
                return null;
            }
            try (InputStream in = z.getInputStream(e)) {
                return parseAppVersion(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** 只读打开旧库（{@code busy_timeout 5000}）。 */
    public static Connection openReadOnly(Path dbFile) throws SQLException {
        // Read-only mode keeps the old database unchanged. The 5000 ms busy timeout lets a query
        // wait for a lock held by a still-running old install. The caller owns the returned
        // connection and must close it.
        SQLiteConfig cfg = new SQLiteConfig();
        cfg.setReadOnly(true);
        cfg.setBusyTimeout(5000);
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile, cfg.toProperties());
        Log.info(() -> "[PV-MIG-PROBE] 旧库已只读打开：" + dbFile);
        return conn;
    }

    /** 旧库是否含指定表。 */
    public static boolean hasTable(Connection oldConn, String table) throws SQLException {
        // JDBC metadata treats the name as a pattern, so '_' and '%' act as wildcards; any
        // returned row counts as a match.
        try (ResultSet rs = oldConn.getMetaData().getTables(null, null, table, new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    /** 旧库表是否含指定列。 */
    public static boolean hasColumn(Connection oldConn, String table, String column) throws SQLException {
        // Both names are metadata patterns here too; the check is true if at least one column row
        // is returned.
        try (ResultSet rs = oldConn.getMetaData().getColumns(null, null, table, column)) {
            return rs.next();
        }
    }
}

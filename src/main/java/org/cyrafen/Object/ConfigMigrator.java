/*
 * Carries file-level settings from an old install's config directory into a new one. migrate runs
 * three steps in a fixed order on one shared MigrationResult: the cyrafen.properties merge, then
 * the license files, then the device id, and finally logs the counters. The properties step first
 * rewrites absolute paths under the old install root to the new root. It then either writes the
 * old file wholesale when the new one is absent, or merges old values into the new file so that
 * existing new values mostly win. Every properties write goes through a temporary sibling file
 * that is then moved over the target.
 */
package org.cyrafen.Object;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.cyrafen.util.Log;

/**
 * 配置文件级迁移。
 *
 * <p>把旧目录的 cyrafen.properties 合并进新版配置：新版已有的键不被覆盖，只补缺失的文件夹键与 scan.dirs 追加；
 * 旧版已关闭的 stats/log 保持关闭；首次复制时把 {@link #PATH_KEYS} 内的本地绝对路径从旧安装根改写到新安装根；
 * 新版无有效授权时复制 license.dat 与 .was-activated/.mid；复制设备 id（.device-id）。
 */
public final class ConfigMigrator {

    /** 配置里的「本地绝对路径」键：迁移时其值里的旧安装根需改写到新安装根。 */
    private static final String[] PATH_KEYS = {
            "scan.dirs", "backup.target", "import.target", "convert.output", "crop.output" };

    /** {@link #migrate} 的统计快照（供打印 [PV-MIG-SET] 日志）。 */
    public static final class MigrationResult {
        public boolean propsCopied;     // 旧版存在且新版无 cyrafen.properties，已直接复制
        /**
         * Set only on the merge path, and only when at least one key changed; a wholesale copy
         * sets propsCopied instead and leaves this false.
         */
        public boolean configWritten;
        public int rewrittenKeys;       // 旧版配置中被改写过绝对路径的键数
        public int scanDirCount;        // 本次追加进 scan.dirs 的目录数（新版既有的不计）
        /**
         * Set only when the caller reports no valid new license and an old license.dat exists;
         * activationCopied and midCopied can only become true after that copy.
         */
        public boolean licenseCopied;
        public boolean activationCopied;
        public boolean midCopied;
        public boolean deviceIdCopied;
    }

    private ConfigMigrator() {}

    /**
     * Creates newConfigDir first so that every later write has a target directory. An IOException
     * from any step propagates and skips the remaining steps, and whatever earlier steps already
     * wrote stays in place. newHasValidLicense is decided by the caller and only gates the license
     * step.
     */
    public static MigrationResult migrate(Path oldConfigDir, Path newConfigDir,
                                          Path oldAppRoot, Path newAppRoot,
                                          boolean newHasValidLicense) throws IOException {
        MigrationResult r = new MigrationResult();
        Files.createDirectories(newConfigDir);

        migrateProperties(oldConfigDir, newConfigDir, oldAppRoot, newAppRoot, r);
        migrateLicense(oldConfigDir, newConfigDir, newHasValidLicense, r);
        migrateDeviceId(oldConfigDir, newConfigDir, r);

        Log.info(() -> "[PV-MIG-SET] 文件级迁移完成 props=" + r.propsCopied
                + " 重写路径键=" + r.rewrittenKeys + " license=" + r.licenseCopied
                + " wasActivated=" + r.activationCopied + " mid=" + r.midCopied
                + " deviceId=" + r.deviceIdCopied);
        return r;
    }

    /**
     * 合并 cyrafen.properties。
     * <ul>
     *   <li>新版无 cyrafen.properties：直接复制旧版（{@link #PATH_KEYS} 的绝对路径已按新旧安装根改写）。</li>
     *   <li>新版已存在：{@code scan.dirs} 并集追加（按规范化绝对路径去重，{@code ;} 分隔的 {@code path|recursive} 格式）；
     *       backup/import/convert/crop 仅在新版为空时从旧版补；旧版已关闭的 stats/log 保持关闭；其余新版键不动。</li>
     * </ul>
     */
    private static void migrateProperties(Path oldConfigDir, Path newConfigDir,
                                          Path oldAppRoot, Path newAppRoot, MigrationResult r) throws IOException {
        Path oldProps = oldConfigDir.resolve("cyrafen.properties");
        // Returning here leaves rewrittenKeys and scanDirCount at 0 and writes nothing, even when
        // the new config exists.
        if (!Files.isRegularFile(oldProps)) {
            // 旧版无配置：不凭空生成
            return;
        }
        Path newProps = newConfigDir.resolve("cyrafen.properties");
        Properties oldP = loadProperties(oldProps);

        // 按新旧安装根改写旧版配置里的绝对路径
        r.rewrittenKeys = rewriteAppPaths(oldP, oldAppRoot, newAppRoot);
        // 旧版 scan.dirs 写作 dir|exts，新版 AppSettings 按 path|recursive 读（非 true 即不启用）：统一改为 |true
        String oldDirs = oldP.getProperty("scan.dirs");
        if (oldDirs != null) oldP.setProperty("scan.dirs", toRecursiveFlags(oldDirs));

        if (!Files.exists(newProps)) {
            // 新版尚无配置：补 log.enabled 后直接复制旧版
            fillLogEnabled(oldP, oldConfigDir);
            writeProperties(newProps, oldP);
            // No dedup runs in this branch, so every token of the old scan.dirs is reported as
            // added, including repeated directories.
            r.scanDirCount = parseDirs(oldP.getProperty("scan.dirs")).size();
            r.propsCopied = true;
            return;
        }

        // 新版已有配置：在新版基础上合并
        Properties merged = new Properties();
        // The merge starts from the new file's keys, so old values can only fill gaps or switch
        // flags off; other old-only keys are dropped.
        merged.putAll(loadProperties(newProps));
        boolean changed = false;

        // scan.dirs 并集追加（本步新增目录数记入 r.scanDirCount）
        String existing = merged.getProperty("scan.dirs", "");
        DirsMerge dm = mergeScanDirs(existing, oldP.getProperty("scan.dirs", ""));
        // mergeScanDirs rebuilds the string from trimmed tokens, so a new value with stray spaces
        // or empty segments differs from existing and marks the file changed even when no
        // directory was added.
        if (!dm.mergedDirs.equals(existing)) {
            merged.setProperty("scan.dirs", dm.mergedDirs);
            changed = true;
        }
        r.scanDirCount = dm.addedCount;

        // backup.target 仅在新版未配置时从旧版补，连同旧版的 backup.enabled
        if (merged.getProperty("backup.target", "").isBlank()) {
            String oldBackup = oldP.getProperty("backup.target", "");
            if (!oldBackup.isBlank()) {
                merged.setProperty("backup.target", oldBackup);
                String oldBackupEnabled = oldP.getProperty("backup.enabled");
                if (oldBackupEnabled != null) merged.setProperty("backup.enabled", oldBackupEnabled.trim());
                changed = true;
            }
        }

        // 自动导入/转换/裁剪的目标文件夹在新版为空时跟随旧版迁移
        for (String key : new String[]{ "import.target", "convert.output", "crop.output" }) {
            // Only blank or missing new values are filled; the old value has already been
            // path-rewritten above.
            if (merged.getProperty(key, "").isBlank()) {
                String oldValue = oldP.getProperty(key, "");
                if (!oldValue.isBlank()) {
                    merged.setProperty(key, oldValue);
                    changed = true;
                }
            }
        }

        // stats.enabled / log.enabled：旧版关闭则新版保持关闭；旧版开启且新版缺失时带过去。
        // 旧版 cyrafen.properties 无 log.enabled 时读旧版 app.properties。
        String oldLogEnabled = oldP.getProperty("log.enabled");
        if (oldLogEnabled == null) {
            oldLogEnabled = readAppLogEnabled(oldConfigDir);
        }
        // A flag counts as off whenever Boolean.parseBoolean rejects it, so an old value such as
        // "no" or "0" also forces "false". An on value is copied only when the new key is missing,
        // never over an explicit new value. Example: old stats.enabled=false with new true becomes
        // false; old true with new false stays false.
        for (String flag : new String[]{ "stats.enabled", "log.enabled" }) {
            String oldFlag = "log.enabled".equals(flag) ? oldLogEnabled : oldP.getProperty(flag);
            // A flag that is absent in the old config leaves the new value untouched.
            if (oldFlag == null) continue;
            String existingF = merged.getProperty(flag);
            if (!Boolean.parseBoolean(oldFlag.trim())) {
                if (existingF == null || !"false".equalsIgnoreCase(existingF.trim())) {
                    merged.setProperty(flag, "false");
                    changed = true;
                }
            } else if (existingF == null) {
                merged.setProperty(flag, oldFlag.trim());
                changed = true;
            }
        }

        // When nothing changed, the new file keeps its bytes and configWritten stays false.
        if (!changed) {
            return;
        }
        writeProperties(newProps, merged);
        r.configWritten = true;
    }

    private static Properties loadProperties(Path file) throws IOException {
        Properties p = new Properties();
        // Reading through a UTF-8 Reader lets non-ASCII values load as text while Properties
        // escapes are still processed.
        try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        return p;
    }

    /** 经同目录临时文件原子替换写回（避免写到一半崩端留半截文件）。 */
    private static void writeProperties(Path target, Properties props) throws IOException {
        // The fixed temp name sits in the same directory as the target, which keeps the move on
        // one file system; a leftover temp from an earlier run is truncated.
        Path tmp = target.resolveSibling("cyrafen.properties.migtmp");
        try (var writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // store writes a header comment and escaped key=value lines in the table's own order,
            // so comments and key order from the source file are not kept.
            props.store(writer, "Cyrafen config");
        }
        try {
            // When the file system refuses an atomic move, the fallback still replaces the target,
            // but not atomically.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** 旧版无 log.enabled 时，读旧版 app.properties（Java .properties 格式 trim 即可）。 */
    private static void fillLogEnabled(Properties p, Path oldConfigDir) {
        // An existing log.enabled wins; the app.properties value is copied only when the key is
        // absent, and is stored as read.
        if (p.getProperty("log.enabled") != null) {
            return;
        }
        String oldLog = readAppLogEnabled(oldConfigDir);
        if (oldLog != null) {
            p.setProperty("log.enabled", oldLog);
        }
    }

    /** 把 {@link #PATH_KEYS} 内的本地绝对路径里的旧安装根改写为新安装根；返回改写过的键数。 */
    private static int rewriteAppPaths(Properties p, Path oldAppRoot, Path newAppRoot) {
        int changed = 0;
        for (String key : PATH_KEYS) {
            String v = p.getProperty(key);
            if (v == null) {
                continue;
            }
            // Keys absent from the old config are skipped, so the rewrite never creates a key.
            String nv = rewriteEntry(key, v, oldAppRoot, newAppRoot);
            if (!nv.equals(v)) {
                p.setProperty(key, nv);
                changed++;
            }
        }
        return changed;
    }

    /** scan.dirs 合并结果：合并后串 + 本步新增进去的目录数。 */
    private static final class DirsMerge {
        /**
         * Holds the rebuilt scan.dirs string together with how many directories the merge
         * appended.
         */
        final String mergedDirs;
        final int addedCount;
        DirsMerge(String m, int a) { mergedDirs = m; addedCount = a; }
    }

    /**
     * scan.dirs 并集合并：新版既有项优先（保序），旧版有而新版没有（按规范化绝对路径比）的追加在后。
     * 新版空 → 直接用旧版（旧串已改写为 {@code path|true;} 格式）。存储位用 {@link #parseDirs(String)}
     * 按最后一个 {@code |} 拆。返回合并串 + 新增目录数。
     */
    private static DirsMerge mergeScanDirs(String newDirs, String oldDirs) {
        List<String[]> newRecs = parseDirs(newDirs);
        List<String[]> oldRecs = parseDirs(oldDirs);
        // With no new entries, the old list is rebuilt as is: duplicates inside the old value are
        // kept, and every record counts as added.
        if (newRecs.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String[] r : oldRecs) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(r[0]).append(r[1]);
            }
            return new DirsMerge(sb.toString(), oldRecs.size());
        }
        StringBuilder sb = new StringBuilder();
        Set<String> seen = new HashSet<>();
        for (String[] r : newRecs) {
            // seen starts from the new entries only, and each later add returns false for a key
            // already present, so repeated old entries are appended at most once.
            seen.add(normalizeKey(r[0]));
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(r[0]).append(r[1]);
        }
        int added = 0;
        for (String[] r : oldRecs) {
            // Example: new "C:\Pics|jpg" and old "C:\PICS|png;D:\X|jpg". The first old entry
            // matches case-insensitively and is skipped, so the new |jpg suffix is kept and |png
            // is dropped. D:\X|jpg is appended and added becomes 1.
            if (seen.add(normalizeKey(r[0]))) {
                sb.append(';').append(r[0]).append(r[1]);
                added++;
            }
        }
        return new DirsMerge(sb.toString(), added);
    }

    /**
     * 把 {@code scan.dirs} 的 {@code dir|exts;} 串解析为 {@code [dirPath, "|exts"]} 列表。
     * 按**最后一个** {@code |} 拆，目录名本身含 {@code |} 时不会被劈开。
     */
    private static List<String[]> parseDirs(String value) {
        List<String[]> out = new ArrayList<>();
        if (value == null || value.isBlank()) {
            return out;
        }
        for (String tok : value.split(";")) {
            String t = tok.trim();
            if (t.isEmpty()) {
                continue;
            }
            // r[1] keeps the leading '|', so r[0]+r[1] restores the stored "dir|exts" form.
            // Example: "D:\a|b|jpg" gives dir "D:\a|b" and suffix "|jpg"; an entry without '|'
            // gets an empty suffix.
            int p = t.lastIndexOf('|');
            out.add(p >= 0
                    ? new String[]{ t.substring(0, p).trim(), t.substring(p) }
                    : new String[]{ t, "" });
        }
        return out;
    }

    /** 旧版 {@code dir|exts} 各项改写为新版 {@code path|true}；已是 {@code |false} 的保留。 */
    private static String toRecursiveFlags(String dirs) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : parseDirs(dirs)) {
            if (sb.length() > 0) sb.append(';');
            sb.append(r[0]).append("|false".equalsIgnoreCase(r[1].trim()) ? "|false" : "|true");
        }
        return sb.toString();
    }

    private static String normalizeKey(String dir) {
        try {
            // A relative entry is resolved against the working directory before comparison; if
            // Path.of throws, the raw string is lowercased instead, so comparison never fails.
            return Path.of(dir).toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return dir.toLowerCase(Locale.ROOT);
        }
    }

    /** 读旧版 app.properties 的 log.enabled（无则 null），简单行解析 trim。 */
    private static String readAppLogEnabled(Path oldConfigDir) {
        Path oldApp = oldConfigDir.resolve("app.properties");
        if (!Files.isRegularFile(oldApp)) {
            return null;
        }
        try {
            // Only key=value lines are recognised. The first log.enabled line found is returned,
            // trimmed but otherwise unparsed, and an unreadable file is treated the same as a
            // missing key.
            for (String line : Files.readString(oldApp, StandardCharsets.UTF_8).split("\\R")) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) {
                    continue;
                }
                int eq = t.indexOf('=');
                if (eq >= 0 && t.substring(0, eq).trim().equals("log.enabled")) {
                    return t.substring(eq + 1).trim();
                }
            }
        } catch (IOException ignored) {
            return null;
        }
        return null;
    }

    /** scan.dirs 逐目录改写（按 {@code ;} 拆、按最后一个 {@code |} 拆目录/扩展名），其余键整串改写。 */
    private static String rewriteEntry(String key, String value, Path oldAppRoot, Path newAppRoot) {
        // An empty value is returned unchanged, so rewriteAppPaths does not count it.
        if (value.isEmpty()) {
            return value;
        }
        if (key.equals("scan.dirs")) {
            String[] toks = value.split(";");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < toks.length; i++) {
                if (i > 0) {
                    sb.append(';');
                }
                String t = toks[i].trim();
                if (t.isEmpty()) {
                    continue;
                }
                // Splitting at the last '|' matches parseDirs, so the directory part and the
                // extension suffix line up with the merge step.
                int pipe = t.lastIndexOf('|');
                String dir = pipe >= 0 ? t.substring(0, pipe) : t;
                String exts = pipe >= 0 ? t.substring(pipe) : "";
                // Only the directory part is trimmed and rewritten; the extension suffix is
                // appended verbatim.
                sb.append(rewritePath(dir.trim(), oldAppRoot, newAppRoot)).append(exts);
            }
            return sb.toString();
        }
        // Non-scan keys hold a single path, so the whole string is rewritten at once.
        return rewritePath(value, oldAppRoot, newAppRoot);
    }

    /**
     * 只改写位于旧安装根下的绝对路径，换成新安装根下的同一相对位置；
     * 相对路径、空串、无法解析的串一律原样返回。
     */
    private static String rewritePath(String v, Path oldAppRoot, Path newAppRoot) {
        if (v.isEmpty()) {
            return v;
        }
        Path path;
        try {
            // A string the platform cannot parse as a path is returned as is instead of failing
            // the migration.
            path = Path.of(v);
        } catch (Exception ignored) {
            return v;
        }
        if (!path.isAbsolute()) {
            return v;
        }
        Path abs = path.normalize();
        Path oldAbs = oldAppRoot.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so D:\Old2\x is not treated as lying under
        // D:\Old.
        if (!abs.startsWith(oldAbs)) {
            return v;
        }
        // Example: abs D:\Old\data\out with oldAbs D:\Old gives rel data\out, which becomes
        // E:\New\data\out under newAppRoot E:\New.
        Path rel = oldAbs.relativize(abs);
        return newAppRoot.toAbsolutePath().normalize().resolve(rel).toString();
    }

    private static void migrateLicense(Path oldConfigDir, Path newConfigDir, boolean newHasValidLicense,
                                       MigrationResult r) throws IOException {
        // A valid new license skips the whole step, so .was-activated and .mid are not copied
        // either.
        if (newHasValidLicense) {
            return;
        }
        Path oldLicense = oldConfigDir.resolve("license.dat");
        if (!Files.isRegularFile(oldLicense)) {
            return;
        }
        // An existing new license.dat is overwritten; the caller has already said it is not valid.
        Files.copy(oldLicense, newConfigDir.resolve("license.dat"), StandardCopyOption.REPLACE_EXISTING);
        r.licenseCopied = true;
        // .was-activated 仅在新版没有时复制；.mid 总是覆盖
        Path oldActivated = oldConfigDir.resolve(".was-activated");
        Path newActivated = newConfigDir.resolve(".was-activated");
        // An existing new .was-activated is kept, while .mid below is always replaced.
        if (Files.isRegularFile(oldActivated) && !Files.exists(newActivated)) {
            Files.copy(oldActivated, newActivated, StandardCopyOption.REPLACE_EXISTING);
            r.activationCopied = true;
        }
        Path oldMid = oldConfigDir.resolve(".mid");
        if (Files.isRegularFile(oldMid)) {
            Files.copy(oldMid, newConfigDir.resolve(".mid"), StandardCopyOption.REPLACE_EXISTING);
            r.midCopied = true;
        }
    }

    private static void migrateDeviceId(Path oldConfigDir, Path newConfigDir, MigrationResult r) throws IOException {
        // 既有 .device-id 不覆盖
        Path from = oldConfigDir.resolve(".device-id");
        Path to = newConfigDir.resolve(".device-id");
        // An existing new .device-id is never overwritten, and a missing old one copies nothing.
        if (Files.isRegularFile(from) && !Files.exists(to)) {
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            r.deviceIdCopied = true;
        }
    }
}

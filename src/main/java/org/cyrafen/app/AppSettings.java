/*
 * Keeps the user's preferences in a lazily created singleton backed by config/cyrafen.properties
 * under the app root. load() reads the file with retries, marks the session degraded when it
 * cannot, and otherwise writes the file straight back. Each setter changes fields and calls
 * save(), which rebuilds the whole file from memory through a per-process temp file and a move. A
 * degraded session keeps defaults in memory, and save() writes nothing until reload() reads the
 * file successfully. Scan folders are stored as one encoded property, and save() will not write an
 * empty list over a non-empty one on disk.
 */
package org.cyrafen.app;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import org.cyrafen.util.Log;

/**
 * 应用配置持久化 —— 仅保存用户偏好和功能状态。
 * 路径：appRoot/config/cyrafen.properties
 *
 * <p><b>降级保护：</b>若配置文件读取失败，本会话标记为降级模式 {@link #degraded}——
 * 内存使用默认值，但<b>禁止回写</b>配置文件，防止默认值覆盖用户配置。
 * 之后 {@link #reload()} 成功读取则解除降级。</p>
 */
public final class AppSettings {

    /** 阅读主视图缩略图/封面缩放默认值（同时为首次启动默认值）。 */
    public static final double DEFAULT_GALLERY_ZOOM = 160;
    public static final double MIN_GALLERY_ZOOM = 96;
    public static final double MAX_GALLERY_ZOOM = 224;

    /**
     * Set once by load(); both static factories are static synchronized, so they share the class
     * lock around it.
     */
    private static AppSettings instance;

    /**
     * Changed only inside synchronized instance methods or by loadFrom before the instance is
     * published; the getters hand out copies.
     */
    private final List<ScanDir> watchDirs = new ArrayList<>();
    private boolean darkTheme;

    // ── 窗口状态 ──
    private double windowX = -1;
    private double windowY = -1;
    private double windowWidth = 1280;
    private double windowHeight = 800;
    private boolean windowMaximized;
    /**
     * Epoch millis written by markShutdown; 0 when never recorded or unparsable.
     */
    private long lastShutdown;

    // ── UI 状态 ──
    private String importTarget = "";
    private String backupTarget = "";
    private boolean backupEnabled;
    /** 上次自动备份已同步完成的累计数。 */
    private long backupSyncedTotal;
    /** 上次自动备份完成的时间（epoch millis，0=从未）。 */
    private long backupLastTime;
    private String convertOutput = "";
    private String cropOutput = "";

    // ── 统计 ──
    private boolean statsEnabled = true;
    private long statsLastDay;

    // ── 重复文件排查灵敏度档（STRICT/NORMAL/LOOSE，默认 NORMAL）──
    private String dupSensitivity = "NORMAL";

    // ── 阅读主视图缩略图/封面缩放 ──
    private double galleryZoom = DEFAULT_GALLERY_ZOOM;

    // ── 视频响度归一化：默认开启 ──
    private boolean loudnessNormEnabled = true;

    // ── 播放器音量：视频/音频独立 ──
    private int videoVolume = 100;
    private int audioVolume = 100;

    // ── 运行日志（出厂默认关闭）──
    private boolean logEnabled = false;

    // ── 界面语言（i18n）：system=跟随系统/默认语言 ──
    private String language = "system";

    // ── 界面字体：空串=系统默认；非空=指定字体族名 ──
    private String uiFont = "";

    // ── 配置降级：读失败/配置正被别进程替换 ⇒ 内存默认值，禁止回写防覆盖用户配置 ──
    private boolean degraded;

    private AppSettings() {
    }

    // ── 配置文件路径 ──────────────────────────────────────────────────

    public static Path getConfigFile() {
        // Null when AppInfo found no root; load, reload and save then skip the disk entirely.
        Path configDir = AppInfo.getConfigDir();
        return configDir != null ? configDir.resolve("cyrafen.properties") : null;
    }

    /**
     * Returns the cached instance if one exists. Otherwise it builds one with field defaults,
     * loads the file, records whether the session is degraded and publishes the instance before
     * saving. A missing config path (null) leaves defaults in place and is not treated as
     * degraded.
     */
    public static synchronized AppSettings load() {
        if (instance != null) return instance;
        AppSettings s = new AppSettings();
        boolean degraded = false;
        try {
            Path file = getConfigFile();
            if (file != null) {
                // 退避重试（1+3 次）：
                //   1) 目标文件暂时不存在：若成对 .tmp 仍在 ⇒ 可能正被另一进程替换，等待后重试；
                //      无 .tmp ⇒ 文件确实不存在，直接使用内存默认值。
                //   2) 读失败：退避重试。
                // 重试耗尽仍不可恢复才降级。
                Exception last = null;
                boolean fileMissing = false;
                // Worst case is four tries with sleeps of 120, 240, 360 and 480 ms after each
                // failure, about 1.2 s in total, because the sleep also runs after the last try.
                // The loop exits early on a successful read or when the file is missing with no
                // temp file.
                for (int attempt = 0; attempt < 4; attempt++) {
                    // Cleared on each pass, so last holds only the final try's error; a later pass
                    // that finds the file missing drops an earlier read error.
                    last = null;
                    fileMissing = !Files.exists(file);
                    if (!fileMissing) {
                        try {
                            s.loadFrom(file);
                            break;
                        } catch (IOException e) {
                            last = e;
                        }
                    } else if (!hasPendingTmp(file)) {
                        // Leaves last null and fileMissing true; the check after the loop looks
                        // for a temp file again, and finding none means plain defaults.
                        break;                // 无 .tmp：文件不存在，立即走默认值
                    }
                    try { Thread.sleep(120L * (attempt + 1)); } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops retrying; whatever last and
                        // fileMissing hold then decides the outcome.
                        Thread.currentThread().interrupt(); break;
                    }
                }
                // Either a read error on the final try or a temp file still pending lands in the
                // catch below, which sets degraded.
                if (last != null) throw last;
                if (fileMissing && hasPendingTmp(file)) {
                    throw new IOException("配置正被其他进程替换（存在写入中的 .tmp），本会话不回落默认值");
                }
            }
        } catch (Exception e) {
            degraded = true;
            Log.error(() -> "配置加载失败，使用默认值（本会话禁止回写配置文件，防默认值覆盖用户配置）："
                    + e.getMessage(), e);
        }
        s.degraded = degraded;
        instance = s;
        // On a healthy start this rewrites the file at once, which also creates it with default
        // values when it did not exist.
        if (!degraded) s.save();   // 降级会话内存是默认值，落盘会用默认值覆盖用户配置，必须禁止
        return s;
    }

    public static synchronized AppSettings getInstance() {
        // load() takes the same class lock, and Java monitors are re-entrant, so calling it here
        // cannot block.
        return instance != null ? instance : load();
    }

    /** 从磁盘重新加载配置；读取成功则解除降级状态，失败则沿用内存值。 */
    public synchronized void reload() {
        // A missing file returns early and leaves both memory and the degraded flag unchanged. A
        // read error arises in p.load before any field is assigned, so memory keeps its previous
        // values.
        try {
            Path file = getConfigFile();
            if (file == null || !Files.exists(file)) return;
            loadFrom(file);
            degraded = false;        // 本次重读成功，若曾降级状态复位方可再回写
        } catch (Exception e) {
            Log.error(() -> "配置重载失败，沿用内存值：" + e.getMessage(), e);
        }
    }

    /**
     * Returning true means "assume another process is replacing the file", which makes load()
     * degrade instead of using defaults.
     */
    private static boolean hasPendingTmp(Path propsFile) {
        try {
            Path dir = propsFile.getParent();
            if (dir == null || !Files.isDirectory(dir)) return true;   // 读不到目录⇒保守视为仍在写
            // Any cyrafen.properties*.tmp counts, which includes the cyrafen.properties.<pid>.tmp
            // files written by save().
            String base = propsFile.getFileName().toString();
            try (Stream<Path> s = Files.list(dir)) {
                return s.anyMatch(p -> {
                    String n = p.getFileName().toString();
                    // Matches any cyrafen.properties*.tmp, including other processes' pid-named
                    // files and one left behind by this process.
                    return n.startsWith(base) && n.endsWith(".tmp");
                });
            }
        } catch (Exception e) {
            return true;   // 无法确定⇒保守视为仍在写
        }
    }

    /**
     * Every field is reassigned, so a key absent from the file resets that field to its default
     * instead of keeping the current in-memory value; reload() relies on this full replacement.
     */
    private void loadFrom(Path file) throws IOException {
        Properties p = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        this.darkTheme = Boolean.parseBoolean(p.getProperty("theme.dark", "false"));
        this.windowX = parseDoubleOr(p.getProperty("window.x"), -1);
        this.windowY = parseDoubleOr(p.getProperty("window.y"), -1);
        this.windowWidth = parseDoubleOr(p.getProperty("window.width"), 1280);
        this.windowHeight = parseDoubleOr(p.getProperty("window.height"), 800);
        this.windowMaximized = Boolean.parseBoolean(p.getProperty("window.maximized", "false"));
        this.lastShutdown = parseLongOr(p.getProperty("last.shutdown"), 0);
        this.importTarget = p.getProperty("import.target", "");
        this.backupTarget = p.getProperty("backup.target", "");
        this.backupEnabled = Boolean.parseBoolean(p.getProperty("backup.enabled", "false"));
        this.backupSyncedTotal = parseLongOr(p.getProperty("backup.synced.total"), 0);
        this.backupLastTime = parseLongOr(p.getProperty("backup.last.time"), 0);
        this.convertOutput = p.getProperty("convert.output", "");
        this.cropOutput = p.getProperty("crop.output", "");
        this.statsEnabled = Boolean.parseBoolean(p.getProperty("stats.enabled", "true"));
        this.statsLastDay = parseLongOr(p.getProperty("stats.last.day"), 0);
        this.dupSensitivity = normalizeDupSensitivity(p.getProperty("dup.sensitivity", "NORMAL"));
        // Clamped on load as well as in the setter, so a stored 300 becomes 224 and 50 becomes 96.
        this.galleryZoom = Math.clamp(
                parseDoubleOr(p.getProperty("gallery.zoom"), DEFAULT_GALLERY_ZOOM),
                MIN_GALLERY_ZOOM, MAX_GALLERY_ZOOM);
        this.loudnessNormEnabled = Boolean.parseBoolean(p.getProperty("loudness.norm.enabled", "true"));
        // Parsed as a long and then narrowed to int; a decimal such as 50.5 fails Long.parseLong
        // and falls back to 100.
        this.videoVolume = (int) parseLongOr(p.getProperty("player.volume.video"), 100);
        this.audioVolume = (int) parseLongOr(p.getProperty("player.volume.audio"), 100);
        // 日志开关：未配置时回落到 config/app.properties 中的 log.enabled。
        String logRaw = p.getProperty("log.enabled");
        this.logEnabled = logRaw != null ? Boolean.parseBoolean(logRaw.trim()) : readLogEnabledFallback();
        // 界面语言：system = 跟随默认语言。
        this.language = normalizeLanguage(p.getProperty("language"));
        // 界面字体：空=系统默认；非空为族名。
        this.uiFont = p.getProperty("ui.font", "").trim();
        // Cleared first so that reload replaces the list instead of appending to it.
        watchDirs.clear();
        String dirsStr = p.getProperty("scan.dirs", "");
        // Entries are path|recursive, joined by ';'. The last '|' splits, so a path containing '|'
        // survives. An entry without '|' is recursive, and any flag other than true reads as
        // false. A repeated normalized path is dropped. Folders that don't exist right now are
        // kept: the start-up missing-folder prompt asks whether to keep or remove them.
        for (String entry : dirsStr.split(";")) {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            // For the entry C:\a|b|false, the path is C:\a|b and the flag is false; for D:\x, the
            // whole entry is the path and it is recursive.
            int pipe = entry.lastIndexOf('|');
            String pathStr = pipe >= 0 ? entry.substring(0, pipe) : entry;
            boolean rec = pipe < 0 || Boolean.parseBoolean(entry.substring(pipe + 1));
            if (pathStr.isEmpty()) continue;
            Path path;
            // Path.of throws InvalidPathException for characters the file system rejects; such
            // entries are skipped without any log message.
            try { path = Path.of(pathStr).normalize(); } catch (Exception ex) { continue; }
            if (watchDirs.stream().noneMatch(d -> d.getPath().equals(path))) {
                watchDirs.add(new ScanDir(path, rec));
            }
        }
        Log.info(() -> "[PV-CONFIG] 配置已加载: watchDirs数=" + watchDirs.size());
    }

    // ── 监控目录 API ──

    public synchronized List<ScanDir> getWatchDirs() {
        // Returns a copy so that callers can keep or change it without holding this object's lock.
        return new ArrayList<>(watchDirs);
    }

    public synchronized List<Path> getEnabledWatchPaths() {
        // Only entries flagged recursive are returned, so a folder stored with false appears in
        // getWatchDirs but not here.
        return watchDirs.stream()
                .filter(ScanDir::isRecursive)
                .map(ScanDir::getPath)
                .toList();
    }

    /**
     * Every stored entry becomes recursive = true whatever flag the caller passed, and a path
     * repeated without normalization keeps only its first occurrence. Passing an empty list
     * empties memory, but save() leaves the disk value alone while the file still lists folders.
     */
    public synchronized void setWatchDirs(List<ScanDir> dirs) {
        watchDirs.clear();
        for (ScanDir d : dirs) {
            if (watchDirs.stream().noneMatch(x -> x.getPath().equals(d.getPath()))) {
                watchDirs.add(new ScanDir(d.getPath(), true));
            }
        }
        save();
    }

    // ── 主题 ──

    public boolean isDarkTheme() { return darkTheme; }

    public void setDarkTheme(boolean dark) { this.darkTheme = dark; save(); }

    // ── 重复排查灵敏度档 ──

    public String getDupSensitivity() { return dupSensitivity; }

    /** 非法值回落 NORMAL。 */
    public void setDupSensitivity(String level) {
        this.dupSensitivity = normalizeDupSensitivity(level);
        save();
    }

    // ── 阅读主视图缩略图/封面缩放 ──

    public double getZoomLevel() { return galleryZoom; }

    /** 越界值钳入 [MIN,MAX]；值有变化时立即落盘。 */
    public void setGalleryZoom(double value) {
        // For example, 300 becomes 224 and then returns early if the zoom already was 224, so
        // repeated drags at a limit write nothing.
        double v = Math.clamp(value, MIN_GALLERY_ZOOM, MAX_GALLERY_ZOOM);
        if (this.galleryZoom == v) return;
        this.galleryZoom = v;
        save();
    }

    // ── 播放器音量 ──

    public int getVideoVolume() { return videoVolume; }

    public void setVideoVolume(int percent) {
        // Negative values become 0; there is no upper bound here.
        int v = Math.max(0, percent);
        if (this.videoVolume == v) return;
        this.videoVolume = v;
        save();
    }

    public int getAudioVolume() { return audioVolume; }

    public void setAudioVolume(int percent) {
        int v = Math.max(0, percent);
        if (this.audioVolume == v) return;
        this.audioVolume = v;
        save();
    }

    /** 三档白名单兜底：任何非法值统一回落 NORMAL，绝不写入无效档。 */
    private static String normalizeDupSensitivity(String v) {
        // Trimmed and upper-cased, so " loose " is stored as LOOSE and "high" as NORMAL.
        if (v == null) return "NORMAL";
        String u = v.trim().toUpperCase(Locale.ROOT);
        return switch (u) {
            case "STRICT", "NORMAL", "LOOSE" -> u;
            default -> "NORMAL";
        };
    }

    // ── 视频响度归一化 ──

    /** 视频响度归一化总开关（默认开启）。 */
    public boolean isLoudnessNormEnabled() { return loudnessNormEnabled; }

    /** 切换并立即落盘。 */
    public void setLoudnessNormEnabled(boolean enabled) {
        this.loudnessNormEnabled = enabled;
        save();
    }

    // ── 运行日志 ──

    /** 出厂默认关闭。 */
    public boolean isLogEnabled() { return logEnabled; }

    /** 切换并立即落盘；本类仅持久化。 */
    public void setLogEnabled(boolean enabled) {
        this.logEnabled = enabled;
        save();
    }

    // ── 界面语言 ──

    /** 界面语言代码（system=跟随默认语言）。 */
    public String getLanguage() { return language; }

    /** 值有变化时立即落盘；空值回落 system。 */
    public void setLanguage(String code) {
        String v = normalizeLanguage(code);
        if (v.equals(this.language)) return;
        this.language = v;
        save();
    }

    /** 界面字体族名（空=系统默认）。 */
    public String getUiFont() { return uiFont == null ? "" : uiFont.trim(); }

    /** 值有变化时立即落盘。空串=恢复系统默认。 */
    public void setUiFont(String family) {
        String v = family == null ? "" : family.trim();
        // Compared with getUiFont(), which is null-safe and trimmed, so only a real change
        // triggers a save.
        if (v.equals(getUiFont())) return;
        this.uiFont = v;
        save();
    }

    /**
     * Lower-cased with the root locale, so "zh-CN" is stored as "zh-cn"; null or blank becomes
     * system.
     */
    private static String normalizeLanguage(String v) {
        if (v == null) return "system";
        String u = v.trim().toLowerCase(Locale.ROOT);
        return u.isEmpty() ? "system" : u;
    }

    /**
     * 配置中未写 log.enabled 时的兜底：直读 config/app.properties 中的 log.enabled。
     * 读不到一律返回 false。
     */
    private boolean readLogEnabledFallback() {
        // Reads only config/app.properties on disk, not the bundled /app.properties, using the
        // same line rules as the AppInfo parser. It returns the value of the first log.enabled
        // line it finds.
        try {
            Path cfg = getConfigFile();
            if (cfg == null) return false;   // AppInfo.baseDir 未解析 ⇒ 无依据，保持关闭
            // getConfigFile() is non-null here, so its parent is the config folder itself.
            Path ext = cfg.getParent().resolve("app.properties");
            if (!Files.isRegularFile(ext)) return false;
            String content = Files.readString(ext, StandardCharsets.UTF_8);
            for (String line : content.split("\\R")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) continue;
                int idx = trimmed.indexOf('=');
                if (idx < 0) continue;
                if (trimmed.substring(0, idx).trim().equals("log.enabled")) {
                    return Boolean.parseBoolean(trimmed.substring(idx + 1).trim());
                }
            }
        } catch (Exception ignore) {
            // 兜底读失败→无依据⇒关闭
        }
        return false;
    }

    // ── 窗口 ──

    public double getWindowX() { return windowX; }

    public double getWindowY() { return windowY; }

    public double getWindowWidth() { return windowWidth; }

    public double getWindowHeight() { return windowHeight; }

    public boolean isWindowMaximized() { return windowMaximized; }

    /**
     * All five window values are updated together and stored with a single save.
     */
    public void setWindowBounds(double x, double y, double w, double h, boolean maximized) {
        this.windowX = x;
        this.windowY = y;
        this.windowWidth = w;
        this.windowHeight = h;
        this.windowMaximized = maximized;
        save();
    }

    /**
     * Stores the current epoch millis, later returned by getLastShutdown.
     */
    public void markShutdown() { this.lastShutdown = System.currentTimeMillis(); save(); }

    public long getLastShutdown() { return lastShutdown; }

    // ── UI 状态 ──

    public String getImportTarget() { return importTarget; }

    public void setImportTarget(String path) { this.importTarget = path != null ? path : ""; save(); }

    public long getBackupSyncedTotal() { return backupSyncedTotal; }

    public long getBackupLastTime() { return backupLastTime; }

    /** 同一次 save 记录同步累计数与时间（避免半写态）。 */
    public synchronized void setBackupStats(long syncedTotal, long doneAt) {
        // Negative inputs are stored as 0.
        this.backupSyncedTotal = Math.max(0, syncedTotal);
        this.backupLastTime = Math.max(0, doneAt);
        save();
    }

    public String getBackupTarget() { return backupTarget; }

    public void setBackupTarget(String path) { this.backupTarget = path != null ? path : ""; save(); }

    public boolean isBackupEnabled() { return backupEnabled; }

    public void setBackupEnabled(boolean enabled) { this.backupEnabled = enabled; save(); }

    public String getConvertOutput() { return convertOutput; }

    public void setConvertOutput(String path) { this.convertOutput = path != null ? path : ""; save(); }

    public String getCropOutput() { return cropOutput; }

    public void setCropOutput(String path) { this.cropOutput = path != null ? path : ""; save(); }

    // ── 统计 ──

    public boolean isStatsEnabled() { return statsEnabled; }

    public void setStatsEnabled(boolean enabled) { this.statsEnabled = enabled; save(); }

    public long getStatsLastDay() { return statsLastDay; }

    public void setStatsLastDay(long day) { this.statsLastDay = day; save(); }

    // ── 持久化 ────────────────────────────────────────────────────────

    public synchronized void save() {
        if (degraded) {
            // 降级会话内存是默认值：落盘会以默认值覆盖用户配置
            Log.warn(() -> "[PV-CONFIG] 配置降级会话，跳过落盘（防默认值覆盖用户配置）");
            return;
        }
        // The file is rebuilt from memory on every call, so any key not written below is dropped
        // from disk.
        try {
            Path file = getConfigFile();
            if (file == null) return;
            Files.createDirectories(file.getParent());

            Properties p = new Properties();
            p.setProperty("theme.dark", String.valueOf(darkTheme));
            p.setProperty("window.x", String.valueOf(windowX));
            p.setProperty("window.y", String.valueOf(windowY));
            p.setProperty("window.width", String.valueOf(windowWidth));
            p.setProperty("window.height", String.valueOf(windowHeight));
            p.setProperty("window.maximized", String.valueOf(windowMaximized));
            p.setProperty("last.shutdown", String.valueOf(lastShutdown));
            p.setProperty("import.target", importTarget != null ? importTarget : "");
            p.setProperty("backup.target", backupTarget != null ? backupTarget : "");
            p.setProperty("backup.enabled", String.valueOf(backupEnabled));
            p.setProperty("backup.synced.total", String.valueOf(backupSyncedTotal));
            p.setProperty("backup.last.time", String.valueOf(backupLastTime));
            p.setProperty("convert.output", convertOutput != null ? convertOutput : "");
            p.setProperty("crop.output", cropOutput != null ? cropOutput : "");
            p.setProperty("stats.enabled", String.valueOf(statsEnabled));
            p.setProperty("stats.last.day", String.valueOf(statsLastDay));
            p.setProperty("dup.sensitivity", dupSensitivity);
            p.setProperty("gallery.zoom", String.valueOf(galleryZoom));
            p.setProperty("loudness.norm.enabled", String.valueOf(loudnessNormEnabled));
            p.setProperty("player.volume.video", String.valueOf(videoVolume));
            p.setProperty("player.volume.audio", String.valueOf(audioVolume));
            p.setProperty("log.enabled", String.valueOf(logEnabled));
            p.setProperty("language", language != null ? language : "system");
            p.setProperty("ui.font", uiFont != null ? uiFont : "");

            StringBuilder dirs = new StringBuilder();
            for (ScanDir d : watchDirs) {
                if (dirs.length() > 0) dirs.append(';');
                // Stored as an absolute path; a relative path is resolved against the current
                // working folder at save time.
                dirs.append(d.getPath().toAbsolutePath()).append('|').append(d.isRecursive());
            }
            p.setProperty("scan.dirs", dirs.toString());
            // 磁盘配置非空而内存值为空串（即将抹掉用户的监控目录）⇒ 拒绝本次回写。
            if (dirs.length() == 0 && hasScanDirsOnDisk(file)) {
                Log.warn(() -> "[PV-CONFIG] 内存 scan.dirs 为空而磁盘非空，拒绝落盘（防监控目录被误清空）");
                return;
            }
            Log.info(() -> "[PV-CONFIG] save: scan.dirs=" + dirs.toString());

            // 先写本进程专属的临时文件，再原子移动替换；不支持原子移动时退回 REPLACE_EXISTING，
            // 失败时退避重试。
            Path tmp = file.resolveSibling(
                    "cyrafen.properties." + ProcessHandle.current().pid() + ".tmp");
            // The process id keeps concurrent processes from writing the same temp file, and
            // load() in another process treats this file as a replacement in progress.
            try (BufferedWriter writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                p.store(writer, "Cyrafen config");
            }
            IOException last = null;
            // Up to three tries, sleeping 80, 160 and 240 ms after each failure. The
            // REPLACE_EXISTING move is tried only when the atomic move is reported unsupported.
            for (int i = 0; i < 3; i++) {
                try {
                    Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
                    last = null;
                    break;
                } catch (AtomicMoveNotSupportedException ex) {
                    try {
                        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                        last = null;
                        break;
                    } catch (IOException ex2) { last = ex2; }
                } catch (IOException ex) { last = ex; }
                try { Thread.sleep(80L * (i + 1)); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); break;
                }
            }
            if (last != null) {
                // The temp file is removed so that a later load() does not read it as a
                // replacement still in progress.
                try { Files.deleteIfExists(tmp); } catch (Exception ignore) {}
                throw last;   // 由下方统一记录
            }
        } catch (IOException e) {
            Log.error(() -> "配置保存失败：" + e.getMessage(), e);
        }
    }

    /** 磁盘配置是否含非空 scan.dirs。保守——任何读失败都返回 true（不确定⇒拒绝清空）。 */
    private static boolean hasScanDirsOnDisk(Path propsFile) {
        try {
            // With no file on disk there is nothing to protect, so an empty list may be written.
            if (!Files.isRegularFile(propsFile)) return false;
            Properties p = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(propsFile, StandardCharsets.UTF_8)) {
                p.load(reader);
            }
            return !p.getProperty("scan.dirs", "").trim().isEmpty();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Null or unparsable text gives def; Long.parseLong accepts no surrounding spaces or decimals,
     * so "abc", " 5" and "5.0" all give def.
     */
    private static long parseLongOr(String v, long def) {
        try { return v == null ? def : Long.parseLong(v); } catch (NumberFormatException e) { return def; }
    }

    private static double parseDoubleOr(String v, double def) {
        try { return v == null ? def : Double.parseDouble(v); } catch (NumberFormatException e) { return def; }
    }

    // ── 内部类 ──

    public record ScanDir(Path path, boolean recursive) {
        /**
         * Bean-style aliases of the record accessors path() and recursive(), used through method
         * references such as ScanDir::getPath.
         */
        public Path getPath() { return path; }
        public boolean isRecursive() { return recursive; }
    }
}

/*
 * Copies data from an older installation into the current library in a fixed order. The old
 * installation is probed for eligibility, its database is opened read-only, its config is migrated
 * and the settings are reloaded. Then the enabled watch paths are scanned when needed, and
 * MigrationImporter copies the photo-level data through a DatabaseAdapter. Each stage records its
 * outcome in one MigrationRequest, and the caller reads that request afterwards. Cancellation is
 * polled between stages through the supplied BooleanSupplier. previewCounts is a separate
 * read-only path that gathers counts from the old database and properties file for display before
 * migrating.
 */
package org.cyrafen.Object;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.PhotoDatabase;
import org.cyrafen.app.FileScanner;
import org.cyrafen.license.Installation;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.Log;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public final class Migrator {

    /**
     * Put into MigrationRequest.error when migrate cannot open the old database read-only.
     */
    public static final String MSG_OLD_DB_UNREADABLE =
            "\u65e0\u6cd5\u8bfb\u53d6\u65e7\u7248\u672c\u6570\u636e\u5e93\u3002\u8bf7\u5148\u6b63\u5e38\u6253\u5f00\u5e76\u5173\u95ed\u4e00\u6b21\u65e7\u7248\u672c\uff0c\u8ba9\u5b83\u628a\u6570\u636e\u5199\u56de\u4e3b\u5e93\u540e\u518d\u6765\u8fc1\u79fb\u3002";
    /**
     * Put into MigrationRequest.error when the probe reports the chosen root as ineligible.
     */
    public static final String MSG_NOT_MIGRATABLE =
            "\u6240\u9009\u76ee\u5f55\u4e0d\u662f\u4e00\u4e2a\u53ef\u8fc1\u79fb\u7684\u65e7\u7248\u672c\u5b89\u88c5\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u65e7\u7248\u672c\u7684\u5b89\u88c5\u6839\u76ee\u5f55\u3002";
    public static final String MSG_WATCH_DIRS_NOT_READY =
            "\u76d1\u63a7\u76ee\u5f55\u5c1a\u672a\u5c31\u7eea\uff0c\u672c\u6b21\u672a\u5bfc\u5165\u7167\u7247\u7ea7\u6570\u636e\uff1b\u8bbe\u7f6e\u597d\u76d1\u63a7\u76ee\u5f55\u540e\u53ef\u4ece\u5e2e\u52a9\u83dc\u5355\u518d\u6b21\u8fc1\u79fb\u8865\u9f50\u3002";

    private Migrator() {}

    /**
     * Delegates to MigrationProbe, passing this installation's base directory and version so the
     * old root is judged against them.
     */
    public static MigrationProbe.ProbeResult probe(Path oldRoot) {
        return MigrationProbe.probe(oldRoot, AppInfo.getBaseDir(), AppInfo.getVersion());
    }

    /**
     * Counted by previewCounts after the media kinds, in this order.
     */
    private static final String[] PREVIEW_TABLES =
            {"tags", "albums", "virtual_groups"};

    /**
     * The result keys come out in insertion order: watchedDirs, photo, video, audio, then the
     * PREVIEW_TABLES names. Returns null when opening the old database fails or any table count
     * throws SQLException.
     */
    public static Map<String, Integer> previewCounts(Path oldDb, Path oldConfig) {
        try (Connection c = MigrationProbe.openReadOnly(oldDb)) {
            Map<String, Integer> out = new LinkedHashMap<>();
            out.put("watchedDirs", countWatchDirs(oldConfig.resolve("cyrafen.properties")));
            int photoTotal = countRows(c, "photos");
            int img = 0, vid = 0, aud = 0;
            boolean breakdownOk = true;
            // When the photos table is missing or empty, the breakdown query is skipped and all
            // three kind counts stay 0.
            if (photoTotal > 0) {
                try (Statement s = c.createStatement();
                     ResultSet rs = s.executeQuery("SELECT kind, COUNT(*) FROM photos GROUP BY kind")) {
                    while (rs.next()) {
                        String k = rs.getString(1);
                        // Rows with a null or unrecognised kind are still included in photoTotal
                        // but go into none of the three counters.
                        if (k == null) continue;
                        switch (k) {
                            case "IMAGE" -> img = rs.getInt(2);
                            case "VIDEO" -> vid = rs.getInt(2);
                            case "AUDIO" -> aud = rs.getInt(2);
                            default -> {}
                        }
                    }
                } catch (Exception e) {
                    // A failed breakdown does not abort the preview. Counters keep whatever was
                    // assigned before the exception, and the unknown-kind warning is suppressed.
                    breakdownOk = false;
                    Log.warn(() -> "[PV-MIG] 预览：按 kind 细分失败，仅报总数：" + e.getMessage());
                }
            }
            out.put("photo", img);
            out.put("video", vid);
            out.put("audio", aud);
            // For example, a total of 100 with 70 images, 20 videos and 5 audio gives 5 unknown
            // rows, which are logged but not added to the map.
            int unknown = photoTotal - img - vid - aud;
            if (breakdownOk && unknown > 0) {
                Log.warn(() -> "[PV-MIG] 预览：photos 有 " + unknown + " 行的 kind 不属于 IMAGE/VIDEO/AUDIO");
            }
            for (String t : PREVIEW_TABLES) {
                out.put(t, countRows(c, t));
            }
            return out;
        } catch (SQLException ex) {
            Log.warn(() -> "[PV-MIG] 预览失败（旧库打不开）：" + ex.getMessage());
            return null;
        }
    }

    /**
     * Counts the non-blank semicolon-separated entries of scan.dirs; for example, "a;;b; " gives
     * 2. A missing key yields "" and therefore 0. Any read or parse failure is logged and also
     * yields 0.
     */
    private static int countWatchDirs(Path oldProps) {
        try {
            Properties p = new Properties();
            try (BufferedReader r = Files.newBufferedReader(oldProps, StandardCharsets.UTF_8)) {
                p.load(r);
            }
            String raw = p.getProperty("scan.dirs", "");
            int n = 0;
            for (String seg : raw.split(";")) {
                if (!seg.isBlank()) n++;
            }
            return n;
        } catch (Exception ex) {
            Log.warn(() -> "[PV-MIG] 预览：读旧 scan.dirs 失败，监控文件夹数按 0：" + ex.getMessage());
            return 0;
        }
    }

    /**
     * A missing table counts as 0 rather than an error. The name is concatenated into the SQL, and
     * callers here pass only fixed literal names.
     */
    private static int countRows(Connection c, String table) throws SQLException {
        if (!MigrationProbe.hasTable(c, table)) return 0;
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Returns a request in every case except an unchecked exception during probing. Failures are
     * reported through error, and cancellation through stopped.
     */
    public static MigrationRequest migrate(PhotoDatabase db, Path oldRoot,
                                           BooleanSupplier cancelled,
                                           MigrationImporter.MigrationListener listener) {
        MigrationRequest req = new MigrationRequest();
        req.probe = probe(oldRoot);
        // Returns before any connection is opened or any config is written.
        if (!req.probe.isEligible()) {
            req.error = MSG_NOT_MIGRATABLE;
            return req;
        }
        Connection oldConnection;
        try {
            oldConnection = MigrationProbe.openReadOnly(req.probe.dbFile);
        } catch (SQLException e) {
            Log.warn(() -> "[PV-MIG] 旧库只读打开失败：" + e.getMessage());
            req.error = MSG_OLD_DB_UNREADABLE;
            return req;
        }
        // The finally block closes the old connection on every path from here, including the early
        // returns on cancellation.
        try {
            Path he32Base = AppInfo.getBaseDir();
            Path he32Config = AppInfo.getConfigDir();

            // Migrates from the old root's config directory into the current config directory. The
            // last argument is true when an Installation record loads.
            req.config = ConfigMigrator.migrate(
                    oldRoot.resolve("config"), he32Config,
                    oldRoot, he32Base,
                    Installation.load().isPresent());

            // Reloaded so that getEnabledWatchPaths below sees the watch paths that were just
            // migrated.
            AppSettings.getInstance().reload();

            // Cancelling here leaves the migrated config in place but skips the scan and the
            // import.
            if (cancelled.getAsBoolean()) {
                req.stopped = true;
                return req;
            }

            db.flush();

            List<Path> watchRoots = AppSettings.getInstance().getEnabledWatchPaths();

            // For example, 1200 indexed against 1000 old photos counts as complete, so no scan
            // runs and the importer runs directly. An empty new index is never complete, even when
            // the old one is also empty.
            int indexedBefore = db.mediaCount();
            int oldPhotoCount = countRows(oldConnection, "photos");
            // 新库已收录不少于旧库的照片时不再重新扫描
            boolean indexAlreadyComplete = indexedBefore > 0
                    && indexedBefore >= oldPhotoCount;

            // There are three cases. If the index is incomplete and there are roots, the scan runs
            // and photos are skipped if it fails. If the index is incomplete with no roots, photos
            // are skipped. If the index is complete, no scan runs, scanned stays false and the
            // import proceeds.
            if (!indexAlreadyComplete && !watchRoots.isEmpty()) {
                notifyStage(listener, "scan");
                req.scanned = scanRoots(db, watchRoots, cancelled, listener);
                req.skipPhotos = !req.scanned;
            } else if (!indexAlreadyComplete) {
                req.skipPhotos = true;
            }
            if (cancelled.getAsBoolean()) {
                req.stopped = true;
                return req;
            }
            // The importer uses the same cancellation supplier, and its own stopped flag becomes
            // the request's.
            if (!req.skipPhotos) {
                req.stats = MigrationImporter.migrate(
                        oldConnection, new DatabaseAdapter(db), cancelled, listener);
                req.stopped = req.stats.stopped;
            }
        } catch (Exception e) {
            Log.error(() -> "[PV-MIG] 迁移中止：" + e.getMessage(), e);
            req.error = e.toString();
        } finally {
            closeQuietly(oldConnection);
        }
        return req;
    }

    /**
     * Saves each scanned batch, tracks the newest capture value per parent folder, and writes
     * those folder dates once scanning ends. It succeeds only if the scan threw nothing and the
     * database then holds at least one media row.
     */
    private static boolean scanRoots(PhotoDatabase db, List<Path> roots,
                                     BooleanSupplier cancelled,
                                     MigrationImporter.MigrationListener listener) {
        AtomicInteger total = new AtomicInteger();
        // Keyed by parent path string. Math::max keeps the latest value, so a/x at 100 and a/y at
        // 300 leave a mapped to 300.
        Map<String, Long> dirCaptured = new TreeMap<>();
        AtomicBoolean failed = new AtomicBoolean(false);
        AtomicLong lastNotifyMs = new AtomicLong(0L);
        try {
            new FileScanner().scan(roots, new FileScanner.Listener() {
                @Override public void onBatch(List<PhotoItem> batch, int soFar) {
                    db.saveItems(batch);
                    for (PhotoItem it : batch) {
                        Path parent = it.path().getParent();
                        if (parent != null) {
                            dirCaptured.merge(parent.toString(), it.captured(), Math::max);
                        }
                    }
                    total.set(soFar);
                    long now = System.currentTimeMillis();
                    // Limits onFound to about one call per 250 ms. The first batch always notifies
                    // because lastNotifyMs starts at 0.
                    if (now - lastNotifyMs.get() >= PROGRESS_INTERVAL_MS) {
                        lastNotifyMs.set(now);
                        notifyFound(listener, soFar);
                    }
                }
                // The summary is ignored; success is judged from exceptions and mediaCount alone.
                @Override public void onDone(FileScanner.ScanSummary stats) {}
            }, cancelled, null);
        } catch (Exception e) {
            // A scan exception still lets the folder dates collected from already-saved batches be
            // written below.
            failed.set(true);
            Log.error(() -> "[PV-MIG] 落库扫描异常：" + e.getMessage(), e);
        }
        if (!dirCaptured.isEmpty()) {
            try {
                // A failure here is only logged and does not mark the scan as failed.
                db.saveFolderDates(dirCaptured);
            } catch (Exception e) {
                Log.error(() -> "[PV-MIG] 目录行写入失败：" + e.getMessage(), e);
            }
        }
        db.flush();
        // Final notification so the listener sees the exact total even when the last batch was
        // throttled.
        if (total.get() > 0) notifyFound(listener, total.get());
        // Rows that existed before the scan also satisfy mediaCount() > 0.
        return !failed.get() && db.mediaCount() > 0;
    }

    private static void notifyStage(MigrationImporter.MigrationListener l, String s) {
        if (l != null) l.onStage(s);
    }

    private static void notifyFound(MigrationImporter.MigrationListener l, int n) {
        if (l != null) l.onFound(n);
    }

    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Accepts null, and close failures are ignored.
     */
    private static void closeQuietly(Connection c) {
        if (c == null) return;
        try { c.close(); } catch (SQLException ignore) {}
    }

    /**
     * Mutable result holder. Fields for stages that did not run stay null or false.
     */
    public static final class MigrationRequest {
        public MigrationProbe.ProbeResult probe;
        public ConfigMigrator.MigrationResult config;
        public MigrationImporter.MigrationStats stats;
        public boolean scanned;
        public boolean skipPhotos;
        public boolean stopped;
        public String error;

        /**
         * stopped and scanned are not part of this check.
         */
        public boolean isReady() {
            return error == null && config != null && !skipPhotos;
        }
    }
}

/*
 * Stores the photo library in a SQLite file and funnels every statement through one daemon thread,
 * so writes queued from any thread run in submission order and a later synchronous read sees them.
 * Public methods either queue a write through write(), which returns a future, or block on call()
 * for reads and lifecycle steps; read() turns an unusable database or any failure into a
 * caller-supplied fallback. The connection is opened lazily on that thread, verified with a quick
 * check and brought to the current schema, and when a backup manager is present it is checkpointed
 * before a backup check. A full-table snapshot is cached on demand and dropped whenever photo rows
 * change.
 */
package org.cyrafen.controller;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.cyrafen.app.AppInfo;
import org.cyrafen.backup.BackupManager;
import org.cyrafen.library.scan.AlbumStore;
import org.cyrafen.library.scan.TagStore;
import org.cyrafen.library.scan.VirtualGroupStore;
import org.cyrafen.media.stats.MediaStats;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoHash;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.Log;
import org.sqlite.SQLiteConfig;

/**
 * 图库数据库：配置目录下的 SQLite 文件 cyrafen.db（WAL 模式）。
 *
 * <p>所有读写都在唯一的 "cyrafen-db" 线程上按提交顺序执行：写入排队后立即返回，读取排在此前的写入之后，
 * 所以读到的总是已排队写入的结果。close() 同样排在队尾，先等此前的写入完成再关闭连接。
 * 首次使用时打开（或由扫描线程显式 open()），库不存在时按 {@link Schema} 建表。
 * 打开失败时只记录状态（损坏 / 环境问题 / 版本过新），之后的读返回空、写被跳过，由调用方决定恢复或降级。
 *
 * <p>标签、相册、虚拟分组的 SQL 分别在 TagStore、AlbumStore、VirtualGroupStore 中，经本类执行。
 */
public final class PhotoDatabase {

    /** 在数据库线程上对连接做的一段工作。 */
    @FunctionalInterface
    public interface ConnWork {
        /**
         * Runs inside the transaction that write or runWrite opens; an SQLException or
         * RuntimeException thrown here rolls that transaction back.
         */
        void run(Connection conn) throws SQLException;
    }

    /** 查询结果的逐行处理。 */
    @FunctionalInterface
    public interface RowConsumer {
        void accept(ResultSet rs) throws SQLException;
    }

    /** 查询结果的逐行映射。 */
    @FunctionalInterface
    public interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    @FunctionalInterface
    private interface ConnQuery<T> {
        /**
         * Used by read(); its result is returned when a connection exists, otherwise the fallback
         * is.
         */
        T apply(Connection conn) throws SQLException;
    }

    /**
     * 库结构。版本记在 schema_version 表；打开时建缺失的表、补缺失的列（旧库可能没有 rating、duration、color 等列），
     * 低于当前版本时记入当前版本；高于当前版本的库拒绝打开。
     */
    public static final class Schema {
        /**
         * A file whose schema_version holds a larger number is refused in openConnection; raising
         * this makes create insert a new version row on the next open of an older file.
         */
        private static final int CURRENT_VERSION = 1;

        /** 表名 + 列定义 + 表约束（以 UNIQUE( 开头的项）。 */
        private static final String[][] TABLES = {
            {"photos",
                "path TEXT PRIMARY KEY",
                "kind TEXT NOT NULL DEFAULT 'IMAGE'",
                "size INTEGER NOT NULL DEFAULT 0",
                "modified INTEGER NOT NULL DEFAULT 0",
                "captured INTEGER NOT NULL DEFAULT 0",
                "created INTEGER NOT NULL DEFAULT 0",
                "orientation INTEGER NOT NULL DEFAULT 1",
                "width INTEGER NOT NULL DEFAULT 0",
                "height INTEGER NOT NULL DEFAULT 0",
                "root TEXT",
                "present INTEGER NOT NULL DEFAULT 1",
                "favorite INTEGER NOT NULL DEFAULT 0",
                "rotation INTEGER NOT NULL DEFAULT 0",
                "rating INTEGER NOT NULL DEFAULT 0",
                "duration INTEGER NOT NULL DEFAULT 0",
                "screenshot INTEGER NOT NULL DEFAULT 0",
                // MD5 及计算时的文件大小 / 修改时间
                "md5 TEXT", "md5_size INTEGER", "md5_modified INTEGER",
                // 视觉指纹及计算时的文件大小 / 修改时间
                "phash INTEGER", "dhash INTEGER", "chash INTEGER", "vhash_size INTEGER", "vhash_modified INTEGER"},
            {"folders",
                "path TEXT PRIMARY KEY",
                "display_name TEXT",
                "manual_time INTEGER",
                "color TEXT",
                "sort_date INTEGER"},
            {"tags",
                "id INTEGER PRIMARY KEY",
                "name TEXT NOT NULL UNIQUE"},
            {"photo_tags",
                "photo_path TEXT NOT NULL",
                "tag_id INTEGER NOT NULL REFERENCES tags(id) ON DELETE CASCADE",
                "UNIQUE(photo_path, tag_id)"},
            {"albums",
                "id INTEGER PRIMARY KEY",
                "name TEXT NOT NULL UNIQUE"},
            {"album_photos",
                "album_id INTEGER NOT NULL REFERENCES albums(id) ON DELETE CASCADE",
                "photo_path TEXT NOT NULL",
                "UNIQUE(album_id, photo_path)"},
            {"virtual_groups",
                "id INTEGER PRIMARY KEY",
                "name TEXT NOT NULL UNIQUE"},
            {"virtual_group_photos",
                "group_id INTEGER NOT NULL REFERENCES virtual_groups(id) ON DELETE CASCADE",
                "path TEXT NOT NULL",
                "UNIQUE(group_id, path)"},
            {"virtual_group_folders",
                "group_id INTEGER NOT NULL REFERENCES virtual_groups(id) ON DELETE CASCADE",
                "folder_path TEXT NOT NULL UNIQUE"},
            // 已删除路径的标记（墓碑）
            {"tombstones",
                "path TEXT PRIMARY KEY",
                "deleted_at INTEGER NOT NULL DEFAULT 0"},
            {"schema_version",
                "version INTEGER NOT NULL"},
        };

        /**
         * The UNIQUE constraints on these tables lead with the album or group id, so lookups by
         * path alone, as in deleteRows and movePaths, are served by these indexes.
         */
        private static final String[] INDEXES = {
            "CREATE INDEX IF NOT EXISTS idx_album_photos_path ON album_photos(photo_path)",
            "CREATE INDEX IF NOT EXISTS idx_vg_photos_path ON virtual_group_photos(path)",
        };

        private Schema() {
        }

        public static int currentVersion() {
            return CURRENT_VERSION;
        }

        /** 库中记录的最高版本；没有 schema_version 表（新库）时为 0。 */
        private static int storedVersion(Connection c) throws SQLException {
            // Probing sqlite_master first avoids the error that selecting from a missing table
            // would raise on a fresh file.
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery(
                         "SELECT name FROM sqlite_master WHERE type='table' AND name='schema_version'")) {
                if (!rs.next()) return 0;
            }
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT MAX(version) FROM schema_version")) {
                // MAX over an empty table yields NULL, which getInt reads as 0.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }

        private static void create(Connection c, int stored) throws SQLException {
            try (Statement st = c.createStatement()) {
                for (String[] t : TABLES) {
                    // Builds e.g. CREATE TABLE IF NOT EXISTS tags (id INTEGER PRIMARY KEY, name
                    // TEXT NOT NULL UNIQUE); an existing table is left as it is, which is why
                    // missing columns are added below.
                    st.executeUpdate("CREATE TABLE IF NOT EXISTS " + t[0] + " ("
                            + String.join(", ", List.of(t).subList(1, t.length)) + ")");
                    Set<String> have = new HashSet<>();
                    try (ResultSet rs = st.executeQuery("PRAGMA table_info(" + t[0] + ")")) {
                        while (rs.next()) have.add(rs.getString("name"));
                    }
                    for (int i = 1; i < t.length; i++) {
                        // The column name is the text before the first space; for a constraint
                        // such as UNIQUE(photo_path, tag_id) this yields a fragment that the next
                        // check skips.
                        String col = t[i].substring(0, t[i].indexOf(' '));
                        if (!t[i].startsWith("UNIQUE(") && !have.contains(col)) {
                            // The full definition is used, so its DEFAULT fills the column for
                            // rows that already exist.
                            st.executeUpdate("ALTER TABLE " + t[0] + " ADD COLUMN " + t[i]);
                        }
                    }
                }
                for (String idx : INDEXES) st.executeUpdate(idx);
                // A fresh file (stored 0) or an older one gets one row with the current version;
                // an up-to-date file gets none, so the table does not grow on every open.
                if (stored < CURRENT_VERSION) {
                    st.executeUpdate("INSERT INTO schema_version(version) VALUES (" + CURRENT_VERSION + ")");
                }
            }
        }
    }

    /**
     * This order fixes the indexes toItem reads: 1 path through 14 duration, then 15 md5, 16
     * md5_size, 17 md5_modified.
     */
    private static final String ITEM_COLUMNS = "path, kind, size, modified, captured, created, orientation, "
            + "width, height, root, present, favorite, rotation, duration, md5, md5_size, md5_modified";

    /** 列值是该文件夹本身或在其下。参数依次为：文件夹、文件夹+分隔符、文件夹+分隔符。 */
    private static final String UNDER = "(%1$s = ? OR substr(%1$s, 1, length(?)) = ?)";

    private final Path configDir;
    private final BackupManager backupService;
    /**
     * Its single thread is the only one that runs statements, which is what orders writes and
     * reads.
     */
    private final ExecutorService worker;
    /**
     * Set by the thread factory so call() can tell when it is already running on the database
     * thread.
     */
    private volatile Thread workerThread;

    private final TagStore tags = new TagStore(this);
    private final AlbumStore albums = new AlbumStore(this);
    private final VirtualGroupStore groups = new VirtualGroupStore(this);

    // 以下状态只在数据库线程上改写
    private volatile Connection conn;
    /**
     * True once an open has been tried, successful or not; connection() does not try again until
     * reopen() clears it.
     */
    private volatile boolean attempted;
    /**
     * Set by close() and cleared by reopen(); while true connection() returns null, so reads fall
     * back and writes are skipped.
     */
    private volatile boolean closed;
    private volatile boolean failed;
    private volatile boolean environmentError;
    private volatile boolean newerVersion;
    private volatile boolean fileMissing;

    /** load() 读入的全库快照；照片行增删改后作废。 */
    private volatile Map<String, PhotoItem> snapshot;

    /**
     * @param configDir     配置目录，库文件为其中的 {@link AppInfo#DB_FILE}
     * @param backupService 配置目录的备份；可为 null
     */
    public PhotoDatabase(Path configDir, BackupManager backupService) {
        this.configDir = configDir;
        this.backupService = backupService;
        this.worker = Executors.newSingleThreadExecutor(r -> {
            // Daemon thread, so pending work does not keep the JVM alive at exit.
            Thread t = Thread.ofPlatform().daemon(true).name("cyrafen-db").unstarted(r);
            workerThread = t;
            return t;
        });
    }

    // ── 生命周期与状态 ──────────────────────────────────────────────

    /** 打开数据库（已尝试过则不再重复）。在调用线程上等待结果。 */
    public void open() {
        // Blocks until the attempt on the database thread ends; failures during opening are
        // recorded in the flags rather than thrown.
        call(() -> { connection(); return null; });
    }

    /** 同 open()：尚未打开则打开。 */
    public void ensureOpen() {
        open();
    }

    /** 关闭当前连接并重新打开（恢复备份或删除坏库之后）。 */
    public void reopen() {
        call(() -> {
            closeConnection();
            // Clearing attempted and closed lets connection() run openConnection again, which also
            // resets the failure flags.
            attempted = false;
            closed = false;
            connection();
            return null;
        });
    }

    /** 丢弃连接句柄与内存快照，不做其它收尾（恢复流程在替换文件后、reopen 之前调用）。 */
    public void dropHandles() {
        // Leaves attempted and closed untouched, so unless reopen() follows, connection() will not
        // open again and isDead() turns true.
        call(() -> { closeConnection(); return null; });
    }

    /** 等此前排队的写入全部完成后关闭连接；之后的读写被跳过，直到 reopen()。 */
    public void close() {
        // Queued behind every earlier write, so they commit before the connection goes.
        call(() -> {
            closeConnection();
            closed = true;
            return null;
        });
    }

    /** 等此前排队的写入全部完成。 */
    public void flush() {
        // An empty task: by the time it returns, every task queued earlier has finished.
        call(() -> null);
    }

    public boolean isFailed() { return failed; }

    /** 打开失败源于环境（原生库、权限、磁盘等），而非库文件损坏。 */
    public boolean isEnvironmentError() { return environmentError; }

    /** 库的结构版本高于本程序支持的版本。 */
    public boolean isNewerVersion() { return newerVersion; }

    /** 打开时库文件不存在（已新建空库）。 */
    public boolean isFileMissing() { return fileMissing; }

    public boolean hasBackups() {
        // False without a backup manager; otherwise asks it for its list on the calling thread.
        return backupService != null && !backupService.listBackups().isEmpty();
    }

    /** 已尝试打开但没有可用连接（恢复后仍打不开时进入内存降级模式）。 */
    public boolean isDead() { return attempted && !closed && conn == null; }

    public boolean isClosed() { return closed; }

    /**
     * 把损坏的库文件（含 -wal / -shm）移到配置目录下的 corrupt-时间戳 目录，返回该目录。
     * 须在 close() 之后调用。
     */
    public Path deleteCorruptFile() {
        // Runs on the database thread so the move cannot interleave with a queued statement.
        return call(() -> {
            // The directory is named from the local time to the second.
            Path kept = configDir.resolve("corrupt-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
            try {
                Files.createDirectories(kept);
                for (String name : AppInfo.DB_FILES) {
                    Path f = configDir.resolve(name);
                    // Only files that exist are moved, so a missing -wal or -shm is not an error;
                    // an IOException reaches the caller as UncheckedIOException.
                    if (Files.exists(f)) Files.move(f, kept.resolve(name));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Log.info(() -> "[PV-DB] 损坏的库文件已移至：" + kept);
            return kept;
        });
    }

    /** 清除库中可重算的缓存数据（MD5 与视觉指纹）及内存快照。 */
    public void clearCache() {
        // Dropped before queuing so getAll() stops handing out items that carry the cached hashes.
        snapshot = null;
        write("清除缓存", c -> {
            try (Statement st = c.createStatement()) {
                // Clearing the size and time stamps as well leaves nothing that toItem or
                // getHashes would treat as current.
                st.executeUpdate("UPDATE photos SET md5 = NULL, md5_size = NULL, md5_modified = NULL, "
                        + "phash = NULL, dhash = NULL, chash = NULL, vhash_size = NULL, vhash_modified = NULL");
            }
        });
    }

    /** 丢弃内存快照，库内数据不动。 */
    public void clearMemoryCache() {
        snapshot = null;
    }

    // ── 照片行 ────────────────────────────────────────────────────

    /**
     * 写入（或更新）照片。已有的行只更新文件本身的字段；收藏、旋转、时长、标记等由各自的方法维护，不被覆盖。
     * 新写入的路径不再是墓碑。
     */
    public CompletableFuture<Void> saveItems(List<PhotoItem> items) {
        // Nothing is queued for an empty list; the returned future is already complete.
        if (items.isEmpty()) return CompletableFuture.completedFuture(null);
        // Copied so later changes to the caller's list cannot reach the queued batch; List.copyOf
        // throws on a null element.
        List<PhotoItem> rows = List.copyOf(items);
        // Dropped before queuing so getAll() does not serve pre-write data.
        snapshot = null;
        return write("保存照片", c -> {
            // Dropped again on the database thread in case a load() queued earlier published a
            // snapshot after the line above.
            snapshot = null;
            // New paths get every listed column from the item, including favorite, rotation and
            // duration; on conflict only the file fields, root and present change, and rating,
            // screenshot and the hash columns are never written here.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO photos (path, kind, size, modified, captured, created, orientation, width, height, "
                            + "root, present, favorite, rotation, duration) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
                            + "ON CONFLICT(path) DO UPDATE SET kind = excluded.kind, size = excluded.size, "
                            + "modified = excluded.modified, captured = excluded.captured, created = excluded.created, "
                            + "orientation = excluded.orientation, width = excluded.width, height = excluded.height, "
                            + "root = excluded.root, present = excluded.present");
                 PreparedStatement tomb = c.prepareStatement("DELETE FROM tombstones WHERE path = ?")) {
                for (PhotoItem it : rows) {
                    String path = it.path().toString();
                    ps.setString(1, path);
                    ps.setString(2, it.kind().name());
                    ps.setLong(3, it.size());
                    ps.setLong(4, it.modified());
                    ps.setLong(5, it.captured());
                    ps.setLong(6, it.created());
                    ps.setInt(7, it.orientation());
                    ps.setInt(8, it.pixelWidth());
                    ps.setInt(9, it.pixelHeight());
                    ps.setString(10, it.root() == null ? null : it.root().toString());
                    ps.setInt(11, it.exists() ? 1 : 0);
                    ps.setInt(12, it.favorite() ? 1 : 0);
                    ps.setInt(13, it.userRotation());
                    // A negative duration is stored as 0.
                    ps.setLong(14, Math.max(0, it.durationMs()));
                    ps.addBatch();
                    tomb.setString(1, path);
                    tomb.addBatch();
                }
                // Both batches run in the same transaction, so a path is upserted and untombstoned
                // together or not at all.
                ps.executeBatch();
                tomb.executeBatch();
            }
        });
    }

    /** 全部照片，键为绝对规范化路径。 */
    public Map<String, PhotoItem> loadAllPhotos() {
        // Keys come from absolutePath() rather than the stored string; if two rows map to the same
        // key only one survives.
        return read(new HashMap<>(), c -> {
            Map<String, PhotoItem> out = new HashMap<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT " + ITEM_COLUMNS + " FROM photos")) {
                while (rs.next()) {
                    PhotoItem it = toItem(rs);
                    out.put(it.absolutePath(), it);
                }
            }
            return out;
        });
    }

    /** 内存快照是否有效。 */
    public boolean isLoaded() {
        return snapshot != null;
    }

    /** 读入全库快照（getAll() 返回它）。 */
    public void load() {
        // loadAllPhotos runs inline here because call() sees it is already on the database thread;
        // submitting from that thread and waiting would never finish.
        call(() -> { snapshot = loadAllPhotos(); return null; });
    }

    /** load() 读入的快照；未加载时为空。 */
    public Map<String, PhotoItem> getAll() {
        Map<String, PhotoItem> s = snapshot;
        // Returns the snapshot map itself when loaded, otherwise an immutable empty map.
        return s != null ? s : Map.of();
    }

    /** 「那年今日」：往年今天（本地日期的月、日相同）拍摄的照片，新的在前。 */
    public List<PhotoItem> loadTimeCapsulePhotos() {
        LocalDate today = LocalDate.now();
        // Compared in the system zone; the current year is excluded by the strict year test, and a
        // leap-day photo only matches on a leap day.
        ZoneId zone = ZoneId.systemDefault();
        List<PhotoItem> out = new ArrayList<>();
        // Reads every row through loadAllPhotos, so an unusable database gives an empty list.
        for (PhotoItem it : loadAllPhotos().values()) {
            ZonedDateTime t = Instant.ofEpochMilli(it.captured()).atZone(zone);
            if (t.getYear() < today.getYear() && t.getMonthValue() == today.getMonthValue()
                    && t.getDayOfMonth() == today.getDayOfMonth()) {
                out.add(it);
            }
        }
        // Newest first: captured time descending.
        out.sort(Comparator.comparingLong(PhotoItem::captured).reversed());
        return out;
    }

    /** 迁移用：path → {favorite, rating, rotation, duration}。 */
    public Map<String, long[]> loadPhotoIndex() {
        return read(new HashMap<>(), c -> {
            Map<String, long[]> out = new HashMap<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT path, favorite, rating, rotation, duration FROM photos")) {
                while (rs.next()) {
                    // Each array is {favorite, rating, rotation, duration} in that order.
                    out.put(rs.getString(1), new long[]{rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5)});
                }
            }
            return out;
        });
    }

    /** 删除照片行及其标签、相册、分组归属，并为每个路径留下墓碑。 */
    public CompletableFuture<Void> deleteItems(Set<String> paths) {
        return deleteRows("删除照片", paths, true);
    }

    /** 同 deleteItems，但不留墓碑（清理已移除监控目录下的残留行）。 */
    public CompletableFuture<Void> purgeItems(Set<String> paths) {
        return deleteRows("清理残留照片", paths, false);
    }

    private CompletableFuture<Void> deleteRows(String label, Set<String> paths, boolean tombstone) {
        // Nothing is queued for an empty set; the returned future is already complete.
        if (paths.isEmpty()) return CompletableFuture.completedFuture(null);
        List<String> list = List.copyOf(paths);
        snapshot = null;
        // One timestamp, taken when the call is queued, is shared by every tombstone it writes.
        long now = System.currentTimeMillis();
        return write(label, c -> {
            snapshot = null;
            // Removes the row and every membership keyed by the path; the tag, album and group
            // rows themselves stay.
            for (String sql : new String[]{
                    "DELETE FROM photos WHERE path = ?",
                    "DELETE FROM photo_tags WHERE photo_path = ?",
                    "DELETE FROM album_photos WHERE photo_path = ?",
                    "DELETE FROM virtual_group_photos WHERE path = ?"}) {
                batch(c, sql, list);
            }
            if (tombstone) {
                // INSERT OR REPLACE refreshes deleted_at when a path is already tombstoned.
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT OR REPLACE INTO tombstones (path, deleted_at) VALUES (?, ?)")) {
                    for (String p : list) {
                        ps.setString(1, p);
                        ps.setLong(2, now);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        });
    }

    public List<String> listItemPaths() {
        return queryList("SELECT path FROM photos", rs -> rs.getString(1));
    }

    /** 路径匹配任一 LIKE 模式（区分大小写）的照片路径。 */
    public List<String> findItemRecords(String[] likePatterns) {
        return findLike("photos", "path", likePatterns);
    }

    /** 给定路径中已在库里的那些。 */
    public Set<String> findKnownPaths(Collection<String> paths) {
        // Copied before the blocking read so the caller's collection is not iterated on the
        // database thread.
        List<String> list = List.copyOf(paths);
        return read(new HashSet<>(), c -> {
            Set<String> out = new HashSet<>();
            // One prepared statement reused per path; an empty input returns an empty set.
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM photos WHERE path = ?")) {
                for (String p : list) {
                    ps.setString(1, p);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) out.add(p);
                    }
                }
            }
            return out;
        });
    }

    /** 库内媒体条数（含此前已排队的写入）。 */
    public int mediaCount() {
        // Queued behind earlier writes, so their rows are counted; an unusable database gives 0.
        return read(0, c -> {
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM photos")) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        });
    }

    public CompletableFuture<Void> setFavorite(String path, boolean favorite) {
        // Stored as 1 or 0; the future completes normally even when no row has that path.
        return execute("UPDATE photos SET favorite = ? WHERE path = ?", favorite ? 1 : 0, path);
    }

    /** 用户旋转角度（度）。 */
    public CompletableFuture<Void> updateRotation(String path, int degrees) {
        return execute("UPDATE photos SET rotation = ? WHERE path = ?", degrees, path);
    }

    /** 音视频时长（毫秒）。 */
    public CompletableFuture<Void> saveDuration(String path, long ms) {
        return execute("UPDATE photos SET duration = ? WHERE path = ?", ms, path);
    }

    public CompletableFuture<Void> markScreenshot(String path) {
        // Only rows already in photos are affected; saveItems never writes this column, so the
        // mark survives rescans.
        return execute("UPDATE photos SET screenshot = 1 WHERE path = ?", path);
    }

    public Set<String> getScreenshotPaths() {
        return new HashSet<>(queryList("SELECT path FROM photos WHERE screenshot = 1", rs -> rs.getString(1)));
    }

    /**
     * 文件夹改名：把该文件夹及其下所有路径的数据（照片、文件夹属性、标签、相册、分组）移到新路径。
     * wasWatching 为 true 时该文件夹本身是监控根，移动的照片以新文件夹为根。
     */
    public CompletableFuture<Void> renamePath(String oldFolder, String newFolder, boolean wasWatching) {
        snapshot = null;
        // A trailing slash or backslash already ends the prefix; otherwise the platform separator
        // is appended, so "/a/b" gives "/a/b/" and a sibling such as "/a/bc" does not match.
        String sep = oldFolder.endsWith("/") || oldFolder.endsWith("\\")
                ? "" : Path.of(oldFolder).getFileSystem().getSeparator();
        String oldPrefix = oldFolder + sep;
        return write("文件夹改名", c -> {
            // All six tables are rewritten in one transaction; a failure in any of them rolls them
            // all back.
            movePaths(c, "photos", "path", oldFolder, oldPrefix, newFolder);
            movePaths(c, "folders", "path", oldFolder, oldPrefix, newFolder);
            movePaths(c, "photo_tags", "photo_path", oldFolder, oldPrefix, newFolder);
            movePaths(c, "album_photos", "photo_path", oldFolder, oldPrefix, newFolder);
            movePaths(c, "virtual_group_photos", "path", oldFolder, oldPrefix, newFolder);
            movePaths(c, "virtual_group_folders", "folder_path", oldFolder, oldPrefix, newFolder);
            // Root is rewritten only where it equals the old folder exactly.
            if (wasWatching) {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE photos SET root = ? WHERE root = ?")) {
                    ps.setString(1, newFolder);
                    ps.setString(2, oldFolder);
                    ps.executeUpdate();
                }
            }
        });
    }

    /** 把 column 中等于 old 或以 oldPrefix 开头的值改到 newFolder 下；新路径上已有的行被替换。 */
    private static void movePaths(Connection c, String table, String column,
                                  String old, String oldPrefix, String newFolder) throws SQLException {
        // With old "/a/b", prefix "/a/b/" and new "/a/c", the row "/a/b/x.jpg" matches the prefix
        // test and becomes "/a/c" plus substr from position 5, giving "/a/c/x.jpg"; "/a/b" itself
        // becomes "/a/c". UPDATE OR REPLACE drops any existing row that would clash on a unique
        // key.
        try (PreparedStatement ps = c.prepareStatement("UPDATE OR REPLACE " + table + " SET " + column
                + " = ? || substr(" + column + ", length(?) + 1) WHERE " + UNDER.formatted(column))) {
            // Parameter 1 is the new folder, 2 the old folder whose length is cut, then the three
            // UNDER arguments: old, prefix, prefix.
            ps.setString(1, newFolder);
            ps.setString(2, old);
            ps.setString(3, old);
            ps.setString(4, oldPrefix);
            ps.setString(5, oldPrefix);
            ps.executeUpdate();
        }
    }

    /** 单个文件改名：把该路径的数据（照片行、标签、相册、分组）移到新路径。 */
    public CompletableFuture<Void> renameFile(String srcPath, String dstPath) {
        snapshot = null;
        return write("文件改名", c -> {
            // Exact path only: rows for paths beneath srcPath are not touched, and a clashing row
            // already at dstPath is replaced.
            for (String sql : new String[]{
                    "UPDATE OR REPLACE photos SET path = ? WHERE path = ?",
                    "UPDATE OR REPLACE photo_tags SET photo_path = ? WHERE photo_path = ?",
                    "UPDATE OR REPLACE album_photos SET photo_path = ? WHERE photo_path = ?",
                    "UPDATE OR REPLACE virtual_group_photos SET path = ? WHERE path = ?"}) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setString(1, dstPath);
                    ps.setString(2, srcPath);
                    ps.executeUpdate();
                }
            }
        });
    }

    /** 已存的 MD5：path → {Long 大小, Long 修改时间, String md5}（大小与时间为计算时的文件状态）。 */
    public Map<String, Object[]> getCachedHashes() {
        return read(new HashMap<>(), c -> {
            Map<String, Object[]> out = new HashMap<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery(
                         "SELECT path, md5_size, md5_modified, md5 FROM photos WHERE md5 IS NOT NULL")) {
                while (rs.next()) {
                    // Size and time are the file state the md5 was computed for, so callers can
                    // compare them with the file to see whether it still applies.
                    out.put(rs.getString(1), new Object[]{rs.getLong(2), rs.getLong(3), rs.getString(4)});
                }
            }
            return out;
        });
    }

    /** 写入 MD5：path → {大小, 修改时间, md5}。 */
    public CompletableFuture<Void> saveHashes(Map<String, Object[]> hashes) {
        // Map.copyOf throws on a null key or value before anything is queued.
        Map<String, Object[]> rows = Map.copyOf(hashes);
        return write("保存 MD5", c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE photos SET md5_size = ?, md5_modified = ?, md5 = ? WHERE path = ?")) {
                for (var e : rows.entrySet()) {
                    // Any Number is accepted for size and time, so Integer or Long both work; the
                    // third element must be a String.
                    ps.setLong(1, ((Number) e.getValue()[0]).longValue());
                    ps.setLong(2, ((Number) e.getValue()[1]).longValue());
                    ps.setString(3, (String) e.getValue()[2]);
                    ps.setString(4, e.getKey());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    /** 已存的视觉指纹。 */
    public Map<String, PhotoHash> getHashes() {
        return read(new HashMap<>(), c -> {
            Map<String, PhotoHash> out = new HashMap<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT path, phash, dhash, chash, vhash_size, vhash_modified "
                         + "FROM photos WHERE phash IS NOT NULL")) {
                while (rs.next()) {
                    // PhotoHash arguments in column order: phash, dhash, chash, size, modified.
                    out.put(rs.getString(1), new PhotoHash(rs.getLong(2), rs.getLong(3), rs.getLong(4),
                            rs.getLong(5), rs.getLong(6)));
                }
            }
            return out;
        });
    }

    public CompletableFuture<Void> saveVisualHashes(Map<String, PhotoHash> hashes) {
        Map<String, PhotoHash> rows = Map.copyOf(hashes);
        return write("保存视觉指纹", c -> {
            try (PreparedStatement ps = c.prepareStatement("UPDATE photos SET phash = ?, dhash = ?, chash = ?, "
                    + "vhash_size = ?, vhash_modified = ? WHERE path = ?")) {
                for (var e : rows.entrySet()) {
                    PhotoHash h = e.getValue();
                    ps.setLong(1, h.phash());
                    ps.setLong(2, h.dhash());
                    ps.setLong(3, h.chash());
                    ps.setLong(4, h.size());
                    ps.setLong(5, h.modified());
                    ps.setString(6, e.getKey());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    /** 路径匹配任一 LIKE 模式的墓碑。 */
    public List<String> findTombstones(String[] likePatterns) {
        return findLike("tombstones", "path", likePatterns);
    }

    public CompletableFuture<Void> deleteTombstones(Set<String> paths) {
        List<String> list = List.copyOf(paths);
        // Unlike deleteRows, an empty set still queues a transaction, which then does nothing.
        return write("删除墓碑", c -> batch(c, "DELETE FROM tombstones WHERE path = ?", list));
    }

    /** 统计对话框用：各类数量、总大小、按拍摄年份的照片 / 视频数。 */
    public MediaStats.Snapshot getStats() {
        return read(new MediaStats.Snapshot(0, 0, 0, 0, Map.of()), c -> {
            // One counter per MediaKind, indexed by ordinal.
            int[] counts = new int[MediaKind.values().length];
            long total = 0;
            Map<Integer, int[]> byYear = new TreeMap<>();
            ZoneId zone = ZoneId.systemDefault();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT kind, size, captured FROM photos")) {
                while (rs.next()) {
                    // A kind string that is not a MediaKind name makes valueOf throw, and read()
                    // then returns the all-zero fallback.
                    MediaKind kind = MediaKind.valueOf(rs.getString(1));
                    counts[kind.ordinal()]++;
                    total += rs.getLong(2);
                    // Audio counts towards the totals but not towards the per-year table.
                    if (kind == MediaKind.AUDIO) continue;
                    // A captured value of 0 lands in 1970, or 1969 in zones west of UTC.
                    int year = Instant.ofEpochMilli(rs.getLong(3)).atZone(zone).getYear();
                    // Slot 0 counts images and slot 1 every other non-audio kind; the TreeMap
                    // keeps years ascending.
                    byYear.computeIfAbsent(year, y -> new int[2])[kind == MediaKind.IMAGE ? 0 : 1]++;
                }
            }
            return new MediaStats.Snapshot(counts[MediaKind.IMAGE.ordinal()], counts[MediaKind.VIDEO.ordinal()],
                    counts[MediaKind.AUDIO.ordinal()], total, byYear);
        });
    }

    // ── 文件夹行 ──────────────────────────────────────────────────

    /** path → {String 显示名, Long 手动日期, String 颜色}，各项可为 null。 */
    public Map<String, Object[]> loadFolderMetas() {
        return read(new HashMap<>(), c -> {
            Map<String, Object[]> out = new HashMap<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT path, display_name, manual_time, color FROM folders")) {
                while (rs.next()) {
                    long t = rs.getLong(3);
                    // getLong returns 0 for NULL, so wasNull separates a cleared date from a real
                    // zero.
                    Long manual = rs.wasNull() ? null : t;
                    out.put(rs.getString(1), new Object[]{rs.getString(2), manual, rs.getString(4)});
                }
            }
            return out;
        });
    }

    /** 自动排序日期（文件夹 → 最新拍摄时间）；没有的文件夹行随之建立。 */
    public CompletableFuture<Void> saveFolderDates(Map<String, Long> dates) {
        // Copied with HashMap rather than Map.copyOf so null dates are allowed; setObject then
        // binds NULL.
        Map<String, Long> rows = new HashMap<>(dates);
        return write("保存文件夹日期", c -> {
            // On an existing row only sort_date changes; display_name, manual_time and color are
            // kept.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO folders (path, sort_date) VALUES (?, ?) "
                    + "ON CONFLICT(path) DO UPDATE SET sort_date = excluded.sort_date")) {
                for (var e : rows.entrySet()) {
                    ps.setString(1, e.getKey());
                    ps.setObject(2, e.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    /** 手动日期（本地零点的毫秒）；null 清除。 */
    public CompletableFuture<Void> setFolderDate(String path, Long manualTime) {
        // Creates the folder row when missing; a null manualTime binds as NULL and so clears the
        // date.
        return execute("INSERT INTO folders (path, manual_time) VALUES (?, ?) "
                + "ON CONFLICT(path) DO UPDATE SET manual_time = excluded.manual_time", path, manualTime);
    }

    /** 颜色键；null 清除。 */
    public CompletableFuture<Void> setFolderColor(String path, String color) {
        return execute("INSERT INTO folders (path, color) VALUES (?, ?) "
                + "ON CONFLICT(path) DO UPDATE SET color = excluded.color", path, color);
    }

    public CompletableFuture<Void> deleteFolders(Set<String> paths) {
        List<String> list = List.copyOf(paths);
        return write("删除文件夹行", c -> batch(c, "DELETE FROM folders WHERE path = ?", list));
    }

    public List<String> listFolderPaths() {
        return queryList("SELECT path FROM folders", rs -> rs.getString(1));
    }

    /** 路径匹配任一 LIKE 模式的文件夹行。 */
    public List<String> findFolderRecords(String[] likePatterns) {
        return findLike("folders", "path", likePatterns);
    }

    // ── 标签（TagStore） ──────────────────────────────────────────

    /** photo_path → 标签名列表。 */
    public Map<String, List<String>> loadTags() {
        return tags.photoTagMap();
    }

    /** 全部标签名（按名字排序）。 */
    public List<String> loadTagDictionary() {
        return tags.listTags();
    }

    public void addTag(String name) {
        tags.createTag(name);
    }

    public void renameTag(String oldName, String newName) {
        tags.renameTag(oldName, newName);
    }

    public void deleteTag(String name) {
        tags.deleteTag(name);
    }

    /** 给 paths 加上 add 中的标签、去掉 remove 中的标签；不再被任何照片使用的已去掉标签从字典删除。 */
    public CompletableFuture<Void> updateTags(List<String> paths, List<String> add, List<String> remove) {
        // All three lists are copied so the caller can reuse them after this returns.
        return tags.saveTagChanges(List.copyOf(paths), List.copyOf(add), List.copyOf(remove));
    }

    // ── 相册（AlbumStore） ────────────────────────────────────────

    public Map<Integer, String> getAlbumNames() {
        return albums.listAlbums();
    }

    public Map<Integer, Integer> getAlbumCounts() {
        return albums.photoCounts();
    }

    public Set<String> getAlbumPaths(int albumId) {
        return albums.photoPaths(albumId);
    }

    public void createAlbum(String name, Runnable afterCommit) {
        albums.createAlbum(name, afterCommit);
    }

    public void renameAlbum(int albumId, String newName) {
        albums.renameAlbum(albumId, newName);
    }

    public void deleteAlbum(int albumId) {
        albums.deleteAlbum(albumId);
    }

    public void addToAlbum(int albumId, List<String> paths) {
        albums.addPhotos(albumId, List.copyOf(paths));
    }

    public void removeFromAlbum(int albumId, String path) {
        albums.removePhoto(albumId, path);
    }

    /** 取消收藏时调用：把照片移出所有相册。 */
    public void removeFavorite(String path) {
        albums.removePhotoFromAll(path);
    }

    // ── 虚拟分组（VirtualGroupStore） ─────────────────────────────

    public Map<Integer, String> getVgNames() {
        return groups.listGroups();
    }

    public Map<Integer, Set<String>> getVgFolders() {
        return groups.groupFolders();
    }

    public void createVirtualGroup(String name, Runnable afterCommit) {
        groups.createGroup(name, afterCommit);
    }

    public void renameVirtualGroup(int groupId, String newName) {
        groups.renameGroup(groupId, newName);
    }

    public void removeVirtualGroup(int groupId) {
        groups.deleteGroup(groupId);
    }

    /** 把文件夹放入分组；一个文件夹至多属于一个分组。 */
    public void addVirtualGroupFolder(int groupId, String folderPath) {
        groups.addFolder(groupId, folderPath);
    }

    public void removeVirtualGroupFolder(String folderPath) {
        groups.removeFolder(folderPath);
    }

    // ── 执行口（各 Store 与迁移使用） ──────────────────────────────

    /** 排队执行一条写语句。 */
    public CompletableFuture<Void> execute(String sql, Object... args) {
        // The SQL text doubles as the log label when the write fails.
        return write(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, args);
                ps.executeUpdate();
            }
        });
    }

    /** 在一个事务中同步执行 work，等其完成；SQLException 原样抛出。 */
    public void runWrite(String label, ConnWork work) throws SQLException {
        try {
            // Nothing runs when no connection is available. call() wraps checked exceptions in a
            // RuntimeException whose cause is the original, so the catch below restores the
            // SQLException for the caller.
            call(() -> {
                Connection c = connection();
                if (c != null) inTransaction(c, work);
                return null;
            });
        } catch (RuntimeException e) {
            if (e.getCause() instanceof SQLException se) throw se;
            throw e;
        }
    }

    /** 排队在一个事务中执行 work。 */
    public CompletableFuture<Void> runWriteAsync(String label, ConnWork work) {
        return write(label, work);
    }

    /** 同步查询，逐行交给 consumer。 */
    public void query(String sql, RowConsumer consumer, Object... args) {
        // Goes through read(): a failure is logged and swallowed, and the consumer may already
        // have seen some rows before it.
        read(null, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, args);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) consumer.accept(rs);
                }
            }
            return null;
        });
    }

    /** 同步查询，每行映射为一个元素。 */
    public <T> List<T> queryList(String sql, RowMapper<T> mapper) {
        List<T> out = new ArrayList<>();
        // Rows are added on the database thread while this thread waits, so the list holds every
        // delivered row when query returns.
        query(sql, rs -> out.add(mapper.map(rs)));
        return out;
    }

    // ── 内部 ──────────────────────────────────────────────────────

    private List<String> findLike(String table, String column, String[] likePatterns) {
        // The set merges paths matched by more than one pattern; the returned order is not
        // defined.
        Set<String> out = new HashSet<>();
        for (String pattern : likePatterns) {
            query("SELECT " + column + " FROM " + table + " WHERE " + column + " LIKE ?",
                    rs -> out.add(rs.getString(1)), pattern);
        }
        return new ArrayList<>(out);
    }

    private static void batch(Connection c, String sql, List<String> values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (String v : values) {
                ps.setString(1, v);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static void bind(PreparedStatement ps, Object[] args) throws SQLException {
        // JDBC parameters are 1-based; setObject leaves the type choice to the driver.
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    }

    private static PhotoItem toItem(ResultSet rs) throws SQLException {
        // Root may be NULL in the table, hence the check; present becomes the item's exists flag.
        String root = rs.getString(10);
        PhotoItem it = new PhotoItem(Path.of(rs.getString(1)), rs.getLong(3), rs.getLong(4), rs.getLong(5),
                rs.getLong(6), rs.getInt(7), rs.getInt(8), rs.getInt(9), MediaKind.valueOf(rs.getString(2)),
                root == null ? null : Path.of(root), rs.getInt(11) != 0);
        it.setFavorite(rs.getInt(12) != 0);
        it.setUserRotation(rs.getInt(13));
        it.setDurationMs(rs.getLong(14));
        String md5 = rs.getString(15);
        // Only a hash computed for the file as it is now is handed out.
        if (md5 != null && rs.getLong(16) == it.size() && rs.getLong(17) == it.modified()) it.setCachedHash(md5);
        return it;
    }

    /** 排队写入；库不可用时跳过。失败记日志并使返回的 future 异常完成。 */
    private CompletableFuture<Void> write(String label, ConnWork work) {
        // Created up front so it can be failed even when the executor refuses the task.
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            worker.execute(() -> {
                try {
                    Connection c = connection();
                    // With no connection the work is skipped and the future still completes
                    // normally.
                    if (c != null) inTransaction(c, work);
                    done.complete(null);
                } catch (Throwable e) {
                    // Any Throwable is logged with its label and passed to the future; the
                    // database thread keeps serving the queue.
                    Log.error(() -> "[PV-DB] 写入失败（" + label + "）：" + e.getMessage(), e);
                    done.completeExceptionally(e);
                }
            });
        } catch (RejectedExecutionException e) {
            done.completeExceptionally(e);
        }
        return done;
    }

    /** 在数据库线程上读；库不可用或出错时返回 fallback。 */
    private <T> T read(T fallback, ConnQuery<T> query) {
        try {
            return call(() -> {
                // Opening, if still needed, happens here on the database thread.
                Connection c = connection();
                return c == null ? fallback : query.apply(c);
            });
        } catch (RuntimeException e) {
            Log.error(() -> "[PV-DB] 读取失败：" + e.getMessage(), e);
            return fallback;
        }
    }

    /** 在数据库线程上运行 task 并等待结果（已在该线程上则直接运行）。受检异常包成 RuntimeException。 */
    private <T> T call(Callable<T> task) {
        try {
            // Running inline avoids submitting to the single thread from itself and waiting on it,
            // which could never complete.
            if (Thread.currentThread() == workerThread) return task.call();
            return worker.submit(task).get();
        } catch (ExecutionException e) {
            // Unchecked failures keep their type; checked ones such as SQLException are wrapped
            // with the original as cause.
            if (e.getCause() instanceof RuntimeException re) throw re;
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the wait into an unchecked failure; the
            // submitted task may still run later.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void inTransaction(Connection c, ConnWork work) throws SQLException {
        // Autocommit off means an enclosing transaction owns commit and rollback, so the work
        // simply joins it.
        if (!c.getAutoCommit()) {   // 已在外层事务中
            work.run(c);
            return;
        }
        c.setAutoCommit(false);
        try {
            work.run(c);
            c.commit();
        } catch (SQLException | RuntimeException e) {
            // Rolls back and rethrows; the finally turns autocommit back on so later statements
            // are not left inside an open transaction.
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(true);
        }
    }

    /** 数据库线程专用：返回可用连接；从未尝试过时先打开；已关闭或打开失败时为 null。 */
    private Connection connection() {
        // Opens only when there is no connection, no attempt has been made and close() was not
        // called.
        if (conn == null && !attempted && !closed) openConnection();
        return closed ? null : conn;
    }

    private void openConnection() {
        attempted = true;
        // Reset at each attempt so a successful reopen clears an earlier failure.
        failed = false;
        environmentError = false;
        newerVersion = false;
        Path file = configDir.resolve(AppInfo.DB_FILE);
        // Checked before connecting, since connecting to a path with no file creates an empty
        // database there.
        fileMissing = !Files.exists(file);
        Connection c = null;
        try {
            Files.createDirectories(configDir);
            SQLiteConfig cfg = new SQLiteConfig();
            // WAL journal, enforced foreign keys (the schema's ON DELETE CASCADE clauses depend on
            // them) and a 5000 ms busy wait.
            cfg.setJournalMode(SQLiteConfig.JournalMode.WAL);
            cfg.enforceForeignKeys(true);
            cfg.setBusyTimeout(5000);
            // Path columns compare case-sensitively, LIKE included.
            cfg.enableCaseSensitiveLike(true);
            c = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath(), cfg.toProperties());
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("PRAGMA quick_check")) {
                // quick_check returns the single row "ok" when it finds no problem; anything else,
                // or no row at all, counts as corruption.
                String verdict = rs.next() ? rs.getString(1) : null;
                if (!"ok".equals(verdict)) {
                    // Raised with code 11 so the catch below classifies it as a broken file rather
                    // than an environment problem.
                    throw new SQLException("quick_check: " + verdict, null, 11 /* SQLITE_CORRUPT */);
                }
            }
            int stored = Schema.storedVersion(c);
            // A newer file is closed without touching its schema; failed is set but
            // environmentError stays false.
            if (stored > Schema.CURRENT_VERSION) {
                newerVersion = true;
                failed = true;
                Log.error(() -> "[PV-DB] 库版本 v" + stored + " 高于本程序支持的 v" + Schema.CURRENT_VERSION);
                closeQuietly(c);
                return;
            }
            Schema.create(c, stored);
            // conn is published only after the schema step succeeds, so a failure there leaves it
            // null.
            conn = c;
            Log.info(() -> "[PV-DB] 数据库已打开：" + file + (fileMissing ? "（新建）" : ""));
        } catch (SQLException e) {
            failed = true;
            // SQLITE_CORRUPT (11) and SQLITE_NOTADB (26) mean a broken file; anything else is the
            // environment (permissions, disk, locks).
            int code = e.getErrorCode() & 0xff;
            environmentError = code != 11 && code != 26;
            Log.error(() -> "[PV-DB] 打开数据库失败（" + (environmentError ? "环境" : "损坏") + "）："
                    + e.getMessage(), e);
            closeQuietly(c);
        } catch (IOException | RuntimeException | LinkageError e) {
            failed = true;
            environmentError = true;
            Log.error(() -> "[PV-DB] 打开数据库失败（环境）：" + e.getMessage(), e);
            closeQuietly(c);
        }
        // Runs only after a successful open of a file that existed beforehand; a freshly created
        // database triggers no backup check.
        if (conn != null && !fileMissing && backupService != null) {
            // Folds the WAL into the main file so the daily copy is consistent; nothing else
            // writes meanwhile because this runs on the database thread.
            try (Statement st = conn.createStatement()) {
                st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
            } catch (SQLException e) {
                Log.warn(() -> "[PV-DB] 备份前检查点失败：" + e.getMessage());
            }
            backupService.checkBackup();
        }
    }

    private void closeConnection() {
        // The snapshot goes with the connection, so data read from a replaced file is not served.
        snapshot = null;
        Connection c = conn;
        conn = null;
        closeQuietly(c);
    }

    private static void closeQuietly(Connection c) {
        if (c == null) return;
        try {
            c.close();
        } catch (SQLException e) {
            Log.warn(() -> "[PV-DB] 关闭连接失败：" + e.getMessage());
        }
    }
}

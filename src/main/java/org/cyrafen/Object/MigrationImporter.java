/*
 * Copies photo and folder state, plus tags, albums and virtual groups with their links, from an
 * older database connection into the current database through a caller-supplied MigrationSink.
 * migrate loads the current photo and folder rows once and indexes their paths by lowercase. It
 * then runs five stages in a fixed order, each with a cancel check and a listener report before it
 * starts. Reads use the old Connection directly, and every write is a ConnectionWork passed to
 * sink.writeTable. Name stages return the current name-to-id maps that the link stages after them
 * need, and all counters gather in one MigrationStats.
 */
package org.cyrafen.Object;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.cyrafen.util.Log;

/**
 * 迁移导入器：把旧库中的数据导入到当前数据库。
 * <p>
 * 按下列顺序覆盖：photos(favorite/rotation/duration/rating)、folders
 * (display_name/manual_time/color)、tags、photo_tags、albums、album_photos、virtual_groups
 * 与其两个关联表。
 * 所有路径以当前库为真实值：旧路径经大小写无关比对映射到当前路径，任何当前库中不存在的路径一律丢弃。
 */
public final class MigrationImporter {

    /**
     * Upper bound on rows per write: photo and folder updates flush once 1000 changed rows are
     * pending, and link imports cut their lists into slices of 1000, so 2500 links become writes
     * of 1000, 1000 and 500 rows with a cancel check before each slice.
     */
    private static final int BATCH_SIZE = 1000;

    /** 导入 5 个阶段数：照片、文件夹、标签、专辑、虚拟分组。 */
    public static final int TOTAL_STAGES = 5;
    /** 导入进度回调：每阶段开始时上报阶段名/序号/总数。 */
    public interface MigrationListener {
        /**
         * Called by notifyStage with the stage tag ("photos", "folders", "tags", "albums" or
         * "virtual_groups") just before that stage's work begins.
         */
        void onStage(String stage);
        /**
         * Receives the 1-based stage index and TOTAL_STAGES right after onStage; the default does
         * nothing, so listeners may implement onStage alone.
         */
        default void onProgress(String stage, int index, int total) { }
        default void onFound(int found) { }
    }

    /**
     * All members are static, so no instance is ever created.
     */
    private MigrationImporter() { }

    /** 执行导入。源为旧库连接，目标通过 MigrationSink 写入。可随时取消。 */
    public static MigrationStats migrate(Connection old, MigrationSink sink, BooleanSupplier cancel,
                                         MigrationListener listener) throws SQLException {
        MigrationStats s = new MigrationStats();

        // The current photo and folder maps are loaded once, before any stage, and serve as the
        // baseline for change detection; rows written during this run are not reloaded.
        Map<String, long[]> newPhotos = sink.loadPhotos();
        Map<String, Object[]> newFolders = sink.loadFolders();
        // Keys are lowercased with Locale.ROOT, so an old path differing only in case, such as
        // "C:/Pics/A.JPG" against a current "c:/pics/a.jpg", resolves to the current spelling.
        Map<String, String> photoReal = indexByLowercase(newPhotos.keySet());
        Map<String, String> folderReal = indexByLowercase(newFolders.keySet());

        // A true result means cancel was seen between stages, and the run ends with stopped set
        // and lastStage left at the last completed stage; for example, cancelling before "tags"
        // returns lastStage 2.
        if (notifyStage(listener, cancel, "photos", 1)) return stopAndLog(s);
        importPhotos(old, sink, newPhotos, photoReal, s, cancel);
        // lastStage advances only when the stage ended without its own cancel check firing, so a
        // stage stopped mid-batch keeps the previous number.
        if (!s.stopped) s.lastStage = 1;
        if (notifyStage(listener, cancel, "folders", 2)) return stopAndLog(s);
        importFolders(old, sink, newFolders, folderReal, s, cancel);
        if (!s.stopped) s.lastStage = 2;
        if (notifyStage(listener, cancel, "tags", 3)) return stopAndLog(s);
        // importTags has no cancel check of its own; the map it returns covers every tag name in
        // the current table, pre-existing and newly inserted, and importPhotoTags resolves old
        // link names through it.
        Map<String, Integer> tagIds = importTags(old, sink, s);
        importPhotoTags(old, sink, photoReal, tagIds, s, cancel);
        if (!s.stopped) s.lastStage = 3;
        if (notifyStage(listener, cancel, "albums", 4)) return stopAndLog(s);
        Map<String, Integer> albumIds = importAlbums(old, sink, s);
        importAlbumPhotos(old, sink, photoReal, albumIds, s, cancel);
        if (!s.stopped) s.lastStage = 4;
        if (notifyStage(listener, cancel, "virtual_groups", 5)) return stopAndLog(s);
        Map<String, Integer> groupIds = importVirtualGroups(old, sink, s);
        importVirtualGroupPhotos(old, sink, photoReal, groupIds, s, cancel);
        // Both group link imports share groupIds, but folder links resolve through the folder
        // index rather than the photo index. If cancel fires inside importVirtualGroupPhotos, this
        // call still runs and polls cancel again before each of its chunks.
        importVirtualGroupFolders(old, sink, folderReal, groupIds, s, cancel);
        if (!s.stopped) s.lastStage = 5;

        return logResult(s);
    }

    /** 打印导入结果摘要日志并返回统计，供正常结束与中途取消两条路径复用。 */
    private static MigrationStats logResult(MigrationStats s) {
        // The summary leaves out photosImported, foldersSkipped, the per-link skip counters and
        // skippedTables; callers read those from the returned stats.
        Log.info(() -> "[PV-MIG-IMP] 导入完成 fav=" + s.favoritesChanged
                + " rating=" + s.ratingsChanged
                + " rot=" + s.rotationsChanged
                + " dur=" + s.durationsChanged
                + " photosSkipped=" + s.photosSkipped
                + " folders=" + s.foldersImported
                + " tags=" + s.tagsAdded + "/" + s.tagLinks
                + " albums=" + s.albumsAdded + "/" + s.albumLinks
                + " groups=" + s.groupsAdded + "/" + s.groupPhotoLinks + "/" + s.groupFolderLinks
                + " stopped=" + s.stopped);
        return s;
    }

    /** 阶段开始：取消则返回 true；否则上报阶段名/序号/总数。 */
    private static boolean notifyStage(MigrationListener l, BooleanSupplier cancel, String tag, int idx) {
        // Cancel is polled before any listener call, so a cancelled run never reports the stage it
        // would have started.
        if (cancel.getAsBoolean()) return true;
        if (l != null) {
            l.onStage(tag);
            l.onProgress(tag, idx, TOTAL_STAGES);
        }
        return false;
    }

    /** 标记停止并输出摘要后返回停止态。 */
    private static MigrationStats stopAndLog(MigrationStats s) {
        // Used only between stages, where nothing is queued, so marking the stop and logging is
        // all that remains.
        s.stopped = true;
        return logResult(s);
    }

    /** 导入照片状态字段。仅当字段与当前库不同才标记更改，避免无效 UPDATE。同时统计细粒度更改计数。 */
    private static void importPhotos(Connection old, MigrationSink sink,
                                     Map<String, long[]> newPhotos, Map<String, String> photoReal,
                                     MigrationStats s, BooleanSupplier cancel) throws SQLException {
        // Column probes let older schemas without rating or duration still import. Missing columns
        // are recorded as "photos.rating" or "photos.duration", and the SELECT below is built
        // without them, so the reads further down never ask for an absent column.
        boolean hasRating = MigrationProbe.hasColumn(old, "photos", "rating");
        boolean hasDuration = MigrationProbe.hasColumn(old, "photos", "duration");
        if (!hasRating) s.skippedTables.add("photos.rating");
        if (!hasDuration) s.skippedTables.add("photos.duration");

        String sql = "SELECT path, favorite, rotation"
                + (hasRating ? ", rating" : "")
                + (hasDuration ? ", duration" : "")
                + " FROM photos";

        List<Object[]> pending = new ArrayList<>();
        try (PreparedStatement ps = old.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // 旧库路径经大小写无关比对映射到当前库的真实路径；当前库没有的一律丢弃
                String real = photoReal.get(rs.getString("path").toLowerCase(Locale.ROOT));
                // A path missing from the lowercase index or from newPhotos adds to photosSkipped
                // and queues nothing.
                long[] cur = real == null ? null : newPhotos.get(real);
                if (cur == null) { s.photosSkipped++; continue; }
                // getInt returns 0 for SQL NULL, so a null favorite or rotation is imported as 0.
                int oldFav = rs.getInt("favorite");
                int oldRot = rs.getInt("rotation");
                // Favorite and rotation always take the old value; only rating and duration can
                // fall back to the current one.
                long nf = oldFav;
                long mr = oldRot;
                // 仅当旧库有该列时才采用其值，否则沿用当前保留值
                long nr = hasRating ? rs.getInt("rating") : cur[1];
                // duration 为可选：仅当旧库有该列且取值 >0 才采纳，否则保留当前值
                long nd = hasDuration && rs.getLong("duration") > 0L ? rs.getLong("duration") : cur[3];
                // 细粒度计数：分别统计各字段实际更改
                if (nf != cur[0]) s.favoritesChanged++;
                // Worked case: current is favorite 1, rating 3, rotation 0, duration 0, and the
                // old row has favorite 1, rotation 90, no rating column and duration 0. That gives
                // nf 1, nr 3, mr 90 and nd 0, so only rotationsChanged increments and the row is
                // queued. One row can raise several counters.
                if (nr != cur[1]) s.ratingsChanged++;
                if (mr != cur[2]) s.rotationsChanged++;
                if (nd != cur[3]) s.durationsChanged++;
                // Rows equal in all four fields are dropped here, so they reach neither the UPDATE
                // nor photosImported.
                if (nf == cur[0] && nr == cur[1] && mr == cur[2] && nd == cur[3]) continue;
                // The array order is path, favorite, rating, rotation, duration, which
                // flushPhotoUpdates reads back as r[0] to r[4].
                pending.add(new Object[]{real, nf, nr, mr, nd});
                if (pending.size() >= BATCH_SIZE) {
                    flushPhotoUpdates(pending, sink, s);
                    // A fresh list replaces pending instead of clearing it, so the list just
                    // flushed is not altered afterwards.
                    pending = new ArrayList<>();
                    // Cancel is checked only after a full batch has been written, so stopping
                    // leaves no queued rows behind; a run with fewer than 1000 changed rows never
                    // reaches this check.
                    if (cancel.getAsBoolean()) { s.stopped = true; return; }
                }
            }
        }
        // Writes the remainder below BATCH_SIZE; flushPhotoUpdates returns at once when it is
        // empty.
        flushPhotoUpdates(pending, sink, s);
    }

    /**
     * Sends one batch through the sink as a batched UPDATE keyed by the exact current path,
     * setting all four columns even when only one of them differs.
     */
    private static void flushPhotoUpdates(List<Object[]> batch, MigrationSink sink, MigrationStats s) throws SQLException {
        if (batch.isEmpty()) return;
        // The lambda captures this unmodifiable copy, so later changes to the caller's list cannot
        // change what is written.
        final List<Object[]> rows = List.copyOf(batch);
        sink.writeTable("photos", cn -> {
            try (PreparedStatement ps = cn.prepareStatement(
                    "UPDATE photos SET favorite=?, rating=?, rotation=?, duration=? WHERE path=?")) {
                for (Object[] r : rows) {
                    // The casts depend on importPhotos having boxed every value as a Long in the
                    // order noted above.
                    ps.setLong(1, (Long) r[1]);
                    ps.setLong(2, (Long) r[2]);
                    ps.setLong(3, (Long) r[3]);
                    ps.setLong(4, (Long) r[4]);
                    ps.setString(5, (String) r[0]);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
        // Counted like foldersImported: rows sent to UPDATE, after writeTable returns.
        s.photosImported += rows.size();
    }

    /** 导入文件夹状态字段。用 cur[] 即时比较，不预加载全表到内存。 */
    private static void importFolders(Connection old, MigrationSink sink,
                                      Map<String, Object[]> newFolders, Map<String, String> folderReal,
                                      MigrationStats s, BooleanSupplier cancel) throws SQLException {
        // A missing folders table skips the whole stage and records "folders"; a missing color
        // column records "folders.color" and keeps each folder's current color.
        if (!MigrationProbe.hasTable(old, "folders")) { s.skippedTables.add("folders"); return; }
        boolean hasColor = MigrationProbe.hasColumn(old, "folders", "color");
        if (!hasColor) s.skippedTables.add("folders.color");
        String sql = "SELECT path, display_name, manual_time" + (hasColor ? ", color" : "") + " FROM folders";
        List<Object[]> pending = new ArrayList<>();
        try (PreparedStatement ps = old.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String real = folderReal.get(rs.getString("path").toLowerCase(Locale.ROOT));
                Object[] cur = real == null ? null : newFolders.get(real);
                // Unmatched folder paths count toward foldersSkipped and are never written.
                if (cur == null) { s.foldersSkipped++; continue; }
                String nd = rs.getString("display_name");
                // manual_time goes through getNullableLong, so SQL NULL stays null instead of
                // becoming 0 and compares equal to a null current value.
                Long nm = getNullableLong(rs, "manual_time");
                // Without the column, the current color is reused, so color alone never causes an
                // update.
                String nc = hasColor ? rs.getString("color") : (String) cur[2];
                // Objects.equals treats two nulls as equal, so an old null display_name against a
                // current null, with the same time and color, skips the row.
                if (Objects.equals(nd, cur[0]) && Objects.equals(nm, cur[1])
                        && Objects.equals(nc, cur[2])) continue;
                pending.add(new Object[]{real, nd, nm, nc});
                if (pending.size() >= BATCH_SIZE) {
                    flushFolderUpdates(pending, sink, s);
                    pending = new ArrayList<>();
                    // As with photos, the check runs only right after a full batch is flushed.
                    if (cancel.getAsBoolean()) { s.stopped = true; return; }
                }
            }
        }
        flushFolderUpdates(pending, sink, s);
    }

    /**
     * Folder counterpart of flushPhotoUpdates; the three state columns may be null and go through
     * the nullable setters.
     */
    private static void flushFolderUpdates(List<Object[]> batch, MigrationSink sink, MigrationStats s) throws SQLException {
        if (batch.isEmpty()) return;
        final List<Object[]> rows = List.copyOf(batch);
        sink.writeTable("folders", cn -> {
            try (PreparedStatement ps = cn.prepareStatement(
                    "UPDATE folders SET display_name=?, manual_time=?, color=? WHERE path=?")) {
                for (Object[] r : rows) {
                    setNullableString(ps, 1, (String) r[1]);
                    setNullableLong(ps, 2, (Long) r[2]);
                    setNullableString(ps, 3, (String) r[3]);
                    ps.setString(4, (String) r[0]);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
        // Counts rows sent in the batch, including any whose path matched no row at write time.
        s.foldersImported += rows.size();
    }

    /** 标签按名称去重；返回 旧 name → 当前 tag id 的映射。 */
    private static Map<String, Integer> importTags(Connection old, MigrationSink sink,
                                                   MigrationStats s) throws SQLException {
        // The map stays empty when the old table is absent or has no rows, and importPhotoTags
        // then returns without reading any links.
        Map<String, Integer> map = new HashMap<>();
        if (!MigrationProbe.hasTable(old, "tags")) { s.skippedTables.add("tags"); return map; }
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = old.prepareStatement("SELECT name FROM tags");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) names.add(rs.getString(1));
        }
        if (names.isEmpty()) return map;
        // A one-element array lets the lambda passed to writeTable update the count.
        final int[] added = new int[1];
        sink.writeTable("tags", cn -> {
            // INSERT OR IGNORE leaves names that already exist untouched and executeBatch reports
            // 0 for them, so only results above zero add to tagsAdded; a driver result of
            // Statement.SUCCESS_NO_INFO (-2) would add nothing either.
            try (PreparedStatement ins = cn.prepareStatement("INSERT OR IGNORE INTO tags(name) VALUES (?)")) {
                for (String n : names) { ins.setString(1, n); ins.addBatch(); }
                for (int i : ins.executeBatch()) if (i > 0) added[0]++;
            }
            // Reading back the whole table after the inserts maps each name to its id in the
            // current database, covering both old and new tags.
            try (PreparedStatement sel = cn.prepareStatement("SELECT id, name FROM tags");
                 ResultSet rs = sel.executeQuery()) {
                while (rs.next()) map.put(rs.getString(2), rs.getInt(1));
            }
        });
        s.tagsAdded = added[0];
        return map;
    }

    /**
     * Joins old links to old tag names, then maps names to current ids and paths to current
     * spellings before inserting the links in slices.
     */
    private static void importPhotoTags(Connection old, MigrationSink sink, Map<String, String> photoReal,
                                        Map<String, Integer> tagIds, MigrationStats s,
                                        BooleanSupplier cancel) throws SQLException {
        // Without the table, or with no current tag ids, no link could be mapped, so the stage
        // ends without touching any counter.
        if (!MigrationProbe.hasTable(old, "photo_tags") || tagIds.isEmpty()) return;
        // The whole joined link list is read into memory before any write.
        List<Object[]> links = new ArrayList<>();
        try (PreparedStatement ps = old.prepareStatement(
                "SELECT pt.photo_path, t.name FROM photo_tags pt JOIN tags t ON t.id = pt.tag_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) links.add(new Object[]{rs.getString(1), rs.getString(2)});
        }
        final int[] added = new int[1];
        for (int i = 0; i < links.size(); i += BATCH_SIZE) {
            // On cancel, the links written so far are stored in tagLinks before returning.
            if (cancel.getAsBoolean()) { s.stopped = true; s.tagLinks = added[0]; return; }
            // subList is only a view; each slice builds its own chunk list, so the lambda captures
            // a list fixed for this iteration.
            List<Object[]> chunk0 = links.subList(i, Math.min(i + BATCH_SIZE, links.size()));
            List<Object[]> chunk = new ArrayList<>();
            for (Object[] l : chunk0) {
                // Links whose tag name has no current id are dropped without a counter; only path
                // misses add to tagLinksSkipped.
                Integer tid = tagIds.get(l[1]);
                if (tid == null) continue;
                String real = photoReal.get(((String) l[0]).toLowerCase(Locale.ROOT));
                if (real == null) { s.tagLinksSkipped++; continue; }
                chunk.add(new Object[]{real, tid});
            }
            // A slice in which every link was dropped skips the write entirely.
            if (chunk.isEmpty()) continue;
            sink.writeTable("photo_tags", cn -> {
                try (PreparedStatement ps = cn.prepareStatement(
                        "INSERT OR IGNORE INTO photo_tags(photo_path, tag_id) VALUES (?, ?)")) {
                    for (Object[] r : chunk) {
                        ps.setString(1, (String) r[0]);
                        ps.setInt(2, (Integer) r[1]);
                        ps.addBatch();
                    }
                    // Links that already exist are ignored by the insert and are not counted.
                    for (int n : ps.executeBatch()) if (n > 0) added[0]++;
                }
            });
        }
        s.tagLinks = added[0];
    }

    /**
     * Follows the importTags pattern for album names: insert missing names, then read back every
     * current id by name, so old albums sharing a name resolve to one current id.
     */
    private static Map<String, Integer> importAlbums(Connection old, MigrationSink sink,
                                                     MigrationStats s) throws SQLException {
        Map<String, Integer> map = new HashMap<>();
        if (!MigrationProbe.hasTable(old, "albums")) { s.skippedTables.add("albums"); return map; }
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = old.prepareStatement("SELECT name FROM albums");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) rows.add(new Object[]{rs.getString("name")});
        }
        if (rows.isEmpty()) return map;
        final int[] added = new int[1];
        sink.writeTable("albums", cn -> {
            try (PreparedStatement ins = cn.prepareStatement("INSERT OR IGNORE INTO albums(name) VALUES (?)")) {
                for (Object[] r : rows) { ins.setString(1, (String) r[0]); ins.addBatch(); }
                for (int i : ins.executeBatch()) if (i > 0) added[0]++;
            }
            try (PreparedStatement sel = cn.prepareStatement("SELECT id, name FROM albums");
                 ResultSet rs = sel.executeQuery()) {
                while (rs.next()) map.put(rs.getString(2), rs.getInt(1));
            }
        });
        s.albumsAdded = added[0];
        return map;
    }

    private static void importAlbumPhotos(Connection old, MigrationSink sink, Map<String, String> photoReal,
                                          Map<String, Integer> albumIds, MigrationStats s,
                                          BooleanSupplier cancel) throws SQLException {
        // As with tags, an absent table or an empty id map ends the stage early.
        if (!MigrationProbe.hasTable(old, "album_photos") || albumIds.isEmpty()) return;
        List<Object[]> links = new ArrayList<>();
        try (PreparedStatement ps = old.prepareStatement(
                "SELECT ap.photo_path, a.name FROM album_photos ap JOIN albums a ON a.id = ap.album_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) links.add(new Object[]{rs.getString(1), rs.getString(2)});
        }
        final int[] added = new int[1];
        for (int i = 0; i < links.size(); i += BATCH_SIZE) {
            if (cancel.getAsBoolean()) { s.stopped = true; s.albumLinks = added[0]; return; }
            List<Object[]> chunk = new ArrayList<>();
            for (Object[] l : links.subList(i, Math.min(i + BATCH_SIZE, links.size()))) {
                Integer aid = albumIds.get(l[1]);
                if (aid == null) continue;
                String real = photoReal.get(((String) l[0]).toLowerCase(Locale.ROOT));
                if (real == null) { s.albumLinksSkipped++; continue; }
                // The array order is album id then path, matching this INSERT, whereas photo_tags
                // rows put the path first.
                chunk.add(new Object[]{aid, real});
            }
            if (chunk.isEmpty()) continue;
            sink.writeTable("album_photos", cn -> {
                try (PreparedStatement ps = cn.prepareStatement(
                        "INSERT OR IGNORE INTO album_photos(album_id, photo_path) VALUES (?, ?)")) {
                    for (Object[] r : chunk) {
                        ps.setInt(1, (Integer) r[0]);
                        ps.setString(2, (String) r[1]);
                        ps.addBatch();
                    }
                    for (int n : ps.executeBatch()) if (n > 0) added[0]++;
                }
            });
        }
        s.albumLinks = added[0];
    }

    /**
     * Same insert-then-read-back pattern for virtual group names; groupIds serves both group link
     * imports.
     */
    private static Map<String, Integer> importVirtualGroups(Connection old, MigrationSink sink,
                                                            MigrationStats s) throws SQLException {
        Map<String, Integer> map = new HashMap<>();
        if (!MigrationProbe.hasTable(old, "virtual_groups")) { s.skippedTables.add("virtual_groups"); return map; }
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = old.prepareStatement("SELECT name FROM virtual_groups");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) rows.add(new Object[]{rs.getString("name")});
        }
        if (rows.isEmpty()) return map;
        final int[] added = new int[1];
        sink.writeTable("virtual_groups", cn -> {
            try (PreparedStatement ins = cn.prepareStatement("INSERT OR IGNORE INTO virtual_groups(name) VALUES (?)")) {
                for (Object[] r : rows) { ins.setString(1, (String) r[0]); ins.addBatch(); }
                for (int i : ins.executeBatch()) if (i > 0) added[0]++;
            }
            try (PreparedStatement sel = cn.prepareStatement("SELECT id, name FROM virtual_groups");
                 ResultSet rs = sel.executeQuery()) {
                while (rs.next()) map.put(rs.getString(2), rs.getInt(1));
            }
        });
        s.groupsAdded = added[0];
        return map;
    }

    private static void importVirtualGroupPhotos(Connection old, MigrationSink sink, Map<String, String> photoReal,
                                                 Map<String, Integer> groupIds, MigrationStats s,
                                                 BooleanSupplier cancel) throws SQLException {
        if (!MigrationProbe.hasTable(old, "virtual_group_photos") || groupIds.isEmpty()) return;
        List<Object[]> links = new ArrayList<>();
        try (PreparedStatement ps = old.prepareStatement(
                "SELECT vg.path, g.name FROM virtual_group_photos vg JOIN virtual_groups g ON g.id = vg.group_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) links.add(new Object[]{rs.getString(1), rs.getString(2)});
        }
        final int[] added = new int[1];
        for (int i = 0; i < links.size(); i += BATCH_SIZE) {
            // On cancel, groupPhotoLinks records the links written so far, and migrate still calls
            // the folder link import afterwards.
            if (cancel.getAsBoolean()) { s.stopped = true; s.groupPhotoLinks = added[0]; return; }
            List<Object[]> chunk = new ArrayList<>();
            for (Object[] l : links.subList(i, Math.min(i + BATCH_SIZE, links.size()))) {
                Integer gid = groupIds.get(l[1]);
                if (gid == null) continue;
                String real = photoReal.get(((String) l[0]).toLowerCase(Locale.ROOT));
                if (real == null) { s.groupPhotoLinksSkipped++; continue; }
                chunk.add(new Object[]{gid, real});
            }
            if (chunk.isEmpty()) continue;
            sink.writeTable("virtual_group_photos", cn -> {
                try (PreparedStatement ps = cn.prepareStatement(
                        "INSERT OR IGNORE INTO virtual_group_photos(group_id, path) VALUES (?, ?)")) {
                    for (Object[] r : chunk) {
                        ps.setInt(1, (Integer) r[0]);
                        ps.setString(2, (String) r[1]);
                        ps.addBatch();
                    }
                    for (int n : ps.executeBatch()) if (n > 0) added[0]++;
                }
            });
        }
        s.groupPhotoLinks = added[0];
    }

    /**
     * Folder side of the group links; paths resolve through the folder index only, so an old path
     * that matches only a photo is skipped and counted.
     */
    private static void importVirtualGroupFolders(Connection old, MigrationSink sink, Map<String, String> folderReal,
                                                  Map<String, Integer> groupIds, MigrationStats s,
                                                  BooleanSupplier cancel) throws SQLException {
        if (!MigrationProbe.hasTable(old, "virtual_group_folders") || groupIds.isEmpty()) return;
        List<Object[]> links = new ArrayList<>();
        try (PreparedStatement ps = old.prepareStatement(
                "SELECT vf.folder_path, g.name FROM virtual_group_folders vf JOIN virtual_groups g ON g.id = vf.group_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) links.add(new Object[]{rs.getString(1), rs.getString(2)});
        }
        final int[] added = new int[1];
        for (int i = 0; i < links.size(); i += BATCH_SIZE) {
            if (cancel.getAsBoolean()) { s.stopped = true; s.groupFolderLinks = added[0]; return; }
            List<Object[]> chunk = new ArrayList<>();
            for (Object[] l : links.subList(i, Math.min(i + BATCH_SIZE, links.size()))) {
                Integer gid = groupIds.get(l[1]);
                if (gid == null) continue;
                String real = folderReal.get(((String) l[0]).toLowerCase(Locale.ROOT));
                if (real == null) { s.groupFolderLinksSkipped++; continue; }
                chunk.add(new Object[]{gid, real});
            }
            if (chunk.isEmpty()) continue;
            sink.writeTable("virtual_group_folders", cn -> {
                try (PreparedStatement ps = cn.prepareStatement(
                        "INSERT OR IGNORE INTO virtual_group_folders(group_id, folder_path) VALUES (?, ?)")) {
                    for (Object[] r : chunk) {
                        ps.setInt(1, (Integer) r[0]);
                        ps.setString(2, (String) r[1]);
                        ps.addBatch();
                    }
                    for (int n : ps.executeBatch()) if (n > 0) added[0]++;
                }
            });
        }
        s.groupFolderLinks = added[0];
    }

    /** 现有真实路径集合 → 小写 → 真实路径（首个），用于大小写无关比对。 */
    private static Map<String, String> indexByLowercase(Set<String> paths) {
        Map<String, String> m = new HashMap<>();
        // putIfAbsent keeps the first real path seen for each lowercase key. If the current data
        // has both "Dir/A.jpg" and "dir/a.jpg", every old variant maps to whichever the set's
        // iterator yields first.
        for (String p : paths) m.putIfAbsent(p.toLowerCase(Locale.ROOT), p);
        return m;
    }

    private static Long getNullableLong(ResultSet rs, String col) throws SQLException {
        // getLong returns 0 for NULL, so wasNull must be read right after it to tell a stored 0
        // from a missing value.
        long v = rs.getLong(col);
        return rs.wasNull() ? null : v;
    }

    private static void setNullableString(PreparedStatement ps, int idx, String v) throws SQLException {
        // Types.NULL is given as the SQL type of the null parameter.
        if (v == null) ps.setNull(idx, java.sql.Types.NULL);
        else ps.setString(idx, v);
    }

    private static void setNullableLong(PreparedStatement ps, int idx, Long v) throws SQLException {
        // Boxed null becomes SQL NULL, so a folder with no manual time keeps that state on update.
        if (v == null) ps.setNull(idx, java.sql.Types.NULL);
        else ps.setLong(idx, v);
    }

    /** 导入落库端口：由调用方注入具体实现。 */
    public interface MigrationSink {
        /** 读当前照片 路径 → [favorite, rating, rotation, duration]（favorite/rating/rotation 供字段对比，duration 供可选采纳）。 */
        Map<String, long[]> loadPhotos() throws SQLException;
        /** 读当前文件夹 路径 → [displayName, manualTime, color]。 */
        Map<String, Object[]> loadFolders() throws SQLException;
        /** 对「目标表」执行具体写入：INSERT OR IGNORE、UPDATE、回查 id 等。 */
        void writeTable(String tableLabel, ConnectionWork work) throws SQLException;
        /**
         * Unit of work the sink runs against the target connection; every statement opened in
         * these lambdas is closed by try-with-resources inside it, and failures leave as
         * SQLException.
         */
        @FunctionalInterface interface ConnectionWork {
            void execute(Connection c) throws SQLException;
        }
    }

    /** 导入统计。 */
    public static final class MigrationStats {
        /** favorite 字段有更改（旧库 vs 当前）。 */
        public int favoritesChanged;
        /** rating 字段有更改。 */
        public int ratingsChanged;
        /** rotation 字段有更改。 */
        public int rotationsChanged;
        /** duration 字段有更改（旧库 >0 且与当前不同）。 */
        public int durationsChanged;
        /** 照片级：旧库路径在当前库无对应，已丢弃。 */
        public int photosSkipped;
        /** 照片路径匹配并已更新。 */
        public int photosImported;
        /** 文件夹路径匹配并已更新。 */
        public int foldersImported;
        /** 文件夹路径在当前库无对应，已丢弃。 */
        public int foldersSkipped;
        /** 新建的标签数。 */
        public int tagsAdded;
        /** 新建的 photo_tags 关联数。 */
        public int tagLinks;
        /** 因路径无对应而丢弃的标签关联。 */
        public int tagLinksSkipped;
        /** 新建专辑数。 */
        public int albumsAdded;
        /** 新建 album_photos 关联数。 */
        public int albumLinks;
        /** 因路径无对应而丢弃的专辑关联。 */
        public int albumLinksSkipped;
        /** 新建虚拟分组数。 */
        public int groupsAdded;
        /** 新建 virtual_group_photos 关联数。 */
        public int groupPhotoLinks;
        /** 因路径无对应而丢弃的分组-照片关联。 */
        public int groupPhotoLinksSkipped;
        /** 新建 virtual_group_folders 关联数。 */
        public int groupFolderLinks;
        /** 因路径无对应而丢弃的分组-文件夹关联。 */
        public int groupFolderLinksSkipped;
        /** 旧库中不存在、因此被整段跳过的表/列。 */
        public final Set<String> skippedTables = new HashSet<>();
        /** 是否在阶段间/批次间响应取消后中途离开。 */
        public boolean stopped;
        /** 最后一个已成功完成的阶段序号（1=照片 … 5=虚拟分组）；全程完成为 5；0=首阶段即被取消。 */
        public int lastStage;
    }
}

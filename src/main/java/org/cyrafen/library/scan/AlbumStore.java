/*
 * Issues SQL against the albums and album_photos tables through PhotoDatabase. Writes go through
 * execute or runWriteAsync, and reads fill a fresh collection row by row from query callbacks.
 * album_photos links an album id to a photo path string.
 */
package org.cyrafen.library.scan;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrafen.controller.PhotoDatabase;

/** 相册库：相册增删改、照片归属与计数，读写都交给 PhotoDatabase。 */
public final class AlbumStore {
    /**
     * The single PhotoDatabase that every statement here is routed through.
     */
    private final PhotoDatabase scanner;

    public AlbumStore(PhotoDatabase scanner) {
        this.scanner = scanner;
    }

    /** 新建相册，名字重复则忽略。 */
    public void createAlbum(String name) {
        createAlbum(name, null);
    }

    /** 新建相册并在写完成后执行 afterCommit。 */
    public void createAlbum(String name, Runnable afterCommit) {
        // thenRun chains afterCommit onto the stage returned by execute, so it runs only once that
        // statement's stage completes. Without a callback, the returned value is discarded.
        if (afterCommit != null) {
            scanner.execute("INSERT OR IGNORE INTO albums (name) VALUES (?)", name)
                    .thenRun(afterCommit);
        } else {
            scanner.execute("INSERT OR IGNORE INTO albums (name) VALUES (?)", name);
        }
    }

    public void renameAlbum(int albumId, String newName) {
        scanner.execute("UPDATE albums SET name = ? WHERE id = ?", newName, albumId);
    }

    public void deleteAlbum(int albumId) {
        // This statement removes only the albums row; album_photos is not touched here.
        scanner.execute("DELETE FROM albums WHERE id = ?", albumId);
    }

    /** 把照片加入相册（重复加入忽略）。 */
    public void addPhotos(int albumId, List<String> photoPaths) {
        // An empty list returns without scheduling any write.
        if (photoPaths.isEmpty()) return;
        // All inserts go into one batch inside a single write task. photoPaths is read when the
        // task runs and is not copied here.
        scanner.runWriteAsync("addPhotosToAlbum", conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR IGNORE INTO album_photos (album_id, photo_path) VALUES (?, ?)")) {
                for (String p : photoPaths) {
                    ps.setInt(1, albumId);
                    ps.setString(2, p);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    /** 把照片从相册移除。 */
    public void removePhoto(int albumId, String photoPath) {
        scanner.execute("DELETE FROM album_photos WHERE album_id = ? AND photo_path = ?",
                albumId, photoPath);
    }

    /** 把照片从所有相册移除。 */
    public void removePhotoFromAll(String photoPath) {
        scanner.execute("DELETE FROM album_photos WHERE photo_path = ?", photoPath);
    }

    /** 读取所有相册 id->名字。 */
    public Map<Integer, String> listAlbums() {
        Map<Integer, String> out = new LinkedHashMap<>();
        // Rows arrive sorted by name, and the LinkedHashMap keeps that order for callers.
        scanner.query("SELECT id, name FROM albums ORDER BY name", rs ->
                out.put(rs.getInt(1), rs.getString(2)));
        return out;
    }

    /** 读取某相册包含的照片路径。 */
    public Set<String> photoPaths(int albumId) {
        Set<String> out = new HashSet<>();
        scanner.query("SELECT photo_path FROM album_photos WHERE album_id = ?", rs ->
                out.add(rs.getString(1)), albumId);
        return out;
    }

    /** 各相册的照片数。 */
    public Map<Integer, Integer> photoCounts() {
        Map<Integer, Integer> out = new HashMap<>();
        // Albums with no photos have no row and are absent from the map, so callers must default
        // to 0.
        scanner.query("SELECT album_id, COUNT(*) FROM album_photos GROUP BY album_id", rs ->
                out.put(rs.getInt(1), rs.getInt(2)));
        return out;
    }
}

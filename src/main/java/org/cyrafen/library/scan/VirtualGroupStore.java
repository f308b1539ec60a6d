/*
 * Keeps virtual groups and their folder membership in two tables. Writes are passed to
 * PhotoDatabase.execute, and only createGroup chains work onto a write's completion. Reads go
 * through query with a per-row callback that fills a map.
 */
package org.cyrafen.library.scan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cyrafen.controller.PhotoDatabase;

/**
 * 虚拟分组库：分组增删改与文件夹归属，读写都交给 PhotoDatabase。
 * 一个文件夹至多属于一个分组（virtual_group_folders.folder_path 唯一），加入别的分组即移过去。
 */
public final class VirtualGroupStore {
    private final PhotoDatabase scanner;

    public VirtualGroupStore(PhotoDatabase scanner) {
        this.scanner = scanner;
    }

    /** 新建分组（名字重复则忽略），写完成后执行 afterCommit。 */
    public void createGroup(String name, Runnable afterCommit) {
        // A duplicate name inserts nothing, but afterCommit is still chained on the write.
        var done = scanner.execute("INSERT OR IGNORE INTO virtual_groups (name) VALUES (?)", name);
        if (afterCommit != null) done.thenRun(afterCommit);
    }

    public void renameGroup(int groupId, String newName) {
        scanner.execute("UPDATE virtual_groups SET name = ? WHERE id = ?", newName, groupId);
    }

    /** 删除分组；其文件夹归属随外键级联删除。 */
    public void deleteGroup(int groupId) {
        scanner.execute("DELETE FROM virtual_groups WHERE id = ?", groupId);
    }

    /** 把文件夹放入分组；若它原属别的分组则移过来。 */
    public void addFolder(int groupId, String folderPath) {
        // REPLACE relies on the unique folder_path: the folder's old row is removed and a new one
        // added. For example, folder f in group 2 becomes the row (5, f) after addFolder(5, f).
        scanner.execute("INSERT OR REPLACE INTO virtual_group_folders (group_id, folder_path) VALUES (?, ?)",
                groupId, folderPath);
    }

    /** 把文件夹移出它所在的分组。 */
    public void removeFolder(String folderPath) {
        // Keyed on the path alone because a folder has at most one row.
        scanner.execute("DELETE FROM virtual_group_folders WHERE folder_path = ?", folderPath);
    }

    /** 读取所有分组 id->名字（按名字排序）。 */
    public Map<Integer, String> listGroups() {
        // A LinkedHashMap keeps the name order from ORDER BY.
        Map<Integer, String> out = new LinkedHashMap<>();
        scanner.query("SELECT id, name FROM virtual_groups ORDER BY name", rs ->
                out.put(rs.getInt(1), rs.getString(2)));
        return out;
    }

    /** 各分组的文件夹路径；没有文件夹的分组不出现。 */
    public Map<Integer, Set<String>> groupFolders() {
        Map<Integer, Set<String>> out = new HashMap<>();
        // Only groups with folder rows create an entry, so groups without folders are absent.
        scanner.query("SELECT group_id, folder_path FROM virtual_group_folders", rs ->
                out.computeIfAbsent(rs.getInt(1), k -> new HashSet<>()).add(rs.getString(2)));
        return out;
    }
}

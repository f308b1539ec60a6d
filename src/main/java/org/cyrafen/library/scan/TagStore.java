/*
 * Issues SQL against the tags and photo_tags tables through PhotoDatabase, in the same way as the
 * album store. photo_tags refers to tags by id, so statements that take a tag name resolve the id
 * with a subquery on tags. saveTagChanges applies all additions and then all removals inside one
 * runWriteAsync task, and it returns that task's future.
 */
package org.cyrafen.library.scan;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.cyrafen.controller.PhotoDatabase;

/** 标签库：标签增删改查与照片-标签映射，读写都交给 PhotoDatabase。 */
public final class TagStore {
    /**
     * The PhotoDatabase that every statement here is routed through.
     */
    private final PhotoDatabase scanner;

    public TagStore(PhotoDatabase scanner) {
        this.scanner = scanner;
    }

    /**
     * 保存标签变更到数据库：
     * 1. 新增标签插入 tags 表
     * 2. 新增标签关联到所选照片
     * 3. 删除的标签从所选照片上解除关联，不再被任何照片使用的标签从 tags 表删除
     */
    public CompletableFuture<Void> saveTagChanges(List<String> modifiedPaths,
                                                   List<String> dbTagsToAdd,
                                                   List<String> dbTagsToRemove) {
        // Returns the future from runWriteAsync so callers can wait for the whole change set.
        return scanner.runWriteAsync("标签保存", conn -> {
            // The four statements are prepared once, reused for every tag, and closed when the
            // task ends.
            try (PreparedStatement pIns = conn.prepareStatement(
                         "INSERT OR IGNORE INTO tags(name) VALUES (?)");
                 PreparedStatement pLinkSel = conn.prepareStatement(
                         "INSERT OR IGNORE INTO photo_tags(photo_path, tag_id) " +
                         "SELECT ?, id FROM tags WHERE name = ?");
                 PreparedStatement pDel = conn.prepareStatement(
                         "DELETE FROM photo_tags WHERE photo_path = ? AND tag_id = " +
                         "(SELECT id FROM tags WHERE name = ?)");
                 PreparedStatement pDelTag = conn.prepareStatement(
                         "DELETE FROM tags WHERE name = ? " +
                         "AND NOT EXISTS (SELECT 1 FROM photo_tags WHERE tag_id = tags.id)")) {
                // 新增标签
                for (String tag : dbTagsToAdd) {
                    pIns.setString(1, tag);
                    // INSERT OR IGNORE leaves an existing tag untouched; the link statement then
                    // finds its id either way.
                    pIns.executeUpdate();
                    // 关联到所有选中的照片
                    for (String p : modifiedPaths) {
                        pLinkSel.setString(1, p);
                        pLinkSel.setString(2, tag);
                        pLinkSel.addBatch();
                    }
                    // One batch runs per tag. With no modified paths, the tag is inserted but
                    // linked to nothing.
                    pLinkSel.executeBatch();
                }
                // 删除标签（仅对被修改的照片执行删除）
                for (String tag : dbTagsToRemove) {
                    for (String p : modifiedPaths) {
                        pDel.setString(1, p);
                        // If no tag has this name, the subquery yields NULL and the delete matches
                        // no rows.
                        pDel.setString(2, tag);
                        pDel.addBatch();
                    }
                    pDel.executeBatch();
                    // 如果标签不再被任何照片使用，从 tags 表中移除
                    pDelTag.setString(1, tag);
                    // Deletes the tag row only when no photo_tags row still references its id.
                    pDelTag.executeUpdate();
                }
            }
        });
    }

    /** 重命名标签。 */
    public void renameTag(String oldName, String newName) {
        // The id is kept, so existing photo_tags links follow the new name.
        scanner.execute("UPDATE tags SET name = ? WHERE name = ?", newName, oldName);
    }

    /** 删除标签。 */
    public void deleteTag(String name) {
        // Removes only the tags row; this statement does not touch photo_tags.
        scanner.execute("DELETE FROM tags WHERE name = ?", name);
    }

    /** 新建标签。 */
    public void createTag(String name) {
        scanner.execute("INSERT OR IGNORE INTO tags (name) VALUES (?)", name);
    }

    /** 读取所有标签名。 */
    public List<String> listTags() {
        return scanner.queryList("SELECT name FROM tags ORDER BY name", rs -> rs.getString(1));
    }

    /** 读取所有照片-标签映射：photo_path -> 标签名列表。 */
    public Map<String, List<String>> photoTagMap() {
        Map<String, List<String>> out = new HashMap<>();
        String sql = """
                SELECT pt.photo_path, t.name
                FROM photo_tags pt JOIN tags t ON t.id = pt.tag_id
                ORDER BY pt.photo_path, t.name""";
        // Sorting by path and then name gives each photo's list in alphabetical order. The HashMap
        // does not keep photo order, and untagged photos are absent.
        scanner.query(sql, rs ->
                out.computeIfAbsent(rs.getString(1), k -> new ArrayList<>())
                        .add(rs.getString(2)));
        return out;
    }
}

/*
 * Adapts a PhotoDatabase to the importer's sink interface. Migration can then read the photo index
 * and folder metadata, and run table writes, without depending on the database class directly.
 */
package org.cyrafen.Object;

import java.sql.SQLException;
import java.util.Map;

import org.cyrafen.controller.PhotoDatabase;

/**
 * {@link MigrationImporter.MigrationSink} 的 {@link PhotoDatabase} 适配实现：导入器只依赖接口，
 * 读写由本适配器委托给数据库。
 */
public final class DatabaseAdapter implements MigrationImporter.MigrationSink {

    private final PhotoDatabase db;

    public DatabaseAdapter(PhotoDatabase db) {
        this.db = db;
    }

    @Override
    public Map<String, long[]> loadPhotos() {
        return db.loadPhotoIndex();
    }

    @Override
    public Map<String, Object[]> loadFolders() {
        return db.loadFolderMetas();
    }

    @Override
    public void writeTable(String op, ConnectionWork work) throws SQLException {
        // 委托给数据库执行，SQLException 原样抛出
        db.runWrite(op, work::execute);
    }
}

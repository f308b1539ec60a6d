/*
 * Turns a finished migration request into the summary text shown on the completion page, while
 * detailed counts go only to the log. buildSummary takes one of three paths: a fixed message for a
 * null request, a single translated error when an error is set but there is no config result, or a
 * multi-line summary. That summary lists imported counts and adds the not-ready and cancelled
 * notes. Along the way, appendDetails logs configuration and skip figures, and errorKeyForHint
 * maps known error hints to translated messages by exact string match.
 */
package org.cyrafen.Object;

import org.cyrafen.I18n;
import org.cyrafen.util.Log;

/**
 * 迁移完成页的摘要文本。
 *
 * 所有文案走 {@link I18n#translate(String)} / {@link I18n#formatMessage}。
 */
public final class MigrationReport {

    private MigrationReport() {
    }

    /**
     * 生成迁移完成页的摘要文本（多行，换行符 \n）。
     *
     * @param request 完整的迁移请求（含配置迁移结果与跨库统计）
     */
    public static String buildSummary(Migrator.MigrationRequest request) {
        StringBuilder msg = new StringBuilder();
        if (request == null) {
            return I18n.translate("migrate.done.none");
        }
        // 有错误提示且没有配置迁移结果：只返回错误摘要
        if (request.error != null && request.config == null) {
            return errorKeyForHint(request.error);
        }

        MigrationImporter.MigrationStats s = request.stats;
        if (s != null) {
            msg.append(I18n.formatMessage("migrate.sum.imported",
                    s.favoritesChanged, s.ratingsChanged, s.rotationsChanged, s.durationsChanged,
                    s.tagsAdded, s.albumsAdded, s.photosImported, s.foldersImported));
            msg.append('\n');
        } else {
            msg.append(I18n.translate("migrate.sum.imported.none")).append('\n');
        }

        // 详细计数只写日志（不上屏）
        appendDetails(request, s);

        if (request.skipPhotos) {
            msg.append(I18n.translate("migrate.sum.notReady")).append('\n');
        }
        if (request.stopped) {
            msg.append(I18n.translate("migrate.sum.cancelled")).append('\n');
            // With no stats, lastStage counts as 0. For example, lastStage 3 gives the arguments
            // 3, 5 and 2, and Math.max keeps the remaining count from going below zero if
            // lastStage exceeds 5.
            int last = request.stats != null ? request.stats.lastStage : 0;
            int total = 5;
            msg.append(I18n.formatMessage("migrate.sum.progress", last, total, Math.max(0, total - last))).append('\n');
        }

        // trim removes the newline appended after the last line.
        return msg.toString().trim();
    }

    private static void appendDetails(Migrator.MigrationRequest request, MigrationImporter.MigrationStats s) {
        ConfigMigrator.MigrationResult cr = request.config;
        if (cr == null && s == null) {
            return;
        }
        StringBuilder d = new StringBuilder("[PV-MIG] 完成页留证（不上屏）：");
        if (cr != null) {
            // The config mode label checks propsCopied first, so configWritten only matters when
            // the whole file was not copied.
            d.append(" 配置=").append(cr.propsCopied ? "整份取旧" : (cr.configWritten ? "按键合并" : "保留新版"))
                    .append(" 路径键重写=").append(cr.rewrittenKeys)
                    .append(" 监控目录沿用=").append(cr.scanDirCount)
                    .append(" 授权迁移=").append(cr.licenseCopied);
        }
        if (s != null) {
            // The six per-kind skip counters are summed into one mismatch figure.
            int skippedFiles = s.photosSkipped + s.foldersSkipped + s.tagLinksSkipped
                    + s.albumLinksSkipped + s.groupPhotoLinksSkipped + s.groupFolderLinksSkipped;
            d.append(" 未导入(文件失配)=").append(skippedFiles)
                    .append(" 字段跳过=").append(s.skippedTables.size())
                    .append(" 标签关联=").append(s.tagLinks)
                    .append(" 相册关联=").append(s.albumLinks)
                    .append(" 虚拟组关联=").append(s.groupPhotoLinks + s.groupFolderLinks);
        }
        // The supplier lets the logger build the string only when it needs it.
        Log.info(() -> d.toString());
    }

    private static String errorKeyForHint(String hint) {
        // Matching is exact string equality, so a hint that differs in any character falls through
        // to the generic invalid message.
        if (hint.equals("无法读取旧版本数据库。请先正常打开并关闭一次旧版本，让它把数据写回主库后再来迁移。")) {
            return I18n.translate("migrate.err.wal");
        }
        if (hint.equals("监控目录尚未就绪，本次未导入照片级数据；设置好监控目录后可从帮助菜单再次迁移补齐。")) {
            return I18n.translate("migrate.err.notReady");
        }
        // 其它拒绝原因
        return I18n.translate("migrate.err.invalid");
    }
}

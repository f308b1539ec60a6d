package org.cyrafen.core.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.cyrafen.util.Log;

/**
 * 批量重命名：逐对移动文件，每对成功后交给调用方迁移库数据；迁移失败时把该文件改回原名并中止本批。
 */
public final class FileRenamer {

    /**
     * succeeded: files renamed and migrated. failed: pairs not renamed, including those never
     * tried after an abort. rolledBack: files moved back after their migration failed.
     * rollbackFailures: "old → new" for files that could not be moved back.
     */
    public record Outcome(int succeeded, int failed, int rolledBack, List<String> rollbackFailures) {
    }

    /**
     * Renames the pairs in map order on the calling thread. A pair whose target already exists
     * is never overwritten and counts as failed. Cancellation is checked before each pair; pairs
     * done by then stay renamed. onRenamed runs after each move; when it throws, the file is moved
     * back and the rest of the batch is not tried.
     */
    public Outcome renameAll(Map<Path, Path> pairs, BooleanSupplier cancelled,
                             BiConsumer<Double, String> progress,
                             BiConsumer<Path, Path> onRenamed) {
        int total = pairs.size();
        int done = 0;
        int succeeded = 0;
        int failed = 0;
        int rolledBack = 0;
        List<String> rollbackFailures = new ArrayList<>();
        for (Map.Entry<Path, Path> e : pairs.entrySet()) {
            if (cancelled.getAsBoolean()) {
                int d = done;
                Log.info(() -> "[PV-RENAME] 已取消，完成 " + d + "/" + total);
                break;
            }
            Path from = e.getKey();
            Path to = e.getValue();
            done++;
            if (progress != null) progress.accept((double) done / total, from.getFileName().toString());
            try {
                // No REPLACE_EXISTING: an existing target makes the move fail instead of
                // destroying another file.
                Files.move(from, to);
            } catch (IOException ex) {
                failed++;
                Log.warn(() -> "[PV-RENAME] 重命名失败：" + from + " → " + to + "：" + ex);
                continue;
            }
            try {
                onRenamed.accept(from, to);
                succeeded++;
            } catch (RuntimeException ex) {
                Log.error(() -> "[PV-RENAME] 数据迁移失败，回滚并中止：" + from + " → " + to, ex);
                try {
                    Files.move(to, from);
                    rolledBack++;
                } catch (IOException rex) {
                    Log.error(() -> "[PV-RENAME] 回滚失败：" + to + " → " + from, rex);
                    rollbackFailures.add(from + " → " + to);
                }
                // This pair and every pair not yet tried count as failed.
                failed += total - done + 1;
                break;
            }
        }
        return new Outcome(succeeded, failed, rolledBack, List.copyOf(rollbackFailures));
    }
}

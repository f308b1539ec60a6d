/*
 * Finds duplicate photos in the background and shows the groups found, either as byte-identical
 * files by MD5 or as visually similar images scored from perceptual hashes. Each entry point runs
 * on the FX thread, copies the master list, opens a cancellable progress dialog and hands the work
 * to the shared executor. The background task reads cached hashes from the database, reports
 * progress through the dialog and writes newly computed hashes back. It then posts the results to
 * the FX thread. One atomic flag lets only one of the two flows run at a time, and it is cleared
 * in each task's finally block.
 */
package org.cyrafen.controller;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.cyrafen.I18n;
import org.cyrafen.ThumbnailCache;
import org.cyrafen.duplicate.PhotoDuplicateFinder;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.DuplicateDialog;
import org.cyrafen.ui.TransferDialog;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.DuplicateFinder;
import org.cyrafen.util.Log;

/**
 * Runs the two duplicate-detection flows: exact MD5 detection
 * ({@link #detectDuplicates}) and visual-similarity detection
 * ({@link #detectVisualDuplicates(PhotoDuplicateFinder.Sensitivity)}). Both flows share one
 * re-entry guard and show their results in a {@link DuplicateDialog}.
 */
final class DupDetectFlow {

    /**
     * Live photo list owned by the caller; it is only read on the FX thread and copied before any
     * background work starts.
     */
    private final List<PhotoItem> master;
    /**
     * Runs the background task of both flows; the re-entry flag keeps at most one task submitted
     * at a time.
     */
    private final ExecutorService dupExecutor;
    /**
     * May be null, in which case both flows skip reading cached hashes and writing new ones back.
     */
    private final PhotoDatabase db;
    private final DiskCache diskCache;
    private final ThumbnailCache thumbnails;
    /**
     * Queried each time a dialog is built, so every dialog is owned by whatever stage is current
     * at that moment.
     */
    private final Supplier<Stage> stageSupplier;
    private final Label statusLabel;
    private final BooleanSupplier darkModeSupplier;
    private final DuplicateDialog.DeleteHandler deletePhotos;
    private final DoubleSupplier tileSizeSupplier;

    /**
     * Prevents re-entry of the duplicate-detection flows. When the user clicks the
     * menu item twice quickly, the second click would otherwise spawn another
     * {@code TransferDialog} and another background task.
     */
    private final AtomicBoolean duplicateRunning = new AtomicBoolean();

    DupDetectFlow(List<PhotoItem> master, ExecutorService dupExecutor, PhotoDatabase db, DiskCache diskCache,
                  ThumbnailCache thumbnails, Supplier<Stage> stageSupplier, Label statusLabel,
                  BooleanSupplier darkModeSupplier, DuplicateDialog.DeleteHandler deletePhotos,
                  DoubleSupplier tileSizeSupplier) {
        this.master = master;
        this.dupExecutor = dupExecutor;
        this.db = db;
        this.diskCache = diskCache;
        this.thumbnails = thumbnails;
        this.stageSupplier = stageSupplier;
        this.statusLabel = statusLabel;
        this.darkModeSupplier = darkModeSupplier;
        this.deletePhotos = deletePhotos;
        this.tileSizeSupplier = tileSizeSupplier;
    }

    /**
     * Exact-duplicate flow: an empty library only sets a status message, and a second call while a
     * run is active is rejected by the flag instead of queuing more work.
     */
    void detectDuplicates() {
        Log.info(() -> "[PV-DUP-DBG] detectDuplicates() 被调用, master.size=" + master.size()
                + ", duplicateRunning=" + duplicateRunning.get());
        if (master.isEmpty()) {
            Log.info(() -> "[PV-DUP-DBG] master 为空，给状态提示后返回");
            statusLabel.setText(I18n.translate("main.status.detectEmpty"));
            return;
        }
        // 防止重入：第二次点菜单时若已有任务在跑，直接给提示并返回，不重复触发。
        if (!duplicateRunning.compareAndSet(false, true)) {
            Log.info(() -> "[PV-DUP-DBG] duplicateRunning 已为 true，防重入拦截");
            statusLabel.setText(I18n.translate("main.status.duplicateRunning"));
            return;
        }
        Log.info(() -> "[PV-DUP-DBG] duplicateRunning 已设为 true，准备提交任务");
        // 在进度对话框出现前先拿一份列表快照，避免之后 master 变更带来的并发问题
        List<PhotoItem> snapshot = List.copyOf(master);
        Log.info(() -> "[PV-DUP-DBG] snapshot.size=" + snapshot.size());
        // 进度对话框：显示进度并支持取消
        TransferDialog progressDialog = new TransferDialog(
                stageSupplier.get(),
                I18n.translate("main.dialog.duplicateTitle"));
        progressDialog.setStatus(I18n.translate("main.dialog.duplicateHeader"));
        progressDialog.show();
        Log.info(() -> "[PV-DUP-DBG] 进度对话框已 show()");
        dupExecutor.submit(() -> {
            Log.info(() -> "[PV-DUP-DBG] 后台任务开始执行, 线程=" + Thread.currentThread().getName());
            final DuplicateFinder.DuplicateResult dupResult;
            try {
                // Marks a scan as active for the warmup scheduler; the finally block below always
                // clears it, including on failure.
                org.cyrafen.runtime.WarmupScheduler.getInstance().markScanning(true);
                // 从 DB 缓存填充 hash（仅当大小与修改时间都未变时）
                if (db != null) {
                    // Rows are keyed by the path string as {size, modified, hash}; the two casts
                    // to long need Long values in the first two slots.
                    java.util.Map<String, Object[]> cached = db.getCachedHashes();
                    int seeded = 0;
                    for (PhotoItem item : snapshot) {
                        Object[] row = cached.get(item.path().toString());
                        // A row is reused only if both size and modification time still match, so
                        // a file edited since the last scan keeps no seeded hash.
                        if (row != null
                                && (long) row[0] == item.size()
                                && (long) row[1] == item.modified()) {
                            item.setCachedHash((String) row[2]);
                            seeded++;
                        }
                    }
                    final int seededFinal = seeded;
                    Log.info(() -> "[PV-DUP] D4 缓存填充：" + seededFinal
                            + "/" + snapshot.size() + " 条目命中缓存");
                }
                // 计算重复（带进度回调与取消钩子）
                dupResult =
                        DuplicateFinder.findDuplicates(
                                snapshot,
                                progressDialog::isCancelled,
                                progressDialog::setProgress);
                Log.info(() -> "[PV-DUP-DBG] findDuplicates 完成, 重复组数="
                        + dupResult.getDuplicates().size()
                        + ", cancelled=" + dupResult.isCancelled());
                // 计算完成后把新算出的 hash 回写 DB
                if (db != null && !dupResult.hashes().isEmpty()) {
                    db.saveHashes(dupResult.hashes());
                }
            } catch (IllegalStateException e) {
                Log.error(() -> "[PV-DUP] MD5 算法不可用：" + e, e);
                Platform.runLater(() -> {
                    progressDialog.hideAsync();
                    statusLabel.setText(I18n.translate("main.status.md5Fail"));
                });
                return;
            } catch (Throwable e) {
                CrashHandler.handleFatal(e);
                Log.error(() -> "[PV-DUP] 重复检测异常：" + e, e);
                Platform.runLater(() -> {
                    progressDialog.hideAsync();
                    statusLabel.setText(I18n.translate("main.status.duplicateFail"));
                });
                return;
            } finally {
                duplicateRunning.set(false);
                org.cyrafen.runtime.WarmupScheduler.getInstance().markScanning(false);
                Log.info(() -> "[PV-DUP-DBG] finally: duplicateRunning 已重置为 false");
            }
            // dupResult is definitely assigned here because both catch branches return before
            // reaching this point.
            Platform.runLater(() -> {
                Log.info(() -> "[PV-DUP-DBG] Platform.runLater: 准备关闭进度对话框并显示结果");
                progressDialog.hideAsync();
                // On cancel, partial groups are still shown, with a distinct status; a cancel with
                // no groups only updates the status label.
                if (dupResult.isCancelled()) {
                    if (!dupResult.getDuplicates().isEmpty()) {
                        // 取消前已发现部分重复组：展示已找到的结果，并给出取消状态
                        statusLabel.setText(
                                I18n.translate("main.status.duplicateCancelledPartial"));
                        showResult(dupResult.getDuplicates());
                    } else {
                        statusLabel.setText(
                                I18n.translate("main.status.duplicateCancelled"));
                    }
                    return;
                }
                showResult(dupResult.getDuplicates());
            });
        });
        Log.info(() -> "[PV-DUP-DBG] 任务已提交到 dupExecutor");
    }

    /**
     * Similarity flow; a null level falls back to NORMAL, and the same empty-library and re-entry
     * checks apply as in the exact flow.
     */
    void detectVisualDuplicates(PhotoDuplicateFinder.Sensitivity level) {
        final PhotoDuplicateFinder.Sensitivity lvl =
                (level != null) ? level : PhotoDuplicateFinder.Sensitivity.NORMAL;
        Log.info(() -> "[PV-VDUP] detectVisualDuplicates() 被调用，档位=" + lvl);
        if (master.isEmpty()) {
            statusLabel.setText(I18n.translate("main.status.detectEmpty"));
            return;
        }
        if (!duplicateRunning.compareAndSet(false, true)) {
            statusLabel.setText(I18n.translate("main.status.duplicateRunning"));
            return;
        }
        List<PhotoItem> snapshot = List.copyOf(master);
        TransferDialog progress = new TransferDialog(stageSupplier.get(),
                I18n.translate("main.dialog.similarTitle"));
        progress.setStatus(I18n.translate("main.dialog.similarComputing"));
        progress.show();
        dupExecutor.submit(() -> {
            try {
                org.cyrafen.runtime.WarmupScheduler.getInstance().markScanning(true);
                // Map.of() stands in when there is no database, so the detector always receives a
                // non-null map.
                java.util.Map<String, org.cyrafen.model.PhotoHash> cached =
                        (db != null) ? db.getHashes() : java.util.Map.of();
                // A fresh detector is built per run and given the disk cache, so no detector state
                // carries over between runs.
                PhotoDuplicateFinder detector = new PhotoDuplicateFinder(diskCache);
                PhotoDuplicateFinder.Result result = detector.find(
                        snapshot, cached, lvl,
                        progress::isCancelled,
                        progress::setProgress,
                        (done, total) -> I18n.formatMessage(
                                "main.progress.comparing", done, total));
                if (db != null && !result.hashes().isEmpty()) {
                    db.saveVisualHashes(result.hashes());   // 补写视觉哈希
                }
                // 相似度分数用持久化 + 本次新算的视觉哈希一起算
                java.util.Map<String, org.cyrafen.model.PhotoHash> withV =
                        new java.util.HashMap<>(cached);
                withV.putAll(result.hashes());

                java.util.List<java.util.List<PhotoItem>> groups = result.groups();
                java.util.List<Integer> scores = new java.util.ArrayList<>();
                // Each group's score is the worst pair in it. Example: phash differs in 8 bits (1
                // - 8/64 = 0.875), dhash in 0 (1.0), chash in 4 of 32 (0.875); the mean 0.9167
                // becomes 92. Pairs missing either hash are skipped, and the nested loops cost
                // n(n-1)/2 comparisons per group.
                for (java.util.List<PhotoItem> g : groups) {
                    int min = 100;
                    boolean any = false;
                    for (int i = 0; i < g.size(); i++) {
                        org.cyrafen.model.PhotoHash a = withV.get(g.get(i).path().toString());
                        for (int j = i + 1; j < g.size(); j++) {
                            org.cyrafen.model.PhotoHash b = withV.get(g.get(j).path().toString());
                            if (a == null || b == null) continue;
                            any = true;
                            // 三种哈希的相似度取平均后换算为百分比
                            min = Math.min(min, (int) Math.round(((1.0
                                    - Long.bitCount(a.phash() ^ b.phash()) / 64.0)
                                    + (1.0 - Long.bitCount(a.dhash() ^ b.dhash()) / 64.0)
                                    + (1.0 - Long.bitCount(a.chash() ^ b.chash()) / 32.0)) / 3.0 * 100.0));
                        }
                    }
                    // 同组内从未做成功配对（视觉哈希来源从未出现）时记为 0，不得误显示满分 100。
                    scores.add(any ? min : 0);
                }
                // Posted after scoring; the finally block may clear the flag before this runs,
                // since it only queues the UI work.
                Platform.runLater(() -> {
                    progress.hideAsync();
                    // Cancellation is read from the dialog here, not from the result, because this
                    // flow's result carries no cancelled flag.
                    boolean cancelled = progress.isCancelled();
                    if (cancelled && result.groups().isEmpty()) {
                        statusLabel.setText(I18n.translate("main.status.similarCancelled"));
                        return;
                    }
                    if (cancelled) {
                        // 取消前已配对出的组仍保留展示（对齐精确重复的部分结果语义）。
                        statusLabel.setText(
                                I18n.translate("main.status.similarCancelledPartial"));
                    }
                    // scores was filled in the iteration order of groups, so each score lines up
                    // with the group at the same index.
                    DuplicateDialog dlg = new DuplicateDialog(stageSupplier.get(),
                            DuplicateDialog.GroupMode.SIMILAR,
                            darkModeSupplier.getAsBoolean(), thumbnails,
                            deletePhotos, tileSizeSupplier);
                    dlg.setGroupsWithScores(result.groups(), scores);
                    dlg.showAndWait();
                });
            } catch (Throwable t) {
                // Catches failures from hashing, database writes and scoring; exceptions inside
                // the posted UI block run later on the FX thread and are not caught here.
                CrashHandler.handleFatal(t);
                Log.error(() -> "[PV-VDUP] 相似检测异常：" + t, t);
                Platform.runLater(() -> {
                    progress.hideAsync();
                    statusLabel.setText(I18n.translate("main.status.duplicateFail"));
                });
            } finally {
                duplicateRunning.set(false);
                org.cyrafen.runtime.WarmupScheduler.getInstance().markScanning(false);
            }
        });
    }

    /**
     * Must run on the FX thread; showAndWait blocks until the user closes the dialog, and deletes
     * go through the shared delete handler.
     */
    private void showResult(List<List<PhotoItem>> duplicates) {
        Log.info(() -> "[PV-DUP-DBG] showResult() 被调用, duplicates.size=" + duplicates.size());
        DuplicateDialog dialog = new DuplicateDialog(
                stageSupplier.get(),
                DuplicateDialog.GroupMode.DUPLICATE,
                darkModeSupplier.getAsBoolean(),
                thumbnails,
                deletePhotos,
                tileSizeSupplier
        );
        // 对话框内提供「重新检测」按钮
        dialog.addRescanButton(this::detectDuplicates);
        // Groups arrive without scores because exact duplicates are byte-identical, unlike the
        // similarity dialog, which uses setGroupsWithScores.
        dialog.setGroups(duplicates);
        dialog.showAndWait();
        Log.info(() -> "[PV-DUP-DBG] showAndWait() 已返回");
    }
}

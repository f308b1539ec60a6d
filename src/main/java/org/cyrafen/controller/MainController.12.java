package org.cyrafen.controller;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import org.cyrafen.app.AppInfo;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.ui.TransferDialog;
import org.cyrafen.I18n;
import org.cyrafen.util.Log;

public class MainController {

    @FXML private Label statusLabel;

    private TrayManager trayManager;

    private boolean darkMode = false;

    private final Set<PhotoItem> selection = new LinkedHashSet<>();

    private final Map<PhotoItem, List<String>> tagMap = new HashMap<>();

    private final LinkedHashSet<String> allTags = new LinkedHashSet<>();

    /**
     * Must stay above heicDecoder. Field initializers run in source order, and heicDecoder's
     * initializer reads db, so moving this line below it would give the decoder null.
     */
    private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);

    /** HEIC 解码器。 */
    private final HeicDecoder heicDecoder = new HeicDecoder(diskCache, db);

    @FXML private ListView<GroupRow> galleryList;

    /** 删除执行器（守护单线程）。 */
    private final java.util.concurrent.ExecutorService deleteExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r ->
                    Thread.ofPlatform().daemon(true).name("delete", 0).unstarted(r));

    private RenameFlow renameFlow;

    private final AtomicBoolean appExiting = new AtomicBoolean();

    private final List<PhotoItem> master = new ArrayList<>();
    /** 路径 → item 索引。 */
    private final Map<Path, PhotoItem> byPath = new HashMap<>();
    /** 月度桶（逆序）。 */
    private final TreeMap<String, List<PhotoItem>> buckets = new TreeMap<>(Comparator.reverseOrder());
    private Set<String> screenshotPaths = new HashSet<>();

    private int tileGeneration;
    private long galleryDataVersion;
    /** 相册 id → 相册照片路径集。 */
    private final Map<Integer, Set<String>> albumPhotoPaths = new HashMap<>();

    @FXML
    private void onUnfavorite() {
        if (textInputFocused()) return;
        if (selection.isEmpty()) { showInfoDialog(I18n.translate("common.noFilesSelected")); return; }
        // The list is copied, so the count shown is the size of the list actually passed.
        List<PhotoItem> toRemove = new ArrayList<>(selection);
        unfavoritePhotos(toRemove);
        statusLabel.setText(I18n.formatMessage("main.status.unfavorited", toRemove.size()));
    }

    @FXML
    private void onTag() {
        if (textInputFocused()) return;
        if (selection.isEmpty()) { showInfoDialog(I18n.translate("common.noFilesSelected")); return; }
        showTagDialog(new ArrayList<>(selection), null);
    }

    /**
     * 标签编辑对话框。
     * @param onDone 标签落库 + UI 同步完成后回调，可为 null
     */
    private void showTagDialog(List<PhotoItem> targetItems, Runnable onDone) {
        // existingTags is the union over all targets, so a tag held by only some items shows as
        // selected. Leaving it selected adds nothing to the items lacking it; clearing it removes
        // it from every target.
        Set<String> existingTags = new LinkedHashSet<>();
        for (var p : targetItems) {
            var tags = tagMap.get(p);
            if (tags != null) existingTags.addAll(tags);
        }

        Dialog<ButtonType> dlg = new Dialog<>();
        themeDialog(dlg);
        dlg.setTitle(I18n.translate("main.dialog.addTag"));
        dlg.setHeaderText(I18n.formatMessage("main.dialog.addTagHeader", targetItems.size()));
        dlg.initOwner(stageOf());

        Label hint = LabelFactory.headLabel(I18n.translate("main.dialog.tagDialogHint"));
        hint.getStyleClass().addAll("tag-dialog-hint", "t-aux");

        FlowPane chipPane = new FlowPane(6, 6);
        List<ToggleButton> chips = new ArrayList<>();
        for (String t : allTags) {
            ToggleButton tb = new ToggleButton(t);
            tb.getStyleClass().add("tag-dialog-chip");
            if (existingTags.contains(t)) tb.setSelected(true);
            chips.add(tb);
            chipPane.getChildren().add(tb);
        }

        TextField tf = new TextField();
        tf.setPromptText(I18n.translate("main.dialog.tagPrompt"));

        VBox content = new VBox(10, hint, chipPane, tf);
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dlg.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dlg.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dlg.showAndWait().ifPresent(btn -> {
            if (btn != ButtonType.OK) return;
            Set<String> newTags = new LinkedHashSet<>();
            for (ToggleButton tb : chips) if (tb.isSelected()) newTags.add(tb.getText());
            // At most one custom tag is added per confirm, after trimming; blank input adds
            // nothing.
            String custom = tf.getText().trim();
            if (!custom.isEmpty()) newTags.add(custom);

            // 增量计算：只对 delta 部分写库
            List<String> toAdd = new ArrayList<>();
            // Only the difference from existingTags is written. For example, existing {a,b} and
            // chosen {b,c} give toAdd [c] and toRemove [a].
            for (String t : newTags) if (!existingTags.contains(t)) toAdd.add(t);
            List<String> toRemove = new ArrayList<>();
            for (String t : existingTags) if (!newTags.contains(t)) toRemove.add(t);

            if (toAdd.isEmpty() && toRemove.isEmpty()) {
                statusLabel.setText(I18n.translate("main.status.tagNone"));
                return;
            }

            // 提取路径做数据库写入
            List<String> targetDbPaths = new ArrayList<>(targetItems.size());
            for (var item : targetItems) targetDbPaths.add(item.path().toString());

            // 异步写数据库，避免阻塞 FX 线程
            (db == null
                    ? java.util.concurrent.CompletableFuture.<Void>failedFuture(new IllegalStateException("数据库不可用"))
                    : db.updateTags(targetDbPaths, toAdd, toRemove)
            ).whenComplete((v, ex) -> Platform.runLater(() -> {
                // The write completes off the FX thread, so the UI update is posted with runLater.
                // It is dropped once exit has begun. A null db takes the same failure path.
                if (appExiting.get()) return;
                if (ex != null) {
                    showInfoDialog(I18n.translate("main.dialog.tagSaveFailed"));
                    return;
                }
                // UI 增量同步
                var syncPairs = targetDbPaths.stream().map(Path::of).map(byPath::get).filter(java.util.Objects::nonNull).toList();
                if (!toAdd.isEmpty()) {
                    // computeIfAbsent runs before the addAll argument is built, so tagMap.get(p)
                    // is never null inside the filter. The filter keeps a tag from being listed
                    // twice on one item.
                    for (var p : syncPairs) tagMap.computeIfAbsent(p, k -> new ArrayList<>()).addAll(toAdd.stream().filter(t -> !tagMap.get(p).contains(t)).toList());
                    allTags.addAll(toAdd);
                }
                if (!toRemove.isEmpty()) {
                    for (var p : syncPairs) {
                        var tags = tagMap.get(p);
                        if (tags != null) tags.removeAll(toRemove);
                    }
                    // A removed tag leaves allTags only when no item in tagMap still carries it.
                    // Checking this scans every item's tags.
                    Set<String> stillUsed = new HashSet<>(); for (var tv : tagMap.values()) stillUsed.addAll(tv);
                    for (String t : toRemove) if (!stillUsed.contains(t)) allTags.remove(t);
                }
                galleryDataVersion++;
                tileGeneration++;
                galleryList.refresh();
                buildFolderTree();

                java.util.List<String> affected = new java.util.ArrayList<>(); affected.addAll(toAdd); affected.addAll(toRemove);
                // The count covers only items still indexed by path when the write finished. Items
                // renamed or removed in the meantime get no in-memory update.
                statusLabel.setText(I18n.formatMessage("main.status.tagUpdated", syncPairs.size()));
                if (onDone != null) onDone.run();
            }));
        });
    }

    @FXML
    private void onFavoriteTray() {
        int traySize = trayManager.tileCount();
        favoritePhotos(trayManager.collectItems());
        statusLabel.setText(I18n.formatMessage("main.status.favTray", traySize));
    }

    @FXML
    private void onMenuExport() {
        if (selection.isEmpty()) { showInfoDialog(I18n.translate("common.noFilesSelected")); return; }
        var toExport = new ArrayList<>(selection);
        var dc = new javafx.stage.DirectoryChooser();
        dc.setTitle(I18n.translate("main.dialog.exportHeader"));
        var dir = dc.showDialog(stageOf());
        // null means the chooser was cancelled.
        if (dir == null) return;
        // The last argument is false here and true in onExport; that flag is the only difference
        // between exporting the selection and exporting the tray.
        doExport(toExport, dir.toPath(), false);
    }

    @FXML
    private void onExport() {
        List<PhotoItem> toExport = trayManager.collectItems();
        if (toExport.isEmpty()) { statusLabel.setText(I18n.translate("main.status.exportEmpty")); return; }
        var dc = new javafx.stage.DirectoryChooser();
        dc.setTitle(I18n.translate("main.dialog.exportHeader"));
        var dir = dc.showDialog(stageOf());
        if (dir == null) return;
        doExport(toExport, dir.toPath(), true);
    }

    /**
     * 焦点在文本框（搜索框、标签编辑框等）时抑制快捷键处理。
     */
    private boolean textInputFocused() {
        Scene s = galleryList.getScene();
        return s != null && s.getFocusOwner() instanceof javafx.scene.control.TextInputControl;
    }

    /**
     * 焦点不在会自行处理按键的输入控件上时返回 true。
     */
    private boolean deleteActionAllowed() {
        Scene s = galleryList.getScene();
        // With no scene there is no focus owner, so delete is allowed. This differs from
        // textInputFocused, where a missing scene also lets shortcuts run.
        if (s == null) return true;
        Node focus = s.getFocusOwner();
        return !(focus instanceof javafx.scene.control.TextInputControl)
                && !(focus instanceof javafx.scene.control.Slider)
                && !(focus instanceof javafx.scene.control.ComboBoxBase)
                && !(focus instanceof javafx.scene.control.Spinner)
                && !(focus instanceof javafx.scene.control.TreeView);
    }

    @FXML
    private void onDelete() {
        if (!deleteActionAllowed()) return;
        if (selection.isEmpty()) {
            showInfoDialog(I18n.translate("common.noFilesSelected"));
            return;
        }
        // Defaults to the system trash with no callbacks.
        deletePhotos(new ArrayList<>(selection));
    }

    // ==================== JPG/JPEG 快捷转换 ====================
    @FXML
    private void onConvertToJpg() {
        Log.info(() -> "[PV-CONVERT] 菜单触发，selection.size=" + selection.size());
        if (selection.isEmpty()) {
            showConvertInfo(I18n.translate("convert.noImageSelected"));
            return;
        }
        startConvertToJpg(new ArrayList<>(selection), null);
    }

    /**
     * 转换入口：过滤 → 早退提示 → 打开转换对话框。
     * @param onDone 转换对话框结束后的回调，可为 null
     */
    private void startConvertToJpg(List<PhotoItem> items, Runnable onDone) {
        // Non-images are dropped silently. onDone is passed on only when the dialog opens, never
        // on the early returns.
        var imageItems = items.stream().filter(PhotoItem::image).toList();
        if (imageItems.isEmpty()) {
            showConvertInfo(I18n.translate("convert.noImageSelected"));
            return;
        }
        // 全 JPG/JPEG → 无需转换
        boolean needsConvert = imageItems.stream().anyMatch(p -> {
            String ext = p.extension();
            return !"jpg".equals(ext) && !"jpeg".equals(ext);
        });
        if (!needsConvert) {
            showConvertInfo(I18n.translate("convert.allJpg"));
            return;
        }
        // This count is used only for the log; the dialog still receives every image, JPGs
        // included. For example, 5 images with 2 JPGs log nonJpg=3 and pass 5.
        long needConvert = imageItems.stream()
            .filter(p -> !"jpg".equals(p.extension()) && !"jpeg".equals(p.extension()))
            .count();
        Log.info(() -> "[PV-CONVERT] 打开转换对话框，imageItems=" + imageItems.size() + " nonJpg=" + needConvert);
        var dialog = new org.cyrafen.ui.ConvertDialog(stageOf(), imageItems, heicDecoder);
        if (onDone != null) dialog.setOnFinished(onDone);
        dialog.show();
    }

    private void showInfoDialog(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(I18n.translate("app.title")); alert.setHeaderText(null); alert.setContentText(msg);
        alert.initOwner(stageOf()); themeDialog(alert);
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.close"));
        alert.showAndWait();
    }

    /** 转换入口的所有提示弹窗统一标题。 */
    private void showConvertInfo(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(I18n.translate("convert.title")); alert.setHeaderText(null); alert.setContentText(msg);
        alert.initOwner(stageOf()); themeDialog(alert);
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.close"));
        alert.showAndWait();
    }


    // ==================== 批量重命名（Batch Rename） ====================
    @FXML private void onBatchRename() { renameFlow.batchRename(); }

    /**
     * 重命名成功后，把旧路径上的数据（master、索引、相册、截屏、托盘、标签、选择）迁移到新路径。
     */
    private void migrateRenameData(LinkedHashMap<Path, Path> map) {
        Log.info(() -> "[PV-RENAME] migrateRenameData 开始: successMap.size=" + map.size() + ", master.size=" + master.size());
        int matched = 0;
        for (var entry : map.entrySet()) {
            Path oldPath = entry.getKey();
            Path newPath = entry.getValue();
            boolean found = false;
            for (int i = 0; i < master.size(); i++) {
                var item = master.get(i);
                if (item.path().equals(oldPath)) {
                    found = true;
                    matched++;
                    // A new item is built for the new path. Mutable state is copied across by
                    // hand, so any state not copied here is lost on rename.
                    var newItem = new PhotoItem(
                            newPath, item.size(), item.modified(), item.captured(), item.created(),
                            item.orientation(), item.pixelWidth(), item.pixelHeight(),
                            item.kind(), item.root(), item.exists());
                    newItem.setFavorite(item.favorite());
                    newItem.setUnread(item.unread());
                    newItem.setUserRotation(item.userRotation());
                    newItem.setDurationMs(item.durationMs());
                    newItem.setCachedHash(item.cachedHash());
                    master.set(i, newItem);
                    byPath.remove(oldPath);
                    byPath.put(newPath, newItem);
                    String oldP = oldPath.toString();
                    String newP = newPath.toString();
                    for (var entry2 : albumPhotoPaths.entrySet()) {
                        if (entry2.getValue().remove(oldP)) {
                            entry2.getValue().add(newP);
                            albumIndexRemove(oldP, entry2.getKey());
                            albumIndexAdd(newP, entry2.getKey());
                        }
                    }
                    if (screenshotPaths.remove(oldP)) screenshotPaths.add(newP);
                    trayManager.renamePath(oldP, newP);
                    // tagMap and selection entries are moved from the old item to the replacement
                    // built above, so they follow the item to its new path.
                    var oldTags = tagMap.remove(item);
                    if (oldTags != null) tagMap.put(newItem, oldTags);
                    if (selection.remove(item)) selection.add(newItem);
                    // byPath holds one item per path, so only the first match in master is
                    // migrated.
                    break;
                }
            }
            // Unmatched entries are only logged; nothing else changes for them.
            if (!found) {
                Log.warn(() -> "[PV-RENAME] migrateRenameData: 未匹配 oldPath=" + oldPath
                        + " (class=" + oldPath.getClass().getSimpleName() + ")"
                        + ", master[0].path=" + (master.isEmpty() ? "EMPTY" : master.get(0).path())
                        + " (class=" + (master.isEmpty() ? "N/A" : master.get(0).path().getClass().getSimpleName()) + ")");
            }
        }
        final int finalMatched = matched;
        Log.info(() -> "[PV-RENAME] migrateRenameData 完成: matched=" + finalMatched + "/" + map.size());
        galleryDataVersion++;
        // 重建 buckets 索引
        buckets.clear();
        for (var item : master) {
            buckets.computeIfAbsent(item.yearMonth(), k -> new java.util.ArrayList<>()).add(item);
        }
        sortBuckets();
        rebuildGallery();
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    // ==================== 删除 / 照片文件操作 ====================
    public void deletePhotos(List<PhotoItem> photos) {
        deletePhotos(photos, true, null);
    }
    public void deletePhotos(List<PhotoItem> photos, boolean useSystemTrash, Runnable afterDelete) {
        deletePhotos(photos, useSystemTrash, afterDelete, null);
    }

    /**
     * 删除入口（带确认对话框）。
     * <p>onAbort 只在用户取消确认或 photos 为空时回调；用户确认后进入删除流程，不回调 onAbort。
     */
    public void deletePhotos(List<PhotoItem> photos, boolean useSystemTrash, Runnable afterDelete, Runnable onAbort) {
        // An empty list skips confirmation and calls onAbort at once.
        if (photos.isEmpty()) { fireAbort(onAbort); return; }
        String msg = photos.size() == 1
                ? I18n.formatMessage(useSystemTrash ? "main.dialog.deleteOne" : "main.dialog.deleteOnePermanent", photos.get(0).name())
                : I18n.formatMessage(useSystemTrash ? "main.dialog.deleteMany" : "main.dialog.deleteManyPermanent", photos.size());
        confirmAndDelete(photos, useSystemTrash, afterDelete, onAbort, msg);
    }

    /**
     * Exceptions from the callback are logged and swallowed, so they never escape the dialog
     * handling that calls this.
     */
    private static void fireAbort(Runnable onAbort) {
        if (onAbort == null) return;
        try {
            onAbort.run();
        } catch (Exception ex) {
            Log.error(() -> "[PV-DEL] onAbort 回调异常: " + ex, ex);
        }
    }

    /**
     * Empty input calls onAbort without showing a dialog.
     */
    private void confirmAndDelete(List<PhotoItem> photos, boolean useSystemTrash, Runnable afterDelete, Runnable onAbort, String msg) {
        if (photos.isEmpty()) {
            fireAbort(onAbort);
            return;
        }
        var alert = new Alert(Alert.AlertType.CONFIRMATION);
        // 删除确认使用 WARNING 样式
        org.cyrafen.ui.Dialogs.applyDialogStyleWithSeverity(alert, darkMode, org.cyrafen.ui.MessageSeverity.WARNING);
        alert.setTitle(I18n.translate("main.dialog.confirmDelete")); alert.setHeaderText(null); alert.setContentText(msg);
        alert.initOwner(stageOf());
        var okBtn = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.getStyleClass().addAll("btn", "accent"); okBtn.setText(I18n.translate("common.delete"));
        ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));
        // OK→删除；CANCEL/关闭窗口→onAbort
        alert.showAndWait()
                .ifPresentOrElse(
                        bt -> {
                            if (bt == ButtonType.OK) doDelete(photos, useSystemTrash, afterDelete);
                            else fireAbort(onAbort);
                        },
                        () -> fireAbort(onAbort)
                );
    }

    /**
     * 执行删除：停止文件监听，8 项及以上显示进度对话框，再按是否使用回收站分流。
     */
    private void doDelete(List<PhotoItem> photos, boolean useSystemTrash, Runnable afterDelete) {
        Log.info(() -> "[PV-DEL-DBG] doDelete() items.size=" + photos.size() + ", useRecycleBin=" + useSystemTrash + ", appExiting=" + appExiting.get());
        if (photos.isEmpty()) return;
        // Once the application is exiting, nothing is touched, not even the watcher.
        if (appExiting.get()) return;
        stopWatcher();

        TransferDialog p = null;
        // Below 8 items progress stays null, so no progress is shown and the loops cannot be
        // cancelled.
        if (photos.size() >= 8) {
            p = new TransferDialog(stageOf(), I18n.translate("main.deleteProgress.title"));
            p.show();
        }

        if (useSystemTrash) {
            trashPhase(photos, p, afterDelete);
        } else {
            permAllPhase(photos, p, afterDelete);
        }
    }

    /** 在 deleteExecutor 上逐个移入系统回收站，支持进度与取消；完成后在 FX 线程执行 permPhase。 */
    private void trashPhase(List<PhotoItem> photos, TransferDialog progress, Runnable afterDelete) {
        // Both collections are filled only on the single deleteExecutor thread, then passed to the
        // FX thread through runLater.
        Set<String> removedPaths = new HashSet<>();
        List<PhotoItem> trashFailed = new ArrayList<>();
        Log.info(() -> "[PV-DEL-DBG] trashPhase() 提交后台任务, items.size=" + photos.size());
        deleteExecutor.submit(() -> {
            Log.info(() -> "[PV-DEL-DBG] trashPhase 后台任务开始, 线程=" + Thread.currentThread().getName());
            int total = photos.size();
            boolean cancelled = false;
            for (int i = 0; i < total; i++) {
                PhotoItem item = photos.get(i);
                if (progress != null) {
                    // Cancelling stops before the current item. Items from here on end up in
                    // neither removedPaths nor trashFailed. Progress is i/total before item i is
                    // handled, so the 3rd of 8 items shows 0.25.
                    if (progress.isCancelled()) {
                        cancelled = true;
                        break;
                    }
                    progress.update((double) i / total, item.name());
                }
                File file = item.path().toFile();
                // A file that is already gone counts as removed, the same as a successful move.
                if (!file.exists()) {
                    removedPaths.add(item.absolutePath());
                } else {
                    try {
                        // A false return and an exception both put the item in trashFailed, which
                        // is handed to permPhase along with the removed set.
                        if (Desktop.getDesktop().moveToTrash(file)) {
                            removedPaths.add(item.absolutePath());
                        } else {
                            trashFailed.add(item);
                        }
                    } catch (Exception ex) {
                        trashFailed.add(item);
                    }
                }
            }
            boolean wasCancelled = cancelled;
            Log.info(() -> "[PV-DEL-DBG] trashPhase 完成: removedPaths.size=" + removedPaths.size()
                    + ", trashFailed.size=" + trashFailed.size() + ", cancelled=" + wasCancelled);
            Platform.runLater(() -> {
                Log.info(() -> "[PV-DEL-DBG] trashPhase → Platform.runLater 执行 permPhase");
                permPhase(photos, removedPaths, trashFailed, progress, wasCancelled, afterDelete);
            });
        });
    }

    /** 在 deleteExecutor 上逐个永久删除，支持进度与取消；完成后在 FX 线程执行 finishDelete。 */
    private void permAllPhase(List<PhotoItem> photos, TransferDialog progress, Runnable afterDelete) {
        Set<String> removedPaths = new HashSet<>();
        List<PhotoItem> trashFailed = new ArrayList<>();
        Log.info(() -> "[PV-DEL-DBG] permAllPhase() 提交后台永久删除, items.size=" + photos.size());
        deleteExecutor.submit(() -> {
            int total = photos.size();
            for (int i = 0; i < total; i++) {
                PhotoItem item = photos.get(i);
                if (progress != null) {
                    if (progress.isCancelled()) {
                        break;
                    }
                    progress.update((double) i / total, item.name());
                }
                // Success is judged by the file being absent afterwards. A failure is only logged,
                // and the item stays out of removedPaths. On this path trashFailed always stays
                // empty.
                try {
                    Files.deleteIfExists(item.path());
                    if (!Files.exists(item.path())) {
                        removedPaths.add(item.absolutePath());
                    }
                } catch (Exception ex) {
                    Log.error(() -> "[PV-DEL] 永久删除失败：" + item.path() + " → " + ex.getMessage(), ex);
                }
            }
            Platform.runLater(() -> finishDelete(photos, removedPaths, trashFailed, progress, afterDelete, false));
        });
    }

}

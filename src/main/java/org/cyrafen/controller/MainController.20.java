package org.cyrafen.controller;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.controller.cell.ViewMode;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.ItemDetailsDialog;
import org.cyrafen.ui.SlideshowWindow;
import org.cyrafen.I18n;
import org.cyrafen.util.Log;
import org.cyrafen.util.FontIcons;
import org.cyrafen.util.FileRevealer;

public class MainController {

    @FXML private ListView<GroupRow> galleryList;

    
    @FXML private TableView<PhotoItem> detailTable;

    private TrayManager trayManager;

    @FXML private MenuButton trayMoreBtn;
    @FXML private Label statusLabel;

    private boolean darkMode = false;
    /**
     * Holds x, y, width and height in that order, and may be null.
     */
    private double[] normalBounds; // [x, y, w, h]
    private final Set<PhotoItem> selection = new LinkedHashSet<>();
    private final AppSettings config = AppSettings.getInstance();
    private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);
    private final HeicDecoder heicDecoder = new HeicDecoder(diskCache, db);
    private final ThumbnailCache thumbnails =
            new ThumbnailCache(heicDecoder, diskCache);

    /** 重命名 + 批量操作流程 */
    private RenameFlow renameFlow;
    private boolean filterFavorites;
    private Integer filterAlbumId;
    private ViewMode viewMode = ViewMode.LARGE_ICONS;
    private final Map<Integer, String> albumMap = new LinkedHashMap<>();
    private final Map<Integer, Set<String>> albumPhotoPaths = new HashMap<>();
    private final Map<Integer, Integer> albumCounts = new HashMap<>();
    /**
     * This counts nested suppressions rather than holding a single flag, so any value above zero
     * means filtering is suppressed.
     */
    private int suppressTreeFilter;

    public void openPreview(PhotoItem photo) {
        markRead(photo);
        List<PhotoItem> all = allPhotos();
        // If the photo is not in the current list, indexOf returns -1, and the preview opens at
        // index 0.
        int idx = Math.max(0, all.indexOf(photo));
        Stage owner = stageOf();
        // The saved normal bounds [x, y, w, h] take precedence over the owner's current geometry.
        // Without either of them, every value falls back to 0.
        double ox = normalBounds != null ? normalBounds[0]
                : (owner != null ? owner.getX() : 0);
        double oy = normalBounds != null ? normalBounds[1]
                : (owner != null ? owner.getY() : 0);
        double ow = normalBounds != null ? normalBounds[2]
                : (owner != null ? owner.getWidth() : 0);
        double oh = normalBounds != null ? normalBounds[3]
                : (owner != null ? owner.getHeight() : 0);
        try {
            boolean opened = PreviewController.show(owner, ox, oy, ow, oh,
                    all, idx, darkMode, heicDecoder, thumbnails.cache(), config, thumbnails,
                    this::markRead);
            // A false return means the preview could not open this format. That case gets a
            // warning dialog, not the status-label path used for exceptions.
            if (!opened) {
                // 预览窗口打不开：格式不支持，弹窗提醒用户
                String message = DecodeFailureUi.copyForUnsupported(photo.path().toAbsolutePath().toString()).dialog();
                Alert al = new Alert(Alert.AlertType.WARNING);
                al.initOwner(stageOf());
                al.setTitle(I18n.translate("app.title"));
                al.setHeaderText(null);
                al.setContentText(message);
                themeDialog(al);
                Dialogs.localizeOkButton(al);
                al.showAndWait();
                Log.info(() -> "[MAIN] 显示不支持格式提示: " + message);
                return;
            }
        } catch (Exception ex) {
            Log.error(() -> "[MAIN] 预览窗打开失败: " + String.valueOf(photo.path()) + " → " + String.valueOf(ex), ex);
            statusLabel.setText(I18n.translate("main.status.previewFail"));
            statusLabel.setVisible(true);
        }
    }

    // ═══ 右键菜单 ═══
    /** 构建图库条目的右键菜单 */
    public ContextMenu tileMenu(PhotoItem photo, FontIcon favIcon) {
        MenuItem miView = new MenuItem(photo.image() ? I18n.translate("main.menu.viewLarge") : (photo.video() ? I18n.translate("main.menu.playVideo") : I18n.translate("main.menu.playAudio")),
                FontIcons.createFontIcon(photo.image() ? "fltral-image-24" : (photo.video() ? "fltrmz-play-24" : "fltrmz-music-note-24"), 14));
        miView.setOnAction(e -> onTileMenuView(photo, e));
        MenuItem miRename = new MenuItem(I18n.translate("main.menu.rename"), FontIcons.createFontIcon("fltrmz-rename-24", 14));
        miRename.setOnAction(e -> onTileMenuRename(e));
        MenuItem miInfo = new MenuItem(I18n.translate("main.menu.details"), FontIcons.createFontIcon("fltral-info-24", 14));
        miInfo.setOnAction(e -> ItemDetailsDialog.show(stageOf(), new ArrayList<>(selection)));
        MenuItem miCopy = new MenuItem(I18n.translate("main.menu.copyPath"), FontIcons.createFontIcon("fltral-copy-24", 14));
        miCopy.setOnAction(e -> {
            // Copying uses the whole selection only when the clicked photo is part of it.
            // Otherwise it copies just the clicked photo. The favorite and album actions instead
            // use the selection whenever more than one item is selected.
            List<PhotoItem> targets = selection.contains(photo) ? new ArrayList<>(selection) : List.of(photo);
            StringBuilder sb = new StringBuilder();
            for (PhotoItem p : targets) { if (sb.length() > 0) sb.append('\n'); sb.append(p.path()); }
            ClipboardContent cc = new ClipboardContent();
            cc.putString(sb.toString());
            Clipboard.getSystemClipboard().setContent(cc);
            statusLabel.setText(I18n.translate("main.status.pathCopied"));
        });
        MenuItem miFav;
        if (photo.favorite()) {
            miFav = new MenuItem(I18n.translate("main.menu.unfavorite"), FontIcons.createFontIcon("fltral-heart-24", 14));
            miFav.setOnAction(e -> {
                List<PhotoItem> targets = selection.size() > 1 ? new ArrayList<>(selection) : List.of(photo);
                unfavoritePhotos(targets);
                statusLabel.setText(I18n.formatMessage("main.status.unfavorited", targets.size()));
            });
        } else {
            miFav = new MenuItem(I18n.translate("main.menu.favorite"), FontIcons.createFontIcon("fltral-heart-24", 14));
            miFav.setOnAction(e -> { onFavorite(); if (favIcon != null) favIcon.getStyleClass().add("on"); });
        }
        MenuItem miFolder = new MenuItem(I18n.translate("main.menu.openFolder"), FontIcons.createFontIcon("fltrmz-open-folder-24", 14));
        miFolder.setOnAction(e -> revealInExplorer(photo.path()));
        MenuItem miTray = new MenuItem(I18n.translate("main.menu.addToTray"), FontIcons.createFontIcon("fltrmz-pin-24", 14));
        miTray.setOnAction(e -> { if (selection.size() > 1) trayManager.addSelection(); else trayManager.addTile(photo); });
        MenuItem miDel = new MenuItem(I18n.translate("main.menu.delete"), FontIcons.createFontIcon("fltral-delete-24", 14));
        miDel.setOnAction(e -> onDelete());
        MenuItem miTag = new MenuItem(I18n.translate("main.menu.manageTags"), FontIcons.createFontIcon("fltrmz-tag-24", 14));
        miTag.setOnAction(e -> showTagDialog(new ArrayList<>(selection), null));

        // ═══ 添加到相册 + 从当前相册移除 ================================
        Menu miAddToAlbum = new Menu(I18n.translate("main.menu.addToAlbum"), FontIcons.createFontIcon("fltral-collections-24", 14));
        if (albumMap.isEmpty()) {
            MenuItem empty = new MenuItem(I18n.translate("main.menu.noAlbums")); empty.setDisable(true); miAddToAlbum.getItems().add(empty);
        } else {
            for (var ae : albumMap.entrySet()) {
                MenuItem mi = new MenuItem(ae.getValue());
                int aid = ae.getKey();
                mi.setOnAction(ev -> {
                    List<PhotoItem> targets = selection.size() > 1 ? new ArrayList<>(selection) : List.of(photo);
                    applyAddToAlbum(aid, ae.getValue(), targets, null);
                });
                miAddToAlbum.getItems().add(mi);
            }
        }
        // 从当前相册移除（仅在按相册筛选时出现）
        MenuItem miRemoveFromAlbum = null;
        // This item only appears while a positive album id is being filtered and that album still
        // exists in albumMap.
        if (filterAlbumId != null && filterAlbumId > 0 && albumMap.containsKey(filterAlbumId)) {
            // The album id is copied into a local variable so the handler keeps acting on this
            // album even if the filter changes later.
            int aid = filterAlbumId;
            miRemoveFromAlbum = new MenuItem(I18n.formatMessage("main.menu.removeFromAlbum", albumMap.get(aid)), FontIcons.createFontIcon("fltral-delete-24", 14));
            miRemoveFromAlbum.setOnAction(ev -> {
                List<PhotoItem> targets = selection.size() > 1 ? new ArrayList<>(selection) : List.of(photo);
                Set<String> pathSet = albumPhotoPaths.get(aid);
                int removed = 0;
                if (pathSet != null) {
                    for (PhotoItem p : targets) {
                        if (pathSet.remove(p.path().toString())) { removed++; albumIndexRemove(p.path().toString(), aid); }
                    }
                }
                if (removed > 0) {
                    albumCounts.merge(aid, -removed, Integer::sum);
                    // 精确补偿 fav_count：仅当该图移除相册后「不在任何相册」才 +1
                    for (PhotoItem p : targets) {
                        if (!p.favorite()) continue;
                        if (!inAnyAlbum(p)) adjustFavCount(1); // 移除后不在任何相册 → fav_count += 1
                    }
                    buildFolderTree(); rebuildGallery();
                }
                // 始终从数据库移除关联（即使不在 albumPhotoPaths 中）
                if (db != null) {
                    for (PhotoItem p : targets) db.removeFromAlbum(aid, p.path().toString());
                }
                statusLabel.setText(I18n.formatMessage("main.status.removedFromAlbum", albumMap.get(aid), removed));
            });
        }

        ContextMenu m = new ContextMenu();
        m.getItems().add(miView);
        // Rename is offered only when one item or none is selected. Renaming several items goes
        // through the tray.
        if (selection.size() <= 1) m.getItems().add(miRename);
        m.getItems().addAll(miFav, miInfo, miCopy, miFolder, miTray,  miTag, miAddToAlbum);
        if (miRemoveFromAlbum != null) m.getItems().add(miRemoveFromAlbum);
        m.getItems().addAll(new SeparatorMenuItem(), miDel);
        return m;
    }

    /** 将照片添加到指定相册(统一入口) — 更新内存索引、UI 与数据库，完成后执行可选回调 */
    private void applyAddToAlbum(int aid, String albumName, List<PhotoItem> targets, Runnable dbAction) {
        // fav_count 补偿：已收藏但尚未关联任何相册的图，加入相册后从收藏计数中扣除
        int favDelta = 0;
        // The favorite compensation has to be computed before the loop below adds paths to the
        // album index. Once albumIndexAdd has run, inAnyAlbum is true for every target, so
        // favDelta would always stay 0.
        for (PhotoItem p : targets) if (p.favorite() && !inAnyAlbum(p)) favDelta--;
        Set<String> pathSet = albumPhotoPaths.computeIfAbsent(aid, k -> new HashSet<>());
        // 仅统计实际新增(Set.add)的项
        List<PhotoItem> actuallyAdded = new ArrayList<>();
        for (PhotoItem p : targets) {
            if (pathSet.add(p.path().toString())) { actuallyAdded.add(p); albumIndexAdd(p.path().toString(), aid); }
        }
        // ── [PV.info] 调试日志：相册添加
        int added = actuallyAdded.size();
        Log.info(() -> "[PV.info] 添加到相册: albumId=" + aid + " 专辑名=" + albumName +
                " 目标=" + targets.size() + " 实际新增=" + added +
                " 新增路径=" + actuallyAdded.stream().map(p -> p.path().toString()).toList());
        if (added > 0) {
            albumCounts.merge(aid, added, Integer::sum);
            // fav_count 补偿仅在确有新增时生效
            adjustFavCount(favDelta);
            // Adding to an album also marks each newly added item as a favorite, both in memory
            // and in the database.
            for (PhotoItem p : actuallyAdded) if (!p.favorite()) {
                p.setFavorite(true);
                if (db != null) db.setFavorite(p.path().toString(), true);
            }
            // 重建目录树期间抑制树筛选
            suppressTreeFilter++;
            buildFolderTree();
            suppressTreeFilter--;
            // 收藏筛选模式下，从选择中移除刚加入相册的项
            if (filterFavorites) {
                selection.removeAll(actuallyAdded);
                updateSelectLabel();
            }
            rebuildGallery();
        }
        // 数据库写入
        if (db != null) {
            List<String> addPaths = new ArrayList<>();
            for (PhotoItem p : targets) addPaths.add(p.path().toString());
            db.addToAlbum(aid, addPaths);
        }
        statusLabel.setText(added > 0 ? I18n.formatMessage("main.status.addedToAlbum", added, albumName) : I18n.formatMessage("main.status.alreadyInAlbum", albumName));
        // The callback runs whether or not anything was added. The tray passes its clear action
        // here.
        if (dbAction != null) dbAction.run();
    }

    /**
     * 在系统文件管理器中打开并选中文件 — 委托 FileRevealer。
     * 失败时把原因显示在 statusLabel。
     */
    private void revealInExplorer(Path file) {
        // msg is null on success, and nothing is shown then. The status update is wrapped in
        // runLater because the async callback is not assumed to run on the FX thread.
        FileRevealer.revealAsync(file, msg -> {
            if (msg == null)
                return;
            Platform.runLater(() -> statusLabel.setText(I18n.formatMessage("main.status.revealFail", msg)));
        });
    }

    // ═══ 托盘按钮 — 清空 + 添加 + 更多菜单(标签/相册/重命名/转换/水印/删除) ═══
    @FXML private void onClearTray() { trayManager.clear(); }
    /**
     * This is ignored while a text field has focus, so the shortcut does not act while the user is
     * typing.
     */
    @FXML private void onAddSelectionToTray() { if (textInputFocused()) return; trayManager.addSelection(); }
    /** 构建 MenuButton 的子菜单 */
    private void buildTrayMoreMenu() {
        // This stays null when the FXML declares no button, and then no menu is built.
        if (trayMoreBtn == null) return;
        // 标签编辑(多图批量写入)
        MenuItem miTag = new MenuItem(I18n.translate("fxml.main.menu.tag"), FontIcons.createFontIcon("fltrmz-tag-24", 14));
        miTag.setOnAction(e -> {
            List<PhotoItem> photos = trayManager.collectItems();
            if (photos.isEmpty()) return;
            showTagDialog(photos, trayManager::clear);
        });
        // 添加到相册 (展开时刷新子菜单)
        Menu miAddToAlbum = new Menu(I18n.translate("main.menu.addToAlbum"));
        miAddToAlbum.setGraphic(FontIcons.createFontIcon("fltral-collections-24", 14));
        // The album list is rebuilt each time the submenu opens, so albums created later still
        // show up.
        miAddToAlbum.setOnShowing(e -> refreshTrayAlbumMenu(miAddToAlbum));
        // 多图重命名
        MenuItem miRename = new MenuItem(I18n.translate("fxml.main.menu.batchRename"), FontIcons.createFontIcon("fltrmz-rename-24", 14));
        miRename.setOnAction(e -> onTrayRename());
        // 转换为 JPG
        MenuItem miConvert = new MenuItem(I18n.translate("fxml.main.menu.convertToJpg"), 
            FontIcons.createFontIcon("fltral-convert-range-24", 14));
        miConvert.setOnAction(e -> {
            List<PhotoItem> photos = trayManager.collectItems();
            if (photos.isEmpty()) return;
            startConvertToJpg(photos, trayManager::clear);
        });
        // 添加水印
        MenuItem miWatermark = new MenuItem(I18n.translate("fxml.main.menu.watermark"), 
            FontIcons.createFontIcon("fltral-color-fill-24", 14));
        miWatermark.setOnAction(e -> {
            List<PhotoItem> photos = trayManager.collectItems();
            if (photos.isEmpty()) return;
            startWatermark(photos, trayManager::clear);
        });
        MenuItem miDelete = new MenuItem(I18n.translate("fxml.main.menu.delete"), FontIcons.createFontIcon("fltral-delete-24", 14));
        miDelete.setOnAction(e -> onTrayDelete());
        trayMoreBtn.getItems().addAll(miTag, miAddToAlbum, miRename, miConvert, miWatermark,
            new SeparatorMenuItem(), miDelete);
    }

    /** 托盘多图批量删除：确认后删除（使用回收站） */
    private void onTrayDelete() {
        List<PhotoItem> photos = trayManager.collectItems();
        if (photos.isEmpty()) { showInfoDialog(I18n.translate("common.noFilesSelected")); return; }
        confirmAndDelete(photos, true, null, null, I18n.formatMessage("main.dialog.deleteTrayMany", photos.size()));
    }

    /** 填充"添加到相册"子菜单 — 目标为托盘中的条目 */
    private void refreshTrayAlbumMenu(Menu miAdd) {
        // Existing entries are cleared first so that repeated openings do not stack duplicates.
        miAdd.getItems().clear();
        if (albumMap.isEmpty()) {
            MenuItem empty = new MenuItem(I18n.translate("main.menu.noAlbums")); empty.setDisable(true); miAdd.getItems().add(empty); return;
        }
        for (var ae : albumMap.entrySet()) {
            int aid = ae.getKey(); String aname = ae.getValue();
            MenuItem mi = new MenuItem(aname);
            mi.setOnAction(ev -> {
                List<PhotoItem> targets = trayManager.collectItems();
                if (targets.isEmpty()) return;
                applyAddToAlbum(aid, aname, targets, trayManager::clear);
            });
            miAdd.getItems().add(mi);
        }
    }

    /** 托盘批量重命名 — 完成后清空托盘 */
    private void onTrayRename() {
        List<PhotoItem> photos = trayManager.collectItems();
        if (photos.isEmpty()) {
            showInfoDialog(I18n.translate("common.noFilesSelected"));
            return;
        }
        renameFlow.batchRenameFromTray(photos, trayManager::clear);
    }

    // ═══ 幻灯片播放 ═══
    @FXML private void onSlideshow() { launchSlideshow(); }

    /**
     * 启动幻灯片 — from DB
     * 优先级: 1. Multi-select 中的图片. 2. 列表模式时当前焦点所在图片. 3. Icon模式时视口左上角第一个可见条目所属的 row 内第一张图
     */
    private void launchSlideshow() {
        org.cyrafen.util.Log.info(() -> "[SLIDESHOW] launchSlideshow() called");
        // 在主线程解析起播点
        final PhotoItem startItem = preferredSlideshowStart();
        // 幻灯片从 DB — 放到后台 I/O 线程，避免卡 UI
        statusLabel.setText(I18n.translate("slideshow.preparing"));
        new Thread(() -> {
            try {
                // A closed or missing database cancels the slideshow with a dialog instead of an
                // exception.
                if (db == null || db.isClosed()) {
                    org.cyrafen.util.Log.warn(() -> "[SLIDESHOW] 数据库不可用，取消");
                    Platform.runLater(() -> showInfoDialog(I18n.translate("slideshow.dbUnavailable")));
                    return;
                }
                Map<String, PhotoItem> allFromDb = db.loadAllPhotos();
                Log.info(() -> "[SLIDESHOW] loadAllPhotos returned: " + allFromDb.size() + " total records");
                // 只播放图片
                List<PhotoItem> images = allFromDb.values().stream()
                        .filter(PhotoItem::image).toList();
                Log.info(() -> "[SLIDESHOW] filtered images: " + images.size() + " (from " + allFromDb.size() + " total)");
                if (images.isEmpty()) {
                    org.cyrafen.util.Log.info(() -> "[SLIDESHOW] no images, aborting");
                    Platform.runLater(() -> showInfoDialog(I18n.translate("slideshow.noImages")));
                    return;
                }
                // The slideshow starts at 0 when there is no start item or its path is not among
                // the database images.
                int start = 0;
                if (startItem != null) {
                    for (int k = 0; k < images.size(); k++) {
                        // Items are matched by path because the database returns different
                        // PhotoItem instances from the ones shown in the gallery.
                        if (images.get(k).path().equals(startItem.path())) { start = k; break; }
                    }
                }
                final int startFinal = start;
                // SlideshowWindow is a UI call, so it goes back to the FX thread.
                Platform.runLater(() -> {
                    org.cyrafen.util.Log.info(() -> "[SLIDESHOW] launching SlideshowStage.show with " + images.size() + " images, start=" + startFinal);
                    SlideshowWindow.show(stageOf(), images, startFinal, 
                        heicDecoder,thumbnails.cache());
                });
            } catch (Exception e) {
                org.cyrafen.util.Log.error(() -> "[SLIDESHOW] 读取媒体库失败: " + e.getMessage(), e);
                // Some exceptions carry no message, so the class's simple name is used in its
                // place.
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                Platform.runLater(() -> showInfoDialog(I18n.formatMessage("slideshow.loadFail", msg)));
            }
        }, "slideshow-loader").start();
    }

    /** 主线程解析播放起点图片。 */
    private PhotoItem preferredSlideshowStart() {
        List<PhotoItem> all = allPhotos();
        // 1. 多选中的图片
        if (!selection.isEmpty()) {
            // Walking the displayed list, not the selection, picks the first selected image in
            // gallery order rather than in click order.
            for (PhotoItem p : all) { if (p.image() && selection.contains(p)) return p; }
        }
        // 2. 列表模式焦点
        if (viewMode == ViewMode.DETAIL_LIST) {
            // In list mode, a focused item that is not an image gives null. The icon-mode lookup
            // is not tried then.
            PhotoItem fi = detailTable.getFocusModel().getFocusedItem();
            return (fi != null && fi.image()) ? fi : null;
        }
        // 3. Icon模式视口左上角可见条目所属 row 首张
        try {
            ObservableList<GroupRow> items = galleryList.getItems();
            for (Node cell : galleryList.lookupAll(".list-cell")) {
                // Cells above the viewport (negative layoutY) or hidden cells are skipped. The
                // first remaining cell in lookup order wins.
                if (cell.getLayoutY() < 0 || !cell.isVisible()) continue;
                // Recycled empty cells hold a null item, which gives -1 here and is skipped by the
                // range check.
                int ix = galleryList.getItems().indexOf(((ListCell<?>) cell).getItem());
                if (ix >= 0 && ix < items.size()) {
                    GroupRow row = items.get(ix);
                    if (!row.photos().isEmpty()) {
                        PhotoItem first = row.photos().get(0);
                        if (first.image()) return first;
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}

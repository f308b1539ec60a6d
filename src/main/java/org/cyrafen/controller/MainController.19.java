package org.cyrafen.controller;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.controller.cell.GridNav;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.controller.cell.ViewMode;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.storage.StoragePaths;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.MessageSeverity;
import org.cyrafen.I18n;
import org.cyrafen.util.Log;

/**
 * 主界面控制器。
 *
 * <p>选取状态以 {@code selection}（{@link LinkedHashSet}，保插入序）与范围锚点
 * {@code rangeAnchor} 为准；平铺与详情两种视图都按它刷新选中样式。
 */
public class MainController {

    // ---- FXML 注入 ----
    @FXML private TextField searchField;
    @FXML private ListView<GroupRow> galleryList;
    @FXML private TableView<PhotoItem> detailTable;
    @FXML private MenuItem menuExport;
    @FXML private MenuItem menuFileDelete;
    @FXML private MenuItem menuPrint;
    @FXML private MenuItem menuFavorite;
    @FXML private MenuItem menuUnfavorite;
    @FXML private MenuItem menuTag;
    @FXML private MenuItem menuAddTray;
    @FXML private MenuItem menuCrop;
    @FXML private MenuItem menuBatchRename;
    @FXML private MenuItem menuConvertJpg;
    @FXML private MenuItem menuWatermark;
    @FXML private Button favBtn;
    @FXML private Button delBtn;
    @FXML private Button infoBtn;
    @FXML private Button tagBtn;
    @FXML private Button addTrayBtn;
    @FXML private Label statusLabel;
    @FXML private Label selectLabel;
    /** 展开中的虚拟组 id。 */
    private final java.util.Set<Integer> expandedVgGroups = new java.util.HashSet<>();

    /** 平铺缩略图尺寸。 */
    private final DoubleProperty tileSize = new SimpleDoubleProperty(160);
    /** 运行期视图态，仅在本进程内有效。 */
    private ViewMode viewMode = ViewMode.LARGE_ICONS;
    private boolean darkMode = false;
    /** 预热用的可见条目快照。 */
    private volatile List<PhotoItem> warmupVisibleSnapshot = List.of();

    private final Set<PhotoItem> selection = new LinkedHashSet<>();
    private PhotoItem rangeAnchor;
    /** 点选已选中项（多选中）时挂起的收敛目标：松开时若仍是该项则收敛为对它的单选。 */
    private PhotoItem pendingNarrow;
    private PhotoDatabase db = new PhotoDatabase(StoragePaths.databasePath(), backupService);
    /**
     * 「全库」条目源的快照缓存：缓存键为 (epoch, 容量上限)，容量上限取自
     * {@link LicenseTier#maxDevices()}。两键都一致才复用快照。
     */
    private final java.util.concurrent.atomic.AtomicLong warmupLibEpoch = new java.util.concurrent.atomic.AtomicLong();
    private volatile List<PhotoItem> warmupLibCache = List.of();
    private volatile long warmupLibCacheEpoch = -1;
    private volatile int warmupLibCacheCap = -1;

    // ---- 目录树 ----
    private final Map<Path, Integer> unreadCounts = new HashMap<>();
    private Path filterFolder;
    private boolean filterFavorites;
    private Integer filterAlbumId;
    /** 当前按其筛选的虚拟组 id；null 表示不按虚拟组筛。 */
    private Integer filterVirtualGroup;
    private DetailTableController detailTableCtrl;
    /** 当前视图照片扁平列表的缓存；dirty 时由 {@link #allPhotos()} 重建。 */
    private List<PhotoItem> flatGalleryCache = List.of();
    private boolean flatGalleryDirty = true;

    /** 最近一次右键作用的文件夹。 */
    private Path contextMenuFolder;

    /** 右键作用的虚拟组 id。 */
    private int contextMenuVgId;

    // ====== 虚拟组 ======
    /** 虚拟组：id -> 名称 */
    private final Map<Integer, String> vgMap = new LinkedHashMap<>();
    /** 虚拟组 id -> 组内文件夹 */
    private final Map<Integer, Set<Path>> vgFolders = new HashMap<>();
    /** 虚拟组 id -> 计数 */
    private final Map<Integer, Integer> vgCounts = new HashMap<>();
    /** 文件夹路径 -> 所属虚拟组 id。 */
    private final Map<Path, Integer> folderToVg = new HashMap<>();
    private int suppressTreeFilter;

    /**
     * 确认后删除右键作用的虚拟组：从各映射中移除，重建目录树与画廊，并从数据库删除。
     */
    private void deleteVirtualGroupConfirm() {
        String vgName = vgMap.get(contextMenuVgId);
        if (vgName == null) return;
        // Name and folder count are read before the dialog, so the status message reports what was
        // confirmed.
        int vgFolderCount = vgFolders.getOrDefault(contextMenuVgId, java.util.Set.<Path>of()).size();

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        Dialogs.applyDialogStyleWithSeverity(alert, darkMode, MessageSeverity.WARNING);
        alert.setTitle(I18n.translate("main.dialog.confirmDeleteVg"));
        alert.setHeaderText(null);
        alert.setContentText(I18n.formatMessage("main.dialog.deleteVgMsg", vgName, vgFolderCount));
        alert.initOwner(stageOf());
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.delete"));
        ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));
        alert.showAndWait().ifPresent(bt -> {
            if (bt != ButtonType.OK) return;
            int vgId = contextMenuVgId;
            vgMap.remove(vgId);
            vgFolders.remove(vgId);
            vgCounts.remove(vgId);
            expandedVgGroups.remove(vgId);
            // 同步移除指向该组的文件夹归属
            folderToVg.values().removeIf(id -> id.equals(vgId));
            // The null check must come first; the comparison unboxes filterVirtualGroup.
            if (filterVirtualGroup != null && filterVirtualGroup == vgId) filterVirtualGroup = null;
            buildFolderTree();
            rebuildGallery();
            // In-memory maps and views are updated first. With no database, only memory changes.
            if (db != null) db.removeVirtualGroup(vgId);
            statusLabel.setText(I18n.formatMessage("main.status.vgDeleted", vgName, vgFolderCount));
        });
    }

    /**
     * 把右键作用的文件夹加入虚拟组 gid：记录归属并展开该组，刷新计数、目录树与画廊，并写入数据库。
     */
    private void addFolderToVirtualGroup(int gid) {
        if (contextMenuFolder == null) return;

        String fname = contextMenuFolder.getFileName() != null
                ? contextMenuFolder.getFileName().toString() : contextMenuFolder.toString();
        String vgName = vgMap.get(gid);
        if (vgName == null) return;

        // The folder set for a group is created on its first folder.
        vgFolders.computeIfAbsent(gid, _k -> new java.util.HashSet<>()).add(contextMenuFolder);
        folderToVg.put(contextMenuFolder, gid);
        expandedVgGroups.add(gid);
        refreshVgCounts();
        buildFolderTree();
        rebuildGallery();
        if (db != null) db.addVirtualGroupFolder(gid, contextMenuFolder.toString());
        statusLabel.setText(I18n.formatMessage("main.status.vgAdded", fname, vgName));
    }

    /**
     * 将右键作用的文件夹移出其所属虚拟组（按 {@link #folderToVg} 查找）。无所属组则不改动。
     */
    private void removeFolderFromVirtualGroup() {
        if (contextMenuFolder == null) return;

        Integer oldGid = folderToVg.get(contextMenuFolder);

        if (oldGid == null) return;
        String fname = contextMenuFolder.getFileName() != null
                ? contextMenuFolder.getFileName().toString() : contextMenuFolder.toString();
        java.util.Set<Path> fset = vgFolders.get(oldGid);
        // The group may have no folder set; the folder mapping is still removed.
        if (fset != null) fset.remove(contextMenuFolder);
        folderToVg.remove(contextMenuFolder);
        refreshVgCounts();
        buildFolderTree();
        rebuildGallery();
        if (db != null) db.removeVirtualGroupFolder(contextMenuFolder.toString());
        statusLabel.setText(I18n.formatMessage("main.status.vgRemoved", fname));
    }

    // ====== 选取 ======

    /** 切换单项的选中状态，并以其为范围锚点。 */
    void toggleSelection(PhotoItem p, Node n) {
        pendingNarrow = null; // 取消挂起的收敛
        // remove returns false when the item was absent, so a single call toggles it in either
        // direction.
        if (!selection.remove(p)) selection.add(p);
        rangeAnchor = p;
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    /** 同步选中样式：详情视图刷新表格样式，平铺按选集增删 selected 样式类。 */
    private void syncTileSelectionStyles() {
        if (viewMode == ViewMode.DETAIL_LIST && detailTableCtrl != null) {
            detailTableCtrl.refreshSelectionStyles();
        }
        // Only tiles currently present as nodes are restyled. Tiles created later must apply the
        // selection themselves.
        for (Node tile : galleryList.lookupAll(".tile")) {
            PhotoItem p = photoOfTile(tile);
            if (p == null) continue;
            if (selection.contains(p)) {
                // The guard keeps at most one "selected" entry, since a style class list accepts
                // duplicates and remove drops only one occurrence.
                if (!tile.getStyleClass().contains("selected")) tile.getStyleClass().add("selected");
            } else {
                tile.getStyleClass().remove("selected");
            }
        }
    }

    /** 切换画廊的 gallery-inactive 样式；与当前态一致则不动。 */
    private void setGalleryActive(boolean active) {
        if (galleryList == null) return;
        // on is true when the gallery is currently inactive.
        boolean on = galleryList.getStyleClass().contains("gallery-inactive");
        if (active && on) {
            galleryList.getStyleClass().remove("gallery-inactive");
        } else if (!active && !on) {
            galleryList.getStyleClass().add("gallery-inactive");
        }
    }

    /**
     * 标记照片为已读，并扣减其所在文件夹的未读计数；仅当之前未读时生效。
     */
    public void markRead(PhotoItem p) {
        if (!p.unread()) return;
        p.setUnread(false);
        Integer old = unreadCounts.get(p.path().getParent());
        if (old == null) return;
        // The count is kept per parent folder and removed at 1 rather than stored as 0, so the map
        // never holds zero.
        if (old > 1) unreadCounts.put(p.path().getParent(), old - 1);
        else {
            unreadCounts.remove(p.path().getParent());
            // 该文件夹已无未读项：只重建目录树
            Path s = filterFolder; boolean sf = filterFavorites; Integer sa = filterAlbumId;
            // A counter rather than a flag, so nested suppressed rebuilds stay suppressed until
            // the outermost one ends.
            suppressTreeFilter++;
            buildFolderTree();
            suppressTreeFilter--;

        }
    }

    /**
     * 单击选中：点未选项则清空后独选它；点已选项（多选中）则挂起收敛，待松开时由
     * {@link #narrowOnRelease} 处理。
     */
    public void selectSingle(PhotoItem p, Node n) {
        markRead(p);
        n.getStyleClass().remove("unread");
        rangeAnchor = p;
        if (selection.contains(p)) {
            if (selection.size() == 1) return; // 已是唯一选中项
            // The multi-selection stays intact on press; narrowOnRelease decides on release.
            pendingNarrow = p; // 松开时再决定是否收敛
            return;
        }
        pendingNarrow = null;
        clearSelection();
        selection.add(p);
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    /**
     * 松开时：若 p 仍是挂起的收敛目标且当前多选，则收敛为对它的单选。
     */
    public void narrowOnRelease(PhotoItem p) {
        // Compared by identity, so only a release on the same instance narrows. Any toggle, clear
        // or table change in between cancels it.
        if (p == null || pendingNarrow != p) return;
        pendingNarrow = null;
        if (selection.size() <= 1) return; // 已是单选
        clearSelection();
        selection.add(p);
        rangeAnchor = p;
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    /** 作废挂起的收敛。 */
    public void clearPendingNarrow() { pendingNarrow = null; }

    /** 以当前列表序选中锚点到目标之间的区间（替换原选集）；锚点不在列表中时以目标为锚。 */
    void selectRange(PhotoItem p) {
        List<PhotoItem> items = allPhotos();
        int idx = items.indexOf(p);
        if (idx < 0) return;
        // The anchor index is -1 when there is no anchor or the anchor is not in the current list;
        // the target then becomes the anchor.
        int anchor = rangeAnchor != null ? items.indexOf(rangeAnchor) : -1;
        clearSelection();
        if (anchor < 0) anchor = idx;
        int lo = Math.min(anchor, idx), hi = Math.max(anchor, idx);
        // The anchor is not moved here, so repeated Shift moves extend from the same start. With
        // anchor 3, target 7 selects items 3–7; a later target of 1 selects 1–3.
        for (int i = lo; i <= hi; i++) selection.add(items.get(i));
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    // ====== 键盘导航 ======

    /** 方向键 → 方向；非方向键返 null。 */
    private static GridNav.Direction arrowDir(KeyCode c) {
        return switch (c) {
            case UP    -> GridNav.Direction.UP;
            case DOWN  -> GridNav.Direction.DOWN;
            case LEFT  -> GridNav.Direction.LEFT;
            case RIGHT -> GridNav.Direction.RIGHT;
            default    -> null;
        };
    }

    /**
     * 画廊键盘：快捷键+A 全选，方向键移动（Shift 扩选），Enter 预览选集中按列表序的首项。
     * 详情视图不在此处理。
     */
    private void onGalleryKeyPressed(KeyEvent e) {
        setGalleryActive(true);
        if (viewMode == ViewMode.DETAIL_LIST) {
            // 详情视图交给表格的原生键盘导航
            return;
        }
        // Shortcut is Ctrl or Cmd depending on platform. Combinations with Shift or Alt are left
        // to other handlers.
        if (e.getCode() == KeyCode.A && e.isShortcutDown() && !e.isShiftDown() && !e.isAltDown()) {
            onSelectAll();
            e.consume();
            return;
        }
        GridNav.Direction dir = arrowDir(e.getCode());
        if (dir != null) { moveByArrow(dir, e.isShiftDown()); e.consume(); return; }
        // Enter：预览选集中按列表序的首项
        if (e.getCode() == KeyCode.ENTER && !selection.isEmpty()) {
            PhotoItem head = null;
            // Uses list order, not the insertion order of the selection.
            for (PhotoItem p : allPhotos()) {
                if (selection.contains(p)) { head = p; break; }
            }
            if (head != null) openPreview(head);
            // Enter is consumed even if no selected item is in the current list.
            e.consume();
            return;
        }
    }

    /**
     * 方向键移动：从列表序中第一个选中项出发按网格移动；无选中时从首项或末项开始。
     * shift 时扩选到目标，否则独选目标。
     */
    private void moveByArrow(GridNav.Direction dir, boolean shift) {
        List<PhotoItem> items = allPhotos();
        int n = items.size();
        if (n == 0) return;
        int cur = -1;
        for (int i = 0; i < n; i++) {
            if (selection.contains(items.get(i))) { cur = i; break; }
        }
        int target;
        if (cur < 0) {
            // With no selection, Down and Right start at the first item, and Up and Left start at
            // the last.
            target = (dir == GridNav.Direction.DOWN || dir == GridNav.Direction.RIGHT) ? 0 : n - 1;
        } else {
            int cols = computeTilesPerRow();
            if (cols <= 0) return; // 画廊尚未布局
            target = GridNav.move(blockSizes(), cols, cur, dir);
            // If the move leaves the index unchanged, selection and scrolling are left alone.
            if (target == cur) return;
        }
        PhotoItem tp = items.get(target);
        if (shift) {
            selectRange(tp);
        } else {
            clearSelection();
            selection.add(tp);
            rangeAnchor = tp;
            syncTileSelectionStyles();
            updateSelectLabel();
        }
        scrollTileIntoView(target, computeTilesPerRow());
    }

    /** 各分组行的照片数。 */
    private List<Integer> blockSizes() {
        // One entry per group row, in display order, matching the blocks of the flat list.
        List<Integer> sizes = new ArrayList<>(galleryList.getItems().size());
        for (GroupRow gr : galleryList.getItems()) sizes.add(gr.photos().size());
        return sizes;
    }

    /** 滚动画廊，使扁平序中第 targetFlat 项可见。 */
    private void scrollTileIntoView(int targetFlat, int cols) {
        javafx.collections.ObservableList<GroupRow> groups = galleryList.getItems();
        // Subtract group sizes until the flat index falls inside a group. With sizes [5, 8] and
        // targetFlat 7, this gives group 1 and rem 2; with 4 columns that is row 0.
        int targetGroup = 0, rem = targetFlat;
        for (int gi = 0; gi < groups.size(); gi++) {
            int gsize = groups.get(gi).photos().size();
            if (rem < gsize) { targetGroup = gi; break; }
            rem -= gsize;
        }
        // Zero columns treats the target as being in the group's first row, which sends it down
        // the group-row path.
        int targetRow = cols > 0 ? rem / cols : 0;

        // 大图标且目标不在组内首行：按像素滚动；否则按分组行滚动。
        if (viewMode == ViewMode.LARGE_ICONS && targetRow != 0) {
            double cellH = galleryList.getFixedCellSize();
            ScrollBar sb = verticalScrollBar();
            if (!Double.isNaN(cellH) && cellH > 0 && sb != null && !groups.isEmpty()) {
                double vis = sb.getVisibleAmount();
                double vh = galleryViewportHeight();
                // The scroll bar's visible amount is vh / (vh + offsetMax), so offsetMax = vh * (1
                // - vis) / vis. For example, vh 600 and vis 0.25 give 1800 px of scroll range. A
                // vis outside (0, 1) means there is nothing to scroll, so this yields NaN and the
                // group-row fallback is used.
                double offsetMax = (vis <= 0 || vis >= 1 || vh <= 0) ? Double.NaN : vh * (1.0 - vis) / vis;
                if (!Double.isNaN(offsetMax) && offsetMax > 0) {
                    // 估算目标顶端：分组偏移 + 顶部留白 + 行偏移
                    double rowPitch = (tileSize.get() + 90.0) + 12.0;
                    // Group 2 with cellH 800 at row 3 and size 160 gives 1600 + 10 + 786 = 2396.
                    // This is only an estimate; it is replaced below when the tile node exists.
                    double targetTop = targetGroup * cellH + 10.0 + targetRow * rowPitch;
                    double curOff = sb.getValue() * offsetMax;
                    double tileH = tileSize.get() + 90.0;
                    if (rem < groups.get(targetGroup).photos().size()) {
                        Node tile = tileNodeFor(groups.get(targetGroup).photos().get(rem));
                        if (tile != null) { // 有实际节点时用其真实高度与位置
                            tileH = tile.getBoundsInLocal().getHeight();
                            // The tile's scene Y minus the list's scene Y is its offset inside the
                            // viewport. Adding curOff turns that into a content offset, the same
                            // unit as newOff.
                            targetTop = curOff + tile.localToScene(0, 0).getY() - galleryList.localToScene(0, 0).getY();
                        }
                    }
                    double targetBottom = targetTop + tileH;
                    // 已完整可见则不动，否则以最短距离滚到上沿或下沿可见
                    double newOff = targetTop < curOff ? targetTop
                                   : targetBottom > curOff + vh ? targetBottom - vh
                                   : curOff;
                    // The scroll bar value is a 0–1 fraction of offsetMax, the same ratio used to
                    // derive curOff, so the offset is clamped before dividing.
                    newOff = Math.max(0, Math.min(newOff, offsetMax));
                    sb.setValue(newOff / offsetMax);
                    return;
                }
                // 无可滚动距离：退回按分组行滚动
            } else {
                galleryList.scrollTo(targetGroup);
                return;
            }
        }

        galleryList.scrollTo(targetGroup);
    }

    /** 取画廊的垂直滚动条；没有则返回 null。 */
    private ScrollBar verticalScrollBar() {
        for (Node n : galleryList.lookupAll(".scroll-bar")) {
            if (n instanceof ScrollBar sb && sb.getOrientation() == Orientation.VERTICAL) return sb;
        }
        return null;
    }

    /** 画廊视口高度：取 virtual-flow 的布局高度，取不到时用列表本身的高度。 */
    private double galleryViewportHeight() {
        for (Node n : galleryList.lookupAll(".virtual-flow")) {
            double h = n.getLayoutBounds().getHeight();
            if (h > 0) return h;
        }
        return galleryList.getHeight();
    }

    /** 预热用的可见条目快照。 */
    private List<PhotoItem> warmupItems() {
        return warmupVisibleSnapshot;
    }

    /**
     * 当前视图的照片扁平列表：{@link ViewMode#DETAIL_LIST} 取详情表条目，其余按分组行展开。
     * 结果缓存，仅在 dirty 时重建。
     */
    private List<PhotoItem> allPhotos() {
        // The cached list is returned unchanged until flatGalleryDirty is set again. selectRange,
        // moveByArrow and Enter all rely on its order and indexes matching the rows on screen.
        if (flatGalleryDirty) {
            List<PhotoItem> list = new ArrayList<>();
            if (viewMode == ViewMode.DETAIL_LIST) {
                list.addAll(detailTable.getItems());
            } else {
                for (GroupRow row : galleryList.getItems()) list.addAll(row.photos());
            }
            flatGalleryCache = list;
            flatGalleryDirty = false;
        }
        return flatGalleryCache;
    }

    /**
     * 预热用：全库条目源。缓存键 (epoch, 容量上限) 未变时直接复用快照；否则在数据库尚未加载时
     * 加载之，按拍摄时间倒序裁到容量上限后存为新快照。加载失败时沿用上次快照。
     */
    private List<PhotoItem> warmupFullLibrary() {
        long epoch = warmupLibEpoch.get();
        int cap = LicenseTier.maxDevices();
        // The cache is reused only while both the epoch and the cap match what it was built with.
        if (warmupLibCacheEpoch == epoch && warmupLibCacheCap == cap) return warmupLibCache;
        if (db != null && !db.isLoaded()) {
            try {
                db.load();
                List<PhotoItem> src = new java.util.ArrayList<>(db.getAll().values());
                int total = src.size();
                // Integer.MAX_VALUE means no cap. Otherwise the newest items by capture time are
                // kept, so 5000 items with a cap of 1000 keep the newest 1000.
                if (cap < Integer.MAX_VALUE && src.size() > cap) {
                    src.sort((x, y) -> Long.compare(y.captured(), x.captured()));
                    // Copied so the cache does not hold a view backed by the full list.
                    src = new java.util.ArrayList<>(src.subList(0, cap));
                }
                warmupLibCache = src;
                warmupLibCacheEpoch = epoch;
                warmupLibCacheCap = cap;
                int kept = src.size();
                Log.info(() -> "[WARMUP] 全库条目源已加载: " + kept + " 条（" + "裁剪前=" + total + "，额度上限=" + (cap == Integer.MAX_VALUE ? "不限" : cap) + "）");
                return src;
            } catch (Exception e) {
                Log.warn(() -> "[WARMUP] 全库条目源加载失败，沿用上次快照: " + e.getMessage());
                return warmupLibCache;
            }
        }
        return warmupLibCache;
    }

    /** 清空选集，并清除两种视图的选中态。 */
    public void clearSelection() {
        selection.clear();
        pendingNarrow = null; // 同时作废挂起的收敛
        syncTileSelectionStyles();
        galleryList.getSelectionModel().clearSelection();
        if (detailTableCtrl != null) detailTableCtrl.clearNativeSelection();
        updateSelectLabel();
    }

    /** 详情表选中变化时同步选集，并以最后一项为范围锚点。 */
    void replaceSelectionFromTable(List<PhotoItem> items) {
        // An unchanged table selection returns early, keeping the current anchor and pending
        // narrow.
        if (selection.size() == items.size() && selection.containsAll(items)) return;
        selection.clear();
        selection.addAll(items);
        pendingNarrow = null;
        // An empty table selection keeps the previous anchor.
        if (!items.isEmpty()) rangeAnchor = items.get(items.size() - 1);
        syncTileSelectionStyles();
        updateSelectLabel();
    }

    /** 全选当前视图的所有照片，并清除两种视图的原生选中态。 */
    @FXML
    void onSelectAll() {
        pendingNarrow = null;
        selection.clear();
        selection.addAll(allPhotos());
        syncTileSelectionStyles();
        galleryList.getSelectionModel().clearSelection();
        if (detailTableCtrl != null) detailTableCtrl.clearNativeSelection();
        updateSelectLabel();
    }

    /** 清空当前选集。 */
    @FXML
    private void onDeselect() {
        clearSelection();
    }

    /** 聚焦搜索框并全选其文本。 */
    @FXML
    private void onSearch() {
        searchField.requestFocus();
        searchField.selectAll();
    }

    /** 更新选中数量与总大小标签，并按选集启禁菜单与按钮；只对图片生效的操作在未选中图片时禁用。 */
    public void updateSelectLabel() {
        boolean empty = selection.isEmpty();
        int activeCount = 0;
        if (empty) {
            selectLabel.setVisible(false);
            selectLabel.setManaged(false);
        } else {
            long totalSize = 0;
            for (PhotoItem p : selection) {
                // Summed as long so many large files do not overflow.
                totalSize += p.size();
                // Only items with image() true count toward the image-only actions below.
                if (p.image()) activeCount++;
            }
            selectLabel.setText(I18n.formatMessage("main.status.selectedCount", selection.size(), org.cyrafen.util.ByteSizeFormat.formatBytes(totalSize)));
            selectLabel.setVisible(true);
            selectLabel.setManaged(true);
        }

        if (menuExport != null) menuExport.setDisable(empty);
        if (menuFileDelete != null) menuFileDelete.setDisable(empty);
        if (menuFavorite != null) menuFavorite.setDisable(empty);
        if (menuUnfavorite != null) menuUnfavorite.setDisable(empty);
        if (menuTag != null) menuTag.setDisable(empty);
        if (menuAddTray != null) menuAddTray.setDisable(empty);
        // Print, crop, JPG conversion and watermark need at least one image in the selection; the
        // other actions only need a non-empty selection.
        if (menuPrint != null) menuPrint.setDisable(activeCount == 0);
        if (menuCrop != null) menuCrop.setDisable(activeCount == 0);
        if (menuBatchRename != null) menuBatchRename.setDisable(empty);
        if (menuConvertJpg != null) menuConvertJpg.setDisable(activeCount == 0);
        if (menuWatermark != null) menuWatermark.setDisable(activeCount == 0);
        if (favBtn != null) favBtn.setDisable(empty);
        if (delBtn != null) delBtn.setDisable(empty);
        if (tagBtn != null) tagBtn.setDisable(empty);
        if (addTrayBtn != null) addTrayBtn.setDisable(empty);
        if (infoBtn != null) infoBtn.setDisable(empty);
    }
}

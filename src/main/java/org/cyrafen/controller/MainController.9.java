package org.cyrafen.controller;

import java.nio.file.Path;
import java.util.Locale;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import org.cyrafen.I18n;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.controller.cell.ViewMode;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.LabelFactory;

/**
 * 主窗口控制器。
 *
 * 中栏 galleryList 以行（GroupRow）为单位展示照片；详情模式使用 detailTable。
 */
public class MainController {

    // ===== FXML 注入 =====
    @FXML private ComboBox<String> sortCombo;
    @FXML private ListView<GroupRow> galleryList;
    @FXML private TableView<PhotoItem> detailTable;
    @FXML private VBox emptyPane;
    @FXML private VBox welcomePane;

    // ===== 数据与状态 =====
    private final DoubleProperty tileSize = new SimpleDoubleProperty(160);
    // 照片 → 标签列表
    private final java.util.Map<org.cyrafen.model.PhotoItem, java.util.List<String>> tagMap = new java.util.HashMap<>();
    // 扫描进行中标记
    private final java.util.concurrent.atomic.AtomicBoolean scanning = new java.util.concurrent.atomic.AtomicBoolean();
    private long lastRebuildTime;
    private boolean pendingRebuild;
    /** 已同步到 galleryList 的条目数（增量同步基准） */
    private int gallerySyncedSize;
    // 收藏计数
    private int favCount;
    // 相册成员 path 字符串级反向索引（path → 相册 id 集合）
    private final java.util.Map<String, java.util.Set<Integer>> albumIndex = new java.util.HashMap<>();

    private final java.util.List<org.cyrafen.model.PhotoItem> master = new java.util.ArrayList<>();
    private final java.util.Map<Path, org.cyrafen.model.PhotoItem> byPath = new java.util.HashMap<>();
    private final java.util.TreeMap<String, java.util.List<org.cyrafen.model.PhotoItem>> buckets = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
    // 筛选条件
    private java.nio.file.Path filterFolder;
    private String filterMonth;
    private boolean filterFavorites;
    private Integer filterAlbumId;
    private Integer filterVirtualGroup;
    private String filterTag;
    // 筛选: 仅显示截图
    private boolean filterScreenshot;
    // 截图路径集合
    private java.util.Set<String> screenshotPaths = new java.util.HashSet<>();
    // 筛选: 回忆（时光胶囊）
    private boolean filterTimeCapsule;
    private java.util.List<org.cyrafen.model.PhotoItem> timeCapsulePhotos = java.util.List.of();
    // 根目录（全部）节点选中标记
    private boolean rootSelected;
    /** 为 true 时欢迎态下也允许重建图库 */
    private boolean rebuildScanActive;
    // 关键字搜索（lower-case），空=不过滤
    private String searchText = "";
    // 当前视图布局
    private ViewMode viewMode = ViewMode.LARGE_ICONS;
    // 详情模式数据区控制器
    private DetailTableController detailTableCtrl;
    // rebuildGallery 排序缓存 — 数据/筛选未变时跳过排序
    private long galleryDataVersion;   // 数据版本
    private long sortedCacheVersion = -1;
    private String sortedCacheKey;
    private java.util.List<org.cyrafen.model.PhotoItem> sortedAllCache;   // 扁平排序结果
    // 扁平缓存失效标记
    private boolean flatGalleryDirty = true;
    private String lastGalleryContentKey;                                   // 上次重建时的筛选内容指纹
    // 相册 id → 照片路径集合
    private final java.util.Map<Integer, java.util.Set<String>> albumPhotoPaths = new java.util.HashMap<>();
    private final java.util.Map<Integer, Integer> albumCounts = new java.util.HashMap<>();
    private final java.util.Map<Integer, java.util.Set<Path>> vgFolders = new java.util.HashMap<>();
    private final java.util.Map<Integer, Integer> vgCounts = new java.util.HashMap<>();
    private int maxRowPhotos = 200;

    /** 排序指纹（含筛选条件）—— 供 rebuild 排序缓存命中判定 */
    private String sortedFingerprint() {
        // favCount and the album/virtual-group count hashes are part of the key, so favoriting or
        // album edits miss the sort cache even when galleryDataVersion is unchanged.
        return sortCombo.getValue() + "|" + filterFolder + "|" + filterMonth + "|" + filterFavorites + "|" + filterAlbumId
                + "|" + filterVirtualGroup + "|" + filterTag + "|" + searchText + "|" + favCount + "|" + albumCounts.hashCode() + "|" + vgCounts.hashCode();
    }

    /** 增量同步: 追加 master.subList(gallerySyncedSize, size) 到 galleryList（无筛选时） */
    private void incrementalGallerySync() {
        // 防护: 欢迎态或根节点选中时不追加条目
        if ((welcomePane != null && welcomePane.isVisible() && !rebuildScanActive) || rootSelected) {
            org.cyrafen.util.Log.info(() -> "[WELCOME] incrementalGallerySync GUARDED: welcomeVisible=" +
                    (welcomePane != null && welcomePane.isVisible()) + " rootSelected=" + rootSelected +
                    " master.size=" + master.size());
            return;
        }
        int size = master.size();
        if (size <= gallerySyncedSize) return;
        boolean hasFilter = filterFolder != null || filterFavorites
                || filterAlbumId != null || filterVirtualGroup != null
                || filterMonth != null || filterTag != null || !searchText.isEmpty();
        if (hasFilter || viewMode == ViewMode.DETAIL_LIST) {
            // 有筛选条件或详情模式时增量行级同步无法正确过滤 → 走全量重建
            rebuildGallery();
            return;
        }
        var items = galleryList.getItems();
        // 新增区间
        var added = master.subList(gallerySyncedSize, size);
        // 时间线模式: 按 yearMonth 重新分组全部条目并重建行
        if (viewMode == ViewMode.TIMELINE) {
            java.util.Map<String, java.util.List<org.cyrafen.model.PhotoItem>> ysMap = new java.util.LinkedHashMap<>();
            // The timeline branch regroups all of master, not just the added range, and replaces
            // every row.
            for (var p : master) ysMap.computeIfAbsent(p.yearMonth(), k -> new java.util.ArrayList<>()).add(p);
            var cols = computeTilesPerRow();
            // Before the list is laid out its width is 0, so the row width falls back to 200
            // tiles.
            if (cols <= 0) cols = 200;
            items.clear();
            for (var gEntry : ysMap.entrySet())
                appendGroupRows(items, groupTitle(gEntry.getKey()), gEntry.getValue(), cols);
        } else {
            // 无标题平铺: 每行最多 200 张，末行未满时先填满
            for (int start = 0; start < added.size(); start += 200) {
                int end = Math.min(start + 200, added.size());
                var chunk = new java.util.ArrayList<org.cyrafen.model.PhotoItem>(added.subList(start, end));
                var lastItem = items.isEmpty() ? null : items.get(items.size() - 1);
                // Titled rows are never merged into; a titled last row always gets a fresh row
                // after it.
                if (lastItem != null && lastItem.title().isEmpty() && lastItem.photos().size() < 200) {
                    // 追加到末行(未满): 合并
                    var merged = new java.util.ArrayList<org.cyrafen.model.PhotoItem>(lastItem.photos());
                    merged.addAll(chunk.subList(0, Math.min(chunk.size(), 200 - lastItem.photos().size())));
                    items.set(items.size() - 1, new GroupRow("", merged, merged.size()));
                    // 溢出: 剩余元素成新行
                    var overflow = chunk.size() - (200 - lastItem.photos().size());
                    if (overflow > 0) {
                        var rest = new java.util.ArrayList<org.cyrafen.model.PhotoItem>(chunk.subList(chunk.size() - overflow, chunk.size()));
                        items.add(new GroupRow("", rest, rest.size()));
                    }
                } else {
                    items.add(new GroupRow("", chunk, chunk.size()));
                }
            }
        }
        var added2 = size - gallerySyncedSize;
        gallerySyncedSize = size;
        flatGalleryDirty = true; // 条目增量变更 → 失效扁平缓存
        updateFixedCellHeight();
        // 低频进度日志(首批或每跨越 2000 条打印一次)
        if (gallerySyncedSize == added2 || gallerySyncedSize / 2000 != (gallerySyncedSize - added2) / 2000) {
            var totalSize = size;
            var rowCount = items.size();
            org.cyrafen.util.Log.info(() -> "[TEST-PERF] incrementalSync: 新增=" + added2 + " 总条目=" + totalSize + " 行数=" + rowCount);
        }
    }

    /** 核心：把 master + 筛选 + 排序 折叠为 GroupRow，并分发到各视图数据源 */
    private void rebuildGallery() {
        // 筛选内容指纹变化 → 清空选区
        var contentKey = String.valueOf(filterFolder) + '|' + filterMonth + '|' + filterFavorites + '|' + filterAlbumId + '|' + filterVirtualGroup + '|' + filterTag + '|' + searchText + '|' + filterTimeCapsule +
                '|' + filterScreenshot + '|' + rootSelected;
        // Runs before the welcome/root guard, so a filter change clears the selection even when
        // the list is then emptied.
        if (!contentKey.equals(lastGalleryContentKey)) {
            lastGalleryContentKey = contentKey;
            clearSelection();
        }
        long t0 = System.currentTimeMillis();
        // 防护: 欢迎态或根节点选中时清空列表（回忆模式除外）
        if (!filterTimeCapsule && ((welcomePane != null && welcomePane.isVisible() && !rebuildScanActive) || rootSelected)) {
            org.cyrafen.util.Log.info(() -> "[WELCOME] rebuildGallery GUARDED: welcomeVisible=" +
                    (welcomePane != null && welcomePane.isVisible()) + " rootSelected=" + rootSelected);
            galleryList.getItems().clear();
            updateCountLabel();
            return;
        }
        // 扫描中节流: 400ms 内的重复重建合并为一次延迟重建
        if (scanning.get()) {
            long now = System.currentTimeMillis();
            // While scanning, a rebuild within 400ms of the last one is deferred. pendingRebuild
            // stops a second timer from being queued while one is waiting. lastRebuildTime only
            // advances while scanning.
            if (now - lastRebuildTime < 400) {
                if (!pendingRebuild) {
                    pendingRebuild = true;
                    var pause = new javafx.animation.PauseTransition(Duration.millis(400));
                    pause.setOnFinished(e -> onGalleryRebuildDelayed(e));
                    pause.play();
                }
                return;
            }
            lastRebuildTime = now;
        }

        java.util.List<GroupRow> rows;
        java.util.List<org.cyrafen.model.PhotoItem> detailData = null;
        if (filterTimeCapsule) {
            // 回忆: 按拍摄年份分组，年份降序；标题为首张照片的年月日 + 几年前
            rows = new java.util.ArrayList<>();
            int curYear = java.time.LocalDate.now().getYear();
            // Keys are capture years in the system time zone, not days; each year becomes one
            // titled group.
            var byDay = new java.util.LinkedHashMap<Integer, java.util.List<org.cyrafen.model.PhotoItem>>();
            for (var p : timeCapsulePhotos) {
                // Memories can still hold photos that have since left the library; those are
                // skipped.
                if (!byPath.containsKey(p.path())) continue; // 已不在图库
                int year = java.time.Instant.ofEpochMilli(p.captured()).atZone(java.time.ZoneId.systemDefault()).getYear();
                byDay.computeIfAbsent(year, k -> new java.util.ArrayList<>()).add(p);
            }
            byDay.entrySet().stream()
                    .sorted(java.util.Map.Entry.<Integer, java.util.List<org.cyrafen.model.PhotoItem>>comparingByKey().reversed())
                    .forEach(e -> {
                int year = e.getKey();
                int yearIdx = curYear - year;
                // Photos from the current or a future year are labelled as 1 year ago rather than
                // 0 or negative.
                if (yearIdx <= 0) yearIdx = 1; // 至少显示 1 年前
                // 从第一张的 captured 取月日
                java.util.List<org.cyrafen.model.PhotoItem> dayList = e.getValue();
                // The month and day in the title come from the first photo of that year's list, in
                // timeCapsulePhotos order.
                java.time.LocalDate d = java.time.Instant.ofEpochMilli(dayList.get(0).captured()).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
                String label = I18n.formatMessage("timeCapsule.date.ymd", String.valueOf(year), String.valueOf(d.getMonthValue()), String.valueOf(d.getDayOfMonth())) + " · " + I18n.formatPlural("group.yearsAgo", yearIdx);
                appendGroupRows(rows, label, dayList, 200);
            });
        } else if (viewMode == ViewMode.TIMELINE) {
            // 时间线视图: 按 yearMonth 标题分组展平为多行
            rows = new java.util.ArrayList<>();
            // buckets iterates keys in descending string order, so groups follow that order.
            for (var ent : buckets.entrySet()) {
                String ym = ent.getKey();
                if (filterMonth != null && !filterMonth.equals(ym)) continue;
                var matched = collectFiltered(ent.getValue());
                if (matched.isEmpty()) continue;
                appendGroupRows(rows, groupTitle(ym), matched, 200);
            }
        } else {
            // 收集所有命中条目 → 排序缓存命中则复用扁平结果，否则排序后缓存
            String key = sortedFingerprint();
            java.util.List<org.cyrafen.model.PhotoItem> all;
            // The cache hits only if both the data version and the fingerprint match. On a miss a
            // new list is built, so rows from earlier rebuilds that view the old list stay valid.
            if (sortedCacheVersion == galleryDataVersion && key.equals(sortedCacheKey) && sortedAllCache != null) {
                all = sortedAllCache;
            } else {
                all = new java.util.ArrayList<>();
                for (var ent : buckets.entrySet()) {
                    if (filterMonth != null && !filterMonth.equals(ent.getKey())) continue;
                    all.addAll(collectFiltered(ent.getValue()));
                }
                if (viewMode == ViewMode.DETAIL_LIST) all.sort(detailComparator());
                else all.sort(currentComparator());
                sortedAllCache = all;
                sortedCacheKey = key;
                sortedCacheVersion = galleryDataVersion;
            }

            if (viewMode == ViewMode.LARGE_ICONS) {
                if (all.isEmpty()) {
                    rows = java.util.List.of();
                } else {
                    // Ceiling division for the row count. Example: 450 photos → (450+199)/200 = 3
                    // rows of 200, 200 and 50.
                    rows = new java.util.ArrayList<>((all.size() + 200 - 1) / 200);
                    for (int s = 0; s < all.size(); s += 200) {
                        int e2 = Math.min(s + 200, all.size());
                        // Rows hold subList views of all, so all must not be structurally modified
                        // while these rows are shown.
                        rows.add(new GroupRow("", all.subList(s, e2), e2 - s));
                    }
                }
            } else if (viewMode == ViewMode.DETAIL_LIST) {
                // 详情表格：全量灌入 TableView
                detailTableCtrl.setData(all);
                detailTableCtrl.setPlaceholder(searchText.isEmpty() ? null : I18n.formatMessage("main.search.noResult", searchText));
                detailData = all;
                // In detail mode galleryList gets no rows; the count and the placeholder come from
                // the table data.
                rows = java.util.List.of(); // 不给 galleryList 灌行
            } else {
                rows = new java.util.ArrayList<>(all.size());
                // Any other view mode puts one photo per row.
                for (var p : all) rows.add(new GroupRow("", java.util.List.of(p), 1));
            }
        }
        galleryList.getItems().setAll(rows);
        // 状态栏数量
        if (viewMode == ViewMode.DETAIL_LIST && !filterTimeCapsule) {
            updateCountLabel(detailData == null ? java.util.List.of() : detailData);
        } else {
            updateCountLabelFromRows(rows);
        }

        // 详情模式以外: 搜索无果显示提示占位(详情表格走自带的 placeholder)
        if (viewMode != ViewMode.DETAIL_LIST) {
            long count = rows.stream().mapToInt(r -> r.photos().size()).sum();
            if (!searchText.isEmpty() && count == 0) {
                var hint = LabelFactory.label(I18n.formatMessage("main.search.noResult", searchText));
                hint.getStyleClass().addAll("empty-hint", "t-aux");
                galleryList.setPlaceholder(hint);
            } else {
                galleryList.setPlaceholder(new javafx.scene.layout.Region());
            }
        }
        flatGalleryDirty = true;
        // 最大行照片数，供行高计算
        maxRowPhotos = rows.stream().mapToInt(r -> r.photos().size()).max().orElse(200);

        updateFixedCellHeight();
        long elapsed = System.currentTimeMillis() - t0;
        if (!scanning.get() || elapsed > 50)
            org.cyrafen.util.Log.info(() -> "[TEST-PERF] rebuildGallery: 耗时=" + elapsed + "ms buckets=" + buckets.size() + " 总条目=" + master.size() + " 行数=" + rows.size() + " 照片数=" + rows.stream().mapToInt(r -> r.photos().size()).sum());
        if (!scanning.get())
            org.cyrafen.util.Log.info(() -> "[PV.info] rebuildGallery: fav=" + filterFavorites + " album=" + filterAlbumId + " folder=" + filterFolder + " → 过滤结果=" + rows.stream().mapToInt(r -> r.photos().size()).sum() + " setAll行数=" + rows.size() + " | items=" + galleryList.getItems().size() + " listW=" + galleryList.getWidth() + " listH=" + galleryList.getHeight() + " fixedCell=" + galleryList.getFixedCellSize() + " emptyVisible=" + emptyPane.isVisible() + " scanning=" + scanning.get() + " onFX=" + javafx.application.Platform.isFxApplicationThread());
        if (!scanning.get() && filterAlbumId != null && filterAlbumId > 0) {
            var ids = albumPhotoPaths.get(filterAlbumId);
            var paths = rows.stream().flatMap(r -> r.photos().stream()).map(p -> p.path().toString()).toList();
            org.cyrafen.util.Log.info(() -> "[PV.info] 相册诊断: albumId=" + filterAlbumId + " albumPhotoPaths.size=" + (ids != null ? ids.size() : "null") + " 匹配路径=" + paths);
            if (ids != null) org.cyrafen.util.Log.info(() -> "[PV.info] 相册存路径=" + ids);
        }

        // 空态切换：回忆模式不显示空态
        if (!scanning.get()) showEmptyState(!filterTimeCapsule && master.isEmpty());
        // Everything currently in master counts as shown, so the next incremental sync appends
        // only later additions.
        gallerySyncedSize = master.size();
        // 详情模式: 以当前焦点行为起点预热
        if (viewMode == ViewMode.DETAIL_LIST) {
            // The focused index is -1 when nothing is focused; it is clamped so the warmup starts
            // at row 0.
            publishWarmupSnapshot(Math.max(0, detailTable.getFocusModel().getFocusedIndex()));
        }
    }

    /** 按卡片宽度+间距估算每行可排下的 tile 数；列表尚未布局（宽度为 0）时返回 0 */
    private int computeTilesPerRow() {
        double flowW = galleryList.getWidth();
        if (flowW <= 0) return 0;
        double tile = tileSize.get();
        double gap = 12, padding = 50;
        double cardW = tile + 14;
        double usable = flowW - padding;
        // Gap is added to the usable width because n cards need only n-1 gaps. Example: width
        // 1000, tile 160 → card 174, usable 950, (950+12)/(174+12) = 5 tiles. Never below 1 once
        // the list has a width.
        return Math.max(1, (int) ((usable + gap) / (cardW + gap)));
    }

    /** 按每行 tilesPerRow 张把一组照片切成多行，仅首行带标题 */
    private static void appendGroupRows(java.util.List<GroupRow> rows, String title, java.util.List<org.cyrafen.model.PhotoItem> photos, int tilesPerRow) {
        int sz = photos.size();
        for (int i = 0; i < sz; i += tilesPerRow) {
            int e3 = Math.min(i + tilesPerRow, sz);
            // Every row of a group carries the whole group size, not its own slice size. Only the
            // first row is titled.
            rows.add(new GroupRow(i == 0 ? title : "", photos.subList(i, e3), sz));
        }
    }

    /** 行高: 时间线/回忆为可变行高(-1)，详情模式固定 56，其余按最大行照片数与每行 tile 数计算 */
    private void updateFixedCellHeight() {
        // Rows of different heights cannot share a fixed size, so -1 switches the list to per-cell
        // heights.
        if (filterTimeCapsule || viewMode == ViewMode.TIMELINE) {
            galleryList.setFixedCellSize(-1);
            return;
        }
        if (viewMode == ViewMode.DETAIL_LIST) {
            galleryList.setFixedCellSize(56);
            return;
        }
        double flowW = galleryList.getWidth();
        // The height is left unchanged until the list has a width; this also keeps
        // computeTilesPerRow from returning 0 here.
        if (flowW <= 0) return; // 尚未布局
        double tile = tileSize.get();
        double gap = 12, padding = 50;
        double cardH = tile + 90;
        double usable = flowW - padding;
        int tilesPerRow = computeTilesPerRow();
        int maxRowCount = (int) Math.ceil((double) Math.max(1, maxRowPhotos) / tilesPerRow);
        // Example: 200 photos at 5 per row → 40 rows; tile 160 gives card height 250, so flowH =
        // 40×250 + 39×12 = 10468.
        double flowH = maxRowCount * cardH + Math.max(0, maxRowCount - 1) * gap;
        // 时间线模式行含日期标题块→+36; 其他无标题→0
        double titleH = (viewMode == ViewMode.TIMELINE || filterTimeCapsule) ? 36 : 0;
        double cellH = flowH + titleH + 14;
        galleryList.setFixedCellSize(cellH);
        org.cyrafen.util.Log.info(() -> "[PV-GRID] updateFixedCellHeight: listW=" + (int) flowW + " tileSize=" + (int) tile
                + " tilesPerRow=" + tilesPerRow + " maxRowPhotos=" + maxRowPhotos + " rowsNeeded=" + maxRowCount
                + " flowH=" + (int) flowH + " headerH=" + (int) titleH + " cellH=" + (int) cellH + " viewMode=" + viewMode
                + " prefWrapLen=" + (int) usable);
    }

    // 根据当前筛选条件过滤并去重条目
    private java.util.List<org.cyrafen.model.PhotoItem> collectFiltered(java.util.List<org.cyrafen.model.PhotoItem> src) {
        java.util.List<org.cyrafen.model.PhotoItem> out = new java.util.ArrayList<>();
        // 诊断: 收藏过滤丢弃计数
        int dbgFavIn = 0, dbgFavInAlbum = 0;
        // 虚拟组文件夹集合在循环外取一次
        var groupFolders = filterVirtualGroup != null ? vgFolders.get(filterVirtualGroup) : null;
        for (var p : src) {
            if (filterFolder != null && !p.path().getParent().equals(filterFolder)) continue;
            if (filterVirtualGroup != null && (groupFolders == null || !groupFolders.contains(p.path().getParent()))) continue;
            if (filterTag != null) {
                var tags = tagMap.get(p);
                if (tags == null || !tags.contains(filterTag)) continue;
            }
            // 筛选: 仅截图
            if (filterScreenshot && !screenshotPaths.contains(p.path().toString())) continue;
            // 收藏过滤：仅保留 favorite=true 且未加入任何相册的照片
            if (filterFavorites) {
                if (!p.favorite()) { dbgFavIn++; continue; }
                if (inAnyAlbum(p)) { dbgFavInAlbum++; continue; }
            }
            // 相册过滤
            if (filterAlbumId != null) {
                // Only ids above 0 and exactly -1 filter here; any other non-positive id lets
                // every photo through this step.
                if (filterAlbumId > 0) {
                    // 普通相册：path 在 albumPhotoPaths 中
                    var paths = albumPhotoPaths.get(filterAlbumId);
                    if (paths == null || !paths.contains(p.path().toString())) continue;
                } else if (filterAlbumId == -1) {
                    // -1：仅保留已加入任意相册的照片
                    if (!inAnyAlbum(p)) continue;
                }
            }
            if (!matchesSearch(p)) continue;
            out.add(p);
        }
        // 内容级去重：仅在未按文件夹/虚拟组/普通相册筛选时生效；size+captured 相同视为同一张照片的副本
        if (filterFolder == null && filterVirtualGroup == null && (filterAlbumId == null || filterAlbumId < 0)) {
            out = dedupeCopies(out);
        }
        if (filterFavorites && (dbgFavIn > 0 || dbgFavInAlbum > 0)) {
            final int notFavorite = dbgFavIn;
            final int inAlbum = dbgFavInAlbum;
            org.cyrafen.util.Log.info(() -> "[PV.info] 收藏过滤丢弃: 未收藏=" + notFavorite + " 已入相册=" + inAlbum + " | master收藏标志=" + master.stream().filter(org.cyrafen.model.PhotoItem::favorite).count() + " favCount=" + favCount);
        }
        return out;
    }

    // 内容级去重：同一张照片的多份副本（size+captured 相同）折叠为 1 张，优先保留 收藏 > 已入相册 > 首条
    private java.util.List<org.cyrafen.model.PhotoItem> dedupeCopies(java.util.List<org.cyrafen.model.PhotoItem> list) {
        // Lists of 0 or 1 are returned as is; the caller may get the same list instance back.
        if (list.size() < 2) return list;
        java.util.Map<Long, org.cyrafen.model.PhotoItem> keep = new java.util.HashMap<>();
        for (var p : list) {
            // The key combines size and capture time into one long. Example: size 2000, captured
            // 1000 → 2000×31 + 1000 = 63000.
            long key = p.size() * 31L + p.captured();
            var cur = keep.get(key);
            if (cur == null || preferKept(p, cur)) keep.put(key, p);
        }
        // No key had more than one entry, so the input list is returned unchanged.
        if (keep.size() == list.size()) return list;
        java.util.List<org.cyrafen.model.PhotoItem> out = new java.util.ArrayList<>(keep.size());
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (var p : list) { // 按原顺序输出每个键选中的条目
            long key = p.size() * 31L + p.captured();
            // The identity check keeps only the chosen item per key, at its own position in the
            // list. seen stops the same object being emitted twice if it appears more than once.
            if (keep.get(key) == p && seen.add(key)) out.add(p);
        }
        return out;
    }

    // 同键候选取舍：收藏优先，已入相册次之，否则保留现有条目
    private boolean preferKept(org.cyrafen.model.PhotoItem cand, org.cyrafen.model.PhotoItem cur) {
        if (cand.favorite() != cur.favorite()) return cand.favorite();
        boolean cA = inAnyAlbum(cand), cB = inAnyAlbum(cur);
        if (cA != cB) return cA;
        // On a tie the existing item stays, so the earliest in list order wins.
        return false;
    }

    // 经 albumIndex 判断照片是否属于任一相册
    private boolean inAnyAlbum(org.cyrafen.model.PhotoItem p) {
        var ids = albumIndex.get(p.path().toString());
        return ids != null && !ids.isEmpty();
    }
    // 相册反向索引增量维护
    private void albumIndexAdd(String face, int albumId) {
        albumIndex.computeIfAbsent(face, s -> new java.util.HashSet<>()).add(albumId);
    }
    private void albumIndexRemove(String face, int albumId) {
        var set = albumIndex.get(face);
        if (set != null) {
            set.remove(albumId);
            // Empty sets are removed so inAnyAlbum and the index agree on photos that leave their
            // last album.
            if (set.isEmpty()) albumIndex.remove(face);
        }
    }
    private void albumIndexRemoveAll(String face) {
        albumIndex.remove(face);
    }
    // 由 albumPhotoPaths 全量重建相册反向索引
    private void rebuildAlbumIndex() {
        // Rebuilt from albumPhotoPaths alone; any entries added through albumIndexAdd that are
        // missing there are lost.
        albumIndex.clear();
        for (var e : albumPhotoPaths.entrySet())
            for (var s : e.getValue())
                albumIndex.computeIfAbsent(s, k -> new java.util.HashSet<>()).add(e.getKey());
    }

    private boolean matchesSearch(org.cyrafen.model.PhotoItem p) {
        // searchText is expected lower-case already. Names are matched through nameLower, tags are
        // lowered with Locale.ROOT, and an empty text matches every photo.
        if (searchText.isEmpty()) return true;
        if (p.nameLower().contains(searchText)) return true;
        var tags = tagMap.get(p);
        if (tags != null) {
            for (var t : tags) if (t.toLowerCase(Locale.ROOT).contains(searchText)) return true;
        }
        return false;
    }

    private static String sortLabel(String key) {
        return switch (key) {
            case "date_desc" -> I18n.translate("main.sort.dateDesc");
            case "name" -> I18n.translate("main.sort.name");
            case "size" -> I18n.translate("main.sort.size");
            case "favorite" -> I18n.translate("main.sort.favorite");
            // Unknown sort keys are shown as the raw key text.
            default -> key;
        };
    }

}

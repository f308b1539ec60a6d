package org.cyrafen.controller;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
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
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.app.AppSettings;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.I18n;
import org.cyrafen.util.NaturalStringComparator;
import org.cyrafen.util.Log;
import org.cyrafen.util.FontIcons;

public class MainController {

    @FXML
    private ScrollPane folderScroll;
    @FXML
    private VBox folderPanel;

    private Node selectedPanelItem;
    /**
     * Albums and folders start expanded, tags start collapsed.
     */
    private final Set<String> expandedSections = new HashSet<>(Set.of("albums", "folders"));
    private final Set<Integer> expandedVgGroups = new HashSet<>();

    private final Map<PhotoItem, List<String>> tagMap = new HashMap<>();
    private final LinkedHashSet<String> allTags = new LinkedHashSet<>();

    private final AppSettings config = AppSettings.getInstance();

    private int favCount;

    private final List<PhotoItem> master = new ArrayList<>();
    /**
     * Keys iterate in descending order.
     */
    private final TreeMap<String, List<PhotoItem>> buckets = new TreeMap<>(Comparator.reverseOrder());
    private final Map<Path, FolderMeta> folderMetas = new HashMap<>();
    private final Map<Path, Integer> folderCounts = new HashMap<>();
    private final Map<Path, Integer> unreadCounts = new HashMap<>();

    private Path filterFolder;
    private String filterMonth;
    private boolean filterFavorites;
    private Integer filterAlbumId;
    private Integer filterVirtualGroup;
    private String filterTag;
    private boolean filterScreenshot;
    private Set<String> screenshotPaths = new HashSet<>();
    private boolean rootSelected;

    private final Map<Integer, String> albumMap = new LinkedHashMap<>();
    private final Map<Integer, Integer> albumCounts = new HashMap<>();
    private final Map<Integer, String> vgMap = new LinkedHashMap<>();
    private final Map<Integer, Set<Path>> vgFolders = new HashMap<>();
    private final Map<Integer, Integer> vgCounts = new HashMap<>();
    private final Map<Path, Integer> folderToVg = new HashMap<>();

    private int suppressTreeFilter;
    private record FolderMeta(Path path, String displayName, long sortDate, String color) {}

    // ── 构建 / 刷新目录树 ──

    private void buildFolderTree() {
        // The scroll position is read before the children are cleared. It is reapplied through
        // Platform.runLater after the rebuilt panel has been laid out, so the view does not jump
        // back to the top.
        double scrollY = folderScroll.getVvalue();
        // While this counter is above zero, applyFolderFilter only updates the filter fields and
        // skips the gallery rebuild. It is a counter rather than a flag so nested increments
        // unwind correctly, and the finally block keeps it balanced if building the tree throws.
        suppressTreeFilter++;
        try {
            folderPanel.getChildren().clear();
            List<Path> enabledRoots = config.getEnabledWatchPaths();

            // Only folders under a currently enabled watch root are shown. Entries for other roots
            // stay in folderMetas but are left out here.
            Set<Path> visibleFolders = folderMetas.keySet().stream()
                    .filter(f -> enabledRoots.stream().anyMatch(f::startsWith))
                    .collect(Collectors.toSet());
            Log.info(() -> "[PV.info] buildFolderTree: folderMetas=" + folderMetas.size()
                    + " visible=" + visibleFolders.size() + " master=" + master.size()
                    + " buckets=" + buckets.size() + " watchRoots=" + enabledRoots.size());

            // 收藏
            HBox favItem = buildPanelItem(FontIcons.createFontIcon("fltral-heart-24", 15),
                    I18n.formatMessage("main.status.favNode", favCount), "__FAVORITES__");
            folderPanel.getChildren().add(favItem);

            // 截图（有数据时才显示）
            if (!screenshotPaths.isEmpty()) {
                HBox scItem = buildPanelItem(FontIcons.createFontIcon("fltral-camera-24", 15),
                        I18n.formatMessage("main.status.screenshotNode", screenshotPaths.size()), "__SCREENSHOTS__");
                folderPanel.getChildren().add(scItem);
            }

            // 相册
            VBox albumsContent = new VBox(2);
            albumsContent.getStyleClass().add("section-content");
            for (var e : albumMap.entrySet()) {
                int aid = e.getKey();
                int cnt = albumCounts.getOrDefault(aid, 0);
                albumsContent.getChildren().add(buildPanelItem(FontIcons.createFontIcon("fltral-image-24", 14),
                        panelCountLabel(e.getValue(), cnt), aid));
            }
            folderPanel.getChildren().addAll(
                    buildSectionHeader("albums", I18n.translate("main.section.albums"), albumMap.size(), albumsContent),
                    albumsContent);

            // 标签（标签统计 + 排序）
            Map<String, Integer> tagCounts = new TreeMap<>();
            // Every known tag is seeded with zero so tags without photos still get a row. Tags
            // found only in tagMap are added by the merge. The TreeMap orders the rows by tag
            // name.
            for (String tag : allTags) tagCounts.put(tag, 0);
            for (var tags : tagMap.values())
                for (String t : tags)
                    tagCounts.merge(t, 1, Integer::sum);
            VBox tagsContent = new VBox(2);
            tagsContent.getStyleClass().add("section-content");
            for (var te : tagCounts.entrySet()) {
                String tag = te.getKey();
                int cnt = te.getValue();
                HBox tagItem = buildPanelItem(FontIcons.createFontIcon("fltrmz-tag-24", 14),
                        panelCountLabel(tag, cnt), "TAG:" + tag);
                ContextMenu tagMenu = new ContextMenu();
                MenuItem renameItem = new MenuItem(I18n.translate("main.menu.renameTag"), FontIcons.createFontIcon("fltrmz-rename-24", 14));
                // Each row gets its own menu, bound to this row's tag.
                renameItem.setOnAction(e -> onRenameTag(tag, e));
                MenuItem deleteItem = new MenuItem(I18n.translate("main.menu.deleteTag"), FontIcons.createFontIcon("fltral-delete-24", 14));
                deleteItem.setOnAction(e -> onDeleteTag(tag, e));
                tagMenu.getItems().addAll(renameItem, deleteItem);
                tagItem.setOnContextMenuRequested(e -> showTagMenu(tagMenu, tagItem, e));
                tagsContent.getChildren().add(tagItem);
            }
            folderPanel.getChildren().addAll(
                    buildSectionHeader("tags", I18n.translate("main.section.tags"), tagCounts.size(), tagsContent),
                    tagsContent);

            // 文件夹（树形层级：虚拟分组含子目录 > 散落文件夹按年分组）
            VBox folderNodes = new VBox(2);
            folderNodes.getStyleClass().add("section-content");
            refreshVgCounts();

            // 第一组：渲染虚拟分组，组内含子目录列表
            for (var ve : vgMap.entrySet()) {
                int vgId = ve.getKey();
                String vgName = ve.getValue();
                // Copied into a new list so the retainAll and sort below do not change the stored
                // set. A group with no visible member folder is skipped entirely.
                List<Path> vFolders = new ArrayList<>(vgFolders.getOrDefault(vgId, Set.of()));
                vFolders.retainAll(visibleFolders);
                if (vFolders.isEmpty()) continue;
                int vgCnt = vgCounts.getOrDefault(vgId, 0);

                boolean expanded = expandedVgGroups.contains(vgId);
                FontIcon vgChevron = new FontIcon("fltral-caret-right-24");
                vgChevron.setIconSize(12);
                vgChevron.getStyleClass().add("tree-chevron");
                vgChevron.setRotate(expanded ? 90 : 0);
                HBox vgItem = new HBox(6, vgChevron, FontIcons.createFontIcon("fltral-folder-link-20", 15));
                Label vgLabel = LabelFactory.label(panelCountLabel(vgName, vgCnt));
                vgLabel.getStyleClass().addAll("tree-label", "t-body");
                vgLabel.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(vgLabel, Priority.ALWAYS);
                vgLabel.setTooltip(new Tooltip(vgName));
                vgItem.getChildren().add(vgLabel);
                vgItem.setAlignment(Pos.CENTER_LEFT);
                vgItem.getStyleClass().add("vg-header");
                vgItem.setMaxWidth(Double.MAX_VALUE);
                // This header is not built by buildPanelItem but carries the same "meta" key. The
                // "VG:<id>" form is what applyFolderFilter parses and isCurrentFilterMatch
                // compares, e.g. group 7 gives "VG:7".
                vgItem.getProperties().put("meta", "VG:" + vgId);
                folderNodes.getChildren().add(vgItem);

                // 虚拟分组的子目录列表（内 VBox）
                VBox vgContent = new VBox(2);
                vgContent.getStyleClass().add("vg-member-content");
                vFolders.sort(Comparator.comparing(
                        f -> { var m = folderMetas.get(f); return m != null && m.displayName() != null ? m.displayName() : String.valueOf(f.getFileName()); },
                        NaturalStringComparator.comparator()));
                for (Path fp : vFolders) {
                    FolderMeta m = folderMetas.get(fp);
                    if (m == null) continue;
                    String name = m.displayName() != null ? m.displayName()
                            : (fp.getFileName() != null ? fp.getFileName().toString() : fp.toString());
                    Node fi = folderIcon(fp, 14);
                    vgContent.getChildren().add(buildPanelItem(fi, panelCountLabel(name, folderCounts.getOrDefault(fp, 0)), fp));
                }
                // Both visible and managed are toggled so a collapsed list takes up no layout
                // space.
                vgContent.setVisible(expanded);
                vgContent.setManaged(expanded);
                folderNodes.getChildren().add(vgContent);

                // header 行：按下与右键菜单
                vgItem.setOnMousePressed(e -> onVgPressed(vgContent, vgChevron, vgId, e));
                vgItem.setOnContextMenuRequested(e -> onVgContextMenu(vgId, vgItem, e));
            }

            // 第二组：散落文件夹，按年分组（降序）
            List<Path> ungrouped = new ArrayList<>(visibleFolders);
            // A folder assigned to a virtual group is listed only under that group.
            ungrouped.removeIf(folderToVg::containsKey);
            // Newest first. folderMetas.get never returns null here because every path comes from
            // its key set. The year headers below rely on this order: all folders of one year form
            // a single run, so each header is emitted once.
            ungrouped.sort(Comparator.comparingLong(f -> folderMetas.get(f).sortDate()).reversed());
            String prevYear = null;
            for (Path fp : ungrouped) {
                FolderMeta meta = folderMetas.get(fp);
                // The year is taken in the system time zone, so a sortDate of 0 gives 1970 under
                // UTC but 1969 in zones west of UTC.
                String year = String.valueOf(Instant.ofEpochMilli(meta.sortDate()).atZone(ZoneId.systemDefault()).getYear());
                if (!year.equals(prevYear)) {
                    folderNodes.getChildren().add(buildYearHeader(year));
                    prevYear = year;
                }
                String name = meta.displayName() != null ? meta.displayName()
                        : (fp.getFileName() != null ? fp.getFileName().toString() : fp.toString());
                int cnt = folderCounts.getOrDefault(fp, 0);
                Node fi = folderIcon(fp, 15);
                folderNodes.getChildren().add(buildPanelItem(fi, panelCountLabel(name, cnt), fp));
            }
            // The section count covers only ungrouped folders, not those shown inside virtual
            // groups.
            folderPanel.getChildren().addAll(
                    buildSectionHeader("folders", I18n.translate("main.section.folders"), ungrouped.size(), folderNodes),
                    folderNodes);
        } finally {
            suppressTreeFilter--;
        }

        restorePanelSelection();
        Log.info(() -> "[PANEL] buildFolderTree done: children=" + folderPanel.getChildren().size()
                + " vgMap=" + vgMap.size() + " folderToVg=" + folderToVg.size()
                + " albums=" + albumMap.size() + " folderMetas=" + folderMetas.size());
        Platform.runLater(() -> folderScroll.setVvalue(scrollY));
    }

    // ── 文件夹面板构建 ──

    private void applyFolderFilter(Object meta) {
        String metaStr = meta instanceof Path p ? "Path(" + p.getFileName() + ")"
                : meta instanceof Integer i ? "Album(" + i + ")"
                : String.valueOf(meta);
        Log.info(() -> "[PANEL] applyFolderFilter: meta=" + metaStr);
        // Every branch assigns all filter fields, so exactly one kind of filter is active
        // afterwards.
        if ("__FAVORITES__".equals(meta)) {
            filterFolder = null;
            filterFavorites = true;
            filterAlbumId = null;
            filterVirtualGroup = null;
            filterTag = null;
            filterScreenshot = false;
            rootSelected = false;
        } else if ("__ALBUMS__".equals(meta)) {
            filterFolder = null;
            filterFavorites = false;
            // -1 stands for all albums. isCurrentFilterMatch handles it apart from real album ids,
            // which it matches only when greater than zero.
            filterAlbumId = -1;
            filterVirtualGroup = null;
            filterTag = null;
            filterScreenshot = false;
            rootSelected = false;
        } else if (meta instanceof Integer) {
            filterFolder = null;
            filterFavorites = false;
            filterAlbumId = (Integer) meta;
            filterVirtualGroup = null;
            filterTag = null;
            filterScreenshot = false;
            rootSelected = false;
        } else if (meta instanceof String s && s.startsWith("VG:")) {
            filterFolder = null;
            filterFavorites = false;
            filterAlbumId = null;
            // Throws NumberFormatException if the text after "VG:" is not an integer.
            filterVirtualGroup = Integer.parseInt(s.substring(3));
            filterTag = null;
            filterScreenshot = false;
            rootSelected = false;
        } else if (meta instanceof String s && s.startsWith("TAG:")) {
            filterFolder = null;
            filterFavorites = false;
            filterAlbumId = null;
            filterVirtualGroup = null;
            filterTag = s.substring("TAG:".length());
            filterScreenshot = false;
            rootSelected = false;
        } else if ("__SCREENSHOTS__".equals(meta)) {
            filterFolder = null;
            filterFavorites = false;
            filterAlbumId = null;
            filterVirtualGroup = null;
            filterTag = null;
            filterScreenshot = true;
            rootSelected = false;
        } else {
            filterFolder = meta instanceof Path ? (Path) meta : null;
            filterFavorites = false;
            filterAlbumId = null;
            filterVirtualGroup = null;
            filterTag = null;
            filterScreenshot = false;
            rootSelected = !(meta instanceof Path);
        }
        // The month filter is dropped on every panel selection.
        filterMonth = null;

        // During buildFolderTree the counter is non-zero, so only the fields change and the
        // gallery is left as it is.
        if (suppressTreeFilter == 0) {
            Log.info(() -> "[PANEL] applyFolderFilter: suppress=0, rootSelected=" + rootSelected);
            showWelcomePane(false);
            leaveTimeCapsuleIfNeeded();
            rebuildGallery();
        } else {
            Log.info(() -> "[PANEL] applyFolderFilter: suppress=" + suppressTreeFilter + ", SKIP");
        }
    }

    private HBox buildPanelItem(Node icon, String label, Object meta) {
        HBox item = new HBox(6);
        item.setAlignment(Pos.CENTER_LEFT);
        item.getStyleClass().add("panel-item");
        item.setMaxWidth(Double.MAX_VALUE);
        if (icon != null) item.getChildren().add(icon);
        Label labelNode = LabelFactory.label(label);
        labelNode.getStyleClass().addAll("tree-label", "t-body");
        labelNode.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(labelNode, Priority.ALWAYS);
        labelNode.setTooltip(new Tooltip(label));
        item.getChildren().add(labelNode);
        // Stored so that restorePanelSelection can find this row again after a rebuild by
        // comparing it with the current filter.
        item.getProperties().put("meta", meta);
        item.setOnMousePressed(e -> onPanelItemPressed(item, e));
        item.setOnMouseReleased(e -> onPanelItemReleased(item, meta, e));
        item.setOnContextMenuRequested(e -> onPanelItemContextMenu(meta, item, e));
        return item;
    }

    private HBox buildSectionHeader(String id, String title, int count, VBox content) {
        FontIcon arrow = new FontIcon("fltral-chevron-right-24");
        arrow.setIconSize(12);
        arrow.getStyleClass().add("tree-chevron");
        boolean expanded = expandedSections.contains(id);
        arrow.setRotate(expanded ? 90 : 0);
        content.setVisible(expanded);
        // Both flags are set so a collapsed section takes up no layout space.
        content.setManaged(expanded);

        Label titleLbl = LabelFactory.label(title);
        titleLbl.getStyleClass().addAll("section-title", "t-sub");
        Label countLbl = LabelFactory.label(I18n.formatMessage("main.panel.countOnly", String.valueOf(count)));
        countLbl.getStyleClass().addAll("section-count", "t-aux");

        HBox header = new HBox(6, arrow, titleLbl, countLbl);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("section-header");
        header.setMaxWidth(Double.MAX_VALUE);
        header.setOnMousePressed(e -> onSectionHeaderPressed(content, arrow, id, e));
        header.setOnContextMenuRequested(e -> onSectionHeaderContextMenu(id, header, e));
        return header;
    }

    private HBox buildYearHeader(String year) {
        Label yearLabel = LabelFactory.label(year);
        yearLabel.getStyleClass().addAll("era-year", "t-aux");
        Region lineSegment = new Region();
        lineSegment.getStyleClass().add("era-line");
        lineSegment.setPrefHeight(1);
        lineSegment.setMaxHeight(1);
        HBox.setHgrow(lineSegment, Priority.ALWAYS);
        HBox row = new HBox(6, yearLabel, lineSegment);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("panel-year-header");
        row.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    private static String panelCountLabel(String name, int count) {
        return I18n.formatMessage("main.panel.nameCount", name, String.valueOf(count));
    }

    private void selectPanelItem(Node item) {
        // Only the previous node loses its highlight, so at most one row carries "selected".
        if (selectedPanelItem != null) selectedPanelItem.getStyleClass().remove("selected");
        selectedPanelItem = item;
        if (item != null) {
            item.getStyleClass().add("selected");
            Object meta = item.getProperties().get("meta");
            String mLabel = meta instanceof Path p ? "Path(" + p.getFileName() + ")"
                    : meta instanceof Integer i ? "Album(" + i + ")"
                    : String.valueOf(meta);
            Log.info(() -> "[PANEL] selectPanelItem: " + mLabel);
        }
    }

    /**
     * Decides whether a row's meta stands for the active filter. Meta values use the same encoding
     * that applyFolderFilter reads.
     */
    private boolean isCurrentFilterMatch(Object meta) {
        if (meta == null) return false;
        if (filterFavorites && "__FAVORITES__".equals(meta)) return true;
        if (filterAlbumId != null && filterAlbumId == -1 && "__ALBUMS__".equals(meta)) return true;
        if (filterAlbumId != null && filterAlbumId > 0 && filterAlbumId.equals(meta)) return true;
        if (filterVirtualGroup != null && ("VG:" + filterVirtualGroup).equals(meta)) return true;
        if (filterTag != null && ("TAG:" + filterTag).equals(meta)) return true;
        if (filterScreenshot && "__SCREENSHOTS__".equals(meta)) return true;
        if (filterFolder != null && filterFolder.equals(meta)) return true;
        return false;
    }

    private void restorePanelSelection() {
        // The previous node was discarded when the panel was cleared, so the reference is dropped
        // without touching its style.
        selectedPanelItem = null;
        if (filterFolder != null) {
            Integer vgId = folderToVg.get(filterFolder);
            if (vgId != null && !expandedVgGroups.contains(vgId)) {
                expandedVgGroups.add(vgId);
                // The filtered folder sits inside a collapsed virtual group, so the group is
                // marked expanded and the whole tree is rebuilt to show its row. The nested build
                // reaches this method again with the group now expanded, so it falls through to
                // the search instead of recursing again.
                buildFolderTree();
                return;
            }
        }
        String filterDesc = filterFavorites ? "fav"
                : filterAlbumId != null ? "album(" + filterAlbumId + ")"
                : filterVirtualGroup != null ? "vg(" + filterVirtualGroup + ")"
                : filterFolder != null ? "folder(" + filterFolder.getFileName() + ")" : "none";
        Log.info(() -> "[PANEL] restorePanelSelection: filter=" + filterDesc);
        if (selectPanelItemMatchingIn(folderPanel)) return;
        Log.info(() -> "[PANEL] restorePanelSelection: no match found");
    }

    private boolean selectPanelItemMatchingIn(VBox container) {
        // Depth-first in display order, descending into nested VBoxes such as section contents and
        // group member lists. The first matching HBox wins. Rows without meta, like year headers,
        // never match.
        for (var child : container.getChildren()) {
            if (child instanceof HBox item) {
                if (isCurrentFilterMatch(item.getProperties().get("meta"))) {
                    selectPanelItem(item);
                    return true;
                }
            } else if (child instanceof VBox nested) {
                if (selectPanelItemMatchingIn(nested)) return true;
            }
        }
        return false;
    }

    private Node folderIcon(Path folderPath, int size) {
        FontIcon base = FontIcons.createFontIcon("fltral-folder-24", size);
        FolderMeta meta = folderMetas.get(folderPath);
        applyFolderColorClass(base, meta != null ? meta.color() : null);
        // The star is added only for folders with unread items. The icon is then wrapped in an
        // HBox, which restylePanelItemIcon has to look into.
        if (unreadCounts.getOrDefault(folderPath, 0) <= 0) return base;
        Label star = LabelFactory.label("★");
        star.getStyleClass().addAll("new-mark", "t-status");
        HBox c = new HBox(3, base, star);
        c.setAlignment(Pos.CENTER_LEFT);
        return c;
    }

    private void applyFolderColorClass(org.kordamp.ikonli.javafx.FontIcon fi, String color) {
        // Old color classes are removed first so recoloring does not pile up classes.
        fi.getStyleClass().removeIf(cls -> cls.startsWith("panel-folder--"));
        boolean colored = folderColor(color) != null;
        // Colored folders use the filled icon, the others the outline one.
        String literal = colored ? "fltfal-folder-24" : "fltral-folder-24";
        if (!literal.equals(fi.getIconLiteral())) {
            // The size is read before the literal changes and set again afterwards, so the icon
            // keeps the size it had.
            int size = fi.getIconSize();
            fi.setIconLiteral(literal);
            fi.setIconSize(size);
        }
        // For example, color "red" adds the class "panel-folder--red", but only when folderColor
        // returns non-null for it.
        if (colored) fi.getStyleClass().add("panel-folder--" + color);
    }

    private void restylePanelItemIcon(Node item, String color) {
        if (!(item instanceof HBox box) || box.getChildren().isEmpty()) return;
        // The first child is the folder icon: either a bare FontIcon, or the HBox that folderIcon
        // builds when a star is shown.
        Node iconNode = box.getChildren().get(0);
        org.kordamp.ikonli.javafx.FontIcon fi = iconNode instanceof org.kordamp.ikonli.javafx.FontIcon f ? f
                : iconNode instanceof HBox hb ? hb.getChildren().stream().filter(org.kordamp.ikonli.javafx.FontIcon.class::isInstance)
                        .map(org.kordamp.ikonli.javafx.FontIcon.class::cast).findFirst().orElse(null) : null;
        if (fi != null) applyFolderColorClass(fi, color);
    }
}

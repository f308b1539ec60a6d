package org.cyrafen.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.cyrafen.I18n;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.util.FileRevealer;
import org.cyrafen.util.FontIcons;
import org.cyrafen.util.Log;

public class MainController {

    @FXML private TreeView<String>   eraTree;
    @FXML private Label              statusLabel;
    private final AppSettings config = AppSettings.current();

    private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);

    // 数据
    private final TreeMap<String, List<PhotoItem>> buckets    = new TreeMap<>(Comparator.reverseOrder());
    private final Map<Path, FolderMeta>            folderMetas = new HashMap<>();
    private final Map<String, Integer>             eraCounts   = new HashMap<>();

    // 右键菜单上下文
    private Path contextMenuFolder;

    private int    contextMenuAlbumId;   // 相册右键菜单上下文
    private int    contextMenuVgId;      // 虚拟相册右键菜单上下文

    /**
     * One instance, shared by every popup of folderMenu, and filled again each time it opens.
     */
    private final Menu        addToVgMenu     = new Menu(I18n.translate("main.menu.addToVirtualGroup"));
    private final SeparatorMenuItem vgSeparator  = new SeparatorMenuItem();

    private ContextMenu folderMenu;
    private ContextMenu vgFolderMenu;
    private ContextMenu tagSectionMenu;
    private FolderColorMenu folderColorMenu;   // 文件夹着色菜单(普通 / 虚拟)
    private FolderColorMenu vgFolderColorMenu;
    private javafx.scene.Node  contextMenuFolderAnchor;
    private double contextMenuScreenX;
    private double contextMenuScreenY;

    private ContextMenu albumsRootMenu;
    private ContextMenu albumMenu;
    private ContextMenu vgMenu;
    private ContextMenu rootMenu;

    // 虚拟相册 id → 名称
    private final Map<Integer, String>    vgMap           = new LinkedHashMap<>();
    // 文件夹→所属虚拟相册映射
    private final Map<Path, Integer>      folderToVg      = new HashMap<>();

    /**
     * Above zero while the era tree is being rebuilt.
     */
    private int suppressTreeFilter;

    // ── 内部记录 ──────────────────────────────────────────────────
    /** 支持记录着色*/
    private record FolderMeta(Path path, String displayName, long sortDate, String color) {}

    private void buildEraTree() {
        // This is a counter rather than a flag so nested rebuilds work. The finally block always
        // restores it, even if building the tree throws.
        suppressTreeFilter++;
        try {
            TreeItem<String> root = new TreeItem<>(
                    I18n.translate("main.status.eraTreeRoot"),
                    FontIcons.createFontIcon("fltral-history-24", 16));
            root.setExpanded(true);
            // Cleared before the rebuild so it only holds counts for the buckets that exist now.
            eraCounts.clear();
            String lastYear = null;
            for (var entry : buckets.entrySet()) {
                // Every bucket key must begin with a 4-character year, otherwise substring throws.
                // The keys are sorted newest first, so each year gets one header, placed above its
                // months. Example: "2024-05", "2024-01", "2023-12" gives YEAR:2024, 2024-05,
                // 2024-01, YEAR:2023, 2023-12.
                String year = entry.getKey().substring(0, 4);
                if (!year.equals(lastYear)) {
                    root.getChildren().add(new TreeItem<>("YEAR:" + year));
                    lastYear = year;
                }
                root.getChildren().add(new TreeItem<>(entry.getKey(),
                        FontIcons.createFontIcon("fltral-calendar-24", 15)));
                eraCounts.put(entry.getKey(), entry.getValue().size());
            }
            eraTree.setRoot(root);
        } finally {
            suppressTreeFilter--;
        }
    }
    private void showContextMenuForMeta(Object meta, javafx.scene.Node anchor, ContextMenuEvent e) {
        Log.info(() -> "[PANEL] showContextMenuForMeta: meta="
                + (meta instanceof Path p ? "Path(" + p.getFileName() + ")"
                   : meta instanceof Integer i ? "Album(" + i + ")" : String.valueOf(meta)));

        if (meta instanceof Path folder) {
            // The folder, anchor and screen position are kept because the colour entry later opens
            // its palette at this same spot and applies the colour to this folder.
            contextMenuFolder      = folder;
            contextMenuFolderAnchor = anchor;
            contextMenuScreenX     = e.getScreenX();
            contextMenuScreenY     = e.getScreenY();
            // 虚拟相册下的文件夹使用精简菜单(无"加入虚拟相册")
            if (folderToVg.containsKey(folder)) {
                syncFolderColorSelection(vgFolderColorMenu.cells(), vgFolderColorMenu.chip());
                vgFolderMenu.show(anchor, e.getScreenX(), e.getScreenY());
            } else {
                // 动态构建"加入虚拟相册"子菜单
                folderMenu.getItems().removeAll(vgSeparator, addToVgMenu);
                addToVgMenu.getItems().clear();
                if (vgMap.isEmpty()) {
                    MenuItem none = new MenuItem(I18n.translate("main.menu.noVirtualGroups"));
                    none.setDisable(true);
                    addToVgMenu.getItems().add(none);
                } else {
                    for (var entry : vgMap.entrySet()) {
                        // Copied into a local variable so each item's action keeps its own group
                        // id.
                        int vgId = entry.getKey();
                        MenuItem item = new MenuItem(entry.getValue(),
                                FontIcons.createFontIcon("fltral-group-24", 14));
                        item.setOnAction(ev -> addFolderToVirtualGroup(vgId));
                        addToVgMenu.getItems().add(item);
                    }
                }
                folderMenu.getItems().addAll(vgSeparator, addToVgMenu);
                syncFolderColorSelection(folderColorMenu.cells(), folderColorMenu.chip());
                folderMenu.show(anchor, e.getScreenX(), e.getScreenY());
            }
        } else if ("__ALBUMS__".equals(meta)) {
            albumsRootMenu.show(anchor, e.getScreenX(), e.getScreenY());
        } else if (meta instanceof Integer albumId) {
            contextMenuAlbumId = albumId;
            albumMenu.show(anchor, e.getScreenX(), e.getScreenY());
        } else if (meta instanceof String s && s.startsWith("VG:")) {
            // The text after "VG:" must be an integer, otherwise parseInt throws
            // NumberFormatException.
            contextMenuVgId = Integer.parseInt(s.substring(3));
            vgMenu.show(anchor, e.getScreenX(), e.getScreenY());
        }
        e.consume();
    }

    // ── 文件夹着色 ──────────────────────────────────────────────
    private record FolderColor(String key, String hex) {
        String name() { return I18n.translate("main.folderColor." + key); }
    }

    /** 菜单项 + 色板弹出菜单 + 色格按钮 + 菜单项最左的色块。 */
    private record FolderColorMenu(
            MenuItem entry, ContextMenu paletteMenu,
            List<Button> cells, javafx.scene.layout.Region chip) {}

    /** 构建"文件夹颜色"菜单项及其色板弹出菜单。 */
    private FolderColorMenu buildFolderColorMenu() {
        MenuItem entry = new MenuItem(I18n.translate("main.menu.folderColor"));

        // 最左色块:跟随当前选中色,由 syncFolderColorSelection 着色
        javafx.scene.layout.Region chip = new javafx.scene.layout.Region();
        chip.getStyleClass().addAll("palette-color-chip--none", "palette-color-chip--sm");
        entry.setGraphic(chip);

        ContextMenu paletteMenu = new ContextMenu();

        // 色板各色 + 末尾一格无色
        FlowPane row = new FlowPane(8, 8);
        row.setPrefWrapLength(166);
        List<Button> cells = new ArrayList<>();
        // The loop runs one step past the palette size. The extra last cell is "no colour": its fc
        // is null and its userData is null.
        for (int i = 0; i <= FOLDER_PALETTE.size(); i++) {
            FolderColor fc = i < FOLDER_PALETTE.size() ? FOLDER_PALETTE.get(i) : null;
            javafx.scene.layout.Region swatch = new javafx.scene.layout.Region();
            swatch.getStyleClass().add(fc == null ? "palette-color-chip--none" : "palette-color-chip");
            if (fc != null) swatch.setStyle("-fx-background-color:" + fc.hex() + ";");
            javafx.scene.layout.StackPane host = fc == null
                    ? new javafx.scene.layout.StackPane(swatch,
                            FontIcons.createFontIcon("fltral-dismiss-24", 12))
                    : new javafx.scene.layout.StackPane(swatch);
            // Index 1 is the dismiss icon, which only the no-colour host has.
            if (fc == null) host.getChildren().get(1).getStyleClass().add("palette-none-cross");
            Button cell = new Button();
            cell.getStyleClass().add("palette-swatch-btn");
            cell.setGraphic(host);
            cell.setUserData(fc == null ? null : fc.key());
            Tooltip.install(host, new Tooltip(fc == null ? I18n.translate("main.folderColor.none") : fc.name()));
            // The colour is applied to whichever folder was right-clicked last. After that, only
            // the clicked cell stays marked as selected.
            cell.setOnAction(ev -> {
                if (contextMenuFolder != null)
                    setFolderColor(contextMenuFolder, fc == null ? null : fc.key());
                for (Button b : cells) b.getStyleClass().remove("palette-swatch-btn--sel");
                cell.getStyleClass().add("palette-swatch-btn--sel");
                paletteMenu.hide();
            });
            cells.add(cell);
            row.getChildren().add(cell);
        }

        MenuItem paletteHost = new MenuItem();
        paletteHost.setGraphic(row);
        paletteHost.getStyleClass().add("palette-item");
        paletteMenu.getItems().add(paletteHost);

        // 点菜单项 → 在右键位置弹出色板
        entry.setOnAction(ev -> {
            // Opens the palette at the stored right-click position, then marks the folder's
            // current colour.
            paletteMenu.show(contextMenuFolderAnchor, contextMenuScreenX, contextMenuScreenY);
            syncFolderColorSelection(cells, chip);
        });
        return new FolderColorMenu(entry, paletteMenu, cells, chip);
    }

    /** 按 contextMenuFolder 的颜色同步色板选中态 + 菜单项最左色块颜色。 */
    private void syncFolderColorSelection(List<Button> cells, javafx.scene.layout.Region chip) {
        // A folder with no FolderMeta, or with no colour, matches the no-colour cell, since both
        // userData and c are null.
        FolderMeta fm = contextMenuFolder != null ? folderMetas.get(contextMenuFolder) : null;
        String c = fm != null ? fm.color() : null;
        for (Button b : cells) {
            b.getStyleClass().remove("palette-swatch-btn--sel");
            if (Objects.equals(b.getUserData(), c))
                b.getStyleClass().add("palette-swatch-btn--sel");
        }
        FolderColor fc = folderColor(c);
        // Both chip classes are removed first, so the chip ends up with exactly one of them.
        chip.getStyleClass().removeAll("palette-color-chip", "palette-color-chip--none");
        chip.getStyleClass().add(fc != null ? "palette-color-chip" : "palette-color-chip--none");
        chip.setStyle(fc != null ? "-fx-background-color:" + fc.hex() + ";" : "");
    }

    /** 写颜色(key==null 清除):更新该文件夹的 FolderMeta 并写入数据库。 */
    private void setFolderColor(Path folder, String key) {
        FolderMeta fm = folderMetas.get(folder);
        // The record cannot be changed, so a copy holding the new key replaces it. A folder with
        // no meta only has its colour written to the database.
        if (fm != null)
            folderMetas.put(folder, new FolderMeta(fm.path(), fm.displayName(), fm.sortDate(), key));
        if (db != null) db.setFolderColor(folder.toString(), key);

        // 就地刷新:若右键作用文件夹的树项在面板上,只换图标着色即时生效
        javafx.scene.Node anchor = contextMenuFolderAnchor;
        // The icon is only restyled when the anchor node belongs to this folder. Otherwise the new
        // colour is only stored.
        boolean inPanel = anchor != null
                && folder.equals(anchor.getProperties().get("meta"));
        if (inPanel) restylePanelItemIcon(anchor, key);

        Log.info(() -> "[PANEL] setFolderColor: " + folder
                + " -> " + key
                + " inMetas=" + (fm != null) + " db=" + (db != null) + " restyle=" + inPanel);

        FolderColor fc = folderColor(key);
        // The status name falls back from the display name to the last path element, then to the
        // full path when there is no file name, as with a root.
        String name = fm != null && fm.displayName() != null ? fm.displayName()
                : folder.getFileName() != null ? folder.getFileName().toString() : folder.toString();
        statusLabel.setText(fc == null ? I18n.formatMessage("main.status.colorCleared", name)
                : I18n.formatMessage("main.status.colorSet", name, fc.name()));
    }

    private void setupFolderTreeContextMenu() {
        addToVgMenu.setGraphic(FontIcons.createFontIcon("fltral-group-24", 14));

        // 普通文件夹菜单（"加入虚拟相册"在弹出时动态填充）
        this.folderMenu = new ContextMenu();
        MenuItem openInExplorer = new MenuItem(I18n.translate("main.menu.openInExplorer"),
                FontIcons.createFontIcon("fltrmz-open-folder-24", 14));
        openInExplorer.setOnAction(e -> openFolderInExplorer());

        MenuItem copyPath = new MenuItem(I18n.translate("main.menu.copyPath"),
                FontIcons.createFontIcon("fltral-copy-24", 14));
        copyPath.setOnAction(e -> copyFolderPath());

        MenuItem renameFolder = new MenuItem(I18n.translate("main.menu.renameFolder"),
                FontIcons.createFontIcon("fltrmz-rename-24", 14));
        renameFolder.setOnAction(e -> renameFolderDialog());

        MenuItem adjustDate = new MenuItem(I18n.translate("main.menu.adjustDate"),
                FontIcons.createFontIcon("fltral-calendar-24", 14));
        adjustDate.setOnAction(e -> adjustFolderDate());

        MenuItem rebuildFolder = new MenuItem(I18n.translate("main.menu.rebuildIndex"),
                FontIcons.createFontIcon("fltral-arrow-sync-24", 14));
        rebuildFolder.setOnAction(e -> scanAndRefresh());

        // Built once for each menu, so the normal and the virtual-group menus each get their own
        // cells and chip.
        folderColorMenu = buildFolderColorMenu();

        folderMenu.getItems().addAll(
                openInExplorer, copyPath,
                new SeparatorMenuItem(),
                renameFolder, adjustDate, folderColorMenu.entry(),
                rebuildFolder
        );

        // 虚拟相册内文件夹菜单（无"加入虚拟相册"，多一个"从虚拟相册中移除"）
        vgFolderMenu = new ContextMenu();
        MenuItem vgOpenInExplorer = new MenuItem(I18n.translate("main.menu.openInExplorer"),
                FontIcons.createFontIcon("fltrmz-open-folder-24", 14));
        vgOpenInExplorer.setOnAction(e -> openFolderInExplorer());

        MenuItem vgCopyPath = new MenuItem(I18n.translate("main.menu.copyPath"),
                FontIcons.createFontIcon("fltral-copy-24", 14));
        vgCopyPath.setOnAction(e -> copyFolderPath());

        MenuItem removeFromVg = new MenuItem(I18n.translate("main.menu.removeFromVirtualGroup"),
                FontIcons.createFontIcon("fltral-dismiss-24", 14));
        removeFromVg.setOnAction(e -> removeCurrentFolderFromVirtualGroup());

        MenuItem vgRenameFolder = new MenuItem(I18n.translate("main.menu.renameFolder"),
                FontIcons.createFontIcon("fltrmz-rename-24", 14));
        vgRenameFolder.setOnAction(e -> renameFolderDialog());

        MenuItem vgAdjustDate = new MenuItem(I18n.translate("main.menu.adjustDate"),
                FontIcons.createFontIcon("fltral-calendar-24", 14));
        vgAdjustDate.setOnAction(e -> adjustFolderDate());

        MenuItem vgRebuild = new MenuItem(I18n.translate("main.menu.rebuildIndex"),
                FontIcons.createFontIcon("fltral-arrow-sync-24", 14));
        vgRebuild.setOnAction(e -> scanAndRefresh());

        vgFolderColorMenu = buildFolderColorMenu();

        vgFolderMenu.getItems().addAll(
                vgOpenInExplorer, vgCopyPath,
                new SeparatorMenuItem(),
                removeFromVg, vgRenameFolder, vgAdjustDate, vgFolderColorMenu.entry(),
                vgRebuild
        );
        // ── 标签节点:新建标签 ─────────────────────────────────────────
        this.tagSectionMenu = new ContextMenu();
        MenuItem newTag = new MenuItem(I18n.translate("main.menu.newTag"),
                FontIcons.createFontIcon("fltrmz-tag-24", 14));
        newTag.setOnAction(e -> createTag());
        tagSectionMenu.getItems().add(newTag);

        // ── 相册根节点：“新建相册” ──────────────────────────────────────
        this.albumsRootMenu = new ContextMenu();
        MenuItem newAlbum = new MenuItem(I18n.translate("main.menu.newAlbum"),
                FontIcons.createFontIcon("fltral-collections-add-24", 14));
        newAlbum.setOnAction(e -> createAlbumDialog(null));
        albumsRootMenu.getItems().add(newAlbum);

        // ── 相册节点：“重命名” / “删除” ────────────────────────────────
        this.albumMenu = new ContextMenu();
        MenuItem renameAlbum = new MenuItem(I18n.translate("main.menu.renameAlbum"),
                FontIcons.createFontIcon("fltrmz-rename-24", 14));
        // The album id is read when the item is clicked, so it uses whichever album
        // showContextMenuForMeta stored last.
        renameAlbum.setOnAction(e -> renameAlbumDialog(contextMenuAlbumId));
        MenuItem deleteAlbum = new MenuItem(I18n.translate("main.menu.deleteAlbum"),
                FontIcons.createFontIcon("fltral-delete-24", 14));
        deleteAlbum.setOnAction(e -> deleteAlbum(contextMenuAlbumId));
        albumMenu.getItems().addAll(renameAlbum, deleteAlbum);

        // ── 虚拟相册节点：“重命名” / “删除” ────────────────────────────
        this.vgMenu = new ContextMenu();
        MenuItem renameVirtualGroup = new MenuItem(
                I18n.translate("main.menu.renameVirtualGroup"),
                FontIcons.createFontIcon("fltrmz-rename-24", 14));
        // Like the album actions, this reads contextMenuVgId when clicked.
        renameVirtualGroup.setOnAction(e -> renameVirtualGroupDialog(contextMenuVgId));
        MenuItem deleteVirtualGroup = new MenuItem(
                I18n.translate("main.menu.deleteVirtualGroup"),
                FontIcons.createFontIcon("fltral-delete-24", 14));
        deleteVirtualGroup.setOnAction(e -> deleteVirtualGroup(contextMenuVgId));
        vgMenu.getItems().addAll(renameVirtualGroup, deleteVirtualGroup);

        this.rootMenu = new ContextMenu();
        MenuItem createVirtualGroup = new MenuItem(
                I18n.translate("main.menu.createVirtualGroup"),
                FontIcons.createFontIcon("fltral-group-24", 14));
        createVirtualGroup.setOnAction(e -> createVirtualGroupDialog(null));
        rootMenu.getItems().add(createVirtualGroup);
    }

    private void openFolderInExplorer() {
        Path folder = contextMenuFolder;
        if (folder == null) return;
        FileRevealer.revealWithCallback(folder, error -> {
            // A null error means the reveal worked. A failure updates the label through runLater,
            // so the change happens on the JavaFX thread.
            if (error == null) return;
            javafx.application.Platform.runLater(() ->
                    statusLabel.setText(I18n.formatMessage("main.status.openFolderFail", error)));
        });
    }

    private void copyFolderPath() {
        Path folder = contextMenuFolder;
        if (folder == null) return;
        ClipboardContent content = new ClipboardContent();
        // The clipboard gets the absolute form of the path.
        content.putString(folder.toAbsolutePath().toString());
        Clipboard.getSystemClipboard().setContent(content);
        statusLabel.setText(I18n.translate("main.status.pathCopied"));
    }

    private void renameFolderDialog() {
        if (contextMenuFolder == null) return;
        FolderMeta fm = folderMetas.get(contextMenuFolder);
        // Only folders that have a FolderMeta can be renamed; any other folder returns without
        // showing the dialog.
        if (fm == null) return;

        String oldName = contextMenuFolder.getFileName() != null
                ? contextMenuFolder.getFileName().toString()
                : contextMenuFolder.toString();
        Dialog<ButtonType> dialog = new Dialog<>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.renameFolder"));
        dialog.setHeaderText(I18n.formatMessage("main.dialog.renameFolderHeader", oldName));
        dialog.initOwner(stageOf());

        TextField nameField = new TextField(oldName);
        nameField.setPromptText(I18n.translate("main.dialog.namePrompt"));
        VBox box = new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.folderNameLabel")), nameField);
        dialog.getDialogPane().setContent(box);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(btn -> {
            if (btn != ButtonType.OK) return;
            String newName = nameField.getText().trim();
            // Blank names and unchanged names are ignored, so nothing is moved or written.
            if (newName.isEmpty() || newName.equals(oldName)) return;

            // Taken as a local copy so the rename, rollback and migration all use the folder that
            // was right-clicked, even if contextMenuFolder changes later.
            Path oldFolder = contextMenuFolder;
            Path parentFolder = oldFolder.getParent();
            Path newFolder = parentFolder.resolve(newName);

            // Read before stopWatcher, while the watch list still shows whether the old path was
            // enabled; the database rename carries that flag over to the new path.
            boolean wasWatching = config.getEnabledWatchPaths().contains(oldFolder);
            stopWatcher();     // 改名期间挂起 watcher
            // Disk first, then database: if the database step fails, the folder is moved back so
            // disk and database keep agreeing. The watcher is stopped before the move, and the
            // finally block restarts it on every path, including the early return after a failed
            // database write.
            try {
                // 先搬磁盘，再落库；落库失败则把磁盘改名回退
                Files.move(oldFolder, newFolder);
                try {
                    if (db != null)
                        db.renamePath(oldFolder.toString(), newFolder.toString(), wasWatching).join();
                } catch (RuntimeException dbEx) {
                    Log.error(() -> "[PV-RENAME] 重命名落库失败，回退磁盘改名："
                            + oldFolder + " → " + newFolder + "：" + rootCauseMessage(dbEx), dbEx);
                    boolean rollbackOk = false;
                    try {
                        Files.move(newFolder, oldFolder);
                        rollbackOk = true;
                    } catch (IOException | RuntimeException rbEx) {
                        Log.error(() -> "[PV-RENAME] 文件夹重命名落库失败且磁盘回退失败: "
                                + newFolder + " 未能改回 " + oldFolder, rbEx);
                    }
                    final String msg = rollbackOk
                        ? I18n.translate("main.status.renameFailDb")
                        : I18n.formatMessage("main.status.renameFailRevert", newName);
                    statusLabel.setText(msg);
                    return;
                }

                // 把老路径下的文件夹数据迁移到新路径
                migrateFolderData(oldFolder, newFolder, newName);
                statusLabel.setText(I18n.formatMessage("main.status.renamedFolder", newName));
            } catch (IOException ex) {
                Log.error(() -> "[PV-RENAME] 磁盘改名失败：" + oldFolder + " → " + newFolder + "：" + ex.getMessage(), ex);
                statusLabel.setText(I18n.translate("main.status.renameFailOs"));
            } finally {
                // 所有分支结束后恢复 watcher
                startWatcher();
            }
        });
    }

}

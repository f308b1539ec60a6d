package org.cyrafen.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;
import org.cyrafen.app.AppInfo;
import org.cyrafen.I18n;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.controller.cell.ViewMode;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.ui.MessageSeverity;
import org.cyrafen.util.Log;

public class MainController {

    @FXML private ScrollPane folderScroll;

    @FXML private TreeView<String> eraTree;

    @FXML private ListView<GroupRow> galleryList;

    @FXML private Label statusLabel;

    @FXML private StackPane galleryStack;

    private double rbStartX, rbStartY;
    private Rectangle rbRect;

    private final DoubleProperty tileSize = new SimpleDoubleProperty(160);

    private static final int PREFETCH_LOOKAHEAD_ROWS = 3;

    private volatile List<PhotoItem> warmupVisibleSnapshot = List.of();

    private boolean darkMode = false;
    private final Set<PhotoItem> selection = new LinkedHashSet<>();
    private PhotoItem rangeAnchor;
    private final Map<PhotoItem, List<String>> tagMap = new HashMap<>();
    private final LinkedHashSet<String> allTags = new LinkedHashSet<>();

    private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);
    private final HeicDecoder heicDecoder = new HeicDecoder(diskCache, db);
    private final ThumbnailCache thumbnails = new ThumbnailCache(heicDecoder, diskCache);
    private final AtomicBoolean scanning = new AtomicBoolean(false);

    private Integer filterAlbumId;
    private String filterTag;
    private boolean filterTimeCapsule;

    private ViewMode viewMode = ViewMode.LARGE_ICONS;
    private int tileGeneration;
    private int prefetchWatermark = -1;
    private int prefetchGeneration = -1;

    private final Map<String, Integer> eraCounts = new HashMap<>();

    private int contextMenuAlbumId;
    private int contextMenuVgId;
    private String contextMenuTagName;

    private final Map<Integer, String> albumMap = new LinkedHashMap<>();
    private final Map<Integer, Set<String>> albumPhotoPaths = new HashMap<>();
    private final Map<Integer, Integer> albumCounts = new HashMap<>();

    private final Map<Integer, String> vgMap = new LinkedHashMap<>();

    private void newAlbumDialog() {
        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.newAlbum"));
        dialog.setHeaderText(I18n.translate("main.dialog.newAlbumHeader"));
        dialog.initOwner(stageOf());

        var nameField = new TextField();
        nameField.setPromptText(I18n.translate("main.dialog.albumPrompt"));
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.albumNameLabel")), nameField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.create"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String name = nameField.getText().trim();
            if (name.isEmpty()) return;
            if (db != null) {
                // The refresh is posted to the FX thread because the creation callback may not run
                // there. The album shows up in the tree only after that callback.
                db.createAlbum(name, () -> Platform.runLater(this::refreshAlbums));
                statusLabel.setText(I18n.formatMessage("main.status.albumCreated", name));
            }
        });
    }

    private void renameAlbumDialog() {
        var oldName = albumMap.get(contextMenuAlbumId);
        if (oldName == null) return;

        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.renameAlbum"));
        dialog.setHeaderText(I18n.formatMessage("main.dialog.renameAlbumHeader", oldName));
        dialog.initOwner(stageOf());

        var nameField = new TextField(oldName);
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.newNameLabel")), nameField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String newName = nameField.getText().trim();
            // Blank input or an unchanged name does nothing. Unlike tags, there is no check
            // against other album names.
            if (newName.isEmpty() || newName.equals(oldName)) return;

            // The local name and tree are updated even when db is null, so the sidebar reflects
            // the rename regardless of persistence.
            albumMap.put(contextMenuAlbumId, newName);
            buildFolderTree();

            if (db != null) {
                db.renameAlbum(contextMenuAlbumId, newName);
            }

            statusLabel.setText(I18n.formatMessage("main.status.albumRenamed", newName));
        });
    }

    private void deleteAlbumConfirm() {
        var albumName = albumMap.get(contextMenuAlbumId);
        if (albumName == null) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        Dialogs.applyDialogStyleWithSeverity(alert, darkMode, MessageSeverity.WARNING);
        alert.setTitle(I18n.translate("main.dialog.confirmDeleteAlbum"));
        alert.setHeaderText(null);
        alert.setContentText(I18n.formatMessage("main.dialog.deleteAlbumMsg", albumName));
        alert.initOwner(stageOf());
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.delete"));
        ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        alert.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            int deletedId = contextMenuAlbumId;

            // The album is dropped from all three local maps before the index is rebuilt, so no
            // stale entry survives in the index.
            albumMap.remove(deletedId);
            albumPhotoPaths.remove(deletedId);
            albumCounts.remove(deletedId);
            rebuildAlbumIndex();

            // Null is checked first because comparing the Integer with an int unboxes it. Unboxing
            // a null would throw, and the unboxed compare is by value, not identity.
            boolean wasFiltered = filterAlbumId != null && filterAlbumId == deletedId;
            if (wasFiltered) filterAlbumId = null;

            buildFolderTree();
            // Rebuilt after clearing the filter, so a gallery showing the deleted album falls back
            // to the unfiltered view.
            rebuildGallery();

            if (db != null) {
                db.deleteAlbum(deletedId);
            }

            statusLabel.setText(I18n.formatMessage("main.status.albumDeleted", albumName));
        });
    }

    public DoubleProperty getTileSize() { return tileSize; }

    public ViewMode getViewMode() { return viewMode; }

    public boolean isTimeCapsuleMode() { return filterTimeCapsule; }

    public int getTileGeneration() { return tileGeneration; }

    public ThumbnailCache getThumbnails() { return thumbnails; }

    public HeicDecoder getHeicDecoder() { return heicDecoder; }

    public Set<PhotoItem> getSelection() { return selection; }

    public Label getStatusLabel() { return statusLabel; }

    public Map<PhotoItem, List<String>> getTagMap() { return tagMap; }

    public Map<String, Integer> getEraCounts() { return eraCounts; }

    public ListView<GroupRow> getGalleryList() { return galleryList; }

    public void setRangeAnchor(PhotoItem item) { this.rangeAnchor = item; }

    /**
     * Queues thumbnail requests for the items just below the viewport. prefetchWatermark marks how
     * far the previous call got, so repeated scroll events only request the new tail and don't
     * re-request what is already queued. Nothing is queued while a scan runs.
     */
    public void prefetchAhead(int topVisibleIndexInFlat) {
        if (scanning.get()) return;

        publishWarmupSnapshot(topVisibleIndexInFlat);

        int gen = tileGeneration;
        // Restart from the visible top when the tiles were invalidated (tileGeneration changed) or
        // the user scrolled back above the watermark. On the first call the watermark and
        // generation are both -1, so it always restarts.
        if (gen != prefetchGeneration || topVisibleIndexInFlat < prefetchWatermark) {
            prefetchGeneration = gen;
            prefetchWatermark = topVisibleIndexInFlat;
        }

        double requestSize = tileSize.get();
        // Floors stand in for the list size before layout, when height and width can still be 0.
        // Without them the row and column counts would collapse.
        double viewportH = Math.max(200, galleryList.getHeight());
        double viewportW = Math.max(400, galleryList.getWidth());

        boolean listMode = viewMode == ViewMode.DETAIL_LIST;
        int columns;
        double rowH;
        if (listMode) {
            columns = 1;
            rowH = 56;
        } else {
            double pad = 40;
            double gap = 12;
            double tileExtra = 14;
            // Same padding, gap and tile chrome as the grid layout. Example: width 1000 and tile
            // 160 give (1000 - 40 + 12) / (160 + 14 + 12) = 972 / 186, so 5 columns. Never fewer
            // than 1.
            columns = Math.max(1, (int) ((viewportW - pad + gap) / (requestSize + tileExtra + gap)));
            rowH = requestSize + 90;
        }
        int itemsPerScreen = Math.max(1, (int) (viewportH / rowH));
        // Example: height 800 with row 250 (160 + 90) gives 3 rows. 3 rows * 5 columns * 3
        // look-ahead screens = 45 items.
        int lookAheadItems = itemsPerScreen * columns * PREFETCH_LOOKAHEAD_ROWS;

        int flatSize = allPhotos().size();
        // Bounded by the list end, the look-ahead, and a hard 400 items past the top. This way one
        // call never queues an unbounded burst on very small tiles.
        int targetEnd = Math.min(
                Math.min(flatSize, topVisibleIndexInFlat + lookAheadItems),
                topVisibleIndexInFlat + 400);

        // The range is already covered, so there is nothing new to request.
        if (prefetchWatermark >= targetEnd) return;

        List<PhotoItem> flat = allPhotos();
        int start = prefetchWatermark;
        for (int i = start; i < targetEnd; i++) {
            thumbnails.requestThumbnail(flat.get(i), requestSize, "网格预取");
        }
        prefetchWatermark = targetEnd;
    }

    /**
     * Publishes a copy of the items around the viewport: 60 items back and up to 500 in all. The
     * field is volatile and the list is a fresh ArrayList, so other threads that read it see a
     * whole list that later gallery changes do not alter.
     */
    private void publishWarmupSnapshot(int topVisibleIndexInFlat) {
        List<PhotoItem> flat = allPhotos();
        int n = flat.size();
        if (n == 0) {
            // An empty gallery publishes an empty snapshot rather than keeping the previous one.
            warmupVisibleSnapshot = List.of();
            return;
        }

        int lookBackItems = 60;
        int snapshotSize = 500;
        int from = Math.max(0, topVisibleIndexInFlat - lookBackItems);
        // Clamped to n so a top index past the end yields an empty sublist instead of throwing.
        from = Math.min(from, n);
        int to = Math.min(n, from + snapshotSize);

        warmupVisibleSnapshot = new ArrayList<>(flat.subList(from, to));
    }

    private void switchTreeMode(boolean folder) {
        Log.debug(() -> "[PANEL] switchTreeMode: folderMode=" + folder);
        Node show = folder ? folderScroll : eraTree;
        Node hide = folder ? eraTree : folderScroll;
        hide.setVisible(false);
        // Unmanaged as well as invisible, so the hidden panel takes no layout space in the
        // sidebar.
        hide.setManaged(false);
        show.setVisible(true);
        show.setManaged(true);

        FadeTransition fade = new FadeTransition(Duration.millis(180), show);
        fade.setFromValue(0.35);
        fade.setToValue(1.0);
        fade.play();
        syncSidebarMenu();
    }

    // ── Rubber band / tile helpers ──

    private Node findTile(Node node) {
        Node n = node;
        // Walks up from the hit node to the enclosing tile. It stops at galleryList, so nodes
        // outside the gallery yield null.
        while (n != null && n != galleryList) {
            if (n.getStyleClass().contains("tile")) return n;
            n = n.getParent();
        }
        return null;
    }

    private PhotoItem photoOfTile(Node tile) {
        return (PhotoItem) tile.getProperties().get("photo");
    }

    private Node tileNodeFor(PhotoItem photo) {
        for (Node t : galleryList.lookupAll(".tile")) {
            // Identity match on the photo. isLayoutLive skips recycled cells that still carry the
            // photo but are hidden.
            if (photoOfTile(t) == photo && isLayoutLive(t)) return t;
        }
        return null;
    }

    private boolean isLayoutLive(Node n) {
        if (!galleryList.isVisible()) return false;
        Node a = n;
        // Every ancestor up to the list must be visible. A single hidden parent means the tile is
        // not on screen.
        while (a != null && a != galleryList) {
            if (!a.isVisible()) return false;
            a = a.getParent();
        }
        return true;
    }

    private void updateRubberBand(double curX, double curY) {
        if (rbRect == null) return;
        var p1 = galleryStack.sceneToLocal(rbStartX, rbStartY);
        var p2 = galleryStack.sceneToLocal(curX, curY);
        // Min and abs keep the width and height non-negative whichever way the user drags from the
        // start point.
        rbRect.setX(Math.min(p1.getX(), p2.getX()));
        rbRect.setY(Math.min(p1.getY(), p2.getY()));
        rbRect.setWidth(Math.abs(p2.getX() - p1.getX()));
        rbRect.setHeight(Math.abs(p2.getY() - p1.getY()));
    }

    private void applyRubberBandSelectionLive() {
        if (rbRect == null) return;
        // Band and tiles are both compared in scene coordinates, so scrolling and nesting inside
        // galleryStack do not shift the hit test.
        var band = rbRect.localToScene(rbRect.getBoundsInLocal());
        // Selection is rebuilt from scratch on every drag step. Only tiles that currently exist in
        // the list can be selected, and a tile leaving the band is deselected.
        selection.clear();
        for (Node tile : galleryList.lookupAll(".tile")) {
            var tb = tile.localToScene(tile.getBoundsInLocal());
            PhotoItem photo = photoOfTile(tile);
            if (photo != null && tb.intersects(band)) {
                selection.add(photo);
                if (!tile.getStyleClass().contains("selected")) {
                    tile.getStyleClass().add("selected");
                }
            } else {
                tile.getStyleClass().remove("selected");
            }
        }
        updateSelectLabel();
    }

    // ── Tag CRUD ──

    private void newTagDialog() {
        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.menu.newTag"));
        dialog.setHeaderText(I18n.formatMessage("main.dialog.addTagHeader", 0));
        dialog.initOwner(stageOf());

        var tagField = new TextField();
        tagField.setPromptText(I18n.translate("main.dialog.tagPrompt"));
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.tagNameLabel")), tagField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.create"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String tag = tagField.getText().trim();
            // Blank names and existing tags are ignored without feedback.
            if (tag.isEmpty() || allTags.contains(tag)) return;
            allTags.add(tag);
            if (db != null) {
                db.addTag(tag);
            }
            buildFolderTree();
            statusLabel.setText(I18n.formatMessage("main.status.tagAdded", 0, tag));
        });
    }

    private void renameTagDialog() {
        if (contextMenuTagName == null) return;
        String oldName = contextMenuTagName;

        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.renameTag"));
        dialog.setHeaderText(I18n.formatMessage("main.dialog.renameTagHeader", oldName));
        dialog.initOwner(stageOf());

        var nameField = new TextField(oldName);
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.tagNameLabel")), nameField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String newName = nameField.getText().trim();
            if (newName.isEmpty() || newName.equals(oldName)) return;
            // Renaming onto an existing tag is refused, so two tags are never merged.
            if (allTags.contains(newName)) return;
            for (var entry : tagMap.values()) {
                // Only the first occurrence in each photo's list is replaced.
                int idx = entry.indexOf(oldName);
                if (idx >= 0) entry.set(idx, newName);
            }
            allTags.remove(oldName);
            allTags.add(newName);
            // An active filter on the old name follows the rename, so the gallery does not
            // suddenly empty.
            if (oldName.equals(filterTag)) {
                filterTag = newName;
            }
            if (db != null) {
                db.renameTag(oldName, newName);
            }
            buildFolderTree();
            // Bumping tileGeneration makes cells and the next prefetch treat existing tiles as
            // stale, so tag captions are redrawn by refresh().
            tileGeneration++;
            galleryList.refresh();
            statusLabel.setText(I18n.formatMessage("main.status.tagRenamed", oldName, newName));
        });
    }

    private void deleteTagConfirm() {
        if (contextMenuTagName == null) return;
        String tagName = contextMenuTagName;

        // Counted before the dialog so the message can state how many photos lose the tag.
        int count = 0;
        for (var entry : tagMap.values()) {
            if (entry.contains(tagName)) count++;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        Dialogs.applyDialogStyleWithSeverity(alert, darkMode, MessageSeverity.WARNING);
        alert.setTitle(I18n.translate("main.dialog.confirmDeleteTag"));
        alert.setHeaderText(null);
        alert.setContentText(I18n.formatMessage("main.dialog.deleteTagMsg", tagName, count));
        alert.initOwner(stageOf());
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.delete"));
        ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        int finalCount = count;
        alert.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            Iterator<Map.Entry<PhotoItem, List<String>>> it = tagMap.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                // A photo whose last tag this was is dropped from tagMap entirely instead of
                // keeping an empty list.
                if (entry.getValue().remove(tagName) && entry.getValue().isEmpty()) {
                    it.remove();
                }
            }
            allTags.remove(tagName);
            // The gallery is rebuilt only when it was filtered by the deleted tag. Otherwise
            // refresh() below is enough.
            if (tagName.equals(filterTag)) {
                filterTag = null;
                rebuildGallery();
            }
            if (db != null) {
                db.deleteTag(tagName);
            }
            buildFolderTree();
            tileGeneration++;
            galleryList.refresh();
            statusLabel.setText(I18n.formatMessage("main.status.tagDeleted", tagName, finalCount));
        });
    }

    // ── Virtual group dialogs ──

    private void createVirtualGroupDialog() {
        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.dialog.createVg"));
        dialog.setHeaderText(I18n.translate("main.dialog.createVgHeader"));
        dialog.initOwner(stageOf());

        var nameField = new TextField();
        nameField.setPromptText(I18n.translate("main.dialog.vgPrompt"));
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.vgNameLabel")), nameField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.create"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String name = nameField.getText().trim();
            if (name.isEmpty()) return;
            if (db != null) {
                // As with albums, the group appears only once the callback has refreshed the
                // groups on the FX thread.
                db.createVirtualGroup(name, () -> Platform.runLater(this::refreshVirtualGroups));
                statusLabel.setText(I18n.formatMessage("main.status.vgCreated", name));
            }
        });
    }

    private void renameVirtualGroupDialog() {
        var oldName = vgMap.get(contextMenuVgId);
        if (oldName == null) return;

        var dialog = new Dialog<ButtonType>();
        themeDialog(dialog);
        dialog.setTitle(I18n.translate("main.menu.renameVirtualGroup"));
        dialog.setHeaderText(I18n.translate("main.dialog.createVgHeader"));
        dialog.initOwner(stageOf());

        var nameField = new TextField(oldName);
        dialog.getDialogPane().setContent(
                new VBox(10, LabelFactory.fieldLabel(I18n.translate("main.dialog.vgNameLabel")), nameField));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        dialog.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            String newName = nameField.getText().trim();
            if (newName.isEmpty() || newName.equals(oldName)) return;

            // Local state changes first, so the tree shows the new name even without a database.
            vgMap.put(contextMenuVgId, newName);
            buildFolderTree();

            if (db != null) {
                db.renameVirtualGroup(contextMenuVgId, newName);
            }

            statusLabel.setText(I18n.formatMessage("main.status.vgRenamed", newName));
        });
    }

}

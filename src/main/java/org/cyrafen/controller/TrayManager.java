/*
 * Manages a scrollable strip of photo tiles and keeps its badge, hint, arrow buttons and toolbar
 * buttons in step with how many tiles it holds. The constructor only stores references; init wires
 * sizing, the overflow check, the arrow scrolling and the drag-and-drop handlers, so none of these
 * work until it runs. Tiles come from addTile, either directly, through addSelection or from a
 * drop, and each tile keeps its path string in its "path" property while trayPathIndex holds the
 * same strings to reject duplicates. Each removal path also clears the single tracked tile
 * selection when needed and then calls updateState.
 */
package org.cyrafen.controller;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ThumbnailCache;
import org.cyrafen.ui.PhotoStatusHelper;
import org.cyrafen.util.FontIcons;

/**
 * Owns the selection tray: the thumbnail strip, its badge, the scroll-arrow logic and the
 * enabled state of its toolbar buttons (favorite / export / more / clear).
 */
final class TrayManager {

    private final ScrollPane trayScroll;
    private final HBox trayBar;
    private final HBox trayBadgeBox;
    private final Button trayLeftBtn;
    private final Button trayRightBtn;
    private final HBox trayTiles;
    private final Label trayHint;
    private final Label trayBadgeLabel;
    private final Button favTrayBtn;
    private final Button exportTrayBtn;
    private final MenuButton trayMoreBtn;
    private final Button clearTrayBtn;
    private final Label statusLabel;

    /**
     * Looked up with Path.of of a tile's stored string, so a lookup only succeeds when the
     * re-parsed path equals the key.
     */
    private final Map<Path, PhotoItem> byPath;
    /**
     * A dropped item is removed from this shared set, while addSelection only reads a copy of it.
     */
    private final Set<PhotoItem> selection;
    private final ThumbnailCache thumbnails;
    private final java.util.function.Consumer<String> infoDialog;

    private final Runnable syncSelectionStyles;
    private final Runnable updateSelectLabel;

    /**
     * Holds the same strings as the tiles' "path" properties and is updated alongside them on
     * every add, remove, clear and rename, so addTile can reject duplicates without scanning the
     * tiles.
     */
    private final Set<String> trayPathIndex = new java.util.LinkedHashSet<>();
    /**
     * Held in a field because a binding observes its dependencies only weakly and must stay
     * reachable for its listener to keep firing.
     */
    private BooleanBinding trayOverflow;
    /**
     * selectedTile and the tile's own selProp in tileSelected are set together and are both null
     * when no tile is selected.
     */
    private Node selectedTile;
    private BooleanProperty tileSelected;

    TrayManager(ScrollPane trayScroll, HBox trayBar, HBox trayBadgeBox, Button trayLeftBtn,
                Button trayRightBtn, HBox trayTiles, Label trayHint, Label trayBadgeLabel,
                Button favTrayBtn, Button exportTrayBtn, MenuButton trayMoreBtn, Button clearTrayBtn,
                Label statusLabel, Map<Path, PhotoItem> byPath, Set<PhotoItem> selection,
                ThumbnailCache thumbnails, java.util.function.Consumer<String> infoDialog,
                Runnable syncSelectionStyles, Runnable updateSelectLabel) {
        this.trayScroll = trayScroll;
        this.trayBar = trayBar;
        this.trayBadgeBox = trayBadgeBox;
        this.trayLeftBtn = trayLeftBtn;
        this.trayRightBtn = trayRightBtn;
        this.trayTiles = trayTiles;
        this.trayHint = trayHint;
        this.trayBadgeLabel = trayBadgeLabel;
        this.favTrayBtn = favTrayBtn;
        this.exportTrayBtn = exportTrayBtn;
        this.trayMoreBtn = trayMoreBtn;
        this.clearTrayBtn = clearTrayBtn;
        this.statusLabel = statusLabel;
        this.byPath = byPath;
        this.selection = selection;
        this.thumbnails = thumbnails;
        this.infoDialog = infoDialog;
        this.syncSelectionStyles = syncSelectionStyles;
        this.updateSelectLabel = updateSelectLabel;
    }

    void init() {
        // Keeping minimum size at preferred size stops these controls from shrinking when the bar
        // is narrow; the tile strip scrolls instead.
        for (Region column : new Region[]{trayBadgeBox, favTrayBtn, exportTrayBtn, trayMoreBtn, clearTrayBtn, trayHint, trayLeftBtn, trayRightBtn}) {
            column.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        }
        // Give the tray buttons a fixed 32px height.
        for (Region btn : new Region[]{favTrayBtn, exportTrayBtn, clearTrayBtn}) {
            btn.setPadding(new Insets(0, 14, 0, 14));
            btn.setMinHeight(32);
            btn.setPrefHeight(32);
            btn.setMaxHeight(32);
        }
        // The menu button gets the same 32px height but keeps its own padding.
        trayMoreBtn.setMinHeight(32);
        trayMoreBtn.setPrefHeight(32);
        trayMoreBtn.setMaxHeight(32);

        // Overflow means the tiles' preferred width exceeds the viewport by more than 80px: tiles
        // 600 and viewport 500 give 100, so the arrows appear, while 560 gives 60 and they stay
        // hidden.
        trayOverflow = Bindings.createBooleanBinding(
                () -> trayTiles.prefWidth(-1) - trayScroll.getViewportBounds().getWidth() > 80,
                trayTiles.widthProperty(), trayScroll.viewportBoundsProperty());
        // Managed is toggled with visibility so hidden arrows take no layout space, and
        // syncTrayArrows runs last because it does nothing while the arrows are invisible.
        trayOverflow.addListener((o, was, now) -> {
            trayLeftBtn.setVisible(now);
            trayLeftBtn.setManaged(now);
            trayRightBtn.setVisible(now);
            trayRightBtn.setManaged(now);
            syncTrayArrows();
        });
        trayScroll.hvalueProperty().addListener((o, was, now) -> syncTrayArrows());
        trayLeftBtn.setOnAction(e -> scrollTrayBy(-1));
        trayRightBtn.setOnAction(e -> scrollTrayBy(1));

        // Drop target: accept dragged library paths into the tray.
        trayBar.setOnDragEntered(e -> {
            // The class is added only once, since drag-entered can fire again before drag-exited.
            if (accepts(e.getDragboard()) && !trayBar.getStyleClass().contains("drag-over"))
                trayBar.getStyleClass().add("drag-over");
        });
        trayBar.setOnDragExited(e -> trayBar.getStyleClass().remove("drag-over"));
        trayBar.setOnDragOver(e -> {
            // The event is consumed even when nothing is accepted, so no parent handler sees it.
            if (accepts(e.getDragboard())) e.acceptTransferModes(TransferMode.COPY);
            e.consume();
        });
        trayBar.setOnDragDropped(e -> {
            trayBar.getStyleClass().remove("drag-over");
            Dragboard db = e.getDragboard();
            List<Path> paths = new ArrayList<>();
            String joined = db.hasString() ? db.getString() : null;
            if (joined != null && !joined.isBlank()) {
                // The string is read as one path per line, and a line that Path.of rejects is
                // skipped.
                for (String line : joined.split("\n")) {
                    try { paths.add(Path.of(line)); } catch (Exception ignore) { }
                }
            }
            // Counting tiles before the loop makes added exclude duplicates: three matched paths
            // with one already in the strip give matched 3 but added 2.
            int queueBefore = trayTiles.getChildren().size();
            int matched = 0, outside = 0;
            for (Path p : paths) {
                PhotoItem item = byPath.get(p);
                if (item == null) { outside++; continue; }
                matched++;
                addTile(item);
                // A matched item leaves the selection even if addTile rejected it as a duplicate,
                // so both callbacks below refresh the selection display.
                selection.remove(item);
            }
            // The drop counts as completed only when at least one path belonged to the library.
            e.setDropCompleted(matched > 0);
            if (matched > 0) {
                int added = trayTiles.getChildren().size() - queueBefore;
                if (added > 0) statusLabel.setText(I18n.formatMessage("main.status.addedToTray", added));
                syncSelectionStyles.run();
                updateSelectLabel.run();
            }
            // When some paths matched and others did not, this message replaces the added count.
            if (outside > 0)
                statusLabel.setText(I18n.formatMessage("main.status.trayDroppedNotInLibrary", outside));
            e.consume();
        });
    }

    /**
     * Any string is allowed while dragging; whether its paths are in the library is checked only
     * on drop.
     */
    private static boolean accepts(Dragboard db) { return db.hasString(); }

    private void syncTrayArrows() {
        if (!trayLeftBtn.isVisible()) return;
        // The 0.005 margins treat positions very close to either end as the end.
        trayLeftBtn.setDisable(trayScroll.getHvalue() <= 0.005);
        trayRightBtn.setDisable(trayScroll.getHvalue() >= 0.995);
    }

    /**
     * One click moves by one viewport width as a fraction of the scrollable range: content 1000
     * and viewport 400 give a step of 400 / 600 ≈ 0.667, so from 0 the first click reaches 0.667
     * and the next is clamped to 1.
     */
    private void scrollTrayBy(double dir) {
        double content = trayTiles.prefWidth(-1);
        double viewport = trayScroll.getViewportBounds().getWidth();
        // Also avoids dividing by zero or a negative range when everything fits.
        if (content <= viewport) return;
        double next = trayScroll.getHvalue() + dir * (viewport / (content - viewport));
        trayScroll.setHvalue(Math.min(1, Math.max(0, next)));
    }

    void addSelection() {
        if (selection.isEmpty()) { infoDialog.accept(I18n.translate("common.noFilesSelected")); return; }
        int before = trayTiles.getChildren().size();
        // Unlike a drop, this leaves the selection unchanged.
        for (PhotoItem p : new ArrayList<>(selection)) addTile(p);
        int added = trayTiles.getChildren().size() - before;
        // Replaces the per-tile messages from addTile, and reports 0 when every selected item was
        // already present.
        statusLabel.setText(I18n.formatMessage("main.status.addedToTray", added));
    }

    /**
     * The path string decides duplicates, so a rejected item changes only the status text.
     */
    void addTile(PhotoItem photo) {
        if (!trayPathIndex.add(photo.path().toString())) {
            statusLabel.setText(I18n.formatMessage("main.status.alreadyInTray", photo.name()));
            return;
        }
        // A StackPane so the close badge can overlay the thumbnail in the corner.
        StackPane mini = new StackPane();
        mini.getStyleClass().add("tray-tile");
        // collectItems, removeTile, removeByPaths and renamePath all find the tile's source
        // through this property.
        mini.getProperties().put("path", photo.path().toString());
        // Category-colour gradient backdrop, shown even before (or without) a real thumbnail.
        Region thumbBg = new Region();
        // Audio items use their own colour; the second gradient stop is the same colour darkened
        // by 35%.
        String tileColor = photo.audio() ? photo.audioColor() : photo.placeholderColor();
        thumbBg.setStyle("-fx-background-color: linear-gradient(to bottom right, "
            + tileColor + ", derive(" + tileColor + ", -35%));"
            + "-fx-background-radius: 6;");
        FontIcon icon = new FontIcon(photo.video() ? "fltrmz-play-24" : photo.audio() ? "fltrmz-music-note-24" : "fltral-image-24");
        icon.getStyleClass().add("tray-icon");
        ImageView thumb = new ImageView();
        thumb.setFitWidth(68);
        thumb.setFitHeight(68);
        thumb.setPreserveRatio(true);
        thumb.setSmooth(true);
        // The image stays hidden behind the icon until a loader delivers an image that is non-null
        // and not in error.
        thumb.setVisible(false);
        thumb.setRotate(photo.totalDisplayRotation());
        mini.getChildren().addAll(thumbBg, icon, thumb);
        StackPane close = new StackPane(FontIcons.createFontIcon("fltral-dismiss-24", 12));
        close.getStyleClass().add("tray-close-badge");
        close.setPrefSize(18, 18);
        close.setMinSize(18, 18);
        close.setCursor(Cursor.HAND);
        StackPane.setAlignment(close, Pos.TOP_RIGHT);
        mini.getChildren().add(close);
        mini.setPrefSize(68, 68);
        // HEIC is checked before the plain image case, since a HEIC item also reports image().
        if (photo.image() && photo.heic()) {
            thumbnails.loadHeicThumbnail(photo, 68, img -> {
                if (img != null && !img.isError()) {
                    thumb.setImage(img); thumb.setVisible(true); icon.setVisible(false);
                }
            });
        } else if (photo.webp()) {
            thumbnails.loadWebpThumbnail(photo, 68, img -> {
                if (img != null && !img.isError()) {
                    thumb.setImage(img); thumb.setVisible(true); icon.setVisible(false);
                }
            });
        } else if (photo.image()) {
            thumbnails.loadThumbnail(photo, 68, img -> {
                if (img != null && !img.isError()) {
                    thumb.setImage(img); thumb.setVisible(true); icon.setVisible(false);
                }
            });
        } else if (photo.video()) {
            // Protected videos get a warning icon and tooltip instead of a thumbnail.
            if (PhotoStatusHelper.isDrmProtected(photo)) {
                PhotoStatusHelper.setWarningIcon(icon, photo);
                PhotoStatusHelper.installTooltip(mini, photo);
            } else {
                thumbnails.loadVideoThumbnail(photo, img -> {
                    if (img != null && !img.isError()) {
                        thumb.setImage(img); thumb.setVisible(true); icon.setVisible(false);
                    }
                });
            }
        }
        // audio keeps the icon (no thumbnail for it)
        BooleanProperty selProp = new SimpleBooleanProperty(false);
        // Reveal the close badge while hovering the tile or while the tile is selected.
        close.visibleProperty().bind(mini.hoverProperty().or(selProp));
        // Left-click selects the tile.
        mini.setOnMouseClicked(e -> { if (e.getButton() == MouseButton.PRIMARY) selectTile(mini, selProp, photo); });
        // Protected tiles already got their tooltip above; others show the name.
        if (!PhotoStatusHelper.isDrmProtected(photo))
            Tooltip.install(mini, new Tooltip(photo.name()));
        // Consuming the click stops it from reaching the tile's own handler, which would otherwise
        // select the tile being removed.
        close.setOnMouseClicked(e -> {
            removeTile(mini);
            statusLabel.setText(I18n.formatMessage("main.status.removedFromTray", photo.name()));
            e.consume();
        });
        MenuItem remove = new MenuItem(I18n.translate("main.menu.removeFromTray"), FontIcons.createFontIcon("fltral-dismiss-24", 14));
        remove.setOnAction(e -> { removeTile(mini); statusLabel.setText(I18n.formatMessage("main.status.removedFromTray", photo.name())); });
        ContextMenu trayMenu = new ContextMenu(remove);
        mini.setOnContextMenuRequested(e -> {
            // Selecting first keeps the highlighted tile and the menu's target the same.
            selectTile(mini, selProp, photo);   // right-click also selects the tile
            trayMenu.show(mini, e.getScreenX(), e.getScreenY());
            e.consume();
        });
        trayTiles.getChildren().add(mini);
        updateState();
        statusLabel.setText(I18n.formatMessage("main.status.addedToTrayItem", photo.name()));
        // Deferred so the scroll to the end happens after layout has added the new tile's width.
        Platform.runLater(() -> trayScroll.setHvalue(1));
    }

    void clear() {
        trayTiles.getChildren().clear();
        trayPathIndex.clear();
        // Tiles are gone, so the stored selection reference must be dropped too.
        clearTileSelection();
        updateState();
        statusLabel.setText(I18n.translate("main.status.trayCleared"));
    }

    /**
     * Returns items in tile order, skipping tiles without a path and paths no longer in byPath.
     */
    List<PhotoItem> collectItems() {
        List<PhotoItem> items = new ArrayList<>();
        for (Node node : trayTiles.getChildren()) {
            Object key = node.getProperties().get("path");
            if (key == null) continue;
            PhotoItem photo = byPath.get(Path.of(key.toString()));
            if (photo != null) items.add(photo);
        }
        return items;
    }

    int tileCount() { return trayTiles.getChildren().size(); }

    /** Drop tiles whose source paths just went away. */
    void removeByPaths(java.util.Set<String> removedPaths) {
        // Tile paths are compared in absolute form, so the set must hold absolute path strings,
        // while the index entry removed is the stored string.
        trayTiles.getChildren().removeIf(node -> {
            Object key = node.getProperties().get("path");
            if (key == null) return false;
            if (removedPaths.contains(Path.of(key.toString()).toAbsolutePath().toString())) {
                trayPathIndex.remove(key.toString());
                // Cleared before the node leaves the list so no reference to a removed tile
                // remains.
                if (node == selectedTile) clearTileSelection();
                return true;
            }
            return false;
        });
        updateState();
    }

    /** Rewrite a tile's recorded source path after the file was renamed on disk. */
    void renamePath(String oldKey, String newKey) {
        // The index changes only if it held the old key; tiles match by exact string, and
        // updateState is not needed because the count stays the same.
        if (trayPathIndex.remove(oldKey)) trayPathIndex.add(newKey);
        for (Node n : trayTiles.getChildren()) {
            Object key = n.getProperties().get("path");
            if (oldKey.equals(key)) n.getProperties().put("path", newKey);
        }
    }

    private void removeTile(Node mini) {
        trayTiles.getChildren().remove(mini);
        Object key = mini.getProperties().get("path");
        if (key != null) trayPathIndex.remove(key.toString());
        // Removing the selected tile also clears tileSelected, so the next selection starts clean.
        if (mini == selectedTile) clearTileSelection();
        updateState();
    }

    private void selectTile(Node mini, BooleanProperty selProp, PhotoItem photo) {
        // Selecting the current tile again changes nothing, including the status text.
        if (mini == selectedTile) return;
        clearTileSelection();
        selProp.set(true);
        // The contains check keeps the style class from being added twice.
        if (!mini.getStyleClass().contains("tray-selected")) mini.getStyleClass().add("tray-selected");
        selectedTile = mini;
        tileSelected = selProp;
        statusLabel.setText(I18n.formatMessage("main.status.trayTileSelected", photo.name()));
    }

    private void clearTileSelection() {
        if (selectedTile != null) selectedTile.getStyleClass().remove("tray-selected");
        if (tileSelected != null) tileSelected.set(false);
        tileSelected = null;
        selectedTile = null;
    }

    private void updateState() {
        int count = trayTiles.getChildren().size();
        // An empty strip shows the plain badge and the hint and disables all four toolbar buttons;
        // any tile hides the hint and enables them.
        trayBadgeLabel.setText(count == 0 ? I18n.translate("main.status.trayBadge") : I18n.formatMessage("main.status.trayBadgeCount", count));
        trayHint.setVisible(count == 0);
        trayHint.setManaged(count == 0);
        favTrayBtn.setDisable(count == 0);
        exportTrayBtn.setDisable(count == 0);
        trayMoreBtn.setDisable(count == 0);
        clearTrayBtn.setDisable(count == 0);
    }
}

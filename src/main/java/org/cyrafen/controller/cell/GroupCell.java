/*
 * Renders one gallery group as a list cell: an optional header with title and count above a
 * wrapping FlowPane of photo, video and audio tiles. Each tile's size, icon scale, disc radii and
 * clip are bound to the controller's tile-size property, so most of its geometry follows tile-size
 * changes without a rebuild. Thumbnails arrive through controller loader callbacks; until then,
 * image and video tiles show a shimmer band. All bands follow one static, reference-counted
 * AnimationTimer, and bands are released when tiles are revealed or rebuilt. Selection, favorites,
 * preview, context menu and drag are handed to the controller, and one static Tooltip is shared by
 * every tile, its text set on mouse entry.
 */
package org.cyrafen.controller.cell;

import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.controller.MainController;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.PhotoStatusHelper;
import org.cyrafen.I18n;
import org.cyrafen.util.Log;

/**
 * The ListView reuses one instance across many rows, so the fields below describe whatever row was
 * rendered last and must be reset or compared on each update.
 */
public class GroupCell extends ListCell<GroupRow> {

    private final VBox box = new VBox(8);
    private final HBox header = new HBox(8);
    private final Region accentBar = new Region();
    private final Label title = new Label();
    private final Label count = new Label();
    /**
     * Twelve pixels of horizontal and vertical gap between tiles.
     */
    private final FlowPane flow = new FlowPane(12, 12);
    // cell 复用缓存字段: updateItem 仅在首次绑定或数据变化时才重建 tile, 跳过重复渲染.
    private static final Tooltip SHARED_TIP = new Tooltip();
    static { SHARED_TIP.setShowDelay(Duration.millis(400)); }
    /**
     * Row last rendered into the flow, or null after an empty update; with lastGeneration it
     * decides whether updateItem may skip the rebuild.
     */
    private GroupRow lastGroup;
    /**
     * Starts at -1, but the first update rebuilds anyway because lastGroup is still null.
     */
    private int lastGeneration = -1;

    private final MainController ctrl;

    /* ---- 媒体格占位扫光: 单一时钟 ----
       所有媒体格共用同一 AnimationTimer, 每帧更新一次 SHIMMER_TICK (0~1, 随时间向前推进);
       各格通过 listener 按当前相位更新 translateX, 所有光带同步从左到右划过.
       timer 引用计数, 没有扫光格时停止. */
    private static final DoubleProperty SHIMMER_TICK = new SimpleDoubleProperty();
    /**
     * Fraction of the current sweep, kept in [0, 1); listeners read this field directly rather
     * than the property's new value.
     */
    private static double shimmerPhase = 0;
    /**
     * Number of live shimmer bands; the timer exists only while this is above zero.
     */
    private static int shimmerRefs = 0;
    private static AnimationTimer shimmerTimer;
    /**
     * Only the transition from zero to one reference creates and starts a timer; later calls just
     * raise the count. Synchronized on the class, so the counter stays consistent across callers.
     */
    private static synchronized void startShimmerEngine() {
        if (++shimmerRefs > 1) return;
        shimmerTimer = new AnimationTimer() {
            // Frame timestamps are in nanoseconds; -1 makes the first frame only record its time,
            // so no phase jump comes from an unknown previous frame.
            private long last = -1;
            @Override public void handle(long now) {
                if (last >= 0) {
                    // 1.5 seconds per sweep.
                    shimmerPhase = (shimmerPhase + (now - last) / 1_500_000_000.0) % 1.0;
                    SHIMMER_TICK.set(shimmerPhase);
                }
                last = now;
            }
        };
        shimmerTimer.start();
    }
    /**
     * At zero references the timer is stopped and dropped, and the count is clamped so extra calls
     * cannot push it negative; shimmerPhase keeps its last value.
     */
    private static synchronized void stopShimmerEngine() {
        if (--shimmerRefs <= 0) {
            if (shimmerTimer != null) { shimmerTimer.stop(); shimmerTimer = null; }
            shimmerRefs = 0;
        }
    }

    /**
     * Builds the fixed header and container once per cell; tiles are added later, in updateItem.
     */
    public GroupCell(MainController ctrl) {
        this.ctrl = ctrl;

        accentBar.getStyleClass().add("accent-bar");
        accentBar.setPrefSize(4, 18);
        title.getStyleClass().addAll("group-title", "t-title");
        count.getStyleClass().addAll("group-count", "t-aux");

        // The growing spacer pushes the count label to the right edge of the header.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        header.getChildren().addAll(accentBar, title, spacer, count);
        header.getStyleClass().add("group-header");
        header.setAlignment(Pos.CENTER_LEFT);

        box.getChildren().addAll(header, flow);
        box.getStyleClass().add("group-box");

        // 响应式流式换行: 绑定到列表控件宽度, 收窄窗口时分组内图块自动换行.
        flow.prefWrapLengthProperty().bind(ctrl.getGalleryList().widthProperty().subtract(50));
        // The graphic is set once here; empty rows hide the box instead of clearing the graphic.
        setGraphic(box);
    }

    @Override
    protected void updateItem(GroupRow row, boolean empty) {
        super.updateItem(row, empty);
        // Forgetting lastGroup guarantees that the next non-empty row is rebuilt.
        if (empty || row == null) { box.setVisible(false); lastGroup = null; return; }
        box.setVisible(true);

        // The header shows only in timeline view or time-capsule mode and only for a non-empty
        // title; unmanaging it means a hidden header takes no layout space.
        boolean showHeader = (ctrl.getViewMode() == ViewMode.TIMELINE || ctrl.isTimeCapsuleMode())
                && !row.title().isEmpty();
        header.setVisible(showHeader);
        header.setManaged(showHeader);

        // 同一分组且 tile 代号未变时跳过重建.
        if (lastGroup != null
                && lastGeneration == ctrl.getTileGeneration()
                && !flow.getChildren().isEmpty()
                && row.title().equals(lastGroup.title())
                && row.photos().equals(lastGroup.photos())) {
            return;
        }
        // 重绘前回收本格占位扫光的各个 listener 与时钟引用, 防复用泄漏累积.
        for (Node stale : flow.getChildren()) {
            releaseShimmers(stale);
        }
        lastGroup = row;
        lastGeneration = ctrl.getTileGeneration();
        title.setText(row.title());
        // The count shows row.total() rather than the number of tiles built here.
        count.setText(I18n.formatMessage("main.gallery.groupCount", row.total()));

        // One tile per photo, in list order, replacing all previous children.
        flow.getChildren().setAll(row.photos().stream().map(this::buildTile).toList());

        // diagnostic: log layout data
        final int ts = (int) ctrl.getTileSize().get();
        final int fixedCell = (int) ctrl.getGalleryList().getFixedCellSize();
        final int listW = (int) ctrl.getGalleryList().getWidth();
        Log.info(() -> "[PV-GRID] GroupCell.updateItem: group='" + row.title()
                + "' photos=" + row.photos().size()
                + " flowW=" + (int) flow.getWidth()
                + " flowPrefWrapLen=" + (int) flow.getPrefWrapLength()
                + " listW=" + listW
                + " tileSize=" + ts
                + " fixedCell=" + fixedCell);
        // post-layout check
        Platform.runLater(() -> {
            double fh = flow.getHeight();
            double th = flow.getChildren().isEmpty() ? 0 : flow.getChildren().get(0).getLayoutBounds().getHeight();
            double tw = flow.getChildren().isEmpty() ? 0 : flow.getChildren().get(0).getLayoutBounds().getWidth();
            if (fh > 0) {
                Log.info(() -> "[PV-GRID] FlowPane实测: flowH=" + (int) fh + " tileH=" + (int) th + " tileW=" + (int) tw
                        + " ts=" + ts + " fixedCell=" + fixedCell + " listW=" + listW
                        + " contentAvail=" + (fixedCell - 14));
            }
        });

        // prefetch from the index of this group's first photo
        int absIdx = ctrl.getGalleryList().getItems().indexOf(row);
        if (absIdx >= 0) {
            var items = ctrl.getGalleryList().getItems();
            int cellStart = 0;
            for (int i = 0; i < absIdx; i++) cellStart += items.get(i).photos().size();
            ctrl.prefetchAhead(cellStart);
        }
    }

    /**
     * Builds the tile as a VBox: a square thumb StackPane, the heart and name row, and an optional
     * tag row, with each handler closing over this photo and tile.
     */
    private VBox buildTile(PhotoItem photo) {
        String color = photo.placeholderColor();

        Region thumbBg;
        thumbBg = new Region();
        thumbBg.getStyleClass().add("thumb-bg");

        // Video/audio tiles use their CSS background; photos get a gradient from their placeholder color
        if (photo.video()) {
            thumbBg.getStyleClass().add("video-bg");
        } else if (photo.audio()) {
            thumbBg.getStyleClass().add("audio-bg");
        } else {
            // Still images get a diagonal gradient from the placeholder colour to a version 35%
            // darker.
            thumbBg.setStyle("-fx-background-color: linear-gradient(to bottom right, " + color + ", derive(" + color + ", -35%));");
        }
        thumbBg.prefWidthProperty().bind(ctrl.getTileSize());
        thumbBg.prefHeightProperty().bind(ctrl.getTileSize());
        String iconName = photo.video() ? "fltrmz-play-24"
                : photo.audio() ? "fltrmz-music-note-24"
                : "fltral-image-24";

        FontIcon icon = new FontIcon(iconName);
        icon.setIconSize(48);
        icon.getStyleClass().add("thumb-icon");
        if (photo.audio()) icon.getStyleClass().add("audio-icon");

        // placeholder icon scales with tile size (clamp floor keeps it visible at small tiles)
        javafx.beans.binding.DoubleBinding iconScale = photo.audio()
                ? Bindings.createDoubleBinding(() -> Math.max(0.55, ctrl.getTileSize().get() * 0.38 / 48.0), ctrl.getTileSize())
                : Bindings.createDoubleBinding(() -> Math.max(0.5, ctrl.getTileSize().get() / 3.0 / 48.0), ctrl.getTileSize());
        icon.scaleXProperty().bind(iconScale);
        icon.scaleYProperty().bind(iconScale);

        // for video: hide play icon; show frame preview after load
        if (photo.video()) icon.setVisible(false);

        // for audio: vinyl with color
        Circle discGroove = null, discLabel = null;
        if (photo.audio()) {
            discGroove = new Circle();
            // The groove uses 38% of the tile size and the coloured label 30%, so a 120 px tile
            // gives radii of 45.6 and 36.
            discGroove.radiusProperty().bind(ctrl.getTileSize().multiply(0.38));
            discGroove.getStyleClass().add("audio-disc-groove");
            discLabel = new Circle();
            discLabel.radiusProperty().bind(ctrl.getTileSize().multiply(0.30));
            discLabel.setStyle("-fx-fill: " + photo.audioColor() + ";");
        }

        // Child order matters: for image and video tiles the background sits at index 0 and the
        // icon at 1, which createShimmerOverlay relies on when it inserts at index 2.
        StackPane thumb = photo.audio()
                ? new StackPane(discGroove, discLabel, icon)
                : new StackPane(thumbBg, icon);
        thumb.getStyleClass().add("thumb");
        thumb.prefWidthProperty().bind(ctrl.getTileSize());
        thumb.prefHeightProperty().bind(ctrl.getTileSize());

        // Captured once at build time, so the tooltip keeps the photo's text from when the tile
        // was built.
        String tip = (photo.image()
                ? photo.name() + "\n" + I18n.translate("cell.tip.captured") + photo.capturedText() + " · " + photo.sizeText()
                : photo.name() + "\n" + I18n.translate("cell.tip.doubleClickPlay") + photo.sizeText());
        // 共享 tooltip: 鼠标进入时写入内容.
        thumb.setOnMouseEntered(e -> SHARED_TIP.setText(tip));
        // Because one Tooltip instance serves every node, each node rewrites its text on mouse
        // entry before it appears.
        Tooltip.install(thumb, SHARED_TIP);

        // 占位扫光: 图片/视频格加一条由 SHIMMER_TICK 驱动平移的条带, 缩略图到达后移除.
        Region shimmerOverlay = (photo.image() || photo.video()) ? createShimmerOverlay(thumb) : null;

        if (photo.image()) {
            ImageView imgView = new ImageView();
            imgView.getStyleClass().add("thumb-img");
            imgView.fitWidthProperty().bind(ctrl.getTileSize());
            imgView.fitHeightProperty().bind(ctrl.getTileSize());
            imgView.setPreserveRatio(true);
            imgView.setSmooth(true);
            // The view stays hidden until revealImage supplies an image, so the placeholder and
            // shimmer show first.
            imgView.setRotate(photo.totalDisplayRotation());
            imgView.setVisible(false);
            thumb.getChildren().add(imgView);
            attachThumbnail(photo, imgView, icon, shimmerOverlay);
        } else if (photo.video()) {
            ImageView frameView = new ImageView();
            frameView.getStyleClass().add("thumb-img");
            frameView.fitWidthProperty().bind(ctrl.getTileSize());
            frameView.fitHeightProperty().bind(ctrl.getTileSize());
            frameView.setPreserveRatio(true);
            frameView.setSmooth(true);
            frameView.setRotate(photo.totalDisplayRotation());
            frameView.setVisible(false);
            thumb.getChildren().add(frameView);

            // overlay: play badge (centered by StackPane default alignment).
            // Mouse-transparent - clicks pass through to the tile.
            Circle playDisc = new Circle();
            playDisc.setFill(Color.rgb(0, 0, 0, 0.55));
            playDisc.setStroke(Color.rgb(255, 255, 255, 0.75));
            playDisc.setStrokeWidth(1.5);
            // The radius is 12% of the tile size with a 14 px floor: 120 gives 14.4, while 100
            // would give 12 and is raised to 14.
            javafx.beans.binding.DoubleBinding playDiscR = Bindings.createDoubleBinding(
                    () -> Math.max(14.0, ctrl.getTileSize().get() * 0.12), ctrl.getTileSize());
            playDisc.radiusProperty().bind(playDiscR);
            FontIcon playTri = new FontIcon("fltrmz-play-24");
            playTri.setIconSize(24);
            playTri.getStyleClass().add("thumb-play-badge");
            javafx.beans.binding.DoubleBinding playTriK = Bindings.createDoubleBinding(
                    () -> playDiscR.get() * 1.6 / 24.0, playDiscR);
            playTri.scaleXProperty().bind(playTriK);
            playTri.scaleYProperty().bind(playTriK);
            javafx.scene.layout.StackPane playOverlay = new javafx.scene.layout.StackPane(playDisc, playTri);
            playOverlay.setMouseTransparent(true);
            thumb.getChildren().add(playOverlay);

            attachVideoThumbnail(photo, frameView, icon, shimmerOverlay, thumb, playTri);
        }

        // fav heart icon
        FontIcon heartIcon = new FontIcon("fltral-heart-24");
        heartIcon.setIconSize(14);
        heartIcon.getStyleClass().add("fav-heart");
        if (photo.favorite()) heartIcon.getStyleClass().add("on");
        heartIcon.setOnMouseClicked(e -> {
            // The direction comes from whether the heart currently carries the "on" style class;
            // consuming the event keeps this click from bubbling to tile handlers.
            boolean nowFav = !heartIcon.getStyleClass().contains("on");
            if (nowFav) { ctrl.favoritePhotos(java.util.List.of(photo)); ctrl.getStatusLabel().setText(I18n.formatMessage("main.status.favoritedOne",photo.name())); }
            else { ctrl.unfavoritePhotos(java.util.List.of(photo)); ctrl.getStatusLabel().setText(I18n.formatMessage("main.status.unfavoritedOne",photo.name())); }
            e.consume();
        });

        Label name = new Label(photo.name());
        name.getStyleClass().addAll("tile-name", "t-aux");
        name.setMinWidth(0);
        // The 19 px reserve is the 14 px heart plus the 5 px row spacing, so the name fits beside
        // the heart.
        name.maxWidthProperty().bind(ctrl.getTileSize().subtract(19));
        name.setOnMouseEntered(e -> SHARED_TIP.setText(photo.name()));
        Tooltip.install(name, SHARED_TIP);

        HBox nameRow = new HBox(5, heartIcon, name);
        nameRow.setAlignment(Pos.CENTER);

        // Tags are looked up by photo; a photo with no entry builds a tile without a tag row.
        List<String> tags = ctrl.getTagMap().getOrDefault(photo, List.of());
        VBox tile;
        if (tags.isEmpty()) {
            tile = new VBox(3, thumb, nameRow);
        } else {
            HBox tagRow = new HBox(3);
            tagRow.getStyleClass().add("tag-row");
            tagRow.setAlignment(Pos.CENTER);
            tagRow.maxWidthProperty().bind(ctrl.getTileSize());
            // At most two chips, then a counter: five tags show two chips plus "+3".
            int show = Math.min(tags.size(), 2);
            for (int i = 0; i < show; i++) {
                // 标签 chip 不设 maxWidth; minWidth 0 允许在窄图块中收窄.
                Label chip = new Label(tags.get(i));
                chip.getStyleClass().addAll("tag-chip", "t-aux");
                chip.setMinWidth(0);
                tagRow.getChildren().add(chip);
            }
            if (tags.size() > 2) {
                Label more = new Label("+" + (tags.size() - 2));
                more.getStyleClass().addAll("tag-chip", "t-aux");
                more.setMinWidth(0);
                tagRow.getChildren().add(more);
            }
            // The full joined tag list goes into the tooltip only when there are two or more tags.
            if (tags.size() > 1) {
                String tagText = String.join(I18n.translate("cell.tip.tagSeparator"), tags);
                tagRow.setOnMouseEntered(e -> SHARED_TIP.setText(tagText));
                Tooltip.install(tagRow, SHARED_TIP);
            }
            tile = new VBox(3, thumb, nameRow, tagRow);
        }
        tile.getStyleClass().add("tile");
        // 图块宽度 = tileSize + 14, 有无标签的图块宽度一致.
        tile.prefWidthProperty().bind(ctrl.getTileSize().add(14));
        if (photo.unread()) tile.getStyleClass().add("unread");
        // Keeps the photo on the node under the key "photo".
        tile.getProperties().put("photo", photo);

        // 重建图块时恢复选中样式.
        if (ctrl.getSelection().contains(photo)) tile.getStyleClass().add("selected");

        tile.setAlignment(Pos.CENTER);

        // context menu: shared builder (tileMenu) shows items relevant to the whole selection
        tile.setOnContextMenuRequested(e -> {
            // 右击图块时若不在当前多选范围内, 清空旧选中并选中右击图块; 若已在选中范围内, 保持多选不变.
            if (!ctrl.getSelection().contains(photo)) {
                ctrl.clearSelection();
                ctrl.getSelection().add(photo);
                tile.getStyleClass().add("selected");
                ctrl.setRangeAnchor(photo);
                ctrl.updateSelectLabel();
            }
            // The menu is shown at the pointer's screen position, and receives the heart icon
            // along with the photo.
            ctrl.tileMenu(photo, heartIcon).show(tile, e.getScreenX(), e.getScreenY());
            e.consume();
        });

        // 选中逻辑: 按下左键即时选中; 松开时收窄到当前项(点中爱心除外).
        tile.setOnMousePressed(e -> {
            if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY
                    && !e.isControlDown() && !e.isShiftDown()) {
                ctrl.selectSingle(photo, tile);
            }
        });
        // Modifier clicks and non-primary buttons are left to other handlers; a release on the
        // heart only cancels the pending narrow.
        tile.setOnMouseReleased(e -> {
            if (e.getButton() != javafx.scene.input.MouseButton.PRIMARY) return;
            if (e.isControlDown() || e.isShiftDown()) return;
            // 收藏爱心区域: 不收窄
            var picked = e.getPickResult().getIntersectedNode();
            if (hitFavHeart(picked, tile)) {
                ctrl.clearPendingNarrow();
                return;
            }
            ctrl.narrowOnRelease(photo);
        });

        // 双击(爱心除外)打开预览; 双击事件在此被 consume.
        tile.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getClickCount() != 2) return;
            e.consume();
            var picked = e.getPickResult().getIntersectedNode();
            if (hitFavHeart(picked, tile)) return;
            ctrl.openPreview(photo);
        });

        // 拖拽: 开始时清除 pendingNarrow, 以换行分隔的路径文本拖出.
        tile.setOnDragDetected(e -> {
            ctrl.clearPendingNarrow();
            Dragboard db = tile.startDragAndDrop(TransferMode.COPY);
            ClipboardContent content = new ClipboardContent();
            // 若拖拽图块在选中内, 拖出全部选中; 否则只拖拽它并设为新选中.
            Collection<PhotoItem> dragItems;
            // Dragging a tile outside the selection replaces the selection with just that photo.
            if (ctrl.getSelection().contains(photo)) {
                dragItems = ctrl.getSelection();
            } else {
                ctrl.clearSelection();
                ctrl.getSelection().add(photo);
                dragItems = List.of(photo);
            }
            StringJoiner sj = new StringJoiner("\n");
            for (var p : dragItems) sj.add(p.path().toString());
            content.putString(sj.toString());
            db.setContent(content);
            e.consume();
        });

        return tile;
    }

    /* 爱心命中检测: 从命中节点向上遍历到 tile, 经过 fav-heart 样式类则视为点中爱心. */
    private static boolean hitFavHeart(javafx.scene.Node picked, javafx.scene.Node tile) {
        for (var n = picked; n != null && n != tile; n = n.getParent()) {
            if (n.getStyleClass().contains("fav-heart")) return true;
        }
        return false;
    }

    /** 占位扫光条带: 宽为 1.4 倍格宽, 跟随 SHIMMER_TICK 横向平移, 由格子裁剪. */
    private Region createShimmerOverlay(StackPane thumb) {
        Region band = new Region();
        band.setMouseTransparent(true);
        double ts = ctrl.getTileSize().get();
        band.setPrefWidth(ts * 1.4);
        band.setPrefHeight(ts);
        band.getStyleClass().add("grid-shimmer");
        // 初始偏移到左侧外部, 等待光带滑入
        band.setTranslateX(-ts * 0.8);
        // 插在背景与占位 glyph 之上(index 2).
        thumb.getChildren().add(2, band);
        // 裁剪: 防止扫光跑出图块边界
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
        clip.widthProperty().bind(ctrl.getTileSize());
        clip.heightProperty().bind(ctrl.getTileSize());
        // Replaces any existing clip on the thumb; removeShimmer clears it again.
        thumb.setClip(clip);
        // 订阅全局时钟: 每 tick 更新 translateX.
        final double wtile = ts;
        ChangeListener<Number> follow = (obs, o, n) -> {
            double phase = shimmerPhase;
            band.setTranslateX(-0.8 * wtile + phase * 2.4 * wtile);
        };
        SHIMMER_TICK.addListener(follow);
        startShimmerEngine();
        // The stored listener lets removeShimmer unregister it, and its key is how releaseShimmers
        // recognises a live band.
        band.getProperties().put("shimmer.follower", follow);
        return band;
    }

    /** 移除扫光条带: 注销时钟 listener 并释放时钟引用, 同时去掉格子裁剪. */
    private void removeShimmer(Region band) {
        if (band == null || band.getParent() == null) return;
        Object follower = band.getProperties().remove("shimmer.follower");
        if (follower instanceof ChangeListener<?> lis) {
            @SuppressWarnings("unchecked")
            ChangeListener<Number> tick = (ChangeListener<Number>) lis;
            SHIMMER_TICK.removeListener(tick);
            stopShimmerEngine();
        }
        StackPane host = (StackPane) band.getParent();
        host.getChildren().remove(band);
        host.setClip(null);
    }

    /** 递归回收节点下所有扫光条带的 listener 与时钟引用, 避免 cell 复用时泄漏. */
    private void releaseShimmers(javafx.scene.Node tile) {
        if (!(tile instanceof javafx.scene.Parent p)) return;
        for (javafx.scene.Node n : List.copyOf(p.getChildrenUnmodifiable())) {
            if (n instanceof Region r && r.getProperties().containsKey("shimmer.follower")) {
                removeShimmer(r);
            } else {
                releaseShimmers(n);
            }
        }
    }

    /**
     * dispatched stays false while the loader call is still running, so a callback made
     * synchronously, such as on a cache hit, shows without a fade; later callbacks fade only if
     * nothing has been revealed yet. One-element arrays give the lambdas mutable state.
     */
    private void attachThumbnail(PhotoItem photo, ImageView imgView, FontIcon placeholder, Region shimmer) {
        boolean[] dispatched = {false};
        boolean[] revealed = {false};
        // WebP: dedicated thumbnail path.
        if (photo.webp()) {
            ctrl.getThumbnails().loadWebpThumbnail(photo, (int) ctrl.getTileSize().get(), image -> {
                // A null or failed image leaves the placeholder and shimmer in place.
                if (image == null || image.isError()) return;
                revealImage(imgView, placeholder, shimmer, image, dispatched[0] && !revealed[0]);
                revealed[0] = true;
            });
            dispatched[0] = true;
            return;
        }
        if (photo.heic()) {
            // HEIC: dedicated thumbnail path.
            ctrl.getThumbnails().loadHeicThumbnail(photo, (int) ctrl.getTileSize().get(), image -> {
                if (image == null || image.isError()) return;
                revealImage(imgView, placeholder, shimmer, image, dispatched[0] && !revealed[0]);
                revealed[0] = true;
            });
            dispatched[0] = true;
            return;
        }
        // Two tiers: a fallback image is shown unless the sized thumbnail has already been shown;
        // the sized thumbnail then replaces it.
        boolean[] cachedHit = {false};
        ctrl.getThumbnails().loadFallback(photo, fallback -> {
            if (fallback == null || cachedHit[0]) return;
            revealImage(imgView, placeholder, shimmer, fallback, dispatched[0] && !revealed[0]);
            revealed[0] = true;
        });
        // Requested at the tile size in effect at build time; later size changes rescale the view
        // but do not reload.
        ctrl.getThumbnails().loadImage(photo, ctrl.getTileSize().get(), img -> {
            if (img != null && !img.isError()) {
                cachedHit[0] = true;
                // Fade only when the image arrives asynchronously and nothing was shown yet.
                revealImage(imgView, placeholder, shimmer, img, dispatched[0] && !revealed[0]);
                revealed[0] = true;
            }
        });
        dispatched[0] = true;
    }

    // Image reveal: hide placeholder, remove shimmer, optionally fade the ImageView in over 160ms.

    private void revealImage(ImageView imgView, Node placeholder, Region shimmer, Image img, boolean fade) {
        // Hiding the placeholder and removing the shimmer happen before the optional fade, so the
        // image fades in over the plain background.
        imgView.setImage(img);
        imgView.setVisible(true);
        if (placeholder != null) placeholder.setVisible(false);
        if (shimmer != null) removeShimmer(shimmer);
        // The opacity is forced to 1 so the image is fully visible whenever no fade runs.
        if (!fade) {
            imgView.setOpacity(1);
            return;
        }
        FadeTransition fadeIn = new FadeTransition(Duration.millis(160), imgView);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.setInterpolator(Interpolator.EASE_OUT);
        fadeIn.play();
    }

    /**
     * Files classed as DRM-protected skip the frame request entirely. Otherwise a frame fades in
     * only when it arrives after the loader call has returned.
     */
    private void attachVideoThumbnail(PhotoItem photo, ImageView frameView, FontIcon placeholder, Region shimmer, StackPane thumb, FontIcon playBadge) {
        // Files classified as undecodable are marked at once instead of requesting a frame.
        if (org.cyrafen.ui.PhotoStatusHelper.isDrmProtected(photo)) {
            markUndecodable(photo, shimmer, thumb, playBadge);
            return;
        }
        boolean[] dispatched = {false};
        ctrl.getThumbnails().loadVideoThumbnail(photo, frame -> {
            if (frame != null && !frame.isError()) {
                revealImage(frameView, placeholder, shimmer, frame, dispatched[0]);
                return;
            }
            // No frame: mark undecodable files, otherwise just stop the shimmer.
            if (org.cyrafen.ui.PhotoStatusHelper.isDrmProtected(photo)) {
                markUndecodable(photo, shimmer, thumb, playBadge);
            } else if (shimmer != null) {
                removeShimmer(shimmer);
            }
        });
        dispatched[0] = true;
    }

    /** Shows a warning badge and the failure reason on the tile, and updates its tooltip to match. */
    private void markUndecodable(PhotoItem photo, Region shimmer, StackPane thumb, FontIcon warn) {
        if (shimmer != null) removeShimmer(shimmer);
        String reason = PhotoStatusHelper.decodeFailMessage(photo);
        warn.setIconLiteral("fltrmz-warning-24");
        // add the reason label only once
        if (!thumb.getChildren().stream().anyMatch(n -> n.getStyleClass().contains("thumb-fail-text"))) {
            Label note = new Label(reason);
            note.getStyleClass().add("thumb-fail-text");
            note.setWrapText(true);
            note.setTextAlignment(TextAlignment.CENTER);
            note.setAlignment(Pos.CENTER);
            note.setMouseTransparent(true);
            note.maxWidthProperty().bind(ctrl.getTileSize().subtract(24));
            StackPane.setAlignment(note, Pos.BOTTOM_CENTER);
            StackPane.setMargin(note, new Insets(0, 8, 10, 8));
            thumb.getChildren().add(note);
        }
        // Replaces only the thumb's mouse-entered handler; the name and tag rows keep their own
        // tooltip text.
        String tip = photo.name() + "\n" + reason + "\n" + photo.sizeText();
        thumb.setOnMouseEntered(e -> SHARED_TIP.setText(tip));
    }
}

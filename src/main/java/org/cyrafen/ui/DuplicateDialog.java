/*
 * Shows, in a modal window, groups of duplicate or similar PhotoItems. Each group is one list cell
 * with a tile per file and a checkbox per tile. Every PhotoGroup holds checked and defaultChecked
 * arrays, and both the bottom bar and each group's own buttons read and write that shared state.
 * The caller builds the dialog and then calls setGroups or setGroupsWithScores, whose PhotoGroup
 * constructor picks which file to keep. Deletion runs through startDelete to the caller's
 * DeleteHandler; on success, onItemsDeleted removes the files that no longer exist on disk. Once
 * the window is shown, fitWhenReady lays out the bottom bar and widens the window after the layout
 * has been measured.
 */
package org.cyrafen.ui;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.ThumbnailCache;
import org.cyrafen.CyrafenApp;
import org.cyrafen.I18n;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.Log;

/**
 * 重复/相似文件查找结果对话框。
 * 每组一行横向并排缩略图（FlowPane），勾选框在图片右上角。
 *
 * <br>调用方通过 {@link #setGroups(List)} 传入分组数据，
 * 删除操作通过 {@link DeleteHandler} 交给调用方执行。
 */
public class DuplicateDialog extends Stage {

    /**
     * 删除操作回调接口，由调用方实现。
     */
    @FunctionalInterface
    public interface DeleteHandler {
        /**
         * 执行文件删除操作。
         * @param toDelete 待删除的文件列表
         * @param useRecycle true=删除到回收站；false=永久删除
         * @param onSuccess 删除成功后回调，从列表移除已删除文件并刷新
         * @param onFinished 恢复删除按钮状态的回调
         */
        void delete(List<PhotoItem> toDelete, boolean useRecycle,
                    Runnable onSuccess, Runnable onFinished);
    }

    /** 分组显示模式。DUPLICATE=精确重复，SIMILAR=相似 */
    public enum GroupMode { DUPLICATE, SIMILAR }

    /** 重复/相似文件分组数据 */
    public static class PhotoGroup {
        /** 同组文件列表 */
        public List<PhotoItem> items;
        /** 对应 items 的勾选状态，true 表示选中待删除 */
        public boolean[] checked;
        /** 默认勾选状态，供"默认勾选"/"反选"按钮使用；删除后重置为"首项不删"。 */
        public boolean[] defaultChecked;
        /** 分组标题 */
        public final String title;
        /** 相似组的相似度百分比，由调用方传入；未提供时为 0。 */
        public final int similarity;

        /**
         * idx is zero-based and appears in the title as idx + 1. itemsList must not be empty,
         * because both branches read element 0. items is a copy, so sorting it in similar mode
         * leaves the caller's list untouched.
         */
        public PhotoGroup(int idx, List<PhotoItem> itemsList, GroupMode mode, int similarity) {
            this.items = new ArrayList<>(itemsList);
            this.checked = new boolean[itemsList.size()];
            this.similarity = similarity;
            if (mode == GroupMode.DUPLICATE) {
                this.title = I18n.formatMessage("main.dialog.duplicateGroup", idx + 1, itemsList.size(),
                        itemsList.get(0).sizeText());
            } else {
                this.title = I18n.formatMessage("main.dialog.similarGroup", idx + 1, itemsList.size(), similarity);
            }
            if (mode == GroupMode.DUPLICATE) {
                // 保留路径层级最浅、文件名最短的一项，其余勾选
                int pathMin = Integer.MAX_VALUE, pathMinLen = Integer.MAX_VALUE, pathMinIdx = 0;
                for (int i = 0; i < itemsList.size(); i++) {
                    PhotoItem p = itemsList.get(i);
                    int pc = p.path().getNameCount(), l = p.name().length();
                    if (pc < pathMin || (pc == pathMin && l < pathMinLen)) {
                        pathMin = pc; pathMinLen = l; pathMinIdx = i;
                    }
                }
                for (int i = 0; i < checked.length; i++) {
                    checked[i] = (i != pathMinIdx);
                }
            } else {
                // 按像素面积 > 文件大小 > 格式（png/tiff/bmp/gif 优先）排序；首项保留，其余勾选
                this.items.sort(Comparator
                        .comparingLong((PhotoItem p) -> (long) p.pixelWidth() * p.pixelHeight()).reversed()
                        .thenComparing(Comparator.comparingLong(PhotoItem::size).reversed())
                        .thenComparingInt(p -> isImageFile(p.name()) ? 0 : 1));
                // The first item after sorting (largest area) is the one kept. This throws if the
                // group is empty.
                checked[0] = false;
                for (int i = 1; i < checked.length; i++) checked[i] = true;
            }
            // A separate copy, so ticking boxes later never changes what the default and opposite
            // buttons restore.
            this.defaultChecked = checked.clone();
        }

        /**
         * Lower-casing with Locale.ROOT avoids locale-specific case rules, such as Turkish dotted
         * I, when matching the suffixes.
         */
        private static boolean isImageFile(String name) {
            String ext = name.toLowerCase(Locale.ROOT);
            return ext.endsWith(".png") || ext.endsWith(".tiff") || ext.endsWith(".tif")
                    || ext.endsWith(".bmp") || ext.endsWith(".gif");
        }
    }

    /**
     * mode chooses the title and summary keys, the keep rule, and whether thumbnails are shared
     * within a group.
     */
    private final GroupMode mode;
    private final boolean darkMode;
    private final ThumbnailCache thumbnails;
    private final DeleteHandler deleter;
    /** 缩略图加载尺寸；为 null 时回退 160 */
    private final DoubleSupplier tileSizeSupplier;

    /**
     * The dialog's own copy of the groups; groupList's items are reset from it after each change.
     * deleting blocks a second delete request while the DeleteHandler is still working.
     */
    private final List<PhotoGroup> groups = new ArrayList<>();
    private boolean deleting;

    private final ListView<PhotoGroup> groupList;
    private final Label summaryLabel;
    private final Button deleteButton;
    private final HBox buttonRow;
    private CheckBox recycleCheck;
    private final HBox recycleRow;
    private final VBox buttonBar;
    /**
     * spacer is placed in buttonRow only when the recycle checkbox fits on the button line.
     * bottomFitted makes that layout decision happen at most once.
     */
    private final Region spacer = new Region();
    private boolean bottomFitted;
    private final Button closeButton;

    /**
     * 构造重复/相似文件查找结果对话框，使用 {@link Modality#WINDOW_MODAL} 模态，
     * 需配合 {@link #setGroups(List)} 使用。
     *
     * @param parent {@link Stage} owner 窗口
     * @param mode {@link GroupMode} 分组显示模式
     * @param darkMode true=深色模式（CSS 的 .dark 类）；false=浅色模式
     * @param thumbnails {@link ThumbnailCache} 缩略图异步加载器
     * @param deleteCallback {@link DeleteHandler} 删除回调接口
     * @param tileSizeSupplier 缩略图尺寸供应器，为 null 回退 160
     */
    public DuplicateDialog(Stage parent, GroupMode mode, boolean darkMode,
                           ThumbnailCache thumbnails,
                           DeleteHandler deleteCallback,
                           DoubleSupplier tileSizeSupplier) {
        this.mode = mode;
        this.darkMode = darkMode;
        this.thumbnails = thumbnails;
        this.deleter = deleteCallback;
        this.tileSizeSupplier = tileSizeSupplier;

        // JavaFX requires owner and modality to be set before the stage is first shown, so they
        // are set here in the constructor.
        initOwner(parent);
        initModality(Modality.WINDOW_MODAL);
        setTitle(I18n.translate(mode == GroupMode.DUPLICATE ?
                "main.dialog.duplicateTitle" : "main.dialog.similarTitle"));
        setResizable(true);
        Image icon = CyrafenApp.getAppIcon();
        if (icon != null) getIcons().add(icon);

        summaryLabel = LabelFactory.emptyLabel();
        summaryLabel.getStyleClass().addAll("dup-summary", "t-body");

        groupList = new ListView<>();
        // The preferred width of 780 also serves as the width threshold in arrangeBottomBar.
        groupList.setPrefHeight(520);
        groupList.setPrefWidth(780);
        groupList.getStyleClass().add("dup-list");
        groupList.setCellFactory(lv -> new GroupCell2());
        VBox.setVgrow(groupList, Priority.ALWAYS);

        deleteButton = new Button(I18n.translate("main.dialog.duplicateDeleteSelected"));
        deleteButton.getStyleClass().addAll("btn", "accent");
        Button defaultButton = new Button(I18n.translate("main.dialog.duplicateSelectDefault"));
        defaultButton.getStyleClass().add("btn");
        Button oppositeButton = new Button(I18n.translate("main.dialog.duplicateSelectOpposite"));
        oppositeButton.getStyleClass().add("btn");
        closeButton = new Button(I18n.translate("common.close"));
        closeButton.getStyleClass().add("btn");

        // Copies each group's defaults over its current ticks. refresh() rebuilds the cells
        // because the tile checkboxes are not bound and only read checked when built.
        defaultButton.setOnAction(e -> {
            for (PhotoGroup g : groups) System.arraycopy(g.defaultChecked, 0, g.checked, 0, g.checked.length);
            groupList.refresh();
        });
        // Inverts relative to defaultChecked, not to the current ticks, so pressing it twice gives
        // the same result as pressing it once.
        oppositeButton.setOnAction(e -> {
            for (PhotoGroup g : groups) {
                for (int i = 0; i < g.checked.length; i++) g.checked[i] = !g.defaultChecked[i];
            }
            groupList.refresh();
        });
        deleteButton.setOnAction(e -> deleteSelected());
        closeButton.setOnAction(e -> hide());

        // Recycling is on by default. Its value is read only when a delete starts, so changing it
        // mid-delete has no effect on that request.
        recycleCheck = new CheckBox(I18n.translate("main.dialog.duplicateRecycleChk"));
        recycleCheck.setSelected(true);
        recycleCheck.getStyleClass().addAll("dup-recycle-opt", "t-aux");
        Dialogs.applyLabelStyle(recycleCheck);
        recycleCheck.setMinWidth(0);
        recycleCheck.setMaxWidth(Double.MAX_VALUE);
        recycleRow = new HBox(recycleCheck);
        recycleRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(recycleCheck, Priority.ALWAYS);
        buttonRow = new HBox(10, deleteButton, defaultButton, oppositeButton, closeButton);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        buttonBar = new VBox(8, recycleRow, buttonRow);
        buttonBar.getStyleClass().add("dlg-button-bar");

        VBox root = new VBox(summaryLabel, groupList, buttonBar);
        root.getStyleClass().addAll("app-root", "dup-root");
        if (darkMode) root.getStyleClass().add("dark");
        Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("/styles/base.css").toExternalForm());
        scene.getStylesheets().add(getClass().getResource("/styles/main.css").toExternalForm());
        // An event filter on the scene sees Escape before the focused control can consume it, so
        // Escape closes the window from anywhere.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                hide();
                e.consume();
            }
        });
        // runLater defers fitting until after the first layout pulse, when preferred widths can be
        // measured.
        setOnShown(e -> {
            requestFocus();
            Platform.runLater(() -> fitWhenReady(0));
        });
        setScene(scene);
    }

    /** 调整底栏布局后按内容加宽窗口；底栏尚未完成测量时在下一帧重试，最多重试 2 次。 */
    private void fitWhenReady(int attempt) {
        // attempt goes 0, 1, 2. After two retries it moves on to fitWidth whether or not the
        // bottom bar was ever measured.
        arrangeBottomBar();
        if (!bottomFitted && attempt < 2) {
            Platform.runLater(() -> fitWhenReady(attempt + 1));
            return;
        }
        fitWidth(0);
    }

    /** 底栏布局（只执行一次）：回收站复选框与按钮行能放进一行时，
     *  把复选框移到按钮行最左侧并以 spacer 隔开；否则保持两行。 */
    private void arrangeBottomBar() {
        if (bottomFitted) return;
        // Non-positive widths count as not yet measured. The method returns without setting
        // bottomFitted, so a later call can try again.
        double cb = recycleCheck.prefWidth(-1);
        double btn = buttonRow.prefWidth(-1);
        if (cb <= 0 || btn <= 0) return;
        bottomFitted = true;
        double H_SP = 10, PAD_LR = 16;
        // Example with cb=150 and btn=420: oneRowNeed = 150+10+420+32 = 612 and dialogNeed =
        // max(780, 452) = 780, so one row. With btn=700: 892 against max(780, 732) = 780, so two
        // rows stay.
        double oneRowNeed = cb + H_SP + btn + 2 * PAD_LR;
        double dialogNeed = Math.max(groupList.getPrefWidth(), btn + 2 * PAD_LR);
        boolean fits = oneRowNeed <= dialogNeed;
        Log.info(() -> "[DUP-BOTTOM] " + (fits ? "单行" : "两行") + " chk=" + Math.round(cb)
                + " btn=" + Math.round(btn) + " oneRow=" + Math.round(oneRowNeed)
                + " 阈值=" + Math.round(dialogNeed));
        if (!fits) return;
        // A node can have only one parent, so the checkbox leaves recycleRow first. The emptied
        // row is made unmanaged and invisible so it takes no height.
        recycleRow.getChildren().remove(recycleCheck);
        recycleRow.setManaged(false);
        recycleRow.setVisible(false);
        HBox.setHgrow(recycleCheck, Priority.NEVER);
        HBox.setHgrow(spacer, Priority.ALWAYS);
        buttonRow.setAlignment(Pos.CENTER_LEFT);
        // Both inserts go to index 0, which gives the order checkbox, spacer, buttons. The growing
        // spacer pushes the buttons to the right, which is why the alignment becomes left.
        buttonRow.getChildren().add(0, spacer);
        buttonRow.getChildren().add(0, recycleCheck);
        // Resizes the window to the new, shorter bottom bar.
        sizeToScene();
    }

    /** 按分组标题栏的最大 prefWidth 加宽窗口；标题栏尚未布局时在下一帧重试，最多 3 次。 */
    private void fitWidth(int attempt) {
        // Up to three tries (attempt 0, 1, 2). lookupAll only finds headers in cells that have
        // already been created and laid out.
        if (attempt > 2) return;
        Scene sc = getScene();
        if (sc == null) return;
        double from = 0;
        for (Node n : groupList.lookupAll(".dup-group-header")) {
            if (n instanceof Region r) from = Math.max(from, r.prefWidth(-1));
        }
        if (from <= 0) {
            Platform.runLater(() -> fitWidth(attempt + 1));
            return;
        }
        double desired = from + 40;
        if (sc.getWidth() < desired) {
            // getWidth() minus the scene width is the window frame, so the scene ends up at
            // desired width. Example: header 800, desired 840, stage 796, scene 780 gives
            // setWidth(856). The window only grows, never shrinks.
            setWidth(desired + Math.max(0, getWidth() - sc.getWidth()));
        }
    }

    /** 在关闭按钮前追加"重新扫描"按钮。 */
    public void addRescanButton(Runnable onRescan) {
        // Inserted just before Close, so each call adds another button. The dialog hides before
        // onRescan runs.
        Button rescanBtn = new Button(I18n.translate("main.dialog.duplicateRescan"));
        rescanBtn.getStyleClass().add("btn");
        rescanBtn.setOnAction(e -> {
            hide();
            onRescan.run();
        });
        int closeIdx = buttonRow.getChildren().indexOf(closeButton);
        buttonRow.getChildren().add(closeIdx, rescanBtn);
    }

    /** 设置要展示的重复/相似文件分组并刷新界面（相似度均为 0）。 */
    public void setGroups(List<List<PhotoItem>> groupList) {
        // Passing null scores makes every group's similarity 0.
        setGroupsWithScores(groupList, null);
    }

    /**
     * 设置分组（带每组相似度百分比）。scores 与 groupList 下标一一对应；
     * 为 null 或长度不足时该组相似度为 0。
     */
    public void setGroupsWithScores(List<List<PhotoItem>> groupList, List<Integer> scores) {
        // Replaces all earlier groups. The position i supplies the group number in the title.
        this.groups.clear();
        for (int i = 0; i < groupList.size(); i++) {
            int sim = (scores != null && i < scores.size()) ? scores.get(i) : 0;
            this.groups.add(new PhotoGroup(i, groupList.get(i), mode, sim));
        }
        this.groupList.getItems().setAll(this.groups);
        updateSummary();
        // The bottom delete button stays disabled when there is nothing to delete.
        deleteButton.setDisable(this.groups.isEmpty());
    }

    private void updateSummary() {
        if (groups.isEmpty()) {
            summaryLabel.setText(I18n.translate(mode == GroupMode.DUPLICATE ?
                    "main.dialog.duplicateNoResult" : "main.dialog.similarNoResult"));
        } else {
            // Counts every file beyond the first in each group, regardless of ticks. Example:
            // groups of 3 and 2 give 2 + 1 = 3.
            int dupCount = groups.stream().mapToInt(g -> g.items.size() - 1).sum();
            String msgKey = mode == GroupMode.DUPLICATE ?
                    "main.dialog.duplicateSummary" : "main.dialog.similarSummary";
            summaryLabel.setText(I18n.formatMessage(msgKey, groups.size(), dupCount));
        }
    }

    private void deleteSelected() {
        List<PhotoItem> toDelete = collectChecked();
        // Does nothing silently when nothing is ticked or a delete is already running.
        if (toDelete.isEmpty() || deleting) return;
        // filterMissing runs only inside the success callback, so files that still exist after the
        // handler finishes stay listed.
        startDelete(toDelete, () -> onItemsDeleted(filterMissing(toDelete)));
    }

    /** 收集所有勾选的待删除文件 */
    private List<PhotoItem> collectChecked() {
        List<PhotoItem> all = new ArrayList<>();
        for (PhotoGroup g : groups) {
            for (int i = 0; i < g.items.size(); i++) {
                if (g.checked[i]) all.add(g.items.get(i));
            }
        }
        return all;
    }

    /** 禁用按钮并转交调用方删除（底栏删除与分组内删除共用）。onSuccess 仅成功时回调；
     *  按钮恢复走 onDeleteFinished。 */
    private void startDelete(List<PhotoItem> files, Runnable onSuccess) {
        // deleting stays true until the handler calls onSuccess or onFinished. If it calls
        // neither, deletes stay blocked and the button stays disabled. Per-group delete buttons
        // are not disabled here; they check deleting instead.
        deleting = true;
        deleteButton.setDisable(true);
        deleteButton.setText(I18n.translate("main.dialog.duplicateDeleting"));
        boolean useRecycle = recycleCheck.isSelected();
        deleter.delete(files, useRecycle, () -> { deleting = false; onSuccess.run(); }, this::onDeleteFinished);
    }

    /** 删除结束后恢复按钮状态 */
    private void onDeleteFinished() {
        deleting = false;
        deleteButton.setText(I18n.translate("main.dialog.duplicateDeleteSelected"));
        // Re-enables the button only while groups remain.
        deleteButton.setDisable(groups.isEmpty());
    }

    /** 过滤出已不存在的文件（删除成功后调用）。 */
    private static List<PhotoItem> filterMissing(List<PhotoItem> toDelete) {
        List<PhotoItem> missing = new ArrayList<>();
        for (PhotoItem p : toDelete) {
            // Files.exists also returns false when existence cannot be determined, and such files
            // are treated as deleted.
            if (!Files.exists(p.path())) missing.add(p);
        }
        return missing;
    }

    /** 文件删除完成后从分组中移除 & 刷新 */
    private void onItemsDeleted(List<PhotoItem> deleted) {
        deleting = false;
        // Matching relies on PhotoItem's equals and hashCode through the HashSet.
        Set<PhotoItem> deletedSet = new HashSet<>(deleted);

        // 从所有分组中移除已删文件，不足2个的整组移除
        groups.removeIf(g -> {
            g.items.removeAll(deletedSet);
            return g.items.size() < 2;
        });

        // 删后把勾选和默认勾选都重置为"首项不删，其余勾选"
        for (var g : groups) {
            var checked = new boolean[g.items.size()];
            var def = new boolean[g.items.size()];
            Arrays.fill(checked, false); Arrays.fill(def, false);
            if (checked.length > 0) { for (int i = 1; i < checked.length; i++) { checked[i] = true; def[i] = true; } }
            g.checked = checked; g.defaultChecked = def;
        }

        // setAll plus refresh rebuilds the cells so the tile checkboxes match the new arrays.
        groupList.getItems().setAll(groups);
        groupList.refresh();
        updateSummary();

        deleteButton.setDisable(false);
        deleteButton.setText(I18n.translate("main.dialog.duplicateDeleteSelected"));
        // The button was enabled just above; it is disabled again only when every group is gone.
        if (groups.isEmpty()) deleteButton.setDisable(true);
    }

    /**
     * 共享加载目标：缩略图 ImageView 与其占位图标。
     *
     * @param view 缩略图 {@link ImageView} 节点
     * @param icon 对应的 {@link FontIcon} 占位图标
     */
    private record ThumbTarget(ImageView view, FontIcon icon) {
        /**
         * Lets a shared load callback reach each tile's view and hide its placeholder.
         */
        public FontIcon getIcon() {
            return icon;
        }
    }

    // ========================================================================
    // 分组单元格：FlowPane 横向并排图片（自动换行）+ 标题行
    // ========================================================================

    private class GroupCell2 extends ListCell<PhotoGroup> {
        /**
         * Cells are reused. These nodes are built once per cell, while the tiles are rebuilt on
         * every updateItem.
         */
        private final VBox groupBox = new VBox(0);
        private final BorderPane headerPane = new BorderPane();
        private final HBox titleRow = new HBox(8);
        private final HBox actionRow = new HBox(8);
        private final Region accentBar = new Region();
        private final Label titleLabel = LabelFactory.emptyLabel();
        private final Label sizeLabel = LabelFactory.emptyLabel();
        private final Button defaultButton = new Button();
        private final Button oppositeButton = new Button();
        private final Button deleteButton = new Button();
        /**
         * Gaps of 14 pixels between tiles, both horizontally and vertically.
         */
        private final FlowPane tilePane = new FlowPane(14, 14);

        private GroupCell2() {
            groupBox.getStyleClass().add("dlg-card");

            accentBar.getStyleClass().add("dup-accent-bar");
            accentBar.setPrefSize(4, 16);

            titleLabel.getStyleClass().addAll("dup-group-title", "t-sub");
            sizeLabel.getStyleClass().addAll("dup-group-size", "t-meta");
            titleRow.getChildren().addAll(accentBar, titleLabel, sizeLabel);
            titleRow.setAlignment(Pos.CENTER_LEFT);
            defaultButton.setText(I18n.translate("main.dialog.duplicateSelectDefault"));
            defaultButton.getStyleClass().add("btn");
            oppositeButton.setText(I18n.translate("main.dialog.duplicateSelectOpposite"));
            oppositeButton.getStyleClass().add("btn");
            deleteButton.setText(I18n.translate("main.dialog.duplicateDeleteSelected"));
            deleteButton.getStyleClass().addAll("btn", "accent");
            actionRow.getChildren().addAll(defaultButton, oppositeButton, deleteButton);
            actionRow.setAlignment(Pos.CENTER_LEFT);
            headerPane.setLeft(titleRow);
            headerPane.setRight(actionRow);
            headerPane.getStyleClass().add("dup-group-header");
            // 三个按钮统一固定高度
            for (Button b : new Button[] {defaultButton, oppositeButton, deleteButton}) {
                b.setMinHeight(32); b.setPrefHeight(32); b.setMaxHeight(32);
            }

            // Per-group buttons act only on this cell's current item. They use the same default
            // and opposite rules as the bottom bar.
            defaultButton.setOnAction(e -> {
                PhotoGroup g = getItem();
                if (g != null) {
                    System.arraycopy(g.defaultChecked, 0, g.checked, 0, g.checked.length);
                    groupList.refresh();
                }
            });
            oppositeButton.setOnAction(e -> {
                PhotoGroup g = getItem();
                if (g != null) {
                    for (int i = 0; i < g.checked.length; i++) {
                        g.checked[i] = !g.defaultChecked[i];
                    }
                    groupList.refresh();
                }
            });
            // Collects ticked files from this group only. Success goes through the same
            // onItemsDeleted path, so those files leave every group they appear in.
            deleteButton.setOnAction(e -> {
                PhotoGroup g = getItem();
                if (g == null || deleting) return;
                List<PhotoItem> toDelete = new ArrayList<>();
                for (int i = 0; i < g.items.size(); i++) {
                    if (g.checked[i]) toDelete.add(g.items.get(i));
                }
                if (!toDelete.isEmpty()) {
                    startDelete(toDelete, () -> onItemsDeleted(filterMissing(toDelete)));
                }
            });

            tilePane.setPadding(new Insets(10, 14, 14, 14));
            // Tracks the list width minus 60 so tiles wrap before the card overflows horizontally.
            tilePane.prefWrapLengthProperty().bind(groupList.widthProperty().subtract(60));
            groupBox.getChildren().addAll(headerPane, tilePane);
        }

        @Override
        protected void updateItem(PhotoGroup group, boolean empty) {
            super.updateItem(group, empty);
            // Reused empty cells must drop their graphic, or they would still show an old group.
            if (empty || group == null) {
                setGraphic(null);
                return;
            }
            // The title is recomputed from getIndex(), so numbering follows the list position
            // after groups are removed. The stored PhotoGroup.title is not used here.
            titleLabel.setText(mode == GroupMode.DUPLICATE
                    ? I18n.formatMessage("main.dialog.duplicateGroup", getIndex() + 1, group.items.size(),
                            group.items.get(0).sizeText())
                    : I18n.formatMessage("main.dialog.similarGroup", getIndex() + 1, group.items.size(),
                            group.similarity));
            sizeLabel.setText(group.items.get(0).sizeText());

            // SIMILAR 模式下每项自加载（同组相似图缩略图不同，无法共享）
            boolean isSimilar = mode != GroupMode.DUPLICATE;
            // 重复组（同组文件完全相同）：组内图共享同一份缩略图加载结果，避免重复加载
            List<ThumbTarget> sharedTargets = isSimilar ? null : new ArrayList<>();

            // Tiles are rebuilt on every update, including refresh(), so checkboxes re-read
            // checked and thumbnail loads start again.
            List<Node> tiles = new ArrayList<>();
            for (int i = 0; i < group.items.size(); i++) {
                tiles.add(buildTile(group.items.get(i), group, i, 120, isSimilar, sharedTargets));
            }

            // 重复组：组内首张(items.get(0))承担加载，完成后把 Image 设到 sharedTargets 全部目标
            if (!isSimilar && sharedTargets != null && !sharedTargets.isEmpty()) {
                // Loads the first item once and applies the image to every collected target,
                // including the first tile, since all duplicate tiles skip their own load.
                loadGroupThumbs(group.items.get(0), sharedTargets, 120);
            }
            tilePane.getChildren().setAll(tiles);
            setGraphic(groupBox);
        }

        /** 构建单个缩略图 Tile(图片 + 勾选框(右上角) + 文件名 + 父路径)。
         *  selfLoad=true 时自行加载缩略图，否则把加载目标加入 collector 由调用方统一加载。 */
        private Node buildTile(PhotoItem item, PhotoGroup group, int itemIndex, int size, boolean selfLoad, List<ThumbTarget> collector) {
            String color = item.placeholderColor();
            StackPane imgPane = new StackPane();
            imgPane.setPrefSize(size, size);
            imgPane.setMinSize(size, size);
            imgPane.setMaxSize(size, size);
            // Video and audio use style classes for the placeholder background; other files get an
            // inline gradient from placeholderColor, darkened by 35% at the far corner.
            if (item.video()) {
                // 视频占位背景
                imgPane.getStyleClass().addAll("thumb-bg", "video-bg");
            } else if (item.audio()) {
                // 音频占位背景
                imgPane.getStyleClass().addAll("thumb-bg", "audio-bg");
            } else {
                imgPane.setStyle("-fx-background-color: linear-gradient(to bottom right, " + color
                        + ", derive(" + color + ", -35%)); -fx-background-radius: 6;");
            }
            String icCode = item.video()
                    ? "fltrmz-play-24"
                    : item.audio()
                            ? "fltrmz-music-note-24"
                            : "fltral-image-24";
            FontIcon ic = new FontIcon(icCode);
            ic.setIconSize(36);
            ic.getStyleClass().add("thumb-icon");
            // The icon stays in the pane as the load target for hiding, but for videos the badge
            // added below replaces it.
            if (item.video()) ic.setVisible(false); // 视频由下方的播放徽章表示

            imgPane.getChildren().add(ic);

            ImageView imgView = new ImageView();
            imgView.setFitWidth(size);
            imgView.setFitHeight(size);
            imgView.setPreserveRatio(true);
            imgView.setSmooth(true);
            imgView.setRotate(item.totalDisplayRotation()); // 按显示旋转角度旋转
            // Hidden until a thumbnail arrives, so the placeholder shows meanwhile and stays if
            // loading fails.
            imgView.setVisible(false);
            imgPane.getChildren().add(imgView);

            if (selfLoad) {
                loadThumbnail(item, imgView, ic, size);
            } else {
                collector.add(new ThumbTarget(imgView, ic));
            }

            // 视频播放徽章（圆形底 + 播放图标）
            if (item.video()) {
                Circle badgeBg = new Circle();
                badgeBg.setFill(Color.rgb(0, 0, 0, 0.55));
                badgeBg.setStroke(Color.rgb(255, 255, 255, 0.75));
                badgeBg.setStrokeWidth(1.5);
                // At size 120 the radius is max(14, 14.4) = 14.4. The floor of 14 only applies to
                // tiles under about 117 pixels.
                double r = Math.max(14, size * 0.12);
                badgeBg.setRadius(r);

                FontIcon play = new FontIcon("fltrmz-play-24");
                play.setIconSize(24);
                play.getStyleClass().add("thumb-play-badge");
                // 按徽章半径缩放播放图标
                double puali = r * 1.6;
                play.setScaleX(puali / 24.0);
                play.setScaleY(puali / 24.0);

                StackPane play2 = new StackPane(badgeBg, play);
                // Mouse-transparent so clicks reach the nodes beneath, including the checkbox.
                play2.setMouseTransparent(true);
                imgPane.getChildren().add(play2);
            }

            // 勾选框放在缩略图区域右上角
            CheckBox check = new CheckBox();
            check.setAllowIndeterminate(false);
            check.setSelected(group.checked[itemIndex]);
            // Writes straight into the group's array at the index captured when the tile was
            // built. Tiles are rebuilt whenever groups change, which keeps that index aligned.
            check.setOnAction(e -> group.checked[itemIndex] = check.isSelected());
            StackPane.setAlignment(check, Pos.TOP_RIGHT);
            imgPane.getChildren().add(check);

            // 文件名（单行，超长省略）
            Label nameLabel = LabelFactory.label(item.name());
            nameLabel.getStyleClass().addAll("dup-tile-name", "t-aux");
            nameLabel.setEllipsisString("...");
            nameLabel.setMaxWidth(size);
            nameLabel.setMinWidth(0);
            nameLabel.setTooltip(new Tooltip(item.name()));

            // 父目录路径
            Label pathLabel = LabelFactory.label(
                    item.path().getParent() != null ? item.path().getParent().toString() : "");
            pathLabel.getStyleClass().addAll("dup-tile-path", "t-meta");
            pathLabel.setEllipsisString("...");
            pathLabel.setMaxWidth(size);
            pathLabel.setMinWidth(0);
            pathLabel.setTooltip(new Tooltip(item.absolutePath()));

            VBox tileBox = new VBox(2, imgPane, nameLabel, pathLabel);
            tileBox.setAlignment(Pos.TOP_CENTER);
            tileBox.setPadding(new Insets(4));
            return tileBox;
        }

        /**
         * 通过 {@link ThumbnailCache} 加载缩略图到 ImageView，成功后隐藏占位图标。
         *
         * @param item 文件（图片/HEIC/WebP/视频）
         * @param imgView 目标 {@link ImageView} 节点
         * @param placeholder 占位 {@link FontIcon} 图标
         * @param size Tile 尺寸
         */
        private void loadThumbnail(PhotoItem item, ImageView imgView, FontIcon placeholder, int size) {
            // Dispatch order is plain image (not HEIC or WebP), then HEIC, then WebP, then video.
            // Audio and other files keep the placeholder. A null or errored image leaves the
            // placeholder visible.
            int thumbSize = thumbnailSize();
            if (item.image() && !item.heic() && !item.webp()) {
                thumbnails.loadImage(item, thumbSize, img -> {
                    if (img != null && !img.isError()) {
                        imgView.setImage(img);
                        imgView.setVisible(true);
                        placeholder.setVisible(false);
                    }
                });
            } else if (item.heic()) {
                thumbnails.loadHeicThumbnail(item, thumbSize, img -> {
                    if (img != null && !img.isError()) {
                        imgView.setImage(img);
                        imgView.setVisible(true);
                        placeholder.setVisible(false);
                    }
                });
            } else if (item.webp()) {
                thumbnails.loadWebpThumbnail(item, thumbSize, img -> {
                    if (img != null && !img.isError()) {
                        imgView.setImage(img);
                        imgView.setVisible(true);
                        placeholder.setVisible(false);
                    }
                });
            } else if (item.video()) {
                // DRM-protected videos are never loaded; the placeholder becomes a warning icon
                // and the view gets a tooltip.
                if (PhotoStatusHelper.isDrmProtected(item)) {
                    // 不加载缩略图：改用状态图标和提示
                    if (placeholder instanceof FontIcon fi) {
                        PhotoStatusHelper.setWarningIcon(fi, item);
                    }
                    PhotoStatusHelper.installTooltip(imgView, item);
                } else {
                    thumbnails.loadVideoThumbnail(item, img -> {
                        if (img != null && !img.isError()) {
                            imgView.setImage(img);
                            imgView.setVisible(true);
                            placeholder.setVisible(false);
                        }
                    });
                }
            }
        }

        /** 缩略图加载尺寸：取供应器的值，无供应器或值不为正时回退 160 */
        private int thumbnailSize() {
            // Example: 200.7 becomes 200. A value of 0 or below, or no supplier at all, gives 160.
            // This is the load size, separate from the 120-pixel tile box.
            double s = tileSizeSupplier != null ? tileSizeSupplier.getAsDouble() : 160;
            return s > 0 ? (int) s : 160;
        }

        /** 重复组共享缩略图：只加载 rep 一次，完成后把同一 Image 设到 targets 全部目标。 */
        private void loadGroupThumbs(PhotoItem rep, List<ThumbTarget> targets, int size) {
            // When the representative item is DRM-protected, nothing loads and every tile in the
            // group keeps its placeholder.
            if (PhotoStatusHelper.isDrmProtected(rep)) return;
            int thumbSize = thumbnailSize();
            Consumer<Image> apply = img -> {
                if (img == null || img.isError()) return;
                for (ThumbTarget t : targets) {
                    t.view().setImage(img);
                    t.view().setVisible(true);
                    t.getIcon().setVisible(false);
                }
            };
            // Same type dispatch as loadThumbnail. An audio representative matches no branch, so
            // the placeholders remain.
            if (rep.image() && !rep.heic() && !rep.webp()) {
                thumbnails.loadImage(rep, thumbSize, apply);
            } else if (rep.heic()) {
                thumbnails.loadHeicThumbnail(rep, thumbSize, apply);
            } else if (rep.webp()) {
                thumbnails.loadWebpThumbnail(rep, thumbSize, apply);
            } else if (rep.video()) {
                thumbnails.loadVideoThumbnail(rep, apply);
            }
        }
    }
}

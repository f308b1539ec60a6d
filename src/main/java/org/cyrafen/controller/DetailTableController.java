package org.cyrafen.controller;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;

import org.cyrafen.I18n;
import org.cyrafen.model.PhotoItem;

/**
 * 「详细列表」视图的表格：名称 / 类型 / 拍摄时间 / 修改时间 / 大小五列。
 * 排序与选集都以 {@link MainController} 为准：点表头只通知主控制器（数据由它排好后 {@link #setData} 回填），
 * 表格的原生选中变化同步成主选集；行的选中外观同时反映主选集（如「全选」后原生选中已被清空）。
 */
final class DetailTableController {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final MainController main;
    private final TableView<PhotoItem> table;
    /** Set while this class changes the sort or the native selection, so listeners stay quiet. */
    private boolean suppress;

    DetailTableController(MainController main, TableView<PhotoItem> table) {
        this.main = main;
        this.table = table;
        table.getColumns().setAll(List.of(
                column("name", "fxml.preview.info.name", PhotoItem::name, 280),
                column("type", "fxml.preview.info.format", p -> p.extension().toUpperCase(Locale.ROOT), 80),
                column("captured", "fxml.preview.info.captured", PhotoItem::capturedText, 150),
                column("modified", "main.detail.modified", p -> formatTime(p.modified()), 150),
                column("size", "fxml.preview.info.size", PhotoItem::sizeText, 100)));
        // The rows arrive already sorted by MainController; the table never reorders them itself.
        table.setSortPolicy(t -> true);
        table.getSortOrder().addListener((ListChangeListener<TableColumn<PhotoItem, ?>>) c -> onSortChanged());
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.getSelectionModel().getSelectedItems().addListener((ListChangeListener<PhotoItem>) c -> {
            if (suppress) return;
            main.replaceSelectionFromTable(List.copyOf(table.getSelectionModel().getSelectedItems()));
        });
        table.setRowFactory(tv -> new Row());
    }

    private TableColumn<PhotoItem, String> column(String id, String titleKey,
                                                  Function<PhotoItem, String> text, double width) {
        TableColumn<PhotoItem, String> col = new TableColumn<>(I18n.translate(titleKey));
        col.setId(id);
        col.setPrefWidth(width);
        col.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(text.apply(f.getValue())));
        col.sortTypeProperty().addListener(o -> onSortChanged());
        return col;
    }

    private static String formatTime(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /** 表头排序变化：把首个排序列与方向交给主控制器重排。 */
    private void onSortChanged() {
        if (suppress || table.getSortOrder().isEmpty()) return;
        TableColumn<PhotoItem, ?> col = table.getSortOrder().get(0);
        main.onTableSortChanged(col.getId(), col.getSortType() == TableColumn.SortType.ASCENDING);
    }

    /** 排序来自排序下拉框时，让表头显示同一列与方向（不回调主控制器）。 */
    void setSortFromCombo(String column, boolean asc) {
        suppress = true;
        try {
            for (TableColumn<PhotoItem, ?> col : table.getColumns()) {
                if (col.getId().equals(column)) {
                    col.setSortType(asc ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
                    table.getSortOrder().setAll(List.of(col));
                }
            }
        } finally {
            suppress = false;
        }
    }

    void setData(List<PhotoItem> items) {
        suppress = true;
        try {
            table.getItems().setAll(items);
        } finally {
            suppress = false;
        }
    }

    /** 空表时的提示；null 用表格默认提示。 */
    void setPlaceholder(String text) {
        table.setPlaceholder(text == null ? null : new Label(text));
    }

    /** 主选集变了：重画各行的选中外观。 */
    void refreshSelectionStyles() {
        table.refresh();
    }

    /** 清空表格自己的选中（主选集不变）。 */
    void clearNativeSelection() {
        suppress = true;
        try {
            table.getSelectionModel().clearSelection();
        } finally {
            suppress = false;
        }
    }

    /** 行：双击预览，右键弹出与瓦片相同的菜单；选中外观 = 原生选中或在主选集中。 */
    private final class Row extends TableRow<PhotoItem> {
        Row() {
            setOnMouseClicked(e -> {
                if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && getItem() != null) {
                    main.openPreview(getItem());
                }
            });
            setOnContextMenuRequested(e -> {
                if (getItem() == null) return;
                main.tileMenu(getItem(), null).show(this, e.getScreenX(), e.getScreenY());
                e.consume();
            });
        }

        @Override
        public void updateSelected(boolean selected) {
            PhotoItem item = getItem();
            super.updateSelected(selected || (item != null && main.getSelection().contains(item)));
        }

        @Override
        protected void updateItem(PhotoItem item, boolean empty) {
            super.updateItem(item, empty);
            updateSelected(!empty && getTableView() != null
                    && getTableView().getSelectionModel().isSelected(getIndex()));
        }
    }
}

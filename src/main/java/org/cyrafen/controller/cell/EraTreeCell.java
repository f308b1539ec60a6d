/*
 * Renders each era tree node with IconTreeCell's row, then changes two kinds of node. Month values
 * (four digits, a dash, two digits) get a localized month label with an optional count from the
 * controller's era counts, via displayText. Values starting with "YEAR:" get their graphic
 * replaced by a full-width year header. The base updateItem runs first and sets contentRebuilt,
 * and the header is attached only after a rebuild, because a reused graphic already carries it.
 */
package org.cyrafen.controller.cell;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.cyrafen.controller.MainController;
import org.cyrafen.I18n;

public class EraTreeCell extends IconTreeCell {

    private static final String YEAR_HEADER_CLASS = "era-year-header";

    public EraTreeCell(MainController ctrl) {
        super(ctrl);
    }

    /**
     * 年份节点（"YEAR:" 前缀）显示为年份 + 右侧延伸的分隔线；月份节点沿用普通布局，仅改文字。
     *
     * <p>{@link IconTreeCell#updateItem(String, boolean)} 用 {@code contentRebuilt} 标记本次是否
     * 重建了 cell 内容；未重建时沿用既有 graphic，因此这里只在内容刚被重建时才挂年份分隔头。</p>
     */
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (!contentRebuilt) return;   // item 与上次相同 → 内容未重建，沿用既有 graphic
        // The marker class is removed before anything else, so a recycled cell that last showed a
        // year header loses that styling when it now holds a month or is empty.
        getStyleClass().remove(YEAR_HEADER_CLASS);
        if (empty || item == null || getTreeItem() == null) return;
        if (item.startsWith("YEAR:")) {
            // substring(5) strips the five-character "YEAR:" prefix, so the label shows only the
            // text after it.
            applyYearHeader(item.substring(5));
        }
    }

    @Override
    protected String displayText(String item) {
        // The regex is checked first, so substring(5, 7) always holds two digits; for example, a
        // value ending in "-07" parses to month 7.
        if (!isMonthNode(item)) return item;
        // "YYYY-MM" → 月份 + 计数（无计数时仅月份）
        int month = Integer.parseInt(item.substring(5, 7));
        // Counts are looked up by the raw item string; when the key is missing, the month-only
        // message is used instead of showing zero.
        Integer count = ctrl.getEraCounts().get(item);
        return count != null
                ? I18n.formatMessage("main.tree.eraMonthCount", month, count)
                : I18n.formatMessage("main.tree.eraMonth", month);
    }

    private boolean isMonthNode(String s) {
        return s != null && s.matches("\\d{4}-\\d{2}");
    }

    /**
     * 年份节点：替换为 "年份字 + 右侧延伸细线" 的分隔头。
     *
     * <p>布局：HBox[label(年份), Region(分隔线, HGrow)]，宽度绑定 cell 全宽。</p>
     */
    private void applyYearHeader(String year) {
        Label yearLabel = new Label(year);
        yearLabel.getStyleClass().addAll("era-year", "t-aux");

        Region line = new Region();
        line.getStyleClass().add("era-line");
        line.setPrefHeight(1);
        line.setMaxHeight(1);
        HBox.setHgrow(line, Priority.ALWAYS);

        HBox row = new HBox(6, yearLabel, line);
        row.setAlignment(Pos.CENTER_LEFT);

        // 向左偏移 padding.left，使分隔头贴齐 cell 左缘
        row.translateXProperty().bind(Bindings.createDoubleBinding(
                () -> -getPadding().getLeft(),
                paddingProperty()));
        // Binding the row width to the cell width lets the growing line Region stretch across the
        // whole cell, and the translateX binding above moves the row's start to the cell's left
        // edge.
        row.prefWidthProperty().bind(widthProperty());

        setGraphic(row);
        // The class is added last so CSS can style the whole cell as a header; the next rebuild
        // removes it again.
        getStyleClass().add(YEAR_HEADER_CLASS);
    }
}

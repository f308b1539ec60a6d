/*
 * Tree cell that draws each node as one HBox row: a chevron (or a blank spacer for leaves), the
 * TreeItem's own graphic, and a growing label whose text comes from the overridable displayText.
 * updateItem rebuilds this row only when the item value or TreeItem changed, or when the row no
 * longer holds the node's graphic, and records whether it rebuilt in contentRebuilt for
 * subclasses. The chevron rotates through a listener on the node's expanded property. That
 * listener is tracked in boundItem/boundListener and removed by unbindChevron before every rebuild
 * or clear, so a recycled cell does not keep rotating an icon for a node it no longer shows.
 */
package org.cyrafen.controller.cell;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.controller.MainController;

public class IconTreeCell extends TreeCell<String> {

    /** 当前绑定了展开监听的树节点（用于在 cell 复用时解绑）。 */
    private TreeItem<String> boundItem;
    private ChangeListener<Boolean> boundListener;
    /** 上次重建 graphic 时的 item 值与所属节点：用于跳过复用时的无谓重建。 */
    private String lastValue;
    private TreeItem<String> lastTreeItem;

    /**
     * 本次 updateItem 真正重建了 {@link #buildContent} 的内容时为 true；
     * 提前返回（empty/null，或 item 与节点未变且 graphic 仍在）时为 false。
     * 子类据此决定是否追加装饰。
     */
    protected boolean contentRebuilt;

    protected final MainController ctrl;

    public IconTreeCell(MainController ctrl) {
        this.ctrl = ctrl;
        // The built-in disclosure node is removed because buildContent draws its own chevron
        // inside the graphic.
        setDisclosureNode(null);
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Reset on every call so a subclass reading the flag after super.updateItem never sees a
        // value left from an earlier call.
        contentRebuilt = false;
        if (empty || item == null || getTreeItem() == null) {
            unbindChevron();
            // Clearing the cache forces a full rebuild the next time the cell is filled, even with
            // the same item.
            lastValue = null;
            lastTreeItem = null;
            setText(null);
            setGraphic(null);
            return;
        }
        // item 内容 + 所属 TreeItem 都没变且 graphic 仍在：沿用既有 graphic，跳过重建
        if (item.equals(lastValue) && getTreeItem() == lastTreeItem && getGraphic() != null
                && (getTreeItem().getGraphic() == null
                    || getTreeItem().getGraphic().getParent() == getGraphic())) {
            // A Node can have only one parent, so if another cell has since moved the TreeItem's
            // graphic into its own row, the parent check fails and the row is rebuilt to take the
            // graphic back instead of being reused without it.
            return;
        }
        // Only one chevron listener is tracked, so the old one must be removed before chevronOf
        // registers the next.
        unbindChevron();
        lastValue = item;
        lastTreeItem = getTreeItem();
        // 文字由 graphic 内的 Label 显示
        setText(null);
        contentRebuilt = true;
        setGraphic(buildContent(getTreeItem(), displayText(item)));
    }

    private void unbindChevron() {
        if (boundItem != null && boundListener != null) {
            boundItem.expandedProperty().removeListener(boundListener);
            boundItem = null;
            boundListener = null;
        }
    }

    /**
     * 节点主标签文字。默认照原值；子类可重写，仅改展示，不改 item 本身。
     */
    protected String displayText(String item) {
        return item;
    }

    private HBox buildContent(TreeItem<String> ti, String text) {
        HBox h = new HBox(4);
        h.setAlignment(Pos.CENTER_LEFT);
        h.setMaxWidth(Double.MAX_VALUE);

        h.getChildren().add(chevronOf(ti));
        Node g = ti.getGraphic();
        // Adding the TreeItem's graphic moves that same Node into this row and removes it from
        // whatever parent held it before.
        if (g != null) h.getChildren().add(g);

        Label l = new Label(text);
        l.getStyleClass().addAll("tree-label", "t-body");
        l.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(l, Priority.ALWAYS);
        l.setTooltip(new Tooltip(text));
        h.getChildren().add(l);

        // 双击非叶节点的展开/收起由 TreeCell 内置行为处理，这里只消费点击事件
        h.setOnMouseClicked(e -> {
            // Single clicks, and double clicks on leaves, are left unconsumed and still reach the
            // cell.
            if (e.getClickCount() == 2 && !ti.isLeaf()) {
                e.consume();
            }
        });
        return h;
    }

    /**
     * 展开箭头：收起朝右（0°）、展开朝下（90°）。
     * 叶节点无箭头，返回等宽空占位以保持标签对齐。
     */
    private Node chevronOf(TreeItem<String> ti) {
        if (ti.isLeaf()) {
            // 叶节点：等宽空占位，让节点名标签对齐
            Region spacer = new Region();
            // 14 matches the chevron wrapper's fixed size, so leaf and branch labels start at the
            // same x.
            spacer.setPrefWidth(14);
            return spacer;
        }
        FontIcon g = new FontIcon("fltral-chevron-right-24");
        g.setIconSize(12);
        g.getStyleClass().add("tree-chevron");
        g.setRotate(ti.isExpanded() ? 90 : 0);
        // 展开状态变化时同步旋转；Cell 复用前需 unbindChevron 解绑
        boundListener = (obs, o, n) -> g.setRotate(n ? 90 : 0);
        // chevronOf is called only from buildContent, which runs right after unbindChevron, so
        // this overwrite never loses a listener that is still registered.
        boundItem = ti;
        ti.expandedProperty().addListener(boundListener);
        StackPane wrap = new StackPane(g);
        wrap.setPrefSize(14, 14);
        wrap.setMinSize(14, 14);
        // 点击箭头区域切换该节点的展开/收起，并消费事件
        wrap.setOnMouseClicked(e -> {
            // Toggling expanded fires the listener registered above, which rotates the icon to
            // match.
            ti.setExpanded(!ti.isExpanded());
            // Consuming stops the click bubbling to the row.
            e.consume();
        });
        return wrap;
    }
}

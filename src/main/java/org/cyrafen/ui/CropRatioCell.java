/*
 * Renders each crop ratio entry by its localized label, and clears the text for empty or null
 * cells.
 */
package org.cyrafen.ui;

import javafx.scene.control.ListCell;

/// 宽高比下拉单元格，显示随 i18n 变化的标签。
class CropRatioCell extends ListCell<CropWindow.CropRatio> {
    @Override
    protected void updateItem(CropWindow.CropRatio item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.localizedLabel());
    }
}

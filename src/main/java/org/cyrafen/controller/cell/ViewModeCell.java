/*
 * List cell that shows a view-mode key as a 16-pixel icon followed by a translated label. It uses
 * two fixed maps that share the same lowercase keys ("large_icons", "detail_list", "timeline").
 * Empty rows clear both text and graphic.
 */
package org.cyrafen.controller.cell;

import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;

public class ViewModeCell extends ListCell<String> {

    private final Map<String, String> iconMap = Map.of(
            "large_icons", "fltral-grid-24",
            "detail_list", "fltral-list-24",
            "timeline", "fltrmz-timeline-24"
    );

    private final Map<String, String> labelKeyMap = Map.of(
            "large_icons", "main.view.largeIcons",
            "detail_list", "main.view.detailList",
            "timeline", "main.view.timeline"
    );

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        if (empty || item == null) {
            setGraphic(null);
            setText(null);
        } else {
            String icon = iconMap.get(item);
            // An unmapped key gets no icon, so the cell shows text only.
            if (icon != null) {
                FontIcon fontIcon = new FontIcon(icon);
                fontIcon.setIconSize(16);
                HBox hbox = new HBox(6, fontIcon);
                hbox.setAlignment(Pos.CENTER_LEFT);
                setGraphic(hbox);
            } else {
                setGraphic(null);
            }
            // Known keys are shown through I18n.translate of their label key; any other string is
            // displayed as it is.
            setText(labelKeyMap.containsKey(item) ? I18n.translate(labelKeyMap.get(item)) : item);
        }
    }
}

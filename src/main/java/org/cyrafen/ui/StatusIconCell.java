/*
 * Table cell that turns a rename status into one icon with a style class the stylesheet can
 * colour; the single FontIcon is reused as the cell is recycled across rows.
 */
package org.cyrafen.ui;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;

import org.kordamp.ikonli.javafx.FontIcon;

class StatusIconCell extends TableCell<RenameDialog.RenameRow, RenameDialog.RenameStatus> {
   private final FontIcon icon = new FontIcon();

   StatusIconCell(final RenameDialog dialog) {
      super();
      this.icon.setIconSize(16);
      this.setGraphic(this.icon);
      this.setAlignment(Pos.CENTER);
   }

   protected void updateItem(RenameDialog.RenameStatus item, boolean empty) {
      super.updateItem(item, empty);
      if (!empty && item != null) {
         this.setGraphic(this.icon);
         // Classes left from the previous row this cell showed are removed first, otherwise a
         // recycled cell could carry two colour classes.
         this.icon.getStyleClass().removeAll(new String[]{"ok", "warn", "off", "err"});
         // Cases follow the declaration order of RenameStatus: 0 OK, 1 CONFLICT, 2 UNCHANGED, 3
         // INVALID.
         switch (item.ordinal()) {
            case 0:
               this.icon.setIconLiteral("fltral-checkmark-20");
               this.icon.getStyleClass().add("ok");
               break;
            case 1:
               this.icon.setIconLiteral("fltrmz-warning-20");
               this.icon.getStyleClass().add("warn");
               break;
            case 2:
               this.icon.setIconLiteral("fltral-info-20");
               this.icon.getStyleClass().add("off");
               break;
            case 3:
               this.icon.setIconLiteral("fltral-dismiss-20");
               this.icon.getStyleClass().add("err");
         }
      } else {
         this.setGraphic(null);
      }

   }
}

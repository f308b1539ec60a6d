/*
 * Table cell for the new name: shows the text with a full-length tooltip and takes its colour
 * class from the status of the row it sits in.
 */
package org.cyrafen.ui;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

class StatusTextCell extends TableCell<RenameDialog.RenameRow, String> {
   private final Tooltip tooltip = new Tooltip();

   StatusTextCell(final RenameDialog dialog) {
      super();
   }

   protected void updateItem(String item, boolean empty) {
      super.updateItem(item, empty);
      this.setText(empty ? null : item);
      if (!empty && item != null) {
         this.tooltip.setText(item);
         this.setTooltip(this.tooltip);
      } else {
         this.setTooltip((Tooltip)null);
      }

      // The status comes from the row item, not this cell's value; OK (ordinal 0) gets no class,
      // and earlier classes are cleared first since cells are reused.
      this.getStyleClass().removeAll(new String[]{"ok", "warn", "off", "err"});
      RenameDialog.RenameRow row = this.getTableRow() != null ? (RenameDialog.RenameRow)this.getTableRow().getItem() : null;
      if (row != null) {
         switch (row.getStatus().ordinal()) {
            case 1:
               this.getStyleClass().add("warn");
               break;
            case 2:
               this.getStyleClass().add("off");
               break;
            case 3:
               this.getStyleClass().add("err");
         }

      }
   }
}

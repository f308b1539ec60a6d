/*
 * Table cell that shows a file name as text and repeats it in a tooltip, so a name cut off by a
 * narrow column can still be read in full.
 */
package org.cyrafen.ui;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

class NameCell extends TableCell<RenameDialog.RenameRow, String> {
   private final Tooltip tooltip = new Tooltip();

   NameCell(final RenameDialog dialog) {
      super();
   }

   protected void updateItem(String item, boolean empty) {
      super.updateItem(item, empty);
      if (!empty && item != null) {
         this.setText(item);
         this.tooltip.setText(item);
         this.setTooltip(this.tooltip);
      } else {
         this.setText((String)null);
         this.setTooltip((Tooltip)null);
      }
   }
}

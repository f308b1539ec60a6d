/*
 * Dialog window that works out new names for a list of photos and returns the planned old-to-new
 * path pairs without touching any file. Each change to the mode, a text field, a checkbox, a
 * spinner or the conflict option calls refreshPreview, which rebuilds the rows list from scratch
 * through newNameFor and one of the three naming methods. It checks each new name against the disk
 * and against names already given to earlier items. The rows list backs the preview table and
 * keeps the same index as items, which buildResult relies on when the OK button turns rows into a
 * RenameResult. showAndGetResult blocks until the stage hides and returns that result, or null if
 * the window closed without a successful OK.
 */
package org.cyrafen.ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.app.AppSettings;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.FileNameValidator;

public class RenameDialog {
   /**
    * Ordinals (OK 0, CONFLICT 1, UNCHANGED 2, INVALID 3) are matched by number in the status
    * cells, so the order of these constants matters.
    */
   enum RenameStatus { OK, CONFLICT, UNCHANGED, INVALID }
   /**
    * Maps each original path to its new path in item-list order; only paths that actually change
    * are present.
    */
   public record RenameResult(LinkedHashMap<Path, Path> renames) {
      public LinkedHashMap<Path, Path> getRenames() {
         return this.renames;
      }
   }
   private final Stage stage;
   private final List<PhotoItem> items;
   private final ObservableList<RenameRow> rows = FXCollections.observableArrayList();
   private final ToggleGroup modeGroup = new ToggleGroup();
   private final RadioButton replaceMode = new RadioButton(I18n.translate("rename.mode.replace"));
   private final RadioButton templateMode = new RadioButton(I18n.translate("rename.mode.template"));
   private final RadioButton prefixSuffixMode = new RadioButton(I18n.translate("rename.mode.prefixSuffix"));
   private final TextField findField = new TextField();
   private final TextField replaceField = new TextField();
   private final CheckBox caseSensitiveBox = new CheckBox(I18n.translate("rename.caseSensitive"));
   private final CheckBox regexBox = new CheckBox(I18n.translate("rename.regex"));
   private final VBox replacePane = new VBox(8.0);
   private final TextField templateField = new TextField("{name}");
   /**
    * Sequence start for {n}: 1 to 9999, default 1.
    */
   private final Spinner<Integer> seqStartSpinner = new Spinner(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9999, 1));
   /**
    * Minimum digit count for {n}: 1 to 6, default 2; longer numbers are not cut, so pad 2 with 123
    * still gives 123.
    */
   private final Spinner<Integer> seqPadSpinner = new Spinner(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 6, 2));
   private final VBox templatePane = new VBox(8.0);
   private final TextField prefixField = new TextField();
   private final TextField suffixField = new TextField();
   private final VBox affixPane = new VBox(8.0);
   private final ToggleGroup conflictGroup = new ToggleGroup();
   private final RadioButton conflictAutoMode = new RadioButton(I18n.translate("rename.conflict.auto"));
   private final RadioButton conflictSkipMode = new RadioButton(I18n.translate("rename.conflict.skip"));
   private final TableView<RenameRow> previewTable = new TableView();
   private final Label summaryLabel = LabelFactory.auxLabel("");
   private final Button okButton = new Button(I18n.translate("common.ok"));
   private final Button cancelButton = new Button(I18n.translate("common.cancel"));
   /**
    * Set only by the OK handler, and non-null only when there is something to rename; it stays
    * null if the window is closed any other way.
    */
   private RenameResult result;
   /**
    * The four formatters render a capture time in the zone that is the system default when this
    * class is loaded.
    */
   private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.systemDefault());
   private static final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZoneId.systemDefault());
   private static final DateTimeFormatter yearFormat = DateTimeFormatter.ofPattern("yyyy").withZone(ZoneId.systemDefault());
   private static final DateTimeFormatter monthFormat = DateTimeFormatter.ofPattern("MM").withZone(ZoneId.systemDefault());

   /**
    * The list is kept as given, and its order fixes both the {n} numbering and the row order. The
    * first preview runs with replace mode and an empty find field, so each row starts with its own
    * name as the new name.
    */
   public RenameDialog(Window owner, List<PhotoItem> items) {
      this.items = items;
      this.stage = new Stage();
      this.stage.initOwner(owner);
      this.stage.setTitle(I18n.translate("rename.title"));
      this.stage.setResizable(true);
      this.stage.setMinWidth(820.0);
      this.stage.setMinHeight(500.0);
      Image appIcon = CyrafenApp.getAppIcon();
      if (appIcon != null) {
         this.stage.getIcons().add(appIcon);
      }

      this.buildLayout();
      this.bindListeners();
      // Fills the table once for the initial settings; later updates come only from the listeners.
      this.refreshPreview();
   }

   private void buildLayout() {
      this.replaceMode.setToggleGroup(this.modeGroup);
      // Replace mode starts selected, which matches replacePane being the only pane left visible
      // and managed below.
      this.replaceMode.setSelected(true);
      this.templateMode.setToggleGroup(this.modeGroup);
      this.prefixSuffixMode.setToggleGroup(this.modeGroup);
      HBox modeBox = new HBox(16.0, new Node[]{this.replaceMode, this.templateMode, this.prefixSuffixMode});
      modeBox.setAlignment(Pos.CENTER_LEFT);
      this.findField.setPromptText(I18n.translate("rename.find"));
      this.replaceField.setPromptText(I18n.translate("rename.replace"));
      HBox findRow = labeledRow(I18n.translate("rename.find"), this.findField);
      HBox.setHgrow(this.findField, Priority.ALWAYS);
      HBox replaceRow = labeledRow(I18n.translate("rename.replace"), this.replaceField);
      HBox.setHgrow(this.replaceField, Priority.ALWAYS);
      HBox optionsRow = new HBox(16.0, new Node[]{this.caseSensitiveBox, this.regexBox});
      this.replacePane.getChildren().addAll(new Node[]{findRow, replaceRow, optionsRow});
      this.replacePane.setSpacing(8.0);
      this.templateField.setPromptText(I18n.translate("rename.template"));
      Label varsLabel = LabelFactory.label(I18n.translate("rename.templateVars"));
      varsLabel.getStyleClass().addAll(new String[]{"dlg-desc", "t-aux"});
      Dialogs.applyLabelStyle(varsLabel);
      varsLabel.setMaxWidth(680.0);
      varsLabel.setPrefWidth(680.0);
      this.seqStartSpinner.setPrefWidth(80.0);
      this.seqPadSpinner.setPrefWidth(80.0);
      Label seqStartLabel = LabelFactory.label(I18n.translate("rename.seqStart") + ":");
      seqStartLabel.getStyleClass().add("t-label");
      Label seqPadLabel = LabelFactory.label(I18n.translate("rename.seqPad") + ":");
      seqPadLabel.getStyleClass().add("t-label");
      HBox seqRow = new HBox(16.0, new Node[]{new HBox(6.0, new Node[]{seqStartLabel, this.seqStartSpinner}), new HBox(6.0, new Node[]{seqPadLabel, this.seqPadSpinner})});
      this.templatePane.getChildren().addAll(new Node[]{labeledRow(I18n.translate("rename.template"), this.templateField), seqRow, varsLabel});
      HBox.setHgrow(this.templateField, Priority.ALWAYS);
      this.templatePane.setSpacing(8.0);
      // Hidden panes are also unmanaged so the StackPane sizes only to the pane of the selected
      // mode.
      this.templatePane.setVisible(false);
      this.templatePane.setManaged(false);
      this.prefixField.setPromptText(I18n.translate("rename.prefix"));
      this.suffixField.setPromptText(I18n.translate("rename.suffix"));
      HBox prefixRow = labeledRow(I18n.translate("rename.prefix"), this.prefixField);
      HBox.setHgrow(this.prefixField, Priority.ALWAYS);
      HBox suffixRow = labeledRow(I18n.translate("rename.suffix"), this.suffixField);
      HBox.setHgrow(this.suffixField, Priority.ALWAYS);
      this.affixPane.getChildren().addAll(new Node[]{prefixRow, suffixRow});
      this.affixPane.setSpacing(8.0);
      this.affixPane.setVisible(false);
      this.affixPane.setManaged(false);
      StackPane stackPane = new StackPane(new Node[]{this.replacePane, this.templatePane, this.affixPane});
      this.conflictAutoMode.setToggleGroup(this.conflictGroup);
      // Auto-numbering is the default way to handle conflicts.
      this.conflictAutoMode.setSelected(true);
      this.conflictSkipMode.setToggleGroup(this.conflictGroup);
      Label conflictLabel = LabelFactory.fieldLabel(I18n.translate("rename.conflict.label"));
      HBox conflictRow = new HBox(8.0, new Node[]{conflictLabel, this.conflictAutoMode, this.conflictSkipMode});
      conflictRow.setAlignment(Pos.CENTER_LEFT);
      this.buildTable();
      Label hintLabel = LabelFactory.auxLabel(I18n.translate("rename.preview.hint"));
      this.summaryLabel.getStyleClass().add("text-secondary");
      this.okButton.getStyleClass().addAll(new String[]{"btn", "accent"});
      this.cancelButton.getStyleClass().add("btn");
      Region spacer = new Region();
      HBox.setHgrow(spacer, Priority.ALWAYS);
      HBox buttonRow = new HBox(8.0, new Node[]{spacer, this.okButton, this.cancelButton});
      buttonRow.getStyleClass().add("dlg-btn-row");
      buttonRow.setAlignment(Pos.CENTER_RIGHT);
      VBox root = new VBox(12.0, new Node[]{modeBox, stackPane, conflictRow, hintLabel, this.previewTable, this.summaryLabel, buttonRow});
      root.setPadding(new Insets(16.0));
      Scene scene = new Scene(root);
      root.getStyleClass().add("app-root");
      root.getStyleClass().add("app-dialog");
      if (AppSettings.getInstance().isDarkTheme()) {
         root.getStyleClass().add("dark");
      }

      scene.getStylesheets().add(this.getClass().getResource("/styles/base.css").toExternalForm());
      scene.getStylesheets().add(this.getClass().getResource("/styles/main.css").toExternalForm());
      // Escape hides the window without building a result, so showAndGetResult returns null just
      // as after Cancel.
      scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
         if (event.getCode() == KeyCode.ESCAPE) {
            this.stage.hide();
            event.consume();
         }

      });
      this.stage.setScene(scene);
      // When buildResult finds nothing to rename the window stays open; refreshPreview normally
      // keeps the button disabled in that case.
      this.okButton.setOnAction(event -> {
         this.result = this.buildResult();
         if (this.result != null) {
            this.stage.hide();
         }

      });
      this.cancelButton.setOnAction(event -> this.stage.hide());
   }

   private void bindListeners() {
      // The pane of the selected mode is shown and managed, the others hidden and unmanaged; the
      // preview is then rebuilt for the new mode and the window may grow to fit the new pane.
      this.modeGroup.selectedToggleProperty().addListener((value, toggle, toggle1) -> {
         boolean replaceSelected = this.replaceMode.isSelected();
         boolean templateSelected = this.templateMode.isSelected();
         boolean affixSelected = this.prefixSuffixMode.isSelected();
         this.replacePane.setVisible(replaceSelected);
         this.replacePane.setManaged(replaceSelected);
         this.templatePane.setVisible(templateSelected);
         this.templatePane.setManaged(templateSelected);
         this.affixPane.setVisible(affixSelected);
         this.affixPane.setManaged(affixSelected);
         this.refreshPreview();
         // Deferred until the current change event has finished, so the pane switch above is in
         // place when the preferred height is read.
         Platform.runLater(this::resizeToContent);
      });
      this.findField.textProperty().addListener((value, s, s1) -> this.refreshPreview());
      this.replaceField.textProperty().addListener((value, s, s1) -> this.refreshPreview());
      this.caseSensitiveBox.selectedProperty().addListener((value, b, b1) -> this.refreshPreview());
      this.regexBox.selectedProperty().addListener((value, b, b1) -> this.refreshPreview());
      this.templateField.textProperty().addListener((value, s, s1) -> this.refreshPreview());
      this.seqStartSpinner.valueProperty().addListener((value, integer, integer1) -> this.refreshPreview());
      this.seqPadSpinner.valueProperty().addListener((value, integer, integer1) -> this.refreshPreview());
      this.prefixField.textProperty().addListener((value, s, s1) -> this.refreshPreview());
      this.suffixField.textProperty().addListener((value, s, s1) -> this.refreshPreview());
      // Only the auto button is watched; within one toggle group, selecting skip also flips auto's
      // selected state, so both choices trigger a refresh.
      this.conflictAutoMode.selectedProperty().addListener((value, b, b1) -> this.refreshPreview());
   }

   /**
    * Grows the window to the root's preferred height for its current width plus the decoration
    * height, e.g. scene 400, stage 430 and content 520 give 550. It never shrinks the window,
    * ignores a gain under half a pixel, and does nothing before the stage is showing.
    */
   private void resizeToContent() {
      if (this.stage.isShowing()) {
         Scene scene = this.stage.getScene();
         if (scene != null) {
            // height taken by window decorations
            double extra = Math.max(0.0, this.stage.getHeight() - scene.getHeight());
            double desiredHeight = scene.getRoot().prefHeight(scene.getWidth()) + extra;
            if (desiredHeight > this.stage.getHeight() + 0.5) {
               this.stage.setHeight(desiredHeight);
            }

         }
      }
   }

   /**
    * Rebuilds every row in item order. usedNames holds names claimed by earlier items, unchanged
    * ones included, so when two items map to the same name the second is marked as a conflict;
    * invalid names claim nothing.
    */
   private void refreshPreview() {
      this.rows.clear();
      int seqStart = this.seqStartSpinner.getValue();
      int seqPad = this.seqPadSpinner.getValue();
      boolean autoRename = this.conflictAutoMode.isSelected();
      Set<String> usedNames = new HashSet();

      for(int i = 0; i < this.items.size(); ++i) {
         PhotoItem item = this.items.get(i);
         String oldName = item.name();
         String newName = this.newNameFor(item, i, seqStart, seqPad);
         // a non-null result means the name is not usable as a file name
         if (FileNameValidator.validate(newName) != null) {
            this.rows.add(new RenameRow(oldName, newName, RenameDialog.RenameStatus.INVALID));
         } else if (oldName.equals(newName)) {
            this.rows.add(new RenameRow(oldName, newName, RenameDialog.RenameStatus.UNCHANGED));
            usedNames.add(newName);
         } else {
            Path parent = item.path().getParent();
            // A target that already exists on disk is a conflict, even if that file is itself in
            // the list and will be renamed away. The exception is a case-only rename that resolves
            // to the same file, as on a case-insensitive file system, where the existing file is
            // the item itself.
            if (Files.exists(parent.resolve(newName))
                  && !(newName.equalsIgnoreCase(oldName) && isSameFile(parent.resolve(newName), item.path()))) {
               // In auto mode the row shows the numbered name that will be used; in skip mode it
               // keeps the clashing name.
               if (autoRename) {
                  newName = this.uniqueName(parent, newName, usedNames);
                  this.rows.add(new RenameRow(oldName, newName, RenameDialog.RenameStatus.CONFLICT));
               } else {
                  this.rows.add(new RenameRow(oldName, newName, RenameDialog.RenameStatus.CONFLICT));
               }

               // The name is claimed in both modes, so a later item aiming at it is also marked as
               // a conflict.
               usedNames.add(newName);
            } else if (usedNames.contains(newName)) {
               if (autoRename) {
                  newName = this.uniqueName(parent, newName, usedNames);
                  this.rows.add(new RenameRow(oldName, newName, RenameDialog.RenameStatus.CONFLICT));
               } else {
                  this.rows.add(new RenameRow(oldName, newName, RenameDialog.RenameStatus.CONFLICT));
               }

               usedNames.add(newName);
            } else {
               usedNames.add(newName);
               this.rows.add(new RenameRow(oldName, newName, RenameDialog.RenameStatus.OK));
            }
         }
      }

      long okCount = this.rows.stream().filter((r) -> {
         return r.getStatus() == RenameDialog.RenameStatus.OK;
      }).count();
      long unchangedCount = this.rows.stream().filter((r) -> {
         return r.getStatus() == RenameDialog.RenameStatus.UNCHANGED;
      }).count();
      long conflictCount = this.rows.stream().filter((r) -> {
         return r.getStatus() == RenameDialog.RenameStatus.CONFLICT;
      }).count();
      // conflicts and invalid names together
      long invalidCount = conflictCount + this.rows.stream().filter((r) -> {
         return r.getStatus() == RenameDialog.RenameStatus.INVALID;
      }).count();
      // The "to rename" count includes conflicts when they are auto-renamed, because only then are
      // conflict rows put into the result.
      this.summaryLabel.setText(I18n.formatMessage("rename.summary", this.rows.size(), okCount + (autoRename ? conflictCount : 0L), unchangedCount, invalidCount));
      // OK stays enabled if any row would be renamed: an OK row, or a conflict while
      // auto-numbering is on.
      this.okButton.setDisable(okCount == 0L && (conflictCount == 0L || !autoRename));
      this.onPreviewUpdated();
   }

   /**
    * Picks the naming method for the selected mode, with prefix/suffix as the fallback when
    * neither of the other two is selected; only the template uses the item's index.
    */
   private String newNameFor(PhotoItem item, int index, int seqStart, int seqPad) {
      if (this.replaceMode.isSelected()) {
         return this.findReplaceName(item);
      } else {
         return this.templateMode.isSelected() ? this.templateName(item, index, seqStart, seqPad) : this.prefixSuffixName(item);
      }
   }

   /**
    * Applies find/replace to the base name only, so the extension is kept; e.g. case-insensitive
    * find 'img' with replacement 'photo' turns 'IMG_01.JPG' into 'photo_01.JPG'. An empty find
    * leaves the name as is.
    */
   private String findReplaceName(PhotoItem item) {
      String oldName = item.name();
      String find = this.findField.getText();
      String replacement = this.replaceField.getText();
      if (find.isEmpty()) {
         return oldName;
      } else {
         // A dot at index 0, as in '.hidden', does not start an extension, so the whole name is
         // the base; the same holds when there is no dot.
         int dot = oldName.lastIndexOf(46);
         String base = dot > 0 ? oldName.substring(0, dot) : oldName;
         String ext = dot > 0 ? oldName.substring(dot) : "";
         String replaced;
         if (this.regexBox.isSelected()) {
            try {
               // Flag 2 is Pattern.CASE_INSENSITIVE; in regex mode the replacement may use group
               // references such as $1.
               Pattern p = Pattern.compile(find, this.caseSensitiveBox.isSelected() ? 0 : 2);
               replaced = p.matcher(base).replaceAll(replacement);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
               // bad pattern or bad group reference in the replacement
               return oldName;
            }
         } else if (this.caseSensitiveBox.isSelected()) {
            // Literal, case-sensitive replacement of every occurrence.
            replaced = base.replace(find, replacement);
         } else {
            replaced = this.replaceAllIgnoreCase(base, find, replacement);
         }

         return replaced + ext;
      }
   }

   /**
    * Finds matches in lower-cased copies but copies the original text between matches, so casing
    * outside matches is kept; e.g. ('aXbx', 'x', '-') gives 'a-b-'. find must be non-empty, which
    * findReplaceName ensures, or start would never advance.
    */
   private String replaceAllIgnoreCase(String text, String find, String replace) {
      StringBuilder sb = new StringBuilder();
      int start = 0;
      String lowerText = text.toLowerCase(Locale.ROOT);
      String lowerFind = find.toLowerCase(Locale.ROOT);

      int idx;
      for(; (idx = lowerText.indexOf(lowerFind, start)) >= 0; start = idx + find.length()) {
         sb.append(text, start, idx).append(replace);
      }

      sb.append(text.substring(start));
      return sb.toString();
   }

   /**
    * Replaces each placeholder in turn with the base name, capture-date parts or the padded
    * sequence number; e.g. template '{yyyy}-{n}' with start 1 and pad 3 gives the third item its
    * capture year followed by '-003'. The extension is appended after a dot unless the template
    * places {ext} itself, so '{name}' alone gives the base plus the item's extension.
    */
   private String templateName(PhotoItem item, int index, int seqStart, int seqPad) {
      String tpl = this.templateField.getText();
      // An empty template keeps the current name.
      if (tpl.isEmpty()) {
         return item.name();
      } else {
         String oldName = item.name();
         int dot = oldName.lastIndexOf(46);
         String base = dot > 0 ? oldName.substring(0, dot) : oldName;
         // The extension comes from the item, not from splitting the name as the base does.
         String ext = item.extension();
         // captured() is read as epoch milliseconds.
         Instant instant = Instant.ofEpochMilli(item.captured());
         String number = String.format("%0" + seqPad + "d", seqStart + index);
         String out = tpl.replace("{name}", base).replace("{date}", dateFormat.format(instant)).replace("{datetime}", dateTimeFormat.format(instant)).replace("{yyyy}", yearFormat.format(instant)).replace("{mm}", monthFormat.format(instant)).replace("{n}", number).replace("{ext}", ext);
         if (!tpl.contains("{ext}") && !ext.isEmpty()) {
            out = out + "." + ext;
         }

         return out;
      }
   }

   /**
    * Wraps the base name and keeps the extension, e.g. prefix 'trip_' and suffix '_v2' turn
    * 'a.jpg' into 'trip_a_v2.jpg'; empty fields leave the name unchanged.
    */
   private String prefixSuffixName(PhotoItem item) {
      String oldName = item.name();
      String prefix = this.prefixField.getText();
      String suffix = this.suffixField.getText();
      int dot = oldName.lastIndexOf(46);
      String base = dot > 0 ? oldName.substring(0, dot) : oldName;
      String ext = dot > 0 ? oldName.substring(dot) : "";
      return prefix + base + suffix + ext;
   }

   /**
    * Appends _2, _3 and so on before the extension until the candidate is neither claimed by an
    * earlier item nor present in the folder; 'a.jpg' becomes 'a_2.jpg' when that is free. The
    * caller adds the returned name to usedNames.
    */
   private String uniqueName(Path parent, String name, Set<String> usedNames) {
      int dot = name.lastIndexOf(46);
      String base = dot > 0 ? name.substring(0, dot) : name;
      String ext = dot > 0 ? name.substring(dot) : "";
      int n = 2;

      String candidate;
      do {
         candidate = base + "_" + n + ext;
         ++n;
      } while(usedNames.contains(candidate) || Files.exists(parent.resolve(candidate)));

      return candidate;
   }

   /**
    * Rows and items share indexes. OK rows are renamed, and CONFLICT rows too when conflicts are
    * auto-renamed (in skip mode their name is still taken, so they are left out). A null return
    * means there is nothing to rename.
    */
   private RenameResult buildResult() {
      LinkedHashMap<Path, Path> map = new LinkedHashMap();

      for(int i = 0; i < this.items.size() && i < this.rows.size(); ++i) {
         RenameRow row = this.rows.get(i);
         if (row.getStatus() == RenameDialog.RenameStatus.OK || row.getStatus() == RenameDialog.RenameStatus.CONFLICT && this.conflictAutoMode.isSelected()) {
            Path path = this.items.get(i).path();
            Path newPath = path.getParent().resolve(row.getNewName());
            // Entries whose new path resolves equal to the old one are left out.
            if (!path.equals(newPath)) {
               map.put(path, newPath);
            }
         }
      }

      return map.isEmpty() ? null : new RenameResult(map);
   }

   /**
    * Blocks until the window hides, then returns the result from the OK button, or null after
    * Cancel, Escape or closing the window.
    */
   public RenameResult showAndGetResult() {
      this.stage.showAndWait();
      return this.result;
   }

   /**
    * Puts a styled label, with a colon appended, before the field on one line aligned left.
    */
   private static HBox labeledRow(String labelText, Control field) {
      Label label = LabelFactory.label(labelText + ":");
      label.getStyleClass().add("t-label");
      HBox row = new HBox(8.0, new Node[]{label, field});
      row.setAlignment(Pos.CENTER_LEFT);
      return row;
   }

   private void buildTable() {
      this.previewTable.setPrefHeight(240.0);
      // Columns are resized to fill the table width as the window changes size.
      this.previewTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
      this.previewTable.getStyleClass().add("rename-table");
      this.previewTable.setFixedCellSize(30.0);
      TableColumn<RenameRow, String> oldColumn = new TableColumn(I18n.translate("rename.col.old"));
      oldColumn.setCellValueFactory((features) -> {
         return new SimpleStringProperty(((RenameRow)features.getValue()).getOldName());
      });
      oldColumn.setPrefWidth(340.0);
      oldColumn.setCellFactory((c) -> {
         return new NameCell(this);
      });
      TableColumn<RenameRow, String> newColumn = new TableColumn(I18n.translate("rename.col.new"));
      newColumn.setCellValueFactory((features) -> {
         return new SimpleStringProperty(((RenameRow)features.getValue()).getNewName());
      });
      newColumn.setPrefWidth(340.0);
      TableColumn<RenameRow, RenameStatus> statusColumn = new TableColumn(I18n.translate("rename.col.status"));
      statusColumn.setCellValueFactory((features) -> {
         return new SimpleObjectProperty(((RenameRow)features.getValue()).getStatus());
      });
      // The status column fits its header text plus 34 pixels of room, is at least 60 wide, and
      // cannot shrink below that width.
      statusColumn.setPrefWidth(Math.max(60.0, Math.ceil((new Text(statusColumn.getText())).getLayoutBounds().getWidth()) + 34.0));
      statusColumn.setMinWidth(statusColumn.getPrefWidth());
      statusColumn.setCellFactory((c) -> {
         return new StatusIconCell(this);
      });
      newColumn.setCellFactory((c) -> {
         return new StatusTextCell(this);
      });
      this.previewTable.getColumns().addAll(new TableColumn[]{oldColumn, newColumn, statusColumn});
      // The table views the rows list itself, so each rebuild in refreshPreview shows at once.
      this.previewTable.setItems(this.rows);
   }

   private void onPreviewUpdated() {
   }

   /**
    * An IOException counts as not the same file, which makes a case-only rename in refreshPreview
    * a conflict.
    */
   private static boolean isSameFile(Path a, Path b) {
      try {
         return Files.isSameFile(a, b);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * One preview line; the getters feed the table's cell value factories.
    */
   record RenameRow(String oldName, String newName, RenameStatus status) {
      public String getOldName() {
         return this.oldName;
      }

      public String getNewName() {
         return this.newName;
      }

      public RenameStatus getStatus() {
         return this.status;
      }
   }
}

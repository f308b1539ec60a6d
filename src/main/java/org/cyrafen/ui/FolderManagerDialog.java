/*
 * Edits the watched-folder list in a dialog that blocks until closed, and hands the result back
 * without touching the settings. The ListView's items are the working list: Add and Remove change
 * it, and only the OK button turns it into ScanDir entries. Cancel or closing the window yields an
 * empty Optional.
 */
package org.cyrafen.ui;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.app.AppSettings;

/** 管理图库文件夹：列出当前监控的文件夹，可添加、移除；确定返回新列表，取消返回空。 */
public final class FolderManagerDialog {
    private FolderManagerDialog() {}

    public static Optional<List<AppSettings.ScanDir>> show(Window owner, AppSettings config) {
        ListView<Path> list = new ListView<>();
        // Paths are listed as stored in the settings; only folders added here are made absolute
        // and normalized.
        for (AppSettings.ScanDir d : config.getWatchDirs()) list.getItems().add(d.path());
        list.setPrefSize(480, 240);
        list.setPlaceholder(LabelFactory.auxLabel(I18n.translate("folderManager.empty")));

        Button add = new Button(I18n.translate("folderManager.add"));
        add.getStyleClass().add("btn");
        add.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(I18n.translate("folderManager.add"));
            File dir = chooser.showDialog(add.getScene().getWindow());
            if (dir == null) return;
            Path p = dir.toPath().toAbsolutePath().normalize();
            // Duplicates are compared with Path.equals, so choosing a folder already listed in the
            // same form leaves the list unchanged.
            if (!list.getItems().contains(p)) list.getItems().add(p);
        });
        Button remove = new Button(I18n.translate("folderManager.remove"));
        remove.getStyleClass().add("btn");
        // The binding to the selection means remove runs only while an item is selected.
        remove.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        remove.setOnAction(e -> list.getItems().remove(list.getSelectionModel().getSelectedItem()));

        VBox content = new VBox(10, list, new HBox(8, add, remove));
        content.setPadding(new Insets(12));

        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.initOwner(owner);
        dlg.setTitle(I18n.translate("folderManager.title"));
        Dialogs.applyDialogStyle(dlg, config.isDarkTheme());
        ButtonType ok = Dialogs.okButton();
        dlg.getDialogPane().getButtonTypes().setAll(ok, Dialogs.cancelButton());
        dlg.getDialogPane().setContent(content);
        // Each returned entry is built with true as its second value, whatever the stored entry
        // held.
        return dlg.showAndWait()
                .filter(b -> b == ok)
                .map(b -> list.getItems().stream().map(p -> new AppSettings.ScanDir(p, true)).toList());
    }
}

/*
 * Builds a scrollable column of label rows for one or more PhotoItems and shows it without waiting
 * for the dialog to close. show picks the layout, and section and row append headings and
 * label/value pairs. fillSingle first adds the basic rows synchronously, then adds a placeholder
 * that a virtual thread replaces once the file's EXIF or media info has been read. The rows VBox
 * is the only state the two threads share, and the background thread touches it only through
 * Platform.runLater.
 */
package org.cyrafen.ui;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.String.metadata2.MediaInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.media.ExifInfo;
import org.cyrafen.media.MediaStats;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.ByteSizeFormat;

/**
 * 「详细信息」：一个条目时列出基本信息、所在文件夹，以及图片的 EXIF 或音视频的媒体信息（后台读取）；
 * 多个条目时列出条目数与总大小，以及各条目的名称和大小。
 */
public final class ItemInfoDialog {
    private ItemInfoDialog() {}

    public static void show(Window owner, List<PhotoItem> items) {
        // An empty selection shows no dialog at all.
        if (items.isEmpty()) return;
        VBox rows = new VBox(2);
        rows.setPadding(new Insets(8, 12, 8, 12));
        if (items.size() == 1) {
            fillSingle(rows, items.get(0));
        } else {
            // The multi-item summary sums PhotoItem.size over every item; each item then gets its
            // own name and size-text row.
            long total = items.stream().mapToLong(PhotoItem::size).sum();
            section(rows, I18n.formatMessage("main.status.countWithDetail", items.size(),
                    ByteSizeFormat.formatBytesShort(total)));
            for (PhotoItem it : items) row(rows, it.name(), it.sizeText());
        }
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(460, 420);

        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.initOwner(owner);
        dlg.setTitle(I18n.translate("main.menu.details"));
        Dialogs.applyDialogStyle(dlg, AppSettings.getInstance().isDarkTheme());
        dlg.getDialogPane().setContent(scroll);
        dlg.getDialogPane().getButtonTypes().add(ButtonType.OK);
        Dialogs.localizeCloseButton(dlg);
        // Not modal-blocking: the file reads below fill rows in while the dialog is open.
        dlg.show();
    }

    private static void fillSingle(VBox rows, PhotoItem item) {
        section(rows, ExifInfo.exifTitle());
        for (ExifInfo.Row r : ExifInfo.basicRows(item)) row(rows, r.label(), r.value());
        ExifInfo.Row where = ExifInfo.fileRow(item);
        // The folder row is optional: when fileRow returns null, nothing is added.
        if (where != null) row(rows, where.label(), where.value());
        // image() chooses the heading here and also decides below whether EXIF or media info is
        // read.
        section(rows, item.image() ? ExifInfo.imageTitle() : ExifInfo.fileTitle());
        Label loading = LabelFactory.label("…");
        loading.getStyleClass().add("t-meta");
        rows.getChildren().add(loading);
        // Reading EXIF or probing the media opens the file, so it runs off the FX thread.
        Thread.ofVirtual().name("item-info").start(() -> {
            List<ExifInfo.Row> extra;
            if (item.image()) {
                extra = ExifInfo.exifRows(item.path().toFile());
            } else {
                MediaInfo info = MediaStats.readInfo(item.path());
                // A null MediaInfo from readInfo is passed on as null, which the FX step shows as
                // no information.
                extra = info == null ? null : ExifInfo.mediaRows(info, item.video());
            }
            // On the FX thread the placeholder is removed first, so it never stays next to the
            // result rows.
            Platform.runLater(() -> {
                rows.getChildren().remove(loading);
                if (extra == null || extra.isEmpty()) {
                    Label none = LabelFactory.label(I18n.translate("fxml.preview.exif.noInfo"));
                    none.getStyleClass().add("t-meta");
                    rows.getChildren().add(none);
                } else {
                    for (ExifInfo.Row r : extra) row(rows, r.label(), r.value());
                }
            });
        });
    }

    private static void section(VBox rows, String title) {
        Label l = LabelFactory.subtitleLabel(title);
        l.setPadding(new Insets(10, 0, 4, 0));
        rows.getChildren().add(l);
    }

    private static void row(VBox rows, String label, String value) {
        Label l = LabelFactory.fieldLabel(label);
        // The fixed minimum width keeps the value column aligned across rows; a null value shows
        // as an empty label.
        l.setMinWidth(80);
        Label v = LabelFactory.bodyLabel(value != null ? value : "");
        v.setWrapText(true);
        HBox.setHgrow(v, Priority.ALWAYS);
        HBox row = new HBox(12, l, v);
        row.getStyleClass().add("exif-row");
        row.setPadding(new Insets(4, 0, 4, 0));
        rows.getChildren().add(row);
    }
}

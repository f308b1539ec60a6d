/*
 * Builds a JavaFX dialog that lists the notices held by NoticeManager and blocks until the user
 * closes it. It reads from the manager only if one already exists, so opening the dialog never
 * creates the manager or starts a fetch. Each notice becomes a card with a date-and-title line, a
 * wrapped body in the configured language and, when present, a clickable link. Dismissed notices
 * stay in the list but get an extra style class. The cards sit in a scroll pane inside a resizable
 * pane that uses the base and main style sheets, plus the dark class when the dark theme is on.
 */
package org.cyrafen.notice;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.app.AppSettings;
import org.cyrafen.ui.LabelFactory;

/**
 * Holds only static members; the private constructor stops instances from being created.
 */
public final class NoticeDialog {

    private NoticeDialog() {
    }

    /**
     * Must run on the JavaFX application thread, since showAndWait waits there for the dialog to
     * close; the dialog yields no result, hence Void.
     */
    public static void show(Window owner) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.getDialogPane().getStylesheets().add(
                NoticeDialog.class.getResource("/styles/base.css").toExternalForm());
        dialog.getDialogPane().getStylesheets().add(
                NoticeDialog.class.getResource("/styles/main.css").toExternalForm());
        if (AppSettings.getInstance().isDarkTheme()) {
            dialog.getDialogPane().getStyleClass().add("dark");
        }
        dialog.getDialogPane().getStyleClass().add("notice-dialog");
        dialog.setTitle(I18n.translate("notice.dialog.title"));
        dialog.setHeaderText(null);

        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // CLOSE is the only button type, so the lookup finds the one button node, and its label is
        // replaced with the translated text.
        Button closeBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        closeBtn.setText(I18n.translate("common.close"));

        // This is null when nothing has called getInstance yet; the empty list then sends the
        // dialog down the placeholder branch.
        NoticeManager mgr = NoticeManager.existingInstance();
        List<NoticeManager.NoticeItem> notices = mgr != null ? mgr.getNotices() : List.of();

        VBox content = new VBox(14);
        content.setPadding(new Insets(16, 16, 16, 16));

        if (notices.isEmpty()) {
            Label empty = LabelFactory.label(I18n.translate("notice.empty"));
            empty.getStyleClass().addAll("notice-empty", "t-meta");
            content.getChildren().add(empty);
        } else {
            for (int i = 0; i < notices.size(); i++) {
                NoticeManager.NoticeItem item = notices.get(i);
                boolean isDismissed = mgr != null && mgr.isDismissed(item.id());

                VBox card = new VBox(4);
                card.getStyleClass().add("notice-item");
                if (isDismissed) {
                    card.getStyleClass().add("notice-dismissed");
                }

                // The title line is the date, two spaces, then the title resolved for the
                // configured language code, as NoticeItem.localizedTitle picks it.
                Label titleLabel = LabelFactory.label(item.date() + "  " + item.localizedTitle(I18n.configuredCode()));
                titleLabel.getStyleClass().addAll("notice-item-title", "t-sub");
                titleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
                titleLabel.setMaxWidth(420);
                // The tooltip keeps the full text, because the line is cut with an ellipsis beyond
                // 420 pixels.
                titleLabel.setTooltip(new Tooltip(titleLabel.getText()));

                Label bodyLabel = LabelFactory.label(item.localizedBody(I18n.configuredCode()));
                bodyLabel.setWrapText(true);
                bodyLabel.setMaxWidth(420);
                // A wrapped label can otherwise be squeezed to one line, so its minimum height
                // tracks the height it needs at its current width. Before the first layout the
                // width is 0, so 420 is used in its place. The binding recomputes when the font,
                // text or width changes.
                bodyLabel.minHeightProperty().bind(Bindings.createDoubleBinding(
                        () -> bodyLabel.prefHeight(bodyLabel.getWidth() > 0 ? bodyLabel.getWidth() : 420),
                        bodyLabel.fontProperty(),
                        bodyLabel.textProperty(),
                        bodyLabel.widthProperty()));
                bodyLabel.getStyleClass().addAll("notice-item-body", "t-aux");

                card.getChildren().addAll(titleLabel, bodyLabel);

                // The parser turns a missing url into an empty string, and an empty url gives no
                // link row.
                if (item.url() != null && !item.url().isEmpty()) {
                    Hyperlink link = new Hyperlink(item.url());
                    link.setMaxWidth(420);
                    link.setTextOverrun(OverrunStyle.ELLIPSIS);
                    link.setTooltip(new Tooltip(item.url()));
                    // Any failure to open the browser, including a malformed URI, is swallowed, so
                    // a click either opens the page or does nothing.
                    link.setOnAction(e -> {
                        try {
                            Desktop.getDesktop().browse(URI.create(item.url()));
                        } catch (Exception ex) {
                            // ignore
                        }
                    });
                    card.getChildren().add(link);
                }

                content.getChildren().add(card);
            }
        }

        ScrollPane sp = new ScrollPane(content);
        // Fitting to width makes the content follow the viewport width, so the 420-pixel caps and
        // wrapping apply; past 350 pixels of height the list scrolls.
        sp.setFitToWidth(true);
        sp.getStyleClass().add("dlg-scroll");
        sp.setPrefHeight(350);
        dialog.getDialogPane().setContent(sp);

        dialog.getDialogPane().setPrefWidth(480);
        dialog.setResizable(true);

        // The dialog's window is cast to Stage so the application icon can be added before it is
        // shown.
        Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
        dialogStage.getIcons().add(CyrafenApp.getAppIcon());

        dialog.showAndWait();
    }
}

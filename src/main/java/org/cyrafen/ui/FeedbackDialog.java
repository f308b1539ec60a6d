/*
 * Builds and shows a blocking feedback dialog with an intro paragraph, a row holding the feedback
 * email and a copy button, translated note lines, the app version, and either the log directory or
 * a notice that file logging is off. show assembles the layout and calls buildContactRow and
 * buildLogDirLabel for their rows. It also calls bindHeightToWidth on each wrapping label, so the
 * label's minimum height follows the height its text needs at the current width. All text comes
 * from I18n keys, and styling comes from two stylesheets plus an optional dark class.
 */
package org.cyrafen.ui;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.util.Log;

/**
 * 反馈对话框：邮箱 + 复制按钮, 反馈说明, 版本号, 日志目录路径.
 */
public final class FeedbackDialog {

    private FeedbackDialog() {
    }

    /**
     * Blocks in showAndWait until the dialog is closed, so it has to be called on the JavaFX
     * application thread; the dialog's result is never read.
     */
    public static void show(Window owner) {
        Dialog<?> dlg = new Dialog<>();
        dlg.initOwner(owner);
        // The dialog has its own scene, so the app stylesheets are attached to its pane; main.css
        // is added after base.css and wins where their rules have equal specificity.
        dlg.getDialogPane().getStylesheets()
                .add(FeedbackDialog.class.getResource("/styles/base.css")
                        .toExternalForm());
        dlg.getDialogPane().getStylesheets()
                .add(FeedbackDialog.class.getResource("/styles/main.css")
                        .toExternalForm());
        // The theme is read once when the dialog opens; changing the setting while it is open does
        // not restyle it.
        if (AppSettings.getInstance().isDarkTheme()) {
            dlg.getDialogPane().getStyleClass().add("dark");
        }
        dlg.getDialogPane().getStyleClass().add("app-dialog");
        dlg.setTitle(I18n.translate("feedback.dialog.title"));
        dlg.setHeaderText(null);

        // The button type must be added before lookupButton, which only finds buttons for types
        // already in the pane; the button's label is then replaced with the app's own translation.
        dlg.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        ((Button) dlg.getDialogPane().lookupButton(ButtonType.CLOSE))
                .setText(I18n.translate("common.close"));

        Label intro = LabelFactory.label(I18n.translate("feedback.intro"));
        intro.getStyleClass().addAll("about-description", "t-aux");
        Dialogs.applyLabelStyle(intro);
        // 420 is also the fallback width bindHeightToWidth uses before layout, so the first height
        // estimate matches the width the text will wrap at.
        intro.setMaxWidth(420);
        bindHeightToWidth(intro);

        HBox contactRow = buildContactRow();

        // 联系与提交说明
        Label notesHeader = LabelFactory.label(
                I18n.translate("feedback.notes.header"));
        notesHeader.getStyleClass().addAll("about-description", "t-aux");
        // Each newline-separated line of the translated notes becomes its own wrapping label, 4 px
        // apart; split drops trailing empty lines, but an empty line in the middle yields an empty
        // label.
        String[] noteLines = I18n.translate("feedback.notes").split("\n");
        VBox notesBox = new VBox(4);
        for (String line : noteLines) {
            Label l = LabelFactory.label(line);
            l.getStyleClass().addAll("about-description", "t-aux");
            Dialogs.applyLabelStyle(l);
            l.setMaxWidth(420);
            bindHeightToWidth(l);
            notesBox.getChildren().add(l);
        }

        Label version = LabelFactory.label(
                I18n.formatMessage("feedback.version.line",
                        AppInfo.getVersion()));
        version.getStyleClass().addAll("about-copyright", "t-meta");

        // When file logging is on, the log row already carries its own body style and wrapping;
        // the two meta classes are added in both cases.
        Label logDir = buildLogDirLabel();
        logDir.getStyleClass().addAll("about-copyright", "t-meta");

        // Children appear top to bottom in this order, with separators marking off the contact,
        // notes and version sections.
        VBox content = new VBox(10,
                intro,
                contactRow,
                new Separator(),
                notesHeader,
                notesBox,
                new Separator(),
                version,
                logDir);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(12, 24, 12, 24));

        dlg.getDialogPane().setContent(content);
        // The pane already sits in the dialog's own Stage, so its window can be cast and given the
        // app icon before the dialog is shown.
        dlg.setResizable(false);
        ((Stage) dlg.getDialogPane().getScene().getWindow())
                .getIcons().add(CyrafenApp.getAppIcon());
        dlg.showAndWait();
    }

    /** 邮箱行: 图标 + 标签 + 只读输入框(全文可选) + 复制按钮. */
    private static HBox buildContactRow() {
        // The address is read once and captured by the copy handler, so the clipboard receives the
        // same string the read-only field shows; the field stays selectable for copying by hand.
        String email = AppInfo.getFeedbackEmail();
        FontIcon mailIcon = new FontIcon("fltrmz-mail-24:14");

        Label emailLabel = LabelFactory.label(
                I18n.translate("feedback.email.label"));
        emailLabel.getStyleClass().addAll("about-description", "t-aux");

        TextField emailField = new TextField(email);
        emailField.setEditable(false);
        emailField.getStyleClass().addAll("license-mono-label", "t-body");
        HBox.setHgrow(emailField, Priority.ALWAYS);

        Button copy = new Button(I18n.translate("feedback.copyEmail"));
        copy.getStyleClass().add("btn");
        // Puts the address on the system clipboard as plain text, swaps the button label to the
        // copied text, and restores the label after 1.5 seconds through a PauseTransition on the
        // FX thread.
        copy.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(email);
            Clipboard.getSystemClipboard().setContent(cc);
            copy.setText(I18n.translate("feedback.copied"));
            PauseTransition t = new PauseTransition(Duration.seconds(1.5));
            t.setOnFinished(ev -> copy.setText(
                    I18n.translate("feedback.copyEmail")));
            t.play();
        });

        HBox row = new HBox(8, mailIcon, emailLabel, emailField, copy);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("about-contact-row");
        return row;
    }

    /**
     * Label 高度绑定到 width — 防止窗口放大后换行文字被 prefHeight 夹死.
     */
    private static void bindHeightToWidth(Label l) {
        // Recomputes on any change of font, text or width; before layout the width is 0, so the
        // height is estimated for 420 px instead.
        l.minHeightProperty().bind(
                javafx.beans.binding.Bindings.createDoubleBinding(
                        () -> l.prefHeight(l.getWidth() > 0 ? l.getWidth() : 420),
                        l.fontProperty(),
                        l.textProperty(),
                        l.widthProperty()));
    }

    /** 日志目录行; 文件日志未启用时给出提示. */
    private static Label buildLogDirLabel() {
        // With file logging off, a plain notice label is returned with no wrapping binding and no
        // tooltip.
        if (!Log.isFileEnabled()) {
            return LabelFactory.label(
                    I18n.translate("feedback.logDir.off"));
        }
        String dir = Log.getLogDir().toString();
        // 截短过长路径, 完整路径放在 tooltip
        Label l = LabelFactory.label(I18n.formatMessage(
                "feedback.logDir.line", TextShortener.shorten(dir, 50)));
        l.getStyleClass().add("t-body");
        Dialogs.applyLabelStyle(l);
        l.setMaxWidth(420);
        bindHeightToWidth(l);
        l.setTooltip(new Tooltip(dir));
        return l;
    }
}

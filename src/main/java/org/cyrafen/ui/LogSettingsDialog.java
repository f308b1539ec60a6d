/*
 * Shows a blocking OK/Cancel dialog whose checkbox starts from Log.isEnabled() and whose hint
 * shows the log folder path, split into separate labels. showAndWait blocks until the dialog
 * closes, and apply receives the checkbox state only when OK is chosen; Cancel or closing the
 * window calls nothing.
 */
package org.cyrafen.ui;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.cyrafen.app.AppSettings;
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.util.Log;

/**
 * 진단 로그 설정 다이얼로그. 에러 로그 저장 on/off를 정하고 로그 파일 위치를 보여준다.
 *
 * <p>OK를 누르면 체크박스 상태가 <code>apply</code>에 넘어간다.
 */
public final class LogSettingsDialog {

    /**
     * A private constructor keeps this class static-only.
     */
    private LogSettingsDialog() {
    }

    public static void showLogSettings(Window owner, Consumer<Boolean> apply) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.getDialogPane().getStylesheets().add(
                LogSettingsDialog.class.getResource("/styles/base.css").toExternalForm());
        dialog.getDialogPane().getStylesheets().add(
                LogSettingsDialog.class.getResource("/styles/main.css").toExternalForm());
        // The dark class goes on the dialog pane, matching the theme setting read at open time.
        if (AppSettings.getInstance().isDarkTheme()) dialog.getDialogPane().getStyleClass().add("dark");
        dialog.getDialogPane().getStyleClass().add("app-dialog");

        dialog.setTitle(I18n.translate("logSettings.title"));
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(I18n.translate("common.cancel"));

        CheckBox enable = new CheckBox(I18n.translate("logSettings.enable"));
        enable.setSelected(Log.isEnabled());

        // The log directory, not a single file, is what the hint shows.
        String filePath = Log.getLogDir().toString();
        String fileHint = I18n.formatMessage("logSettings.fileHint", PathWrapper.wrapPath(filePath, 50));
        // 래핑된 각 줄을 별도 Label로 만든다.
        javafx.scene.layout.VBox hintLines = new javafx.scene.layout.VBox(4);
        // The formatted hint is split on newlines, and each segment gets its own Label, so line
        // breaks in the wrapped path are kept.
        for (String segment : fileHint.split("\n")) {
            Label line = LabelFactory.label(segment);
            Dialogs.applyLabelStyle(line);
            line.setMaxWidth(420);
            line.getStyleClass().addAll("about-description", "t-aux");
            // minHeight follows prefHeight at the label's current width, or at 420 before layout
            // gives it one, so wrapped text is not clipped; it is recomputed when the font, text
            // or width changes.
            line.minHeightProperty().bind(Bindings.createDoubleBinding(
                    () -> line.prefHeight(line.getWidth() > 0 ? line.getWidth() : 420),
                    line.fontProperty(), line.textProperty(), line.widthProperty()));
            hintLines.getChildren().add(line);
        }
        hintLines.setMaxWidth(420);
        // The unwrapped path is kept on the container as user data.
        hintLines.setUserData(filePath);

        Label description = LabelFactory.label(I18n.translate("logSettings.header"));
        description.getStyleClass().addAll("about-description", "t-aux");
        Dialogs.applyLabelStyle(description);
        description.setMaxWidth(420);
        // The same height binding as for the hint lines keeps the wrapped header text fully
        // visible.
        description.minHeightProperty().bind(Bindings.createDoubleBinding(
                () -> description.prefHeight(description.getWidth() > 0 ? description.getWidth() : 420),
                description.fontProperty(), description.textProperty(), description.widthProperty()));

        javafx.scene.layout.VBox content = new javafx.scene.layout.VBox(10,
                description, enable, new javafx.scene.control.Separator(), hintLines);
        content.setPadding(new javafx.geometry.Insets(12, 24, 12, 24));

        dialog.getDialogPane().setContent(content);
        dialog.setResizable(false);
        ((javafx.stage.Stage) dialog.getDialogPane().getScene().getWindow())
                .getIcons().add(CyrafenApp.getAppIcon());

        // apply is called only for OK, with the checkbox state at the moment the dialog closed.
        dialog.showAndWait()
                .filter(bt -> bt == ButtonType.OK)
                .ifPresent(ignored -> apply.accept(enable.isSelected()));
    }
}

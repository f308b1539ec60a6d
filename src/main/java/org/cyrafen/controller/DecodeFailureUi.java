/*
 * Shows a warning layer over the preview's media pane when a file cannot be decoded.
 * copyForUnsupported maps the failure reason recorded in DurationCache to three localized strings.
 * show and report both set detail, null or a dialog body, and then call showOverlay. showOverlay
 * builds the icon, title and details link once, updates the text, shows the link only when there
 * is detail, and puts the layer in front. hide takes the layer out of the pane, and the next show
 * puts the same nodes back.
 */
package org.cyrafen.controller;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.core.DurationCache;
import org.cyrafen.floatplayer.VideoPlayerFactory;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.ui.MessageSeverity;

/**
 * 预览里媒体无法解码 / 格式不支持时盖在媒体区上的提示层。{@link #report} 另带一个「详细信息」链接，
 * 点开是说明原因的对话框。
 */
final class DecodeFailureUi {

    /** 不支持的文件的三段文案：预览提示条、覆盖层、对话框正文。 */
    record UnsupportedCopy(String hint, String overlay, String dialog) {}

    /** 按播放器记下的失败原因（DRM / 无 APE 解码器 / 其他）给出文案。 */
    static UnsupportedCopy copyForUnsupported(String absPath) {
        // Only the DRM and APE reasons get their own wording; every other reason falls to the
        // corrupt-file text.
        return switch (DurationCache.failureReason(absPath)) {
            case VideoPlayerFactory.DRM_FAILURE -> new UnsupportedCopy(
                    I18n.translate("preview.decodeFail.drm"),
                    I18n.translate("preview.overlay.decodeFail"),
                    I18n.translate("preview.decodeFail.drm"));
            // For APE the overlay and hint share the title, and the dialog body explains how to
            // install a decoder.
            case VideoPlayerFactory.APE_FAILURE -> new UnsupportedCopy(
                    I18n.translate("preview.ape.title"),
                    I18n.translate("preview.ape.title"),
                    I18n.translate("preview.ape.installHint"));
            default -> new UnsupportedCopy(
                    I18n.translate("preview.decodeFail.corrupt"),
                    I18n.translate("preview.overlay.decodeFail"),
                    I18n.translate("preview.decodeFail.corrupt"));
        };
    }

    private final StackPane mediaPane;
    /**
     * Resolved only when the details link is clicked, so the stage may change after construction.
     */
    private final Supplier<Stage> stage;
    /**
     * Also read at click time, so the dialog follows the current theme.
     */
    private final BooleanSupplier dark;
    /** Built on first use and then reused; it stays a child of mediaPane while shown. */
    private VBox overlay;
    private Label text;
    private Label details;
    /** Body of the details dialog for the current report; null when only shown. */
    private String detail;

    DecodeFailureUi(StackPane mediaPane, Supplier<Stage> stage, BooleanSupplier dark) {
        this.mediaPane = mediaPane;
        this.stage = stage;
        this.dark = dark;
    }

    /** 显示覆盖层（无详细信息链接）。 */
    void show(String overlayText) {
        // A null detail hides the details link for this showing.
        detail = null;
        showOverlay(overlayText);
    }

    /** 显示覆盖层，并提供打开原因说明的「详细信息」链接。 */
    void report(String overlayText, String dialogBody) {
        detail = dialogBody;
        showOverlay(overlayText);
    }

    void hide() {
        if (overlay != null) {
            // The layer is both hidden and removed, so it neither shows nor takes part in the
            // pane's layout until shown again.
            overlay.setVisible(false);
            mediaPane.getChildren().remove(overlay);
        }
    }

    private void showOverlay(String overlayText) {
        if (overlay == null) {
            FontIcon icon = new FontIcon("fltrmz-warning-24");
            icon.setIconSize(40);
            text = LabelFactory.titleLabel("");
            text.setWrapText(true);
            details = LabelFactory.linkLabel(I18n.translate("main.menu.details"));
            details.setCursor(Cursor.HAND);
            // The handler reads text and detail when clicked, so this one handler serves every
            // later report.
            details.setOnMouseClicked(e -> Dialogs.showMessageDialog(stage.get(), dark.getAsBoolean(),
                    MessageSeverity.WARNING, text.getText(), detail));
            overlay = new VBox(10, icon, text, details);
            overlay.setAlignment(Pos.CENTER);
            overlay.getStyleClass().add("decode-fail-overlay");
            // Clicks on the transparent areas of the box pass through to the media below; only the
            // visible nodes receive them.
            overlay.setPickOnBounds(false);
        }
        text.setText(overlayText);
        details.setVisible(detail != null);
        // Unmanaged as well as invisible, so a hidden link leaves no empty gap in the box.
        details.setManaged(detail != null);
        // Adding a node that is already a child would throw, hence the check.
        if (!mediaPane.getChildren().contains(overlay)) mediaPane.getChildren().add(overlay);
        // Other children may have been added to the pane since the layer was inserted, so it is
        // raised each time.
        overlay.toFront();
        overlay.setVisible(true);
    }
}

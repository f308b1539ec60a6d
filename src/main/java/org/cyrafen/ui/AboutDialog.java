package org.cyrafen.ui;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.core.Updater;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.license.TrialLicense;
import org.cyrafen.util.BrandImages;

/** About CyraFen: a logo block with version and edition, the description, an update status
 *  row, a contact link and the copyright line. All strings go through {@link I18n}; the version
 *  and trial days are substituted into the translated templates via {@link I18n#formatMessage}.
 *  Styled by the {@code .about-dialog} block in {@code main.css}. */
public final class AboutDialog {

    private AboutDialog() {}

    public static void showAboutDialog(Window owner) {
        Dialog<Void> dlg = new Dialog<>();
        dlg.initOwner(owner);
        // Stylesheets are per-instance and loaded explicitly; base.css is loaded too
        // because main.css builds on it.
        dlg.getDialogPane().getStylesheets().add(
                AboutDialog.class.getResource("/styles/base.css").toExternalForm());
        dlg.getDialogPane().getStylesheets().add(
                AboutDialog.class.getResource("/styles/main.css").toExternalForm());
        // The dark style class goes on the dialog pane itself, so theme rules in the loaded sheets
        // apply to this separate window as well.
        if (AppSettings.getInstance().isDarkTheme()) {
            dlg.getDialogPane().getStyleClass().add("dark");
        }
        dlg.getDialogPane().getStyleClass().add("about-dialog");
        dlg.setTitle(I18n.translate("about.dialog.title"));
        // A null header text hides the header area, so the logo block is the top of the dialog.
        dlg.setHeaderText(null);
        dlg.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        ((Button) dlg.getDialogPane().lookupButton(ButtonType.CLOSE))
                .setText(I18n.translate("common.close"));

        // ── Logo block ─────────────────────────────────────────────────────────
        // The logo image matches the current theme; no separate title label next to it.
        ImageView logo = new ImageView(
                BrandImages.getLogoText(AppSettings.getInstance().isDarkTheme()));
        // Only the width is fixed; with the ratio preserved, the height follows the logo image's
        // proportions.
        logo.setFitWidth(200);
        logo.setPreserveRatio(true);

        // Version + edition labels are themed text (.about-version / .about-edition).
        Label versionLabel = LabelFactory.label(
                I18n.formatMessage("about.version", AppInfo.getVersion()));
        versionLabel.getStyleClass().addAll("about-version", "t-aux");
        Label editionLabel = LabelFactory.label(editionText());
        editionLabel.getStyleClass().addAll("about-edition", "t-aux");

        VBox headerBlock = new VBox(4, logo, versionLabel, editionLabel);
        headerBlock.setAlignment(Pos.CENTER);
        headerBlock.setPadding(new Insets(8, 0, 4, 0));

        // ── Description ──────────────────────────────────────────────────────
        // Long copy: it wraps, capped to a fixed width.
        Label descLabel = LabelFactory.label(I18n.translate("about.description"));
        descLabel.getStyleClass().addAll("about-description", "t-aux");
        Dialogs.applyLabelStyle(descLabel);
        descLabel.setMaxWidth(420);
        // Keep the minimum height at the wrapped preferred height (at the laid-out width,
        // or the intended 420 before layout) so the wrapped text is never squeezed or
        // overlaps what follows; recomputed when font, text or width change.
        descLabel.minHeightProperty().bind(Bindings.createDoubleBinding(
                () -> descLabel.prefHeight(descLabel.getWidth() > 0 ? descLabel.getWidth() : 420),
                descLabel.fontProperty(), descLabel.textProperty(), descLabel.widthProperty()));

        HBox updateRow = updateRow();

        HBox contactRow = contactRow();

        Label copyrightLabel = LabelFactory.label(I18n.translate("about.copyright"));
        copyrightLabel.getStyleClass().addAll("about-copyright", "t-meta");

        VBox content = new VBox(10,
                headerBlock,
                new Separator(),
                descLabel,
                updateRow,
                contactRow,
                copyrightLabel);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(12, 24, 12, 24));

        dlg.getDialogPane().setContent(content);
        // Not resizable, so the 420 and 300 width caps below set the dialog's width.
        dlg.setResizable(false);
        ((Stage) dlg.getDialogPane().getScene().getWindow()).getIcons().add(CyrafenApp.getAppIcon());
        // Blocks until the dialog is closed; the Void result is ignored.
        dlg.showAndWait();
    }

    /** Edition text for the current tier: the paid line, the trial days left,
     *  or the free line. */
    private static String editionText() {
        // A switch expression over the enum has no default, so a new tier fails to compile until
        // it is handled here.
        return switch (LicenseTier.getTier()) {
            case PAID -> I18n.translate("about.edition.paid");
            case TRIAL -> I18n.formatMessage(
                    "about.edition.trial",
                    Math.max(0, TrialLicense.trialDaysLeft()));
            case FREE -> I18n.translate("about.edition.free");
        };
    }

    /** A one-line update status strip. It starts on "Checking for updates…" and
     *  fills in asynchronously on the JavaFX thread with one of: up to date, a
     *  clickable "version available" (opens the offered URL), or a clickable
     *  "check failed" (click to retry). Without a checker it shows a
     *  non-interactive failed state. */
    private static HBox updateRow() {
        HBox row = new HBox(6);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("about-update-row");
        row.getStyleClass().add("updating");          // "Checking…" state; re-styled on result

        FontIcon icon = new FontIcon("fltral-arrow-sync-circle-16:14");
        Label text = LabelFactory.auxLabel(I18n.translate("about.update.checking"));
        row.getChildren().addAll(icon, text);

        // tryCreate can return null, and both branches below handle that.
        Updater checker = updater();
        if (checker == null) {
            // No checker available: show a failed, non-interactive row so the dialog
            // isn't left on "Checking for updates…".
            row.getStyleClass().removeAll("updating");
            row.getStyleClass().add("failed");
            icon.setIconLiteral("fltrmz-warning-16:14");
            text.setText(I18n.translate("about.update.failed"));
        } else {
            // The future may complete on any thread. runLater moves every change to the row onto
            // the JavaFX thread, and exactly one of res or err is set.
            checker.checkAsync().whenComplete((res, err) ->
                    javafx.application.Platform.runLater(() -> applyUpdateResult(row, icon, text, res, err)));
        }
        return row;
    }

    /** Apply a check outcome to the update row: restyle the row, swap the icon and the
     *  label text. The failed state makes the label clickable to re-run the check. */
    private static void applyUpdateResult(HBox row, FontIcon icon, Label text,
                                          Updater.UpdateResult res, Throwable err) {
        // Clears all four state classes first, so exactly one remains after any result, including
        // a retried one.
        row.getStyleClass().removeAll("updating", "uptodate", "available", "failed");
        // The error is tested first because res is null when err is set.
        if (err != null || res instanceof Updater.UpdateResult.Failed) {
            // An error and an unavailable result render the same: failed row, click to retry.
            row.getStyleClass().add("failed");
            icon.setIconLiteral("fltrmz-warning-16:14");
            text.setText(I18n.translate("about.update.failed"));
            // The whole label is the retry target.
            text.getStyleClass().add("about-clickable");
            text.setOnMouseClicked(e -> {
                // Revert to the in-progress look for the duration of the re-check.
                text.getStyleClass().remove("about-clickable");
                // Removing the handler means clicks during a re-check cannot start a second,
                // parallel check.
                text.setOnMouseClicked(null);
                row.getStyleClass().removeAll("failed");
                row.getStyleClass().add("updating");
                icon.setIconLiteral("fltral-arrow-sync-circle-16:14");
                text.setText(I18n.translate("about.update.checking"));
                Updater retry = updater();
                if (retry != null) {
                    retry.checkAsync().whenComplete((r2, e2) ->
                            javafx.application.Platform.runLater(() -> applyUpdateResult(row, icon, text, r2, e2)));
                }
            });
        } else if (res instanceof Updater.UpdateResult.UpToDate) {
            row.getStyleClass().add("uptodate");
            icon.setIconLiteral("fltral-checkmark-circle-16:14");
            text.setText(I18n.translate("about.update.uptodate"));
        } else if (res instanceof Updater.UpdateResult.UpdateAvailable a) {
            row.getStyleClass().add("available");
            icon.setIconLiteral("fltral-arrow-download-16:14");
            text.setText(I18n.formatMessage(
                    "about.update.available", a.version()));
            text.getStyleClass().add("about-clickable");
            // Open the offered version's URL in the browser.
            text.setOnMouseClicked(e -> {
                try {
                    // URI.create rejects a malformed URL with an unchecked exception, and browse
                    // can fail on platforms without desktop support. The catch below covers both.
                    java.awt.Desktop.getDesktop().browse(java.net.URI.create(a.url()));
                } catch (Exception ignore) {
                    // Browser could not be opened: nothing to do.
                }
            });
        }
    }

    /** The update checker, or null when no update URL is configured. */
    private static Updater updater() {
        return AppInfo.getUpdateUrl().isBlank() ? null : Updater.getInstance();
    }

    /** Globe icon + contact link: the update checker's contact URL, or the app URL
     *  when no checker is available. */
    private static HBox contactRow() {
        HBox row = new HBox(6);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("about-contact-row");

        FontIcon icon = new FontIcon("fltral-globe-16:14");

        // Width-clamped with an ellipsis so a long URL doesn't widen the dialog.
        Updater checker = updater();
        // The URL is picked once, when the dialog is built; the same value feeds the text, the
        // tooltip and the click action.
        String contactUrl = checker != null
                ? checker.getSiteUrl()
                : AppInfo.getUrl();
        Hyperlink link = new Hyperlink(contactUrl);
        link.setMaxWidth(300);
        link.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        // The full URL as the hyperlink's tooltip.
        link.setTooltip(new Tooltip(contactUrl));
        link.setOnAction(e -> {
            try {
                // A malformed contactUrl fails here at click time, not at build time, and the
                // catch swallows it.
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(contactUrl));
            } catch (Exception ignore) {
                // Browser could not be opened: clicking is a no-op.
            }
        });
        row.getChildren().addAll(icon, link);
        return row;
    }
}

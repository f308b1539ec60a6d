package org.cyrafen.ui;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.controller.DiskCache;
import org.cyrafen.backup.MediaBackupService;
import org.cyrafen.app.AppSettings;
import org.cyrafen.CyrafenApp;
import org.cyrafen.I18n;
import org.cyrafen.util.ByteSizeFormat;

/**
 * Modal settings dialog that groups every tweakable application preference into
 * one place: Appearance (theme + UI font), Disk cache, Backup and Privacy.
 *
 * <p>The caller provides an {@link AppSettings} snapshot and a live
 * {@link DiskCache} (for the current cache size).
 * The dialog mutates nothing directly; the caller applies the returned
 * {@link SettingsResult} to the settings object and persists it.
 *
 * <p>The cache section shows the on-disk size and a "Clear cache" button.
 * The clear itself is delegated via a {@link CacheClearer}, and the size
 * label refreshes once the clear completes.
 */
public final class SettingsDialog {

    /**
     * Static entry point only; never instantiated.
     */
    private SettingsDialog() {}

    /**
     * Values the user confirmed with OK.
     *
     * @param darkTheme      whether the dark theme is selected
     * @param uiFont         the chosen UI font family; empty for the system
     *                       font, {@code null} when the font row is not shown
     * @param backupTarget   the backup directory; empty when none is set
     * @param backupEnabled  whether the user opted in to the backup
     * @param statsEnabled   whether the user opted in to statistics
     */
    public record SettingsResult(
            boolean darkTheme,
            String uiFont,
            String backupTarget,
            boolean backupEnabled,
            boolean statsEnabled
    ) {}

    /**
     * Performs the actual disk-cache wipe and reports the outcome.
     */
    public interface CacheClearer {
        /**
         * @param onDone called with {@code null} on success, or the failure
         *               reason
         */
        void clear(Consumer<String> onDone);
    }

    /**
     * Mutable pending values the dialog edits before they are returned.
     */
    private static final class PendingSettings {
        /**
         * Fields live in a holder because the event lambdas cannot reassign captured locals.
         */
        String target;
        boolean backup;
        boolean stats;

        PendingSettings(String target, boolean backup, boolean stats) {
            this.target = target;
            this.backup = backup;
            this.stats = stats;
        }
    }

    /**
     * Shows the settings dialog modally and returns the edited values, or
     * {@code null} if the user cancelled.
     *
     * @param owner     the owning window (may be {@code null})
     * @param config    settings object used to populate the controls
     * @param diskCache used to read the current cache size (may be {@code null})
     * @param clearer   performs the cache wipe; if {@code null} the clear
     *                  button does nothing
     * @return the committed-on-OK values, or {@code null} on cancel
     */
    public static SettingsResult show(Window owner, AppSettings config,
                                      DiskCache diskCache, CacheClearer clearer) {
        Dialog<SettingsResult> dialog = new Dialog<>();
        dialog.setTitle(I18n.translate("settings.dialog.title"));
        dialog.initOwner(owner);
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(
                SettingsDialog.class.getResource("/styles/base.css").toExternalForm());
        dialog.getDialogPane().getStylesheets().add(
                SettingsDialog.class.getResource("/styles/main.css").toExternalForm());
        // The dark class is set once from the stored setting. Toggling the radio does not restyle
        // this dialog.
        if (config.isDarkTheme()) {
            dialog.getDialogPane().getStyleClass().add("dark");
        }
        dialog.getDialogPane().getStyleClass().add("settings-dialog");
        dialog.getDialogPane().setMinWidth(520);

        // ── Appearance section ─────────────────────────────────────────────
        // Section header: small icon + bold title (visual anchor per group).
        FontIcon appIco = new FontIcon("fltral-color-background-24:20");
        Label appTitle = LabelFactory.subtitleLabel(I18n.translate("settings.section.appearance"));
        HBox appHeader = new HBox(8, appIco, appTitle);
        appHeader.getStyleClass().add("settings-section-title");

        ToggleGroup themeGroup = new ToggleGroup();
        RadioButton darkRadio = new RadioButton(I18n.translate("settings.theme.dark"));
        darkRadio.setToggleGroup(themeGroup);
        RadioButton lightRadio = new RadioButton(I18n.translate("settings.theme.light"));
        lightRadio.setToggleGroup(themeGroup);
        if (config.isDarkTheme()) {
            darkRadio.setSelected(true);
        } else {
            lightRadio.setSelected(true);
        }

        HBox themeRow = new HBox(16, darkRadio, lightRadio);
        themeRow.setAlignment(Pos.CENTER_LEFT);
        themeRow.setPadding(new Insets(4, 0, 0, 0));

        // The font row is only shown when font overrides are available.
        ComboBox<String> fontCombo = null;
        // With overrides disabled there is no font row, and SettingsResult.uiFont is null rather
        // than empty.
        if (!FontOverrides.isJapanese()) {
            fontCombo = new ComboBox<>();
            // The empty entry stands for the system font. fontCell renders it as the translated
            // system label.
            fontCombo.getItems().add("");
            fontCombo.getItems().addAll(FontFamilies.installedFamilies());
            // Pre-select the configured font only if it is in the available set;
            // otherwise fall back to empty (system font) silently.
            String stored = FontFamilies.resolveFamily(config.getUiFont(), Font.getFamilies());
            fontCombo.setValue(stored != null ? stored : "");
            fontCombo.setCellFactory(list -> fontCell(true));
            fontCombo.setButtonCell(fontCell(false));
            fontCombo.setMaxWidth(300);
        }

        Label fontLabel = LabelFactory.fieldLabel(I18n.translate("settings.font.label"));
        FontIcon fontIco = new FontIcon("fltrmz-text-font-24:16");
        fontIco.getStyleClass().add("settings-row-icon");
        HBox fontLabelRow = new HBox(8, fontIco, fontLabel);
        fontLabelRow.setAlignment(Pos.CENTER_LEFT);
        HBox fontRow = fontCombo == null ? null : new HBox(12, fontLabelRow, fontCombo);
        if (fontRow != null) {
            fontRow.setAlignment(Pos.CENTER_LEFT);
        }

        VBox appearanceSection = fontRow == null
                ? new VBox(8, appHeader, themeRow)
                : new VBox(8, appHeader, themeRow, fontRow);
        appearanceSection.getStyleClass().add("settings-card");
        appearanceSection.setPadding(new Insets(14, 16, 14, 16));

        // ── Disk cache section ─────────────────────────────────────────────
        // Section header: small icon + bold title.
        FontIcon cacheIco = new FontIcon("fltral-broom-24:20");
        Label cacheTitle = LabelFactory.subtitleLabel(I18n.translate("settings.section.cache"));
        HBox cacheHeader = new HBox(8, cacheIco, cacheTitle);
        cacheHeader.getStyleClass().add("settings-section-title");

        // A placeholder shown until the background size probe reports back.
        Label cacheSizeLabel = LabelFactory.label(I18n.formatMessage("settings.cache.size", "…"));
        cacheSizeLabel.getStyleClass().addAll("settings-value-label", "t-body");
        // Keep the size label tight so the clear button sits flush right.
        cacheSizeLabel.setMinWidth(Region.USE_PREF_SIZE);
        refreshCacheSize(cacheSizeLabel, diskCache);

        // Inline clear-result message displayed inside the cache card.
        Button clearButton = iconButton("fltral-broom-24", I18n.translate("settings.cache.clear"));
        Label cacheStatusLabel = LabelFactory.emptyLabel();
        cacheStatusLabel.getStyleClass().add("t-aux");
        Dialogs.applyLabelStyle(cacheStatusLabel);
        cacheStatusLabel.setMaxWidth(460);
        // Hide the status line when empty so it doesn't reserve a blank row.
        cacheStatusLabel.visibleProperty().bind(
                javafx.beans.binding.Bindings.isNotEmpty(cacheStatusLabel.textProperty()));
        // Binding managed to visible removes the label from layout while it is empty, not just
        // hides it.
        cacheStatusLabel.managedProperty().bind(cacheStatusLabel.visibleProperty());
        // Re-fit the dialog height to its own content whenever a status message
        // appears, so long localized lines that wrap onto a
        // second row are fully visible instead of clipped behind the buttons.
        cacheStatusLabel.textProperty().addListener((obs, oldV, newV) -> {
            if (newV == null || newV.isEmpty()) {
                return;
            }
            javafx.application.Platform.runLater(() -> {
                if (dialog.getDialogPane().getScene().getWindow() instanceof Stage stage) {
                    dialog.getDialogPane().applyCss();
                    double needed = dialog.getDialogPane().prefHeight(stage.getWidth());
                    if (needed > stage.getHeight()) {
                        stage.setHeight(needed);
                    }
                }
            });
        });

        clearButton.setOnAction(e -> {
            // With no clearer the button stays clickable but does nothing.
            if (clearer == null) {
                return;
            }
            // Disabled while a clear is in flight, so a second click cannot start an overlapping
            // clear.
            clearButton.setDisable(true);
            cacheStatusLabel.setText(I18n.translate("settings.cache.clearing"));
            // The callback touches controls, so the clearer must call onDone on the JavaFX
            // application thread. The button is re-enabled and the size re-read on success and on
            // failure alike.
            clearer.clear(result -> {
                clearButton.setDisable(false);
                refreshCacheSize(cacheSizeLabel, diskCache);
                cacheStatusLabel.setText(result == null
                        ? I18n.translate("settings.cache.cleared")
                        : I18n.formatMessage("settings.cache.clearFail", result));
            });
        });

        HBox cacheRow = new HBox(12, cacheSizeLabel, new Region(), clearButton);
        cacheRow.setAlignment(Pos.CENTER_LEFT);
        // The size label takes all extra width, which pushes the clear button to the right edge.
        HBox.setHgrow(cacheSizeLabel, Priority.ALWAYS);

        VBox cacheSection = new VBox(8, cacheHeader, cacheRow, cacheStatusLabel);
        cacheSection.getStyleClass().add("settings-card");
        cacheSection.setPadding(new Insets(14, 16, 14, 16));

        // ── Backup section ─────────────────────────────────────────────────
        // Section header: small icon + bold title — matches the other section
        // headers so all sections share the same visual
        // "anchor" treatment (only the icon changes per section).
        FontIcon backupIco = new FontIcon("fltral-folder-24:20");
        Label backupTitle = LabelFactory.subtitleLabel(I18n.translate("settings.section.backup"));
        HBox backupHeader = new HBox(8, backupIco, backupTitle);
        backupHeader.getStyleClass().add("settings-section-title");

        MediaBackupService backupService = MediaBackupService.getInstance();
        // Invariant for the rest of the dialog: pending.backup is true only while pending.target
        // is non-blank. A stored "enabled" flag with a blank target starts as off. Browse, clear
        // and the checkbox handler each keep this rule.
        PendingSettings pending = new PendingSettings(
                config.getBackupTarget(),
                config.isBackupEnabled() && !config.getBackupTarget().isBlank(),
                config.isStatsEnabled());

        CheckBox backupCheck = new CheckBox(I18n.translate("settings.backup.enable"));
        // Mirrors the pending.backup rule so the checkbox and the pending value agree at open.
        backupCheck.setSelected(config.isBackupEnabled() && !config.getBackupTarget().isBlank());
        // Target value: plain label + tooltip showing the full path.
        Label backupTargetLabel = LabelFactory.label(config.getBackupTarget().isBlank() ? "—" : config.getBackupTarget());
        backupTargetLabel.getStyleClass().addAll("settings-value-label", "t-body");
        backupTargetLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        backupTargetLabel.setMaxWidth(300);
        // A zero minimum lets the label shrink below its text width so the ellipsis can apply.
        backupTargetLabel.setMinWidth(0);

        Tooltip backupTargetTip = new Tooltip();
        // Bound to the label text, so the tooltip always shows the full path, or the dash when no
        // target is set.
        backupTargetTip.textProperty().bind(backupTargetLabel.textProperty());
        backupTargetLabel.setTooltip(backupTargetTip);

        Button backupBrowse = iconButton("fltral-folder-open-24", I18n.translate("settings.backup.browse"));

        Button backupClear = iconButton("fltral-dismiss-24", I18n.translate("settings.backup.clear"));

        Label targetCaption = LabelFactory.fieldLabel(I18n.translate("settings.backup.target"));
        HBox backupRow = new HBox(8, targetCaption, backupTargetLabel, new Region(),
                backupBrowse, backupClear);
        backupRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(backupTargetLabel, Priority.ALWAYS);

        // Inline status line: shows sync progress (count + last-synced time).
        // Updates when the target changes.
        Label backupStatusLabel = LabelFactory.emptyLabel();
        backupStatusLabel.getStyleClass().add("t-aux");
        updateBackupStatus(backupStatusLabel, backupService, pending.target);

        backupBrowse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(I18n.translate("settings.backup.browse"));
            File chosen = chooser.showDialog(owner);
            if (chosen != null) {
                // Stored as an absolute path regardless of how the chooser reports it.
                pending.target = chosen.getAbsolutePath();
                backupTargetLabel.setText(chosen.getAbsolutePath());
                // Turn backup on when the user picks a target.
                pending.backup = true;
                backupCheck.setSelected(true);
                backupCheck.setDisable(false);
                updateBackupStatus(backupStatusLabel, backupService, pending.target);
            }
        });

        // Clearing the target also forces backup off and locks the checkbox, which keeps the
        // target/backup rule.
        backupClear.setOnAction(e -> {
            pending.target = "";
            pending.backup = false;
            backupCheck.setSelected(false);
            backupCheck.setDisable(true);
            backupTargetLabel.setText("—");
            updateBackupStatus(backupStatusLabel, backupService, "");
        });

        backupCheck.setOnAction(e -> {
            boolean wantsOn = backupCheck.isSelected();
            // A second guard: the checkbox is already disabled while the target is blank. The hint
            // replaces the status line until the next updateBackupStatus call.
            if (wantsOn && pending.target.isBlank()) {
                // Refuse to enable without a target — push the user to pick one.
                backupCheck.setSelected(false);
                backupStatusLabel.setText(I18n.translate("settings.backup.needTarget"));
                return;
            }
            pending.backup = wantsOn;
        });
        // The checkbox is usable only when a target exists at open.
        backupCheck.setDisable(config.getBackupTarget().isBlank());

        VBox backupSection = new VBox(8, backupHeader, backupCheck, backupRow, backupStatusLabel);
        backupSection.getStyleClass().add("settings-card");
        backupSection.setPadding(new Insets(14, 16, 14, 16));

        // ── Privacy section ────────────────────────────────────────────────
        // Section header: small icon + bold title.
        FontIcon privIco = new FontIcon("fltral-globe-16:20");
        Label privTitle = LabelFactory.subtitleLabel(I18n.translate("settings.section.privacy"));
        HBox privHeader = new HBox(8, privIco, privTitle);
        privHeader.getStyleClass().add("settings-section-title");

        CheckBox statsCheck = new CheckBox(I18n.translate("settings.stats.enable"));
        statsCheck.setSelected(config.isStatsEnabled());
        statsCheck.setOnAction(e -> pending.stats = statsCheck.isSelected());

        // Statistics explainer — wrapped, with its minimum height following
        // the text so long translations are not clipped.
        Label statsNote = LabelFactory.label(I18n.translate("settings.stats.note"));
        statsNote.getStyleClass().add("t-aux");
        Dialogs.applyLabelStyle(statsNote);
        statsNote.setPrefWidth(440);
        statsNote.setMaxWidth(440);
        // Without this, the VBox could shrink the wrapped note below its text height. The height
        // is the preferred height at the 440 px max width, and it is recomputed whenever the font
        // or text changes.
        statsNote.minHeightProperty().bind(javafx.beans.binding.Bindings.createDoubleBinding(
                () -> statsNote.prefHeight(statsNote.getMaxWidth()),
                statsNote.fontProperty(), statsNote.textProperty()));

        VBox privacySection = new VBox(8, privHeader, statsCheck, statsNote);
        privacySection.getStyleClass().add("settings-card");
        privacySection.setPadding(new Insets(14, 16, 14, 16));

        // ── Stack sections (no inter-section Separators) ──────────────────
        // Each section is its own card; spacing is uniform across all
        // boundaries.
        VBox body = new VBox(10, appearanceSection, cacheSection, backupSection, privacySection);
        VBox wrapper = new VBox(body);
        wrapper.setPadding(new Insets(12, 12, 4, 12));
        dialog.getDialogPane().setContent(wrapper);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK))
                .setText(I18n.translate("common.ok"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL))
                .setText(I18n.translate("common.cancel"));

        // fontCombo is reassigned above, so the lambda needs this effectively final copy.
        final ComboBox<String> finalFontCombo = fontCombo;
        // Only OK yields a result. Cancel and closing the window both map to null. The theme is
        // read from the radio, and the rest comes from pending.
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                return new SettingsResult(
                        darkRadio.isSelected(),
                        finalFontCombo == null ? null : finalFontCombo.getValue(),
                        pending.target,
                        pending.backup,
                        pending.stats);
            }
            return null;
        });
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(CyrafenApp.getAppIcon());

        // Blocks until the dialog closes. An empty Optional (no result) becomes null, matching
        // cancel.
        return dialog.showAndWait().orElse(null);
    }

    /** Builds an outlined button with a 16 px icon and a text label. */
    private static Button iconButton(String iconLiteral, String text) {
        Button b = new Button(text);
        b.getStyleClass().add("btn");
        // The ":16" suffix sets the icon size, the same "literal:size" form used by the section
        // icons.
        b.setGraphic(new FontIcon(iconLiteral + ":16"));
        return b;
    }

    /**
     * Builds a ComboBox cell that renders each entry in its own typeface,
     * optionally followed by a sample string.
     *
     * @param showSample when {@code true} appends a sample string after the
     *                   font name (used in the drop-down list); when
     *                   {@code false} the cell renders just the family name
     *                   so the closed combo box stays on one line and does
     *                   not grow taller than the others in the form.
     */
    private static ListCell<String> fontCell(boolean showSample) {
        return new ListCell<String>() {
            @Override
            protected void updateItem(String family, boolean empty) {
                super.updateItem(family, empty);
                // Cells are reused, so empty cells must clear both text and graphic or they would
                // show a stale entry.
                if (empty || family == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                // Only the system entry keeps the default font. Every other entry is drawn in its
                // own family.
                boolean isDefault = family.isEmpty();
                Text t = new Text(isDefault
                        ? I18n.translate("settings.font.system")
                        : (showSample ? family + "\u30000(0) 132 2019" : family));
                t.getStyleClass().add("font-sample-text");
                if (!isDefault) {
                    t.setFont(Font.font(family,
                            getFont() == null ? 13 : getFont().getSize()));
                }
                setText(null);
                setGraphic(t);
                // GRAPHIC_ONLY shows just the Text node. setText(null) keeps no text label behind
                // it.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }
        };
    }

    /** Updates {@code label} with the current on-disk cache size (off the FX thread). */
    private static void refreshCacheSize(Label label, DiskCache cache) {
        // With no cache the label shows a zero size without starting a probe.
        if (cache == null) {
            label.setText(I18n.formatMessage("settings.cache.size",
                    ByteSizeFormat.formatBytesShort(0L)));
            return;
        }
        // Reading the size can touch the disk, so it runs off the FX thread. onSucceeded and
        // onFailed run back on the FX thread, where the label may be changed.
        Task<Long> task = new Task<>() {
            @Override
            protected Long call() {
                return cache.size();
            }
        };
        task.setOnSucceeded(ev -> label.setText(
                I18n.formatMessage("settings.cache.size",
                        ByteSizeFormat.formatBytesShort(task.getValue()))));
        // A failed probe shows a dash instead of a size.
        task.setOnFailed(ev -> label.setText(
                I18n.formatMessage("settings.cache.size", "—")));
        Thread thread = new Thread(task, "cache-size-probe");
        // A daemon thread, so a slow probe cannot keep the JVM alive after the app exits.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Refreshes the backup status line based on the current target and the
     * service's stats.
     */
    private static void updateBackupStatus(Label label, MediaBackupService service, String target) {
        if (target == null || target.isBlank()) {
            label.setText(I18n.translate("settings.backup.statusEmpty"));
            return;
        }
        // A full disk takes precedence over the sync count and last time.
        if (service.isPaused()) {
            label.setText(I18n.translate("settings.backup.diskFull"));
            return;
        }
        int count = service.getTotalCopied();
        long lastMillis = service.getLastCopyTime();
        // A value of 0 or below means nothing has been synced yet.
        String lastLabel = lastMillis > 0 ? formatTimestamp(lastMillis) : I18n.translate("settings.backup.never");
        label.setText(I18n.formatMessage("settings.backup.status",
                String.valueOf(count), lastLabel));
    }

    /**
     * Returns "today at" time or ISO date and time depending on whether the
     * timestamp falls on today.
     */
    private static String formatTimestamp(long millis) {
        // Uses the system zone, the same zone LocalDate.now() uses, so the "today" comparison is
        // consistent.
        LocalDateTime dt = LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(millis), java.time.ZoneId.systemDefault());
        LocalDate today = LocalDate.now();
        if (dt.toLocalDate().equals(today)) {
            return I18n.formatMessage("settings.backup.todayAt",
                    dt.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")));
        } else {
            // Other days print as ISO yyyy-MM-dd followed by HH:mm.
            return dt.toLocalDate() + " " + dt.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"));
        }
    }
}

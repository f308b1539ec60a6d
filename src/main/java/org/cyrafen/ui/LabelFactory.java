/*
 * Builds JavaFX labels that can carry a typography role style class and, unless one of the plain
 * variants is used, wrapped text with line spacing derived from the label's own font. withRole
 * adds the role class and then defers to withMetrics. withMetrics tags the label once and
 * schedules applyLineSpacing on the FX thread whenever the label gains a scene, because the
 * CSS-resolved font is only known after the label is in a scene.
 */
package org.cyrafen.ui;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;

/**
 * Label factory that adds role style classes, enables wrapping and sets
 * line spacing to 30% of the measured height of a CJK glyph in the label's font.
 *
 * <p>The spacing is applied through Platform.runLater once the label is in a scene.
 */
public final class LabelFactory {

    /**
     * Key stored in the label's properties map so that withMetrics sets up wrapping and the scene
     * listener once per label.
     */
    private static final String METRICS_KEY = "cyrafen.uiText.metrics";
    /**
     * Fraction of the measured glyph height used as line spacing.
     */
    private static final double LINE_SPACING_RATIO = 0.3;

    private LabelFactory() {
    }

    public static Label label(String text) {
        return withMetrics(new Label(text));
    }

    public static Label labelWithRole(String text, String roleClass) {
        return withRole(new Label(text), roleClass);
    }

    public static Label labelWithGraphic(String text, Node graphic) {
        return withMetrics(new Label(text, graphic));
    }

    public static Label emptyLabel() {
        return withMetrics(new Label());
    }

    /**
     * Plain variants skip withMetrics, so they keep JavaFX's default wrapping and line spacing.
     */
    public static Label plainLabel(String text) {
        return new Label(text);
    }

    public static Label plainEmptyLabel() {
        return new Label();
    }

    public static Label titleLabel(String text) {
        return withRole(new Label(text), "t-title");
    }

    public static Label titleText(String text) {
        return withRole(new Label(text), "t-title");
    }

    public static Label subtitleLabel(String text) {
        return withRole(new Label(text), "t-sub");
    }

    public static Label bodyLabel(String text) {
        return withRole(new Label(text), "t-body");
    }

    public static Label fieldLabel(String text) {
        return withRole(new Label(text), "t-label");
    }

    public static Label auxLabel(String text) {
        return withRole(new Label(text), "t-aux");
    }

    public static Label metaLabel(String text) {
        return withRole(new Label(text), "t-meta");
    }

    public static Label headLabel(String text) {
        return withRole(new Label(text), "t-head");
    }

    public static Label numberLabel(String text) {
        return withRole(new Label(text), "t-num");
    }

    public static Label linkLabel(String text) {
        return withRole(new Label(text), "t-link");
    }

    public static Label statusLabel(String text) {
        return withRole(new Label(text), "t-status");
    }

    /**
     * A null role only applies the metrics; a class already present is not added twice.
     */
    public static <T extends Labeled> T withRole(T label, String roleClass) {
        if (roleClass != null && !label.getStyleClass().contains(roleClass)) {
            label.getStyleClass().add(roleClass);
        }
        return withMetrics(label);
    }

    /**
     * Works for any Labeled, not only Label, and returns the same instance so calls can be
     * chained.
     */
    public static <T extends Labeled> T withMetrics(T label) {
        if (label.getProperties().containsKey(METRICS_KEY)) {
            return label;
        }
        label.getProperties().put(METRICS_KEY, Boolean.TRUE);
        label.setWrapText(true);
        // A label that already has a scene gets no scene-change event, so its spacing is scheduled
        // here directly.
        if (label.getScene() != null) {
            javafx.application.Platform.runLater(() -> applyLineSpacing(label));
        }
        // Fires on every scene change, so a label moved between scenes is measured again;
        // applyLineSpacing then returns early once spacing is set.
        label.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                javafx.application.Platform.runLater(() -> applyLineSpacing(label));
            }
        });
        return label;
    }

    private static void applyLineSpacing(Labeled label) {
        // Any spacing above zero, whether set by CSS, by code or by an earlier run, is kept.
        if (label.getLineSpacing() > 0) {
            return;
        }
        try {
            // Resolves stylesheet fonts before measuring; if that throws, the font already on the
            // label is used.
            label.applyCss();
        } catch (RuntimeException ignored) {
            // Measure with whatever font is currently set.
        }

        javafx.scene.text.Font font = label.getFont();
        javafx.scene.text.Text measuredText = new javafx.scene.text.Text("测");
        measuredText.setFont(font);
        double h = measuredText.getLayoutBounds().getHeight();
        // A glyph 20 px tall gives round(6.0) = 6 px; a 2 px glyph gives round(0.6) = 1, and the
        // floor of 1 keeps spacing positive so later runs stop at the check above.
        label.setLineSpacing(Math.max(1, Math.round(h * LINE_SPACING_RATIO)));
    }
}

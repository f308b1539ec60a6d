/*
 * Draws a spinning record for an audio item inside a media pane and keeps the built nodes for
 * reuse. The first show builds the view (disc, label, highlights, halo and title) and fades it in.
 * Later calls only restyle the cached nodes, update the title and put the view back. The accent
 * colour comes from the file path's hash, and its CSS gradients are memoised in a static map
 * shared by all instances. show, hide, startSpin and stopSpin all share the single vinylSpin
 * transition.
 */
package org.cyrafen.controller;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.util.Log;

/**
 * Builds and animates the audio "vinyl record" visualization for the media
 * pane. Owns the vinyl view nodes, the rotating disc and the per-colour CSS cache.
 */
final class VinylVisualizer {

    private final StackPane mediaPane;
    /**
     * Read only when the view is first built; its value is subtracted from the height available
     * for the disc.
     */
    private final DoubleSupplier barSpace;
    private final double audioW;
    private final double audioH;

    /**
     * Null until the first show; hide relies on this to skip removal before anything was built.
     */
    private StackPane vinylView;
    private RotateTransition vinylSpin;
    /**
     * A non-null disc means all four cached nodes exist, so show takes the cheap restyle branch.
     */
    private Circle vinylCachedDisc;
    private Circle vinylCachedHalo;
    private Label vinylCachedTitle;
    private Circle vinylCachedPaperLabel;

    /**
     * Keys carry a "disc:" or "halo:" prefix so both gradient kinds for one colour can share the
     * map.
     */
    private static final Map<String, String> VINYL_STYLE_CACHE = new HashMap<>();

    VinylVisualizer(StackPane mediaPane, DoubleSupplier barSpace,
                    double audioW, double audioH) {
        this.mediaPane = mediaPane;
        this.barSpace = barSpace;
        this.audioW = audioW;
        this.audioH = audioH;
    }

    /** Deterministic per-file accent color: hue from path hash, saturation 50–69%, brightness 50–64%. */
    private String randomVinylColor(Path file) {
        // Example: hash 1000 gives hue 1000 mod 360 = 280, sat 50 + (2 mod 20) = 52 and bri 50 +
        // (0 mod 15) = 50. floorMod keeps negative hashes and quotients within these ranges.
        int hash = file.hashCode();
        int hue = Math.floorMod(hash, 360);
        int sat = 50 + Math.floorMod(hash / 360, 20);
        int bri = 50 + Math.floorMod(hash / 7200, 15);
        return "hsb(" + hue + ", " + sat + "%, " + bri + "%)";
    }

    /** Shows the vinyl view for the item, reusing the cached nodes once built; a new view fades in. */
    void show(PhotoItem item) {
        // Stopping first means the reuse branch always restarts the rotation with playFromStart
        // rather than leaving it running.
        stopSpin();
        String accent = randomVinylColor(item.path());
        Log.info(() -> "[PV-AUDIO] showVinylView: " + item.name() + " color=" + accent + " cached=" + (vinylCachedDisc != null));

        // Sizes computed at the first build are kept here; only colours and text change, and the
        // view appears at once without a fade.
        if (vinylCachedDisc != null) {
            updateVinylColor(vinylCachedDisc, vinylCachedHalo, accent);
            vinylCachedPaperLabel.setStyle("-fx-fill: " + accent + ";");
            vinylCachedTitle.setText(item.name());
            // hide removes the view from the pane, so it is added back only if missing, which
            // avoids adding the same child twice.
            if (!mediaPane.getChildren().contains(vinylView)) mediaPane.getChildren().add(vinylView);
            vinylView.setOpacity(1);
            startSpin();
            return;
        }

        vinylView = new StackPane();
        vinylView.getStyleClass().add("vinyl-view");
        // Starts transparent so the fade at the end of the build brings it in.
        vinylView.setOpacity(0);

        double barH = barSpace.getAsDouble();
        // Example: audioW 800, audioH 600 and bar 60 give min(760, 500) * 0.62 = 310, which is
        // under the 360 cap.
        double area = Math.min(360, Math.min(audioW - 40, audioH - 40 - barH) * 0.62);
        double halfLabel = area * 0.17;

        // Record disc with realistic groove texture
        Circle vinylDisc = new Circle(area / 2.0);
        vinylCachedDisc = vinylDisc;
        vinylDisc.setStyle(buildVinylDiscStyle(accent));

        // Rim band
        Circle rimBand = new Circle(area / 2.0);
        rimBand.getStyleClass().add("vinyl-rim");

        // Paper label
        Circle paperLabel = new Circle(halfLabel);
        paperLabel.setStyle("-fx-fill: " + accent + ";");
        vinylCachedPaperLabel = paperLabel;

        Circle labelRing = new Circle(halfLabel);
        labelRing.getStyleClass().add("vinyl-label-ring");

        Circle labelOuterDot = new Circle(halfLabel * 0.78);
        labelOuterDot.getStyleClass().add("vinyl-label-band");

        Circle labelInnerDot = new Circle(halfLabel * 0.45);
        labelInnerDot.getStyleClass().add("vinyl-label-inner");

        // Spindle hole
        Circle spindle = new Circle(area * 0.022);
        spindle.getStyleClass().add("vinyl-spindle");

        // Disc group
        StackPane vinylGroup = new StackPane(vinylDisc, rimBand, paperLabel, labelRing, labelOuterDot, labelInnerDot, spindle);

        // Subtle reflection highlights
        Circle hl1 = new Circle(area * 0.045);
        hl1.getStyleClass().add("vinyl-highlight");
        hl1.setTranslateX(area * 0.24);
        hl1.setTranslateY(-area * 0.18);
        Circle hl2 = new Circle(area * 0.035);
        hl2.getStyleClass().add("vinyl-highlight2");
        hl2.setTranslateX(-area * 0.26);
        hl2.setTranslateY(area * 0.12);
        // The highlights belong to the rotating group, so they turn with the disc.
        vinylGroup.getChildren().addAll(hl1, hl2);

        // Rotation
        vinylGroup.setRotate(0);
        // The first build creates this transition but does not play it; rotation starts only
        // through startSpin, which the reuse branch also calls.
        vinylSpin = new RotateTransition(Duration.seconds(8), vinylGroup);
        vinylSpin.setByAngle(360);
        vinylSpin.setCycleCount(Animation.INDEFINITE);
        vinylSpin.setInterpolator(Interpolator.LINEAR);

        // Glow halo
        Circle halo = new Circle(area * 0.85);
        vinylCachedHalo = halo;
        halo.setStyle(buildVinylHaloStyle(accent));
        halo.setOpacity(0.45);

        // Title
        Label title = LabelFactory.label(item.name());
        vinylCachedTitle = title;
        title.getStyleClass().addAll("vinyl-title", "t-title");
        title.setMaxWidth(audioW - 160);

        VBox layout = new VBox(16, vinylGroup, title);
        layout.setAlignment(Pos.CENTER);
        // The halo is added first so it sits behind the disc and title.
        vinylView.getChildren().addAll(halo, layout);
        mediaPane.getChildren().add(vinylView);

        FadeTransition fade = new FadeTransition(Duration.millis(250), vinylView);
        fade.setToValue(1);
        fade.play();
    }

    /** Starts the disc's rotation unless it is already running. */
    void startSpin() {
        // Checking status avoids restarting a running spin from zero; both paused and stopped
        // spins are replayed from the start.
        if (vinylSpin != null && vinylSpin.getStatus() != Animation.Status.RUNNING) {
            Log.info(() -> "[PV-AUDIO] startVinylSpin: status=" + vinylSpin.getStatus());
            vinylSpin.playFromStart();
        }
    }

    /** Stops the disc's rotation. */
    void stopSpin() {
        if (vinylSpin != null) {
            Log.info(() -> "[PV-AUDIO] stopVinylSpin: status=" + vinylSpin.getStatus());
            vinylSpin.stop();
        }
    }

    /** Removes the vinyl view from the media pane. */
    void hide() {
        stopSpin();
        // The cached nodes are kept, so a later show reuses them.
        if (vinylView != null) mediaPane.getChildren().remove(vinylView);
    }

    /** Generates the vinyl disc CSS gradient. Per-colour cached. */
    private static String buildVinylDiscStyle(String accent) {
        String key = "disc:" + accent;
        return VINYL_STYLE_CACHE.computeIfAbsent(key, k -> {
            StringBuilder sb = new StringBuilder();
            sb.append("-fx-fill: radial-gradient(center 50% 50%, radius 50%, ");
            sb.append(accent).append(" 0%, ");
            sb.append(accent).append(" 17%, ");
            // Groove stops from 18% to 86%, three per groove
            for (int i = 0; i < 23; i++) {
                int pct = 18 + i * 3;
                sb.append("derive(").append(accent).append(",-45%) ").append(pct).append("%, ");
                sb.append("derive(").append(accent).append(",-55%) ").append(pct + 1).append("%, ");
                sb.append(accent).append(" ").append(pct + 2).append("%, ");
            }
            // After the grooves the disc darkens in steps toward the outer edge at 100%.
            sb.append("derive(").append(accent).append(",-50%) 88%, ");
            sb.append("derive(").append(accent).append(",-65%) 91%, ");
            sb.append("derive(").append(accent).append(",-75%) 94%, ");
            sb.append("derive(").append(accent).append(",-80%) 97%, ");
            sb.append("derive(").append(accent).append(",-85%) 100%);");
            return sb.toString();
        });
    }

    /** Generates the vinyl halo CSS gradient. Per-colour cached. */
    private static String buildVinylHaloStyle(String accent) {
        String key = "halo:" + accent;
        return VINYL_STYLE_CACHE.computeIfAbsent(key, k ->
                "-fx-fill: radial-gradient(center 50% 50%, radius 50%, " +
                accent + " 0%, " + accent + " 40%, transparent 72%);");
    }

    /** Updates the vinyl colour without rebuilding the visualization. */
    private static void updateVinylColor(Circle vinylDisc, Circle halo, String accent) {
        // The colour strings come from the shared cache, so switching back to a colour seen before
        // does not rebuild its gradient.
        vinylDisc.setStyle(buildVinylDiscStyle(accent));
        halo.setStyle(buildVinylHaloStyle(accent));
    }
}

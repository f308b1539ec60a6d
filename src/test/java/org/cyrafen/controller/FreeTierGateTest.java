package org.cyrafen.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.app.AppSettings;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.model.PhotoItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The free tier's 1000-item cap as the main window applies it: a scan that crosses the cap
 * stops there and shows the licence wall (also when the cap falls on a batch end, and in a session
 * that started with a library); a library that grew past the cap during the trial
 * comes back from the database with at most 1000 items, the free notice and the over-cap hint.
 * The trial is ended the way the code reads it: an old start time in the install's
 * config/trial.dat. Needs a display (xvfb-run in CI).
 */
class FreeTierGateTest {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final int FILES = 1100;

    @Test
    void scanStopsAtTheCapAndShowsTheWall(@TempDir Path root) throws Throwable {
        endTrial(root);
        MainWindowHarness.runInRoot(root, FreeTierGateTest.class, "freeTakes800");
        MainWindowHarness.runInRoot(root, FreeTierGateTest.class, "addedFolderStopsAtCap");
    }

    @Test
    void freeLibraryRestoresAtMostTheCap(@TempDir Path root) throws Throwable {
        // The app's start creates config/ (its lock file) before the settings load; the harness
        // takes no lock. First start: the trial, unlimited, takes in every file.
        Files.createDirectories(root.resolve("config"));
        MainWindowHarness.runInRoot(root, FreeTierGateTest.class, "trialTakesAll");
        endTrial(root);
        MainWindowHarness.runInRoot(root, FreeTierGateTest.class, "freeRestoresCap");
    }

    public static void freeTakes800() throws Exception {
        MainWindowHarness.setWatchDirs(photos("photos", 0, 800));
        try (MainWindowHarness h = MainWindowHarness.open()) {
            assertEquals(LicenseTier.Tier.FREE, LicenseTier.getTier());
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> master(h).size() == 800));
            h.awaitScan();
        }
    }

    /** The next start with 800 items: a folder of 300 more is added to the library. */
    public static void addedFolderStopsAtCap() throws Exception {
        Path photos = MainWindowHarness.root().resolve("photos");
        Path more = photos("more", 800, FILES);
        try (MainWindowHarness h = MainWindowHarness.open()) {
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> h.<Label>field("statusLabel").getText()
                    .equals(I18n.formatMessage("main.status.scanDone", 800))));
            // As File > Manage folders does once the dialog returns the folders.
            MainWindowHarness.runFx(() -> {
                AppSettings.getInstance().setWatchDirs(List.of(new AppSettings.ScanDir(photos, true),
                        new AppSettings.ScanDir(more, true)));
                h.invoke("startScanWithFreePrewarn");
            });
            // More files than the cap: the pre-scan warning, then the scan on "continue". Its first
            // batch of 200 fills the room left, so the next batch meets the cap.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> {
                Button b = button(I18n.translate("license.prewarn.continue"));
                if (b != null) b.fire();
                return b != null;
            }));
            waitForText(I18n.translate("license.wall.header"));
            h.awaitScan();
            assertEquals(1000, master(h).size());
            assertEquals(1000, h.<PhotoDatabase>field("db").mediaCount());
        }
    }

    public static void trialTakesAll() throws Exception {
        MainWindowHarness.setWatchDirs(photos("photos", 0, FILES));
        try (MainWindowHarness h = MainWindowHarness.open()) {
            assertEquals(LicenseTier.Tier.TRIAL, LicenseTier.getTier());
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> master(h).size() == FILES));
            h.awaitScan();
        }
    }

    public static void freeRestoresCap() throws Exception {
        try (MainWindowHarness h = MainWindowHarness.open()) {
            assertEquals(LicenseTier.Tier.FREE, LicenseTier.getTier());
            // The one-time notice counts the whole database.
            waitForText(I18n.formatMessage("license.freeStart.text", 1000, FILES));
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> master(h).size() == 1000));
            // The start-up scan that follows the restore adds none of the files left out.
            MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> h.<Label>field("statusLabel").getText()
                    .equals(I18n.formatMessage("main.status.scanDone", FILES))));
            assertEquals(1000, master(h).size());
            assertTrue(h.<Boolean>field("startupLoadTruncated"));
            assertEquals(I18n.formatMessage("license.wall.homeHint", 1000, FILES),
                    MainWindowHarness.callFx(() -> h.<Label>field("homeUpgradeHint").getText()));
        }
    }

    /** Tiny PNGs number from to to-1 in root/folder, each newer than the last. */
    private static Path photos(String folder, int from, int to) throws Exception {
        Path dir = Files.createDirectories(MainWindowHarness.root().resolve(folder));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        long t0 = System.currentTimeMillis() - 2 * DAY_MS;
        for (int i = from; i < to; i++) {
            Path f = Files.write(dir.resolve(String.format("p%04d.png", i)), png.toByteArray());
            Files.setLastModifiedTime(f, FileTime.fromMillis(t0 + i * 1000L));
        }
        return dir;
    }

    private static List<PhotoItem> master(MainWindowHarness h) throws ReflectiveOperationException {
        return h.field("master");
    }

    /** The trial started 40 days ago, as config/trial.dat would say. */
    private static void endTrial(Path root) throws Exception {
        Files.createDirectories(root.resolve("config"));
        Files.writeString(root.resolve("config/trial.dat"),
                Long.toString(System.currentTimeMillis() - 40 * DAY_MS), StandardCharsets.UTF_8);
    }

    /** A button with this text in a shown window, or null. */
    private static Button button(String text) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && find(w.getScene().getRoot(), text) instanceof Button b) return b;
        }
        return null;
    }

    private static Node find(Node n, String text) {
        if (n instanceof Labeled l && text.equals(l.getText())) return n;
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                Node hit = find(c, text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Waits until a shown window holds text containing s. */
    private static void waitForText(String s) throws Exception {
        MainWindowHarness.waitUntil(() -> MainWindowHarness.callFx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null && contains(w.getScene().getRoot(), s)) return true;
            }
            return false;
        }));
    }

    private static boolean contains(Node n, String s) {
        String t = n instanceof Labeled l ? l.getText() : n instanceof Text x ? x.getText() : null;
        if (t != null && t.contains(s)) return true;
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                if (contains(c, s)) return true;
            }
        }
        return false;
    }
}

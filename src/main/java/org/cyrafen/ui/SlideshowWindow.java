/*
 * Runs a full-screen slideshow over a copy of the given photo list in one shared window that the
 * static show method opens. Each photo is decoded at the screen's physical resolution by a
 * format-specific path, placed on the hidden ImageView and cross-faded over the visible one. When
 * the fade finishes, a five-second timer moves to the next index, wrapping to the start after a
 * short fade-out of the last photo. A failed photo is skipped at once, and when consecutive
 * failures reach the list size the window closes and an information alert follows. After a
 * five-second guard, any key, scroll or non-hover mouse event closes the window, and the running
 * flag makes pending decode callbacks and timers do nothing afterwards.
 */
package org.cyrafen.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventType;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.controller.MemoryCaches;
import org.cyrafen.library.RawImageExtractor;
import org.cyrafen.media.WebpLoader;
import org.cyrafen.app.AppSettings;
import org.cyrafen.CyrafenApp;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.I18n;
import org.cyrafen.util.Log;

/**
 * 极简单窗口幻灯片播放器。
 * 动画：双层 ImageView 交叉溶解（opacity crossfade）。
 * 滚轮 / 任意键盘输入立即退出。
 */
public final class SlideshowWindow {

    /**
     * Length of the cross-fade between two photos.
     */
    private static final double FADE_DURATION_MS = 800;
    /**
     * Length of the fade-out of the last photo before the show wraps back to the first.
     */
    private static final double EXIT_FADE_MS = 300;
    /**
     * Input during this many milliseconds after show is swallowed instead of closing the window.
     */
    private static final long INPUT_GUARD_MS = 5000;

    private final Stage stage;
    private final Window owner;
    private final StackPane root;
    private final ImageView layerA;
    private final ImageView layerB;
    private final List<PhotoItem> photos;
    private final HeicDecoder heicDecoder;

    private final WebpLoader webpDecoder;

    /**
     * Selects which of the two layers is the front one; flipped as soon as a cross-fade starts.
     */
    private boolean useFirstLayer = true;
    private int currentIndex;
    private PauseTransition advanceTimer;
    private javafx.animation.Timeline fadeTimeline;
    private volatile boolean running;
    /**
     * Counts failures since the last photo that displayed; reset to zero by displayImage.
     */
    private int failCount;
    /**
     * Set by show just before the stage appears; the input filters measure the guard period from
     * it.
     */
    private long shownAtMillis;

    /**
     * The one window currently open, or null; show does nothing while it is set, and exit clears
     * it.
     */
    private static SlideshowWindow shared;

    private SlideshowWindow(Window owner, List<PhotoItem> photos, int startIndex, HeicDecoder heicDecoder, WebpLoader webpDecoder) {
        this.photos = new ArrayList<>(photos);
        // A start index past the end is clamped to the last photo.
        this.currentIndex = Math.min(startIndex, photos.size() - 1);
        this.heicDecoder = heicDecoder;
        this.webpDecoder = webpDecoder;
        this.owner = owner;

        // 双层 ImageView — 交叉溶解
        layerA = new ImageView();
        layerB = new ImageView();
        configureLayer(layerA);
        configureLayer(layerB);

        root = new StackPane(layerA, layerB);
        root.getStyleClass().add("slideshow-root");
        // X11 window managers apply full screen after show(), when the first photo is already
        // fitted to the smaller window, so the shown photo is fitted again when the root resizes.
        root.layoutBoundsProperty().addListener((obs, was, now) -> {
            // After a cross-fade has started, frontLayer already returns the incoming photo, so
            // that is the one refitted.
            ImageView front = frontLayer();
            if (front.getImage() != null) fitLayer(front, front.getImage(), this.photos.get(currentIndex));
        });

        // 应用 base.css
        stage = new Stage();
        stage.initOwner(owner);
        Scene scene = new Scene(root);
        scene.getStylesheets().add(SlideshowWindow.class.getResource("/styles/base.css").toExternalForm());
        stage.setScene(scene);
        stage.getIcons().addAll(CyrafenApp.getAppIcons());
        stage.setTitle(I18n.translate("app.title"));
        stage.setFullScreen(true);
        // Computed here only for logging; loadPhoto and preloadNext recompute it, since the stage
        // can move to another screen.
        int[] target = decodeTarget();
        Log.info(() -> "[SLIDESHOW] ctor: " + photos.size() + " photos, startIndex=" + startIndex
                + ", index=" + this.currentIndex + ", decodeTarget=" + target[0] + "x" + target[1]);

        // 滚轮 / 键盘 / 任意鼠标交互立即退出。
        // 显示后的前 5 秒屏蔽所有输入。
        Scene s = stage.getScene();
        // Filters on the scene see events before any node does, so within the guard consuming the
        // event stops it completely.
        s.addEventFilter(KeyEvent.ANY, e -> {
            long dt = System.currentTimeMillis() - shownAtMillis;
            if (dt < INPUT_GUARD_MS) { e.consume(); return; }
            Log.info(() -> "[SLIDESHOW] EXIT KeyEvent: " + e.getEventType() + " code=" + e.getCode());
            exit();
        });
        s.addEventFilter(MouseEvent.ANY, e -> {
            // Hover events are neither consumed nor counted, so the pointer resting on or leaving
            // the window never closes it.
            if (isHoverEvent(e)) return;
            long dt = System.currentTimeMillis() - shownAtMillis;
            if (dt < INPUT_GUARD_MS) { e.consume(); return; }
            Log.info(() -> "[SLIDESHOW] EXIT MouseEvent: " + e.getEventType());
            exit();
        });
        s.addEventFilter(ScrollEvent.ANY, e -> {
            long dt = System.currentTimeMillis() - shownAtMillis;
            if (dt < INPUT_GUARD_MS) { e.consume(); return; }
            Log.info(() -> "[SLIDESHOW] EXIT ScrollEvent");
            exit();
        });
        // Closing through the window manager goes through exit as well, so timers are stopped and
        // the shared slot is cleared.
        stage.setOnCloseRequest(e -> { Log.info(() -> "[SLIDESHOW] EXIT closeRequest"); exit(); });
    }

    /** 过滤 hover 类事件，避免鼠标悬浮触发退出。 */
    private static boolean isHoverEvent(MouseEvent e) {
        EventType<?> t = e.getEventType();
        return t == MouseEvent.MOUSE_ENTERED || t == MouseEvent.MOUSE_ENTERED_TARGET
                || t == MouseEvent.MOUSE_EXITED || t == MouseEvent.MOUSE_EXITED_TARGET;
    }

    private static void configureLayer(ImageView layer) {
        layer.setPreserveRatio(true);
        layer.setSmooth(true);
        layer.setOpacity(1);
    }

    private Screen currentScreen() {
        // Before the stage has a size there is no rectangle to test, so the primary screen is
        // used.
        if (stage.getWidth() > 0 && stage.getHeight() > 0) {
            var screens = Screen.getScreensForRectangle(
                    stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
            Screen screen = screens.stream().findFirst().orElse(null);
            if (screen != null) return screen;
        }
        return Screen.getPrimary();
    }

    private double renderScale() {
        // Takes the larger axis scale, and falls back to 1.0 when the stage reports none yet.
        double scale = Math.max(stage.getRenderScaleX(), stage.getRenderScaleY());
        return scale > 0 ? scale : 1.0;
    }

    private double[] contentSize() {
        double width = root.getWidth();
        double height = root.getHeight();
        // Before the first layout the root is 0 x 0, so the screen's logical size stands in.
        if (width > 0 && height > 0) return new double[]{width, height};
        Rectangle2D bounds = currentScreen().getBounds();
        return new double[]{bounds.getWidth(), bounds.getHeight()};
    }

    private int[] decodeTarget() {
        Screen screen = currentScreen();
        Rectangle2D bounds = screen.getBounds();
        // Decodes at physical pixels: a 1920 x 1080 screen at output scale 1.5 yields 2880 x 1620.
        double scaleX = screen.getOutputScaleX() > 0 ? screen.getOutputScaleX() : renderScale();
        double scaleY = screen.getOutputScaleY() > 0 ? screen.getOutputScaleY() : renderScale();
        int width = (int) Math.round(bounds.getWidth() * scaleX);
        int height = (int) Math.round(bounds.getHeight() * scaleY);
        // If the scaled size rounds to zero or below, the logical screen size is used unscaled.
        if (width <= 0 || height <= 0) {
            width = (int) bounds.getWidth();
            height = (int) bounds.getHeight();
        }
        return new int[]{width, height};
    }

    private void fitLayer(ImageView layer, Image image, PhotoItem item) {
        double[] content = contentSize();
        double imageWidth = image.getWidth();
        double imageHeight = image.getHeight();
        if (imageWidth <= 0 || imageHeight <= 0) {
            layer.setFitWidth(content[0]);
            layer.setFitHeight(content[1]);
            return;
        }

        // An odd number of quarter turns swaps the photo's width and height on screen, so the
        // scale is chosen for the turned size.
        boolean swap = Math.round(Math.abs(item.totalDisplayRotation()) / 90) % 2 == 1;
        double displayWidth = swap ? imageHeight : imageWidth;
        double displayHeight = swap ? imageWidth : imageHeight;
        // Example: a 4000 x 3000 photo turned 90 degrees in 1920 x 1080 is treated as 3000 x 4000,
        // scale = min(0.64, 0.27) = 0.27, giving a 1080 x 810 fit that appears 810 wide and 1080
        // tall after rotation.
        double scale = Math.min(content[0] / displayWidth, content[1] / displayHeight);
        layer.setFitWidth(imageWidth * scale);
        layer.setFitHeight(imageHeight * scale);
    }

    /* ══════════ 入口 ══════════ */

    public static void show(Window owner, List<PhotoItem> photos, int startIndex,
                            HeicDecoder heicDecoder,
                            WebpLoader webpDecoder) {
        // A second call while a slideshow is open, or an empty or null list, shows nothing.
        if (shared != null) return;
        if (photos == null || photos.isEmpty()) return;

        SlideshowWindow win = new SlideshowWindow(owner, photos, startIndex, heicDecoder, webpDecoder);
        shared = win;
        win.running = true;
        // Set before stage.show so that the guard is already active when the first events arrive.
        win.shownAtMillis = System.currentTimeMillis();
        win.stage.show();
        Log.info(() -> "[SLIDESHOW] stage shown, " + photos.size() + " photos, index=" + win.currentIndex);
        win.showCurrent();
    }

    /* ══════════ 播放循环 ══════════ */

    private void showCurrent() {
        // Also guards against an index that is still negative after the constructor's clamp.
        if (!running || currentIndex < 0 || currentIndex >= photos.size()) return;
        PhotoItem item = photos.get(currentIndex);
        loadPhoto(item);
        preloadNext();
    }

    /** 按格式选择解码器加载图片。 */
    private void loadPhoto(PhotoItem item) {
        int[] target = decodeTarget();
        int targetW = target[0], targetH = target[1];

        // Each asynchronous path checks running in its callback, because decoding can finish after
        // the window has closed.
        if (item.heic()) {
            heicDecoder.decode(item, targetW, targetH, image -> {
                if (running) displayImage(image, item);
            });
        } else if (item.webp()) {
            webpDecoder.decode(item, targetW, targetH, image -> {
                if (running) displayImage(image, item);
            });
        } else if (item.raw()) {
            // JavaFX cannot read RAW files; their embedded preview is extracted off the FX thread.
            loadRaw(item, targetW, targetH, image -> {
                if (running) displayImage(image, item);
            });
        } else {
            // Plain formats return at once (possibly still loading), and null counts as a failure.
            Image image = MemoryCaches.get(item, targetW, targetH);
            // A non-null Image may still be loading; displayImage waits for it through awaitImage.
            if (image != null) displayImage(image, item);
            else onImageFailed(item);
        }
    }

    /** 预加载下一张图片。 */
    private void preloadNext() {
        if (photos.size() <= 1) return;
        // Wraps to the first photo after the last one.
        int next = (currentIndex + 1) % photos.size();
        PhotoItem nextItem = photos.get(next);
        int[] target = decodeTarget();
        int targetW = target[0], targetH = target[1];

        if (nextItem.heic()) {
            heicDecoder.decode(nextItem, targetW, targetH);
        } else if (nextItem.webp()) {
            // Preloading only warms the decoders and caches; the no-op callbacks discard the
            // result, and loadPhoto finds it later.
            webpDecoder.decode(nextItem, targetW, targetH, ignored -> {}, true);
        } else if (nextItem.raw()) {
            loadRaw(nextItem, targetW, targetH, ignored -> {});
        } else {
            MemoryCaches.preload(nextItem, targetW, targetH);
        }
    }

    /**
     * RAW preview scaled to fit w x h, from the shared preview cache or extracted on a daemon
     * thread. The callback runs on the FX thread, with null on failure.
     */
    private static void loadRaw(PhotoItem item, int w, int h, Consumer<Image> callback) {
        // On a cache hit the callback runs at once on the calling thread instead of through
        // runLater.
        Image hit = MemoryCaches.getRaw(item, w, h);
        if (hit != null) {
            callback.accept(hit);
            return;
        }
        // A daemon thread does not keep the JVM alive if the application exits mid-extraction.
        Thread.ofPlatform().daemon(true).name("slideshow-raw").start(() -> {
            Image img = null;
            try {
                BufferedImage bi = RawImageExtractor.extract(item.path().toFile());
                if (bi != null) {
                    // Only shrinks, never enlarges: a 6000 x 4000 preview for 2880 x 1620 gets
                    // scale min(0.48, 0.405) = 0.405 and becomes 2430 x 1620.
                    double scale = Math.min(1.0, Math.min((double) w / bi.getWidth(), (double) h / bi.getHeight()));
                    int nw = Math.max(1, (int) Math.round(bi.getWidth() * scale));
                    int nh = Math.max(1, (int) Math.round(bi.getHeight() * scale));
                    // Drawn into an opaque RGB buffer, so the scaled preview has no alpha channel.
                    BufferedImage scaled = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = scaled.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(bi, 0, 0, nw, nh, null);
                    g.dispose();
                    img = SwingFXUtils.toFXImage(scaled, null);
                    MemoryCaches.put(item, w, h, img);
                }
            } catch (Exception e) {
                Log.error(() -> "[SLIDESHOW] RAW 预览提取失败: " + item.name(), e);
            }
            Image result = img;
            // The result is null when extraction threw or found no preview, and displayImage then
            // treats it as a failure.
            Platform.runLater(() -> callback.accept(result));
        });
    }

    /** 把已解码图像作为背层淡入。 */
    private void displayImage(Image image, PhotoItem item) {
        if (!running) return;
        // Images whose load ended in error are routed to the same skip path as a missing image.
        if (image == null || image.isError()) {
            onImageFailed(item);
            return;
        }

        // A background-loading image is not shown until it has fully loaded or failed.
        if (image.getProgress() < 1) {
            awaitImage(image, item);
            return;
        }
        // A fade still in progress is stopped so the new photo's fade controls both layers.
        if (fadeTimeline != null) fadeTimeline.stop();

        ImageView front = frontLayer();
        ImageView back = backLayer();
        back.setImage(image);
        fitLayer(back, image, item);
        back.setRotate(item.totalDisplayRotation());
        // The back layer starts invisible and is raised above the front layer, so it fades in over
        // the current photo.
        back.setOpacity(0);
        back.toFront();

        fadeTimeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(
                        Duration.millis(FADE_DURATION_MS),
                        new javafx.animation.KeyValue(
                                back.opacityProperty(), 1, javafx.animation.Interpolator.EASE_BOTH),
                        new javafx.animation.KeyValue(
                                front.opacityProperty(), 0, javafx.animation.Interpolator.EASE_BOTH)
                )
        );
        // The old front is captured in a local variable, so clearing it here is unaffected by the
        // layer flip made below; resetting its opacity to 1 readies it to be the back layer next
        // time.
        fadeTimeline.setOnFinished(e -> {
            front.setImage(null);
            front.setOpacity(1);
            fadeTimeline = null;
            if (running) scheduleAdvance();
        });
        fadeTimeline.play();
        // One success resets the failure count, so only an unbroken run of failures ends the show.
        failCount = 0;
        // Flipped right after the fade starts, so the incoming photo counts as the front from now
        // on.
        useFirstLayer = !useFirstLayer;
    }

    private void awaitImage(Image image, PhotoItem item) {
        // One-element arrays let the lambdas below share and change these values and refer to the
        // cleanup defined after them.
        Runnable[] cleanup = new Runnable[1];
        // Progress reaching 1 and the error flag can both fire; this flag makes the image be
        // handled only once.
        boolean[] settled = new boolean[1];
        Runnable afterProgress = () -> {
            if (settled[0]) return;
            settled[0] = true;
            cleanup[0].run();
            // Listeners are removed before the running check, so a closed window leaves nothing
            // attached to the image.
            if (!running) return;
            if (image.isError()) onImageFailed(item);
            else displayImage(image, item);
        };
        javafx.beans.value.ChangeListener<Number> progressListener = (obs, oldValue, newValue) -> {
            // Progress that changes after exit just detaches both listeners.
            if (!running) {
                cleanup[0].run();
                return;
            }
            if (newValue.doubleValue() >= 1.0) afterProgress.run();
        };
        javafx.beans.value.ChangeListener<Boolean> errorListener = (obs, oldValue, newValue) -> {
            if (newValue) afterProgress.run();
        };
        cleanup[0] = () -> {
            image.progressProperty().removeListener(progressListener);
            image.errorProperty().removeListener(errorListener);
        };
        image.progressProperty().addListener(progressListener);
        image.errorProperty().addListener(errorListener);
        // An image that finished between the progress check in displayImage and adding the
        // listeners gets no change event, so it is handled here.
        if (image.isError() || image.getProgress() >= 1.0) afterProgress.run();
    }

    private void onImageFailed(PhotoItem item) {
        if (!running) return;
        failCount++;
        int f = failCount;
        Log.info(() -> "[SLIDESHOW] image failed (" + f + "/" + photos.size() + "): " + item.name());
        // Reaching the list size means no photo could be shown, so the show ends instead of
        // looping forever.
        if (failCount >= photos.size()) {
            exit();
            // Deferred so that the alert opens after the slideshow stage has closed.
            Platform.runLater(this::showNoPlayableAlert);
            return;
        }
        skipToNext();
    }

    private void showNoPlayableAlert() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(I18n.translate("app.title"));
        alert.setHeaderText(null);
        alert.setContentText(I18n.translate("slideshow.noPlayable"));
        alert.initOwner(owner);
        Dialogs.applyDialogStyle(alert, AppSettings.getInstance().isDarkTheme());
        Dialogs.localizeOkButton(alert);
        alert.showAndWait();
    }

    private void scheduleAdvance() {
        // A single photo stays on screen until the user exits.
        if (!running || photos.size() <= 1) return;
        if (advanceTimer != null) advanceTimer.stop();
        // Each photo stays fully visible for five seconds after its fade ends.
        advanceTimer = new PauseTransition(Duration.seconds(5));
        advanceTimer.setOnFinished(e -> advance());
        advanceTimer.play();
    }

    private void skipToNext() {
        if (!running) return;
        Log.info(() -> "[SLIDESHOW] skipToNext: skip " + photos.get(currentIndex).name());
        // Skipping wraps straight to the first photo without the fade-out that advance uses.
        if (currentIndex + 1 >= photos.size()) {
            currentIndex = 0;
        } else {
            currentIndex += 1;
        }
        showCurrent();
    }

    private void advance() {
        if (!running) return;
        // Wrapping from the last photo to the first fades the screen out first, and the restart is
        // cancelled if the window closed meanwhile.
        if (currentIndex + 1 >= photos.size()) {
            fadeOutFront(() -> {
                if (!running) return;
                currentIndex = 0;
                showCurrent();
            });
        } else {
            currentIndex += 1;
            showCurrent();
        }
    }

    /** 快速淡出前层，再执行 action */
    private void fadeOutFront(Runnable action) {
        ImageView front = frontLayer();
        var tl = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(
                        Duration.millis(EXIT_FADE_MS),
                        new javafx.animation.KeyValue(
                                front.opacityProperty(), 0, javafx.animation.Interpolator.EASE_BOTH)
                )
        );
        tl.setOnFinished(e -> {
            front.setImage(null);
            front.setOpacity(1);
            action.run();
        });
        tl.play();
    }

    /**
     * The two layers swap roles after each cross-fade; these two methods always return different
     * layers.
     */
    private ImageView frontLayer() { return useFirstLayer ? layerA : layerB; }
    private ImageView backLayer() { return useFirstLayer ? layerB : layerA; }

    private void exit() {
        // Repeated calls, for example a key filter and a close request together, close the window
        // only once.
        if (!running) return;
        running = false;
        Log.info(() -> "[SLIDESHOW] EXIT at index=" + currentIndex + "/" + photos.size());
        if (advanceTimer != null) { advanceTimer.stop(); advanceTimer = null; }
        if (fadeTimeline != null) { fadeTimeline.stop(); fadeTimeline = null; }
        // 释放图像资源
        layerA.setImage(null);
        layerB.setImage(null);
        // Clearing the shared instance lets show open a new slideshow later.
        shared = null;
        stage.close();
        Log.info(() -> "[SLIDESHOW] stage closed");
    }
}

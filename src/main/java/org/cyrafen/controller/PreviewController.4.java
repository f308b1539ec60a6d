package org.cyrafen.controller;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.Log;
import org.cyrafen.util.CrashHandler;

/** 预览窗口控制器：浏览图片与视频。 */
public class PreviewController {

    @FXML private StackPane mediaPane;
    @FXML private HBox topBar;
    @FXML private HBox bottomBar;
    @FXML private HBox pvTitleBar;
    @FXML private HBox videoBar;

    /** 底栏预留高度，计算视口时扣除 */
    private double barSpace = 125.0;
    /** 当前媒体类型（"image"、"video" 等） */
    private String currentMediaType = "image";
    /** 顶栏与底栏是否显示 */
    private boolean chromeVisible = true;
    
    // ==================== 本地图片 ====================
    private List<PhotoItem> photos;
    private int index;

    /**
     * The two layers trade roles on each showImage. The incoming picture goes into the back layer,
     * fades in on top, and frontIsA then flips.
     */
    private ImageView layerA;
    private ImageView layerB;
    private boolean frontIsA = true;
    private Timeline crossfade;

    /** 媒体内容节点，显示图片时隐藏 */
    private StackPane mediaContent;

    /** 渲染令牌 */
    private long renderToken;

    /** HEIC 解码器 */
    private HeicDecoder heicDecoder;

    /** WebP 解码器 */
    private WebpDecoder webpDecoder;

    private boolean filmEnabled;

    private ImageView videoView;
    
    /** 上次切换时间（用于判断快速切换，动态调整过渡时长和预加载策略） */
    private long lastNavTime;

    /** 缩放状态：scaleFollowFit 为真时按适应窗口比例显示，否则按 displayScale */
    private double displayScale = 1.0;
    private boolean scaleFollowFit = true;
    /** 上次应用的缩放比例与适应窗口比例 */
    private double appliedScale = 1.0;
    private double appliedFitRatio = 1.0;
    /** 是否按原生像素尺寸解码 */
    private boolean nativeDecodeTier = false;
    /** 平移偏移（像素，相对视口中心） */
    private double panX = 0;
    private double panY = 0;
    /** 按顶栏与底栏高度差计算的纵向偏移 */
    private double mediaOffsetY = 0;
    /** 是否正在拖动平移 */
    private boolean panDragging;

    private Stage stage;

    /** 按适应比例或手动缩放比例设置 ImageView 的显示尺寸；swap 为真时宽高交换 */
    private void applyScaleRatio(ImageView v, double dispW, double dispH, boolean swap) {
        double fitRatio = fitRatio(dispW, dispH);
        double s = scaleFollowFit ? fitRatio : displayScale;
        appliedScale = s;
        appliedFitRatio = fitRatio;
        // fitWidth/fitHeight 按逻辑像素度量，绘制时还要乘舞台渲染缩放；
        // 此处预除 renderScale，使最终视觉尺寸 = 显示尺寸×比例，不溢出视口。
        double si = s / renderScale();
        v.setFitWidth((swap ? dispH : dispW) * si);
        v.setFitHeight((swap ? dispW : dispH) * si);
    }

    private void showImage(Image img, PhotoItem rotPi) {
        // Stopping the running fade keeps two timelines from driving the opacity of the same two
        // layers at once. The layers keep whatever opacity they had reached, and the new fade
        // starts from there.
        if (crossfade != null) {
            crossfade.stop();
            crossfade = null;
        }
        
        // 动态过渡时长：间隔 <500ms 用 80ms，<1000ms 用 150ms，否则 220ms
        long now = System.currentTimeMillis();
        // Before any switch has been recorded, the gap counts as Long.MAX_VALUE, so the first
        // picture fades over 220ms. A gap of 700ms gives 150ms, and 300ms gives 80ms.
        long gap = lastNavTime > 0 ? now - lastNavTime : Long.MAX_VALUE;
        double duration = gap < 500 ? 80 : (gap < 1000 ? 150 : 220);
        
        ImageView front = frontLayer();
        ImageView back = backLayer();
        back.setImage(img);
        // 诊断：图片加载后确认尺寸匹配
        final PhotoItem diagPi = rotPi;
        org.cyrafen.util.Log.info(() -> "[PV-PREV] showImage: " + diagPi.path().getFileName()
            + " imageW=" + (int)img.getWidth() + " imageH=" + (int)img.getHeight()
            + " pixW=" + diagPi.pixelWidth() + " pixH=" + diagPi.pixelHeight()
            + " 类型=" + (diagPi.heic() ? "HEIC" : diagPi.webp() ? "WebP" : diagPi.raw() ? "RAW" : "标准")
            + " mediaW=" + (int) mediaPane.getWidth() + " mediaH=" + (int) mediaPane.getHeight());
        // rotPi must not be null, because applyTransform reads its format flags directly.
        applyTransform(back, rotPi, img);
        // 布局完成后再按顶栏与底栏校准纵向偏移
        Platform.runLater(this::applyMediaTranslate);
        // The new picture starts fully transparent and is raised above the old one, so the fade
        // shows it over the outgoing layer.
        back.setOpacity(0);
        back.toFront();

        // 显示图片时隐藏媒体内容容器
        if (mediaContent != null) mediaContent.setVisible(false);

        crossfade = new Timeline(
            new KeyFrame(Duration.millis(duration),
                new KeyValue(back.opacityProperty(), 1, Interpolator.EASE_BOTH),
                new KeyValue(front.opacityProperty(), 0, Interpolator.EASE_BOTH)));
        crossfade.setOnFinished(e -> onCrossfadeFinished(front, e));
        crossfade.play();
        // front and back were taken before this flip, so the finish handler still gets the layer
        // that is fading out. After the flip, frontLayer() returns the picture just shown.
        frontIsA = !frontIsA;
    }

    private void preloadNeighbors() {
        long now = System.currentTimeMillis();
        long gap = lastNavTime > 0 ? now - lastNavTime : Long.MAX_VALUE;
        // When switches come less than 300ms apart, only the pictures at ±1 are decoded ahead.
        // Otherwise ±2 are decoded. Offset 0 and indexes outside the list are skipped.
        int preloadRange = gap < 300 ? 1 : 2;
        for (int offset = -preloadRange; offset <= preloadRange; offset++) {
            if (offset == 0) continue;
            int idx = index + offset;
            if (idx < 0 || idx >= photos.size()) continue;
            PhotoItem item = photos.get(idx);
            if (!item.image()) continue;
            if (HeicDecoder.isHeic(item)) {
                double[] span = decodeTarget(item);
                heicDecoder.decode(item, (int) span[0], (int) span[1]);
            } else if (WebpDecoder.isWebp(item)) {
                double[] span = decodeTarget(item);
                webpDecoder.decode(item, (int) span[0], (int) span[1],
                    img -> {});
            } else if (item.raw()) {
                double[] span = decodeTarget(item);
                requestRawPreview(item, (int) span[0], (int) span[1], img -> {});
            } else {
                double[] span = decodeTarget(item);
                MemoryCaches.preload(item, span[0], span[1]);
            }
        }
        // The caches are trimmed to 10 after preloading, so the neighbours just requested count
        // toward that limit.
        MemoryCaches.trim(10);
        if (heicDecoder != null) heicDecoder.trimCache(10);
    }

    /** 适应窗口档的解码目标 */
    private double[] decodeTarget(PhotoItem item) {
        return decodeTarget(item, false);
    }

    /** 解码目标：tier=true 按原生像素尺寸（nativeDecodeBox），否则按适应窗口（fitDecodeBox）；总像素超过 4800 万时等比缩小 */
    private double[] decodeTarget(PhotoItem item, boolean tier) {
        double[] bound = tier ? nativeDecodeBox(item) : fitDecodeBox(item);
        double bw = bound[0], bh = bound[1];
        double prod = bw * bh;
        // The area is capped at 48 million pixels with the aspect ratio kept. For 10000×8000
        // (8e7), k = √0.6 ≈ 0.7746, giving about 7746×6197.
        if (prod > 4.8e7) {
            double k = Math.sqrt(4.8e7 / prod);
            bw *= k;
            bh *= k;
        }
        return new double[]{bw, bh};
    }

    /** 适应窗口上限：视口尺寸×渲染缩放，再限于源像素尺寸（不超采）；有 90/270 度旋转时视口宽高交换 */
    private double[] fitDecodeBox(PhotoItem item) {
        double[] vp = viewportSize();
        double rs = renderScale();
        double maxW = vp[0] * rs;
        double maxH = vp[1] * rs;
        if (item.pixelWidth() > 0 && item.pixelHeight() > 0) {
            // 旋转 90/270 度时显示宽高交换，上限同步交换
            boolean flip = Math.round(Math.abs(totalRotation(item)) / 90) % 2 == 1;
            if (flip) {
                double t = maxW;
                maxW = maxH;
                maxH = t;
            }
            double lim = item.pixelWidth(), lih = item.pixelHeight();
            // Standard formats are decoded unrotated, so the stored pixel width and height are the
            // limits as they stand.
            if (!item.heic() && !item.webp() && !item.raw()) {
                maxW = Math.min(maxW, lim);
                maxH = Math.min(maxH, lih);
            } else {
                // HEIC/WebP/RAW 解码输出已按 EXIF 转正，源尺寸取旋转后的宽高
                double ang = item.rotationAngle();
                if (ang == 90 || ang == 270) {
                    lim = item.pixelHeight();
                    lih = item.pixelWidth();
                }
                // RAW 的源尺寸小于 1000 时不据此限制
                if (!item.raw() || !(lim < 1000) && !(lih < 1000)) {
                    maxW = Math.min(maxW, lim);
                    maxH = Math.min(maxH, lih);
                }
            }
        }
        return new double[]{maxW, maxH};
    }

    /** 原生像素尺寸上限：源尺寸有效时直接使用（HEIC/WebP/RAW 按旋转交换宽高）；否则取屏幕物理分辨率，仍无结果则退回适应窗口上限 */
    private double[] nativeDecodeBox(PhotoItem item) {
        double w = item.pixelWidth();
        double h = item.pixelHeight();
        // A small RAW is handled like one with no stored size, so the screen resolution is used
        // instead.
        boolean smallRaw = item.raw() && (w < 1000 || h < 1000);
        if (w > 0 && h > 0 && !smallRaw) {
            if (!item.heic() && !item.webp() && !item.raw()
                    || item.rotationAngle() != 90 && item.rotationAngle() != 270) {
                return new double[]{w, h};
            }
            return new double[]{h, w};
        }
        int[] screenSize = queryScreenPhysicalSize();
        if (screenSize[0] > 0 && screenSize[1] > 0) {
            return new double[]{screenSize[0], screenSize[1]};
        }
        return fitDecodeBox(item);
    }

    /** 视口尺寸：布局前宽高不足时用默认值，高度扣除底栏与固定余量 */
    private double[] viewportSize() {
        // A side of 40 or less counts as not yet laid out and falls back to 1400×900. Height then
        // loses barSpace and 56 more, for example 900 − 125 − 56 = 719.
        double w = mediaPane.getWidth() > 40 ? mediaPane.getWidth() : 1400;
        double h = (mediaPane.getHeight() > 40 ? mediaPane.getHeight() : 900) - barSpace - 56;
        return new double[]{w, h};
    }

    /** 顶栏实际高度：隐藏时为 0，显示时取标题栏与顶栏中较高者 */
    private double topChromeHeight() {
        if (!chromeVisible) return 0;
        return Math.max(pvTitleBar.getHeight(), topBar.getHeight());
    }

    /** 底栏实际高度：视频时取播放条高度加 10px 空隙，否则取底栏高度 */
    private double bottomChromeHeight() {
        if (!chromeVisible) return 0;
        if ("video".equals(currentMediaType) && videoBar != null) {
            double h = videoBar.isVisible() ? videoBar.getHeight() : 0;
            return h > 0 ? h + 10 : 0;
        }
        return bottomBar.isVisible() ? bottomBar.getHeight() : 0;
    }

    /** 顶栏与底栏都显示时，按两者高度差的一半把媒体纵向居中 */
    private double mediaVisualOffset() {
        double top = topChromeHeight();
        double bottom = bottomChromeHeight();
        // The offset is only applied when both bars have height. With a 40px top bar and a 120px
        // bottom bar it is −40, which moves the media up.
        if (!(top <= 0) && !(bottom <= 0)) {
            double offset = (top - bottom) / 2;
            Log.info(() -> "[PV-PREV] mediaVisualOffset(" + currentMediaType + "): topChrome=" + (int) top
                    + " bottomChrome=" + (int) bottom + " → offset=" + (int) offset
                    + " 目标空隙=10px");
            return offset;
        }
        return 0;
    }

    private void applyMediaTranslate() {
        mediaOffsetY = mediaVisualOffset();
        // Image layers add the user's vertical pan. The video view only gets the bar offset.
        layerA.setTranslateY(mediaOffsetY + panY);
        layerB.setTranslateY(mediaOffsetY + panY);
        if (videoView != null) {
            videoView.setTranslateY(mediaOffsetY);
        }
    }

    /** 适应窗口比例（不超过 1） */
    private double fitRatio(double dispW, double dispH) {
        double[] vp = viewportSize();
        double rs = renderScale();
        // The viewport is multiplied by renderScale because dispW/dispH are source pixels. The cap
        // of 1 keeps small pictures from being enlarged. Example: viewport 1400×719, scale 1.5,
        // picture 4000×3000 → min(2100/4000, 1078.5/3000) ≈ 0.3595.
        return Math.min(Math.min(vp[0] * rs / dispW, vp[1] * rs / dispH), 1.0);
    }

    private void applyTransform(ImageView v, PhotoItem photo) {
        applyTransform(v, photo, v.getImage());
    }

    /** 设置 ImageView 的显示尺寸、旋转与平移 */
    private void applyTransform(ImageView v, PhotoItem photo, Image img) {
        double vpW = mediaPane.getWidth() > 40 ? mediaPane.getWidth() : 1400;
        double vpH = (mediaPane.getHeight() > 40 ? mediaPane.getHeight() : 900) - barSpace - 56;
        v.setPreserveRatio(true);
        v.setSmooth(true);
        if (!photo.heic() && !photo.webp() && !photo.raw()) {
            // 标准格式：旋转由 JavaFX 完成，显示尺寸按旋转交换
            double rot = totalRotation(photo);
            boolean swap = Math.round(Math.abs(rot) / 90) % 2 == 1;
            double pw = photo.pixelWidth();
            double ph = photo.pixelHeight();
            if ((pw <= 0 || ph <= 0) && img != null) {
                pw = img.getWidth();
                ph = img.getHeight();
            }
            if (pw > 0 && ph > 0) {
                // The displayed (swapped) sizes go in so the fit ratio matches what the user sees.
                // swap=true makes applyScaleRatio switch them back, because setFitWidth/Height
                // apply before setRotate.
                applyScaleRatio(v, swap ? ph : pw, swap ? pw : ph, swap);
            } else {
                v.setFitWidth(swap ? vpH : vpW);
                v.setFitHeight(swap ? vpW : vpH);
            }
            v.setRotate(rot);
            v.setTranslateX(panX);
            v.setTranslateY(mediaOffsetY + panY);
            final double usedW = pw;
            final double usedH = ph;
            Log.info(() -> "[PV-PREV] applyTransform(标准): " + photo.path().getFileName() + " exifPixW="
                    + photo.pixelWidth() + " exifPixH=" + photo.pixelHeight() + " usedPixW=" + (int) usedW
                    + " usedPixH=" + (int) usedH + " imgNull=" + (img == null) + " fitW=" + (int) v.getFitWidth()
                    + " fitH=" + (int) v.getFitHeight() + " vpW=" + (int) vpW + " vpH=" + (int) vpH
                    + " rotate=" + v.getRotate() + " preserveRatio=" + v.isPreserveRatio());
            return;
        }
        // HEIC/WebP/RAW：源尺寸无效或 RAW 源尺寸过小时改用解码后的图片尺寸
        double rot = totalRotation(photo);
        boolean swap = Math.round(Math.abs(rot) / 90) % 2 == 1;
        double pw = photo.pixelWidth();
        double ph = photo.pixelHeight();
        // Stored sizes count only when both are positive and, for RAW, both are at least 1000.
        // Otherwise the decoded image's own size is used.
        boolean reliable = !(pw <= 0) && !(ph <= 0) && (!photo.raw() || !(pw < 1000) && !(ph < 1000));
        if (!reliable && img != null) {
            pw = img.getWidth();
            ph = img.getHeight();
        }
        double ang = photo.rotationAngle();
        // These decoders return upright output, so the stored size is swapped to match the EXIF
        // angle before fitting. Any further display rotation is then handled through swap.
        if (ang == 90 || ang == 270) {
            double t = pw;
            pw = ph;
            ph = t;
        }
        if (pw > 0 && ph > 0) {
            applyScaleRatio(v, pw, ph, swap);
        } else {
            v.setFitWidth(swap ? vpH : vpW);
            v.setFitHeight(swap ? vpW : vpH);
        }
        v.setRotate(rot);
        v.setTranslateX(panX);
        v.setTranslateY(mediaOffsetY + panY);
        final double dispW = pw;
        final double dispH = ph;
        Log.info(() -> "[PV-PREV] applyTransform(HEIC): " + photo.path().getFileName() + " exifPixW="
                + photo.pixelWidth() + " exifPixH=" + photo.pixelHeight() + " usedDispW=" + (int) dispW
                + " usedDispH=" + (int) dispH + " imgNull=" + (img == null) + " fitW=" + (int) v.getFitWidth()
                + " fitH=" + (int) v.getFitHeight() + " rotate=" + v.getRotate()
                + " preserveRatio=" + v.isPreserveRatio());
    }

    /** 总显示旋转角 */
    private static int totalRotation(PhotoItem p) { return p.totalDisplayRotation(); }

    /** 舞台渲染缩放（无舞台时为 1） */
    private double renderScale() {
        // The larger of the two axis scales is used, so neither direction can overflow the
        // viewport.
        return stage != null ? Math.max(stage.getRenderScaleX(), stage.getRenderScaleY()) : 1.0;
    }

    /** 窗口所在屏幕的物理分辨率 [宽, 高]；查询失败返回 [0, 0] 表示不限制 */
    private int[] queryScreenPhysicalSize() {
        try {
            Screen screen = null;
            // A stage with no size yet would match no screen, so the primary screen is used then.
            // Otherwise the first screen overlapping the window is chosen.
            if (stage != null && stage.getWidth() > 0 && stage.getHeight() > 0) {
                screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(), stage.getWidth(),
                        stage.getHeight()).stream().findFirst().orElse(null);
            }
            if (screen == null) {
                screen = Screen.getPrimary();
            }
            if (screen == null) {
                return new int[]{0, 0};
            }
            Rectangle2D bounds = screen.getBounds();
            // A missing output scale counts as 1. A 2560×1440 screen at 1.5 reports 3840×2160.
            double scaleX = screen.getOutputScaleX() > 0 ? screen.getOutputScaleX() : 1.0;
            double scaleY = screen.getOutputScaleY() > 0 ? screen.getOutputScaleY() : 1.0;
            int w = (int) Math.round(bounds.getWidth() * scaleX);
            int h = (int) Math.round(bounds.getHeight() * scaleY);
            if (w <= 0 || h <= 0) {
                return new int[]{0, 0};
            }
            Log.info(() -> "[PV-PREV] 屏幕物理分辨率上限: " + w + "x" + h
                    + " (逻辑=" + (int) bounds.getWidth() + "x" + (int) bounds.getHeight() + " outputScale="
                    + String.format("%.2f", scaleX) + ")");
            return new int[]{w, h};
        } catch (Throwable e) {
            CrashHandler.handle(e);
            Log.warn(() -> "[PV-PREV] 屏幕分辨率查询失败，不限制输出: " + e.getMessage());
            return new int[]{0, 0};
        }
    }

    /** 恢复适应窗口显示，清除原生解码档与平移 */
    private void resetZoomPan() {
        scaleFollowFit = true;
        displayScale = 1.0;
        nativeDecodeTier = false;
        panX = panY = 0;
    }

    /** 前景层旋转后的实显尺寸 [宽, 高] */
    private double[] shownImageSize() {
        ImageView v = frontLayer();
        double rot = v.getRotate();
        boolean swap = Math.round(Math.abs(rot) / 90) % 2 == 1;
        // The fit sizes are in the unrotated image's frame, so at 90 or 270 degrees the shown
        // width is fitHeight.
        double w = swap ? v.getFitHeight() : v.getFitWidth();
        double h = swap ? v.getFitWidth() : v.getFitHeight();
        return new double[]{w, h};
    }

    /** 纵向平移限幅：实显高 ≤ 视口高时恒 0（不准纵移），超出时限到 ±(超出高度/2)（保证不露背景） */
    private double clampPanY(double y) {
        double maxY = shownImageSize()[1] - viewportSize()[1];
        if (maxY <= 0) return 0;
        // If the shown height is 1000 and the viewport height is 719, then maxY = 281 and the pan
        // stays within ±140.5.
        return Math.max(-maxY / 2, Math.min(maxY / 2, y));
    }

    /** 是否可拖动平移：当前为图片且实显尺寸在宽或高任一方向超出视口 */
    private boolean panActive() {
        if (photos == null || photos.isEmpty()) return false;
        PhotoItem it = current();
        if (!it.image()) return false;
        if (frontLayer().getImage() == null) return false;
        double[] shown = shownImageSize();
        double[] vp = viewportSize();
        // The 1px tolerance keeps rounding in fit sizes from turning panning on for a picture that
        // just fits.
        return shown[0] > vp[0] + 1.0 || shown[1] > vp[1] + 1.0;
    }

    /** 以场景点 (sx, sy) 为锚点调整平移，使缩放比例由 oldR 变为 newR 时锚点下的像素保持不动 */
    private void anchorPanTo(double sx, double sy, double oldR, double newR) {
        // Nothing changes when the ratio is unchanged. k is the growth factor applied around the
        // anchor.
        if (Math.abs(newR - oldR) < 1e-6) return;
        double k = newR / oldR;
        double cx = mediaPane.localToScene(0, 0).getX() + mediaPane.getWidth() / 2;
        // The centre includes mediaOffsetY because the image layers are moved by it.
        double cy = mediaPane.localToScene(0, 0).getY() + mediaPane.getHeight() / 2 + mediaOffsetY;
        double anchorX = sx - cx, anchorY = sy - cy;
        // With the anchor 100px right of centre, panX 0 and k = 2, panX becomes −100. The anchored
        // pixel, now 200px out, lands back at 100. Only the front layer is moved.
        panX = anchorX - (anchorX - panX) * k;
        panY = anchorY - (anchorY - panY) * k;
        panX = clampPanX(panX);
        panY = clampPanY(panY);
        ImageView v = frontLayer();
        v.setTranslateX(panX);
        v.setTranslateY(mediaOffsetY + panY);
    }

    /** 光标：不可移动 Cursor.DEFAULT；可移动空闲 OPEN_HAND、拖动 CLOSED_HAND */
    private void updatePanCursor() {
        if (!panActive()) mediaPane.setCursor(Cursor.DEFAULT);
        else mediaPane.setCursor(panDragging ? Cursor.CLOSED_HAND : Cursor.OPEN_HAND);
    }

    /** 在媒体区注册按下、拖动、释放与移动的鼠标过滤器 */
    private void initZoomAndPan() {
        mediaPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> onPanPressed(e));
        mediaPane.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> onPanDragged(e));
        mediaPane.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> onPanReleased(e));
        mediaPane.addEventFilter(MouseEvent.MOUSE_MOVED, e -> onPanMoved(e));
    }

    /** 横向平移限幅：实显宽 ≤ 视口宽时恒 0（不准横移），超出时限到 ±(超出宽/2)（保证不露背景） */
    private double clampPanX(double x) {
        double maxX = shownImageSize()[0] - viewportSize()[0];
        if (maxX <= 0) return 0;
        return Math.max(-maxX / 2, Math.min(maxX / 2, x));
    }

    /** 淡出当前显示内容：视频层淡出 150ms；目标为音频时图片层也淡出（不可见的层直接清空）并隐藏媒体容器 */
    private void fadeOutCurrentMedia(PhotoItem rotItem) {
        if (videoView.getOpacity() > 0) {
            FadeTransition ft = new FadeTransition(Duration.millis(150), videoView);
            ft.setToValue(0);
            ft.play();
        }
        if (rotItem.audio()) {
            // The token taken here lets the fade's finish handler tell whether a newer render has
            // started since.
            long token = renderToken;
            for (ImageView v : new ImageView[]{layerA, layerB}) {
                if (v.getImage() == null) continue;
                if (v.getOpacity() > 0) {
                    FadeTransition ft = new FadeTransition(Duration.millis(150), v);
                    ft.setToValue(0);
                    ft.setOnFinished(e -> onFadeFinished(token, v, e));
                    ft.play();
                } else {
                    // A layer that is already invisible is cleared at once instead of being faded.
                    v.setImage(null);
                }
            }
            if (mediaContent != null) mediaContent.setVisible(false);
        }
    }


    // ==================== 本地图片切换 ====================

    /** 上一张：有效切换时记录切换时间并渲染；无可切换目标返回 false */
    @FXML
    private boolean onPrev() {
        // stepPrev returns a negative value when there is no target. Only a real switch updates
        // lastNavTime, which sets the fade length and preload range.
        int target = stepPrev(index, filmEnabled);
        if (target < 0) return false;
        lastNavTime = System.currentTimeMillis();
        index = target;
        render();
        return true;
    }

    /** 下一张：有效切换时记录切换时间并渲染；无可切换目标返回 false */
    @FXML
    private boolean onNext() {
        int target = stepNext(index, filmEnabled);
        if (target < 0) return false;
        lastNavTime = System.currentTimeMillis();
        index = target;
        render();
        return true;
    }
}

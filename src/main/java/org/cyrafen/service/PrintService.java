package org.cyrafen.service;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.cyrafen.RawDecoder;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.media.WebpLoader;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.BorderStyle;
import org.cyrafen.util.Log;
import org.cyrafen.util.PrintLayout;
import org.cyrafen.util.PrintOrientation;

/**
 * 照片打印：按版式把每页的照片排进网格，整页交给 JavaFX PrinterJob。
 *
 * <p>所有长度单位为点（1/72 英寸），与 {@link PageLayout} 一致。预览（PrintDialog）与实际打印用同一套
 * 网格、边框宽度和旋转规则，所以两者一致。</p>
 */
public class PrintService {

    /** Space between neighbouring photos on multi-photo pages, in points (about 2.8 mm). */
    private static final double GAP = 8;
    /** Photos are decoded for this print resolution; larger sources are subsampled. */
    private static final double PRINT_DPI = 300;
    /** Page side ratio used to guess the cell shape for AUTO orientation (ISO A/B papers). */
    private static final double NOMINAL_ASPECT = Math.sqrt(2);

    /**
     * fill: FILL (cover the slot, cropping) instead of FIT. cycleFill: repeat the page's photos
     * until every slot of the layout is used. rotateFill: a photo may turn a quarter to suit its
     * slot. paper may be null for the printer's default.
     */
    public record PrintOptions(PrintLayout layout, BorderStyle border, boolean fill, boolean cycleFill,
                               PrintOrientation orientation, Paper paper, boolean rotateFill) {
    }

    /** index is the photo's position in the page's list; x/y are from the printable area's corner. */
    public record PhotoSlot(int index, double x, double y, double width, double height) {
    }

    /** Nullable: without it HEIC photos print as empty slots. */
    private final HeicDecoder heicDecoder;

    public PrintService(HeicDecoder heicDecoder) {
        this.heicDecoder = heicDecoder;
    }

    /**
     * Slots for one page of count photos. The layout's grid follows the page shape: two photos
     * stack on a portrait page and sit side by side on a landscape one. Without cycleFill only
     * the first count cells are used; with it every cell is, the photos repeating in order.
     */
    public Iterable<PhotoSlot> layoutSlots(double printableW, double printableH, int count, PrintOptions options) {
        int perPage = options.layout().getPhotosPerPage();
        int n = count <= 0 ? 0 : options.cycleFill() ? perPage : Math.min(count, perPage);
        int[] grid = grid(perPage, printableW > printableH);
        int cols = grid[0], rows = grid[1];
        double gap = perPage > 1 ? GAP : 0;
        double cellW = (printableW - gap * (cols - 1)) / cols;
        double cellH = (printableH - gap * (rows - 1)) / rows;
        List<PhotoSlot> slots = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int row = i / cols, col = i % cols;
            slots.add(new PhotoSlot(i % count, col * (cellW + gap), row * (cellH + gap), cellW, cellH));
        }
        return slots;
    }

    /**
     * PORTRAIT and LANDSCAPE are taken as chosen. AUTO turns the page the way that gives more of
     * the photos a cell of their own shape (wide photos in wide cells); ties stay portrait.
     */
    public static boolean isLandscape(PrintOrientation orientation, List<PhotoItem> items, int perPage) {
        if (orientation == PrintOrientation.PORTRAIT) return false;
        if (orientation == PrintOrientation.LANDSCAPE) return true;
        boolean portraitCellWide = cellIsWide(perPage, false);
        boolean landscapeCellWide = cellIsWide(perPage, true);
        int portraitScore = 0, landscapeScore = 0;
        for (PhotoItem item : items) {
            int w = item.pixelWidth(), h = item.pixelHeight();
            // Unknown sizes and square photos fit either way.
            if (w <= 0 || h <= 0 || w == h) continue;
            int rot = item.totalDisplayRotation();
            boolean wide = (rot == 90 || rot == 270) ? h > w : w > h;
            if (wide == portraitCellWide) portraitScore++;
            if (wide == landscapeCellWide) landscapeScore++;
        }
        return landscapeScore > portraitScore;
    }

    /** The printer's layout for paper (its default paper when null) with default margins. */
    public static PageLayout createPageLayout(PrinterJob job, Paper paper, boolean landscape) {
        Printer printer = job.getPrinter();
        Paper use = paper != null ? paper : printer.getPrinterAttributes().getDefaultPaper();
        return printer.createPageLayout(use,
                landscape ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT, Printer.MarginType.DEFAULT);
    }

    /** True when a photo turned a quarter fits the slot at a larger scale than upright. */
    public static boolean shouldRotate(double imgW, double imgH, double slotW, double slotH) {
        double upright = Math.min(slotW / imgW, slotH / imgH);
        double turned = Math.min(slotW / imgH, slotH / imgW);
        return turned > upright * (1 + 1e-9);
    }

    /**
     * Prints the photos page by page on a background thread and ends the job. done gets true
     * when every page was accepted by the printer, on the FX thread.
     */
    public void print(PrinterJob job, List<PhotoItem> photos, PrintOptions options, int copies,
                      Consumer<Boolean> done) {
        job.getJobSettings().setCopies(Math.max(1, copies));
        job.getJobSettings().setJobName("Cyrafen");
        Thread.ofPlatform().daemon(true).name("print").start(() -> {
            boolean ok = true;
            try {
                int perPage = options.layout().getPhotosPerPage();
                for (int from = 0; from < photos.size() && ok; from += perPage) {
                    List<PhotoItem> page = photos.subList(from, Math.min(from + perPage, photos.size()));
                    boolean landscape = isLandscape(options.orientation(), page, perPage);
                    PageLayout layout = createPageLayout(job, options.paper(), landscape);
                    ok = job.printPage(layout, renderPage(page, layout, options));
                    int pageNo = from / perPage + 1;
                    boolean printed = ok;
                    Log.info(() -> "[PV-PRINT] 第 " + pageNo + " 页" + (printed ? "已提交" : "提交失败"));
                }
                if (ok) ok = job.endJob();
                else job.cancelJob();
            } catch (Exception e) {
                Log.error(() -> "[PV-PRINT] 打印异常", e);
                job.cancelJob();
                ok = false;
            }
            boolean result = ok;
            Platform.runLater(() -> done.accept(result));
        });
    }

    /** One page as a node the size of the printable area; the printer places it at the margins. */
    private Node renderPage(List<PhotoItem> page, PageLayout layout, PrintOptions options) {
        double pw = layout.getPrintableWidth(), ph = layout.getPrintableHeight();
        Pane root = new Pane();
        root.setPrefSize(pw, ph);
        BorderStyle border = options.border() == null ? BorderStyle.NONE : options.border();
        // The same frame widths as the preview, in points.
        double b = switch (border) {
            case THIN_WHITE -> 1.5;
            case THICK_WHITE -> 8;
            case DROP_SHADOW -> 4;
            default -> 0;
        };
        for (PhotoSlot slot : layoutSlots(pw, ph, page.size(), options)) {
            PhotoItem item = page.get(slot.index());
            if (border != BorderStyle.NONE) {
                Rectangle frame = new Rectangle(slot.x(), slot.y(), slot.width(), slot.height());
                frame.setFill(Color.WHITE);
                frame.setStroke(Color.LIGHTGRAY);
                if (border == BorderStyle.DROP_SHADOW) frame.setEffect(new DropShadow(4, 2, 2, Color.GRAY));
                root.getChildren().add(frame);
            }
            double tw = Math.max(1, slot.width() - 2 * b), th = Math.max(1, slot.height() - 2 * b);
            Pane cell = new Pane();
            cell.setLayoutX(slot.x() + b);
            cell.setLayoutY(slot.y() + b);
            cell.setPrefSize(tw, th);
            cell.setClip(new Rectangle(0, 0, tw, th));
            root.getChildren().add(cell);

            BufferedImage img = load(item, tw, th, options.fill());
            if (img == null) {
                Log.warn(() -> "[PV-PRINT] 无法解码，留空：" + item.name());
                continue;
            }
            Image fx = SwingFXUtils.toFXImage(img, null);
            double imgW = fx.getWidth(), imgH = fx.getHeight();
            double rot = item.totalDisplayRotation();
            // Same placement as the preview: only 90 and 270 swap the sides used for fitting.
            boolean sw = rot == 90 || rot == 270;
            double effW = sw ? imgH : imgW, effH = sw ? imgW : imgH;
            boolean swapped = options.rotateFill() && shouldRotate(effW, effH, tw, th);
            double rotW = swapped ? effH : effW, rotH = swapped ? effW : effH;
            double zoom = options.fill() ? Math.max(tw / rotW, th / rotH) : Math.min(tw / rotW, th / rotH);
            ImageView view = new ImageView(fx);
            view.setPreserveRatio(false);
            view.setSmooth(true);
            view.setFitWidth(imgW * zoom);
            view.setFitHeight(imgH * zoom);
            view.setLayoutX((tw - imgW * zoom) / 2);
            view.setLayoutY((th - imgH * zoom) / 2);
            double totalRot = rot + (swapped ? 90 : 0);
            if (totalRot != 0) view.setRotate(totalRot);
            cell.getChildren().add(view);
        }
        return root;
    }

    /**
     * Decodes a photo for a slot of slotW x slotH points. Plain formats are read with
     * subsampling so no more than about PRINT_DPI worth of pixels is kept; HEIC, WebP and RAW
     * come back full size (and already upright).
     */
    private BufferedImage load(PhotoItem item, double slotW, double slotH, boolean fill) {
        File f = item.path().toFile();
        try {
            if (item.heic()) return heicDecoder == null ? null : heicDecoder.decode(f);
            if (item.webp()) return WebpLoader.decode(f);
            if (item.raw()) {
                BufferedImage raw = RawDecoder.decode(f);
                if (raw != null) return raw;
            }
            try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
                Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
                if (readers == null || !readers.hasNext()) return null;
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    int w = reader.getWidth(0), h = reader.getHeight(0);
                    double needW = slotW / 72 * PRINT_DPI, needH = slotH / 72 * PRINT_DPI;
                    // Either orientation may end up in the slot, so the looser of the two counts.
                    double zoom = fill
                            ? Math.max(Math.max(needW / w, needH / h), Math.max(needW / h, needH / w))
                            : Math.max(Math.min(needW / w, needH / h), Math.min(needW / h, needH / w));
                    int step = Math.max(1, (int) Math.floor(1 / zoom));
                    ImageReadParam param = reader.getDefaultReadParam();
                    param.setSourceSubsampling(step, step, 0, 0);
                    return reader.read(0, param);
                } finally {
                    reader.dispose();
                }
            }
        } catch (Exception e) {
            Log.error(() -> "[PV-PRINT] 解码失败：" + item.name(), e);
            return null;
        }
    }

    /** {cols, rows} for a layout; the longer run of cells goes along the page's longer side. */
    private static int[] grid(int perPage, boolean landscape) {
        int a = (int) Math.ceil(Math.sqrt(perPage));
        int b = (int) Math.ceil((double) perPage / a);
        return landscape ? new int[]{Math.max(a, b), Math.min(a, b)} : new int[]{Math.min(a, b), Math.max(a, b)};
    }

    private static boolean cellIsWide(int perPage, boolean landscape) {
        int[] g = grid(perPage, landscape);
        double pageW = landscape ? NOMINAL_ASPECT : 1, pageH = landscape ? 1 : NOMINAL_ASPECT;
        return pageW / g[0] > pageH / g[1];
    }
}

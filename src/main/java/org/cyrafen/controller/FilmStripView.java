package org.cyrafen.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ThumbnailCache;
import org.cyrafen.ui.PhotoStatusHelper;

/**
 * Vista della filmstrip. Gestisce pool di celle riutilizzabili,
 * viewport clippata, indice/mappatura foto<->cella, ricentramento/paging.
 *
 * <p>La vista NON mantiene alcuno stato di selezione: clic su una cella chiama
 * {@code onPick} con la posizione dati (indice in {@code photos}).
 */
final class FilmStripView {

    /** Sentinel: la foto NON appartiene alla filmstrip (audio). */
    static final int NOT_IN_FILM = Integer.MIN_VALUE;

    /** Contenitore della filmstrip (HBox). */
    private final HBox filmStrip;
    /** HBox interno con le celle. */
    private final HBox filmContainer;
    /** Viewport clippata. */
    private final StackPane filmViewport;
    private final Button filmLeftBtn;
    private final Button filmRightBtn;

    private final Supplier<List<PhotoItem>> photos;
    private final IntSupplier currentPos;
    private final IntConsumer onPick;
    private final Supplier<ThumbnailCache> thumbnails;

    /** Dimensione target delle miniature. */
    private final double filmThumb;
    /** Altezza fissa delle celle della filmstrip. */
    private final double filmH;

    private final List<FilmCell> filmPool = new ArrayList<>();
    /** Prima posizione (indice in filmIdx) in vista nella filmstrip. */
    private int filmScrollStart;
    /** Numero di celle effettivamente visibili. */
    private int filmVisibleCells = 10;
    /** Da ricentrare sulla foto corrente al prossimo refresh. */
    private boolean filmRecenter = true;
    /** Indici dati delle foto non-audio per la filmstrip (audio escluso). */
    private final List<Integer> filmIdx = new ArrayList<>();
    private List<PhotoItem> filmIdxSourceRef;
    private int filmIdxSourceSize = -1;

    FilmStripView(HBox filmStrip, HBox filmContainer, StackPane filmViewport,
                  Button filmLeftBtn, Button filmRightBtn,
                  Supplier<List<PhotoItem>> photos,
                  IntSupplier currentPos,
                  IntConsumer onPick,
                  Supplier<ThumbnailCache> thumbnails,
                  double filmThumb, double filmH) {
        this.filmStrip = filmStrip;
        this.filmContainer = filmContainer;
        this.filmViewport = filmViewport;
        this.filmLeftBtn = filmLeftBtn;
        this.filmRightBtn = filmRightBtn;
        this.photos = photos;
        this.currentPos = currentPos;
        this.onPick = onPick;
        this.thumbnails = thumbnails;
        this.filmThumb = filmThumb;
        this.filmH = filmH;
    }

    /** Costruisce il pool iniziale e la clip sulla viewport. */
    void build() {
        // Without these nodes the view stays unbuilt and the pool empty.
        if (filmContainer == null || filmViewport == null) return;
        ensureFilmPool(filmVisibleCells);
        Rectangle filmClip = new Rectangle();
        // The clip follows the viewport size so cells outside it are not painted.
        filmClip.widthProperty().bind(filmViewport.widthProperty());
        filmClip.heightProperty().bind(filmViewport.heightProperty());
        filmViewport.setClip(filmClip);
    }

    private void ensureFilmPool(int need) {
        while (filmPool.size() < need) {
            FilmCell fc = new FilmCell();
            filmPool.add(fc);
            filmContainer.getChildren().add(fc.root);
        }
    }

    /** Ridisegna in base alla posizione corrente. {@code recenter=true} riallinea lo
     *  scroll sulla foto corrente. */
    void refresh(boolean recenter) {
        if (recenter) filmRecenter = true;
        updateFilmStrip();
    }

    /** Chiede il riposizionamento sulla corrente al prossimo refresh. */
    void markRecenter() { filmRecenter = true; }

    private void updateFilmStrip() {
        List<PhotoItem> list = photos.get();
        if (filmStrip == null || list == null || list.isEmpty()) return;
        rebuildFilmIdxIfNeeded();
        int total = filmIdx.size();
        if (total == 0) {
            filmStrip.setVisible(false);
            return;
        }
        filmStrip.setOpacity(1);
        int cur = Collections.binarySearch(filmIdx, currentPos.getAsInt());
        // filmIdx holds only non-audio positions, so an audio current position is not found. The
        // insertion point is then used, clamped to the last cell. For filmIdx [0,2,5], position 3
        // gives 2, and position 7 gives 3, clamped to 2.
        if (cur < 0) cur = Math.min(-cur - 1, total - 1);

        double containerW = filmViewport.getWidth();
        // Each cell is filmThumb + 12 wide plus a 6 gap. Adding one gap to the width allows for n
        // cells needing only n-1 gaps. With filmThumb 100 and width 584, (584+6)/118 gives 5
        // cells.
        double unit = filmThumb + 12 + 6;
        // Width is 0 before the first layout, so the previous count is kept. The result always
        // stays within 1..total.
        filmVisibleCells = Math.max(1, Math.min(
                containerW > 0 ? (int) Math.floor((containerW + 6) / unit) : filmVisibleCells, total));
        ensureFilmPool(filmVisibleCells);

        // Ricentra sulla corrente solo se richiesto (filmRecenter), altrimenti mantiene lo scroll.
        int maxStart = Math.max(0, total - filmVisibleCells);
        int start;
        if (filmRecenter) {
            // This places the current cell in the middle, clamped to the ends. With 5 visible, cur
            // 7 and total 20, start is 5 and cells 5..9 are shown.
            start = Math.max(0, Math.min(cur - filmVisibleCells / 2, maxStart));
            filmRecenter = false;
        } else {
            start = Math.max(0, Math.min(filmScrollStart, maxStart));
        }
        int prevStart = start;
        filmScrollStart = prevStart;
        int curPos = currentPos.getAsInt();
        for (int i = 0; i < filmPool.size(); i++) {
            FilmCell fc = filmPool.get(i);
            int dataIdx = start + i;
            // The pool only grows. Surplus cells are hidden and unmanaged so the HBox reserves no
            // space for them.
            if (i >= filmVisibleCells || dataIdx < 0 || dataIdx >= total) {
                fc.root.setVisible(false);
                fc.root.setManaged(false);
                continue;
            }
            int pos = filmIdx.get(dataIdx);
            fc.root.setVisible(true);
            fc.root.setManaged(true);
            fc.bind(list.get(pos), pos);
            // Cells are reused, so the class is removed first; otherwise a previous active cell
            // would keep it or get it twice.
            fc.root.getStyleClass().remove("pv-film-active");
            if (pos == curPos) fc.root.getStyleClass().add("pv-film-active");
        }
        updateFilmNavButtons(start, maxStart);
    }

    private void updateFilmNavButtons(int start, int maxStart) {
        if (filmLeftBtn != null) filmLeftBtn.setDisable(start <= 0);
        if (filmRightBtn != null) filmRightBtn.setDisable(start >= maxStart);
    }

    /** Spostano lo scroll senza ricentrare sulla corrente. */
    void scrollLeft() {
        filmRecenter = false;
        // Paging moves by visible-1 so one cell stays on screen as context. With 5 visible, the
        // step is 4.
        filmScrollStart = Math.max(0, filmScrollStart - Math.max(1, filmVisibleCells - 1));
        updateFilmStrip();
    }

    void scrollRight() {
        filmRecenter = false;
        // No upper bound here; updateFilmStrip clamps filmScrollStart to maxStart.
        filmScrollStart = filmScrollStart + Math.max(1, filmVisibleCells - 1);
        updateFilmStrip();
    }

    private void rebuildFilmIdxIfNeeded() {
        List<PhotoItem> list = photos.get();
        // The index is rebuilt only when the list reference or its size changes.
        if (filmIdxSourceRef == list && filmIdxSourceSize == list.size()) return;
        filmIdx.clear();
        for (int i = 0; i < list.size(); i++) {
            // Ascending by construction; the binarySearch calls depend on this order.
            if (!list.get(i).audio()) filmIdx.add(i);
        }
        filmIdxSourceRef = list;
        filmIdxSourceSize = list.size();
    }

    /** Prev nella filmstrip, rispetto a {@code from}. {@link #NOT_IN_FILM} se from esclusa
     *  (audio), -1 se nessun prev. */
    int prevInFilm(int from) {
        rebuildFilmIdxIfNeeded();
        int i = Collections.binarySearch(filmIdx, from);
        // A distinct sentinel rather than -1 lets callers tell an excluded position from reaching
        // the end.
        if (i < 0) return NOT_IN_FILM;
        return i > 0 ? filmIdx.get(i - 1) : -1;
    }

    /** Next nella filmstrip, rispetto a {@code from}. {@link #NOT_IN_FILM} se from esclusa,
     *  -1 se nessun next. */
    int nextInFilm(int from) {
        rebuildFilmIdxIfNeeded();
        int i = Collections.binarySearch(filmIdx, from);
        if (i < 0) return NOT_IN_FILM;
        return i < filmIdx.size() - 1 ? filmIdx.get(i + 1) : -1;
    }

    /** Cella riutilizzabile della filmstrip (riempita via {@link #bind}). */
    private final class FilmCell {
        final StackPane root;
        final Region bg;
        final ImageView view;
        final FontIcon glyph;
        final StackPane playBadge;
        final Tooltip nameTip;
        PhotoItem bound;
        /** Token anti-race: ogni bind() incrementa; i callback asincroni vengono scartati se
         *  superati dal legame successivo. */
        int token;
        /** Posizione dati nella lista {@code photos} della foto montata; {@code -1} = nessuna. */
        int dataPos = -1;

        FilmCell() {
            bg = new Region();
            bg.getStyleClass().add("pv-film-bg");
            view = new ImageView();
            view.setPreserveRatio(true);
            view.setSmooth(true);
            view.setFitWidth(filmThumb);
            view.setFitHeight(filmThumb);
            view.setVisible(false);
            glyph = new FontIcon("fltral-image-24");
            glyph.setIconSize(28);
            glyph.getStyleClass().add("pv-film-glyph");
            // The radius is at least 14; with filmThumb 200 it is 24.
            double badgeR = Math.max(14, filmThumb * 0.12);
            Circle ring = new Circle(badgeR);
            ring.setFill(Color.rgb(0, 0, 0, 0.55));
            ring.setStroke(Color.rgb(255, 255, 255, 0.75));
            ring.setStrokeWidth(1.5);
            FontIcon ic = new FontIcon("fltrmz-play-24");
            ic.setIconSize(24);
            ic.getStyleClass().add("thumb-play-badge");
            // This scales the 24 px icon to 1.6 times the radius; radius 14 gives 22.4/24, about
            // 0.93.
            double s = (badgeR * 1.6) / 24.0;
            ic.setScaleX(s);
            ic.setScaleY(s);
            playBadge = new StackPane(ring, ic);
            playBadge.setAlignment(Pos.CENTER);
            // Lets clicks reach the cell root handler.
            playBadge.setMouseTransparent(true);
            playBadge.setVisible(false);
            root = new StackPane(bg, view, glyph, playBadge);
            root.getStyleClass().add("pv-film-cell");

            // Tooltip nome file al passaggio del mouse.
            nameTip = new Tooltip();
            nameTip.setShowDelay(Duration.millis(500));
            nameTip.setHideDelay(Duration.millis(100));
            nameTip.setWrapText(true);
            nameTip.setMaxWidth(420);
            javafx.scene.control.Tooltip.install(root, nameTip);

            // Min equals max, so the HBox neither stretches nor squeezes cells and the width
            // matches the unit used for counting.
            root.setMinSize(filmThumb + 12, filmH);
            root.setMaxSize(filmThumb + 12, filmH);
            root.setCursor(Cursor.HAND);
            root.setOnMouseClicked((MouseEvent e) -> {
                List<PhotoItem> list = photos.get();
                // Clicks on an unbound cell, on the current photo, or on a position past the list
                // end are ignored.
                if (dataPos >= 0 && dataPos != currentPos.getAsInt() && list != null && dataPos < list.size()) {
                    onPick.accept(dataPos);
                }
            });
        }

        /** Rigenera il contenuto della cella alla posizione dati {@code pos} della lista
         *  {@code photos} completa. No-op se già montata sulla stessa foto. */
        void bind(PhotoItem p, int pos) {
            dataPos = pos;
            // The position and name are updated even for the same photo, since a reused cell can
            // show it at a different position.
            nameTip.setText(p == null ? "" : p.name());
            // Identity check: the same object keeps its loaded thumbnail and pending load.
            if (bound == p) return;
            bound = p;
            // Incrementing the token invalidates any thumbnail load still in flight for the
            // previous photo.
            token++;
            final int myToken = token;
            final PhotoItem myPhoto = p;
            view.setImage(null);
            view.setVisible(false);
            view.setRotate(p.totalDisplayRotation());
            String bgColor = p.audio() ? p.audioColor() : p.placeholderColor();
            bg.setStyle("-fx-background-color: linear-gradient(to bottom right, "
                    + bgColor + ", derive(" + bgColor + ", -35%)); -fx-background-radius: 6;");
            bg.setVisible(true);
            glyph.setVisible(true);
            glyph.setIconLiteral(p.audio() ? "fltrmz-music-note-24"
                    : (p.video() ? "fltrmz-play-24" : "fltral-image-24"));
            playBadge.setVisible(p.video());
            // Se il video è protetto, niente decodifica: icona di warning e tooltip di stato.
            if (p.video() && PhotoStatusHelper.isDrmProtected(p)) {
                glyph.setIconLiteral("fltrmz-warning-24");
                playBadge.setVisible(false);
                PhotoStatusHelper.installTooltip(view, p);
                return;
            }

            ThumbnailCache h = thumbnails.get();
            if (p.audio()) return;
            if (h == null) return;
            h.loadThumbnail(p, filmThumb, img -> {
                // Late results for a photo no longer bound to this cell are dropped.
                if (myToken != this.token || bound != myPhoto) return;
                // On a null or failed image the placeholder glyph and gradient stay visible.
                if (img != null && !img.isError()) {
                    view.setImage(img);
                    view.setVisible(true);
                    glyph.setVisible(false);
                    bg.setVisible(false);
                }
            });
        }
    }
}

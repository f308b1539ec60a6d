package org.cyrafen.controller;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.cell.EraTreeCell;
import org.cyrafen.controller.cell.GroupCell;
import org.cyrafen.controller.cell.GroupRow;
import org.cyrafen.controller.cell.ViewMode;
import org.cyrafen.controller.cell.ViewModeCell;
import org.cyrafen.license.LicenseManager;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.UpgradeDialog;
import org.cyrafen.util.Log;

/**
 * 메인 화면 컨트롤러
 */
public class MainController {

    // ── FXML 바인딩 ──  (name 은 FXML fx:id 와 일치해야 함)

    @FXML private HBox searchPill;
    @FXML private TreeView<String> eraTree;
    @FXML private ComboBox<String> sortCombo;
    @FXML private FontIcon sortComboIcon;
    @FXML private Slider zoomSlider;
    @FXML private ListView<GroupRow> galleryList;
    @FXML private HBox trayTiles;                 // 트레이 내용물 줄
    @FXML private ScrollPane trayScroll;

    @FXML private HBox licenseBanner;             // Free 배너

    private boolean licenseBannerDismissed;
    /** 고무줄(러버밴드) 선택 시작 씬 좌표 — 5px 임계 판정용 */
    private double rbStartX, rbStartY;
    /** 클릭 후 드래그 시작 대기 중 (마우스 다운 상태) */
    private boolean rbPending;
    /** 드래그가 5px 이상 진행되어 박스가 그려지는 중 */
    private boolean rubberBanding;
    /** 러버밴드 시각적 사각형 (rbOverlayPane 자식) */
    private javafx.scene.shape.Rectangle rbRect;
    /** 러버밴드 사각형을 담는 오버레이 */
    private Pane rbOverlayPane;
    /** 줌 슬라이더 값(타일 크기)의 스냅샷 */
    private volatile double tileSizeSnapshot = 160.0;
    /** 현재 선택 (Ctrl=토글, Shift=범위) */
    private final java.util.Set<PhotoItem> selection = new java.util.LinkedHashSet<>();
    /** Shift 범위 선택의 앵커 */
    private PhotoItem rangeAnchor;

    // ── 상태 ──

    private final AppSettings config = AppSettings.instance();

    /** 현재 트리 선택에 따른 필터 (null 이면 해당 축 미적용) */
    private Path filterFolder;
    private String filterMonth;          // "yyyy-MM" — 기간 필터 (연대 트리 월 노드 선택)
    private boolean filterFavorites;
    private Integer filterAlbumId;
    private Integer filterVirtualGroup;
    private String filterTag;
    private boolean filterScreenshot;
    /** 시간 캡슐 필터 */
    private boolean filterTimeCapsule;
    /** 연대 트리에서 루트가 선택되었는지 여부 */
    private boolean rootSelected;
    private String searchText = "";       // 상단 검색창 (trim, 소문자)
    /** 현재 보기 모드 */
    private ViewMode viewMode = ViewMode.LARGE_ICONS;
    /** 자세한 목록 보기 전용 컨트롤러 */
    private DetailTableController detailTableCtrl;
    /** true 이면 sortCombo 값 변경 리스너가 아무것도 하지 않는다 */
    private boolean suppressSortComboListener;

    /** 줌 슬라이더 디바운스 — 끝나면 타일을 다시 그리고 줌 값을 저장 */
    private PauseTransition zoomDebounce;
    /** 타일 세대 카운터 — 줌 확정 시 증가 */
    private int tileGeneration;
    /**
     * 프로그램에서 트리 선택을 바꾸는 동안 필터 리스너를 억제하는 카운터.
     * 0 이 아니면 환영 화면 숨김과 갤러리 재구성을 건너뛴다.
     */
    private int suppressTreeFilter;

    /** 환영 화면이 숨겨질 때 호출 위치를 로그로 남긴다 (디버깅용) */
    private static void onWelcomePaneVisibleChanged(ObservableValue value, Boolean b, Boolean b1) {
        // Logs only the true-to-false change, so showing the pane or setting false again logs
        // nothing.
        if (Boolean.FALSE.equals(b1) && Boolean.TRUE.equals(b)) {
            Throwable e = new Throwable("welcomePane hidden");
            // Frame 0 is this method; index 3 is read only when the trace has at least four
            // frames, otherwise frame 1 is logged instead.
            StackTraceElement element = e.getStackTrace().length > 3 ? e.getStackTrace()[3] : e.getStackTrace()[1];
            Log.debug(() -> "[WELCOME-TRACE] welcomePane HIDDEN! caller=" + element.getMethodName() + ":"
                    + element.getLineNumber());
        }
    }

    private void onLicenseBannerUpgradeClicked(MouseEvent event) {
        // The tier is read before the dialog so the transition can compare before and after.
        boolean wasFree = LicenseManager.currentTier() == LicenseManager.LicenseTier.FREE;
        UpgradeDialog.show(stageOf());
        applyLicenseTransitionAfterDialog(wasFree);
        refreshHomeUpgrade();
        refreshLicenseBanner();
    }

    private void onLicenseBannerDismissClicked(MouseEvent event) {
        // The flag is kept and the banner is unmanaged as well as hidden, so it takes no layout
        // space.
        licenseBannerDismissed = true;
        if (licenseBanner != null) {
            licenseBanner.setVisible(false);
            licenseBanner.setManaged(false);
        }
    }

    private void onUpgradeAction(ActionEvent event) {
        boolean wasFree = LicenseManager.currentTier() == LicenseManager.LicenseTier.FREE;
        UpgradeDialog.show(stageOf());
        applyLicenseTransitionAfterDialog(wasFree);
        refreshHomeUpgrade();
        refreshLicenseBanner();
    }

    /**
     * Unlike the other upgrade paths, this one leaves the license banner unrefreshed.
     */
    private void onHomeUpgradeAction(ActionEvent event) {
        boolean wasFree = LicenseManager.currentTier() == LicenseManager.LicenseTier.FREE;
        UpgradeDialog.show(stageOf());
        applyLicenseTransitionAfterDialog(wasFree);
        refreshHomeUpgrade();
    }

    private void onTileSizeChanged(ObservableValue value, Number number, Number number1) {
        // volatile makes the latest value visible to any thread reading the snapshot.
        tileSizeSnapshot = number1.doubleValue();
    }

    /** 세로 휠을 트레이의 가로 스크롤로 바꾼다 */
    private void onTrayScroll(ScrollEvent event) {
        double prefWidth = trayTiles.prefWidth(-1.0);
        double width = trayScroll.getViewportBounds().getWidth();
        // With no horizontal overflow there is nothing to scroll, and the divisor below would be
        // zero or negative.
        if (prefWidth <= width) {
            return;
        }
        // Maps wheel delta to a 0..1 Hvalue step scaled by the overflow width, e.g. content 1000,
        // viewport 600, deltaY -4 gives +4*30/400 = +0.3, so wheel-down moves right.
        double hvalue = trayScroll.getHvalue() - event.getDeltaY() * 30.0 / (prefWidth - width);
        // Hvalue is clamped to the 0..1 range.
        trayScroll.setHvalue(Math.min(1.0, Math.max(0.0, hvalue)));
    }

    /** 러버밴드 종료. 드래그 없이 놓으면 선택 해제 */
    private void onGalleryMouseReleased(MouseEvent event) {
        // Gestures not started by onGalleryMousePressed pass through unconsumed.
        if (!rbPending && !rubberBanding) {
            return;
        }
        if (rubberBanding) {
            rubberBanding = false;
            rbOverlayPane.getChildren().clear();
            rbRect = null;
            if (!selection.isEmpty()) {
                // The anchor becomes the earliest-inserted item of the LinkedHashSet, so a
                // following Shift click extends from it.
                rangeAnchor = selection.iterator().next();
            }
        } else {
            // A press and release on empty space without a 5px drag clears the selection.
            rbPending = false;
            clearSelection();
        }
        event.consume();
    }

    /** 5px 이상 드래그하면 러버밴드를 시작하고 선택을 갱신한다 */
    private void onGalleryMouseDragged(MouseEvent event) {
        // Ignores drags that did not begin with a plain press on empty space.
        if (!rbPending && !rubberBanding) {
            return;
        }
        double dx = event.getSceneX() - rbStartX;
        double dy = event.getSceneY() - rbStartY;
        if (!rubberBanding) {
            // Stays pending while both axes move under 5px; 5px on either axis starts the band.
            if (Math.abs(dx) < 5.0 && Math.abs(dy) < 5.0) {
                return;
            }
            rubberBanding = true;
            // Pending is cleared once banding starts, so release takes the banding branch and
            // keeps the selection.
            rbPending = false;
            rbRect = new Rectangle();
            rbRect.getStyleClass().add("rubber-band");
            rbOverlayPane.getChildren().add(rbRect);
        }
        updateRubberBand(event.getSceneX(), event.getSceneY());
        applyRubberBandSelectionLive();
        event.consume();
    }

    /** 타일 밖 빈 곳의 일반 클릭이면 러버밴드 대기 상태로 들어간다 */
    private void onGalleryMousePressed(MouseEvent event) {
        // Only plain primary clicks start a band; Ctrl and Shift clicks go to
        // onGalleryModifierClick.
        if (event.getButton() == MouseButton.PRIMARY && !event.isControlDown() && !event.isShiftDown()) {
            // Presses on a tile return unconsumed so the tile handles them itself.
            if (findTile(event.getPickResult().getIntersectedNode()) != null) {
                return;
            }
            // The detail list never starts a rubber band.
            if (viewMode == ViewMode.DETAIL_LIST) {
                return;
            }
            rbPending = true;
            rubberBanding = false;
            rbStartX = event.getSceneX();
            rbStartY = event.getSceneY();
            event.consume();
            return;
        }
    }

    private void onSceneChanged(ObservableValue value, Scene scene, Scene scene1) {
        // Setup runs only on the change from no scene to a scene.
        if (scene == null && scene1 != null) {
            scene1.getRoot()
                    .addEventFilter(MouseEvent.MOUSE_PRESSED,
                    event -> onSceneMousePressed(scene1, event));
            initWindowResize();
            // Deferred to a later pass on the FX thread, after the current handler finishes.
            Platform.runLater(this::applyContentMinWidth);
            // Requires the scene's window to be a Stage at this point; the cast fails otherwise.
            Stage window = (Stage) scene1.getWindow();
            window.setOnHidden(event -> onWindowHidden(window, event));
        }
    }

    private void onWindowHidden(Stage stage, WindowEvent event) {
        saveWindowState(stage);
    }

    /** 클릭 위치가 갤러리 안인지에 따라 갤러리 활성 상태를 바꾼다 (타이틀바 클릭은 무시) */
    private void onSceneMousePressed(Scene scene, MouseEvent event) {
        Node intersectedNode = event.getPickResult().getIntersectedNode();
        boolean inGallery = false;
        boolean inTitleBar = false;
        // Walks up from the picked node; whichever of gallery or title bar is met first decides.
        for (Node node = intersectedNode; node != null; node = node.getParent()) {
            if (node == galleryList) {
                inGallery = true;
                break;
            }
            if (node.getStyleClass().contains("app-title-bar")) {
                inTitleBar = true;
                break;
            }
        }
        // Title bar clicks leave the gallery's active state and focus unchanged.
        if (!inTitleBar) {
            setGalleryActive(inGallery);
        }
        if (!inGallery && !inTitleBar) {
            // Clicks outside the gallery pull focus to the root.
            scene.getRoot().requestFocus();
        }
    }

    /** Ctrl=토글, Shift=범위 선택 */
    private void onGalleryModifierClick(MouseEvent event) {
        if (!event.isControlDown() && !event.isShiftDown()) {
            return;
        }
        Node node = findTile(event.getPickResult().getIntersectedNode());
        PhotoItem item = node != null ? photoOfTile(node) : null;
        if (item != null) {
            if (event.isControlDown()) {
                toggleSelection(item, node);
            } else {
                selectRange(item);
            }
        }
        // Consumed even when no tile was hit, so a modifier click on empty space does nothing
        // else.
        event.consume();
    }

    private void onGallerySizeChanged(ObservableValue value, Number number, Number number1) {
        updateFixedCellHeight();
    }

    private ListCell createGalleryCell(ListView view) {
        return new GroupCell(this);
    }

    /** 연대 트리 선택에 따라 필터를 다시 설정한다 (연도 노드는 무시) */
    private void onEraTreeSelectionChanged(ObservableValue value, TreeItem item, TreeItem item1) {
        String s = item1 != null ? (String) item1.getValue() : null;
        // Year nodes leave every filter and the gallery untouched.
        if (s != null && s.startsWith("YEAR:")) {
            return;
        }
        // While the counter is non-zero the filters are still reset, but the welcome pane stays
        // and the gallery is not rebuilt.
        if (suppressTreeFilter == 0) {
            Log.debug(() -> "[WELCOME] eraTree listener: suppress=0, hiding welcome. rootSelected=" + rootSelected);
            showWelcomePane(false);
        } else {
            Log.debug(() -> "[WELCOME] eraTree listener: suppress=" + suppressTreeFilter + ", SKIP hide welcome");
        }
        rootSelected = item1 == eraTree.getRoot();
        // Only values shaped like "yyyy-MM" set a month filter; the root and every other node
        // clear it.
        filterMonth = s != null && s.matches("\\d{4}-\\d{2}") ? s : null;
        // Every other filter axis is cleared; search text and the time capsule flag are not
        // touched here.
        filterFolder = null;
        filterFavorites = false;
        filterAlbumId = null;
        filterVirtualGroup = null;
        filterTag = null;
        filterScreenshot = false;
        // Under suppression the caller must rebuild the gallery itself.
        if (suppressTreeFilter == 0) {
            leaveTimeCapsuleIfNeeded();
            rebuildGallery();
        }
    }

    /** 연도 헤더와 구분선은 클릭해도 선택되지 않게 한다 */
    private static void onEraTreeMousePressed(MouseEvent event) {
        // Consumes the press when any ancestor is a year header or separator, so the row is never
        // selected.
        for (Node intersectedNode = event.getPickResult().getIntersectedNode(); intersectedNode != null; intersectedNode = intersectedNode.getParent()) {
            if (intersectedNode.getStyleClass().contains("era-year-header")
                    || intersectedNode.getStyleClass().contains("section-separator")) {
                event.consume();
                return;
            }
        }
    }

    private TreeCell createEraTreeCell(TreeView view) {
        return new EraTreeCell(this);
    }

    private void onViewModeChanged(ObservableValue value, String s, String s1) {
        ViewMode mode;
        // Any value other than the two listed, including unknown ones, falls back to large icons.
        switch (s1) {
            case "detail_list":
                mode = ViewMode.DETAIL_LIST;
                break;
            case "timeline":
                mode = ViewMode.TIMELINE;
                break;
            default:
                mode = ViewMode.LARGE_ICONS;
                break;
        }
        viewMode = mode;
        boolean detail = viewMode == ViewMode.DETAIL_LIST;
        syncContentLayers();
        sortCombo.setVisible(!detail);
        sortCombo.setManaged(!detail);
        sortComboIcon.setVisible(!detail);
        sortComboIcon.setManaged(!detail);
        // The gallery cell factory is reset only for non-detail modes.
        if (!detail) {
            galleryList.setCellFactory(view -> createViewModeGalleryCell((ListView) view));
        }
        // Cell height is updated before the rebuild so the new rows use it.
        updateFixedCellHeight();
        rebuildGallery();
        if (filterTimeCapsule) {
            syncCapsuleBannerInset();
        }
        syncViewMenu();
    }

    private ListCell createViewModeGalleryCell(ListView view) {
        return new GroupCell(this);
    }

    private static ListCell createViewModeCell(ListView view) {
        return new ViewModeCell();
    }

    private void onEraModeToggled(ObservableValue value, Boolean b, Boolean b1) {
        // The argument means folder mode, so turning era mode on passes false.
        switchTreeMode(!b1);
    }

    private void onFolderModeToggled(ObservableValue value, Boolean b, Boolean b1) {
        switchTreeMode(b1);
    }

    private void onZoomChanged(ObservableValue value, Number number, Number number1) {
        // Cell height follows the slider at once; refresh and saving wait for the debounce, which
        // restarts on each change.
        updateFixedCellHeight();
        zoomDebounce.playFromStart();
    }

    private void onZoomDebounceFinished(ActionEvent event) {
        // The generation is bumped before refresh so refreshed cells see the new value.
        tileGeneration++;
        galleryList.refresh();
        config.setGalleryZoom(zoomSlider.getValue());
    }

    private void onSearchFocusChanged(PseudoClass pc, ObservableValue value, Boolean b, Boolean b1) {
        searchPill.pseudoClassStateChanged(pc, b1);
    }

    private void onSearchTextChanged(ObservableValue value, String s, String s1) {
        // Locale.ROOT keeps lower-casing independent of the default locale; null becomes an empty
        // string.
        searchText = s1 == null ? "" : s1.trim().toLowerCase(Locale.ROOT);
        leaveTimeCapsuleIfNeeded();
        rebuildGallery();
    }

    private void onSortComboChanged(ObservableValue value, String s, String s1) {
        // Set while the combo value is changed by code, so that change triggers no re-sort.
        if (suppressSortComboListener) {
            return;
        }
        // The detail sort is applied only once its controller exists.
        if (viewMode == ViewMode.DETAIL_LIST && detailTableCtrl != null) {
            applyComboToDetailSort(s1);
        }
        sortBuckets();
        rebuildGallery();
    }

    /** 정렬 콤보 항목: 라벨 + 아이콘 */
    private ListCell createSortComboCell(ListView view) {
        return new ListCell<String>() {
            {
                setContentDisplay(ContentDisplay.LEFT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells clear text and graphic so a reused cell shows nothing stale.
                if (!empty && item != null) {
                    setText(MainController.sortLabel(item));
                    setGraphic(MainController.sortIcon(item));
                    return;
                }
                setText(null);
                setGraphic(null);
            }
        };
    }

    private record FolderMeta(Path path, String displayName, long sortDate, String color) {}

    private record FolderColor(String key, String hex) {
        String name() {
            return I18n.get("main.folderColor." + key);
        }
    }

    private static final class RestoreFailedException extends RuntimeException {
        final boolean rollbackComplete;
        final Path retainedDir;
        final boolean dbDead;

        RestoreFailedException(String message, boolean rollbackComplete, Path retainedDir, boolean dbDead) {
            super(message);
            this.rollbackComplete = rollbackComplete;
            this.retainedDir = retainedDir;
            this.dbDead = dbDead;
        }
    }

    private enum ToastKind {
        /**
         * SCAN carries no icon and no CSS class; both fields are null.
         */
        SCAN(null, null),
        SUCCESS("fltral-checkmark-24", "toast-success"),
        WARNING("fltrmz-warning-24", "toast-warning");

        final String iconCode;
        final String cssClass;

        ToastKind(String iconCode, String cssClass) {
            this.iconCode = iconCode;
            this.cssClass = cssClass;
        }
    }

    private record FolderColorMenu(MenuItem entry, ContextMenu paletteMenu, List<Button> cells, Region chip) {}
}

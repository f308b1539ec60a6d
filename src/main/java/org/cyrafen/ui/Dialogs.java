/*
 * Builds the app's dialogs around one message body: a severity icon and a wrapped text label on a
 * single row, measured at a fixed 380 px width. showMessageDialog and showChoiceDialog each create
 * a new Dialog, fill it with that body, add the base and main stylesheets and the dark and surface
 * classes, and block in showAndWait. applyDialogStyleWithSeverity instead restyles a dialog the
 * caller already built, and waits until it is shown to rewrite its title, header and content.
 * Every path sets the app icon once the window exists, and installs an ESC handler that hides the
 * window.
 */
package org.cyrafen.ui;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.CyrafenApp;
import org.cyrafen.I18n;

/** 應用內分級消息 / 確認對話框的建構門面。 */
public final class Dialogs {

    /**
     * Only static helpers; no instances.
     */
    private Dialogs() {}

    /** 對 Label 套用統一的量測設定。 */
    public static <T extends Labeled> T applyLabelStyle(T label) {
        // Returns whatever LabelFactory.withMetrics returns, typed as the caller's label type so
        // the call can be chained.
        return LabelFactory.withMetrics(label);
    }

    /** 對話框消息文字的固定寬度。 */
    private static final double DIALOG_WIDTH = 380;

    /** 建立 VBox：寬度未定時以固定內容寬度加左右內距計算偏好高度。 */
    private static VBox fixedHeightBox(double spacing, Node... children) {
        // Layout may ask for the preferred height with width -1 when no width is known yet; the
        // wrapped label's height depends on width, so the box needs a width to measure against.
        return new VBox(spacing, children) {
            @Override protected double computePrefHeight(double w) {
                // With no width given, it uses the fixed text width plus the horizontal insets;
                // for example, insets of 10 on each side give 380 + 10 + 10 = 400.
                double decidedWidth = DIALOG_WIDTH + getInsets().getLeft() + getInsets().getRight();
                return super.computePrefHeight(w > 0 ? w : decidedWidth);
            }
        };
    }

    /** 分級消息主體：圖示與文字同一行，靠左對齊。 */
    private static VBox buildMessageBox(MessageSeverity severity, String content) {
        FontIcon icon = new FontIcon(severity.getIconLiteral());
        // The icon is 28 px.
        icon.setIconSize(28);
        icon.getStyleClass().addAll("dlg-msg-icon", severity.getStyleClass());
        // A null message becomes an empty label rather than failing.
        Label body = LabelFactory.label(content == null ? "" : content);
        LabelFactory.withRole(body, "t-aux");
        body.setWrapText(true);
        // A minimum width of 0 lets the label shrink, while the 380 max and pref widths make long
        // text wrap at that width.
        body.setMinWidth(0);
        body.setMaxWidth(DIALOG_WIDTH);
        body.setPrefWidth(DIALOG_WIDTH);
        HBox row = new HBox(12, icon, body);
        // 加入 scene 後量測換行後的文字高度，固定行高
        body.sceneProperty().addListener((obs, oldS, newS) -> {
            // The measurement is deferred until after the current event, then the measured height
            // is pinned as a minimum so the dialog cannot squeeze the wrapped lines.
            if (newS != null) Platform.runLater(() -> {
                double h = body.prefHeight(DIALOG_WIDTH);
                // A height of 0 or less is ignored and leaves the sizes unchanged.
                if (h > 0) { body.setMinHeight(h); row.setMinHeight(h); row.setPrefHeight(h); }
            });
        });
        row.setAlignment(Pos.CENTER_LEFT);
        VBox wrap = fixedHeightBox(0, row);
        // The wrapper's minimum width is 360.
        wrap.setMinWidth(360);
        return wrap;
    }

    /** 將 header 與 content 以換行合併，空白部分略過。 */
    private static String joinNonBlank(String header, String content) {
        // Examples: ("A", "B") gives "A\nB"; ("A", " ") gives "A"; (null, null) gives ""; and ("
        // ", " ") gives " ", because a blank but non-null content string is returned unchanged.
        boolean h = header != null && !header.isBlank();
        boolean c = content != null && !content.isBlank();
        if (h && c) return header + "\n" + content;
        return h ? header : (content == null ? "" : content);
    }

    /** 構建分級消息主體（圖示 + 文字一行）。
     *
     * @param severity 分級（決定圖示與配色）
     * @param content 消息主體文字
     * @return 分級消息主體的 Node
     * @see MessageSeverity
     */
    public static Node messageNode(MessageSeverity severity, String content) {
        return buildMessageBox(severity, content);
    }

    /** 以 "common.ok" 翻譯為文字的 OK 按鈕類型。 */
    public static ButtonType okButton() { return new ButtonType(I18n.translate("common.ok"), ButtonBar.ButtonData.OK_DONE); }

    /** 以 "common.cancel" 翻譯為文字的取消按鈕類型。 */
    public static ButtonType cancelButton() { return new ButtonType(I18n.translate("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE); }

    /** 將 dialog 的 ButtonType.OK 按鈕文字設為 "common.ok" 的翻譯；翻譯缺失、空白或以 "!" 開頭時保留原值。 */
    public static void localizeOkButton(Dialog<?> dialog) {
        String ok = I18n.translate("common.ok");
        // A translation that is null, blank or starts with "!" is treated as missing, and the
        // button keeps its text.
        if (ok == null || ok.isBlank() || ok.startsWith("!")) return;
        // lookupButton yields null when the pane has no button of that type, so the text is set
        // only if one exists.
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        if (okBtn != null) okBtn.setText(ok);
    }

    /** 將 dialog 的 ButtonType.OK 按鈕文字設為 "common.close" 的翻譯；翻譯缺失、空白或以 "!" 開頭時保留原值。 */
    public static void localizeCloseButton(Dialog<?> dialog) {
        String close = I18n.translate("common.close");
        if (close == null || close.isBlank() || close.startsWith("!")) return;
        // This relabels the button of type ButtonType.OK with the "close" text.
        Button closeBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        if (closeBtn != null) closeBtn.setText(close);
    }

    /** 顯示純消息 Dialog（單一 OK 按鈕）。
     *
     * <p>窗口圖示由 {@link CyrafenApp#getAppIcon()} 取得。</p>
     *
     * @param owner 父窗口（可為 {@code null}）
     * @param isDarkMode 是否附加深色模式 class
     * @param severity 分級（決定圖示與配色）
     * @param title 窗口標題
     * @param message 消息主體文字
     */
    public static void showMessageDialog(Window owner, boolean isDarkMode,
                                         MessageSeverity severity,
                                         String title, String message) {
        // Each call builds a fresh Dialog, so no state carries over between calls.
        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.setTitle(title);
        // The owner is set before the dialog is shown, which initOwner requires.
        if (owner != null) dlg.initOwner(owner);

        DialogPane pane = dlg.getDialogPane();
        // The graphic and header are cleared so only the message box appears.
        pane.setGraphic(null);
        pane.setHeaderText(null);
        pane.getStyleClass().add("dlg-message");
        pane.setContent(buildMessageBox(severity, message));

        ButtonType closeBtn = okButton();
        pane.getButtonTypes().add(closeBtn);
        // The lookup must come after the button type is added, because the pane creates the Button
        // node then.
        Button closeButton = (Button) pane.lookupButton(closeBtn);
        if (closeButton != null) closeButton.getStyleClass().addAll("btn", "accent");

        // Both stylesheets must be on the classpath; getResource returns null otherwise, and
        // toExternalForm would then throw.
        String baseCss = Dialogs.class.getResource("/styles/base.css").toExternalForm();
        String mainCss = Dialogs.class.getResource("/styles/main.css").toExternalForm();
        pane.getStylesheets().add(baseCss);
        pane.getStylesheets().add(mainCss);
        if (isDarkMode) pane.getStyleClass().add("dark");
        pane.getStyleClass().add("dlg-surface");

        // 窗口在顯示後才存在，於此設定圖示
        dlg.setOnShown(e -> {
            Scene s = dlg.getDialogPane().getScene();
            Window w = s != null ? s.getWindow() : null;
            if (w instanceof Stage st) {
                javafx.scene.image.Image icon = CyrafenApp.getAppIcon();
                if (icon != null && st.getIcons().isEmpty()) st.getIcons().add(icon);
            }
        });
        // showAndWait blocks until the dialog closes, and it must be called on the JavaFX
        // application thread.
        dlg.showAndWait();
    }

    /** 顯示確認 Dialog（含主按鈕和取消按鈕）。
     *
     * @param owner 父窗口（可為 {@code null}）
     * @param isDarkMode 是否附加深色模式 class
     * @param severity 分級（決定圖示與配色）
     * @param title 窗口標題
     * @param header 消息第一段文字
     * @param content 輔助說明文字
     * @param primaryText 主按鈕文字
     * @param cancelText 取消按鈕文字
     * @return 用戶點擊主按鈕則返回 {@code true}，否則 {@code false}
     */
    public static boolean showChoiceDialog(Window owner, boolean isDarkMode,
                                      MessageSeverity severity,
                                      String title, String header, String content,
                                      String primaryText, String cancelText) {
        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.setTitle(title);
        if (owner != null) dlg.initOwner(owner);

        DialogPane pane = dlg.getDialogPane();
        pane.setGraphic(null);
        pane.setHeaderText(null);
        pane.getStyleClass().add("dlg-message");
        // header 與 content 合併為同一條消息
        pane.setContent(buildMessageBox(severity, joinNonBlank(header, content)));

        // A ButtonType created from text alone has ButtonData.OTHER. Neither button is therefore a
        // cancel type, and Dialog closes itself on a close request only when it has a cancel-type
        // button or exactly one button. The ESC and close-request handlers below hide the window
        // directly instead.
        ButtonType primary = new ButtonType(primaryText);
        ButtonType cancelBtn = new ButtonType(cancelText);
        // setAll replaces any button types the pane already had. Only the primary button gets the
        // accent style.
        pane.getButtonTypes().setAll(primary, cancelBtn);
        Button primaryBtn = (Button) pane.lookupButton(primary);
        if (primaryBtn != null) primaryBtn.getStyleClass().addAll("btn", "accent");

        String baseCss = Dialogs.class.getResource("/styles/base.css").toExternalForm();
        String mainCss = Dialogs.class.getResource("/styles/main.css").toExternalForm();
        pane.getStylesheets().add(baseCss);
        pane.getStylesheets().add(mainCss);
        if (isDarkMode) pane.getStyleClass().add("dark");

        pane.getStyleClass().add("dlg-surface");

        // ESC 直接關閉窗口
        javafx.event.EventHandler<javafx.scene.input.KeyEvent> escFilter = e -> {
            // Runs in the bubbling phase, after any handler in the pane that consumed ESC; hiding
            // the window ends showAndWait.
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE && !e.isConsumed()) {
                javafx.stage.Window w = pane.getScene() != null ? pane.getScene().getWindow() : null;
                if (w != null) w.hide();
                return;
            }
        };
        pane.addEventHandler(javafx.scene.input.KeyEvent.KEY_PRESSED, escFilter);

        // 窗口在顯示後才存在，於此設定圖示
        dlg.setOnShown(e -> {
            Scene s = dlg.getDialogPane().getScene();
            Window w = s != null ? s.getWindow() : null;
            if (w instanceof Stage st) {
                javafx.scene.image.Image icon = CyrafenApp.getAppIcon();
                if (icon != null && st.getIcons().isEmpty()) st.getIcons().add(icon);
            }
            // ✕ 關閉請求改為直接隱藏窗口，結果為空即視為未確認
            if (w != null) {
                // The close request is consumed so Dialog's own close handling does not run, and
                // the window is hidden directly.
                w.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, closeEvent -> {
                    closeEvent.consume();
                    w.hide();
                });
            }
        });

        // Hiding the window leaves no result, which maps to false; the cancel button also gives
        // false, so only the primary button returns true.
        return dlg.showAndWait()
                .map(bt -> bt == primary)
                .orElse(false);
    }

    /** 為 Dialog 套上主題樣式表與深色 class，不指定分級。
     *
     * @param dialog   已就緒的 Dialog
     * @param isDarkMode 是否附加深色模式 class
     */
    public static void applyDialogStyle(Dialog<?> dialog, boolean isDarkMode) {
        // A null severity lets the severity come from the Alert type, or INFO for other dialogs.
        applyDialogStyleWithSeverity(dialog, isDarkMode, null);
    }

    /** 為 Dialog 套上主題樣式表與深色 class；沒有自製 content 時，顯示時改為分級消息主體。
     *
     * <p>分級以 {@code severity} 為先；為 {@code null} 時，Alert 依 {@link Alert.AlertType} 經
     * {@link MessageSeverity#fromAlertType} 取得，其餘用 {@link MessageSeverity#INFO}。</p>
     *
     * @param dialog   已就緒的 Dialog
     * @param isDarkMode 是否附加深色模式 class
     * @param severity 分級（可為 {@code null}）
     */
    public static void applyDialogStyleWithSeverity(Dialog<?> dialog,
                                                     boolean isDarkMode,
                                                     MessageSeverity severity) {
        DialogPane pane = dialog.getDialogPane();
        // 記下建構時的標題與 header，顯示時用於判斷是否仍為預設值
        String expectedTitle = dialog.getTitle();
        String prevHeader = pane.getHeaderText();

        String baseCss = Dialogs.class.getResource("/styles/base.css").toExternalForm();
        String mainCss = Dialogs.class.getResource("/styles/main.css").toExternalForm();
        // The contains checks keep a second call from adding duplicate stylesheets or a duplicate
        // dark class.
        if (!pane.getStylesheets().contains(baseCss)) pane.getStylesheets().add(baseCss);
        if (!pane.getStylesheets().contains(mainCss)) pane.getStylesheets().add(mainCss);
        if (isDarkMode && !pane.getStyleClass().contains("dark"))
            pane.getStyleClass().add("dark");

        // 依語言套用界面字型
        FontOverrides.applyToDialog(pane);

        // Everything here runs at show time, because the caller may set content or header after
        // styling; this replaces any earlier onShown handler.
        dialog.setOnShown(evt -> {
            // Alert 標題仍為建構時的值時，依類型換成翻譯後的標題
            if (dialog instanceof Alert alertRef && expectedTitle != null
                    && expectedTitle.equals(alertRef.getTitle())) {
                // ERROR, WARNING and CONFIRMATION each get their own key; NONE and INFORMATION
                // fall to the info title.
                String key;
                switch (alertRef.getAlertType()) {
                    case ERROR       -> key = "common.title.error";
                    case WARNING     -> key = "common.title.warning";
                    case CONFIRMATION -> key = "common.title.confirm";
                    default          -> key = "common.title.info";
                }
                String translated = I18n.translate(key);
                if (translated != null && !translated.isBlank() && !translated.startsWith("!")) {
                    ((Alert) dialog).setTitle(translated);
                }
            }

            // Example: an Alert built with title "Error" and header "Error" still has both values
            // when shown, so the header is dropped as a repeat of the title.
            String header = pane.getHeaderText();
            String content = pane.getContentText();
            // header 與標題相同且未被改動時視為重複，不再顯示
            if (prevHeader != null && prevHeader.equals(expectedTitle)
                    && prevHeader.equals(header)) {
                header = null;
            }

            // Custom content keeps the dialog's own layout; without it, the header and text are
            // folded into the severity message box.
            boolean hasCustomContent = pane.getContent() != null;

            // The graphic is always cleared. When custom content is kept, the header stays unless it
            // only repeats the title.
            pane.setGraphic(null);
            pane.setHeaderText(hasCustomContent ? header : null);
            if (!hasCustomContent) {
                // An explicit severity wins; otherwise it is the Alert's mapped type, and INFO for
                // any other dialog.
                MessageSeverity sev = severity != null ? severity
                        : (dialog instanceof Alert a ? MessageSeverity.fromAlertType(a.getAlertType())
                                : MessageSeverity.INFO);
                pane.getStyleClass().add("dlg-message");
                // The content text is cleared so the message appears only inside the new box.
                pane.setContentText(null);
                pane.setContent(buildMessageBox(sev, joinNonBlank(header, content)));
                // 替換 content 後重新排版並調整窗口大小
                if (pane.getScene() != null && pane.getScene().getWindow() instanceof Stage stage) {
                    // The replacement changes the pane's preferred size, so CSS and layout are
                    // applied first and the window is then resized to fit.
                    Platform.runLater(() -> {
                        pane.applyCss();
                        pane.layout();
                        stage.sizeToScene();
                    });
                }
            }

            // The window exists only at this point, so the icon is set here, and only when the
            // stage has none.
            if ((pane.getScene() != null ? pane.getScene().getWindow() : null) instanceof Stage stage) {
                Image icon = CyrafenApp.getAppIcon();
                if (icon != null && stage.getIcons().isEmpty()) stage.getIcons().add(icon);
            }
        });
        // ESC 關閉窗口；已有取消類按鈕時交由其處理
        javafx.event.EventHandler<javafx.scene.input.KeyEvent> escFilter = e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE && !e.isConsumed()) {
                // When the dialog has a cancel-type button, ESC is left to that button, which also
                // sets the dialog's result.
                boolean hasCancel = pane.getButtonTypes().stream()
                        .anyMatch(bt -> bt.getButtonData() != null && bt.getButtonData().isCancelButton());
                if (hasCancel) return;
                javafx.stage.Window w = pane.getScene() != null ? pane.getScene().getWindow() : null;
                if (w != null) {
                    w.hide();
                }
                return;
            }
        };
        pane.addEventHandler(javafx.scene.input.KeyEvent.KEY_PRESSED, escFilter);
    }
}

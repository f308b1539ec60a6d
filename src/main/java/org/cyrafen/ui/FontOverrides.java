/*
 * Applies the UI font to scene roots and dialog panes. For a Japanese UI it adds the lang-ja style
 * class and removes any inline font-family; for other languages it sets an inline -fx-font-family
 * from the configured font, resolved against the installed families, or clears it when nothing
 * resolves. installFontListeners applies this to existing windows and to every window added later,
 * waiting for a scene when needed. The last status is kept so a line is logged only when the
 * result changes.
 */
package org.cyrafen.ui;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Font;
import javafx.stage.Window;

import org.cyrafen.app.AppSettings;
import org.cyrafen.I18n;
import org.cyrafen.util.Log;

/** 界面字型套用：日文界面加上 lang-ja class 並清除 inline font-family，其他語言套用設定中的字型。 */
public final class FontOverrides {
    private FontOverrides() {}

    public static final String JA_STYLE_CLASS = "lang-ja";

    public static boolean isJapanese() {
        // Comparing from the literal side makes a null configured code count as not Japanese.
        return "ja".equals(I18n.configuredCode());
    }

    /** 對現有及之後新增的所有 Window 套用字型（只安裝一次）。 */
    public static void installFontListeners() {
        // The flag is set before the listener is added, so later calls add nothing.
        if (listening) return;
        listening = true;
        // The cast selects the ListChangeListener overload of addListener.
        Window.getWindows().addListener((ListChangeListener<? super Window>) change -> {
            // Each call to next() moves to the next batch of changes, as the ListChangeListener
            // contract requires before reading added items.
            while (change.next()) {
                for (Window w : change.getAddedSubList()) {
                    applyToWindow(w);
                }
            }
        });
        for (Window w : Window.getWindows()) applyToWindow(w);
    }

    private static boolean listening = false;

    private static void applyToWindow(Window w) {
        if (w == null) return;
        Scene s = w.getScene();
        if (s != null) {
            applyToScene(s);
            return;
        }
        // scene 尚未設定時，待其設定後再套用
        w.sceneProperty().addListener((obs, oldS, newS) -> {
            if (newS != null) applyToScene(newS);
        });
    }

    public static void applyToScene(Scene s) {
        if (s == null) return;
        applyFontToNode(s.getRoot());
    }

    /**
     * Windows without a scene are skipped here, with no listener left to catch them later.
     */
    public static void applyToAllWindows() {
        for (Window w : Window.getWindows()) {
            Scene s = w.getScene();
            if (s != null) applyToScene(s);
        }
    }

    /** 對 DialogPane 套用界面字型。 */
    public static void applyToDialog(DialogPane pane) {
        if (pane == null) return;
        applyFontToNode(pane);
    }

    /**
     * This starting value matches no status string built below, so the first application is always
     * logged.
     */
    private static String lastFontStatus = "\0";

    private static void applyFontToNode(Node root) {
        if (root == null) return;
        ObservableList<String> classes = root.getStyleClass();
        String status;
        if (isJapanese()) {
            // 日文界面：加上 lang-ja class，並移除 inline font-family
            if (!classes.contains(JA_STYLE_CLASS)) classes.add(JA_STYLE_CLASS);
            clearFontOverride(root);
            status = "锁定 Yu Gothic UI（日文界面，用户选择不生效）";
        } else {
            // Removing the class undoes an earlier Japanese application when the language changes.
            classes.remove(JA_STYLE_CLASS);
            String raw = AppSettings.getInstance().getUiFont();
            // A null result means the setting names no family available here; an empty setting is
            // then logged as following the system.
            String resolved = FontFamilies.resolveFamily(raw, Font.getFamilies());
            if (resolved != null) {
                // Example: a resolved family X gives the root the inline style -fx-font-family:
                // "X";, replacing its whole inline style.
                root.setStyle("-fx-font-family: \"" + resolved + "\";");
                status = "用户选择 " + resolved;
            } else {
                clearFontOverride(root);
                status = raw.isEmpty() ? "跟随系统（用户未选择）"
                                       : "配置值“" + raw + "”本机不可用，已静默回退跟随系统";
            }
        }
        // 狀態有變化時才記錄
        if (!status.equals(lastFontStatus)) {
            lastFontStatus = status;
            // The message is built lazily, only if the logger uses it.
            Log.info(() -> "[PV-FONT] 界面字体=" + status);
        }
    }

    private static void clearFontOverride(Node root) {
        String existing = root.getStyle();
        // The whole inline style is cleared, not just the font rule, and only when it contains a
        // font-family declaration.
        if (existing != null && existing.contains("-fx-font-family")) {
            root.setStyle(null);
        }
    }
}

/*
 * Builds the language picker menu and handles a pick. setupLanguageButton fills the menu through
 * populateLanguageMenu, whose radio items call selectLanguage; that method confirms the change,
 * stores the code in AppSettings and then runs the caller's restart callback or shows a notice.
 * The language stored in AppSettings is the only state read, and every rebuild recomputes the
 * checked item from it.
 */
package org.cyrafen.ui;

import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.app.AppSettings;
import org.cyrafen.util.AppRestarter;
import org.cyrafen.util.Log;

/**
 * 语言菜单组装与交互。
 *
 * <p>提供 {@link #setupLanguageButton(MenuButton, AppSettings, Runnable)} 一站式接线：
 * 填充项列表、显示当前语言、配置 Tooltip。无状态工具类。
 */
public final class LanguageMenu {

    private LanguageMenu() {
    }

    /**
     * 一站式装配语言菜单按钮：
     * <ol>
     *   <li>调 {@link #populateLanguageMenu} 填充菜单项（跟随系统 + 分隔线 + 已支持语言，单选）；</li>
     *   <li>设置按钮文字为当前语言显示名；</li>
     *   <li>设置 tooltip 显示动态本地化文字。</li>
     * </ol>
     *
     * @param btn       语言选择按钮（可为 null — 静默忽略）
     * @param config    全局设置（提供当前语言代码 + 写入新选择）
     * @param onRestart 切换后调用的"重启 / 重新加载 UI"回调，由调用方注入；可为 null
     */
    public static void setupLanguageButton(MenuButton btn, AppSettings config, Runnable onRestart) {
        // Without a button or settings nothing is wired; a null onRestart is accepted and only
        // changes how selectLanguage ends.
        if (btn == null || config == null) return;
        populateLanguageMenu(btn, config, onRestart);
        btn.setText(I18n.currentLanguageName());
        // Pinning min and max width to the preferred size makes the button follow its text instead
        // of being stretched or squeezed by the layout.
        btn.setMinWidth(Region.USE_PREF_SIZE);
        btn.setMaxWidth(Region.USE_PREF_SIZE);
        btn.setTooltip(new Tooltip(
                I18n.formatMessage("main.language.tip", I18n.currentLanguageName())));
    }

    private static void populateLanguageMenu(MenuButton btn, AppSettings config, Runnable onRestart) {
        // Clearing first lets this run again after every pick without duplicating items; the fresh
        // ToggleGroup keeps at most one item checked.
        btn.getItems().clear();
        ToggleGroup group = new ToggleGroup();
        String current = I18n.normalizeCode(config.getLanguage());

        RadioMenuItem system = new RadioMenuItem(I18n.translate("main.language.followSystem"));
        system.setToggleGroup(group);
        // "system" is the stored code for following the OS language, so this item is checked only
        // when the normalized setting equals it.
        system.setSelected("system".equals(current));
        system.setOnAction(e -> selectLanguage(btn, config, "system", onRestart));
        btn.getItems().add(system);
        btn.getItems().add(new SeparatorMenuItem());

        for (I18n.LanguageOption option : I18n.availableLanguages()) {
            RadioMenuItem item = new RadioMenuItem(option.displayName());
            item.setToggleGroup(group);
            item.setSelected(option.code().equals(current));
            item.setOnAction(e -> selectLanguage(btn, config, option.code(), onRestart));
            btn.getItems().add(item);
        }
    }

    private static void selectLanguage(MenuButton btn, AppSettings config, String code, Runnable onRestart) {
        String current = I18n.normalizeCode(config.getLanguage());
        // Picking the stored language needs no dialog; the rebuild just restores the checked state
        // from settings.
        if (code.equals(current)) {
            populateLanguageMenu(btn, config, onRestart);
            return;
        }
        Window owner = btn.getScene() != null ? btn.getScene().getWindow() : null;
        boolean dark = config.isDarkTheme();
        boolean confirmed = Dialogs.showChoiceDialog(
                owner, dark, MessageSeverity.INFO,
                I18n.translate("main.language.confirmTitle"),
                I18n.formatMessage("main.language.confirmHeader", languageDisplayName(code)),
                I18n.translate("main.language.confirmBody"),
                I18n.translate("main.language.confirmOk"),
                I18n.translate("common.cancel"));
        // On cancel the menu is rebuilt from the unchanged setting, so the item JavaFX already
        // checked on click goes back to the stored language.
        if (!confirmed) {
            populateLanguageMenu(btn, config, onRestart);
            return;
        }

        // The code is saved before the rebuild so that the new item is the one checked.
        config.setLanguage(code);
        populateLanguageMenu(btn, config, onRestart);
        btn.setText(languageDisplayName(code));
        btn.setTooltip(new Tooltip(
                I18n.formatMessage("main.language.tip", languageDisplayName(code))));

        // The callback runs only when one was given and tryRestartApp returns true; otherwise the
        // user is told the choice was saved.
        if (onRestart != null && tryRestartApp()) {
            onRestart.run();
        } else {
            Dialogs.showMessageDialog(
                    owner, dark, MessageSeverity.INFO,
                    I18n.translate("main.language.savedTitle"),
                    I18n.formatMessage("main.language.savedBody", languageDisplayName(code)));
        }
    }

    private static boolean tryRestartApp() {
        try {
            return AppRestarter.hasExecutable();
        } catch (LinkageError | RuntimeException e) {
            // LinkageError covers AppRestarter failing to load, so that case falls back to the
            // saved-message path instead of escaping the menu action.
            Log.warn(() -> "[PV-I18N] AppRestarter 不可用，降级为手动重启：" + e);
            return false;
        }
    }

    private static String languageDisplayName(String code) {
        // "system" has no language name of its own, so the name I18n reports for the current
        // language is shown.
        return "system".equals(code) ? I18n.currentLanguageName() : I18n.languageName(code);
    }
}

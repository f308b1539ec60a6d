/*
 * Switches the application-wide user agent stylesheet between the AtlantaFX Primer dark and light
 * themes, which affects every window at once.
 */
package org.cyrafen.ui;

import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;

import javafx.application.Application;

import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * AtlantaFX 主题切换。
 *
 * <p>支持 PrimerLight / PrimerDark 双主题动态切换，通过设置
 * {@link Application#setUserAgentStylesheet(String)} 立即生效。
 */
public final class ThemeApplier {

    private ThemeApplier() {
    }

    /**
     * 应用 AtlantaFX 主题，立即生效。
     */
    public static void applyTheme(boolean dark) {
        try {
            Application.setUserAgentStylesheet(dark
                    ? new PrimerDark().getUserAgentStylesheet()
                    : new PrimerLight().getUserAgentStylesheet());
        } catch (Throwable e) {
            // Any Throwable is first handed to CrashHandler.handleFatal and then logged; the
            // stylesheet set before this call stays in effect.
            CrashHandler.handleFatal(e);
            // 静默兜底 — 继续使用默认主题
            Log.warn(() -> "AtlantaFX 主题加载失败，使用默认主题：" + e.getMessage());
        }
    }
}

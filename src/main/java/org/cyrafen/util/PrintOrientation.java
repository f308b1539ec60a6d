/*
 * Lists the three paper orientation choices; toString returns the translated text of each choice's
 * key, so a choice shows localized wherever it is rendered as a string.
 */
package org.cyrafen.util;

import org.cyrafen.I18n;

/**
 * 打印纸张方向。
 */
public enum PrintOrientation {
    AUTO("print.orientation.auto"),
    PORTRAIT("print.orientation.portrait"),
    LANDSCAPE("print.orientation.landscape");

    private final String i18nKey;

    PrintOrientation(String i18nKey) { this.i18nKey = i18nKey; }

    @Override
    public String toString() { return I18n.translate(i18nKey); }
}

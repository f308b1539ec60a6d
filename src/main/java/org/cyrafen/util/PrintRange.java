/*
 * Print-range choices whose toString returns a localized name for display in the UI.
 */
package org.cyrafen.util;

import org.cyrafen.I18n;

/**
 * 打印范围。{@link #toString()} 返回本地化名称。
 */
public enum PrintRange {

    /** 全部。 */
    ALL("print.range.all"),

    /** 仅当前。 */
    CURRENT("print.range.current");

    private final java.lang.String i18nKey;

    PrintRange(java.lang.String i18nKey) {
        this.i18nKey = i18nKey;
    }

    @Override
    public java.lang.String toString() {
        // The key is resolved on every call, so the text follows the current I18n translation.
        return I18n.translate(i18nKey);
    }
}

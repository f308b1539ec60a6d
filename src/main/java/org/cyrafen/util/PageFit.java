/*
 * Page-fit choices that display as localized names, such as in a print choice list.
 */
package org.cyrafen.util;

import org.cyrafen.I18n;

/**
 * 页面适应方式。{@link #toString()} 返回本地化名称。
 */
public enum PageFit {

    /** 适应页面。 */
    FIT("print.fitPage"),

    /** 填满页面。 */
    FILL("print.fillPage");

    private final java.lang.String i18nKey;

    PageFit(java.lang.String i18nKey) {
        this.i18nKey = i18nKey;
    }

    @Override
    public java.lang.String toString() {
        // Translation happens on each call, so the displayed name follows the current I18n locale.
        return I18n.translate(i18nKey);
    }
}

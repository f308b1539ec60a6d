package org.cyrafen.util;

import org.cyrafen.I18n;

/**
 * 排版模式枚举，每种模式含图片数量与 i18n key。
 */
public enum PrintLayout {

    /** 满版：每页 1 张图。 */
    FULL_PAGE(1, "print.layout.fullPage"),
    /** 双拼：每页 2 张图。 */
    TWO_UP(2, "print.layout.twoUp"),
    /** 四拼：每页 4 张图。 */
    FOUR_UP(4, "print.layout.fourUp"),
    /** 九拼：每页 9 张图。 */
    NINE_UP(9, "print.layout.nineUp"),
    /** 联络印刷：每页 16 张图。 */
    CONTACT_SHEET(16, "print.layout.contactSheet");

    private final int photosPerPage;
    private final String i18nKey;

    PrintLayout(int photosPerPage, String i18nKey) {
        this.photosPerPage = photosPerPage;
        this.i18nKey = i18nKey;
    }

    /** 每页放置的图片数量。 */
    public int getPhotosPerPage() {
        return photosPerPage;
    }

    /** 获取本地化显示文本，便于直接用于 UI 显示。 */
    @Override
    public String toString() {
        // The text depends on the current language, so use name() rather than toString() for
        // storage or comparison.
        return I18n.translate(i18nKey);
    }
}

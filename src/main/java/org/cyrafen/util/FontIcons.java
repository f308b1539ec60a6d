package org.cyrafen.util;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * FontIcon 工厂：统一经 {@link #createFontIcon(String, int)} 创建 ikonli 图标。
 */
public final class FontIcons {

    private FontIcons() {
    }

    /** 按 ikonli 图标代码构建指定尺寸的 FontIcon。 */
    public static FontIcon createFontIcon(String code, int size) {
        FontIcon icon = new FontIcon(code);
        // The size is applied as given, with no range check.
        icon.setIconSize(size);
        return icon;
    }
}

package org.cyrafen.util;

import java.io.InputStream;

import javafx.scene.image.Image;

/**
 * 品牌/图标素材工厂：按 {@code dark} 参数选择普通版或 dark 版素材，
 * 并缓存 Image 实例，避免重复解码 PNG 图片文件。
 * dark 版缺失时回退为普通版。
 */
public final class BrandImages
{
    /** 品牌文字图片，classpath 路径。 */
    public static final String LOGO_TEXT_PATH = "/icons/cyrafen_logo_text.png";

    /** 品牌文字图片 dark 版。 */
    public static final String LOGO_TEXT_DARK_PATH = "/icons/cyrafen_logo_text_dark.png";

    /** 应用主图标。 */
    public static final String APP_ICON_PATH = "/icons/app-icon.png";

    /** 应用主图标 dark 版。 */
    public static final String APP_ICON_DARK_PATH = "/icons/app-icon-dark.png";

    /**
     * Guarded by the class lock of the synchronized getters. A null result is not cached, so a
     * missing resource is retried and logged on every call.
     */
    private static Image logoText;
    private static Image logoTextDark;
    private static Image appIcon;
    private static Image appIconDark;

    private BrandImages() {
        // 工具类禁止实例化
    }

    /**
     * 返回品牌文字图片（已缓存，单例共享）。
     * @param dark true 返回 dark 版（缺失时回退普通版），false 返回普通版
     * @return 品牌文字图片（素材损坏或缺失时可能为 null，调用方按需判空）
     */
    public static synchronized Image getLogoText(boolean dark) {
        // The normal image is loaded even for a dark request, because it is the fallback when the
        // dark asset is absent.
        if (logoText == null) {
            logoText = loadImage(LOGO_TEXT_PATH);
        }
        if (!dark) {
            return logoText;
        }
        if (logoTextDark == null) {
            Image loaded = loadImage(LOGO_TEXT_DARK_PATH);
            // Caching the fallback means a missing dark asset is looked up only once, as long as
            // the normal image exists.
            logoTextDark = loaded != null ? loaded : logoText;
        }
        return logoTextDark;
    }

    /**
     * 返回应用主图标（已缓存，单例共享）。
     * @param dark true 返回 dark 版（缺失时回退普通版），false 返回普通版
     * @return 应用主图标（素材损坏或缺失时可能为 null，调用方按需判空）
     */
    public static synchronized Image getAppIcon(boolean dark) {
        if (appIcon == null) {
            appIcon = loadImage(APP_ICON_PATH);
        }
        if (!dark) {
            return appIcon;
        }
        if (appIconDark == null) {
            Image loaded = loadImage(APP_ICON_DARK_PATH);
            appIconDark = loaded != null ? loaded : appIcon;
        }
        return appIconDark;
    }

    /**
     * 加载 classpath 内置图片；素材缺失/损坏时记日志并返回 null。
     */
    private static Image loadImage(String path)
    {
        try (InputStream s = BrandImages.class.getResourceAsStream(path)) {
            if (s == null) {
                Log.error(() -> "[BRAND] 素材缺失：" + path);
                return null;
            }
            // Decoding happens here while the stream is still open. The try-with-resources closes
            // the stream afterwards.
            return new Image(s);
        }
        catch (Exception ex) {
            Log.error(() -> "[BRAND] 素材加载失败：" + path + " → " + ex.getMessage(), ex);
            return null;
        }
    }
}

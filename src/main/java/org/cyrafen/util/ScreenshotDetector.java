/*
 * Guesses whether an image is a screenshot from its file name, folder path, pixel dimensions and
 * producing software. isScreenshot runs four checks in order and returns true at the first match:
 * localized name prefixes, then a screenshots folder in the path, then a known total pixel count
 * together with a screen-related word in the name, then a listed capture tool in the software
 * string. A null or empty file name returns false before any other check runs.
 */
package org.cyrafen.util;

import java.util.Locale;
import java.util.Set;

/**
 * 截屏识别工具类
 * 用于识别截屏图片
 */
public final class ScreenshotDetector {

    /** 常见截屏分辨率的像素总数（宽×高） */
    private static final Set<Long> SCREENSHOT_SIZES = Set.of(
            2073600L,
            2962440L,
            3566952L,
            3013524L,
            3606840L,
            1123200L,
            2592000L,
            4608000L,
            2527200L,
            2462400L,
            2397600L,
            2332800L,
            1000500L,
            727040L
    );

    /** 截屏软件标识 */
    private static final Set<String> SCREENSHOT_SOFTWARE = Set.of(
            "snipping tool",
            "snip & sketch",
            "screenshots",
            "sharex",
            "greenshot",
            "lightshot",
            "flameshot",
            "ksnip"
    );

    private ScreenshotDetector() {
    }

    /**
     * 判断是否为截屏
     * @param fileName 文件名
     * @param filePath 文件路径
     * @param width 宽度
     * @param height 高度
     * @param software 软件信息
     * @return 是否为截屏
     */
    public static boolean isScreenshot(String fileName, String filePath, int width, int height, String software) {
        // A missing name returns false even when the path or software alone would match.
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }

        // Lowercasing with Locale.ROOT keeps the prefix checks independent of the user's locale,
        // for example of Turkish dotted-I rules.
        String lowerName = fileName.toLowerCase(Locale.ROOT);

        // 1. 文件名匹配（支持多语言）
        if (lowerName.startsWith("screenshot_") ||
                lowerName.startsWith("screenshot-") ||
                lowerName.startsWith("screenshot ") ||
                lowerName.startsWith("screen shot") ||
                lowerName.startsWith("screen_shot") ||
                lowerName.startsWith("截屏") ||
                lowerName.startsWith("屏幕快照") ||
                lowerName.startsWith("螢幕截圖") ||
                lowerName.startsWith("螢幕截錄") ||
                lowerName.startsWith("スクリーンショット") ||
                lowerName.startsWith("스크린샷") ||
                lowerName.startsWith("capture d'écran") ||
                lowerName.startsWith("capture d’écran") ||
                lowerName.startsWith("captura de pantalla") ||
                lowerName.startsWith("captura de tela") ||
                lowerName.startsWith("скриншот") ||
                lowerName.startsWith("снимок экрана") ||
                lowerName.startsWith("bildschirmfoto") ||
                lowerName.startsWith("fb_img") ||
                (lowerName.startsWith("img_") && lowerName.contains("screenshot"))) {
            return true;
        }

        // 2. 路径匹配
        if (filePath != null) {
            // Backslashes become slashes, so C:\Pictures\Screenshots\a.png matches
            // "/pictures/screenshots/"; a relative path starting with "screenshots/" has no
            // leading slash and does not match.
            String lowerPath = filePath.replace('\\', '/').toLowerCase(Locale.ROOT);
            if (lowerPath.contains("/screenshots/") ||
                    lowerPath.contains("/dcim/screenshots/") ||
                    lowerPath.contains("/pictures/screenshots/")) {
                return true;
            }
        }

        // 3. 分辨率 + 文件名匹配
        if (width > 0 && height > 0) {
            // Width is widened to long before multiplying so large dimensions cannot overflow int;
            // a size match alone is not enough, because the name must also contain "screen",
            // "shot" or "截".
            long pixels = (long) width * height;
            if (SCREENSHOT_SIZES.contains(pixels) &&
                    (lowerName.contains("screen") || lowerName.contains("shot") || lowerName.contains("截"))) {
                return true;
            }
        }

        // 4. 软件标识匹配
        if (software != null && !software.isEmpty()) {
            // Matching is by substring, so any software string containing a listed name, such as
            // "Greenshot capture", counts; the set's iteration order does not change the result.
            String lowerSoftware = software.toLowerCase(Locale.ROOT);
            for (String sw : SCREENSHOT_SOFTWARE) {
                if (lowerSoftware.contains(sw)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断是否为截屏（无需软件信息）
     */
    public static boolean isScreenshot(String fileName, String filePath, int width, int height) {
        // Passing null software skips the fourth check.
        return isScreenshot(fileName, filePath, width, height, null);
    }
}

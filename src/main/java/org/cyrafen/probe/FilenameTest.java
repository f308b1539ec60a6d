/*
 * Tests ScreenshotDetector.isScreenshot on twelve names that must be detected as screenshots and
 * six that must not. The folder is a fixed path without the word screenshot, and the other
 * arguments are 0, 0 and null, so only the file name can cause a match. Each case prints PASS or
 * FAIL, followed by pass totals for each group.
 */
package org.cyrafen.probe;

import java.util.Locale;

import org.cyrafen.util.ScreenshotDetector;

/**
 * 截图检测的“文件名捷径”自测（纯函数，无需图片/FFmpeg）——离线验证各语言的截图文件名。
 *
 * <p>文件夹参数固定为不含 screenshot 的路径，从而证明是“文件名特征”真的命中才算通过。
 */
public class FilenameTest {

    public static void main(String[] args) {
        runFilenameTest(args);
    }

    public static void runFilenameTest(String[] args) {

        String[] shouldHit = {
            "スクリーンショット 2026-09-01 at 10.30.00.png",      // 日语 macOS
            "Capture d\u2019écran 2026-09-01 à 10.30.00.png",      // 法语（弯引号）
            "Capture d'écran 2026-09-01 at 10.30.00.png",          // 法语（直引号）
            "스크린샷 2026-09-01 오전 10.30.00.png",                // 韩语
            "Captura de pantalla 2026-09-01 a las 10.30.00.png",   // 西语
            "Captura de Tela 2026-09-01 as 10.30.00.png",          // 葡语
            "Скриншот 01.09.2026.png",                              // 俄语
            "Снимок экрана 2026-09-01.png",                         // 俄语别名
            "螢幕截圖 2026-09-01 上午10.30.00.png",                  // 繁体
            "Bildschirmfoto 2026-09-01 um 10.30.00.png",           // 德语 macOS
            "Screenshot_20260901-103000.png",                       // Android 风格
            "屏幕快照 2026-09-01 上午10.30.00.png"                    // 简体
        };

        // Besides camera-style names, this group includes "Capture drone crane", which shares its
        // first word with the French entries above. A pass on it shows that a leading "Capture"
        // alone does not trigger a match.
        String[] shouldMiss = {
            "DSC_0001.jpg",                  // 普通相机
            "IMG_20260901_103000.jpg",       // 常见相机
            "PXL_20260901_103000123.jpg",    // Pixel
            "photo vacation.jpg",
            "捕获瞬间.jpg",
            "Capture drone crane.jpg"
        };

        int hitPass = 0, missPass = 0;

        System.out.println("=== should HIT (screenshot) ===");
        for (String name : shouldHit) {
            // 文件夹固定为 D:\anywhere（不含 screenshot），确保只靠文件名特征命中
            boolean actual = ScreenshotDetector.isScreenshot(name, "D:\\anywhere", 0, 0, null);
            boolean pass = actual;
            if (pass) hitPass++;
            // Each case is identified by the hex code of its first UTF-16 unit and its length
            // rather than the name itself. For example, the Android-style name prints head=U+53
            // len=30.
            System.out.println((pass ? "PASS" : "FAIL") + "  head=U+"
                    + java.lang.Integer.toHexString(name.charAt(0)).toUpperCase(Locale.ROOT)
                    + "  len=" + name.length());
        }

        System.out.println("=== should MISS (normal photo) ===");
        for (String name : shouldMiss) {
            boolean actual = ScreenshotDetector.isScreenshot(name, "D:\\anywhere", 0, 0, null);
            // In this group a pass means the detector returned false, so missPass counts the names
            // it rejected.
            boolean pass = !actual;
            if (pass) missPass++;
            System.out.println((pass ? "PASS" : "FAIL") + "  len=" + name.length());
        }

        // Totals print as passes over group size, so a full pass shows hit: 12/12 miss: 6/6.
        System.out.println("hit: " + hitPass + "/" + shouldHit.length
                + "  miss: " + missPass + "/" + shouldMiss.length);
    }
}

/*
 * Copies one sample PNG into the multilingual folder under ten localized screenshot names,
 * creating the folder first if needed. Each name starts with one of the prefixes the checker looks
 * for, followed by a date and time in that locale's style. REPLACE_EXISTING lets the tool run
 * again over its own output.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * 生成多语言截图文件名样例。
 * <p>把同一张样例截图复制到 D:\picaviva_test\screenshots\multilang\,文件名覆盖 10 种截图命名习惯:
 * 日语、法语(两种撇号)、韩语、西班牙语、葡萄牙语(巴西)、俄语(两种)、中文繁体、德语。
 */
public class ScreenshotMultilangCopier {

    public static void main(String[] args) throws Exception {
        // If this source file is missing, the first copy throws and the run stops.
        Path sampleSrc = Paths.get(
                "D:\\picaviva_test\\screenshots\\android\\Screenshots",
                "Screenshot_20260901-103000.png");
        Path targetDir = Paths.get("D:\\picaviva_test\\screenshots\\multilang");
        Files.createDirectories(targetDir);

        String[] names = {
            // 日语:スクリーンショット
            "スクリーンショット 2026-09-01 at 10.30.00.png",
            // 法语:Capture d'écran,右单引号 ’
            "Capture d’écran 2026-09-01 à 10.30.00.png",
            // 法语:ASCII 撇号 '
            "Capture d'écran 2026-09-01 at 10.30.00.png",
            // 韩语:스크린샷
            "스크린샷 2026-09-01 오전 10.30.00.png",
            // 西班牙语:Captura de pantalla
            "Captura de pantalla 2026-09-01 a las 10.30.00.png",
            // 葡萄牙语巴西:Captura de Tela
            "Captura de Tela 2026-09-01 as 10.30.00.png",
            // 俄语:Скриншот + DD.MM.YYYY 点分隔
            "Скриншот 01.09.2026.png",
            // 俄语:Снимок экрана
            "Снимок экрана 2026-09-01.png",
            // 中文繁体:螢幕截圖
            "螢幕截圖 2026-09-01 上午10.30.00.png",
            // 德语:Bildschirmfoto
            "Bildschirmfoto 2026-09-01 um 10.30.00.png",
        };
        // Copies run in array order, so a failure partway leaves the earlier copies in place and
        // skips the final count message.
        for (String n : names) {
            Files.copy(sampleSrc, targetDir.resolve(n),
                    StandardCopyOption.REPLACE_EXISTING);
            System.out.println("  + " + n);
        }
        System.out.println("完成：" + names.length + " 张多语言截图样例");
    }
}

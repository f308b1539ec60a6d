/*
 * Lists and sorts the file names in the multilingual screenshot folder and prints how many there
 * are. For each expected localized prefix, it prints OK or MISS depending on whether any name
 * starts with it, plus the hex of its first UTF-16 unit and its length in units. It then prints
 * the first six units of every name, so encoding differences become visible.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** 校验复制出的多语言截图:各前缀是否有文件命中,并打印每个文件名开头的 UTF-16 码元。 */
public class MultilangScreenshotChecker {

    public static void main(String[] args) throws Exception {
        // The two French entries differ only in the apostrophe, so each must match its own file.
        String[] prefixes = {
            "スクリーンショット", "Capture d’écran", "Capture d'écran", "스크린샷",
            "Captura de pantalla", "Captura de Tela", "Скриншот",
            "Снимок экрана", "螢幕截圖", "Bildschirmfoto"
        };
        // Only direct entries are listed; a missing folder throws and ends the run.
        try (Stream<Path> s = Files.list(Paths.get("D:\\picaviva_test\\screenshots\\multilang"))) {
            java.util.List<String> files = s.map((Path p) -> p.getFileName().toString())
                    .sorted().toList();
            System.out.println("files: " + files.size());
            for (String pre : prefixes) {
                boolean ok = files.stream().anyMatch(f -> f.startsWith(pre));
                System.out.println((ok ? "OK   " : "MISS ") + "first-codepoint=U+"
                        + Integer.toHexString(pre.charAt(0)).toUpperCase(Locale.ROOT)
                        + "  prefixLen=" + pre.length());
            }
            System.out.println("--- per-file head codepoints ---");
            for (String f : files) {
                System.out.println(headCodepoints(f, 6) + "  len=" + f.length());
            }
        }
    }

    /**
     * Formats the first n UTF-16 units as four-digit hex, each followed by a space. For example,
     * "Bildschirmfoto" with n = 6 gives "0042 0069 006C 0064 0073 0063 ", and a shorter name
     * prints all its units.
     */
    static String headCodepoints(String name, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(n, name.length()); i++) {
            sb.append(String.format("%04X ", (int) name.charAt(i)));
        }
        return sb.toString();
    }
}

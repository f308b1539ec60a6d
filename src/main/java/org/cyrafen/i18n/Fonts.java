package org.cyrafen.i18n;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javafx.scene.text.Font;

/**
 * Font-fallback policy per {@link Languages.Script writing system}.
 *
 * <p>Latin and Cyrillic need no system fallback and are always available. Every other script is
 * available only if an installed system family for it is found.
 */
public final class Fonts {

    private Fonts() {
    }

    /**
     * The ordered system-font families for a script. An empty list means the script needs no system
     * fallback; null is treated as Latin.
     */
    public static List<String> fallbackFamilies(Languages.Script script) {
        // The switch has no default, so adding a Script constant fails to compile until a family
        // list for it is added here.
        return switch (script == null ? Languages.Script.LATIN : script) {
            case LATIN, CYRILLIC -> List.of();
            case JAPANESE -> List.of("Yu Gothic", "Meiryo", "MS Gothic", "Hiragino Sans",
                    "Noto Sans CJK JP", "Noto Sans JP");
            case CJK_HANS -> List.of("Microsoft YaHei", "SimSun", "PingFang SC", "Hiragino Sans GB",
                    "Noto Sans CJK SC", "Noto Sans SC", "Source Han Sans", "WenQuanYi");
            case CJK_HANT -> List.of("Microsoft JhengHei", "MingLiU", "PingFang TC",
                    "Noto Sans CJK TC", "Noto Sans TC");
            case KOREAN -> List.of("Malgun Gothic", "Gulim", "Batang", "Apple SD Gothic Neo",
                    "Noto Sans CJK KR", "Noto Sans KR");
        };
    }

    /**
     * Whether installed system families can draw the script (substring-tolerant: {@code "Noto Sans
     * CJK SC Regular"} matches {@code "Noto Sans CJK SC"}). Always true for null, Latin and Cyrillic.
     */
    public static boolean hasInstalledFamily(Languages.Script script, Collection<String> installedFamilies) {
        // This matches the empty fallback list for Latin and Cyrillic. Without it, a null or empty
        // family set would report those scripts as missing.
        if (script == null || script == Languages.Script.LATIN || script == Languages.Script.CYRILLIC) {
            return true;
        }
        if (installedFamilies == null || installedFamilies.isEmpty()) {
            return false;
        }
        for (String family : installedFamilies) {
            if (family == null) {
                continue;
            }
            // Both sides are lower-cased with Locale.ROOT and compared by containment, so
            // "WenQuanYi Zen Hei" or "Noto Sans CJK SC Regular" match their shorter candidate
            // names.
            String lower = family.toLowerCase(Locale.ROOT);
            for (String candidate : fallbackFamilies(script)) {
                if (lower.contains(candidate.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if a system font that can draw the script is installed in the running JavaFX runtime.
     * Detection failure counts as "available".
     */
    public static boolean hasSystemFont(Languages.Script script) {
        // Answering here means the JavaFX font list is never queried for scripts that need no
        // fallback.
        if (script == null || script == Languages.Script.LATIN || script == Languages.Script.CYRILLIC) {
            return true;
        }
        try {
            // Any failure of the probe counts as available, so a language is never reported as
            // lacking a font just because the family list could not be read.
            return hasInstalledFamily(script, Font.getFamilies());
        } catch (Throwable probeUnavailable) {
            return true;
        }
    }

    /** The language's {@link Languages#scriptOf script} has an installed system font. */
    public static boolean hasFontForLanguage(String code) {
        return hasSystemFont(Languages.scriptOf(code));
    }
}

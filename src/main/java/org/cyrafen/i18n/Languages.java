package org.cyrafen.i18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every language the app knows, with its endonym, English name, writing system and status.
 */
public final class Languages {

    /**
     * Writing systems the app needs glyphs for; {@link Fonts} chooses fallback font families from it.
     */
    public enum Script { LATIN, CYRILLIC, CJK_HANS, CJK_HANT, JAPANESE, KOREAN }

    /** The status of a language; only LIVE languages are returned by {@link #liveLanguages()}. */
    public enum LanguageStatus { LIVE, HOLD, OPTION }

    /** A single supported language. */
    public record Language(String code, String nativeName, String englishName, Script script,
                           LanguageStatus status) { }

    /** All known languages. */
    public static final List<Language> LANGUAGES = List.of(
            new Language("de", "Deutsch", "German", Script.LATIN, LanguageStatus.LIVE),
            new Language("en", "English", "English", Script.LATIN, LanguageStatus.LIVE),
            new Language("es", "Español", "Spanish", Script.LATIN, LanguageStatus.LIVE),
            new Language("fr", "Français", "French", Script.LATIN, LanguageStatus.LIVE),
            new Language("it", "Italiano", "Italian", Script.LATIN, LanguageStatus.LIVE),
            new Language("ja", "日本語", "Japanese", Script.JAPANESE, LanguageStatus.LIVE),
            new Language("ko", "한국어", "Korean", Script.KOREAN, LanguageStatus.LIVE),
            new Language("nl", "Nederlands", "Dutch", Script.LATIN, LanguageStatus.LIVE),
            new Language("pl", "Polski", "Polish", Script.LATIN, LanguageStatus.LIVE),
            new Language("pt-BR", "Português (Brasil)", "Portuguese (Brazil)", Script.LATIN, LanguageStatus.LIVE),
            new Language("ru", "Русский", "Russian", Script.CYRILLIC, LanguageStatus.LIVE),
            new Language("tr", "Türkçe", "Turkish", Script.LATIN, LanguageStatus.LIVE),
            new Language("uk", "Українська", "Ukrainian", Script.CYRILLIC, LanguageStatus.LIVE),
            new Language("zh", "中文", "Chinese (Simplified)", Script.CJK_HANS, LanguageStatus.LIVE),
            new Language("zh-Hant", "繁體中文", "Chinese (Traditional)", Script.CJK_HANT, LanguageStatus.LIVE));

    private Languages() {
    }

    /** The languages actually offered/used: {@link LanguageStatus#LIVE} only. */
    public static List<Language> liveLanguages() {
        // A new list is built on each call, in the order of LANGUAGES, so callers may change it
        // without touching the shared table.
        List<Language> out = new ArrayList<>();
        for (Language l : LANGUAGES) {
            if (l.status() == LanguageStatus.LIVE) {
                out.add(l);
            }
        }
        return out;
    }

    /** True if the tag is a fully supported ({@link LanguageStatus#LIVE}) language. */
    public static boolean isLive(String code) {
        Language l = find(code);
        return l != null && l.status() == LanguageStatus.LIVE;
    }

    /** Finds a language by BCP-47 tag (case-insensitive), or {@code null} if unknown. */
    public static Language find(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        for (Language l : LANGUAGES) {
            // The whole tag must match, ignoring case, so "zh-hant" finds zh-Hant while "pt" or
            // "pt-PT" finds nothing.
            if (l.code().equalsIgnoreCase(code)) {
                return l;
            }
        }
        return null;
    }

    /** True if the tag matches a known language (any status). */
    public static boolean isSupported(String code) {
        return find(code) != null;
    }

    /** Endonym for a tag, or the tag itself if unknown. */
    public static String nativeName(String code) {
        Language l = find(code);
        // Unknown tags are returned unchanged, and null yields an empty string, so the result is
        // never null.
        return l != null ? l.nativeName() : (code == null ? "" : code);
    }

    /**
     * The writing system a language ships in. Unknown or null tags map to {@link Script#LATIN} (the
     * app's fallback language, English, is Latin), so callers never need a null check.
     */
    public static Script scriptOf(String code) {
        Language l = find(code);
        return l == null ? Script.LATIN : l.script();
    }

    /**
     * Detects the application's default language from the OS locale.
     *
     * <ul>
     *   <li>Uses {@link Locale#getDefault()} and maps its language tag to a known language.</li>
     *   <li>Chinese is resolved to script-aware tags:
     *       {@code zh-Hant} for Traditional Chinese (script {@code Hant}, or country
     *       {@code TW}/{@code HK}/{@code MO}) and {@code zh} (Simplified) otherwise.</li>
     *   <li>Any Portuguese locale resolves to {@code pt-BR}.</li>
     *   <li>{@code English} is the final fallback for unknown, undetermined, or missing locales,
     *       and when the locale cannot be read.</li>
     * </ul>
     */
    public static String detectSystemLanguage() {
        Locale system;
        try {
            system = Locale.getDefault();
        } catch (Throwable t) {
            // If the locale cannot be read, fall back to English.
            return "en";
        }
        String language = system.getLanguage();
        // "und" is the undetermined language code and is treated like a blank language.
        if (language == null || language.isBlank() || "und".equalsIgnoreCase(language)) {
            return "en";
        }
        // Lower-casing with Locale.ROOT keeps the comparison independent of the default locale's
        // casing rules.
        String lc = language.toLowerCase(Locale.ROOT);
        // Chinese is resolved before the table loop because zh-Hant can never equal a bare
        // language code.
        if ("zh".equals(lc)) {
            return isTraditionalChinese(system) ? "zh-Hant" : "zh";
        }
        // Any Portuguese locale qualifies, so pt-PT and a bare pt both yield pt-BR.
        if ("pt".equals(lc)) {
            // Brazilian Portuguese is the supported variant.
            return "pt-BR";
        }
        // Otherwise, a known language with the same code is chosen; anything else falls back to English.
        for (Language l : LANGUAGES) {
            // Only single-subtag codes can equal a bare language, so pt-BR and zh-Hant are reached
            // only through the branches above. The table's own spelling of the code is returned.
            if (l.code().toLowerCase(Locale.ROOT).equals(lc)) {
                return l.code();
            }
        }
        return "en";
    }

    /**
     * Determines whether a Chinese locale should be treated as Traditional. The ISO-15924 script
     * subtag {@code Hant} is authoritative; otherwise a Traditional-Chinese territory marks it.
     */
    private static boolean isTraditionalChinese(Locale locale) {
        // The script is checked before the country, so zh-Hant-CN is Traditional. zh-TW, zh-HK and
        // zh-MO are Traditional by territory, while zh-CN and zh-SG are Simplified.
        String script = locale.getScript();
        if (script != null && "Hant".equalsIgnoreCase(script)) {
            return true;
        }
        String country = locale.getCountry();
        if (country == null) {
            return false;
        }
        return "TW".equalsIgnoreCase(country)
                || "HK".equalsIgnoreCase(country)
                || "MO".equalsIgnoreCase(country);
    }
}

package org.cyrafen.i18n;

import java.util.Locale;

/**
 * A linguistic plural category. English-style languages use ONE and OTHER, French uses ONE/OTHER,
 * Polish/Russian/Ukrainian use ONE, FEW and MANY, the CJK languages use only OTHER.
 */
public enum PluralCategory {

    /**
     * forCount never returns ZERO or TWO.
     */
    ZERO, ONE, TWO, FEW, MANY, OTHER;

    /** The CLDR keyword for this category, e.g. {@code "one"}. */
    public String keyword() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the cardinal plural category for {@code count} in the given locale. Handles the
     * integer case and applies the CLDR integer plural rules for the languages this app supports.
     * Unknown or null locales fall back to English-style rules.
     */
    public static PluralCategory forCount(Locale locale, long count) {
        // Only the language subtag is read, except that pt-PT is told apart from pt and pt-BR;
        // zh-Hant returns OTHER like zh.
        String lang = locale == null ? "en" : locale.getLanguage();
        return switch (lang) {
            case "ru", "uk" -> forRussianCount(count);
            case "pl" -> forPolishCount(count);
            // Zero counts as singular here: 0 and 1 give ONE, 2 gives OTHER.
            case "fr" -> (count == 0L || count == 1L) ? ONE : OTHER;
            // pt and pt-BR treat 0 and 1 as ONE; pt-PT treats only 1 as ONE.
            case "pt" -> ("PT".equals(locale.getCountry()) ? count == 1L : (count == 0L || count == 1L)) ? ONE : OTHER;
            case "ja", "zh", "ko" -> OTHER;
            default -> count == 1L ? ONE : OTHER; // en, de, es, it, nl, tr and the fallback
        };
    }

    // Russian/Ukrainian integer plural rules:
    //   one:  n % 10 == 1 && n % 100 != 11
    //   few:  n % 10 in 2..4 && n % 100 not in 12..14
    //   many: n % 10 == 0 || n % 10 in 5..9 || n % 100 in 11..14
    private static PluralCategory forRussianCount(long count) {
        // The teen range is tested before the last digit, so 11, 112 and 214 give MANY rather than
        // ONE or FEW.
        long mod100 = count % 100;
        if (mod100 >= 11 && mod100 <= 14) {
            return MANY;
        }
        long mod10 = count % 10;
        if (mod10 == 1) {
            return ONE;
        }
        if (mod10 >= 2 && mod10 <= 4) {
            return FEW;
        }
        return MANY; // covers 0, 5..9 and any negative residue
    }

    // Polish integer plural rules:
    //   one:  n == 1
    //   few:  n % 10 in 2..4 && n % 100 not in 12..14
    //   many: everything else integral (n % 10 == 0, 5..9, 11..14)
    private static PluralCategory forPolishCount(long count) {
        // Only exactly 1 is ONE: 21 gives MANY, 22 gives FEW and 12 gives MANY.
        if (count == 1) {
            return ONE;
        }
        long mod10 = count % 10;
        long mod100 = count % 100;
        if (mod10 >= 2 && mod10 <= 4 && !(mod100 >= 12 && mod100 <= 14)) {
            return FEW;
        }
        return MANY;
    }
}

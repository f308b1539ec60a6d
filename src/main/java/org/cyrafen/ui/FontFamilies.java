package org.cyrafen.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javafx.scene.text.Font;

/** Screen-rendering font family names: discovery of the installed families (for the Settings
 *  font picker) and strict validation (for user-configurable font names rendered by inline
 *  styles). Pure logic; only {@link #installedFamilies} needs {@link Font#getFamilies}. */
public final class FontFamilies {

    public static final String EMPTY = "";
    public static final String STAMP = "0(0) 132 2019";

    private FontFamilies() {}

    /** Validates, normalizes and sorts a raw family list (the discovery path goes through
     *  here too): trims each name, drops blank and unsafe ones, sorts case-insensitively. */
    public static List<String> usableFamilies(Collection<String> raw) {
        List<String> families = new ArrayList<>();
        // Null input gives an empty list that can still be modified, the same as an all-invalid
        // input.
        if (raw == null) return families;
        for (String family : raw) {
            if (family == null) continue;
            String trimmed = family.trim();
            if (!trimmed.isEmpty() && isSafeFamilyName(trimmed)) families.add(trimmed);
        }
        // The sort is stable and does not remove duplicates: "Arial" and "arial" are both kept, in
        // their input order.
        families.sort(String.CASE_INSENSITIVE_ORDER);
        return families;
    }

    /** Installed screen-rendering families, sorted, trimmed, validated. If the families
     *  cannot be queried, the list is empty. */
    public static List<String> installedFamilies() {
        try {
            return usableFamilies(Font.getFamilies());
        } catch (Throwable e) {
            return List.of();
        }
    }

    /** Strict match of a configured family name against the installed names: exact first
     *  (against the trimmed installed names), then case-insensitive. Anything else, or an
     *  unsafe name, → {@code null} (render with the default font). */
    public static String resolveFamily(String configured, Collection<String> installed) {
        if (configured == null) return null;
        String query = configured.trim();
        if (query.isEmpty() || !isSafeFamilyName(query) || installed == null) return null;
        // Locale.ROOT keeps case folding the same whatever the default locale is, so a Turkish
        // locale does not turn "I" into a dotless "ı".
        String queryFolded = query.toLowerCase(Locale.ROOT);
        for (String candidate : installed) {
            // An exact match means the trimmed candidate equals the query, so returning the query
            // returns the installed spelling.
            if (candidate != null && candidate.trim().equals(query)) return query;
        }
        for (String candidate : installed) {
            if (candidate == null) continue;
            String cand = candidate.trim();
            // Returns the installed spelling, for example " arial " configured against "Arial"
            // yields "Arial".
            if (cand.toLowerCase(Locale.ROOT).equals(queryFolded)) return cand;
        }
        return null;
    }

    /** A family name is only allowed into an inline style if it cannot terminate the style
     *  string or declaration: no quotes, backslash, braces, semicolon, colon, bang, @ or
     *  control characters. Null is not a valid name. */
    public static boolean isSafeFamilyName(String family) {
        if (family == null) return false;
        for (int i = 0; i < family.length(); i++) {
            char c = family.charAt(i);
            if (c == '"' || c == '\'' || c == '\\' || c == '{' || c == '}' || c == ';'
                    || c == ':' || c == '!' || c == '@' || c == '\n' || c == '\r'
                    || c == '\t' || Character.isISOControl(c)) return false;
        }
        return true;
    }
}

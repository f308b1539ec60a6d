package org.cyrafen.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

/**
 * 文件名合法性检查（按 Windows 规则，最严格的一方；其它系统上同样安全）。
 */
public final class FileNameValidator {

    /** Windows 保留设备名，带任何扩展名也不可用（"CON.jpg" 同样非法）。 */
    private static final Set<String> RESERVED = Set.of(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    /** 多数文件系统的单个文件名上限为 255 字节。 */
    private static final int MAX_BYTES = 255;

    private FileNameValidator() {
    }

    /**
     * Returns null when the name is usable, otherwise a short reason code: empty, dot-name,
     * illegal-char, trailing-dot-or-space, reserved-name or too-long.
     */
    public static String validate(String name) {
        if (name == null || name.isBlank()) return "empty";
        if (name.equals(".") || name.equals("..")) return "dot-name";
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Control characters and the nine characters Windows forbids; '/' also separates
            // paths everywhere else.
            if (c < 0x20 || "<>:\"/\\|?*".indexOf(c) >= 0) return "illegal-char";
        }
        char last = name.charAt(name.length() - 1);
        // Windows silently drops a trailing dot or space, so the file would get another name.
        if (last == '.' || last == ' ') return "trailing-dot-or-space";
        int dot = name.indexOf('.');
        String stem = (dot < 0 ? name : name.substring(0, dot)).trim().toUpperCase(Locale.ROOT);
        if (RESERVED.contains(stem)) return "reserved-name";
        if (name.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) return "too-long";
        return null;
    }
}

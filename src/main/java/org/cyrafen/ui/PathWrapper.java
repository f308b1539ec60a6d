/*
 * Inserts line breaks into long file paths, only after separators, so they fit narrow labels.
 */
package org.cyrafen.ui;

/**
 * 文件路径换行工具。
 *
 * <p><b>算法</b>：单遍扫 — 累计器 {@code seg} 每个字符 +1；在路径分隔符之后，若累计 ≥ {@code maxSegChars}
 * 且不是最后一个字符，则 append '\n' 并清零。path 为 null 时返回空串。
 */
public final class PathWrapper {

    private PathWrapper() {
    }

    public static String wrapPath(String path, int maxSegChars) {
        if (path == null || path.length() <= maxSegChars) {
            return path == null ? "" : path;
        }
        StringBuilder sb = new StringBuilder(path.length() + path.length() / maxSegChars);
        int seg = 0;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            sb.append(c);
            seg++;
            boolean sep = (c == '\\' || c == '/');
            // A break follows a separator only once the segment has reached maxSegChars and more
            // characters follow; e.g. "a/bc/def" with 3 gives "a/bc/" and "def" on two lines,
            // because at the first '/' the count is only 2.
            if (sep && i + 1 < path.length() && seg >= maxSegChars) {
                sb.append('\n');
                seg = 0;
            }
        }
        return sb.toString();
    }
}

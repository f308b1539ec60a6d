package org.cyrafen.ui;

/** 把过长的文本（如路径）截短到给定长度：保留开头与结尾，中间用省略号代替。 */
public final class TextShortener {
    private TextShortener() {}

    public static String shorten(String text, int maxChars) {
        if (text == null || text.length() <= maxChars) return text == null ? "" : text;
        // The ellipsis takes one character; the tail, which holds the file or folder name, gets
        // the larger half. For example ("abcdefghij", 5) gives "ab…ij".
        int keep = maxChars - 1;
        int head = keep / 2;
        int tail = keep - head;
        return text.substring(0, head) + "…" + text.substring(text.length() - tail);
    }
}

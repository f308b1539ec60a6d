/*
 * Turns milliseconds into clock text and drops partial seconds: 65,000 gives "01:05", and
 * 3,725,000 gives "1:02:05", with hours shown only when nonzero.
 */
package org.cyrafen.util;

public final class TimeFormatter {
    private TimeFormatter() {}

    public static String formatDuration(long ms) {
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) return hours + ":" + String.format("%02d:%02d", minutes, seconds);
        return String.format("%02d:%02d", minutes, seconds);
    }
}

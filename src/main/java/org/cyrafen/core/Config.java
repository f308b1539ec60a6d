package org.cyrafen.core;

/**
 * Runtime switches read from system properties.
 */
public final class Config {

    private Config() {
    }

    /**
     * ASS/SSA subtitles are drawn through libass unless {@code -Dcyrafen.libass.disable=true};
     * where libass cannot be loaded the subtitle decoder falls back to plain text anyway.
     */
    public static boolean isLibassEnabled() {
        return !Boolean.getBoolean("cyrafen.libass.disable");
    }
}

/*
 * Supplies the localized audio, subtitle and unknown labels and the locale that StreamUtils uses
 * when naming media tracks. register installs the single shared instance as its namer, and each
 * method reads the current I18n settings on every call, so a language change applies to names
 * produced afterwards.
 */
package org.cyrafen.ui;

import java.util.Locale;

import org.cyrafen.I18n;
import org.cyrafen.String.metadata.StreamUtils;

/** UI-side localized names for media tracks. */
public final class TrackNameLocalizer implements StreamUtils.TrackNamer {
    private static final TrackNameLocalizer INSTANCE = new TrackNameLocalizer();
    private TrackNameLocalizer() {}
    public static void register() {
        StreamUtils.setNamer(INSTANCE);
    }

    @Override public String audioTrackName(int ordinal) {
        return I18n.formatMessage("preview.track.audioN", ordinal);
    }

    @Override public String subtitleTrackName(int ordinal) {
        return I18n.formatMessage("preview.track.subtitleN", ordinal);
    }

    @Override public String unknownLabel() {
        return I18n.translate("common.lang.unknown");
    }

    @Override public Locale getLocale() {
        // The locale is built from the configured language code each time it is requested.
        return Locale.forLanguageTag(I18n.configuredCode());
    }
}

/*
 * Error kinds passed to PlayerListener.onError: a generic failure or corrupt media.
 */
package org.cyrafen.floatplayer;

/** 播放错误类型。 */
public enum PlaybackError {
    GENERIC,
    CORRUPT
}

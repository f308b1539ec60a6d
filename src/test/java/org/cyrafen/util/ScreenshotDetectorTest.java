/*
 * Calls ScreenshotDetector.isScreenshot with a name, a path and a pixel size, and checks which
 * combinations count as screenshots.
 */
package org.cyrafen.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScreenshotDetectorTest {

    @Test
    void screenshotsAreKnownByNameFolderOrScreenSize() {
        assertTrue(ScreenshotDetector.isScreenshot("Screenshot_20240101-101010.png", "/home/a/Pictures/x.png", 0, 0));
        assertTrue(ScreenshotDetector.isScreenshot("IMG_1.png", "/sdcard/DCIM/Screenshots/IMG_1.png", 0, 0));
        // A screen pixel count counts only with a screen-like name.
        assertTrue(ScreenshotDetector.isScreenshot("my screen.png", "/p/my screen.png", 1920, 1080));
        // The same 1920x1080 size as the screen-like case is refused for an ordinary photo name.
        assertFalse(ScreenshotDetector.isScreenshot("holiday.jpg", "/p/holiday.jpg", 1920, 1080));
    }
}

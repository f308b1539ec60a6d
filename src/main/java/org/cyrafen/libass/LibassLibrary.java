package org.cyrafen.libass;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;

import org.cyrafen.util.Log;

/**
 * Loads the system libass once: "ass" (libass.so / libass.so.9 on Linux, e.g. Debian's libass9
 * package), then the Windows name libass-9.dll. A failed load is remembered and logged once, and
 * {@link #get()} then returns null.
 */
public final class LibassLibrary {

    private static final String[] NAMES = {"ass", "libass.so.9", "libass-9"};

    private static LibassLibrary instance;
    private static boolean failed;

    private final NativeLibrary library;

    private LibassLibrary(NativeLibrary library) {
        this.library = library;
    }

    /** The loaded library, or null when libass is not installed. */
    public static synchronized LibassLibrary get() {
        if (instance != null || failed) return instance;
        for (String name : NAMES) {
            try {
                instance = new LibassLibrary(NativeLibrary.getInstance(name));
                Log.info(() -> "[Libass] 已加载: " + instance.library.getFile());
                return instance;
            } catch (UnsatisfiedLinkError ignored) {
                // next name
            }
        }
        failed = true;
        Log.warn(() -> "[Libass] 未找到 libass（Linux: 安装 libass9；Windows: libass-9.dll），ASS 字幕按纯文本显示");
        return null;
    }

    public NativeLibrary nativeLibrary() {
        return library;
    }

    Function function(String name) {
        return library.getFunction(name);
    }
}

// Stand-in for the jextract binding org.libraw.nativ.libraw_h (from LibRawFX), which no registry
// here serves. A hand-written java.lang.foreign binding of only the seven LibRaw C functions that
// util/LibRawNative and RawDecoder call, over the system LibRaw (Debian: libraw20 / libraw-dev).
// Symbols are looked up in libraries already System.load-ed by this class loader, then in the
// default lookup, as the jextract output does; LibRawNative.load() loads the library first.
package org.libraw.nativ;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

public final class libraw_h {

    private static final Linker LINKER = Linker.nativeLinker();
    private static final SymbolLookup SYMBOL_LOOKUP =
            SymbolLookup.loaderLookup().or(LINKER.defaultLookup());

    private libraw_h() {
    }

    private static MemorySegment find(String name) {
        return SYMBOL_LOOKUP.find(name)
                .orElseThrow(() -> new UnsatisfiedLinkError("unresolved symbol: " + name));
    }

    private static MethodHandle handle(String name, FunctionDescriptor fd) {
        return LINKER.downcallHandle(find(name), fd);
    }

    /**
     * Unchecked exceptions and errors pass through unchanged here, and other throwables become
     * IllegalStateException. jextract-generated bindings instead wrap any Throwable from
     * invokeExact in an AssertionError.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) return r;
        if (t instanceof Error e) throw e;
        return new IllegalStateException(t);
    }

    // Handles are built on first use, after LibRawNative has loaded the library.
    private static final class Init {
        static final MethodHandle H = handle("libraw_init",
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
    }
    private static final class OpenFile {
        static final MethodHandle H = handle("libraw_open_file",
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
    }
    private static final class Unpack {
        static final MethodHandle H = handle("libraw_unpack",
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
    }
    private static final class Process {
        static final MethodHandle H = handle("libraw_dcraw_process",
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
    }
    private static final class MakeMemImage {
        static final MethodHandle H = handle("libraw_dcraw_make_mem_image",
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
    }
    private static final class ClearMem {
        static final MethodHandle H = handle("libraw_dcraw_clear_mem",
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
    }
    private static final class Close {
        static final MethodHandle H = handle("libraw_close",
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
    }

    /** libraw_data_t *libraw_init(unsigned int flags) */
    public static MemorySegment libraw_init(int flags) {
        try { return (MemorySegment) Init.H.invokeExact(flags); } catch (Throwable t) { throw rethrow(t); }
    }

    /** int libraw_open_file(libraw_data_t *, const char *) */
    public static int libraw_open_file(MemorySegment lr, MemorySegment fileName) {
        try { return (int) OpenFile.H.invokeExact(lr, fileName); } catch (Throwable t) { throw rethrow(t); }
    }

    /** int libraw_unpack(libraw_data_t *) */
    public static int libraw_unpack(MemorySegment lr) {
        try { return (int) Unpack.H.invokeExact(lr); } catch (Throwable t) { throw rethrow(t); }
    }

    /** int libraw_dcraw_process(libraw_data_t *) */
    public static int libraw_dcraw_process(MemorySegment lr) {
        try { return (int) Process.H.invokeExact(lr); } catch (Throwable t) { throw rethrow(t); }
    }

    /** libraw_processed_image_t *libraw_dcraw_make_mem_image(libraw_data_t *, int *errc) */
    public static MemorySegment libraw_dcraw_make_mem_image(MemorySegment lr, MemorySegment errc) {
        try { return (MemorySegment) MakeMemImage.H.invokeExact(lr, errc); } catch (Throwable t) { throw rethrow(t); }
    }

    /** void libraw_dcraw_clear_mem(libraw_processed_image_t *) */
    public static void libraw_dcraw_clear_mem(MemorySegment img) {
        try { ClearMem.H.invokeExact(img); } catch (Throwable t) { throw rethrow(t); }
    }

    /** void libraw_close(libraw_data_t *) */
    public static void libraw_close(MemorySegment lr) {
        try { Close.H.invokeExact(lr); } catch (Throwable t) { throw rethrow(t); }
    }

    public static MemorySegment libraw_init$address() { return find("libraw_init"); }
    public static MemorySegment libraw_open_file$address() { return find("libraw_open_file"); }
    public static MemorySegment libraw_unpack$address() { return find("libraw_unpack"); }
    public static MemorySegment libraw_dcraw_process$address() { return find("libraw_dcraw_process"); }
    public static MemorySegment libraw_dcraw_make_mem_image$address() { return find("libraw_dcraw_make_mem_image"); }
    public static MemorySegment libraw_dcraw_clear_mem$address() { return find("libraw_dcraw_clear_mem"); }
    public static MemorySegment libraw_close$address() { return find("libraw_close"); }
}

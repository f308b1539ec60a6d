// Stand-in for the jextract struct accessor org.libraw.nativ.libraw_processed_image_t (LibRawFX's
// binding, not served by any registry here): the layout of LibRaw's C struct
// { enum type; ushort height, width, colors, bits; unsigned data_size; unsigned char data[]; },
// the same in LibRaw 0.20 and 0.21 on every 64-bit platform.
package org.libraw.nativ;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

public final class libraw_processed_image_t {

    private static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("type"),
            ValueLayout.JAVA_SHORT.withName("height"),
            ValueLayout.JAVA_SHORT.withName("width"),
            ValueLayout.JAVA_SHORT.withName("colors"),
            ValueLayout.JAVA_SHORT.withName("bits"),
            ValueLayout.JAVA_INT.withName("data_size"),
            MemoryLayout.sequenceLayout(1, ValueLayout.JAVA_BYTE).withName("data"));

    private libraw_processed_image_t() {
    }

    public static StructLayout layout() { return LAYOUT; }

    private static long off(String name) {
        return LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement(name));
    }

    public static int type(MemorySegment s) { return s.get(ValueLayout.JAVA_INT, off("type")); }
    public static short height(MemorySegment s) { return s.get(ValueLayout.JAVA_SHORT, off("height")); }
    public static short width(MemorySegment s) { return s.get(ValueLayout.JAVA_SHORT, off("width")); }
    public static short colors(MemorySegment s) { return s.get(ValueLayout.JAVA_SHORT, off("colors")); }
    public static short bits(MemorySegment s) { return s.get(ValueLayout.JAVA_SHORT, off("bits")); }
    public static int data_size(MemorySegment s) { return s.get(ValueLayout.JAVA_INT, off("data_size")); }

    /** The pixel bytes that follow the header, data_size long. */
    public static MemorySegment data(MemorySegment s) {
        return s.asSlice(off("data"), Integer.toUnsignedLong(data_size(s)));
    }
}

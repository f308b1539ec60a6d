/*
 * Copies the decoder's current output image into a caller-supplied buffer packed at width * 4
 * bytes per row, leaving dst flipped and ready to read.
 */
package org.cyrafen.float_.decode;

import java.nio.ByteBuffer;

import org.cyrafen.String.HwAccelDecoder;
import org.cyrafen.util.Log;

final class FrameCopier {
    void copyFrame(HwAccelDecoder dec, ByteBuffer dst, boolean logFirstDiag) {
        ByteBuffer src = dec.getOutByteBuffer();
        int stride = dec.getOutStride();
        int width = dec.getOutputWidth();
        int height = dec.getOutputHeight();
        int rowBytes = width * 4;

        if (logFirstDiag) {
            int loggedStride = stride;
            int neededBytes = Math.abs(stride) * height;
            int capacity = src.capacity();
            Log.info(() -> "[VideoDecodePump][DIAG-COPY] 首帧拷贝: actual=" + width + "x" + height
                    + " stride=" + loggedStride + " expStride=" + rowBytes + " needed=" + neededBytes
                    + " srcCap=" + capacity
                    + " mode=" + (Math.abs(loggedStride) == rowBytes ? "bulk" : "row-by-row"));
        }

        dst.clear();
        // With no row padding the whole source, from 0 to capacity, goes over in one put, so dst
        // must hold the source's full capacity.
        if (Math.abs(stride) == rowBytes) {
            src.position(0);
            src.limit(src.capacity());
            dst.put(src);
        } else {
            for (int row = 0; row < height; row++) {
                // Example: width 1920 gives rowBytes 7680; with stride 7936, row r is read from r
                // * 7936 and its 256 padding bytes are skipped. A negative stride is used by its
                // magnitude, so rows are read in memory order.
                int rowStart = row * Math.abs(stride);
                src.limit(rowStart + rowBytes);
                src.position(rowStart);
                dst.put(src);
            }
            // Puts the source's position and limit back to 0 and capacity after the per-row
            // limits.
            src.clear();
        }
        dst.flip();
    }
}

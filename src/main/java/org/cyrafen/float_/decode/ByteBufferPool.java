/*
 * Recycles direct ByteBuffers. acquire hands out the first pooled buffer that is large enough and
 * otherwise allocates a new direct buffer. release clears a buffer and keeps it while fewer than
 * maxRetained are held. All pool access goes through synchronized methods, and the atomic counters
 * feed the hit, miss and outstanding figures.
 */
package org.cyrafen.float_.decode;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

public final class ByteBufferPool {
    private final int maxRetained;

    private final ArrayDeque<ByteBuffer> pool = new ArrayDeque<>();

    private final AtomicInteger acquireCount = new AtomicInteger();
    private final AtomicInteger releaseCount = new AtomicInteger();
    private final AtomicInteger hitCount = new AtomicInteger();
    private final AtomicInteger missCount = new AtomicInteger();

    public ByteBufferPool(int maxRetained) {
        this.maxRetained = maxRetained;
    }

    public synchronized ByteBuffer acquire(int neededCapacity) {
        ByteBuffer buf;
        // Buffers too small for the request are polled and dropped rather than put back, so one
        // large request can empty the pool.
        while ((buf = pool.pollFirst()) != null) {
            if (buf.capacity() >= neededCapacity) {
                hitCount.incrementAndGet();
                acquireCount.incrementAndGet();
                buf.clear();
                return buf;
            }
        }
        missCount.incrementAndGet();
        acquireCount.incrementAndGet();
        return ByteBuffer.allocateDirect(neededCapacity);
    }

    public synchronized void release(ByteBuffer buffer) {
        if (buffer == null) return;
        releaseCount.incrementAndGet();
        buffer.clear();
        // A maxRetained of zero or less retains nothing, and buffers released past the limit are
        // left for the garbage collector.
        if (maxRetained > 0 && pool.size() < maxRetained) {
            pool.addLast(buffer);
        }
    }

    public synchronized void clear() {
        pool.clear();
    }

    /**
     * Every release is counted, including buffers the pool did not retain or never handed out, so
     * this figure can go negative.
     */
    public int getOutstanding() {
        return acquireCount.get() - releaseCount.get();
    }

    public int getHitCount() {
        return hitCount.get();
    }

    public int getMissCount() {
        return missCount.get();
    }

    public synchronized String statsSummary() {
        return "hit=" + hitCount.get()
                + " miss=" + missCount.get()
                + " outstanding=" + getOutstanding()
                + " pooled=" + pool.size();
    }
}

/*
 * Bounded FIFO of packet entries shared by producer and consumer threads, with all state guarded
 * by one lock. Offers block in 20 ms waits while the queue is full. They are refused once the
 * queue is closed, or when the entry's generation differs from the current one, so setGeneration
 * turns away stale producers, including those already waiting. poll and drain free space and wake
 * blocked producers.
 */
package org.cyrafen.float_.decode;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class PacketQueue {

    public record Entry(ByteBuffer buffer, long ptsUs, int generation) {
        public ByteBuffer getBuffer() { return buffer; }

        public long getPtsUs() { return ptsUs; }

        public int getGeneration() { return generation; }
    }

    public enum PushResult {
        OK,

        CLOSED,

        STALE
    }

    private final int capacity;
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private final Object lock = new Object();
    private boolean closed;
    private int generation;

    public PacketQueue(int capacity) {
        // Capacities below 1 become 1, so a zero or negative capacity can never block every offer
        // on an empty queue.
        this.capacity = Math.max(1, capacity);
    }

    public PushResult offer(Entry entry) throws InterruptedException {
        return offer(entry, null);
    }

    public PushResult offer(Entry entry, Runnable onWaitTick) throws InterruptedException {
        while (true) {
            synchronized (lock) {
                if (closed) return PushResult.CLOSED;
                // Checked on every pass, so an entry waiting for room returns STALE as soon as
                // setGeneration moves on.
                if (entry.getGeneration() != generation) return PushResult.STALE;
                if (entries.size() < capacity) {
                    entries.addLast(entry);
                    lock.notifyAll();
                    return PushResult.OK;
                }
                lock.wait(20);
            }

            // The tick runs outside the lock, once per wait, so callers can do work between
            // retries without holding the lock against other threads.
            if (onWaitTick != null) onWaitTick.run();
        }
    }

    public void setGeneration(int newSerial) {
        synchronized (lock) {
            this.generation = newSerial;
            lock.notifyAll();
        }
    }

    public Entry poll() {
        synchronized (lock) {
            Entry e = entries.pollFirst();
            if (e != null) lock.notifyAll();
            return e;
        }
    }

    public Entry peek() {
        synchronized (lock) {
            return entries.peekFirst();
        }
    }

    public boolean headMatches(int gen) {
        synchronized (lock) {
            Entry e = entries.peekFirst();
            return e != null && e.getGeneration() == gen;
        }
    }

    public List<Entry> drain() {
        synchronized (lock) {
            ArrayList<Entry> out = new ArrayList<>(entries);
            entries.clear();
            lock.notifyAll();
            return out;
        }
    }

    /**
     * Closing does not clear entries, so poll, peek and drain still return whatever was queued.
     */
    public void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    public int size() {
        synchronized (lock) { return entries.size(); }
    }
}

/*
 * Runs one render pass per run call: it takes at most one decoded frame from the frame queue,
 * paces it against the host's master clock and hands it to the host to present and upload. It
 * first waits out cancellation and buffering, discards a frame whose generation no longer matches
 * the host's, and treats the first frame of a new generation as a seek's first frame, shown with
 * no skipping, dropping or waiting. Later frames may be advanced past by dropStale, dropped when
 * far behind, or delayed when early. lastGeneration, lastSyncState, lastStatus and lastLogMs are
 * plain fields carried from one run to the next.
 */
package org.cyrafen.float_.decode;

import java.nio.ByteBuffer;

import org.cyrafen.String.HwAccelDecoder;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

public final class FrameScheduler implements Runnable {
    public interface PumpHost {
        HwAccelDecoder getDecoder();
        boolean isClosed();
        boolean isCancelled();
        int getGeneration();
        boolean isBuffering();
        long getMasterClock(long fallbackPtsUs);
        long getMaxDelay();
        boolean isRunning();
        void uploadFrame(ByteBuffer buf, int generation);
        void presentFrame(int generation, long ptsUs);
        int getSyncState();
        void setStatus(String status);
        long[] getCounters();
    }

    /**
     * A frame no more than 2 ms ahead of the clock counts as due.
     */
    private static final long LATE_TOLERANCE_US = 2000;
    /**
     * A frame more than 10 ms behind the clock (delta below -10000 µs) is a candidate for
     * dropping.
     */
    private static final long EARLY_LIMIT_US = -10000;
    /**
     * Upper bound on the polling wait for one frame, 2.5 s.
     */
    private static final long MAX_WAIT_US = 2_500_000;

    private final PumpHost host;
    private final PacketQueue frameQueue;
    private final ByteBufferPool framePool;
    @SuppressWarnings("unused")
    private final int queueCapacity;

    private int lastGeneration = Integer.MIN_VALUE;
    /**
     * Starts at -2 so the first state read counts as a change unless the host reports -2.
     */
    private int lastSyncState = -2;
    private String lastStatus = "";
    private long lastLogMs;

    private final FrameDurationEstimator clock = new FrameDurationEstimator();

    private final RenderStats stats;

    public FrameScheduler(PumpHost host, PacketQueue frameQueue, ByteBufferPool framePool, int queueCapacity) {
        this.host = host;
        this.frameQueue = frameQueue;
        this.framePool = framePool;
        this.queueCapacity = queueCapacity;
        this.stats = new RenderStats(host, queueCapacity);
    }

    @Override
    public void run() {
        PacketQueue.Entry entry = null;
        long stageStart = 0;
        long waitSleepNs = 0;
        try {
            // Cancellation is polled every 20 ms and buffering every 5 ms; closing ends the pass
            // either way.
            while (host.isCancelled() && !host.isClosed()) {
                Thread.sleep(20);
            }
            if (host.isClosed()) {
                return;
            }
            while (host.isBuffering() && !host.isClosed()) {
                Thread.sleep(5);
            }
            if (host.isClosed()) {
                return;
            }
            stageStart = System.nanoTime();

            int qSize = frameQueue.size();
            stats.recordQueueDepth(qSize);

            entry = frameQueue.poll();
            if (entry == null) {
                return;
            }

            // Returning with entry still set lets the finally block give its buffer back to the
            // pool.
            if (entry.getGeneration() != host.getGeneration()) {
                return;
            }

            int gen = entry.getGeneration();
            // Also true for the very first frame, since lastGeneration starts at
            // Integer.MIN_VALUE.
            boolean isSeekFirstFrame = gen != lastGeneration;
            if (isSeekFirstFrame) {
                lastGeneration = gen;
            }

            if (!isSeekFirstFrame) {
                entry = dropStale(entry, gen);
            }

            long framePtsUs = entry.getPtsUs();
            clock.onFrame(framePtsUs, gen);
            long audioClockUs = host.getMasterClock(framePtsUs);
            // Positive means the frame is early. Example: pts 1,000,000 against clock 1,015,000
            // gives -15,000, past the -10,000 limit.
            long deltaUs = framePtsUs - audioClockUs;

            if (!isSeekFirstFrame) {
                if (deltaUs < EARLY_LIMIT_US) {
                    // A late frame is dropped only while headMatches(gen) holds; otherwise it is
                    // still presented and counted as a keep-alive.
                    if (frameQueue.headMatches(gen)) {
                        stats.recordLateFrame();
                        return;
                    }
                    stats.recordKeepAlive();
                }
                if (deltaUs > 0) {
                    // Deltas up to capUs, derived from the host's max delay, are slept in one go;
                    // larger ones use the polling loop, which rechecks closing, cancellation,
                    // generation and the clock at every step.
                    long capUs = clock.computeCapUs(host.getMaxDelay());
                    long waitStartNs = System.nanoTime();
                    if (deltaUs > capUs) {
                        long waitedUs = 0;
                        while (true) {
                            if (host.isClosed() || host.isCancelled()) {
                                return;
                            }
                            if (host.getGeneration() != gen) {
                                return;
                            }
                            long remaining = framePtsUs - host.getMasterClock(framePtsUs);
                            if (remaining <= LATE_TOLERANCE_US) {
                                break;
                            }
                            // After 2.5 s of waiting the frame is presented anyway; the log is
                            // limited to one line per 2 s.
                            if (waitedUs >= MAX_WAIT_US) {
                                long now = System.currentTimeMillis();
                                if (now - lastLogMs > 2000) {
                                    lastLogMs = now;
                                    long waitedMs = waitedUs / 1000;
                                    long remainMs = remaining / 1000;
                                    Log.info(() -> "[FFmpegPlayer][DIAG-SYNC] 已等主钟 " + waitedMs +
                                            "ms 仍未到点（还差 " + remainMs + "ms）→ 先上屏避免冻屏");
                                }
                                break;
                            }
                            // Example: remaining 50,000 µs with 2,490,000 already waited gives a
                            // step of 10,000, so a 10 ms sleep. The sleep is at least 1 ms, and
                            // waitedUs adds the nominal step, not measured time.
                            long step = Math.min(20_000, Math.min(remaining, MAX_WAIT_US - waitedUs));
                            Thread.sleep(Math.max(1, step / 1000));
                            waitedUs += step;
                        }
                    } else {
                        // Example: 15,500 µs early sleeps 15 ms, since the division truncates.
                        Thread.sleep(deltaUs / 1000);
                    }
                    waitSleepNs = System.nanoTime() - waitStartNs;
                }
            }

            // Rechecked after any sleep, since the host may have closed or stopped meanwhile.
            if (host.isClosed() || host.isCancelled() || !host.isRunning()) {
                return;
            }

            host.presentFrame(gen, framePtsUs);

            int state = host.getSyncState();
            // The status is cleared when the sync state changes, or on the first frame of a new
            // generation other than 0.
            if (state != lastSyncState) {
                lastSyncState = state;
                clearStatus();
            } else if (isSeekFirstFrame && gen != 0) {
                clearStatus();
            }

            // Subtitle text is looked up only for non-negative states, and setStatus is called
            // only when the text changes.
            if (state >= 0) {
                String text = host.getDecoder().lookupSubtitle(framePtsUs);
                if (!text.equals(lastStatus)) {
                    lastStatus = text;
                    host.setStatus(text);
                }
            }

            host.uploadFrame(entry.getBuffer(), gen);
            // The buffer now belongs to the host, so clearing entry keeps the finally block from
            // releasing it.
            entry = null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executing thread can still see it.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            CrashHandler.handleFatal(t);
            if (!host.isClosed()) {
                Log.warn(() -> "[FFmpegPlayer] 渲染任务异常: " + t.getMessage());
            }
        } finally {
            if (entry != null) {
                framePool.release(entry.getBuffer());
            }
            // Runs on every exit path; stageStart is still 0 when the pass ended before polling
            // the queue.
            stats.recordTask(stageStart, waitSleepNs);
        }
    }

    private void clearStatus() {
        lastStatus = "";
        host.setStatus("");
    }

    /**
     * Advances past queued frames that are already due, so the frame returned is the latest due
     * one and each frame skipped has its buffer released. If the current frame is more than 2 ms
     * ahead, it is returned unchanged.
     */
    private PacketQueue.Entry dropStale(PacketQueue.Entry entry, int gen) {
        long aheadFirst = entry.getPtsUs() - host.getMasterClock(entry.getPtsUs());
        if (aheadFirst > LATE_TOLERANCE_US) {
            return entry;
        }
        int skipped = 0;
        PacketQueue.Entry next;
        while ((next = frameQueue.peek()) != null) {
            // Entries of another generation are polled and released as they are met.
            if (next.getGeneration() != gen) {
                PacketQueue.Entry stale = frameQueue.poll();
                if (stale != null) {
                    framePool.release(stale.getBuffer());
                }
                // If poll returned a different entry than peek saw, the queue changed in between,
                // so advancing stops.
                if (stale != next) {
                    break;
                }
                continue;
            }
            long ahead = next.getPtsUs() - host.getMasterClock(next.getPtsUs());
            if (ahead > LATE_TOLERANCE_US) {
                break;
            }
            PacketQueue.Entry polled = frameQueue.poll();
            // Same check for a same-generation entry; an unexpected entry is released and the
            // current frame is kept.
            if (polled != next) {
                if (polled != null) {
                    framePool.release(polled.getBuffer());
                }
                break;
            }
            // The frame being replaced is released before next takes its place.
            framePool.release(entry.getBuffer());
            entry = next;
            skipped++;
        }
        if (skipped > 0) {
            int n = skipped;
            stats.recordP6Advance(skipped);
            Log.info(() -> "[FFmpegPlayer][DIAG-DROP] 追帧推进 " + n + " 帧（丢到最后一个已到点帧）");
        }
        return entry;
    }
}

/*
 * Holds one stream's native packets in FIFO order behind a single lock, stamping each entry with
 * the generation and target that are current when it is pushed. Producers push, and a consumer
 * polls and then owns the packet. reset switches generation and frees queued packets; close frees
 * them and wakes blocked pollers. Byte and entry totals back the capacity check, and the counters
 * feed pending and describe.
 */
package org.cyrafen.floatplayer.decode;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.global.avcodec;

/**
 * 一路媒体（视频或音频）的包队列：装原生包，每个条目带入队时的代际（serial）与目标 PTS。
 * 全部状态由同一把锁保护；调用方可用 {@link #exceedsCap(long, int)} 判断是否超出容量。
 */
public final class StreamQueue {

    /** 一个包条目：原生包 + 所属代际 + 该代际目标 PTS。eos 条目 packet 为 null。 */
    public record Entry(AVPacket packet, int gen, long targetUs) {
        public boolean isEos() { return packet == null; }
    }

    private final String            name;
    private final Deque<Entry>      packets = new ArrayDeque<>();
    private final java.lang.Object  lock    = new java.lang.Object();
    /**
     * Sum of the non-negative sizes of queued packets; EOS entries add nothing.
     */
    private long                    bytes;          // 估算缓冲字节
    private boolean                 closed;
    // 代际 + 该代际目标 PTS（构造/reset 时设定，push 时写入每个条目）
    private int                     gen;
    private long                    targetUs;
    private long                    offered;        // 累计放入的条目数
    private long                    taken;          // 累计 poll 取出的条目数
    /**
     * Counts only real packets, since EOS entries have nothing to free.
     */
    private long                    freedHere;      // reset/close 时在本队列释放的包数

    public StreamQueue(String name, int initialGen, long initialTargetUs) {
        this.name = name;
        this.gen = initialGen;
        this.targetUs = initialTargetUs;
    }

    public enum PushResult { OK, CLOSED }

    /**
     * 放入一个已克隆包（null 表示 EOS）。已关闭时返回 CLOSED，包不入队。
     */
    public PushResult push(AVPacket cloned) {
        synchronized (lock) {
            if (closed) {
                return PushResult.CLOSED;
            }
            // 条目带上当前代际与 targetUs
            Entry entry = new Entry(cloned,gen, targetUs);
            packets.addLast(entry);
            if (cloned != null) {
                // A negative size counts as 0, so one packet cannot lower the total.
                bytes += Math.max(0L, cloned.size());
            }
            offered++;
            lock.notifyAll();
            return PushResult.OK;
        }
    }

    /**
     * 取出队首条目。{@code timeoutMs > 0} 最多等待该时长，{@code 0} 不等待，{@code < 0} 一直等到有包或关闭；
     * 超时、中断或已关闭且为空时返回 null。
     */
    public Entry poll(long timeoutMs) {
        synchronized (lock) {
            // Deadline in wall-clock milliseconds; a negative timeout uses Long.MAX_VALUE, so the
            // wait never times out.
            long deadlineNs = timeoutMs < 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() + timeoutMs;
            while (packets.isEmpty() && !closed) {
                if (timeoutMs == 0) {
                    return null;
                }
                // Recomputed after every wake-up, so a notify for an entry another poller took
                // does not restart the timeout; a 10 ms poll woken after 4 ms waits at most 6 ms
                // more.
                long waitMs = deadlineNs - System.currentTimeMillis();
                if (waitMs <= 0) {
                    return null;
                }
                try {
                    lock.wait(waitMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;   // 恢复中断标志并返回 null
                }
            }
            // Only a closed queue gets here empty.
            if (packets.isEmpty()) {
                return null;   // closed 且空
            }
            // Once the entry leaves the deque, freeing its packet falls to the caller.
            Entry entry = packets.pollFirst();
            if (entry.packet() != null) {
                bytes -= Math.max(0L, entry.packet().size());
            }
            taken++;
            return entry;
        }
    }

    /** 查看队首条目（不取走）。 */
    public Entry peek() {
        synchronized (lock) {
            return packets.peekFirst();
        }
    }

    /** 切换到新代际与目标 PTS，并释放队列中残留的原生包。 */
    public void reset(int newGen, long newTargetUs) {
        synchronized (lock) {
            // Entries pushed from now on carry the new generation and target.
            gen = newGen;
            targetUs = newTargetUs;
            Entry entry;
            while ((entry = packets.pollFirst()) != null) {
                if (entry.packet() != null) {
                    bytes -= Math.max(0L, entry.packet().size());
                    avcodec.av_packet_free(entry.packet());   // 显式释放原生内存
                    freedHere++;
                }
            }
            bytes = 0L;
        }
    }

    /** 关闭队列：释放所有残留包并唤醒等待者。重复调用无效。 */
    public void close() {
        synchronized (lock) {
            // A second close returns here, so close never frees a packet twice.
            if (closed) {
                return;
            }
            closed = true;
            Entry entry;
            while ((entry = packets.pollFirst()) != null) {
                if (entry.packet() != null) {
                    bytes -= Math.max(0L, entry.packet().size());
                    avcodec.av_packet_free(entry.packet());   // 显式释放原生内存
                    freedHere++;
                }
            }
            bytes = 0L;
            lock.notifyAll();   // 唤醒阻塞在 poll 中的线程
        }
    }

    public long   bytes() { synchronized (lock) { return bytes; } }
    public int    size()  { synchronized (lock) { return packets.size(); } }

    /**
     * 字节数或条目数任一超过上限即返回 true。
     */
    public boolean exceedsCap(long maxBytes, int maxPackets) {
        synchronized (lock) {
            // Strict comparison: a queue at exactly maxBytes or maxPackets is still within the
            // cap.
            return bytes > maxBytes || packets.size() > maxPackets;
        }
    }

    public int    gen()  { synchronized (lock) { return gen; } }
    public boolean isClosed() { synchronized (lock) { return closed; } }

    /** 滞留包数：放入 − 取走 − 本队列释放。 */
    public long pending() {
        synchronized (lock) {
            // For example, 10 pushed, 6 polled and 3 freed by reset or close leaves 1 still held.
            return offered - taken - freedHere;
        }
    }

    /** 状态描述，用于日志。 */
    public String describe() {
        synchronized (lock) {
            return name + "{packets=" + packets.size() + " bytes=" + bytes
                + " serial=" + gen + " targetUs=" + targetUs + " closed=" + closed
                + " offered=" + offered + " taken=" + taken + " freedHere=" + freedHere + "}";
        }
    }

    @Override
    public String toString() { return describe(); }
}

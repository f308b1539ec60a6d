package org.cyrafen.runtime;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.cyrafen.core.DurationCache;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.Log;

/**
 * 后台预热调度器：在空闲时对媒体条目做两件事——
 * ① 为时长未知的视频/音频补全时长；
 * ② 对图片调用哈希预热。
 * 处理过的条目记入探测集合，不再重复处理。
 *
 * 线程优先级 MIN，仅在无扫描任务且用户 5 秒无操作
 * （{@link IdleDetector#isIdleFor}）时工作；用户一动立即退让。
 */
public final class WarmupScheduler {

    /**
     * Created eagerly at class load; every caller shares this one scheduler and its probe records.
     */
    private static final WarmupScheduler INSTANCE = new WarmupScheduler();

    public static WarmupScheduler getInstance() { return INSTANCE; }

    // ==================== 状态 ====================
    private Thread worker;
    /**
     * Volatile because stop() writes it from another thread while the worker reads it in its
     * loops.
     */
    private volatile boolean running = false;
    private volatile boolean enabled = true;
    /**
     * A counter rather than a flag, so overlapping scans keep warmup paused until the last one
     * ends.
     */
    private final AtomicInteger scanCount = new AtomicInteger(0);
    private Supplier<List<PhotoItem>> itemSource;
    private Supplier<List<PhotoItem>> allItemsSupplier;
    private Consumer<PhotoItem> durationProber;
    private Predicate<PhotoItem> hashWarmer;
    /** Load probe set via {@link #setLoadProbe}; when null, warmup never pauses for load. */
    private IntSupplier loadProbe;
    /** Load strictly above this value counts as busy. */
    private static final int LOAD_THRESHOLD = 240;
    /** Persists warmed hashes; runs after a complete library scan and when the worker exits. */
    private Runnable flusher;
    /**
     * Concurrent set because reset() and forget() run on caller threads while the worker adds to
     * it. Membership uses PhotoItem equality.
     */
    private final Set<PhotoItem> probed =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    // ==================== 工作状态（按 lastList 引用判断是否一轮走完） ====================
    private List<PhotoItem> lastList;    // List from the last library scan
    private boolean fullRoundDone;                 // Whether the last library scan completed with nothing to do

    /**
     * Snapshot of probed.size() taken after work is done, kept only for the log lines.
     */
    private int doneCount = 0;

    /**
     * Volatile so cancelPending() reads the latest task. It is non-null only while the worker
     * waits on a duration probe.
     */
    private volatile Future<?> pendingProbe;

    // ==================== Config ====================

    /** Pause after each item that needed work in the main loop. */
    private static final long PROBE_GAP_MS = 100;
    /** Polling interval while paused, and the wait after a round that did work. */
    private static final long IDLE_POLL_MS = 1000;
    /** Idle threshold: the user must be inactive this long before work starts. */
    private static final long IDLE_CHECK_MS = 5000;
    private static final long ACTIVE_WINDOW_MS = IDLE_CHECK_MS;
    /** Pause after each item that needed work during a library scan. */
    private static final long ROUND_GAP_MS = 500;

    private WarmupScheduler() {}

    // ==================== Lifecycle ====================

    /**
     * 启动预热线程（幂等）。
     * @param durationProber 补全时长。
     * @param hashWarmer     哈希预热；返回 {@code true} 表示本条做了实际计算。
     */
    public void start(Supplier<List<PhotoItem>> itemSource,
                      Supplier<List<PhotoItem>> allItemsSupplier,
                      Consumer<PhotoItem> durationProber,
                      Predicate<PhotoItem> hashWarmer) {
        // A second call while running returns here and keeps the first set of callbacks.
        if (running) return;
        this.itemSource = itemSource;
        this.allItemsSupplier = allItemsSupplier;
        this.durationProber = durationProber;
        this.hashWarmer = hashWarmer;
        running = true;
        worker = new Thread(this::runLoop, "warmup");
        // Daemon, so this thread alone never keeps the JVM alive.
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
        Log.info(() -> "[WARMUP] 预热调度器已启动");
    }

    public void stop() {
        running = false;
        // The interrupt wakes the worker from pause(), so it exits without waiting out a full poll
        // interval. The finally block in runLoop still flushes.
        if (worker != null) worker.interrupt();
        Log.info(() -> "[WARMUP] 预热调度器已停止");
    }

    /**
     * Marks a scan task starting (+1) or ending (-1, floored at 0).
     * Warmup pauses while any scan task is running.
     */
    public void markScanning(boolean scanning) {
        // The floor in the else branch keeps a stray extra end from going negative. For example,
        // an extra end followed by a start leaves the count at 1 (busy), not 0.
        if (scanning) scanCount.incrementAndGet();
        else scanCount.updateAndGet(c -> c > 0 ? c - 1 : 0);
    }

    /** Whether a scan task is running. */
    private boolean isBusy() { return scanCount.get() > 0; }

    /** Enables or disables warmup. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.info(() -> "[WARMUP] 预热" + (enabled ? "已启用" : "已禁用"));
    }

    /** Whether the warm-up is currently enabled. */
    public boolean isEnabled() { return enabled; }

    // ==================== External idle pulse ====================

    /** User activity heartbeat. */
    public void pulse() { IdleDetector.getInstance().markActivity(); }

    /**
     * Sets the load probe; a value above {@link #LOAD_THRESHOLD} pauses warmup.
     */
    public void setLoadProbe(IntSupplier probe) {
        this.loadProbe = probe;
    }

    /** Whether the probed load exceeds the threshold (no probe → not under load). */
    private boolean isUnderLoad() {
        IntSupplier p = loadProbe;
        // Strictly greater: a reading of exactly 240 does not pause warmup.
        return p != null && p.getAsInt() > LOAD_THRESHOLD;
    }

    // ==================== Hash flush control ====================

    /**
     * Registers the hash flush callback.
     * The warmup thread runs it after a complete library scan and when the thread ends.
     */
    public void setFlusher(Runnable flusher) { this.flusher = flusher; }

    /** Runs the flusher, ignoring exceptions. */
    private void runFlusher() {
        Runnable f = flusher;
        if (f != null) {
            // Failures are swallowed so a bad flush cannot end the scan loop or escape runLoop's
            // finally.
            try { f.run(); } catch (Exception ignored) {}
        }
    }

    // ==================== Reset probe record ====================

    /**
     * Clears the in-memory probe records so that everything is warmed again.
     * No files are touched.
     */
    public void reset() {
        probed.clear();
        doneCount = 0;
        // Cleared so the next scanLibrary call does not skip the unchanged library list.
        fullRoundDone = false;
    }

    /**
     * Removes the given items from {@link #probed} so they are processed again.
     * Pure memory operation; no cache is cleared.
     */
    public void forget(Collection<? extends PhotoItem> items) {
        if (items == null || items.isEmpty()) return;
        probed.removeAll(items);
    }

    // ==================== Main loop ====================

    private void runLoop() {
        // The finally block flushes on every exit, including a runtime exception from a callback.
        try {
            while (running && !Thread.currentThread().isInterrupted()) {
                // Disabled, scanning, or user not idle: wait and check again.
                if (!enabled || isBusy()
                        || !IdleDetector.getInstance().isIdleFor(IDLE_CHECK_MS)) {
                    pause(IDLE_POLL_MS);
                    continue;
                }
                List<PhotoItem> items = null;
                try {
                    items = itemSource.get();
                } catch (Exception e) {
                    Log.error(() -> "[WARMUP] 获取预热条目失败: " + e.getMessage(), e);
                }
                boolean noItems = (items == null || items.isEmpty()) ? true : false;
                boolean changed = false;
                if (!noItems) {
                    boolean processedAny = false;
                    for (var item : items) {
                        // Conditions are re-checked before each item, so user activity stops the
                        // pass after at most one item.
                        if (!running || Thread.currentThread().isInterrupted()
                                || !enabled || isBusy()
                                || !IdleDetector.getInstance().isIdleFor(IDLE_CHECK_MS)) {
                            break;
                        }
                        // Already-probed items do not set processedAny. If every item was probed,
                        // the library scan runs.
                        if (probed.contains(item)) continue;
                        // Load stops the pass. If nothing was processed yet, the library scan is
                        // tried, and it also stops on load.
                        if (isUnderLoad()) break;
                        boolean did = probeItem(item);
                        if (did) {
                            changed = true;
                            pause(PROBE_GAP_MS);
                        }
                        // Set even when probeItem did no real work, which suppresses the library
                        // scan this round.
                        processedAny = true;
                    }
                    if (!processedAny) noItems = true;
                }
                if (changed) {
                    doneCount = probed.size();
                    Log.info(() -> "[WARMUP] 预热完成: done=" + doneCount);
                }
                // No current item was processed: fall back to a background scan of the whole library.
                if (noItems && enabled && !isBusy()
                        && IdleDetector.getInstance().isIdleFor(IDLE_CHECK_MS)) {
                    changed |= scanLibrary();
                }
                // After real work, wait 1 s before the next round. Otherwise wait 5 s.
                pause(changed ? IDLE_POLL_MS : IDLE_CHECK_MS);
            }
        } finally {
            runFlusher();
        }
    }

    /**
     * Processes one item: fills in a missing duration for video/audio and runs the hash warmer for images.
     * The item is then marked in {@link #probed}.
     * @return whether any real work was done.
     */
    private boolean probeItem(PhotoItem item) {
        boolean did = false;
        // A duration of zero or less is treated as unknown.
        if ((item.video() || item.audio()) && item.durationMs() <= 0) {
            try {
                pendingProbe = DurationCache.getParseExecutor().submit(
                        () -> durationProber.accept(item));
                // Blocks the worker until the probe ends. A failure or cancellation leaves did
                // false.
                pendingProbe.get();
                pendingProbe = null;
                did = true;
            } catch (Exception ignored) {
                pendingProbe = null;
            }
        }
        if (hashWarmer != null && item.image()) {
            try {
                // The warmer returns true only when it actually computed something.
                if (hashWarmer.test(item)) did = true;
            } catch (Exception ignored) {}
        }
        // Failed items are marked too, so they are not retried until forget() or reset().
        probed.add(item);   // marked whether or not work was done
        return did;
    }

    /**
     * Background scan of the whole library, probing every item not yet in {@link #probed}.
     * @return whether any item needed work.
     */
    private boolean scanLibrary() {
        if (allItemsSupplier == null) return false;
        List<PhotoItem> all;
        try {
            all = allItemsSupplier.get();
        } catch (Exception e) {
            Log.warn(() -> "[WARMUP] 获取全库条目失败: " + e.getMessage());
            return false;
        }
        if (all == null || all.isEmpty()) return false;
        // Same list as last time and the last full round found nothing to do: skip.
        if (all == lastList && fullRoundDone) return false;
        {
            List<PhotoItem> finalAll = all;
            // Counts only media still lacking a duration. Images are not counted, so a scan that
            // only warms hashes logs no start line.
            long miss = all.stream()
                    .filter(i -> (i.video() || i.audio()) && i.durationMs() <= 0 && !probed.contains(i)).count();
            if (miss > 0)
                Log.info(() -> "[WARMUP] 后台库扫描开始: 全库=" + finalAll.size()
                        + " 未探测=" + miss + " done=" + probed.size());
        }
        boolean changed = false, interrupted = false;
        int probes = 0;
        for (var item : all) {
            if (!running || Thread.currentThread().isInterrupted()) { interrupted = true; break; }
            if (!enabled || isBusy()
                    || !IdleDetector.getInstance().isIdleFor(IDLE_CHECK_MS)) {
                cancelPending();
                interrupted = true;
                Log.info(() -> "[WARMUP] 用户活跃/状态变化，暂停库扫描");
                break;
            }
            if (probed.contains(item)) continue;
            if (isUnderLoad()) { interrupted = true; break; }   // load above threshold: stop this round
            if ((item.video() || item.audio()) && item.durationMs() <= 0) {
                String name = item.path().getFileName().toString();
                Log.info(() -> "[WARMUP] 探测: " + name);
            }
            // Items that needed no work are passed over without the 500 ms gap.
            if (!probeItem(item)) continue;
            changed = true;
            probes++;
            pause(ROUND_GAP_MS);    // yield between entries
            // Checked again after the 500 ms gap, so the user never waits on more than one further
            // item.
            if (!IdleDetector.getInstance().isIdleFor(IDLE_CHECK_MS)) {
                cancelPending();
                interrupted = true;
                Log.info(() -> "[WARMUP] 用户活跃，立即暂停库扫描");
                break;
            }
        }
        // Flushes only after a complete round, so an interrupted pass saves nothing here.
        if (!interrupted) runFlusher();  // persist hashes after a complete round
        lastList = all;
        // A round with work leaves this false, so the next call repeats the round. Once a repeat
        // finds nothing to do, later calls with the same list return early.
        fullRoundDone = !interrupted && !changed;   // complete round with nothing left to do
        if (changed) {
            doneCount = probed.size();
            final int fp = probes;
            Log.info(() -> "[WARMUP] 后台库扫描一轮完成: done=" + doneCount + " 本轮补全=" + fp);
        }
        return changed;
    }

    /** Cancels an in-flight duration probe. */
    private void cancelPending() {
        var f = pendingProbe;
        // cancel(true) interrupts the thread running the prober, if it has started.
        if (f != null && !f.isDone()) f.cancel(true);
    }

    private void pause(long ms) {
        // Restores the interrupt flag so the caller's loop condition sees it and exits.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}

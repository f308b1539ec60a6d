/*
 * Wraps a Runnable with a priority and a global creation sequence, so a priority queue runs higher
 * priorities first and, among equal priorities, earlier-created tasks first. compareTo and the
 * ORDER comparator apply the same rule, and ORDER also accepts plain Runnables. run catches and
 * logs whatever the wrapped task throws, so nothing escapes to the thread running it.
 */
package org.cyrafen.util;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

public final class PriorityTask implements Runnable, Comparable<PriorityTask> {
    public static final int BACKGROUND_PRIORITY = 0;
    public static final int DEFAULT_PRIORITY = 100;

    private static final AtomicLong SEQUENCE_COUNTER = new AtomicLong();

    private final int priority;
    private final long sequence;
    private final Runnable delegate;

    public PriorityTask(int priority, Runnable delegate) {
        this.priority = priority;
        // getAndIncrement hands each task a distinct, increasing number even across threads, which
        // keeps equal-priority tasks in creation order.
        this.sequence = SEQUENCE_COUNTER.getAndIncrement();
        this.delegate = delegate;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public void run() {
        try {
            delegate.run();
        } catch (Throwable t) {
            try {
                Log.error(() -> "[PV-PRIO] 优先级任务异常（已拦截，不杀 worker）: " + t, t);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public int compareTo(PriorityTask o) {
        // The arguments are swapped so that a larger priority compares as smaller and leaves a
        // min-ordered queue first: priority 100 comes before 0.
        int priorityResult = Integer.compare(o.priority, priority);
        if (priorityResult != 0) {
            return priorityResult;
        }
        return Long.compare(sequence, o.sequence);
    }

    public static final Comparator<Runnable> ORDER = (a, b) -> {
        int prioA = priorityOf(a);
        int prioB = priorityOf(b);
        int priorityResult = Integer.compare(prioB, prioA);
        if (priorityResult != 0) {
            return priorityResult;
        }
        return Long.compare(sequenceOf(a), sequenceOf(b));
    };

    /**
     * A plain Runnable counts as DEFAULT_PRIORITY with sequence Long.MAX_VALUE, so it runs after
     * every PriorityTask of priority 100 and ties with other plain Runnables.
     */
    private static int priorityOf(Runnable r) {
        return (r instanceof PriorityTask)
                ? ((PriorityTask) r).priority
                : DEFAULT_PRIORITY;
    }

    private static long sequenceOf(Runnable r) {
        return (r instanceof PriorityTask)
                ? ((PriorityTask) r).sequence
                : Long.MAX_VALUE;
    }
}

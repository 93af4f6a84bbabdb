package com.zalbeno;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Background-work helper, so blocking work (such as calls to the Zalbeno
 * API) does not run on the calling thread.
 *
 * <p>Two planes:
 * - {@link #io} runs independent tasks in parallel, one virtual thread each.
 * - {@link #later} is a single daemon thread for delayed one-shot tasks.
 *
 * <p>Every task is guarded so a failure is logged instead of propagating.
 */
public final class Async {

    /**
     * Static-only helper; the private constructor blocks instances.
     */
    private Async() {}

    /** Virtual-thread-per-task pool for I/O. */
    private static final ExecutorService IO =
            Executors.newThreadPerTaskExecutor(
                    Thread.ofVirtual().name("zalbeno-io-", 0).factory());

    /** One shared daemon thread for delayed tasks. */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "zalbeno-scheduler");
                // Daemon, so a pending delayed task never keeps the JVM alive at shutdown.
                t.setDaemon(true);
                return t;
            });

    /** Run a blocking I/O task off the calling thread. */
    public static void io(String what, Runnable task) {
        // Each task gets its own virtual thread, so one slow call never queues another behind it.
        IO.execute(() -> guard(what, task));
    }

    /** Run a task after a delay, off the calling thread. */
    public static ScheduledFuture<?> later(String what, long delayMs, Runnable task) {
        // Because guard catches everything, the returned future completes normally even when the
        // task fails.
        return SCHEDULER.schedule(() -> guard(what, task), delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Catches Throwable, Errors included, and only logs it with the label.
     */
    private static void guard(String what, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            // Swallow so a single bad task can't kill its thread or the executor.
            ZalbenoMod.LOGGER.warn("Zalbeno task failed: {}", what, t);
        }
    }
}

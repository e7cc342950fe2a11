/*
 * Runs background work on three process-wide executors whose threads are all daemon threads, so
 * they never keep the JVM alive. A cached pool runs immediate tasks. One scheduler only waits out
 * delays and then hands each task to that pool. A separate single thread runs its own delayed
 * tasks one after another.
 */
package com.jalsania.sdk.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

    /**
     * Starts a new thread whenever all threads are busy and reuses idle ones. Tasks never queue
     * behind each other here, and idle threads end after a minute.
     */
    private static final ExecutorService GLOBAL_EXECUTOR =
            Executors.newCachedThreadPool(daemonFactory("global"));

    /**
     * Only waits out the delays of executeDelay; the tasks themselves run on the global executor.
     */
    private static final ScheduledExecutorService DELAY_SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(daemonFactory("delay"));

    private static final ScheduledExecutorService SINGLE_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(daemonFactory("single"));

    public static void executeByGlobalExecutor(Runnable task) {
        GLOBAL_EXECUTOR.execute(task);
    }

    /**
     * The delay thread only hands the task on, so a long task never delays the start of another
     * delayed task.
     */
    public static void executeDelay(final Runnable task, long delay, TimeUnit unit) {
        DELAY_SCHEDULER.schedule(new Runnable() {
            @Override
            public void run() {
                GLOBAL_EXECUTOR.execute(task);
            }
        }, delay, unit);
    }

    /**
     * Tasks given here run one at a time, in the order their delays end.
     */
    public static void runOnSingleThreadDelay(Runnable task, long delayMillis) {
        SINGLE_EXECUTOR.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static ThreadFactory daemonFactory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Names read like ThreadUtils-global-3. Each factory has its own counter, so
                // numbering starts at 1 per executor.
                Thread thread = new Thread(r, "ThreadUtils-" + name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}

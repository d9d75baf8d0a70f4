/*
 * Process-wide holder of two thread pools, both created when the class loads: an unbounded cached
 * pool for immediate work and a scheduled pool with five core threads for delayed work. The static
 * execute and schedule methods give direct access to them.
 */
package com.syrifen.qrlib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Executor {

    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    ScheduledExecutorService mScheduledThreadPool = Executors.newScheduledThreadPool(5);

    private static Executor ourInstance = new Executor();

    public static Executor getInstance() {
        return ourInstance;
    }

    private Executor() {
    }

    public ExecutorService getCachedThreadPool() {
        return cachedThreadPool;
    }

    public ScheduledExecutorService getScheduledThreadPool() {
        return mScheduledThreadPool;
    }


    /**
     * The returned ScheduledFuture is discarded, so the task cannot be cancelled through this
     * method.
     */
    public static void schedule(Runnable runnable, int delay, TimeUnit timeUnit) {
        getInstance().getScheduledThreadPool().schedule(runnable, delay, timeUnit);
    }

    public static void execute(Runnable runnable) {
        getInstance().getCachedThreadPool().execute(runnable);
    }

}

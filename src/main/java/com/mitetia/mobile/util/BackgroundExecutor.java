/*
 * Runs every task on one shared scheduler thread, so tasks run one at a time in order of their due
 * times; a long task delays all later ones, and a delay of zero or less runs as soon as the thread
 * is free.
 */
package com.mitetia.mobile.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Executor that runs tasks on a background thread.
 */
public class BackgroundExecutor {

    private final static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static void execute(Runnable runnable, int delayMillis) {
        executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}

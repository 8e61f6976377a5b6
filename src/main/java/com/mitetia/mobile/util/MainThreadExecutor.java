/*
 * Shares one eagerly created executor that runs each submitted task on the Android main thread.
 */
package com.mitetia.mobile.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executor that posts tasks to the main thread.
 */
public class MainThreadExecutor implements Executor {

    private final static MainThreadExecutor instance = new MainThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static MainThreadExecutor getInstance() {
        return instance;
    }
    @Override
    public void execute(Runnable runnable) {
        // Returns immediately; the task runs later on the main looper, even if posted from it.
        handler.post(runnable);
    }
}

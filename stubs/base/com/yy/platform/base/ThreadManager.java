package com.yy.platform.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 * One background network thread, so sends go one at a time, and the main thread.
 */
public class ThreadManager {
    private static final ExecutorService netWork = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "netWork");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void executeOnNetWorkThread(Runnable task) {
        netWork.execute(task);
    }

    public static void executeOnMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}

/*
 * Holds one process-wide cached thread pool, created lazily under the class lock, on which
 * executNet runs each task; idle threads are reused and new ones start as needed.
 */
package com.y2w.av.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool that network work runs on.
 */
public class AVThread {

    private static AVThread threadPool;

    private final ExecutorService netPool = Executors.newCachedThreadPool();

    public static synchronized AVThread getThreadPool() {
        if (threadPool == null) {
            threadPool = new AVThread();
        }
        return threadPool;
    }

    public void executNet(Runnable runnable) {
        netPool.execute(runnable);
    }
}

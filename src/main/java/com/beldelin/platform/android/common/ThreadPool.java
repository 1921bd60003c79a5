/*
 * A one-constant enum gives a single thread-safe pool, created on first use. The cached pool
 * starts threads as needed and reuses idle ones.
 */
package com.beldelin.platform.android.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's background threads: server calls run here and call their listeners here. */
public enum ThreadPool {
    INSTANCE;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}

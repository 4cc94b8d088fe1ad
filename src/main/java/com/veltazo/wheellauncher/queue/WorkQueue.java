/*
 * Lazily created singleton around a single-thread executor.
 */
package com.veltazo.wheellauncher.queue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Process-wide queue that runs submitted work one task at a time, in order, on a single
 * background thread.
 */
public class WorkQueue {

    private static WorkQueue instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private WorkQueue() {
    }

    /**
     * Synchronized so that two threads calling this first at the same moment cannot create two
     * queues, each with its own worker thread.
     */
    public static synchronized WorkQueue getInstance() {
        if (instance == null) {
            instance = new WorkQueue();
        }
        return instance;
    }

    public <T> Future<T> submit(Callable<T> task) {
        // The returned Future yields the task's result or the exception it threw; anything
        // submitted after it waits until it is done.
        return executor.submit(task);
    }
}

/*
 * Stand-in for the maker's concurrency library, which can't be had here: a small working
 * replacement with only the members that Back end calls.
 */
package com.vallator.concurrent.rejection;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Makes the submitting thread wait for room in the executor's queue instead of dropping the task;
 * once the executor is shut down, the task is rejected.
 */
public class BackPressurePolicy implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        if (executor.isShutdown()) {
            throw new RejectedExecutionException("Executor is shut down");
        }
        try {
            executor.getQueue().put(task);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException("Interrupted while waiting for room in the queue", ex);
        }
    }
}

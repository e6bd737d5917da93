package com.zendalor.platform;

/**
 * Cancellation handle for a scheduled platform task, free of any knowledge of
 * the underlying scheduler.
 */
public interface TaskHandle {

    /**
     * Cancels the task.
     */
    void cancel();

    /**
     * {@code true} once the task has been cancelled.
     */
    boolean isCancelled();
}

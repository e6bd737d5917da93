/*
 * Wraps a Paper ScheduledTask behind TaskHandle: cancel and isCancelled pass straight to the held
 * task, which the constructor refuses to take as null.
 */
package com.zendalor.platform.paper;

import com.zendalor.platform.TaskHandle;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;

/** The {@link TaskHandle} of a task Paper's schedulers hold. */
public final class PaperTaskHandle implements TaskHandle {

    private final ScheduledTask task;

    public PaperTaskHandle(final ScheduledTask task) {
        this.task = Objects.requireNonNull(task, "task");
    }

    @Override
    public void cancel() {
        task.cancel();
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }
}

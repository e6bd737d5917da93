// Stand-in for the Paper server (a host program) written so ZendaLor can run here: a task on the main thread.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

/** A task run on the main thread after a delay in ticks, once or every period ticks. */
public class TickTask implements ScheduledTask {

    private final Object owner;
    private final Object entity;
    private final Consumer<TickTask> body;
    private final Runnable retired;
    private final long delay;
    private final long period;
    private volatile long nextTick;
    private volatile boolean cancelled;
    private volatile boolean running;
    private volatile boolean done;

    /**
     * @param owner  the plug-in the task belongs to
     * @param entity the entity the task follows, or null
     * @param delay  ticks before the first run (at least one)
     * @param period ticks between runs, or 0 or less for a single run
     */
    public TickTask(Object owner, Object entity, Consumer<TickTask> body, Runnable retired, long delay, long period) {
        this.owner = owner;
        this.entity = entity;
        this.body = body;
        this.retired = retired;
        this.delay = Math.max(1, delay);
        this.period = period;
    }

    public Object owner() {
        return owner;
    }

    public Object entity() {
        return entity;
    }

    Consumer<TickTask> body() {
        return body;
    }

    Runnable retired() {
        return retired;
    }

    long nextTick() {
        return nextTick;
    }

    void firstRunAt(long now) {
        nextTick = now + delay;
    }

    void begin() {
        running = true;
    }

    void finish(long now) {
        running = false;
        if (period > 0 && !cancelled) {
            nextTick = now + period;
        } else {
            done = true;
        }
    }

    /** Marks the task retired; true when it had not yet finished, so its retired callback runs. */
    boolean retire() {
        if (done || cancelled) {
            return false;
        }
        cancelled = true;
        return true;
    }

    public boolean isRepeating() {
        return period > 0;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isDone() {
        return done;
    }

    /** Cancels the task; true when it was still to run. */
    public boolean cancelTask() {
        boolean pending = !cancelled && !done;
        cancelled = true;
        return pending;
    }

    @Override
    public void cancel() {
        cancelTask();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the async scheduler's pool.
package standin.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs async tasks on a pool; delays and periods are kept by a timer that hands each run to the pool. */
public final class AsyncPool {

    private final Logger log;
    private final ExecutorService pool;
    private final ScheduledExecutorService timer;
    private final AtomicInteger inFlight = new AtomicInteger();
    private final Map<TickTask, Future<?>> timed = new ConcurrentHashMap<>();
    private final Set<TickTask> live = ConcurrentHashMap.newKeySet();

    public AsyncPool(Logger log) {
        this.log = log;
        this.pool = Executors.newCachedThreadPool(daemons("Async Task Thread"));
        this.timer = Executors.newSingleThreadScheduledExecutor(daemons("Async Timer"));
    }

    private static ThreadFactory daemons(String name) {
        AtomicInteger count = new AtomicInteger();
        return work -> {
            Thread thread = new Thread(work, name + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Runs a plain piece of work on the pool. */
    public void execute(Runnable work) {
        inFlight.incrementAndGet();
        try {
            pool.execute(() -> {
                try {
                    work.run();
                } catch (Throwable e) {
                    log.log(Level.SEVERE, "Error running an async task", e);
                } finally {
                    inFlight.decrementAndGet();
                }
            });
        } catch (RuntimeException rejected) {
            inFlight.decrementAndGet();
            throw rejected;
        }
    }

    /** Starts the task now (delay 0), after delay, and every period when period is above 0. */
    public TickTask schedule(TickTask task, long delay, long period, TimeUnit unit) {
        live.add(task);
        if (delay <= 0 && period <= 0) {
            execute(() -> runOnce(task));
            return task;
        }
        // Delays and periods run on the wall clock through the timer here, whereas Paper starts
        // async tasks from its main-thread tick loop, so a stalled tick does not hold these runs
        // back.
        Runnable fire = () -> execute(() -> runOnce(task));
        Future<?> future = period > 0
                ? timer.scheduleAtFixedRate(fire, Math.max(0, delay), period, unit)
                : timer.schedule(fire, Math.max(0, delay), unit);
        timed.put(task, future);
        return task;
    }

    private void runOnce(TickTask task) {
        if (task.isCancelled()) {
            live.remove(task);
            return;
        }
        task.begin();
        try {
            task.body().accept(task);
        } finally {
            task.finish(0);
            if (task.isDone() || task.isCancelled()) {
                live.remove(task);
                Future<?> future = timed.remove(task);
                if (future != null) {
                    future.cancel(false);
                }
            }
        }
    }

    public void cancel(TickTask task) {
        task.cancelTask();
        live.remove(task);
        Future<?> future = timed.remove(task);
        if (future != null) {
            future.cancel(false);
        }
    }

    public void cancelOwned(Object owner) {
        live.stream().filter(task -> task.owner() == owner).toList().forEach(this::cancel);
    }

    /** True when no async work is running or waiting to start. */
    public boolean idle() {
        return inFlight.get() == 0;
    }

    public void shutdown() {
        timer.shutdownNow();
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

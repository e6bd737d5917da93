// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the main thread and its 20-tick loop.
package standin.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One thread running 20 ticks a second. Each tick runs the work handed over since the last one, then
 * every scheduled task that is due (global-region, region and entity tasks alike).
 */
public final class MainThread {

    public static final long TICK_MILLIS = 50;

    private final Thread thread;
    private final Logger log;
    private final ConcurrentLinkedQueue<Runnable> handed = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<TickTask> tasks = new ConcurrentLinkedQueue<>();
    private volatile long tick;
    private volatile boolean running = true;

    public MainThread(Logger log) {
        this.log = Objects.requireNonNull(log, "log");
        this.thread = new Thread(this::loop, "Server thread");
        this.thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    public boolean isMainThread() {
        return Thread.currentThread() == thread;
    }

    public long currentTick() {
        return tick;
    }

    /** Runs the work on the main thread at the next tick. */
    public void execute(Runnable work) {
        handed.add(Objects.requireNonNull(work, "work"));
    }

    /** Schedules a task: first run after delay ticks (at least one), then every period ticks when period > 0. */
    public TickTask schedule(TickTask task) {
        task.firstRunAt(tick);
        tasks.add(task);
        return task;
    }

    /** Cancels every task owned by the owner. */
    public void cancelOwned(Object owner) {
        tasks.forEach(task -> cancelIf(task, owner));
    }

    private static void cancelIf(TickTask task, Object owner) {
        if (task.owner() == owner) {
            task.cancelTask();
        }
    }

    /** Entity tasks of a retired entity run their retired callback instead. */
    public void retire(Object entity) {
        run(() -> {
            for (TickTask task : tasks) {
                if (entity.equals(task.entity()) && task.retire() && task.retired() != null) {
                    run(task.retired(), "a retired callback");
                }
            }
        });
    }

    /** Runs the call on the main thread and waits for its result (directly when already on it). */
    public <T> T call(Callable<T> work) {
        if (isMainThread() || !thread.isAlive()) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    public void run(Runnable work) {
        call(() -> {
            work.run();
            return null;
        });
    }

    /** Waits until n more ticks have run. */
    public void awaitTicks(long n) {
        if (isMainThread()) {
            throw new IllegalStateException("the main thread cannot wait for its own ticks");
        }
        long target = tick + n;
        while (tick < target && thread.isAlive()) {
            sleep(5);
        }
    }

    /** True when nothing is waiting to be run at the next tick. */
    public boolean isRunning() {
        return thread.isAlive();
    }

    public boolean handedEmpty() {
        return handed.isEmpty();
    }

    /** Waits (at most the timeout) until work handed to the main thread has all run. */
    public boolean awaitHanded(long timeoutMillis) {
        if (isMainThread()) {
            return handed.isEmpty();
        }
        CompletableFuture<Void> marker = new CompletableFuture<>();
        execute(() -> marker.complete(null));
        try {
            marker.get(timeoutMillis, TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            return false;
        }
    }

    public void halt() {
        running = false;
        if (!isMainThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick++;
            runHanded();
            runDue();
            next += TimeUnit.MILLISECONDS.toNanos(TICK_MILLIS);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                sleep(TimeUnit.NANOSECONDS.toMillis(wait));
            } else {
                next = System.nanoTime();
            }
        }
    }

    private void runHanded() {
        // Work handed over while this tick runs it waits for the next tick, except when handed by
        // the work itself in a chain, which also waits; only what was there at the start runs.
        int count = handed.size();
        for (int i = 0; i < count && running; i++) {
            Runnable work = handed.poll();
            if (work == null) {
                break;
            }
            run(work::run, "a task");
        }
    }

    private void runDue() {
        long now = tick;
        List<TickTask> due = new ArrayList<>();
        for (Iterator<TickTask> it = tasks.iterator(); it.hasNext();) {
            TickTask task = it.next();
            if (task.isCancelled() || task.isDone()) {
                it.remove();
            } else if (task.nextTick() <= now) {
                due.add(task);
            }
        }
        for (TickTask task : due) {
            if (!running || task.isCancelled()) {
                continue;
            }
            task.begin();
            run(() -> task.body().accept(task), "a scheduled task");
            task.finish(now);
        }
    }

    private void run(Runnable work, String what) {
        try {
            work.run();
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Error running " + what + " on the main thread", e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

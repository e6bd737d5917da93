package com.zendalor.storage;

import com.zendalor.platform.PluginLog;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The {@link Database} implementation: one SQLite connection, driven by one thread.
 */
public final class SqliteDatabase implements Database {

    private static final String THREAD_NAME = "bcc-db";
    private static final long CLOSE_TIMEOUT_SECONDS = 10;

    private final Connection connection;
    private final Executor executor;
    private final PluginLog log;
    /**
     * Volatile so a close on one thread is seen by a later close on another.
     */
    private volatile boolean closed;

    SqliteDatabase(Connection connection, Executor executor, PluginLog log) {
        this.connection = Objects.requireNonNull(connection, "connection");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Opens the database file and starts the thread that will drive it.
     *
     * @return a ready-to-use database; the caller must {@link #close()} it
     * @throws DataAccessException if the file cannot be opened or configured
     */
    public static SqliteDatabase open(Path file, PluginLog log) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(log, "log");

        Connection connection = new SqliteConnectionFactory(file, log).open();
        // One thread owns the one connection: jobs run strictly in submission order and never
        // overlap, which is what makes sharing a single Connection and its autocommit state
        // workable.
        ExecutorService executor = Executors.newSingleThreadExecutor(SqliteDatabase::newDatabaseThread);
        return new SqliteDatabase(connection, executor, log);
    }

    private static Thread newDatabaseThread(Runnable task) {
        Thread thread = new Thread(task, THREAD_NAME);
        // Daemon so a database that is never closed does not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public <T> CompletableFuture<T> query(SqlFunction<Connection, T> work) {
        Objects.requireNonNull(work, "work");
        return submit("query", work);
    }

    @Override
    public CompletableFuture<Void> execute(SqlConsumer<Connection> work) {
        Objects.requireNonNull(work, "work");
        CompletableFuture<Void> future = new CompletableFuture<>();
        dispatch(future, "execute", () -> {
            work.accept(connection);
            // Completed inside the task, so a failure in accept reaches dispatch's catch and fails
            // the future instead.
            future.complete(null);
        });
        return future;
    }

    @Override
    public <T> CompletableFuture<T> transaction(SqlFunction<Connection, T> work) {
        Objects.requireNonNull(work, "work");
        // The wrapper runs on the database thread, so commit or rollback happens before the next
        // queued job touches the connection.
        return submit("transaction", target -> runTransactional(target, work));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;

        // Queued work finishes before the connection closes. After shutdown, new work is refused
        // and its future fails through dispatch rather than running against a closed connection.
        drain();

        try {
            connection.close();
        } catch (SQLException fault) {
            log.severe("could not close the database connection cleanly", fault);
        }
    }

    /**
     * Queues {@code work} and completes the future with whatever it produces.
     */
    private <T> CompletableFuture<T> submit(String what, SqlFunction<Connection, T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        dispatch(future, what, () -> future.complete(work.apply(connection)));
        return future;
    }

    /**
     * Queues {@code task}, translating every failure into a completion. The one place a {@link
     * SQLException} becomes a {@link DataAccessException}.
     */
    private void dispatch(CompletableFuture<?> future, String what, SqlTask task) {
        try {
            executor.execute(new QueuedTask(future, what, () -> {
                try {
                    task.run();
                } catch (SQLException fault) {
                    // The future is completed on the database thread, so dependent stages attached
                    // without an executor also run there.
                    future.completeExceptionally(new DataAccessException(what + " failed", fault));
                } catch (RuntimeException fault) {
                    future.completeExceptionally(fault);
                }
            }));
        } catch (RejectedExecutionException rejected) {
            // The executor refused the task, e.g. after close(): report it on the future rather than
            // throwing at the caller.
            future.completeExceptionally(
                    new DataAccessException(what + " was refused: the database is closed", rejected));
        }
    }

    private <T> T runTransactional(Connection target, SqlFunction<Connection, T> work) throws SQLException {
        // Saved and put back in finally, because the connection outlives this job.
        boolean previousAutoCommit = target.getAutoCommit();
        target.setAutoCommit(false);
        try {
            T value = work.apply(target);
            target.commit();
            return value;
        } catch (SQLException | RuntimeException fault) {
            // The original fault is rethrown even if rollback fails; a rollback failure is only
            // logged.
            rollback(target, fault);
            throw fault;
        } finally {
            restoreAutoCommit(target, previousAutoCommit);
        }
    }

    private void rollback(Connection target, Throwable cause) {
        try {
            target.rollback();
        } catch (SQLException fault) {
            log.severe("could not roll back after " + cause.getMessage(), fault);
        }
    }

    private void restoreAutoCommit(Connection target, boolean previous) {
        try {
            target.setAutoCommit(previous);
        } catch (SQLException fault) {
            // Every job shares this connection, so leaving it wrong would affect the next one.
            log.severe("could not restore autocommit after a transaction", fault);
        }
    }

    private void drain() {
        // Only an ExecutorService can be shut down and awaited; with a plain Executor, close skips
        // straight to closing the connection.
        if (!(executor instanceof ExecutorService service)) {
            return;
        }
        service.shutdown();
        try {
            // Waits up to 10 seconds for queued and running work before abandoning it.
            if (!service.awaitTermination(CLOSE_TIMEOUT_SECONDS, java.util.concurrent.TimeUnit.SECONDS)) {
                log.warn("database work was still running after " + CLOSE_TIMEOUT_SECONDS
                        + "s; abandoning it and closing anyway");
                abandon(service.shutdownNow());
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller, then abandons queued work.
            Thread.currentThread().interrupt();
            abandon(service.shutdownNow());
        }
    }

    /** Fails the future of each job that never started, so no caller waits on it forever. */
    private static void abandon(List<Runnable> unstarted) {
        for (Runnable task : unstarted) {
            if (task instanceof QueuedTask queued) {
                queued.future().completeExceptionally(
                        new DataAccessException(queued.what() + " was abandoned: the database closed first"));
            }
        }
    }

    /** A queued job together with the future it completes, so close can fail that future if it never runs. */
    private record QueuedTask(CompletableFuture<?> future, String what, Runnable body) implements Runnable {
        @Override
        public void run() {
            body.run();
        }
    }

    /** A unit of database work that may throw {@link SQLException}. */
    @FunctionalInterface
    private interface SqlTask {
        void run() throws SQLException;
    }
}

/*
 * Checks that a query still queued when close() runs on an already interrupted thread fails with
 * DataAccessException instead of leaving its future forever incomplete.
 */
package com.zendalor.storage;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zendalor.platform.paper.JulPluginLog;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Closing the database while work is still queued. */
class SqliteDatabaseTest {

    @TempDir
    Path dir;

    @Test
    void workAbandonedByAnInterruptedCloseFailsInsteadOfHanging() throws Exception {
        SqliteDatabase database =
                SqliteDatabase.open(dir.resolve("court.db"), new JulPluginLog(Logger.getAnonymousLogger()));
        CountDownLatch running = new CountDownLatch(1);
        // Blocks on a latch nobody counts down, holding the worker until close() interrupts it, so
        // the next query stays queued.
        database.query(connection -> {
            running.countDown();
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException closing) {
                // close() interrupts the running job when it gives up waiting
            }
            return null;
        });
        CompletableFuture<Integer> queued = database.query(connection -> 1);
        // Ensures the blocker is running before close(), so the second query has not started.
        running.await();

        Thread.currentThread().interrupt();
        database.close();
        // Clears the flag so the timed get below is not cut short by it.
        Thread.interrupted();

        ExecutionException failure = assertThrows(ExecutionException.class, () -> queued.get(5, TimeUnit.SECONDS));
        assertInstanceOf(DataAccessException.class, failure.getCause());
    }
}

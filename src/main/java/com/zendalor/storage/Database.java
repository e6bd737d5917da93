package com.zendalor.storage;

import java.sql.Connection;
import java.util.concurrent.CompletableFuture;

/**
 * Runs database work off the caller's thread.
 *
 * <p>All access is serialized through a single dedicated thread per connection.
 */
public interface Database {

    /**
     * Runs {@code work} on the database thread and completes with its result.
     */
    <T> CompletableFuture<T> query(SqlFunction<Connection, T> work);

    /** Like {@link #query} for statements with no result. */
    CompletableFuture<Void> execute(SqlConsumer<Connection> work);

    /**
     * Runs {@code work} inside a transaction: it commits if {@code work} returns, rolls back if it
     * throws.
     */
    <T> CompletableFuture<T> transaction(SqlFunction<Connection, T> work);

    /** Drains queued work and closes the connection. Later calls are a no-op. */
    void close();
}

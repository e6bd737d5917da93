package com.zendalor.storage;

import java.sql.SQLException;

/**
 * A {@link java.util.function.Function} that may throw {@link SQLException}, so DAO code never wraps
 * every statement in the same try/catch. Whatever it throws becomes a {@link DataAccessException} on
 * the {@link java.util.concurrent.CompletableFuture} it was submitted to.
 */
@FunctionalInterface
public interface SqlFunction<T, R> {

    /**
     * Does the work.
     *
     * @throws SQLException if the statement fails
     */
    R apply(T target) throws SQLException;
}

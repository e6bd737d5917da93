package com.zendalor.storage;

import java.sql.SQLException;

/**
 * A {@link java.util.function.Consumer} that may throw {@link SQLException} — the void sibling of
 * {@link SqlFunction}, for database work whose result is "it happened".
 */
@FunctionalInterface
public interface SqlConsumer<T> {

    /**
     * Does the work.
     *
     * @throws SQLException if the statement fails
     */
    void accept(T target) throws SQLException;
}

package com.zendalor.storage;

/**
 * A storage fault: a statement, a connection or a migration that failed.
 *
 * <p>Unchecked, so it can cross the lambdas and futures the database work runs in.
 */
public final class DataAccessException extends RuntimeException {

    public DataAccessException(final String message) {
        super(message);
    }

    public DataAccessException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

package com.zendalor.bootstrap;

/**
 * A startup failure an operator can read and fix. The plugin reports its message and disables
 * itself.
 */
public final class StartupException extends RuntimeException {

    public StartupException(final String message) {
        super(message);
    }

    public StartupException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

package com.zendalor.util;

import com.zendalor.platform.PluginLog;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.jspecify.annotations.Nullable;

/**
 * Plumbing for the module's fire-and-forget work, where nothing ever looks at the future again.
 * Nobody joins those; without an exceptional-completion handler the failure never enters the
 * server log at all.
 *
 * <p>{@link #logFailures} is the approved handler: it routes the (unwrapped) cause through
 * {@link PluginLog#severe} and deliberately swallows it so the chain stays well-behaved.
 */
public final class Futures {

    /**
     * An already-completed future carrying {@code cause}, for reporting problems through the
     * future rather than by throwing.
     */
    public static <T> CompletableFuture<T> failed(Throwable cause) {
        Objects.requireNonNull(cause, "cause");
        return CompletableFuture.failedFuture(cause);
    }

    /**
     * Attaches a handler that logs a failure to {@code log} with {@code message} and yields
     * {@code null}; successes pass through unchanged. The returned future completes normally once
     * the upstream completes, so fan-out chains never stall on a swallowed cause.
     */
    public static <T extends @Nullable Object> CompletableFuture<@Nullable T> logFailures(
            CompletableFuture<T> future, PluginLog log, String message) {
        Objects.requireNonNull(future, "future");
        Objects.requireNonNull(log, "log");
        Objects.requireNonNull(message, "message");
        // handle runs on both outcomes. Returning null turns a failure into a normal null
        // completion for stages chained on the returned future. The original future stays failed.
        return future.handle((value, error) -> {
            if (error != null) {
                // Logs the unwrapped cause, so the stack trace shows the real error.
                log.severe(message, unwrap(error));
                return null;
            }
            return value;
        });
    }

    /** {@link #logFailures(CompletableFuture, PluginLog, String)} for the common fan-out shape where the value itself is unused. */
    public static <T extends @Nullable Object> void fireAndForget(
            CompletableFuture<T> future, PluginLog log, String message) {
        // The returned future is dropped. The handler is still attached, so failures are still
        // logged.
        logFailures(future, log, message);
    }

    // Completion wrappers (CompletionException et al.) hide the real cause a maintainer needs to see.
    private static Throwable unwrap(Throwable error) {
        // Only a CompletionException that carries a cause is unwrapped. Anything else is logged as
        // received.
        if (error instanceof CompletionException wrapper && wrapper.getCause() != null) {
            return wrapper.getCause();
        }
        return error;
    }
}

package com.zendalor.integration.discord;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task after a delay. Kept functional so callers can supply their own scheduling.
 */
@FunctionalInterface
public interface WebhookScheduler {

  void schedule(Runnable task, Duration delay);

  /** A scheduler that runs delayed tasks on {@code executor}; negative delays run at once. */
  static WebhookScheduler on(Executor executor) {
    Objects.requireNonNull(executor, "executor");
    // toMillis drops any sub-millisecond part and Math.max turns a negative delay into zero. A
    // delay of -3 seconds therefore runs the task at once on executor.
    return (task, delay) ->
        CompletableFuture.delayedExecutor(
                Math.max(0L, delay.toMillis()), TimeUnit.MILLISECONDS, executor)
            .execute(task);
  }
}

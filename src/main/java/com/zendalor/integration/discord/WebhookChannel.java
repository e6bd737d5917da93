package com.zendalor.integration.discord;

import com.zendalor.platform.PluginLog;
import com.zendalor.util.Futures;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * The outbound pipe of one webhook channel: a rate limiter, a retry budget, and
 * the single-sender ordering that makes both possible.
 *
 * Posting in parallel only earns a 429 that then has to be backed off for, so
 * requests go one at a time, and the rest of this class is bookkeeping about a
 * pipeline that is never more than one request deep.
 *
 * Nothing blocks. A request is sent asynchronously, its waits become
 * {@link WebhookScheduler#schedule scheduled} resumptions, and the caller that
 * handed the notice over returns at once.
 *
 * The queue is bounded. Beyond its capacity the <em>oldest</em> notice is
 * dropped.
 */
public final class WebhookChannel {
   /**
    * Each channel has its own queue of this size.
    */
   public static final int DEFAULT_CAPACITY = 64;
   /** At most this many sends in any {@link #WINDOW}. */
   public static final int BURST = 5;
   public static final Duration WINDOW = Duration.ofSeconds(2L);
   /** Used when a 429 carries no {@code retry_after} to go on. */
   public static final Duration DEFAULT_BACKOFF = Duration.ofSeconds(5L);
   /** One original attempt and two retries, after which the notice is counted lost. */
   public static final int MAX_ATTEMPTS = 3;

   private final String name;
   private final String url;
   private final WebhookTransport transport;
   private final WebhookScheduler scheduler;
   private final PluginLog log;
   private final Clock clock;
   private final int capacity;

   private final Object lock = new Object();
   private final Deque<WebhookChannel.Pending> queue = new ArrayDeque<>();
   /**
    * Send times still inside WINDOW, oldest first. Only touched under the lock.
    */
   private final Deque<Instant> recent = new ArrayDeque<>();

   /** {@code true} while a request is with Discord and its answer has not landed. */
   private boolean inFlight;
   /** {@code true} while a resume has been scheduled and not yet called back. */
   private boolean sleeping;
   /**
    * Cumulative for the channel's lifetime and never reset.
    */
   private long dropped;

   public WebhookChannel(
      String name, String url, WebhookTransport transport, WebhookScheduler scheduler, PluginLog log, Clock clock
   ) {
      this(name, url, transport, scheduler, log, clock, DEFAULT_CAPACITY);
   }

   public WebhookChannel(
      String name,
      String url,
      WebhookTransport transport,
      WebhookScheduler scheduler,
      PluginLog log,
      Clock clock,
      int capacity
   ) {
      this.name = Objects.requireNonNull(name, "name");
      this.url = Objects.requireNonNull(url, "url");
      this.transport = Objects.requireNonNull(transport, "transport");
      this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
      this.log = Objects.requireNonNull(log, "log");
      this.clock = Objects.requireNonNull(clock, "clock");
      // With a capacity of 0, post would call removeFirst on an empty queue and throw.
      if (capacity < 1) {
         throw new IllegalArgumentException("capacity must be at least 1, was " + capacity);
      }

      this.capacity = capacity;
   }

   /**
    * Queues a notice and kicks the pipeline. Never blocks and never throws on a
    * full queue; overflow is counted and logged instead.
    */
   public void post(WebhookMessage message) {
      Objects.requireNonNull(message, "message");
      // Serialised before taking the lock so the lock is held only for the queue update.
      String body = message.toJson();

      synchronized (lock) {
         // The request in flight is no longer in the queue, so it is never the one dropped. With
         // the default capacity, the 65th waiting notice evicts the first.
         if (queue.size() >= capacity) {
            queue.removeFirst();
            dropped++;
            log.warn(
               name + " webhook: the queue is full at " + capacity + " notices and Discord is not keeping up;"
                  + " the oldest was dropped (" + dropped + " lost so far)"
            );
         }

         queue.addLast(new WebhookChannel.Pending(body, 0));
      }

      // Pumped outside the lock. decide takes the lock itself, and the transport and scheduler are
      // always called unlocked.
      pump();
   }

   /** What is waiting to leave, not counting the request in flight. */
   public int queued() {
      synchronized (lock) {
         return queue.size();
      }
   }

   /** Notices lost to a full queue. */
   public long dropped() {
      synchronized (lock) {
         return dropped;
      }
   }

   /**
    * Blocks until the queue has emptied or the timeout passes, and reports which.
    * Meant for shutdown, so a dead webhook can stall it only for as long as the
    * caller allows. Returns {@code true} when nothing was left behind.
    */
   public boolean awaitDrain(Duration timeout) {
      Objects.requireNonNull(timeout, "timeout");
      // A negative timeout counts as zero. This uses nanoTime, not the injected clock, so it
      // measures real elapsed time.
      long deadline = System.nanoTime() + Math.max(0L, timeout.toNanos());

      synchronized (lock) {
         // Loops because a wakeup does not prove the queue is empty. decide calls notifyAll once
         // the queue is empty with nothing in flight or sleeping.
         while (inFlight || !queue.isEmpty()) {
            long left = deadline - System.nanoTime();
            if (left <= 0L) {
               log.warn(name + " webhook: " + queue.size() + " notice(s) were still waiting at shutdown");
               return false;
            }

            try {
               // timedWait releases the lock while it waits, so settle and pump can make progress.
               TimeUnit.NANOSECONDS.timedWait(lock, left);
            } catch (InterruptedException interrupted) {
               // Restores the interrupt flag for the caller and reports that the queue did not
               // drain.
               Thread.currentThread().interrupt();
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Hands the next notice to the transport, if there is one and the rate limit
    * allows it, otherwise schedules a resumption and steps aside.
    */
   private void pump() {
      // Decided under the lock and acted on outside it, so a transport or scheduler call never
      // runs while the lock is held.
      WebhookChannel.Step step = decide();

      WebhookChannel.Pending next = step.send();
      if (next != null) {
         dispatch(next);
         return;
      }

      Duration pause = step.pause();
      if (pause != null) {
         // A Step with neither send nor pause schedules nothing. Whatever made it idle, an
         // in-flight reply or a pending resume, will call pump again.
         scheduler.schedule(this::resume, pause);
      }
   }

   private WebhookChannel.Step decide() {
      synchronized (lock) {
         // At most one request or one timer is outstanding at a time. This keeps sends strictly
         // one at a time and in order.
         if (inFlight || sleeping) {
            return WebhookChannel.Step.IDLE;
         }

         if (queue.isEmpty()) {
            lock.notifyAll();
            return WebhookChannel.Step.IDLE;
         }

         Instant now = clock.instant();
         Duration wait = throttle(now);
         if (!wait.isZero()) {
            // Set under the lock, so a post that arrives meanwhile sees sleeping and does not
            // schedule a second resume.
            sleeping = true;
            return WebhookChannel.Step.waiting(wait);
         }

         WebhookChannel.Pending next = queue.removeFirst();
         inFlight = true;
         // The send counts against the burst from the moment it is decided, even if the request
         // then fails.
         recent.addLast(now);
         return WebhookChannel.Step.sending(next);
      }
   }

   /**
    * The time to hold off before another send, or zero when one may go now.
    * Sliding window: drop timestamps that have aged past {@link #WINDOW}, and if
    * {@link #BURST} sends already fit inside it, wait for the oldest to age out.
    */
   private Duration throttle(Instant now) {
      // A timestamp exactly WINDOW old is dropped. With BURST 5 and WINDOW 2s, sends at 0.0 to
      // 0.4s make a post at 1.0s wait 0.0 + 2 - 1.0 = 1.0s.
      Instant edge = now.minus(WINDOW);
      while (!recent.isEmpty() && !recent.peekFirst().isAfter(edge)) {
         recent.removeFirst();
      }

      if (recent.size() < BURST) {
         return Duration.ZERO;
      }

      // This is positive, because the oldest remaining timestamp is after the window's edge.
      return Duration.between(now, recent.peekFirst().plus(WINDOW));
   }

   private void dispatch(WebhookChannel.Pending pending) {
      try {
         // handle runs settle on success and on failure alike, so inFlight is always cleared.
         CompletableFuture<@Nullable Void> settled = transport.post(url, pending.body())
         .handle((response, error) -> {
            settle(pending, response, error);
            return null;
         });

         // An exception thrown by settle itself is only logged here.
         Futures.fireAndForget(settled, log, name + " webhook: the reply could not be dealt with");
      } catch (RuntimeException broken) {
         // A transport that throws instead of returning a failed future is settled the same way,
         // or inFlight would never clear and the channel would stall.
         settle(pending, null, broken);
      }
   }

   private void settle(WebhookChannel.Pending pending, @Nullable WebhookResponse response, @Nullable Throwable error) {
      // Only a 429 is retried. A failed request drops the notice.
      if (error != null) {
         log.warn(name + " webhook: the request failed (" + describe(error) + "); the notice was dropped");
         finish();
         return;
      }

      WebhookResponse answer = Objects.requireNonNull(response, "response");
      if (answer.isRateLimited()) {
         backOff(pending, answer);
         return;
      }

      if (!answer.isSuccess()) {
         log.warn(
            name + " webhook: Discord refused the notice with HTTP " + answer.status() + "; check that the URL is still valid"
         );
      }

      // A rejected notice stays rejected on a retry, so it is not queued again.
      finish();
   }

   private void backOff(WebhookChannel.Pending pending, WebhookResponse answer) {
      Optional<Duration> stated = answer.retryAfter();
      if (stated.isEmpty()) {
         log.debug(name + " webhook: rate limited with no retry_after to go on; waiting " + DEFAULT_BACKOFF);
      }

      // attempts counts earlier back-offs. A 429 at attempts 0 or 1 is retried, and a 429 at
      // attempts 2 drops the notice, so a notice is sent at most three times.
      if (pending.attempts() + 1 >= MAX_ATTEMPTS) {
         log.warn(name + " webhook: rate limited " + MAX_ATTEMPTS + " times running; the notice was dropped rather than retried forever");
         finish();
         return;
      }

      synchronized (lock) {
         // Back to the head, so the order of notices is kept.
         queue.addFirst(pending.retried());
         // Cleared and set in one locked step, so no pump in between can send past the re-queued
         // notice.
         inFlight = false;
         sleeping = true;
      }

      // A stated delay has already been clamped to MAX_RETRY_AFTER by WebhookResponse.
      scheduler.schedule(this::resume, stated.orElse(DEFAULT_BACKOFF));
   }

   private void resume() {
      synchronized (lock) {
         // Cleared before pumping, or decide would see the channel as still asleep and do nothing.
         sleeping = false;
      }

      pump();
   }

   private void finish() {
      synchronized (lock) {
         // Cleared before pumping so decide may send the next notice.
         inFlight = false;
      }

      pump();
   }

   private static String describe(Throwable error) {
      // Unwraps the CompletionException added by the async chain, so the log names the underlying
      // cause.
      Throwable cause = error instanceof CompletionException wrapper && wrapper.getCause() != null ? wrapper.getCause() : error;
      return cause.getClass().getSimpleName() + ": " + cause.getMessage();
   }

   /** A notice waiting to leave, and how many times it has already been backed off. */
   private record Pending(String body, int attempts) {
      Pending retried() {
         return new WebhookChannel.Pending(body, attempts + 1);
      }
   }

   /**
    * What the pump decided to do next. {@code send} wins; otherwise {@code pause},
    * when present, is how long to wait before resuming; when both are absent
    * there is simply nothing to do, or a request in flight to be waited on.
    */
   private record Step(WebhookChannel.@Nullable Pending send, @Nullable Duration pause) {
      static final WebhookChannel.Step IDLE = new WebhookChannel.Step(null, null);

      static WebhookChannel.Step sending(WebhookChannel.Pending pending) {
         return new WebhookChannel.Step(pending, null);
      }

      static WebhookChannel.Step waiting(Duration delay) {
         return new WebhookChannel.Step(null, delay);
      }
   }
}

/*
 * Runs a WebhookChannel against a fake transport, a captured scheduler and a settable clock, so
 * rate limiting and retries can be stepped without real time or network. The transport records the
 * content text of each body and replies from the answers queue, falling back to 204 once the queue
 * is empty. Scheduled tasks are only queued, and runTimer advances the clock and fires the oldest
 * one.
 */
package com.zendalor.integration.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zendalor.platform.paper.JulPluginLog;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** One channel's pipe: at most five posts in two seconds, a 429 retried in order twice, other failures dropped. */
class WebhookChannelTest {

    /**
     * The clock below reads this field, and tests move time by changing it.
     */
    private Instant now = Instant.parse("2025-03-01T12:00:00Z");
    private final List<String> sent = new ArrayList<>();
    /**
     * Scripted replies: a WebhookResponse completes the post, and any other entry fails it with an
     * IOException.
     */
    private final Deque<Object> answers = new ArrayDeque<>();
    /**
     * Each scheduler call is kept here with its delay, in order; nothing runs until runTimer takes
     * it.
     */
    private final Deque<Map.Entry<Runnable, Duration>> timers = new ArrayDeque<>();

    private final WebhookChannel channel = new WebhookChannel("test", "http://127.0.0.1/hook", new WebhookTransport() {
        @Override
        public CompletableFuture<WebhookResponse> post(String url, String body) {
            // Skips the 10 characters of "content": plus the opening quote, and drops the final
            // quote and brace. This assumes the body ends with the content string.
            sent.add(body.substring(body.indexOf("\"content\":") + 11, body.length() - 2));
            Object answer = answers.isEmpty() ? WebhookResponse.of(204) : answers.removeFirst();
            return answer instanceof WebhookResponse response ? CompletableFuture.completedFuture(response)
                    : CompletableFuture.failedFuture(new IOException("connection refused"));
        }

        @Override
        public void close() {
        }
    }, (task, delay) -> timers.add(Map.entry(task, delay)), new JulPluginLog(Logger.getLogger("webhook-test")), new Clock() {
        // Only instant() matters; the zone is fixed at UTC and withZone returns the same clock.
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    });

    @Test
    void aBurstOfFiveGoesAtOnceAndTheRestWaitForTheWindowToSlide() {
        // All seven posts arrive at one instant, and the window admits five.
        for (String text : List.of("a", "b", "c", "d", "e", "f", "g")) {
            channel.post(WebhookMessage.text(text));
        }
        assertEquals(List.of("a", "b", "c", "d", "e"), sent);
        assertEquals(2, channel.queued());
        // The first timer is set for the 2 s window but fired after only 1 s, so nothing more is
        // sent and a new timer is left.
        assertEquals(Duration.ofSeconds(2), runTimer(Duration.ofSeconds(1)));
        assertEquals(5, sent.size());
        // At 2 s the window has slid past the first five, both waiting posts go out, and no timer
        // remains.
        runTimer(Duration.ofSeconds(1));
        assertEquals(List.of("a", "b", "c", "d", "e", "f", "g"), sent);
        assertEquals(0, timers.size());
    }

    @Test
    void aRateLimitedNoticeIsRetriedFirstAtMostTwiceWhileOtherFailuresAreDropped() {
        // In order, the replies are: "a" gets 429 with retry_after 1.5, then 429 and 429 again,
        // and is dropped; "b" gets 204; "c" fails with an IOException; "d" gets 500; "e" falls
        // back to 204.
        answers.addAll(List.of(new WebhookResponse(429, "{\"retry_after\": 1.5}"), WebhookResponse.of(429),
                WebhookResponse.of(429), WebhookResponse.of(204), "fail", WebhookResponse.of(500)));
        channel.post(WebhookMessage.text("a"));
        channel.post(WebhookMessage.text("b"));
        // "b" is held while "a" awaits its retry, which keeps the posting order.
        assertEquals(List.of("a"), sent);
        // The first retry waits the 1.5 s from retry_after. The second 429 carries no body, so
        // DEFAULT_BACKOFF is used.
        assertEquals(Duration.ofMillis(1500), runTimer(Duration.ofMillis(1500)));
        assertEquals(WebhookChannel.DEFAULT_BACKOFF, runTimer(WebhookChannel.DEFAULT_BACKOFF));
        // The third 429 ends the retries for "a", and "b" goes out in the same timer run.
        assertEquals(List.of("a", "a", "a", "b"), sent);

        // Ten seconds clears the rate window, so the next three posts go at once.
        now = now.plusSeconds(10);
        for (String text : List.of("c", "d", "e")) {
            channel.post(WebhookMessage.text(text));
        }
        assertEquals(List.of("a", "a", "a", "b", "c", "d", "e"), sent);
        // Neither the failed connection nor the 500 is retried: no timer is set and nothing stays
        // queued.
        assertEquals(List.of(0, 0), List.of(timers.size(), channel.queued()));
        // A retry_after of 9999 seconds is held to five minutes.
        assertEquals(Optional.of(Duration.ofMinutes(5)), new WebhookResponse(429, "{\"retry_after\":9999}").retryAfter());
    }

    /** Moves the clock on by {@code elapsed}, runs the next timer and returns the delay it was set for. */
    private Duration runTimer(Duration elapsed) {
        // The timers are first in, first out, so this is the earliest one still pending.
        Map.Entry<Runnable, Duration> timer = timers.removeFirst();
        now = now.plus(elapsed);
        timer.getKey().run();
        return timer.getValue();
    }
}

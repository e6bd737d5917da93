package com.zendalor.integration.discord;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What Discord answered, reduced to the things the queue acts on: whether the
 * notice landed, whether it was rate limited, and how long to wait if so.
 *
 * "Succeeded" is every 2xx status.
 */
public record WebhookResponse(int status, String body) {

   public static final int TOO_MANY_REQUESTS = 429;

   /**
    * The longest the queue will wait on a {@code retry_after}. This caps a value
    * the reply controls rather than trusting it unbounded.
    */
   public static final Duration MAX_RETRY_AFTER = Duration.ofMinutes(5L);

   /**
    * Accepts whole or decimal seconds only. A negative or exponent form does not match and counts
    * as no retry_after.
    */
   private static final Pattern RETRY_AFTER = Pattern.compile("\"retry_after\"\\s*:\\s*(\\d+(?:\\.\\d+)?)");

   public WebhookResponse {
      Objects.requireNonNull(body, "body");
   }

   public static WebhookResponse of(int status) {
      // An empty body, so retryAfter on such a response is always empty.
      return new WebhookResponse(status, "");
   }

   public boolean isSuccess() {
      return this.status >= 200 && this.status < 300;
   }

   public boolean isRateLimited() {
      return this.status == TOO_MANY_REQUESTS;
   }

   /**
    * Digs the delay, in possibly fractional seconds, out of a 429 body. The value
    * is clamped to {@link #MAX_RETRY_AFTER} before it is waited on.
    */
   public Optional<Duration> retryAfter() {
      Matcher matcher = RETRY_AFTER.matcher(this.body);
      if (!matcher.find()) {
         return Optional.empty();
      }

      double seconds = Double.parseDouble(matcher.group(1));
      // Rounds to milliseconds: 1.2345 seconds becomes 1235 ms. A very long digit string saturates
      // at Long.MAX_VALUE ms and is then clamped.
      Duration wait = Duration.ofMillis(Math.round(seconds * 1_000.0));
      return Optional.of(wait.compareTo(MAX_RETRY_AFTER) > 0 ? MAX_RETRY_AFTER : wait);
   }
}

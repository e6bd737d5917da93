package com.zendalor.api;

import com.zendalor.domain.model.ReleaseReason;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * An immutable public snapshot of a jail sentence, so integrating
 * plugins can see who is detained and for how long without touching
 * the live domain model.
 *
 * @param id the sentence id
 * @param inmate the player serving the sentence
 * @param caseId the case that produced it, null when none
 * @param cellId the cell holding the inmate
 * @param startAt when the sentence began
 * @param endAt when it runs out
 * @param releasedAt when the inmate was let go, null while still
 *     serving
 * @param releaseReason why the inmate was freed, null while still
 *     serving
 */
public record SentenceView(
    long id,
    UUID inmate,
    @Nullable Long caseId,
    long cellId,
    Instant startAt,
    Instant endAt,
    @Nullable Instant releasedAt,
    @Nullable ReleaseReason releaseReason) {

  /**
   * An equal start and end is allowed, giving a zero-length term. The release fields and caseId
   * are not checked.
   */
  public SentenceView {
    Objects.requireNonNull(inmate, "inmate");
    Objects.requireNonNull(startAt, "startAt");
    Objects.requireNonNull(endAt, "endAt");
    if (endAt.isBefore(startAt)) {
      throw new IllegalArgumentException(
          "a sentence cannot end before it starts");
    }
  }

  /**
   * Whether the inmate is still detained — no release has been
   * recorded.
   *
   * @return true while no release has been recorded
   */
  public boolean isActive() {
    // Activity depends only on a recorded release, so a sentence past endAt but never released
    // still reads as active.
    return this.releasedAt == null;
  }

  /**
   * Whether the sentence has run out. An early release does not change
   * this.
   *
   * @param now the instant to judge expiry against
   * @return true once {@code endAt} has been reached
   */
  public boolean hasExpired(final Instant now) {
    Objects.requireNonNull(now, "now");
    // Reaching endAt exactly already counts as expired.
    return !now.isBefore(this.endAt);
  }

  /**
   * The time still left on the sentence, zero once it has run out.
   *
   * @param now the instant to measure from
   * @return the remaining duration, never negative
   */
  public Duration remaining(final Instant now) {
    Objects.requireNonNull(now, "now");
    final Duration left = Duration.between(now, this.endAt);
    // Past the end the difference is negative and is clamped. For example, endAt 10:00 with now
    // 10:05 gives -5 minutes, which becomes zero.
    return left.isNegative() ? Duration.ZERO : left;
  }

  /**
   * The sentence's full length, from start to end.
   *
   * @return {@code endAt - startAt}
   */
  public Duration term() {
    // This is never negative, because the constructor rejects an end before the start.
    return Duration.between(this.startAt, this.endAt);
  }

  /**
   * The case that produced the sentence, if any.
   *
   * @return the case id, or empty when there is none
   */
  public OptionalLong relatedCase() {
    // The boxed id is unwrapped only when present, which avoids an unboxing NullPointerException.
    return this.caseId == null ? OptionalLong.empty()
        : OptionalLong.of(this.caseId);
  }

  /**
   * When the inmate was released, absent while serving.
   *
   * @return the release instant, or empty
   */
  public Optional<Instant> endedAt() {
    return Optional.ofNullable(this.releasedAt);
  }

  /**
   * Why the inmate was freed, absent while serving.
   *
   * @return the release reason, or empty
   */
  public Optional<ReleaseReason> endedBecause() {
    return Optional.ofNullable(this.releaseReason);
  }
}

package com.zendalor.domain.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A detention term: who is serving it, in which cell, for how long, and where they return to when
 * it ends.
 *
 * <h2>The two flags are not twins</h2>
 *
 * <p>{@code releasedAt} marks the end of the sentence itself; {@code returned} marks that the
 * prisoner has been brought back to {@link #returnLocation}. A sentence can be released without
 * yet being returned.
 *
 * <p>Immutable: release and return are written as a new image by
 * {@link #released(ReleaseReason, Instant)} and {@link #markReturned()}.
 */
public record JailSentence(
        long id,
        @Nullable CaseId caseId,
        UUID inmate,
        long cellId,
        Instant startAt,
        Instant endAt,
        @Nullable Instant releasedAt,
        @Nullable ReleaseReason releaseReason,
        @Nullable PlatformLocation returnLocation,
        boolean returned) {

    public JailSentence {
        Objects.requireNonNull(inmate, "inmate");
        Objects.requireNonNull(startAt, "startAt");
        Objects.requireNonNull(endAt, "endAt");
        // Equal start and end is allowed, giving a zero-length sentence that has already expired
        // when it starts.
        if (endAt.isBefore(startAt)) {
            throw new IllegalArgumentException("a sentence cannot end before it starts");
        }
    }

    /**
     * True while the sentence has not been released.
     *
     * <p>Deliberately <b>not</b> {@link #awaitsReturn()}: a released prisoner who has not yet been
     * returned is no longer active.
     *
     * @return {@code true} if is active
     */
    public boolean isActive() {
        return releasedAt == null;
    }

    /**
     * True once the sentence's time is up.
     *
     * @return {@code true} if has expired
     */
    public boolean hasExpired(final Instant now) {
        // Expired from the very instant endAt is reached, not only after it.
        return !now.isBefore(endAt);
    }

    /**
     * The time left to serve, clamped to zero once expired.
     *
     * @return duration
     */
    public Duration remaining(final Instant now) {
        // Negative once now is past endAt. For example, ten seconds late gives -10s, which is
        // reported as zero.
        final var left = Duration.between(now, endAt);
        return left.isNegative() ? Duration.ZERO : left;
    }

    /**
     * True once the prisoner was released but has not yet been returned, and there is a
     * {@link #returnLocation} to return them to.
     *
     * @return {@code true} if awaits return
     */
    public boolean awaitsReturn() {
        // A released sentence with no returnLocation never awaits a return, so it never needs
        // markReturned to settle it.
        return releasedAt != null && !returned && returnLocation != null;
    }

    /**
     * Where the prisoner came from, and so where a return takes them; empty when none was recorded.
     */
    public Optional<PlatformLocation> homeLocation() {
        return Optional.ofNullable(returnLocation);
    }

    /** The case that put the inmate here, empty when the sentence is not tied to a case. */
    public Optional<CaseId> relatedCase() {
        return Optional.ofNullable(caseId);
    }

    /** Returns the sentence released: detention ended, the return still to be done. */
    public JailSentence released(final ReleaseReason why, final Instant when) {
        // endAt is kept even on an early release, and returned is carried over, not reset. A
        // second call overwrites the earlier time and reason.
        return new JailSentence(
                id, caseId, inmate, cellId, startAt, endAt, when, why, returnLocation, returned);
    }

    /**
     * Returns the sentence marked as returned.
     *
     * <p>Idempotent in effect: a second call writes the same image.
     */
    public JailSentence markReturned() {
        // releasedAt is not consulted, and isActive still depends on releasedAt alone.
        return new JailSentence(
                id, caseId, inmate, cellId, startAt, endAt, releasedAt, releaseReason, returnLocation, true);
    }
}

package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * An appeal against a suspension.
 *
 * <p>A null {@link #decidedAt} marks an appeal that is still open.
 */
public record SuspensionAppeal(
    long id,
    long suspensionId,
    Instant openedAt,
    Instant closesAt,
    @Nullable Instant decidedAt,
    @Nullable AppealOutcome outcome
) {

    /**
     * A closesAt equal to openedAt is allowed; hasClosed then reports that appeal closed from its
     * first instant.
     */
    public SuspensionAppeal {
        Objects.requireNonNull(openedAt, "openedAt");
        Objects.requireNonNull(closesAt, "closesAt");
        if (closesAt.isBefore(openedAt)) {
            throw new IllegalArgumentException("an appeal cannot close before it opens");
        }
    }

    /** True while no one has ruled on the appeal. */
    public boolean isOpen() {
        // Only decidedAt is read; outcome is not checked against it.
        return this.decidedAt == null;
    }

    /** True once the appeal window has passed, whether or not the appeal was decided. */
    public boolean hasClosed(final Instant now) {
        Objects.requireNonNull(now, "now");
        // The window is half-open, so at exactly closesAt the appeal already counts as closed.
        return !now.isBefore(this.closesAt);
    }

    /** The determination, if the appeal has been ruled on. */
    public Optional<AppealOutcome> decision() {
        return Optional.ofNullable(this.outcome);
    }
}

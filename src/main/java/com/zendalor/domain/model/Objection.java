package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** An objection raised against an exhibit, awaiting or holding a ruling. */
public record Objection(
        long id,
        long evidenceId,
        UUID objector,
        String reason,
        Instant createdAt,
        @Nullable ObjectionResolution resolution,
        @Nullable UUID resolvedBy,
        @Nullable Instant resolvedAt) {

    public Objection {
        Objects.requireNonNull(objector, "objector");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(createdAt, "createdAt");
        // Whitespace-only reasons are rejected too.
        if (reason.isBlank()) {
            throw new IllegalArgumentException("an objection needs a reason");
        }
    }

    /** True while the objection still awaits a ruling. */
    public boolean isPending() {
        // Depends on resolution alone; resolvedBy and resolvedAt are not consulted.
        return resolution == null;
    }

    /** The ruling, empty while still awaiting one. */
    public Optional<ObjectionResolution> ruling() {
        return Optional.ofNullable(resolution);
    }

    /** Returns a copy carrying the ruling. */
    public Objection resolved(final ObjectionResolution outcome, final UUID judge, final Instant when) {
        // A second call replaces the earlier outcome, judge and time.
        return new Objection(id, evidenceId, objector, reason, createdAt, outcome, judge, when);
    }
}

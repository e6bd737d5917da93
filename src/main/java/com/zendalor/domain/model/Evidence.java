package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A single piece of testimony, document or exhibit filed into a case by one side.
 *
 * <p>Immutable: a ruling on its admissibility produces a new image through
 * {@link #ruled(EvidenceStatus, UUID, Instant)}. The weight is fixed when the item is filed.
 *
 * @see EvidenceStatus the lifecycle this record travels through
 */
public record Evidence(
        long id,
        CaseId caseId,
        UUID author,
        CaseSide side,
        String description,
        double weight,
        EvidenceStatus status,
        Instant filedAt,
        @Nullable UUID ruledBy,
        @Nullable Instant ruledAt) {

    public Evidence {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(author, "author");
        Objects.requireNonNull(side, "side");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(filedAt, "filedAt");
        // Runs after the null checks, so a null description fails with its field name rather than
        // inside isBlank. Whitespace-only text is rejected too.
        if (description.isBlank()) {
            throw new IllegalArgumentException("evidence needs a description");
        }
        // NaN passes the "< 0" test, so the isFinite check is what rejects it, along with
        // infinities. A weight of zero is allowed.
        if (weight < 0d || !Double.isFinite(weight)) {
            throw new IllegalArgumentException("weight must be finite and non-negative, was " + weight);
        }
    }

    /** True when the judge allowed this into the record. */
    public boolean isAdmitted() {
        return status == EvidenceStatus.ADMITTED;
    }

    /** The judge who admitted or excluded it, empty while still awaiting a ruling. */
    public Optional<UUID> ruler() {
        return Optional.ofNullable(ruledBy);
    }

    /** Returns a copy carrying the ruling on its admissibility. */
    public Evidence ruled(final EvidenceStatus outcome, final UUID judge, final Instant when) {
        // Only status, ruledBy and ruledAt change. Id, weight and filedAt carry over unchanged.
        return new Evidence(id, caseId, author, side, description, weight, outcome, filedAt, judge, when);
    }
}

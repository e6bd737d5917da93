/*
 * Immutable audit record of one economic event. The compact constructor requires the time,
 * correlation id, type and outcome to be non-null. The case, the three parties and the detail may
 * be null, and the amount is a plain double. The Optional accessors wrap the nullable components,
 * so the JSONL writer maps an absent value to null without its own checks.
 */
package com.zendalor.audit;

import com.zendalor.domain.model.CaseId;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record AuditEntry(Instant at, UUID correlationId, AuditEntryType type, @Nullable CaseId caseId,
        @Nullable UUID actor, @Nullable UUID payer, @Nullable UUID payee, double amount, String outcome,
        @Nullable String detail) {

    /**
     * Only these four are checked, so a null caseId, actor, payer, payee or detail is accepted and
     * surfaces as an empty Optional.
     */
    public AuditEntry {
        Objects.requireNonNull(at, "at");
        Objects.requireNonNull(correlationId, "correlationId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(outcome, "outcome");
    }

    public Optional<UUID> payingParty() {
        return Optional.ofNullable(payer);
    }

    public Optional<CaseId> relatedCase() {
        return Optional.ofNullable(caseId);
    }

    public Optional<UUID> actingParty() {
        return Optional.ofNullable(actor);
    }

    public Optional<UUID> beneficiary() {
        return Optional.ofNullable(payee);
    }

    public Optional<String> extra() {
        return Optional.ofNullable(detail);
    }
}

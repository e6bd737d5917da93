package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * The durable record of one reservation against a player's balance.
 *
 * @param id            database identity
 * @param purpose       what the money is for
 * @param caseId        the related case, or null
 * @param payer         the debited player
 * @param payee         the credited player, or null where no player is credited
 * @param amount        the amount moved
 * @param state         where the move stands
 * @param correlationId correlation key of the move
 * @param createdAt     when it was reserved
 * @param heldAt        when the money was held, else null
 * @param settledAt     when it finished, else null
 * @param failureReason why the move failed, else null
 */
public record Escrow(
        long id,
        EscrowPurpose purpose,

        @Nullable CaseId caseId,
        UUID payer,
        @Nullable UUID payee,
        double amount,
        EscrowState state,
        UUID correlationId,
        Instant createdAt,
        @Nullable Instant heldAt,
        @Nullable Instant settledAt,
        @Nullable String failureReason
) {

    /**
     * Nothing here ties the presence of a payee to purpose.hasPayee(), or checks the timestamps
     * against the state.
     */
    public Escrow {
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(payer, "payer");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(correlationId, "correlationId");
        Objects.requireNonNull(createdAt, "createdAt");
        // Zero, negative, NaN and infinite amounts are all rejected.
        if (amount <= 0.0 || !Double.isFinite(amount)) {
            throw new IllegalArgumentException("escrow amount must be finite and positive, was " + amount);
        }
    }

    /** @return the credited player, if any */
    public Optional<UUID> beneficiary() {
        return Optional.ofNullable(payee);
    }

    /** @return the related case, if any */
    public Optional<CaseId> relatedCase() {
        return Optional.ofNullable(caseId);
    }

    /** @return {@code true} while money is actually being held */
    public boolean holdsMoney() {
        // Delegates so that which states hold money is decided only in EscrowState.
        return state.holdsMoney();
    }

    /** @return {@code true} when the move needs manual review */
    public boolean needsReview() {
        return state == EscrowState.NEEDS_REVIEW;
    }
}

package com.zendalor.domain.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * One side's offer to settle a case out of court, and what became of it.
 *
 * <p>Money on the offer may be held in escrow; {@link #owed} records the part of the agreed amount
 * that is still outstanding and can never exceed it.
 *
 * <p>Immutable: every change is a new image.
 *
 * @param proposer the side that offered
 * @param terms the money and jail term on the table
 * @param owed what part of the agreed amount is outstanding
 * @param escrowId the held money, null when none was put up
 * @param state current state
 */
public record Settlement(
        long id,
        CaseId caseId,
        UUID proposer,
        SettlementTerms terms,
        double owed,
        @Nullable Long escrowId,
        SettlementState state,
        Instant proposedAt,
        @Nullable Instant respondedAt,
        @Nullable Instant ratifiedAt,
        @Nullable UUID ratifiedBy) {

    public Settlement {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(proposer, "proposer");
        Objects.requireNonNull(terms, "terms");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(proposedAt, "proposedAt");
        // NaN and infinities are rejected before any comparison. Zero means nothing is
        // outstanding.
        if (!Double.isFinite(owed) || owed < 0d) {
            throw new IllegalArgumentException("a settlement debt must be finite and not negative, was " + owed);
        }
        // owed may equal the amount. For example, a sum of 100 allows owed from 0 to 100, but
        // 100.5 throws.
        if (owed > terms.amount()) {
            throw new IllegalArgumentException("a settlement cannot owe " + owed + " on a sum of " + terms.amount());
        }
    }

    /**
     * The held money's id, empty when none was put up.
     */
    public Optional<Long> escrow() {
        return Optional.ofNullable(escrowId);
    }

    /** Returns a copy of this offer carrying different terms, and nothing else. */
    public Settlement carrying(final SettlementTerms next) {
        Objects.requireNonNull(next, "next");
        // owed carries over, so new terms whose amount is below the current owed make the
        // constructor throw.
        return new Settlement(
                id, caseId, proposer, next, owed, escrowId, state, proposedAt, respondedAt, ratifiedAt, ratifiedBy);
    }

    /**
     * Returns a copy carrying the escrow hold and the shortfall that could not be held.
     */
    public Settlement staked(@Nullable final Long hold, final double shortfall) {
        // The shortfall becomes owed, so it must lie between zero and the terms' amount or the
        // constructor throws. A null hold clears escrowId.
        return new Settlement(
                id, caseId, proposer, terms, shortfall, hold, state, proposedAt, respondedAt, ratifiedAt, ratifiedBy);
    }

    /**
     * Returns a copy moved to {@code next}, answered at {@code when}.
     */
    public Settlement answeredAt(final SettlementState next, final Instant when) {
        Objects.requireNonNull(next, "next");
        Objects.requireNonNull(when, "when");
        // Any state is accepted here. ratifiedAt and ratifiedBy carry over unchanged.
        return new Settlement(
                id, caseId, proposer, terms, owed, escrowId, next, proposedAt, when, ratifiedAt, ratifiedBy);
    }

    /**
     * Returns a copy carrying the judge's ruling.
     *
     * <p>{@link #respondedAt} stays exactly as it was.
     */
    public Settlement ruledAt(final SettlementState next, final Instant when, final UUID judge) {
        Objects.requireNonNull(next, "next");
        Objects.requireNonNull(when, "when");
        Objects.requireNonNull(judge, "judge");
        // ratifiedAt and ratifiedBy are set whatever the outcome, DENIED included.
        return new Settlement(
                id, caseId, proposer, terms, owed, escrowId, next, proposedAt, respondedAt, when, judge);
    }

    /** The judge who ruled on this settlement, empty until one has. */
    public Optional<UUID> ratifier() {
        return Optional.ofNullable(ratifiedBy);
    }

    /** The money on the table, derived from the terms. */
    public double amount() {
        return terms.amount();
    }

    /** The jail term on the table, derived from the terms. */
    public Duration jailTerm() {
        return terms.jailTerm();
    }

    /** Whether the offer carries a money side. */
    public boolean hasMoney() {
        return terms.hasMoney();
    }

    /** Whether the offer carries a jail term at all. */
    public boolean hasTerm() {
        return terms.hasTerm();
    }

    /**
     * Whether part of what was agreed is still outstanding.
     */
    public boolean inDebt() {
        // When the amount is zero, owed can only be zero, so this is false.
        return owed > 0d;
    }

    /** Whether the agreement carries nothing at all to enforce. */
    public boolean isEmpty() {
        return terms.isEmpty();
    }
}

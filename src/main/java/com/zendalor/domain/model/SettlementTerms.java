package com.zendalor.domain.model;

import com.zendalor.domain.rules.Result;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * What a negotiation has agreed, and who stakes it.
 *
 * <p>A settlement carries three independent terms: money, a term of jail time, and items to be
 * brought in. Any one of them may be absent, so emptiness is legitimate and every quantity is
 * validated on its own. A sum always names the party who pays it, and a term always names the
 * party who serves it.
 */
public record SettlementTerms(
    double amount,
    @Nullable UUID payer,
    Duration jailTerm,
    @Nullable UUID inmate,
    int itemsDemanded
) {

    /** The value a negotiation had before anything was traded. */
    public static final SettlementTerms NONE = new SettlementTerms(0.0D, null, Duration.ZERO, null, 0);

    /**
     * Each term is checked on its own, so NONE and partly filled terms are both valid.
     */
    public SettlementTerms {
        Objects.requireNonNull(jailTerm, "jailTerm");
        // The finite test also refuses NaN, which fails every comparison and would otherwise get
        // past the negative check.
        if (!Double.isFinite(amount) || amount < 0.0D) {
            throw new IllegalArgumentException("a settlement sum must be finite and not negative, was " + amount);
        }
        if (jailTerm.isNegative()) {
            throw new IllegalArgumentException("a settlement term cannot run backwards, was " + jailTerm);
        }
        if (itemsDemanded < 0) {
            throw new IllegalArgumentException("a settlement cannot demand " + itemsDemanded + " stacks");
        }
        // A sum and its payer come as a pair: a payer with a sum of 0.0, or a sum of 5.0 with no
        // payer, is refused.
        if ((amount > 0.0D) != (payer != null)) {
            throw new IllegalArgumentException("a sum and the party who pays it must both be present or both absent");
        }
        // The same pairing holds for a jail term and the party who serves it.
        if ((!jailTerm.isZero()) != (inmate != null)) {
            throw new IllegalArgumentException("a term and the party who serves it must both be present or both absent");
        }
    }

    public boolean hasMoney() {
        return this.amount > 0.0D;
    }

    public boolean hasTerm() {
        return !this.jailTerm.isZero();
    }

    public boolean demandsItems() {
        return this.itemsDemanded > 0;
    }

    /** True when the negotiation agreed to nothing. */
    public boolean isEmpty() {
        return !hasMoney() && !hasTerm() && !demandsItems();
    }

    public Optional<UUID> paidBy() {
        return Optional.ofNullable(this.payer);
    }

    public Optional<UUID> servedBy() {
        return Optional.ofNullable(this.inmate);
    }

    /** True when the given party has staked a sum of money under these terms. */
    public boolean stakesMoney(final UUID party) {
        Objects.requireNonNull(party, "party");
        return hasMoney() && party.equals(this.payer);
    }

    /**
     * Returns these terms with a sum of money added against a party, refusing one that would
     * overwrite a sum that already stands.
     *
     * <p>A settlement agrees each of its terms once. The failure variants say <em>why</em> an
     * offer was refused.
     */
    public Result<SettlementTerms, TermFailure> withMoney(final double sum, final UUID who) {
        Objects.requireNonNull(who, "who");
        // Zero is refused here, though the constructor allows it, because a zero sum cannot carry
        // a payer.
        if (!Double.isFinite(sum) || sum <= 0.0D) {
            return Result.err(TermFailure.INVALID_AMOUNT);
        }
        // This runs after the amount check, so a bad sum on terms that already hold money reports
        // INVALID_AMOUNT, not ALREADY_SET.
        if (hasMoney()) {
            return Result.err(TermFailure.ALREADY_SET);
        }
        // Only the money fields change; the jail term, inmate and item count carry over as they
        // stand.
        return Result.ok(new SettlementTerms(sum, who, this.jailTerm, this.inmate, this.itemsDemanded));
    }

    /**
     * Returns these terms with a jail term added against a party, refusing one that would overwrite
     * a term that already stands. Guarded for the same reason as {@link #withMoney}.
     */
    public Result<SettlementTerms, TermFailure> withTerm(final Duration term, final UUID who) {
        Objects.requireNonNull(term, "term");
        Objects.requireNonNull(who, "who");
        // A zero term is refused because it could not carry an inmate.
        if (term.isNegative() || term.isZero()) {
            return Result.err(TermFailure.INVALID_TERM);
        }
        if (hasTerm()) {
            return Result.err(TermFailure.ALREADY_SET);
        }
        return Result.ok(new SettlementTerms(this.amount, this.payer, term, who, this.itemsDemanded));
    }

    /**
     * Returns these terms with a quantity of items demanded, refusing one that would overwrite a
     * quantity that already stands. Guarded for the same reason as {@link #withMoney}.
     */
    public Result<SettlementTerms, TermFailure> withItemsDemanded(final int stacks) {
        // Zero is refused because the constructor reads zero as no demand at all.
        if (stacks <= 0) {
            return Result.err(TermFailure.INVALID_COUNT);
        }
        if (demandsItems()) {
            return Result.err(TermFailure.ALREADY_SET);
        }
        return Result.ok(new SettlementTerms(this.amount, this.payer, this.jailTerm, this.inmate, stacks));
    }

    /** Why a settlement term could not be added. */
    public enum TermFailure {
        /** The term already stands; a settlement agrees each once. */
        ALREADY_SET,
        /** The sum was not positive and finite. */
        INVALID_AMOUNT,
        /** The term was zero or negative. */
        INVALID_TERM,
        /** The quantity demanded was not positive. */
        INVALID_COUNT
    }
}

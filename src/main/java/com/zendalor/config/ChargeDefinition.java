package com.zendalor.config;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * A charge a judge may be offered, with the sentencing latitude the operator has given them.
 *
 * @param key          the identifier the charge is recorded under
 * @param displayKey   the locale key naming the charge to people
 * @param minFine      the least a conviction on this charge may cost
 * @param maxFine      the most a conviction on this charge may cost
 * @param minJail      the shortest imprisonment this charge may carry
 * @param maxJail      the longest
 * @param permission   what a judge must hold to be offered this charge at all; {@code null} for any
 *                     judge
 */
public record ChargeDefinition(
        String key,
        String displayKey,
        double minFine,
        double maxFine,
        Duration minJail,
        Duration maxJail,
        @Nullable String permission
) {

    /**
     * Only nulls are rejected here. That minimums do not exceed maximums is enforced by
     * ChargeCatalog.parseOne before construction.
     */
    public ChargeDefinition {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(displayKey, "displayKey");
        Objects.requireNonNull(minJail, "minJail");
        Objects.requireNonNull(maxJail, "maxJail");
    }

    /** The permission a judge must hold to be offered this charge, if any is required at all. */
    public Optional<String> requiredPermission() {
        return Optional.ofNullable(permission);
    }

    /** Whether a judge holding these permissions may be offered this charge. */
    public boolean mayBeLaidBy(final Predicate<String> holds) {
        Objects.requireNonNull(holds, "holds");
        // With no permission, the predicate is never consulted and any judge may lay the charge.
        return requiredPermission().map(holds::test).orElse(true);
    }

    /** Whether a fine this large is within this charge's range. */
    public boolean allowsFine(final double amount) {
        // Both bounds are inclusive. NaN compares false both ways, so it is never within range.
        return amount >= minFine && amount <= maxFine;
    }

    /** Whether imprisonment this long is within this charge's range. */
    public boolean allowsJail(final Duration term) {
        Objects.requireNonNull(term, "term");
        return term.compareTo(minJail) >= 0 && term.compareTo(maxJail) <= 0;
    }

    /** Brings a fine inside this charge's range. */
    public double clampFine(final double amount) {
        // With a range of 100 to 500, a fine of 50 becomes 100 and a fine of 700 becomes 500.
        return Math.min(maxFine, Math.max(minFine, amount));
    }

    /** Brings imprisonment inside this charge's range. */
    public Duration clampJail(final Duration term) {
        Objects.requireNonNull(term, "term");
        // The bounds are inclusive, so a term equal to either limit comes back unchanged.
        if (term.compareTo(minJail) < 0) {
            return minJail;
        }
        return term.compareTo(maxJail) > 0 ? maxJail : term;
    }
}

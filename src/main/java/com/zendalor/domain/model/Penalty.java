package com.zendalor.domain.model;

import java.time.Duration;
import java.util.Objects;

/**
 * A sentence: a monetary fine, an amount of jail time, both, or nothing at all.
 *
 * <p>Both components are independent and are validated together.
 *
 * @param fine the monetary fine, a non-negative number of the platform currency; may be zero
 * @param jailTime the detention term; never negative, {@link Duration#ZERO} for none
 */
public record Penalty(double fine, Duration jailTime) {

    /** A sentence carrying nothing: no fine, no detention. */
    public static final Penalty NONE = new Penalty(0d, Duration.ZERO);

    public Penalty {
        Objects.requireNonNull(jailTime, "jailTime");
        // NaN passes the "< 0" test, so isFinite is what rejects it.
        if (fine < 0d || !Double.isFinite(fine)) {
            throw new IllegalArgumentException("fine must be finite and non-negative, was " + fine);
        }
        // Zero is allowed and means no detention.
        if (jailTime.isNegative()) {
            throw new IllegalArgumentException("jailTime must not be negative, was " + jailTime);
        }
    }

    /** A pure-fine sentence with no detention. */
    public static Penalty ofFine(final double amount) {
        return new Penalty(amount, Duration.ZERO);
    }

    /** A pure-detention sentence with no fine. */
    public static Penalty ofJail(final Duration duration) {
        return new Penalty(0d, duration);
    }

    /** True when this sentence imposes a monetary fine. */
    public boolean hasFine() {
        // A fine of zero counts as no fine.
        return fine > 0d;
    }

    /** True when this sentence imposes a detention term. */
    public boolean hasJail() {
        // Any positive duration counts, even a single nanosecond.
        return !jailTime.isZero();
    }

    /** True when the sentence is empty: no fine and no detention. */
    public boolean isNothing() {
        // NONE, ofFine(0) and ofJail(Duration.ZERO) are all nothing.
        return !hasFine() && !hasJail();
    }
}

package com.zendalor.domain.rules;

import com.zendalor.config.BenchSettings;

import java.util.Objects;

/**
 * Works out what a judge's labour was worth for one case, from the configured rates.
 */
public final class JudicialFee {

    private JudicialFee() {}

    /**
     * The fee due to the bench for one case: the minimum plus a rate per exhibit and per
     * objection, capped at the maximum.
     *
     * @param rates      the fee rates
     * @param exhibits   how many items the hearing called into evidence
     * @param objections how many objections the bench ruled upon
     * @return the accrued fee, capped at the maximum
     * @throws IllegalArgumentException when a count is negative
     */
    public static double forCase(final BenchSettings rates, final int exhibits, final int objections) {
        Objects.requireNonNull(rates, "rates");
        if (exhibits < 0 || objections < 0) {
            throw new IllegalArgumentException("a case cannot have carried a negative number of anything");
        }
        // The counts are widened to double. With minimum 10, 3 exhibits at 2 and 1 objection at 5,
        // the fee is 21 before the cap.
        final double earned = rates.minimum() + (exhibits * rates.perExhibit()) + (objections * rates.perObjection());
        // Only the upper cap is applied. If the maximum is set below the minimum, the maximum
        // wins.
        return Math.min(earned, rates.maximum());
    }
}

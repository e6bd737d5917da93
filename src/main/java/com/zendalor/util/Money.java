package com.zendalor.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Money handling for the module's stored amounts. Amounts are unprefixed {@code double}s; one
 * tiny fixed rule set covers validation, rounding, comparisons and display.
 *
 * <ul>
 *   <li>{@linkplain #EPSILON The epsilon}: one hundredth of a cent. It absorbs
 *       floating-point dust from summing components; it is never a rounding step and
 *       never a discount.</li>
 *   <li>{@linkplain #round Rounding} to two decimals, half-up.</li>
 * </ul>
 */
public final class Money {

    /** One hundredth of a cent: the comparison tolerance. */
    public static final double EPSILON = 0.0001;

    private static final int SCALE = 2;

    /**
     * Whether {@code amount} is a usable, finite, strictly positive credit amount.
     *
     * @param amount the candidate amount
     * @return {@code true} when the amount may be credited, debited or settled
     */
    public static boolean isValidAmount(double amount) {
        // NaN and infinities fail isFinite. Zero and negative amounts are rejected.
        return Double.isFinite(amount) && amount > 0.0;
    }

    /**
     * Rounds to two decimals with half-up mode; non-finite values are returned unchanged.
     */
    public static double round(double amount) {
        if (!Double.isFinite(amount)) return amount;
        // valueOf goes through the double's shortest decimal string, so 2.675 rounds to 2.68.
        // Half-up rounds ties away from zero: -1.005 becomes -1.01.
        return BigDecimal.valueOf(amount)
                .setScale(SCALE, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * Whether {@code balance} covers {@code required} within the {@code EPSILON} tolerance: a
     * balance short of the amount by only float dust still covers it.
     *
     * @param balance the amount held
     * @param required the amount needed
     * @return {@code true} when the balance covers the requirement within tolerance
     */
    public static boolean isAtLeast(double balance, double required) {
        // Balance 9.99995 against 10 differs by -0.00005, which is within EPSILON, so it covers.
        // 9.9998 does not.
        return balance - required > -EPSILON;
    }

    /**
     * Formats for display (comma grouping, two decimal places) in the root locale. Formatting
     * never changes a stored value.
     */
    public static String format(double amount) {
        // Locale.ROOT fixes the separators: 1234567.891 shows "1,234,567.89".
        return String.format(Locale.ROOT, "%,.2f", amount);
    }
}

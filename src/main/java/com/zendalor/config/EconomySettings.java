/*
 * Stores the license fee and the rules for showing money; the constructor requires a symbol and
 * keeps decimalPlaces within 0..8. format builds a fresh DecimalFormat pattern from the flags on
 * each call, so no formatter state is shared between calls or threads.
 */
package com.zendalor.config;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

/**
 * The state's fee and how money is shown.
 */
public record EconomySettings(
        double licenseFee,
        boolean requireEconomy,
        String currencySymbol,
        boolean symbolFirst,
        int decimalPlaces,
        boolean groupDigits) {

    public static final EconomySettings DEFAULTS =
            new EconomySettings(500.0, false, "$", true, 2, true);

    public EconomySettings {
        Objects.requireNonNull(currencySymbol, "currencySymbol");
        // Zero places means whole amounts with no decimal point; the cap keeps the repeated-zero
        // pattern short.
        if (decimalPlaces < 0 || decimalPlaces > 8) {
            throw new IllegalArgumentException("decimalPlaces must be 0..8, was " + decimalPlaces);
        }
    }

    /**
     * Format an amount for display: optionally grouped thousands, a fixed number
     * of decimals, rounded half-up, joined directly to the symbol.
     *
     */
    public String format(double amount) {
        StringBuilder pattern = new StringBuilder();
        if (groupDigits) {
            // The pattern always keeps one integer digit, so 0.5 at two places shows as "0.50",
            // not ".50".
            pattern.append("#,##0");
        } else {
            pattern.append('0');
        }
        if (decimalPlaces > 0) {
            pattern.append('.').append("0".repeat(decimalPlaces));
        }
        DecimalFormat format = new DecimalFormat(
                pattern.toString(), DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
        // Half-up rounds 2.5 at zero places to "3", where DecimalFormat's default half-even would
        // give "2".
        format.setRoundingMode(RoundingMode.HALF_UP);
        String figure = format.format(amount);
        // With the defaults, 1234.5 becomes "$1,234.50"; with symbolFirst off the symbol is
        // appended with no space.
        return symbolFirst ? currencySymbol + figure : figure + currencySymbol;
    }
}

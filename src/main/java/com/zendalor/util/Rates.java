package com.zendalor.util;

import java.util.Locale;

/**
 * The module's percent conversions. A percent is rendered per use, never stored - a rate is held
 * as one proportion ({@code 0.07}). Two renderings: {@link #percent} for a prose phrase
 * ({@code "7%"}), and {@link #plainPercent} for a statement row, where the unit is implied by the
 * column and the digits must line up.
 */
public final class Rates {

    /**
     * Static helpers only; no instances.
     */
    private Rates() {
    }

    /**
     * Renders a proportion as a whole-percent token for a prose phrase. Rounding to a whole
     * percent snaps the multiplication dust to the intended value.
     *
     * @param proportion the rate as a proportion, e.g. {@code 0.07}
     * @return the percent token, e.g. {@code "7%"} - digits and symbol only, no locale separators or spaces
     */
    public static String percent(double proportion) {
        // Math.round rounds halves up: 0.125 gives 12.5 and renders "13%".
        return Math.round(proportion * 100.0) + "%";
    }

    /**
     * Renders a proportion as a two-place percent for a statement row.
     *
     * @param proportion the rate as a proportion, e.g. {@code 0.0725}
     * @return the bare percent figure, e.g. {@code "7.25"} - no symbol
     */
    public static String plainPercent(double proportion) {
        // Locale.ROOT keeps a period as the decimal separator: 0.0725 renders "7.25".
        return String.format(Locale.ROOT, "%.2f", proportion * 100.0);
    }

    /**
     * Renders a proportion as a bare two-place factor, for messages in which the {@code x} is already
     * written ({@code "/ 0.25x"}).
     *
     * @param proportion the factor, e.g. {@code 0.25}
     * @return the bare figure, e.g. {@code "0.25"}
     */
    public static String plainProportion(double proportion) {
        // Two places: 0.25 renders "0.25", and 1.5 renders "1.50".
        return String.format(Locale.ROOT, "%.2f", proportion);
    }
}

package com.zendalor.util;

/**
 * Formats an unprefixed credit amount for display. Kept as a {@link FunctionalInterface} so
 * behaviour that needs to render money depends on the format rather than on a formatter
 * implementation.
 */
@FunctionalInterface
public interface MoneyFormat {

    /** @return the {@code amount} rendered as display text. */
    String format(double amount);
}

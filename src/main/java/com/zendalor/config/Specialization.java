package com.zendalor.config;

import java.util.Objects;
import java.util.OptionalDouble;

import org.jspecify.annotations.Nullable;

/**
 * A regulated area of practice, optionally carrying its own license fee.
 *
 */
public record Specialization(
        String key,
        String displayKey,
        @Nullable Double licenseFee) {

    public Specialization {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(displayKey, "displayKey");
    }

    /**
     * The license fee a qualification in this area costs, when the area carries
     * its own fee. Empty means the general fee applies.
     */
    public OptionalDouble feeOverride() {
        // Null means no fee of its own; zero is a real override, a free qualification.
        return licenseFee == null ? OptionalDouble.empty() : OptionalDouble.of(licenseFee);
    }

    /**
     * The fee a qualification in this area costs, given the state's general
     * fee: this area's own fee when it sets one, {@code generalFee} otherwise.
     */
    public double feeOr(double generalFee) {
        // For example, with no fee of its own and a general fee of 500, this returns 500.
        return licenseFee == null ? generalFee : licenseFee;
    }
}

package com.zendalor.config;

/**
 * What sitting on the bench costs the judge presiding over a case.
 *
 * @param enabled       whether the fee is charged at all
 * @param minimum       the court fee, paid whatever the judge did
 * @param perExhibit    per exhibit admitted into the record
 * @param perObjection  per objection ruled on
 * @param maximum       the most the bench may ever bill for one hearing
 */
public record BenchSettings(
        boolean enabled,
        double minimum,
        double perExhibit,
        double perObjection,
        double maximum
) {

    /** 2,000 on the bench, 250 per exhibit, 150 per ruling, never more than 10,000. */
    public static final BenchSettings DEFAULTS = new BenchSettings(true, 2000.0, 250.0, 150.0, 10000.0);

    /**
     * Every amount is checked before the floor is compared with the ceiling, so NaN never reaches
     * that comparison.
     */
    public BenchSettings {
        requireAmount(minimum, "minimum");
        requireAmount(perExhibit, "perExhibit");
        requireAmount(perObjection, "perObjection");
        requireAmount(maximum, "maximum");
        // Equal bounds are accepted; only a ceiling strictly below the floor is rejected.
        if (maximum < minimum) {
            throw new IllegalArgumentException(
                    "a ceiling of " + maximum + " is below the floor of " + minimum);
        }
    }

    private static void requireAmount(final double value, final String name) {
        // NaN passes a plain "< 0" test, so it is the isFinite check that rejects NaN and both
        // infinities.
        if (value < 0.0d || !Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite and non-negative, was " + value);
        }
    }
}

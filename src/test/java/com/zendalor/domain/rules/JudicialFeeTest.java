/*
 * Checks JudicialFee.forCase against fixed BenchSettings rates, including the cap and the refusal
 * of negative counts.
 */
package com.zendalor.domain.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zendalor.config.BenchSettings;

import org.junit.jupiter.api.Test;

/** The judge's fee: the minimum plus per exhibit and per objection, capped at the maximum. */
class JudicialFeeTest {

    /**
     * The sums below show a minimum of 10, 2 per exhibit, 5 per objection and a maximum of 30.
     */
    private static final BenchSettings RATES = new BenchSettings(true, 10.0, 2.0, 5.0, 30.0);

    @Test
    void exhibitsAndObjectionsAddTheirOwnRates() {
        assertEquals(10.0, JudicialFee.forCase(RATES, 0, 0));
        // 3 exhibits and 1 objection give 10 + 3 × 2 + 5 = 21. 2 objections alone give 10 + 2 × 5
        // = 20.
        assertEquals(21.0, JudicialFee.forCase(RATES, 3, 1));
        assertEquals(20.0, JudicialFee.forCase(RATES, 0, 2));
    }

    @Test
    void theFeeIsCappedAtTheMaximum() {
        // 6 exhibits and 2 objections would come to 10 + 12 + 10 = 32, which is cut to 30.
        assertEquals(30.0, JudicialFee.forCase(RATES, 6, 2));
        assertEquals(30.0, JudicialFee.forCase(RATES, 100, 100));
    }

    @Test
    void negativeCountsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> JudicialFee.forCase(RATES, -1, 0));
        assertThrows(IllegalArgumentException.class, () -> JudicialFee.forCase(RATES, 0, -1));
    }
}

/*
 * Checks SettlementTerms, which carries up to three terms: a sum of money with the party it names,
 * a term with its party, and a count of demanded items. The constructor must throw on any
 * inconsistent or negative mix. The with- methods return a Result holding either the new terms or
 * a TermFailure, and they never replace a term that is already set.
 */
package com.zendalor.domain.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.domain.model.SettlementTerms.TermFailure;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SettlementTermsTest {

    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();

    @Test
    void eachTermMustNameItsPartyAndNoQuantityMayBeNegativeOrNaN() {
        assertTrue(SettlementTerms.NONE.isEmpty());
        // Each pair must agree: money above zero needs a party, and a party needs money. The same
        // holds for a term and its party.
        assertThrows(IllegalArgumentException.class, () -> new SettlementTerms(5.0, null, Duration.ZERO, null, 0));
        assertThrows(IllegalArgumentException.class, () -> new SettlementTerms(0.0, ALICE, Duration.ZERO, null, 0));
        assertThrows(IllegalArgumentException.class, () -> new SettlementTerms(0.0, null, Duration.ofMinutes(5), null, 0));
        assertThrows(IllegalArgumentException.class, () -> new SettlementTerms(0.0, null, Duration.ZERO, BOB, 0));
        // NaN money is refused even with a party named.
        assertThrows(IllegalArgumentException.class, () -> new SettlementTerms(Double.NaN, ALICE, Duration.ZERO, null, 0));
        assertThrows(IllegalArgumentException.class, () -> new SettlementTerms(-1.0, ALICE, Duration.ZERO, null, 0));
        assertThrows(IllegalArgumentException.class,
                () -> new SettlementTerms(0.0, null, Duration.ofMinutes(-1), BOB, 0));
        assertThrows(IllegalArgumentException.class, () -> new SettlementTerms(0.0, null, Duration.ZERO, null, -1));
    }

    @Test
    void termsAddUpWithoutDisturbingOneAnother() {
        // Each with- call returns a Result. success().orElseThrow() unwraps it and fails the test
        // if any step was refused.
        SettlementTerms terms = SettlementTerms.NONE.withMoney(300.0, BOB).success().orElseThrow()
                .withTerm(Duration.ofMinutes(5), BOB).success().orElseThrow()
                .withItemsDemanded(2).success().orElseThrow();
        assertEquals(new SettlementTerms(300.0, BOB, Duration.ofMinutes(5), BOB, 2), terms);
        // stakesMoney is true only for the party the money names, and false on NONE.
        assertTrue(terms.stakesMoney(BOB));
        assertFalse(terms.stakesMoney(ALICE));
        assertFalse(SettlementTerms.NONE.stakesMoney(BOB));
        assertFalse(terms.isEmpty());
    }

    @Test
    void aTermThatStandsIsNeverOverwritten() {
        SettlementTerms set = new SettlementTerms(300.0, BOB, Duration.ofMinutes(5), BOB, 2);
        // ALREADY_SET is returned even when another party offers a different sum, so the standing
        // term stays.
        assertEquals(Optional.of(TermFailure.ALREADY_SET), set.withMoney(100.0, ALICE).failure());
        assertEquals(Optional.of(TermFailure.ALREADY_SET), set.withTerm(Duration.ofMinutes(1), ALICE).failure());
        assertEquals(Optional.of(TermFailure.ALREADY_SET), set.withItemsDemanded(1).failure());
    }

    @Test
    void invalidQuantitiesAreRefusedBeforeTheAlreadySetCheck() {
        SettlementTerms set = new SettlementTerms(300.0, BOB, Duration.ofMinutes(5), BOB, 2);
        // set already holds money, so getting INVALID_AMOUNT there rather than ALREADY_SET shows
        // the amount is checked first. Zero and infinity are refused along with negatives and NaN.
        for (double sum : new double[] {0.0, -5.0, Double.NaN, Double.POSITIVE_INFINITY}) {
            assertEquals(Optional.of(TermFailure.INVALID_AMOUNT), set.withMoney(sum, ALICE).failure());
            assertEquals(Optional.of(TermFailure.INVALID_AMOUNT), SettlementTerms.NONE.withMoney(sum, ALICE).failure());
        }
        // A zero or negative term is INVALID_TERM whether or not a term is already set.
        assertEquals(Optional.of(TermFailure.INVALID_TERM), set.withTerm(Duration.ZERO, ALICE).failure());
        assertEquals(Optional.of(TermFailure.INVALID_TERM),
                SettlementTerms.NONE.withTerm(Duration.ofSeconds(-1), ALICE).failure());
        // Zero demanded items is refused, as are negative counts.
        assertEquals(Optional.of(TermFailure.INVALID_COUNT), set.withItemsDemanded(0).failure());
        assertEquals(Optional.of(TermFailure.INVALID_COUNT), SettlementTerms.NONE.withItemsDemanded(-3).failure());
    }
}

/*
 * Checks FloorControl, which holds at most one floor holder and answers whether a speaker may
 * talk. In these tests the second argument of maySpeak is true only for the judge, who may speak
 * whether or not anyone holds the floor.
 */
package com.zendalor.domain.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class FloorControlTest {

    private final UUID judge = UUID.randomUUID();
    private final UUID paula = UUID.randomUUID();
    private final UUID dave = UUID.randomUUID();
    /**
     * A fresh FloorControl with each test instance, so every test starts with nobody on the floor.
     */
    private final FloorControl floor = new FloorControl();

    @Test
    void withNobodyOnTheFloorOnlyTheJudgeSpeaks() {
        assertTrue(floor.maySpeak(judge, true));
        assertFalse(floor.maySpeak(paula, false));
        assertEquals(Optional.empty(), floor.holder());
    }

    @Test
    void aGrantPassesTheFloorOnAndARevokeTakesItFromEveryone() {
        floor.grant(paula);
        assertTrue(floor.maySpeak(paula, false));
        assertFalse(floor.maySpeak(dave, false));

        // Granting to dave replaces paula rather than adding a second holder.
        floor.grant(dave);
        assertEquals(Optional.of(dave), floor.holder());
        assertFalse(floor.maySpeak(paula, false), "the earlier holder loses the floor");
        assertTrue(floor.maySpeak(dave, false));

        // revoke empties the floor, and then only the call for the judge may speak.
        floor.revoke();
        assertFalse(floor.maySpeak(dave, false));
        assertTrue(floor.maySpeak(judge, true), "the bench speaks floor or none");
    }
}

/*
 * Checks ChatFloorGuard's chat rules for a hearing built by HearingFixture. rule(speaker, place)
 * gives a Ruling from the speaker's role in the session and whether they are inside the courtroom.
 * shouldHideFrom then decides for each listener whether a line is hidden. The guard shares the
 * fixture's floor object, so grant, revoke and withdraw on it change the very next ruling.
 */
package com.zendalor.listener;

import static com.zendalor.listener.ChatFloorGuard.Ruling.ALLOWED;
import static com.zendalor.listener.ChatFloorGuard.Ruling.SILENCED_GALLERY;
import static com.zendalor.listener.ChatFloorGuard.Ruling.SILENCED_NO_FLOOR;
import static com.zendalor.listener.ChatFloorGuard.Ruling.UNAFFECTED;
import static com.zendalor.listener.HearingFixture.INSIDE;
import static com.zendalor.listener.HearingFixture.OUTSIDE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ChatFloorGuardTest {

    /**
     * JUnit builds a new instance per test, so floor grants and withdrawals never leak between
     * tests.
     */
    private final HearingFixture court = new HearingFixture();
    private final ChatFloorGuard guard = new ChatFloorGuard(court.floor);

    @Test
    void inTheRoomTheBenchAndTheFloorHolderAreHeardAndTheRestSilenced() {
        // Inside the room the judge speaks, a party without the floor is silenced, and a spectator
        // is silenced as the gallery. Someone outside the hearing is unaffected even when inside.
        assertEquals(ALLOWED, guard.rule(court.judge, INSIDE));
        assertEquals(SILENCED_NO_FLOOR, guard.rule(court.party, INSIDE));
        assertEquals(SILENCED_GALLERY, guard.rule(court.spectator, INSIDE));
        assertEquals(UNAFFECTED, guard.rule(court.outsider, INSIDE));

        // The floor goes to the named party only; counsel stays silenced.
        court.floor.grant(court.session, court.party);
        assertEquals(ALLOWED, guard.rule(court.party, INSIDE), "the floor takes effect on the next line");
        assertEquals(SILENCED_NO_FLOOR, guard.rule(court.counsel, INSIDE));

        court.floor.revoke(court.session);
        assertEquals(SILENCED_NO_FLOOR, guard.rule(court.party, INSIDE));
    }

    @Test
    void theGalleryCannotBeGivenTheFloorAndStaysSilenced() {
        // Granting to a spectator or an outsider returns an error, and no floor is held.
        assertTrue(court.floor.grant(court.session, court.spectator).isErr());
        assertTrue(court.floor.grant(court.session, court.outsider).isErr());
        assertEquals(SILENCED_GALLERY, guard.rule(court.spectator, INSIDE));
    }

    @Test
    void outsideTheRoomOrOnceTheHearingRisesTheRulesNoLongerApply() {
        // Outside the room even a party is unaffected. Withdrawing the case's hearing lifts the
        // rules for everyone inside, and the judge no longer counts as attending.
        assertEquals(UNAFFECTED, guard.rule(court.party, OUTSIDE));
        court.floor.withdraw(court.session.caseId());
        assertEquals(UNAFFECTED, guard.rule(court.spectator, INSIDE));
        assertFalse(guard.isAttendingHearing(court.judge));
    }

    @Test
    void refusalsCarryTheWhisperAndPassingRulingsNone() {
        // A refusing ruling carries the message key shown to the silenced speaker; rulings that
        // let the line through carry none.
        assertEquals(Optional.of("hearing.spectator-muted"), SILENCED_GALLERY.refusalKey());
        assertEquals(Optional.of("error.chat-silenced"), SILENCED_NO_FLOOR.refusalKey());
        assertFalse(ALLOWED.isRefusal());
        assertFalse(UNAFFECTED.isRefusal());
    }

    @Test
    void outsideTalkIsKeptFromAttendeesButNeverFromTheSpeaker() {
        // An outsider's line is hidden from an attendee but not from a player outside the hearing.
        assertTrue(guard.shouldHideFrom(UNAFFECTED, court.outsider, court.spectator));
        assertFalse(guard.shouldHideFrom(UNAFFECTED, court.outsider, UUID.randomUUID()));
        // A party who stepped outside the room speaks as an outsider but still reads his own line.
        assertFalse(guard.shouldHideFrom(guard.rule(court.party, OUTSIDE), court.party, court.party));
        // The same line is still hidden from the judge, who is attending.
        assertTrue(guard.shouldHideFrom(guard.rule(court.party, OUTSIDE), court.party, court.judge));
        // A line ruled ALLOWED is not hidden from anyone, even listeners outside the hearing.
        assertFalse(guard.shouldHideFrom(ALLOWED, court.judge, court.outsider), "the bench reaches everyone");
    }
}

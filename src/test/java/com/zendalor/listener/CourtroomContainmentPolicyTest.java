/*
 * Checks the courtroom containment policy over the published hearing from HearingFixture, whose
 * room has radius 10. A seated attendee heading out is set down at the centre, while a step inside
 * one block or a walk back in is let alone, and the outsider is not held. The policy reads
 * settings through settings::get and the hearing through the shared floor service. Replacing the
 * settings reference, republishing the session or withdrawing the case therefore changes the very
 * next answer.
 */
package com.zendalor.listener;

import static com.zendalor.listener.HearingFixture.CENTRE;
import static com.zendalor.listener.HearingFixture.INSIDE;
import static com.zendalor.listener.HearingFixture.OUTSIDE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.config.ConfigParser;
import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.platform.PluginLog;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class CourtroomContainmentPolicyTest {

    /**
     * JUnit makes a new instance for each test method by default, so every test gets a fresh
     * court, default settings and a policy built over them.
     */
    private final HearingFixture court = new HearingFixture();
    private final AtomicReference<PluginSettings> settings = new AtomicReference<>(PluginSettings.defaults());
    private final CourtroomContainmentPolicy policy = new CourtroomContainmentPolicy(court.floor, settings::get);

    @Test
    void everyAttendeeIsHeldAndSetDownAtTheCentreWhenHeadingOut() {
        // Judge, party and spectator are each held. OUTSIDE at x 20 lies beyond radius 10, while
        // INSIDE at (6, 64, 6) is about 8.49 from CENTRE and so within it.
        for (UUID attendee : new UUID[] {court.judge, court.party, court.spectator}) {
            assertTrue(policy.applies(attendee));
            assertEquals(Optional.of(CENTRE), policy.destinationFor(attendee, OUTSIDE));
            assertEquals(Optional.empty(), policy.destinationFor(attendee, INSIDE));
        }
        assertEquals(Optional.of(CENTRE), policy.destinationFor(court.party, PlatformLocation.of("world_nether", 0, 64, 0)),
                "another world is outside the room whatever the coordinates");
        // The outsider holds no seat in the session, so no location leads to a setback.
        assertFalse(policy.applies(court.outsider));
        assertEquals(Optional.empty(), policy.destinationFor(court.outsider, OUTSIDE));
    }

    @Test
    void aStepIsJudgedByItsDestinationAndNotWithinOneBlock() {
        // edge at x 9.9 lies inside radius 10 (block 9); over at x 10.5 lies outside it (block
        // 10).
        PlatformLocation edge = PlatformLocation.of("world", 9.9, 64, 0);
        PlatformLocation over = PlatformLocation.of("world", 10.5, 64, 0);
        // x 10.2 and x 10.5 both floor to block 10, so this move is not judged even though it ends
        // outside the room.
        assertEquals(Optional.empty(), policy.confine(court.party, PlatformLocation.of("world", 10.2, 64, 0), over),
                "a move inside one block is let stand");
        // From block 9 to block 10 the block changes and the destination lies past radius 10, so
        // the party is sent to CENTRE.
        assertEquals(Optional.of(CENTRE), policy.confine(court.party, edge, over));
        assertEquals(Optional.empty(), policy.confine(court.party, OUTSIDE, INSIDE), "walking back in is free");
        // Even a step that crosses the edge is ignored for someone outside the hearing.
        assertEquals(Optional.empty(), policy.confine(court.outsider, edge, over));
    }

    @Test
    void nobodyIsHeldOnceTheHearingRisesOrTheSwitchIsOff() {
        // With contain-in-courtroom off, nobody is held for as long as these settings stay in the
        // reference.
        settings.set(parse("court:\n  contain-in-courtroom: false\n"));
        assertFalse(policy.applies(court.party));
        assertEquals(Optional.empty(), policy.destinationFor(court.party, OUTSIDE));

        settings.set(PluginSettings.defaults());
        assertTrue(policy.applies(court.party));
        // The changed session is published again so the floor service sees that the party has
        // left.
        court.session.remove(court.party);
        court.floor.publish(court.session);
        assertFalse(policy.applies(court.party), "a party who left is free to go");
        // Withdrawing the case removes the hearing, so even the judge may walk out.
        court.floor.withdraw(court.session.caseId());
        assertEquals(Optional.empty(), policy.destinationFor(court.judge, OUTSIDE));
    }

    /**
     * Parses YAML text into settings through ConfigParser with a log that discards every message,
     * so a test can turn a single switch off.
     */
    private static PluginSettings parse(String yaml) {
        PluginLog quiet = new PluginLog() {
            @Override public void info(String message) { }
            @Override public void warn(String message) { }
            @Override public void severe(String message) { }
            @Override public void severe(String message, Throwable cause) { }
            @Override public void debug(String message) { }
        };
        Map<String, Object> root = new Yaml().load(yaml);
        return new ConfigParser(quiet).parse(root);
    }
}

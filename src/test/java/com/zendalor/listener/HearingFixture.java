/*
 * Seats a prosecution party, defense counsel and a spectator in a session for case 1, with the
 * judge given to the session itself, then publishes it on a fresh FloorControlService. Policies
 * reading that service then see the hearing, and the outsider UUID is never seated.
 */
package com.zendalor.listener;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CourtRole;
import com.zendalor.domain.model.Courtroom;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.service.CourtSession;
import com.zendalor.service.FloorControlService;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/** A published hearing in a room of radius 10 around world 0 64 0: judge, a party, counsel, a spectator. */
final class HearingFixture {

    /**
     * INSIDE is about 8.49 from CENTRE, within radius 10; OUTSIDE is 20 away along x, beyond it.
     */
    static final PlatformLocation CENTRE = PlatformLocation.of("world", 0, 64, 0);
    static final PlatformLocation INSIDE = PlatformLocation.of("world", 6, 64, 6);
    static final PlatformLocation OUTSIDE = PlatformLocation.of("world", 20, 64, 0);

    final UUID judge = UUID.randomUUID();
    final UUID party = UUID.randomUUID();
    final UUID counsel = UUID.randomUUID();
    final UUID spectator = UUID.randomUUID();
    final UUID outsider = UUID.randomUUID();
    final FloorControlService floor = new FloorControlService();
    /**
     * The judge is passed to the session constructor rather than added with a role, along with
     * Instant.EPOCH and a thirty-minute duration.
     */
    final CourtSession session = new CourtSession(new CaseId(1), new Courtroom(1, "hall", CENTRE, 10.0, Map.of()),
            judge, Instant.EPOCH, Duration.ofMinutes(30));

    HearingFixture() {
        session.add(party, CourtRole.PROSECUTION);
        session.add(counsel, CourtRole.DEFENSE);
        session.add(spectator, CourtRole.SPECTATOR);
        // Publishing comes last, after every seat is added to the session.
        floor.publish(session);
    }
}

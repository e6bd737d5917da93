package com.zendalor.service;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CourtRole;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.domain.rules.Result;
import com.zendalor.domain.rules.Unit;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the courtroom means to a player standing in it.
 *
 * <p>This service answers the two questions the enforcement listeners need answered: is this
 * player inside the floor, and may he talk.
 *
 * <p>The map is written only by {@link #publish} and {@link #withdraw}, rebuilt from a session on
 * every change; readers only read it.
 */
public final class FloorControlService {

    /** One player's view of the courtroom of the case he is attending. */
    public record Standing(CaseId caseId, CourtRole role, PlatformLocation centre, double floorRadius,
                           boolean maySpeak) {
        public Standing {
            Objects.requireNonNull(caseId, "caseId");
            Objects.requireNonNull(role, "role");
            Objects.requireNonNull(centre, "centre");
        }

        public boolean covers(PlatformLocation position) {
            return centre.isWithin(position, floorRadius);
        }
    }

    // Read and rewritten from different threads, so it has to be a ConcurrentHashMap.
    private final ConcurrentHashMap<UUID, Standing> standings = new ConcurrentHashMap<>();

    /**
     * Gives a player the floor in {@code session} and republishes the session; refuses a player who
     * is not in it.
     */
    public Result<Unit, HearingFailure> grant(CourtSession session, UUID speaker) {
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(speaker, "speaker");
        if (!session.grantFloor(speaker)) {
            // A refused grant returns before publish, so the map stays exactly as it was for every
            // player of this case.
            return Result.err(HearingFailure.NOT_IN_SESSION);
        }

        publish(session);
        return Result.unit();
    }

    /** Takes the floor back and republishes the session. */
    public void revoke(CourtSession session) {
        Objects.requireNonNull(session, "session");
        session.revokeFloor();
        publish(session);
    }

    /**
     * Rebuilds the view for one session off the current attendance and floor holder, dropping
     * players of its case who no longer attend it.
     */
    public void publish(CourtSession session) {
        Objects.requireNonNull(session, "session");
        CaseId caseId = session.caseId();
        PlatformLocation centre = session.courtroom().centre();
        double radius = session.courtroom().floorRadius();

        // Only players of this case who have left are dropped. Current attendees are overwritten
        // below and never removed, so readers always see either their old or their new standing.
        standings.entrySet().removeIf(entry ->
                entry.getValue().caseId().equals(caseId) && !session.contains(entry.getKey()));

        // A player whose standing belonged to another case is overwritten here. He then belongs to
        // this case alone, since the map holds one standing per player.
        for (Map.Entry<UUID, CourtRole> attendee : session.attendance().entrySet()) {
            UUID player = attendee.getKey();
            standings.put(player, new Standing(caseId, attendee.getValue(), centre, radius, session.maySpeak(player)));
        }
    }

    /** Forgets a case's whole floor. */
    public void withdraw(CaseId caseId) {
        Objects.requireNonNull(caseId, "caseId");
        // Removes by case only, whatever the attendance of any session still says.
        standings.entrySet().removeIf(entry -> entry.getValue().caseId().equals(caseId));
    }

    /** Whether a position is inside the floor of a case this player is standing in. */
    public boolean isBoundByCourtRules(UUID player, PlatformLocation position) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(position, "position");
        Standing standing = standings.get(player);
        // Without a standing no floor applies, so the player is never bound.
        return standing != null && standing.covers(position);
    }

    /**
     * Whether the player may speak.
     *
     * <p>A player with no standing passes too.
     */
    public boolean maySpeak(UUID player) {
        Objects.requireNonNull(player, "player");
        Standing standing = standings.get(player);
        // No standing means not attending any published session, so speech is not restricted.
        return standing == null || standing.maySpeak();
    }

    public Optional<Standing> standingOf(UUID player) {
        Objects.requireNonNull(player, "player");
        return Optional.ofNullable(standings.get(player));
    }

    public int size() {
        return standings.size();
    }

    /** Drops the whole view. */
    public void clear() {
        standings.clear();
    }
}

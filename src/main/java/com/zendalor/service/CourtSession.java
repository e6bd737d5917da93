package com.zendalor.service;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CourtRole;
import com.zendalor.domain.model.Courtroom;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.domain.rules.FloorControl;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * One running hearing of a case: who is seated in which role, who holds the floor,
 * where participants are to be returned to, and when the hearing runs out.
 */
public final class CourtSession {

    private final CaseId caseId;
    private final Courtroom courtroom;
    private final UUID judge;
    private final Instant startedAt;
    private final Instant deadline;
    private final FloorControl floor = new FloorControl();
    /**
     * Insertion order gives byRole its "first seated" order. Re-seating someone through put keeps
     * their original position.
     */
    private final Map<UUID, CourtRole> roles = new LinkedHashMap<>();
    private final Map<UUID, PlatformLocation> returnLocations = new LinkedHashMap<>();

    /**
     * Both flags are one-way latches; nothing here resets them.
     */
    private boolean expiryWarned;
    private boolean judgePrompted;

    public CourtSession(CaseId caseId, Courtroom courtroom, UUID judge,
                        Instant startedAt, Duration duration) {
        this.caseId = Objects.requireNonNull(caseId, "caseId");
        this.courtroom = Objects.requireNonNull(courtroom, "courtroom");
        this.judge = Objects.requireNonNull(judge, "judge");
        this.startedAt = Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(duration, "duration");
        // A zero duration is refused because hasExpired would already be true at startedAt.
        if (duration.isNegative() || duration.isZero()) {
            throw new IllegalArgumentException(
                    "a hearing must last a positive time, was " + duration);
        }
        // A hearing started at 10:00 for 30 minutes runs out at 10:30.
        this.deadline = startedAt.plus(duration);
        // The judge is seated from the start.
        this.roles.put(judge, CourtRole.JUDGE);
    }

    public CaseId caseId() {
        return caseId;
    }

    public Courtroom courtroom() {
        return courtroom;
    }

    public UUID judge() {
        return judge;
    }

    public Instant startedAt() {
        return startedAt;
    }

    public Instant deadline() {
        return deadline;
    }

    // ----------------------------------------------------------------- the panel

    /**
     * Seats a participant in a role, replacing any role they already had.
     *
     * @param returnTo where to put them back when the hearing ends; {@code null} to remember none
     * @return {@code false} if they were already seated
     */
    public boolean add(UUID player, CourtRole role, @Nullable PlatformLocation returnTo) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(role, "role");
        // Re-seating under a new role returns false and leaves the player's return location and
        // floor as they were.
        boolean isNew = roles.put(player, role) == null;
        if (returnTo != null) {
            // The first remembered location is kept.
            returnLocations.putIfAbsent(player, returnTo);
        }
        return isNew;
    }

    /** Seats a participant without remembering a return location. */
    public boolean add(UUID player, CourtRole role) {
        return add(player, role, null);
    }

    /**
     * Removes a participant along with their return location, and revokes the floor
     * if they held it. The judge cannot be removed.
     *
     * @return {@code false} if they were not seated, or are judging
     */
    public boolean remove(UUID player) {
        Objects.requireNonNull(player, "player");
        if (player.equals(judge)) {
            return false;
        }
        if (roles.remove(player) == null) {
            return false;
        }
        returnLocations.remove(player);
        // The floor is revoked only when the removed player holds it; anyone else keeps it.
        if (floor.holder().filter(player::equals).isPresent()) {
            floor.revoke();
        }
        return true;
    }

    public boolean contains(UUID player) {
        Objects.requireNonNull(player, "player");
        return roles.containsKey(player);
    }

    public boolean isJudge(UUID player) {
        Objects.requireNonNull(player, "player");
        return judge.equals(player);
    }

    public Optional<CourtRole> roleOf(UUID player) {
        Objects.requireNonNull(player, "player");
        return Optional.ofNullable(roles.get(player));
    }

    /** Everybody holding a role, in the order they were first seated. */
    public List<UUID> byRole(CourtRole role) {
        Objects.requireNonNull(role, "role");
        return roles.entrySet().stream()
                .filter(entry -> entry.getValue() == role)
                .map(Map.Entry::getKey)
                .toList();
    }

    public Set<UUID> participants() {
        // Read-only views, so they show later seating changes.
        return Collections.unmodifiableSet(roles.keySet());
    }

    public Map<UUID, CourtRole> attendance() {
        return Collections.unmodifiableMap(roles);
    }

    // ---------------------------------------------------------------- the room

    /**
     * Where someone of the given role is seated in this courtroom.
     */
    public PlatformLocation seatFor(CourtRole role) {
        Objects.requireNonNull(role, "role");
        return courtroom.seatFor(role);
    }

    // ------------------------------------------------------------- who speaks

    /**
     * Gives the floor to a seated participant who is not a spectator.
     *
     * @return {@code false} if they are not seated, or are a spectator
     */
    public boolean grantFloor(UUID speaker) {
        Objects.requireNonNull(speaker, "speaker");
        CourtRole role = roles.get(speaker);
        // The judge passes this check as well, since only spectators and unseated players are
        // refused.
        if (role == null || role == CourtRole.SPECTATOR) {
            return false;
        }
        floor.grant(speaker);
        return true;
    }

    /** Takes the floor back, whoever it was held by. */
    public void revokeFloor() {
        floor.revoke();
    }

    public Optional<UUID> floorHolder() {
        return floor.holder();
    }

    /**
     * May this participant speak now?
     *
     * <p>The judge always may, spectators and unseated players never; everyone else
     * as the floor control allows.
     */
    public boolean maySpeak(UUID player) {
        Objects.requireNonNull(player, "player");
        CourtRole role = roles.get(player);
        if (role == null) {
            return false;
        }
        if (role == CourtRole.JUDGE) {
            return true;
        }
        return role != CourtRole.SPECTATOR && floor.maySpeak(player, false);
    }

    // ------------------------------------------------------------ where to return

    /**
     * Notes where a seated participant is to be returned to. The first remembered
     * location is kept.
     *
     * @return {@code false} if they are not seated, or already have somewhere to return to
     */
    public boolean rememberReturn(UUID player, PlatformLocation where) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(where, "where");
        if (!roles.containsKey(player)) {
            return false;
        }
        // putIfAbsent returns null only when nothing was remembered, so true means this call
        // stored the location.
        return returnLocations.putIfAbsent(player, where) == null;
    }

    public Optional<PlatformLocation> returnLocationOf(UUID player) {
        Objects.requireNonNull(player, "player");
        return Optional.ofNullable(returnLocations.get(player));
    }

    public Map<UUID, PlatformLocation> returnLocations() {
        return Collections.unmodifiableMap(returnLocations);
    }

    // --------------------------------------------------------------- the clock

    /**
     * Is the hearing over? True at the deadline as well as after it.
     */
    public boolean hasExpired(Instant now) {
        Objects.requireNonNull(now, "now");
        // `!isBefore` makes the deadline instant itself count as expired.
        return !now.isBefore(deadline);
    }

    /** How long is left, {@link Duration#ZERO} rather than a negative if it has run out. */
    public Duration remaining(Instant now) {
        Objects.requireNonNull(now, "now");
        // For 10 seconds left this gives PT10S; 5 seconds past the deadline it would be PT-5S,
        // which is clamped to ZERO.
        Duration left = Duration.between(now, deadline);
        return left.isNegative() ? Duration.ZERO : left;
    }

    public boolean expiryWarned() {
        return expiryWarned;
    }

    public void markExpiryWarned() {
        this.expiryWarned = true;
    }

    public boolean judgePrompted() {
        return judgePrompted;
    }

    public void markJudgePrompted() {
        this.judgePrompted = true;
    }
}

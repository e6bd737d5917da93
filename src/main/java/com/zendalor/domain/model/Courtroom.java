package com.zendalor.domain.model;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A configured courtroom.
 *
 * @param id          identifier
 * @param name        courtroom name
 * @param centre      the centre of the room, and the fallback seat
 * @param floorRadius radius around the centre within which the room can be heard
 * @param seats role to seat, empty when the courtroom has not been furnished yet
 */
public record Courtroom(
        long id,
        String name,
        PlatformLocation centre,
        double floorRadius,
        Map<CourtRole, PlatformLocation> seats
) {

    /**
     * The id is not validated.
     */
    public Courtroom(final long id, final String name, final PlatformLocation centre, final double floorRadius,
            Map<CourtRole, PlatformLocation> seats) {

        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(centre, "centre");
        Objects.requireNonNull(seats, "seats");
        if (name.isBlank()) {
            throw new IllegalArgumentException("a courtroom needs a name");
        }
        // Zero, negative, NaN and infinite radii are all rejected.
        if (floorRadius <= 0.0 || !Double.isFinite(floorRadius)) {
            throw new IllegalArgumentException("floor radius must be finite and positive, was " + floorRadius);
        }
        // The parameter is reassigned to a copy before it is stored, so later changes to the
        // caller's map do not show through. Map.copyOf also rejects null keys and null seats.
        seats = Map.copyOf(seats);
        this.id = id;
        this.name = name;
        this.centre = centre;
        this.floorRadius = floorRadius;
        this.seats = seats;
    }

    /**
     * Where a player with the given role is seated.
     *
     * <p>Falls back to {@link #centre} when the role has no configured seat.
     *
     * @param role the role
     * @return the configured seat, or {@link #centre} when the role has none
     */
    public PlatformLocation seatFor(final CourtRole role) {
        // An unfurnished room (empty seats) puts every role at the centre.
        return seats.getOrDefault(role, centre);
    }

    /** @return the configured seat, or empty when the role has none */
    public Optional<PlatformLocation> configuredSeat(final CourtRole role) {
        return Optional.ofNullable(seats.get(role));
    }

    /**
     * @param position a player position
     * @return {@code true} when they can hear the room
     */
    public boolean isInEarshot(final PlatformLocation position) {
        // The distance is measured from the room centre.
        return centre.isWithin(position, floorRadius);
    }
}

package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A player's standing as a licensed advocate: application, practising status, any strike from the
 * roll, and their fees.
 *
 * @see LawyerStatus
 */
public record Lawyer(
        UUID playerId,
        String specialization,
        double hourlyFee,
        double dailyFee,
        LawyerStatus status,
        @Nullable Instant licensedAt,
        @Nullable Disbarment disbarment) {

    public Lawyer {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(specialization, "specialization");
        Objects.requireNonNull(status, "status");
        // NaN slips past the "< 0" test, so isFinite is what rejects it. Zero is allowed.
        if (hourlyFee < 0d || !Double.isFinite(hourlyFee)) {
            throw new IllegalArgumentException("fee must be finite and non-negative, was " + hourlyFee);
        }
        // The daily fee follows the same rule; zero means no daily billing.
        if (dailyFee < 0d || !Double.isFinite(dailyFee)) {
            throw new IllegalArgumentException("daily fee must be finite and non-negative, was " + dailyFee);
        }
    }

    /** An unlicensed application, its hourly fee already on the record and no daily fee. */
    public static Lawyer application(final UUID playerId, final String specialization, final double hourlyFee) {
        // The daily fee starts at zero, so billsDaily() stays false until withDailyFee sets one.
        return new Lawyer(playerId, specialization, hourlyFee, 0d, LawyerStatus.PENDING, null, null);
    }

    /**
     * Whether this lawyer charges a daily fee.
     *
     * @return {@code true} if bills daily
     */
    public boolean billsDaily() {
        // Any positive daily fee counts; zero means hourly only.
        return dailyFee > 0d;
    }

    /** Whether this advocate is on the roll and may take briefs. */
    public boolean canPractise() {
        return status.canPractise();
    }

    /** The order that struck them off, empty while there is none. */
    public Optional<Disbarment> struckOff() {
        return Optional.ofNullable(disbarment);
    }

    /** The application approved. */
    public Lawyer approved(final Instant when) {
        // Approval clears any disbarment record and replaces licensedAt with the new time.
        return new Lawyer(playerId, specialization, hourlyFee, dailyFee, LawyerStatus.ACTIVE, when, null);
    }

    /**
     * The licence suspended; the licensing time is kept.
     */
    public Lawyer suspended() {
        // Only the status changes, so canPractise turns false while licensedAt and any disbarment
        // stay.
        return new Lawyer(playerId, specialization, hourlyFee, dailyFee, LawyerStatus.SUSPENDED, licensedAt, disbarment);
    }

    /**
     * The licence back; any disbarment record is kept.
     */
    public Lawyer reinstated() {
        // Goes to ACTIVE from any status. Unlike approved(), it carries licensedAt and the
        // disbarment record over.
        return new Lawyer(playerId, specialization, hourlyFee, dailyFee, LawyerStatus.ACTIVE, licensedAt, disbarment);
    }

    /**
     * Struck from the roll, with the disbarment record attached.
     */
    public Lawyer disbarred(final Disbarment record) {
        return new Lawyer(playerId, specialization, hourlyFee, dailyFee, LawyerStatus.DISBARRED, licensedAt, record);
    }

    /** The lawyer with a new daily fee. */
    public Lawyer withDailyFee(final double newDailyFee) {
        // The constructor checks the new value, so a negative or non-finite fee throws here.
        return new Lawyer(playerId, specialization, hourlyFee, newDailyFee, status, licensedAt, disbarment);
    }

    /** The lawyer repriced themselves. */
    public Lawyer withFee(final double newFee) {
        // The hourly fee is checked the same way by the constructor.
        return new Lawyer(playerId, specialization, newFee, dailyFee, status, licensedAt, disbarment);
    }
}

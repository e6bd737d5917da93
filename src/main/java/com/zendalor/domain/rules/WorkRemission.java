package com.zendalor.domain.rules;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Matemática pura de la remisión por trabajo: acorta una pena, nunca la alarga, y el total remitido
 * queda limitado a una fracción de la condena original.
 */
public final class WorkRemission {

    private WorkRemission() {}

    /** Duración original de la condena: el tramo actual más lo ya remitido. */
    public static Duration originalTerm(Instant startAt, Instant endAt, Duration alreadyGranted) {
        Objects.requireNonNull(startAt, "startAt");
        Objects.requireNonNull(endAt, "endAt");
        Objects.requireNonNull(alreadyGranted, "alreadyGranted");
        // The original term adds back what was already remitted, so the cap does not shrink as the
        // end moves earlier. Example: start to end is 80 days and 20 were granted, giving 100
        // days.
        return Duration.between(startAt, endAt).plus(alreadyGranted);
    }

    /** Tope de remisión acumulable para una condena concreta (la fracción de su duración original). */
    public static Duration capFor(
            Instant startAt, Instant endAt, Duration alreadyGranted, double maxTotal) {
        requireFraction(maxTotal);
        Duration original = originalTerm(startAt, endAt, alreadyGranted);
        // Rounded to the nearest millisecond. Example: original 100 days at maxTotal 0.25 gives a
        // 25-day cap. maxTotal 0 gives a zero cap.
        return Duration.ofMillis(Math.round(original.toMillis() * maxTotal));
    }

    /** ¿Ya no queda descuento posible? Compara lo remitido con el tope sobre la condena original. */
    public static boolean capReached(
            Instant startAt, Instant endAt, Duration alreadyGranted, double maxTotal) {
        // Reaching the cap exactly counts as reached. With maxTotal 0 this is always true.
        return alreadyGranted.compareTo(capFor(startAt, endAt, alreadyGranted, maxTotal)) >= 0;
    }

    /**
     * Nuevo fin de la pena al descontar {@code proportion} de lo que queda por cumplir, limitado por
     * lo que aún queda del tope y sin llevarlo por debajo de {@code startAt} ni de {@code now}.
     */
    public static Instant shortenedEnd(
            Instant now,
            Instant startAt,
            Instant endAt,
            double proportion,
            Duration alreadyGranted,
            double maxTotal) {
        Objects.requireNonNull(now, "now");
        Objects.requireNonNull(startAt, "startAt");
        Objects.requireNonNull(endAt, "endAt");
        Objects.requireNonNull(alreadyGranted, "alreadyGranted");
        requireProportion(proportion);
        requireFraction(maxTotal);

        Duration remaining = Duration.between(now, endAt);
        // A sentence already at or past its end is returned unchanged, so nothing is remitted.
        if (remaining.isNegative() || remaining.isZero()) {
            return endAt;
        }
        // El tope se mide contra la condena original (incluyendo lo ya remitido), no contra el fin actual.
        Duration headroom = capFor(startAt, endAt, alreadyGranted, maxTotal).minus(alreadyGranted);
        // Once the cap is used up, further grants leave the end untouched.
        if (headroom.isNegative() || headroom.isZero()) {
            return endAt;
        }

        // The cut is a share of what remains, not of the whole term. Example: 10 days left at 0.5
        // wants 5 days, and 3 days of headroom cut that to 3.
        Duration wanted = Duration.ofMillis(Math.round(remaining.toMillis() * proportion));
        Duration cut = wanted.compareTo(headroom) > 0 ? headroom : wanted;
        Instant shortened = endAt.minus(cut);
        // Clamp to startAt first and to now last, so the result is never earlier than now.
        if (shortened.isBefore(startAt)) {
            shortened = startAt;
        }
        return shortened.isBefore(now) ? now : shortened;
    }

    /** Reducción neta de la pena; nunca negativa. */
    public static Duration granted(Instant oldEnd, Instant newEnd) {
        Objects.requireNonNull(oldEnd, "oldEnd");
        Objects.requireNonNull(newEnd, "newEnd");
        Duration difference = Duration.between(newEnd, oldEnd);
        // A later new end yields zero, not a negative remission.
        return difference.isNegative() ? Duration.ZERO : difference;
    }

    private static void requireProportion(double proportion) {
        // Zero is rejected here but allowed for maxTotal. NaN passes both comparisons and is
        // caught only by isFinite.
        if (proportion <= 0 || proportion > 1 || !Double.isFinite(proportion)) {
            throw new IllegalArgumentException("proportion must be within (0, 1], was " + proportion);
        }
    }

    private static void requireFraction(double fraction) {
        // Both bounds are inclusive. NaN and infinities are rejected by isFinite.
        if (fraction < 0 || fraction > 1 || !Double.isFinite(fraction)) {
            throw new IllegalArgumentException("fraction must be within [0, 1], was " + fraction);
        }
    }
}

package com.zendalor.domain.rules;

import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CourtCase;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * When an open case has gone stale.
 *
 * <p>Only a case still open, whose hearing has never started, can become time-barred.
 */
public final class LimitationPolicy {

    /**
     * Whether an open case with no hearing begun has outlived {@code staleAfter}.
     *
     * @param courtCase     the case to judge
     * @param now           the current instant
     * @param staleAfter    how long after opening the case is barred
     * @return {@code true} when the case is time-barred
     */
    public static boolean isTimeBarred(final CourtCase courtCase, final Instant now, final Duration staleAfter) {
        Objects.requireNonNull(courtCase, "courtCase");
        Objects.requireNonNull(now, "now");
        Objects.requireNonNull(staleAfter, "staleAfter");
        // All three conditions must hold. The comparison is strict, so a case opened at 09:00 with
        // a 7-day limit is not barred at exactly 09:00 seven days later.
        return courtCase.state() == CaseState.OPEN
            && courtCase.hearingStartedAt() == null
            && now.isAfter(courtCase.openedAt().plus(staleAfter));
    }
}

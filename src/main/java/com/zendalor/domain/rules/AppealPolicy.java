package com.zendalor.domain.rules;

import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Verdict;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Whether a party may appeal a closed case. A case is appealed at most once, and only by the
 * party the verdict went against, within a window after it closed.
 */
public final class AppealPolicy {

    /**
     * Decides whether {@code requester} may open an appeal against {@code source} at {@code now}.
     *
     * @param source    the case under appeal
     * @param requester the party petitioning
     * @param now       the current instant
     * @param window    how long after the case closed an appeal may be brought
     * @return ok, or the reason the appeal is barred
     */
    public static Result<Unit, AppealDenial> canAppeal(
        final CourtCase source,
        final UUID requester,
        final Instant now,
        final Duration window
    ) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(requester, "requester");
        Objects.requireNonNull(now, "now");
        Objects.requireNonNull(window, "window");

        // The checks run in a fixed order and only the first failure is reported, so a non-party
        // learns nothing about the case's state.
        if (!source.isParty(requester)) {
            return Result.err(AppealDenial.NOT_A_PARTY);
        }

        final Instant closedAt = source.closedAt();
        // A CLOSED case with no closing instant still counts as not closed, so closedAt is never
        // used while null.
        if (source.state() != CaseState.CLOSED || closedAt == null) {
            return Result.err(AppealDenial.CASE_NOT_CLOSED);
        }

        if (source.appealed()) {
            return Result.err(AppealDenial.ALREADY_APPEALED);
        }

        final Optional<UUID> convicted = partyAgainst(source);
        if (convicted.isEmpty()) {
            return Result.err(AppealDenial.NO_ADVERSE_FINDING);
        }
        if (!convicted.get().equals(requester)) {
            return Result.err(AppealDenial.NOT_THE_CONVICTED_PARTY);
        }

        // The window is inclusive. A case closed at 12:00 with a 24-hour window can be appealed up
        // to and including 12:00 the next day.
        if (now.isAfter(closedAt.plus(window))) {
            return Result.err(AppealDenial.WINDOW_EXPIRED);
        }

        return Result.unit();
    }

    /** The party the finding went against; none for a mistrial or no finding. */
    public static Optional<UUID> partyAgainst(final CourtCase source) {
        return switch (source.finding().orElse(Verdict.MISTRIAL)) {
            // A GUILTY finding goes against the defendant and an INNOCENT one against the
            // plaintiff.
            case GUILTY -> Optional.of(source.defendant());
            case INNOCENT -> Optional.of(source.plaintiff());
            case MISTRIAL -> Optional.empty();
        };
    }
}

package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * An immutable snapshot of a case.
 *
 * <p>Lifecycle changes produce a new instance through {@link #toBuilder()} or the
 * named factories.
 *
 * @param id              case number
 * @param type            penal or civil
 * @param state           current lifecycle state
 * @param plaintiff       the party bringing the case; for a penal case this carries
 *                        the prosecution role
 * @param defendant       the party answering it
 * @param chargeKey       the charge of a penal case, or {@code null} for a civil claim
 * @param claimAmount     the claimed sum of a civil case; {@code 0} for a penal one
 * @param reason          charge summary or written claim
 * @param judge           judge assigned to the case, if any
 * @param courtroomId     the courtroom assigned to the case, if any
 * @param openedAt        when the case was filed
 * @param hearingStartedAt when the hearing started, or {@code null}
 * @param closedAt        when the verdict was recorded, or {@code null}
 * @param verdict         the finding, or {@code null}
 * @param verdictBy       who pronounced it
 * @param archivedAt      when the case was archived, or {@code null}
 * @param archiveReason   why it was archived
 * @param appealOf        the case this one appeals, or {@code null} for an original hearing
 * @param appealed        whether this case's verdict is under appeal
 * @param plaintiffInPerson whether the plaintiff acts in person
 * @param defendantInPerson whether the defendant does
 */
public record CourtCase(
        CaseId id,
        CaseType type,
        CaseState state,
        UUID plaintiff,
        UUID defendant,
        @Nullable String chargeKey,
        double claimAmount,
        String reason,
        @Nullable UUID judge,
        @Nullable Long courtroomId,
        Instant openedAt,
        @Nullable Instant hearingStartedAt,
        @Nullable Instant closedAt,
        @Nullable Verdict verdict,
        @Nullable UUID verdictBy,
        @Nullable Instant archivedAt,
        @Nullable String archiveReason,
        @Nullable CaseId appealOf,
        boolean appealed,
        boolean plaintiffInPerson,
        boolean defendantInPerson
) {

    /**
     * Only these fields must be non-null; all of the others are nullable.
     */
    public CourtCase {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(plaintiff, "plaintiff");
        Objects.requireNonNull(defendant, "defendant");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(openedAt, "openedAt");
        // A penal case without a charge, or a civil one without a claim, is not
        // representable: reject it at construction rather than at use.
        if (type == CaseType.PENAL && chargeKey == null) {
            // Only a null charge is rejected, so a blank one passes. A penal case's claimAmount is
            // not checked.
            throw new IllegalArgumentException("a criminal case needs a charge");
        }
        if (type == CaseType.CIVIL && claimAmount <= 0.0) {
            // A civil claim of 0.0 or -5 fails. A civil case's chargeKey is not checked.
            throw new IllegalArgumentException("a civil case needs a positive claim, was " + claimAmount);
        }
    }

    /** @return the assigned judge, if any */
    public Optional<UUID> judgeId() {
        return Optional.ofNullable(judge);
    }

    /** @return the assigned courtroom, if any */
    public Optional<Long> courtroom() {
        return Optional.ofNullable(courtroomId);
    }

    /** @return the finding, if one was recorded */
    public Optional<Verdict> finding() {
        return Optional.ofNullable(verdict);
    }

    /** @return the charge for a penal case, else empty */
    public Optional<String> charge() {
        return Optional.ofNullable(chargeKey);
    }

    /**
     * @return the case this one appeals, or empty for an original hearing
     */
    public Optional<CaseId> appealSource() {
        return Optional.ofNullable(appealOf);
    }

    /**
     * @param playerId candidate party
     * @return {@code true} when the player is a party or the judge
     */
    public boolean involves(final UUID playerId) {
        // The judge may be null, so equals is called on playerId. A null playerId throws here.
        return plaintiff.equals(playerId) || defendant.equals(playerId) || playerId.equals(judge);
    }

    /**
     * @param playerId candidate party
     * @return {@code true} when the player is the plaintiff or defendant
     */
    public boolean isParty(final UUID playerId) {
        return plaintiff.equals(playerId) || defendant.equals(playerId);
    }

    /**
     * The side a player is on, when they are a party.
     *
     * @param playerId candidate party
     * @return the side, or empty when the player is not a party
     */
    public Optional<CaseSide> sideOf(final UUID playerId) {
        // The plaintiff is checked first, so a player who is both plaintiff and defendant is
        // reported as PROSECUTION.
        if (plaintiff.equals(playerId)) {
            return Optional.of(CaseSide.PROSECUTION);
        }
        if (defendant.equals(playerId)) {
            return Optional.of(CaseSide.DEFENSE);
        }
        return Optional.empty();
    }

    /**
     * Whether a side acts in person.
     *
     * @param side the side
     * @return whether they act in person
     */
    public boolean actsInPerson(final CaseSide side) {
        Objects.requireNonNull(side, "side");
        // PROSECUTION maps to the plaintiff's flag and DEFENSE to the defendant's.
        return side == CaseSide.PROSECUTION ? plaintiffInPerson : defendantInPerson;
    }

    /** Starts a copy, so a new instance can carry the next lifecycle state. */
    public Builder toBuilder() {
        // The builder starts from every field of this case. build() reruns the constructor checks.
        return new Builder(this);
    }

    /**
     * A freshly filed criminal case.
     */
    public static CourtCase newPenal(
            final CaseId id,
            final UUID prosecutor,
            final UUID defendant,
            final String chargeKey,
            final String reason,
            final Instant openedAt
    ) {
        // A new case starts OPEN with no judge, courtroom, verdict or appeal, and neither side
        // acting in person. A penal case's claim is 0.0.
        return new CourtCase(id, CaseType.PENAL, CaseState.OPEN,
                prosecutor, defendant, chargeKey, 0.0,
                reason, null, null, openedAt, null, null, null, null, null, null, null, false, false, false);
    }

    /**
     * A freshly filed civil dispute.
     */
    public static CourtCase newCivil(
            final CaseId id,
            final UUID claimant,
            final UUID defendant,
            final double claimAmount,
            final String reason,
            final Instant openedAt
    ) {
        // The claim must be positive or the constructor throws.
        return new CourtCase(id, CaseType.CIVIL, CaseState.OPEN,
                claimant, defendant, null, claimAmount,
                reason, null, null, openedAt, null, null, null, null, null, null, null, false, false, false);
    }

    /**
     * Mutable staging area for constructing {@link CourtCase} snapshots.
     */
    public static final class Builder {
        /**
         * The final fields (identity, type, parties, charge, claim, reason, openedAt and appealOf)
         * cannot be changed through the builder.
         */
        private final CaseId id;
        private final CaseType type;
        private CaseState state;
        private final UUID plaintiff;
        private final UUID defendant;
        private final @Nullable String chargeKey;
        private final double claimAmount;
        private final String reason;
        private @Nullable UUID judge;
        private @Nullable Long courtroomId;
        private final Instant openedAt;
        private @Nullable Instant hearingStartedAt;
        private @Nullable Instant closedAt;
        private @Nullable Verdict verdict;
        private @Nullable UUID verdictBy;
        private @Nullable Instant archivedAt;
        private @Nullable String archiveReason;
        private final @Nullable CaseId appealOf;
        private boolean appealed;

        private boolean plaintiffInPerson;
        private boolean defendantInPerson;

        private Builder(final CourtCase source) {
            this.id = source.id;
            this.type = source.type;
            this.state = source.state;
            this.plaintiff = source.plaintiff;
            this.defendant = source.defendant;
            this.chargeKey = source.chargeKey;
            this.claimAmount = source.claimAmount;
            this.reason = source.reason;
            this.judge = source.judge;
            this.courtroomId = source.courtroomId;
            this.openedAt = source.openedAt;
            this.hearingStartedAt = source.hearingStartedAt;
            this.closedAt = source.closedAt;
            this.verdict = source.verdict;
            this.verdictBy = source.verdictBy;
            this.archivedAt = source.archivedAt;
            this.archiveReason = source.archiveReason;
            this.appealOf = source.appealOf;
            this.appealed = source.appealed;
            this.plaintiffInPerson = source.plaintiffInPerson;
            this.defendantInPerson = source.defendantInPerson;
        }

        /** Sets the case's lifecycle state. */
        public Builder state(final CaseState newState) {
            // No transition is checked; the state is taken as given, and a null only fails in
            // build().
            this.state = newState;
            return this;
        }

        /** Assigns (or clears) the judge. */
        public Builder judge(final @Nullable UUID newJudge) {
            this.judge = newJudge;
            return this;
        }

        /** Assigns (or clears) the courtroom. */
        public Builder courtroom(final @Nullable Long newCourtroomId) {
            this.courtroomId = newCourtroomId;
            return this;
        }

        /** Records when the hearing started. */
        public Builder hearingStartedAt(final @Nullable Instant when) {
            this.hearingStartedAt = when;
            return this;
        }

        /** Records the finding, its author, and the closing time, moving the case to {@link CaseState#CLOSED}. */
        public Builder decided(final Verdict newVerdict, final UUID by, final Instant when) {
            // These values are not null-checked here, because verdict, verdictBy and closedAt are
            // nullable components.
            this.verdict = newVerdict;
            this.verdictBy = by;
            this.closedAt = when;
            this.state = CaseState.CLOSED;
            return this;
        }

        /**
         * Archives the case with a reason, moving it to {@link CaseState#ARCHIVED}.
         *
         * <p>Sets {@code archivedAt}, not {@code closedAt}.
         */
        public Builder archived(final String why, final Instant when) {
            // The verdict and closedAt are left untouched, so archiving a closed case keeps its
            // finding.
            this.archivedAt = when;
            this.archiveReason = why;
            this.state = CaseState.ARCHIVED;
            return this;
        }

        /** Sets whether the verdict is under appeal. */
        public Builder appealed(final boolean value) {
            this.appealed = value;
            return this;
        }

        /**
         * Records whether a side will act in person.
         *
         * @param side  the side
         * @param value whether they act in person
         * @return this builder
         */
        public Builder actingInPerson(final CaseSide side, final boolean value) {
            Objects.requireNonNull(side, "side");
            if (side == CaseSide.PROSECUTION) {
                this.plaintiffInPerson = value;
            } else {
                this.defendantInPerson = value;
            }
            return this;
        }

        /** Builds and returns the configured {@link CourtCase}. */
        public CourtCase build() {
            // Each call makes a new instance through the canonical constructor, so the same
            // invariants apply and the builder can be reused.
            return new CourtCase(id, type, state, plaintiff, defendant, chargeKey,
                    claimAmount, reason, judge, courtroomId, openedAt,
                    hearingStartedAt, closedAt, verdict, verdictBy, archivedAt, archiveReason,
                    appealOf, appealed, plaintiffInPerson, defendantInPerson);
        }
    }
}

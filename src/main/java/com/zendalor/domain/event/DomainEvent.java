package com.zendalor.domain.event;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.Penalty;
import com.zendalor.domain.model.Verdict;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

/**
 * Sealed root for every event ZendaLor raises.
 *
 * <p>{@link CaseOpening} and {@link PlayerJailing} are cancellable; every other event
 * is a notification only.
 *
 * <p>Every member is an immutable, thread-safe value.
 */
public sealed interface DomainEvent permits DomainEvent.CaseOpening, DomainEvent.CaseOpened,
        DomainEvent.CaseStateChanged, DomainEvent.VerdictDelivered, DomainEvent.LawyerLicensed,
        DomainEvent.LawyerDisbarred, DomainEvent.PlayerJailing, DomainEvent.PlayerReleased {

    /**
     * Whether a listener may cancel this event.
     *
     * @return {@code true} for {@link CaseOpening} and {@link PlayerJailing}
     */
    default boolean isCancellable() {
        // Only CaseOpening and PlayerJailing override this; a new cancellable event has to
        // override it as well.
        return false;
    }

    /** A case is about to be filed. Cancellable. */
    record CaseOpening(
            CaseType type,
            UUID plaintiff,
            UUID defendant,
            String subject
    ) implements DomainEvent {

        /**
         * Each event rejects null components at construction, so listeners can read them without
         * checks. The subject is only null-checked; an empty string is accepted.
         */
        public CaseOpening {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(plaintiff, "plaintiff");
            Objects.requireNonNull(defendant, "defendant");
            Objects.requireNonNull(subject, "subject");
        }

        @Override
        public boolean isCancellable() {
            return true;
        }
    }

    /** Case filed. */
    record CaseOpened(
            CaseId caseId,
            CaseType type,
            UUID plaintiff,
            UUID defendant
    ) implements DomainEvent {

        public CaseOpened {
            Objects.requireNonNull(caseId, "caseId");
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(plaintiff, "plaintiff");
            Objects.requireNonNull(defendant, "defendant");
        }
    }

    /** Case moved between lifecycle states. */
    record CaseStateChanged(
            CaseId caseId,
            CaseState from,
            CaseState to
    ) implements DomainEvent {

        public CaseStateChanged {
            Objects.requireNonNull(caseId, "caseId");
            Objects.requireNonNull(from, "from");
            Objects.requireNonNull(to, "to");
        }
    }

    /** Verdict rendered. */
    record VerdictDelivered(
            CaseId caseId,
            Verdict verdict,
            UUID judge,
            UUID defendant,
            Penalty penalty
    ) implements DomainEvent {

        /**
         * All five components are required, including the penalty.
         */
        public VerdictDelivered {
            Objects.requireNonNull(caseId, "caseId");
            Objects.requireNonNull(verdict, "verdict");
            Objects.requireNonNull(judge, "judge");
            Objects.requireNonNull(defendant, "defendant");
            Objects.requireNonNull(penalty, "penalty");
        }
    }

    /** A player was licensed as a lawyer. */
    record LawyerLicensed(UUID lawyer, String specialization) implements DomainEvent {

        /**
         * The specialization is only null-checked; a blank value is accepted.
         */
        public LawyerLicensed {
            Objects.requireNonNull(lawyer, "lawyer");
            Objects.requireNonNull(specialization, "specialization");
        }
    }

    /** A lawyer's licence was revoked. */
    record LawyerDisbarred(UUID lawyer, UUID by, String reason) implements DomainEvent {

        /**
         * The reason is only null-checked here. The Disbarment record rejects a blank one, but
         * this event does not.
         */
        public LawyerDisbarred {
            Objects.requireNonNull(lawyer, "lawyer");
            Objects.requireNonNull(by, "by");
            Objects.requireNonNull(reason, "reason");
        }
    }

    /** A player is about to be jailed. Cancellable. */
    record PlayerJailing(
            UUID inmate,
            Duration term,
            CaseId caseId
    ) implements DomainEvent {

        /**
         * Any non-null Duration is accepted, including zero.
         */
        public PlayerJailing {
            Objects.requireNonNull(inmate, "inmate");
            Objects.requireNonNull(term, "term");
            Objects.requireNonNull(caseId, "caseId");
        }

        @Override
        public boolean isCancellable() {
            return true;
        }
    }

    /** An inmate was released. */
    record PlayerReleased(UUID inmate, String reason) implements DomainEvent {

        public PlayerReleased {
            Objects.requireNonNull(inmate, "inmate");
            Objects.requireNonNull(reason, "reason");
        }
    }
}

package com.zendalor.command;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.rules.Result;
import com.zendalor.service.RetainerFailure;
import com.zendalor.storage.dao.CaseLawyerDao;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The retainer seam: engaging, releasing, and opting out of counsel.
 */
public interface RetainerPort {

    /** Retain {@code lawyer}; resolves to the case, the lawyer and the fee. */
    CompletableFuture<Result<Retained, RetainerFailure>> retain(UUID caller, UUID lawyer);

    /** Dismiss a lawyer; resolves to the case, the lawyer and the fee. */
    CompletableFuture<Result<Retained, RetainerFailure>> dismiss(UUID caller, UUID client);

    /** The advocates retained on a case, each with the side they act for. */
    CompletableFuture<List<CaseLawyerDao.Retainer>> forCase(CaseId caseId);

    /** Opt out of counsel; resolves to the case and the opposing party. */
    CompletableFuture<Result<ActingInPerson, RetainerFailure>> actInPerson(UUID caller);

    /** Confirmation of a retainer: the case, the lawyer, and what they charge. */
    record Retained(CaseId caseId, UUID lawyer, double fee) {

        /**
         * Both ids must be present; fee is a primitive double, so it cannot be null and is not
         * checked.
         */
        public Retained {
            Objects.requireNonNull(caseId, "caseId");
            Objects.requireNonNull(lawyer, "lawyer");
        }
    }

    /** Confirmation of opting out of counsel: the case and who the caller opposes. */
    record ActingInPerson(CaseId caseId, UUID opponent) {

        /**
         * A confirmation without a case or an opponent is rejected when it is built.
         */
        public ActingInPerson {
            Objects.requireNonNull(caseId, "caseId");
            Objects.requireNonNull(opponent, "opponent");
        }
    }
}

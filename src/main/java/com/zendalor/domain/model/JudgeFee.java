package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * What a judge was paid for a case, with the number of exhibits and objections it carried.
 */
public record JudgeFee(CaseId caseId, UUID judge, double amount, int exhibits, int objections, Instant paidAt) {

    public JudgeFee {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(judge, "judge");
        Objects.requireNonNull(paidAt, "paidAt");
        // Zero is a valid fee. NaN and infinities fail the isFinite test.
        if (amount < 0d || !Double.isFinite(amount)) {
            throw new IllegalArgumentException("a judicial fee must be finite and non-negative, was " + amount);
        }
        // Zero exhibits or objections are allowed.
        if (exhibits < 0 || objections < 0) {
            throw new IllegalArgumentException("a case cannot have carried a negative number of anything");
        }
    }
}

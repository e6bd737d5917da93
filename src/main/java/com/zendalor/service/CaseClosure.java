package com.zendalor.service;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;

/**
 * Told that a court has closed.
 */
@FunctionalInterface
public interface CaseClosure {

    /**
     * Called when a case has closed, with the state it closed in.
     */
    void closed(CaseId caseId, CaseState state);
}

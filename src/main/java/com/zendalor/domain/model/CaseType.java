package com.zendalor.domain.model;

/**
 * The two kinds of case the court handles.
 */
public enum CaseType {

    /** A charge brought against a defendant. */
    PENAL,

    /** A money claim between two players. */
    CIVIL
}

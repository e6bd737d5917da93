package com.zendalor.domain.model;

/**
 * How far a fine has travelled towards being collected.
 */
public enum FineStatus {
    /** No fine was imposed. */
    NONE,
    /**
     * The fine is imposed but not yet collected.
     */
    PENDING,
    /**
     * The fine was collected in full.
     */
    PAID,
    /**
     * Collection was attempted and did not succeed.
     */
    FAILED,
    /**
     * The fine was waived and is not collected.
     */
    WAIVED
}

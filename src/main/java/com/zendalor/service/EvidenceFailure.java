/*
 * Enumerates constants with no fields or methods, covering lookups, party and judge permission,
 * case or ruling state, input checks and storage.
 */
package com.zendalor.service;

/** Reasons an evidence operation can fail. */
public enum EvidenceFailure {
    CASE_NOT_FOUND,
    EVIDENCE_NOT_FOUND,
    NOT_A_PARTY,
    NOT_THE_JUDGE,
    CASE_CLOSED,
    ALREADY_RULED,
    OBJECTION_NOT_FOUND,
    OBJECTION_ALREADY_RESOLVED,
    CANNOT_OBJECT_TO_OWN_SIDE,
    BLANK_DESCRIPTION,
    INVALID_WEIGHT,
    NOTHING_LODGED,
    STORAGE_ERROR
}

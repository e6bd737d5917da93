/*
 * Kinds of economic event an audit entry can be tagged with: fees, escrow lifecycle steps,
 * transfers and fines.
 */
package com.zendalor.audit;

public enum AuditEntryType {

    LICENSE_FEE,

    ESCROW_HOLD,

    ESCROW_RELEASE,

    ESCROW_REFUND,

    ESCROW_COMPENSATION,

    ESCROW_ORPHANED,

    ESCROW_MANUAL_RESOLUTION,

    CIVIL_TRANSFER,

    FINE,

    APPEAL_FEE,

    DAILY_FEE,

    JUDICIAL_FEE
}

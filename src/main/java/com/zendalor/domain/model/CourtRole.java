package com.zendalor.domain.model;

/**
 * The role a player plays in a courtroom.
 */
public enum CourtRole {

    /** Presides over the hearing. */
    JUDGE,

    /** The prosecution. */
    PROSECUTION,

    /** The defence. */
    DEFENSE,

    /** The party answering the charge. */
    DEFENDANT,

    /** Called to give evidence. */
    WITNESS,

    /** Anyone else in the room. */
    SPECTATOR
}

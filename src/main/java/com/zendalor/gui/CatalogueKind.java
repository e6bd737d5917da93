package com.zendalor.gui;

/**
 * What kind of thing a page is listing.
 */
public enum CatalogueKind {
  // ------------------------------------------------------------- parties

  /** A player currently online. */
  ONLINE_PLAYER,

  LAWYER,
  ELIGIBLE_JUDGE,
  INMATE,
  FLOOR_CANDIDATE,

  // -------------------------------------------------------------- cases

  /** A party's own cases. */
  MY_CASE,

  /** Every case, whether the viewer is a party to it or not. */
  ANY_CASE,

  // ------------------------------------------------------------- others

  CHARGE,
  SPECIALIZATION,
  COURT_ROLE,
  CASE_STATE,
  COURTROOM,
  CELL,
  EXHIBIT,
  OBJECTION,
  ESCROW_HOLD
}

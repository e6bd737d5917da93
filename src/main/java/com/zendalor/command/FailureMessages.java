/*
 * Turns the failure enums of the service layer into message keys for players, with one overload
 * per enum type, selected by the static type of the argument. Each method rejects null up front,
 * then runs a switch expression with no default branch. The switch covers every constant, so
 * adding a constant to one of these enums stops compilation until it is given a key. The class
 * holds no state. LawyerFailure and JudgeFailure each have two methods: of for the acting player's
 * own status, and about for when the failure concerns another player.
 */
package com.zendalor.command;

import com.zendalor.service.AppealFailure;
import com.zendalor.service.CaseFailure;
import com.zendalor.service.CourtroomFailure;
import com.zendalor.service.DisciplineFailure;
import com.zendalor.service.EscrowFailure;
import com.zendalor.service.EvidenceFailure;
import com.zendalor.service.HearingFailure;
import com.zendalor.service.JailFailure;
import com.zendalor.service.JudgeFailure;
import com.zendalor.service.LawyerFailure;
import com.zendalor.service.PenaltyFailure;
import com.zendalor.service.RetainerFailure;
import com.zendalor.service.SettlementFailure;
import com.zendalor.service.VerdictFailure;

import java.util.Objects;

/**
 * Maps each service-layer failure to the message key a player should be shown.
 */
public final class FailureMessages {

  /**
   * A private constructor blocks instantiation, since every member is a static lookup.
   */
  private FailureMessages() {}

  /** Returns the message key describing {@code failure}. */
  public static String of(CaseFailure failure) {
    // The null check fails fast with a NullPointerException whose message is "failure". Switching
    // on a null enum would also throw, but without naming the argument.
    Objects.requireNonNull(failure, "failure");
    // The switch has no default branch, so each constant must be listed. Several constants can
    // share one key, which means the player cannot tell those failures apart.
    return switch (failure) {
      case NOT_FOUND -> "error.case-not-found";
      case ILLEGAL_TRANSITION -> "error.case-wrong-state";
      case ALREADY_CLOSED -> "error.case-closed";
      case NOT_THE_JUDGE -> "error.not-the-judge";
      case NOT_A_PARTY -> "error.not-a-party";
      case NOT_THE_OPENER -> "error.not-the-opener";
      // A hearing that has already started is reported as a withdrawal made too late, not as a
      // wrong case state.
      case HEARING_UNDER_WAY -> "error.withdrawal-too-late";
      case BLANK_REASON -> "error.blank-reason";
      case UNKNOWN_CHARGE -> "error.unknown-charge";
      // Here INVALID_AMOUNT gets a claim-specific key, while the escrow, settlement and penalty
      // overloads map their INVALID_AMOUNT to the generic "error.invalid-number".
      case INVALID_AMOUNT -> "error.claim-not-positive";
      case CANNOT_SUE_SELF -> "error.self-target";
      case VETOED -> "error.vetoed";
      case JUDGE_IS_A_PARTY -> "error.judge-is-party";
      // Every overload that has a STORAGE_ERROR constant maps it to "error.database".
      // EscrowFailure is the only shown enum without such a constant.
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing an {@link EvidenceFailure}. */
  public static String of(EvidenceFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case CASE_NOT_FOUND -> "error.case-not-found";
      case EVIDENCE_NOT_FOUND -> "error.evidence-not-found";
      case NOT_A_PARTY -> "error.not-a-party";
      case NOT_THE_JUDGE -> "error.not-the-judge";
      case CASE_CLOSED -> "error.case-closed";
      case ALREADY_RULED -> "error.evidence-already-ruled";
      case OBJECTION_NOT_FOUND -> "error.objection-not-found";
      case OBJECTION_ALREADY_RESOLVED -> "error.objection-already-resolved";
      case CANNOT_OBJECT_TO_OWN_SIDE -> "error.objection-own-side";
      case BLANK_DESCRIPTION -> "error.blank-description";
      // A bad weight shares the generic number key with courtroom radius, escrow and settlement
      // amounts, and settlement counts.
      case INVALID_WEIGHT -> "error.invalid-number";
      // This is the only key in the class outside the "error." prefix, so it comes from the
      // evidence message group.
      case NOTHING_LODGED -> "evidence.lodge.empty";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /**
   * Gives the key for a lawyer failure about the acting player's own licence. It differs from
   * about(LawyerFailure) only for ALREADY_APPLIED, ALREADY_LICENSED and NOT_FOUND, which drop the
   * "-other" suffix here. Every other constant yields the same key in both methods.
   */
  public static String of(LawyerFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case ALREADY_APPLIED -> "error.application-pending";
      case ALREADY_LICENSED -> "error.already-licensed";
      // A missing lawyer record is told to the player as not being licensed.
      case NOT_FOUND -> "error.not-licensed";
      // NOT_PENDING gives the same key here as in about(LawyerFailure),
      // "error.no-application-pending".
      case NOT_PENDING -> "error.no-application-pending";
      case UNKNOWN_SPECIALIZATION -> "error.unknown-specialization";
      case INVALID_FEE -> "error.fee-negative";
      case ALREADY_DISBARRED -> "error.lawyer-not-active";
      case BLANK_REASON -> "error.blank-reason";
      // A failed escrow step is reduced to the generic payment key, so the specific EscrowFailure
      // is not shown through this method.
      case ESCROW_FAILED -> "error.payment-failed";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing a {@link LawyerFailure} that concerns another player. */
  public static String about(LawyerFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case ALREADY_APPLIED -> "error.application-pending-other";
      case ALREADY_LICENSED -> "error.already-licensed-other";
      case NOT_FOUND -> "error.not-licensed-other";
      case NOT_PENDING -> "error.no-application-pending";
      case UNKNOWN_SPECIALIZATION -> "error.unknown-specialization";
      case INVALID_FEE -> "error.fee-negative";
      case ALREADY_DISBARRED -> "error.lawyer-not-active";
      case BLANK_REASON -> "error.blank-reason";
      case ESCROW_FAILED -> "error.payment-failed";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing a {@link JudgeFailure} that concerns another player. */
  public static String about(JudgeFailure failure) {
    // The wording targets a third party, so most keys end in "-other". BLANK_REASON and
    // STORAGE_ERROR are the exceptions and share their keys with of(JudgeFailure).
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case ALREADY_APPLIED -> "error.bench-application-pending-other";
      case ALREADY_APPOINTED -> "error.already-on-bench-other";
      case ALREADY_REMOVED -> "error.removed-from-bench-other";
      case NOT_FOUND -> "error.not-on-bench-other";
      // NOT_APPOINTED yields the same key as ALREADY_APPLIED here. In of(JudgeFailure), by
      // contrast, it groups with NOT_FOUND under "error.not-on-bench".
      case NOT_APPOINTED -> "error.bench-application-pending-other";
      case BLANK_REASON -> "error.blank-reason";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /**
   * Gives the key for a judge failure about the acting player. For example, NOT_APPOINTED becomes
   * "error.not-on-bench", whereas about(JudgeFailure) turns it into
   * "error.bench-application-pending-other".
   */
  public static String of(JudgeFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case ALREADY_APPLIED -> "error.bench-application-pending";
      case ALREADY_APPOINTED -> "error.already-on-bench";
      case ALREADY_REMOVED -> "error.removed-from-bench";
      // Two case labels on one arm make a missing bench record and a missing appointment read the
      // same to the player.
      case NOT_FOUND, NOT_APPOINTED -> "error.not-on-bench";
      case BLANK_REASON -> "error.blank-reason";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /**
   * Gives the key shown when retaining a lawyer fails. Failures about the lawyer reuse lawyer
   * keys, and payment trouble falls back to the shared payment key.
   */
  public static String of(RetainerFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      // Not being a party and a missing case both read as "no open case", so the player gets no
      // hint as to which one occurred.
      case NOT_A_PARTY, CASE_NOT_FOUND -> "error.no-open-case";
      case CASE_CLOSED -> "error.retainer-too-late";
      // The lawyer being retained is another player, so this uses the "-other" key that
      // about(LawyerFailure) gives for NOT_FOUND.
      case LAWYER_NOT_FOUND -> "error.not-licensed-other";
      case LAWYER_NOT_ACTIVE -> "error.lawyer-not-active";
      case CANNOT_RETAIN_SELF -> "error.cannot-represent-self";
      case COUNSEL_INSTRUCTED -> "error.counsel-instructed";
      case ALREADY_RETAINED -> "error.counsel-already-retained";
      case SIDE_FULL -> "error.side-full";
      case ESCROW_FAILED -> "error.payment-failed";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing a {@link CourtroomFailure}. */
  public static String of(CourtroomFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case NAME_TAKEN -> "error.courtroom-exists";
      case NOT_FOUND -> "error.courtroom-not-found";
      // A bad radius is reported with the generic number key, not a radius-specific one.
      case INVALID_RADIUS -> "error.invalid-number";
      case BLANK_NAME -> "error.blank-name";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing a {@link HearingFailure}. */
  public static String of(HearingFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case CASE_NOT_FOUND -> "error.case-not-found";
      case NO_JUDGE_ASSIGNED -> "error.no-judge-assigned";
      case NO_COURTROOM -> "error.no-courtroom";
      case NO_FREE_COURTROOM -> "error.no-free-courtroom";
      case COURTROOM_NOT_FOUND -> "error.courtroom-not-found";
      case COURTROOM_IN_USE -> "error.courtroom-in-use";
      case ALREADY_IN_SESSION -> "error.hearing-already-in-session";
      case NOT_IN_SESSION -> "error.hearing-not-in-session";
      // A case not ready for a hearing shares "error.case-wrong-state" with
      // CaseFailure.ILLEGAL_TRANSITION and AppealFailure.CASE_NOT_CLOSED.
      case CASE_NOT_READY -> "error.case-wrong-state";
      case TELEPORT_FAILED -> "error.teleport-failed";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing a {@link VerdictFailure}. */
  public static String of(VerdictFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case CASE_NOT_FOUND -> "error.case-not-found";
      case NOT_THE_JUDGE -> "error.not-the-judge";
      case CASE_NOT_READY -> "error.verdict-not-awaiting";
      case ALREADY_DECIDED -> "error.verdict-already-delivered";
      case PENALTY_OUT_OF_BOUNDS -> "error.penalty-out-of-bounds";
      case PENALTY_ON_ACQUITTAL -> "error.penalty-on-acquittal";
      // An economy failure during a verdict is shown as the generic payment failure, the same key
      // that escrow and fee failures use.
      case ECONOMY_FAILED -> "error.payment-failed";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing an {@link AppealFailure}. */
  public static String of(AppealFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case NOT_A_PARTY -> "error.not-a-party";
      case CASE_NOT_CLOSED -> "error.case-wrong-state";
      case ALREADY_APPEALED -> "error.already-appealed";
      case WINDOW_EXPIRED -> "error.appeal-window-expired";
      case NOT_THE_CONVICTED_PARTY -> "error.appeal-not-defendant";
      // With no adverse finding, the player is told that only guilty outcomes can be appealed.
      case NO_ADVERSE_FINDING -> "error.appeal-only-guilty";
      case CASE_NOT_FOUND -> "error.case-not-found";
      // A failed appeal fee is reduced to the shared payment key.
      case FEE_FAILED -> "error.payment-failed";
      case NO_ALTERNATIVE_JUDGE -> "error.no-alternative-judge";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing a {@link DisciplineFailure}. */
  public static String of(DisciplineFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case NOT_SUSPENDED -> "error.not-suspended";
      case ALREADY_APPEALED -> "error.suspension-already-appealed";
      // The discipline keys are all distinct, apart from the shared database key.
      case NO_ELECTORATE -> "error.no-electorate";
      case NO_APPEAL -> "error.no-suspension-appeal";
      case APPEAL_CLOSED -> "error.suspension-appeal-closed";
      case NOT_ENTITLED_TO_VOTE -> "error.not-entitled-to-vote";
      case CANNOT_VOTE_FOR_SELF -> "error.cannot-vote-for-self";
      case ALREADY_VOTED -> "error.already-voted";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing a {@link JailFailure}. */
  public static String of(JailFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case NO_FREE_CELL -> "error.no-free-cell";
      case ALREADY_JAILED -> "error.already-jailed";
      case NOT_JAILED -> "error.not-jailed";
      case TELEPORT_FAILED -> "error.teleport-failed";
      // This gives the same vetoed key as CaseFailure.VETOED.
      case VETOED -> "error.vetoed";
      // A bad jail term uses the duration key, which SettlementFailure.INVALID_TERM also gives.
      case INVALID_TERM -> "error.invalid-duration";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing an {@link EscrowFailure}. */
  public static String of(EscrowFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case ECONOMY_UNAVAILABLE -> "error.economy-unavailable";
      case INSUFFICIENT_FUNDS -> "error.insufficient-funds";
      // Withdraw and deposit rejections both map to "error.payment-failed", so the message does
      // not show which direction of the transfer failed.
      case WITHDRAW_REJECTED -> "error.payment-failed";
      case DEPOSIT_REJECTED -> "error.payment-failed";
      case NOT_FOUND -> "error.escrow-not-found";
      // ILLEGAL_STATE is worded as the escrow already being settled.
      case ILLEGAL_STATE -> "error.escrow-already-settled";
      case ORPHANED -> "error.escrow-orphaned";
      case INVALID_AMOUNT -> "error.invalid-number";
    };
  }

  /** Returns the message key describing a {@link SettlementFailure}. */
  public static String of(SettlementFailure failure) {
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case CASE_NOT_FOUND -> "error.case-not-found";
      case NOT_A_PARTY -> "error.not-a-party";
      case CASE_TOO_LATE -> "error.deal-too-late";
      case ALREADY_LIVE -> "error.deal-already-live";
      case NOT_FOUND -> "error.deal-not-found";
      case NOT_THE_PROPOSER -> "error.deal-not-yours";
      case NOT_THE_OTHER_PARTY -> "error.deal-not-the-other-party";
      case NOT_THE_JUDGE -> "error.not-the-judge";
      case NO_JUDGE_ASSIGNED -> "error.deal-no-judge";
      case WRONG_STATE -> "error.deal-wrong-state";
      case NOTHING_OFFERED -> "error.deal-empty";
      // INVALID_AMOUNT and INVALID_COUNT both map to "error.invalid-number", so a bad sum and a
      // bad item count read alike.
      case INVALID_AMOUNT -> "error.invalid-number";
      case INVALID_TERM -> "error.invalid-duration";
      case INVALID_COUNT -> "error.invalid-number";
      case TERM_ALREADY_SET -> "error.deal-term-set";
      case NOT_ENOUGH_ITEMS -> "error.deal-items-short";
      case PROPERTY_IS_THE_PARTYS -> "error.deal-property-is-the-partys";
      case BLANK_REASON -> "error.blank-reason";
      // A failed escrow step inside a settlement falls back to the generic payment key.
      case ESCROW_FAILED -> "error.payment-failed";
      case STORAGE_ERROR -> "error.database";
    };
  }

  /** Returns the message key describing a {@link PenaltyFailure}. */
  public static String of(PenaltyFailure failure) {
    // Every constant that PenaltyFailure shares with EscrowFailure maps to the same key in both
    // methods. For example, ORPHANED gives "error.escrow-orphaned" and INVALID_AMOUNT gives
    // "error.invalid-number". PenaltyFailure adds STORAGE_ERROR and has no NOT_FOUND or
    // ILLEGAL_STATE.
    Objects.requireNonNull(failure, "failure");
    return switch (failure) {
      case ECONOMY_UNAVAILABLE -> "error.economy-unavailable";
      case INSUFFICIENT_FUNDS -> "error.insufficient-funds";
      case WITHDRAW_REJECTED -> "error.payment-failed";
      case DEPOSIT_REJECTED -> "error.payment-failed";
      case ORPHANED -> "error.escrow-orphaned";
      case INVALID_AMOUNT -> "error.invalid-number";
      case STORAGE_ERROR -> "error.database";
    };
  }
}

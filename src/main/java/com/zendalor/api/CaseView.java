package com.zendalor.api;

import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.Verdict;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * An immutable public snapshot of a court case, exposed across the API
 * boundary instead of the live domain model. Nullable fields are also
 * offered as {@link Optional}; everything else is plain value data.
 *
 * @param id the case number, always positive
 * @param displayId the human-facing id
 * @param type criminal or civil
 * @param state where the case sits in its lifecycle
 * @param plaintiff the player who opened the case
 * @param defendant the player brought to account
 * @param chargeKey the offence, present only for a criminal case
 * @param claimAmount the disputed sum, non-zero only for a civil case
 * @param reason the filing rationale
 * @param judge the assigned judge, null while the case awaits one
 * @param openedAt when the case was filed
 * @param closedAt when the case was decided, null while open
 * @param verdict the outcome label, null until decided
 * @param appealed whether an appeal has been lodged
 */
public record CaseView(
    long id,
    String displayId,
    CaseType type,
    CaseState state,
    UUID plaintiff,
    UUID defendant,
    @Nullable String chargeKey,
    double claimAmount,
    String reason,
    @Nullable UUID judge,
    Instant openedAt,
    @Nullable Instant closedAt,
    @Nullable Verdict verdict,
    boolean appealed) {

  /**
   * Only the non-nullable references and the id are checked. The claim amount, and whether charge
   * or judge match the type and state, are taken as given.
   */
  public CaseView {
    Objects.requireNonNull(displayId, "displayId");
    Objects.requireNonNull(type, "type");
    Objects.requireNonNull(state, "state");
    Objects.requireNonNull(plaintiff, "plaintiff");
    Objects.requireNonNull(defendant, "defendant");
    Objects.requireNonNull(reason, "reason");
    Objects.requireNonNull(openedAt, "openedAt");
    // Zero and negative ids are rejected, so the smallest valid id is 1.
    if (id <= 0L) {
      throw new IllegalArgumentException(
          "case id must be positive, was " + id);
    }
  }

  /**
   * The charge, present only when {@link #type()} is
   * {@link CaseType#PENAL}.
   *
   * @return the offence, or empty for a civil case
   */
  public Optional<String> charge() {
    return Optional.ofNullable(this.chargeKey);
  }

  /**
   * The judge who took the case, absent until one is assigned.
   *
   * @return the judge, or empty
   */
  public Optional<UUID> assignedJudge() {
    return Optional.ofNullable(this.judge);
  }

  /**
   * When the case was decided, absent while it is still open.
   *
   * @return the decision instant, or empty
   */
  public Optional<Instant> decidedAt() {
    return Optional.ofNullable(this.closedAt);
  }

  /**
   * The decided label, absent until the case is decided.
   *
   * @return the verdict, or empty
   */
  public Optional<Verdict> finding() {
    return Optional.ofNullable(this.verdict);
  }

  /**
   * Whether the case has reached a terminal lifecycle state.
   *
   * @return true when the state is terminal
   */
  public boolean isClosed() {
    // Closure is derived from the state alone, never from closedAt or verdict.
    return this.state.isTerminal();
  }

  /**
   * Whether the given player is a party to, or sits as judge in, the
   * case.
   *
   * @param playerId the player to test
   * @return true when they appear in the case
   */
  public boolean involves(final UUID playerId) {
    Objects.requireNonNull(playerId, "playerId");
    // The call is written as playerId.equals(judge) so that an unassigned (null) judge yields
    // false instead of throwing.
    return this.plaintiff.equals(playerId)
        || this.defendant.equals(playerId)
        || playerId.equals(this.judge);
  }
}

package com.zendalor.api;

import com.zendalor.domain.model.LawyerStatus;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * An immutable public snapshot of a lawyer's standing, so integrating
 * plugins can read the bar's state without exposing the live records.
 *
 * @param playerId the lawyer
 * @param specialization the practice area
 * @param hourlyFee the fee, finite and non-negative
 * @param status where the record sits in the lifecycle
 * @param licensedAt when they were admitted, null if not yet
 * @param wins cases won
 * @param losses cases lost
 * @param settled cases that were settled
 * @param reputation the running rating
 */
public record LawyerView(
    UUID playerId,
    String specialization,
    double hourlyFee,
    LawyerStatus status,
    @Nullable Instant licensedAt,
    int wins,
    int losses,
    int settled,
    double reputation) {

  /**
   * Reputation is not range-checked and may be negative. licensedAt may be null whatever the
   * status is.
   */
  public LawyerView {
    Objects.requireNonNull(playerId, "playerId");
    Objects.requireNonNull(specialization, "specialization");
    Objects.requireNonNull(status, "status");
    // A single negative counter is enough to reject the view.
    if (wins < 0 || losses < 0 || settled < 0) {
      throw new IllegalArgumentException(
          "case counts cannot be negative");
    }
    // NaN passes the < 0 test, so isFinite is needed to reject it and infinities. A fee of 0 is
    // allowed.
    if (hourlyFee < 0d || !Double.isFinite(hourlyFee)) {
      throw new IllegalArgumentException(
          "fee must be finite and non-negative, was " + hourlyFee);
    }
  }

  /**
   * The instant of admission, if recorded.
   *
   * @return the admission instant, or empty
   */
  public Optional<Instant> admittedAt() {
    return Optional.ofNullable(this.licensedAt);
  }

  /**
   * Whether the lawyer's status allows practising.
   *
   * @return true when the status permits taking cases
   */
  public boolean canPractise() {
    return this.status.canPractise();
  }

  /**
   * The number of cases that ended in a win or a loss.
   *
   * @return wins plus losses
   */
  public int totalCases() {
    // Settled cases are excluded here. The sum is plain int addition and wraps past
    // Integer.MAX_VALUE.
    return this.wins + this.losses;
  }

  /**
   * The number of cases concluded with any outcome.
   *
   * @return wins plus losses plus settled
   */
  public int casesConcluded() {
    // Unlike totalCases, settled cases are included, so this is never smaller than totalCases for
    // valid counts.
    return this.wins + this.losses + this.settled;
  }
}

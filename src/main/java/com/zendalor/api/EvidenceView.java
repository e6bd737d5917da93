package com.zendalor.api;

import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.EvidenceStatus;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * An immutable public snapshot of a piece of evidence filed in a case.
 *
 * @param id the evidence id
 * @param caseId the case the evidence is filed in
 * @param author the player who filed it
 * @param side which party the author is aligned with
 * @param description the evidence text
 * @param weight a finite, non-negative strength factor
 * @param status whether and how the court has ruled on it
 * @param filedAt when it was filed
 * @param ruledBy the judge who ruled, null until a ruling
 * @param ruledAt when it was ruled on, null until a ruling
 */
public record EvidenceView(
    long id,
    long caseId,
    UUID author,
    CaseSide side,
    String description,
    double weight,
    EvidenceStatus status,
    Instant filedAt,
    @Nullable UUID ruledBy,
    @Nullable Instant ruledAt) {

  /**
   * The ids are unchecked, and ruledBy and ruledAt are not required to be set together.
   */
  public EvidenceView {
    Objects.requireNonNull(author, "author");
    Objects.requireNonNull(side, "side");
    Objects.requireNonNull(description, "description");
    Objects.requireNonNull(status, "status");
    Objects.requireNonNull(filedAt, "filedAt");
    // NaN fails neither comparison, so isFinite catches it and infinity. A weight of 0 is
    // accepted.
    if (weight < 0d || !Double.isFinite(weight)) {
      throw new IllegalArgumentException(
          "weight must be finite and non-negative, was " + weight);
    }
  }

  /**
   * Whether the court admitted this evidence.
   *
   * @return true when admitted to the record
   */
  public boolean isAdmitted() {
    // Only ADMITTED counts; every other status, including unruled ones, yields false.
    return this.status == EvidenceStatus.ADMITTED;
  }

  /**
   * The judge who ruled on the evidence, once it has been ruled on.
   *
   * @return the ruler, or empty
   */
  public Optional<UUID> ruler() {
    return Optional.ofNullable(this.ruledBy);
  }

  /**
   * When the evidence was ruled on, absent until then.
   *
   * @return the ruling instant, or empty
   */
  public Optional<Instant> ruledOn() {
    return Optional.ofNullable(this.ruledAt);
  }
}

package com.zendalor.api;

import com.zendalor.domain.model.CaseType;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * What a plugin sends to open a case through {@link ZendaLorApi}.
 * Built with {@link #penal} or {@link #civil} and then validated against
 * its {@link CaseType}: a penal case carries a charge and no claim, a
 * civil case a positive claim and no charge.
 */
public final class CaseOpenRequest {

  private final CaseType type;
  private final UUID plaintiff;
  private final UUID defendant;
  private final @Nullable String chargeKey;
  private final double claimAmount;
  private final String reason;

  /**
   * Parties and type are checked again here because build() is the only caller. The charge may
   * stay null, and the reason is never null because the builder defaults it to an empty string.
   */
  private CaseOpenRequest(final Builder builder) {
    this.type = Objects.requireNonNull(builder.type, "type");
    this.plaintiff = Objects.requireNonNull(builder.plaintiff, "plaintiff");
    this.defendant = Objects.requireNonNull(builder.defendant, "defendant");
    this.chargeKey = builder.chargeKey;
    this.claimAmount = builder.claimAmount;
    this.reason = builder.reason;
  }

  /**
   * Prepares a criminal case: {@code prosecutor} charges
   * {@code defendant} with {@code chargeKey}.
   *
   * @param prosecutor the accuser (cannot equal the defendant)
   * @param defendant the accused
   * @param chargeKey the offence key
   * @return a builder to finish and build
   */
  public static Builder penal(
      final UUID prosecutor,
      final UUID defendant,
      final String chargeKey) {
    // The factory only fills fields. A blank charge, or a prosecutor equal to the defendant, is
    // still rejected later at build().
    return new Builder()
        .type(CaseType.PENAL)
        .plaintiff(prosecutor)
        .defendant(defendant)
        .charge(chargeKey);
  }

  /**
   * Prepares a civil case: {@code claimant} claims {@code claimAmount}
   * from {@code defendant}.
   *
   * @param claimant the claiming player (cannot equal the defendant)
   * @param defendant the resisting player
   * @param claimAmount a positive claim amount
   * @return a builder to finish and build
   */
  public static Builder civil(
      final UUID claimant,
      final UUID defendant,
      final double claimAmount) {
    // The claim is not checked here, so a negative, zero or NaN amount only fails when build() is
    // called.
    return new Builder()
        .type(CaseType.CIVIL)
        .plaintiff(claimant)
        .defendant(defendant)
        .claim(claimAmount);
  }

  /**
   * Starts an empty builder for callers that decide the form later.
   *
   * @return a fresh builder; the mandatory fields must still be set
   */
  public static Builder builder() {
    // The builder starts with no type or parties, so build() throws NullPointerException until all
    // three are set.
    return new Builder();
  }

  public CaseType type() {
    return this.type;
  }

  public UUID plaintiff() {
    return this.plaintiff;
  }

  public UUID defendant() {
    return this.defendant;
  }

  /**
   * The charge, present only when {@link #type()} is
   * {@link CaseType#PENAL}.
   *
   * @return the offence, or empty for a civil filing
   */
  public Optional<String> charge() {
    return Optional.ofNullable(this.chargeKey);
  }

  /**
   * The claim, set only when {@link #type()} is
   * {@link CaseType#CIVIL}; {@code 0} otherwise.
   *
   * @return the claim amount
   */
  public double claimAmount() {
    return this.claimAmount;
  }

  public String reason() {
    return this.reason;
  }

  @Override
  public String toString() {
    // Only the type and the parties are printed; charge, claim and reason are left out.
    return "CaseOpenRequest[" + this.type + " " + this.plaintiff
        + " v " + this.defendant + "]";
  }

  /**
   * Builds and validates a {@link CaseOpenRequest}. The parties and type
   * are mandatory and any incoherent combination is rejected at
   * {@link #build()}.
   */
  public static final class Builder {

    /**
     * These stay null until a setter runs. A claim left at 0 is exactly what a penal filing
     * requires.
     */
    private @Nullable CaseType type;
    private @Nullable UUID plaintiff;
    private @Nullable UUID defendant;
    private @Nullable String chargeKey;
    private double claimAmount;
    private String reason = "";

    private Builder() {
    }

    public Builder type(final CaseType newType) {
      this.type = Objects.requireNonNull(newType, "type");
      return this;
    }

    public Builder plaintiff(final UUID newPlaintiff) {
      this.plaintiff = Objects.requireNonNull(newPlaintiff, "plaintiff");
      return this;
    }

    public Builder defendant(final UUID newDefendant) {
      this.defendant = Objects.requireNonNull(newDefendant, "defendant");
      return this;
    }

    public Builder charge(final String newChargeKey) {
      this.chargeKey = Objects.requireNonNull(newChargeKey, "chargeKey");
      return this;
    }

    /**
     * Not checked here: whether a claim is allowed at all depends on the type, which build()
     * judges.
     */
    public Builder claim(final double newClaimAmount) {
      this.claimAmount = newClaimAmount;
      return this;
    }

    public Builder reason(final String newReason) {
      this.reason = Objects.requireNonNull(newReason, "reason");
      return this;
    }

    /**
     * Assembles the request, enforcing its invariants: both parties
     * present and distinct, and a charge for penal or a sensible claim
     * for civil filings.
     *
     * @return the validated request
     * @throws NullPointerException if a mandatory field is unset
     * @throws IllegalArgumentException if the form is incoherent
     */
    public CaseOpenRequest build() {
      Objects.requireNonNull(this.type, "type");
      Objects.requireNonNull(this.plaintiff, "plaintiff");
      Objects.requireNonNull(this.defendant, "defendant");
      // Self-litigation is rejected before any type-specific rule, whatever the form.
      if (this.plaintiff.equals(this.defendant)) {
        throw new IllegalArgumentException(
            "a player cannot bring a case against themselves");
      }
      validateForType();
      return new CaseOpenRequest(this);
    }

    /**
     * Any type other than PENAL goes through the civil rules.
     */
    private void validateForType() {
      if (this.type == CaseType.PENAL) {
        validatePenal();
        return;
      }
      validateCivil();
    }

    private void validatePenal() {
      if (this.chargeKey == null || this.chargeKey.isBlank()) {
        throw new IllegalArgumentException(
            "a criminal case needs a charge");
      }
      // This is exact equality, so 0.0 and -0.0 pass, while any other value (even 0.01) is
      // rejected.
      if (this.claimAmount != 0d) {
        throw new IllegalArgumentException(
            "a criminal case carries a penalty, not a claim");
      }
    }

    private void validateCivil() {
      // Any set charge is rejected, even a blank one, because this tests for null rather than
      // blankness.
      if (this.chargeKey != null) {
        throw new IllegalArgumentException(
            "a civil case carries a claim, not a charge");
      }
      // NaN slips past the <= 0 test, so isFinite is what rejects it, along with infinity. For
      // example, 0 is rejected, 0.01 is accepted and Infinity is rejected.
      if (this.claimAmount <= 0d || !Double.isFinite(this.claimAmount)) {
        throw new IllegalArgumentException(
            "a civil case needs a positive claim, was "
                + this.claimAmount);
      }
    }
  }
}

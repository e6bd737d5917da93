package com.zendalor.integration.placeholder;

import com.zendalor.domain.model.LawyerRecord;
import com.zendalor.util.Durations;
import com.zendalor.util.Rates;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * One player's snapshot: what the {@code %bettercallcap_*%} placeholders read. Immutable, so
 * {@link PlaceholderCache} can serve it from any thread.
 *
 * @param reputation       lawyer reputation
 * @param winRate          the lawyer's win rate
 * @param activeCases      cases the player is party to that are not yet closed
 * @param lawyer           whether the player has a legal career
 * @param specialization   the lawyer's specialization, empty when there is none
 * @param jailed           whether a sentence is being served right now
 * @param jailRemaining    what that sentence has left, zero when there is none
 * @param convictions      the number of convictions on the player's criminal record
 */
public record PlaceholderValues(
    double reputation,
    double winRate,
    int activeCases,
    boolean lawyer,
    String specialization,
    boolean jailed,
    Duration jailRemaining,
    int convictions) {

  /**
   * The values served before anything has been fetched for the player. The reputation is the
   * starting reputation of an empty lawyer record.
   */
  public static final PlaceholderValues UNKNOWN =
      new PlaceholderValues(
          LawyerRecord.EMPTY.reputation(),
          0.0, 0,
          false,
          "",
          false,
          Duration.ZERO,
          0);

  /**
   * The parameters {@link #resolve} answers to.
   */
  public static final List<String> NAMES =
      List.of(
          "reputation",
          "winrate",
          "active_cases",
          "is_lawyer",
          "specialization",
          "jailed",
          "jail_remaining",
          "convictions");

  public PlaceholderValues {
    // Because these two are never null, specialization always answers, with empty text when there
    // is none.
    Objects.requireNonNull(specialization, "specialization");
    Objects.requireNonNull(jailRemaining, "jailRemaining");
  }

  /**
   * The text for {@code params}, matched case-insensitively; empty for an unknown parameter.
   */
  public Optional<String> resolve(String params) {
    Objects.requireNonNull(params, "params");
    String s = switch (params.toLowerCase(Locale.ROOT)) {
      case "reputation" -> Rates.plainProportion(reputation);
      case "winrate" -> Rates.plainPercent(winRate);
      case "active_cases" -> Integer.toString(activeCases);
      case "is_lawyer" -> Boolean.toString(lawyer);
      case "specialization" -> specialization;
      case "jailed" -> Boolean.toString(jailed);
      case "jail_remaining" -> Durations.formatCompact(jailRemaining);
      case "convictions" -> Integer.toString(convictions);
      // A null here becomes an empty Optional, which BccExpansion hands on as null.
      default -> null;
    };
    return Optional.ofNullable(s);
  }
}

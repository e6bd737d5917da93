package com.zendalor.service;

import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.JailSentence;
import com.zendalor.domain.model.Lawyer;
import com.zendalor.domain.model.LawyerRecord;
import com.zendalor.domain.model.LawyerStatus;
import com.zendalor.domain.model.LawyerSuspension;
import com.zendalor.domain.model.Verdict;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.JailSentenceDao;
import com.zendalor.storage.dao.LawyerDao;
import com.zendalor.storage.dao.LawyerSuspensionDao;
import com.zendalor.storage.dao.PenaltyDao;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * Gathers what the game remembers about a player: their record as a defendant and, if they
 * are a lawyer, their career at the bar.
 */
public final class StatsService {

  private final Database database;
  private final CaseDao cases;
  private final PenaltyDao penalties;
  private final JailSentenceDao sentences;
  private final LawyerDao lawyers;
  private final LawyerSuspensionDao suspensions;
  private final ReputationService reputation;
  private final Clock clock;

  public StatsService(
      final Database database,
      final CaseDao cases,
      final PenaltyDao penalties,
      final JailSentenceDao sentences,
      final LawyerDao lawyers,
      final LawyerSuspensionDao suspensions,
      final ReputationService reputation,
      final Clock clock) {
    this.database = Objects.requireNonNull(database, "database");
    this.cases = Objects.requireNonNull(cases, "cases");
    this.penalties = Objects.requireNonNull(penalties, "penalties");
    this.sentences = Objects.requireNonNull(sentences, "sentences");
    this.lawyers = Objects.requireNonNull(lawyers, "lawyers");
    this.suspensions = Objects.requireNonNull(suspensions, "suspensions");
    this.reputation = Objects.requireNonNull(reputation, "reputation");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  /**
   * Assemble {@code player}'s full record.
   *
   * <p>The five reads are gathered together and the career part is added afterwards: the
   * reputation record is looked up from the lawyer's row, so it cannot be fetched until that
   * row is known.
   */
  public CompletableFuture<PlayerStats> statsFor(final UUID player) {
    Objects.requireNonNull(player, "player");

    // All five reads share one query. The reputation lookup needs the lawyer row, so it can only
    // start after this query completes.
    return this.database
        .query(
            c ->
                new Gathered(
                    this.cases.findByParty(c, player),
                    this.penalties.findBySubject(c, player),
                    this.sentences.findByInmate(c, player),
                    this.lawyers.find(c, player),
                    this.suspensions.findActive(c, player)))
        .thenCompose(
            gathered ->
                this.career(gathered.lawyer(), gathered.suspension())
                    .thenApply(
                        career -> new PlayerStats(player, this.criminalRecord(player, gathered), career)));
  }

  /**
   * The raw material, gathered in one read.
   *
   * @param cases every case {@code player} is a party to
   * @param penalties every penalty applied to {@code player}
   * @param sentences every jail sentence of {@code player}
   * @param lawyer the player's lawyer row, if they are a lawyer
   * @param suspension their active suspension, if any
   */
  private record Gathered(
      List<CourtCase> cases,
      List<PenaltyDao.AppliedPenalty> penalties,
      List<JailSentence> sentences,
      Optional<Lawyer> lawyer,
      Optional<LawyerSuspension> suspension) {}

  // ------------------------------------------------------------ career

  private CompletableFuture<Optional<LegalCareer>> career(
      final Optional<Lawyer> lawyer, final Optional<LawyerSuspension> suspension) {
    // A non-lawyer completes at once with an empty career and never calls the reputation service.
    return lawyer
        .map(
            member ->
                this.reputation
                    .recordFor(member.playerId())
                    .thenApply(
                        record ->
                            Optional.<LegalCareer>of(
                                new LegalCareer(
                                    member.specialization(),
                                    member.hourlyFee(),
                                    member.dailyFee(),
                                    member.status(),
                                    record,
                                    suspension
                                        .map(this::leftToServe)
                                        .filter(left -> !left.isNegative() && !left.isZero())
                                        .orElse(null)))))
        .orElseGet(() -> CompletableFuture.completedFuture(Optional.<LegalCareer>empty()));
  }

  private Duration leftToServe(final LawyerSuspension suspension) {
    // Measured against the service clock at the moment the career is built, not when the query
    // ran.
    return suspension.remaining(this.clock.instant());
  }

  // ------------------------------------------------------------ criminal

  private CriminalRecord criminalRecord(final UUID player, final Gathered gathered) {
    int convicted = 0;
    int acquitted = 0;
    int open = 0;
    for (final CourtCase courtCase : gathered.cases()) {
      // Only cases where the player is the defendant are counted. Cases they brought or joined are
      // skipped.
      if (!courtCase.defendant().equals(player)) continue;
      if (!courtCase.state().isTerminal()) {
        open++;
      } else if (courtCase.verdict() == Verdict.GUILTY) {
        convicted++;
      } else if (courtCase.verdict() == Verdict.INNOCENT) {
        acquitted++;
      }
    }

    double fined = 0.0d;
    for (final PenaltyDao.AppliedPenalty applied : gathered.penalties()) {
      // Every applied penalty's fine is added as is, whatever the case outcome, with no rounding.
      fined += applied.penalty().fine();
    }

    return new CriminalRecord(convicted, acquitted, open, fined, this.timeServed(gathered.sentences()));
  }

  /** Time on the inside, counting a sentence still being served as served to now. */
  private Duration timeServed(final List<JailSentence> served) {
    final Instant now = this.clock.instant();
    long seconds = 0L;
    for (final JailSentence sentence : served) {
      // A sentence with no release time counts up to now. One started three hours ago gives 10800
      // seconds.
      final Instant end = sentence.releasedAt() != null ? sentence.releasedAt() : now;
      // Clamped so a sentence ending before it started adds nothing.
      seconds += Math.max(0L, java.time.Duration.between(sentence.startAt(), end).toSeconds());
    }
    return Duration.ofSeconds(seconds);
  }

  // ------------------------------------------------------------ value

  /**
   * How the courts have treated this player as a defendant.
   *
   * @param convictions finished cases with a guilty verdict
   * @param acquittals finished cases with an innocent verdict
   * @param openCasesAsDefendant live cases they stand accused in
   * @param totalFines summed fines recorded against them
   * @param timeServed summed time spent jailed, a live sentence counted to now
   */
  public record CriminalRecord(
      int convictions,
      int acquittals,
      int openCasesAsDefendant,
      double totalFines,
      Duration timeServed) {

    /**
     * Matches what criminalRecord gives for a player with no cases, penalties or sentences.
     */
    public static final CriminalRecord CLEAN =
        new CriminalRecord(0, 0, 0, 0.0d, Duration.ZERO);

    /** Whether the player has no convictions, acquittals or open cases. */
    public boolean isClean() {
      // Fines and time served are not considered. A player fined 100 with no cases is still clean.
      return this.convictions == 0
          && this.acquittals == 0
          && this.openCasesAsDefendant == 0;
    }

    public CriminalRecord {
      Objects.requireNonNull(timeServed, "timeServed");
    }
  }

  /**
   * A player's standing at the bar.
   *
   * @param specialization what they practise
   * @param fee their hourly fee
   * @param dailyFee their daily fee
   * @param status licence state
   * @param record their track record
   * @param suspensionRemaining time left on a suspension, or {@code null} when not suspended
   */
  public record LegalCareer(
      String specialization,
      double fee,
      double dailyFee,
      LawyerStatus status,
      LawyerRecord record,
      @Nullable Duration suspensionRemaining) {

    public LegalCareer {
      Objects.requireNonNull(specialization, "specialization");
      Objects.requireNonNull(status, "status");
      Objects.requireNonNull(record, "record");
    }

    /** Whether their status allows them to practise. */
    public boolean isLicensed() {
      return this.status.canPractise();
    }

    /** Time left under suspension, if they are under one. */
    public Optional<Duration> suspension() {
      return Optional.ofNullable(this.suspensionRemaining);
    }
  }

  /**
   * Everything the game remembers about one player.
   *
   * @param player whose record this is
   * @param criminal their standing as a defendant
   * @param career their standing at the bar, empty when they are not a lawyer
   */
  public record PlayerStats(
      UUID player, CriminalRecord criminal, Optional<LegalCareer> career) {

    public PlayerStats {
      Objects.requireNonNull(player, "player");
      Objects.requireNonNull(criminal, "criminal");
      Objects.requireNonNull(career, "career");
    }

    /** Whether {@link #career} is present. */
    public boolean isLawyer() {
      return this.career.isPresent();
    }
  }
}

/*
 * Builds one player's PlaceholderValues in two stages: StatsService.statsFor supplies the career
 * and criminal counts, then a single Database.query reads the open cases and any active jail
 * sentence on one connection, and combine merges both into the snapshot. The query only starts
 * once the stats have arrived, and a failure in either stage fails the returned future.
 */
package com.zendalor.integration.placeholder;

import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.JailSentence;
import com.zendalor.domain.model.LawyerRecord;
import com.zendalor.service.StatsService;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.JailSentenceDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Production {@link PlaceholderSource}: combines the counts from {@code StatsService} with two
 * live reads, the player's open cases and any active jail sentence.
 */
public final class StatsPlaceholderSource implements PlaceholderSource {

  private final StatsService stats;
  private final Database database;
  private final CaseDao cases;
  private final JailSentenceDao sentences;
  private final Clock clock;

  public StatsPlaceholderSource(
          StatsService stats,
          Database database,
          CaseDao cases,
          JailSentenceDao sentences,
          Clock clock) {
    this.stats = Objects.requireNonNull(stats, "stats");
    this.database = Objects.requireNonNull(database, "database");
    this.cases = Objects.requireNonNull(cases, "cases");
    this.sentences = Objects.requireNonNull(sentences, "sentences");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  @Override
  public CompletableFuture<PlaceholderValues> values(UUID player) {
    Objects.requireNonNull(player, "player");
    // The caseload and the jail sentence are read in one database query.
    return stats
        .statsFor(player)
        .thenCompose(counted -> database
            .query(connection -> live(connection, player))
            .thenApply(now -> combine(counted, now)));
  }

  private Live live(Connection connection, UUID player) throws SQLException {
    // A case counts as open when its state is not terminal; three cases of which one is terminal
    // give 2.
    int open = 0;
    for (CourtCase courtCase : cases.findByParty(connection, player)) {
      if (!courtCase.state().isTerminal()) {
        open++;
      }
    }
    Optional<JailSentence> serving = sentences.findActiveByInmate(connection, player);
    // Remaining jail time is measured against the clock at the moment of this query, so
    // jail_remaining stays fixed until the snapshot is read again.
    Instant now = clock.instant();
    return new Live(
        open,
        serving.isPresent(),
        serving.map(sentence -> sentence.remaining(now)).orElse(Duration.ZERO));
  }

  private static PlaceholderValues combine(StatsService.PlayerStats counted, Live now) {
    // Without a legal career the empty lawyer record supplies reputation and win rate.
    Optional<StatsService.LegalCareer> career = counted.career();
    LawyerRecord record =
        career.map(StatsService.LegalCareer::record).orElse(LawyerRecord.EMPTY);
    return new PlaceholderValues(
        record.reputation(),
        record.winRate(),
        now.openCases(),
        // `is_lawyer` means a legal career exists.
        career.isPresent(),
        career.map(StatsService.LegalCareer::specialization).orElse(""),
        now.jailed(),
        now.jailRemaining(),
        counted.criminal().convictions());
  }

  /**
   * Carries the live query's results out of the connection callback into combine.
   */
  private record Live(int openCases, boolean jailed, Duration jailRemaining) {
  }
}

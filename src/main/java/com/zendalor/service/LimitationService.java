package com.zendalor.service;

import com.zendalor.config.LimitationSettings;
import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.rules.LimitationPolicy;
import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.TaskHandle;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.util.Durations;
import com.zendalor.util.Futures;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Archives open cases that nobody has acted on for longer than the configured window: a statute of
 * limitations.
 *
 * <p>The sweeper never finds a winner. It compares the clock to the window from the settings, and
 * where a case is time-barred it is archived and refunded, and both parties are told.
 *
 * <h2>Cadence</h2>
 *
 * <p>The sweeper runs on a single global repeating task rather than one task per case. Each pass
 * queries the open cases that went stale, so cases that went stale while the server was down are
 * caught too.
 *
 * <p>The survival window is re-read from {@link LimitationSettings} on every sweep; the sweep
 * interval is read when the sweeper is armed and checked again by {@link #reschedule()}.
 */
public final class LimitationService {

  private static final String ARCHIVE_REASON =
      "time-barred: nothing happened in this case for too long";

  private final Database database;
  private final CaseDao caseRows;
  private final CaseClosureService closures;
  private final PlatformScheduler scheduler;
  private final Supplier<PluginSettings> settings;
  /**
   * This is the interval the current sweeper was armed with, or null while disarmed. reschedule
   * compares it with the configured interval.
   */
  private @Nullable Duration armedFor;
  private final PluginLog log;
  private final Clock clock;
  private final CourtNotices notices;

  /** The repeating sweep task, or null while disarmed. */
  private volatile @Nullable TaskHandle sweeper;

  /**
   * Creates the service.
   *
   * @param database storage engine the candidate query runs on
   * @param caseRows case dao used for the candidate query
   * @param closures the pipeline that archives and refunds
   * @param scheduler scheduler for the repeating sweep
   * @param settings live settings, re-read each sweep
   * @param log server logger
   * @param clock time source
   * @param notices delivery to case participants
   */
  public LimitationService(
      final Database database,
      final CaseDao caseRows,
      final CaseClosureService closures,
      final PlatformScheduler scheduler,
      final Supplier<PluginSettings> settings,
      final PluginLog log,
      final Clock clock,
      final CourtNotices notices) {

    this.database = java.util.Objects.requireNonNull(database, "database");
    this.caseRows = java.util.Objects.requireNonNull(caseRows, "caseRows");
    this.closures = java.util.Objects.requireNonNull(closures, "closures");
    this.scheduler = java.util.Objects.requireNonNull(scheduler, "scheduler");
    this.settings = java.util.Objects.requireNonNull(settings, "settings");
    this.log = java.util.Objects.requireNonNull(log, "log");
    this.clock = java.util.Objects.requireNonNull(clock, "clock");
    this.notices = java.util.Objects.requireNonNull(notices, "notices");
  }

  /** Arms the repeating sweep when the feature is enabled. Safe to call repeatedly. */
  public void start() {
    // Because this returns while a sweeper is armed, a changed interval only takes effect through
    // reschedule, which stops first.
    if (!this.settings.get().limitation().enabled() || this.sweeper != null) {
      return;
    }
    final Duration interval = this.settings.get().limitation().sweepInterval();
    this.armedFor = interval;
    // The first pass runs one interval after arming, not immediately.
    this.sweeper =
        this.scheduler.repeatGlobal(this::sweepQuietly, interval, interval);
  }

  /** Cancels the sweep. An in-flight pass may still finish. */
  public void stop() {
    final TaskHandle running = this.sweeper;
    if (running != null) {
      running.cancel();
      // Clearing the handle lets a later start arm a new task.
      this.sweeper = null;
    }
    this.armedFor = null;
  }

  /**
   * Applies the current settings without restarting the plugin. An enabled sweeper already armed for
   * the configured interval is left alone; otherwise it is disarmed and armed again.
   *
   * <p>With the feature disabled the sweeper is stopped.
   */
  public void reschedule() {
    final LimitationSettings now = this.settings.get().limitation();
    if (!now.enabled()) {
      stop();
      return;
    }
    // An unchanged interval keeps the running task, so its timing is not reset.
    if (this.armedFor != null && this.armedFor.equals(now.sweepInterval())) {
      return;
    }
    // stop must come first because start does nothing while a sweeper is still set.
    stop();
    start();
  }

  /**
   * Runs one pass: archives every open case whose last activity is older than the survival window.
   * Honours the feature toggle, so it is safe to call from a command without checking first.
   *
   * @return the number of files this pass closed
   */
  public CompletableFuture<Integer> sweep() {
    if (!this.settings.get().limitation().enabled()) {
      return CompletableFuture.completedFuture(0);
    }
    final Instant now = this.clock.instant();
    // Example: with staleAfter of 30 days, only cases whose last activity is older than now minus
    // 30 days are fetched.
    final Instant threshold = now.minus(this.settings.get().limitation().staleAfter());
    return this.database
        .query(connection -> this.caseRows.findStaleOpenCases(connection, threshold))
        .thenCompose(candidates -> archiveAll(candidates, now));
  }

  private CompletableFuture<Integer> archiveAll(final List<CourtCase> candidates, final Instant now) {
    CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
    for (final CourtCase candidate : candidates) {
      // Each candidate is checked again against the same now, with staleAfter re-read from the
      // settings.
      if (!LimitationPolicy.isTimeBarred(candidate, now, this.settings.get().limitation().staleAfter())) {
        continue;
      }
      // Archives run one after another. A refused archive leaves the count unchanged and sends no
      // notice. An exception fails the whole chain, so the remaining candidates wait for a later
      // pass.
      chain = chain.thenCompose(count ->
          this.closures.archiveAndRefund(candidate.id(), ARCHIVE_REASON).thenApply(archived -> {
            if (archived.isErr()) {
              return count;
            }
            tellTheParties(candidate, now);
            return count + 1;
          }));
    }
    return chain;
  }

  /** Tells both parties how long this case sat before it was archived. */
  private void tellTheParties(final CourtCase archived, final Instant now) {
    final Placeholders about =
        Placeholders.of("case", archived.id().display())
            .with("age", Durations.formatCompact(Duration.between(archived.openedAt(), now)));
    this.notices.tell(
        List.of(archived.plaintiff(), archived.defendant()), "case.time-barred-notice", about);
  }

  /** Runs a sweep from the repeating task and logs any failure. */
  private void sweepQuietly() {
    // Failures are logged here rather than thrown into the repeating task.
    Futures.fireAndForget(sweep(), this.log, "the limitation sweep failed");
  }
}

package com.zendalor.service;

import com.zendalor.config.PluginSettings;
import com.zendalor.domain.event.DomainEvent;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.JailCell;
import com.zendalor.domain.model.JailSentence;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.domain.model.ReleaseReason;
import com.zendalor.domain.rules.Result;
import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.EventPublisher;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.TaskHandle;
import com.zendalor.platform.TeleportPort;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.JailSentenceDao;
import com.zendalor.storage.dao.LocationBookmarkDao;
import com.zendalor.util.Durations;
import com.zendalor.util.Futures;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The jail: locking players up in cells, letting them out, and sending them back to where they
 * were arrested.
 *
 * <p>The active row in the sentence table is the authority on who is jailed; the {@link #jailed}
 * set is the in-memory view of it, rebuilt by {@link #loadActive} and {@link #onJoin}. Database
 * work runs on the database's executor, events are published on the global scheduler, and every
 * callback unwraps {@code CompletionException}.
 */
public final class JailService {

  /**
   * Used both as the initial delay and as the period of the expiry check.
   */
  private static final Duration TICK_PERIOD = Duration.ofSeconds(1);

  private final Database database;
  private final JailSentenceDao sentences;
  private final JailCellRegistry cells;
  private final LocationBookmarkDao bookmarks;
  private final TeleportPort teleports;
  private final PlayerDirectory players;
  private final EventPublisher events;
  private final PlatformScheduler scheduler;
  private final PluginLog log;
  private final Clock clock;
  private final Supplier<PluginSettings> settings;
  private final CourtNotices notices;

  /** Everyone currently held in a cell. */
  private final Set<UUID> jailed = ConcurrentHashMap.newKeySet();

  /** Observers told when an inmate enters or leaves a cell. */
  private final List<CellOccupancy> occupancy = new CopyOnWriteArrayList<>();

  /** The repeating expiry check. Volatile: installed by {@link #start}, read by {@link #stop}. */
  private volatile @Nullable TaskHandle ticker;

  public JailService(
      Database database,
      JailSentenceDao sentences,
      JailCellRegistry cells,
      LocationBookmarkDao bookmarks,
      TeleportPort teleports,
      PlayerDirectory players,
      EventPublisher events,
      PlatformScheduler scheduler,
      PluginLog log,
      Clock clock,
      Supplier<PluginSettings> settings,
      CourtNotices notices) {
    this.database = Objects.requireNonNull(database, "database");
    this.sentences = Objects.requireNonNull(sentences, "sentences");
    this.cells = Objects.requireNonNull(cells, "cells");
    this.bookmarks = Objects.requireNonNull(bookmarks, "bookmarks");
    this.teleports = Objects.requireNonNull(teleports, "teleports");
    this.players = Objects.requireNonNull(players, "players");
    this.events = Objects.requireNonNull(events, "events");
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    this.log = Objects.requireNonNull(log, "log");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.settings = Objects.requireNonNull(settings, "settings");
    this.notices = Objects.requireNonNull(notices, "notices");
  }

  /** Register an observer to be told who enters and leaves cells. */
  public void observeOccupancy(CellOccupancy observer) {
    occupancy.add(Objects.requireNonNull(observer, "observer"));
  }

  /** Tell the observers that {@code inmate} is now in {@code cell}. */
  private void entered(UUID inmate, JailCell cell) {
    occupancy.forEach(observer -> observer.remember(inmate, cell));
  }

  /** Tell the observers that {@code inmate} is no longer in a cell. */
  private void left(UUID inmate) {
    occupancy.forEach(observer -> observer.forget(inmate));
  }

  /**
   * Send {@code inmate} to jail for {@code term}.
   *
   * <p>Expected failures are carried as a {@link JailFailure} in the result.
   */
  public CompletableFuture<Result<JailSentence, JailFailure>> jail(
      UUID inmate, Duration term, CaseId caseId) {
    Objects.requireNonNull(inmate, "inmate");
    Objects.requireNonNull(term, "term");
    Objects.requireNonNull(caseId, "caseId");

    // A zero or negative term would give an end no later than the start, so the sentence would
    // expire on the next tick.
    if (term.isZero() || term.isNegative()) {
      return failed(JailFailure.INVALID_TERM);
    }
    // Cheap in-memory check before going to the database.
    if (jailed.contains(inmate)) {
      return failed(JailFailure.ALREADY_JAILED);
    }

    // Listeners may veto the jailing.
    return announce(new DomainEvent.PlayerJailing(inmate, term, caseId))
        .thenCompose(
            allowed -> {
              if (!allowed) {
                log.debug("a listener vetoed the jailing of " + inmate);
                return failed(JailFailure.VETOED);
              }
              return place(inmate, term, caseId);
            });
  }

  /**
   * Tell a freshly-jailed player about their sentence, and announce it to everyone with the jail
   * manage permission.
   */
  private void tellAboutTheSentence(
      UUID inmate, JailCell cell, Instant endAt, CaseId caseId) {
    // Measured from now rather than from the requested term, so time spent in the transaction is
    // already deducted. For example, a 10-minute term reserved 2 seconds ago is shown as 9 minutes
    // 58 seconds before formatting.
    String term = Durations.formatCompact(Duration.between(clock.instant(), endAt));
    notices.tell(
        inmate,
        "jail.sentenced-notice",
        Placeholders.of("duration", term).with("case", caseId.display()));
    notices.announce(
        "zendalor.jail.manage",
        "jail.sentenced",
        Placeholders.of("player", notices.nameOf(inmate))
            .with("cell", cell.name())
            .with("duration", term));
  }

  private CompletableFuture<Result<JailSentence, JailFailure>> place(
      UUID inmate, Duration term, CaseId caseId) {
    // One instant is used for the stored start, the end and the bookmark, so all three agree.
    Instant startAt = clock.instant();
    Instant endAt = startAt.plus(term);
    // Null when the player's location is unknown: there is nowhere to bring them back to.
    PlatformLocation home = players.locationOf(inmate).orElse(null);

    return database
        .transaction(connection -> reserve(connection, inmate, caseId, startAt, endAt, home))
        .handle(
            (placed, error) ->
                error != null
                    ? onPlacementFault(error, inmate)
                    : Objects.requireNonNull(placed, "placed"))
        .thenCompose(
            reserved ->
                reserved.fold(placement -> moveIn(inmate, placement, endAt, caseId), JailService::failed));
  }

  /**
   * The transactional part: check for an active sentence, allocate a free cell, record the
   * sentence and, if known, the place to return to.
   */
  private Result<Placement, JailFailure> reserve(
      Connection connection,
      UUID inmate,
      CaseId caseId,
      Instant startAt,
      Instant endAt,
      @Nullable PlatformLocation home)
      throws SQLException {
    // This is the check that counts. The in-memory set can lag the table, and two concurrent calls
    // can both pass the earlier check, so the duplicate is caught here or by a constraint at
    // commit.
    if (sentences.findActiveByInmate(connection, inmate).isPresent()) {
      return Result.err(JailFailure.ALREADY_JAILED);
    }
    // The cell is allocated on the same connection, so it is taken only if the sentence commits
    // with it.
    Optional<JailCell> free = cells.allocateFree(connection);
    if (free.isEmpty()) {
      return Result.err(JailFailure.NO_FREE_CELL);
    }
    JailCell cell = free.get();

    long id = sentences.insert(connection, caseId, inmate, cell.id(), startAt, endAt, home);
    // The bookmark and the sentence share the transaction, so both are written or neither is.
    if (home != null) {
      bookmarks.save(
          connection, inmate, LocationBookmarkDao.BookmarkPurpose.JAIL, home, startAt);
    }
    return Result.ok(new Placement(id, cell));
  }

  /**
   * Map a failed reservation to a {@link JailFailure}. A constraint violation means another writer
   * got there first, either with a sentence for the same inmate or with the same cell.
   */
  private Result<Placement, JailFailure> onPlacementFault(Throwable error, UUID inmate) {
    Throwable cause = unwrap(error);
    // The violated constraint is only named in the exception messages.
    String message = messageOf(cause) + " " + messageOf(cause.getCause());

    // Any message naming a constraint counts as a lost race. Only one naming "inmate_uuid" is a
    // duplicate sentence; every other constraint, whichever it is, is reported as no free cell.
    if (message.contains("constraint")) {
      JailFailure lost =
          message.contains("inmate_uuid") ? JailFailure.ALREADY_JAILED : JailFailure.NO_FREE_CELL;
      log.warn("somebody got there first while jailing " + inmate + "; reporting " + lost);
      return Result.err(lost);
    }
    log.severe("the sentence for " + inmate + " could not be written", cause);
    return Result.err(JailFailure.STORAGE_ERROR);
  }

  /**
   * Mark the inmate as jailed, tell them about it, and teleport them into the cell if they are
   * online.
   */
  private CompletableFuture<Result<JailSentence, JailFailure>> moveIn(
      UUID inmate, Placement placement, Instant endAt, CaseId caseId) {
    // The inmate counts as jailed while the teleport is still in flight. rollBack takes them out
    // again if it fails.
    jailed.add(inmate);
    entered(inmate, placement.cell());
    tellAboutTheSentence(inmate, placement.cell(), endAt, caseId);

    // An offline inmate is not moved now; onJoin puts them into the cell when they next log in.
    if (!players.isOnline(inmate)) {
      return loadSentence(placement.sentenceId());
    }
    return teleports
        .teleport(inmate, placement.cell().location())
        .thenCompose(
            arrived -> {
              // A null answer from the teleport counts as a failure.
              if (Boolean.TRUE.equals(arrived)) {
                return loadSentence(placement.sentenceId());
              }
              return rollBack(inmate, placement);
            });
  }

  /** Undo a placement whose teleport failed, so the cell is not held for nobody. */
  private CompletableFuture<Result<JailSentence, JailFailure>> rollBack(
      UUID inmate, Placement placement) {
    // Memory is cleared before the database delete. The in-memory view is restored even if the
    // delete fails.
    jailed.remove(inmate);
    left(inmate);
    log.warn(
        "could not put "
            + inmate
            + " into cell '"
            + placement.cell().name()
            + "'; rolling the sentence back rather than holding the cell for nobody");
    return database
        .transaction(
            connection -> {
              // The bookmark is removed in the same transaction as the sentence, so neither can
              // outlive the other.
              bookmarks.delete(connection, inmate, LocationBookmarkDao.BookmarkPurpose.JAIL);
              return sentences.delete(connection, placement.sentenceId());
            })
        .handle(
            (removed, error) -> {
              if (error != null) {
                log.severe("the sentence for " + inmate + " could not be rolled back", unwrap(error));
              }
              // Always TELEPORT_FAILED, whether or not the rollback committed; a failed rollback
              // is only logged.
              return Result.err(JailFailure.TELEPORT_FAILED);
            });
  }

  /**
   * End {@code inmate}'s active sentence and send them home.
   *
   * <p>{@link JailFailure#STORAGE_ERROR} means the sentence could not be read or released;
   * {@link JailFailure#NOT_JAILED} means there is no active sentence.
   */
  public CompletableFuture<Result<JailSentence, JailFailure>> release(
      UUID inmate, ReleaseReason reason) {
    Objects.requireNonNull(inmate, "inmate");
    Objects.requireNonNull(reason, "reason");

    return database
        .query(connection -> sentences.findActiveByInmate(connection, inmate))
        .handle(
            (found, error) -> {
              if (error != null) {
                log.severe("the sentence of " + inmate + " could not be read", unwrap(error));
                // The type witnesses keep both branches of the handler the same Result type.
                return Result.<Optional<JailSentence>, JailFailure>err(JailFailure.STORAGE_ERROR);
              }
              return Result.<Optional<JailSentence>, JailFailure>ok(
                  Objects.requireNonNull(found, "found"));
            })
        .thenCompose(
            loaded ->
                loaded.fold(
                    found -> found.isEmpty() ? failed(JailFailure.NOT_JAILED) : end(found.get(), reason),
                    JailService::failed));
  }

  /**
   * Record the release, then take the inmate off the jailed set, announce it and send them home.
   *
   * <p>If the release wrote no row, the inmate is still taken off the jailed set and the result is
   * {@link JailFailure#NOT_JAILED}. If the write failed, the inmate stays in the jailed set and the
   * result is {@link JailFailure#STORAGE_ERROR}.
   */
  private CompletableFuture<Result<JailSentence, JailFailure>> end(
      JailSentence sentence, ReleaseReason reason) {
    UUID inmate = sentence.inmate();
    Instant when = clock.instant();

    return database
        .transaction(connection -> sentences.markReleased(connection, sentence.id(), reason, when))
        .handle(
            (released, error) -> {
              if (error != null) {
                log.severe("could not release " + inmate, unwrap(error));
                return null;
              }
              return Objects.requireNonNull(released, "released");
            })
        .thenCompose(
            released -> {
              // A failed write leaves the sentence active, so the inmate stays jailed.
              if (released == null) {
                return failed(JailFailure.STORAGE_ERROR);
              }
              // Both remaining branches drop the inmate from the jailed set. Only a release that
              // was actually recorded is announced and sent home.
              if (!released) {
                jailed.remove(inmate);
                left(inmate);
                return failed(JailFailure.NOT_JAILED);
              }
              jailed.remove(inmate);
              left(inmate);
              // The return trip runs after the release transaction has completed, so the
              // awaiting-return lookup in sendHome runs after the release was written.
              return announce(new DomainEvent.PlayerReleased(inmate, reason.name()))
                  .thenCompose(ignored -> sendHome(inmate))
                  .thenCompose(ignored -> loadSentence(sentence.id()));
            });
  }

  /**
   * Rebuild the jailed set from the active sentences.
   *
   * <p>Returns how many players were restored to their cells. Expired sentences are ended, and a
   * sentence for a cell that no longer exists is ended as {@link ReleaseReason#CELL_LOST}.
   */
  public CompletableFuture<Integer> loadActive() {
    // Every sentence is judged against the same instant, taken once before the query.
    Instant now = clock.instant();
    return database
        .query(sentences::findAllActive)
        .thenCompose(active -> restore(active, now));
  }

  /** Restore the active sentences one after another. */
  private CompletableFuture<Integer> restore(List<JailSentence> active, Instant now) {
    // Sentences are restored strictly one after another. An empty list yields 0, and a future that
    // fails part way fails the whole chain, skipping the rest.
    CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
    for (JailSentence sentence : active) {
      chain =
          chain.thenCompose(
              count ->
                  restoreOne(sentence, now)
                      .thenApply(serving -> serving ? count + 1 : count));
    }
    return chain;
  }

  /**
   * Put a single persisted sentence back in memory, or end it.
   *
   * @return {@code true} when the sentence is served in memory, {@code false} when it expired or
   *     lost its cell.
   */
  private CompletableFuture<Boolean> restoreOne(JailSentence sentence, Instant now) {
    // Expiry is checked before the cell lookup, so an expired sentence ends as EXPIRED even if its
    // cell is gone.
    if (sentence.hasExpired(now)) {
      return end(sentence, ReleaseReason.EXPIRED).thenApply(ignored -> Boolean.FALSE);
    }
    return cells
        .find(sentence.cellId())
        .thenCompose(
            cell -> {
              if (cell.isEmpty()) {
                log.severe(
                    "cell "
                        + sentence.cellId()
                        + " no longer exists; "
                        + sentence.inmate()
                        + " is released rather than left locked in a room that is gone");
                return end(sentence, ReleaseReason.CELL_LOST).thenApply(ignored -> Boolean.FALSE);
              }
              jailed.add(sentence.inmate());
              entered(sentence.inmate(), cell.get());
              return CompletableFuture.completedFuture(Boolean.TRUE);
            });
  }

  /** Start the once-a-second expiry check. Does nothing if it is already running. */
  public void start() {
    if (ticker != null) {
      return;
    }
    // The first check runs one period after start, then once a period.
    ticker = scheduler.repeatGlobal(this::tickQuietly, TICK_PERIOD, TICK_PERIOD);
  }

  /** Stop the expiry check. */
  public void stop() {
    // Reads the volatile field once, so the cancel and the check use the same handle.
    TaskHandle running = ticker;
    if (running != null) {
      running.cancel();
      ticker = null;
    }
  }

  /**
   * Release everybody whose sentence has run out.
   *
   * @return how many sentences were ended on this tick.
   */
  public CompletableFuture<Integer> tick() {
    Instant now = clock.instant();
    return database
        .query(connection -> sentences.findExpiredUnreleased(connection, now))
        .thenCompose(this::releaseAll);
  }

  /** End each expired sentence in turn. */
  private CompletableFuture<Integer> releaseAll(List<JailSentence> expired) {
    CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
    for (JailSentence sentence : expired) {
      chain =
          chain.thenCompose(
              count ->
                  end(sentence, ReleaseReason.EXPIRED)
                      .thenApply(outcome -> outcome.isOk() ? count + 1 : count));
    }
    return chain;
  }

  /** The scheduler callback: a failed tick is logged rather than thrown at the scheduler. */
  private void tickQuietly() {
    Futures.fireAndForget(tick(), log, "the jail ticker failed");
  }

  /**
   * Restore {@code player}'s jail situation when they join.
   *
   * <p>An inmate is put back into their cell, an expired sentence is ended, and a player without
   * an active sentence is sent home if they are still owed a return.
   *
   * @return the remaining time when the player was put back in a cell, otherwise empty.
   */
  public CompletableFuture<Optional<Duration>> onJoin(UUID player) {
    Objects.requireNonNull(player, "player");
    Instant now = clock.instant();
    return database
        .query(connection -> sentences.findActiveByInmate(connection, player))
        .thenCompose(
            active -> {
              // A player without an active sentence may still be owed the return from a release
              // that happened while they were offline.
              if (active.isEmpty()) {
                return sendHome(player).thenApply(ignored -> Optional.empty());
              }
              JailSentence sentence = active.get();
              if (sentence.hasExpired(now)) {
                return end(sentence, ReleaseReason.EXPIRED).thenApply(ignored -> Optional.empty());
              }
              // The remaining time is measured from the join instant, not from when the teleport
              // finished.
              return backToCell(sentence)
                  .thenApply(
                      inside -> inside ? Optional.of(sentence.remaining(now)) : Optional.empty());
            });
  }

  /**
   * Put a returning inmate back into their cell.
   *
   * @return {@code true} when they are serving again; {@code false} when their cell was lost or
   *     the teleport failed, in which case they were released.
   */
  private CompletableFuture<Boolean> backToCell(JailSentence sentence) {
    return cells
        .find(sentence.cellId())
        .thenCompose(
            found -> {
              if (found.isEmpty()) {
                log.severe(
                    "cell "
                        + sentence.cellId()
                        + " is gone; "
                        + sentence.inmate()
                        + " is released rather than sent to a cell that no longer exists");
                return end(sentence, ReleaseReason.CELL_LOST).thenApply(ignored -> Boolean.FALSE);
              }
              JailCell cell = found.get();
              // The inmate is marked as jailed before the teleport; if it fails, end() removes
              // them again.
              jailed.add(sentence.inmate());
              entered(sentence.inmate(), cell);
              return teleports
                  .teleport(sentence.inmate(), cell.location())
                  .thenCompose(
                      arrived -> {
                        if (Boolean.TRUE.equals(arrived)) {
                          return CompletableFuture.completedFuture(Boolean.TRUE);
                        }
                        log.severe(
                            "could not put "
                                + sentence.inmate()
                                + " back into cell '"
                                + cell.name()
                                + "'; its world is probably unloaded, so they are "
                                + "released rather than left in the void");
                        // A failed teleport ends the sentence the same way as a missing cell.
                        return end(sentence, ReleaseReason.CELL_LOST)
                            .thenApply(ignored -> Boolean.FALSE);
                      });
            });
  }

  /**
   * Send an ex-inmate back to where they were arrested, if they are online and still owed the
   * return.
   */
  private CompletableFuture<Boolean> sendHome(UUID inmate) {
    // An offline player keeps the return owed; onJoin tries again at their next login.
    if (!players.isOnline(inmate)) {
      return CompletableFuture.completedFuture(Boolean.FALSE);
    }
    return database
        .query(connection -> sentences.findAwaitingReturn(connection, inmate))
        .thenCompose(
            owed ->
                owed.isEmpty()
                    ? CompletableFuture.completedFuture(Boolean.FALSE)
                    : takeHome(owed.get()));
  }

  private CompletableFuture<Boolean> takeHome(JailSentence sentence) {
    // This relies on findAwaitingReturn yielding only sentences with a home location. Without one,
    // this throws and the returned future fails.
    PlatformLocation home = sentence.homeLocation().orElseThrow();
    return teleports
        .teleport(sentence.inmate(), home)
        .thenCompose(
            arrived -> {
              if (!Boolean.TRUE.equals(arrived)) {
                log.warn(
                    "could not send "
                        + sentence.inmate()
                        + " back to where they were arrested; it will be tried again at their "
                        + "next login");
                return CompletableFuture.completedFuture(Boolean.FALSE);
              }
              // The return is recorded only after a successful teleport. If recording fails, the
              // sentence still awaits return and the player is teleported again at their next
              // login.
              return database
                  .transaction(
                      connection -> {
                        boolean marked = sentences.markReturned(connection, sentence.id());
                        bookmarks.delete(
                            connection,
                            sentence.inmate(),
                            LocationBookmarkDao.BookmarkPurpose.JAIL);
                        return marked;
                      })
                  .handle(
                      (marked, error) -> {
                        if (error != null) {
                          log.severe(
                              "could not record that " + sentence.inmate() + " was sent home",
                              unwrap(error));
                          return Boolean.FALSE;
                        }
                        return Objects.requireNonNull(marked, "marked");
                      });
            });
  }

  /** Whether {@code player} is jailed right now. */
  public boolean isJailed(UUID player) {
    Objects.requireNonNull(player, "player");
    return jailed.contains(player);
  }

  /** A copy of who is jailed. */
  public Set<UUID> jailedSnapshot() {
    return Set.copyOf(jailed);
  }

  /** Whether the root label of {@code rawCommand} is among the configured allowed commands. */
  public boolean isCommandAllowed(String rawCommand) {
    Objects.requireNonNull(rawCommand, "rawCommand");
    // Settings are read on each call, so a reload applies at once. Only lower-case entries without
    // a slash can match.
    return settings.get().jail().allowedCommands().contains(rootOf(rawCommand));
  }

  /** The lower-cased root label of a command line, without slash or namespace prefix. */
  private static String rootOf(String rawCommand) {
    // For example, " /Plugin:Jail help" gives "jail", "a:b:c" gives "b:c" (only the first colon
    // splits), and "/" gives "".
    String text = rawCommand.strip();
    if (text.startsWith("/")) {
      text = text.substring(1);
    }
    int space = text.indexOf(' ');
    if (space >= 0) {
      text = text.substring(0, space);
    }
    // Drop a namespace prefix such as "plugin:jail".
    int colon = text.indexOf(':');
    if (colon >= 0) {
      text = text.substring(colon + 1);
    }
    return text.toLowerCase(Locale.ROOT);
  }

  /** Read a sentence back by key, mapping an absent row to a storage-level {@code err}. */
  private CompletableFuture<Result<JailSentence, JailFailure>> loadSentence(long id) {
    return database
        .query(connection -> sentences.find(connection, id))
        .handle(
            (found, error) -> {
              if (error != null) {
                log.severe("sentence " + id + " could not be read", unwrap(error));
                return Result.<JailSentence, JailFailure>err(JailFailure.STORAGE_ERROR);
              }
              // The row was written or read moments earlier, so its absence is reported as a
              // storage fault.
              return Objects.requireNonNull(found, "found")
                  .map(Result::<JailSentence, JailFailure>ok)
                  .orElseGet(() -> Result.err(JailFailure.STORAGE_ERROR));
            });
  }

  /** Publish {@code event} on the global scheduler; completes with the publisher's answer. */
  private CompletableFuture<Boolean> announce(DomainEvent event) {
    // The listeners' answer decides the veto; publishing happens on the global scheduler, not on
    // the database executor.
    return CompletableFuture.supplyAsync(() -> events.publish(event), scheduler.global());
  }

  private static String messageOf(@Nullable Throwable error) {
    return error == null ? "" : String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT);
  }

  private static CompletableFuture<Result<JailSentence, JailFailure>> failed(JailFailure failure) {
    return CompletableFuture.completedFuture(Result.err(failure));
  }

  /** Strip the pool's wrapper so callers see the root cause, not {@code CompletionException}. */
  private static Throwable unwrap(Throwable error) {
    // Only one layer of CompletionException is removed.
    if (error instanceof CompletionException wrapper && wrapper.getCause() != null) {
      return wrapper.getCause();
    }
    return error;
  }

  /** A committed reservation: the new sentence and the cell it took. */
  private record Placement(long sentenceId, JailCell cell) {}
}

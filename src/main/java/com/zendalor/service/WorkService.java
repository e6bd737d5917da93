package com.zendalor.service;

import com.zendalor.config.PluginSettings;
import com.zendalor.config.WorkSettings;
import com.zendalor.config.WorkTask;
import com.zendalor.domain.model.BlockPosition;
import com.zendalor.domain.model.JailCell;
import com.zendalor.domain.model.JailSentence;
import com.zendalor.domain.model.ReleaseReason;
import com.zendalor.domain.model.WorkAssignment;
import com.zendalor.domain.model.WorkBlock;
import com.zendalor.domain.rules.WorkRemission;
import com.zendalor.i18n.Placeholders;
import com.zendalor.listener.CellLocator;
import com.zendalor.listener.WorkExemption;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.BlockRestorePort;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.TaskHandle;
import com.zendalor.platform.WorkToolPort;
import com.zendalor.platform.WorkToolRequest;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.JailSentenceDao;
import com.zendalor.storage.dao.JailWorkBlockDao;
import com.zendalor.storage.dao.JailWorkDao;
import com.zendalor.util.Durations;
import com.zendalor.util.Futures;
import com.zendalor.util.Rates;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.Nullable;

/**
 * Runs the prison work detail end to end: hands a prisoner a tool, counts the blocks they break, and
 * reduces the sentence once the amount is done. Progress lives in memory and reaches disk on a
 * schedule.
 *
 * <p>It owns three parts of the work: the tool lifecycle, the block accounting ({@link #record}),
 * and the sentence reduction ({@link #complete}) that goes through the domain rule.
 */
public final class WorkService implements CellOccupancy, WorkExemption {

  private final Database database;
  private final JailWorkDao assignments;
  private final JailWorkBlockDao workBlocks;
  private final JailSentenceDao sentences;
  private final JailService jail;
  private final CellLocator cells;
  private final WorkToolPort tools;
  private final BlockRestorePort restorer;
  private final PlayerDirectory players;
  private final PlatformScheduler scheduler;
  private final PluginLog log;
  private final Clock clock;
  private final CourtNotices notices;

  /** In-memory tallies, so every block is a map update rather than a database write. */
  private final Map<UUID, Tally> tallies = new ConcurrentHashMap<>();

  /** Bumped on every remember and forget, so a lookup that finishes too late is dropped. */
  private final Map<UUID, Long> epochs = new ConcurrentHashMap<>();

  /** Blocks the prisoner broke that this server still owes, and when the slot is due back. */
  private final Map<BlockPosition, Pending> pending = new ConcurrentHashMap<>();

  /** Slots whose block is back but whose free is not yet on disk. Cleared when a flush picks them up. */
  private final Set<BlockPosition> restored = ConcurrentHashMap.newKeySet();

  private volatile @Nullable TaskHandle flusher;

  /** The interval the running flusher was started with, so reschedule() can tell a real change. */
  private @Nullable Duration armedFor;

  public WorkService(
      Database database,
      JailWorkDao assignments,
      JailWorkBlockDao workBlocks,
      JailSentenceDao sentences,
      JailService jail,
      CellLocator cells,
      WorkToolPort tools,
      BlockRestorePort restorer,
      PlayerDirectory players,
      PlatformScheduler scheduler,
      PluginLog log,
      Clock clock,
      Supplier<PluginSettings> settings,
      CourtNotices notices) {
    this.database = Objects.requireNonNull(database, "database");
    this.assignments = Objects.requireNonNull(assignments, "assignments");
    this.workBlocks = Objects.requireNonNull(workBlocks, "workBlocks");
    this.sentences = Objects.requireNonNull(sentences, "sentences");
    this.jail = Objects.requireNonNull(jail, "jail");
    this.cells = Objects.requireNonNull(cells, "cells");
    this.tools = Objects.requireNonNull(tools, "tools");
    this.restorer = Objects.requireNonNull(restorer, "restorer");
    this.players = Objects.requireNonNull(players, "players");
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    this.log = Objects.requireNonNull(log, "log");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.settings = Objects.requireNonNull(settings, "settings");
    this.notices = Objects.requireNonNull(notices, "notices");
  }

  private final Supplier<PluginSettings> settings;

  /**
   * Remembers that this prisoner should have a detail, and gives them the tool.
   *
   * <p>The prisoner's open detail is looked up, or the next one opened, in one transaction. A
   * prisoner with no serving sentence gets no detail.
   *
   * <p>The epoch is bumped and the in-memory tally checked on the calling thread before the lookup
   * begins, so a forget that lands in between makes the lookup's answer stale.
   */
  @Override
  public void remember(UUID inmate, JailCell cell) {
    Objects.requireNonNull(inmate, "inmate");
    Objects.requireNonNull(cell, "cell");
    if (!enabled()) {
      return;
    }
    // The epoch is bumped before anything else, even when a tally already exists, so any lookup
    // still in flight from an earlier call is discarded by adopt.
    long epoch = epochs.merge(inmate, 1L, Long::sum);

    /*
     * The detail is already in memory; only the tool is issued again.
     */
    if (tallies.containsKey(inmate)) {
      issueTool(inmate);
      return;
    }

    // The lookup runs off the calling thread. Its answer is held only if the epoch captured above
    // is still current when it arrives. An empty answer means no serving sentence, the cap is
    // reached or no task is left, and it leaves nothing behind.
    Futures.fireAndForget(
        database.transaction(connection -> openOrLoad(connection, inmate))
            .thenAccept(found -> found.ifPresent(assignment -> adopt(inmate, epoch, assignment))),
        log,
        "the work detail for " + inmate + " could not be set");
  }

  /**
   * Lets this prisoner go, and takes the tool back.
   *
   * <p>The tool is taken back synchronously; the final count is written afterwards in the
   * background.
   */
  @Override
  public void forget(UUID inmate) {
    Objects.requireNonNull(inmate, "inmate");
    // Bumping here invalidates a lookup that remember started but that has not answered yet.
    epochs.merge(inmate, 1L, Long::sum);
    Tally dropped = tallies.remove(inmate);
    // The tool is taken back even when no tally exists, so a prisoner whose lookup never finished
    // still loses anything issued.
    tools.takeBack(inmate);
    if (dropped == null) {
      return;
    }
    // The count is read from the removed tally, so breaks recorded after the removal are not
    // included.
    Futures.fireAndForget(
        database.transaction(
            connection -> assignments.advance(connection, dropped.id, dropped.counted.get())),
        log,
        "the final work count for " + inmate + " was not written");
  }

  /**
   * The prisoner's open detail, or the next one opened for their serving sentence.
   *
   * <p>An open detail is resumed before a new one is assigned.
   */
  private Optional<WorkAssignment> openOrLoad(Connection connection, UUID inmate)
      throws SQLException {
    Optional<JailSentence> serving = sentences.findActiveByInmate(connection, inmate);
    if (serving.isEmpty()) {
      return Optional.empty();
    }
    JailSentence sentence = serving.get();
    Optional<WorkAssignment> open = assignments.findOpenBySentence(connection, sentence.id());
    if (open.isPresent()) {
      return open;
    }
    // The start and end come from the stored sentence, so the cap is measured against its current
    // end.
    return openNext(connection, sentence.id(), sentence.startAt(), sentence.endAt(), inmate);
  }

  /**
   * Opens the next detail of this sentence, or returns empty when the reduction cap is reached or
   * no task is left to assign.
   *
   * <p>Runs on the caller's transaction, so the counts it reads include that transaction's writes.
   */
  private Optional<WorkAssignment> openNext(
      Connection connection, long sentenceId, Instant startAt, Instant endAt, UUID inmate)
      throws SQLException {
    WorkSettings rules = settings.get().work();
    Duration already = assignments.sumGranted(connection, sentenceId);
    // The cap is checked before a task is picked, so a capped sentence gets a notice and no new
    // row.
    if (WorkRemission.capReached(startAt, endAt, already, rules.maxTotalReduction())) {
      notices.tell(
          inmate, "jail.work.capped", Placeholders.of("total", Rates.percent(rules.maxTotalReduction())));
      return Optional.empty();
    }
    int completed = assignments.countCompleted(connection, sentenceId);
    // Tasks are handed out in order: with two completed, this asks for the task after the second.
    Optional<WorkTask> next = settings.get().workTasks().nextAfter(completed);
    if (next.isEmpty()) {
      return Optional.empty();
    }
    WorkTask task = next.get();
    Instant now = clock.instant();
    long id =
        assignments.insert(
            connection, sentenceId, inmate, task.key(), task.amount(), task.reduction(), now);
    // The row is read back after the insert so the returned assignment carries what was stored,
    // including its id.
    return assignments.find(connection, id);
  }

  /**
   * Holds a freshly-opened detail, issues its tool and tells the prisoner about it.
   */
  private void adopt(UUID inmate, long epoch, WorkAssignment assignment) {
    // epochs holds boxed Longs. A missing entry gives null, which never equals the captured value,
    // so the detail is also dropped then.
    if (!Objects.equals(epochs.get(inmate), epoch)) {
      /*
       * They left the cell between the lookup and the answer.
       */
      log.debug("the work detail for " + inmate + " was set after they left the cell; dropping it");
      return;
    }
    Optional<WorkTask> task = settings.get().workTasks().find(assignment.taskKey());
    // A detail whose task is no longer configured is not held in memory; its row stays as it is.
    if (task.isEmpty()) {
      return;
    }
    tallies.put(inmate, new Tally(assignment, task.get()));
    issueTool(inmate);
    WorkTask detail = task.get();
    notices.tell(
        List.of(inmate),
        "jail.work.assigned",
        recipient ->
            Placeholders.of("task", notices.word(recipient, detail.displayKey()))
                .with("amount", assignment.required())
                .with("reduction", Rates.percent(detail.reduction())));
  }

  /**
   * Puts the tool in the prisoner's hands, if they are online to hold it.
   */
  private void issueTool(UUID inmate) {
    Tally tally = tallies.get(inmate);
    if (tally == null || !players.isOnline(inmate)) {
      return;
    }
    Component name = notices.wordFor(inmate, "jail.work.tool-name").orElse(null);
    // Without a localised tool name no tool is given, and the prisoner is not told.
    if (name == null) {
      return;
    }
    WorkToolRequest request =
        new WorkToolRequest(tally.taskKey, settings.get().work().toolMaterial(), tally.blocks, name);
    // A false return is taken to mean the inventory had no room. The tally is kept, so onJoin or
    // another remember can try again.
    if (!tools.give(inmate, request)) {
      notices.tell(inmate, "jail.work.tool-no-room");
    }
  }

  /**
   * Re-issues the tool when a prisoner who still has a detail comes back online.
   */
  public void onJoin(UUID player) {
    Objects.requireNonNull(player, "player");
    if (!enabled()) {
      return;
    }
    if (!tallies.containsKey(player)) {
      return;
    }
    issueTool(player);
    notices.tell(player, "jail.work.tool-reissued");
  }

  /**
   * Whether a block break counts as the prisoner's assigned work.
   *
   * <p>Answers {@code true} only when all of these hold.
   *
   * <ol>
   *   <li>the prisoner has an unfinished detail;
   *   <li>the tool they hold belongs to that detail;
   *   <li>the block is one of that detail's blocks;
   *   <li>the block lies inside the prisoner's cell.
   * </ol>
   */
  @Override
  public boolean isAssignedWork(UUID inmate, String blockKey, BlockPosition at, @Nullable String heldTask) {
    Objects.requireNonNull(inmate, "inmate");
    Objects.requireNonNull(blockKey, "blockKey");
    Objects.requireNonNull(at, "at");
    Tally tally = tallies.get(inmate);
    if (tally == null || tally.finished) {
      return false;
    }
    // heldTask may be null; equals then answers false, so an untagged item never counts.
    if (!tally.taskKey.equals(heldTask)) {
      return false;
    }
    if (!tally.blocks.contains(blockKey)) {
      return false;
    }
    // Only the block's centre is tested against the cell, and a prisoner with no located cell
    // never counts.
    return cells.cellOf(inmate).filter(cell -> cell.contains(at.centre())).isPresent();
  }

  /**
   * Counts one block broken by an inmate, and reports whether that finishes the detail.
   *
   * <p>Bumps a counter — nothing touches the database here. The count reaches disk on the flush.
   * When the count hits the amount, exactly one caller wins the {@code finished} latch and gets
   * {@link WorkProgress.Finished}; everyone after it gets {@link WorkProgress.Ignored}, so a burst of
   * blocks breaking in the same tick cannot grant the reduction twice.
   *
   * <p>The broken block is owed back and restored after the regen delay.
   */
  public WorkProgress record(UUID inmate, BlockPosition at, String blockData) {
    Objects.requireNonNull(inmate, "inmate");
    Objects.requireNonNull(at, "at");
    Objects.requireNonNull(blockData, "blockData");
    Tally tally = tallies.get(inmate);
    if (tally == null) {
      return new WorkProgress.Ignored();
    }
    // The block is owed back before counting, so even a break that lands after the detail finished
    // is restored.
    oweBack(at, blockData);
    int done = tally.counted.incrementAndGet();
    // Set after the increment. A flush that clears the flag reads the counter later, so it writes
    // at least this count.
    tally.dirty = true;
    if (done < tally.required) {
      // progressEvery must be positive. With 5 and an amount of 20, progress is told at 5, 10 and
      // 15. The 20th break finishes instead.
      if (done % settings.get().work().progressEvery() == 0) {
        tellProgress(inmate, tally, done);
      }
      return new WorkProgress.Counted(tally.taskKey, done, tally.required);
    }
    // The count can pass the amount during a burst; only the claim decides who reports Finished.
    if (!tally.claim()) {
      return new WorkProgress.Ignored();
    }
    return new WorkProgress.Finished(tally.taskKey, tally.required);
  }

  /** Tells the prisoner how far along they are, in their own language. */
  private void tellProgress(UUID inmate, Tally tally, int done) {
    notices.tell(
        List.of(inmate),
        "jail.work.progress",
        recipient ->
            Placeholders.of("task", notices.word(recipient, tally.displayKey))
                .with("done", done)
                .with("amount", tally.required));
  }

  /**
   * Remembers that this block is owed back, and schedules its return.
   *
   * <p>The restore runs on the scheduler for the block's location. {@code putIfAbsent} keeps the
   * first entry if the same block is broken twice before it restores, so the one returning is the
   * one that was taken.
   */
  private void oweBack(BlockPosition at, String blockData) {
    Duration delay = settings.get().work().regenDelay();
    // Only the first break of a slot schedules a return. A later break before the restore keeps
    // the first block data and due time.
    if (pending.putIfAbsent(at, new Pending(blockData, clock.instant().plus(delay))) != null) {
      return;
    }
    // The delay runs on the global scheduler, then hops to the location's scheduler so the block
    // is set where the world allows it.
    scheduler.delayGlobal(
        () -> scheduler.forLocation(at.centre()).execute(() -> putBack(at)), delay);
  }

  /**
   * Winds up a completed detail: shortens the sentence and closes the detail in one transaction,
   * then announces it.
   *
   * <p>Returns the reduction granted, or empty when nothing was settled.
   */
  public CompletableFuture<Optional<Duration>> complete(UUID inmate) {
    Objects.requireNonNull(inmate, "inmate");
    return database
        .transaction(connection -> settle(connection, inmate))
        .thenApply(
            outcome -> {
              outcome.ifPresent(settled -> announce(inmate, settled));
              return outcome.map(s -> s.granted);
            });
  }

  /**
   * The database half of a completion.
   *
   * @param next the detail opened in its place, or {@code null} when there is none to serve
   */
  private record Settled(String taskKey, Duration granted, Instant newEnd, @Nullable WorkAssignment next) {}

  /**
   * Writes the completion, and opens the next detail if there is one to serve.
   *
   * <p>Runs inside the caller's transaction.
   */
  private Optional<Settled> settle(Connection connection, UUID inmate) throws SQLException {
    // The tally is only read here. It is removed after both writes succeed, so an early return
    // leaves the detail in memory.
    Tally tally = tallies.get(inmate);
    if (tally == null) {
      return Optional.empty();
    }
    Optional<JailSentence> serving = sentences.findActiveByInmate(connection, inmate);
    if (serving.isEmpty()) {
      return Optional.empty();
    }
    JailSentence sentence = serving.get();
    Instant now = clock.instant();
    Duration already = assignments.sumGranted(connection, sentence.id());
    // The domain rule caps the new end with the amounts already granted, so a capped sentence can
    // come back unchanged.
    Instant newEnd =
        WorkRemission.shortenedEnd(
            now,
            sentence.startAt(),
            sentence.endAt(),
            tally.reduction,
            already,
            settings.get().work().maxTotalReduction());
    Duration granted = WorkRemission.granted(sentence.endAt(), newEnd);

    // A zero grant skips the sentence write but still closes the detail, with zero recorded as
    // granted.
    if (!granted.isZero()) {
      if (!sentences.shorten(connection, sentence.id(), newEnd)) {
        /*
         * The sentence could not be shortened; nothing is granted.
         */
        return Optional.empty();
      }
    }
    // A false return means the detail row could not be closed, and nothing is reported as settled.
    if (!assignments.complete(connection, tally.id, now, granted)) {
      return Optional.empty();
    }

    /*
     * Forget the finished detail before opening the next one.
     */
    tallies.remove(inmate);
    // This runs on the same transaction, so the sum of grants includes the completion just
    // written, and the cap uses the shortened end.
    Optional<WorkAssignment> next = openNext(connection, sentence.id(), sentence.startAt(), newEnd, inmate);
    return Optional.of(new Settled(tally.taskKey, granted, newEnd, next.orElse(null)));
  }

  /**
   * Tells the prisoner and staff the reduction was granted, hands over the next detail when there
   * is one, and releases the prisoner when no time is left.
   */
  private void announce(UUID inmate, Settled settled) {
    // Negative when the shortened end already lies in the past. It is shown as zero and leads to
    // release below.
    Duration left = Duration.between(clock.instant(), settled.newEnd);
    Optional<WorkTask> finished = settings.get().workTasks().find(settled.taskKey);
    String display = finished.map(WorkTask::displayKey).orElse(settled.taskKey);
    notices.tell(
        List.of(inmate),
        "jail.work.completed",
        recipient ->
            Placeholders.of("task", notices.word(recipient, display))
                .with("granted", Durations.formatCompact(settled.granted))
                .with("remaining", Durations.formatCompact(left.isNegative() ? Duration.ZERO : left)));
    notices.announce(
        "zendalor.jail.manage",
        "jail.work.completed-staff",
        recipient ->
            Placeholders.of("player", notices.nameOf(inmate))
                .with("task", notices.word(recipient, display))
                .with("granted", Durations.formatCompact(settled.granted)));
    /*
     * Handed over only after the announcement.
     */
    if (settled.next != null) {
      // The current epoch is passed, so adopt holds the next detail unless the prisoner has no
      // epoch entry at all.
      adopt(inmate, epochs.getOrDefault(inmate, 0L), settled.next);
    }
    // Release is only triggered when the shortened end is not after the time read at the top of
    // this method.
    if (left.isNegative() || left.isZero()) {
      Futures.fireAndForget(
          jail.release(inmate, ReleaseReason.EXPIRED), log, "could not release " + inmate);
    }
  }

  /** Starts the flusher. Safe to call twice; the second call is a no-op. */
  public void start() {
    if (!enabled() || flusher != null) {
      return;
    }
    Duration period = settings.get().work().flushInterval();
    armedFor = period;
    // The first flush runs one full period after starting, then every period.
    flusher = scheduler.repeatGlobal(this::flushQuietly, period, period);
  }

  /** Stops the flusher. */
  public void stop() {
    // The volatile field is read once, so the cancel and the null check see the same handle.
    TaskHandle running = flusher;
    if (running != null) {
      running.cancel();
      flusher = null;
    }
    armedFor = null;
  }

  /**
   * Brings the flusher into line with settings that just changed.
   *
   * <p>Switching the subsystem off stops the flusher. Details whose task was removed are closed
   * either way; the flusher is only restarted when its interval changed.
   */
  public void reschedule() {
    WorkSettings now = settings.get().work();
    if (!now.enabled()) {
      stop();
      // Details for removed tasks are closed even while the subsystem is off.
      dropVanishedDetails();
      return;
    }
    dropVanishedDetails();
    // An unchanged interval keeps the running flusher. stop and start only run on a real change or
    // when nothing is armed.
    if (armedFor != null && armedFor.equals(now.flushInterval())) {
      return;
    }
    stop();
    start();
  }

  /**
   * Closes details whose task is no longer configured.
   */
  private void dropVanishedDetails() {
    Instant now = clock.instant();
    // Iterating a copy lets entries be removed from the live map inside the loop.
    for (Map.Entry<UUID, Tally> entry : Map.copyOf(tallies).entrySet()) {
      if (settings.get().workTasks().find(entry.getValue().taskKey).isPresent()) {
        continue;
      }
      tallies.remove(entry.getKey());
      long id = entry.getValue().id;
      // The abandon runs in the background; the tally is already gone whether or not the write
      // succeeds.
      Futures.fireAndForget(
          database.transaction(connection -> assignments.abandon(connection, id, now)),
          log,
          "a work detail whose task was deleted could not be closed");
    }
  }

  private void flushQuietly() {
    Futures.fireAndForget(flush(), log, "the work flush failed");
  }

  /**
   * Writes every tally that moved, every block that still owes a return, and frees the slots whose
   * block is back. Only dirty tallies are written.
   *
   * <p>Completes with the number of tallies written.
   */
  public CompletableFuture<Integer> flush() {
    List<Tally> dirty = new ArrayList<>();
    for (Tally tally : tallies.values()) {
      // takeDirty clears the flag here, before the write, so breaks recorded during the write mark
      // the tally dirty again.
      if (tally.takeDirty()) {
        dirty.add(tally);
      }
    }
    Map<BlockPosition, Pending> owed = Map.copyOf(pending);
    Set<BlockPosition> settled = Set.copyOf(restored);
    // Only the snapshot taken is removed, so slots restored after the copy wait for the next
    // flush.
    restored.removeAll(settled);
    // With nothing to write, no transaction is opened and the result is 0.
    if (dirty.isEmpty() && owed.isEmpty() && settled.isEmpty()) {
      return CompletableFuture.completedFuture(0);
    }
    return database.transaction(
        connection -> {
          for (Tally tally : dirty) {
            assignments.advance(connection, tally.id, tally.counted.get());
          }
          for (Map.Entry<BlockPosition, Pending> entry : owed.entrySet()) {
            // Every slot still owed is written again on each flush, with the due time it was first
            // given.
            workBlocks.record(
                connection, entry.getKey(), entry.getValue().blockData(), entry.getValue().restoreAt());
          }
          for (BlockPosition position : settled) {
            // Runs after the records above, so a slot owed and restored between two flushes ends
            // up freed.
            workBlocks.forget(connection, position);
          }
          // Only tallies are counted; block rows written or freed are not.
          return dirty.size();
        })
        .whenComplete(
            (written, error) -> {
              if (error != null) {
                // The write did not land, so the taken work is handed back to the next flush.
                dirty.forEach(tally -> tally.dirty = true);
                settled.forEach(
                    position -> {
                      if (!pending.containsKey(position)) {
                        restored.add(position);
                      }
                    });
              }
            });
  }

  /**
   * Loads the blocks a previous run still owed and puts them back.
   *
   * <p>Completes with the number of blocks restored.
   */
  public CompletableFuture<Integer> restorePending() {
    return database.query(workBlocks::findAll).thenCompose(this::putBackAll);
  }

  private CompletableFuture<Integer> putBackAll(List<WorkBlock> owed) {
    for (WorkBlock block : owed) {
      // putIfAbsent keeps an entry this run already made for the same slot, so its data wins over
      // the stored row.
      pending.putIfAbsent(block.position(), new Pending(block.blockData(), block.restoreAt()));
    }
    List<CompletableFuture<Boolean>> returns = new ArrayList<>();
    for (WorkBlock block : owed) {
      // A slot whose restore fails stays in pending, so the next flush writes it again.
      returns.add(
          CompletableFuture.supplyAsync(
              () -> putBack(block.position()), scheduler.forLocation(block.position().centre())));
    }
    return CompletableFuture.allOf(returns.toArray(new CompletableFuture<?>[0]))
        .thenApply(ignored -> (int) returns.stream().filter(CompletableFuture::join).count());
  }

  /**
   * Returns one block, and queues its slot to be freed on disk by the next flush.
   *
   * <p>The slot stays owed if the restore fails.
   */
  private boolean putBack(BlockPosition at) {
    Pending owed = pending.get(at);
    if (owed == null) {
      return false;
    }
    // pending is only cleared after a successful restore, so a failure keeps the slot owed.
    if (!restorer.restore(at, owed.blockData())) {
      return false;
    }
    pending.remove(at);
    // The slot is freed on disk only by a later flush, not here.
    restored.add(at);
    return true;
  }

  /**
   * Flushes once more and waits for the write, so the last counts are not lost.
   */
  public void shutdown() {
    stop();
    // join blocks the caller until the last write ends, and a failure is logged rather than
    // thrown.
    flush().handle((ignored, error) -> {
      if (error != null) {
        log.severe("the last work counts were not written before shutdown", error);
      }
      return ignored;
    }).join();
  }

  /**
   * Forgets every prisoner with a detail who is not in the given set.
   */
  public void retainOnly(Set<UUID> stillInside) {
    Objects.requireNonNull(stillInside, "stillInside");
    // A copy is iterated because forget removes from tallies.
    for (UUID inmate : Set.copyOf(tallies.keySet())) {
      if (!stillInside.contains(inmate)) {
        forget(inmate);
      }
    }
  }

  /** A prisoner's current detail, if they have one. */
  public Optional<WorkStatus> statusOf(UUID inmate) {
    Objects.requireNonNull(inmate, "inmate");
    Tally tally = tallies.get(inmate);
    if (tally == null) {
      return Optional.empty();
    }
    return Optional.of(
        new WorkStatus(
            tally.taskKey, tally.displayKey, tally.counted.get(), tally.required, tally.reduction));
  }

  private boolean enabled() {
    return settings.get().work().enabled();
  }

  /** The in-memory side of one detail: a counter, and the few numbers that never change. */
  private static final class Tally {
    private final long id;
    private final String taskKey;
    private final String displayKey;
    private final java.util.Set<String> blocks;
    private final int required;
    private final double reduction;
    private final AtomicInteger counted;
    private volatile boolean dirty;
    private volatile boolean finished;

    private Tally(WorkAssignment assignment, WorkTask task) {
      this.id = assignment.id();
      this.taskKey = assignment.taskKey();
      this.displayKey = task.displayKey();
      this.blocks = task.blocks();
      this.required = assignment.required();
      this.reduction = assignment.reduction();
      // The counter starts from the stored progress, so a resumed detail carries on where the disk
      // left it.
      this.counted = new AtomicInteger(assignment.progress());
    }

    /** Marks the detail finished; only the first caller gets {@code true}. */
    private synchronized boolean claim() {
      if (finished) {
        return false;
      }
      finished = true;
      return true;
    }

    private boolean takeDirty() {
      if (!dirty) {
        return false;
      }
      dirty = false;
      return true;
    }
  }

  /**
   * A block the prisoner broke that this server still owes back, and when it is due back.
   */
  private record Pending(String blockData, Instant restoreAt) {}
}

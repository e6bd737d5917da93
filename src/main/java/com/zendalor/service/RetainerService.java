package com.zendalor.service;

import com.zendalor.config.BillingSettings;
import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Escrow;
import com.zendalor.domain.model.EscrowPurpose;
import com.zendalor.domain.model.Lawyer;
import com.zendalor.domain.model.LawyerStatus;
import com.zendalor.domain.rules.Result;
import com.zendalor.domain.rules.Unit;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.CaseLawyerDao;
import com.zendalor.storage.dao.LawyerDao;
import com.zendalor.util.Money;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongFunction;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Retains counsel for a side of a case, dismisses them, and settles or refunds their fees.
 *
 * <p>A retainer is one instruction from a {@link com.zendalor.domain.model.CaseSide side}.
 * A positive fee is held in escrow until the case's retainers are settled or refunded; a
 * zero fee is recorded without escrow.
 */
public final class RetainerService {

  private final Database database;
  private final CaseDao cases;
  private final CaseLawyerDao retainers;
  private final LawyerDao lawyers;
  private final EscrowService escrow;
  private final PluginLog log;
  private final Clock clock;
  private final Supplier<PluginSettings> settings;

  /**
   * @param settings live settings, for {@code maxLawyersPerSide} and the daily-fee cap
   */
  public RetainerService(
      final Database database,
      final CaseDao cases,
      final CaseLawyerDao retainers,
      final LawyerDao lawyers,
      final EscrowService escrow,
      final PluginLog log,
      final Clock clock,
      final Supplier<PluginSettings> settings) {
    this.database = Objects.requireNonNull(database, "database");
    this.cases = Objects.requireNonNull(cases, "cases");
    this.retainers = Objects.requireNonNull(retainers, "retainers");
    this.lawyers = Objects.requireNonNull(lawyers, "lawyers");
    this.escrow = Objects.requireNonNull(escrow, "escrow");
    this.log = Objects.requireNonNull(log, "log");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.settings = Objects.requireNonNull(settings, "settings");
  }

  /**
   * Make {@code lawyer} counsel to {@code caseId} on {@code client}'s side.
   *
   * <p>Every check is made and the fee is held in escrow <em>before</em> the retainer is
   * written. If the retainer cannot then be written, the fee is returned.
   *
   * @param client the party doing the hiring
   */
  public CompletableFuture<Result<CaseLawyerDao.Retainer, RetainerFailure>> retain(
      final CaseId caseId, final UUID client, final UUID lawyer) {
    Objects.requireNonNull(caseId, "caseId");
    Objects.requireNonNull(client, "client");
    Objects.requireNonNull(lawyer, "lawyer");

    // Refused before any storage read, so a self-retainer never costs a query.
    if (client.equals(lawyer)) {
      return refused(RetainerFailure.CANNOT_RETAIN_SELF);
    }

    // Read once, when the call is made. A settings change while screening runs does not affect
    // this request.
    final int perSide = this.settings.get().court().maxLawyersPerSide();
    // Screening only reads and writes nothing. Neither a refusal here nor a storage error, which
    // is logged and reported as STORAGE_ERROR, has touched escrow yet.
    return this.database.query(c -> this.screen(c, caseId, client, lawyer, perSide))
        .handle(
            (screened, err) ->
                err == null
                    ? Objects.requireNonNull(screened, "screened")
                    : RetainerService.<Instruction>err(this.fault("screen a retainer on " + caseId, err)))
        .thenCompose(screened -> screened.fold(this::holdThenRecord, RetainerService::refused));
  }

  /**
   * Declare {@code party} to be acting in person.
   *
   * <p>Refused once counsel has been instructed on the party's side; declaring again is a
   * no-op.
   */
  public CompletableFuture<Result<CourtCase, RetainerFailure>> actInPerson(
      final CaseId caseId, final UUID party) {
    Objects.requireNonNull(caseId, "caseId");
    Objects.requireNonNull(party, "party");

    return this.database.transaction(c -> this.declare(c, caseId, party))
        .handle(
            (result, err) ->
                err == null
                    ? Objects.requireNonNull(result, "result")
                    : err(this.fault("record " + party + " acting in person on " + caseId, err)));
  }

  /** Everyone instructed on a case. */
  public CompletableFuture<List<CaseLawyerDao.Retainer>> forCase(final CaseId caseId) {
    Objects.requireNonNull(caseId, "caseId");
    return this.database.query(c -> this.retainers.findByCase(c, caseId));
  }

  /**
   * Withdraw a retainer from a case that is still open, and refund its fee if one was held.
   */
  public CompletableFuture<Result<CaseLawyerDao.Retainer, RetainerFailure>> dismiss(
      final CaseId caseId, final UUID client, final UUID lawyer) {
    Objects.requireNonNull(caseId, "caseId");
    Objects.requireNonNull(client, "client");
    Objects.requireNonNull(lawyer, "lawyer");

    // The lookup, the party and state checks and the delete share one transaction. The refund runs
    // only after it, so a failed refund never restores the row.
    return this.database.transaction(c -> {
          final Optional<CourtCase> found = this.cases.find(c, caseId);
          if (found.isEmpty()) return Result.<CaseLawyerDao.Retainer, RetainerFailure>err(RetainerFailure.CASE_NOT_FOUND);

          final CourtCase courtCase = found.get();
          // Only a party on the side that made the retainer may dismiss.
          final Optional<CaseSide> side = courtCase.sideOf(client);
          if (side.isEmpty()) {
            return Result.<CaseLawyerDao.Retainer, RetainerFailure>err(RetainerFailure.NOT_A_PARTY);
          }
          if (courtCase.state().isTerminal()) {
            return Result.<CaseLawyerDao.Retainer, RetainerFailure>err(RetainerFailure.CASE_CLOSED);
          }

          final Optional<CaseLawyerDao.Retainer> instructed = this.retainers.find(c, caseId, lawyer);
          if (instructed.isEmpty()) return Result.<CaseLawyerDao.Retainer, RetainerFailure>err(RetainerFailure.LAWYER_NOT_FOUND);
          if (instructed.get().side() != side.get()) {
            return Result.<CaseLawyerDao.Retainer, RetainerFailure>err(RetainerFailure.NOT_A_PARTY);
          }

          // Deleted before the refund is tried. If the refund later fails, the retainer stays
          // removed and the caller gets ESCROW_FAILED.
          this.retainers.delete(c, caseId, lawyer);
          return Result.<CaseLawyerDao.Retainer, RetainerFailure>ok(instructed.get());
        })
        .handle(
            (result, err) ->
                err == null
                    ? result
                    : Result.<CaseLawyerDao.Retainer, RetainerFailure>err(
                        this.fault("withdraw instructions to " + lawyer + " on " + caseId, err)))
        .thenCompose(this::giveTheRetainerBack);
  }

  /** Refund {@code revoked}'s fee, when it had one. */
  private CompletableFuture<Result<CaseLawyerDao.Retainer, RetainerFailure>> giveTheRetainerBack(
      final Result<CaseLawyerDao.Retainer, RetainerFailure> revoked) {
    final Optional<CaseLawyerDao.Retainer> row = revoked.success();
    // Refusals and storage errors from the transaction pass through unchanged.
    if (row.isEmpty()) return CompletableFuture.completedFuture(revoked);

    final CaseLawyerDao.Retainer instructed = row.get();
    final Optional<Long> held = instructed.escrow();
    if (held.isEmpty()) return CompletableFuture.completedFuture(Result.ok(instructed)); // unbilled

    return this.escrow
        .refund(held.get())
        .thenApply(
            refunded ->
                refunded.fold(
                    ignored -> Result.<CaseLawyerDao.Retainer, RetainerFailure>ok(instructed),
                    why -> {
                      // The retainer row is already gone but its fee was not given back,
                      // so this is left for reconciling by hand.
                      this.log.severe(
                          "the retainer for " + instructed.lawyer() + " on "
                              + instructed.caseId().display() + " was withdrawn but escrow "
                              + held.get() + " could not be given back: " + why);
                      return Result.<CaseLawyerDao.Retainer, RetainerFailure>err(RetainerFailure.ESCROW_FAILED);
                    }));
  }

  /** Pay every advocate instructed on {@code caseId} their held fee. */
  public CompletableFuture<Result<Unit, RetainerFailure>> settleForCase(final CaseId caseId) {
    Objects.requireNonNull(caseId, "caseId");
    // Settling and refunding differ only in the escrow call and the verb used in the log line.
    return this.settleAll(caseId, "paid to", this.escrow::release);
  }

  /** Give back every fee held for counsel on {@code caseId}. */
  public CompletableFuture<Result<Unit, RetainerFailure>> refundForCase(final CaseId caseId) {
    Objects.requireNonNull(caseId, "caseId");
    return this.settleAll(caseId, "returned from", this.escrow::refund);
  }

  // ------------------------------------------------------------ screening

  private Result<Instruction, RetainerFailure> screen(
      final Connection connection,
      final CaseId caseId,
      final UUID client,
      final UUID lawyer,
      final int perSide)
      throws SQLException {
    final Optional<CourtCase> found = this.cases.find(connection, caseId);
    if (found.isEmpty()) return Result.err(RetainerFailure.CASE_NOT_FOUND);

    final CourtCase courtCase = found.get();
    if (courtCase.state().isTerminal()) return Result.err(RetainerFailure.CASE_CLOSED);

    final Optional<CaseSide> side = courtCase.sideOf(client);
    if (side.isEmpty()) return Result.err(RetainerFailure.NOT_A_PARTY);

    final Optional<Lawyer> member = this.lawyers.find(connection, lawyer);
    if (member.isEmpty()) return Result.err(RetainerFailure.LAWYER_NOT_FOUND);

    final Lawyer advocate = member.get();
    // Only active advocates may be retained.
    if (advocate.status() != LawyerStatus.ACTIVE) return Result.err(RetainerFailure.LAWYER_NOT_ACTIVE);

    // The same lawyer cannot be instructed twice on one case, whichever side asks.
    if (this.retainers.find(connection, caseId, lawyer).isPresent()) {
      return Result.err(RetainerFailure.ALREADY_RETAINED);
    }

    // Each side may instruct at most the configured number of advocates.
    if (this.countOn(connection, caseId, side.get()) >= perSide) {
      return Result.err(RetainerFailure.SIDE_FULL);
    }

    // A negative or zero hourly fee becomes 0, and the retainer is then recorded without escrow.
    // The hourly fee, not the daily fee, is the amount held.
    final double fee = Math.max(0.0d, Money.round(advocate.hourlyFee()));
    final double daily = Math.max(0.0d, Money.round(advocate.dailyFee()));
    return Result.ok(new Instruction(caseId, client, lawyer, side.get(), fee, daily));
  }

  /** Mark {@code party} as acting in person, refusing once counsel has been instructed. */
  private Result<CourtCase, RetainerFailure> declare(
      final Connection connection, final CaseId caseId, final UUID party) throws SQLException {
    final Optional<CourtCase> found = this.cases.find(connection, caseId);
    if (found.isEmpty()) return Result.err(RetainerFailure.CASE_NOT_FOUND);

    final CourtCase courtCase = found.get();
    // Here membership is checked before the case state, the reverse of screen. A non-party to a
    // closed case gets NOT_A_PARTY.
    final Optional<CaseSide> side = courtCase.sideOf(party);
    if (side.isEmpty()) return Result.err(RetainerFailure.NOT_A_PARTY);

    if (courtCase.state().isTerminal()) return Result.err(RetainerFailure.CASE_CLOSED);

    // Idempotent: a party who is already in person is already in person.
    if (courtCase.actsInPerson(side.get())) return Result.ok(courtCase);

    // Refused once counsel has been instructed on this side.
    if (this.countOn(connection, caseId, side.get()) > 0) {
      return Result.err(RetainerFailure.COUNSEL_INSTRUCTED);
    }

    final CourtCase declared =
        courtCase.toBuilder().actingInPerson(side.get(), true).build();
    this.cases.update(connection, declared);
    return Result.ok(declared);
  }

  private int countOn(final Connection connection, final CaseId caseId, final CaseSide side)
      throws SQLException {
    int count = 0;
    for (final CaseLawyerDao.Retainer existing : this.retainers.findByCase(connection, caseId)) {
      if (existing.side() == side) count++;
    }
    return count;
  }

  // ------------------------------------------------------------ billing

  private CompletableFuture<Result<CaseLawyerDao.Retainer, RetainerFailure>> holdThenRecord(
      final Instruction instruction) {
    // A free engagement never touches escrow.
    if (instruction.fee() <= 0.0d) {
      return this.record(instruction, null);
    }

    return this.escrow
        .hold(
            EscrowPurpose.RETAINER,
            instruction.caseId(),
            instruction.client(),
            instruction.lawyer(),
            instruction.fee())
        .thenCompose(
            held ->
                held.fold(
                    taken -> this.record(instruction, taken.id()),
                    why -> {
                      // A failed hold is logged only at debug level. Nothing was written, so
                      // nothing needs undoing.
                      this.log.debug(
                          "the fee for "
                              + instruction.lawyer()
                              + " on "
                              + instruction.caseId()
                              + " could not be held: "
                              + why);
                      return refused(RetainerFailure.ESCROW_FAILED);
                    }));
  }

  private CompletableFuture<Result<CaseLawyerDao.Retainer, RetainerFailure>> record(
      final Instruction instruction, final @Nullable Long escrowId) {
    // Taken before the transaction starts. It is both the retained time and the base for the first
    // daily charge.
    final Instant now = this.clock.instant();
    final BillingSettings billing = this.settings.get().billing();

    // With billing enabled the daily fee is capped and first falls due one day out;
    // otherwise there is no daily fee.
    final double daily =
        billing.enabled() ? Math.min(instruction.dailyFee(), billing.maxDailyFee()) : 0.0d;
    final Instant firstDay = daily > 0.0d ? now.plus(billing.dayLength()) : null;

    final CaseLawyerDao.Retainer retainer =
        new CaseLawyerDao.Retainer(
            instruction.caseId(),
            instruction.lawyer(),
            instruction.side(),
            now,
            escrowId,
            Money.round(daily),
            firstDay,
            0.0d);

    // The insert and the stand-down commit together or not at all.
    return this.database.transaction(
            c -> {
              this.retainers.insert(c, retainer);
              // Hiring counsel is how a side stops acting in person.
              this.standDown(c, instruction.caseId(), instruction.side());
              return Result.<CaseLawyerDao.Retainer, RetainerFailure>ok(retainer);
            })
        .handle(
            (result, err) ->
                err == null
                    ? Objects.requireNonNull(result, "result")
                    : RetainerService.<CaseLawyerDao.Retainer>err(this.fault("record a retainer for " + instruction.lawyer(), err)))
        .thenCompose(result -> this.undo(result, escrowId));
  }

  /** Withdraw {@code side}'s declaration that it was acting in person. */
  private void standDown(final Connection connection, final CaseId caseId, final CaseSide side)
      throws SQLException {
    // Re-read inside the transaction rather than reuse the case read during screening,
    // which may predate a declaration filed since.
    final CourtCase courtCase = this.cases.find(connection, caseId).orElseThrow();
    if (courtCase.actsInPerson(side)) {
      this.cases.update(connection, courtCase.toBuilder().actingInPerson(side, false).build());
    }
  }

  /** Return the escrow of a retainer that could not be recorded. */
  private CompletableFuture<Result<CaseLawyerDao.Retainer, RetainerFailure>> undo(
      final Result<CaseLawyerDao.Retainer, RetainerFailure> result, final @Nullable Long escrowId) {
    // A success, or a failure with no escrow, passes through untouched.
    if (result.isOk() || escrowId == null) return CompletableFuture.completedFuture(result);

    return this.escrow
        .refund(escrowId)
        .thenApply(
            refunded -> {
              final Optional<EscrowFailure> why = refunded.failure();
              if (why.isPresent()) {
                // The retainer is not in place and the escrow has not come back: left for
                // reconciling by hand.
                this.log.severe(
                    "retainer escrow " + escrowId + " could not be given back after a failed instruction: " + why.get());
                // The original failure reason is replaced with ESCROW_FAILED because money is now
                // stranded as well.
                return Result.<CaseLawyerDao.Retainer, RetainerFailure>err(RetainerFailure.ESCROW_FAILED);
              }
              // The refund worked, so the caller sees the original reason the retainer could not
              // be recorded.
              return result;
            });
  }

  private CompletableFuture<Result<Unit, RetainerFailure>> settleAll(
      final CaseId caseId,
      final String what,
      final LongFunction<CompletableFuture<Result<Escrow, EscrowFailure>>> settle) {
    // A missing case is refused. An existing case with no retainers settles to an ok unit without
    // touching escrow.
    return this.database.query(
            c ->
                this.cases.find(c, caseId).isEmpty()
                    ? Result.<List<CaseLawyerDao.Retainer>, RetainerFailure>err(RetainerFailure.CASE_NOT_FOUND)
                    : Result.<List<CaseLawyerDao.Retainer>, RetainerFailure>ok(this.retainers.findByCase(c, caseId)))
        .handle(
            (loaded, err) ->
                err == null
                    ? Objects.requireNonNull(loaded, "loaded")
                    : RetainerService.<List<CaseLawyerDao.Retainer>>err(this.fault("read the counsel on " + caseId, err)))
        .thenCompose(
            loaded ->
                loaded.fold(
                    found -> this.settleEach(caseId, what, found, settle),
                    RetainerService::refused));
  }

  /** Settle every escrow-linked instruction in {@code found}; unbilled rows have nothing in escrow. */
  private CompletableFuture<Result<Unit, RetainerFailure>> settleEach(
      final CaseId caseId,
      final String what,
      final List<CaseLawyerDao.Retainer> found,
      final LongFunction<CompletableFuture<Result<Escrow, EscrowFailure>>> settle) {
    // Settlements run one after another, in list order, each starting when the previous one
    // finishes. The result is ok only if every escrow settled. If the second of three fails, the
    // third is still tried and the result is ESCROW_FAILED.
    CompletableFuture<Result<Unit, RetainerFailure>> chain =
        CompletableFuture.completedFuture(Result.unit());
    for (final CaseLawyerDao.Retainer retainer : found) {
      final Optional<Long> held = retainer.escrow();
      // A zero-fee retainer has no escrow to settle.
      if (held.isEmpty()) continue;
      final long escrowId = held.get();
      chain =
          chain.thenCompose(
              sofar ->
                  settle
                      .apply(escrowId)
                      .thenApply(
                          outcome ->
                              outcome.fold(
                                  ignored -> sofar,
                                  why -> {
                                    // One failed settlement does not stop the rest from
                                    // being settled.
                                    this.log.warn(
                                        "retainer escrow "
                                            + escrowId
                                            + " on "
                                            + caseId
                                            + " could not be "
                                            + what
                                            + " "
                                            + retainer.lawyer()
                                            + ": "
                                            + why);
                                    return Result.err(RetainerFailure.ESCROW_FAILED);
                                  })));
    }
    return chain;
  }

  // ------------------------------------------------------------ shared helpers

  private record Instruction(
      CaseId caseId, UUID client, UUID lawyer, CaseSide side, double fee, double dailyFee) {}

  /**
   * Logs the cause with its stack and reduces every storage or unexpected exception to
   * STORAGE_ERROR.
   */
  private RetainerFailure fault(final String during, final Throwable error) {
    this.log.severe("could not " + during, error);
    return RetainerFailure.STORAGE_ERROR;
  }

  /**
   * Lets the ternaries above infer the success type.
   */
  private static <T> Result<T, RetainerFailure> err(final RetainerFailure failure) {
    return Result.err(failure);
  }

  private static <T> CompletableFuture<Result<T, RetainerFailure>> refused(
      final RetainerFailure failure) {
    return CompletableFuture.completedFuture(Result.err(failure));
  }
}

package com.zendalor.service;

import com.zendalor.config.PluginSettings;
import com.zendalor.config.Specialization;
import com.zendalor.domain.event.DomainEvent;
import com.zendalor.domain.model.Disbarment;
import com.zendalor.domain.model.Escrow;
import com.zendalor.domain.model.EscrowPurpose;
import com.zendalor.domain.model.Lawyer;
import com.zendalor.domain.model.LawyerStatus;
import com.zendalor.domain.rules.Result;
import com.zendalor.platform.EventPublisher;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.LawyerApplicationDao;
import com.zendalor.storage.dao.LawyerDao;
import com.zendalor.util.Money;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Owns who is licensed to practise before the court, and how a licence is applied for, decided and
 * withdrawn.
 *
 * <h2>The shape of an application</h2>
 *
 * <p>Applying is two steps. The candidate is screened against the register <em>before</em> money
 * moves. The licence fee is then held by the {@link EscrowService}, and <em>only once that hold
 * stands</em> is the application opened. If the application cannot be recorded, the held fee is
 * refunded.
 *
 * <p>A denial deletes the provisional row and refunds the fee. An approval promotes the row to
 * {@link LawyerStatus#ACTIVE} and releases the fee. The record changes of each decision happen in one
 * database transaction; the escrow movement that follows is not part of it.
 *
 * <p><b>Ordering.</b> The decision is persisted before any event is published.
 */
public final class LawyerRegistry {

  private final Database database;
  private final LawyerDao lawyers;
  private final LawyerApplicationDao applications;
  private final EscrowService escrow;
  private final EventPublisher events;
  private final PluginLog log;
  private final Clock clock;
  private final Supplier<PluginSettings> settings;
  private final Executor mainThread;

  /**
   * Creates the registry.
   *
   * @param database storage engine
   * @param lawyers lawyer dao
   * @param applications application dao
   * @param escrow escrow service holding the licence fee
   * @param events event sink
   * @param log plugin log
   * @param clock time source
   * @param settings live settings
   * @param mainThread executor for event delivery
   */
  public LawyerRegistry(
      final Database database,
      final LawyerDao lawyers,
      final LawyerApplicationDao applications,
      final EscrowService escrow,
      final EventPublisher events,
      final PluginLog log,
      final Clock clock,
      final Supplier<PluginSettings> settings,
      final Executor mainThread) {
    this.database = java.util.Objects.requireNonNull(database, "database");
    this.lawyers = java.util.Objects.requireNonNull(lawyers, "lawyers");
    this.applications = java.util.Objects.requireNonNull(applications, "applications");
    this.escrow = java.util.Objects.requireNonNull(escrow, "escrow");
    this.events = java.util.Objects.requireNonNull(events, "events");
    this.log = java.util.Objects.requireNonNull(log, "log");
    this.clock = java.util.Objects.requireNonNull(clock, "clock");
    this.settings = java.util.Objects.requireNonNull(settings, "settings");
    this.mainThread = java.util.Objects.requireNonNull(mainThread, "mainThread");
  }

  /**
   * Files an application to practise one named area of law.
   *
   * <p>The area must be one the settings define. The fee is the area's own fee, or the configured
   * licence fee when the area has none, taken from the settings at the time of applying.
   *
   * @param applicant the player asking for a licence
   * @param specialization the key of the specialization applied for
   * @return the provisional application, or the refusal that stopped it
   */
  public CompletableFuture<Result<Lawyer, LawyerFailure>> apply(
      final UUID applicant, final String specialization) {

    java.util.Objects.requireNonNull(applicant, "applicant");
    java.util.Objects.requireNonNull(specialization, "specialization");

    // Settings are read once, so the specialization check and the fee come from the same snapshot
    // even if the settings are reloaded meanwhile.
    final PluginSettings current = this.settings.get();

    final Optional<Specialization> match = current.specializations().find(specialization);
    if (match.isEmpty()) {
      return refused(LawyerFailure.UNKNOWN_SPECIALIZATION);
    }
    final Specialization area = match.get();
    // Example: with no own fee for the area and a configured licence fee of -5, the fee becomes
    // 0.0 after rounding and the clamp. A zero fee takes no escrow hold at all.
    final double fee = Math.max(0.0, Money.round(area.feeOr(current.economy().licenseFee())));

    // Screening runs before the hold so a refused applicant never has money moved. A storage error
    // here becomes STORAGE_ERROR and no hold is attempted.
    return this.database
        .query(connection -> screen(connection, applicant))
        .handle(
            (rejection, error) -> {
              // The exception is turned into a refusal so the compose step below always receives a
              // value rather than a failed future.
              if (error != null) {
                return Optional.of(
                    fault("screen an application from " + applicant, error));
              }
              return rejection;
            })
        .thenCompose(
            rejection ->
                rejection
                    .<CompletableFuture<Result<Lawyer, LawyerFailure>>>map(
                        why -> refused(why))
                    .orElseGet(() -> holdThenRecord(applicant, area, fee)));
  }

  /**
   * Admits an applicant to the bar.
   *
   * <p>It enforces that there is in fact a pending application to answer.
   *
   * @param applicant whose licence is being decided
   * @param approver the player recorded as deciding
   * @return the licensed lawyer, or the refusal
   */
  public CompletableFuture<Result<Lawyer, LawyerFailure>> approve(
      final UUID applicant, final UUID approver) {

    java.util.Objects.requireNonNull(applicant, "applicant");
    java.util.Objects.requireNonNull(approver, "approver");
    return decide(applicant, approver, null, true);
  }

  /**
   * Denies an application with the stated reason.
   *
   * @param applicant whose licence is being decided
   * @param approver the player recorded as deciding
   * @param reason why the denial was made
   * @return the now-deleted lawyer row, or the refusal
   */
  public CompletableFuture<Result<Lawyer, LawyerFailure>> reject(
      final UUID applicant, final UUID approver, final String reason) {

    java.util.Objects.requireNonNull(applicant, "applicant");
    java.util.Objects.requireNonNull(approver, "approver");
    java.util.Objects.requireNonNull(reason, "reason");

    if (reason.isBlank()) {
      return refused(LawyerFailure.BLANK_REASON);
    }
    return decide(applicant, approver, reason, false);
  }

  /**
   * Changes what a lawyer charges for filing.
   *
   * @param lawyer whose fee is changing
   * @param fee the new filing fee, finite and non-negative
   * @return the updated lawyer, or the refusal
   */
  public CompletableFuture<Result<Lawyer, LawyerFailure>> setFee(
      final UUID lawyer, final double fee) {

    java.util.Objects.requireNonNull(lawyer, "lawyer");

    // NaN and the infinities are refused here, before they can reach Money.round or storage.
    if (!Double.isFinite(fee) || fee < 0.0) {
      return refused(LawyerFailure.INVALID_FEE);
    }
    return onLawyer(
        lawyer,
        "change the fee for " + lawyer,
        (connection, current) -> {
          // Only DISBARRED blocks repricing; PENDING, ACTIVE and SUSPENDED lawyers can all change
          // their fee.
          if (current.status() == LawyerStatus.DISBARRED) {
            return Result.err(LawyerFailure.ALREADY_DISBARRED);
          }
          final Lawyer repriced = current.withFee(Money.round(fee));
          this.lawyers.update(connection, repriced);
          return Result.ok(repriced);
        });
  }

  /**
   * Changes the fee a lawyer charges each day.
   *
   * <p>A fee above the configured billing ceiling is stored as the ceiling.
   *
   * @param lawyer whose daily fee is changing
   * @param dailyFee the new daily fee, finite and non-negative
   * @return the updated lawyer, or the refusal
   */
  public CompletableFuture<Result<Lawyer, LawyerFailure>> setDailyFee(
      final UUID lawyer, final double dailyFee) {

    java.util.Objects.requireNonNull(lawyer, "lawyer");

    if (!Double.isFinite(dailyFee) || dailyFee < 0.0) {
      return refused(LawyerFailure.INVALID_FEE);
    }
    return onLawyer(
        lawyer,
        "change the daily fee for " + lawyer,
        (connection, current) -> {
          if (current.status() == LawyerStatus.DISBARRED) {
            return Result.err(LawyerFailure.ALREADY_DISBARRED);
          }
          // The ceiling is read at call time and applied after rounding. Example: with a ceiling
          // of 100, a daily fee of 250 is stored as 100. The flat filing fee in setFee has no
          // ceiling.
          final double capped =
              Math.min(Money.round(dailyFee), this.settings.get().billing().maxDailyFee());
          final Lawyer repriced = current.withDailyFee(capped);
          this.lawyers.update(connection, repriced);
          return Result.ok(repriced);
        });
  }

  /**
   * Strikes a lawyer off the register for cause.
   *
   * <p>A lawyer who is already disbarred is refused a second disbarment.
   *
   * @param lawyer to disbar
   * @param by the player recorded as deciding
   * @param reason why the decision was made
   * @return the disbarred lawyer, or the refusal
   */
  public CompletableFuture<Result<Lawyer, LawyerFailure>> disbar(
      final UUID lawyer, final UUID by, final String reason) {

    java.util.Objects.requireNonNull(lawyer, "lawyer");
    java.util.Objects.requireNonNull(by, "by");
    java.util.Objects.requireNonNull(reason, "reason");

    if (reason.isBlank()) {
      return refused(LawyerFailure.BLANK_REASON);
    }
    // The event is published on the main thread only after the transaction has committed, and only
    // when the disbarment succeeded.
    return onLawyer(
            lawyer,
            "disbar " + lawyer,
            (connection, current) -> {
              if (current.status() == LawyerStatus.DISBARRED) {
                return Result.err(LawyerFailure.ALREADY_DISBARRED);
              }
              // The disbarment is stamped with the injected clock, so tests can fix the time.
              final Lawyer struck =
                  current.disbarred(new Disbarment(by, reason, this.clock.instant()));
              this.lawyers.update(connection, struck);
              return Result.ok(struck);
            })
        .thenApplyAsync(
            result ->
                announce(
                    result,
                    ignored ->
                        new DomainEvent.LawyerDisbarred(lawyer, by, reason)),
            this.mainThread);
  }

  /**
   * Looks up the licence record of one player, from any status.
   *
   * @param lawyer to look up
   * @return the record, or an empty option when there is none
   */
  public CompletableFuture<Optional<Lawyer>> find(final UUID lawyer) {
    java.util.Objects.requireNonNull(lawyer, "lawyer");
    return this.database.query(connection -> this.lawyers.find(connection, lawyer));
  }

  /**
   * Lists the active lawyers.
   *
   * @param specialization when present, only lawyers of that specialization
   * @return active lawyers only
   */
  public CompletableFuture<List<Lawyer>> list(final Optional<String> specialization) {
    java.util.Objects.requireNonNull(specialization, "specialization");
    // Only ACTIVE lawyers are listed; PENDING, SUSPENDED and DISBARRED rows are left out.
    return this.database.query(
        connection ->
            specialization.isPresent()
                ? this.lawyers.findBySpecialization(
                    connection, specialization.get(), LawyerStatus.ACTIVE)
                : this.lawyers.findByStatus(connection, LawyerStatus.ACTIVE));
  }

  /** Checks the register for a reason to refuse an applicant before any fee is taken. */
  private Optional<LawyerFailure> screen(final Connection connection, final UUID applicant)
      throws SQLException {

    final Optional<Lawyer> existing = this.lawyers.find(connection, applicant);
    if (existing.isPresent()) {
      // This switch has no default, so adding a LawyerStatus without a case here fails to compile.
      return Optional.of(
          switch (existing.get().status()) {
            case DISBARRED -> LawyerFailure.ALREADY_DISBARRED;
            case PENDING -> LawyerFailure.ALREADY_APPLIED;
            case ACTIVE, SUSPENDED -> LawyerFailure.ALREADY_LICENSED;
          });
    }
    // This catches a pending application row that exists without a lawyer row.
    if (this.applications.findPendingByApplicant(connection, applicant).isPresent()) {
      return Optional.of(LawyerFailure.ALREADY_APPLIED);
    }
    return Optional.empty();
  }

  /** Holds a positive fee in escrow, then records the application. */
  private CompletableFuture<Result<Lawyer, LawyerFailure>> holdThenRecord(
      final UUID applicant, final Specialization area, final double fee) {

    // With no hold, the escrow id stays null. undo then has nothing to refund, and settle finds no
    // escrow on the application.
    if (fee <= 0.0) {
      return record(applicant, area, fee, null);
    }
    return this.escrow
        .hold(EscrowPurpose.LICENSE_FEE, null, applicant, null, fee)
        .thenCompose(
            held ->
                held.fold(
                    escrowed ->
                        record(applicant, area, fee, escrowed.id()),
                    why -> {
                      // Nothing was recorded and nothing was held, so there is nothing to give
                      // back.
                      this.log.debug(
                          "licence fee for " + applicant + " could not be held: " + why);
                      return refused(LawyerFailure.ESCROW_FAILED);
                    }));
  }

  /** Opens the application; puts the held fee back if that fails. */
  private CompletableFuture<Result<Lawyer, LawyerFailure>> record(
      final UUID applicant,
      final Specialization area,
      final double fee,
      final @Nullable Long escrowId) {

    final Lawyer pending = Lawyer.application(applicant, area.key(), fee);
    final Instant now = this.clock.instant();
    return this.database
        .transaction(
            connection -> {
              // The application row and the provisional lawyer row are written in one transaction.
              // The application row carries the escrow id that settle later reads.
              this.applications.insert(
                  connection, applicant, area.key(), fee, escrowId, now);
              this.lawyers.insert(connection, pending);
              return Result.<Lawyer, LawyerFailure>ok(pending);
            })
        .handle(
            (result, error) -> {
              // A failed write becomes STORAGE_ERROR, which is the case where undo refunds the
              // hold.
              if (error != null) {
                return Result.<Lawyer, LawyerFailure>err(
                    fault("record an application from " + applicant, error));
              }
              return result;
            })
        .thenCompose(result -> undo(result, escrowId));
  }

  /** Returns a held fee when the application it was held for could not be recorded. */
  private CompletableFuture<Result<Lawyer, LawyerFailure>> undo(
      final Result<Lawyer, LawyerFailure> result, final @Nullable Long escrowId) {

    // A refund is owed only when recording failed and a fee was actually held.
    if (result.isOk() || escrowId == null) {
      return CompletableFuture.completedFuture(result);
    }
    return this.escrow
        .refund(escrowId)
        .thenApply(
            refunded -> {
              // A failed refund is logged but not returned. The caller still sees the original
              // recording failure.
              refunded
                  .failure()
                  .ifPresent(
                      why ->
                          this.log.severe(
                              "licence fee escrow "
                                  + escrowId
                                  + " could not be given back after a failed application: "
                                  + why));
              return result;
            });
  }

  /** Decides one pending application and settles its fee according to the answer. */
  private CompletableFuture<Result<Lawyer, LawyerFailure>> decide(
      final UUID applicant,
      final UUID decider,
      final @Nullable String reason,
      final boolean approving) {

    final String what =
        (approving ? "approve" : "reject") + " the application from " + applicant;

    // Order matters: the decision commits first, the fee is settled after it, and only then is an
    // event published on the main thread. A rejection publishes nothing.
    return this.database
        .transaction(
            connection -> {
              final Optional<Lawyer> existing = this.lawyers.find(connection, applicant);
              if (existing.isEmpty()) {
                return Result.<Decided, LawyerFailure>err(LawyerFailure.NOT_FOUND);
              }
              final Lawyer current = existing.get();
              // The DISBARRED check comes before the PENDING check so a disbarred player is
              // reported as disbarred. ACTIVE and SUSPENDED players both get ALREADY_LICENSED.
              if (current.status() == LawyerStatus.DISBARRED) {
                return Result.<Decided, LawyerFailure>err(LawyerFailure.ALREADY_DISBARRED);
              }
              if (current.status() != LawyerStatus.PENDING) {
                return Result.<Decided, LawyerFailure>err(LawyerFailure.ALREADY_LICENSED);
              }
              final Optional<LawyerApplicationDao.Application> waiting =
                  this.applications.findPendingByApplicant(connection, applicant);
              // A PENDING lawyer row with no pending application row cannot be decided.
              if (waiting.isEmpty()) {
                return Result.<Decided, LawyerFailure>err(LawyerFailure.NOT_PENDING);
              }
              // rule runs inside this transaction, so the application status and the lawyer row
              // change together or not at all.
              return Result.<Decided, LawyerFailure>ok(
                  rule(connection, current, waiting.get(), decider, reason, approving));
            })
        .handle(
            (result, error) -> {
              if (error != null) {
                return Result.<Decided, LawyerFailure>err(fault(what, error));
              }
              return result;
            })
        .thenCompose(result -> settle(result, approving))
        .thenApplyAsync(
            result ->
                approving
                    ? announce(
                        result,
                        admitted ->
                            new DomainEvent.LawyerLicensed(
                                admitted.playerId(), admitted.specialization()))
                    : result,
            this.mainThread);
  }

  /** Applies the decision to the records, inside the transaction that read them. */
  private Decided rule(
      final Connection connection,
      final Lawyer current,
      final LawyerApplicationDao.Application waiting,
      final UUID decider,
      final @Nullable String reason,
      final boolean approving)
      throws SQLException {

    final Instant now = this.clock.instant();
    this.applications.decide(
        connection,
        waiting.id(),
        approving
            ? LawyerApplicationDao.ApplicationStatus.APPROVED
            : LawyerApplicationDao.ApplicationStatus.DENIED,
        decider,
        reason,
        now);

    // Deleting the row means a later screen finds no record, so the player may apply again. The
    // reason stays on the application row.
    if (!approving) {
      this.lawyers.delete(connection, current.playerId());
      // The record from before the deletion is returned, since no row remains to read back.
      return new Decided(current, waiting);
    }
    final Lawyer admitted = current.approved(now);
    this.lawyers.update(connection, admitted);
    return new Decided(admitted, waiting);
  }

  /** Releases or refunds the held fee after the decision has persisted. */
  private CompletableFuture<Result<Lawyer, LawyerFailure>> settle(
      final Result<Decided, LawyerFailure> result, final boolean approving) {

    // A refusal or storage failure passes through unchanged, with no money moved.
    final Optional<Decided> decided = result.success();
    if (decided.isEmpty()) {
      return CompletableFuture.completedFuture(result.map(Decided::lawyer));
    }
    final Lawyer subject = decided.get().lawyer();
    final Optional<Long> escrowId = decided.get().application().escrow();
    // No escrow id means the fee was zero when the application was filed, so there is nothing to
    // settle.
    if (escrowId.isEmpty()) {
      return CompletableFuture.completedFuture(Result.ok(subject));
    }

    final long held = escrowId.get();
    final CompletableFuture<Result<Escrow, EscrowFailure>> settled =
        approving ? this.escrow.release(held) : this.escrow.refund(held);
    return settled.thenApply(
        outcome -> {
          // The decision stands even when the fee cannot be settled; the divergence is only logged.
          outcome
              .failure()
              .ifPresent(
                  why ->
                      this.log.warn(
                          "licence fee escrow "
                              + held
                              + " for "
                              + subject.playerId()
                              + " could not be settled: "
                              + why));
          return Result.ok(subject);
        });
  }

  /** Finds a lawyer row and applies the change inside one transaction. */
  private CompletableFuture<Result<Lawyer, LawyerFailure>> onLawyer(
      final UUID lawyer,
      final String what,
      final LawyerChange change) {

    return this.database
        .transaction(
            connection -> {
              final Optional<Lawyer> existing = this.lawyers.find(connection, lawyer);
              if (existing.isEmpty()) {
                return Result.<Lawyer, LawyerFailure>err(LawyerFailure.NOT_FOUND);
              }
              return change.apply(connection, existing.get());
            })
        .handle(
            (result, error) -> {
              if (error != null) {
                return Result.<Lawyer, LawyerFailure>err(fault(what, error));
              }
              return result;
            });
  }

  /** Publishes an event only when the persisted change it describes actually happened. */
  private Result<Lawyer, LawyerFailure> announce(
      final Result<Lawyer, LawyerFailure> result,
      final java.util.function.Function<Lawyer, DomainEvent> event) {

    // The event factory is called only on success, so a refusal builds and publishes nothing.
    result.success().ifPresent(lawyer -> this.events.publish(event.apply(lawyer)));
    return result;
  }

  /**
   * Every storage exception is logged with its cause and reduced to the single STORAGE_ERROR
   * refusal.
   */
  private LawyerFailure fault(final String what, final Throwable error) {
    this.log.severe("could not " + what, error);
    return LawyerFailure.STORAGE_ERROR;
  }

  private static <T> CompletableFuture<Result<T, LawyerFailure>> refused(
      final LawyerFailure failure) {
    return CompletableFuture.completedFuture(Result.err(failure));
  }

  /** A change to one lawyer row, applied inside the transaction that read the row. */
  @FunctionalInterface
  private interface LawyerChange {

    Result<Lawyer, LawyerFailure> apply(Connection connection, Lawyer current) throws SQLException;
  }

  /**
   * The outcome of one decision, before any money has moved to settle it.
   *
   * @param lawyer the record after the decision is applied
   * @param application the application as it read before the decision
   */
  private record Decided(Lawyer lawyer, LawyerApplicationDao.Application application) {}
}

/*
 * Collects court fines from a case's defendant and moves civil awards from defendant to plaintiff
 * through the economy port, auditing each step and storing each outcome as a penalty row. The
 * public entry points round the amount and pass it through the economy gate. A refusal there is
 * audited and returned as an already-completed failed future. An admitted request hops onto the
 * main-thread executor, where collect or transfer checks the balance, withdraws, and for awards
 * deposits, with undo refunding a failed award deposit. Every path that reaches the main thread
 * ends in writeRow, whose future yields Ok(row id) only when no failure was passed and the insert
 * succeeded.
 */
package com.zendalor.service;

import com.zendalor.audit.AuditEntry;
import com.zendalor.audit.AuditEntryType;
import com.zendalor.audit.AuditLog;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.FineStatus;
import com.zendalor.domain.model.Penalty;
import com.zendalor.domain.rules.Result;
import com.zendalor.domain.rules.Unit;
import com.zendalor.i18n.Placeholders;
import com.zendalor.integration.economy.EconomyGate;
import com.zendalor.integration.economy.EconomyPort;
import com.zendalor.integration.economy.TxResult;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.PenaltyDao;
import com.zendalor.util.Money;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Money in cases: fines collected from the defendant by the court, and civil awards paid through to the plaintiff.
 */
public final class PenaltyService {

    /**
     * Outcome labels for audit entries; the deposit-rejected note in transfer uses a
     * PenaltyFailure name as its outcome instead.
     */
    private static final String OK = "OK";
    private static final String REFUSED = "REFUSED";
    private static final String FAILED = "FAILED";

    private final Database database;
    private final PenaltyDao penalties;
    private final EconomyPort economy;
    private final EconomyGate gate;
    private final AuditLog audit;
    private final PluginLog log;
    private final Clock clock;
    /**
     * Executor on which collect and transfer, and so every economy has/withdraw/deposit call, are
     * run via onMainThread.
     */
    private final Executor mainThread;
    private final CourtNotices notices;

    public PenaltyService(
            Database database,
            PenaltyDao penalties,
            EconomyPort economy,
            EconomyGate gate,
            AuditLog audit,
            PluginLog log,
            Clock clock,
            Executor mainThread,
            CourtNotices notices) {
        this.database = Objects.requireNonNull(database, "database");
        this.penalties = Objects.requireNonNull(penalties, "penalties");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.gate = Objects.requireNonNull(gate, "gate");
        this.audit = Objects.requireNonNull(audit, "audit");
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.notices = Objects.requireNonNull(notices, "notices");
    }

    /** Moves {@code amount} from the defendant's balance to the plaintiff's. */
    public CompletableFuture<Result<Long, PenaltyFailure>> applyCivilAward(
            CourtCase courtCase, double amount, UUID correlationId) {
        Objects.requireNonNull(courtCase, "courtCase");
        Objects.requireNonNull(correlationId, "correlationId");

        // Rounded once here, so the gate, the audit entries and the stored penalty all see the
        // same sum.
        double sum = Money.round(amount);
        UUID from = courtCase.defendant();
        UUID to = courtCase.plaintiff();

        // The gate is handed the failures to report for a bad amount and for an unavailable
        // economy; a refusal writes no row and never reaches the main thread.
        Result<Unit, PenaltyFailure> admitted = gate.admit(sum,
                PenaltyFailure.INVALID_AMOUNT, PenaltyFailure.ECONOMY_UNAVAILABLE);
        if (admitted.isErr()) {
            PenaltyFailure refusal = admitted.failure().orElseThrow();
            // A civil award has no fine-style notice for the losing party.
            note(AuditEntryType.CIVIL_TRANSFER, correlationId, courtCase, from, to, sum,
                    REFUSED, refusal.name());
            return done(Result.err(refusal));
        }
        // All economy calls for the award happen inside transfer on the main-thread executor.
        return onMainThread(() -> transfer(courtCase, from, to, sum, correlationId));
    }

    /** Collects a fine from the defendant. */
    public CompletableFuture<Result<Long, PenaltyFailure>> applyFine(
            CourtCase courtCase, double amount, UUID correlationId) {
        Objects.requireNonNull(courtCase, "courtCase");
        Objects.requireNonNull(correlationId, "correlationId");

        double sum = Money.round(amount);
        // This refusal is audited but sends no notice and writes no row; the amount is checked
        // before Penalty.ofFine is built from it.
        if (!Money.isValidAmount(sum)) {
            note(AuditEntryType.FINE, correlationId, courtCase, courtCase.defendant(), null, sum,
                    REFUSED, PenaltyFailure.INVALID_AMOUNT.name());
            return done(Result.err(PenaltyFailure.INVALID_AMOUNT));
        }
        // The overload rounds the fine again and still runs the gate, so an amount passing this
        // check can be refused there.
        return applyFine(courtCase, Penalty.ofFine(sum), correlationId);
    }

    /**
     * Collects the money part of {@code penalty} and records the whole penalty under it.
     */
    public CompletableFuture<Result<Long, PenaltyFailure>> applyFine(
            CourtCase courtCase, Penalty penalty, UUID correlationId) {
        Objects.requireNonNull(courtCase, "courtCase");
        Objects.requireNonNull(penalty, "penalty");
        Objects.requireNonNull(correlationId, "correlationId");

        // Only the fine part is charged; the whole penalty, including any non-money parts, is what
        // collect stores.
        double sum = Money.round(penalty.fine());
        UUID payer = courtCase.defendant();

        Result<Unit, PenaltyFailure> admitted = gate.admit(sum,
                PenaltyFailure.INVALID_AMOUNT, PenaltyFailure.ECONOMY_UNAVAILABLE);
        if (admitted.isErr()) {
            PenaltyFailure refusal = admitted.failure().orElseThrow();
            note(AuditEntryType.FINE, correlationId, courtCase, payer, null, sum, REFUSED, refusal.name());
            // Unlike a civil award, a refused fine notifies the defendant; outcomeOf decides
            // whether the notice reads as waived or failed.
            tellPayer(payer, sum, outcomeOf(refusal));
            return done(Result.err(refusal));
        }
        return onMainThread(() -> collect(courtCase, penalty, sum, correlationId));
    }

    /** An unreachable economy waives the fine; any other refusal fails it. */
    private static FineStatus outcomeOf(PenaltyFailure refusal) {
        // ECONOMY_UNAVAILABLE gives WAIVED; INVALID_AMOUNT, or any other failure, gives FAILED.
        return refusal == PenaltyFailure.ECONOMY_UNAVAILABLE ? FineStatus.WAIVED : FineStatus.FAILED;
    }

    /**
     * Tells the fined player how the fine ended; absent or pending fines get no notice.
     */
    private void tellPayer(UUID payer, double sum, FineStatus outcome) {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // FineStatus fails compilation until it is placed here.
        String key = switch (outcome) {
            case PAID -> "verdict.fine.paid";
            case WAIVED -> "verdict.fine.waived";
            case FAILED -> "verdict.fine.failed";
            case NONE, PENDING -> null;
        };
        if (key != null) {
            // The amount reaches the message as the Money.format text under the "amount"
            // placeholder.
            notices.tell(payer, key, Placeholders.of("amount", Money.format(sum)));
        }
    }

    /** Writes a penalty row without touching the economy. */
    public CompletableFuture<Result<Long, PenaltyFailure>> record(
            CourtCase courtCase, UUID subject, Penalty penalty, FineStatus fineStatus) {
        Objects.requireNonNull(courtCase, "courtCase");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(penalty, "penalty");
        Objects.requireNonNull(fineStatus, "fineStatus");
        // Goes through the five-argument writeRow, so the subject is notified of a PAID, WAIVED or
        // FAILED status, and the result is Ok(row id) unless the insert fails.
        return writeRow(courtCase, subject, penalty, fineStatus, null);
    }

    /**
     * Check, withdraw, then deposit, each audited; every exit writes a row for the defendant with
     * notices off, and only the path where both withdraw and deposit succeed yields Ok.
     */
    private CompletableFuture<Result<Long, PenaltyFailure>> transfer(
            CourtCase courtCase, UUID from, UUID to, double sum, UUID correlationId) {
        // An award is stored as a fine-shaped penalty of the sum, with the defendant as subject.
        Penalty ordered = Penalty.ofFine(sum);

        // A player who cannot cover the award still "has" the ruling: it is recorded as an unpaid
        // judgement rather than dropped on the floor.
        if (!economy.has(from, sum)) {
            note(AuditEntryType.CIVIL_TRANSFER, correlationId, courtCase, from, to, sum, REFUSED,
                    "the defendant cannot cover the award");
            return writeRow(courtCase, from, ordered, FineStatus.FAILED,
                    PenaltyFailure.INSUFFICIENT_FUNDS, false);
        }

        // A balance that passed has can still be refused by withdraw; that is recorded as
        // WITHDRAW_REJECTED.
        TxResult debit = economy.withdraw(from, sum);
        if (!debit.success()) {
            note(AuditEntryType.CIVIL_TRANSFER, correlationId, courtCase, from, to, sum, REFUSED,
                    debit.message());
            return writeRow(courtCase, from, ordered, FineStatus.FAILED,
                    PenaltyFailure.WITHDRAW_REJECTED, false);
        }
        // Audited before the deposit so the log shows the money left the defendant even if paying
        // the plaintiff then fails.
        note(AuditEntryType.CIVIL_TRANSFER, correlationId, courtCase, from, to, sum, OK,
                "taken from " + from);

        TxResult credit = economy.deposit(to, sum);
        if (!credit.success()) {
            // The defendant is out of pocket at this instant, so the money goes straight back.
            note(AuditEntryType.CIVIL_TRANSFER, correlationId, courtCase, from, to, sum,
                    PenaltyFailure.DEPOSIT_REJECTED.name(), credit.message());
            // undo both refunds and writes the row, so its result is this method's result.
            return undo(courtCase, from, to, sum, correlationId, credit.message());
        }

        note(AuditEntryType.CIVIL_TRANSFER, correlationId, courtCase, from, to, sum, OK,
                "paid to " + to);
        // The only Ok outcome of a transfer.
        return writeRow(courtCase, from, ordered, FineStatus.PAID, null, false);
    }

    /**
     * The award could not be paid to the plaintiff, but was already taken from the defendant. Give it
     * back; if that fails too, log it and record the row as orphaned.
     */
    private CompletableFuture<Result<Long, PenaltyFailure>> undo(
            CourtCase courtCase, UUID from, UUID to, double sum, UUID correlationId, String why) {
        // Runs only after a successful withdraw from the defendant and a rejected deposit to the
        // plaintiff.
        log.warn("case " + courtCase.id().display() + ": the award could not be paid to " + to
                + " (" + why + "); putting it back");

        Penalty ordered = Penalty.ofFine(sum);
        // The refund is a deposit back to the defendant of the same rounded sum that was
        // withdrawn.
        TxResult putBack = economy.deposit(from, sum);
        if (!putBack.success()) {
            log.severe("case " + courtCase.id().display() + ": " + sum + " was taken from " + from
                    + " and could not be given back (" + putBack.message() + "); it is now waiting on"
                    + " a human");
            note(AuditEntryType.ESCROW_ORPHANED, correlationId, courtCase, from, to, sum,
                    FAILED, putBack.message());
            // Refund failed: the sum is held by neither party, marked ORPHANED in the row and
            // ESCROW_ORPHANED in the audit.
            return writeRow(courtCase, from, ordered, FineStatus.FAILED, PenaltyFailure.ORPHANED, false);
        }

        note(AuditEntryType.ESCROW_COMPENSATION, correlationId, courtCase, from, to, sum, OK,
                "the defendant was made whole");
        // Even with the defendant refunded, the row stays FAILED with DEPOSIT_REJECTED, because
        // the plaintiff was never paid.
        return writeRow(courtCase, from, ordered, FineStatus.FAILED,
                PenaltyFailure.DEPOSIT_REJECTED, false);
    }

    /**
     * Same check-then-withdraw steps as transfer for a single party, but rows go through the
     * notifying writeRow, so the defendant hears PAID or FAILED.
     */
    private CompletableFuture<Result<Long, PenaltyFailure>> collect(
            CourtCase courtCase, Penalty penalty, double sum, UUID correlationId) {
        UUID payer = courtCase.defendant();

        if (!economy.has(payer, sum)) {
            note(AuditEntryType.FINE, correlationId, courtCase, payer, null, sum, REFUSED,
                    "the defendant cannot cover the fine");
            return writeRow(courtCase, payer, penalty, FineStatus.FAILED,
                    PenaltyFailure.INSUFFICIENT_FUNDS);
        }

        TxResult debit = economy.withdraw(payer, sum);
        if (!debit.success()) {
            // When collection fails the ruling is recorded as unpaid, so it surfaces in the
            // record instead of lapsing unnoticed.
            note(AuditEntryType.FINE, correlationId, courtCase, payer, null, sum, REFUSED,
                    debit.message());
            return writeRow(courtCase, payer, penalty, FineStatus.FAILED,
                    PenaltyFailure.WITHDRAW_REJECTED);
        }

        note(AuditEntryType.FINE, correlationId, courtCase, payer, null, sum, OK,
                "collected by the court");
        return writeRow(courtCase, payer, penalty, FineStatus.PAID, null);
    }

    private CompletableFuture<Result<Long, PenaltyFailure>> writeRow(
            CourtCase courtCase, UUID subject, Penalty penalty, FineStatus fineStatus,
            @Nullable PenaltyFailure failure) {
        // Defaults to notifying the subject; only the civil-award paths pass false.
        return writeRow(courtCase, subject, penalty, fineStatus, failure, true);
    }

    private CompletableFuture<Result<Long, PenaltyFailure>> writeRow(
            CourtCase courtCase, UUID subject, Penalty penalty, FineStatus fineStatus,
            @Nullable PenaltyFailure failure, boolean tellSubject) {
        // One timestamp per row, taken before the notice and the insert.
        Instant when = clock.instant();

        // When one is sent, the notice goes out before the insert, so the player is told the
        // outcome even if the row then cannot be written. Civil awards get no notice.
        if (tellSubject) {
            // The notice quotes penalty.fine() as held by the penalty, not the separately rounded
            // sum.
            tellPayer(subject, penalty.fine(), fineStatus);
        }

        // handle runs on both success and error, so the returned future never completes
        // exceptionally from a failed insert; it yields a Result instead.
        return database.transaction(connection -> penalties
                        .insert(connection, courtCase.id(), subject, penalty, fineStatus, when))
                .handle((id, error) -> {
                    if (error != null) {
                        log.severe("case " + courtCase.id().display()
                                + ": the penalty row could not be written", unwrap(error));
                        // A storage error replaces any failure passed in, so the caller sees
                        // STORAGE_ERROR even when the money step had already failed.
                        return Result.err(PenaltyFailure.STORAGE_ERROR);
                    }
                    long rowId = Objects.requireNonNull(id, "id");
                    // A row that was written for a failed step still returns Err(failure), not the
                    // row id.
                    return failure == null ? Result.ok(rowId) : Result.err(failure);
                });
    }

    private void note(
            AuditEntryType type,
            UUID correlationId,
            CourtCase courtCase,
            UUID payer,
            @Nullable UUID payee,
            double amount,
            String outcome,
            @Nullable String detail) {
        // Each entry is stamped with the current instant and the case's judge; fines pass a null
        // payee.
        audit.record(new AuditEntry(clock.instant(), correlationId, type, courtCase.id(),
                courtCase.judge(), payer, payee, amount, outcome, detail));
    }

    private <T> CompletableFuture<T> onMainThread(Supplier<CompletableFuture<T>> work) {
        // Starting from a completed future and composing asynchronously makes work.get() itself
        // run on the executor; an exception thrown by work completes the returned future
        // exceptionally.
        return CompletableFuture.completedFuture(Unit.INSTANCE)
                .thenComposeAsync(ignored -> work.get(), mainThread);
    }

    /**
     * Used for refusals decided before any economy call.
     */
    private static CompletableFuture<Result<Long, PenaltyFailure>> done(
            Result<Long, PenaltyFailure> result) {
        return CompletableFuture.completedFuture(result);
    }

    private static Throwable unwrap(Throwable error) {
        // Peels one CompletionException layer for logging: a CompletionException wrapping an
        // SQLException logs the SQLException, and a wrapper with no cause is logged as is.
        if (error instanceof CompletionException wrapper
                && wrapper.getCause() != null) {
            return wrapper.getCause();
        }
        return error;
    }
}

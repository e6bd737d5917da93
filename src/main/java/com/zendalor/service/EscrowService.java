package com.zendalor.service;

import com.zendalor.audit.AuditEntry;
import com.zendalor.audit.AuditEntryType;
import com.zendalor.audit.AuditLog;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.Escrow;
import com.zendalor.domain.model.EscrowPurpose;
import com.zendalor.domain.model.EscrowState;
import com.zendalor.domain.rules.Result;
import com.zendalor.domain.rules.Unit;
import com.zendalor.gui.GuiLabels;
import com.zendalor.i18n.Placeholders;
import com.zendalor.integration.economy.EconomyGate;
import com.zendalor.integration.economy.EconomyPort;
import com.zendalor.integration.economy.TxResult;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.EscrowDao;
import com.zendalor.util.Money;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Holds and settles money on behalf of {@link EscrowService}'s callers.
 *
 * <p>The court takes the payer's balance and later pays it out to the payee, gives it back to the payer, or keeps it when
 * there is no one to pay. Between those two points sits the awkward truth that a database is not a wallet: writing "paid" to
 * a row and actually moving a coin are two operations on two systems, and either may fail while the other succeeds.
 *
 * <p>So every hold and every settle is written in two stages. The hold is recorded as {@code RESERVED} first, <em>then</em> the
 * money is taken, then the row is advanced to {@code HELD}. If the middle stage fails the row is rolled back to {@code ABORTED}
 * and nothing moved; if the last stage fails after the money has moved the money is put back, and if <em>that</em> fails the row
 * is stamped {@code NEEDS_REVIEW} for an administrator.
 */
public final class EscrowService {

    /**
     * Audit outcome values. Some entries use an EscrowFailure or EscrowState name as the outcome
     * instead, so readers of the log should not expect only these four.
     */
    private static final String INTENT = "INTENT";
    private static final String OK = "OK";
    private static final String REFUSED = "REFUSED";
    private static final String FAILED = "FAILED";

    private final Database database;
    private final EscrowDao escrows;
    private final EconomyPort economy;
    private final EconomyGate gate;
    private final AuditLog audit;
    private final PluginLog log;
    private final Clock clock;
    /**
     * Every economy call in this class runs on this executor, reached through onMainThread or a
     * thenComposeAsync bound to it.
     */
    private final Executor mainThread;
    private final CourtNotices notices;

    /**
     * A row id, or the failure to get one.
     */
    private record Reservation(@Nullable Long id, @Nullable Throwable error) {}

    public EscrowService(
            final Database database,
            final EscrowDao escrows,
            final EconomyPort economy,
            final EconomyGate gate,
            final AuditLog audit,
            final PluginLog log,
            final Clock clock,
            final Executor mainThread,
            final CourtNotices notices
    ) {
        this.database = Objects.requireNonNull(database, "database");
        this.escrows = Objects.requireNonNull(escrows, "escrows");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.gate = Objects.requireNonNull(gate, "gate");
        this.audit = Objects.requireNonNull(audit, "audit");
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.notices = Objects.requireNonNull(notices, "notices");
    }

    // --- reserve -------------------------------------------------------------------------------------------------------------

    /**
     * Takes money from a payer and records it as held for {@code purpose}.
     *
     * @param payee who the money is eventually owed to, or {@code null} when the court keeps it on release
     */
    public CompletableFuture<Result<Escrow, EscrowFailure>> hold(
            final EscrowPurpose purpose, final @Nullable CaseId caseId, final UUID payer, final @Nullable UUID payee, final double amount) {
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(payer, "payer");

        // Only the rounded sum is used from here on, so the gate, the row, the audit entries and
        // the withdrawal all see the same figure.
        final double sum = Money.round(amount);
        // A fresh correlation id per hold. It is stored on the row, so the compensation, orphan
        // and settle entries for this escrow share it.
        final AuditContext context = new AuditContext(UUID.randomUUID(), caseId, payer, payee, sum);

        final Result<Unit, EscrowFailure> ready =
                this.gate.admit(
                        sum,
                        EscrowFailure.INVALID_AMOUNT,
                        EscrowFailure.ECONOMY_UNAVAILABLE);

        if (ready.isErr()) {
            final EscrowFailure refusal = ready.failure().orElseThrow();
            // Refused before any row exists, so this audit entry is the only trace of the attempt.
            note(AuditEntryType.ESCROW_HOLD, context, null, REFUSED, refusal.name());
            return done(Result.err(refusal));
        }

        // The reservation goes in before the money does, carrying the freshly minted correlation id.
        // If the process dies before the money is taken there is a RESERVED row to find and a starting
        // point for the audit trail.
        final Instant reservedAt = this.clock.instant();
        // handle turns both a written id and an insert failure into a Reservation. This lets
        // reserved() audit a failed insert instead of the future completing exceptionally.
        return this.database
                .transaction(connection -> this.escrows.insert(connection, purpose, caseId, payer, payee, sum, EscrowState.RESERVED, context.correlationId(), reservedAt))
                .handle(Reservation::new)
                .thenCompose(reservation -> reserved(context, purpose, reservation));
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> reserved(final AuditContext context, final EscrowPurpose purpose, final Reservation reservation) {
        final Throwable error = reservation.error();
        if (error != null) {
            this.log.severe(
                    "could not reserve an escrow of " + context.amount() + " for " + context.payer(),
                    unwrap(error));

            // Nothing was moved and there is no row; the failure is still put on the record.
            note(AuditEntryType.ESCROW_HOLD, context, null, FAILED, "the reservation could not be written");
            // No money moved and no row exists, but the caller still sees a failure rather than an
            // exception.
            return done(Result.err(EscrowFailure.ILLEGAL_STATE));
        }

        // handle passes a null error only when the insert completed, so the id is expected here.
        final long escrowId = Objects.requireNonNull(reservation.id(), "id");
        // INTENT is recorded only after the row exists, so every INTENT entry has a RESERVED row
        // behind it.
        note(AuditEntryType.ESCROW_HOLD, context, null, INTENT, purpose.name());

        return onMainThread(() -> takeTheMoney(context, escrowId));
    }

    /**
     * The economy call itself. Runs on the main thread.
     */
    private CompletableFuture<Result<Escrow, EscrowFailure>> takeTheMoney(final AuditContext context, final long escrowId) {
        // Checked before withdrawing, so a payer who cannot cover the sum leads to an aborted row
        // with nothing moved.
        if (!this.economy.has(context.payer(), context.amount())) {
            return abandon(context, escrowId, EscrowFailure.INSUFFICIENT_FUNDS, "the payer cannot cover it");
        }

        final TxResult withdrawal = this.economy.withdraw(context.payer(), context.amount());
        if (!withdrawal.success()) {
            return abandon(context, escrowId, EscrowFailure.WITHDRAW_REJECTED, withdrawal.message());
        }

        // Once the row has been advanced, continue back on the main thread.
        final Instant heldAt = this.clock.instant();
        // The update only matches a row still in RESERVED. False means either the write failed or
        // the row had moved, and either way the money has already been taken. The continuation
        // runs on the main thread because compensate deposits.
        return advance(escrowId, EscrowState.RESERVED, EscrowState.HELD, heldAt, null, null, "hold")
                .thenComposeAsync(recorded -> {
                    if (recorded) {
                        return recordedAsHeld(context, escrowId);
                    }

                    // The money is gone and the row does not know it exists. Put it back or raise the alarm.
                    return compensate(context, escrowId);
                }, this.mainThread);
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> recordedAsHeld(final AuditContext context, final long escrowId) {
        note(AuditEntryType.ESCROW_HOLD, context, null, OK, null);

        // The row says HELD and the payer has had their money moved. Tell them; the audit entry above is
        // what the reviewer reads, the message is what the player reads.
        return load(escrowId).thenApply(held -> {
            // The receipt goes out only if the reload succeeds. The caller gets the reloaded row,
            // or the load failure.
            held.success().ifPresent(this::receiptForHold);
            return held;
        });
    }

    /**
     * The payer's receipt for each reason a hold exists.
     */
    private void receiptForHold(final Escrow held) {
        // This switch has no default, so adding an EscrowPurpose stops compilation until it is
        // given a receipt key.
        final String key = switch (held.purpose()) {
            case RETAINER, SETTLEMENT -> "escrow.held";
            case LICENSE_FEE -> "lawyer.application.fee-held";
            case APPEAL_FEE -> "verdict.appeal.fee-held";
        };

        this.notices.tell(
                List.of(held.payer()),
                key,
                reader -> Placeholders.of("amount", Money.format(held.amount()))
                        .with("purpose", this.notices.word(reader, GuiLabels.nameOf(held.purpose()))));
    }

    /**
     * The result of the write is not checked here. advance logs a failed write itself, and the
     * caller gets the failure either way.
     */
    private CompletableFuture<Result<Escrow, EscrowFailure>> abandon(final AuditContext context, final long escrowId, final EscrowFailure failure, final String reason) {
        return advance(escrowId, EscrowState.RESERVED, EscrowState.ABORTED, null, this.clock.instant(), reason, "abort")
                .thenApply(recorded -> {
                    // The outcome is the failure name, not FAILED, so the specific refusal can be
                    // read from the audit trail.
                    note(AuditEntryType.ESCROW_HOLD, context, null, failure.name(), reason);
                    return Result.err(failure);
                });
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> compensate(final AuditContext context, final long escrowId) {
        this.log.warn("escrow " + escrowId + ": the hold could not be recorded after the money was taken; putting it back");

        // Runs on the main thread, because compensate is reached only from takeTheMoney's
        // main-thread continuation.
        final TxResult putBack = this.economy.deposit(context.payer(), context.amount());
        if (putBack.success()) {
            // COMPENSATED is stored as the failure reason. The caller still gets ILLEGAL_STATE
            // even though the payer has their money back.
            return advance(escrowId, EscrowState.RESERVED, EscrowState.ABORTED, null, this.clock.instant(), "COMPENSATED", "compensation")
                    .thenApply(recorded -> {
                        note(AuditEntryType.ESCROW_COMPENSATION, context, null, OK, "the payer was made whole");
                        return Result.err(EscrowFailure.ILLEGAL_STATE);
                    });
        }

        return orphan(context, escrowId, putBack.message());
    }

    /**
     * The hard failure: money was taken, the hold could not be recorded, and the return has failed too. The row goes to
     * {@code NEEDS_REVIEW} and stays there until an administrator resolves it.
     */
    private CompletableFuture<Result<Escrow, EscrowFailure>> orphan(final AuditContext context, final long escrowId, final String why) {
        this.log.severe(
                "escrow " + escrowId + ": " + context.amount() + " was taken from " + context.payer()
                        + " and could not be given back (" + why + "); it is now waiting on a human");

        // heldAt is stamped here. Because of that, findingOf later resolves this row as REFUNDED
        // rather than ABORTED when an administrator does not treat it as settled.
        return advance(escrowId, EscrowState.RESERVED, EscrowState.NEEDS_REVIEW, this.clock.instant(), null, "ORPHANED: " + why, "orphan")
                .thenApply(recorded -> {
                    note(AuditEntryType.ESCROW_ORPHANED, context, null, FAILED, why);
                    return Result.err(EscrowFailure.ORPHANED);
                });
    }

    // --- settle --------------------------------------------------------------------------------------------------------------

    /**
     * Pays the held money out to its payee, or leaves it with the court when there is none.
     */
    public CompletableFuture<Result<Escrow, EscrowFailure>> release(final long escrowId) {
        return settle(escrowId, EscrowState.RELEASING, AuditEntryType.ESCROW_RELEASE, true);
    }

    /**
     * Gives the held money back to the payer.
     */
    public CompletableFuture<Result<Escrow, EscrowFailure>> refund(final long escrowId) {
        return settle(escrowId, EscrowState.REFUNDING, AuditEntryType.ESCROW_REFUND, false);
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> settle(final long escrowId, final EscrowState inFlight, final AuditEntryType type, final boolean toPayee) {
        // The row is read off the main thread. The state checks and the payout then run on the
        // main thread.
        return load(escrowId).thenCompose(found -> withEscrow(found, escrow -> onMainThread(() -> begin(escrow, inFlight, type, toPayee))));
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> begin(final Escrow escrow, final EscrowState inFlight, final AuditEntryType type, final boolean toPayee) {
        final AuditContext context = AuditContext.of(escrow);

        // Only a HELD row can be settled. A row waiting for review reports ORPHANED so the caller
        // can tell it apart from an ordinary wrong state.
        if (escrow.state() != EscrowState.HELD) {
            final EscrowFailure failure = escrow.needsReview() ? EscrowFailure.ORPHANED : EscrowFailure.ILLEGAL_STATE;
            note(type, context, null, REFUSED, "the escrow is " + escrow.state());
            return done(Result.err(failure));
        }

        // A refund always goes to the payer. A null recipient can only come from a release with no
        // payee.
        final @Nullable UUID recipient = toPayee ? escrow.payee() : escrow.payer();

        // A payout to a real account needs a working economy.
        if (recipient != null && !this.gate.isUsable()) {
            note(type, context, null, REFUSED, EscrowFailure.ECONOMY_UNAVAILABLE.name());
            return done(Result.err(EscrowFailure.ECONOMY_UNAVAILABLE));
        }

        // HELD to inFlight is claimed before any money moves. Of two concurrent settles only one
        // update matches, so only one pays out.
        return advance(escrow.id(), EscrowState.HELD, inFlight, null, null, null, "settle")
                .thenComposeAsync(advanced -> {
                    if (advanced) {
                        return payOut(escrow, context, inFlight, type, recipient);
                    }

                    // Something else settled it between the load and the update. Do not pay out:
                    // that would pay twice.
                    return alreadySettling(context, type);
                }, this.mainThread);
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> alreadySettling(final AuditContext context, final AuditEntryType type) {
        note(type, context, null, REFUSED, "another settle got there first");
        return done(Result.err(EscrowFailure.ILLEGAL_STATE));
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> payOut(final Escrow escrow, final AuditContext context, final EscrowState inFlight, final AuditEntryType type, final @Nullable UUID recipient) {
        if (recipient == null) {
            return finish(escrow, context, inFlight, type, "consumed by the court");
        }

        final TxResult payment = this.economy.deposit(recipient, escrow.amount());
        if (!payment.success()) {
            // A refused deposit moves the row back to HELD, so the release or refund can be tried
            // again.
            return unwind(escrow, context, inFlight, type, payment.message());
        }

        return finish(escrow, context, inFlight, type, "paid to " + recipient);
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> finish(final Escrow escrow, final AuditContext context, final EscrowState inFlight, final AuditEntryType type, final String detail) {
        // Only RELEASING or REFUNDING reach this method, through release and refund.
        final EscrowState settled = inFlight == EscrowState.RELEASING ? EscrowState.RELEASED : EscrowState.REFUNDED;

        return advance(escrow.id(), inFlight, settled, null, this.clock.instant(), null, "settle")
                .thenCompose(recorded -> {
                    // The money has already moved. The row stays in its in-flight state, which
                    // begin refuses to settle, so it cannot be paid a second time.
                    if (!recorded) {
                        this.log.severe(
                                "escrow " + escrow.id() + ": " + detail + ", but the settlement could not be written; it must not be paid again");
                        note(type, context, null, FAILED, detail + ", but the row was not closed");
                        return done(Result.err(EscrowFailure.ORPHANED));
                    }

                    note(type, context, null, OK, detail);

                    // Receipts go out only once the row is closed.
                    if (settled == EscrowState.RELEASED) {
                        receiptForRelease(escrow);
                    } else {
                        this.notices.tell(escrow.payer(), "escrow.refunded", Placeholders.of("amount", Money.format(escrow.amount())));
                    }

                    // Reloaded so the caller gets the closed row with its settlement time.
                    return load(escrow.id());
                });
    }

    /**
     * Two receipts on a release: one for the payer, one for the payee who has just been paid.
     */
    private void receiptForRelease(final Escrow settled) {
        // Money consumed by the court has no payee, and no receipts are sent.
        if (settled.payee() == null) {
            return;
        }

        this.notices.tell(
                settled.payer(),
                "escrow.released",
                Placeholders.of("amount", Money.format(settled.amount())).with("payee", this.notices.nameOf(settled.payee())));

        this.notices.tell(
                settled.payee(),
                "escrow.released-notice",
                Placeholders.of("amount", Money.format(settled.amount()))
                        .with("case", settled.caseId() == null ? "" : settled.caseId().display()));
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> unwind(final Escrow escrow, final AuditContext context, final EscrowState inFlight, final AuditEntryType type, final String why) {
        this.log.warn("escrow " + escrow.id() + ": the payout was refused (" + why + "); the money stays with the court");

        // The outcome of this write is not checked. If it fails, the row stays in its in-flight
        // state and later settles are refused.
        return advance(escrow.id(), inFlight, EscrowState.HELD, null, null, why, "unwind")
                .thenApply(recorded -> {
                    note(type, context, null, EscrowFailure.DEPOSIT_REJECTED.name(), why);
                    return Result.err(EscrowFailure.DEPOSIT_REJECTED);
                });
    }

    // --- manual recovery -----------------------------------------------------------------------------------------------------

    /**
     * Escrows that a step failed to unwind, waiting for a human.
     */
    public CompletableFuture<List<Escrow>> needingReview() {
        return this.database.query(this.escrows::findNeedingReview);
    }

    /**
     * Closes an escrow that is waiting for review by hand.
     *
     * <p>{@code treatAsSettled} records it as released. Otherwise it is recorded as refunded, or as aborted if the hold was
     * never recorded as made.
     */
    public CompletableFuture<Result<Escrow, EscrowFailure>> resolveManually(final long escrowId, final boolean treatAsSettled, final UUID admin) {
        Objects.requireNonNull(admin, "admin");

        return load(escrowId).thenCompose(found -> withEscrow(found, escrow -> close(escrow, treatAsSettled, admin)));
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> close(final Escrow escrow, final boolean treatAsSettled, final UUID admin) {
        final AuditContext context = AuditContext.of(escrow);

        // Rows in any other state must go through release or refund, which check the state
        // themselves.
        if (!escrow.needsReview()) {
            // Only rows waiting for review may be closed by hand.
            note(AuditEntryType.ESCROW_MANUAL_RESOLUTION, context, admin, REFUSED, "the escrow is " + escrow.state());
            return done(Result.err(EscrowFailure.ILLEGAL_STATE));
        }

        final EscrowState outcome = findingOf(escrow, treatAsSettled);

        // The update matches only a row still in NEEDS_REVIEW, so of two concurrent resolutions
        // only one is recorded. The admin's id is kept as the failure reason.
        return advance(escrow.id(), EscrowState.NEEDS_REVIEW, outcome, null, this.clock.instant(), "resolved by " + admin, "manual resolution")
                .thenCompose(recorded -> {
                    if (!recorded) {
                        note(AuditEntryType.ESCROW_MANUAL_RESOLUTION, context, admin, FAILED, "the row moved before the finding could be written");
                        return done(Result.err(EscrowFailure.ILLEGAL_STATE));
                    }

                    // The chosen final state is the outcome, and the admin is the actor.
                    note(AuditEntryType.ESCROW_MANUAL_RESOLUTION, context, admin, outcome.name(), null);
                    return load(escrow.id());
                });
    }

    private static EscrowState findingOf(final Escrow escrow, final boolean treatAsSettled) {
        if (treatAsSettled) {
            return EscrowState.RELEASED;
        }

        // A hold that was never recorded as made is an aborted hold; one that was is a refund.
        return escrow.heldAt() == null ? EscrowState.ABORTED : EscrowState.REFUNDED;
    }

    // --- Helpers -------------------------------------------------------------------------------------------------------------

    private CompletableFuture<Boolean> advance(final long escrowId, final EscrowState expected, final EscrowState next, final @Nullable Instant heldAt, final @Nullable Instant settledAt, final @Nullable String failureReason, final String what) {
        // Completes true only when exactly one row was in expected and moved to next. A write
        // error or a state mismatch gives false, and the future never completes exceptionally.
        return this.database
                .transaction(connection -> this.escrows.updateState(connection, escrowId, expected, next, heldAt, settledAt, failureReason))
                .handle((rows, error) -> {
                    if (error != null) {
                        this.log.severe("escrow " + escrowId + ": the " + what + " step could not be written", unwrap(error));
                        return false;
                    }

                    // 0 rows means the row was no longer in expected, usually because a concurrent
                    // step moved it first.
                    return Objects.requireNonNull(rows, "rows") == 1;
                });
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> load(final long escrowId) {
        // A read error maps to ILLEGAL_STATE and a missing row to NOT_FOUND. Like advance, this
        // never completes exceptionally.
        return this.database
                .query(connection -> this.escrows.find(connection, escrowId))
                .handle((found, error) -> {
                    if (error != null) {
                        this.log.severe("escrow " + escrowId + " could not be read", unwrap(error));
                        return Result.err(EscrowFailure.ILLEGAL_STATE);
                    }

                    return Objects.requireNonNull(found, "found")
                            .<Result<Escrow, EscrowFailure>>map(Result::ok)
                            .orElseGet(() -> Result.err(EscrowFailure.NOT_FOUND));
                });
    }

    private CompletableFuture<Result<Escrow, EscrowFailure>> withEscrow(
            final Result<Escrow, EscrowFailure> found, final Function<Escrow, CompletableFuture<Result<Escrow, EscrowFailure>>> next) {
        if (found.isErr()) {
            return done(Result.err(found.failure().orElseThrow()));
        }

        return next.apply(found.success().orElseThrow());
    }

    private <T> CompletableFuture<T> onMainThread(final Supplier<CompletableFuture<T>> work) {
        // Starting from a completed future forces the work onto the main thread even when the
        // caller is already on it. An exception thrown by work.get() completes the future
        // exceptionally instead of escaping to the caller.
        return CompletableFuture.completedFuture(Unit.INSTANCE).thenComposeAsync(ignored -> work.get(), this.mainThread);
    }

    private void note(
            final AuditEntryType type, final AuditContext context, final @Nullable UUID actor, final String outcome, final @Nullable String detail
    ) {
        // Each entry is stamped at the time it is written, not with the time of the step it
        // describes.
        this.audit.record(new AuditEntry(
                this.clock.instant(),
                context.correlationId(),
                type,
                context.caseId(),
                actor,
                context.payer(),
                context.payee(),
                context.amount(),
                outcome,
                detail));
    }

    private static CompletableFuture<Result<Escrow, EscrowFailure>> done(final Result<Escrow, EscrowFailure> result) {
        return CompletableFuture.completedFuture(result);
    }

    /**
     * The facts a step's audit entries all have in common, so a hold and the compensation it triggered carry the same
     * correlation id.
     */
    private record AuditContext(UUID correlationId, @Nullable CaseId caseId, UUID payer, @Nullable UUID payee, double amount) {

        /**
         * Reuses the correlation id stored on the row, so settle and review entries link back to
         * the hold that created it.
         */
        static AuditContext of(final Escrow escrow) {
            return new AuditContext(escrow.correlationId(), escrow.caseId(), escrow.payer(), escrow.payee(), escrow.amount());
        }
    }

    private static Throwable unwrap(final Throwable error) {
        // Strips one level of CompletionException so the log shows the underlying database error.
        return error instanceof CompletionException wrapper && wrapper.getCause() != null
                ? wrapper.getCause()
                : error;
    }
}

package com.zendalor.service;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Escrow;
import com.zendalor.domain.rules.Result;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.EscrowDao;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Ends a case: archives it, then refunds the escrows that still hold money.
 *
 * <p>A case that cannot be archived keeps its escrows.
 */
public final class CaseClosureService {

    private final Database database;
    private final EscrowDao escrowRows;
    private final CaseService cases;
    private final EscrowService escrows;
    private final PluginLog log;

    /**
     * @param database   where the escrows are read
     * @param escrowRows the escrow table
     * @param cases      archives and finds the case
     * @param escrows    refunds the escrows
     * @param log        reports archives and refunds that fail
     */
    public CaseClosureService(
            final Database database,
            final EscrowDao escrowRows,
            final CaseService cases,
            final EscrowService escrows,
            final PluginLog log) {
        this.database = Objects.requireNonNull(database, "database");
        this.escrowRows = Objects.requireNonNull(escrowRows, "escrowRows");
        this.cases = Objects.requireNonNull(cases, "cases");
        this.escrows = Objects.requireNonNull(escrows, "escrows");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Archives the case, then refunds every escrow it held.
     *
     * @param id     the case to close
     * @param reason the archival reason kept on the record
     * @return the case, or the reason the archive was refused
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> archiveAndRefund(final CaseId id, final String reason) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(reason, "reason");

        // Escrows are refunded only after the archive succeeds, so a refused archive leaves every
        // escrow untouched.
        return this.cases.archive(id, reason).thenCompose(outcome -> outcome.fold(
                archived -> this.refundHeld(id).thenApply(ignored -> Result.<CourtCase, CaseFailure>ok(archived)),
                failure -> {
                    /* A case that could not be archived keeps its escrows. */
                    this.log.warn("case " + id.display() + " could not be archived (" + String.valueOf(failure)
                            + "); its escrows are left alone");
                    return refused(failure);
                }));
    }

    /**
     * Dismisses a case: archives it and refunds its escrows.
     *
     * <p>A blank reason is refused and nothing is done.
     *
     * @param id     the case
     * @param reason why it is being dismissed
     * @return the case, or the reason nothing was done
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> dismiss(final CaseId id, final String reason) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(reason, "reason");

        // A blank reason is refused before the archive, so no state changes.
        if (reason.isBlank()) {
            return refused(CaseFailure.BLANK_REASON);
        }

        // Dismissal skips the opener and state checks that withdraw applies, leaving any further
        // refusal to the archive.
        return this.archiveAndRefund(id, reason);
    }

    /**
     * Withdraws a case on behalf of the player who opened it, while its hearing has not begun.
     *
     * <p>The blank reason is refused before the case is even read.
     *
     * @param id        the case
     * @param requester who is withdrawing it
     * @param reason    why, as the opener gave it
     * @return the case, or the reason nothing was done
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> withdraw(
            final CaseId id, final UUID requester, final String reason) {

        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(requester, "requester");
        Objects.requireNonNull(reason, "reason");

        if (reason.isBlank()) {
            return refused(CaseFailure.BLANK_REASON);
        }

        // A missing case gives NOT_FOUND. Otherwise the first refusal wins, and only a case with
        // no refusal is archived.
        return this.cases.find(id).thenCompose(found -> found
                .map(courtCase -> refusal(courtCase, requester)
                        .<CompletableFuture<Result<CourtCase, CaseFailure>>>map(CaseClosureService::refused)
                        .orElseGet(() -> this.archiveAndRefund(id, reason)))
                .orElseGet(() -> refused(CaseFailure.NOT_FOUND)));
    }

    /**
     * The order of checks sets which failure is reported. A closed case gives ALREADY_CLOSED to
     * anyone, even someone who is not the opener. The opener check comes before the hearing check.
     */
    private static Optional<CaseFailure> refusal(final CourtCase courtCase, final UUID requester) {
        if (courtCase.state().isTerminal()) {
            return Optional.of(CaseFailure.ALREADY_CLOSED);
        }
        if (!courtCase.plaintiff().equals(requester)) {
            return Optional.of(CaseFailure.NOT_THE_OPENER);
        }
        /* Only a case still waiting for its hearing can be withdrawn. */
        if (courtCase.state() != CaseState.OPEN && courtCase.state() != CaseState.SCHEDULED) {
            return Optional.of(CaseFailure.HEARING_UNDER_WAY);
        }
        return Optional.empty();
    }

    private CompletableFuture<Void> refundHeld(final CaseId caseId) {
        return this.database.query(connection -> this.escrowRows.findByCase(connection, caseId))
                .thenCompose(rows -> {
                    CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
                    for (final Escrow escrow : rows) {
                        // Escrows that no longer hold money are skipped, so a second closure does
                        // not refund them again.
                        if (!escrow.holdsMoney()) {
                            continue;
                        }
                        // Refunds run one after another, each starting when the one before
                        // completes. A refund that reports a failure is logged, and the chain
                        // moves on to the next escrow.
                        chain = chain.thenCompose(ignored -> this.escrows.refund(escrow.id())
                                .thenAccept(outcome -> outcome.failure().ifPresent(failure -> this.log.warn(
                                        "case " + caseId.display() + ": escrow " + escrow.id()
                                                + " could not be refunded (" + String.valueOf(failure) + ")"))));
                    }
                    return chain;
                });
    }

    private static CompletableFuture<Result<CourtCase, CaseFailure>> refused(final CaseFailure failure) {
        // The future is already completed, so callers get the refusal without any database work.
        return CompletableFuture.completedFuture(Result.err(failure));
    }
}

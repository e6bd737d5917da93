package com.zendalor.service;

import com.zendalor.domain.model.BenchRemoval;
import com.zendalor.domain.model.Judge;
import com.zendalor.domain.model.JudgeStatus;
import com.zendalor.domain.rules.Result;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.JudgeDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The roll of judges: who applied, who was appointed, and who was struck off. Appointing a judge is
 * the whole of becoming one, and {@link #canPreside} reads it straight off the row.
 *
 * <p>Every method returning a {@link CompletableFuture} hands its work to the {@link Database} and
 * returns without waiting on it.
 */
public final class JudgeRegistry {

    private final Database database;
    private final JudgeDao judges;
    private final PluginLog log;
    private final Clock clock;

    /**
     * @param database the connection source the work runs on
     * @param judges   the judge DAO
     * @param log      diagnostics for the storage failures
     * @param clock    "now", injected so appointments stamp deterministically
     */
    public JudgeRegistry(Database database, JudgeDao judges, PluginLog log, Clock clock) {
        this.database = Objects.requireNonNull(database, "database");
        this.judges = Objects.requireNonNull(judges, "judges");
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Records an application to the bench — the first step of becoming a judge.
     *
     * @param applicant the applying player's id
     * @return the application, or why it could not be filed
     */
    public CompletableFuture<Result<Judge, JudgeFailure>> apply(UUID applicant) {
        Objects.requireNonNull(applicant, "applicant");
        return guarded("record an application to the bench from " + applicant, connection -> {
            Optional<Judge> existing = judges.find(connection, applicant);
            // Any existing row blocks a new application, whatever its status. A removed judge
            // keeps their row and so cannot apply again.
            if (existing.isPresent()) {
                return Result.err(standingOf(existing.get()));
            }
            Judge application = Judge.application(applicant);
            judges.insert(connection, application);
            return Result.ok(application);
        });
    }

    /**
     * Appoints a pending applicant.
     *
     * @param applicant the application to appoint
     * @param approver  who appointed them
     * @return the appointed judge, or why they could not be
     */
    public CompletableFuture<Result<Judge, JudgeFailure>> approve(UUID applicant, UUID approver) {
        // Null arguments throw at the call, before any future exists. The applicant is checked in
        // onPendingApplication, also before guarded runs.
        Objects.requireNonNull(approver, "approver");
        return onPendingApplication(applicant, "appoint " + applicant, (connection, application) -> {
            Judge appointed = application.appointed(clock.instant());
            judges.update(connection, appointed);
            // This is written inside the transaction, so it can appear even when the commit then
            // fails and the caller gets STORAGE_ERROR.
            log.debug("bench: " + approver + " appointed " + applicant);
            return Result.ok(appointed);
        });
    }

    /**
     * Turns an applicant away, deleting the pending row so they may apply again.
     *
     * @param applicant the application being turned away
     * @param approver  who turned them away
     * @param reason    why; must not be blank
     * @return the turned applicant, or why the row could not be acted on
     */
    public CompletableFuture<Result<Judge, JudgeFailure>> reject(UUID applicant, UUID approver, String reason) {
        Objects.requireNonNull(approver, "approver");
        Objects.requireNonNull(reason, "reason");
        // This is checked before any storage work. A blank reason returns an already completed
        // future and opens no transaction.
        if (reason.isBlank()) {
            return refused(JudgeFailure.BLANK_REASON);
        }
        return onPendingApplication(applicant, "refuse the application from " + applicant,
                (connection, application) -> {
                    // Unlike remove, this leaves no row behind, so find returns empty afterwards
                    // and apply accepts this player again.
                    judges.delete(connection, application.playerId());
                    log.debug("bench: " + approver + " refused " + applicant + " — " + reason);
                    return Result.ok(application);
                });
    }

    /**
     * Strikes a sitting judge off the bench. The record stays: who removed them, why, and when.
     *
     * @param judge  the member being removed
     * @param by     who removed them
     * @param reason the reason recorded in the roll; must not be blank
     * @return the struck-off judge, or why the removal could not be recorded
     */
    public CompletableFuture<Result<Judge, JudgeFailure>> remove(
            UUID judge, UUID by, String reason) {
        Objects.requireNonNull(judge, "judge");
        Objects.requireNonNull(by, "by");
        Objects.requireNonNull(reason, "reason");
        if (reason.isBlank()) {
            return refused(JudgeFailure.BLANK_REASON);
        }
        return guarded("remove " + judge + " from the bench", connection -> {
            Optional<Judge> found = judges.find(connection, judge);
            if (found.isEmpty()) {
                return Result.err(JudgeFailure.NOT_FOUND);
            }
            Judge sitting = found.get();
            // This is checked before canPreside so that a struck-off judge reports
            // ALREADY_REMOVED. Only a still-pending applicant falls through to NOT_APPOINTED.
            if (sitting.status() == JudgeStatus.REMOVED) {
                return Result.err(JudgeFailure.ALREADY_REMOVED);
            }
            if (!sitting.canPreside()) {
                return Result.err(JudgeFailure.NOT_APPOINTED);
            }
            // The row is updated, not deleted, so the removal stays on the roll and a later apply
            // from this player answers ALREADY_REMOVED.
            Judge struck = sitting.removed(new BenchRemoval(by, reason, clock.instant()));
            judges.update(connection, struck);
            return Result.ok(struck);
        });
    }

    /**
     * The judge behind {@code playerId}, whatever their standing.
     *
     * @param playerId the player being resolved
     * @return the record, if that player has ever stood for the bench
     */
    public CompletableFuture<Optional<Judge>> find(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Unlike the writing methods, a storage failure here fails the returned future instead of
        // becoming a result.
        return database.query(connection -> judges.find(connection, playerId));
    }

    /**
     * Whether {@code playerId} sits on the bench.
     *
     * <p>A storage failure is logged and answered with {@code false}: a judge cannot be vouched for
     * when the roll cannot be read.
     *
     * @param playerId the player asking
     * @return whether they may preside
     */
    public CompletableFuture<Boolean> canPreside(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // find is not guarded, so a storage failure arrives here as error rather than as a
        // STORAGE_ERROR result; handle turns it into false.
        return find(playerId).handle((found, error) -> {
            if (error != null) {
                log.severe("could not read the roll of judges for " + playerId, error);
                return false;
            }
            // A player with no row at all may not preside either.
            return found.map(Judge::canPreside).orElse(false);
        });
    }

    /**
     * The bench as it now runs.
     *
     * @return the sitting judges
     */
    public CompletableFuture<List<Judge>> roll() {
        // Only ACTIVE rows are listed; pending and removed players are absent.
        return database.query(connection -> judges.findByStatus(connection, JudgeStatus.ACTIVE));
    }

    /**
     * The applications awaiting the appointment decision.
     *
     * @return the pending applications
     */
    public CompletableFuture<List<Judge>> pending() {
        return database.query(connection -> judges.findByStatus(connection, JudgeStatus.PENDING));
    }

    // ---- internals ---------------------------------------------------------

    private static JudgeFailure standingOf(Judge existing) {
        // There is no default branch, so this switch expression must cover every JudgeStatus. A
        // new status will not compile until it is mapped to a failure here.
        return switch (existing.status()) {
            case PENDING -> JudgeFailure.ALREADY_APPLIED;
            case ACTIVE -> JudgeFailure.ALREADY_APPOINTED;
            case REMOVED -> JudgeFailure.ALREADY_REMOVED;
        };
    }

    /**
     * Runs {@code change} on the stored record of {@code applicant} — which must exist and be
     * pending — inside one transaction.
     */
    private CompletableFuture<Result<Judge, JudgeFailure>> onPendingApplication(
            UUID applicant, String what, PendingChange change
    ) {
        Objects.requireNonNull(applicant, "applicant");
        return guarded(what, connection -> {
            Optional<Judge> found = judges.find(connection, applicant);
            if (found.isEmpty()) {
                return Result.err(JudgeFailure.NOT_FOUND);
            }
            Judge application = found.get();
            // Only a PENDING row proceeds. An ACTIVE or REMOVED row is answered through
            // standingOf, so approving the same player twice reports ALREADY_APPOINTED.
            if (application.status() != JudgeStatus.PENDING) {
                return Result.err(standingOf(application));
            }
            return change.apply(connection, application);
        });
    }

    /**
     * Runs {@code work} in a single database transaction, collapsing any failure into the outward
     * {@link JudgeFailure#STORAGE_ERROR}; the cause stays in the log.
     *
     * @param what the outward description of the operation, for the log line on failure
     * @param work the operation, given its own connection
     * @param <T>  the kind of success value
     * @return the work's result, or the flat {@link JudgeFailure#STORAGE_ERROR} failure
     */
    private <T> CompletableFuture<Result<T, JudgeFailure>> guarded(String what, Work<T> work) {
        // Only a thrown failure is logged and flattened to STORAGE_ERROR. An err the work returns
        // itself, such as NOT_FOUND, passes through unchanged and is not logged. Either way the
        // caller gets a Result and never sees the exception.
        return database.transaction(work::apply).handle((result, error) -> {
            if (error == null) {
                return result;
            }
            log.severe("could not " + what, error);
            return Result.err(JudgeFailure.STORAGE_ERROR);
        });
    }

    private static <T> CompletableFuture<Result<T, JudgeFailure>> refused(JudgeFailure failure) {
        return CompletableFuture.completedFuture(Result.err(failure));
    }

    /**
     * One unit of transactional work that may throw {@link SQLException}.
     *
     * @param <T> the kind of success value
     */
    @FunctionalInterface
    private interface Work<T> {
        Result<T, JudgeFailure> apply(Connection connection) throws SQLException;
    }

    /** A decision on a pending application. */
    @FunctionalInterface
    private interface PendingChange {
        Result<Judge, JudgeFailure> apply(Connection connection, Judge application) throws SQLException;
    }
}

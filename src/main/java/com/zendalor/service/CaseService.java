package com.zendalor.service;

import com.zendalor.config.ChargeDefinition;
import com.zendalor.config.PluginSettings;
import com.zendalor.domain.event.DomainEvent;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Verdict;
import com.zendalor.domain.rules.CaseStateMachine;
import com.zendalor.domain.rules.Result;
import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.EventPublisher;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.util.Money;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Files court cases and carries them through their states.
 *
 * <p>Every change is read, checked and written inside one database transaction,
 * and what it did is announced afterwards on the main thread.
 */
public final class CaseService {

    private final Database database;
    private final CaseDao cases;
    private final EventPublisher events;
    private final PluginLog log;
    private final Clock clock;
    private final Supplier<PluginSettings> settings;
    private final Executor mainThread;
    private final CourtNotices notices;
    /**
     * Observers may be added from any thread while ended() walks the list on the main thread; each
     * walk sees the list as it stood when the walk began.
     */
    private final List<CaseClosure> closures = new CopyOnWriteArrayList<>();

    public CaseService(Database database, CaseDao cases, EventPublisher events,
                       PluginLog log, Clock clock, Supplier<PluginSettings> settings,
                       Executor mainThread, CourtNotices notices) {
        this.database = Objects.requireNonNull(database, "database");
        this.cases = Objects.requireNonNull(cases, "cases");
        this.events = Objects.requireNonNull(events, "events");
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.notices = Objects.requireNonNull(notices, "notices");
    }

    // ------------------------------------------------------------- filing

    /**
     * Files a penal case against {@code defendant}.
     *
     * @param chargeKey the offence charged; must be a configured charge
     * @param reason    why the case is being brought
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> openPenalCase(
            UUID prosecutor, UUID defendant, String chargeKey, String reason) {
        Objects.requireNonNull(prosecutor, "prosecutor");
        Objects.requireNonNull(defendant, "defendant");
        Objects.requireNonNull(chargeKey, "chargeKey");
        Objects.requireNonNull(reason, "reason");

        // Refused before the settings are read or any listener is asked, so a self-suit never
        // raises a CaseOpening event.
        if (prosecutor.equals(defendant)) {
            return refused(CaseFailure.CANNOT_SUE_SELF);
        }
        // Only configured charges can be filed; the case stores the charge's own key.
        Optional<String> charge = settings.get().charges().find(chargeKey)
                .map(ChargeDefinition::key);
        if (charge.isEmpty()) {
            return refused(CaseFailure.UNKNOWN_CHARGE);
        }
        // Listeners may veto the filing before anything is stored.
        if (!events.publish(new DomainEvent.CaseOpening(CaseType.PENAL, prosecutor, defendant, charge.get()))) {
            return refused(CaseFailure.VETOED);
        }
        return open(CaseDao.NewCase.penal(prosecutor, defendant, charge.get(), reason, clock.instant()));
    }

    /**
     * Files a civil case for a claimed sum.
     *
     * @param claimAmount the sum being claimed from the defendant, rounded before it is checked
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> openCivilCase(
            UUID claimant, UUID defendant, double claimAmount, String reason) {
        Objects.requireNonNull(claimant, "claimant");
        Objects.requireNonNull(defendant, "defendant");
        Objects.requireNonNull(reason, "reason");

        if (claimant.equals(defendant)) {
            return refused(CaseFailure.CANNOT_SUE_SELF);
        }
        // The rounded sum is the one checked, announced and stored, so a claim that only becomes
        // invalid once rounded is refused.
        double claim = Money.round(claimAmount);
        if (!Money.isValidAmount(claim)) {
            return refused(CaseFailure.INVALID_AMOUNT);
        }
        // Listeners may veto the filing before anything is stored.
        if (!events.publish(new DomainEvent.CaseOpening(CaseType.CIVIL, claimant, defendant, Money.format(claim)))) {
            return refused(CaseFailure.VETOED);
        }
        return open(CaseDao.NewCase.civil(claimant, defendant, claim, reason, clock.instant()));
    }

    private CompletableFuture<Result<CourtCase, CaseFailure>> open(CaseDao.NewCase draft) {
        return database.transaction(connection -> {
            // The case is read back so that the returned copy carries what the store filled in on
            // insert. If it cannot be read back, orElseThrow fails the transaction and the caller
            // gets STORAGE_ERROR.
            CaseId id = cases.insert(connection, draft);
            return cases.find(connection, id).orElseThrow();
        }).handle((opened, failure) -> failure == null
                ? Result.<CourtCase, CaseFailure>ok(opened)
                : this.<CourtCase>storageFailure("file a " + draft.type() + " case", failure))
                // The announcement is made on the main thread.
                .thenApplyAsync(this::announceOpened, mainThread);
    }

    /**
     * Publishes that a case was filed and then summons the defendant.
     */
    private Result<CourtCase, CaseFailure> announceOpened(Result<CourtCase, CaseFailure> outcome) {
        // Failures pass through untouched; nothing is published and nobody is summoned for them.
        outcome.success().ifPresent(opened -> {
            events.publish(new DomainEvent.CaseOpened(opened.id(), opened.type(),
                    opened.plaintiff(), opened.defendant()));
            // The defendant is summoned only after CaseOpened has been published.
            summon(opened);
        });
        return outcome;
    }

    /**
     * Tells the defendant that a case has been filed against them.
     */
    private void summon(CourtCase opened) {
        notices.tell(opened.defendant(), "case.opened.defendant-notice",
                Placeholders.of("case", opened.id().display())
                        .with("plaintiff", notices.nameOf(opened.plaintiff()))
                        .with("reason", opened.reason()));
    }

    // ------------------------------------------------------------- reading

    public CompletableFuture<Optional<CourtCase>> find(CaseId id) {
        Objects.requireNonNull(id, "id");
        return database.query(connection -> cases.find(connection, id));
    }

    /**
     * Looks a case up for a reader.
     *
     * <p>A missing case fails with {@link CaseFailure#NOT_FOUND}; a case the reader is not
     * involved in fails with {@link CaseFailure#NOT_A_PARTY} unless {@code mayReadAny} is set.
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> findFor(
            CaseId id, UUID reader, boolean mayReadAny) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(reader, "reader");
        // A missing case is NOT_FOUND whatever mayReadAny is; the party check applies only to a
        // case that exists.
        return find(id).thenApply(found -> found
                .map(courtCase -> mayReadAny || courtCase.involves(reader)
                        ? Result.<CourtCase, CaseFailure>ok(courtCase)
                        : Result.<CourtCase, CaseFailure>err(CaseFailure.NOT_A_PARTY))
                .orElse(Result.err(CaseFailure.NOT_FOUND)));
    }

    /** Every case, or only those in the given state. */
    public CompletableFuture<List<CourtCase>> list(Optional<CaseState> state) {
        Objects.requireNonNull(state, "state");
        return database.query(connection -> state.isPresent()
                ? cases.findByState(connection, state.get())
                : cases.findAll(connection));
    }

    /** Every case a player is named on. */
    public CompletableFuture<List<CourtCase>> findByParty(UUID player) {
        Objects.requireNonNull(player, "player");
        return database.query(connection -> cases.findByParty(connection, player));
    }

    /** Every case a player has sat over. */
    public CompletableFuture<List<CourtCase>> findByJudge(UUID judge) {
        Objects.requireNonNull(judge, "judge");
        return database.query(connection -> cases.findByJudge(connection, judge));
    }

    /** Every case a player has accepted as counsel. */
    public CompletableFuture<List<CourtCase>> findByCounsel(UUID lawyer) {
        Objects.requireNonNull(lawyer, "lawyer");
        return database.query(connection -> cases.findByCounsel(connection, lawyer));
    }

    /**
     * Every case a player is party, counsel or judge on, each listed once, newest first.
     */
    public CompletableFuture<List<CourtCase>> findInvolving(UUID player) {
        Objects.requireNonNull(player, "player");
        // All three queries are started before any result is combined. The party list is merged
        // first, so on a duplicate id its copy wins, then the counsel copy, then the judge copy.
        return findByParty(player)
                .thenCombine(findByCounsel(player), CaseService::merged)
                .thenCombine(findByJudge(player), CaseService::merged);
    }

    /**
     * Joins two lists by case id, keeping the first copy seen, and sorts them newest first.
     */
    private static List<CourtCase> merged(List<CourtCase> first, List<CourtCase> second) {
        // Insertion order plus putIfAbsent keeps the first copy seen for each id; the sort below
        // then fixes the final order.
        Map<CaseId, CourtCase> byId = new LinkedHashMap<>();
        for (CourtCase courtCase : first) {
            byId.put(courtCase.id(), courtCase);
        }
        for (CourtCase courtCase : second) {
            byId.putIfAbsent(courtCase.id(), courtCase);
        }
        List<CourtCase> all = new ArrayList<>(byId.values());
        // Oldest-first by openedAt, ties broken by id value, then reversed as a whole. For two
        // cases opened at the same instant with ids 7 and 9, case 9 comes first.
        all.sort(Comparator.comparing(CourtCase::openedAt)
                .thenComparing(courtCase -> courtCase.id().value())
                .reversed());
        // The result is unmodifiable; the second merge only reads it.
        return List.copyOf(all);
    }

    // ------------------------------------------------------------ control

    /**
     * Seats a judge on the case. An {@link CaseState#OPEN} case becomes
     * {@link CaseState#SCHEDULED}; a party to the case cannot be its judge.
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> assignJudge(
            CaseId id, UUID judge, UUID assignedBy) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(judge, "judge");
        Objects.requireNonNull(assignedBy, "assignedBy");

        return change(id, "assign a judge to " + id, (connection, existing) -> {
            // Checked before the party rule, so a closed case reports ALREADY_CLOSED even when the
            // judge is also a party.
            if (existing.state().isTerminal()) {
                return Result.err(CaseFailure.ALREADY_CLOSED);
            }
            if (existing.isParty(judge)) {
                return Result.err(CaseFailure.JUDGE_IS_A_PARTY);
            }

            log.debug("case " + id + ": " + assignedBy + " assigned judge " + judge);
            CourtCase seated = existing.toBuilder().judge(judge).build();
            // Only an OPEN case moves on. In any later state the judge is replaced and the state
            // kept, so nothing is published.
            if (existing.state() == CaseState.OPEN) {
                seated = seated.toBuilder().state(CaseState.SCHEDULED).build();
            }
            // The state from before the change is handed on; announceStateChange publishes only
            // when it differs from the saved state.
            return save(connection, seated, existing.state());
        });
    }

    /**
     * Books a courtroom for the case. The case's state is left as it is.
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> assignCourtroom(
            CaseId id, long courtroomId, UUID assignedBy) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(assignedBy, "assignedBy");
        return change(id, "book a courtroom for " + id, (connection, existing) -> {
            // The courtroom id is stored as given; this method does not check it.
            if (existing.state().isTerminal()) {
                return Result.err(CaseFailure.ALREADY_CLOSED);
            }
            log.debug("case " + id + ": " + assignedBy + " booked courtroom " + courtroomId);
            return save(connection, existing.toBuilder().courtroom(courtroomId).build(),
                    existing.state());
        });
    }

    /**
     * Moves a case to a state the state machine allows from its current one.
     *
     * <p>A move to {@link CaseState#IN_HEARING} also stamps when the hearing began.
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> transition(CaseId id, CaseState next) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(next, "next");

        return change(id, "move " + id + " to " + next, (connection, existing) -> {
            // Tested before the state machine, so a terminal case reports ALREADY_CLOSED rather
            // than ILLEGAL_TRANSITION.
            if (existing.state().isTerminal()) {
                return Result.err(CaseFailure.ALREADY_CLOSED);
            }
            if (!CaseStateMachine.canTransition(existing.state(), next)) {
                return Result.err(CaseFailure.ILLEGAL_TRANSITION);
            }
            CourtCase.Builder moved = existing.toBuilder().state(next);
            // The start time is stamped anew every time the case enters IN_HEARING.
            if (next == CaseState.IN_HEARING) {
                moved.hearingStartedAt(clock.instant());
            }
            return save(connection, moved.build(), existing.state());
        });
    }

    /**
     * Archives a case that has not ended yet, keeping the reason on the record.
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> archive(CaseId id, String reason) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(reason, "reason");
        return change(id, "archive " + id, (connection, existing) -> {
            if (existing.state().isTerminal()) {
                return Result.err(CaseFailure.ALREADY_CLOSED);
            }
            // Listeners and closure observers hear of the archive only if archived(...) changes
            // the case's state.
            CourtCase archived = existing.toBuilder().archived(reason, clock.instant()).build();
            return save(connection, archived, existing.state());
        });
    }

    /**
     * Records the judge's verdict on the case. Only the case's own judge may do so,
     * and only where the state machine allows a move to {@link CaseState#CLOSED}.
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> recordVerdict(
            CaseId id, Verdict verdict, UUID judge) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(verdict, "verdict");
        Objects.requireNonNull(judge, "judge");

        return change(id, "record a verdict on " + id, (connection, existing) -> {
            if (existing.state().isTerminal()) {
                return Result.err(CaseFailure.ALREADY_CLOSED);
            }
            // A case with no judge yet fails here as NOT_THE_JUDGE, because UUID.equals(null) is
            // false.
            if (!judge.equals(existing.judge())) {
                return Result.err(CaseFailure.NOT_THE_JUDGE);
            }
            // This only checks that CLOSED is reachable; the state actually saved is whatever
            // decided(...) sets.
            if (!CaseStateMachine.canTransition(existing.state(), CaseState.CLOSED)) {
                return Result.err(CaseFailure.ILLEGAL_TRANSITION);
            }
            CourtCase decided = existing.toBuilder().decided(verdict, judge, clock.instant()).build();
            return save(connection, decided, existing.state());
        });
    }

    /**
     * Marks a case as appealed. Its state is left unchanged.
     */
    public CompletableFuture<Result<CourtCase, CaseFailure>> markAppealed(CaseId id) {
        Objects.requireNonNull(id, "id");
        return change(id, "mark " + id + " appealed", (connection, existing) -> {
            // There is no terminal check here; whether the case can be appealed is left entirely
            // to the store.
            if (!cases.markAppealed(connection, id)) {
                // The store refused to mark this case appealed.
                return Result.err(CaseFailure.ILLEGAL_TRANSITION);
            }
            // The returned case is built in memory rather than read back. Its state is unchanged,
            // so nothing is published.
            return Result.ok(new Moved(
                    existing.toBuilder().appealed(true).build(), existing.state()));
        });
    }

    // ------------------------------------------------------------ plumbing

    /** A change applied to a case that is known to exist. */
    @FunctionalInterface
    private interface CaseChange {
        Result<Moved, CaseFailure> apply(Connection connection, CourtCase existing) throws SQLException;
    }

    /**
     * What a committed change produced, together with the state the case was in before it.
     */
    private record Moved(CourtCase courtCase, CaseState from) {
    }

    /**
     * Runs {@code work} against the stored case inside one transaction, then announces
     * the result on the main thread.
     */
    private CompletableFuture<Result<CourtCase, CaseFailure>> change(
            CaseId id, String what, CaseChange work) {
        // The read and the change share one transaction, so work always sees the stored case as of
        // this transaction.
        return database.transaction(connection -> {
            Optional<CourtCase> found = cases.find(connection, id);
            if (found.isEmpty()) {
                // A missing case is an ordinary result, not an exception, so it is not logged as a
                // storage error.
                return Result.<Moved, CaseFailure>err(CaseFailure.NOT_FOUND);
            }
            // A SQLException thrown by work reaches handle and is logged together with `what`.
            return work.apply(connection, found.get());
        }).handle((result, failure) -> failure == null
                ? result
                : this.<Moved>storageFailure(what, failure))
                // Announced on the main thread once the transaction has finished.
                .thenApplyAsync(this::announceStateChange, mainThread);
    }

    /**
     * Only successful changes are announced; failures are returned as they are.
     */
    private Result<CourtCase, CaseFailure> announceStateChange(Result<Moved, CaseFailure> outcome) {
        return outcome.map(moved -> {
            CourtCase courtCase = moved.courtCase();
            // Saves that leave the state unchanged publish nothing.
            if (moved.from() != courtCase.state()) {
                events.publish(new DomainEvent.CaseStateChanged(
                        courtCase.id(), moved.from(), courtCase.state()));
                ended(courtCase, moved.from());
            }
            return courtCase;
        });
    }

    /**
     * Tells the closure observers when a case has just moved into a terminal state.
     * An observer that throws is logged and does not stop the others.
     */
    private void ended(CourtCase courtCase, CaseState from) {
        // Observers hear only of a move from a non-terminal state into a terminal one, never of a
        // terminal case changing again.
        if (from.isTerminal() || !courtCase.state().isTerminal()) {
            return;
        }
        // Observers run on the main thread in the order they were added. Only RuntimeExceptions
        // are caught, so an Error stops the loop.
        for (CaseClosure observer : closures) {
            try {
                observer.closed(courtCase.id(), courtCase.state());
            } catch (RuntimeException failed) {
                log.severe("an observer of case " + courtCase.id().display()
                        + " ending threw", failed);
            }
        }
    }

    /**
     * Adds an observer that is told whenever a case ends.
     */
    public void observeClosure(CaseClosure observer) {
        closures.add(Objects.requireNonNull(observer, "observer"));
    }

    /**
     * `from` is passed in separately because `updated` already carries the new state.
     */
    private Result<Moved, CaseFailure> save(Connection connection, CourtCase updated, CaseState from)
            throws SQLException {
        cases.update(connection, updated);
        return Result.ok(new Moved(updated, from));
    }

    /**
     * Generic so that filing (CourtCase) and changes (Moved) share one logging path.
     */
    private <T> Result<T, CaseFailure> storageFailure(String what, Throwable failure) {
        log.severe("could not " + what, failure);
        return Result.err(CaseFailure.STORAGE_ERROR);
    }

    /**
     * Already complete on return, so callers chaining non-async stages run them on their own
     * thread.
     */
    private static CompletableFuture<Result<CourtCase, CaseFailure>> refused(CaseFailure failure) {
        return CompletableFuture.completedFuture(Result.err(failure));
    }
}

package com.zendalor.service;

import com.zendalor.config.ChargeDefinition;
import com.zendalor.config.PluginSettings;
import com.zendalor.domain.event.DomainEvent;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Escrow;
import com.zendalor.domain.model.Evidence;
import com.zendalor.domain.model.EvidenceStatus;
import com.zendalor.domain.model.FineStatus;
import com.zendalor.domain.model.LawyerRecord;
import com.zendalor.domain.model.Penalty;
import com.zendalor.domain.model.ReleaseReason;
import com.zendalor.domain.model.Verdict;
import com.zendalor.domain.model.VerdictSuggestion;
import com.zendalor.domain.rules.AppealPolicy;
import com.zendalor.domain.rules.PenaltyValidator;
import com.zendalor.domain.rules.Result;
import com.zendalor.domain.rules.Unit;
import com.zendalor.domain.rules.VerdictSuggestionEngine;
import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.EventPublisher;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseLawyerDao;
import com.zendalor.storage.dao.EscrowDao;
import com.zendalor.storage.dao.EvidenceDao;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Delivers a judge's verdict on a case and carries out what follows from it: the fine or the civil
 * award, the custodial sentence, the release of the case's escrows, the announcement, the notice to
 * an appellant and the dropping of cached lawyer reputations.
 *
 * <p>A guilty criminal verdict collects the fine and serves the sentence; a guilty civil verdict
 * applies the claimed award; an acquittal applies nothing. On an appeal case the appellant is told
 * the outcome, and a granted appeal releases them from jail.</p>
 */
public final class VerdictService {

    private final Database database;
    private final EvidenceDao evidence;
    private final CaseLawyerDao counsel;
    private final EscrowDao escrowRows;
    private final CaseService cases;
    private final PenaltyService penalties;
    private final JailService jail;
    private final DisciplineService discipline;
    private final EscrowService escrows;
    private final ReputationService reputations;
    private final EventPublisher events;
    private final PlatformScheduler scheduler;
    private final Supplier<PluginSettings> settings;
    private final PluginLog log;
    private final CourtNotices notices;

    public VerdictService(
            final Database database,
            final EvidenceDao evidence,
            final CaseLawyerDao counsel,
            final EscrowDao escrowRows,
            final CaseService cases,
            final PenaltyService penalties,
            final JailService jail,
            final DisciplineService discipline,
            final EscrowService escrows,
            final ReputationService reputations,
            final EventPublisher events,
            final PlatformScheduler scheduler,
            final Supplier<PluginSettings> settings,
            final PluginLog log,
            final CourtNotices notices
    ) {
        this.database = Objects.requireNonNull(database, "database");
        this.evidence = Objects.requireNonNull(evidence, "evidence");
        this.counsel = Objects.requireNonNull(counsel, "counsel");
        this.escrowRows = Objects.requireNonNull(escrowRows, "escrowRows");
        this.cases = Objects.requireNonNull(cases, "cases");
        this.penalties = Objects.requireNonNull(penalties, "penalties");
        this.jail = Objects.requireNonNull(jail, "jail");
        this.discipline = Objects.requireNonNull(discipline, "discipline");
        this.escrows = Objects.requireNonNull(escrows, "escrows");
        this.reputations = Objects.requireNonNull(reputations, "reputations");
        this.events = Objects.requireNonNull(events, "events");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.log = Objects.requireNonNull(log, "log");
        this.notices = Objects.requireNonNull(notices, "notices");
    }

    // --------------------------------------------------------------------------------------
    // the non-binding suggestion
    // --------------------------------------------------------------------------------------

    /**
     * The engine's reading of the case as it stands now, computed from the admitted evidence and the
     * reputation of the counsel on each side. Nothing it returns is persisted.
     */
    public CompletableFuture<VerdictSuggestion> suggestionFor(final CaseId caseId) {
        Objects.requireNonNull(caseId, "caseId");
        // The evidence and both retainers are read in one query, so the suggestion works from a
        // single view of the case. A side with no retained lawyer yields null here.
        return database.query(connection -> new Gathered(
                        evidence.findByCaseAndStatus(connection, caseId, EvidenceStatus.ADMITTED),
                        counsel.findByCaseAndSide(connection, caseId, CaseSide.PROSECUTION)
                                .map(CaseLawyerDao.Retainer::lawyer).orElse(null),
                        counsel.findByCaseAndSide(connection, caseId, CaseSide.DEFENSE)
                                .map(CaseLawyerDao.Retainer::lawyer).orElse(null)))
                .thenCompose(gathered -> standingOf(gathered.prosecution())
                        .thenCombine(standingOf(gathered.defense()), (prosecution, defense) ->
                                VerdictSuggestionEngine.evaluate(
                                        gathered.evidence(), prosecution, defense,
                                        settings.get().suggestion().reputationInfluence(),
                                        settings.get().suggestion().inconclusiveThreshold())));
    }

    /**
     * The admitted evidence and the lawyer retained on each side, read in one query.
     */
    private record Gathered(
            List<Evidence> evidence,
            @Nullable UUID prosecution,
            @Nullable UUID defense
    ) {
    }

    /**
     * The reputation of one side's counsel. A side without a retained lawyer is scored with the
     * empty record.
     */
    private CompletableFuture<Double> standingOf(@Nullable final UUID lawyer) {
        // A missing lawyer is scored with the empty record rather than skipped, so the engine
        // always gets a number for both sides.
        if (lawyer == null) {
            return CompletableFuture.completedFuture(LawyerRecord.EMPTY.reputation());
        }
        return reputations.recordFor(lawyer).thenApply(LawyerRecord::reputation);
    }

    // --------------------------------------------------------------------------------------
    // the verdict
    // --------------------------------------------------------------------------------------

    /**
     * Records the judge's verdict and then carries out its consequences.
     *
     * <p>For a guilty criminal verdict the penalty is checked against the bounds of the charge; the
     * suggestion is not consulted. A civil case takes no penalty: a guilty verdict applies the
     * claimed amount as the award.</p>
     *
     * @param caseId   the case being judged
     * @param judge    the UUID that delivers it; must be the case's judge
     * @param verdict  guilty or acquitted
     * @param proposed the penalty; only {@link Penalty#isNothing()} is accepted with an acquittal
     */
    public CompletableFuture<Result<CourtCase, VerdictFailure>> deliver(
            final CaseId caseId,
            final UUID judge,
            final Verdict verdict,
            final Penalty proposed
    ) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(judge, "judge");
        Objects.requireNonNull(verdict, "verdict");
        Objects.requireNonNull(proposed, "proposed");

        // An unknown case is refused before any check or write.
        return cases.find(caseId).thenCompose(found -> found
                .map(courtCase -> decide(courtCase, judge, verdict, proposed))
                .orElseGet(() -> refuse(VerdictFailure.CASE_NOT_FOUND)));
    }

    private CompletableFuture<Result<CourtCase, VerdictFailure>> decide(final CourtCase courtCase,
                                                                        final UUID judge,
                                                                        final Verdict verdict,
                                                                        final Penalty proposed) {
        // These checks run against the case as it was just read. recordVerdict can still refuse if
        // the case has changed since, and that failure is mapped through translate.
        final Result<Unit, VerdictFailure> allowed = check(courtCase, judge, verdict, proposed);
        return allowed.isErr()
                ? refuse(allowed.failure().orElseThrow())
                : cases.recordVerdict(courtCase.id(), verdict, judge)
                .thenCompose(recorded -> recorded.fold(
                        decided -> carryOut(decided, judge, verdict, proposed),
                        failure -> refuse(translate(failure))));
    }

    private Result<Unit, VerdictFailure> check(final CourtCase courtCase, final UUID judge,
                                               final Verdict verdict, final Penalty proposed) {
        // This test comes first, so a case that is already decided reports ALREADY_DECIDED to
        // anyone, judge or not, and is never reported as not ready.
        if (courtCase.state() == CaseState.CLOSED || courtCase.finding().isPresent()) {
            return Result.err(VerdictFailure.ALREADY_DECIDED);
        }
        if (!judge.equals(courtCase.judge())) {
            return Result.err(VerdictFailure.NOT_THE_JUDGE);
        }
        // Only a case awaiting its verdict can be decided. Any other open state is refused, but
        // only after the judge has been confirmed.
        if (courtCase.state() != CaseState.AWAITING_VERDICT) {
            return Result.err(VerdictFailure.CASE_NOT_READY);
        }
        // Any verdict other than GUILTY is treated as an acquittal here, and an acquittal carries
        // no penalty.
        if (verdict != Verdict.GUILTY) {
            return proposed.isNothing() ? Result.unit() : Result.err(VerdictFailure.PENALTY_ON_ACQUITTAL);
        }
        return withinBounds(courtCase, proposed);
    }

    private Result<Unit, VerdictFailure> withinBounds(final CourtCase courtCase, final Penalty proposed) {
        // A civil award is the claimed amount, not a penalty, so a civil case accepts only the
        // empty penalty.
        if (courtCase.type() == CaseType.CIVIL) {
            return proposed.isNothing() ? Result.unit() : Result.err(VerdictFailure.PENALTY_OUT_OF_BOUNDS);
        }
        // Without a known charge there are no bounds to test a sentence against, so only no penalty
        // is accepted.
        final Optional<ChargeDefinition> charge = courtCase.charge().flatMap(settings.get().charges()::find);
        if (charge.isEmpty()) {
            return proposed.isNothing() ? Result.unit() : Result.err(VerdictFailure.PENALTY_OUT_OF_BOUNDS);
        }
        final ChargeDefinition definition = charge.get();
        // The validator's own reason is dropped, and every rejection becomes
        // PENALTY_OUT_OF_BOUNDS.
        return PenaltyValidator.validate(proposed,
                definition.minFine(), definition.maxFine(),
                definition.minJail(), definition.maxJail()).isOk()
                ? Result.unit()
                : Result.err(VerdictFailure.PENALTY_OUT_OF_BOUNDS);
    }

    // --------------------------------------------------------------------------------------
    // after the commit
    // --------------------------------------------------------------------------------------

    /**
     * Everything owed once the verdict is recorded: the consequences, then the escrow release, the
     * announcement, the appeal notice and the dropping of cached reputations.
     *
     * <p>The verdict stands either way; the result is {@link VerdictFailure#ECONOMY_FAILED} only when
     * money ordered by the verdict did not move.</p>
     */
    private CompletableFuture<Result<CourtCase, VerdictFailure>> carryOut(
            final CourtCase decided,
            final UUID judge,
            final Verdict verdict,
            final Penalty proposed
    ) {
        // One correlation id covers each delivery. It is passed to every money movement, so the
        // fine, award or penalty record can be traced to this verdict.
        final UUID correlationId = UUID.randomUUID();
        // Money moves first, escrows are released next, and cached reputations are dropped last.
        // The paid flag from the first step is carried to the end, and no later step changes the
        // result.
        return consequences(decided, verdict, proposed, correlationId)
                .thenCompose(paid -> settleEscrows(decided.id())
                .thenCompose(ignored -> announce(decided, judge, verdict, proposed))
                .thenCompose(ignored -> reportAppeal(decided, verdict))
                .thenCompose(ignored -> forgetReputations(decided.id()))
                .thenApply(ignored -> paid ? Result.<CourtCase, VerdictFailure>ok(decided)
                        : Result.<CourtCase, VerdictFailure>err(VerdictFailure.ECONOMY_FAILED)));
    }

    /**
     * Tells the appellant of a decided appeal case how the appeal went. A granted appeal also
     * releases them from jail; a release that does not happen is only logged.
     */
    private CompletableFuture<Void> reportAppeal(final CourtCase decided, final Verdict verdict) {
        // Only a case opened as an appeal has an appeal source. Every other case skips the notice.
        final Optional<CaseId> appealed = decided.appealSource();
        if (appealed.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        final Placeholders about = Placeholders.of("case", appealed.get().display());
        // The appellant is the party the appealed finding went against: the plaintiff after an
        // acquittal, the defendant otherwise.
        return cases.find(appealed.get()).thenCompose(source -> {
            final UUID appellant = source.flatMap(AppealPolicy::partyAgainst).orElse(decided.defendant());
            final boolean byPlaintiff = appellant.equals(decided.plaintiff());

            // A plaintiff's appeal carries only on a guilty verdict; a defendant's is rejected by
            // one, and nobody is released.
            if (byPlaintiff != (verdict == Verdict.GUILTY)) {
                notices.tell(appellant, "verdict.appeal.rejected", about);
                return CompletableFuture.completedFuture(null);
            }

            // The appellant is told before the release is tried, so the notice goes out even when
            // the release fails. Only a defendant is released.
            notices.tell(appellant, "verdict.appeal.granted", about);
            if (byPlaintiff) {
                return CompletableFuture.completedFuture(null);
            }
            // A failed release does not affect the verdict's result. It is logged at debug level
            // only.
            return jail.release(appellant, ReleaseReason.APPEAL).thenAccept(released ->
                    released.failure().ifPresent(why -> log.debug(
                            "appeal granted on " + decided.id().display()
                                    + " but " + appellant + " was not released: " + why)));
        });
    }

    /**
     * The sentencing fork. An acquittal applies nothing; a guilty {@link CaseType#CIVIL} verdict
     * applies the claimed amount as the award; a guilty criminal verdict collects the fine and then
     * serves the jail time.
     *
     * <p>Completes with whether the money ordered by the verdict moved.</p>
     */
    private CompletableFuture<Boolean> consequences(final CourtCase decided, final Verdict verdict,
                                                     final Penalty proposed, final UUID correlationId) {
        // An acquittal moves no money, so it counts as paid.
        if (verdict != Verdict.GUILTY) {
            return CompletableFuture.completedFuture(true);
        }
        if (decided.type() == CaseType.CIVIL) {
            return penalties.applyCivilAward(decided, decided.claimAmount(), correlationId)
                    .thenApply(outcome -> reportMoney(decided, outcome));
        }
        // The fine is tried before the jail time, and the jail step runs even when the fine fails.
        // Only the fine's outcome decides the result.
        return collectFine(decided, proposed, correlationId).thenCompose(paid -> serveTime(decided, proposed)
                .thenApply(ignored -> paid));
    }

    /** Applies the fine, or records a jail-only penalty; a penalty with neither needs nothing. */
    private CompletableFuture<Boolean> collectFine(final CourtCase decided, final Penalty proposed,
                                                    final UUID correlationId) {
        // A penalty with both a fine and jail goes through applyFine alone. The record with
        // FineStatus.NONE is used only for jail-only penalties.
        if (proposed.hasFine()) {
            return penalties.applyFine(decided, proposed, correlationId)
                    .thenApply(outcome -> reportMoney(decided, outcome));
        }
        if (proposed.hasJail()) {
            // A jail-only sentence is still recorded, with no fine.
            return penalties.record(decided, decided.defendant(), proposed, FineStatus.NONE)
                    .thenApply(outcome -> {
                        // No money is ordered here, so a failed record is only logged.
                        outcome.failure().ifPresent(failure -> log.warn(
                                "case " + decided.id().display() + ": the penalty record could not be"
                                        + " stored (" + failure + ")"));
                        return true;
                    });
        }
        // A penalty with neither a fine nor jail has nothing to collect and counts as paid.
        return CompletableFuture.completedFuture(true);
    }

    private CompletableFuture<Boolean> serveTime(final CourtCase decided, final Penalty proposed) {
        // Every path here completes with true. A refused jailing or a failed bar notice is only
        // logged, and the caller ignores this value.
        if (!proposed.hasJail()) {
            return CompletableFuture.completedFuture(true);
        }
        return jail.jail(decided.defendant(), proposed.jailTime(), decided.id()).thenCompose(outcome -> {
            final Optional<JailFailure> refused = outcome.failure();
            if (refused.isPresent()) {
                log.warn("case " + decided.id().display()
                        + ": the custodial sentence could not be carried out (" + refused.get() + ");"
                        + " the conviction stands");
                // The conviction is kept even when jailing is refused, and in that case the bar is
                // not told.
                return CompletableFuture.completedFuture(true);
            }
            // The bar is told only about a defendant who was actually jailed.
            return discipline.onJailed(decided.defendant(), proposed.jailTime(), decided.id())
                    .thenApply(suspended -> {
                        suspended.failure().ifPresent(failure -> log.warn(
                                "case " + decided.id().display() + ": " + decided.defendant()
                                        + " was jailed but the bar was not told (" + failure + ")"));
                        return true;
                    });
        });
    }

    /**
     * Logs a money movement that failed and reports whether the money moved. The amount in a
     * successful result is not used.
     */
    private boolean reportMoney(final CourtCase decided, final Result<Long, PenaltyFailure> outcome) {
        outcome.failure().ifPresent(failure -> log.warn(
                "case " + decided.id().display() + ": the money ordered by the verdict did not move"
                        + " (" + failure + ")"));
        return outcome.isOk();
    }

    /**
     * Releases, one after another, every escrow of the case that still holds money. A release that
     * fails is only logged.
     */
    private CompletableFuture<Void> settleEscrows(final CaseId caseId) {
        // Escrows are released in turn, each one only after the previous release has completed. A
        // case with no escrows completes at once.
        return database.query(connection -> escrowRows.findByCase(connection, caseId)).thenCompose(rows -> {
            CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
            for (final Escrow escrow : rows) {
                // Escrows holding no money are skipped; only those that still hold money are
                // released.
                if (!escrow.holdsMoney()) {
                    continue;
                }
                // A failed release is logged, and the chain goes on to the next escrow.
                chain = chain.thenCompose(ignored -> escrows.release(escrow.id())
                        .thenAccept(outcome -> outcome.failure().ifPresent(failure -> log.warn(
                                "case " + caseId.display() + ": escrow " + escrow.id()
                                        + " could not be released (" + failure + ")"))));
            }
            return chain;
        });
    }

    /**
     * Publishes the {@link DomainEvent.VerdictDelivered} announcement on the global scheduler.
     */
    private CompletableFuture<Void> announce(final CourtCase decided, final UUID judge, final Verdict verdict,
                                              final Penalty proposed) {
        // The event is published on the global scheduler, not on the thread that completed the
        // previous step.
        return CompletableFuture.runAsync(() -> events.publish(new DomainEvent.VerdictDelivered(
                        decided.id(), verdict, judge, decided.defendant(), proposed)),
                scheduler.global());
    }

    /**
     * Drops the cached standing of every counsel of the decided case, so that the next suggestion any
     * judge asks for reasons from a record that includes this verdict.
     */
    private CompletableFuture<Void> forgetReputations(final CaseId caseId) {
        // Every retainer of the case is read, from either side. A lawyer listed more than once is
        // simply invalidated again.
        return database.query(connection -> counsel.findByCase(connection, caseId))
                .thenAccept(retainers -> {
                    for (final CaseLawyerDao.Retainer retainer : retainers) {
                        reputations.invalidate(retainer.lawyer());
                    }
                });
    }

    private static VerdictFailure translate(final CaseFailure failure) {
        return switch (failure) {
            case NOT_FOUND -> VerdictFailure.CASE_NOT_FOUND;
            case NOT_THE_JUDGE -> VerdictFailure.NOT_THE_JUDGE;
            case ALREADY_CLOSED -> VerdictFailure.ALREADY_DECIDED;
            case ILLEGAL_TRANSITION -> VerdictFailure.CASE_NOT_READY;
            // Any other case failure is reported as a storage error.
            default -> VerdictFailure.STORAGE_ERROR;
        };
    }

    /**
     * A refusal is a future that has already completed with the failure, and nothing is stored.
     */
    private static CompletableFuture<Result<CourtCase, VerdictFailure>> refuse(final VerdictFailure failure) {
        return CompletableFuture.completedFuture(Result.err(failure));
    }
}

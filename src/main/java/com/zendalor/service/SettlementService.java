/*
 * Runs the lifecycle of a settlement offer on a court case. A party or their counsel composes
 * terms (a sum, a jail term, lodged items, items demanded), the other party accepts or refuses,
 * the proposer may withdraw, and the assigned judge ratifies or denies. Each public call screens
 * the case and live offer in a read query, then changes rows in one transaction, then holds,
 * refunds or releases escrow around that write. Notices are sent only after the write completes.
 * After ratification, payout, debt collection, the jail term and archiving run in that order, and
 * their failures are logged rather than undone.
 */
package com.zendalor.service;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.EscrowPurpose;
import com.zendalor.domain.model.Settlement;
import com.zendalor.domain.model.SettlementItem;
import com.zendalor.domain.model.SettlementState;
import com.zendalor.domain.model.SettlementTerms;
import com.zendalor.domain.rules.Result;
import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.CaseLawyerDao;
import com.zendalor.storage.dao.SettlementDao;
import com.zendalor.storage.dao.SettlementItemDao;
import com.zendalor.util.Durations;
import com.zendalor.util.Money;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * Fields are all final and no offer state is cached here, so every call rereads the case and live
 * settlement. A call that lost a race to another is detected by the row count returned from
 * resolve or amend, which turns into WRONG_STATE.
 */
public final class SettlementService implements OwedItems {

    private final Database database;
    private final SettlementDao settlements;
    /**
     * Items lodged with a settlement, stored per settlement id with an increasing position and the
     * depositor's id.
     */
    private final SettlementItemDao deposits;
    private final CaseDao cases;
    /**
     * Built here from the lawyer DAO rather than injected. Its principalOf maps an actor, whether
     * a party or someone acting for one, to the party they stand for.
     */
    private final Representation standing;
    private final EscrowService escrows;
    private final CaseClosureService closures;
    private final JailService jail;
    private final DisciplineService discipline;
    private final PluginLog log;
    /**
     * Every timestamp written by this service comes from this clock, so a fixed clock makes the
     * stored answer and ruling times predictable.
     */
    private final Clock clock;
    private final CourtNotices notices;

    /**
     * Passed to archiveAndRefund when a ratified deal closes its case.
     */
    private static final String ARCHIVE_REASON = "composed by agreement of the parties and ratified by the bench";

    /**
     * Every dependency is null-checked except retainers, which goes straight into Representation
     * without a check in this constructor.
     */
    public SettlementService(
            Database database,
            SettlementDao settlements,
            SettlementItemDao deposits,
            CaseDao cases,
            CaseLawyerDao retainers,
            EscrowService escrows,
            CaseClosureService closures,
            JailService jail,
            DisciplineService discipline,
            PluginLog log,
            Clock clock,
            CourtNotices notices) {
        this.database = Objects.requireNonNull(database, "database");
        this.settlements = Objects.requireNonNull(settlements, "settlements");
        this.deposits = Objects.requireNonNull(deposits, "deposits");
        this.cases = Objects.requireNonNull(cases, "cases");
        this.standing = new Representation(retainers);
        this.escrows = Objects.requireNonNull(escrows, "escrows");
        this.closures = Objects.requireNonNull(closures, "closures");
        this.jail = Objects.requireNonNull(jail, "jail");
        this.discipline = Objects.requireNonNull(discipline, "discipline");
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.notices = Objects.requireNonNull(notices, "notices");
    }

    /** The outcome of an accepted offer. */
    public record Acceptance(Settlement settlement, Optional<UUID> judge) {

        /**
         * The judge Optional itself must be present, even when it is empty.
         */
        public Acceptance {
            Objects.requireNonNull(settlement, "settlement");
            Objects.requireNonNull(judge, "judge");
        }
    }

    /**
     * The sum is rounded with Money.round first, so the stored terms and any escrow hold use the
     * same rounded figure. When fromActor is true, the actor's own side pays. Otherwise the other
     * party pays, and nothing is held until that party accepts.
     */
    public CompletableFuture<Result<Settlement, SettlementFailure>> money(
            CaseId caseId, UUID actor, double sum, boolean fromActor) {
        double rounded = Money.round(sum);
        return put(
                caseId,
                actor,
                fromActor,
                false,
                (terms, proposer) -> terms.withMoney(rounded, proposer),
                List.of());
    }

    /**
     * When byActor is true, the actor's own side serves the term. Otherwise the other party serves
     * it. withTerm decides whether the duration is acceptable.
     */
    public CompletableFuture<Result<Settlement, SettlementFailure>> time(
            CaseId caseId, UUID actor, Duration term, boolean byActor) {
        // A null term fails here, before any storage work starts.
        Objects.requireNonNull(term, "term");
        return put(
                caseId,
                actor,
                byActor,
                false,
                (terms, proposer) -> terms.withTerm(term, proposer),
                List.of());
    }

    /** Offer items; only the party in person may stake them. */
    public CompletableFuture<Result<Settlement, SettlementFailure>> goods(
            CaseId caseId, UUID actor, List<String> items) {
        Objects.requireNonNull(items, "items");
        // An empty list is refused without touching storage, so an offer can never be opened or
        // amended with nothing added.
        if (items.isEmpty()) {
            return refused(SettlementFailure.NOTHING_OFFERED);
        }
        // The clause leaves the terms unchanged, and the items are written by lodge.
        // mustBeInPerson is true, so counsel acting for a party cannot stake that party's
        // property.
        return put(
                caseId,
                actor,
                true,
                true,
                (terms, proposer) -> Result.ok(terms),
                items);
    }

    /** Require the other party to produce items before this deal can close. */
    public CompletableFuture<Result<Settlement, SettlementFailure>> demandGoods(
            CaseId caseId, UUID actor, int stacks) {
        // The count is validated by withItemsDemanded, and a rejection maps through translate.
        // Demanding items, unlike staking them, may be done by counsel.
        return put(caseId, actor, false, false, (terms, proposer) -> terms.withItemsDemanded(stacks), List.of());
    }

    /**
     * The offer that is waiting on {@code responder}, or {@code NOT_FOUND}. An offer that
     * demands property must be read by the party in person.
     */
    public CompletableFuture<Result<Settlement, SettlementFailure>> pending(CaseId caseId, UUID responder) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(responder, "responder");
        // preTrialOnly is true, so once the case leaves OPEN or SCHEDULED the offer can no longer
        // be read here. An offer that demands items is only shown to the other party acting in
        // person, never to their counsel.
        return read(caseId, responder, SettlementState.OFFERED, Role.OTHER_PARTY, true,
                        "read the offer on %s".formatted(caseId))
                .thenApply(found -> found.flatMap(standing ->
                        standing.settlement().terms().demandsItems() && !standing.actedInPerson()
                                ? Result.err(SettlementFailure.PROPERTY_IS_THE_PARTYS)
                                : Result.ok(standing.settlement())));
    }

    /**
     * Adds a clause to the actor's offer on this case, opening a fresh offer when none is live.
     * Only the proposer of a live offer may amend it. The amended terms stand together or not at all.
     */
    private CompletableFuture<Result<Settlement, SettlementFailure>> put(
            CaseId caseId,
            UUID actor,
            boolean togglesProposer,
            boolean mustBeInPerson,
            Clause clause,
            List<String> stacks) {
        // Shared path for money, time, goods and demandGoods: screen in a query, then compose the
        // amended terms, hold escrow if needed, write, and announce.
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(actor, "actor");

        // The copy is taken before the asynchronous chain, so later changes to the caller's list
        // cannot alter what gets lodged. List.copyOf also throws on null elements.
        List<String> staked = List.copyOf(stacks);
        // An exception while screening is logged through fault and becomes STORAGE_ERROR. A
        // refusal from screen skips compose entirely.
        return database.query(connection -> screen(connection, caseId, actor))
                .handle((screened, error) -> error == null
                        ? Objects.requireNonNull(screened, "screened")
                        : SettlementService.<Opening>err(fault("screen an offer on %s".formatted(caseId), error)))
                .thenCompose(screened -> screened.fold(
                        opening -> compose(opening, togglesProposer, mustBeInPerson, clause, staked),
                        SettlementService::<Settlement>refused));
    }

    private CompletableFuture<Result<Settlement, SettlementFailure>> compose(
            Opening opening,
            boolean togglesProposer,
            boolean mustBeInPerson,
            Clause clause,
            List<String> stacks) {
        // Checked before the terms are amended, so a goods offer made by counsel never reaches
        // escrow or storage.
        if (mustBeInPerson && !opening.actedInPerson()) {
            return refused(SettlementFailure.PROPERTY_IS_THE_PARTYS);
        }

        SettlementTerms base = opening.terms();
        // Picks whose name the clause binds. For example, if the plaintiff's counsel offers money
        // with fromActor true, the payer is the plaintiff (opening.proposer()). With fromActor
        // false, the payer is the defendant (opening.other()).
        UUID proposer = togglesProposer ? opening.proposer() : opening.other();
        Result<SettlementTerms, SettlementTerms.TermFailure> amended = clause.add(base, proposer);
        // A TermFailure from the clause is mapped to the matching SettlementFailure, and the offer
        // is refused before any escrow is held.
        Optional<SettlementFailure> refusal = amended.failure().map(SettlementService::translate);
        if (refusal.isPresent()) {
            return refused(refusal.get());
        }

        // Present here, since every failure has already returned.
        SettlementTerms terms = amended.success().orElseThrow();

        // Money is held at offer time only when the proposer's own side pays and the live terms
        // carried no money before. For example, adding a jail term to an offer that already holds
        // 50 leaves stakesMoney true, but base.hasMoney() is also true, so the 50 is not held a
        // second time.
        boolean stakeNow = terms.stakesMoney(opening.proposer()) && !base.hasMoney();
        if (!stakeNow) {
            return write(opening, terms, stacks, null);
        }

        // The hold runs from the proposer to the other party for the agreed amount. Its id is
        // passed into write so the settlement row records it.
        return escrows.hold(
                EscrowPurpose.SETTLEMENT,
                opening.caseId(),
                opening.proposer(),
                opening.other(),
                terms.amount())
                .thenCompose(held -> held.fold(
                        taken -> write(opening, terms, stacks, taken.id()),
                        why -> {
                            // A failed hold is only logged at debug level. Nothing has been
                            // written, so the refusal needs no cleanup.
                            log.debug(
                                    "the sum offered on %s could not be held: %s"
                                            .formatted(opening.caseId().display(), why));
                            return refused(SettlementFailure.ESCROW_FAILED);
                        }));
    }

    private CompletableFuture<Result<Settlement, SettlementFailure>> write(
            Opening opening, SettlementTerms terms, List<String> stacks, @Nullable Long escrowId) {

        // One instant serves both the stored offer time and the returned Settlement.
        Instant now = clock.instant();

        /*
         * One transaction, so the terms and the items lodged with them are written together. The
         * escrow is given back below if the write fails.
         */
        return database.transaction(connection -> {
                    // Screening found no live offer, so this write opens a new one. Otherwise it
                    // amends the proposer's own live offer.
                    Optional<Settlement> open = opening.live();
                    if (open.isEmpty()) {
                        // screen() saw no live offer, but another party may have filed one since.
                        if (settlements.findLive(connection, opening.caseId()).isPresent()) {
                            return SettlementService.<Settlement>err(SettlementFailure.ALREADY_LIVE);
                        }
                        // escrowId is null when nothing was held for this offer.
                        long id = settlements.insert(
                                connection, opening.caseId(), opening.proposer(), terms, escrowId, now);
                        lodge(connection, id, stacks, opening.proposer());
                        // The returned offer is built from the same values passed to insert, with
                        // owed 0 and state OFFERED, so the row need not be read back.
                        return Result.<Settlement, SettlementFailure>ok(new Settlement(
                                id,
                                opening.caseId(),
                                opening.proposer(),
                                terms,
                                0,
                                escrowId,
                                SettlementState.OFFERED,
                                now,
                                null,
                                null,
                                null));
                    }

                    Settlement live = open.get();
                    // Any count other than 1 means the row changed after screening, for example
                    // because it was accepted or withdrawn in between.
                    if (settlements.amend(connection, live.id(), terms) != 1) {
                        return SettlementService.<Settlement>err(SettlementFailure.WRONG_STATE);
                    }
                    // Only a hold taken by this call is recorded. An amendment that holds nothing
                    // keeps the earlier escrow id on the row.
                    if (escrowId != null) {
                        settlements.stake(connection, live.id(), SettlementState.OFFERED, escrowId, 0);
                    }
                    // New items are appended after any already lodged, so both this write and the
                    // offer's earlier items stay in order.
                    lodge(connection, live.id(), stacks, opening.proposer());
                    // The returned offer keeps the live offer's owed figure and, when escrowId is
                    // non-null, takes the new escrow id.
                    return Result.<Settlement, SettlementFailure>ok(live.carrying(terms).staked(escrowId, live.owed()));
                })
                .handle((result, error) -> error == null
                        ? Objects.requireNonNull(result, "result")
                        : SettlementService.<Settlement>err(fault("record an offer on %s".formatted(opening.caseId()), error)))
                .thenCompose(result -> undoStake(result, escrowId))
                .thenCompose(result -> announce(result, opening));
    }

    /**
     * Writes each item at consecutive positions starting from nextPosition. For example, if
     * nextPosition returns 3, two items go to positions 3 and 4. An empty list returns before any
     * query.
     */
    private void lodge(Connection connection, long settlementId, List<String> stacks, UUID by) throws SQLException {
        if (stacks.isEmpty()) {
            return;
        }
        int position = deposits.nextPosition(connection, settlementId);
        for (String data : stacks) {
            deposits.insert(connection, settlementId, position++, data, by);
        }
    }

    /**
     * Runs after every offer write. It acts only when the write failed after this call had taken a
     * hold, for example on ALREADY_LIVE, WRONG_STATE or STORAGE_ERROR.
     */
    private CompletableFuture<Result<Settlement, SettlementFailure>> undoStake(
            Result<Settlement, SettlementFailure> result, @Nullable Long escrowId) {
        if (result.isOk() || escrowId == null) {
            return CompletableFuture.completedFuture(result);
        }

        // A stake that cannot be given back is reported as an escrow failure.
        return escrows.refund(escrowId).thenApply(refunded -> {
            Optional<EscrowFailure> why = refunded.failure();
            if (why.isPresent()) {
                log.severe("settlement escrow %s could not be given back after an offer that would not write: %s"
                        .formatted(escrowId, why.get()));
                return SettlementService.<Settlement>err(SettlementFailure.ESCROW_FAILED);
            }
            return result;
        });
    }

    /**
     * Only the proposer, in person or through counsel, may end an OFFERED deal as WITHDRAWN. Any
     * stake is refunded by kill.
     */
    public CompletableFuture<Result<Settlement, SettlementFailure>> withdraw(CaseId caseId, UUID proposer) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(proposer, "proposer");
        return kill(caseId, proposer, SettlementState.OFFERED, SettlementState.WITHDRAWN, Role.PROPOSER)
                .thenApply(result -> result.map(Ended::settlement));
    }

    /**
     * Only the side opposite the proposer may end an OFFERED deal as REFUSED.
     */
    public CompletableFuture<Result<Settlement, SettlementFailure>> refuse(CaseId caseId, UUID responder) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(responder, "responder");
        return kill(caseId, responder, SettlementState.OFFERED, SettlementState.REFUSED, Role.OTHER_PARTY)
                .thenApply(result -> result.map(Ended::settlement));
    }

    /**
     * The other party accepts the offer, handing over any items it demands. Money the acceptor
     * owes is staked, or recorded as a debt if it cannot be held.
     */
    public CompletableFuture<Result<Acceptance, SettlementFailure>> accept(
            CaseId caseId, UUID responder, List<String> items) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(responder, "responder");
        Objects.requireNonNull(items, "items");

        // Copied up front for the same reason as in put: the items lodged are those passed at call
        // time.
        List<String> stacks = List.copyOf(items);

        // Reads the live offer as the other party and, while the case is still pre-trial, stakes
        // and records the acceptance. The result is turned into an Acceptance only on success.
        return read(caseId, responder, SettlementState.OFFERED, Role.OTHER_PARTY, true,
                        "accept the offer on %s".formatted(caseId))
                .thenCompose(standing -> standing.fold(
                        found -> stakeThenAgree(found, stacks),
                        SettlementService::<Agreement>refused))
                .thenApply(result -> {
                    // Notices go out only for a successful acceptance, after its transaction and
                    // any escrow refund have completed.
                    result.success().ifPresent(this::announceAcceptance);
                    return result.map(agreement ->
                            new Acceptance(agreement.settlement(), agreement.judge()));
                });
    }

    private CompletableFuture<Result<Agreement, SettlementFailure>> stakeThenAgree(
            Standing found, List<String> stacks) {

        Settlement offer = found.settlement();
        SettlementTerms terms = offer.terms();

        // Handing over items, or accepting an offer that demands them, must be done by the party
        // in person, not by counsel.
        if ((terms.demandsItems() || !stacks.isEmpty()) && !found.actedInPerson()) {
            return refused(SettlementFailure.PROPERTY_IS_THE_PARTYS);
        }
        // Fewer items than demanded are refused. For example, demanding 3 and receiving 2 fails,
        // while handing over 4 is accepted and all 4 are lodged.
        if (stacks.size() < terms.itemsDemanded()) {
            return refused(SettlementFailure.NOT_ENOUGH_ITEMS);
        }

        // When the acceptor does not pay, nothing is held and no debt is recorded.
        if (!terms.stakesMoney(found.other())) {
            return agree(found, stacks, null, 0);
        }

        // The hold runs from the acceptor to the proposer. If it fails, the acceptance still goes
        // ahead, with the full amount recorded as owed.
        return escrows.hold(
                EscrowPurpose.SETTLEMENT, offer.caseId(), found.other(), offer.proposer(), terms.amount())
                .thenCompose(held -> held.fold(
                        taken -> agree(found, stacks, taken.id(), 0),
                        why -> {
                            // The acceptor cannot stake the sum: it is recorded as owed on the
                            // settlement and collected when the judge ratifies.
                            log.debug(
                                    "case %s: the acceptor could not stake the agreed sum (%s); it stands as a debt"
                                            .formatted(offer.caseId().display(), why));
                            return agree(found, stacks, null, terms.amount());
                        }));
    }

    /**
     * Marks the offer accepted and records the acceptor's stake or debt and items in one
     * transaction. If that fails, any hold taken by stakeThenAgree is refunded.
     */
    private CompletableFuture<Result<Agreement, SettlementFailure>> agree(
            Standing found, List<String> stacks, @Nullable Long escrowId, double owed) {

        Instant now = clock.instant();
        Settlement offer = found.settlement();

        return database.transaction(connection -> {
                    // The offer must still carry the terms the acceptor read. An amendment made
                    // since then gives WRONG_STATE.
                    Optional<Settlement> current = settlements.findLive(connection, offer.caseId());
                    // The offer is compared by id and by terms, so an acceptance made against
                    // terms the proposer has since amended is rejected, not silently applied.
                    if (current.isEmpty()
                            || current.get().id() != offer.id()
                            || !Objects.equals(current.get().terms(), offer.terms())) {
                        return SettlementService.<Agreement>err(SettlementFailure.WRONG_STATE);
                    }
                    // Moves OFFERED to ACCEPTED with the answer time set and the ruling fields
                    // left null. A row count other than 1 means another call got there first.
                    if (settlements.resolve(
                                    connection,
                                    offer.id(),
                                    SettlementState.OFFERED,
                                    SettlementState.ACCEPTED,
                                    now, null, null)
                            != 1) {
                        return SettlementService.<Agreement>err(SettlementFailure.WRONG_STATE);
                    }

                    // The stake or debt is recorded only when the acceptor is the payer. Either
                    // escrowId is set with owed 0, or escrowId is null with owed equal to the
                    // amount.
                    if (offer.terms().stakesMoney(found.other())) {
                        settlements.stake(
                                connection, offer.id(), SettlementState.ACCEPTED, escrowId, owed);
                    }
                    // The acceptor's items are lodged under the acceptor's id, so ratification can
                    // tell them apart from the proposer's.
                    lodge(connection, offer.id(), stacks, found.other());

                    Settlement agreed = offer.answeredAt(SettlementState.ACCEPTED, now);
                    if (offer.terms().stakesMoney(found.other())) {
                        agreed = agreed.staked(escrowId, owed);
                    }
                    // The judge comes from the case as read before this transaction. The item
                    // count is not used by the acceptance notices.
                    return Result.<Agreement, SettlementFailure>ok(new Agreement(
                            agreed, found.other(), found.actor(), found.courtCase().judgeId(), stacks.size()));
                })
                .handle((result, error) -> error == null
                        ? Objects.requireNonNull(result, "result")
                        : SettlementService.<Agreement>err(fault("accept the offer on %s".formatted(offer.caseId()), error)))
                .thenCompose(result -> undoAcceptance(result, escrowId));
    }

    /**
     * Mirrors undoStake for acceptances. On the debt path escrowId is null, so a failed acceptance
     * there has nothing to refund.
     */
    private CompletableFuture<Result<Agreement, SettlementFailure>> undoAcceptance(
            Result<Agreement, SettlementFailure> result, @Nullable Long escrowId) {
        if (result.isOk() || escrowId == null) {
            return CompletableFuture.completedFuture(result);
        }
        return escrows.refund(escrowId).thenApply(refunded -> {
            Optional<EscrowFailure> why = refunded.failure();
            if (why.isPresent()) {
                log.severe("settlement escrow %s could not be given back after an acceptance that would not write: %s"
                        .formatted(escrowId, why.get()));
                return SettlementService.<Agreement>err(SettlementFailure.ESCROW_FAILED);
            }
            return result;
        });
    }

    /**
     * The assigned judge ratifies an accepted deal. The recorded goods pass between the parties,
     * the escrow pays out, any agreed term is served, and the case is archived.
     */
    public CompletableFuture<Result<Settlement, SettlementFailure>> ratify(CaseId caseId, UUID judge) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(judge, "judge");

        // Only the seated judge may act, only on an ACCEPTED offer and only while the case is
        // pre-trial. carryOut runs only after sign has committed.
        return read(caseId, judge, SettlementState.ACCEPTED, Role.JUDGE, true,
                        "ratify the offer on %s".formatted(caseId))
                .thenCompose(standing -> standing.fold(
                        found -> sign(found, judge),
                        SettlementService::<Signed>refused))
                .thenCompose(signed -> signed.fold(
                        this::carryOut,
                        SettlementService::<Settlement>refused));
    }

    /**
     * Flip the deal to ratified and move the recorded property between the parties, inside the same
     * transaction, so the items pass over together with the ratification.
     */
    private CompletableFuture<Result<Signed, SettlementFailure>> sign(Standing found, UUID judgeId) {
        // Flips ACCEPTED to RATIFIED with the ruling time and judge set, and makes the lodged
        // items over between the parties in the same transaction.
        Instant now = clock.instant();
        Settlement agreed = found.settlement();

        return database.transaction(connection -> {
                    if (settlements.resolve(
                                    connection,
                                    agreed.id(),
                                    SettlementState.ACCEPTED,
                                    SettlementState.RATIFIED,
                                    null, now, judgeId)
                            != 1) {
                        return Result.<Signed, SettlementFailure>err(SettlementFailure.WRONG_STATE);
                    }
                    // The first count covers the proposer's items passing to the other party, and
                    // the second the reverse. Both feed only the ratification notice.
                    int toOther = deposits.makeOverFrom(
                            connection, agreed.id(), agreed.proposer(), found.other());
                    int toProposer = deposits.makeOverFrom(
                            connection, agreed.id(), found.other(), agreed.proposer());
                    // The other party is carried as beneficiary, and carryOut relies on that when
                    // collecting a debt.
                    return Result.<Signed, SettlementFailure>ok(new Signed(
                            agreed.ruledAt(SettlementState.RATIFIED, now, judgeId),
                            found.other(),
                            toOther,
                            toProposer));
                })
                .handle((result, error) -> error == null
                        ? Objects.requireNonNull(result, "result")
                        : SettlementService.<Signed>err(fault("ratify the offer on %s".formatted(agreed.caseId()), error)));
    }

    /**
     * The assigned judge denies an accepted deal, with a reason. The stake is given back and the
     * lodged items are returned to their depositors.
     */
    public CompletableFuture<Result<Settlement, SettlementFailure>> deny(
            CaseId caseId, UUID judge, String reason) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(judge, "judge");
        Objects.requireNonNull(reason, "reason");
        // A blank reason is refused before any storage work, so every denial notice carries a
        // reason.
        if (reason.isBlank()) {
            return refused(SettlementFailure.BLANK_REASON);
        }

        // A denial ends the deal through the same path as withdraw and refuse, returning items and
        // refunding the stake. The reasoned notice is sent here because announceDeath skips DENIED
        // deals.
        return kill(caseId, judge, SettlementState.ACCEPTED, SettlementState.DENIED, Role.JUDGE)
                .thenApply(result -> {
                    result.success().ifPresent(ended -> notices.tell(
                            List.of(ended.settlement().proposer(), ended.other()),
                            "deal.denied-notice",
                            Placeholders.of("case", caseId.display()).with("reason", reason)));
                    return result.map(Ended::settlement);
                });
    }

    /** Property recorded as owed to the player — see {@link OwedItems}. */
    @Override
    public CompletableFuture<List<OwedStack>> owedTo(UUID player) {
        // Each owed row becomes an OwedStack holding only its id and item data. Which rows count
        // as owed is decided by findOwedTo.
        Objects.requireNonNull(player, "player");
        return database.query(connection -> deposits.findOwedTo(connection, player))
                .thenApply(owed -> owed.stream()
                        .map(item -> new OwedStack(item.id(), item.data()))
                        .toList());
    }

    /** Stamps the given items as delivered; returns how many rows were stamped. */
    @Override
    public CompletableFuture<Integer> markDelivered(List<Long> ids) {
        Objects.requireNonNull(ids, "ids");
        List<Long> delivered = List.copyOf(ids);
        // One instant stamps every id in the batch.
        Instant now = clock.instant();
        // All ids are stamped in one transaction. The total adds up the DAO's row counts, so an id
        // it stamps no row for adds 0.
        return database.transaction(connection -> {
            int stamped = 0;
            for (Long id : delivered) {
                stamped += deposits.markDelivered(connection, id, now);
            }
            return stamped;
        });
    }

    /**
     * Everything after the ratification commits: the sum moves, the debt is taken, the term is
     * served, the case ends. None of it unwinds what has been signed — a failure is logged for an
     * operator rather than rolled back.
     */
    private CompletableFuture<Result<Settlement, SettlementFailure>> carryOut(Signed signed) {
        // Runs only after sign has committed. The result is ok(deal) once archiving completes,
        // whatever the earlier steps reported, since each of them logs its own failure.
        Settlement deal = signed.settlement();

        // The order is fixed: the staked sum is paid out, any debt is collected, the term is
        // served, and then the case is archived.
        return payOver(deal)
                .thenCompose(ignored -> collectTheDebt(deal, signed.beneficiary()))
                .thenCompose(ignored -> serveTime(deal))
                .thenCompose(ignored -> closures.archiveAndRefund(deal.caseId(), ARCHIVE_REASON))
                .thenApply(archived -> {
                    // A failed archive is logged as severe for an operator. The ratification
                    // notice is still sent and success is still returned.
                    archived.failure().ifPresent(why -> log.severe(
                            "case %s: the settlement was ratified but the case would not close (%s); it must be dismissed by hand"
                                    .formatted(deal.caseId().display(), why)));
                    announceRatification(signed);
                    return Result.<Settlement, SettlementFailure>ok(deal);
                });
    }

    /** Releases the staked sum, if any. */
    private CompletableFuture<Void> payOver(Settlement deal) {
        // An offer with no escrow (no money, or a debt still unpaid) skips the payout.
        Optional<Long> staked = deal.escrow();
        if (staked.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        return escrows.release(staked.get())
                .thenAccept(paid -> paid.failure()
                        .ifPresent(why -> log.severe(
                                "case %s: settlement escrow %s was ratified but would not pay out (%s)"
                                        .formatted(deal.caseId().display(), staked.get(), why))));
    }

    /**
     * Collects a debt recorded at acceptance from the party that agreed to pay it and pays it to
     * the other party. If the payer still cannot pay, the debt stays on the settlement row and is
     * logged for an operator.
     */
    private CompletableFuture<Void> collectTheDebt(Settlement deal, UUID acceptorId) {
        // Only deals with an owed figure go on to collection. In this service, owed is set only
        // when an acceptor's hold failed in stakeThenAgree.
        if (!deal.inDebt()) {
            return CompletableFuture.completedFuture(null);
        }
        UUID payer = deal.terms().paidBy().orElseThrow();
        // For example, if the defendant accepted an offer they pay and could not stake 100, the
        // payer is the defendant and the beneficiary is the proposing plaintiff.
        UUID beneficiary = payer.equals(acceptorId) ? deal.proposer() : acceptorId;

        // The debt is moved by holding it and then releasing it at once. If the hold fails,
        // nothing moves and the owed figure stays on the row.
        return escrows.hold(
                        EscrowPurpose.SETTLEMENT, deal.caseId(), payer, beneficiary, deal.owed())
                .thenCompose(held -> held.fold(
                        taken -> escrows.release(taken.id()).thenCompose(paid -> {
                            Optional<EscrowFailure> why = paid.failure();
                            if (why.isPresent()) {
                                log.severe(
                                        "case %s: the debt of %s was taken but would not pay out (%s)"
                                                .formatted(deal.caseId().display(), Money.format(deal.owed()), why.get()));
                                return CompletableFuture.<Void>completedFuture(null);
                            }
                            // The row's owed figure is cleared only after the payout succeeded. A
                            // failed release leaves the row still saying the sum is owed.
                            return forgive(deal);
                        }),
                        why -> {
                            log.severe(
                                    "case %s: %s agreed to pay %s and still cannot (%s); the debt stands on the settlement row"
                                            .formatted(deal.caseId().display(), payer, Money.format(deal.owed()), why));
                            return CompletableFuture.<Void>completedFuture(null);
                        }));
    }

    /** Clears the owed amount from a deal whose debt has been paid out. */
    private CompletableFuture<Void> forgive(Settlement deal) {
        // Sets owed to 0 while keeping the deal's escrow id. Any storage error is logged as severe
        // and swallowed, so carryOut continues.
        return database.transaction(connection ->
                        settlements.stake(connection, deal.id(), SettlementState.RATIFIED, deal.escrowId(), 0))
                .handle((rows, error) -> {
                    if (error != null) {
                        log.severe(
                                "case %s: a settlement debt was collected but the row still says it is owed"
                                        .formatted(deal.caseId().display()),
                                error);
                    }
                    return null;
                });
    }

    /** Sends the agreed party to serve. Failure leaves the settlement intact, warned rather than silent. */
    private CompletableFuture<Void> serveTime(Settlement deal) {
        // Deals with no agreed jail term skip this step.
        Optional<UUID> serving = deal.terms().servedBy();
        if (serving.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        UUID inmate = serving.get();
        // The party serves the deal's jail term under this case. A refusal is logged as a warning
        // and the ratification stands.
        return jail.jail(inmate, deal.jailTerm(), deal.caseId())
                .thenCompose(outcome -> {
                    Optional<JailFailure> refused = outcome.failure();
                    if (refused.isPresent()) {
                        log.warn("case %s: the agreed term could not be served (%s); the settlement stands"
                                .formatted(deal.caseId().display(), refused.get()));
                        return CompletableFuture.completedFuture(null);
                    }
                    // Once the term has begun, the bar is told of it.
                    return discipline.onJailed(inmate, deal.jailTerm(), deal.caseId())
                            .thenAccept(suspended -> suspended.failure().ifPresent(why ->
                                    log.warn("case %s: %s began an agreed term but the bar was not told (%s)"
                                            .formatted(deal.caseId().display(), inmate, why))));
                });
    }

    /**
     * Shared by withdraw, refuse and deny. preTrialOnly is false, so an offer can still be ended
     * after the case moves past pre-trial. The stake is refunded after the row ends, and a death
     * notice follows only if that refund succeeded.
     */
    private CompletableFuture<Result<Ended, SettlementFailure>> kill(
            CaseId caseId, UUID actor, SettlementState expected, SettlementState ending, Role role) {
        return read(caseId, actor, expected, role, false, "end the offer on %s".formatted(caseId))
                .thenCompose(standing -> standing.fold(
                        found -> bury(found, actor, expected, ending),
                        SettlementService::<Ended>refused))
                .thenCompose(this::giveTheStakeBack)
                .thenApply(result -> {
                    result.success().ifPresent(this::announceDeath);
                    return result;
                });
    }

    private CompletableFuture<Result<Ended, SettlementFailure>> bury(
            Standing found, UUID actor, SettlementState expected, SettlementState ending) {

        Instant now = clock.instant();
        // Only a denial is a bench act. That choice decides whether the answer time, or the ruling
        // time and judge id, are written.
        boolean bench = ending == SettlementState.DENIED;
        Settlement offer = found.settlement();

        // Items are given back in the same transaction that ends the offer.
        return database.transaction(connection -> {
                    // The transition is conditional on the expected state, so only one of two
                    // racing calls (for example a withdraw and an accept) can end the offer.
                    if (settlements.resolve(
                                    connection,
                                    offer.id(),
                                    expected,
                                    ending,
                                    bench ? null : now,
                                    bench ? now : null,
                                    bench ? actor : null)
                            != 1) {
                        return SettlementService.<Ended>err(SettlementFailure.WRONG_STATE);
                    }
                    // Lodged items are returned in the same transaction that ends the offer, so an
                    // offer never ends with its items still held.
                    deposits.returnToDepositors(connection, offer.id());
                    Settlement dead = bench
                            ? offer.ruledAt(ending, now, actor)
                            : offer.answeredAt(ending, now);
                    return Result.<Ended, SettlementFailure>ok(new Ended(dead, found.other()));
                })
                .handle((result, error) -> error == null
                        ? Objects.requireNonNull(result, "result")
                        : SettlementService.<Ended>err(fault("end the offer on %s".formatted(offer.caseId()), error)));
    }

    /**
     * Runs stand in a read query. An exception is logged with the given description and becomes
     * STORAGE_ERROR.
     */
    private CompletableFuture<Result<Standing, SettlementFailure>> read(
            CaseId caseId, UUID actor, SettlementState expected, Role role, boolean preTrialOnly, String what) {
        return database.query(connection -> stand(connection, caseId, actor, expected, role, preTrialOnly))
                .handle((standing, error) -> error == null
                        ? Objects.requireNonNull(standing, "standing")
                        : SettlementService.<Standing>err(fault(what, error)));
    }

    /** Refunds the stake of an offer that has ended, if it had one. */
    private CompletableFuture<Result<Ended, SettlementFailure>> giveTheStakeBack(
            Result<Ended, SettlementFailure> ended) {
        // Failures pass through unchanged, as do ended offers with no escrow.
        Optional<Ended> dead = ended.success();
        if (dead.isEmpty()) {
            return CompletableFuture.completedFuture(ended);
        }
        Settlement offer = dead.get().settlement();
        Optional<Long> staked = offer.escrow();
        if (staked.isEmpty()) {
            return CompletableFuture.completedFuture(ended);
        }
        // If the refund fails, the row stays ended but the caller gets ESCROW_FAILED. The death or
        // denial notice is then skipped, because both are sent only on success.
        return escrows.refund(staked.get()).thenApply(refunded -> {
            Optional<EscrowFailure> why = refunded.failure();
            if (why.isPresent()) {
                log.severe("case %s: the offer ended but settlement escrow %s could not be given back (%s)"
                        .formatted(offer.caseId().display(), staked.get(), why.get()));
                return SettlementService.<Ended>err(SettlementFailure.ESCROW_FAILED);
            }
            return ended;
        });
    }

    // ------------------------------------------------------------------
    //  Screening
    // ------------------------------------------------------------------

    private enum Role {
        /** Only the proposer: withdrawing the offer. */
        PROPOSER,
        /** Only the other party: answering the offer. */
        OTHER_PARTY,
        /** Only the judge assigned to the case. */
        JUDGE
    }

    /** One clause added to the terms of an offer. */
    @FunctionalInterface
    private interface Clause {
        /**
         * The UUID is the party the clause binds, chosen by compose: the payer for money and the
         * one serving for time. Goods and demand clauses ignore it.
         */
        Result<SettlementTerms, SettlementTerms.TermFailure> add(SettlementTerms existing, UUID proposer);
    }

    /** A party's standing to compose an offer, with the live offer if there is one. */
    private record Opening(
            CaseId caseId, UUID proposer, UUID actor, UUID other, Optional<Settlement> live) {

        /** The live offer's terms, or none. */
        SettlementTerms terms() {
            // With no live offer, clauses start from SettlementTerms.NONE.
            return live.map(Settlement::terms).orElse(SettlementTerms.NONE);
        }

        /**
         * True when the actor is the proposing party themselves rather than someone acting for
         * them.
         */
        boolean actedInPerson() {
            return proposer.equals(actor);
        }
    }

    /**
     * other is always the side opposite the offer's proposer, whoever the actor is.
     */
    private record Standing(Settlement settlement, CourtCase courtCase, UUID other, UUID actor) {

        boolean actedInPerson() {
            // Used for the other party's acts: true only when that party acts in person.
            return other.equals(actor);
        }
    }

    private record Agreement(
            Settlement settlement, UUID other, UUID actor, Optional<UUID> judge, int stacks) {}

    /**
     * toOther counts the proposer's items passed to the beneficiary, and toProposer counts the
     * reverse.
     */
    private record Signed(Settlement settlement, UUID beneficiary, int toOther, int toProposer) {}

    private record Ended(Settlement settlement, UUID other) {}

    /** Checks that the actor may put terms to an offer on the case. */
    private Result<Opening, SettlementFailure> screen(Connection connection, CaseId caseId, UUID actor)
            throws SQLException {

        // Every rejection here is returned as a value, never thrown. Only an SQLException
        // propagates, and it ends up as STORAGE_ERROR.
        Optional<CourtCase> found = cases.find(connection, caseId);
        if (found.isEmpty()) {
            return Result.err(SettlementFailure.CASE_NOT_FOUND);
        }
        CourtCase courtCase = found.get();

        // When the actor stands for neither side of this case, the result is NOT_A_PARTY.
        Optional<UUID> bound = standing.principalOf(connection, courtCase, actor);
        if (bound.isEmpty()) {
            return Result.err(SettlementFailure.NOT_A_PARTY);
        }
        UUID proposer = bound.get();

        // The party check runs before the stage check, so a stranger sees NOT_A_PARTY even on a
        // case past pre-trial.
        if (!isPreTrial(courtCase)) {
            return Result.err(SettlementFailure.CASE_TOO_LATE);
        }
        Optional<Settlement> live = settlements.findLive(connection, caseId);
        // Only the proposer's own OFFERED offer may be amended. An offer by the other side, or one
        // already accepted, blocks a new one with ALREADY_LIVE.
        if (live.isPresent()
                && (live.get().state() != SettlementState.OFFERED
                        || !live.get().proposer().equals(proposer))) {
            return Result.err(SettlementFailure.ALREADY_LIVE);
        }

        // The opponent is worked out from the party, not the actor, so counsel's offers name the
        // right opposite side.
        return Result.ok(new Opening(caseId, proposer, actor, opponentOf(courtCase, proposer), live));
    }

    private Result<Standing, SettlementFailure> stand(
            Connection connection, CaseId caseId, UUID actor, SettlementState expected, Role role, boolean preTrialOnly)
            throws SQLException {

        Optional<CourtCase> found = cases.find(connection, caseId);
        if (found.isEmpty()) {
            return Result.err(SettlementFailure.CASE_NOT_FOUND);
        }
        CourtCase courtCase = found.get();

        // Only the single live settlement of the case is considered. The state check below then
        // makes sure the caller acts on the stage it expects.
        Optional<Settlement> live = settlements.findLive(connection, caseId);
        if (live.isEmpty()) {
            return Result.err(SettlementFailure.NOT_FOUND);
        }
        Settlement offer = live.get();

        if (offer.state() != expected) {
            return Result.err(SettlementFailure.WRONG_STATE);
        }

        // A judge is matched on the case's judge id, so no party lookup is made for them.
        Optional<UUID> bound = role == Role.JUDGE ? Optional.empty() : standing.principalOf(connection, courtCase, actor);
        Optional<SettlementFailure> refusal = entitlement(courtCase, offer, actor, bound, role);
        if (refusal.isPresent()) {
            return Result.err(refusal.get());
        }

        // Checked after entitlement, so an unauthorised actor sees the entitlement refusal rather
        // than CASE_TOO_LATE.
        if (preTrialOnly && !isPreTrial(courtCase)) {
            return Result.err(SettlementFailure.CASE_TOO_LATE);
        }

        return Result.ok(
                new Standing(offer, courtCase, opponentOf(courtCase, offer.proposer()), actor));
    }

    /** The refusal that plainly names what is missing, or nothing when the decision may be made. */
    private static Optional<SettlementFailure> entitlement(
            CourtCase courtCase, Settlement offer, UUID actor, Optional<UUID> bound, Role role) {
        return switch (role) {
            // The bound party must be the proposer. An empty binding also fails.
            case PROPOSER ->
                    bound.filter(offer.proposer()::equals).isPresent()
                            ? Optional.empty()
                            : Optional.of(SettlementFailure.NOT_THE_PROPOSER);
            // The bound party must exist and be anyone but the proposer.
            case OTHER_PARTY ->
                    bound.filter(party -> !offer.proposer().equals(party)).isPresent()
                            ? Optional.empty()
                            : Optional.of(SettlementFailure.NOT_THE_OTHER_PARTY);
            case JUDGE -> judgeRefusal(courtCase, actor);
        };
    }

    /** The refusal that names what is missing from the bench, or nothing if the actor is the seated judge. */
    private static Optional<SettlementFailure> judgeRefusal(CourtCase courtCase, UUID actor) {
        // A case with no judge refuses with NO_JUDGE_ASSIGNED rather than NOT_THE_JUDGE, so the
        // refusal names what is missing.
        Optional<UUID> seated = courtCase.judgeId();
        if (seated.isEmpty()) {
            return Optional.of(SettlementFailure.NO_JUDGE_ASSIGNED);
        }
        return seated.get().equals(actor) ? Optional.empty() : Optional.of(SettlementFailure.NOT_THE_JUDGE);
    }

    /** Settlements may only be made while the case is open or scheduled. */
    private static boolean isPreTrial(CourtCase courtCase) {
        // Cases in any state other than OPEN or SCHEDULED are too late.
        return courtCase.state() == CaseState.OPEN || courtCase.state() == CaseState.SCHEDULED;
    }

    /** The other party to a case. */
    private static UUID opponentOf(CourtCase courtCase, UUID proposer) {
        // Returns the plaintiff for any id that is not the plaintiff, so it expects the id to be
        // one of the two parties.
        return courtCase.plaintiff().equals(proposer) ? courtCase.defendant() : courtCase.plaintiff();
    }

    private static SettlementFailure translate(SettlementTerms.TermFailure failure) {
        // The switch has no default, so adding a TermFailure constant fails to compile until it is
        // mapped here.
        return switch (failure) {
            case ALREADY_SET -> SettlementFailure.TERM_ALREADY_SET;
            case INVALID_AMOUNT -> SettlementFailure.INVALID_AMOUNT;
            case INVALID_TERM -> SettlementFailure.INVALID_TERM;
            case INVALID_COUNT -> SettlementFailure.INVALID_COUNT;
        };
    }

    // ------------------------------------------------------------------
    //  Announcement — after commit, never inside a transaction
    // ------------------------------------------------------------------

    private CompletableFuture<Result<Settlement, SettlementFailure>> announce(
            Result<Settlement, SettlementFailure> result, Opening opening) {
        // Failures pass straight through, and only a written offer is announced.
        Optional<Settlement> offer = result.success();
        if (offer.isEmpty()) {
            return CompletableFuture.completedFuture(result);
        }
        Settlement live = offer.get();

        // The lodged items are read back to count each side's share for the terms notice.
        return database.query(connection -> deposits.findBySettlement(connection, live.id()))
                .handle((lodged, error) -> {
                    // If the items cannot be read, a warning is logged and the offer is still
                    // reported as filed, since it has already been written.
                    if (error != null) {
                        log.warn(
                                "case %s: terms were filed but the other party could not be told what they say"
                                        .formatted(live.caseId().display()));
                        return result;
                    }

                    // The other party is told an offer stands, whoever sent it.
                    notices.tell(
                            opening.other(),
                            "deal.offered-notice",
                            Placeholders.of("case", opening.caseId().display())
                                    .with("player", notices.nameOf(opening.proposer())));

                    // When counsel composed the offer, told also notifies the proposer, as well as
                    // choosing the audience.
                    List<UUID> audience = told(opening);
                    // For example, if the proposer has lodged 2 items and the other party none,
                    // the notice shows 2 from the proposer, followed by the demand line if one is
                    // set.
                    tellTerms(
                            audience,
                            live,
                            opening.other(),
                            staked(Objects.requireNonNull(lodged, "lodged"), live.proposer()),
                            staked(lodged, opening.other()));
                    return result;
                });
    }

    /**
     * Who is told what the offer consists of. When counsel acts for the proposer, the proposer is
     * told as well.
     */
    private List<UUID> told(Opening opening) {
        // Only the other party hears the terms when the proposer acted in person.
        if (opening.actedInPerson()) {
            return List.of(opening.other());
        }
        notices.tell(
                opening.proposer(),
                "deal.by-counsel",
                Placeholders.of("case", opening.caseId().display())
                        .with("player", notices.nameOf(opening.actor())));
        return List.of(opening.other(), opening.proposer());
    }

    /**
     * Counts the lodged items staked by one party. For example, rows staked by A, A and B give 2
     * for A.
     */
    private static int staked(List<SettlementItem> lodged, UUID by) {
        return (int) lodged.stream()
                .filter(item -> by.equals(item.stakedBy()))
                .count();
    }

    /** Tells the audience each term of the deal: money, jail time and items. */
    private void tellTerms(List<UUID> audience, Settlement deal, UUID other, int fromProposer, int fromOther) {
        SettlementTerms terms = deal.terms();

        // Each clause produces its own notice, and clauses that are not set produce none.
        terms.paidBy().ifPresent(payer -> notices.tell(
                audience,
                "deal.terms.money",
                Placeholders.of("player", notices.nameOf(payer))
                        .with("amount", Money.format(terms.amount()))));

        terms.servedBy().ifPresent(inmate -> notices.tell(
                audience,
                "deal.terms.jail",
                Placeholders.of("player", notices.nameOf(inmate))
                        .with("duration", Durations.formatCompact(terms.jailTerm()))));

        if (fromProposer > 0) {
            notices.tell(
                    audience,
                    "deal.terms.items",
                    Placeholders.of("player", notices.nameOf(deal.proposer()))
                            .with("count", fromProposer));
        }
        // Items the other party has already lodged are shown in place of the demand, so one item
        // line at most is sent for that side.
        if (fromOther > 0) {
            notices.tell(
                    audience,
                    "deal.terms.items",
                    Placeholders.of("player", notices.nameOf(other)).with("count", fromOther));
        } else if (terms.demandsItems()) {
            notices.tell(
                    audience,
                    "deal.terms.items-demanded",
                    Placeholders.of("player", notices.nameOf(other)).with("count", terms.itemsDemanded()));
        }
    }

    private void announceAcceptance(Agreement agreement) {
        Settlement deal = agreement.settlement();
        String number = deal.caseId().display();

        // A party whose counsel accepted on their behalf is told so.
        if (!agreement.other().equals(agreement.actor())) {
            notices.tell(
                    agreement.other(),
                    "deal.by-counsel",
                    Placeholders.of("case", number).with("player", notices.nameOf(agreement.actor())));
        }

        notices.tell(
                deal.proposer(),
                "deal.accepted-notice",
                Placeholders.of("case", number).with("player", notices.nameOf(agreement.other())));

        // Both sides are told of a debt recorded because the acceptor's hold failed.
        if (deal.inDebt()) {
            notices.tell(
                    List.of(deal.proposer(), agreement.other()),
                    "deal.debt-notice",
                    Placeholders.of("case", number)
                            .with("player", notices.nameOf(agreement.other()))
                            .with("amount", Money.format(deal.owed())));
        }

        // With a judge seated, the proposer and judge are told the deal awaits ratification.
        // Otherwise only the proposer is told it awaits a judge.
        agreement.judge().ifPresentOrElse(
                judge -> notices.tell(
                        List.of(deal.proposer(), judge),
                        "deal.awaiting-ratification",
                        Placeholders.of("case", number).with("judge", notices.nameOf(judge))),
                () -> notices.tell(
                        List.of(deal.proposer()), "deal.awaiting-judge", Placeholders.of("case", number)));
    }

    private void announceDeath(Ended ended) {
        Settlement dead = ended.settlement();
        if (dead.state() == SettlementState.DENIED) {
            return; // the bench refusal is announced, with its reason, by deny()
        }

        // A withdrawal tells the other party and names the proposer, while a refusal tells the
        // proposer and names the other party.
        boolean withdrawn = dead.state() == SettlementState.WITHDRAWN;
        UUID told = withdrawn ? ended.other() : dead.proposer();
        UUID actor = withdrawn ? dead.proposer() : ended.other();

        notices.tell(
                told,
                withdrawn ? "deal.withdrawn-notice" : "deal.refused-notice",
                Placeholders.of("case", dead.caseId().display()).with("player", notices.nameOf(actor)));
    }

    private void announceRatification(Signed signed) {
        Settlement deal = signed.settlement();
        // The beneficiary is the party opposite the proposer, so both sides are told.
        List<UUID> parties = List.of(deal.proposer(), signed.beneficiary());

        notices.tell(parties, "deal.ratified-notice", Placeholders.of("case", deal.caseId().display()));

        // Tell both parties what has just changed hands.
        tellTerms(parties, deal, signed.beneficiary(), signed.toOther(), signed.toProposer());
    }

    // ------------------------------------------------------------------

    private SettlementFailure fault(String doing, Throwable error) {
        log.severe("could not " + doing, error);
        return SettlementFailure.STORAGE_ERROR;
    }

    /*
     * Typed helpers, so a failure fits the success type it stands in for where inference alone
     * would not find it.
     */
    private static <T> Result<T, SettlementFailure> err(SettlementFailure failure) {
        return Result.err(failure);
    }

    /**
     * Completes at once, with no storage or escrow work.
     */
    private static <T> CompletableFuture<Result<T, SettlementFailure>> refused(SettlementFailure failure) {
        return CompletableFuture.completedFuture(Result.err(failure));
    }
}

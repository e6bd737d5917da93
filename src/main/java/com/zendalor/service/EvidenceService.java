package com.zendalor.service;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Evidence;
import com.zendalor.domain.model.EvidenceItem;
import com.zendalor.domain.model.EvidenceStatus;
import com.zendalor.domain.model.Objection;
import com.zendalor.domain.model.ObjectionResolution;
import com.zendalor.domain.rules.Result;
import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.CaseLawyerDao;
import com.zendalor.storage.dao.EvidenceDao;
import com.zendalor.storage.dao.EvidenceItemDao;
import com.zendalor.storage.dao.ObjectionDao;
import com.zendalor.util.Futures;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * The paper trail of a case: what each side has filed, what is standing against it, and how the
 * judge has ruled.
 *
 * <p>A party files evidence for their own side, the other side may object to it, and only the
 * case's judge rules on evidence and objections.
 *
 * <p>{@link CaseClosure}: when a case closes, the items lodged with its evidence are released and
 * their authors are told how many come back.
 */
public final class EvidenceService implements CaseClosure, OwedItems {

    private final Database database;
    private final CaseDao cases;
    private final EvidenceDao evidence;
    private final EvidenceItemDao exhibits;
    private final ObjectionDao objections;
    private final Representation standing;
    private final PluginLog log;
    private final Clock clock;
    private final CourtNotices notices;

    /** How released items reach their owners; set through {@link #deliverThrough}. */
    private volatile @Nullable PropertyHandover handover;

    public EvidenceService(
            Database database,
            CaseDao cases,
            EvidenceDao evidence,
            EvidenceItemDao exhibits,
            ObjectionDao objections,
            CaseLawyerDao retainers,
            PluginLog log,
            Clock clock,
            CourtNotices notices
    ) {
        this.database = Objects.requireNonNull(database, "database");
        this.cases = Objects.requireNonNull(cases, "cases");
        this.evidence = Objects.requireNonNull(evidence, "evidence");
        this.exhibits = Objects.requireNonNull(exhibits, "exhibits");
        this.objections = Objects.requireNonNull(objections, "objections");
        this.standing = new Representation(retainers);
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.notices = Objects.requireNonNull(notices, "notices");
    }

    /**
     * Files a piece of evidence on the author's own side.
     *
     * @param weight how strong the judge should hold it to be; must be finite and not negative
     */
    public CompletableFuture<Result<Evidence, EvidenceFailure>> file(
            CaseId caseId, UUID author, String description, double weight) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(author, "author");
        Objects.requireNonNull(description, "description");

        // Input checks come before any storage work, so a refused call never opens a transaction.
        if (description.isBlank()) {
            return refused(EvidenceFailure.BLANK_DESCRIPTION);
        }
        // NaN and the infinities fail isFinite. -0.0 passes, because -0.0 < 0.0 is false.
        if (!Double.isFinite(weight) || weight < 0.0) {
            return refused(EvidenceFailure.INVALID_WEIGHT);
        }

        return guarded("file evidence in " + caseId, connection -> {
            Optional<CourtCase> found = cases.find(connection, caseId);
            if (found.isEmpty()) {
                return Result.err(EvidenceFailure.CASE_NOT_FOUND);
            }
            CourtCase courtCase = found.get();
            if (courtCase.state().isTerminal()) {
                return Result.err(EvidenceFailure.CASE_CLOSED);
            }

            // Existence and closure are checked first, so a missing or closed case reports that
            // before NOT_A_PARTY.
            Optional<CaseSide> side = standing.sideOf(connection, courtCase, author);
            if (side.isEmpty()) {
                return Result.err(EvidenceFailure.NOT_A_PARTY);
            }

            long id = evidence.insert(connection, caseId, author, side.get(), description, weight, clock.instant());
            return Result.ok(evidence.find(connection, id).orElseThrow());
        });
    }

    /**
     * Files a piece of evidence and lodges the given stacks with it, in order. The side comes from
     * the author's own standing in {@code caseId}, and the judge rules on it like any other.
     *
     * <p>The lodged stacks are given back to the author once the case closes.
     */
    public CompletableFuture<Result<Evidence, EvidenceFailure>> lodge(
            CaseId caseId,
            UUID author,
            String description,
            double weight,
            List<String> stacks
    ) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(author, "author");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(stacks, "stacks");

        if (description.isBlank()) {
            return refused(EvidenceFailure.BLANK_DESCRIPTION);
        }
        if (!Double.isFinite(weight) || weight < 0.0) {
            return refused(EvidenceFailure.INVALID_WEIGHT);
        }
        if (stacks.isEmpty()) {
            return refused(EvidenceFailure.NOTHING_LODGED);
        }
        // Copied before going async, so later changes to the caller's list cannot alter what gets
        // stored.
        List<String> lodged = List.copyOf(stacks);

        return guarded("lodge an exhibit in " + caseId, connection -> {
            Optional<CourtCase> found = cases.find(connection, caseId);
            if (found.isEmpty()) {
                return Result.err(EvidenceFailure.CASE_NOT_FOUND);
            }
            CourtCase courtCase = found.get();
            if (courtCase.state().isTerminal()) {
                return Result.err(EvidenceFailure.CASE_CLOSED);
            }

            Optional<CaseSide> side = standing.sideOf(connection, courtCase, author);
            if (side.isEmpty()) {
                return Result.err(EvidenceFailure.NOT_A_PARTY);
            }

            long id = evidence.insert(connection, caseId, author, side.get(), description, weight, clock.instant());
            // Positions follow list order from 0: three stacks get positions 0, 1 and 2.
            for (int position = 0; position < lodged.size(); position++) {
                exhibits.insert(connection, id, position, lodged.get(position));
            }
            return Result.ok(evidence.find(connection, id).orElseThrow());
        });
    }

    /** The stacks an exhibit lodged, in the order they were put in the form. */
    public CompletableFuture<List<EvidenceItem>> itemsOf(long evidenceId) {
        return database.query(connection -> exhibits.findByEvidence(connection, evidenceId));
    }

    /** How many things each piece of a case's evidence lodged - one query for the whole card. */
    public CompletableFuture<Map<Long, Integer>> lodgedCounts(CaseId caseId) {
        Objects.requireNonNull(caseId, "caseId");
        return database.query(connection -> exhibits.countByCase(connection, caseId));
    }

    /**
     * Releases the stacks lodged in a closed case, tells each author how many come back, and hands
     * them over when a {@link PropertyHandover} is wired in.
     */
    @Override
    public void closed(CaseId caseId, CaseState state) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(state, "state");

        // Returns at once. A failure in releasing or paying out is only logged, and no notice is
        // sent for that case.
        Futures.fireAndForget(
                database.transaction(connection -> release(connection, caseId))
                        .thenAccept(owed -> payOut(caseId, owed)),
                log,
                "the exhibits lodged in " + caseId.display() + " could not be given back");
    }

    /** Releases the case's lodged stacks and counts, per author, how many are owed back. */
    private java.util.Map<UUID, Integer> release(Connection connection, CaseId caseId)
            throws java.sql.SQLException {
        // Nothing was released, for example a case with no lodged stacks, so no notices go out at
        // all.
        if (exhibits.releaseCase(connection, caseId) == 0) {
            return java.util.Map.of();
        }
        java.util.Map<UUID, Integer> owed = new LinkedHashMap<>();
        // Counts are summed per author: one author with exhibits of 2 and 3 stacks gets a single
        // notice with count 5. LinkedHashMap keeps the order of findByCase, so notices go out in
        // that order.
        for (Evidence item : evidence.findByCase(connection, caseId)) {
            int lodged = exhibits.findByEvidence(connection, item.id()).size();
            if (lodged > 0) {
                owed.merge(item.author(), lodged, Integer::sum);
            }
        }
        return owed;
    }

    private void payOut(CaseId caseId, java.util.Map<UUID, Integer> owed) {
        // Read once, so every player in this pass uses the same handover even if deliverThrough
        // runs meanwhile.
        PropertyHandover paying = handover;
        owed.forEach((player, count) -> {
            notices.tell(player, "evidence.lodge.released-notice",
                    Placeholders.of("case", caseId.display()).with("count", count));
            // Without a handover wired in, the notice still goes out but nothing is handed over here.
            if (paying != null) {
                paying.handOver(player);
            }
        });
    }

    /** Sets how released items are handed back to players. */
    public void deliverThrough(PropertyHandover handover) {
        this.handover = Objects.requireNonNull(handover, "handover");
    }

    @Override
    public CompletableFuture<List<OwedStack>> owedTo(UUID player) {
        Objects.requireNonNull(player, "player");
        return database.query(connection -> exhibits.findOwedTo(connection, player))
                .thenApply(owed -> owed.stream()
                        .map(item -> new OwedStack(item.id(), item.data()))
                        .toList());
    }

    @Override
    public CompletableFuture<Integer> markDelivered(List<Long> ids) {
        Objects.requireNonNull(ids, "ids");
        List<Long> delivered = List.copyOf(ids);
        // Taken once, so every id in the batch gets the same delivery instant.
        Instant now = clock.instant();

        return database.transaction(connection -> {
            int stamped = 0;
            // The result is the sum of what markDelivered reports for each id, so it can be less
            // than ids.size().
            for (Long id : delivered) {
                stamped += exhibits.markDelivered(connection, id, now);
            }
            return stamped;
        });
    }

    public CompletableFuture<Optional<Evidence>> find(long evidenceId) {
        return database.query(connection -> evidence.find(connection, evidenceId));
    }

    public CompletableFuture<List<Evidence>> forCase(CaseId caseId) {
        Objects.requireNonNull(caseId, "caseId");
        return database.query(connection -> evidence.findByCase(connection, caseId));
    }

    /**
     * Stands against a piece of the OPPOSING side's evidence.
     *
     * <p>You cannot object to your own side's evidence, and you cannot object to evidence that has
     * already been ruled on.
     */
    public CompletableFuture<Result<Objection, EvidenceFailure>> object(
            long evidenceId, UUID objector, String reason) {
        Objects.requireNonNull(objector, "objector");
        Objects.requireNonNull(reason, "reason");

        if (reason.isBlank()) {
            return refused(EvidenceFailure.BLANK_DESCRIPTION);
        }

        return guarded("object to evidence " + evidenceId, connection -> {
            Optional<Evidence> exhibit = evidence.find(connection, evidenceId);
            if (exhibit.isEmpty()) {
                return Result.err(EvidenceFailure.EVIDENCE_NOT_FOUND);
            }
            Evidence target = exhibit.get();

            Optional<CourtCase> found = cases.find(connection, target.caseId());
            if (found.isEmpty()) {
                return Result.err(EvidenceFailure.CASE_NOT_FOUND);
            }
            CourtCase courtCase = found.get();
            // A closed case reports CASE_CLOSED even for evidence that was already ruled on.
            if (courtCase.state().isTerminal()) {
                return Result.err(EvidenceFailure.CASE_CLOSED);
            }
            if (target.status() != EvidenceStatus.SUBMITTED) {
                return Result.err(EvidenceFailure.ALREADY_RULED);
            }

            Optional<CaseSide> side = standing.sideOf(connection, courtCase, objector);
            if (side.isEmpty()) {
                return Result.err(EvidenceFailure.NOT_A_PARTY);
            }
            // Equal sides means the objector stands with the evidence's author.
            if (side.get() == target.side()) {
                return Result.err(EvidenceFailure.CANNOT_OBJECT_TO_OWN_SIDE);
            }

            long id = objections.insert(connection, evidenceId, objector, reason, clock.instant());
            return Result.ok(objections.find(connection, id).orElseThrow());
        });
    }

    /**
     * The judge's ruling on a piece of evidence.
     *
     * <p>Only the judge of THIS case can do it, and evidence that has been ruled on cannot be ruled
     * on again.
     *
     * <p>Every objection still pending on the evidence is resolved in the same transaction -
     * OVERRULED if the evidence was admitted, SUSTAINED if it was excluded.
     */
    public CompletableFuture<Result<Evidence, EvidenceFailure>> rule(long evidenceId, UUID judge, boolean admit) {
        Objects.requireNonNull(judge, "judge");

        return guarded("rule on evidence " + evidenceId, connection -> {
            Optional<Evidence> exhibit = evidence.find(connection, evidenceId);
            if (exhibit.isEmpty()) {
                return Result.err(EvidenceFailure.EVIDENCE_NOT_FOUND);
            }
            Evidence target = exhibit.get();

            Optional<CourtCase> found = cases.find(connection, target.caseId());
            if (found.isEmpty()) {
                return Result.err(EvidenceFailure.CASE_NOT_FOUND);
            }
            CourtCase courtCase = found.get();
            if (courtCase.state().isTerminal()) {
                return Result.err(EvidenceFailure.CASE_CLOSED);
            }

            // The judge is checked before the status, so anyone else gets NOT_THE_JUDGE even on
            // evidence already ruled.
            if (!judge.equals(courtCase.judge())) {
                return Result.err(EvidenceFailure.NOT_THE_JUDGE);
            }
            if (target.status() != EvidenceStatus.SUBMITTED) {
                return Result.err(EvidenceFailure.ALREADY_RULED);
            }

            Instant now = clock.instant();
            EvidenceStatus verdict = admit ? EvidenceStatus.ADMITTED : EvidenceStatus.EXCLUDED;
            Evidence ruled = target.ruled(verdict, judge, now);
            evidence.update(connection, ruled);

            // Runs in the same work as the evidence update, so the ruling and the objection
            // outcomes are stored or fail together.
            settleObjections(connection, evidenceId, admit, judge, now);

            return Result.ok(ruled);
        });
    }

    /**
     * The judge's ruling on a pending objection.
     *
     * <p>{@code sustain} true excludes the evidence and sustains every pending objection on it, in
     * one transaction; {@code false} overrules only this objection and leaves the evidence as it is.
     *
     * <p>Only the judge of a case that is still open can rule, and only on a pending objection.
     */
    public CompletableFuture<Result<Objection, EvidenceFailure>> ruleObjection(
            long objectionId, UUID judge, boolean sustain) {
        Objects.requireNonNull(judge, "judge");

        return guarded("rule on objection " + objectionId, connection -> {
            Optional<Objection> raised = objections.find(connection, objectionId);
            if (raised.isEmpty()) {
                return Result.err(EvidenceFailure.OBJECTION_NOT_FOUND);
            }
            Objection objection = raised.get();
            if (!objection.isPending()) {
                return Result.err(EvidenceFailure.OBJECTION_ALREADY_RESOLVED);
            }

            Optional<Evidence> exhibit = evidence.find(connection, objection.evidenceId());
            if (exhibit.isEmpty()) {
                return Result.err(EvidenceFailure.EVIDENCE_NOT_FOUND);
            }
            Evidence target = exhibit.get();

            Optional<CourtCase> found = cases.find(connection, target.caseId());
            if (found.isEmpty()) {
                return Result.err(EvidenceFailure.CASE_NOT_FOUND);
            }
            CourtCase courtCase = found.get();
            if (courtCase.state().isTerminal()) {
                return Result.err(EvidenceFailure.CASE_CLOSED);
            }
            if (!judge.equals(courtCase.judge())) {
                return Result.err(EvidenceFailure.NOT_THE_JUDGE);
            }

            Instant now = clock.instant();
            if (!sustain) {
                Objection overruled = objection.resolved(ObjectionResolution.OVERRULED, judge, now);
                objections.update(connection, overruled);
                return Result.ok(overruled);
            }

            // Sustained: exclude the evidence and settle every standing objection as SUSTAINED,
            // together - never one without the other.
            evidence.update(connection, target.ruled(EvidenceStatus.EXCLUDED, judge, now));
            settleObjections(connection, target.id(), false, judge, now);
            // Read back rather than returning objection: settleObjections has just resolved this
            // one as SUSTAINED, and the local copy still shows it pending.
            return Result.ok(objections.find(connection, objectionId).orElseThrow());
        });
    }

    /** Every objection still pending in one case. */
    public CompletableFuture<List<Objection>> pendingObjections(CaseId caseId) {
        Objects.requireNonNull(caseId, "caseId");
        return database.query(connection -> objections.findPendingByCase(connection, caseId));
    }

    private void settleObjections(
            java.sql.Connection connection, long evidenceId, boolean admit, UUID judge, Instant when)
            throws java.sql.SQLException {
        // Only still pending objections change. Resolved ones keep their outcome, judge and time.
        ObjectionResolution outcome = admit ? ObjectionResolution.OVERRULED : ObjectionResolution.SUSTAINED;
        for (Objection raised : objections.findByEvidence(connection, evidenceId)) {
            if (raised.isPending()) {
                objections.update(connection, raised.resolved(outcome, judge, when));
            }
        }
    }

    private <T> CompletableFuture<Result<T, EvidenceFailure>> guarded(String what, Work<T> work) {
        // Any exception from the work, including the orElseThrow read-backs, is logged and becomes
        // STORAGE_ERROR. Callers never get an exceptionally completed future.
        return database.transaction(work::apply).handle((result, error) -> {
            if (error == null) {
                return result;
            }
            log.severe("could not " + what, error);
            return Result.err(EvidenceFailure.STORAGE_ERROR);
        });
    }

    private static <T> CompletableFuture<Result<T, EvidenceFailure>> refused(EvidenceFailure failure) {
        return CompletableFuture.completedFuture(Result.err(failure));
    }

    @FunctionalInterface
    private interface Work<T> {
        Result<T, EvidenceFailure> apply(Connection connection) throws SQLException;
    }
}

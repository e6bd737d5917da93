/*
 * Exercises EvidenceService on a migrated SQLite file: filing evidence, objecting to it, ruling on
 * evidence and on single objections, and handing lodged item stacks back once the case closes.
 * Setup inserts a civil case and moves it to SCHEDULED with JUDGE assigned, so the party and judge
 * checks have a real case to test against. Notices get proxies that answer every call with null,
 * so no messages reach players. The helpers `ok` and `refusal` unwrap a joined Result. `status`
 * and `rulings` read stored state back so the tests can assert on what was persisted.
 */
package com.zendalor.service;

import static com.zendalor.domain.model.ObjectionResolution.OVERRULED;
import static com.zendalor.domain.model.ObjectionResolution.SUSTAINED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.Evidence;
import com.zendalor.domain.model.EvidenceStatus;
import com.zendalor.domain.model.ObjectionResolution;
import com.zendalor.domain.rules.Result;
import com.zendalor.i18n.LocaleManager;
import com.zendalor.i18n.MessageService;
import com.zendalor.i18n.Messenger;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.CaseLawyerDao;
import com.zendalor.storage.dao.EvidenceDao;
import com.zendalor.storage.dao.EvidenceItemDao;
import com.zendalor.storage.dao.ObjectionDao;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The objection and admissibility transitions, and the custody of lodged stacks, on a real database. */
class EvidenceServiceTest {

    /**
     * These UUIDs are static, so they stay the same across tests. STRANGER is never added to the
     * case, so it exercises the checks for non-parties.
     */
    private static final UUID PLAINTIFF = UUID.randomUUID();
    private static final UUID DEFENDANT = UUID.randomUUID();
    private static final UUID JUDGE = UUID.randomUUID();
    private static final UUID STRANGER = UUID.randomUUID();

    @TempDir
    Path dir;

    private Database database;
    private EvidenceService service;
    private CaseId caseId;

    @BeforeEach
    void openCase() {
        PluginLog log = RecordsDatabase.LOG;
        database = RecordsDatabase.open(dir.resolve("court.db"));
        CaseDao cases = new CaseDao();
        caseId = database.transaction(connection -> {
            // Inserts a civil case of 500.0 between the two parties, then rebuilds the stored row
            // to assign JUDGE and set SCHEDULED. Every ruling test depends on JUDGE being this
            // case's judge.
            CaseId id = cases.insert(connection, CaseDao.NewCase.civil(PLAINTIFF, DEFENDANT, 500.0, "fence", Instant.now()));
            cases.update(connection, cases.find(connection, id).orElseThrow().toBuilder()
                    .judge(JUDGE).state(CaseState.SCHEDULED).build());
            return id;
        }).join();
        // The Messenger and PlayerDirectory are null-returning proxies, and the player lookup is
        // always empty, so notices run inline and have nowhere to deliver.
        CourtNotices notices = new CourtNotices(nothing(Messenger.class), new MessageService(new LocaleManager(log, List.of())),
                player -> Optional.empty(), nothing(PlayerDirectory.class), Runnable::run, log);
        service = new EvidenceService(database, cases, new EvidenceDao(), new EvidenceItemDao(), new ObjectionDao(),
                new CaseLawyerDao(), log, Clock.systemUTC(), notices);
    }

    @AfterEach
    void close() {
        database.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T nothing(Class<T> type) {
        // The handler returns null for every method. That suits void and reference-returning
        // calls, but a method with a primitive return type would throw NullPointerException when
        // the proxy unboxes the null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null);
    }

    private static <T> T ok(CompletableFuture<Result<T, EvidenceFailure>> future) {
        // Joins the future and takes the success value. If the service refused, orElseThrow fails
        // the test with NoSuchElementException.
        return future.join().success().orElseThrow();
    }

    private static Optional<EvidenceFailure> refusal(CompletableFuture<? extends Result<?, EvidenceFailure>> future) {
        // Returns the failure of the joined result. It is empty when the call succeeded, which is
        // what lets tests compare it against Optional.of(...).
        return future.join().failure();
    }

    private EvidenceStatus status(long evidenceId) {
        return service.find(evidenceId).join().orElseThrow().status();
    }

    private List<ObjectionResolution> rulings(long... ids) {
        // Reads every objection inside one query and returns the resolutions in the order the ids
        // were passed, so assertions compare them position by position.
        return database.query(connection -> {
            List<ObjectionResolution> found = new java.util.ArrayList<>();
            for (long id : ids) {
                found.add(new ObjectionDao().find(connection, id).orElseThrow().resolution());
            }
            return found;
        }).join();
    }

    @Test
    void onlyTheOtherSideMayObjectAndOnlyWhileTheEvidenceAwaitsARuling() {
        Evidence photo = ok(service.file(caseId, PLAINTIFF, "Photo", 1.0));
        // The refusals are tried in this order: objecting to one's own evidence, objecting as a
        // non-party, and an objection whose text is only whitespace, which counts as blank.
        assertEquals(Optional.of(EvidenceFailure.CANNOT_OBJECT_TO_OWN_SIDE), refusal(service.object(photo.id(), PLAINTIFF, "mine")));
        assertEquals(Optional.of(EvidenceFailure.NOT_A_PARTY), refusal(service.object(photo.id(), STRANGER, "no")));
        assertEquals(Optional.of(EvidenceFailure.BLANK_DESCRIPTION), refusal(service.object(photo.id(), DEFENDANT, " ")));
        // A valid objection stays pending until either it or its evidence is ruled on.
        assertTrue(ok(service.object(photo.id(), DEFENDANT, "Doctored")).isPending());
        ok(service.rule(photo.id(), JUDGE, true));
        // After the evidence has been ruled on, further objections are refused with ALREADY_RULED.
        assertEquals(Optional.of(EvidenceFailure.ALREADY_RULED), refusal(service.object(photo.id(), DEFENDANT, "again")));
    }

    @Test
    void aRulingOnEvidenceSettlesEveryPendingObjectionAndIsMadeOnce() {
        Evidence photo = ok(service.file(caseId, PLAINTIFF, "Photo", 1.0));
        Evidence receipt = ok(service.file(caseId, DEFENDANT, "Receipt", 1.0));
        long first = ok(service.object(photo.id(), DEFENDANT, "Doctored")).id();
        long second = ok(service.object(photo.id(), DEFENDANT, "Cropped")).id();
        long third = ok(service.object(receipt.id(), PLAINTIFF, "Forged")).id();
        // The second objection is overruled before the evidence is ruled on, so the evidence
        // ruling below only changes the two objections still pending.
        ok(service.ruleObjection(second, JUDGE, false));

        assertEquals(Optional.of(EvidenceFailure.NOT_THE_JUDGE), refusal(service.rule(photo.id(), PLAINTIFF, true)));
        assertEquals(EvidenceStatus.ADMITTED, ok(service.rule(photo.id(), JUDGE, true)).status());
        assertEquals(EvidenceStatus.EXCLUDED, ok(service.rule(receipt.id(), JUDGE, false)).status());
        // Admitting the photo overrules its pending first objection, the second keeps its earlier
        // OVERRULED, and excluding the receipt sustains the third.
        assertEquals(List.of(OVERRULED, OVERRULED, SUSTAINED), rulings(first, second, third));

        // The judge check comes first, so a stranger is told they are not the judge even now.
        assertEquals(Optional.of(EvidenceFailure.NOT_THE_JUDGE), refusal(service.rule(photo.id(), STRANGER, false)));
        // A second ruling on the same evidence is refused, and the status stays ADMITTED.
        assertEquals(Optional.of(EvidenceFailure.ALREADY_RULED), refusal(service.rule(photo.id(), JUDGE, false)));
        assertEquals(EvidenceStatus.ADMITTED, status(photo.id()));
    }

    @Test
    void overrulingLeavesTheEvidenceWhileSustainingExcludesItWithEveryPendingObjection() {
        Evidence photo = ok(service.file(caseId, PLAINTIFF, "Photo", 1.0));
        long first = ok(service.object(photo.id(), DEFENDANT, "Doctored")).id();
        long second = ok(service.object(photo.id(), DEFENDANT, "Cropped")).id();
        long third = ok(service.object(photo.id(), DEFENDANT, "Blurred")).id();

        // Only the case's judge may rule on an objection; a party is refused with NOT_THE_JUDGE.
        assertEquals(Optional.of(EvidenceFailure.NOT_THE_JUDGE), refusal(service.ruleObjection(first, DEFENDANT, true)));
        assertEquals(Optional.of(OVERRULED), ok(service.ruleObjection(first, JUDGE, false)).ruling());
        // Overruling one objection leaves the evidence SUBMITTED and still open to ruling.
        assertEquals(EvidenceStatus.SUBMITTED, status(photo.id()));
        // A resolved objection cannot be ruled on again, even with the opposite decision.
        assertEquals(Optional.of(EvidenceFailure.OBJECTION_ALREADY_RESOLVED),
                refusal(service.ruleObjection(first, JUDGE, true)));

        assertEquals(Optional.of(SUSTAINED), ok(service.ruleObjection(second, JUDGE, true)).ruling());
        // Sustaining a single objection excludes the whole piece of evidence.
        assertEquals(EvidenceStatus.EXCLUDED, status(photo.id()));
        // The third objection, still pending, is sustained along with the exclusion, while the
        // first keeps its earlier OVERRULED.
        assertEquals(List.of(OVERRULED, SUSTAINED, SUSTAINED), rulings(first, second, third));
    }

    @Test
    void lodgedStacksAreOwedBackToTheirAuthorOnceTheCaseCloses() {
        // Lodging an empty list of stacks is refused with NOTHING_LODGED.
        assertEquals(Optional.of(EvidenceFailure.NOTHING_LODGED),
                refusal(service.lodge(caseId, PLAINTIFF, "Planks", 1.0, List.of())));
        ok(service.lodge(caseId, PLAINTIFF, "Planks", 1.0, List.of("planks", "logs")));
        // Lodged stacks are not owed back while the case is still open.
        assertTrue(service.owedTo(PLAINTIFF).join().isEmpty());

        // Closing the case as ARCHIVED makes the stacks owed, and only to the player who lodged
        // them.
        service.closed(caseId, CaseState.ARCHIVED);
        List<OwedStack> owed = service.owedTo(PLAINTIFF).join();
        // The owed stacks come back with their data in the order they were lodged.
        assertEquals(List.of("planks", "logs"), owed.stream().map(OwedStack::data).toList());
        assertTrue(service.owedTo(DEFENDANT).join().isEmpty());

        // markDelivered returns how many stacks it newly marked: two the first time, zero when an
        // already-delivered id is passed again. Delivery therefore counts once per stack.
        assertEquals(2, service.markDelivered(owed.stream().map(OwedStack::id).toList()).join());
        assertEquals(0, service.markDelivered(List.of(owed.get(0).id())).join());
        assertTrue(service.owedTo(PLAINTIFF).join().isEmpty());
    }
}

/*
 * Checks the escrow review rules against a freshly migrated SQLite file: which rows start-up
 * reconciliation parks as NEEDS_REVIEW, and how an operator may close a parked row. Each test
 * seeds escrow rows directly through the DAO with `row`, then drives either EscrowReconciler or
 * EscrowService, and reads the states back with `state`. It also inspects the in-memory audit log.
 * The service gets an economy that is unavailable and a same-thread executor, so every future is
 * settled inline and no money can move. The fixed clock at NOW makes row ages and settlement times
 * exact.
 */
package com.zendalor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zendalor.audit.AuditEntry;
import com.zendalor.audit.AuditEntryType;
import com.zendalor.audit.InMemoryAuditLog;
import com.zendalor.domain.model.EscrowPurpose;
import com.zendalor.domain.model.EscrowState;
import com.zendalor.i18n.LocaleManager;
import com.zendalor.i18n.MessageService;
import com.zendalor.integration.economy.EconomyGate;
import com.zendalor.integration.economy.UnavailableEconomy;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.AudienceResolver;
import com.zendalor.platform.LocationCodec;
import com.zendalor.platform.PlayerLookup;
import com.zendalor.platform.paper.BukkitMessenger;
import com.zendalor.platform.paper.BukkitPlayerDirectory;
import com.zendalor.platform.paper.JulPluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.EscrowDao;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The review rules: what start-up parks for review, and how an operator may close a parked escrow. */
class EscrowReviewTest {

    /**
     * The clock is pinned here, and every row is aged relative to this instant, so the
     * reconciler's age test gives the same answer on every run.
     */
    private static final Instant NOW = Instant.parse("2025-03-01T12:00:00Z");

    @TempDir
    Path dir;

    /**
     * Uses the shared logger from RecordsDatabase, which does not forward to parent handlers, so
     * plugin log lines stay out of the test output.
     */
    private final JulPluginLog log = RecordsDatabase.LOG;
    /**
     * The reconciler and the service both write to this audit, so one test can count entries of
     * each type and read the last entry written.
     */
    private final InMemoryAuditLog audit = new InMemoryAuditLog();
    private final EscrowDao rows = new EscrowDao();
    private final Clock clock = Clock.fixed(NOW, ZoneOffset.UTC);
    private final UUID payer = UUID.randomUUID();
    private final UUID admin = UUID.randomUUID();
    private Database database;
    private EscrowService escrows;

    @BeforeEach
    void open() {
        // Each test gets its own migrated file in the JUnit temp directory, so no rows carry over
        // between tests.
        database = RecordsDatabase.open(dir.resolve("review.db"));
        PlayerLookup lookup = new PlayerLookup();
        MessageService messages = new MessageService(new LocaleManager(log, List.of()));
        // Player lookups always come back empty and work runs inline on Runnable::run, so sending
        // a notice cannot block or defer a resolution.
        CourtNotices notices = new CourtNotices(new BukkitMessenger(messages, new AudienceResolver(lookup)), messages,
                id -> Optional.empty(), new BukkitPlayerDirectory(lookup, new LocationCodec()), Runnable::run, log);
        // No economy: review only records a finding and never moves money.
        escrows = new EscrowService(database, rows, new UnavailableEconomy(), new EconomyGate(new UnavailableEconomy(), log),
                audit, log, clock, Runnable::run, notices);
    }

    @AfterEach
    void close() {
        // Closes the file that open() created before JUnit removes the temp directory.
        database.close();
    }

    @Test
    void startUpParksInterruptedPayoutsAndStaleReservationsOnly() {
        long releasing = row(EscrowState.RELEASING, NOW, NOW);
        long refunding = row(EscrowState.REFUNDING, NOW, NOW);
        // Both reservations were never held (heldAt is null). The one created 61 seconds before
        // NOW is parked and the one created 30 seconds before is not, so the reconciler's age
        // cutoff lies between those two ages.
        long stale = row(EscrowState.RESERVED, null, NOW.minusSeconds(61));
        long young = row(EscrowState.RESERVED, null, NOW.minusSeconds(30));
        // A HELD row with heldAt set acts as a control: reconciliation must leave it untouched.
        long held = row(EscrowState.HELD, NOW, NOW);

        EscrowReconciler.Summary summary = new EscrowReconciler(database, rows, audit, log, clock).reconcile().join();

        // The summary record is compared whole. The three parked rows match the three
        // ESCROW_ORPHANED audit entries checked below.
        assertEquals(new EscrowReconciler.Summary(1, 2, 1, 3), summary);
        assertEquals(List.of(EscrowState.NEEDS_REVIEW, EscrowState.NEEDS_REVIEW, EscrowState.NEEDS_REVIEW,
                EscrowState.RESERVED, EscrowState.HELD), List.of(state(releasing), state(refunding), state(stale),
                state(young), state(held)));
        assertEquals(3, audit.ofType(AuditEntryType.ESCROW_ORPHANED).size());
    }

    @Test
    void onlyAParkedEscrowMayBeClosedByHandAndAParkedOneIsNeverPaidOut() {
        long held = row(EscrowState.HELD, NOW, NOW);
        // Manual resolution is refused for a row that was not parked. The row stays HELD, and the
        // refusal is still audited with the operator as actor.
        assertEquals(Optional.of(EscrowFailure.ILLEGAL_STATE), escrows.resolveManually(held, true, admin).join().failure());
        assertEquals(EscrowState.HELD, state(held));
        AuditEntry refused = audit.entries().getLast();
        assertEquals(List.of("REFUSED", admin), List.of(refused.outcome(), refused.actor()));

        // A fresh database holding one row has no id 99, so this takes the not-found path rather
        // than the state check.
        assertEquals(Optional.of(EscrowFailure.NOT_FOUND), escrows.resolveManually(99, true, admin).join().failure());

        long parked = row(EscrowState.NEEDS_REVIEW, NOW, NOW);
        // A parked row refuses both release and refund with ORPHANED and stays in review, so a
        // normal payout can never settle it.
        assertEquals(Optional.of(EscrowFailure.ORPHANED), escrows.release(parked).join().failure());
        assertEquals(Optional.of(EscrowFailure.ORPHANED), escrows.refund(parked).join().failure());
        assertEquals(EscrowState.NEEDS_REVIEW, state(parked));
    }

    @Test
    void theFindingFollowsTheChoiceAndWhetherTheMoneyWasEverHeld() {
        long paid = row(EscrowState.NEEDS_REVIEW, NOW, NOW);
        long unpaid = row(EscrowState.NEEDS_REVIEW, NOW, NOW);
        // Only heldAt differs from the two rows above. It is what decides between REFUNDED and
        // ABORTED below.
        long neverHeld = row(EscrowState.NEEDS_REVIEW, null, NOW);

        // Passing true releases the row. settledAt equals NOW because the service reads the fixed
        // clock.
        var released = escrows.resolveManually(paid, true, admin).join().success().orElseThrow();
        assertEquals(List.of(EscrowState.RELEASED, NOW), List.of(released.state(), released.settledAt()));
        escrows.resolveManually(unpaid, false, admin).join();
        escrows.resolveManually(neverHeld, false, admin).join();
        // Refusing payment gives REFUNDED where money was held, and ABORTED where heldAt is null.
        assertEquals(List.of(EscrowState.REFUNDED, EscrowState.ABORTED), List.of(state(unpaid), state(neverHeld)));
        // Once released, the row is no longer parked, so a second resolution is refused and the
        // state stays RELEASED.
        assertEquals(Optional.of(EscrowFailure.ILLEGAL_STATE), escrows.resolveManually(paid, false, admin).join().failure());
        assertEquals(EscrowState.RELEASED, state(paid));

        // Manual-resolution entries appear in call order, and the later refusal is logged under
        // the same type as the three outcomes.
        assertEquals(List.of("RELEASED", "REFUNDED", "ABORTED", "REFUSED"),
                audit.ofType(AuditEntryType.ESCROW_MANUAL_RESOLUTION).stream().map(AuditEntry::outcome).toList());
        audit.ofType(AuditEntryType.ESCROW_MANUAL_RESOLUTION).forEach(entry -> assertEquals(admin, entry.actor()));
    }

    /**
     * Seeds a LICENSE_FEE row of 500 for the payer. insert takes no held time, so updateState
     * writes heldAt afterwards. The join makes the row visible before the test goes on.
     */
    private long row(EscrowState state, @Nullable Instant heldAt, Instant createdAt) {
        return database.transaction(connection -> {
            long id = rows.insert(connection, EscrowPurpose.LICENSE_FEE, null, payer, null, 500, state,
                    UUID.randomUUID(), createdAt);
            rows.updateState(connection, id, state, state, heldAt, null, null);
            return id;
        }).join();
    }

    private EscrowState state(long id) {
        // Reads the row back through the DAO. orElseThrow fails the test if the id was never
        // stored.
        return database.query(connection -> rows.find(connection, id)).join().orElseThrow().state();
    }
}

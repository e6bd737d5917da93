/*
 * Checks the figures StatsService reports for a player's record: their history as a defendant, and
 * their career as counsel. Rows are seeded with raw SQL through RecordsDatabase.sql into a freshly
 * migrated file. Timestamps are stored as epoch milliseconds, and the clock is fixed at NOW, so
 * durations and suspensions are exact. The career figures come partly from a ReputationService
 * built on default plugin settings.
 */
package com.zendalor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.LawyerStatus;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.JailSentenceDao;
import com.zendalor.storage.dao.LawyerDao;
import com.zendalor.storage.dao.LawyerSuspensionDao;
import com.zendalor.storage.dao.PenaltyDao;
import com.zendalor.storage.dao.StatsDao;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The figures of a player's record: as a defendant, and at the bar. */
class StatsServiceTest {

    /**
     * All timestamps are set relative to this instant, and the clock is fixed at it.
     */
    private static final Instant NOW = Instant.parse("2025-03-01T12:00:00Z");

    @TempDir
    Path dir;

    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();
    private final UUID carol = UUID.randomUUID();
    private Database database;
    private StatsService stats;

    @BeforeEach
    void open() {
        // Each test gets its own file in the temp directory.
        database = RecordsDatabase.open(dir.resolve("stats.db"));
        Clock clock = Clock.fixed(NOW, ZoneOffset.UTC);
        stats = new StatsService(database, new CaseDao(), new PenaltyDao(), new JailSentenceDao(), new LawyerDao(),
                new LawyerSuspensionDao(), new ReputationService(database, new StatsDao(), clock,
                        PluginSettings::defaults, Duration.ZERO), clock);
    }

    @AfterEach
    void close() {
        database.close();
    }

    @Test
    void theCriminalRecordCountsCasesAsDefendantOnlyAndLiveTimeToNow() {
        // The defendant faces five cases and is plaintiff in the sixth. Only the three CLOSED
        // cases with a verdict show up in the counts; the IN_HEARING and ARCHIVED rows carry no
        // verdict, and the swapped case does not count.
        long guilty = caseOf(alice, bob, "CLOSED", "GUILTY");
        caseOf(alice, bob, "CLOSED", "INNOCENT");
        caseOf(alice, bob, "CLOSED", "MISTRIAL");
        caseOf(alice, bob, "IN_HEARING", null);
        caseOf(alice, bob, "ARCHIVED", null);
        caseOf(bob, alice, "CLOSED", "GUILTY");
        // Both fines are tied to the guilty case. The expected total of 250.5 is 200.0 + 50.5, so
        // a FAILED fine is summed along with a PAID one.
        sql("INSERT INTO penalty (case_id, subject_uuid, fine_amount, fine_status, applied_at) VALUES (?, ?, ?, 'PAID', ?)",
                guilty, bob.toString(), 200.0, millis(NOW));
        sql("INSERT INTO penalty (case_id, subject_uuid, fine_amount, fine_status, applied_at) VALUES (?, ?, ?, 'FAILED', ?)",
                guilty, bob.toString(), 50.5, millis(NOW));
        // In a fresh table this cell gets id 1, which every sentence row refers to.
        sql("INSERT INTO jail_cell (name, world, x, y, z) VALUES ('c1', 'world', 0, 0, 0)");
        // Served time is worked out as follows. The first sentence gives 60 minutes. The second
        // was released before it started and adds nothing. The open one counts from its start to
        // NOW, adding 10 minutes. The expected total is 60 + 0 + 10 = 70 minutes.
        sentence(NOW.minus(Duration.ofHours(3)), NOW.minus(Duration.ofHours(2)));
        sentence(NOW.minus(Duration.ofHours(1)), NOW.minus(Duration.ofHours(2)));
        sentence(NOW.minus(Duration.ofMinutes(10)), null);

        StatsService.PlayerStats record = stats.statsFor(bob).join();

        assertEquals(new StatsService.CriminalRecord(1, 1, 1, 250.5, Duration.ofMinutes(70)), record.criminal());
        assertFalse(record.isLawyer());
        // A player with no rows gets an all-zero record, not a missing one.
        assertEquals(new StatsService.CriminalRecord(0, 0, 0, 0, Duration.ZERO), stats.statsFor(carol).join().criminal());
    }

    @Test
    void aCareerCountsWinsAndLossesBySideAndOnlyATimeStillToServe() {
        lawyer(carol);
        // As defence, an INNOCENT verdict is a win and GUILTY is a loss; as prosecution, GUILTY is
        // a win. The case awaiting a verdict counts nowhere, which gives 2 wins, 1 loss and 0
        // settled.
        counsel(carol, caseOf(alice, bob, "CLOSED", "INNOCENT"), "DEFENSE");
        counsel(carol, caseOf(alice, bob, "CLOSED", "GUILTY"), "DEFENSE");
        counsel(carol, caseOf(alice, bob, "CLOSED", "GUILTY"), "PROSECUTION");
        counsel(carol, caseOf(alice, bob, "AWAITING_VERDICT", null), "DEFENSE");
        // The suspension started an hour before NOW and ends two hours after it, so two hours are
        // still to serve.
        sql("INSERT INTO lawyer_suspension (lawyer_uuid, started_at, ends_at) VALUES (?, ?, ?)",
                carol.toString(), millis(NOW.minus(Duration.ofHours(1))), millis(NOW.plus(Duration.ofHours(2))));
        lawyer(alice);
        // This suspension ended an hour before NOW, so no remaining time is reported for it.
        sql("INSERT INTO lawyer_suspension (lawyer_uuid, started_at, ends_at) VALUES (?, ?, ?)",
                alice.toString(), millis(NOW.minus(Duration.ofHours(3))), millis(NOW.minus(Duration.ofHours(1))));

        StatsService.LegalCareer career = stats.statsFor(carol).join().career().orElseThrow();

        // The fee is the hourly_fee column (500) and dailyFee is daily_fee (20), both taken from
        // the lawyer row.
        assertEquals(List.of("criminal-law", 500.0, 20.0, LawyerStatus.ACTIVE),
                List.of(career.specialization(), career.fee(), career.dailyFee(), career.status()));
        assertEquals(List.of(2, 1, 0), List.of(career.record().wins(), career.record().losses(), career.record().settled()));
        // (2 + 4) / (3 + 8) smoothed, moved 3 / (3 + 10) of the way from neutral.
        assertEquals(0.5 + (6.0 / 11 - 0.5) * 3 / 13, career.record().reputation(), 1e-9);
        assertEquals(Optional.of(Duration.ofHours(2)), career.suspension());
        assertEquals(Optional.empty(), stats.statsFor(alice).join().career().orElseThrow().suspension());
    }

    private long caseOf(UUID plaintiff, UUID defendant, String state, String verdict) {
        // Inserts a PENAL theft case opened at NOW. The verdict may be null, and RETURNING id
        // gives the new row's id.
        return sql("INSERT INTO court_case (type, state, plaintiff_uuid, defendant_uuid, charge_key, reason, opened_at,"
                + " verdict) VALUES ('PENAL', ?, ?, ?, 'theft', 'r', ?, ?) RETURNING id",
                state, plaintiff.toString(), defendant.toString(), millis(NOW), verdict);
    }

    private void sentence(Instant start, Instant released) {
        // Every sentence ends an hour after NOW. The open sentence still counts only up to NOW,
        // since it contributes 10 minutes rather than 70.
        sql("INSERT INTO jail_sentence (inmate_uuid, cell_id, start_at, end_at, released_at) VALUES (?, 1, ?, ?, ?)",
                bob.toString(), millis(start), millis(NOW.plus(Duration.ofHours(1))), released == null ? null : millis(released));
    }

    private void lawyer(UUID who) {
        // Inserts an ACTIVE criminal-law lawyer with an hourly fee of 500 and a daily fee of 20,
        // licensed at NOW.
        sql("INSERT INTO lawyer (uuid, specialization, hourly_fee, daily_fee, status, licensed_at)"
                + " VALUES (?, 'criminal-law', 500, 20, 'ACTIVE', ?)", who.toString(), millis(NOW));
    }

    private void counsel(UUID lawyer, long caseId, String side) {
        sql("INSERT INTO case_lawyer (case_id, lawyer_uuid, side, retained_at) VALUES (?, ?, ?, ?)",
                caseId, lawyer.toString(), side, millis(NOW));
    }

    private long sql(String statement, Object... values) {
        return RecordsDatabase.sql(database, statement, values);
    }

    private static long millis(Instant at) {
        // Times are stored as epoch milliseconds, the unit these statements write.
        return at.toEpochMilli();
    }
}

/*
 * Creates the plugin's starting database in one pass. It builds thirteen tables, covering lawyers,
 * courtrooms with their role slots, jail cells, cases, escrow, licence applications, retained
 * lawyers, evidence, objections, penalties, jail sentences and saved locations. It then builds
 * three partial unique indexes and fourteen lookup indexes. The DDL is an immutable ordered list
 * of strings, and apply hands each string in turn to one Statement on the caller's Connection. The
 * ON DELETE actions decide what survives a deletion: evidence, penalties and retained lawyers
 * cascade away with their case, while escrow and sentences keep their row and lose the link.
 */
package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Version 1 foundation: every table the plugin starts with, together with the
 * invariants the database enforces itself.
 *
 * <h3>Invariants</h3>
 *
 * <ul>
 *   <li>At most one unreleased sentence per inmate and per cell.</li>
 *   <li>At most one appeal hung off a case.</li>
 *   <li>Whatever a case type needs accompanies it, so a penal case cannot row
 *       without a charge and a civil case cannot row without a sum claimed.</li>
 * </ul>
 */
public final class V1InitialSchema implements Migration {

    /**
     * The statements run in this order, so each CREATE INDEX follows the table it names; placed
     * first, it would fail on a missing table. The partial unique indexes only count matching
     * rows: a second sentence with released_at NULL for one inmate fails, but once the first gets
     * a released_at a new one is accepted, and any number of cases may leave appeal_of_case_id
     * NULL. The court_case CHECK accepts PENAL with any non-null charge_key, or CIVIL with
     * claim_amount 50, and rejects CIVIL with 0 or NULL. NOCASE names make "Cell A" and "cell a"
     * collide, and a cell named by any sentence cannot be deleted under ON DELETE RESTRICT.
     */
    private static final List<String> STATEMENTS = List.of(

            // Every enrolled lawyer record, with its lifecycle.
            """
            CREATE TABLE lawyer (
                uuid           TEXT    PRIMARY KEY,
                specialization TEXT    NOT NULL,
                hourly_fee     REAL    NOT NULL DEFAULT 0,
                status         TEXT    NOT NULL CHECK (status IN ('PENDING', 'ACTIVE', 'SUSPENDED', 'DISBARRED')),
                licensed_at    INTEGER,
                disbarred_at   INTEGER,
                disbarred_by   TEXT,
                disbar_reason  TEXT
            )
            """,

            // Reusable hearing locations.
            """
            CREATE TABLE courtroom (
                id           INTEGER PRIMARY KEY AUTOINCREMENT,
                name         TEXT    NOT NULL COLLATE NOCASE UNIQUE,
                world        TEXT    NOT NULL,
                x            REAL    NOT NULL,
                y            REAL    NOT NULL,
                z            REAL    NOT NULL,
                yaw          REAL    NOT NULL DEFAULT 0,
                pitch        REAL    NOT NULL DEFAULT 0,
                floor_radius REAL    NOT NULL DEFAULT 20.0,
                created_at   INTEGER NOT NULL,
                created_by   TEXT
            )
            """,

            // Per-role positions inside a courtroom.
            """
            CREATE TABLE courtroom_slot (
                courtroom_id INTEGER NOT NULL REFERENCES courtroom (id) ON DELETE CASCADE,
                role         TEXT    NOT NULL CHECK (role IN
                                 ('JUDGE', 'PROSECUTION', 'DEFENSE', 'DEFENDANT', 'WITNESS', 'SPECTATOR')),
                world        TEXT    NOT NULL,
                x            REAL    NOT NULL,
                y            REAL    NOT NULL,
                z            REAL    NOT NULL,
                yaw          REAL    NOT NULL DEFAULT 0,
                pitch        REAL    NOT NULL DEFAULT 0,
                PRIMARY KEY (courtroom_id, role)
            )
            """,

            // Registered jail cells.
            """
            CREATE TABLE jail_cell (
                id      INTEGER PRIMARY KEY AUTOINCREMENT,
                name    TEXT    NOT NULL COLLATE NOCASE UNIQUE,
                world   TEXT    NOT NULL,
                x       REAL    NOT NULL,
                y       REAL    NOT NULL,
                z       REAL    NOT NULL,
                yaw     REAL    NOT NULL DEFAULT 0,
                pitch   REAL    NOT NULL DEFAULT 0,
                radius  REAL    NOT NULL DEFAULT 8.0,
                enabled INTEGER NOT NULL DEFAULT 1
            )
            """,

            // A dispute's whole record. Type-specific fields sit behind CHECK so
            // a penal case cannot row without a charge and vice versa.
            """
            CREATE TABLE court_case (
                id                 INTEGER PRIMARY KEY AUTOINCREMENT,
                type               TEXT    NOT NULL CHECK (type IN ('PENAL', 'CIVIL')),
                state              TEXT    NOT NULL,
                plaintiff_uuid     TEXT    NOT NULL,
                defendant_uuid     TEXT    NOT NULL,
                charge_key         TEXT,
                claim_amount       REAL,
                reason             TEXT    NOT NULL,
                judge_uuid         TEXT,
                courtroom_id       INTEGER REFERENCES courtroom (id) ON DELETE SET NULL,
                opened_at          INTEGER NOT NULL,
                hearing_started_at INTEGER,
                closed_at          INTEGER,
                verdict            TEXT    CHECK (verdict IS NULL OR verdict IN ('GUILTY', 'INNOCENT', 'MISTRIAL')),
                verdict_by         TEXT,
                archived_at        INTEGER,
                archive_reason     TEXT,
                appeal_of_case_id  INTEGER REFERENCES court_case (id) ON DELETE SET NULL,
                appealed           INTEGER NOT NULL DEFAULT 0,
                CHECK ((type = 'PENAL' AND charge_key IS NOT NULL)
                    OR (type = 'CIVIL' AND claim_amount IS NOT NULL AND claim_amount > 0))
            )
            """,

            // Retainer holds, appeal fees, licence fees.
            """
            CREATE TABLE escrow (
                id             INTEGER PRIMARY KEY AUTOINCREMENT,
                purpose        TEXT    NOT NULL CHECK (purpose IN ('RETAINER', 'LICENSE_FEE', 'APPEAL_FEE')),
                case_id        INTEGER REFERENCES court_case (id) ON DELETE SET NULL,
                payer_uuid     TEXT    NOT NULL,
                payee_uuid     TEXT,
                amount         REAL    NOT NULL CHECK (amount > 0),
                state          TEXT    NOT NULL CHECK (state IN
                                   ('RESERVED', 'HELD', 'RELEASING', 'RELEASED',
                                    'REFUNDING', 'REFUNDED', 'ABORTED', 'NEEDS_REVIEW')),
                correlation_id TEXT    NOT NULL UNIQUE,
                created_at     INTEGER NOT NULL,
                held_at        INTEGER,
                settled_at     INTEGER,
                failure_reason TEXT
            )
            """,

            // Applications for a lawyer licence.
            """
            CREATE TABLE lawyer_application (
                id              INTEGER PRIMARY KEY AUTOINCREMENT,
                applicant_uuid  TEXT    NOT NULL,
                specialization  TEXT    NOT NULL,
                fee_amount      REAL    NOT NULL DEFAULT 0,
                escrow_id       INTEGER REFERENCES escrow (id) ON DELETE SET NULL,
                status          TEXT    NOT NULL CHECK (status IN ('PENDING', 'APPROVED', 'DENIED', 'WITHDRAWN')),
                submitted_at    INTEGER NOT NULL,
                decided_at      INTEGER,
                decided_by      TEXT,
                decision_reason TEXT
            )
            """,

            // Lawyers retained on a case, by side.
            """
            CREATE TABLE case_lawyer (
                case_id     INTEGER NOT NULL REFERENCES court_case (id) ON DELETE CASCADE,
                lawyer_uuid TEXT    NOT NULL REFERENCES lawyer (uuid) ON DELETE CASCADE,
                side        TEXT    NOT NULL CHECK (side IN ('PROSECUTION', 'DEFENSE')),
                retained_at INTEGER NOT NULL,
                escrow_id   INTEGER REFERENCES escrow (id) ON DELETE SET NULL,
                PRIMARY KEY (case_id, lawyer_uuid)
            )
            """,

            // Evidence filed in a case, and the ruling on it.
            "CREATE TABLE evidence (\n"
                    + "    id          INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    case_id     INTEGER NOT NULL REFERENCES court_case (id) ON DELETE CASCADE,\n"
                    + "    author_uuid TEXT    NOT NULL,\n"
                    + "    side        TEXT    NOT NULL CHECK (side IN ('PROSECUTION', 'DEFENSE')),\n"
                    + "    description TEXT    NOT NULL,\n"
                    + "    weight      REAL    NOT NULL DEFAULT 1.0,\n"
                    + "    status      TEXT    NOT NULL CHECK (status IN ('SUBMITTED', 'ADMITTED', 'EXCLUDED')),\n"
                    + "    filed_at    INTEGER NOT NULL,\n"
                    + "    ruled_by    TEXT,\n"
                    + "    ruled_at    INTEGER\n"
                    + ")\n",

            // Objections raised against evidence, and their resolution.
            "CREATE TABLE objection (\n"
                    + "    id            INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    evidence_id   INTEGER NOT NULL REFERENCES evidence (id) ON DELETE CASCADE,\n"
                    + "    objector_uuid TEXT    NOT NULL,\n"
                    + "    reason        TEXT    NOT NULL,\n"
                    + "    created_at    INTEGER NOT NULL,\n"
                    + "    resolution    TEXT    CHECK (resolution IS NULL OR resolution IN ('SUSTAINED', 'OVERRULED')),\n"
                    + "    resolved_by   TEXT,\n"
                    + "    resolved_at   INTEGER\n"
                    + ")\n",

            // Penalties from verdicts.
            """
            CREATE TABLE penalty (
                id           INTEGER PRIMARY KEY AUTOINCREMENT,
                case_id      INTEGER NOT NULL REFERENCES court_case (id) ON DELETE CASCADE,
                subject_uuid TEXT    NOT NULL,
                fine_amount  REAL    NOT NULL DEFAULT 0,
                jail_seconds INTEGER NOT NULL DEFAULT 0,
                fine_status  TEXT    NOT NULL CHECK (fine_status IN ('NONE', 'PENDING', 'PAID', 'FAILED', 'WAIVED')),
                applied_at   INTEGER NOT NULL
            )
            """,

            // Jail sentences, with the location to return the inmate to.
            """
            CREATE TABLE jail_sentence (
                id             INTEGER PRIMARY KEY AUTOINCREMENT,
                case_id        INTEGER REFERENCES court_case (id) ON DELETE SET NULL,
                inmate_uuid    TEXT    NOT NULL,
                cell_id        INTEGER NOT NULL REFERENCES jail_cell (id) ON DELETE RESTRICT,
                start_at       INTEGER NOT NULL,
                end_at         INTEGER NOT NULL,
                released_at    INTEGER,
                release_reason TEXT    CHECK (release_reason IS NULL OR release_reason IN
                                   ('EXPIRED', 'PARDONED', 'APPEAL', 'CELL_LOST')),
                return_world   TEXT,
                return_x       REAL,
                return_y       REAL,
                return_z       REAL,
                return_yaw     REAL,
                return_pitch   REAL,
                returned       INTEGER NOT NULL DEFAULT 0
            )
            """,

            // Saved player locations, one per player and purpose.
            """
            CREATE TABLE location_bookmark (
                player_uuid TEXT    NOT NULL,
                purpose     TEXT    NOT NULL CHECK (purpose IN ('HEARING', 'JAIL')),
                world       TEXT    NOT NULL,
                x           REAL    NOT NULL,
                y           REAL    NOT NULL,
                z           REAL    NOT NULL,
                yaw         REAL    NOT NULL DEFAULT 0,
                pitch       REAL    NOT NULL DEFAULT 0,
                saved_at    INTEGER NOT NULL,
                PRIMARY KEY (player_uuid, purpose)
            )
            """,

            // One appeal per case, held by the database.
            "CREATE UNIQUE INDEX ux_case_appeal_source"
                    + " ON court_case (appeal_of_case_id) WHERE appeal_of_case_id IS NOT NULL",

            // One unreleased sentence per inmate, and per cell.
            "CREATE UNIQUE INDEX ux_sentence_active_inmate"
                    + " ON jail_sentence (inmate_uuid) WHERE released_at IS NULL",
            "CREATE UNIQUE INDEX ux_sentence_active_cell"
                    + " ON jail_sentence (cell_id) WHERE released_at IS NULL",

            // Lookup indexes.
            "CREATE INDEX ix_case_state ON court_case (state, opened_at)",
            "CREATE INDEX ix_case_defendant ON court_case (defendant_uuid)",
            "CREATE INDEX ix_case_plaintiff ON court_case (plaintiff_uuid)",
            "CREATE INDEX ix_case_judge ON court_case (judge_uuid)",
            "CREATE INDEX ix_evidence_case ON evidence (case_id)",
            "CREATE INDEX ix_objection_evidence ON objection (evidence_id)",
            "CREATE INDEX ix_escrow_state ON escrow (state)",
            "CREATE INDEX ix_escrow_case ON escrow (case_id)",
            "CREATE INDEX ix_lawyer_specialization ON lawyer (specialization, status)",
            "CREATE INDEX ix_case_lawyer_lawyer ON case_lawyer (lawyer_uuid)",
            "CREATE INDEX ix_penalty_case ON penalty (case_id)",
            "CREATE INDEX ix_penalty_subject ON penalty (subject_uuid)",
            "CREATE INDEX ix_application_applicant ON lawyer_application (applicant_uuid, status)",
            "CREATE INDEX ix_sentence_inmate ON jail_sentence (inmate_uuid)");

    /**
     * version() takes nothing and returns a constant, so every call agrees. Later migrations build
     * on what this one creates: V3 adds columns to court_case, V4 references lawyer and
     * court_case, and V6 copies rows out of escrow, lawyer_application and case_lawyer.
     */
    @Override
    public int version() {
        // 1 is the lowest number among these migrations; V2 through V6 return 2 to 6, each one
        // above the step before it.
        return 1;
    }

    /**
     * description() returns fixed text that takes no part in the DDL, so changing it alters no
     * table or index.
     */
    @Override
    public String description() {
        // A string literal, so each call returns the same text with no formatting or lookup.
        return "initial schema";
    }

    /**
     * Needs an open Connection and a database that holds none of these tables or indexes yet. No
     * statement uses IF NOT EXISTS, so running apply a second time on the same database throws at
     * the very first statement, CREATE TABLE lawyer, before anything else is touched.
     */
    @Override
    public void apply(Connection connection) throws SQLException {
        // try-with-resources closes the Statement when the loop ends or throws, while the
        // Connection is left open as it was passed in. One Statement can serve all thirty strings
        // because none returns rows that must be read before the next executes.
        try (Statement statement = connection.createStatement()) {
            // List.of keeps declaration order, so every run executes the same thirty strings in
            // the same sequence; moving ux_sentence_active_inmate above jail_sentence would make
            // its execute fail.
            for (String ddl : STATEMENTS) {
                // execute returns false for DDL and that result is ignored. The first SQLException
                // ends the loop and propagates to the caller; statements already executed are not
                // undone by this method, so any rollback has to come from outside it.
                statement.execute(ddl);
            }
        }
    }
}

package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Version 11 lets a cell with nobody serving in it be deleted. Until now every sentence, released
 * ones too, pinned its cell through {@code ON DELETE RESTRICT}. Past sentences keep the id of the
 * cell they named; a trigger refuses to delete a cell while a sentence in it is unreleased.
 */
public final class V11SentenceCellHistory implements Migration {

    /** The columns of jail_sentence, in the same order on both sides of the copy. */
    private static final String SENTENCE_COLUMNS =
            "id, case_id, inmate_uuid, cell_id, start_at, end_at, released_at, release_reason, return_world,"
                    + " return_x, return_y, return_z, return_yaw, return_pitch, returned";

    /**
     * SQLite cannot drop a REFERENCES clause in place, so jail_sentence is rebuilt: create, copy,
     * drop, rename. Dropping it cascades to jail_work, so those rows are copied aside first and
     * written back after the rename. The jail_sentence indexes are created again because dropping
     * the table drops them.
     */
    private static final List<String> STATEMENTS = List.of(
            "CREATE TABLE jail_work_keep AS SELECT * FROM jail_work",
            """
            CREATE TABLE jail_sentence_new (
                id             INTEGER PRIMARY KEY AUTOINCREMENT,
                case_id        INTEGER REFERENCES court_case (id) ON DELETE SET NULL,
                inmate_uuid    TEXT    NOT NULL,
                cell_id        INTEGER NOT NULL,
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
            "INSERT INTO jail_sentence_new (" + SENTENCE_COLUMNS + ") SELECT " + SENTENCE_COLUMNS
                    + " FROM jail_sentence",
            "DROP TABLE jail_sentence",
            "ALTER TABLE jail_sentence_new RENAME TO jail_sentence",
            "CREATE UNIQUE INDEX ux_sentence_active_inmate ON jail_sentence (inmate_uuid) WHERE released_at IS NULL",
            "CREATE UNIQUE INDEX ux_sentence_active_cell ON jail_sentence (cell_id) WHERE released_at IS NULL",
            "CREATE INDEX ix_sentence_inmate ON jail_sentence (inmate_uuid)",
            "INSERT INTO jail_work SELECT * FROM jail_work_keep",
            "DROP TABLE jail_work_keep",
            """
            CREATE TRIGGER tr_cell_occupied BEFORE DELETE ON jail_cell
            WHEN EXISTS (SELECT 1 FROM jail_sentence WHERE cell_id = OLD.id AND released_at IS NULL)
            BEGIN
                SELECT RAISE(ABORT, 'the cell holds an inmate');
            END
            """);

    @Override
    public int version() {
        return 11;
    }

    @Override
    public String description() {
        return "past sentences no longer pin their cell";
    }

    @Override
    public void apply(final Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String ddl : STATEMENTS) {
                statement.execute(ddl);
            }
        }
    }
}

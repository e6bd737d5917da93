package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * v7: prison labour. Two additions:
 * <ul>
 *   <li>{@code jail_work}: work owed against a sentence, with its required amount, the sentence
 *       reduction it earns and its progress. Rows are removed along with their sentence.</li>
 *   <li>{@code jail_work_block}: the quarry ledger - every block replaced by a task, with the time
 *       it is due to be restored.</li>
 * </ul>
 * Both tables are additive; no existing row migrates.
 */
public final class V7PrisonLabour implements Migration {

    /**
     * Rows are added only. In SQLite the jail_work cascade removes rows only on connections with
     * foreign-key enforcement on. reduction must fall in (0, 1], required must be at least 1, and
     * progress starts at 0 and never goes negative. The position index allows one ledger row per
     * block, so logging a block that is already logged fails its insert.
     */
    private static final List<String> STATEMENTS = List.of(
            """
            CREATE TABLE jail_work (
                id             INTEGER PRIMARY KEY AUTOINCREMENT,
                sentence_id    INTEGER NOT NULL REFERENCES jail_sentence (id) ON DELETE CASCADE,
                inmate_uuid    TEXT    NOT NULL,
                task_key       TEXT    NOT NULL,
                required       INTEGER NOT NULL CHECK (required > 0),
                reduction      REAL    NOT NULL CHECK (reduction > 0 AND reduction <= 1),
                progress       INTEGER NOT NULL DEFAULT 0 CHECK (progress >= 0),
                assigned_at    INTEGER NOT NULL,
                completed_at   INTEGER,
                granted_millis INTEGER
            )
            """,
            // At most one open row per sentence: re-assignment must pair with clearing the old one.
            "CREATE UNIQUE INDEX ux_work_open_sentence ON jail_work (sentence_id) WHERE completed_at IS NULL",
            "CREATE INDEX ix_work_inmate ON jail_work (inmate_uuid, assigned_at)",
            """
            CREATE TABLE jail_work_block (
                id         INTEGER PRIMARY KEY AUTOINCREMENT,
                world      TEXT    NOT NULL,
                x          INTEGER NOT NULL,
                y          INTEGER NOT NULL,
                z          INTEGER NOT NULL,
                block_data TEXT    NOT NULL,
                restore_at INTEGER NOT NULL
            )
            """,
            "CREATE UNIQUE INDEX ux_work_block_position ON jail_work_block (world, x, y, z)",
            "CREATE INDEX ix_work_block_due ON jail_work_block (restore_at)");

    @Override
    public int version() {
        // Version this migration is registered under.
        return 7;
    }

    @Override
    public String description() {
        return "prison labour";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        // Statements run in list order. Each index follows the table it covers, so reordering
        // breaks the migration. A failing statement throws out of the loop and leaves the later
        // statements unrun.
        try (Statement statement = connection.createStatement()) {
            for (String ddl : STATEMENTS) {
                statement.execute(ddl);
            }
        }
    }
}

/*
 * Creates the judge table, keyed by uuid with status limited to PENDING, ACTIVE or REMOVED, and an
 * index on (status, appointed_at); apply runs both statements in list order on one Statement.
 */
package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Version 2 adds a roll of judges.
 */
public final class V2JudgeRoll implements Migration {

    /**
     * The index follows the table because CREATE INDEX fails on a table that does not exist yet.
     */
    private static final List<String> STATEMENTS = List.of(

            // The persisted lifecycle of every recorded judge.
              "CREATE TABLE judge (\n"
                    + "    uuid           TEXT    PRIMARY KEY,\n"
                    + "    status         TEXT    NOT NULL CHECK (status IN ('PENDING', 'ACTIVE', 'REMOVED')),\n"
                    + "    appointed_at   INTEGER,\n"
                    + "    removed_at     INTEGER,\n"
                    + "    removed_by     TEXT,\n"
                    + "    removal_reason TEXT\n"
                    + ")\n",
            "CREATE INDEX ix_judge_status ON judge (status, appointed_at)");

    @Override
    public int version() {
        return 2;
    }

    @Override
    public String description() {
        return "roll of judges";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String ddl : STATEMENTS) {
                // Neither statement uses IF NOT EXISTS, so a second run throws at CREATE TABLE
                // judge.
                statement.execute(ddl);
            }
        }
    }
}

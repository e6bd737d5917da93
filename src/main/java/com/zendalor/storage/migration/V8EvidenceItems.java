package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * v8: exhibits in custody. {@code evidence_item} holds each physical item an exhibit carries - one
 * row per item, serialised, with its position within the exhibit. Rows are additive.
 *
 * <p>{@code owed_to} names who an item is owed to, and {@code delivered_at} records when it was
 * handed over; items still owed are indexed so they can be found for later collection.
 */
public final class V8EvidenceItems implements Migration {

    /**
     * The owed index is partial and covers only rows whose delivered_at is NULL. Setting
     * delivered_at drops a row from the owed lookup without deleting it. Deleting an exhibit
     * cascades to its item rows.
     */
    private static final List<String> STATEMENTS = List.of(
            """
            CREATE TABLE evidence_item (
                id           INTEGER PRIMARY KEY AUTOINCREMENT,
                evidence_id  INTEGER NOT NULL REFERENCES evidence (id) ON DELETE CASCADE,
                position     INTEGER NOT NULL,
                item_data    TEXT    NOT NULL,
                owed_to      TEXT,
                delivered_at INTEGER
            )
            """,
            "CREATE INDEX ix_evidence_item_owed ON evidence_item (owed_to) WHERE delivered_at IS NULL",
            "CREATE INDEX ix_evidence_item_evidence ON evidence_item (evidence_id, position)");

    @Override
    public int version() {
        // Version this migration is registered under.
        return 8;
    }

    @Override
    public String description() {
        return "exhibits in custody";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        // The table must exist before its two indexes, so list order is significant. The first
        // failing statement stops the loop.
        try (Statement statement = connection.createStatement()) {
            for (String ddl : STATEMENTS) {
                statement.execute(ddl);
            }
        }
    }
}

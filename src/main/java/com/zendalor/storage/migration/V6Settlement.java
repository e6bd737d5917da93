/*
 * Runs one ordered list. It saves escrow links into two scratch tables, recreates escrow under the
 * wider purpose CHECK and copies its rows and indexes back. It then restores the links, drops the
 * scratch tables, and creates settlement and settlement_item. Every existing escrow row passes the
 * new CHECK, since the old purpose list is a subset of the new one. The partial unique index
 * allows one OFFERED or ACCEPTED settlement per case: a second OFFERED row for case 5 fails, yet
 * once the first is WITHDRAWN a new offer is accepted.
 */
package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Version 6 adds settlements, and rebuilds {@code escrow} so its purpose may
 * be SETTLEMENT.
 *
 * The escrow links held by lawyer applications and retainers are copied aside
 * before the rebuild and written back after it, so dropping the old table
 * does not lose them.
 */
public final class V6Settlement implements Migration {

    /**
     * The same list is used on both sides of the copy into escrow_new, so each value lands in the
     * column of the same name. Copying id keeps every escrow row's id, which the restored
     * escrow_id values in lawyer_application and case_lawyer point at; with fresh ids those links
     * would point at other rows or none.
     */
    private static final String ESCROW_COLUMNS =
            "id, purpose, case_id, payer_uuid, payee_uuid, amount, state, correlation_id,"
                    + " created_at, held_at, settled_at, failure_reason";

    /**
     * The order matters. Links are copied out and escrow_new is filled before escrow is dropped.
     * The two escrow indexes are created again after the rename because dropping a table removes
     * its indexes. The scratch tables are dropped only after both UPDATEs have read them. For
     * example, an application with id 7 and escrow_id 12 is saved as (7, 12) and set back to 12
     * afterwards. The WHERE EXISTS clauses limit each UPDATE to rows that had a link, so rows
     * whose escrow_id was NULL are left alone.
     */
    private static final List<String> STATEMENTS = List.of(

            "CREATE TABLE escrow_link_application (\n"
                    + "    id        INTEGER PRIMARY KEY,\n"
                    + "    escrow_id INTEGER NOT NULL\n"
                    + ")\n",

            "INSERT INTO escrow_link_application (id, escrow_id)"
                    + " SELECT id, escrow_id FROM lawyer_application WHERE escrow_id IS NOT NULL",

              "CREATE TABLE escrow_link_retainer (\n"
                    + "    case_id     INTEGER NOT NULL,\n"
                    + "    lawyer_uuid TEXT    NOT NULL,\n"
                    + "    escrow_id   INTEGER NOT NULL,\n"
                    + "    PRIMARY KEY (case_id, lawyer_uuid)\n"
                    + ")\n",

            "INSERT INTO escrow_link_retainer (case_id, lawyer_uuid, escrow_id)"
                    + " SELECT case_id, lawyer_uuid, escrow_id FROM case_lawyer WHERE escrow_id IS NOT NULL",

              "CREATE TABLE escrow_new (\n"
                    + "    id             INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    purpose        TEXT    NOT NULL CHECK (purpose IN\n"
                    + "                       ('RETAINER', 'LICENSE_FEE', 'APPEAL_FEE', 'SETTLEMENT')),\n"
                    + "    case_id        INTEGER REFERENCES court_case (id) ON DELETE SET NULL,\n"
                    + "    payer_uuid     TEXT    NOT NULL,\n"
                    + "    payee_uuid     TEXT,\n"
                    + "    amount         REAL    NOT NULL CHECK (amount > 0),\n"
                    + "    state          TEXT    NOT NULL CHECK (state IN\n"
                    + "                       ('RESERVED', 'HELD', 'RELEASING', 'RELEASED',\n"
                    + "                        'REFUNDING', 'REFUNDED', 'ABORTED', 'NEEDS_REVIEW')),\n"
                    + "    correlation_id TEXT    NOT NULL UNIQUE,\n"
                    + "    created_at     INTEGER NOT NULL,\n"
                    + "    held_at        INTEGER,\n"
                    + "    settled_at     INTEGER,\n"
                    + "    failure_reason TEXT\n"
                    + ")\n",

            "INSERT INTO escrow_new (" + ESCROW_COLUMNS + ") SELECT " + ESCROW_COLUMNS + " FROM escrow",

            "DROP TABLE escrow",
            "ALTER TABLE escrow_new RENAME TO escrow",
            "CREATE INDEX ix_escrow_state ON escrow (state)",
            "CREATE INDEX ix_escrow_case ON escrow (case_id)",

            // Restore the escrow links copied aside above.
            "UPDATE lawyer_application SET escrow_id ="
                    + " (SELECT link.escrow_id FROM escrow_link_application link"
                    + " WHERE link.id = lawyer_application.id)"
                    + " WHERE EXISTS (SELECT 1 FROM escrow_link_application link"
                    + " WHERE link.id = lawyer_application.id)",

            "UPDATE case_lawyer SET escrow_id ="
                    + " (SELECT link.escrow_id FROM escrow_link_retainer link"
                    + " WHERE link.case_id = case_lawyer.case_id"
                    + " AND link.lawyer_uuid = case_lawyer.lawyer_uuid)"
                    + " WHERE EXISTS (SELECT 1 FROM escrow_link_retainer link"
                    + " WHERE link.case_id = case_lawyer.case_id"
                    + " AND link.lawyer_uuid = case_lawyer.lawyer_uuid)",

            "DROP TABLE escrow_link_application",
            "DROP TABLE escrow_link_retainer",

              "CREATE TABLE settlement (\n"
                    + "    id            INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    case_id       INTEGER NOT NULL REFERENCES court_case (id) ON DELETE CASCADE,\n"
                    + "    proposer_uuid TEXT    NOT NULL,\n"
                    + "    amount        REAL    NOT NULL DEFAULT 0,\n"
                    + "    jail_millis   INTEGER NOT NULL DEFAULT 0,\n"
                    + "    escrow_id     INTEGER REFERENCES escrow (id) ON DELETE SET NULL,\n"
                    + "    state         TEXT    NOT NULL CHECK (state IN\n"
                    + "                      ('OFFERED', 'ACCEPTED', 'RATIFIED', 'WITHDRAWN', 'REFUSED', 'DENIED')),\n"
                    + "    proposed_at   INTEGER NOT NULL,\n"
                    + "    responded_at  INTEGER,\n"
                    + "    ratified_at   INTEGER,\n"
                    + "    ratified_by   TEXT\n"
                    + ")\n",

            // Items offered in a settlement, each stored whole as text in
            // item_data.
            "CREATE TABLE settlement_item (\n"
                    + "    id            INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    settlement_id INTEGER NOT NULL REFERENCES settlement (id) ON DELETE CASCADE,\n"
                    + "    position      INTEGER NOT NULL,\n"
                    + "    item_data     TEXT    NOT NULL,\n"
                    + "    owed_to       TEXT,\n"
                    + "    delivered_at  INTEGER\n"
                    + ")\n",

            // At most one live (offered or accepted) settlement per case.
            "CREATE UNIQUE INDEX ux_settlement_live ON settlement (case_id)"
                    + " WHERE state IN ('OFFERED', 'ACCEPTED')",

            "CREATE INDEX ix_settlement_case ON settlement (case_id, proposed_at)",
            "CREATE INDEX ix_settlement_item_owed ON settlement_item (owed_to)"
                    + " WHERE delivered_at IS NULL",
            "CREATE INDEX ix_settlement_item_settlement ON settlement_item (settlement_id, position)");

    @Override
    public int version() {
        // 6 follows V5's 5; the escrow, lawyer_application and case_lawyer tables this step reads
        // are created by V1.
        return 6;
    }

    @Override
    public String description() {
        return "settlements";
    }

    /**
     * apply runs the list top to bottom on one Statement closed by try-with-resources. A failure
     * at the INSERT into escrow_new throws before DROP TABLE escrow runs, and nothing in this
     * method removes the scratch tables on error.
     */
    @Override
    public void apply(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String ddl : STATEMENTS) {
                statement.execute(ddl);
            }
        }
    }
}

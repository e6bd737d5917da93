package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Version 4 adds lawyer discipline: suspensions, appeals against them, and the
 * votes cast in those appeals. The foreign keys:
 *
 * <ul>
 *   <li>{@code court_case} - the suspension's source case, if any.
 *       ON DELETE SET NULL, so erasing a case erases the link and not the
 *       discipline.</li>
 *   <li>{@code lawyer.uuid} - the lawyer suspended. ON DELETE CASCADE.</li>
 *   <li>{@code lawyer_suspension.id} - the suspension an appeal contests.
 *       ON DELETE CASCADE.</li>
 *   <li>{@code suspension_appeal.id} - the appeal a vote is cast in.
 *       ON DELETE CASCADE.</li>
 * </ul>
 */
public final class V4LawyerDiscipline implements Migration {

    /**
     * Order follows the references: lawyer_suspension, then suspension_appeal, then
     * suspension_vote. suspension_id is UNIQUE, so a suspension gets one appeal ever, decided or
     * not. A voter votes once per appeal, and a repeat insert fails on the primary key. A new
     * suspension for a lawyer is refused until lifted_at is set on the current one. The ends and
     * closes indexes hold only unlifted suspensions and undecided appeals.
     */
    private static final List<String> STATEMENTS = List.of(

              "CREATE TABLE lawyer_suspension (\n"
                    + "    id            INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    lawyer_uuid   TEXT    NOT NULL REFERENCES lawyer (uuid) ON DELETE CASCADE,\n"
                    + "    case_id       INTEGER REFERENCES court_case (id) ON DELETE SET NULL,\n"
                    + "    started_at    INTEGER NOT NULL,\n"
                    + "    ends_at       INTEGER NOT NULL,\n"
                    + "    lifted_at     INTEGER,\n"
                    + "    lifted_reason TEXT    CHECK (lifted_reason IS NULL OR lifted_reason IN\n"
                    + "                      ('EXPIRED', 'OVERTURNED'))\n"
                    + ")\n",

              "CREATE TABLE suspension_appeal (\n"
                    + "    id            INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    suspension_id INTEGER NOT NULL UNIQUE REFERENCES lawyer_suspension (id) ON DELETE CASCADE,\n"
                    + "    opened_at     INTEGER NOT NULL,\n"
                    + "    closes_at     INTEGER NOT NULL,\n"
                    + "    decided_at    INTEGER,\n"
                    + "    outcome       TEXT    CHECK (outcome IS NULL OR outcome IN ('UPHELD', 'OVERTURNED'))\n"
                    + ")\n",

              "CREATE TABLE suspension_vote (\n"
                    + "    appeal_id  INTEGER NOT NULL REFERENCES suspension_appeal (id) ON DELETE CASCADE,\n"
                    + "    voter_uuid TEXT    NOT NULL,\n"
                    + "    cast_at    INTEGER NOT NULL,\n"
                    + "    PRIMARY KEY (appeal_id, voter_uuid)\n"
                    + ")\n",

            // A lawyer serves at most one unlifted suspension.
              "CREATE UNIQUE INDEX ux_suspension_active ON lawyer_suspension (lawyer_uuid)"
                    + " WHERE lifted_at IS NULL",

              "CREATE INDEX ix_suspension_ends ON lawyer_suspension (ends_at) WHERE lifted_at IS NULL",
              "CREATE INDEX ix_suspension_appeal_closes ON suspension_appeal (closes_at)"
                    + " WHERE decided_at IS NULL",
              "CREATE INDEX ix_suspension_lawyer ON lawyer_suspension (lawyer_uuid, started_at)");

    @Override
    public int version() {
        return 4;
    }

    @Override
    public String description() {
        return "lawyer discipline";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        // Statements run in list order on one Statement; the first failure propagates.
        try (Statement statement = connection.createStatement()) {
            for (String ddl : STATEMENTS) {
                statement.execute(ddl);
            }
        }
    }
}

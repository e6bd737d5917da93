package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * v9: daily fees and judicial pay.
 *
 * <ul>
 *   <li>{@code lawyer.daily_fee} is the rate a lawyer charges per day (0 = unpaid).</li>
 *   <li>{@code case_lawyer.daily_fee} snapshots that rate for a single engagement.</li>
 *   <li>{@code case_lawyer.next_charge_at} is when the next daily charge falls due for that
 *       engagement; {@code case_lawyer.owed} holds the unpaid arrears.</li>
 *   <li>{@code judge_fee} records a judge's payout for a case. Keyed by case, so a case pays its
 *       judge at most once.</li>
 * </ul>
 */
public final class V9Fees implements Migration {

    /**
     * SQLite needs a DEFAULT on an added NOT NULL column. Existing lawyers therefore get fee 0
     * (unpaid), and existing engagements get fee 0 and owed 0. next_charge_at is nullable, and
     * null rows stay out of the due index. In judge_fee, case_id is the primary key, so a second
     * payout insert for the same case fails.
     */
    private static final List<String> STATEMENTS = List.of(
            "ALTER TABLE lawyer ADD COLUMN daily_fee REAL NOT NULL DEFAULT 0",
            "ALTER TABLE case_lawyer ADD COLUMN daily_fee REAL NOT NULL DEFAULT 0",
            "ALTER TABLE case_lawyer ADD COLUMN next_charge_at INTEGER",
            "ALTER TABLE case_lawyer ADD COLUMN owed REAL NOT NULL DEFAULT 0",
            "CREATE INDEX ix_case_lawyer_due ON case_lawyer (next_charge_at) WHERE next_charge_at IS NOT NULL",
            """
            CREATE TABLE judge_fee (
                case_id     INTEGER PRIMARY KEY REFERENCES court_case (id) ON DELETE CASCADE,
                judge_uuid  TEXT    NOT NULL,
                amount      REAL    NOT NULL CHECK (amount >= 0),
                exhibits    INTEGER NOT NULL DEFAULT 0,
                objections  INTEGER NOT NULL DEFAULT 0,
                paid_at     INTEGER NOT NULL
            )
            """,
            "CREATE INDEX ix_judge_fee_judge ON judge_fee (judge_uuid, paid_at)");

    @Override
    public int version() {
        // Version this migration is registered under.
        return 9;
    }

    @Override
    public String description() {
        return "daily fees and judicial pay";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        // The next_charge_at column must be added before the index on it. A failure stops at that
        // statement.
        try (Statement statement = connection.createStatement()) {
            for (String ddl : STATEMENTS) {
                statement.execute(ddl);
            }
        }
    }
}

/*
 * Runs read-only aggregate SQL for statistics, each method preparing its own statement on the
 * caller's connection and closing it before returning. Lawyer records come from one query over
 * case_lawyer joined to court_case. Case counts, open jail sentences and held escrow funds each
 * come from a single counting or summing query. No method commits, rolls back or otherwise manages
 * the connection.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.LawyerRecord;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Aggregate reads for statistics. All of them are read-only and cross several root aggregates.
 */
public final class StatsDao {

    /**
     * Each of the lawyer's case_lawyer rows adds to at most one of wins and losses. It adds only
     * when the case is CLOSED with a verdict that matches or opposes the lawyer's side, so open
     * cases and other verdicts add to neither. Settled is tested separately, so one case can count
     * as settled and also as a win or loss. With no rows the sums are NULL, which getInt reads as
     * 0.
     */
    private static final String LAWYER_RECORD = """
            SELECT
                SUM(CASE WHEN cc.state = 'CLOSED'
                          AND ((cl.side = 'DEFENSE' AND cc.verdict = 'INNOCENT')
                            OR (cl.side = 'PROSECUTION' AND cc.verdict = 'GUILTY'))
                         THEN 1 ELSE 0 END) AS wins,
                SUM(CASE WHEN cc.state = 'CLOSED'
                          AND ((cl.side = 'DEFENSE' AND cc.verdict = 'GUILTY')
                            OR (cl.side = 'PROSECUTION' AND cc.verdict = 'INNOCENT'))
                         THEN 1 ELSE 0 END) AS losses,
                SUM(CASE WHEN EXISTS (SELECT 1 FROM settlement s
                                       WHERE s.case_id = cl.case_id AND s.state = 'RATIFIED')
                         THEN 1 ELSE 0 END) AS settled
              FROM case_lawyer cl
              JOIN court_case cc ON cc.id = cl.case_id
             WHERE cl.lawyer_uuid = ?
            """;

    /**
     * Win/loss/settlement counts for one lawyer.
     */
    public LawyerRecord lawyerRecord(final Connection connection, final UUID lawyer) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(lawyer, "lawyer");
        try (var statement = connection.prepareStatement(LAWYER_RECORD)) {
            new StatementBinder(statement).uuid(lawyer);
            try (var rows = statement.executeQuery()) {
                // An aggregate without GROUP BY yields exactly one row, so the result of next() is
                // not checked.
                rows.next();
                // Reputation is not computed by this query; it is copied from LawyerRecord.EMPTY.
                return new LawyerRecord(rows.getInt("wins"), rows.getInt("losses"),
                        rows.getInt("settled"), LawyerRecord.EMPTY.reputation());
            }
        }
    }

    /** Case counts grouped by state. */
    public Map<CaseState, Integer> caseCountsByState(final Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        // States with no cases get no entry rather than a zero, and the EnumMap iterates in
        // CaseState declaration order.
        Map<CaseState, Integer> counts = new EnumMap<>(CaseState.class);
        try (var statement = connection.prepareStatement(
                     "SELECT state, COUNT(*) AS total FROM court_case GROUP BY state");
             var rows = statement.executeQuery()) {
            while (rows.next()) {
                counts.put(new ResultSetReader(rows).enumOf("state", CaseState.class), rows.getInt("total"));
            }
        }
        return counts;
    }

    public int activeSentenceCount(final Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (var statement = connection.prepareStatement(
                     "SELECT COUNT(*) FROM jail_sentence WHERE released_at IS NULL");
             var rows = statement.executeQuery()) {
            // COUNT(*) always returns one row, so an empty table gives 0.
            rows.next();
            return rows.getInt(1);
        }
    }

    /**
     * Escrow in the HELD, RELEASING and REFUNDING states counts as held; other states are
     * excluded.
     */
    public double heldFunds(final Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (var statement = connection.prepareStatement(
                     "SELECT COALESCE(SUM(amount), 0) FROM escrow "
                             + "WHERE state IN ('HELD', 'RELEASING', 'REFUNDING')");
             var rows = statement.executeQuery()) {
            rows.next();
            // COALESCE turns the NULL sum over no matching escrow rows into 0.
            return rows.getDouble(1);
        }
    }
}

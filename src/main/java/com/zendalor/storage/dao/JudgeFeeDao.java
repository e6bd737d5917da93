/*
 * Stores and reads judge fee rows in the judge_fee table over a caller-owned Connection. record
 * writes with INSERT OR IGNORE, so a row the table's constraints reject is dropped without an
 * error instead of being raised as one. find looks a fee up by case, and findByJudge lists one
 * judge's fees. Both rebuild JudgeFee values through read, using the shared COLUMNS list.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.JudgeFee;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class JudgeFeeDao {

    /**
     * The column order here matches the order of the INSERT placeholders, and read looks each
     * column up by name.
     */
    private static final String COLUMNS = "case_id, judge_uuid, amount, exhibits, objections, paid_at";

    private static final String INSERT = """
            INSERT OR IGNORE INTO judge_fee (case_id, judge_uuid, amount, exhibits, objections, paid_at)
            VALUES (?, ?, ?, ?, ?, ?)
            """;

    public boolean record(Connection connection, JudgeFee fee) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(fee, "fee");
        try (PreparedStatement statement = connection.prepareStatement(INSERT)) {
            int rows = new StatementBinder(statement)
                    .caseId(fee.caseId())
                    .uuid(fee.judge())
                    .number(fee.amount())
                    .integer(fee.exhibits())
                    .integer(fee.objections())
                    .instant(fee.paidAt())
                    .update();
            // Under OR IGNORE a rejected row yields an update count of 0, so false tells the
            // caller this call stored nothing, for example when a row with the same key already
            // exists.
            return rows > 0;
        }
    }

    public Optional<JudgeFee> find(Connection connection, CaseId caseId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM judge_fee WHERE case_id = ?")) {
            new StatementBinder(statement).caseId(caseId);
            try (ResultSet rows = statement.executeQuery()) {
                // Only the first matching row is read; no match gives an empty Optional.
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    public List<JudgeFee> findByJudge(Connection connection, UUID judge) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(judge, "judge");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM judge_fee WHERE judge_uuid = ? ORDER BY paid_at DESC, case_id DESC")) {
            new StatementBinder(statement).uuid(judge);
            List<JudgeFee> fees = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    fees.add(read(rows));
                }
            }
            // The mutable ArrayList is returned directly, and it is empty when the judge has no
            // fees.
            return fees;
        }
    }

    private static JudgeFee read(ResultSet rows) throws SQLException {
        ResultSetReader reader = new ResultSetReader(rows);
        // The two casts narrow the reader's integer values to the int exhibit and objection counts
        // that JudgeFee takes.
        return new JudgeFee(
                reader.caseId("case_id"),
                reader.uuid("judge_uuid"),
                reader.number("amount"),
                (int) reader.integer("exhibits"),
                (int) reader.integer("objections"),
                reader.instant("paid_at"));
    }
}

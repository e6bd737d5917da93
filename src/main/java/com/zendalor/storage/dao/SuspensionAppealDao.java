/*
 * Stores and queries suspension appeals in the suspension_appeal table. An appeal is inserted
 * open, with decided_at and outcome left unset. decide stamps both at once, and findLapsed selects
 * appeals that are still open and whose closing time has passed. Each query binds its parameters
 * through StatementBinder, and readOne or readAll map rows to SuspensionAppeal through read.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.AppealOutcome;
import com.zendalor.domain.model.SuspensionAppeal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class SuspensionAppealDao {

    /**
     * Shared by both SELECTs; read picks columns by name, so their order here does not matter.
     */
    private static final String COLUMNS =
            "id, suspension_id, opened_at, closes_at, decided_at, outcome";

    private static final String INSERT = """
            INSERT INTO suspension_appeal (suspension_id, opened_at, closes_at)
            VALUES (?, ?, ?)
            """;

    public long insert(final Connection connection, final long suspensionId,
                       final Instant openedAt, final Instant closesAt) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(openedAt, "openedAt");
        Objects.requireNonNull(closesAt, "closesAt");
        // RETURN_GENERATED_KEYS lets the database-assigned id be read back. Values bind in the
        // column order suspension_id, opened_at, closes_at.
        try (var statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            return new StatementBinder(statement)
                    .integer(suspensionId).instant(openedAt).instant(closesAt)
                    .insertReturningId();
        }
    }

    public Optional<SuspensionAppeal> findBySuspension(
            final Connection connection, final long suspensionId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (var statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM suspension_appeal WHERE suspension_id = ?")) {
            new StatementBinder(statement).integer(suspensionId);
            // Empty when the suspension has no appeal row; otherwise the first row the query
            // returns.
            return readOne(statement);
        }
    }

    /** Open appeals whose window has lapsed, oldest closing first. */
    public List<SuspensionAppeal> findLapsed(final Connection connection, final Instant now)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(now, "now");
        try (var statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM suspension_appeal "
                        + "WHERE decided_at IS NULL AND closes_at <= ? ORDER BY closes_at ASC, id ASC")) {
            new StatementBinder(statement).instant(now);
            return readAll(statement);
        }
    }

    /** Stamps the decision. Only an open appeal can be decided, so deciding twice does nothing. */
    public boolean decide(final Connection connection, final long id,
                          final AppealOutcome outcome, final Instant when) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(when, "when");
        try (var statement = connection.prepareStatement(
                "UPDATE suspension_appeal SET decided_at = ?, outcome = ? "
                        + "WHERE id = ? AND decided_at IS NULL")) {
            // Binds in SET-then-WHERE order: when, outcome, id. The decided_at IS NULL guard makes
            // a second call match no row, so it returns false, as it does for an unknown id.
            return new StatementBinder(statement)
                    .instant(when).enumName(outcome).integer(id).update() > 0;
        }
    }

    private static Optional<SuspensionAppeal> readOne(
            final PreparedStatement statement) throws SQLException {
        try (var rows = statement.executeQuery()) {
            return rows.next() ? Optional.of(read(rows)) : Optional.empty();
        }
    }

    private static List<SuspensionAppeal> readAll(
            final PreparedStatement statement) throws SQLException {
        // A query that matches nothing yields an empty list, not null.
        List<SuspensionAppeal> appeals = new ArrayList<>();
        try (var rows = statement.executeQuery()) {
            while (rows.next()) {
                appeals.add(read(rows));
            }
        }
        return appeals;
    }

    /**
     * decided_at and outcome are read as nullable because both stay NULL while the appeal is open.
     */
    private static SuspensionAppeal read(final ResultSet rows) throws SQLException {
        ResultSetReader reader = new ResultSetReader(rows);
        return new SuspensionAppeal(
                reader.integer("id"),
                reader.integer("suspension_id"),
                reader.instant("opened_at"),
                reader.instant("closes_at"),
                reader.nullableInstant("decided_at"),
                reader.nullableEnum("outcome", AppealOutcome.class));
    }
}

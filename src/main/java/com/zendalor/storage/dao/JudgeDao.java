/*
 * Maps Judge domain objects to rows of the judge table and back, using JDBC statements on a
 * Connection the caller supplies and does not close here. Writes go through StatementBinder, whose
 * chained calls follow the placeholder order of each SQL string. Reads go through read, which
 * rebuilds one Judge from the current row. A removal is stored flattened into the removed_at,
 * removed_by and removal_reason columns, and it is restored only when removed_at is non-null. Each
 * method opens and closes its own statement and result set.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.BenchRemoval;
import com.zendalor.domain.model.Judge;
import com.zendalor.domain.model.JudgeStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public final class JudgeDao {

    /**
     * Every SELECT uses this column list, and read looks each column up by name, so a new judge
     * field must be added here, to INSERT, to UPDATE and to read together.
     */
    private static final String COLUMNS = "uuid, status, appointed_at, removed_at, removed_by, removal_reason";

    private static final String INSERT = """
            INSERT INTO judge (uuid, status, appointed_at, removed_at, removed_by, removal_reason)
            VALUES (?, ?, ?, ?, ?, ?)
            """;

    /**
     * uuid is the last placeholder because it sits in the WHERE clause, so update binds playerId
     * last while insert binds it first.
     */
    private static final String UPDATE = """
            UPDATE judge
               SET status = ?, appointed_at = ?, removed_at = ?, removed_by = ?, removal_reason = ?
             WHERE uuid = ?
            """;

    public void insert(Connection connection, Judge judge) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(judge, "judge");
        try (PreparedStatement statement = connection.prepareStatement(INSERT)) {
            // A judge with no removal writes NULL into all three removal columns, and read later
            // takes a NULL removed_at to mean there was no removal.
            BenchRemoval order = judge.removal();
            new StatementBinder(statement)
                    .uuid(judge.playerId())
                    .enumName(judge.status())
                    .nullableInstant(judge.appointedAt())
                    .nullableInstant(order == null ? null : order.at())
                    .nullableUuid(order == null ? null : order.by())
                    .nullableText(order == null ? null : order.reason())
                    .update();
        }
    }

    public boolean update(Connection connection, Judge judge) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(judge, "judge");
        try (PreparedStatement statement = connection.prepareStatement(UPDATE)) {
            BenchRemoval order = judge.removal();
            int rows = new StatementBinder(statement)
                    .enumName(judge.status())
                    .nullableInstant(judge.appointedAt())
                    .nullableInstant(order == null ? null : order.at())
                    .nullableUuid(order == null ? null : order.by())
                    .nullableText(order == null ? null : order.reason())
                    .uuid(judge.playerId())
                    .update();
            // False means no row has this uuid; update never creates a row, so a new judge must be
            // stored with insert first.
            return rows > 0;
        }
    }

    public Optional<Judge> find(Connection connection, UUID playerId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(playerId, "playerId");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM judge WHERE uuid = ?")) {
            new StatementBinder(statement).uuid(playerId);
            try (ResultSet rows = statement.executeQuery()) {
                // Only the first row is read, and a missing judge gives an empty Optional rather
                // than an exception.
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    public List<Judge> findAll(Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM judge ORDER BY appointed_at, uuid")) {
            return readAll(statement);
        }
    }

    public List<Judge> findByStatus(Connection connection, JudgeStatus status) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(status, "status");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM judge WHERE status = ? ORDER BY appointed_at, uuid")) {
            new StatementBinder(statement).enumName(status);
            return readAll(statement);
        }
    }

    public boolean delete(Connection connection, UUID playerId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(playerId, "playerId");
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM judge WHERE uuid = ?")) {
            // Returns true when a row was removed and false when no judge had this uuid.
            return new StatementBinder(statement).uuid(playerId).update() > 0;
        }
    }

    private static List<Judge> readAll(PreparedStatement statement) throws SQLException {
        try (ResultSet rows = statement.executeQuery()) {
            List<Judge> found = new ArrayList<>();
            while (rows.next()) {
                found.add(read(rows));
            }
            // The result is an unmodifiable copy, so callers cannot add to or remove from the
            // returned list.
            return List.copyOf(found);
        }
    }

    private static Judge read(ResultSet rows) throws SQLException {
        ResultSetReader reader = new ResultSetReader(rows);
        // removed_at alone decides whether a removal exists. When it is set, removed_by and
        // removal_reason go through the non-nullable readers, so a row with removed_at filled is
        // expected to have both of those filled too.
        Instant removedAt = reader.nullableInstant("removed_at");
        @Nullable BenchRemoval removal = removedAt == null
                ? null
                : new BenchRemoval(reader.uuid("removed_by"), reader.text("removal_reason"), removedAt);
        return new Judge(
                reader.uuid("uuid"),
                reader.enumOf("status", JudgeStatus.class),
                reader.nullableInstant("appointed_at"),
                removal);
    }
}

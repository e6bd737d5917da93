/*
 * Maps Lawyer domain objects to the lawyer table and back over a caller-owned Connection. A
 * disbarment is stored flattened into the disbarred_at, disbarred_by and disbar_reason columns,
 * and read rebuilds it only when disbarred_at is non-null. insert and update bind the same fields
 * and differ only in where uuid falls, because update needs uuid for its WHERE clause. The finders
 * share COLUMNS and read, and differ in their filter and sort order: specialization for the
 * listings, and ascending hourly fee within one specialization and status.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.Disbarment;
import com.zendalor.domain.model.Lawyer;
import com.zendalor.domain.model.LawyerStatus;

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

public final class LawyerDao {

    /**
     * Every SELECT uses this list and read looks each column up by name, so a new column must be
     * added here, to INSERT, to UPDATE and to read together.
     */
    private static final String COLUMNS = "uuid, specialization, hourly_fee, daily_fee, status, "
        + "licensed_at, disbarred_at, disbarred_by, disbar_reason";

    private static final String INSERT = """
            INSERT INTO lawyer (uuid, specialization, hourly_fee, daily_fee, status, licensed_at, disbarred_at,
                disbarred_by, disbar_reason)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

    /**
     * uuid comes last because it is the WHERE key; the eight SET placeholders are bound first, in
     * the order listed.
     */
    private static final String UPDATE = """
            UPDATE lawyer
               SET specialization = ?, hourly_fee = ?, daily_fee = ?, status = ?, licensed_at = ?, disbarred_at = ?,
                   disbarred_by = ?, disbar_reason = ?
             WHERE uuid = ?
            """;

    public void insert(Connection connection, Lawyer lawyer) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(lawyer, "lawyer");
        try (PreparedStatement statement = connection.prepareStatement(INSERT)) {
            // A lawyer with no disbarment writes NULL into all three disbar columns, which read
            // takes to mean the lawyer is not disbarred.
            Disbarment record = lawyer.disbarment();
            new StatementBinder(statement)
                    .uuid(lawyer.playerId())
                    .text(lawyer.specialization())
                    .number(lawyer.hourlyFee())
                    .number(lawyer.dailyFee())
                    .enumName(lawyer.status())
                    .nullableInstant(lawyer.licensedAt())
                    .nullableInstant(record == null ? null : record.at())
                    .nullableUuid(record == null ? null : record.by())
                    .nullableText(record == null ? null : record.reason())
                    .update();
        }
    }

    public boolean update(Connection connection, Lawyer lawyer) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(lawyer, "lawyer");
        try (PreparedStatement statement = connection.prepareStatement(UPDATE)) {
            Disbarment record = lawyer.disbarment();
            int rows = new StatementBinder(statement)
                    .text(lawyer.specialization())
                    .number(lawyer.hourlyFee())
                    .number(lawyer.dailyFee())
                    .enumName(lawyer.status())
                    .nullableInstant(lawyer.licensedAt())
                    .nullableInstant(record == null ? null : record.at())
                    .nullableUuid(record == null ? null : record.by())
                    .nullableText(record == null ? null : record.reason())
                    .uuid(lawyer.playerId())
                    .update();
            // False means no lawyer with this uuid exists; update never creates a row, so new
            // lawyers go through insert.
            return rows > 0;
        }
    }

    public Optional<Lawyer> find(Connection connection, UUID playerId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(playerId, "playerId");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM lawyer WHERE uuid = ?")) {
            new StatementBinder(statement).uuid(playerId);
            try (ResultSet rows = statement.executeQuery()) {
                // Only the first row is read, and a missing lawyer gives an empty Optional.
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    public List<Lawyer> findAll(Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM lawyer ORDER BY specialization, uuid")) {
            return readAll(statement);
        }
    }

    public List<Lawyer> findByStatus(Connection connection, LawyerStatus status) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(status, "status");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM lawyer WHERE status = ? ORDER BY specialization, uuid")) {
            new StatementBinder(statement).enumName(status);
            return readAll(statement);
        }
    }

    public List<Lawyer> findBySpecialization(
        Connection connection,
        String specialization,
        LawyerStatus status
    ) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(specialization, "specialization");
        Objects.requireNonNull(status, "status");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM lawyer"
                        + " WHERE specialization = ? AND status = ? ORDER BY hourly_fee")) {
            new StatementBinder(statement).text(specialization).enumName(status);
            return readAll(statement);
        }
    }

    public boolean delete(Connection connection, UUID playerId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(playerId, "playerId");
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM lawyer WHERE uuid = ?")) {
            // True when a row was removed, false when no lawyer had this uuid.
            return new StatementBinder(statement).uuid(playerId).update() > 0;
        }
    }

    private static List<Lawyer> readAll(PreparedStatement statement) throws SQLException {
        List<Lawyer> lawyers = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                lawyers.add(read(rows));
            }
        }
        // The mutable ArrayList is returned directly, and it is empty when nothing matches.
        return lawyers;
    }

    private static Lawyer read(ResultSet rows) throws SQLException {
        ResultSetReader reader = new ResultSetReader(rows);
        // disbarred_at alone decides whether a Disbarment exists. When it is set, disbarred_by and
        // disbar_reason go through the non-nullable readers, so they are expected to be filled as
        // well.
        Instant disbarredAt = reader.nullableInstant("disbarred_at");
        @Nullable Disbarment disbarment = disbarredAt == null
                ? null
                : new Disbarment(
                        reader.uuid("disbarred_by"),
                        reader.text("disbar_reason"),
                        disbarredAt);
        // licensed_at is read as nullable separately from the disbarment, so a row can carry a
        // license time, a disbarment, both or neither.
        return new Lawyer(
                reader.uuid("uuid"),
                reader.text("specialization"),
                reader.number("hourly_fee"),
                reader.number("daily_fee"),
                reader.enumOf("status", LawyerStatus.class),
                reader.nullableInstant("licensed_at"),
                disbarment);
    }
}

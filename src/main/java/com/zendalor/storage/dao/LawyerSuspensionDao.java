/*
 * Stores and queries lawyer suspensions over a JDBC connection supplied by the caller, treating a
 * row as active while lifted_at is NULL. Each method prepares one statement, binds its arguments
 * through StatementBinder in placeholder order, and maps rows back through the shared read helper,
 * so the same COLUMNS list feeds every SELECT. A suspension moves one way: insert creates it
 * without lift data, and markLifted sets lifted_at and lifted_reason once, guarded so that a
 * second lift changes nothing. The class keeps no state and never commits or closes the
 * connection, so transactions and connection lifetime stay with the caller.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.LawyerSuspension;
import com.zendalor.domain.model.SuspensionLift;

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
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * DAO for {@code lawyer_suspension}. Active = {@code lifted_at IS NULL}.
 */
public final class LawyerSuspensionDao {

    /**
     * Only the four start columns are written; lifted_at and lifted_reason are left for markLifted
     * to fill in.
     */
    private static final String INSERT = """
            INSERT INTO lawyer_suspension (lawyer_uuid, case_id, started_at, ends_at)
            VALUES (?, ?, ?, ?)
            """;

    /**
     * Shared by every SELECT here, and read looks up each column by these names, so a column added
     * to read must also be added to this list.
     */
    private static final String COLUMNS =
            "id, lawyer_uuid, case_id, started_at, ends_at, lifted_at, lifted_reason";

    /** Inserts a suspension and returns its generated id. */
    public long insert(
            final Connection connection,
            final UUID lawyer,
            final @Nullable CaseId caseId,
            final Instant startedAt,
            final Instant endsAt) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(lawyer, "lawyer");
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(endsAt, "endsAt");
        // RETURN_GENERATED_KEYS lets insertReturningId hand back the id the database assigned, and
        // try-with-resources closes the statement even when binding or execution throws.
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            // The binder calls follow the VALUES order: lawyer, then caseId (which may be null for
            // a suspension not tied to a case), then startedAt and endsAt.
            return new StatementBinder(statement)
                    .uuid(lawyer)
                    .nullableCaseId(caseId)
                    .instant(startedAt)
                    .instant(endsAt)
                    .insertReturningId();
        }
    }

    /**
     * Looks up one row by primary key and returns empty when no row has that id; id is a
     * primitive, so there is nothing to null-check.
     */
    public Optional<LawyerSuspension> find(final Connection connection, final long id)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        final String sql = "SELECT " + COLUMNS + " FROM lawyer_suspension WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).integer(id);
            return readOne(statement);
        }
    }

    /** The active suspension ({@code lifted_at IS NULL}), if any. */
    public Optional<LawyerSuspension> findActive(
            final Connection connection, final UUID lawyer) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(lawyer, "lawyer");
        final String sql = "SELECT " + COLUMNS
                + " FROM lawyer_suspension WHERE lawyer_uuid = ? AND lifted_at IS NULL";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).uuid(lawyer);
            // readOne takes only the first row, and this SELECT has no ORDER BY, so the result is
            // well defined only while a lawyer has at most one unlifted row.
            return readOne(statement);
        }
    }

    /** Active suspensions whose {@code ends_at} has passed. */
    public List<LawyerSuspension> findExpired(final Connection connection, final Instant now)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(now, "now");
        // The ends_at <= ? test is inclusive, so a row whose ends_at equals now is already
        // returned; sorting by ends_at, then id, gives a stable earliest-deadline-first list.
        final String sql = "SELECT " + COLUMNS
                + " FROM lawyer_suspension"
                + " WHERE lifted_at IS NULL AND ends_at <= ?"
                + " ORDER BY ends_at ASC, id ASC";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).instant(now);
            return readAll(statement);
        }
    }

    /**
     * Returns the whole history for one lawyer, lifted or not, newest started_at first with id
     * breaking ties.
     */
    public List<LawyerSuspension> findByLawyer(final Connection connection, final UUID lawyer)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(lawyer, "lawyer");
        final String sql = "SELECT " + COLUMNS
                + " FROM lawyer_suspension WHERE lawyer_uuid = ? ORDER BY started_at DESC, id DESC";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).uuid(lawyer);
            return readAll(statement);
        }
    }

    /** Lifts a suspension. Returns whether an active row was updated. */
    public boolean markLifted(
            final Connection connection,
            final long id,
            final SuspensionLift reason,
            final Instant when) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(when, "when");
        // The lifted_at IS NULL guard makes lifting idempotent: the first call on an active row
        // updates it and returns true, while a repeat call or an unknown id updates nothing,
        // returns false and leaves the original lift time and reason in place.
        final String sql = "UPDATE lawyer_suspension"
                + " SET lifted_at = ?, lifted_reason = ? WHERE id = ? AND lifted_at IS NULL";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Bind order follows the SQL: when and reason for the SET clause, then id for the
            // WHERE clause.
            return new StatementBinder(statement)
                    .instant(when)
                    .enumName(reason)
                    .integer(id)
                    .update() > 0;
        }
    }

    /**
     * Shared by find and findActive: it closes the ResultSet before returning and yields empty
     * when the query produced no rows.
     */
    private static Optional<LawyerSuspension> readOne(final PreparedStatement statement)
            throws SQLException {
        try (ResultSet rows = statement.executeQuery()) {
            return rows.next() ? Optional.of(read(rows)) : Optional.empty();
        }
    }

    /**
     * Collects every row in query order, so the ORDER BY of the calling query carries through;
     * with no matching rows the list is empty rather than null.
     */
    private static List<LawyerSuspension> readAll(final PreparedStatement statement)
            throws SQLException {
        final List<LawyerSuspension> suspensions = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                suspensions.add(read(rows));
            }
        }
        return suspensions;
    }

    /**
     * case_id, lifted_at and lifted_reason go through nullable readers, so a suspension with no
     * case, or one that is still active, maps to nulls instead of failing.
     */
    private static LawyerSuspension read(final ResultSet rows) throws SQLException {
        final ResultSetReader reader = new ResultSetReader(rows);
        return new LawyerSuspension(
                reader.integer("id"),
                reader.uuid("lawyer_uuid"),
                reader.nullableCaseId("case_id"),
                reader.instant("started_at"),
                reader.instant("ends_at"),
                reader.nullableInstant("lifted_at"),
                reader.nullableEnum("lifted_reason", SuspensionLift.class));
    }
}

/*
 * Records objections raised against evidence rows and tracks how each is resolved; a NULL
 * resolution means the objection is still pending. insert creates a row with only evidence,
 * objector, reason and creation time, and update later writes the reason and the three resolution
 * fields from an Objection value. The per-case methods reach objections through the evidence
 * table's case_id, using a subquery for the count and a join for the pending list. All row mapping
 * goes through read, and the class keeps no state of its own.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.Objection;
import com.zendalor.domain.model.ObjectionResolution;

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

/**
 * DAO for {@code objection}.
 */
public final class ObjectionDao {

    /**
     * The resolution columns are not written, which leaves a new objection pending, so it shows up
     * in findPendingByCase.
     */
    private static final String INSERT = """
            INSERT INTO objection (evidence_id, objector_uuid, reason, created_at)
            VALUES (?, ?, ?, ?)
            """;

    /**
     * This order matches the explicit o.-prefixed list in findPendingByCase, and read finds each
     * column by name.
     */
    private static final String COLUMNS =
            "id, evidence_id, objector_uuid, reason, created_at, resolution, resolved_by, resolved_at";

    /**
     * Returns the generated id. evidenceId is a primitive and is not checked against the evidence
     * table by this method.
     */
    public long insert(
            final Connection connection,
            final long evidenceId,
            final UUID objector,
            final String reason,
            final Instant createdAt) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(objector, "objector");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(createdAt, "createdAt");
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            return new StatementBinder(statement)
                    .integer(evidenceId)
                    .uuid(objector)
                    .text(reason)
                    .instant(createdAt)
                    .insertReturningId();
        }
    }

    public Optional<Objection> find(final Connection connection, final long id)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        final String sql = "SELECT " + COLUMNS + " FROM objection WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).integer(id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    public List<Objection> findByEvidence(final Connection connection, final long evidenceId)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        final String sql = "SELECT " + COLUMNS
                + " FROM objection WHERE evidence_id = ? ORDER BY created_at ASC, id ASC";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).integer(evidenceId);
            return readAll(statement);
        }
    }

    /** Objections against a case's evidence that already carry a resolution. */
    public int countResolvedByCase(final Connection connection, final CaseId caseId)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        // Counts across all evidence of the case but only resolved objections: a case with three
        // objections, one of them resolved, gives 1.
        final String sql = "SELECT COUNT(*) FROM objection WHERE resolution IS NOT NULL"
                + " AND evidence_id IN (SELECT id FROM evidence WHERE case_id = ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).caseId(caseId);
            try (ResultSet rows = statement.executeQuery()) {
                // COUNT(*) always returns exactly one row, so the 0 branch is only a guard.
                return rows.next() ? rows.getInt(1) : 0;
            }
        }
    }

    /** Objections against a case's evidence that are not yet resolved. */
    public List<Objection> findPendingByCase(final Connection connection, final CaseId caseId)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        // The join keeps only objections whose evidence row belongs to the case. The columns are
        // qualified with o. because both tables have an id column, and the result labels still
        // come back as the bare names that read uses.
        final String sql = """
                SELECT o.id, o.evidence_id, o.objector_uuid, o.reason, o.created_at, o.resolution,
                       o.resolved_by, o.resolved_at
                  FROM objection o
                  JOIN evidence e ON e.id = o.evidence_id
                 WHERE e.case_id = ? AND o.resolution IS NULL
                 ORDER BY o.created_at ASC, o.id ASC
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).caseId(caseId);
            return readAll(statement);
        }
    }

    /**
     * Overwrites reason, resolution, resolved_by and resolved_at from the given value, finding the
     * row by objection.id(); evidence, objector and created_at are never changed. A null
     * resolution puts the row back into the pending set. Returns false when no row has that id.
     */
    public boolean update(final Connection connection, final Objection objection)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(objection, "objection");
        final String sql = """
                UPDATE objection
                   SET reason = ?, resolution = ?, resolved_by = ?, resolved_at = ?
                 WHERE id = ?
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            return new StatementBinder(statement)
                    .text(objection.reason())
                    .nullableEnumName(objection.resolution())
                    .nullableUuid(objection.resolvedBy())
                    .nullableInstant(objection.resolvedAt())
                    .integer(objection.id())
                    .update() > 0;
        }
    }

    /**
     * Returns whether a row with that id existed and was removed.
     */
    public boolean delete(final Connection connection, final long id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        final String sql = "DELETE FROM objection WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            return new StatementBinder(statement).integer(id).update() > 0;
        }
    }

    private static List<Objection> readAll(final PreparedStatement statement) throws SQLException {
        final List<Objection> objections = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                objections.add(read(rows));
            }
        }
        return objections;
    }

    /**
     * resolution, resolved_by and resolved_at are read as nullable because pending rows leave them
     * empty.
     */
    private static Objection read(final ResultSet rows) throws SQLException {
        final ResultSetReader reader = new ResultSetReader(rows);
        return new Objection(
                reader.integer("id"),
                reader.integer("evidence_id"),
                reader.uuid("objector_uuid"),
                reader.text("reason"),
                reader.instant("created_at"),
                reader.nullableEnum("resolution", ObjectionResolution.class),
                reader.nullableUuid("resolved_by"),
                reader.nullableInstant("resolved_at"));
    }
}

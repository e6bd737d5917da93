/*
 * Stores evidence rows filed against a case and reads them back, always ordered by filing time
 * with the row id breaking ties. New rows are always written as SUBMITTED with no ruling, and
 * later changes go through update, which overwrites the mutable columns from a whole Evidence
 * value. As in the other DAOs, each method opens and closes its own statement on a Connection the
 * caller owns, binds parameters in placeholder order through StatementBinder and maps rows by
 * column name in read.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.Evidence;
import com.zendalor.domain.model.EvidenceStatus;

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

public final class EvidenceDao {

    /**
     * Must include every column read maps, since read looks each one up by name.
     */
    private static final String COLUMNS =
            "id, case_id, author_uuid, side, description, weight, status, filed_at, ruled_by, ruled_at";

    /**
     * ruled_by and ruled_at are left out, so a new row is stored without a ruling.
     */
    private static final String INSERT = """
            INSERT INTO evidence (case_id, author_uuid, side, description, weight, status, filed_at)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            """;

    /**
     * Rejects a null connection, case, author, side, description or filing time; weight is a
     * primitive and is stored as given, with no range check here.
     */
    public long insert(final Connection connection, final CaseId caseId, final UUID author, final CaseSide side,
            final String description, final double weight, final Instant filedAt) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(author, "author");
        Objects.requireNonNull(side, "side");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(filedAt, "filedAt");
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            // The status is fixed to SUBMITTED rather than taken from the caller, so evidence can
            // only enter the table in that state.
            return new StatementBinder(statement)
                    .caseId(caseId)
                    .uuid(author)
                    .enumName(side)
                    .text(description)
                    .number(weight)
                    .enumName(EvidenceStatus.SUBMITTED)
                    .instant(filedAt)
                    .insertReturningId();
        }
    }

    public Optional<Evidence> find(final Connection connection, final long id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection
                .prepareStatement("SELECT " + COLUMNS + " FROM evidence WHERE id = ?")) {
            new StatementBinder(statement).integer(id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    public List<Evidence> findByCase(final Connection connection, final CaseId caseId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM evidence WHERE case_id = ? ORDER BY filed_at ASC, id ASC")) {
            new StatementBinder(statement).caseId(caseId);
            return readAll(statement);
        }
    }

    /**
     * Same ordering as findByCase, narrowed to one status; returns an empty list when the case has
     * no evidence in that status.
     */
    public List<Evidence> findByCaseAndStatus(final Connection connection, final CaseId caseId,
            final EvidenceStatus status) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(status, "status");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM evidence WHERE case_id = ? AND status = ? ORDER BY filed_at ASC, id ASC")) {
            new StatementBinder(statement).caseId(caseId).enumName(status);
            return readAll(statement);
        }
    }

    /**
     * Returns only the rows that author filed on that case, oldest first.
     */
    public List<Evidence> findByCaseAndAuthor(final Connection connection, final CaseId caseId, final UUID author)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(author, "author");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM evidence WHERE case_id = ? AND author_uuid = ? ORDER BY filed_at ASC, id ASC")) {
            new StatementBinder(statement).caseId(caseId).uuid(author);
            return readAll(statement);
        }
    }

    /** @return whether the evidence row was updated. */
    public boolean update(final Connection connection, final Evidence evidence) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(evidence, "evidence");
        // Matches on id alone with no check of the current status, so the last update wins.
        // case_id, author_uuid and filed_at are never changed here, and unlike the escrow state
        // update there is no COALESCE: a null ruledBy or ruledAt clears the stored ruling.
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE evidence
                   SET side = ?, description = ?, weight = ?, status = ?, ruled_by = ?, ruled_at = ?
                 WHERE id = ?
                """)) {
            // Bindings follow the SET list and then the WHERE id; the id is read from the Evidence
            // value itself.
            return new StatementBinder(statement)
                    .enumName(evidence.side())
                    .text(evidence.description())
                    .number(evidence.weight())
                    .enumName(evidence.status())
                    .nullableUuid(evidence.ruledBy())
                    .nullableInstant(evidence.ruledAt())
                    .integer(evidence.id())
                    .update() > 0;
        }
    }

    /** @return whether the evidence row was deleted. */
    public boolean delete(final Connection connection, final long id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM evidence WHERE id = ?")) {
            return new StatementBinder(statement).integer(id).update() > 0;
        }
    }

    /**
     * Returns 0 for a case with no evidence rows or an unknown case id.
     */
    public int countByCase(final Connection connection, final CaseId caseId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM evidence WHERE case_id = ?")) {
            new StatementBinder(statement).caseId(caseId);
            try (ResultSet rows = statement.executeQuery()) {
                // COUNT(*) without GROUP BY always returns exactly one row, so the result of next
                // is not checked.
                rows.next();
                return rows.getInt(1);
            }
        }
    }

    /**
     * Returns an empty list, never null, when nothing matches.
     */
    private static List<Evidence> readAll(final PreparedStatement statement) throws SQLException {
        final List<Evidence> evidence = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                evidence.add(read(rows));
            }
        }
        return evidence;
    }

    /**
     * case_id is read as non-null here, which matches insert requiring a case.
     */
    private static Evidence read(final ResultSet rows) throws SQLException {
        final ResultSetReader reader = new ResultSetReader(rows);
        return new Evidence(
                reader.integer("id"),
                reader.caseId("case_id"),
                reader.uuid("author_uuid"),
                reader.enumOf("side", CaseSide.class),
                reader.text("description"),
                reader.number("weight"),
                reader.enumOf("status", EvidenceStatus.class),
                reader.instant("filed_at"),
                reader.nullableUuid("ruled_by"),
                reader.nullableInstant("ruled_at"));
    }
}

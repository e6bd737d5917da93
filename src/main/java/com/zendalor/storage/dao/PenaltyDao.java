/*
 * Persists penalties that cases hand out and moves each row's fine through its statuses. On write,
 * a Penalty value is split into fine_amount and jail_seconds; on read it is rebuilt from those two
 * columns and wrapped in an AppliedPenalty along with its id, case, subject, status and time.
 * Queries select by id, case, subject or fine status, each with its own ordering, and every result
 * row passes through read. After insert sets the first status, this class changes it only through
 * updateFineStatus, keeps no state and leaves transactions to the caller.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.FineStatus;
import com.zendalor.domain.model.Penalty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * DAO for {@code penalty}: one row per penalty applied to a subject by a case,
 * with the fine's {@link FineStatus} kept separately from the penalty magnitude.
 *
 * <p>{@link #updateFineStatus} matches on the {@code expected} status, so a
 * concurrent transition updates zero rows instead of overwriting.
 */
public final class PenaltyDao {

    /**
     * The placeholders run case, subject, fine, jail seconds, status, time, which is the order the
     * binder chain in insert must follow.
     */
    private static final String INSERT = """
            INSERT INTO penalty (case_id, subject_uuid, fine_amount, jail_seconds, fine_status, applied_at)
            VALUES (?, ?, ?, ?, ?, ?)
            """;

    /**
     * Shared by every SELECT, and read looks up these names, so the two must change together.
     */
    private static final String COLUMNS =
            "id, case_id, subject_uuid, fine_amount, jail_seconds, fine_status, applied_at";

    /** A persisted penalty row with its fine state. */
    public record AppliedPenalty(long id, CaseId caseId, UUID subject, Penalty penalty,
            FineStatus fineStatus, Instant appliedAt) {

        /**
         * id is a primitive and cannot be null; every other component must be present.
         */
        public AppliedPenalty {
            Objects.requireNonNull(caseId, "caseId");
            Objects.requireNonNull(subject, "subject");
            Objects.requireNonNull(penalty, "penalty");
            Objects.requireNonNull(fineStatus, "fineStatus");
            Objects.requireNonNull(appliedAt, "appliedAt");
        }

        /** Whether the fine is still unsettled. */
        public boolean isFineOutstanding() {
            // PENDING and FAILED count as unsettled, so a failed fine is still owed; every other
            // FineStatus constant returns false.
            return fineStatus == FineStatus.PENDING || fineStatus == FineStatus.FAILED;
        }
    }

    /** Inserts a penalty row and returns its generated id. */
    public long insert(
            final Connection connection,
            final CaseId caseId,
            final UUID subject,
            final Penalty penalty,
            final FineStatus fineStatus,
            final Instant appliedAt) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(penalty, "penalty");
        Objects.requireNonNull(fineStatus, "fineStatus");
        Objects.requireNonNull(appliedAt, "appliedAt");
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            return new StatementBinder(statement)
                    .caseId(caseId)
                    .uuid(subject)
                    .number(penalty.fine())
                    .integer(penalty.jailTime().toSeconds())
                    .enumName(fineStatus)
                    .instant(appliedAt)
                    .insertReturningId();
        }
    }

    public Optional<AppliedPenalty> find(final Connection connection, final long id)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        final String sql = "SELECT " + COLUMNS + " FROM penalty WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).integer(id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    public List<AppliedPenalty> findByCase(final Connection connection, final CaseId caseId)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        final String sql = "SELECT " + COLUMNS
                + " FROM penalty WHERE case_id = ? ORDER BY applied_at ASC, id ASC";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).caseId(caseId);
            return readAll(statement);
        }
    }

    public List<AppliedPenalty> findBySubject(final Connection connection, final UUID subject)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(subject, "subject");
        final String sql = "SELECT " + COLUMNS
                + " FROM penalty WHERE subject_uuid = ? ORDER BY applied_at DESC, id DESC";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).uuid(subject);
            return readAll(statement);
        }
    }

    /** Penalties whose fine holds the given status, oldest first. */
    public List<AppliedPenalty> findByFineStatus(
            final Connection connection, final FineStatus fineStatus) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(fineStatus, "fineStatus");
        final String sql = "SELECT " + COLUMNS
                + " FROM penalty WHERE fine_status = ? ORDER BY applied_at ASC, id ASC";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).enumName(fineStatus);
            return readAll(statement);
        }
    }

    /**
     * Transitions a row's fine status, only if it still holds {@code expected}.
     * Returns rows updated — 0 means the row had already moved on.
     */
    public int updateFineStatus(
            final Connection connection,
            final long id,
            final FineStatus expected,
            final FineStatus next) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(next, "next");
        // Both id and the expected status sit in the WHERE clause. If two callers each move the
        // same PENDING row, the first to run gets 1, and the second, now seeing the new status,
        // gets 0. An unknown id also gives 0.
        final String sql = "UPDATE penalty SET fine_status = ? WHERE id = ? AND fine_status = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Bind order matters here: next fills the SET placeholder, then id and expected fill
            // the WHERE clause in that order.
            return new StatementBinder(statement)
                    .enumName(next)
                    .integer(id)
                    .enumName(expected)
                    .update();
        }
    }

    /** Removes a penalty row. Returns whether a row was removed. */
    public boolean delete(final Connection connection, final long id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        final String sql = "DELETE FROM penalty WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Returns false when no row had that id.
            return new StatementBinder(statement).integer(id).update() > 0;
        }
    }

    private static List<AppliedPenalty> readAll(final PreparedStatement statement)
            throws SQLException {
        final List<AppliedPenalty> penalties = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                penalties.add(read(rows));
            }
        }
        return penalties;
    }

    /**
     * The Penalty is rebuilt from two columns, with jail_seconds becoming a Duration of whole
     * seconds, and fine_status must hold a value that enumOf can map to a FineStatus.
     */
    private static AppliedPenalty read(final ResultSet rows) throws SQLException {
        final ResultSetReader reader = new ResultSetReader(rows);
        return new AppliedPenalty(
                reader.integer("id"),
                reader.caseId("case_id"),
                reader.uuid("subject_uuid"),
                new Penalty(reader.number("fine_amount"),
                        Duration.ofSeconds(reader.integer("jail_seconds"))),
                reader.enumOf("fine_status", FineStatus.class),
                reader.instant("applied_at"));
    }
}

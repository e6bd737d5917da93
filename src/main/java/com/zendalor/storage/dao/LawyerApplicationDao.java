/*
 * Persists lawyer applications in the lawyer_application table, and defines their status enum and
 * the immutable Application row record. insert always creates a PENDING row and returns its
 * generated id. decide can then move that row to an outcome only once, because its WHERE clause
 * matches only rows that are still PENDING. attachEscrow can link an escrow id later when none was
 * given at insert. The finders share COLUMNS and rebuild each row through read, which looks
 * columns up by name.
 */
package com.zendalor.storage.dao;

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

public final class LawyerApplicationDao {

    /**
     * The text block ends in a newline, which the SELECT strings use as the whitespace before
     * FROM.
     */
    private static final String COLUMNS = """
            id, applicant_uuid, specialization, fee_amount, escrow_id, status, submitted_at, decided_at,
            decided_by, decision_reason
            """;

    /**
     * The decision columns are not listed, so a new row holds no decision until decide sets them.
     */
    private static final String INSERT = """
            INSERT INTO lawyer_application (applicant_uuid, specialization, fee_amount, escrow_id, status,
                submitted_at)
            VALUES (?, ?, ?, ?, ?, ?)
            """;

    /**
     * Statuses are stored by constant name in the status column, and the SQL in
     * findPendingByApplicant and decide hard-codes 'PENDING', so renaming a constant breaks rows
     * saved under the old name.
     */
    public enum ApplicationStatus {
        PENDING,
        APPROVED,
        DENIED,
        WITHDRAWN
    }

    /**
     * One lawyer_application row: escrowId, decidedAt, decidedBy and decisionReason may be null,
     * while the compact constructor rejects a null applicant, specialization, status or
     * submittedAt.
     */
    public record Application(
            long id,
            UUID applicant,
            String specialization,
            double feeAmount,
            @Nullable Long escrowId,
            ApplicationStatus status,
            Instant submittedAt,
            @Nullable Instant decidedAt,
            @Nullable UUID decidedBy,
            @Nullable String decisionReason) {

        public Application {
            Objects.requireNonNull(applicant, "applicant");
            Objects.requireNonNull(specialization, "specialization");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(submittedAt, "submittedAt");
        }

        public boolean isPending() {
            return status == ApplicationStatus.PENDING;
        }

        /**
         * Wraps the nullable escrowId so callers can test for a linked escrow without a null
         * check.
         */
        public Optional<Long> escrow() {
            return Optional.ofNullable(escrowId);
        }
    }

    public long insert(
            Connection connection,
            UUID applicant,
            String specialization,
            double feeAmount,
            @Nullable Long escrowId,
            Instant submittedAt) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(applicant, "applicant");
        Objects.requireNonNull(specialization, "specialization");
        Objects.requireNonNull(submittedAt, "submittedAt");
        // RETURN_GENERATED_KEYS lets insertReturningId hand back the id the database assigns,
        // which is the key that find, decide, attachEscrow and delete take.
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            // The status is always bound as PENDING, so every new application starts undecided
            // whatever the caller passes elsewhere.
            return new StatementBinder(statement)
                    .uuid(applicant)
                    .text(specialization)
                    .number(feeAmount)
                    .nullableInteger(escrowId)
                    .enumName(ApplicationStatus.PENDING)
                    .instant(submittedAt)
                    .insertReturningId();
        }
    }

    public Optional<Application> find(Connection connection, long id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM lawyer_application WHERE id = ?")) {
            new StatementBinder(statement).integer(id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    public Optional<Application> findPendingByApplicant(
            Connection connection,
            UUID applicant) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(applicant, "applicant");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM lawyer_application"
                        + " WHERE applicant_uuid = ? AND status = 'PENDING'"
                        + " ORDER BY submitted_at DESC LIMIT 1")) {
            new StatementBinder(statement).uuid(applicant);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    public List<Application> findByStatus(Connection connection, ApplicationStatus status)
        throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(status, "status");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM lawyer_application WHERE status = ? ORDER BY submitted_at ASC, id ASC")) {
            new StatementBinder(statement).enumName(status);
            return readAll(statement);
        }
    }

    public List<Application> findByApplicant(Connection connection, UUID applicant) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(applicant, "applicant");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM lawyer_application"
                        + " WHERE applicant_uuid = ? ORDER BY submitted_at DESC, id DESC")) {
            new StatementBinder(statement).uuid(applicant);
            return readAll(statement);
        }
    }

    public boolean decide(
            Connection connection,
            long id,
            ApplicationStatus outcome,
            @Nullable UUID decidedBy,
            @Nullable String reason,
            Instant decidedAt) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(decidedAt, "decidedAt");
        // The status = 'PENDING' guard makes a decision one-shot: a second decide on the same id,
        // or one on an id that does not exist, updates nothing and returns false.
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE lawyer_application
                   SET status = ?, decided_at = ?, decided_by = ?, decision_reason = ?
                 WHERE id = ? AND status = 'PENDING'
                """)) {
            int rows = new StatementBinder(statement)
                    .enumName(outcome)
                    .instant(decidedAt)
                    .nullableUuid(decidedBy)
                    .nullableText(reason)
                    .integer(id)
                    .update();
            return rows > 0;
        }
    }

    /**
     * This has no status check, so an escrow can be attached to an application in any state, and
     * any escrow_id already stored is overwritten.
     */
    public boolean attachEscrow(Connection connection, long id, long escrowId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE lawyer_application SET escrow_id = ? WHERE id = ?")) {
            return new StatementBinder(statement).integer(escrowId).integer(id).update() > 0;
        }
    }

    public boolean delete(Connection connection, long id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM lawyer_application WHERE id = ?")) {
            return new StatementBinder(statement).integer(id).update() > 0;
        }
    }

    private static List<Application> readAll(PreparedStatement statement) throws SQLException {
        List<Application> applications = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                applications.add(read(rows));
            }
        }
        // The mutable list is returned directly, and it is empty when no rows match.
        return applications;
    }

    private static Application read(ResultSet rows) throws SQLException {
        ResultSetReader reader = new ResultSetReader(rows);
        // Nullable readers are used only for the four columns that the record marks @Nullable;
        // every other column goes through a reader for required values.
        return new Application(
                reader.integer("id"),
                reader.uuid("applicant_uuid"),
                reader.text("specialization"),
                reader.number("fee_amount"),
                reader.nullableInteger("escrow_id"),
                reader.enumOf("status", ApplicationStatus.class),
                reader.instant("submitted_at"),
                reader.nullableInstant("decided_at"),
                reader.nullableUuid("decided_by"),
                reader.nullableText("decision_reason"));
    }
}

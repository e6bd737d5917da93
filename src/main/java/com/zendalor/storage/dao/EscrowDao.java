/*
 * Maps rows of the escrow table to Escrow values and back over a Connection the caller supplies
 * and keeps open; each method prepares, runs and closes its own statement, so transactions are
 * left to the caller. Rows start with insert in whatever state is passed, move between states only
 * through updateState's compare-and-set, and are read back by id, correlation id, case, state or
 * the two in-flight states. Every read goes through read, which maps the shared COLUMNS list by
 * column name.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.Escrow;
import com.zendalor.domain.model.EscrowPurpose;
import com.zendalor.domain.model.EscrowState;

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

public final class EscrowDao {

    /**
     * The column list for every SELECT here; read looks columns up by name, so their order here
     * does not matter, but a column that read asks for must appear in this list.
     */
    private static final String COLUMNS = """
            id, purpose, case_id, payer_uuid, payee_uuid, amount, state, correlation_id, created_at, held_at,
            settled_at, failure_reason
            """;

    /**
     * Leaves out id, held_at, settled_at and failure_reason, so this statement sets none of them;
     * the id comes back as the generated key, and the other three are filled in later through
     * updateState.
     */
    private static final String INSERT = """
            INSERT INTO escrow (purpose, case_id, payer_uuid, payee_uuid, amount, state, correlation_id, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """;

    /**
     * Compare-and-set to a single target state. {@code held_at}, {@code settled_at} and
     * {@code failure_reason} take the value when non-null and keep the column's current
     * value otherwise.
     */
    private static final String UPDATE_STATE = """
            UPDATE escrow
               SET state = ?,
                   held_at = COALESCE(?, held_at),
                   settled_at = COALESCE(?, settled_at),
                   failure_reason = COALESCE(?, failure_reason)
             WHERE id = ? AND state = ?
            """;

    /**
     * Rejects a null connection, purpose, payer, state, correlation id or creation time before any
     * SQL runs; only caseId and payee may be null, and the id returned is the one insert generated
     * for the new row.
     */
    public long insert(final Connection connection, final EscrowPurpose purpose, final @Nullable CaseId caseId,
            final UUID payer, final @Nullable UUID payee, final double amount, final EscrowState state,
            final UUID correlationId, final Instant createdAt) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(payer, "payer");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(correlationId, "correlationId");
        Objects.requireNonNull(createdAt, "createdAt");
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            // The binder calls run in the same order as the eight placeholders in INSERT, so
            // reordering either one stores values in the wrong columns.
            return new StatementBinder(statement)
                    .enumName(purpose)
                    .nullableCaseId(caseId)
                    .uuid(payer)
                    .nullableUuid(payee)
                    .number(amount)
                    .enumName(state)
                    .uuid(correlationId)
                    .instant(createdAt)
                    .insertReturningId();
        }
    }

    /**
     * Looks up by primary key and returns empty rather than throwing when no row has that id.
     */
    public Optional<Escrow> find(final Connection connection, final long id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection
                .prepareStatement("SELECT " + COLUMNS + " FROM escrow WHERE id = ?")) {
            new StatementBinder(statement).integer(id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    public Optional<Escrow> findByCorrelationId(final Connection connection, final UUID correlationId)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(correlationId, "correlationId");
        try (PreparedStatement statement = connection
                .prepareStatement("SELECT " + COLUMNS + " FROM escrow WHERE correlation_id = ?")) {
            new StatementBinder(statement).uuid(correlationId);
            try (ResultSet rows = statement.executeQuery()) {
                // The query has no ORDER BY, so if several rows shared a correlation id, which one
                // is returned would be unspecified; only the first row read is mapped.
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    /**
     * @return the number of rows updated — zero when {@code id} is missing or the row
     *         is not in {@code expected}.
     */
    public int updateState(final Connection connection, final long id, final EscrowState expected,
            final EscrowState next, final @Nullable Instant heldAt, final @Nullable Instant settledAt,
            final @Nullable String failureReason) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(next, "next");
        try (PreparedStatement statement = connection.prepareStatement(UPDATE_STATE)) {
            // Binding order follows UPDATE_STATE: the target state, then the three COALESCE
            // values, then the WHERE id and expected state. Passing null for a timestamp or reason
            // keeps the stored value, so none of them can be cleared here. For example, moving a
            // row from HELD to RELEASING with three nulls keeps its held_at; if another caller has
            // already moved it away from HELD, the WHERE clause matches nothing and 0 is returned.
            return new StatementBinder(statement)
                    .enumName(next)
                    .nullableInstant(heldAt)
                    .nullableInstant(settledAt)
                    .nullableText(failureReason)
                    .integer(id)
                    .enumName(expected)
                    .update();
        }
    }

    /** Every escrow in {@code state}, oldest first. */
    public List<Escrow> findByState(final Connection connection, final EscrowState state) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(state, "state");
        // The id tiebreak gives rows with equal created_at a fixed order, so repeated scans list
        // them the same way.
        try (PreparedStatement statement = connection
                .prepareStatement("SELECT " + COLUMNS + " FROM escrow WHERE state = ? ORDER BY created_at ASC, id ASC")) {
            new StatementBinder(statement).enumName(state);
            return readAll(statement);
        }
    }

    public List<Escrow> findByCase(final Connection connection, final CaseId caseId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        try (PreparedStatement statement = connection
                .prepareStatement("SELECT " + COLUMNS + " FROM escrow WHERE case_id = ? ORDER BY created_at ASC, id ASC")) {
            new StatementBinder(statement).caseId(caseId);
            return readAll(statement);
        }
    }

    /** The escrows in {@code NEEDS_REVIEW}, oldest first. */
    public List<Escrow> findNeedingReview(final Connection connection) throws SQLException {
        return findByState(connection, EscrowState.NEEDS_REVIEW);
    }

    /** The escrows mid-transfer ({@code RELEASING} or {@code REFUNDING}), oldest first. */
    public List<Escrow> findInFlight(final Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        // The two state names are written into the SQL rather than bound, so they must match the
        // text stored for those states by insert and updateState, or in-flight rows would be
        // missed.
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + COLUMNS
                + " FROM escrow WHERE state IN ('RELEASING', 'REFUNDING') ORDER BY created_at ASC, id ASC")) {
            return readAll(statement);
        }
    }

    /** @return whether the escrow row was deleted. */
    public boolean delete(final Connection connection, final long id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM escrow WHERE id = ?")) {
            // A missing id deletes nothing and yields false.
            return new StatementBinder(statement).integer(id).update() > 0;
        }
    }

    /**
     * Returns an empty list, never null, when the query matches no rows.
     */
    private static List<Escrow> readAll(final PreparedStatement statement) throws SQLException {
        final List<Escrow> escrows = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                escrows.add(read(rows));
            }
        }
        return escrows;
    }

    /**
     * Reads the current row only; the caller must already have advanced the cursor onto it.
     */
    private static Escrow read(final ResultSet rows) throws SQLException {
        final ResultSetReader reader = new ResultSetReader(rows);
        return new Escrow(
                reader.integer("id"),
                reader.enumOf("purpose", EscrowPurpose.class),
                reader.nullableCaseId("case_id"),
                reader.uuid("payer_uuid"),
                reader.nullableUuid("payee_uuid"),
                reader.number("amount"),
                reader.enumOf("state", EscrowState.class),
                reader.uuid("correlation_id"),
                reader.instant("created_at"),
                reader.nullableInstant("held_at"),
                reader.nullableInstant("settled_at"),
                reader.nullableText("failure_reason"));
    }
}

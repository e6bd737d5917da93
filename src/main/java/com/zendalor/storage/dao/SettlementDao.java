/*
 * Maps the settlement table to Settlement records over a Connection the caller supplies, binding
 * values through StatementBinder and reading rows back through ResultSetReader. Each method opens
 * and closes its own PreparedStatement but never commits or closes the connection, so transaction
 * scope stays with the caller. A row starts as OFFERED in insert; amend, stake and resolve each
 * put the expected state in their WHERE clause and return the changed-row count, so a result of 0
 * means the id was absent or the deal had already moved to another state. All three queries share
 * COLUMNS and the private read mapper.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.Settlement;
import com.zendalor.domain.model.SettlementState;
import com.zendalor.domain.model.SettlementTerms;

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

import org.jspecify.annotations.Nullable;

/**
 * The {@code settlement} table: an offered deal and its resolution.
 *
 * <p>The columns of a live offer are rewritten together by
 * {@link #amend(Connection, long, SettlementTerms)} rather than updated one at a
 * time.
 *
 * <p>The staked items are child rows ({@link SettlementItemDao}), not a column.
 */
public final class SettlementDao {

    /**
     * Shared by find, findLive and findByCase, and read() fetches each of these by label, so
     * adding or dropping a column here must be matched there.
     */
    private static final String COLUMNS = """
            id, case_id, proposer_uuid, amount, money_from, jail_millis, jail_who, items_demanded, owed,
            escrow_id, state, proposed_at, responded_at, ratified_at, ratified_by
            """;

    /**
     * Ten placeholders, bound in insert in exactly this order; owed, responded_at, ratified_at and
     * ratified_by are not written here, so a new row holds whatever the table gives them until
     * stake or resolve sets them.
     */
    private static final String INSERT = """
            INSERT INTO settlement (case_id, proposer_uuid, amount, money_from, jail_millis, jail_who,
                                    items_demanded, escrow_id, state, proposed_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

    /** Opens a deal: the terms, the escrow account behind them, and the offered state. */
    public long insert(
            final Connection connection,
            final CaseId caseId,
            final UUID proposer,
            final SettlementTerms terms,
            final @Nullable Long escrowId,
            final Instant proposedAt) throws SQLException {
        // escrowId is deliberately left unchecked: a null is bound as SQL NULL by nullableInteger.
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(proposer, "proposer");
        Objects.requireNonNull(terms, "terms");
        Objects.requireNonNull(proposedAt, "proposedAt");
        // insertReturningId reads the new id from the generated keys and throws
        // DataAccessException when none comes back, so RETURN_GENERATED_KEYS must stay on this
        // prepare call.
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            // The jail term is stored as whole milliseconds, so a 90-second term becomes 90000.
            // The state is always OFFERED here, whatever the caller intends.
            return new StatementBinder(statement)
                    .caseId(caseId)
                    .uuid(proposer)
                    .number(terms.amount())
                    .nullableUuid(terms.payer())
                    .integer(terms.jailTerm().toMillis())
                    .nullableUuid(terms.inmate())
                    .integer(terms.itemsDemanded())
                    .nullableInteger(escrowId)
                    .enumName(SettlementState.OFFERED)
                    .instant(proposedAt)
                    .insertReturningId();
        }
    }

    /**
     * Rewrites an offer's terms in place.
     *
     * <p>Guarded to an {@code OFFERED} row; returns the number of rows changed.
     */
    public int amend(final Connection connection, final long id, final SettlementTerms terms) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(terms, "terms");
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE settlement
                   SET amount = ?, money_from = ?, jail_millis = ?, jail_who = ?, items_demanded = ?
                 WHERE id = ? AND state = ?
                """)) {
            // Binding follows the SET list and then the WHERE clause: parameters 1 to 5 are the
            // terms, 6 is the id and 7 is OFFERED. Once a deal has left OFFERED, this returns 0
            // and leaves the row untouched.
            return new StatementBinder(statement)
                    .number(terms.amount())
                    .nullableUuid(terms.payer())
                    .integer(terms.jailTerm().toMillis())
                    .nullableUuid(terms.inmate())
                    .integer(terms.itemsDemanded())
                    .integer(id)
                    .enumName(SettlementState.OFFERED)
                    .update();
        }
    }

    /**
     * Records what an escrow account actually holds against a deal, and points it at
     * that account.
     *
     * <p>Guarded to an {@code expected} state; returns the number of rows changed.
     */
    public int stake(
            final Connection connection,
            final long id,
            final SettlementState expected,
            final @Nullable Long escrowId,
            final double owed) throws SQLException {
        // A null escrowId writes NULL and so unlinks any account recorded before; owed is always
        // overwritten.
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(expected, "expected");
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE settlement SET escrow_id = ?, owed = ? WHERE id = ? AND state = ?")) {
            // Unlike amend, the guard state comes from the caller, so the same update serves any
            // state in which staking is allowed.
            return new StatementBinder(statement)
                    .nullableInteger(escrowId)
                    .number(owed)
                    .integer(id)
                    .enumName(expected)
                    .update();
        }
    }

    public Optional<Settlement> find(final Connection connection, final long id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM settlement WHERE id = ?")) {
            // The binder is used only to bind, because it offers no query method; the query is
            // then run on the statement directly.
            new StatementBinder(statement).integer(id);
            try (ResultSet rows = statement.executeQuery()) {
                // Only the first row is mapped; no row gives an empty Optional.
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    /** The case's {@code OFFERED} or {@code ACCEPTED} deal, if one is standing. */
    public Optional<Settlement> findLive(final Connection connection, final CaseId caseId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM settlement WHERE case_id = ? AND state IN ('OFFERED', 'ACCEPTED')")) {
            new StatementBinder(statement).caseId(caseId);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    /** Every deal a case has been offered, oldest first. */
    public List<Settlement> findByCase(final Connection connection, final CaseId caseId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        // Ties on proposed_at fall back to id, so two offers stamped in the same millisecond still
        // come back in a fixed order.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM settlement WHERE case_id = ? ORDER BY proposed_at ASC, id ASC")) {
            new StatementBinder(statement).caseId(caseId);
            final List<Settlement> found = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    found.add(read(rows));
                }
            }
            // A case with no deals gives an empty list, not an error.
            return found;
        }
    }

    /**
     * Moves a deal to a new state and stamps how that happened.
     *
     * <p>Guarded to an {@code expected} state; a null timestamp or ratifier keeps
     * the value already stored.
     */
    public int resolve(
            final Connection connection,
            final long id,
            final SettlementState expected,
            final SettlementState next,
            final @Nullable Instant respondedAt,
            final @Nullable Instant ratifiedAt,
            final @Nullable UUID ratifiedBy) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(next, "next");
        // Each COALESCE keeps the stored value when its parameter is null, so this method can set
        // a stamp but never clear one. For example, a later step that passes only ratifiedAt keeps
        // the responded_at written by an earlier step.
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE settlement
                   SET state = ?,
                       responded_at = COALESCE(?, responded_at),
                       ratified_at = COALESCE(?, ratified_at),
                       ratified_by = COALESCE(?, ratified_by)
                 WHERE id = ? AND state = ?
                """)) {
            // Binding order is next, the three stamps, the id, then expected. That is the SET list
            // followed by the WHERE clause.
            return new StatementBinder(statement)
                    .enumName(next)
                    .nullableInstant(respondedAt)
                    .nullableInstant(ratifiedAt)
                    .nullableUuid(ratifiedBy)
                    .integer(id)
                    .enumName(expected)
                    .update();
        }
    }

    /**
     * Rebuilds the terms in the same shape insert wrote them: jail_millis becomes a Duration
     * again, and the nullable columns map to null. An unknown state name makes enumOf throw
     * DataAccessException instead of returning a record.
     */
    private static Settlement read(final ResultSet rows) throws SQLException {
        final ResultSetReader reader = new ResultSetReader(rows);
        return new Settlement(
                reader.integer("id"),
                reader.caseId("case_id"),
                reader.uuid("proposer_uuid"),
                new SettlementTerms(
                        reader.number("amount"),
                        reader.nullableUuid("money_from"),
                        Duration.ofMillis(reader.integer("jail_millis")),
                        reader.nullableUuid("jail_who"),
                        (int) reader.integer("items_demanded")),
                reader.number("owed"),
                reader.nullableInteger("escrow_id"),
                reader.enumOf("state", SettlementState.class),
                reader.instant("proposed_at"),
                reader.nullableInstant("responded_at"),
                reader.nullableInstant("ratified_at"),
                reader.nullableUuid("ratified_by"));
    }
}

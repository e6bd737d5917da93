/*
 * Stores the items attached to evidence rows and tracks who each item is owed to and whether it
 * was delivered. Items are created without an owner, releaseCase assigns every still-unowned item
 * of a case to the author of its evidence row, findOwedTo lists what a player still has to
 * receive, and markDelivered stamps an item as handed over once. The caller supplies and owns the
 * Connection; each method opens and closes its own statement.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.EvidenceItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class EvidenceItemDao {

    private static final String COLUMNS = "id, evidence_id, position, item_data, owed_to, delivered_at";

    /**
     * owed_to and delivered_at are not set here, so a new item starts unassigned and undelivered
     * until releaseCase and markDelivered touch it.
     */
    private static final String INSERT =
            "INSERT INTO evidence_item (evidence_id, position, item_data) VALUES (?, ?, ?)";

    /**
     * The evidence id is bound as given, with no check here that the evidence row exists; data
     * must not be null.
     */
    public long insert(final Connection connection, final long evidenceId, final int position, final String data)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(data, "data");
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            return new StatementBinder(statement)
                    .integer(evidenceId)
                    .integer(position)
                    .text(data)
                    .insertReturningId();
        }
    }

    public List<EvidenceItem> findByEvidence(final Connection connection, final long evidenceId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        // Items come back in their stored position order, with the id breaking ties between equal
        // positions.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM evidence_item WHERE evidence_id = ? ORDER BY position ASC, id ASC")) {
            new StatementBinder(statement).integer(evidenceId);
            return readAll(statement);
        }
    }

    /**
     * The item rows stored against each evidence row of a case, in one round trip.
     *
     * @return the case's item count keyed by evidence row id.
     */
    public Map<Long, Integer> countByCase(final Connection connection, final CaseId caseId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        // The inner join and GROUP BY return only evidence rows that have at least one item, so
        // evidence with no items has no key in the map and callers should read a missing key as
        // zero. For example, evidence 7 with three items and evidence 8 with none gives {7=3}.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT item.evidence_id, COUNT(*) FROM evidence_item item
                JOIN evidence ON evidence.id = item.evidence_id
                WHERE evidence.case_id = ?
                GROUP BY item.evidence_id
                """)) {
            new StatementBinder(statement).caseId(caseId);
            // LinkedHashMap keeps the order rows arrive in, but the query has no ORDER BY, so that
            // order is not fixed.
            final Map<Long, Integer> counts = new LinkedHashMap<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    counts.put(rows.getLong(1), rows.getInt(2));
                }
            }
            return counts;
        }
    }

    /** The undelivered items owed to a player. */
    public List<EvidenceItem> findOwedTo(final Connection connection, final UUID player) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(player, "player");
        // Delivered items are excluded, so an item drops out of this list once markDelivered
        // succeeds for it.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS
                        + " FROM evidence_item WHERE owed_to = ? AND delivered_at IS NULL ORDER BY id ASC")) {
            new StatementBinder(statement).uuid(player);
            return readAll(statement);
        }
    }

    /**
     * Routes every item of a case that is not yet owed to anyone to the author of its
     * evidence row.
     *
     * @return the number of items re-routed.
     */
    public int releaseCase(final Connection connection, final CaseId caseId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(caseId, "caseId");
        // The subquery picks, per item, the author of the evidence row it belongs to. Only rows
        // with owed_to still NULL are touched, so a second call skips items already assigned: if a
        // case has four items and two were assigned earlier, the call returns 2, and calling again
        // straight after returns 0.
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE evidence_item
                   SET owed_to = (SELECT evidence.author_uuid FROM evidence
                                   WHERE evidence.id = evidence_item.evidence_id)
                 WHERE owed_to IS NULL
                   AND evidence_id IN (SELECT id FROM evidence WHERE case_id = ?)
                """)) {
            return new StatementBinder(statement).caseId(caseId).update();
        }
    }

    /** @return the number of rows updated — zero when the item was already delivered. */
    public int markDelivered(final Connection connection, final long id, final Instant at) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(at, "at");
        // The delivered_at IS NULL guard makes this one-shot; a second call, or an unknown id,
        // updates nothing and returns 0, so the caller can tell which attempt actually delivered.
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE evidence_item SET delivered_at = ? WHERE id = ? AND delivered_at IS NULL")) {
            return new StatementBinder(statement).instant(at).integer(id).update();
        }
    }

    /**
     * Returns an empty list, never null, when nothing matches.
     */
    private static List<EvidenceItem> readAll(final PreparedStatement statement) throws SQLException {
        final List<EvidenceItem> items = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                items.add(read(rows));
            }
        }
        return items;
    }

    private static EvidenceItem read(final ResultSet rows) throws SQLException {
        final ResultSetReader reader = new ResultSetReader(rows);
        // position is read as a long and cast to int, matching the int that insert takes.
        return new EvidenceItem(
                reader.integer("id"),
                reader.integer("evidence_id"),
                (int) reader.integer("position"),
                reader.text("item_data"),
                reader.nullableUuid("owed_to"),
                reader.nullableInstant("delivered_at"));
    }
}

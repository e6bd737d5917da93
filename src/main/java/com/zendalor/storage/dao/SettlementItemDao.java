package com.zendalor.storage.dao;

import com.zendalor.domain.model.SettlementItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The {@code settlement_item} table: the items staked under a deal, and the
 * ownership recorded for each one.
 *
 * <p>While a row is undelivered, {@code owed_to} names who it will be handed to,
 * so passing an item to someone else is a single UPDATE. {@code staked_by} keeps
 * the depositor separate.
 *
 * <p>The item data is opaque to storage.
 */
public final class SettlementItemDao {

    private static final String COLUMNS =
            "id, settlement_id, position, item_data, staked_by, owed_to, delivered_at";

    /**
     * owed_to and delivered_at are not set, so a new item is owed to no one and findOwedTo does
     * not return it until makeOverFrom or returnToDepositors points it somewhere.
     */
    private static final String INSERT =
            "INSERT INTO settlement_item (settlement_id, position, item_data, staked_by) VALUES (?, ?, ?, ?)";

    /**
     * Stages one item under a deal, recording who staked it.
     */
    public long insert(
            final Connection connection,
            final long settlementId,
            final int position,
            final String data,
            final UUID stakedBy) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(stakedBy, "stakedBy");
        // The position is not checked for being free. Callers take it from nextPosition.
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            return new StatementBinder(statement)
                    .integer(settlementId)
                    .integer(position)
                    .text(data)
                    .uuid(stakedBy)
                    .insertReturningId();
        }
    }

    /**
     * The next free position under a deal: one higher than the highest staked so
     * far, or 0 when nothing is staked yet.
     */
    public int nextPosition(final Connection connection, final long settlementId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COALESCE(MAX(position), -1) + 1 AS next FROM settlement_item WHERE settlement_id = ?")) {
            new StatementBinder(statement).integer(settlementId);
            try (ResultSet rows = statement.executeQuery()) {
                // An aggregate without GROUP BY always returns one row, so the 0 branch only
                // guards an empty result set.
                return rows.next() ? rows.getInt("next") : 0;
            }
        }
    }

    /** Every item staked under a deal, in staged order. */
    public List<SettlementItem> findBySettlement(final Connection connection, final long settlementId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM settlement_item WHERE settlement_id = ? ORDER BY position ASC, id ASC")) {
            new StatementBinder(statement).integer(settlementId);
            return readAll(statement);
        }
    }

    /**
     * What a player is currently owed and has not yet been delivered.
     */
    public List<SettlementItem> findOwedTo(final Connection connection, final UUID player) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(player, "player");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM settlement_item WHERE owed_to = ? AND delivered_at IS NULL ORDER BY id ASC")) {
            new StatementBinder(statement).uuid(player);
            return readAll(statement);
        }
    }

    /**
     * Re-points every undelivered item a given depositor staked under a deal to a
     * new owner.
     */
    public int makeOverFrom(final Connection connection, final long settlementId, final UUID stakedBy, final UUID owner)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(stakedBy, "stakedBy");
        Objects.requireNonNull(owner, "owner");
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE settlement_item SET owed_to = ? WHERE settlement_id = ? AND staked_by = ? AND delivered_at IS NULL")) {
            return new StatementBinder(statement).uuid(owner).integer(settlementId).uuid(stakedBy).update();
        }
    }

    /**
     * Makes every undelivered item of a deal owed back to whoever staked it.
     *
     * <p>Only items with a depositor qualify; rows without one keep their current
     * {@code owed_to} rather than being set to NULL.
     */
    public int returnToDepositors(final Connection connection, final long settlementId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE settlement_item SET owed_to = staked_by WHERE settlement_id = ? AND delivered_at IS NULL AND staked_by IS NOT NULL")) {
            return new StatementBinder(statement).integer(settlementId).update();
        }
    }

    /**
     * Stamps an item as physically in its owner's hands.
     *
     * <p>The predicate on {@code delivered_at IS NULL} makes delivery a one-shot
     * transition that can never be applied twice.
     */
    public int markDelivered(final Connection connection, final long id, final Instant at) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(at, "at");
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE settlement_item SET delivered_at = ? WHERE id = ? AND delivered_at IS NULL")) {
            return new StatementBinder(statement).instant(at).integer(id).update();
        }
    }

    private static List<SettlementItem> readAll(final PreparedStatement statement) throws SQLException {
        final List<SettlementItem> items = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                items.add(read(rows));
            }
        }
        return items;
    }

    private static SettlementItem read(final ResultSet rows) throws SQLException {
        final ResultSetReader reader = new ResultSetReader(rows);
        return new SettlementItem(
                reader.integer("id"),
                reader.integer("settlement_id"),
                (int) reader.integer("position"),
                reader.text("item_data"),
                reader.nullableUuid("staked_by"),
                reader.nullableUuid("owed_to"),
                reader.nullableInstant("delivered_at"));
    }
}

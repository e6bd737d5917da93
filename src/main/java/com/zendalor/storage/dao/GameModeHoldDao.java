package com.zendalor.storage.dao;

import com.zendalor.domain.model.PlayMode;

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

/**
 * Stateless; the caller owns the connection and its transaction. There is at most one hold per
 * player, keyed on player_uuid.
 */
public final class GameModeHoldDao {

    private static final String COLUMNS = "player_uuid, prior, held_since";

    /** One held player and the play mode recorded when the hold was taken. */
    public record Hold(UUID player, PlayMode prior, Instant heldSince) {
        /**
         * A row with a NULL column fails here, inside read(), instead of producing a partial Hold.
         */
        public Hold {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(prior, "prior");
            Objects.requireNonNull(heldSince, "heldSince");
        }
    }

    /**
     * Records the hold only when no row exists for the player. {@code INSERT OR IGNORE}
     * plus the primary key makes the already-held check and the write one statement.
     *
     * @return {@code true} when this call took the hold, {@code false} when the
     *         player was already held and nothing was changed.
     */
    public boolean take(
            final Connection connection,
            final UUID player,
            final PlayMode prior,
            final Instant heldSince) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(prior, "prior");
        Objects.requireNonNull(heldSince, "heldSince");
        // On a conflict the existing row stays, so the prior mode and held_since recorded by the
        // first take win over later calls.
        try (PreparedStatement statement = connection
                .prepareStatement("INSERT OR IGNORE INTO gamemode_hold (player_uuid, prior, held_since) VALUES (?, ?, ?)")) {
            return new StatementBinder(statement)
                    .uuid(player)
                    .enumName(prior)
                    .instant(heldSince)
                    .update() > 0;
        }
    }

    /** @return the {@code player}'s hold, or empty when they are not held. */
    public Optional<Hold> find(final Connection connection, final UUID player) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(player, "player");
        try (PreparedStatement statement = connection
                .prepareStatement("SELECT " + COLUMNS + " FROM gamemode_hold WHERE player_uuid = ?")) {
            new StatementBinder(statement).uuid(player);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    /** Every row, oldest hold first. */
    public List<Hold> findAll(final Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM gamemode_hold ORDER BY held_since ASC, player_uuid ASC");
                ResultSet rows = statement.executeQuery()) {
            final List<Hold> holds = new ArrayList<>();
            while (rows.next()) {
                holds.add(read(rows));
            }
            return holds;
        }
    }

    /** @return {@code true} when a row was deleted. */
    public boolean release(final Connection connection, final UUID player) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(player, "player");
        // Returns false when the player had no hold, so a second release is harmless.
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM gamemode_hold WHERE player_uuid = ?")) {
            return new StatementBinder(statement).uuid(player).update() > 0;
        }
    }

    private static Hold read(final ResultSet rows) throws SQLException {
        final ResultSetReader reader = new ResultSetReader(rows);
        return new Hold(
                reader.uuid("player_uuid"),
                reader.enumOf("prior", PlayMode.class),
                reader.instant("held_since"));
    }
}

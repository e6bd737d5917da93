/*
 * Persists at most one saved location for each player and purpose, HEARING or JAIL, and reads them
 * back as Bookmark records. save upserts on the (player_uuid, purpose) conflict target, so saving
 * again replaces the earlier location and timestamp instead of adding a second row. find and
 * delete key on that same pair, findByPurpose keys on purpose alone, and every query row is mapped
 * through read from the same nine columns. The class holds no state and leaves connection and
 * transaction handling to the caller.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.PlatformLocation;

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

/** DAO for {@code location_bookmark}. */
public final class LocationBookmarkDao {

    /** The two bookmark purposes. */
    public enum BookmarkPurpose {
        HEARING,
        JAIL
    }

    /** A stored location bookmark. */
    public record Bookmark(UUID player, BookmarkPurpose purpose, PlatformLocation location,
            Instant savedAt) {

        /**
         * The compact constructor rejects any null component, so every Bookmark carries all four
         * values.
         */
        public Bookmark {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(purpose, "purpose");
            Objects.requireNonNull(location, "location");
            Objects.requireNonNull(savedAt, "savedAt");
        }
    }

    /**
     * ON CONFLICT needs a unique key on (player_uuid, purpose). The excluded row holds the values
     * this statement tried to insert, so a second save for the same pair overwrites world,
     * coordinates, yaw, pitch and saved_at in place.
     */
    private static final String UPSERT = """
            INSERT INTO location_bookmark (player_uuid, purpose, world, x, y, z, yaw, pitch, saved_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT (player_uuid, purpose) DO UPDATE SET
                world = excluded.world, x = excluded.x, y = excluded.y, z = excluded.z,
                yaw = excluded.yaw, pitch = excluded.pitch, saved_at = excluded.saved_at
            """;

    /** Saves (upserts) the player's bookmark for {@code purpose}. */
    public void save(
            final Connection connection,
            final UUID player,
            final BookmarkPurpose purpose,
            final PlatformLocation location,
            final Instant savedAt) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(savedAt, "savedAt");
        try (PreparedStatement statement = connection.prepareStatement(UPSERT)) {
            // uuid and purpose fill the first two placeholders and savedAt fills the ninth, so the
            // location call has to bind the six columns world through pitch between them.
            new StatementBinder(statement)
                    .uuid(player)
                    .enumName(purpose)
                    .location(location)
                    .instant(savedAt)
                    .update();
        }
    }

    /** The player's bookmark for {@code purpose}, if saved. */
    public Optional<Bookmark> find(
            final Connection connection, final UUID player, final BookmarkPurpose purpose)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(purpose, "purpose");
        final String sql = "SELECT player_uuid, purpose, world, x, y, z, yaw, pitch, saved_at"
                + " FROM location_bookmark WHERE player_uuid = ? AND purpose = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).uuid(player).enumName(purpose);
            try (ResultSet rows = statement.executeQuery()) {
                // Because of the conflict key, at most one row can match, so reading only the
                // first row loses nothing.
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    /** Every bookmark of a purpose, oldest first. */
    public List<Bookmark> findByPurpose(final Connection connection, final BookmarkPurpose purpose)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(purpose, "purpose");
        // Sorted by oldest saved_at first; bookmarks saved at the same instant have no tie-breaker
        // and come back in no defined relative order.
        final String sql = "SELECT player_uuid, purpose, world, x, y, z, yaw, pitch, saved_at"
                + " FROM location_bookmark WHERE purpose = ? ORDER BY saved_at ASC";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            new StatementBinder(statement).enumName(purpose);
            final List<Bookmark> bookmarks = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    bookmarks.add(read(rows));
                }
            }
            return bookmarks;
        }
    }

    /** Deletes the player's bookmark for {@code purpose}. Returns whether a row was removed. */
    public boolean delete(
            final Connection connection, final UUID player, final BookmarkPurpose purpose)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(purpose, "purpose");
        final String sql = "DELETE FROM location_bookmark WHERE player_uuid = ? AND purpose = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Returns false when the player had no bookmark for that purpose, which makes repeat
            // deletes harmless.
            return new StatementBinder(statement).uuid(player).enumName(purpose).update() > 0;
        }
    }

    private static Bookmark read(final ResultSet rows) throws SQLException {
        final ResultSetReader reader = new ResultSetReader(rows);
        // The column names read here must match the SELECT lists in find and findByPurpose, which
        // are written out separately.
        return new Bookmark(
                reader.uuid("player_uuid"),
                reader.enumOf("purpose", BookmarkPurpose.class),
                reader.platformLocation(""),
                reader.instant("saved_at"));
    }
}

/*
 * Keeps a queue of placed blocks that must later be restored, keyed by world and block
 * coordinates. record adds an entry, findAll lists entries in restore order, and forget drops an
 * entry once it is handled. Every method uses a connection owned by the caller and closes only its
 * own statement and result set.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.BlockPosition;
import com.zendalor.domain.model.WorkBlock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Data access for {@code jail_work_block} — placed blocks awaiting restoration. */
public final class JailWorkBlockDao {

  private static final String COLUMNS = "id, world, x, y, z, block_data, restore_at";

  /**
   * Records a placed block for restoration, returning whether it was newly recorded — a position
   * already queued is untouched.
   */
  public boolean record(
      final Connection connection,
      final BlockPosition position,
      final String blockData,
      final Instant restoreAt)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(position, "position");
    Objects.requireNonNull(blockData, "blockData");
    Objects.requireNonNull(restoreAt, "restoreAt");

    // INSERT OR IGNORE is SQLite syntax: a row that would break a constraint is skipped instead of
    // raising an error. In that case the update count is 0 and the method returns false, and the
    // block_data and restore_at already queued stay as they were.
    try (PreparedStatement statement =
        connection.prepareStatement(
            """
            INSERT OR IGNORE INTO jail_work_block (world, x, y, z, block_data, restore_at)
            VALUES (?, ?, ?, ?, ?, ?)
            """)) {
      return new StatementBinder(statement)
              .text(position.world())
              .integer(position.x())
              .integer(position.y())
              .integer(position.z())
              .text(blockData)
              .instant(restoreAt)
              .update()
          > 0;
    }
  }

  /** Returns every pending block, soonest restore first. */
  public List<WorkBlock> findAll(final Connection connection) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    // Ties on restore_at fall back to id, so entries due at the same moment always come back in
    // the same order.
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_work_block ORDER BY restore_at ASC, id ASC")) {
      return readAll(statement);
    }
  }

  /** Forgets a block, returning {@code true} when a pending entry was removed. */
  public boolean forget(final Connection connection, final BlockPosition position)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(position, "position");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "DELETE FROM jail_work_block WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
      // The match needs all four position columns to be equal. The result is true when at least
      // one row was removed and false when nothing was queued at that spot.
      return new StatementBinder(statement)
              .text(position.world())
              .integer(position.x())
              .integer(position.y())
              .integer(position.z())
              .update()
          > 0;
    }
  }

  private static List<WorkBlock> readAll(final PreparedStatement statement) throws SQLException {
    List<WorkBlock> blocks = new ArrayList<>();
    try (ResultSet rows = statement.executeQuery()) {
      while (rows.next()) {
        blocks.add(read(rows));
      }
    }
    return blocks;
  }

  private static WorkBlock read(final ResultSet rows) throws SQLException {
    ResultSetReader reader = new ResultSetReader(rows);
    // The reader returns coordinates as long values, which are narrowed to int to build the
    // BlockPosition.
    return new WorkBlock(
        reader.integer("id"),
        new BlockPosition(
            reader.text("world"),
            (int) reader.integer("x"),
            (int) reader.integer("y"),
            (int) reader.integer("z")),
        reader.text("block_data"),
        reader.instant("restore_at"));
  }
}

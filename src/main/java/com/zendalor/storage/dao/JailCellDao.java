/*
 * Stores and loads jail cells over a JDBC connection passed in by the caller, which every method
 * requires non-null and does not close. Each call prepares one statement inside
 * try-with-resources, so the statement and its result set are closed on return or on failure.
 * Writes bind values through StatementBinder in placeholder order. Reads go through readOne or
 * readAll, and both hand each row to read to build a JailCell. Occupancy is not stored on the
 * cell: findFirstFree works it out from jail_sentence rows that have no release time.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.JailCell;
import com.zendalor.domain.model.PlatformLocation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Data access for the {@code jail_cell} table — persisted jail cells. */
public final class JailCellDao {

  /**
   * read looks up these same names, so renaming a column means changing both places together.
   */
  private static final String COLUMNS = "id, name, world, x, y, z, yaw, pitch, radius, enabled";
  /**
   * The id column is left out so the database generates it. The nine placeholders are filled in
   * order: name, the location columns, radius, then enabled.
   */
  private static final String INSERT =
      """
      INSERT INTO jail_cell (name, world, x, y, z, yaw, pitch, radius, enabled)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
      """;

  /** Inserts a new cell and returns the generated id. */
  public long insert(
      final Connection connection,
      final String name,
      final PlatformLocation location,
      final double radius,
      final boolean enabled)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(location, "location");

    // RETURN_GENERATED_KEYS is what lets insertReturningId hand back the new id. The binder calls
    // must follow the column order in INSERT, because a swapped call would write values into the
    // wrong columns.
    try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
      return new StatementBinder(statement)
          .text(name)
          .location(location)
          .number(radius)
          .flag(enabled)
          .insertReturningId();
    }
  }

  /** Looks a cell up by id. */
  public Optional<JailCell> find(final Connection connection, final long id) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement("SELECT " + COLUMNS + " FROM jail_cell WHERE id = ?")) {
      // This only binds the parameter; readOne then runs the query on the same statement, so the
      // bind has to come first.
      new StatementBinder(statement).integer(id);
      return readOne(statement);
    }
  }

  /** Looks a cell up by its name. */
  public Optional<JailCell> findByName(final Connection connection, final String name)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(name, "name");

    try (PreparedStatement statement =
        connection.prepareStatement("SELECT " + COLUMNS + " FROM jail_cell WHERE name = ?")) {
      new StatementBinder(statement).text(name);
      return readOne(statement);
    }
  }

  /** Returns every cell, ordered by name. */
  public List<JailCell> findAll(final Connection connection) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement("SELECT " + COLUMNS + " FROM jail_cell ORDER BY name")) {
      // An empty table gives an empty list rather than an error or null.
      return readAll(statement);
    }
  }

  /** Returns the enabled cells, ordered by name. */
  public List<JailCell> findEnabled(final Connection connection) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_cell WHERE enabled = 1 ORDER BY name")) {
      return readAll(statement);
    }
  }

  /**
   * Returns the first enabled cell with no active sentence, ordered by id — or empty when every
   * enabled cell is occupied.
   */
  public Optional<JailCell> findFirstFree(final Connection connection) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    // A cell is free when no sentence pointing at it still lacks released_at; released sentences
    // do not block it. ORDER BY id with LIMIT 1 picks the lowest free id: with cell 1 occupied,
    // cell 2 disabled and cell 3 free, cell 3 is returned.
    try (PreparedStatement statement =
        connection.prepareStatement(
            """
            SELECT c.id, c.name, c.world, c.x, c.y, c.z, c.yaw, c.pitch, c.radius, c.enabled
              FROM jail_cell c
             WHERE c.enabled = 1
               AND NOT EXISTS (SELECT 1 FROM jail_sentence s
                                WHERE s.cell_id = c.id AND s.released_at IS NULL)
             ORDER BY c.id
             LIMIT 1
            """)) {
      return readOne(statement);
    }
  }

  /** Persists an edited cell over the row identified by {@code cell.id()}. */
  public boolean update(final Connection connection, final JailCell cell) throws SQLException {
    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(cell, "cell");

    try (PreparedStatement statement =
        connection.prepareStatement(
            """
            UPDATE jail_cell
               SET name = ?, world = ?, x = ?, y = ?, z = ?, yaw = ?, pitch = ?, radius = ?, enabled = ?
             WHERE id = ?
            """)) {
      // The SET values are bound first and the WHERE id last, matching the placeholder order. The
      // result is true when a row with that id existed and false when none did.
      return new StatementBinder(statement)
              .text(cell.name())
              .location(cell.location())
              .number(cell.radius())
              .flag(cell.enabled())
              .integer(cell.id())
              .update()
          > 0;
    }
  }

  /** Deletes a cell. */
  public boolean delete(final Connection connection, final long id) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement("DELETE FROM jail_cell WHERE id = ?")) {
      // False means no row had this id, so nothing was deleted.
      return new StatementBinder(statement).integer(id).update() > 0;
    }
  }

  private static Optional<JailCell> readOne(final PreparedStatement statement) throws SQLException {
    try (ResultSet rows = statement.executeQuery()) {
      // At most one row is read. If a query matches several, only the first one the database
      // returns is used and the rest are ignored.
      return rows.next() ? Optional.of(read(rows)) : Optional.empty();
    }
  }

  private static List<JailCell> readAll(final PreparedStatement statement) throws SQLException {
    List<JailCell> cells = new ArrayList<>();
    try (ResultSet rows = statement.executeQuery()) {
      while (rows.next()) {
        cells.add(read(rows));
      }
    }
    return cells;
  }

  private static JailCell read(final ResultSet rows) throws SQLException {
    ResultSetReader reader = new ResultSetReader(rows);
    // Columns are fetched by name, so their order in COLUMNS or in findFirstFree does not matter,
    // as long as every name is selected.
    return new JailCell(
        reader.integer("id"),
        reader.text("name"),
        reader.platformLocation(""),
        reader.number("radius"),
        reader.flag("enabled"));
  }
}

package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.JailSentence;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.domain.model.ReleaseReason;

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

/** Data access for the {@code jail_sentence} table. */
public final class JailSentenceDao {

  /**
   * The trailing newline of this text block is only whitespace once concatenated into a query. The
   * return_ columns are read together as one location in read.
   */
  private static final String COLUMNS =
      """
      id, case_id, inmate_uuid, cell_id, start_at, end_at, released_at, release_reason, return_world,
      return_x, return_y, return_z, return_yaw, return_pitch, returned
      """;
  /**
   * released_at, release_reason and returned are not written here, so a new row takes the table
   * defaults for them. nullableLocation fills the six return_ placeholders.
   */
  private static final String INSERT =
      """
      INSERT INTO jail_sentence (case_id, inmate_uuid, cell_id, start_at, end_at, return_world, return_x,
          return_y, return_z, return_yaw, return_pitch)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """;

  /** Inserts a new active sentence and returns the generated id. */
  public long insert(
      final Connection connection,
      @Nullable final CaseId caseId,
      final UUID inmate,
      final long cellId,
      final Instant startAt,
      final Instant endAt,
      @Nullable final PlatformLocation returnLocation)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(inmate, "inmate");
    Objects.requireNonNull(startAt, "startAt");
    Objects.requireNonNull(endAt, "endAt");

    try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
      // Binder order must match INSERT: five single values, then the six return-location columns.
      return new StatementBinder(statement)
          .nullableCaseId(caseId)
          .uuid(inmate)
          .integer(cellId)
          .instant(startAt)
          .instant(endAt)
          .nullableLocation(returnLocation)
          .insertReturningId();
    }
  }

  /** Looks a sentence up by id. */
  public Optional<JailSentence> find(final Connection connection, final long id)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_sentence WHERE id = ?")) {
      new StatementBinder(statement).integer(id);
      return readOne(statement);
    }
  }

  /** Returns inmate {@code inmate}'s active sentence, if any. */
  public Optional<JailSentence> findActiveByInmate(final Connection connection, final UUID inmate)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(inmate, "inmate");

    // Only one row is read. The query has no ORDER BY, so if an inmate has several unreleased
    // sentences, which one is returned is unspecified.
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_sentence WHERE inmate_uuid = ? AND released_at IS NULL")) {
      new StatementBinder(statement).uuid(inmate);
      return readOne(statement);
    }
  }

  /** Returns every unreleased sentence, soonest expiry first. */
  public List<JailSentence> findAllActive(final Connection connection) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    // id breaks ties, so sentences ending at the same instant come back in a stable order.
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_sentence WHERE released_at IS NULL ORDER BY end_at ASC, id ASC")) {
      return readAll(statement);
    }
  }

  /** Returns the unreleased sentences whose term elapsed at or before {@code now}. */
  public List<JailSentence> findExpiredUnreleased(final Connection connection, final Instant now)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(now, "now");

    // The bound is inclusive: a sentence whose end_at equals now counts as expired.
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_sentence WHERE released_at IS NULL AND end_at <= ?"
                + " ORDER BY end_at ASC, id ASC")) {
      new StatementBinder(statement).instant(now);
      return readAll(statement);
    }
  }

  /**
   * Returns the most recent released sentence for {@code inmate} that has a return location but
   * has not yet been marked returned. Empty when there is none.
   */
  public Optional<JailSentence> findAwaitingReturn(final Connection connection, final UUID inmate)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(inmate, "inmate");

    // Rows without return_world are excluded, so a sentence stored with no return world never
    // awaits return. released_at DESC picks the latest release, and id breaks ties.
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_sentence WHERE inmate_uuid = ? AND released_at IS NOT NULL"
                + " AND returned = 0 AND return_world IS NOT NULL"
                + " ORDER BY released_at DESC, id DESC LIMIT 1")) {
      new StatementBinder(statement).uuid(inmate);
      return readOne(statement);
    }
  }

  /**
   * Marks sentence {@code id} released, returning {@code true} only on the first release. The
   * {@code released_at IS NULL} guard makes a second release matching nothing.
   */
  public boolean markReleased(
      final Connection connection, final long id, final ReleaseReason reason, final Instant when)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(reason, "reason");
    Objects.requireNonNull(when, "when");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "UPDATE jail_sentence SET released_at = ?, release_reason = ?"
                + " WHERE id = ? AND released_at IS NULL")) {
      // Only one UPDATE can match the guarded row, so when release is attempted more than once,
      // exactly one call gets true.
      return new StatementBinder(statement).instant(when).enumName(reason).integer(id).update() > 0;
    }
  }

  /**
   * Moves sentence {@code id}'s expiry earlier to {@code newEnd}, returning {@code true} only when
   * the row was unreleased, {@code newEnd} is before its current {@code end_at} and not before its
   * {@code start_at}. Otherwise the row is untouched.
   */
  public boolean shorten(final Connection connection, final long id, final Instant newEnd)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(newEnd, "newEnd");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "UPDATE jail_sentence SET end_at = ?"
                + " WHERE id = ? AND released_at IS NULL AND end_at > ? AND ? >= start_at")) {
      // newEnd is bound three times, once per placeholder: the new value, the end_at > ? check and
      // the ? >= start_at check. Take start 10:00 and end 12:00. A newEnd of 11:00 updates the
      // row, and exactly 10:00 is also accepted. 12:00 or 13:00 fail the end_at check, and 09:00
      // fails the start check.
      return new StatementBinder(statement)
              .instant(newEnd)
              .integer(id)
              .instant(newEnd)
              .instant(newEnd)
              .update()
          > 0;
    }
  }

  /**
   * Marks sentence {@code id} as returned, returning {@code true} only on the first return. The
   * {@code returned = 0} guard makes a second call match nothing.
   */
  public boolean markReturned(final Connection connection, final long id) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "UPDATE jail_sentence SET returned = 1 WHERE id = ? AND returned = 0")) {
      // False both when the id is unknown and when the row was already returned.
      return new StatementBinder(statement).integer(id).update() > 0;
    }
  }

  /** Returns every sentence for {@code inmate}, newest first — active and released. */
  public List<JailSentence> findByInmate(final Connection connection, final UUID inmate)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(inmate, "inmate");

    // Newest by start_at first, with id breaking ties for equal start times.
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_sentence WHERE inmate_uuid = ?"
                + " ORDER BY start_at DESC, id DESC")) {
      new StatementBinder(statement).uuid(inmate);
      return readAll(statement);
    }
  }

  /** Deletes sentence {@code id}. */
  public boolean delete(final Connection connection, final long id) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement("DELETE FROM jail_sentence WHERE id = ?")) {
      return new StatementBinder(statement).integer(id).update() > 0;
    }
  }

  private static Optional<JailSentence> readOne(final PreparedStatement statement) throws SQLException {
    try (ResultSet rows = statement.executeQuery()) {
      return rows.next() ? Optional.of(read(rows)) : Optional.empty();
    }
  }

  private static List<JailSentence> readAll(final PreparedStatement statement) throws SQLException {
    List<JailSentence> sentences = new ArrayList<>();
    try (ResultSet rows = statement.executeQuery()) {
      while (rows.next()) {
        sentences.add(read(rows));
      }
    }
    return sentences;
  }

  /**
   * released_at and release_reason are read as nullable because an active sentence has neither.
   * The six return_ columns are read as one nullable location.
   */
  private static JailSentence read(final ResultSet rows) throws SQLException {
    ResultSetReader reader = new ResultSetReader(rows);
    return new JailSentence(
        reader.integer("id"),
        reader.nullableCaseId("case_id"),
        reader.uuid("inmate_uuid"),
        reader.integer("cell_id"),
        reader.instant("start_at"),
        reader.instant("end_at"),
        reader.nullableInstant("released_at"),
        reader.nullableEnum("release_reason", ReleaseReason.class),
        reader.nullablePlatformLocation("return_"),
        reader.flag("returned"));
  }
}

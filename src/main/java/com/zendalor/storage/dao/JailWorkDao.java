/*
 * Persists work assignments given to inmates to shorten a term, one row per task, each tied to a
 * sentence id and an inmate. An assignment starts open with progress 0 and is moved forward by
 * advance. It is closed once by complete or abandon, which set completed_at; after that every
 * write matches nothing, because each update is guarded by completed_at IS NULL. countCompleted
 * and sumGranted aggregate closed rows per sentence, and the find methods map rows through read.
 * Callers own the connection; each method closes only the statement and result set it opens.
 */
package com.zendalor.storage.dao;

import com.zendalor.domain.model.WorkAssignment;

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

/** Data access for the {@code jail_work} table — one row per assigned task. */
public final class JailWorkDao {

  /**
   * read maps these names one by one. completed_at and granted_millis are not written by INSERT
   * and are only filled when the assignment is closed.
   */
  private static final String COLUMNS =
      "id, sentence_id, inmate_uuid, task_key, required, reduction, progress, assigned_at,"
          + " completed_at, granted_millis";
  /**
   * progress is written as the literal 0, so only six values are bound.
   */
  private static final String INSERT =
      "INSERT INTO jail_work (sentence_id, inmate_uuid, task_key, required, reduction, progress, assigned_at)\n"
          + "VALUES (?, ?, ?, ?, ?, 0, ?)\n";

  /** Inserts a new incomplete assignment with zero progress and returns the generated id. */
  public long insert(
      final Connection connection,
      final long sentenceId,
      final UUID inmate,
      final String taskKey,
      final int required,
      final double reduction,
      final Instant assignedAt)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(inmate, "inmate");
    Objects.requireNonNull(taskKey, "taskKey");
    Objects.requireNonNull(assignedAt, "assignedAt");

    try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
      // The bind order must follow the placeholders: sentence_id, inmate_uuid, task_key, required,
      // reduction, assigned_at.
      return new StatementBinder(statement)
          .integer(sentenceId)
          .uuid(inmate)
          .text(taskKey)
          .integer(required)
          .number(reduction)
          .instant(assignedAt)
          .insertReturningId();
    }
  }

  /** Looks an assignment up by id. */
  public Optional<WorkAssignment> find(final Connection connection, final long id)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_work WHERE id = ?")) {
      new StatementBinder(statement).integer(id);
      return readOne(statement);
    }
  }

  /** Returns sentence {@code sentenceId}'s incomplete work assignment, if any. */
  public Optional<WorkAssignment> findOpenBySentence(final Connection connection, final long sentenceId)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_work WHERE sentence_id = ? AND completed_at IS NULL")) {
      // If more than one open assignment matches, readOne returns only the first row the database
      // yields.
      new StatementBinder(statement).integer(sentenceId);
      return readOne(statement);
    }
  }

  /** Returns every incomplete work assignment, oldest first. */
  public List<WorkAssignment> findAllOpen(final Connection connection) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM jail_work WHERE completed_at IS NULL"
                + " ORDER BY assigned_at ASC, id ASC")) {
      return readAll(statement);
    }
  }

  /** Counts sentence {@code sentenceId}'s completed assignments. */
  public int countCompleted(final Connection connection, final long sentenceId) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT COUNT(*) FROM jail_work WHERE sentence_id = ? AND completed_at IS NOT NULL")) {
      new StatementBinder(statement).integer(sentenceId);
      try (ResultSet rows = statement.executeQuery()) {
        // COUNT(*) always yields exactly one row, so the 0 fallback only covers an empty result
        // set. Abandoned assignments are counted too, because abandon also sets completed_at.
        return rows.next() ? rows.getInt(1) : 0;
      }
    }
  }

  /**
   * Totals the term reduction sentence {@code sentenceId}'s assignments have granted — the sum of
   * {@code granted_millis}.
   */
  public Duration sumGranted(final Connection connection, final long sentenceId) throws SQLException {
    Objects.requireNonNull(connection, "connection");

    // SUM skips NULL granted_millis values and gives NULL when no row has a value; COALESCE turns
    // that into 0. Example: rows granting 60000 and 30000 ms, plus one row with no grant, sum to
    // 90000, returned as a duration of 1m30s.
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT COALESCE(SUM(granted_millis), 0) FROM jail_work WHERE sentence_id = ?")) {
      new StatementBinder(statement).integer(sentenceId);
      try (ResultSet rows = statement.executeQuery()) {
        return rows.next() ? Duration.ofMillis(rows.getLong(1)) : Duration.ZERO;
      }
    }
  }

  /**
   * Records assignment {@code id}'s progress, returning {@code true} only while it was incomplete.
   */
  public boolean advance(final Connection connection, final long id, final int progress)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "UPDATE jail_work SET progress = ? WHERE id = ? AND completed_at IS NULL")) {
      // progress is stored as given, without being compared to required. Once the assignment is
      // closed, the guard makes this call return false.
      return new StatementBinder(statement).integer(progress).integer(id).update() > 0;
    }
  }

  /**
   * Completes assignment {@code id} — clamping progress to its requirement — and records the {@code
   * granted} term reduction earned. Returns {@code true} only on the first completion.
   */
  public boolean complete(
      final Connection connection, final long id, final Instant when, final Duration granted)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(when, "when");
    Objects.requireNonNull(granted, "granted");

    // MAX(progress, required) is SQLite's two-argument scalar max, so progress is raised to the
    // requirement but never lowered. With required 10, progress 7 is stored as 10, while progress
    // 12 stays 12.
    try (PreparedStatement statement =
        connection.prepareStatement(
            "UPDATE jail_work SET completed_at = ?, granted_millis = ?, progress = MAX(progress, required)"
                + " WHERE id = ? AND completed_at IS NULL")) {
      // Duration.toMillis throws ArithmeticException when the duration does not fit in a long. The
      // completed_at IS NULL guard makes a repeated call return false and keeps the first
      // completion time and grant.
      return new StatementBinder(statement).instant(when).integer(granted.toMillis()).integer(id).update()
          > 0;
    }
  }

  /** Completes assignment {@code id} without granting any reduction. */
  public boolean abandon(final Connection connection, final long id, final Instant when)
      throws SQLException {
    // Because this goes through complete, an abandoned assignment also gets completed_at set and
    // its progress raised to required, and it counts in countCompleted. Its zero grant adds
    // nothing to sumGranted.
    return complete(connection, id, when, Duration.ZERO);
  }

  /**
   * Returns every work assignment for {@code inmate} across all their sentences, newest first — open
   * and completed.
   */
  public List<WorkAssignment> findByInmate(final Connection connection, final UUID inmate)
      throws SQLException {

    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(inmate, "inmate");

    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT " + COLUMNS
                + " FROM jail_work WHERE inmate_uuid = ? ORDER BY assigned_at DESC, id DESC")) {
      new StatementBinder(statement).uuid(inmate);
      return readAll(statement);
    }
  }

  private static Optional<WorkAssignment> readOne(final PreparedStatement statement)
      throws SQLException {
    try (ResultSet rows = statement.executeQuery()) {
      return rows.next() ? Optional.of(read(rows)) : Optional.empty();
    }
  }

  private static List<WorkAssignment> readAll(final PreparedStatement statement) throws SQLException {
    List<WorkAssignment> assignments = new ArrayList<>();
    try (ResultSet rows = statement.executeQuery()) {
      while (rows.next()) {
        assignments.add(read(rows));
      }
    }
    return assignments;
  }

  private static WorkAssignment read(final ResultSet rows) throws SQLException {
    ResultSetReader reader = new ResultSetReader(rows);
    // required and progress are narrowed from long to int. granted_millis is read through
    // nullableInteger because the insert leaves it unset until the assignment is closed.
    return new WorkAssignment(
        reader.integer("id"),
        reader.integer("sentence_id"),
        reader.uuid("inmate_uuid"),
        reader.text("task_key"),
        (int) reader.integer("required"),
        reader.number("reduction"),
        (int) reader.integer("progress"),
        reader.instant("assigned_at"),
        reader.nullableInstant("completed_at"),
        reader.nullableInteger("granted_millis"));
  }
}

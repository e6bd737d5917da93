package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.storage.DataAccessException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Positional binding of a {@link PreparedStatement}, and execution of it.
 *
 * <p>Statements are written with {@code ?} placeholders and bound through one of
 * these, so SQL text and values never meet.
 *
 * <p>Parameters are bound by an advancing index owned here, so a statement cannot
 * bind one slot twice or skip one.
 */
public final class StatementBinder {

    private final PreparedStatement statement;

    /**
     * JDBC parameter indexes start at 1.
     */
    private int index = 1;

    /**
     * The index starts fresh for each binder. A binder used again after executing keeps counting
     * past the last slot, so use one per execution.
     */
    public StatementBinder(final PreparedStatement statement) {
        this.statement = Objects.requireNonNull(statement, "statement");
    }

    public PreparedStatement statement() {
        return statement;
    }

    public StatementBinder text(final String value) throws SQLException {
        Objects.requireNonNull(value, "value");
        statement.setString(next(), value);
        return this;
    }

    public StatementBinder nullableText(final @Nullable String value) throws SQLException {
        if (value == null) {
            // setNull goes through next() as well, so a null and a value each take exactly one
            // slot.
            return setNull(Types.VARCHAR);
        }
        statement.setString(next(), value);
        return this;
    }

    public StatementBinder integer(final long value) throws SQLException {
        statement.setLong(next(), value);
        return this;
    }

    public StatementBinder nullableInteger(final @Nullable Long value) throws SQLException {
        if (value == null) {
            return setNull(Types.BIGINT);
        }
        statement.setLong(next(), value);
        return this;
    }

    public StatementBinder number(final double value) throws SQLException {
        statement.setDouble(next(), value);
        return this;
    }

    public StatementBinder nullableNumber(final @Nullable Double value) throws SQLException {
        if (value == null) {
            return setNull(Types.REAL);
        }
        statement.setDouble(next(), value);
        return this;
    }

    /** Binds a flag as the integer 1 or 0. */
    public StatementBinder flag(final boolean value) throws SQLException {
        statement.setInt(next(), value ? 1 : 0);
        return this;
    }

    /** Binds an identity as its text form. */
    public StatementBinder uuid(final UUID value) throws SQLException {
        Objects.requireNonNull(value, "value");
        // Stored in the canonical 36-character text form, which ResultSetReader.uuid parses back.
        statement.setString(next(), value.toString());
        return this;
    }

    public StatementBinder nullableUuid(final @Nullable UUID value) throws SQLException {
        return nullableText(value == null ? null : value.toString());
    }

    /** Binds a time as an epoch-millisecond integer. */
    public StatementBinder instant(final Instant value) throws SQLException {
        Objects.requireNonNull(value, "value");
        // toEpochMilli drops sub-millisecond precision and throws ArithmeticException outside the
        // long millisecond range.
        statement.setLong(next(), value.toEpochMilli());
        return this;
    }

    public StatementBinder nullableInstant(final @Nullable Instant value) throws SQLException {
        return nullableInteger(value == null ? null : value.toEpochMilli());
    }

    public StatementBinder caseId(final CaseId value) throws SQLException {
        Objects.requireNonNull(value, "value");
        return integer(value.value());
    }

    public StatementBinder nullableCaseId(final @Nullable CaseId value) throws SQLException {
        return nullableInteger(value == null ? null : value.value());
    }

    /** Binds an enum by its constant name. */
    public StatementBinder enumName(final Enum<?> value) throws SQLException {
        Objects.requireNonNull(value, "value");
        return text(value.name());
    }

    public StatementBinder nullableEnumName(final @Nullable Enum<?> value) throws SQLException {
        return nullableText(value == null ? null : value.name());
    }

    /** Binds a platform location as six columns: world, x, y, z, yaw, pitch. */
    public StatementBinder location(final PlatformLocation value) throws SQLException {
        Objects.requireNonNull(value, "value");
        return text(value.world())
                .number(value.x())
                .number(value.y())
                .number(value.z())
                .number(value.yaw())
                .number(value.pitch());
    }

    /** Binds the six location columns together or all six as null - never a partial place. */
    public StatementBinder nullableLocation(final @Nullable PlatformLocation value) throws SQLException {
        if (value == null) {
            // Six nulls, in the same order and types as location(), so every later parameter keeps
            // its slot.
            return setNull(Types.VARCHAR)
                    .setNull(Types.REAL)
                    .setNull(Types.REAL)
                    .setNull(Types.REAL)
                    .setNull(Types.REAL)
                    .setNull(Types.REAL);
        }
        return location(value);
    }

    /** Runs an update and returns its affected-row count. */
    public int update() throws SQLException {
        return statement.executeUpdate();
    }

    /**
     * Runs an insert and returns the {@code id} the driver generated.
     */
    public long insertReturningId() throws SQLException {
        // The count from executeUpdate is not checked. Only the generated-keys result decides
        // success.
        statement.executeUpdate();
        try (ResultSet keys = statement.getGeneratedKeys()) {
            if (!keys.next()) {
                throw new DataAccessException(
                        "the insert was accepted but the driver reported no generated id");
            }
            // The key is read by position, so the column name the driver gives it does not matter.
            // Only the first key is used.
            return keys.getLong(1);
        }
    }

    private StatementBinder setNull(final int sqlType) throws SQLException {
        statement.setNull(next(), sqlType);
        return this;
    }

    private int next() {
        // Post-increment returns the current slot and then moves on, so the first call yields 1.
        return index++;
    }
}

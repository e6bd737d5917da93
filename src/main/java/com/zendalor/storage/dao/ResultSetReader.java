package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.storage.DataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Typed, named-column reads from a {@link ResultSet} row.
 *
 * <p>This reader reads by label and returns the domain's own
 * types - {@link CaseId}, {@link UUID}, {@link Instant}, a nullable
 * {@link PlatformLocation} - so a DAO is a set of meaningful method calls rather
 * than index-and-cast noise.
 */
public final class ResultSetReader {

    private final ResultSet row;

    /**
     * Holds the cursor as given and never advances it. Every read is from whatever row the caller
     * has moved to.
     */
    public ResultSetReader(final ResultSet row) {
        this.row = Objects.requireNonNull(row, "row");
    }

    public String text(final String column) throws SQLException {
        // JDBC returns null for SQL NULL, so a NULL column fails here with a NullPointerException
        // carrying the column name.
        return Objects.requireNonNull(row.getString(column), column);
    }

    public @Nullable String nullableText(final String column) throws SQLException {
        return row.getString(column);
    }

    public long integer(final String column) throws SQLException {
        // getLong yields 0 for SQL NULL, so a NULL column reads as 0 here. Use nullableInteger
        // where NULL must stay distinct.
        return row.getLong(column);
    }

    public @Nullable Long nullableInteger(final String column) throws SQLException {
        final long value = row.getLong(column);
        // wasNull reports on the last column read, so it must follow the getLong directly with no
        // other read in between.
        return row.wasNull() ? null : value;
    }

    public double number(final String column) throws SQLException {
        return row.getDouble(column);
    }

    public boolean flag(final String column) throws SQLException {
        // Any nonzero value reads as true. NULL reads as 0 and so as false.
        return row.getInt(column) != 0;
    }

    public UUID uuid(final String column) throws SQLException {
        // Malformed text throws IllegalArgumentException from UUID.fromString, which is not
        // wrapped in a storage exception.
        return UUID.fromString(text(column));
    }

    public @Nullable UUID nullableUuid(final String column) throws SQLException {
        final @Nullable String text = row.getString(column);
        return text == null ? null : UUID.fromString(text);
    }

    public Instant instant(final String column) throws SQLException {
        // A NULL column reads as 0 and so as Instant.EPOCH rather than failing.
        return Instant.ofEpochMilli(row.getLong(column));
    }

    public @Nullable Instant nullableInstant(final String column) throws SQLException {
        final @Nullable Long millis = nullableInteger(column);
        return millis == null ? null : Instant.ofEpochMilli(millis);
    }

    public CaseId caseId(final String column) throws SQLException {
        // A NULL column passes 0 to CaseId.
        return new CaseId(row.getLong(column));
    }

    public @Nullable CaseId nullableCaseId(final String column) throws SQLException {
        final @Nullable Long value = nullableInteger(column);
        return value == null ? null : new CaseId(value);
    }

    /**
     * Reads an enum stored by {@link Enum#name()}.
     */
    public <E extends Enum<E>> E enumOf(final String column, final Class<E> type) throws SQLException {
        Objects.requireNonNull(type, "type");
        final String name = text(column);
        try {
            return Enum.valueOf(type, name);
        } catch (final IllegalArgumentException unknown) {
            // The row holds a constant this build does not know: reported as a storage fault.
            throw new DataAccessException(
                    "column " + column + " holds '" + name + "', which is not a " + type.getSimpleName(), unknown);
        }
    }

    public <E extends Enum<E>> @Nullable E nullableEnum(final String column, final Class<E> type) throws SQLException {
        Objects.requireNonNull(type, "type");
        // The null check comes first so NULL gives null instead of failing in text(). A present
        // but unknown name still throws through enumOf.
        return row.getString(column) == null ? null : enumOf(column, type);
    }

    /**
     * Reads a position written as {@code <prefix>world, <prefix>x, ...}.
     *
     * <p>{@link #nullablePlatformLocation} is its counterpart for a
     * place that has not been set.
     */
    public PlatformLocation platformLocation(final String prefix) throws SQLException {
        Objects.requireNonNull(prefix, "prefix");
        // Only the world column is required to be non-null. A NULL coordinate, yaw or pitch reads
        // as 0.
        return new PlatformLocation(
                text(prefix + "world"),
                row.getDouble(prefix + "x"),
                row.getDouble(prefix + "y"),
                row.getDouble(prefix + "z"),
                row.getFloat(prefix + "yaw"),
                row.getFloat(prefix + "pitch"));
    }

    public @Nullable PlatformLocation nullablePlatformLocation(final String prefix) throws SQLException {
        Objects.requireNonNull(prefix, "prefix");
        // Presence is decided by the world column alone. A set world with NULL coordinates yields
        // a location at zeros.
        return row.getString(prefix + "world") == null ? null : platformLocation(prefix);
    }
}

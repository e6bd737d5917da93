package com.zendalor.storage.migration;

import com.zendalor.platform.PluginLog;
import com.zendalor.storage.DataAccessException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Objects;

/**
 * Applies pending migrations to a database. Idempotent: running it twice applies each
 * migration once.
 */
public final class MigrationRunner {

    private static final String CREATE_VERSION_TABLE = """
            CREATE TABLE IF NOT EXISTS schema_version (
                version     INTEGER PRIMARY KEY,
                description TEXT    NOT NULL,
                applied_at  INTEGER NOT NULL
            )
            """;

    private static final String SELECT_CURRENT_VERSION =
            "SELECT MAX(version) FROM schema_version";

    private static final String INSERT_VERSION =
            "INSERT INTO schema_version (version, description, applied_at) VALUES (?, ?, ?)";

    private final MigrationRegistry registry;
    private final PluginLog log;

    public MigrationRunner(final MigrationRegistry registry, final PluginLog log) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Brings the database up to the newest known version.
     *
     * <p>Each migration runs inside its own transaction and records its own version only
     * when it succeeds, so a failure part-way through leaves earlier migrations applied and
     * nothing half-applied once this returns.
     *
     * @return the schema version after migration
     * @throws DataAccessException if a migration fails or the database is newer than this build
     */
    public int migrate(final Connection connection) {
        Objects.requireNonNull(connection, "connection");
        // The table must exist before currentVersion queries it. IF NOT EXISTS makes this a no-op
        // on later runs.
        createVersionTable(connection);

        int current = currentVersion(connection);
        int newest = registry.newestVersion();

        // Refuses to run against a schema newer than any migration known here, rather than running
        // older code on it.
        if (current > newest) {
            throw new DataAccessException(
                    "the database is at schema version " + current
                            + " but this build only knows up to " + newest
                            + " \u2014 a newer version of ZendaLor wrote this file. "
                            + "Restore that version or a backup; running would corrupt data.");
        }

        for (Migration migration : registry.all()) {
            // Only versions above the recorded maximum run; a version below it that was never
            // recorded is not filled in.
            if (migration.version() > current) {
                apply(connection, migration);
                // Advancing after each success makes the return value the last applied version. A
                // failure throws out of the loop, so later migrations never run.
                current = migration.version();
            }
        }
        return current;
    }

    /** The highest applied version, or 0 for a database that has never been migrated. */
    public int currentVersion(final Connection connection) {
        Objects.requireNonNull(connection, "connection");
        try (Statement statement = connection.createStatement();
             var row = statement.executeQuery(SELECT_CURRENT_VERSION)) {
            // MAX over an empty table returns one row holding NULL, which getInt reads as 0.
            row.next();
            return row.getInt(1);
        } catch (final SQLException exception) {
            throw new DataAccessException("could not read the schema version", exception);
        }
    }

    private void createVersionTable(final Connection connection) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(CREATE_VERSION_TABLE);
        } catch (final SQLException exception) {
            throw new DataAccessException("could not create the schema_version table", exception);
        }
    }

    private void apply(final Connection connection, final Migration migration) {
        String label = "migration " + migration.version() + " (" + migration.description() + ")";
        // The caller's autocommit setting is read before it is turned off, so the finally block
        // can put it back.
        boolean previousAutoCommit = autoCommitOf(connection, label);
        try {
            connection.setAutoCommit(false);
            migration.apply(connection);
            // The version row is written in the same transaction as the schema change, so both
            // commit or roll back together.
            recordVersion(connection, migration);
            connection.commit();
            log.info("applied " + label);
        } catch (final SQLException exception) {
            rollback(connection, label);
            throw new DataAccessException(label + " failed; the database is unchanged", exception);
        } finally {
            // This runs on success and failure alike, so the connection leaves in the state it
            // arrived.
            restoreAutoCommit(connection, previousAutoCommit, label);
        }
    }

    private void recordVersion(final Connection connection, final Migration migration)
            throws SQLException {
        try (var statement = connection.prepareStatement(INSERT_VERSION)) {
            statement.setInt(1, migration.version());
            statement.setString(2, migration.description());
            // Stored as epoch milliseconds to fit the INTEGER applied_at column.
            statement.setLong(3, Instant.now().toEpochMilli());
            statement.executeUpdate();
        }
    }

    private boolean autoCommitOf(final Connection connection, final String label) {
        try {
            return connection.getAutoCommit();
        } catch (final SQLException exception) {
            throw new DataAccessException("could not inspect the connection before " + label, exception);
        }
    }

    private void rollback(final Connection connection, final String label) {
        try {
            connection.rollback();
        } catch (final SQLException exception) {
            // The original failure is what the caller needs; a failed rollback is logged,
            // not allowed to bury it.
            log.severe("could not roll back " + label, exception);
        }
    }

    /**
     * A failure here is only logged, so it neither replaces the migration's own exception nor
     * undoes a commit that already succeeded.
     */
    private void restoreAutoCommit(final Connection connection, final boolean previous,
                                   final String label) {
        try {
            connection.setAutoCommit(previous);
        } catch (final SQLException exception) {
            log.severe("could not restore autocommit after " + label, exception);
        }
    }
}

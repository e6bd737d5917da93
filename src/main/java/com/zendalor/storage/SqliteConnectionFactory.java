package com.zendalor.storage;

import com.zendalor.platform.PluginLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Objects;

/**
 * Opens a configured SQLite connection.
 */
public final class SqliteConnectionFactory {

    private static final String URL_PREFIX = "jdbc:sqlite:";
    private static final String PREFERRED_JOURNAL_MODE = "wal";
    private static final String FALLBACK_JOURNAL_MODE = "DELETE";

    private final Path file;
    private final PluginLog log;

    /**
     * @param file where the database file lives; its directory is created if it does not exist
     * @param log where warnings go
     */
    public SqliteConnectionFactory(Path file, PluginLog log) {
        this.file = Objects.requireNonNull(file, "file");
        this.log = Objects.requireNonNull(log, "log");
    }

    /** The JDBC URL this factory connects with. */
    public String url() {
        // Resolved against the working directory once per call, so the URL names the same file
        // however the process was started.
        return URL_PREFIX + file.toAbsolutePath();
    }

    /**
     * Opens and configures a connection.
     *
     * @return a ready-to-use connection
     * @throws DataAccessException if the file cannot be opened or a PRAGMA fails
     */
    public Connection open() {
        // The directory is created before connecting so the driver can create the file inside it
        // on first run.
        createParentDirectory();

        Connection connection;
        try {
            connection = DriverManager.getConnection(url());
        } catch (SQLException fault) {
            throw new DataAccessException("could not open the database at " + file, fault);
        }

        try {
            applyPragmas(connection);
            return connection;
        } catch (SQLException fault) {
            // Do not leak a half-configured handle — and surface why.
            closeQuietly(connection);
            throw new DataAccessException(
                    "could not configure the database at " + file, fault);
        }
    }

    /**
     * Applies WAL, a 5-second busy timeout, foreign-key enforcement and NORMAL synchronous writes.
     */
    public void applyPragmas(Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (Statement statement = connection.createStatement()) {
            String mode = requestWalMode(statement);
            // Compared in lower case under the root locale, so "WAL" and "wal" both count as
            // success and the result does not depend on the default locale's case rules.
            if (!PREFERRED_JOURNAL_MODE.equals(mode.toLowerCase(java.util.Locale.ROOT))) {
                log.warn("SQLite refused write-ahead logging and chose '" + mode + "' instead "
                        + "— this usually means the database sits on a network filesystem. "
                        + "Falling back to DELETE; expect slower writes.");
                // Asked for explicitly so the mode in effect is a known one rather than whatever
                // SQLite picked.
                statement.execute("PRAGMA journal_mode=" + FALLBACK_JOURNAL_MODE);
            }
            // NORMAL is safe under WAL.
            statement.execute("PRAGMA synchronous=NORMAL");
            // Wait for the writer lock instead of failing instantly with SQLITE_BUSY.
            statement.execute("PRAGMA busy_timeout=5000");
            // Off by default in SQLite.
            statement.execute("PRAGMA foreign_keys=ON");
        }
    }

    /** Returns the journal mode actually in effect. */
    private static String requestWalMode(Statement statement) throws SQLException {
        // journal_mode answers with the mode it adopted, so it is read as a query.
        try (ResultSet answer = statement.executeQuery("PRAGMA journal_mode=WAL")) {
            answer.next();
            // String.valueOf turns a null column into the text "null", so the caller's toLowerCase
            // never throws and the value simply fails to match WAL.
            return String.valueOf(answer.getString(1));
        }
    }

    private void createParentDirectory() {
        // getParent is null only when the absolute path is a filesystem root, which cannot name a
        // database file.
        Path parent = Objects.requireNonNull(file.toAbsolutePath().getParent(), "parent");
        try {
            Files.createDirectories(parent);
        } catch (IOException fault) {
            throw new DataAccessException("could not create the database directory " + parent, fault);
        }
    }

    private void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException fault) {
            log.warn("could not close a half-configured connection: " + fault.getMessage());
        }
    }
}

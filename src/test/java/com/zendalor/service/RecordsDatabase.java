/*
 * Test helper that opens a SQLite file with every registered migration applied, and runs raw SQL
 * against it. Rule tests call open for a fresh schema and sql to seed rows that the services under
 * test then read.
 */
package com.zendalor.service;

import com.zendalor.platform.paper.JulPluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.SqliteDatabase;
import com.zendalor.storage.migration.MigrationRegistry;
import com.zendalor.storage.migration.MigrationRunner;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.logging.Logger;

/** A migrated SQLite file for the records rule tests, with rows written by plain SQL. */
final class RecordsDatabase {

    /**
     * One quiet logger is shared by every test that uses this helper and by the databases it
     * opens.
     */
    static final JulPluginLog LOG = new JulPluginLog(quiet());

    private RecordsDatabase() {
    }

    static Database open(Path file) {
        Database database = SqliteDatabase.open(file, LOG);
        // Migration runs inside database.query and is joined, so the schema exists before the
        // caller gets the database.
        database.query(new MigrationRunner(new MigrationRegistry(), LOG)::migrate).join();
        return database;
    }

    /** Runs one statement with its values; a trailing {@code RETURNING id} gives the id, else -1. */
    static long sql(Database database, String statement, Object... values) {
        return database.query(connection -> {
            try (PreparedStatement prepared = connection.prepareStatement(statement)) {
                for (int i = 0; i < values.length; i++) {
                    // JDBC parameters are 1-based, so values[0] binds the first ?.
                    prepared.setObject(i + 1, values[i]);
                }
                // The match is case-sensitive and must be at the very end, so a trailing space or
                // semicolon sends the statement down the executeUpdate path and returns -1.
                if (!statement.endsWith("RETURNING id")) {
                    prepared.executeUpdate();
                    return -1L;
                }
                try (var id = prepared.executeQuery()) {
                    // A RETURNING statement that yields no row also returns -1.
                    return id.next() ? id.getLong(1) : -1L;
                }
            }
        }).join();
    }

    private static Logger quiet() {
        // An anonymous logger with no handlers of its own that does not forward to its parents
        // drops every record it receives.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        return logger;
    }
}

/*
 * Brings a database up to the first ten migrations, inserts two cells, a released and an
 * unreleased sentence and a work row for each, then runs every migration and checks what V11
 * keeps. Both work rows must survive. A released sentence keeps its cell_id after its cell is
 * deleted, while the cell of an unreleased sentence can be neither deleted nor given a second
 * unreleased sentence.
 */
package com.zendalor.storage.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zendalor.platform.paper.JulPluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.SqliteDatabase;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** V11 on a database that already holds sentences and prison work, as an upgraded server has. */
class V11SentenceCellHistoryTest {

    private static final JulPluginLog LOG = new JulPluginLog(Logger.getAnonymousLogger());

    @TempDir
    Path dir;

    /**
     * Reads the first column of the first row, or -1 when there is none, so a missing row fails
     * the assertion rather than throwing.
     */
    private static int count(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); var rows = statement.executeQuery(sql)) {
            return rows.next() ? rows.getInt(1) : -1;
        }
    }

    @Test
    void pastSentencesAndTheirWorkSurviveAndOnlyAServedCellIsHeld() {
        Database database = SqliteDatabase.open(dir.resolve("court.db"), LOG);
        MigrationRegistry all = new MigrationRegistry();
        // subList(0, 10) stops before V11, so the rows below are written against the older schema,
        // as on an upgraded server.
        database.query(new MigrationRunner(MigrationRegistry.of(all.all().subList(0, 10)), LOG)::migrate).join();
        database.query(connection -> {
            try (Statement sql = connection.createStatement()) {
                sql.execute("INSERT INTO jail_cell (id, name, world, x, y, z) VALUES (1, 'old', 'world', 0, 64, 0),"
                        + " (2, 'busy', 'world', 9, 64, 9)");
                sql.execute("INSERT INTO jail_sentence (id, inmate_uuid, cell_id, start_at, end_at, released_at)"
                        + " VALUES (1, 'a', 1, 0, 10, 10), (2, 'b', 2, 0, 10, NULL)");
                sql.execute("INSERT INTO jail_work (sentence_id, inmate_uuid, task_key, required, reduction, assigned_at)"
                        + " VALUES (1, 'a', 'quarry', 4, 0.5, 0), (2, 'b', 'quarry', 4, 0.5, 0)");
            }
            return null;
        }).join();

        database.query(new MigrationRunner(all, LOG)::migrate).join();
        database.query(connection -> {
            try (Statement sql = connection.createStatement()) {
                assertEquals(2, count(connection, "SELECT COUNT(*) FROM jail_work"));
                sql.execute("DELETE FROM jail_cell WHERE id = 1");
                // Sentence 1 still names cell 1 after that cell is gone, so the history is neither
                // cleared nor cascaded away.
                assertEquals(1, count(connection, "SELECT cell_id FROM jail_sentence WHERE id = 1"));
                assertThrows(SQLException.class, () -> sql.execute("DELETE FROM jail_cell WHERE id = 2"));
                assertThrows(SQLException.class, () -> sql.execute(
                        "INSERT INTO jail_sentence (inmate_uuid, cell_id, start_at, end_at) VALUES ('c', 2, 0, 10)"));
            }
            return null;
        }).join();
    }
}

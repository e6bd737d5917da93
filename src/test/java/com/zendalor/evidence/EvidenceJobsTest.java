/*
 * Drives the evidence commands end to end through TestServer's scripted console. Each test checks
 * both the replies each player sees and the rows left in the plugin's SQLite database. openCase
 * builds the shared scenario, and rows reads the database directly; both are public static. Each
 * test starts a fresh server in its own temporary directory, so case and exhibit numbers begin at
 * 1.
 */
package com.zendalor.evidence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.testing.TestServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J20-J23, driven from the stand-in server's console as players would. */
public class EvidenceJobsTest {

    /**
     * JUnit gives each test a new empty directory, and the server's plugin folder and database
     * live beneath it, so no state passes between tests.
     */
    @TempDir
    Path dir;

    /** alice sues bob in C-000001 before judge judy; carol is an operator but not the judge. */
    public static void openCase(TestServer server) {
        // Each step relies on the earlier ones. The judge applies and is approved before the suit
        // exists, and the suit creates C-000001 before that judge is assigned to it.
        server.script("join alice", "join bob", "join judy", "join carol", "op judy", "op carol",
                "as judy /bcc judge apply", "bcc judge approve judy",
                "as alice /bcc sue bob 500 broke my fence", "bcc judge C-000001 judy");
    }

    /** The rows a query returns, each row's columns joined by '|'. */
    public static List<String> rows(Path dir, String sql) throws SQLException {
        // The database file lives in the plugin folder under the test directory.
        Path db = TestServer.pluginFolder(dir).resolve("zendalor.db");
        List<String> rows = new ArrayList<>();
        // A separate JDBC connection opens on the same file as the running server; the
        // try-with-resources closes the result set, the statement and the connection.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
             Statement statement = connection.createStatement();
             ResultSet found = statement.executeQuery(sql)) {
            // JDBC columns are numbered from 1. getString renders each value as text, and a NULL
            // column is joined as the text "null".
            int columns = found.getMetaData().getColumnCount();
            while (found.next()) {
                List<String> row = new ArrayList<>();
                for (int column = 1; column <= columns; column++) {
                    row.add(found.getString(column));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    @Test
    void writtenEvidenceIsFiledAndTheOtherSideToldJ20() throws SQLException {
        try (TestServer server = TestServer.start(dir)) {
            openCase(server);
            // Filings by the claimant, the defendant and an operator who is not a party.
            String out = server.script("as alice /bcc evidence add C-000001 Photo of the fence",
                    "as bob /bcc evidence add C-000001 Receipt for the fence",
                    "as carol /bcc evidence add C-000001 I saw it");
            // The claimant's exhibit gets #1, and the defendant is told of it.
            assertTrue(out.contains("alice> Exhibit #1 filed in case C-000001."), out);
            assertTrue(out.contains("bob> alice filed exhibit #1: Photo of the fence"), out);
            assertTrue(out.contains("carol> You are not a party to that case."), out);
            // The non-party's filing leaves no row. Ids follow filing order, and the side comes
            // from which party filed.
            assertEquals(List.of("1|PROSECUTION|SUBMITTED", "2|DEFENSE|SUBMITTED"),
                    rows(dir, "SELECT id, side, status FROM evidence ORDER BY id"));
        }
    }

    @Test
    void lodgedItemsLeaveTheInventoryAndComeBackOnJoinAfterTheCaseClosesJ21() {
        try (TestServer server = TestServer.start(dir)) {
            openCase(server);
            // The first attempt lodges nothing. No exhibit is filed for it either, since the later
            // lodged one is still #1.
            String empty = server.script("give alice DIAMOND 5", "give alice OAK_LOG 16",
                    "as alice /bcc evidence exhibit C-000001 The broken planks", "click alice 53");
            assertTrue(empty.contains("alice> The chest is empty; nothing was lodged."), empty);

            // The click sequence moves both given stacks into the chest, as the "2 stack(s)" reply
            // and the missing diamond line confirm.
            String lodged = server.script("as alice /bcc evidence exhibit C-000001 The broken planks",
                    "click alice 81", "click alice 0", "click alice 82", "click alice 1", "click alice 53",
                    "inv alice");
            assertTrue(lodged.contains("alice> 2 stack(s) lodged with the court."), lodged);
            assertTrue(lodged.contains("bob> alice lodged exhibit #1 (2 stack(s)): The broken planks"), lodged);
            assertFalse(lodged.contains("DIAMOND x5"), lodged);

            // The claimant is offline when the case is dismissed, so the items wait and are
            // delivered on the next join.
            String back = server.script("quit alice", "bcc admin case dismiss C-000001 Reconciled",
                    "join alice", "inv alice");
            assertTrue(back.contains("alice> 2 stack(s) of settled items have been delivered to you."), back);
            // Delivered stacks come back into the first slots in the order they were lodged.
            assertTrue(back.contains("[0] DIAMOND x5") && back.contains("[1] OAK_LOG x16"), back);
        }
    }

    @Test
    void objectionsAreRuledOnlyByTheJudgeJ22() throws SQLException {
        try (TestServer server = TestServer.start(dir)) {
            openCase(server);
            server.script("as alice /bcc evidence add C-000001 Photo", "as alice /bcc evidence add C-000001 Map");
            // The claimant tries to object to her own exhibit and is refused, so objection #2 is
            // the defendant's objection to exhibit #2. The non-judge operator's ruling is refused,
            // and the judge's second ruling on #2 is refused too.
            String out = server.script("as alice /bcc evidence object 1 mine",
                    "as bob /bcc evidence object 1 Doctored", "as bob /bcc evidence object 2 Out of date",
                    "as carol /bcc evidence objection 1 sustain", "as judy /bcc evidence objection 1 sustain",
                    "as judy /bcc evidence objection 2 overrule", "as judy /bcc evidence objection 2 sustain");
            assertTrue(out.contains("alice> You cannot object to your own side's exhibit #1."), out);
            assertTrue(out.contains("carol> You are not the judge of that case."), out);
            assertTrue(out.contains("bob> The objection to exhibit #1 is sustained."), out);
            assertTrue(out.contains("alice> The objection to exhibit #2 is overruled."), out);
            assertTrue(out.contains("judy> Objection #2 has already been ruled on."), out);
            // Only the first ruling on objection #2 stands.
            assertEquals(List.of("1|SUSTAINED", "2|OVERRULED"),
                    rows(dir, "SELECT id, resolution FROM objection ORDER BY id"));
            // A sustained objection excludes its exhibit. An overruled one leaves the exhibit
            // SUBMITTED; it does not admit it.
            assertEquals(List.of("1|EXCLUDED", "2|SUBMITTED"), rows(dir, "SELECT id, status FROM evidence ORDER BY id"));
        }
    }

    @Test
    void theJudgeAdmitsAndExcludesEvidenceJ23() throws SQLException {
        try (TestServer server = TestServer.start(dir)) {
            openCase(server);
            server.script("as alice /bcc evidence add C-000001 Photo", "as bob /bcc evidence add C-000001 Receipt",
                    "as bob /bcc evidence object 1 Doctored");
            // Exhibit #1 has an open objection when the judge admits it. Exhibit #2 is excluded
            // and then cannot be ruled on again.
            String out = server.script("as carol /bcc evidence rule 1 admit", "as judy /bcc evidence rule 1 admit",
                    "as judy /bcc evidence rule 2 exclude", "as judy /bcc evidence rule 2 admit");
            assertTrue(out.contains("carol> You are not the judge of that case."), out);
            assertTrue(out.contains("bob> judy admitted exhibit #1."), out);
            assertTrue(out.contains("alice> judy excluded exhibit #2."), out);
            assertTrue(out.contains("judy> Exhibit #2 has already been ruled on."), out);
            assertEquals(List.of("1|ADMITTED", "2|EXCLUDED"), rows(dir, "SELECT id, status FROM evidence ORDER BY id"));
            // Admitting exhibit #1 closed its pending objection as overruled, the only objection
            // row.
            assertEquals(List.of("OVERRULED"), rows(dir, "SELECT resolution FROM objection"));
        }
    }
}

/*
 * Runs the court's case commands through a live server. It covers filing penal charges and civil
 * suits, retaining counsel with money held in escrow, browsing case files on screens, withdrawing
 * and dismissing, and the timed sweep of idle cases. court() builds each server with its sweep
 * settings and a fixed cast of players, and licenseLucy() adds a registered advocate. rows() opens
 * the plug-in's SQLite file directly, so a test checks what was stored and not only what was
 * printed. Watcher shows that outside code can observe case events and veto a filing.
 */
package com.zendalor.cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.api.event.CaseOpenedEvent;
import com.zendalor.api.event.PreCaseOpenEvent;
import com.zendalor.domain.model.CaseType;
import com.zendalor.testing.TestServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinServer;

/** Jobs J13-J19: cases, driven from the stand-in server's console as players would. */
class CaseJobsTest {

    /**
     * Each test gets a fresh directory, so its database starts empty and case ids begin at
     * C-000001.
     */
    @TempDir
    Path dir;

    /** Another plug-in: hears case openings and vetoes a filing against carol. */
    public static final class Watcher implements Listener {
        /**
         * Collects each opened event in arrival order so the test can count them and read the
         * first.
         */
        final List<CaseOpenedEvent> opened = new CopyOnWriteArrayList<>();

        @EventHandler
        public void on(PreCaseOpenEvent event) {
            // Sets the cancelled flag to the result of the comparison. It is true only when the
            // defendant has carol's offline id and false for every other filing.
            event.setCancelled(event.getDefendant().equals(StandinServer.offlineId("carol")));
        }

        @EventHandler
        public void on(CaseOpenedEvent event) {
            // In the charge test only the two filings that pass every check reach here, so two
            // events are recorded.
            opened.add(event);
        }
    }


    /** alice may lay charges, judy is an op, bob has money, lucy is a licensed advocate charging 100. */
    static TestServer court(Path dir, String staleAfter) {
        // staleAfter is how long a case may sit idle before the sweep archives it. The sweep runs
        // every second. The two setting changes are chained with andThen and passed as a method
        // reference, so start receives one function that applies both.
        TestServer server = TestServer.start(dir, TestServer.set("stale-after", staleAfter)
                .andThen(TestServer.set("sweep-interval", "1s"))::apply);
        // judy is made an operator before joining. Only alice may lay charges, and bob and lucy
        // each start with 1000.
        server.script("join alice", "join bob", "join carol", "join lucy", "op judy", "join judy",
                "perm alice zendalor.charge true", "money bob 1000", "money lucy 1000");
        return server;
    }

    static void licenseLucy(TestServer server) {
        // The steps run in this order: lucy registers in criminal-law, judy approves her, and she
        // sets her fee to 100, the sum bob pays when he retains her.
        server.script("as lucy /bcc lawyer register criminal-law", "as judy /bcc lawyer approve lucy",
                "as lucy /bcc lawyer fee 100");
    }

    /**
     * Reads zendalor.db through the SQLite JDBC driver while the server is still running. Each row
     * comes back as its first two columns joined by a bar, as in "1|theft", so a query must select
     * at least two columns.
     */
    static List<String> rows(Path dir, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + TestServer.pluginFolder(dir).resolve("zendalor.db"));
             ResultSet found = c.createStatement().executeQuery(sql)) {
            while (found.next()) {
                // String concatenation turns a SQL NULL into the text "null".
                rows.add(found.getString(1) + "|" + found.getString(2));
            }
        }
        return rows;
    }

    @Test
    void chargeIsCheckedVetoableAndAnnouncedJ13() throws SQLException {
        try (TestServer server = court(dir, "14d")) {
            Watcher watcher = new Watcher();
            // The listener is registered with ZendaLor as its owning plugin.
            server.server().getPluginManager().registerEvents(watcher, server.server().plugin("ZendaLor"));
            // Six charges run in order. They are a valid theft, an assault alice may not lay, an
            // unknown charge, one against herself, one against carol that Watcher vetoes, and the
            // assault again by the operator judy. Only the first and last open cases, and they get
            // ids 1 and 2.
            String out = server.script("as alice /bcc charge bob theft stole my diamonds",
                    "as alice /bcc charge bob assault punched me", "as alice /bcc charge bob murder",
                    "as alice /bcc charge alice theft", "as alice /bcc charge carol theft",
                    "as judy /bcc charge bob assault punched me");
            assertTrue(out.contains("alice> Case C-000001 opened: bob is charged with theft."), out);
            assertTrue(out.contains("bob> alice has brought case C-000001 against you: stole my diamonds"), out);
            // carol is not a party yet is told, so an opening is announced beyond its parties.
            assertTrue(out.contains("carol> The court has opened case C-000001: alice against bob."), out);
            assertTrue(out.contains("alice> You may not lay the charge assault."), out);
            assertTrue(out.contains("alice> murder is not a charge known to this court."), out);
            assertTrue(out.contains("alice> You cannot take action against yourself."), out);
            assertTrue(out.contains("alice> That was blocked by another plug-in."), out);
            assertTrue(out.contains("judy> Case C-000002 opened: bob is charged with assault."), out);
            // Only the two accepted charges were stored, and the refused attempts left no gap in
            // the ids.
            assertEquals(List.of("1|theft", "2|assault"), rows(dir, "SELECT id, charge_key FROM court_case ORDER BY id"));
            assertEquals(2, watcher.opened.size());
            // The first recorded event is alice's theft charge, a penal case with alice as
            // plaintiff.
            assertEquals(CaseType.PENAL, watcher.opened.get(0).getType());
            assertEquals(StandinServer.offlineId("alice"), watcher.opened.get(0).getPlaintiff());
        }
    }

    @Test
    void civilSuitStoresTheClaimJ14() throws SQLException {
        try (TestServer server = court(dir, "14d")) {
            // Four suits run in order: a valid one for 250, one for 0, one against bob himself,
            // and carol's for 75.5 against alice. Amounts print with a dollar sign and two
            // decimals, so 75.5 becomes $75.50.
            String out = server.script("as bob /bcc sue carol 250 broke my fence", "as bob /bcc sue carol 0 nothing",
                    "as bob /bcc sue bob 10 myself", "as carol /bcc sue alice 75.5 owes me");
            assertTrue(out.contains("bob> Case C-000001 opened: you sue carol for $250.00."), out);
            assertTrue(out.contains("carol> bob has brought case C-000001 against you: broke my fence"), out);
            assertTrue(out.contains("bob> 0 is not a usable amount."), out);
            assertTrue(out.contains("bob> You cannot take action against yourself."), out);
            assertTrue(out.contains("carol> Case C-000002 opened: you sue alice for $75.50."), out);
            // Both accepted suits are stored as CIVIL with their claims, and the refused ones left
            // no row.
            assertEquals(List.of("CIVIL|250.0", "CIVIL|75.5"), rows(dir, "SELECT type, claim_amount FROM court_case ORDER BY id"));
        }
    }

    @Test
    void counselIsRetainedIntoEscrowClearedWithRefundOrWaivedJ15() throws SQLException {
        try (TestServer server = court(dir, "14d")) {
            licenseLucy(server);
            // alice charges bob, so bob is the defendant in case 1.
            server.script("as alice /bcc charge bob theft stole");
            // Retaining lucy twice shows that a duplicate is refused. self is refused while
            // counsel is instructed. The balance after one retainer is 1000 - 100 = 900.
            String retained = server.script("as bob /bcc retain lucy", "as bob /bcc retain lucy",
                    "as bob /bcc retain self", "money bob");
            assertTrue(retained.contains("bob> You retained lucy on case C-000001 for $100.00."), retained);
            assertTrue(retained.contains("lucy> bob has retained you on case C-000001."), retained);
            assertTrue(retained.contains("bob> lucy is already retained on that case."), retained);
            assertTrue(retained.contains("bob> You have counsel instructed; dismiss them first."), retained);
            assertTrue(retained.contains("* bob has $900.00"), retained);

            // The other side cannot dismiss bob's counsel.
            assertTrue(server.say("as alice /bcc retain clear lucy").contains("alice> You have no open case for that."));
            // Dismissing lucy refunds the 100 held in escrow, after which self succeeds and alice,
            // the other side, is told. carol has no case, so she cannot retain anyone.
            String cleared = server.script("as bob /bcc retain clear lucy", "as bob /bcc retain self",
                    "as carol /bcc retain lucy", "money bob");
            assertTrue(cleared.contains("bob> 100.00 held in escrow has been refunded to you."), cleared);
            assertTrue(cleared.contains("lucy> bob has dismissed you from case C-000001."), cleared);
            assertTrue(cleared.contains("alice> bob will act in person on case C-000001."), cleared);
            assertTrue(cleared.contains("carol> You have no open case for that."), cleared);
            assertTrue(cleared.contains("* bob has $1,000.00"), cleared);
            // Exactly one RETAINER escrow row exists, and it ended REFUNDED.
            assertEquals(List.of("RETAINER|REFUNDED"),
                    rows(dir, "SELECT purpose, state FROM escrow WHERE purpose = 'RETAINER'"));
        }
    }

    @Test
    void caseListOpensTheCaseFileAndItsEvidenceJ16() {
        try (TestServer server = court(dir, "14d")) {
            licenseLucy(server);
            // Case 1 is alice v. bob with lucy acting for bob. Case 2 is bob v. carol. alice adds
            // evidence to case 1 for the prosecution.
            server.script("as alice /bcc charge bob theft stole", "as bob /bcc retain lucy", "as bob /bcc sue carol 250 fence",
                    "as alice /bcc evidence add C-000001 a knife");
            // bob's list puts the newer C-000002 in slot 0 and C-000001 in slot 1.
            String list = server.script("as bob /bcc case", "gui bob");
            assertTrue(list.contains("[0] WRITTEN_BOOK x1 \"C-000002 bob v. carol (open)\""), list);
            assertTrue(list.contains("[1] WRITTEN_BOOK x1 \"C-000001 alice v. bob (open)\""), list);
            // Clicking slot 1 opens the case file of C-000001.
            String file = server.script("click bob 1", "gui bob");
            assertTrue(file.contains("screen \"Case C-000001\""), file);
            assertTrue(file.contains("\"Charge: theft\""), file);
            assertTrue(file.contains("\"Prosecution counsel: none\"") && file.contains("\"Defense counsel: lucy\""), file);
            // lucy, as counsel, opens the file from her own list and follows slot 22 to the
            // evidence. The text form "/bcc case 1" still refuses her as not a party.
            String counsel = server.script("as lucy /bcc case", "click lucy 0", "gui lucy", "click lucy 22", "gui lucy",
                    "as lucy /bcc case 1");
            assertTrue(counsel.contains("screen \"Case C-000001\"") && counsel.contains("\"#1 a knife (submitted)\""), counsel);
            assertTrue(counsel.contains("lucy> You are not a party to that case."), counsel);
            // bob follows the same slot 22, and clicking the first exhibit prints it with the side
            // that submitted it.
            String evidence = server.script("click bob 22", "gui bob", "click bob 0");
            assertTrue(evidence.contains("\"#1 a knife (submitted)\""), evidence);
            assertTrue(evidence.contains("bob> #1 a knife (Prosecution, submitted)"), evidence);
            // From the console, case 2 shows its claim and case 99 is reported missing under its
            // padded id. carol is refused case 1 even though she is a party to case 2.
            String text = server.script("bcc case C-000002", "bcc case 99", "as carol /bcc case 1");
            assertTrue(text.contains("CONSOLE> Claim: $250.00"), text);
            assertTrue(text.contains("CONSOLE> Case C-000099 could not be found, or is not yours to see."), text);
            assertTrue(text.contains("carol> You are not a party to that case."), text);
        }
    }

    @Test
    void withdrawArchivesAndRefundsJ17() throws SQLException {
        try (TestServer server = court(dir, "14d")) {
            licenseLucy(server);
            // bob retains lucy so that money is held in escrow when the case closes.
            server.script("as alice /bcc charge bob theft stole", "as bob /bcc retain lucy");
            // bob is the defendant, so his withdrawal is refused. alice then withdraws, a second
            // withdrawal finds the case closed, and case 42 does not exist. bob back at 1000 shows
            // that the retainer was refunded on withdrawal.
            String out = server.script("as bob /bcc case withdraw 1 mine now", "as alice /bcc case withdraw 1 changed my mind",
                    "as alice /bcc case withdraw 1 again", "as alice /bcc case withdraw 42 none", "money bob");
            assertTrue(out.contains("bob> Only the one who opened case C-000001 may withdraw it."), out);
            assertTrue(out.contains("alice> Case C-000001 has been withdrawn."), out);
            assertTrue(out.contains("alice> That case is closed."), out);
            assertTrue(out.contains("alice> Case C-000042 could not be found, or is not yours to see."), out);
            assertTrue(out.contains("* bob has $1,000.00"), out);
            // Only the first withdrawal's reason is kept, because the later attempt changed
            // nothing.
            assertEquals(List.of("ARCHIVED|changed my mind"), rows(dir, "SELECT state, archive_reason FROM court_case"));
        }
    }

    @Test
    void staffListAndDismissCasesJ18() throws SQLException {
        try (TestServer server = court(dir, "14d")) {
            server.script("as alice /bcc charge bob theft stole", "as bob /bcc sue carol 250 fence");
            // The second dismissal of case 2 fails because the case is closed. The list filter
            // accepts open and archived and rejects any other word.
            String out = server.script("bcc admin case dismiss 2 frivolous", "bcc admin case dismiss 2 again",
                    "bcc admin case list open", "bcc admin case list archived", "bcc admin case list bogus");
            assertTrue(out.contains("CONSOLE> Case C-000002 has been dismissed: frivolous"), out);
            assertTrue(out.contains("CONSOLE> That case is closed."), out);
            // The open list counts only case 1, since dismissal archived case 2.
            assertTrue(out.contains("CONSOLE> Cause list (1 case(s))\nCONSOLE> C-000001 alice v. bob - open"), out);
            assertTrue(out.contains("CONSOLE> C-000002 bob v. carol - archived"), out);
            assertTrue(out.contains("CONSOLE> bogus is not a case state."), out);
            // alice is not an operator, so she gets no cause list.
            assertFalse(server.say("as alice /bcc admin case list").contains("Cause list"));
            assertEquals(List.of("1|OPEN", "2|ARCHIVED"), rows(dir, "SELECT id, state FROM court_case ORDER BY id"));
        }
    }

    @Test
    void theSweepArchivesAStaleCaseAndRefundsItsEscrowJ19() throws SQLException {
        // With a 4s stale period and a 1s sweep, the case goes idle well within the six-second
        // wait below.
        try (TestServer server = court(dir, "4s")) {
            licenseLucy(server);
            server.script("as alice /bcc charge bob theft stole", "as bob /bcc retain lucy");
            // money bob runs after the wait, so the balance reflects any refund the sweep made.
            String out = server.script("wait 6", "money bob");
            assertTrue(out.contains("bob> Case C-000001 lay idle for"), out);
            assertTrue(out.contains("alice> Case C-000001 lay idle for"), out);
            assertTrue(out.contains("* bob has $1,000.00"), out);
            // SQLite yields 1 for a true comparison, so the row reads "ARCHIVED|1" once the sweep
            // has stamped archived_at.
            assertEquals(List.of("ARCHIVED|1"), rows(dir, "SELECT state, archived_at IS NOT NULL FROM court_case"));
        }
    }
}

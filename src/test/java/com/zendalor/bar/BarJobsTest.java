/*
 * Drives the bar through scripted console lines on a TestServer started in a fresh folder, then
 * checks the lines each player and the console were shown, the balances, the escrow rows read
 * straight from the plugin's SQLite file, and the lawyer events a registered listener heard.
 * barWith and convict build the shared setup from the same script commands the tests use. listen
 * records only events fired after it is called, so a test calls it before the actions whose events
 * it checks. Each server is closed by try-with-resources.
 */
package com.zendalor.bar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.api.event.LawyerDisbarredEvent;
import com.zendalor.api.event.LawyerLicensedEvent;
import com.zendalor.testing.TestServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5-J9: the bar, driven from the stand-in server's console as players would. */
class BarJobsTest {

    /**
     * JUnit gives each test its own empty folder, so every server starts with its own database.
     */
    @TempDir
    Path dir;

    /** Records the bar's Bukkit events as another plug-in would see them. */
    public static final class Heard implements Listener {
        /**
         * A thread-safe list, so the test thread can read what the handlers add without extra
         * locking.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        /**
         * Both handlers share one name; Bukkit tells them apart by the event type each one takes.
         */
        @EventHandler
        public void on(LawyerLicensedEvent event) {
            events.add(event);
        }

        @EventHandler
        public void on(LawyerDisbarredEvent event) {
            events.add(event);
        }
    }

    static Heard listen(TestServer server) {
        Heard heard = new Heard();
        // The listener is registered under the plugin named ZendaLor; events fired before this
        // call are not recorded.
        server.server().getPluginManager().registerEvents(heard, server.server().plugin("ZendaLor"));
        return heard;
    }

    /** Starts the server with two applicants and an op; alice is admitted when {@code admit} holds. */
    static TestServer barWith(Path dir, boolean admit) {
        TestServer server = TestServer.start(dir);
        // Alice is funded 2000 and bob 3000, and alice applies in criminal-law during setup, so
        // her fee is already held before any approval.
        server.script("join alice", "join bob", "op staff", "join staff", "money alice 2000", "money bob 3000",
                "as alice /bcc lawyer register criminal-law");
        if (admit) {
            // Without an "as" prefix the line runs from the console.
            server.say("bcc lawyer approve alice");
        }
        return server;
    }

    static List<String> escrowStates(Path dir) throws Exception {
        Path db = TestServer.pluginFolder(dir).resolve("zendalor.db");
        List<String> states = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rows = c.createStatement().executeQuery("SELECT purpose, state FROM escrow ORDER BY id")) {
            while (rows.next()) {
                // Each entry reads as purpose then state, such as "LICENSE_FEE RELEASED".
                states.add(rows.getString(1) + " " + rows.getString(2));
            }
        }
        return states;
    }

    @Test
    void licensingHoldsTheFeeThenReleasesItOnApprovalAndRefundsItOnDenial() throws Exception {
        try (TestServer server = barWith(dir, false)) {
            Heard heard = listen(server);
            // Carol holds only 10, so her application cannot be paid; alice's second application
            // names tax-law, which is refused.
            String applied = server.script("join carol", "money carol 10", "as alice /bcc lawyer register tax-law",
                    "as bob /bcc lawyer register corporate-law", "as carol /bcc lawyer register criminal-law",
                    "money alice", "money bob");
            assertTrue(applied.contains("alice> tax-law is not an area of practice."), applied);
            assertTrue(applied.contains("staff> bob has applied to the bar in corporate-law."), applied);
            assertTrue(applied.contains("bob> Your licence fee of 1,500.00 is held in escrow (licence fee)"), applied);
            assertTrue(applied.contains("carol> The payment could not be made."), applied);
            // 2000 - 1500 leaves alice 1500 and 3000 - 1500 leaves bob 1500, so the licence fee
            // taken from each is 1500.
            assertTrue(applied.contains("* alice has $1,500.00") && applied.contains("* bob has $1,500.00"), applied);

            String decided = server.script("as staff /bcc lawyer approve carol", "as staff /bcc lawyer approve alice",
                    "as staff /bcc lawyer deny bob Too green", "money alice", "money bob", "bcc lawyer list");
            // Carol's approval is refused because her unpaid application never put her on the bar.
            assertTrue(decided.contains("staff> carol is not an advocate of this bar."), decided);
            assertTrue(decided.contains("alice> You have been admitted to the bar."), decided);
            assertTrue(decided.contains("bob> Your application to the bar was denied: Too green"), decided);
            // Alice stays at 1500 because her fee is released, not returned; bob is back at 3000
            // because his is refunded.
            assertTrue(decided.contains("* alice has $1,500.00") && decided.contains("* bob has $3,000.00"), decided);
            assertTrue(decided.contains("CONSOLE> alice - criminal-law"), decided);
            assertFalse(decided.contains("CONSOLE> bob -"), decided);
            // Only alice's approval fires an event this listener hears, so exactly one is
            // recorded.
            assertEquals(1, heard.events.size());
            assertEquals("criminal-law", ((LawyerLicensedEvent) heard.events.get(0)).getSpecialization());
            // Three escrow rows in creation order: alice's released, bob's refunded, and the third
            // aborted.
            assertEquals(List.of("LICENSE_FEE RELEASED", "LICENSE_FEE REFUNDED", "LICENSE_FEE ABORTED"),
                    escrowStates(dir));
        }
    }

    @Test
    void feesAreSetCappedClearedAndAZeroFeeIsRefused() {
        try (TestServer server = barWith(dir, true)) {
            // A fee of 0 is refused, a daily fee of 9000 comes out as 5000, and a daily fee of 0
            // clears it.
            String out = server.script("as alice /bcc lawyer fee 0", "as alice /bcc lawyer fee 120",
                    "as alice /bcc lawyer daily 9000", "as alice /bcc lawyer daily 0", "as bob /bcc lawyer fee 5",
                    "bcc lawyer list");
            assertTrue(out.contains("alice> 0 is not a usable amount."), out);
            assertTrue(out.contains("alice> Your hourly fee is now $120.00."), out);
            assertTrue(out.contains("alice> Your daily fee is now $5,000.00."), out);
            assertTrue(out.contains("alice> You no longer charge a daily fee."), out);
            assertTrue(out.contains("bob> You are not an advocate of this bar."), out);
            assertTrue(out.contains("CONSOLE> alice - criminal-law - $120.00/h - reputation 50%"), out);
        }
    }

    @Test
    void theDirectoryScreenRetainsTheClickedLawyerOnConfirm() {
        try (TestServer server = barWith(dir, true)) {
            server.script("join carol", "money carol 1000", "as carol /bcc sue bob 200 Broke my fence");
            // gui prints the screen carol has open; slot 0 lists alice at a default of $500.00 an
            // hour.
            String screen = server.script("as carol /bcc lawyer list criminal-law", "gui carol");
            assertTrue(screen.contains("screen \"Bar Directory\""), screen);
            assertTrue(screen.contains("[0] PLAYER_HEAD x1 \"alice - criminal-law - $500.00/h\""), screen);
            // Clicking alice opens a confirmation screen whose slot 13 shows the retainer price.
            assertTrue(server.script("click carol 0", "gui carol").contains("[13] PAPER x1 \"Retain for $500.00\""));
            String retained = server.script("click carol 11", "money carol");
            assertTrue(retained.contains("carol> You retained alice on case C-000001 for $500.00."), retained);
            // 1000 - 500 leaves carol 500, so filing the suit for 200 took nothing from her
            // balance.
            assertTrue(retained.contains("* carol has $500.00"), retained);
        }
    }

    @Test
    void disbarmentStrikesTheLawyerOffAndFiresTheEvent() {
        try (TestServer server = barWith(dir, true)) {
            Heard heard = listen(server);
            // A second disbarment and alice's new application are both refused with the same
            // good-standing line.
            String out = server.script("as staff /bcc lawyer disbar alice Forged exhibits",
                    "as staff /bcc lawyer disbar alice again", "as alice /bcc lawyer register criminal-law",
                    "bcc lawyer list");
            assertTrue(out.contains("alice> You have been disbarred: Forged exhibits"), out);
            assertTrue(out.contains("bob> alice has been struck off the roll of advocates: Forged exhibits"), out);
            assertTrue(out.contains("staff> That advocate is not in good standing."), out);
            assertTrue(out.contains("alice> That advocate is not in good standing."), out);
            assertTrue(out.contains("CONSOLE> No advocates are on the roll."), out);
            // The listener was registered before the disbarment, so it is the first event
            // recorded.
            assertEquals("Forged exhibits", ((LawyerDisbarredEvent) heard.events.get(0)).getReason());
        }
    }

    /** Convicts alice of theft with the given jail term before judy, from an open charge to the verdict. */
    static String convict(TestServer server, String caseId, String term) {
        // The case needs a charge, a judge, a hearing opened and closed in the hall, and then the
        // verdict, in this order.
        return server.script("as staff /bcc charge alice theft Stole bread", "bcc judge " + caseId + " judy",
                "as judy /bcc hearing start " + caseId + " hall", "as judy /bcc hearing end " + caseId,
                "as judy /bcc verdict " + caseId + " guilty 10 " + term);
    }

    @Test
    void aJailedLawyerIsSuspendedUntilTheAppealCarriesOrTheSweepLiftsIt() {
        // The config text is rewritten so the sweep runs every second rather than every hour,
        // letting the test wait seconds for a suspension to lapse.
        try (TestServer server = TestServer.start(dir, text -> text.replace("sweep-interval: 1h", "sweep-interval: 1s"))) {
            server.script("join alice", "join bob", "join carol", "op staff", "join staff", "op judy", "join judy",
                    "money alice 2000", "money bob 2000", "money carol 2000");
            // Three lawyers are admitted so that one can be suspended while the others vote on her
            // appeal.
            for (String name : List.of("alice", "bob", "carol")) {
                server.script("as " + name + " /bcc lawyer register criminal-law", "bcc lawyer approve " + name);
            }
            // Staff stands at 100 70 100 to set the cell, and judy sets the court hall, because a
            // conviction needs both.
            server.script("as judy /bcc judge apply", "bcc judge approve judy", "tp staff 100 70 100",
                    "as staff /bcc jail cell set block", "as judy /bcc court set hall");

            // A 2s jail term here gives a 4s suspension.
            assertTrue(convict(server, "C-000001", "2s")
                    .contains("alice> You are suspended from practice for 4s."));
            assertFalse(server.say("bcc lawyer list").contains("CONSOLE> alice"));
            // Alice's own vote is refused while she is suspended; bob's single vote meets the one
            // the appeal needs.
            String appeal = server.script("as alice /bcc lawyer appeal", "as alice /bcc lawyer vote bob",
                    "as bob /bcc lawyer vote alice", "bcc lawyer list");
            assertTrue(appeal.contains("alice> Your appeal is open for 2d; it needs 1 vote(s) to carry."), appeal);
            assertTrue(appeal.contains("alice> Only advocates in good standing may vote."), appeal);
            assertTrue(appeal.contains("carol> The appeal of alice has carried; their suspension is lifted."), appeal);
            assertTrue(appeal.contains("CONSOLE> alice - criminal-law"), appeal);

            // Three seconds outlast the first 2s term before alice is convicted again.
            server.say("wait 3");
            assertTrue(convict(server, "C-000002", "2s").contains("alice> You are suspended from practice for 4s."));
            // Six seconds outlast the 4s suspension plus a 1s sweep interval, so the sweep has
            // lifted it before the list is printed.
            String swept = server.say("wait 6") + server.say("bcc lawyer list");
            assertTrue(swept.contains("alice> Your suspension has ended. You may practise again."), swept);
            assertTrue(swept.contains("CONSOLE> alice - criminal-law"), swept);
        }
    }
}

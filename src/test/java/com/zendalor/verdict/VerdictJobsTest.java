/*
 * Drives verdicts, the verdict screen, appeals and daily counsel billing end to end through an
 * in-process server's console. Each test edits the shipped config, runs BENCH to create players,
 * balances, two approved judges and room1, then files and hears cases and checks printed lines,
 * balances, positions and the events Heard collects. Case ids come out in order from C-000001, so
 * later steps depend on how many cases came before, and "wait" lines let queued work finish before
 * balances are read.
 */
package com.zendalor.verdict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static com.zendalor.testing.TestServer.assertHas;

import com.zendalor.api.event.VerdictDeliveredEvent;
import com.zendalor.domain.model.Verdict;
import com.zendalor.testing.TestServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J34-J36 and J43: verdicts, the verdict screen, appeals and daily billing, as the console drives them. */
class VerdictJobsTest {

    @TempDir
    Path dir;

    /** alice brings cases against bob; the ops judy and jack sit on the bench; judy sets up room1. */
    private static final String[] BENCH = {
        "join alice", "join bob", "op judy", "join judy", "op jack", "join jack", "money alice 5000", "money bob 5000",
        "as judy /bcc judge apply", "as jack /bcc judge apply", "bcc judge approve judy", "bcc judge approve jack",
        "as judy /bcc court set room1"};

    /**
     * A fresh server in this test's own temporary folder, so balances and case numbers start over
     * for every test.
     */
    private TestServer court(UnaryOperator<String> config) {
        TestServer server = TestServer.start(dir, config);
        server.script(BENCH);
        return server;
    }

    /** The case heard before its judge and left awaiting the verdict. */
    private static void heard(TestServer server, String id, String judge) {
        // Starting and ending the hearing in room1 leaves the case awaiting its verdict.
        server.script("as " + judge + " /bcc hearing start " + id + " room1", "as " + judge + " /bcc hearing end " + id);
    }

    /** Hears every verdict the plug-in announces on the Bukkit bus. */
    public static final class Heard implements Listener {
        final List<VerdictDeliveredEvent> events = new CopyOnWriteArrayList<>();

        @EventHandler
        public void on(VerdictDeliveredEvent event) {
            events.add(event);
        }
    }

    @Test
    void j34GuiltyVerdictFinesJailsAndPaysTheBench() {
        try (TestServer server = court(text -> text)) {
            Heard heard = new Heard();
            server.server().getPluginManager().registerEvents(heard, server.server().plugin("ZendaLor"));
            server.script("perm alice zendalor.charge true", "tp judy 100 64 100", "as judy /bcc jail cell set c1",
                    "as alice /bcc charge bob theft stole my bread", "bcc judge C-000001 judy");
            heard(server, "C-000001", "judy");

            // Both attempts are refused without delivering anything: 5000 lies outside what the
            // theft charge allows, and an innocent verdict cannot carry a fine, so the case is
            // still open below.
            assertHas(server.script("as judy /bcc verdict C-000001 guilty 5000", "as judy /bcc verdict C-000001 innocent 100"),
                    "judy> That penalty is outside what the charge in case C-000001 allows.",
                    "judy> Only a guilty verdict carries a penalty.");
            // Fine of 200 with 10m in jail: bob goes from 5000 to 4,800, and judy, who started
            // with nothing, holds the 2,000 she is paid.
            String out = server.script("as judy /bcc verdict C-000001 guilty 200 10m", "wait 1", "money bob", "money judy");
            assertHas(out, "bob> You paid a fine of 200.00.", "judy> bob has been jailed in cell c1",
                    "judy> You were paid 2000.0 for case C-000001", "alice> Verdict in case C-000001 against bob: Guilty.",
                    "judy> Verdict in case C-000001: Guilty.", "* bob has $4,800.00", "* judy has $2,000.00");
            Location at = server.server().getOnlinePlayers().stream().filter(p -> p.getName().equals("bob"))
                    .findFirst().orElseThrow().getLocation();
            // bob is moved into cell c1, which judy set while standing at x 100; the tolerance of
            // 8 allows for where in the cell he lands.
            assertEquals(100.0, at.getX(), 8.0);
            // Only the delivered verdict fires an event; the two refused attempts above do not.
            assertEquals(1, heard.events.size());
            assertEquals(Verdict.GUILTY, heard.events.get(0).getVerdict());
            assertEquals(200.0, heard.events.get(0).getFine());
            assertEquals(Duration.ofMinutes(10), heard.events.get(0).getJailTime());
            assertHas(server.say("as judy /bcc verdict C-000001 innocent"),
                    "judy> A verdict has already been delivered in case C-000001.");

            server.script("join dan", "tp judy 120 64 100", "as judy /bcc jail cell set c2",
                    "as alice /bcc charge dan theft took my apples", "bcc judge C-000002 judy");
            heard(server, "C-000002", "judy");
            // abc and -5 are rejected by the argument parser, while 0 is accepted, giving jail
            // without a fine; dan, never given money, still has 0.00.
            String jailOnly = server.script("as judy /bcc verdict C-000002 guilty abc 10m",
                    "as judy /bcc verdict C-000002 guilty -5 10m", "as judy /bcc verdict C-000002 guilty 0 10m", "wait 1",
                    "money dan");
            assertHas(jailOnly, "judy> Expected double", "judy> Double must not be less than 0.0",
                    "judy> dan has been jailed in cell c2", "judy> Verdict in case C-000002: Guilty.", "* dan has $0.00");
        }
    }

    @Test
    void j35TheVerdictScreenShowsTheSuggestionAndDeliversOnConfirm() {
        try (TestServer server = court(text -> text)) {
            server.script("as alice /bcc sue bob 300 broke my fence", "bcc judge C-000001 judy",
                    "as alice /bcc evidence add C-000001 photo of the broken fence", "as judy /bcc evidence rule 1 admit");
            // The admitted photo is the only evidence on either side when the screen computes its
            // assessment.
            heard(server, "C-000001", "judy");
            assertHas(server.say("bcc verdict C-000001"), "CONSOLE> Only a player can do that.");
            String screen = server.script("as judy /bcc verdict C-000001", "gui judy");
            assertHas(screen, "screen \"Verdict: C-000001\"",
                    "[4] ENCHANTED_BOOK x1 \"Assessment of case C-000001\" | The evidence leans to Guilty"
                            + " (prosecution 1.0, defense 0.0) | Confidence: 100%",
                    "[11] REDSTONE_BLOCK x1 \"Guilty\"", "[15] EMERALD_BLOCK x1 \"Not guilty\"");
            // The first click on the Guilty slot, 11, only opens a confirmation screen; the next
            // click on slot 11 delivers.
            assertHas(server.script("click judy 11", "gui judy"), "screen \"Are you sure?\"",
                    "[13] PAPER x1 \"Verdict in case C-000001: Guilty.\"");
            // A civil award moves 300 from bob to alice (5,300 and 4,700) and is not reported as a
            // fine.
            String out = server.script("click judy 11", "wait 1", "money alice", "money bob");
            assertHas(out, "judy> Verdict in case C-000001: Guilty.", "* alice has $5,300.00", "* bob has $4,700.00");
            assertFalse(out.contains("bob> You paid a fine"), out);
        }
    }

    @Test
    void j36TheLosingSideAppealsBeforeAnotherJudge() {
        // Appeal window cut to 3s so the late appeal below expires after a wait of 3.
        try (TestServer server = court(TestServer.set("window", "3s"))) {
            server.script("as alice /bcc sue bob 300 broke my fence", "bcc judge C-000001 judy");
            heard(server, "C-000001", "judy");
            // An innocent verdict goes against alice, the plaintiff, so she may appeal and bob may
            // not.
            server.script("as judy /bcc verdict C-000001 innocent", "wait 1");
            assertHas(server.say("as bob /bcc appeal C-000001"),
                    "bob> Only the party the verdict went against may appeal.");
            // The 250 fee is escrowed, leaving alice 4,750, and the appeal goes to jack, the other
            // approved judge.
            String lodged = server.script("as alice /bcc appeal C-000001", "money alice");
            assertHas(lodged, "alice> Your appeal fee of 250.00 is held in escrow (appeal fee).",
                    "jack> alice has appealed case C-000001; the appeal is case C-000002.",
                    "alice> Your appeal of case C-000001 is filed as case C-000002.", "* alice has $4,750.00");
            heard(server, "C-000002", "jack");
            // Granted on appeal: alice's 4,750 plus the 300 award gives 5,050, and bob pays 5,000
            // - 300 = 4,700.
            String decided = server.script("as jack /bcc verdict C-000002 guilty", "wait 1", "money alice", "money bob");
            assertHas(decided, "alice> Your appeal in case C-000001 has been granted.",
                    "* alice has $5,050.00", "* bob has $4,700.00");
            // C-000001 cannot be appealed twice, and after waiting 3 bob is past the 3s window for
            // C-000002.
            assertHas(server.script("as alice /bcc appeal C-000001", "wait 3", "as bob /bcc appeal C-000002"),
                    "alice> Case C-000001 has already been appealed.",
                    "bob> Appeals must be filed within 3s of the verdict.");

            // A jailed appellant is brought from his cell to the appeal hearing and back, and freed when it is granted.
            server.script("perm alice zendalor.charge true", "tp judy 100 64 100", "as judy /bcc jail cell set c1",
                    "tp judy 0 64 0", "as alice /bcc charge bob theft stole my bread", "bcc judge C-000003 judy");
            heard(server, "C-000003", "judy");
            // bob, jailed in c1, is summoned to the appeal hearing and can move about there while
            // it runs.
            assertHas(server.script("as judy /bcc verdict C-000003 guilty 10 10m", "as bob /bcc appeal C-000003",
                    "as jack /bcc hearing start C-000004 room1", "inv bob", "move bob 1 64 1"),
                    "bob> You have been summoned to case C-000004 as defendant.", "* bob at world 0.5 64.0 0.5",
                    "* bob is at world 1.0 64.0 1.0");
            // When the hearing ends he is back in the cell at 100 64 100 and stepping out is
            // refused.
            assertHas(server.script("as jack /bcc hearing end C-000004", "inv bob", "move bob 110 64 110"),
                    "* bob at world 100.0 64.0 100.0", "bob> You cannot leave your cell.");
            assertHas(server.script("as jack /bcc verdict C-000004 innocent", "wait 1", "move bob 50 64 50"),
                    "bob> Your appeal in case C-000003 has been granted.", "bob> You have been released from jail.",
                    "* bob is at world 50.0 64.0 50.0");
        }
    }

    @Test
    void j43RetainedCounselIsBilledEachDayAndDebtIsKept() {
        // Shrinks the billing day and sweep so several days pass within wait 5; each replace
        // depends on the shipped config holding that exact text.
        UnaryOperator<String> shortDays = text -> text.replace("day-length: 20m", "day-length: 2s")
                .replace("sweep-interval: 1m", "sweep-interval: 1s");
        try (TestServer server = court(shortDays)) {
            // bob retains lenny, who set a fee of 100 and a daily rate of 40, then bob's balance
            // is set to 60.
            server.script("join lenny", "money lenny 1000", "as lenny /bcc lawyer register criminal-law",
                    "bcc lawyer approve lenny", "as lenny /bcc lawyer fee 100",
                    "as lenny /bcc lawyer daily 40", "as alice /bcc sue bob 300 broke my fence",
                    "as bob /bcc retain lenny", "money bob 60");
            String out = server.script("wait 5", "money bob", "money lenny");
            // With 60 left, bob pays one full day of 40, then the 20 he has left, and the
            // shortfall of 20 is kept as debt.
            assertHas(out, "lenny> You were paid your daily fee of 40.0 on case C-000001.",
                    "bob> You were charged your counsel's daily fee of 40.0 on case C-000001.",
                    "bob> You were charged your counsel's daily fee of 20.0 on case C-000001.",
                    "bob> You still owe 20.0 in daily fees on case C-000001.",
                    "* bob has $0.00", "* lenny has $560.00");
        }
    }
}

/*
 * Drives the settlement commands through a TestServer console script, typed as players would type
 * them. The assertions check the transcript, and in some tests the raw table rows read back
 * through EvidenceJobsTest.rows. Each test starts a server in its own temp directory and opens
 * case C-000001 with openCase before scripting. Transcript lines of the form "name> " are messages
 * seen by that player, and lines starting with "* " answer console queries such as money.
 * Try-with-resources closes the server even when an assertion fails.
 */
package com.zendalor.settlement;

import static com.zendalor.evidence.EvidenceJobsTest.openCase;
import static com.zendalor.evidence.EvidenceJobsTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.testing.TestServer;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J24-J27, driven from the stand-in server's console as players would. */
class SettlementJobsTest {

    @TempDir
    Path dir;

    @Test
    void moneyAndTimeTermsAreOfferedAndTheSumHeldJ24() {
        // The server is closed when the block exits, whatever the outcome.
        try (TestServer server = TestServer.start(dir)) {
            openCase(server);
            // The opening pay term holds 300 of the 1000, and a serve term is added to the same
            // offer. A second pay term is refused as a duplicate even though the amount differs.
            // The other party cannot demand while an offer is on the table, and the balance of 700
            // shows the refused 100 was never held.
            String out = server.script("money bob 1000", "as bob /bcc deal offer C-000001 pay 300",
                    "as bob /bcc deal offer C-000001 serve 5m", "as bob /bcc deal offer C-000001 pay 100",
                    "as alice /bcc deal demand C-000001 pay 50", "money bob");
            assertTrue(out.contains("bob> 300.00 is held in escrow (settlement)."), out);
            assertTrue(out.contains("alice> - bob serves 5m"), out);
            assertTrue(out.contains("bob> That term is already part of the settlement."), out);
            assertTrue(out.contains("alice> A settlement is already on the table in case C-000001."), out);
            assertTrue(out.contains("* bob has $700.00"), out);
        }
    }

    @Test
    void itemsAreOfferedThroughTheDepositScreenAndDemandedJ25() throws SQLException {
        try (TestServer server = TestServer.start(dir)) {
            openCase(server);
            // An items offer closed with nothing deposited is refused and offers nothing.
            String empty = server.script("as bob /bcc deal offer C-000001 items", "click bob 53");
            assertTrue(empty.contains("bob> The chest is empty; nothing was offered."), empty);
            String out = server.script("give bob GOLD_INGOT 10", "give bob IRON_SWORD",
                    "as bob /bcc deal offer C-000001 items", "click bob 81", "click bob 0", "click bob 82",
                    "click bob 1", "click bob 53", "as bob /bcc deal demand C-000001 items 2", "inv bob");
            assertTrue(out.contains("bob> 2 stack(s) taken into the court's keeping."), out);
            assertTrue(out.contains("alice> - bob hands over 2 stack(s) of items"), out);
            assertTrue(out.contains("alice> - alice is to hand over 2 stack(s) of items"), out);
            // The deposited gold is gone from the player's inventory, so it was taken into keeping
            // rather than copied.
            assertFalse(out.contains("GOLD_INGOT x10"), out);
            // The stored settlement is still OFFERED and records the demand of two stacks.
            assertEquals(List.of("OFFERED|2"), rows(dir, "SELECT state, items_demanded FROM settlement"));
        }
    }

    @Test
    void theOtherPartyAnswersJ26() {
        try (TestServer server = TestServer.start(dir)) {
            openCase(server);
            // The party who made the offer cannot refuse it. The other party's refusal and the
            // withdrawal each notify the opposite side. The accept that deposits only one stack
            // when two are demanded is rejected, and that stack is handed back.
            String out = server.script("as bob /bcc deal demand C-000001 items 2",
                    "as bob /bcc deal refuse C-000001", "as alice /bcc deal refuse C-000001",
                    "as bob /bcc deal demand C-000001 items 2", "as bob /bcc deal withdraw C-000001",
                    "as bob /bcc deal demand C-000001 items 2", "give alice OAK_LOG 16", "give alice BREAD 8",
                    "as alice /bcc deal accept C-000001", "click alice 81", "click alice 0", "click alice 53");
            assertTrue(out.contains("bob> Only the other party may answer that settlement."), out);
            assertTrue(out.contains("bob> alice refused your settlement in case C-000001."), out);
            assertTrue(out.contains("alice> bob withdrew their settlement in case C-000001."), out);
            assertTrue(out.contains("alice> The settlement demands 2 stack(s); put them all in the chest."), out);
            assertTrue(out.contains("alice> 1 stack(s) handed back to you."), out);
            // A second accept that deposits both demanded stacks succeeds and leaves the
            // settlement awaiting ratification by the case's judge.
            String accepted = server.script("as alice /bcc deal accept C-000001", "click alice 81", "click alice 0",
                    "click alice 82", "click alice 1", "click alice 53", "inv alice");
            assertTrue(accepted.contains("alice> 2 stack(s) taken into the court's keeping."), accepted);
            assertTrue(accepted.contains("bob> The settlement in case C-000001 awaits ratification by judy."), accepted);
            assertFalse(accepted.contains("OAK_LOG x16"), accepted);
        }
    }

    @Test
    void theJudgeRatifiesMovingMoneyJailingAndClosingJ27() throws SQLException {
        try (TestServer server = TestServer.start(dir)) {
            openCase(server);
            // Setup: a jail cell is defined, one party offers items, a sum and a term to serve,
            // and the other party accepts.
            server.script("money bob 1000", "tp carol 100 64 100", "as carol /bcc jail cell set cellA",
                    "give bob GOLD_INGOT 10", "as bob /bcc deal offer C-000001 items", "click bob 81", "click bob 0",
                    "click bob 53", "as bob /bcc deal offer C-000001 pay 300", "as bob /bcc deal offer C-000001 serve 5m",
                    "as alice /bcc deal accept C-000001");
            // A non-judge's ratification is refused. The judge's ratification pays out the escrow,
            // jails the party who offered time and archives the case, leaving balances of 300 and
            // 700.
            String out = server.script("as carol /bcc deal ratify C-000001", "as judy /bcc deal ratify C-000001",
                    "money alice", "money bob", "inv bob");
            assertTrue(out.contains("carol> You are not the judge of that case."), out);
            assertTrue(out.contains("alice> You have been paid 300.00 from escrow for case C-000001."), out);
            assertTrue(out.contains("bob> You have been jailed for"), out);
            assertTrue(out.contains("alice> The settlement in case C-000001 has been ratified; the case is closed."), out);
            assertTrue(out.contains("* alice has $300.00") && out.contains("* bob has $700.00"), out);
            assertTrue(out.contains("in ADVENTURE"), out);
            // Ratification leaves exactly one case row, now ARCHIVED.
            assertEquals(List.of("ARCHIVED"), rows(dir, "SELECT state FROM court_case"));
            // After the receiving player quits and rejoins, their inventory holds the ten gold
            // ingots the other party deposited.
            String delivered = server.script("quit alice", "join alice", "inv alice");
            assertTrue(delivered.contains("[0] GOLD_INGOT x10"), delivered);
        }
    }
}

/*
 * Exercises the bench workflow end to end through text commands, the way players would use it.
 * Each test builds a server in its own JUnit temporary directory with bench(), replays commands
 * through script or say, and searches the returned transcript. Transcript lines read "name>
 * message", with CONSOLE for commands sent without an "as" prefix, so each assertion pins both who
 * was told and what they were told. The servers are closed by try-with-resources.
 */
package com.zendalor.bar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.testing.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10-J12: the bench, driven from the stand-in server's console as players would. */
class BenchJobsTest {

    /**
     * JUnit injects a new directory for each test method, so every server starts with its own
     * plugin files.
     */
    @TempDir
    Path dir;

    /** alice and bob may apply, take and list; staff is an op. */
    static TestServer bench(Path dir) {
        // The server is returned open, so the caller owns it and must close it.
        TestServer server = TestServer.start(dir);
        // carol joins but gets no bench permission below. She is only ever named by others. staff
        // is made an operator before joining.
        server.script("join alice", "join bob", "join carol", "op staff", "join staff");
        for (String name : new String[] {"alice", "bob"}) {
            for (String node : new String[] {"apply", "take", "list"}) {
                // Grants six nodes in all, apply, take and list for each of alice and bob, as in
                // "perm alice zendalor.bench.apply true".
                server.say("perm " + name + " zendalor.bench." + node + " true");
            }
        }
        return server;
    }

    @Test
    void applicantsAreAppointedDeniedAndRemovedWithNotices() {
        try (TestServer server = bench(dir)) {
            // The commands run in order, so each answer depends on the ones before it. alice's
            // second apply meets her pending application. carol is approved without ever applying.
            // bob is denied, applies again, is approved, is removed, and then applies once more.
            String out = server.script("as alice /bcc judge apply", "as alice /bcc judge apply",
                    "as bob /bcc judge apply", "as staff /bcc judge approve carol", "as staff /bcc judge approve alice",
                    "as staff /bcc judge deny bob Too new", "as bob /bcc judge apply",
                    "as staff /bcc judge approve bob", "as staff /bcc judge remove bob Misconduct",
                    "as bob /bcc judge apply");
            assertTrue(out.contains("staff> alice has applied to the bench."), out);
            assertTrue(out.contains("alice> Your application to the bench is still pending."), out);
            // Approving a player who never applied is refused by saying they do not sit on the
            // bench.
            assertTrue(out.contains("staff> carol does not sit on the bench."), out);
            assertTrue(out.contains("alice> You have been appointed to the bench."), out);
            assertTrue(out.contains("bob> Your application to the bench was denied: Too new"), out);
            // carol has no part in the removal yet still receives the notice, so it reaches more
            // than bob and staff.
            assertTrue(out.contains("carol> bob has been removed from the bench: Misconduct"), out);
            assertTrue(out.contains("bob> You have been removed from the bench."), out);
        }
    }

    @Test
    void theRollListsSittingJudgesAsTextAndOnScreen() {
        try (TestServer server = bench(dir)) {
            // Only alice is approved. bob's application stays pending, and the roll must not show
            // him.
            server.script("as alice /bcc judge apply", "as bob /bcc judge apply", "bcc judge approve alice");
            String text = server.say("bcc judge list");
            assertTrue(text.contains("CONSOLE> The bench (1 judge(s))"), text);
            // No case has been filed in this test, so the count is zero.
            assertTrue(text.contains("CONSOLE> alice - 0 case(s)"), text);
            assertFalse(text.contains("bob"), text);
            // gui bob renders bob's open screen as text, so the inventory view of the roll can be
            // matched as a string. Slot 0 holds the one sitting judge.
            String screen = server.script("as bob /bcc judge list", "gui bob");
            assertTrue(screen.contains("screen \"The Bench\""), screen);
            assertTrue(screen.contains("[0] GOLDEN_HELMET x1 \"alice (sitting)\""), screen);
        }
    }

    @Test
    void aJudgeIsAssignedByCommandOrTakesACaseFromTheDocket() {
        try (TestServer server = bench(dir)) {
            // carol is given money and then sues twice. Ids follow filing order, so C-000001 is
            // carol v. bob and C-000002 is carol v. staff.
            server.script("as alice /bcc judge apply", "bcc judge approve alice", "money carol 500",
                    "as carol /bcc sue bob 100 Unpaid debt", "as carol /bcc sue staff 50 Noise");
            // bob never applied here, so assigning him fails, while alice is assigned to C-000001.
            String assigned = server.script("bcc judge C-000001 bob", "bcc judge C-000001 alice");
            assertTrue(assigned.contains("CONSOLE> bob is not an enrolled judge."), assigned);
            assertTrue(assigned.contains("alice> You have been assigned to preside over case C-000001."), assigned);
            // bob holds zendalor.bench.take from bench() yet is refused, so taking a case needs a
            // seat as well as the permission.
            assertTrue(server.say("as bob /bcc judge take").contains("bob> You do not sit on the bench."));

            // The docket lists only C-000002, because C-000001 already has alice presiding.
            String docket = server.script("as alice /bcc judge take", "gui alice");
            assertTrue(docket.contains("[0] WRITTEN_BOOK x1 \"C-000002 carol v. staff (open)\""), docket);
            assertFalse(docket.contains("C-000001"), docket);
            // Clicking slot 0 takes the listed case. The admin list then shows that case as
            // scheduled.
            String taken = server.script("click alice 0", "bcc admin case list");
            assertTrue(taken.contains("alice> You have taken case C-000002."), taken);
            // staff, the defendant, is told who will preside over the case.
            assertTrue(taken.contains("staff> alice will preside over your case C-000002."), taken);
            assertTrue(taken.contains("CONSOLE> C-000002 carol v. staff - scheduled"), taken);
            // alice now presides over both cases, so her count is 2.
            assertTrue(server.say("bcc judge list").contains("CONSOLE> alice - 2 case(s)"));
            // carol withdraws case 1 by its bare number. The count then falls to 1, so closed
            // cases are not counted.
            String closed = server.script("as carol /bcc case withdraw 1 settled privately", "bcc judge list");
            assertTrue(closed.contains("CONSOLE> alice - 1 case(s)"), closed);
        }
    }
}

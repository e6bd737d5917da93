/*
 * Drives the courtroom and hearing commands end to end through a TestServer on a temporary data
 * folder. Each test runs console lines (joins, moves, commands issued as a player) and matches the
 * messages and positions the server prints, in some checks by a message's opening words only. hall
 * and inSession build set-ups in a fixed order: seats first, then the case, then the judge, then
 * the hearing, since a start without a judge is refused. Two tests start a second server on the
 * same folder to see what survives a restart.
 */
package com.zendalor.court;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static com.zendalor.testing.TestServer.assertHas;

import com.zendalor.testing.TestServer;

import java.nio.file.Path;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J28-J33: courtrooms, hearings, spectating, the floor and containment, as the console drives them. */
class CourtroomHearingJobsTest {

    /**
     * A fresh folder for each test, shared by both servers a test starts, so the second server
     * reads what the first stored.
     */
    @TempDir
    Path dir;

    /** The hall, centred at 10 64 0 with the judge's seat there, and its other seats. */
    private static final String[] HALL = {
        "op admin", "join admin", "move admin 10 64 0", "as admin /bcc court set hall",
        "as admin /bcc court seat hall judge",
        "move admin 4 64 4", "as admin /bcc court seat hall prosecution",
        "move admin 4 64 -4", "as admin /bcc court seat hall defense",
        "move admin 6 64 -6", "as admin /bcc court seat hall defendant",
        "move admin 0 64 8", "as admin /bcc court seat hall spectator", "move admin 300 64 300"};

    /** Case C-000001, paula against dave, jules enrolled; no judge yet. */
    private static final String[] CASE = {
        "join jules", "join paula", "join dave", "join sam", "money paula 1000",
        "perm jules zendalor.bench.apply true", "perm jules zendalor.floor true",
        "perm jules zendalor.hearing.start true",
        "move jules -100 64 100", "move paula 50 64 50", "move dave -100 64 -100", "move sam 150 64 150",
        "as jules /bcc judge apply", "as admin /bcc judge approve jules",
        "as paula /bcc sue dave 100 you broke my fence"};

    /** Dave retains larry, admitted to the bar. */
    private static final String[] COUNSEL = {
        "join larry", "money larry 1000", "money dave 1000", "move larry 100 64 -100",
        "as larry /bcc lawyer register criminal-law", "as admin /bcc lawyer approve larry", "as dave /bcc retain larry"};

    private TestServer hall(UnaryOperator<String> config) {
        TestServer server = TestServer.start(dir, config);
        server.script(HALL);
        return server;
    }

    /** The hall and the case, the judge assigned and the hearing opened by him; counsel is left out. */
    private TestServer inSession(UnaryOperator<String> config) {
        TestServer server = hall(config);
        server.script(CASE);
        // The judge is assigned before the start, since j30 shows a start without a judge is
        // refused.
        server.script("as admin /bcc judge C-000001 jules", "as jules /bcc hearing start C-000001");
        return server;
    }

    @Test
    void j28CourtroomIsSetAndSeatedFromThePlayersPosition() {
        try (TestServer server = hall(text -> text)) {
            // HALL differs from the existing hall only in letter case and is still refused.
            assertHas(server.say("as admin /bcc court set HALL"), "admin> A courtroom named HALL already exists.");
            assertHas(server.say("as admin /bcc court seat hall bailiff"), "admin> bailiff is not a courtroom role.");
            assertHas(server.script("as admin /bcc court set annex", "as admin /bcc court delete annex"),
                    "admin> Courtroom annex created here.", "admin> Courtroom annex deleted.");
            // Five seats, one for each seat command in HALL. annex was deleted again, so only one
            // courtroom is listed.
            assertHas(server.say("as admin /bcc court list"), "admin> Courtrooms (1)", "admin> hall in world - 5 seat(s)");
        }
        // The courtroom and its seats outlive a restart.
        try (TestServer again = TestServer.start(dir)) {
            // The new server has no players from before, so admin joins again before asking.
            assertHas(again.script("join admin", "as admin /bcc court list"), "admin> hall in world - 5 seat(s)");
        }
    }

    @Test
    void j29CourtroomsAreListedAndVisited() {
        try (TestServer server = hall(text -> text)) {
            server.script("join paula", "move paula 50 64 50");
            assertHas(server.say("as paula /bcc court list"), "paula> hall in world - 5 seat(s)");
            server.say("as paula /bcc court tp hall");
            // tp lands on the point where the hall was set, 10 64 0.
            assertHas(server.say("inv paula"), "* paula at world 10.0 64.0 0.0");
            assertHas(server.say("as paula /bcc court tp nowhere"), "paula> No courtroom is named nowhere.");
        }
    }

    @Test
    void j30HearingSeatsEveryoneWarnsOnExpiryAndSendsThemHome() {
        // A 3-second hearing lets wait 4 run past its end.
        try (TestServer server = hall(TestServer.set("hearing-duration", "3s"))) {
            server.script(CASE);
            server.script(COUNSEL);
            // Issued before any judge is assigned, so the start is refused.
            assertHas(server.say("as admin /bcc hearing start C-000001"), "admin> Case C-000001 has no judge yet.");
            server.say("as admin /bcc judge C-000001 jules");
            String started = server.say("as jules /bcc hearing start C-000001");
            assertHas(started,
                    "dave> You have been summoned to case C-000001 as defendant.",
                    "larry> You have been summoned to case C-000001 as defense.");
            String seated = server.script("inv jules", "inv paula", "inv dave", "inv larry", "bcc case C-000001");
            // Each party sits on its role's seat: jules on the judge's at 10 64 0, paula on the
            // prosecution's at 4 64 4, larry on the defense's at 4 64 -4 and dave on the
            // defendant's at 6 64 -6.
            assertHas(seated, "* jules at world 10.0 64.0 0.0", "* paula at world 4.0 64.0 4.0",
                    "* dave at world 6.0 64.0 -6.0", "* larry at world 4.0 64.0 -4.0", "State: in hearing");
            // The warning comes on the ticker's first second, which may fall in any line since the start.
            assertHas(started + seated + server.say("wait 4"), "paula> The hearing of case C-000001 ends in",
                    "dave> Time is up for the hearing of case C-000001.",
                    "jules> Time is up in case C-000001. End the hearing and deliver your verdict.");
            // Adjourning takes the case back to scheduled, the one backward step from a hearing.
            assertHas(server.script("as jules /bcc hearing adjourn C-000001", "bcc case C-000001"),
                    "dave> Case C-000001 is adjourned", "State: scheduled");
            // The parties go back to where CASE and COUNSEL had put them before they were seated.
            assertHas(server.script("inv dave", "inv larry"),
                    "* dave at world -100.0 64.0 -100.0", "* larry at world 100.0 64.0 -100.0");
            server.say("as jules /bcc hearing start C-000001");
            // Ending the hearing leaves the case awaiting a verdict and sends paula back to 50 64
            // 50.
            assertHas(server.script("as jules /bcc hearing end C-000001", "inv paula", "bcc case C-000001"),
                    "paula> The court rises: the hearing of case C-000001 is over.",
                    "* paula at world 50.0 64.0 50.0", "State: awaiting verdict");
            // The verdict permission alone reaches 'hearing end'.
            server.script("join vera", "perm vera zendalor.hearing.spectate false", "perm vera zendalor.hearing.leave false",
                    "perm vera zendalor.verdict true");
            // vera holds only the verdict node, yet she gets the case's not-in-session reply
            // rather than a permission refusal.
            assertHas(server.say("as vera /bcc hearing end C-000001"), "vera> Case C-000001 is not in session");
            // A second case, against sam, is put in session and is still sitting when this server
            // closes.
            server.script("as paula /bcc sue sam 50 noise", "as admin /bcc judge C-000002 jules",
                    "as jules /bcc hearing start C-000002");
        }
        // A hearing still sitting at stop rises as 'hearing end' does; a party is sent home at their next join.
        try (TestServer again = TestServer.start(dir)) {
            // On the fresh server jules must be op and join again. sam, seated at stop, is back at
            // 150 64 150 after joining, and an innocent verdict reads Not guilty.
            assertHas(again.script("op jules", "join jules", "join sam", "inv sam", "bcc case C-000002",
                    "as jules /bcc verdict C-000002 innocent"), "* sam at world 150.0 64.0 150.0", "State: awaiting verdict",
                    "jules> Verdict in case C-000002: Not guilty.");
        }
    }

    @Test
    void j31SpectatorWatchesFromTheGalleryAndLeaves() {
        try (TestServer server = inSession(text -> text)) {
            assertHas(server.say("as sam /bcc hearing spectate C-000001"),
                    "sam> You are watching the hearing of case C-000001 from the gallery.");
            // A spectator is placed on the hall's spectator seat at 0 64 8.
            assertHas(server.say("inv sam"), "* sam at world 0.0 64.0 8.0");
            assertHas(server.say("as sam /bcc hearing spectate C-000001"), "sam> That hearing is already in session");
            assertHas(server.say("as sam /bcc hearing leave"), "sam> You left the hearing of case C-000001.");
            // Leaving returns sam to 150 64 150, where CASE put him.
            assertHas(server.say("inv sam"), "* sam at world 150.0 64.0 150.0");
            // With no hearing left to leave, leave is refused.
            assertHas(server.say("as sam /bcc hearing leave"), "sam> You are not attending a hearing.");
        }
    }

    @Test
    void j32OnlyTheJudgeAndTheFloorHolderAreHeard() {
        try (TestServer server = inSession(text -> text)) {
            server.say("as sam /bcc hearing spectate C-000001");
            // With nobody holding the floor, the judge's line reaches both the defendant and the
            // gallery.
            assertHas(server.say("chat jules Order"), "dave> <jules> Order", "sam> <jules> Order");
            assertHas(server.say("chat paula He did it"), "paula> Silence in court!");
            assertHas(server.say("chat sam psst"), "sam> The gallery keeps silent during the hearing.");
            // admin is not in this case, so the floor cannot pass to him.
            assertHas(server.say("as jules /bcc floor admin"), "jules> Case C-000001 is not in session, or that");
            assertHas(server.say("as jules /bcc floor paula"), "paula> You have the floor. Speak.");
            // While paula holds the floor, her line reaches the room and the console.
            assertHas(server.say("chat paula He did it"), "dave> <paula> He did it", "CONSOLE> <paula> He did it");
            // The floor is paula's alone, so dave, the other party, stays silenced.
            assertHas(server.say("chat dave Did not"), "dave> Silence in court!");
            String outside = server.say("chat admin hello");
            assertHas(outside, "admin> <admin> hello", "CONSOLE> <admin> hello");
            // admin's chat outside the room reaches admin and the console, but not paula inside
            // it.
            assertFalse(outside.contains("paula> <admin>"), outside);
            assertHas(server.say("as jules /bcc floor clear"), "paula> You no longer have the floor.");
            // After clear nobody holds the floor, so paula is silenced again.
            assertHas(server.say("chat paula Again"), "paula> Silence in court!");
        }
    }

    @Test
    void j33PartiesAreHeldInTheRoomAndPlayInAdventureMode() {
        try (TestServer server = inSession(text -> text)) {
            // dave's move out is refused and he is held at 10 64 0.
            assertHas(server.say("move dave 60 64 60"), "dave> You may not leave the courtroom",
                    "* dave is at world 10.0 64.0 0.0");
            assertHas(server.say("tp dave 60 64 60"), "* dave was not teleported");
            // Leaving for another world through a portal is refused as well, and paula still sits
            // on her seat in ADVENTURE mode.
            assertHas(server.script("portal paula 0 64 0 world_nether", "inv paula"),
                    "paula> You may not leave the courtroom", "* paula at world 4.0 64.0 4.0 in ADVENTURE");
            // A move that stays inside the room goes through.
            assertHas(server.say("move paula 12 64 2"), "* paula is at world 12.0 64.0 2.0");
            // The op holds the bypass node and keeps his mode inside the room.
            assertHas(server.script("move admin 12 64 2", "inv admin"), "* admin at world 12.0 64.0 2.0 in SURVIVAL");
            // After the hearing ends, the room no longer holds dave.
            server.say("as jules /bcc hearing end C-000001");
            // Inside the room he still plays in ADVENTURE. Only walking out to 60 64 60 brings
            // back SURVIVAL.
            assertHas(server.script("move dave 15 64 0", "inv dave"), "* dave at world 15.0 64.0 0.0 in ADVENTURE");
            assertHas(server.script("move dave 60 64 60", "inv dave"), "* dave at world 60.0 64.0 60.0 in SURVIVAL");
        }
    }
}

/*
 * Drives the plugin through TestServer scripts in which each line is a console command, such as
 * joining, granting operator, clicking a menu slot, chatting, asking for tab completions or
 * running a command as a player. The returned text is searched with contains. One test builds
 * commands through menu screens, steppers and chat prompts and checks what runs. The other checks
 * the completions offered for each partly typed command. Each test starts its own server in a
 * temporary directory and closes it.
 */
package com.zendalor.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.testing.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J49 (menu and wizard) and J4 (tab completion), driven from the stand-in server's console. */
class MenuJobsTest {

    @TempDir
    Path dir;

    @Test
    void commandsAreBuiltThroughPickersSteppersAndChatThenRunAsThePlayerJ49() {
        try (TestServer server = TestServer.start(dir)) {
            // bob is made operator and moved to (10, 64, 10), where the courtroom he creates later
            // is placed.
            server.script("join alice", "op bob", "join bob", "tp bob 10 64 10");
            String back = server.script("as alice /bcc menu", "click alice 29", "click alice 46", "gui alice");
            // alice is not an operator, so the Court Menu she returns to shows no Administration
            // entry.
            assertTrue(back.contains("* screen \"Court Menu\""), back);
            assertFalse(back.contains("\"Administration\""), back);

            // Sue: a player picker, the amount stepper (100 + 100 + 100 - 10) and a typed reason.
            String sue = server.script("click alice 29", "click alice 0", "click alice 10", "click alice 1",
                    "click alice 11", "click alice 16", "click alice 16", "click alice 11", "click alice 22",
                    "click alice 12", "chat alice he broke my fence", "gui alice", "click alice 49");
            // The stepper total is 290. The command runs as alice, so its lines carry "alice>",
            // and no "<alice>" chat line appears because the prompt took the typed reason instead
            // of chat.
            assertTrue(sue.contains("\"Amount\" | Answer: 290"), sue);
            assertTrue(sue.contains("alice> Ran /bcc sue bob 290 he broke my fence"), sue);
            assertTrue(sue.contains("alice> Case C-000001 opened: you sue bob for $290.00."), sue);
            assertFalse(sue.contains("<alice>"), sue);

            // A courtroom named by a typed word: a sentence is refused, a word is taken.
            String refused = server.script("as bob /bcc menu", "click bob 37", "click bob 2", "click bob 10",
                    "chat bob main hall");
            // "main hall" holds a space, so the prompt refuses it; it is neither shown in chat nor
            // used to create anything.
            assertTrue(refused.contains("bob> Answer with a single word."), refused);
            assertFalse(refused.contains("<bob> main hall") || refused.contains("created"), refused);
            // Hall_1 is a single word and the menu creates it. Running the same set command by
            // hand afterwards reports that it already exists, which proves the menu did create it.
            String court = server.script("as bob /bcc menu", "click bob 37", "click bob 2", "click bob 10",
                    "chat bob Hall_1", "click bob 49", "as bob /bcc court set Hall_1");
            assertTrue(court.contains("bob> Ran /bcc court set Hall_1"), court);
            assertTrue(court.contains("bob> Courtroom Hall_1 created here."), court);
            assertTrue(court.contains("bob> A courtroom named Hall_1 already exists."), court);
        }
    }

    @Test
    void tabOffersWhatFitsTheTypedWordJ4() {
        try (TestServer server = TestServer.start(dir)) {
            server.script("join alice", "op bob", "join bob", "join albert", "tp bob 10 64 10",
                    "as bob /bcc court set Hall_1", "as bob /bcc court set main");
            // Each tab line reports the typed text and the suggestions offered for its last word;
            // a trailing space asks for the next word from scratch.
            String out = server.script("tab alice /bcc sue al", "tab bob /bcc charge alice a",
                    "tab alice /bcc charge alice ", "tab alice /bcc lawyer register ", "tab bob /bcc court tp h",
                    "tab bob /bcc court seat Hall_1 ", "tab bob /bcc admin case list o");
            // albert joined after alice yet comes first, so suggestions are in alphabetical order.
            assertTrue(out.contains("tab /bcc sue al -> [albert, alice]"), out);
            assertTrue(out.contains("tab /bcc charge alice a -> [assault]"), out);
            // alice may not lay charges, so she is offered none.
            assertTrue(out.contains("tab /bcc charge alice  -> []"), out);
            assertTrue(out.contains("tab /bcc lawyer register  -> [corporate-law, criminal-law]"), out);
            // "h" matches Hall_1 but not main, so matching ignores case.
            assertTrue(out.contains("tab /bcc court tp h -> [Hall_1]"), out);
            assertTrue(out.contains(
                    "tab /bcc court seat Hall_1  -> [defendant, defense, judge, prosecution, spectator, witness]"), out);
            // Only the case state starting with "o" is offered.
            assertTrue(out.contains("tab /bcc admin case list o -> [open]"), out);
        }
    }
}

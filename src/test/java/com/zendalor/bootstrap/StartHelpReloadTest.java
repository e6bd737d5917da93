/*
 * Checks the plug-in's life cycle and two console commands on a server built in a JUnit temporary
 * directory. It covers startup and shutdown logging with database migrations, the help listing for
 * different senders under several aliases, and configuration reload with one rejected value and
 * one unparsable file. Assertions read either the server's printed log or the transcript returned
 * by say and script.
 */
package com.zendalor.bootstrap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.testing.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1 start and stop, J2 help, J3 reload, each as the console drives them. */
class StartHelpReloadTest {

    @TempDir
    Path dir;

    /**
     * Joining with newlines lets one contains check search the whole log.
     */
    private static String joined(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    void startsMigratesStopsCleanlyAndReopensTheSameDatabase() {
        // This server is not opened with try-with-resources because its log is read after close,
        // which makes the shutdown message part of the log.
        TestServer server = TestServer.start(dir);
        server.close();
        String log = joined(server.server().printed());
        assertTrue(log.contains("applied migration 11"), log);
        assertTrue(log.contains("ZendaLor ready on PAPER, running 2 charge(s) and 1 language(s)."), log);
        assertTrue(log.contains("ZendaLor stopped cleanly."), log);
        assertTrue(Files.exists(TestServer.pluginFolder(dir).resolve("config.yml")));

        // Starting again on the same directory reuses the existing database. The absence of any
        // migration line, together with the version 11 message, shows the schema was kept.
        try (TestServer again = TestServer.start(dir)) {
            String second = joined(again.server().printed());
            assertFalse(second.contains("applied migration"), second);
            assertTrue(second.contains("Database schema at version 11."), second);
        }
    }

    @Test
    void helpListsTheCategoriesTheSenderMayUseUnderEveryAlias() {
        try (TestServer server = TestServer.start(dir)) {
            server.script("join alice", "op bob", "join bob");
            // alice is a plain player and bob an operator. bob uses /court here and alice uses
            // /zendalor below, so the help is reached under three aliases.
            String player = server.say("as alice /bcc");
            String op = server.say("as bob /court");
            assertTrue(player.contains("alice> /bcc sue - Sue a player for damages"), player);
            assertFalse(player.contains("/bcc admin"), player);
            // The player's listing must contain no "<" character and no "help." text.
            assertFalse(player.contains("<") || player.contains("help."), player);
            assertTrue(op.contains("bob> /bcc admin"), op);
            // The operator sees strictly more lines than the player, and the admin category is
            // among them.
            assertTrue(op.lines().count() > player.lines().count());
            assertTrue(server.say("as alice /zendalor").contains("alice> /bcc case"));
        }
    }

    @Test
    void reloadRereadsTheConfigAndKeepsTheOldOneWhenBroken() throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            Path config = TestServer.pluginFolder(dir).resolve("config.yml");
            String shipped = Files.readString(config);
            // Only the licence fee changes, to a negative number, so the rest of the shipped file
            // stays valid. The reload then warns about that one key but still completes.
            Files.writeString(config, shipped.replace("license-fee: 500.0", "license-fee: -3"));
            String warned = server.say("bcc reload");
            assertTrue(warned.contains("economy.license-fee is not usable"), warned);
            assertTrue(warned.contains("CONSOLE> ZendaLor reloaded"), warned);

            // A file that is not valid YAML makes the whole reload fail, and the configuration
            // loaded before it stays in force.
            Files.writeString(config, "economy: [unclosed\n");
            String broken = server.say("bcc reload");
            assertTrue(broken.contains("CONSOLE> The reload failed; the previous configuration stays in force"), broken);
        }
    }
}

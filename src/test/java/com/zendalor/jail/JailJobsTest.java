/*
 * Console-driven tests of the jail: cells, automatic release, confinement, restrictions on
 * inmates, prison work, and a game mode held across an unclean stop. JAIL sets up an opped judge,
 * a prosecutor with the charge permission, two cells and a courtroom. convict then runs a full
 * charge, hearing and verdict so a player ends up jailed. jail(config) starts a fresh server in
 * the test's own directory with a function applied to the configuration text; the identity leaves
 * it unchanged.
 */
package com.zendalor.jail;

import static com.zendalor.testing.TestServer.assertHas;

import com.zendalor.testing.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J37-J42: cells, sentence end, containment, restrictions, prison work and held game modes, from the console. */
class JailJobsTest {

    /**
     * A new empty directory per test, so cells, cases and inmates never carry over.
     */
    @TempDir
    Path dir;

    /** Judge jane (op), prosecutor bob; cellA at 100 65 100, cellB at 200 65 200, courtroom main far away. */
    private static final String[] JAIL = {
        "op jane", "join jane", "join bob", "perm bob zendalor.charge true",
        "tp jane 100 65 100", "as jane /bcc jail cell set cellA", "tp jane 200 65 200", "as jane /bcc jail cell set cellB",
        "tp jane 300 65 300", "as jane /bcc court set main", "as jane /bcc judge apply", "as jane /bcc judge approve jane"};

    /**
     * Starts the server and runs the whole JAIL setup before returning. The caller owns the server
     * and closes it.
     */
    private TestServer jail(UnaryOperator<String> config) {
        TestServer server = TestServer.start(dir, config);
        server.script(JAIL);
        return server;
    }

    /** Charges a new non-op player at 10 65 10 with theft, hears case C-00000n and sentences them to {@code term}. */
    private static String convict(TestServer server, String name, int caseNo, String term) {
        // Builds the six-digit id for single-digit case numbers only, which is all these tests
        // use.
        String id = "C-00000" + caseNo;
        // The player stands at 10 65 10 when convicted; the tests below show released players back
        // at that spot.
        return server.script("join " + name, "money " + name + " 100", "tp " + name + " 10 65 10",
                "as bob /bcc charge " + name + " theft", "as jane /bcc judge " + id + " jane",
                "as jane /bcc hearing start " + id + " main", "as jane /bcc hearing end " + id,
                "as jane /bcc verdict " + id + " guilty 10 " + term);
    }

    @Test
    void j37CellsAreSetListedGuardedAndVisited() {
        try (TestServer server = jail(text -> text)) {
            // CELLA clashes with the existing cellA, so cell names are compared without regard to
            // case.
            assertHas(server.say("as jane /bcc jail cell set CELLA"), "jane> A cell named CELLA already exists.");
            assertHas(convict(server, "alice", 1, "10m"), "jane> alice has been jailed in cell cellA for 9m");
            assertHas(server.say("as jane /bcc jail cell list"), "jane> Jail cells (2)",
                    "jane> cellA in world - occupant: alice", "jane> cellB in world - occupant: none");
            // An occupied cell cannot be deleted. After the release below, the same delete
            // succeeds.
            assertHas(server.say("as jane /bcc jail cell delete cellA"), "jane> Cell cellA is occupied.");
            assertHas(server.script("as jane /bcc jail tp cellB", "inv jane"), "* jane at world 200.0 65.0 200.0");
            assertHas(server.say("as jane /bcc jail tp nosuch"), "jane> No cell named nosuch.");
            assertHas(server.say("as jane /bcc jail cell delete cellB"), "jane> Cell cellB deleted.");
            String freed = server.script("as jane /bcc jail release alice", "as jane /bcc jail cell delete cellA",
                    "as jane /bcc jail cell list", "as jane /bcc jail tp cellA", "bcc stats alice");
            // Releasing an inmate and deleting the cell leave the conviction count in the stats.
            assertHas(freed, "jane> Cell cellA deleted.", "jane> No jail cells are set.", "jane> No cell named cellA.",
                    "CONSOLE> Convictions: 1");
        }
    }

    @Test
    void j38TheTickerReleasesAServedTermAndStaffPardon() {
        try (TestServer server = jail(text -> text)) {
            // This long term keeps one inmate held while the short term below runs out, so the
            // ticker has to pick out the served term alone.
            convict(server, "carl", 1, "10m");
            // A 2 s term and a 3 s wait let the ticker pass the end. The released player is
            // returned to 10 65 10.
            assertHas(convict(server, "alice", 2, "2s") + server.script("wait 3", "inv alice"), "alice> You have been released from jail.",
                    "jane> alice has served their sentence and been released.", "* alice at world 10.0 65.0 10.0");
            // A staff release before the term ends is reported as a pardon. A second release is
            // refused because the player is no longer held.
            assertHas(server.script("as jane /bcc jail release carl", "inv carl"),
                    "jane> carl has been pardoned and released.", "carl> You have been pardoned by jane.",
                    "* carl at world 10.0 65.0 10.0");
            assertHas(server.say("as jane /bcc jail release carl"), "jane> carl is not in jail.");
        }
    }

    @Test
    void j39AnInmateCannotLeaveTheCell() {
        try (TestServer server = jail(text -> text)) {
            convict(server, "alice", 1, "10m");
            // A move to 103 65 103 stays within the cell and is allowed. A move to 110 65 100 is
            // refused and snaps back to the cell point.
            assertHas(server.say("move alice 103 65 103"), "* alice is at world 103.0 65.0 103.0");
            assertHas(server.say("move alice 110 65 100"), "alice> You cannot leave your cell.",
                    "* alice is at world 100.0 65.0 100.0");
            // Teleport, portal, boarding a boat and respawn all keep the inmate at the cell: each
            // is refused or lands back at 100 65 100.
            assertHas(server.say("tp alice 0 65 0"), "alice> You cannot leave your cell.", "* alice was not teleported");
            assertHas(server.say("portal alice 0 65 0 world_nether"), "* alice is at world 100.0 65.0 100.0");
            assertHas(server.say("mount alice"), "alice> You cannot leave your cell.", "* alice could not board the boat");
            assertHas(server.say("die alice"), "* alice respawned at world 100.0 65.0 100.0");
        }
    }

    @Test
    void j40AnInmateMayNotBuildUseTradeFightOrRunOtherCommands() {
        try (TestServer server = jail(text -> text)) {
            convict(server, "alice", 1, "10m");
            // The inmate gets dirt, and a plank block is placed inside the cell for the break and
            // use checks.
            server.script("give alice dirt", "setblock world 102 65 100 oak_planks");
            assertHas(server.say("break alice 102 65 100"), "alice> Inmates may not use that.", "* alice could not dig");
            assertHas(server.say("place alice 103 65 100 dirt"), "alice> Inmates may not build.");
            assertHas(server.say("interact alice 102 65 100"), "* alice could not use OAK_PLANKS");
            assertHas(server.say("drop alice"), "alice> Inmates may not drop items.", "* alice could not drop");
            assertHas(server.say("pickup alice dirt"), "alice> Inmates may not pick up items.");
            assertHas(server.say("attack alice bob"), "alice> Inmates may not attack.", "* alice could not hit bob");
            assertHas(server.say("as alice /tpa bob"), "alice> Inmates may not use /tpa.");
            // The jail work command still answers for an inmate, though other commands such as
            // /tpa are blocked; the task shown by default is 0 of 32.
            assertHas(server.say("as alice /bcc jail work"), "alice> Work: Quarrying - 0/32 done");
            // A free player placing the same block is unaffected.
            assertHas(server.say("place bob 12 65 12 dirt"), "* bob placed minecraft:dirt");
        }
    }

    @Test
    void j41TaskBlocksBrokenWithTheToolCountComeBackAndShortenTheSentence() {
        // A three-block task, progress after every block and a 1 s regrowth. Each set rewrites the
        // configuration text, and ::apply adapts the composed function to UnaryOperator.
        try (TestServer server = jail(TestServer.set("amount", "3").andThen(TestServer.set("progress-every", "1"))
                .andThen(TestServer.set("regen-delay", "1s"))::apply)) {
            // Conviction assigns the task at once and hands out the tool shown in slot 0.
            assertHas(convict(server, "alice", 1, "10m"), "alice> Prison work: Quarrying. Break 3 block(s)");
            assertHas(server.script("inv alice"), "[0] STONE_PICKAXE x1");
            server.script("setblock world 101 65 101 cobblestone", "setblock world 102 65 101 stone",
                    "setblock world 103 65 101 stone");
            // Task blocks break without drops, and with progress-every 1 each break reports its
            // count.
            assertHas(server.script("break alice 101 65 101", "break alice 102 65 101"),
                    "* alice broke COBBLESTONE (no drops)", "alice> Quarrying: 2/3");
            assertHas(server.say("as jane /bcc jail work alice"), "jane> alice is working on Quarrying: 2/3 done.");
            // The third break completes the task, grants remission, tells the judge, and assigns
            // the next task.
            assertHas(server.say("break alice 103 65 101"), "alice> Quarrying done! 2m ",
                    "jane> alice finished Quarrying and earned 2m ", "alice> Prison work: Quarrying.");
            // After the 1 s regrowth delay, the first block broken is back as cobblestone, its
            // type before breaking.
            assertHas(server.script("wait 2", "interact jane 101 65 101"), "* jane used COBBLESTONE");
        }
    }

    @Test
    void j42AdventureModeIsHeldAndReadBackAfterACrash() throws Exception {
        // A separate directory that holds only what would survive a kill of the first server.
        Path crashed = dir.resolve("crashed");
        try (TestServer server = jail(text -> text)) {
            convict(server, "alice", 1, "10m");
            // The inmate is held in ADVENTURE and then logs off while still jailed.
            assertHas(server.script("inv alice", "quit alice"), "* alice at world 100.0 65.0 100.0 in ADVENTURE");
            // What the disk holds at the moment of a kill: the database as committed, config and player data.
            Path folder = TestServer.pluginFolder(crashed);
            Files.createDirectories(folder);
            try (Connection db = DriverManager.getConnection(
                    "jdbc:sqlite:" + TestServer.pluginFolder(dir).resolve("zendalor.db"));
                    Statement copy = db.createStatement()) {
                // VACUUM INTO writes a consistent copy of the committed database while the first
                // server still holds it open.
                copy.execute("VACUUM INTO '" + folder.resolve("zendalor.db") + "'");
            }
            // The configuration and every player data file are copied as they stand.
            Files.copy(TestServer.pluginFolder(dir).resolve("config.yml"), folder.resolve("config.yml"));
            Files.createDirectories(crashed.resolve("playerdata"));
            try (var saved = Files.list(dir.resolve("playerdata"))) {
                for (Path file : saved.toList()) {
                    Files.copy(file, crashed.resolve("playerdata").resolve(file.getFileName()));
                }
            }
        }
        // The new server starts from the copied folder, which never went through a normal
        // shutdown.
        try (TestServer again = TestServer.start(crashed)) {
            assertHas(String.join("\n", again.server().printed()), "1 held game mode(s) read back");
            assertHas(again.script("op jane", "join jane", "join alice", "inv alice"),
                    "* alice at world 100.0 65.0 100.0 in ADVENTURE");
            // Releasing the inmate restores SURVIVAL along with the return point, so the held mode
            // was read back and not lost.
            assertHas(again.script("as jane /bcc jail release alice", "inv alice"),
                    "jane> alice has been pardoned and released.", "* alice at world 10.0 65.0 10.0 in SURVIVAL");
        }
    }
}

/*
 * Decides one criminal case once for the whole class, then checks four views of it. These are the
 * stats command, placeholders, webhook cards sent to a local HTTP server, and the public API with
 * its events. The PER_CLASS lifecycle lets the setup and teardown be instance methods and lets
 * every test share the server, the card list and the event list. Since state is shared, tests that
 * add a lawyer or a case change what others could see. The event check therefore reads only the
 * first three events.
 */
package com.zendalor.records;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zendalor.api.ApiFailure;
import com.zendalor.api.ApiResult;
import com.zendalor.api.CaseOpenRequest;
import com.zendalor.api.CaseView;
import com.zendalor.api.ZendaLorApi;
import com.zendalor.api.event.CaseOpenedEvent;
import com.zendalor.api.event.LawyerLicensedEvent;
import com.zendalor.api.event.VerdictDeliveredEvent;
import com.zendalor.domain.model.CaseState;
import com.zendalor.testing.TestServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * J45 stats, J46 placeholders, J47 Discord cards and J48 the public API, over one case that carol
 * wins for bob before judge dave.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RecordsJobTest {

    /**
     * Entries are added from threads other than the test's, by the HTTP handler and by the event
     * listener, while tests read them, hence the copy-on-write lists.
     */
    private final List<String> cards = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private HttpServer hook;
    private TestServer server;
    private String placeholdersBefore;

    @BeforeAll
    void decideACase(@TempDir Path dir) throws Exception {
        // Port 0 lets the system choose a free loopback port, and backlog 0 takes the default.
        hook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request is recorded as its path and body text, then answered 204 with no body;
        // try-with-resources closes the exchange.
        hook.createContext("/", exchange -> {
            try (exchange) {
                cards.add(exchange.getRequestURI().getPath() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(204, -1);
            }
        });
        hook.start();
        // The value opens with a quote and each path closes it, so every setting is a quoted URL.
        // Giving each kind of card its own path lets cards be told apart by prefix.
        String url = "\"http://127.0.0.1:" + hook.getAddress().getPort();
        server = TestServer.start(dir, TestServer.set("case-opening", url + "/case\"")
                .andThen(TestServer.set("verdicts", url + "/verdict\""))
                .andThen(TestServer.set("disbarments", url + "/disbar\""))::apply);
        // The listener is registered for the plugin and records each API event as a short string.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(CaseOpenedEvent e) { events.add("opened " + e.getCaseId()); }
            @EventHandler public void on(LawyerLicensedEvent e) { events.add("licensed " + e.getSpecialization()); }
            @EventHandler public void on(VerdictDeliveredEvent e) { events.add("verdict " + e.getVerdict()); }
        }, server.server().plugin("ZendaLor"));
        // alice gains the charge permission, carol becomes a licensed criminal lawyer and dave an
        // approved judge with courtroom main. alice then charges bob with theft, and bob retains
        // carol.
        server.script("join alice", "join bob", "join carol", "join dave", "op dave",
                "perm alice zendalor.charge true", "money bob 5000", "money carol 5000",
                "as carol /bcc lawyer register criminal-law", "bcc lawyer approve carol",
                "as dave /bcc judge apply", "bcc judge approve dave", "as dave /bcc court set main",
                "as alice /bcc charge bob theft took a cake", "as bob /bcc retain carol");
        // Read before the verdict, so a later test can compare it with the refreshed value.
        placeholdersBefore = server.say("papi carol %zendalor_winrate%");
        // dave is assigned to case 1, holds and ends the hearing, and finds bob innocent.
        server.script("bcc judge 1 dave", "as dave /bcc hearing start 1 main", "as dave /bcc hearing end 1",
                "as dave /bcc verdict 1 innocent");
    }

    @AfterAll
    void stop() {
        // The server is closed before the hook, so it sends no more cards to a stopped listener.
        server.close();
        hook.stop(0);
    }

    @Test
    void statsCountTheWonCaseForCounselAndDefendant() {
        String carol = server.say("bcc stats carol");
        // The acquittal counts as carol's one win out of one case, so her rate is 100%.
        assertTrue(carol.contains("CONSOLE> Wins: 1") && carol.contains("Win rate: 100%"), carol);
        assertTrue(carol.contains("Practice area: criminal-law"), carol);
        String bob = server.say("as bob /bcc stats");
        // bob's stats show his acquittal and that he is not an advocate.
        assertTrue(bob.contains("bob> Acquittals: 1") && bob.contains("bob> Not an advocate."), bob);
        assertEquals("CONSOLE> No player named nobody is known to this server.", server.say("bcc stats nobody"));
    }

    @Test
    void placeholdersFollowWithinTheRefreshPeriod() {
        // Before the verdict carol's win rate reads 0.00. After the script's wait 21 the
        // placeholders show the verdict, while an unknown placeholder is left as typed.
        assertEquals("* 0.00", placeholdersBefore);
        server.run("wait 21");
        assertEquals("* true 100.00 criminal-law %zendalor_nonsense%", server.say(
                "papi carol %zendalor_is_lawyer% %zendalor_winrate% %zendalor_specialization% %zendalor_nonsense%"));
        // Acquitted, bob has no active case, no conviction and is not jailed.
        assertEquals("* 0 0 false", server.say("papi bob %zendalor_active_cases% %zendalor_convictions% %zendalor_jailed%"));
    }

    @Test
    void discordGetsACardForTheOpeningTheVerdictAndADisbarment() throws Exception {
        server.script("join erin", "money erin 5000", "as erin /bcc lawyer register criminal-law", "bcc lawyer approve erin",
                "as dave /bcc lawyer disbar erin took \"bribes\"");
        // The disbarment card arrives asynchronously, so this polls up to 50 times at 100 ms,
        // about five seconds.
        for (int i = 0; i < 50 && card("/disbar ").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Cards are found by path prefix; the trailing space keeps "/case " from matching any
        // longer path.
        assertTrue(card("/case ").orElseThrow().contains(
                "\"title\":\"Case C-000001 opened\",\"description\":\"alice has brought a criminal case against bob.\""),
                cards::toString);
        assertTrue(card("/verdict ").orElseThrow().contains(
                "Defendant: bob\\nVerdict: Not guilty\\nPenalty: no penalty\\nJudge: dave"), cards::toString);
        // The reason's quotes reach the card JSON-escaped as a backslash and a quote.
        assertTrue(card("/disbar ").orElseThrow().contains(
                "erin has been disbarred by dave: took \\\"bribes\\\""), cards::toString);
    }

    private Optional<String> card(String path) {
        // Gives the first recorded card whose path and body text starts with the given prefix.
        return cards.stream().filter(card -> card.startsWith(path)).findFirst();
    }

    @Test
    void anotherPluginOpensAndFindsCasesThroughTheApiAndHearsTheEvents() throws Exception {
        // Events came in the order of the setup: carol's licence, case 1 opened, then the innocent
        // verdict.
        assertEquals(List.of("licensed criminal-law", "opened 1", "verdict INNOCENT"), events.subList(0, 3));
        ZendaLorApi api = Bukkit.getServicesManager().getRegistration(ZendaLorApi.class).getProvider();
        UUID dave = Bukkit.getOfflinePlayerIfCached("dave").getUniqueId();
        UUID bob = Bukkit.getOfflinePlayerIfCached("bob").getUniqueId();
        UUID carol = Bukkit.getOfflinePlayerIfCached("carol").getUniqueId();

        // A civil case carol brings against dave with a claim of 150.
        ApiResult<CaseView> opened = onMain(() -> api.openCase(CaseOpenRequest.civil(carol, dave, 150).reason("cake").build()));
        long id = opened.value().orElseThrow().id();
        Optional<CaseView> found = onMain(() -> api.findCase(id));
        assertEquals(CaseState.OPEN, found.orElseThrow().state());
        assertEquals(150.0, found.get().claimAmount());
        assertTrue(events.contains("opened " + id), events::toString);
        // An unknown charge comes back as a failure inside the result, while a penal request with
        // the same player on both sides fails at build time.
        assertEquals(Optional.of(ApiFailure.UNKNOWN_CHARGE),
                onMain(() -> api.openCase(CaseOpenRequest.penal(carol, dave, "piracy").build())).failure());
        assertThrows(IllegalArgumentException.class, () -> CaseOpenRequest.penal(bob, bob, "theft").build());

        // The API reports carol's single win, and bob, acquitted, is not jailed and has no
        // sentence.
        assertEquals(1, onMain(() -> api.lawyer(carol)).orElseThrow().wins());
        assertFalse(onMain(() -> api.isJailed(bob)));
        assertEquals(Optional.empty(), onMain(() -> api.activeSentence(bob)));
    }

    /** Calls the API on the main thread, as a plug-in's command or listener would, and waits off it. */
    private <T> T onMain(Supplier<CompletableFuture<T>> call) throws Exception {
        // supplyAsync hands the call to the server's global region scheduler as a task.
        // thenCompose flattens the future the API returned, and get blocks the test thread until
        // it completes.
        return CompletableFuture.supplyAsync(call,
                task -> Bukkit.getGlobalRegionScheduler().execute(server.server().plugin("ZendaLor"), task))
                .thenCompose(future -> future).get();
    }
}

package com.zendalor.records;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.testing.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinServer;

/** J44: payouts a stop interrupted are parked at the next start, then reviewed as text and on the screen. */
class EscrowReviewJobTest {

    @TempDir
    Path dir;

    @Test
    void interruptedPayoutsAreListedAndResolvedByCommandAndByScreen() throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            // Each lawyer registration holds a licence fee in escrow. The later listing shows
            // $500.00 for erin's criminal law and $1,500.00 for frank's corporate law.
            server.script("join erin", "join frank", "money erin 3000", "money frank 3000",
                    "as erin /bcc lawyer register criminal-law", "as frank /bcc lawyer register corporate-law");
        }
        Path db = TestServer.pluginFolder(dir).resolve("zendalor.db");
        // The first server is closed by now, so the database file is changed directly over JDBC.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
                PreparedStatement interrupt = connection.prepareStatement("UPDATE escrow SET state = ? WHERE state = ?")) {
            interrupt.setString(1, "RELEASING");
            interrupt.setString(2, "HELD");
            // Exactly the two held fees become RELEASING, the state a payout cut short by a stop
            // would be left in.
            assertEquals(2, interrupt.executeUpdate());
        }

        try (TestServer server = TestServer.start(dir)) {
            // The second start finds both and reports them in its printed output.
            assertTrue(String.join("\n", server.server().printed()).contains("2 interrupted payout(s)"));
            server.script("join erin", "join frank", "join dave", "op dave");
            String list = server.say("bcc admin escrow list");
            assertTrue(list.contains("CONSOLE> Escrow awaiting review (2)")
                    && list.contains("CONSOLE> #1 $500.00 from erin (licence fee)")
                    && list.contains("CONSOLE> #2 $1,500.00 from frank (licence fee)"), list);
            // Resolving as unpaid settles escrow 1; a second resolution of the same escrow is
            // refused as already settled.
            assertEquals("CONSOLE> Escrow #1 resolved as unpaid.", server.say("bcc admin escrow resolve 1 unpaid"));
            assertEquals("CONSOLE> Escrow #1 is already settled.", server.say("bcc admin escrow resolve 1 paid"));

            server.run("as dave /bcc admin escrow list");
            // Slot 0 holds the one remaining escrow. Clicking it and then slot 11 resolves it as
            // paid in dave's name.
            assertTrue(server.say("gui dave").contains("[0] CHEST x1 \"#2 $1,500.00 from frank (licence fee)\""));
            server.run("click dave 0");
            assertEquals("dave> Escrow #2 resolved as paid.", server.say("click dave 11"));
            assertEquals("CONSOLE> No escrow awaits review.", server.say("bcc admin escrow list"));
        }
        // Every audit file is read and joined into one text, so the checks do not depend on which
        // file holds an entry.
        try (Stream<Path> files = Files.list(TestServer.pluginFolder(dir).resolve("audit"))) {
            String audit = files.map(file -> {
                try {
                    return Files.readString(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).collect(Collectors.joining());
            // The console's unpaid resolution of erin's fee is written as REFUNDED, and dave's
            // paid resolution of frank's fee as RELEASED, each with no payee.
            assertTrue(audit.contains("\"type\":\"ESCROW_MANUAL_RESOLUTION\",\"caseId\":null,\"actor\":\"00000000-0000-0000-0000-000000000000\""
                    + ",\"payer\":\"" + StandinServer.offlineId("erin") + "\",\"payee\":null,\"amount\":500.0,\"outcome\":\"REFUNDED\""), audit);
            assertTrue(audit.contains("\"actor\":\"" + StandinServer.offlineId("dave") + "\",\"payer\":\"" + StandinServer.offlineId("frank")
                    + "\",\"payee\":null,\"amount\":1500.0,\"outcome\":\"RELEASED\""), audit);
        }
    }

}

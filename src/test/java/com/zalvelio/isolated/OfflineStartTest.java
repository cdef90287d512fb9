/*
 * A Paper start with a jar that lacks the core: the OFFLINE banner and /crafters only.
 */
package com.zalvelio.isolated;

import com.zalvelio.TestServers;
import com.zalvelio.stubs.paper.HostPlayer;
import com.zalvelio.stubs.paper.PaperHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zalvelio.TestServers.line;
import static org.junit.jupiter.api.Assertions.assertEquals;

class OfflineStartTest {

    @TempDir
    Path folder;

    @Test
    void withoutCoreOnlyTheCommandStarts() throws Exception {
        // Leaving out every entry under natives/ yields a jar without the core.
        PaperHost host = new PaperHost(TestServers.withPlugin(folder, "natives/"), "Paper", 25565);
        host.start();
        line(host.output(), "Status", "OFFLINE");
        host.console("crafters telemetry status");
        // The command still answers and reports telemetry as offline, rather than failing.
        line(host.output(), "telemetry is offline");
        HostPlayer player = host.join("Alex");
        // Without the core, nothing is sent on zalvelio:bus to a joining player.
        assertEquals(List.of(), player.sentPluginMessages("zalvelio:bus"));
        host.stop();
        // The expected stop line is just "Disabled.", since no core ran.
        line(host.output(), "Disabled.");
    }
}

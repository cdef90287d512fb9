/*
 * The backend's start and stop, its /crafters command and its telemetry, run on the stand-in Paper
 * host with the built jar.
 */
package com.zalvelio;

import com.zalvelio.api.GateTransport;
import com.zalvelio.api.ZalveLioApi;
import com.zalvelio.plugin.natives.NativeGate;
import com.zalvelio.stubs.paper.HostPlayer;
import com.zalvelio.stubs.paper.PaperHost;
import com.zalvelio.stubs.telemetry.TelemetryEndpoint;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zalvelio.TestServers.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test builds its own server folder under the JUnit temporary directory, so tests share no
 * plug-in jars or config.yml files.
 */
class PaperHostTest {

    /** Plays the CraftersStaff plug-in, whose presence turns the bus off. */
    public static final class CraftersStaff extends JavaPlugin {
    }

    @TempDir
    Path folder;

    /**
     * Set by start(). A test that stops the host itself sets it back to null, so stop() does not
     * stop it a second time.
     */
    private PaperHost host;
    /**
     * Only the telemetry tests create an endpoint. It stays null otherwise, and stop() skips it.
     */
    private TelemetryEndpoint endpoint;

    /**
     * Copies the whole built jar (leaveOut null) into folder/plugins and starts a host named Paper
     * on port 25565. Tests that need config.yml or extra jars write them before calling this.
     */
    private PaperHost start() throws Exception {
        TestServers.withPlugin(folder, null);
        host = new PaperHost(folder, "Paper", 25565);
        host.start();
        return host;
    }

    @AfterEach
    void stop() {
        // Both fields may be null here: the host because the test never started one or already
        // stopped it, the endpoint because most tests create none.
        if (host != null) {
            host.stop();
        }
        if (endpoint != null) {
            endpoint.stop();
        }
    }

    @Test
    void startPublishesTheApiAndStopPrintsTheCounters() throws Exception {
        start();
        List<String> out = host.output();
        // line fails the test when no output line holds every fragment, so these bare calls are
        // assertions too.
        line(out, "Core", "ZalveLio");
        line(out, "Protocol", "1");
        line(out, "ZalveLioApi", "GateTransport");
        assertTrue(line(out, "Mode").contains("Network backend"));
        assertTrue(line(out, "Ready").contains("\u00A7"), "the Paper banner keeps its colours");
        // Both lookups go through Bukkit's services manager, so the plug-in must have registered
        // the API and the transport while starting.
        assertNotNull(Bukkit.getServicesManager().load(ZalveLioApi.class));
        assertNotNull(Bukkit.getServicesManager().load(GateTransport.class));

        // Stopping inside the test lets the counter line printed on stop be read. Clearing host
        // right after keeps the @AfterEach from stopping it again.
        host.stop();
        line(host.output(), "applied", "skipped", "failed");
        host = null;
    }

    @Test
    void telemetryCommandAnswersStatusValidateAndHelp() throws Exception {
        // The endpoint is started before the host so that its port() can be written into
        // config.yml. The same key "secret" goes into the file so validation can pass.
        endpoint = new TelemetryEndpoint(0, "secret");
        endpoint.start();
        TestServers.telemetryConfig(folder.resolve("plugins/ZalveLio"), endpoint.port(), "secret");
        start();

        host.console("crafters telemetry status");
        line(host.output(), "state", "enabled");
        line(host.output(), "server_id", "test-server");

        host.console("crafters telemetry validate");
        line(host.output(), "Validating");
        // The validation result arrives later than the command, so it is awaited for up to ten
        // seconds. The whole output is used as the failure message.
        assertTrue(host.awaitOutput("Validation passed", Duration.ofSeconds(10)), String.join("\n", host.output()));

        // The file is rewritten with an empty api-key and no restart, and the next validate is
        // expected to fail, naming the api key.
        TestServers.telemetryConfig(folder.resolve("plugins/ZalveLio"), endpoint.port(), "");
        host.console("crafters telemetry validate");
        assertTrue(host.awaitOutput("Validation failed", Duration.ofSeconds(10)));
        line(host.output(), "Validation failed", "api key");

        // The bare command is expected to print help that lists the subcommands.
        host.console("crafters");
        line(host.output(), "/crafters telemetry status");
    }

    @Test
    void commandIsDeniedAndCompletedByPermission() throws Exception {
        start();
        HostPlayer guest = host.join("Guest");
        // The command is run through onMain, so it executes on the host's main thread as player
        // commands do.
        host.onMain(() -> guest.performCommand("crafters telemetry status"));
        assertEquals(1, guest.messages().size());
        assertTrue(guest.messages().get(0).contains("permission"));
        // A player without zalvelio.telemetry gets exactly one message, mentioning permission, and
        // no completions at all.
        assertEquals(List.of(), host.tabComplete(guest, "crafters "));

        HostPlayer admin = host.join("Admin");
        admin.grant("zalvelio.telemetry");
        assertEquals(List.of("telemetry"), host.tabComplete(admin, "crafters "));
        assertEquals(List.of("validate"), host.tabComplete(admin, "crafters telemetry v"));
        // Matching of the typed subcommand ignores case: TELEMETRY still completes to status and
        // validate, in that order.
        assertEquals(List.of("status", "validate"), host.tabComplete(admin, "crafters TELEMETRY "));
    }

    @Test
    void reportsReachTheEndpointAndNoticesTheLog() throws Exception {
        endpoint = new TelemetryEndpoint(0, "secret");
        endpoint.start();
        TestServers.telemetryConfig(folder.resolve("plugins/ZalveLio"), endpoint.port(), "secret");
        start();
        // One deadline covers both wait loops, so the second loop only gets what the first left of
        // the ten seconds.
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (endpoint.reports().isEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(endpoint.reports().isEmpty(), "no report reached the endpoint");
        assertTrue(endpoint.reports().get(0).contains("test-server"));
        // Feeds a plug-in name and a sample straight into NativeGate's static methods. The second
        // report to reach the endpoint is expected to carry SomeRpg.
        NativeGate.reportPluginTelemetry("paper", true, false, "SomeRpg");
        NativeGate.updateTelemetrySample(3);
        while (endpoint.reports().size() < 2 && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(endpoint.reports().get(1).contains("SomeRpg"), endpoint.reports().toString());
        // The timer's first run, after 100 ticks, drains the notice that configuring queued.
        assertTrue(host.awaitOutput("telemetry enabled", Duration.ofSeconds(10)), String.join("\n", host.output()));
    }

    @Test
    void craftersStaffPresentMeansStandaloneWithoutBus() throws Exception {
        // A jar holding only plugin.yml names CraftersStaff, with this nested class as main. The
        // host loads it by that class name.
        TestServers.descriptorJar(folder, "staff.jar", "plugin.yml",
                "name: CraftersStaff\nversion: '1'\nmain: " + CraftersStaff.class.getName() + "\n");
        start();
        assertTrue(line(host.output(), "Mode").contains("Standalone"));
        HostPlayer player = host.join("Alex");
        // In standalone mode nothing is sent on zalvelio:bus to a player who joins.
        assertEquals(List.of(), player.sentPluginMessages("zalvelio:bus"));
    }
}

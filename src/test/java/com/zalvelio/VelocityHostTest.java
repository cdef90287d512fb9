/*
 * The Velocity proxy's start and stop and its /crafters command, on the stand-in Velocity host
 * with the built jar.
 */
package com.zalvelio;

import com.zalvelio.proxy.velocity.ZalveLioVelocity;
import com.zalvelio.stubs.telemetry.TelemetryEndpoint;
import com.zalvelio.stubs.velocity.VelocityHost;
import com.zalvelio.stubs.velocity.VelocityPlayer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zalvelio.TestServers.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VelocityHostTest {

    @TempDir
    Path folder;

    @Test
    void startsAnswersTheCommandAndStops() throws Exception {
        TelemetryEndpoint endpoint = new TelemetryEndpoint(0, "secret");
        endpoint.start();
        // Config is written to plugins/zalvelio in lower case here, where the Paper and BungeeCord
        // tests use plugins/ZalveLio.
        TestServers.telemetryConfig(folder.resolve("plugins/zalvelio"), endpoint.port(), "secret");
        VelocityHost host = new VelocityHost(TestServers.withPlugin(folder, null));
        host.start();
        line(host.output(), "ZalveLio v1.8 | proxy velocity | protocol 1");
        line(host.output(), "Core", "ZalveLio");
        // Unlike the Paper banner, no proxy output line may hold the section sign that starts
        // colour codes.
        assertTrue(host.output().stream().noneMatch(out -> out.contains("\u00A7")), "the banner is plain");
        // The instance is looked up by its plug-in id "zalvelio", and its gate must be present
        // once the core has loaded.
        assertNotNull(((ZalveLioVelocity) host.plugin("zalvelio")).gate());

        host.console("crafters telemetry status");
        line(host.output(), "state", "enabled");
        host.console("crafters telemetry validate");
        assertTrue(host.awaitOutput("Validation passed", Duration.ofSeconds(10)));
        host.console("crafters");
        line(host.output(), "/crafters telemetry validate");

        // The second argument is the server the player is put on, here lobby.
        VelocityPlayer guest = host.join("Guest", "lobby");
        host.command(guest, "crafters telemetry status");
        // Only lines mentioning state are filtered, since the guest may still get other messages,
        // such as a refusal.
        assertEquals(List.of(), guest.messages().stream().filter(message -> message.contains("state")).toList());
        assertEquals(List.of(), host.tabComplete(guest, "crafters "));
        guest.grant("zalvelio.telemetry");
        // After the grant, the prefix st completes to status alone.
        assertEquals(List.of("status"), host.tabComplete(guest, "crafters telemetry st"));

        host.stop();
        // Stopping is expected to log that the proxy bus is released.
        line(host.output(), "Disabled - the proxy bus is released.");
        endpoint.stop();
    }
}

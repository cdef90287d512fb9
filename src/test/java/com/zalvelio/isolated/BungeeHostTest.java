/*
 * The BungeeCord proxy's start and stop and its /crafters command on the stand-in BungeeCord host,
 * whose real plug-in loader needs the plug-in's classes off the class path; and the start with a
 * jar that lacks the core.
 */
package com.zalvelio.isolated;

import com.zalvelio.TestServers;
import com.zalvelio.stubs.bungee.BungeeHost;
import com.zalvelio.stubs.bungee.BungeePlayer;
import com.zalvelio.stubs.telemetry.TelemetryEndpoint;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zalvelio.TestServers.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BungeeHostTest {

    @TempDir
    Path folder;

    @Test
    void startsAnswersTheCommandAndStops() throws Exception {
        TelemetryEndpoint endpoint = new TelemetryEndpoint(0, "secret");
        endpoint.start();
        TestServers.telemetryConfig(folder.resolve("plugins/ZalveLio"), endpoint.port(), "secret");
        BungeeHost host = new BungeeHost(TestServers.withPlugin(folder, null));
        host.start();
        line(host.output(), "ZalveLio v1.8 | proxy bungeecord | protocol 1");
        line(host.output(), "Core", "ZalveLio");
        assertTrue(host.output().stream().noneMatch(out -> out.contains("\u00A7")), "the banner is plain");
        assertTrue(host.getChannels().contains("zalvelio:bus"));

        host.console("crafters telemetry status");
        line(host.output(), "state", "enabled");
        host.console("crafters telemetry validate");
        assertTrue(host.awaitOutput("Validation passed", Duration.ofSeconds(10)));
        host.console("crafters");
        line(host.output(), "/crafters telemetry validate");

        BungeePlayer guest = host.join("Guest", "lobby");
        host.getPluginManager().dispatchCommand(guest.proxied(), "crafters telemetry status");
        assertEquals(List.of(), guest.messages().stream().filter(message -> message.contains("state")).toList());
        guest.grant("zalvelio.telemetry");
        assertEquals(List.of("validate"), List.copyOf((java.util.Collection<String>) host.tabComplete(guest.proxied(), "crafters telemetry v")));

        host.stop();
        line(host.output(), "Disabled - the proxy bus is released.");
        assertTrue(host.getChannels().isEmpty());
        endpoint.stop();
    }

    @Test
    void withoutCoreThereIsNoGate() throws Exception {
        BungeeHost host = new BungeeHost(TestServers.withPlugin(folder, "natives/"));
        host.start();
        line(host.output(), "Could not prepare the native core", "natives/");
        assertTrue(host.getChannels().isEmpty());
        host.stop();
    }
}

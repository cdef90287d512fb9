/*
 * The BungeeCord proxy's start and stop, its /crafters command and its answer to a backend's bus
 * frame on the stand-in BungeeCord host, whose real plug-in loader needs the plug-in's classes off
 * the class path; and the start with a jar that lacks the core.
 */
package com.zalvelio.isolated;

import com.zalvelio.TestServers;
import com.zalvelio.stubs.bungee.BungeeHost;
import com.zalvelio.stubs.bungee.BungeePlayer;
import com.zalvelio.stubs.telemetry.TelemetryEndpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

        // The plug-in's classes are off this class path, so the WHERE_IS frame is written by hand:
        // magic 'G', version 1, type 6, the player's UUID; the answer is type 7 (AT_SERVER).
        BungeePlayer kim = host.join("Kim", "factions");
        ByteArrayOutputStream whereIs = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(whereIs)) {
            out.write(new byte[] {'G', 1, 6});
            out.writeUTF(guest.proxied().getUniqueId().toString());
        }
        assertTrue(kim.fromBackend("zalvelio:bus", whereIs.toByteArray()));
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(kim.sentToBackend("zalvelio:bus").get(0)))) {
            assertEquals(List.of((byte) 'G', (byte) 1, (byte) 7), List.of(in.readByte(), in.readByte(), in.readByte()));
            assertEquals(guest.proxied().getUniqueId().toString(), in.readUTF());
            assertEquals("lobby", in.readUTF());
        }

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

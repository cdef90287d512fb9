/*
 * Connects the shared proxy bridge to Velocity. Bus plugin messages are always marked handled so
 * they travel no further. Those a backend server sends are passed to the bound gate with the UUID
 * of the player whose connection carried them. Outgoing frames go to the named player's current
 * backend connection. The lookup methods answer from the proxy's live player list and give null or
 * false for unknown or offline players.
 */
package com.zalvelio.proxy.velocity;

import com.zalvelio.proxy.ProxyGate;
import com.zalvelio.proxy.ProxyTransport;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;

/** ZalveLio's Velocity transport: the proxy-host end of `zalvelio:bus`. */
final class VelocityTransport implements ProxyTransport {

    /**
     * Shared with the plugin class, which registers and unregisters the channel with this exact
     * identifier.
     */
    static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from("zalvelio:bus");

    private final ProxyServer server;
    private final Logger logger;
    /**
     * Assigned by bind; until then incoming frames are discarded.
     */
    private ProxyGate gate;

    VelocityTransport(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    void bind(ProxyGate gate) {
        this.gate = gate;
    }

    // --- events ----------------------------------------------------------

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Ids are compared as strings, so any identifier object naming the same channel matches.
        if (!CHANNEL.getId().equals(event.getIdentifier().getId())) {
            return;
        }
        // The bus is server<->proxy only: always swallow the event on the bus channel.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        if (!(event.getSource() instanceof ServerConnection)) {
            return; // ignore traffic arriving FROM a player
        }
        // The target is the player connection the backend wrote through; any other target gives a
        // null source.
        UUID source = (event.getTarget() instanceof Player player) ? player.getUniqueId() : null;
        if (gate != null) {
            gate.onBusFrame(source, event.getData());
        }
    }

    // --- ProxyTransport --------------------------------------------------

    @Override
    public String platform() {
        return "velocity";
    }

    @Override
    public Collection<UUID> onlinePlayers() {
        // A fresh list is built on each call, so the caller's snapshot does not change as players
        // join or leave.
        Collection<UUID> ids = new ArrayList<>();
        for (Player player : server.getAllPlayers()) {
            ids.add(player.getUniqueId());
        }
        return ids;
    }

    @Override
    public boolean isOnline(UUID player) {
        return player != null && server.getPlayer(player).isPresent();
    }

    @Override
    public String serverOf(UUID player) {
        if (player == null) return null;
        Optional<Player> online = server.getPlayer(player);
        if (online.isEmpty()) {
            return null;
        }
        // A player who is online but not yet on a backend has an empty current server, so the
        // result is null.
        return online.get()
                .getCurrentServer()
                .map(connection -> connection.getServerInfo().getName())
                .orElse(null);
    }

    @Override
    public void send(UUID player, byte[] frame) {
        if (player == null) return;
        // An offline player, or one with no backend, falls to the debug branch, so the frame is
        // dropped with only a debug message.
        server.getPlayer(player)
                .flatMap(Player::getCurrentServer)
                .ifPresentOrElse(connection -> connection.sendPluginMessage(CHANNEL, frame),
                        () -> logger.debug("[ZalveLio] No backend connection for {}; frame not sent.", player));
    }

    @Override
    public boolean hasPermission(UUID player, String permission) {
        // A null or blank node is refused without asking the proxy.
        if (player == null || permission == null || permission.isBlank()) {
            return false;
        }
        return server.getPlayer(player)
                .map(p -> p.hasPermission(permission))
                .orElse(false);
    }

    @Override
    public String nameOf(UUID player) {
        if (player == null) return null;
        return server.getPlayer(player)
                .map(Player::getUsername)
                .orElse(null);
    }
}

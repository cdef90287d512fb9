/*
 * Connects the shared proxy bridge to BungeeCord. Plugin messages that backend servers send on the
 * bus channel are cancelled and passed to the bound gate, together with the player whose
 * connection carried them. The gate's outgoing frames travel back through a named player's current
 * backend connection. The other methods answer player lookups (online list, backend name,
 * permission, name) from the proxy's live player table, and return null or false for offline
 * players. bind must be called before the listener is registered, or incoming frames are dropped.
 */
package com.zalvelio.proxy.bungee;

import com.zalvelio.plugin.GateConsole;
import com.zalvelio.proxy.ProxyGate;
import com.zalvelio.proxy.ProxyTransport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/** ZalveLio's BungeeCord transport: the proxy-host end of `zalvelio:bus`. */
public final class BungeeTransport implements ProxyTransport, Listener {

    private final ProxyServer proxy;
    private final ZalveLioBungee plugin;
    /**
     * Set once by bind after construction; while it is null, onPluginMessage drops frames instead
     * of failing.
     */
    private ProxyGate gate;

    BungeeTransport(ZalveLioBungee plugin) {
        this.plugin = plugin;
        this.proxy = plugin.getProxy();
    }

    void bind(ProxyGate gate) {
        this.gate = gate;
    }

    // --- events ----------------------------------------------------------

    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        if (!"zalvelio:bus".equals(event.getTag())) {
            return;
        }
        if (!(event.getSender() instanceof Server)) {
            return; // ignore traffic arriving FROM a player; the bus only flows backend<->Gate
        }
        // Cancelling stops BungeeCord from forwarding the bus frame on to the player's client.
        event.setCancelled(true);
        // The receiver is the player whose connection the backend used; any other receiver gives a
        // null source.
        UUID source = (event.getReceiver() instanceof ProxiedPlayer proxied)
                ? proxied.getUniqueId()
                : null;
        if (gate != null) {
            gate.onBusFrame(source, event.getData());
        }
    }

    // --- ProxyTransport --------------------------------------------------

    @Override
    public String platform() {
        return "bungeecord";
    }

    @Override
    public Collection<UUID> onlinePlayers() {
        // A fresh list is built on each call, so callers hold a snapshot that later joins and
        // leaves do not change.
        Collection<UUID> ids = new ArrayList<>();
        for (ProxiedPlayer player : proxy.getPlayers()) {
            ids.add(player.getUniqueId());
        }
        return ids;
    }

    @Override
    public boolean isOnline(UUID player) {
        return player != null && proxy.getPlayer(player) != null;
    }

    @Override
    public String serverOf(UUID player) {
        if (player == null) return null;
        ProxiedPlayer online = proxy.getPlayer(player);
        // A player who is online but not yet connected to any backend has no server, so the result
        // is null, as it is for an offline player.
        if (online != null && online.getServer() != null) {
            return online.getServer().getInfo().getName();
        }
        return null;
    }

    @Override
    public void send(UUID player, byte[] frame) {
        if (player == null) return;
        ProxiedPlayer online = proxy.getPlayer(player);
        if (online == null) return;
        Server server = online.getServer();
        if (server == null) {
            GateConsole.debug(plugin.getLogger(), online.getName() + " has no backend yet, so the frame was not sent.");
            return;
        }
        server.sendData("zalvelio:bus", frame);
    }

    @Override
    public boolean hasPermission(UUID player, String permission) {
        if (player == null || permission == null || permission.isBlank()) {
            return false;
        }
        ProxiedPlayer online = proxy.getPlayer(player);
        return online != null && online.hasPermission(permission);
    }

    @Override
    public String nameOf(UUID player) {
        if (player == null) return null;
        ProxiedPlayer online = proxy.getPlayer(player);
        return online == null ? null : online.getName();
    }
}

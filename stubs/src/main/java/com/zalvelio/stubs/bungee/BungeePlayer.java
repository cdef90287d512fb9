// Stand-in for a player on the BungeeCord proxy and its backend connection, with test hooks.
package com.zalvelio.stubs.bungee;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.zalvelio.stubs.ProxyPlayer;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;

import static java.util.Map.entry;

public final class BungeePlayer extends ProxyPlayer {

    private final BungeeHost host;
    private final Map<String, List<byte[]>> sent = new ConcurrentHashMap<>();
    private final ProxiedPlayer proxied;
    private volatile Server server;

    BungeePlayer(BungeeHost host, String name, String serverName) {
        super(name);
        this.host = host;
        // ProxiedPlayer methods not listed here and without a default body, such as connect, throw
        // UnsupportedOperationException, unlike a BungeeCord player.
        this.proxied = BungeeHost.implement(ProxiedPlayer.class, name, Map.ofEntries(
                entry("getName", args -> name),
                entry("getDisplayName", args -> name),
                entry("getUniqueId", args -> uuid),
                entry("getServer", args -> server),
                entry("isConnected", args -> host.getPlayer(uuid) == proxied()),
                entry("hasPermission", args -> permissions.contains((String) args[0])),
                entry("getPermissions", args -> Set.copyOf(permissions)),
                entry("sendMessage", args -> messages.add(BungeeHost.legacy(args))),
                entry("sendMessages", args -> messages.addAll(List.of((String[]) args[0])))));
        this.server = serverName == null ? null : connect(serverName);
    }

    /** The player as the proxy API sees it. */
    public ProxiedPlayer proxied() {
        return proxied;
    }

    /** What the proxy sent to this player's backend on the channel. */
    public List<byte[]> sentToBackend(String channel) {
        return List.copyOf(sent.getOrDefault(channel, List.of()));
    }

    /** The backend sends a plug-in message through this player's connection; true if cancelled. */
    public boolean fromBackend(String channel, byte[] data) {
        Server current = server;
        if (current == null) {
            throw new IllegalStateException(name + " is not on a backend server");
        }
        var event = new PluginMessageEvent(current, proxied, channel, data.clone());
        // Only the cancel flag is reported; an uncancelled message reaches no client, whereas
        // BungeeCord passes it on to the player.
        return host.getPluginManager().callEvent(event).isCancelled();
    }

    void disconnect() {
        server = null;
    }

    private Server connect(String serverName) {
        // This server info answers only getName; its other non-default methods throw, unlike
        // BungeeCord's.
        ServerInfo info = BungeeHost.implement(ServerInfo.class, serverName, Map.of("getName", args -> serverName));
        Server[] self = new Server[1];
        self[0] = BungeeHost.implement(Server.class, name + " on " + serverName, Map.of(
                "getInfo", args -> info,
                "isConnected", args -> server == self[0],
                "sendData", args -> {
                    if (server == self[0]) { // a link that is gone carries nothing
                        byte[] copy = ((byte[]) args[1]).clone();
                        sent.computeIfAbsent((String) args[0], channel -> new CopyOnWriteArrayList<>()).add(copy);
                        sink.accept((String) args[0], copy.clone());
                    }
                    return null;
                }));
        return self[0];
    }

    @Override
    public String toString() {
        return "BungeePlayer{" + name + "}";
    }
}

// Stand-in for a player on the Velocity proxy, with the test hooks the lead's tests use.
package com.zalvelio.stubs.velocity;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class VelocityPlayer implements Player {

    private final VelocityHost host;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<byte[]> sentToBackend = new CopyOnWriteArrayList<>();
    private volatile BiConsumer<String, byte[]> sink = (channel, data) -> { };
    private volatile Connection connection;

    VelocityPlayer(VelocityHost host, String name, String server) {
        this.host = host;
        this.name = Objects.requireNonNull(name, "name");
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.connection = server == null ? null : new Connection(server);
    }

    /** Gives this player a permission node. */
    public void grant(String node) {
        permissions.add(node);
    }

    /** Chat this player received, in legacy section-sign form. */
    public List<String> messages() {
        return List.copyOf(messages);
    }

    /** Every payload the proxy sent to this player's backend. */
    public List<byte[]> sentToBackend() {
        return List.copyOf(sentToBackend);
    }

    /** Also hands each payload the proxy sends to this player's backend to the sink. */
    public void onBackendMessage(BiConsumer<String, byte[]> sink) {
        this.sink = Objects.requireNonNull(sink, "sink");
    }

    /**
     * The backend sends a plug-in message through this player's connection. Plug-ins see it (as a
     * PluginMessageEvent) only on a channel registered with the proxy; otherwise it goes on.
     */
    public PluginMessageEvent.ForwardResult fromBackend(String channel, byte[] data) {
        Connection current = connection;
        if (current == null) {
            throw new IllegalStateException(name + " is not on a backend server");
        }
        if (!host.isRegistered(channel)) {
            return PluginMessageEvent.ForwardResult.forward();
        }
        var event = new PluginMessageEvent(current, this, MinecraftChannelIdentifier.from(channel), data);
        host.fire(event);
        return event.getResult();
    }

    void disconnect() {
        connection = null;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(connection);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        throw new UnsupportedOperationException("The host has no client side to send to");
    }

    @Override
    public String toString() {
        return "VelocityPlayer{" + name + "}";
    }

    /** This player's link to its backend server. */
    private final class Connection implements ServerConnection {

        private final ServerInfo info;

        Connection(String server) {
            info = new ServerInfo(server, InetSocketAddress.createUnresolved(server, 25565));
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            if (connection != this) {
                return false; // the player left or moved on
            }
            byte[] copy = data.clone();
            sentToBackend.add(copy);
            sink.accept(identifier.getId(), copy.clone());
            return true;
        }
    }
}

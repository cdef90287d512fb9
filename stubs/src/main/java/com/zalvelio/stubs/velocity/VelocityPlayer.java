// Stand-in for a player on the Velocity proxy, with the test hooks the lead's tests use.
package com.zalvelio.stubs.velocity;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.zalvelio.stubs.ProxyPlayer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class VelocityPlayer extends ProxyPlayer implements Player {

    private final VelocityHost host;
    private final List<byte[]> sentToBackend = new CopyOnWriteArrayList<>();
    private volatile Connection connection;

    VelocityPlayer(VelocityHost host, String name, String server) {
        super(name);
        this.host = host;
        this.connection = server == null ? null : new Connection(server);
    }

    /** Every payload the proxy sent to this player's backend. */
    public List<byte[]> sentToBackend() {
        return List.copyOf(sentToBackend);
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
        // The message is kept as legacy section-coded text rather than delivered to a client.
        messages.add(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        // Unlike Velocity, whose Player sends plug-in messages to the client, this stub always
        // throws UnsupportedOperationException.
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
            // The address is the server name as an unresolved host on a fixed port 25565, not a
            // configured backend address.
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

// Stand-in for the Paper server's plug-in channel messenger: outgoing channels per plug-in and
// incoming listener registrations.
package com.zalvelio.stubs.paper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

final class HostMessenger implements Messenger {
    private final PaperHost host;
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    HostMessenger(PaperHost host) {
        this.host = host;
    }

    /** Channels are namespaced keys ("namespace:key") of at most 64 characters. */
    private static String check(String channel) {
        // The name is only checked here. Bukkit's messenger also maps the legacy BungeeCord name
        // to bungeecord:main and refuses the reserved register and unregister channels.
        if (channel == null || channel.length() > 64 || !channel.matches("[a-z0-9._-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Channel must be a valid namespaced key: " + channel);
        }
        return channel;
    }

    @Override
    public boolean isRegistrationValid(PluginMessageListenerRegistration registration) {
        return incoming.contains(registration);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, key -> ConcurrentHashMap.newKeySet()).add(check(channel));
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(
        Plugin plugin, String channel, PluginMessageListener listener) {
        check(channel);
        for (PluginMessageListenerRegistration old : incoming) {
            if (old.getPlugin() == plugin && old.getChannel().equals(channel) && old.getListener() == listener) {
                throw new IllegalArgumentException("This registration already exists");
            }
        }
        PluginMessageListenerRegistration registration =
            new PluginMessageListenerRegistration(this, plugin, channel, listener);
        incoming.add(registration);
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration registration : incoming) {
            if (!registration.getChannel().equals(channel)) {
                continue;
            }
            try {
                registration.getListener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable failure) {
                host.log("[WARN] Could not pass incoming plugin message to "
                    + registration.getPlugin().getName(), failure);
            }
        }
    }
}

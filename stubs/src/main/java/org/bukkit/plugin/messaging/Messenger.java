// Stand-in for the Paper API's org.bukkit.plugin.messaging.Messenger: channel registrations and
// the dispatch of incoming messages.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Keeps only part of Bukkit's Messenger, with no per-channel unregistering and no queries for
 * channels or listeners.
 */
public interface Messenger {
    boolean isRegistrationValid(PluginMessageListenerRegistration registration);

    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    void unregisterOutgoingPluginChannel(Plugin plugin);

    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
                                                                    PluginMessageListener listener);

    void unregisterIncomingPluginChannel(Plugin plugin);

    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);

    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}

// Stand-in for the Paper API's org.bukkit.plugin.messaging.PluginMessageListenerRegistration.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's registration rejects null arguments and compares by value, whereas this stub checks
 * nothing and compares by identity.
 */
public final class PluginMessageListenerRegistration {
    private final Messenger messenger;
    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    public PluginMessageListenerRegistration(Messenger messenger, Plugin plugin, String channel,
                                             PluginMessageListener listener) {
        this.messenger = messenger;
        this.plugin = plugin;
        this.channel = channel;
        this.listener = listener;
    }

    public String getChannel() {
        return channel;
    }

    public PluginMessageListener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /** Whether the messenger still holds this registration. */
    public boolean isValid() {
        return messenger.isRegistrationValid(this);
    }
}

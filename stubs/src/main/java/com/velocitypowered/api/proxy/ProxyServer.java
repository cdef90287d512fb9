// Stand-in for the Velocity API's ProxyServer: the proxy as the plug-in sees it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Only seven members; Velocity's ProxyServer also has getServer, getPlayer by name and more.
 */
public interface ProxyServer {

    Optional<Player> getPlayer(UUID uuid);

    Collection<Player> getAllPlayers();

    int getPlayerCount();

    CommandManager getCommandManager();

    EventManager getEventManager();

    ChannelRegistrar getChannelRegistrar();

    Scheduler getScheduler();
}

// Stand-in for the Paper API's org.bukkit.event.player.PlayerQuitEvent (the quit message is not
// kept: the host broadcasts none).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who, Component quitMessage) {
        super(who);
    }
}

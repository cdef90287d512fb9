// Stand-in for the Paper API's org.bukkit.event.player.PlayerJoinEvent (the join message is not
// kept: the host broadcasts none).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player playerJoined, Component joinMessage) {
        super(playerJoined);
    }
}

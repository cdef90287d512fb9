// Stand-in for the Paper API's org.bukkit.event.player.PlayerTeleportEvent. As in Bukkit, it has
// handlers of its own: PlayerMoveEvent handlers do not see teleports.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    public PlayerTeleportEvent(Player player, Location from, Location to) {
        super(player, from, to);
    }
}

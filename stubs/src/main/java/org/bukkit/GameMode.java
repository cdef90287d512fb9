// Stand-in for the Paper API's org.bukkit.GameMode: the constants in their real order.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}

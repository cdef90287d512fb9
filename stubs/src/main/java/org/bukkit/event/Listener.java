// Stand-in for the Paper API's org.bukkit.event.Listener: the marker for @EventHandler holders.
package org.bukkit.event;

public interface Listener {
}

// Stand-in for the Paper API's org.bukkit.World: only what Location's signatures name.
package org.bukkit;

public interface World {
    String getName();
}

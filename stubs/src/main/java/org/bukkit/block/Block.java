// Stand-in for the Paper API's org.bukkit.block.Block: its type and coordinates.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();

    int getX();

    int getY();

    int getZ();
}

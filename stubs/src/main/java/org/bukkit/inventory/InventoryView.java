// Stand-in for the Paper API's org.bukkit.inventory.InventoryView (an interface in 1.21).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();
}

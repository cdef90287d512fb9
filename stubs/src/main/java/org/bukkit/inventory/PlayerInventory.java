// Stand-in for the Paper API's org.bukkit.inventory.PlayerInventory: the armour slots.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);
}

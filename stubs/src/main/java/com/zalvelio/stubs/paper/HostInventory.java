// Stand-in for the Paper server's inventories: a fixed row of slots, the title a chest was created
// with, and (PlayerItems) a player's 36 storage slots followed by 4 armour slots.
package com.zalvelio.stubs.paper;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HostInventory implements Inventory {
    private final ItemStack[] items;
    private final Component title;

    HostInventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    /** The title given to createInventory (null for a player's own inventory). */
    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length
                + "); expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = i < contents.length ? contents[i] : null;
        }
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    /** A player's inventory: slots 0-35 storage, 36-39 armour (boots to helmet). */
    static final class PlayerItems extends HostInventory implements PlayerInventory {
        PlayerItems() {
            super(40, null);
        }

        @Override
        public ItemStack[] getArmorContents() {
            return Arrays.copyOfRange(getContents(), 36, 40);
        }

        @Override
        public void setArmorContents(ItemStack[] armor) {
            ItemStack[] pieces = armor == null ? new ItemStack[4] : armor;
            if (pieces.length > 4) {
                throw new IllegalArgumentException("items.length must be < 4");
            }
            for (int i = 0; i < 4; i++) {
                setItem(36 + i, i < pieces.length ? pieces[i] : null);
            }
        }
    }
}

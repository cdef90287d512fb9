// Stand-in for the Paper API's org.bukkit.event.inventory.ClickType: the common click kinds.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DROP
}

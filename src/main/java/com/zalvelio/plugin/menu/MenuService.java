/*
 * Opens the menus that the proxy sends to this backend as chest inventories, remembers which menu
 * each player has open, cancels clicks inside it and reports a click on one of its slots back to
 * the proxy as a MENU_CLICK frame. Closing the inventory forgets the menu.
 */
package com.zalvelio.plugin.menu;

import com.zalvelio.plugin.GateConsole;
import com.zalvelio.plugin.bus.GateBusFrame;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Chest menus described by {@link GateMenu}, with their clicks relayed to the proxy.
 */
public final class MenuService implements Listener {
  private static final LegacyComponentSerializer LEGACY =
      LegacyComponentSerializer.legacyAmpersand();

  private final Logger logger;
  private final BiConsumer<Player, byte[]> relay;

  /** The menu each player has open, with the inventory that shows it. */
  private final Map<UUID, Open> open = new ConcurrentHashMap<>();

  private record Open(GateMenu menu, Inventory inventory) { }

  /**
   * @param logger the plugin logger
   * @param relay  sends frame bytes on a player's connection
   */
  public MenuService(Logger logger, BiConsumer<Player, byte[]> relay) {
    this.logger = Objects.requireNonNull(logger, "logger");
    this.relay = Objects.requireNonNull(relay, "relay");
  }

  /** Opens the menu for an online player; slots outside its size are left out. */
  public void open(Player player, GateMenu menu) {
    if (player == null || !player.isOnline()) {
      return;
    }
    int size = menu.safeSize();
    Inventory inventory = Bukkit.createInventory(null, size, LEGACY.deserialize(menu.title()));
    for (GateMenu.Slot slot : menu.slots()) {
      if (slot.index() >= 0 && slot.index() < size) {
        inventory.setItem(slot.index(), item(slot));
      }
    }
    open.put(player.getUniqueId(), new Open(menu, inventory));
    player.openInventory(inventory);
    GateConsole.debug(logger, "Opened menu '" + menu.id() + "' for " + player.getName() + ".");
  }

  private static ItemStack item(GateMenu.Slot slot) {
    Material material = Material.matchMaterial(slot.material());
    ItemStack item = new ItemStack(material == null ? Material.STONE : material);
    ItemMeta meta = item.getItemMeta();
    meta.displayName(LEGACY.deserialize(slot.name()));
    List<Component> lore = slot.lore().stream().map(line -> (Component) LEGACY.deserialize(line)).toList();
    meta.lore(lore);
    item.setItemMeta(meta);
    return item;
  }

  /** Cancels clicks in an open menu and reports those on its slots to the proxy. */
  @EventHandler
  public void onClick(InventoryClickEvent event) {
    if (!(event.getWhoClicked() instanceof Player player)) {
      return;
    }
    Open current = open.get(player.getUniqueId());
    if (current == null || current.inventory() != event.getInventory()) {
      return;
    }
    event.setCancelled(true);
    int slot = event.getRawSlot();
    if (slot >= 0 && slot < current.inventory().getSize()) {
      relay.accept(player, GateBusFrame.menuClick(current.menu().id(), slot, event.getClick().name()));
    }
  }

  /** Forgets the menu once its inventory closes. */
  @EventHandler
  public void onClose(InventoryCloseEvent event) {
    Open current = open.get(event.getPlayer().getUniqueId());
    if (current != null && current.inventory() == event.getInventory()) {
      open.remove(event.getPlayer().getUniqueId());
    }
  }
}

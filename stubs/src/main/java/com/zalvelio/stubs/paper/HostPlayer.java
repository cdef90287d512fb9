// Stand-in for a player connected to the Paper server: the real state of everything the plug-in
// reads and writes, plus the test-facing moves that a client would make (move, break a block,
// click, send plug-in messages) and what it would receive (chat, plug-in messages).
package com.zalvelio.stubs.paper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class HostPlayer implements Player {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /** Record accessors named as the interface methods they implement. */
    private record View(Inventory getTopInventory, HumanEntity getPlayer) implements InventoryView {
    }

    private record Broken(Material getType, int getX, int getY, int getZ) implements Block {
    }

    private final PaperHost host;
    private final String name;
    private final UUID id;
    private final HostInventory.PlayerItems inventory = new HostInventory.PlayerItems();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Map<UUID, Set<Plugin>> hiddenBy = new ConcurrentHashMap<>();
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Map<String, List<byte[]>> sent = new ConcurrentHashMap<>();
    private volatile BiConsumer<String, byte[]> sink = (channel, data) -> { };
    volatile boolean online;
    private volatile boolean op;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile int level;
    private volatile float exp;
    private volatile Location location = new Location(null, 0, 64, 0);
    private volatile InventoryView view;

    HostPlayer(PaperHost host, String name) {
        this.host = host;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ test-facing

    /** Chat received: Strings as given, Components in legacy § form. */
    public List<String> messages() {
        return List.copyOf(messages);
    }

    public void grant(String node) {
        granted.add(node);
    }

    /** Where every plug-in message sent on this connection goes from now on. */
    public void onPluginMessage(BiConsumer<String, byte[]> sink) {
        this.sink = sink;
    }

    public List<byte[]> sentPluginMessages(String channel) {
        return List.copyOf(sent.getOrDefault(channel, List.of()));
    }

    /** Delivers a plug-in message arriving on this connection, on the main thread. */
    public void receive(String channel, byte[] data) {
        host.onMain(() -> host.messenger.dispatchIncomingMessage(this, channel, data));
    }

    /** Walks to a place; returns where the player ends up. */
    public Location move(Location to) {
        return host.onMain(() -> {
            PlayerMoveEvent event = new PlayerMoveEvent(this, location, to);
            host.events.callEvent(event);
            if (!event.isCancelled()) {
                location = event.getTo();
            }
            return location;
        });
    }

    /** Breaks a block; returns whether the break went through. */
    public boolean breakBlock(Material type, int x, int y, int z) {
        return host.onMain(() -> {
            BlockBreakEvent event = new BlockBreakEvent(new Broken(type, x, y, z), this);
            host.events.callEvent(event);
            return !event.isCancelled();
        });
    }

    /** The open top inventory, or null. */
    public Inventory openTop() {
        InventoryView open = view;
        return open == null ? null : open.getTopInventory();
    }

    /** Clicks a raw slot of the open inventory (the event only; items stay where they are). */
    public void click(int rawSlot, ClickType click) {
        host.onMain(() -> {
            InventoryView open = view;
            if (open == null) {
                throw new IllegalStateException(name + " has no inventory open");
            }
            host.events.callEvent(new InventoryClickEvent(open, rawSlot, click));
        });
    }

    // ------------------------------------------------------------------ Player

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        // Gives back the stored Location itself, so a caller that changes it moves the player.
        // Bukkit hands out a fresh copy on each call.
        return location;
    }

    @Override
    public boolean teleport(Location to) {
        // Called off the main thread, the teleport here waits to run there, whereas Paper refuses
        // an off-thread teleport with IllegalStateException.
        return host.onMain(() -> {
            PlayerTeleportEvent event = new PlayerTeleportEvent(this, location, to);
            host.events.callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
            location = event.getTo();
            return true;
        });
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(LEGACY.serialize(message));
    }

    @Override
    public boolean hasPermission(String node) {
        // An operator holds every node here. In Bukkit an operator lacks any node whose declared
        // default is false or not-op.
        return op || granted.contains(node);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean performCommand(String command) {
        return host.onMain(() -> host.dispatch(this, command));
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (!equals(player)) {
            hiddenBy.computeIfAbsent(player.getUniqueId(), key -> ConcurrentHashMap.newKeySet()).add(plugin);
        }
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        hiddenBy.computeIfPresent(player.getUniqueId(), (key, plugins) -> {
            plugins.remove(plugin);
            return plugins.isEmpty() ? null : plugins;
        });
    }

    @Override
    public boolean canSee(Player player) {
        return !hiddenBy.containsKey(player.getUniqueId());
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) {
            flying = false;
        }
        allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        }
        flying = value;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    /** Nothing to resend: there is no client. */
    @Override
    public void updateInventory() {
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** A new mode resets flight as the game does: creative and spectator may fly, spectator flies. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) {
            return;
        }
        // No PlayerGameModeChangeEvent is fired here. On the server the change fires that event,
        // and a cancelling listener keeps the old mode.
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || allowFlight && flying;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        return host.onMain(() -> {
            // No InventoryOpenEvent is fired here. On the server that event comes first, and a
            // cancelling listener leaves the view unopened and null returned.
            closeInventory();
            InventoryView opened = new View(top, this);
            view = opened;
            return opened;
        });
    }

    @Override
    public void closeInventory() {
        host.onMain(() -> {
            InventoryView open = view;
            if (open != null) {
                view = null;
                host.events.callEvent(new InventoryCloseEvent(open));
            }
        });
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    /** Refused, as in Bukkit, on a channel the plug-in did not register for sending. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!host.messenger.isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName()
                + " is not registered to send on channel " + channel);
        }
        // Whenever the player is online the message goes out here; on the server it is dropped
        // unless the client has registered the channel.
        if (!online) {
            return;
        }
        // No size limit is checked here, while Bukkit refuses a message over the messenger's
        // maximum size with MessageTooLargeException.
        byte[] copy = message.clone();
        sent.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(copy);
        sink.accept(channel, copy);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Player player && id.equals(player.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "HostPlayer{name=" + name + "}";
    }
}

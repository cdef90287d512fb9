/*
 * Handles the effect kinds a gate actuator dispatches to this backend. Each handler is keyed by a
 * numeric kind and reads its arguments through the text and number helpers. Freeze and vanish only
 * update two UUID sets and player visibility; the move, teleport, join and quit listeners read
 * those sets to enforce the state, and drop it on logout. Staff mode spans four kinds: snapshot
 * writes the player's state to a gzip file under the data folder, enter clears the inventory
 * without saving it, and exit and recover read the file back, restore it and delete it. A snapshot
 * whose file cannot be written is kept in memory, where exit and recover look first. For that
 * reason snapshot has to run before enter. The install method registers the handlers, but the
 * listener methods only run once this instance is also registered with the plugin manager.
 */
package com.zalvelio.plugin.bus;

import com.zalvelio.api.actuator.GateEffectContext;
import com.zalvelio.api.actuator.GateEffectHandler;
import com.zalvelio.api.wire.GateArg;
import com.zalvelio.api.wire.GateWire.StaffEffect;
import com.zalvelio.plugin.actuator.GateActuator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Backend-side handlers for the effect kinds a gate dispatches to this server: message, console
 * command, freeze, vanish and staff mode.
 *
 * <p>Freeze and vanish state is kept per player and exposed as queries; the listener methods
 * enforce it on this server.</p>
 */
public final class BackendEffects implements Listener {

    /**
     * Put in front of every log line these handlers write.
     */
    private static final String PREFIX = "[ZalveLio] ";
    /**
     * Subfolder of the plugin data folder that holds one "<uuid>.bin" file per player;
     * snapshotCount counts the files in it.
     */
    private static final String SNAPSHOT_DIR = "snapshots";
    /**
     * Message bodies are parsed with ampersand colour codes, so "&cHi" arrives as a red "Hi".
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final Plugin plugin;
    private final Logger logger;

    /**
     * UUIDs whose position onMove and onTeleport pin in place. A concurrent key set lets handlers
     * add and listeners read without extra locking, whatever thread each runs on.
     */
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs that onJoin hides again from each player who joins later.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    /**
     * Set once by the enter handler, so the loadout warning is logged at most once per instance
     * rather than once per player.
     */
    private final AtomicBoolean loadoutWarned = new AtomicBoolean();
    /**
     * Snapshots whose file could not be written, by player, until exit or recover restores them.
     */
    private final Map<UUID, Snapshot> unsaved = new ConcurrentHashMap<>();

    /**
     * @param plugin the plugin that owns the scheduled tasks and the data folder
     * @param logger the plugin logger
     */
    public BackendEffects(final Plugin plugin, final Logger logger) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Registers the server-local effects against an actuator.
     *
     * @param actuator the actuator to register against
     * @param plugin   the plugin
     * @return this handler set, for querying state
     */
    public static BackendEffects install(final GateActuator actuator, final Plugin plugin) {
        // The handlers are inner classes bound to this instance, so they share its frozen and
        // vanished sets with the listener methods.
        final BackendEffects effects = new BackendEffects(plugin, plugin.getLogger());
        // 272/273: freeze on/off, 258/259: vanish on/off
        actuator.registerEffect(effects.new Freeze(StaffEffect.FREEZE_LOCK));
        // The off kinds reuse the same classes. Freeze treats any kind other than 272 as unfreeze,
        // and Vanish treats any kind other than 258 as reveal.
        actuator.registerEffect(effects.new Freeze(StaffEffect.FREEZE_UNLOCK));
        actuator.registerEffect(effects.new Vanish(StaffEffect.VANISH_HIDE));
        actuator.registerEffect(effects.new Vanish(StaffEffect.VANISH_SHOW));
        actuator.registerEffect(effects.new Message());
        actuator.registerEffect(effects.new ConsoleCommand());
        // The four staff-mode kinds are registered as anonymous handlers through this instance
        // method.
        effects.registerModeHandlers(actuator);
        return effects;
    }

    /**
     * Returns whether a player is currently frozen, as far as this backend knows.
     *
     * @param player the player
     * @return whether they are frozen
     */
    public boolean isFrozen(final UUID player) {
        // The null check is needed because a set backed by ConcurrentHashMap throws on a null
        // lookup.
        return player != null && frozen.contains(player);
    }

    /**
     * Returns whether a player is currently vanished, as far as this backend knows.
     *
     * @param player the player
     * @return whether they are vanished
     */
    public boolean isVanished(final UUID player) {
        // Same null guard as isFrozen.
        return player != null && vanished.contains(player);
    }

    /**
     * Fixes the kind each handler reports to the actuator. Because kind() is final, a handler
     * always reports the number it was built with. The anonymous subclasses in
     * registerModeHandlers can reach the private constructor because they are nested in the same
     * top-level class.
     */
    private abstract static class Base implements GateEffectHandler {
        private final int kind;

        private Base(final int kind) {
            this.kind = kind;
        }

        @Override
        public final int kind() {
            return kind;
        }
    }

    // ------------------------------------------------------------------ message

    private final class Message extends Base {
        private Message() {
            super(StaffEffect.MESSAGE);
        }

        @Override
        public void apply(final GateEffectContext context) {
            // An effect with no player in its context is dropped silently.
            final Player subject = context.player();
            if (subject == null) {
                return;
            }
            // Argument 3 is preferred and argument 0 is the fallback. A missing, non-text or blank
            // argument 3 counts as absent. For example, args ["Hello"] give text(3) = "" and
            // therefore the body "Hello".
            String body = text(context, 3);
            if (body.isBlank()) {
                body = text(context, 0);
            }
            subject.sendMessage(LEGACY.deserialize(body));
        }
    }

    // ----------------------------------------------------------- console command

    private final class ConsoleCommand extends Base {
        private ConsoleCommand() {
            super(StaffEffect.RUN_CONSOLE_COMMAND);
        }

        @Override
        public void apply(final GateEffectContext context) {
            // The command comes from argument 0; a missing, non-text or blank argument does
            // nothing.
            final String command = text(context, 0);
            if (command.isBlank()) {
                return;
            }
            // Only one leading slash is stripped, so "/say hi" becomes "say hi", while "//wand"
            // becomes "/wand".
            final String withoutSlash = command.startsWith("/") ? command.substring(1) : command;
            // Run the command on the server thread.
            Bukkit.getScheduler().runTask(BackendEffects.this.plugin,
                    () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), withoutSlash));
        }
    }

    // ---------------------------------------------------------------- freeze

    private final class Freeze extends Base {
        private Freeze(final int kind) {
            super(kind);
        }

        @Override
        public void apply(final GateEffectContext context) {
            // Both kinds need a player in the context; without one the frozen set is left
            // unchanged.
            final Player target = context.player();
            if (target == null) {
                return;
            }
            if (kind() == StaffEffect.FREEZE_LOCK) {
                // Players not in creative or spectator mode lose flight before they are locked in
                // place. Creative and spectator players keep whatever flight they had.
                final GameMode mode = target.getGameMode();
                if (mode != GameMode.CREATIVE && mode != GameMode.SPECTATOR) {
                    target.setFlying(false);
                    target.setAllowFlight(false);
                }
                // Adding the UUID is the whole of freezing; onMove and onTeleport enforce it from
                // here on. A repeated freeze is harmless because this is a set.
                frozen.add(target.getUniqueId());
            } else {
                // Unfreeze does not give back flight; anything cleared by the freeze branch stays
                // cleared.
                frozen.remove(target.getUniqueId());
            }
        }
    }

    // ---------------------------------------------------------------- vanish

    private final class Vanish extends Base {
        private Vanish(final int kind) {
            super(kind);
        }

        @Override
        public void apply(final GateEffectContext context) {
            final Player subject = context.player();
            if (subject == null) {
                return;
            }
            if (kind() == StaffEffect.VANISH_HIDE) {
                // The UUID is added first, so onJoin will also hide this player from anyone who
                // joins afterwards.
                vanished.add(subject.getUniqueId());
                hideFromEveryone(subject);
            } else {
                // Reveal is not filtered by permission: every online player, including the
                // subject, is told to show the subject again.
                vanished.remove(subject.getUniqueId());
                for (final Player online : Bukkit.getOnlinePlayers()) {
                    online.showPlayer(BackendEffects.this.plugin, subject);
                }
            }
        }
    }

    /**
     * Hides a player from every other online player, except those allowed to see vanished staff,
     * unless the vanished player has total vanish.
     */
    private void hideFromEveryone(final Player vanishedPlayer) {
        // Total vanish overrides the view permission. An observer with craftersstaff.vanish.view
        // is skipped only when the subject lacks craftersstaff.vanish.total. For example, if the
        // observer has view and the subject has no total, the subject stays visible; if the
        // subject has total, the subject is hidden.
        final boolean total = vanishedPlayer.hasPermission("craftersstaff.vanish.total");
        for (final Player observer : Bukkit.getOnlinePlayers()) {
            if (observer.equals(vanishedPlayer)) {
                continue;
            }
            if (!total && observer.hasPermission("craftersstaff.vanish.view")) {
                continue;
            }
            // Hiding is done under this plugin, so the showPlayer call in Vanish with the same
            // plugin reverses it.
            observer.hidePlayer(plugin, vanishedPlayer);
        }
    }

    // ----------------------------------------------------------- loadout + snapshot

    /**
     * Writes the inventory snapshot for a player to disk.
     */
    private void snapshot(final Player player) {
        // With no player, nothing is written.
        if (player == null) {
            return;
        }
        final Snapshot state = Snapshot.of(player);
        final File file = fileOf(player.getUniqueId());
        try {
            // Replaces any earlier snapshot for the same UUID; fileOf creates the folder on first
            // use.
            state.write(file);
            unsaved.remove(player.getUniqueId());
        } catch (final IOException failure) {
            // The failure is logged rather than thrown, so the effect still completes for the
            // actuator. The snapshot stays in memory for exit and recover, and a partly written
            // file is dropped so that neither reads it.
            unsaved.put(player.getUniqueId(), state);
            BackendEffects.delete(file);
            logger.log(Level.WARNING, PREFIX + "Could not write the inventory snapshot of " + player.getName()
                    + "; it is kept in memory until staff mode is left.", failure);
        }
    }

    // ----------------------------------------------------- freeze enforcement

    /**
     * Undoes any change of position for a frozen player.
     *
     * <p>A move that only changes rotation is let through.</p>
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(final PlayerMoveEvent event) {
        // Checked first, so each move by a player who is not frozen costs only one set lookup.
        if (!frozen.contains(event.getPlayer().getUniqueId())) {
            return;
        }
        // Only the coordinates are compared, so yaw and pitch may change and a frozen player can
        // still look around. For example, a move from (10, 64, 5) to (10.2, 64, 5) is reset to
        // (10, 64, 5).
        if (event.getFrom().getX() != event.getTo().getX()
                || event.getFrom().getY() != event.getTo().getY()
                || event.getFrom().getZ() != event.getTo().getZ()) {
            event.setTo(event.getFrom());
        }
    }

    /**
     * Cancels teleports for a frozen player.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(final PlayerTeleportEvent event) {
        // Every teleport is blocked, whatever its cause, until the player is unfrozen or leaves.
        if (frozen.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // ----------------------------------------------- vanish on join / cleanup

    /**
     * Hides already-vanished staff from a player who just joined this server.
     */
    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        final Player joiner = event.getPlayer();
        // Uses the same rule as hideFromEveryone, seen from the joiner's side: the vanished player
        // is hidden when they have total vanish or the joiner lacks the view permission.
        final boolean canSee = joiner.hasPermission("craftersstaff.vanish.view");
        for (final UUID id : vanished) {
            // Vanished UUIDs of players who are not online here give null and are skipped.
            final Player hidden = Bukkit.getPlayer(id);
            if (hidden == null || hidden.equals(joiner)) {
                continue;
            }
            final boolean total = hidden.hasPermission("craftersstaff.vanish.total");
            if (total || !canSee) {
                joiner.hidePlayer(plugin, hidden);
            }
        }
    }

    /**
     * Forgets a player's frozen and vanished state when they leave.
     */
    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        // Both states are dropped, so a player who rejoins comes back neither frozen nor vanished
        // unless a new effect arrives.
        frozen.remove(event.getPlayer().getUniqueId());
        vanished.remove(event.getPlayer().getUniqueId());
    }

    // --------------------------------------------------------------- staff mode

    private File fileOf(final UUID player) {
        // Checked on every call. The second isDirectory covers a folder created elsewhere in
        // between, where mkdirs returns false even though the folder now exists.
        final File directory = new File(plugin.getDataFolder(), SNAPSHOT_DIR);
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            logger.warning(PREFIX + "Could not create " + directory + "; snapshots stay in memory.");
        }
        // A path is returned even after the warning; writing to it then fails with an IOException,
        // which snapshot logs.
        return new File(directory, player + ".bin");
    }

    // ----------------------- snapshot store

    /**
     * The inventory state captured when a player switches to staff mode.
     *
     * <p>Items are written with {@link BukkitObjectOutputStream} into a gzip-compressed file.</p>
     *
     * @param contents    the inventory contents, in slot order, as Bukkit lays it out
     * @param armor       the armour slots
     * @param level       the experience level
     * @param exp         the experience progress within the level
     * @param gamemode    the game mode to return to
     * @param allowFlight whether flight was permitted
     * @param flying      whether the player was flying
     */
    record Snapshot(ItemStack[] contents, ItemStack[] armor, int level, float exp, String gamemode,
            boolean allowFlight, boolean flying) {

        /** Captures the live state of a player. */
        static Snapshot of(final Player player) {
            // The game mode is kept by its enum name, so restore can map it back with valueOf.
            return new Snapshot(player.getInventory().getContents(), player.getInventory().getArmorContents(),
                    player.getLevel(), player.getExp(), player.getGameMode().name(),
                    player.getAllowFlight(), player.isFlying());
        }

        /** Writes this snapshot to a file, replacing any earlier one. */
        void write(final File file) throws IOException {
            // The field order here must match read exactly: content count and items, armour count
            // and items, level, exp, game mode name, allowFlight, flying. Closing the stream
            // through try-with-resources also finishes the gzip trailer.
            try (FileOutputStream raw = new FileOutputStream(file);
                    BukkitObjectOutputStream out = new BukkitObjectOutputStream(new GZIPOutputStream(raw))) {
                // The length prefix lets read size its array before reading the items. Empty slots
                // are written as null objects.
                out.writeInt(contents.length);
                for (final ItemStack stack : contents) {
                    out.writeObject(stack);
                }
                out.writeInt(armor.length);
                for (final ItemStack stack : armor) {
                    out.writeObject(stack);
                }
                out.writeInt(level);
                out.writeFloat(exp);
                out.writeUTF(gamemode);
                out.writeBoolean(allowFlight);
                out.writeBoolean(flying);
            }
        }

        /** Reads a snapshot back. */
        static Snapshot read(final File file) throws IOException {
            // Reads the fields in the same order that write emitted them.
            // The file stream is its own resource, so it is closed even when an empty or truncated
            // file makes the gzip or object stream constructor throw.
            try (FileInputStream raw = new FileInputStream(file);
                    BukkitObjectInputStream in = new BukkitObjectInputStream(new GZIPInputStream(raw))) {
                final ItemStack[] contents = new ItemStack[in.readInt()];
                for (int i = 0; i < contents.length; i++) {
                    contents[i] = (ItemStack) in.readObject();
                }
                final ItemStack[] armor = new ItemStack[in.readInt()];
                for (int i = 0; i < armor.length; i++) {
                    armor[i] = (ItemStack) in.readObject();
                }
                // Java evaluates arguments left to right, so the int, float, string and two
                // booleans are consumed in their written order.
                return new Snapshot(contents, armor, in.readInt(), in.readFloat(), in.readUTF(),
                        in.readBoolean(), in.readBoolean());
            } catch (final ClassNotFoundException missing) {
                // An item whose class can no longer be loaded.
                throw new IOException("snapshot of an unknown item class", missing);
            }
        }

        /** Puts the snapshot back on a player. */
        void restore(final Player player) {
            // The inventory and armour go back first, then level and experience, then flight, and
            // the game mode last.
            player.getInventory().setContents(contents);
            player.getInventory().setArmorContents(armor);
            player.setLevel(level);
            player.setExp(exp);
            player.setAllowFlight(allowFlight);
            // Flying is restored only when flight is allowed. A snapshot with allowFlight false
            // and flying true leaves the player not flying.
            player.setFlying(allowFlight && flying);
            try {
                // An unknown name leaves the current game mode in place.
                player.setGameMode(GameMode.valueOf(gamemode));
            } catch (final IllegalArgumentException ignored) {
                // Unknown game mode name; keep the one in effect.
            }
        }
    }

    /**
     * Registers the handlers for the four kinds that make up staff mode: recover (289),
     * enter (290), exit (291) and snapshot (288).
     *
     * @param actuator the actuator the handlers register against
     */
    public void registerModeHandlers(final GateActuator actuator) {
        // Recover (289) restores a leftover snapshot if one exists, in memory or on disk. With
        // neither it does nothing, so it can be sent whether or not one was left.
        actuator.registerEffect(new Base(StaffEffect.MODE_RECOVER) {
            @Override
            public void apply(final GateEffectContext context) {
                final Player player = context.player();
                if (player == null) {
                    return;
                }
                final Snapshot kept = unsaved.remove(player.getUniqueId());
                if (kept != null) {
                    kept.restore(player);
                    logger.info(PREFIX + "Recovered a staff-mode snapshot kept in memory for " + player.getName() + ".");
                    return;
                }
                final File file = fileOf(player.getUniqueId());
                if (!file.isFile()) {
                    return;
                }
                try {
                    // The file is deleted only after a successful read and restore; after an
                    // IOException it stays for a later attempt.
                    Snapshot.read(file).restore(player);
                    BackendEffects.delete(file);
                    logger.info(PREFIX + "Recovered a staff-mode snapshot left behind for " + player.getName() + ".");
                } catch (final IOException failure) {
                    logger.log(Level.WARNING, PREFIX + "Could not recover the snapshot of " + player.getName(), failure);
                }
            }
        });

        // Enter (290) discards the current inventory, so the snapshot kind must already have saved
        // it.
        actuator.registerEffect(new Base(StaffEffect.MODE_ENTER) {
            @Override
            public void apply(final GateEffectContext context) {
                final Player player = context.player();
                if (player == null) {
                    return;
                }
                // Start from an empty inventory before applying the staff-mode settings.
                player.getInventory().clear();
                player.getInventory().setArmorContents(null);

                // Argument 0 picks a game mode by ordinal. A missing argument reads as 0 and so
                // selects the first GameMode constant; only negative or too-large values leave the
                // mode unchanged.
                final GameMode mode = gamemode(number(context, 0));
                if (mode != null) {
                    player.setGameMode(mode);
                }
                // Flight is allowed only when argument 1 is nonzero; a missing argument counts as
                // zero and disallows it.
                player.setAllowFlight(number(context, 1) != 0);
                // When argument 2 is nonzero, night vision is given for Integer.MAX_VALUE ticks
                // with the ambient and particle flags off. When it is zero or missing, night
                // vision is removed.
                if (number(context, 2) != 0) {
                    player.addPotionEffect(new PotionEffect(
                            PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 0, false, false));
                } else {
                    player.removePotionEffect(PotionEffectType.NIGHT_VISION);
                }

                // A loadout cannot be equipped on this backend; warn once when one is sent.
                if (context.effect().args().size() > 4 && loadoutWarned.compareAndSet(false, true)) {
                    logger.warning(PREFIX + "This backend does not have CraftersStaff's items.yml, so a staff "
                            + "loadout cannot be equipped here. Staff mode applies the gamemode, flight and "
                            + "night vision only.");
                }
                // Sends the cleared inventory to the client.
                player.updateInventory();
            }
        });

        // Exit (291) restores the snapshot written by kind 288 and then turns off the staff-mode
        // extras.
        actuator.registerEffect(new Base(StaffEffect.MODE_EXIT) {
            @Override
            public void apply(final GateEffectContext context) {
                final Player player = context.player();
                if (player == null) {
                    return;
                }
                final File file = fileOf(player.getUniqueId());
                final Snapshot kept = unsaved.remove(player.getUniqueId());
                // A snapshot kept in memory comes first. With neither it nor a file, the player
                // keeps nothing: the inventory and armour are cleared, not restored.
                if (kept != null) {
                    kept.restore(player);
                } else if (!file.isFile()) {
                    // Without a snapshot, at least remove the staff loadout.
                    player.getInventory().clear();
                    player.getInventory().setArmorContents(null);
                    logger.warning(PREFIX + "No inventory snapshot for " + player.getName()
                            + "; only the staff loadout was removed.");
                } else {
                    try {
                        Snapshot.read(file).restore(player);
                        BackendEffects.delete(file);
                    } catch (final IOException failure) {
                        // A read failure keeps the file and leaves the player's current inventory
                        // untouched, because restore is never reached.
                        logger.log(Level.WARNING, PREFIX + "Could not restore the inventory of " + player.getName(), failure);
                    }
                }
                // These lines run on every path after restore, so they override the snapshot's
                // flight state. A player who could fly before staff mode leaves it unable to fly.
                player.removePotionEffect(PotionEffectType.NIGHT_VISION);
                player.setAllowFlight(false);
                player.setFlying(false);
                player.updateInventory();
            }
        });

        // Snapshot (288); snapshot itself ignores a null player.
        actuator.registerEffect(new Base(StaffEffect.MODE_SNAPSHOT) {
            @Override
            public void apply(final GateEffectContext context) {
                BackendEffects.this.snapshot(context.player());
            }
        });
    }

    /**
     * When the delete fails, the file is marked for removal when the JVM exits.
     */
    private static void delete(final File file) {
        if (file.isFile() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Maps an ordinal onto GameMode.values(). For example, raw 1 gives the second constant, and -1
     * or any value at or past the length gives null.
     */
    private static GameMode gamemode(final long raw) {
        final GameMode[] values = GameMode.values();
        // The range is checked before the int cast, so a large long cannot wrap into a valid
        // index.
        return raw >= 0 && raw < values.length ? values[(int) raw] : null;
    }

    /**
     * A missing index and a non-text argument both yield "", which the callers treat as blank.
     */
    private static String text(final GateEffectContext context, final int index) {
        final List<GateArg> args = context.effect().args();
        if (index >= args.size()) {
            return "";
        }
        final GateArg arg = args.get(index);
        return arg instanceof GateArg.Text text ? text.value() : "";
    }

    /**
     * A missing index and a non-number argument both yield 0, the same as an explicit 0.
     */
    private static long number(final GateEffectContext context, final int index) {
        final List<GateArg> args = context.effect().args();
        if (index >= args.size()) {
            return 0L;
        }
        final GateArg arg = args.get(index);
        return arg instanceof GateArg.LongValue value ? value.value() : 0L;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Returns a copy of the players this backend currently has frozen.
     *
     * @return the frozen set
     */
    public Set<UUID> frozenPlayers() {
        // An immutable copy, so later freezes and unfreezes do not show up in it.
        return Set.copyOf(frozen);
    }

    /**
     * Returns how many staff-mode snapshots are waiting on disk.
     *
     * @return the number of snapshot files on disk
     */
    public int snapshotCount() {
        // This method does not create the folder. listFiles returns null when the folder is
        // absent, which counts as 0.
        final File directory = new File(plugin.getDataFolder(), SNAPSHOT_DIR);
        final File[] files = directory.listFiles((dir, name) -> name.endsWith(".bin"));
        return files == null ? 0 : files.length;
    }
}

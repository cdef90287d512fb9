package com.zalvelio.plugin.bus;

import com.zalvelio.plugin.GateConsole;
import com.zalvelio.plugin.actuator.GateMessages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The receiving half of the staff-command bridge.
 *
 * <p>Listens on craftersstaff's channel, runs forwarded staff commands whose
 * first word is on the allow-list, and repeats update notices to this server's
 * operators.
 *
 * <p>A forwarded command runs as the executor when the executor is online here,
 * otherwise through {@code Bukkit.dispatchCommand} as the console.
 */
public final class StaffCommandBridge implements PluginMessageListener {

    /** craftersstaff's bridge channel, carrying both subchannels. */
    public static final String CHANNEL = "craftersstaff:main";

    /** Executor id, executor name and a line to run. */
    public static final String COMMAND_REQUEST = "COMMAND_REQUEST";

    /** Origin, permission node, current version, latest version and download URL. */
    public static final String UPDATE_NOTICE = "UPDATE_NOTICE";

    /** The command labels a forwarded line may start with. */
    private static final Set<String> ALLOWED = Set.of(
            "staff", "s", "mod",
            "freeze", "unfreeze",
            "vanish", "v",
            "clearchat", "clear", "cc",
            "inspect", "invsee", "note",
            "craftersstaff", "cs",
            "report",
            "stafflist", "slist",
            "staffchat", "sc", "freezerchat");

    /** How many malformed frames to discard between debug lines. */
    private static final int REPORT_EVERY = 50;

    private final Plugin plugin;
    private final Logger logger;
    /** Only to render the update notice. */
    private final GateMessages messages;
    private int rejected;

    private StaffCommandBridge(final Plugin plugin, final Logger logger, final GateMessages messages) {
        this.plugin = plugin;
        this.logger = logger;
        this.messages = messages;
    }

    /** Registers the channel. */
    public static void install(final Plugin plugin) {
        final StaffCommandBridge bridge = new StaffCommandBridge(plugin, plugin.getLogger(),
                GateMessages.load(plugin.getClass().getClassLoader(), plugin.getLogger()));
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, bridge);
        GateConsole.info(plugin.getLogger(), "Staff command bridge listening on " + CHANNEL + '.');
    }

    @Override
    public void onPluginMessageReceived(final String channel, final Player carrier, final byte[] message) {
        if (!CHANNEL.equals(channel)) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            final String sub = in.readUTF();
            if (COMMAND_REQUEST.equals(sub)) {
                final String uuid = in.readUTF();
                final String name = in.readUTF();
                final String line = in.readUTF();
                execute(uuid, name, line);
            } else if (UPDATE_NOTICE.equals(sub)) {
                announceUpdate(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
            }
            // Unknown subchannels are ignored.
        } catch (IOException | RuntimeException malformed) {
            rejected++;
            if (rejected % REPORT_EVERY == 1) {
                GateConsole.debug(logger, "Discarded " + rejected + " malformed staff frames: " + malformed);
            }
        }
    }

    /**
     * Tells this server's operators, and players holding the given permission,
     * that a newer jar is available. A notice that originated on this server is
     * not repeated.
     */
    private void announceUpdate(final String origin, final String permission,
                                final String current, final String latest, final String url) {
        if (serverIdentity().equals(origin)) {
            // Our own broadcast came back; its operators were already told.
            GateConsole.debug(logger, "Update notice returned to its origin; not repeating it here.");
            return;
        }
        final Component notice = messages.renderBare("update.available", "%new%", latest, "%current%", current);
        final Component download = messages.renderBare("update.download", "%url%", url);
        Bukkit.getScheduler().runTask(plugin, () -> {
            int told = 0;
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.isOp() && !online.hasPermission(permission)) {
                    continue;
                }
                online.sendMessage(notice);
                online.sendMessage(download);
                told++;
            }
            GateConsole.debug(logger, "Update notice repeated to " + told + " operator(s) here.");
        });
    }

    /** This server's identity as "name#port". */
    private static String serverIdentity() {
        return Bukkit.getServer().getName() + "#" + Bukkit.getPort();
    }

    private void execute(final String uuid, final String name, final String line) {
        if (!allowed(line)) {
            GateConsole.debug(logger, "Refused a forwarded command: " + line);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            // If the executor is online here, let him run it himself rather
            // than as console.
            final Player local = localPlayer(uuid);
            if (local != null) {
                local.performCommand(line);
                return;
            }
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
            GateConsole.debug(logger, "Ran /" + line + " for " + name + " (remote executor).");
        });
    }

    private static Player localPlayer(final String uuid) {
        if (uuid.isEmpty()) {
            return null;
        }
        try {
            final Player player = Bukkit.getPlayer(UUID.fromString(uuid));
            return player != null && player.isOnline() ? player : null;
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }

    /** The first word of the line must be on {@link #ALLOWED}. */
    private static boolean allowed(final String line) {
        if (line.isEmpty()) {
            return false;
        }
        final int space = line.indexOf(' ');
        final String label = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        return ALLOWED.contains(label);
    }
}

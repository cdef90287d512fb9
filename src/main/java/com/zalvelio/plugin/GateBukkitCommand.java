/*
 * Handles /crafters with a permission gate followed by a small dispatcher: telemetry status,
 * telemetry validate, and help for everything else. Message templates are loaded from the data
 * folder on every call, so edits to them apply without a restart. Validation runs in an async task
 * and returns to the main thread to send its output.
 */
package com.zalvelio.plugin;

import com.zalvelio.plugin.natives.GateTelemetryConfig;
import com.zalvelio.plugin.natives.GateTelemetryReporter;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Registration boundary for {@code /crafters}.
 *
 * <p>Permission checks happen before any telemetry action, and validation runs asynchronously so it
 * cannot block the server thread.</p>
 */
final class GateBukkitCommand implements CommandExecutor, TabCompleter {

    private final ZalveLioPlugin plugin;

    GateBukkitCommand(ZalveLioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
        CommandSender sender,
        Command command,
        String label,
        String[] args
    ) {
        // Templates are loaded before the permission check, so even the denial text comes from the
        // configured messages.
        Path dataDir = plugin.getDataFolder().toPath();
        ClassLoader loader = plugin.getClass().getClassLoader();
        GateTelemetryConfig.MessageTemplates messages =
            GateTelemetryReporter.loadCommandMessages(dataDir, loader);
        if (!sender.hasPermission("zalvelio.telemetry")) {
            sender.sendMessage(GateTelemetryReporter.formatSingleMessage(
                messages.noPermission(),
                messages
            ));
            return true;
        }

        // Requires at least two arguments, with the first equal to "telemetry" ignoring case;
        // fewer arguments or any other first word fall through to help.
        if (args.length >= 2 && "telemetry".equalsIgnoreCase(args[0])) {
            // Locale.ROOT keeps the lowercasing independent of the server locale. Under a Turkish
            // default, "VALIDATE" would lowercase with a dotless i and fail to match.
            String sub = args[1].toLowerCase(Locale.ROOT);
            if ("status".equals(sub)) {
                // Status returns the current view immediately without reloading configuration.
                GateTelemetryReporter.TelemetryView view = GateTelemetryReporter.currentStatus();
                sendLines(sender, GateTelemetryReporter.formatCommandLines(view, messages));
                return true;
            }
            if ("validate".equals(sub)) {
                // Acknowledge on the sender's thread, then validate in an async task and send the
                // result back on the main thread.
                sender.sendMessage(GateTelemetryReporter.formatSingleMessage(
                    messages.validating(),
                    messages
                ));
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    GateTelemetryReporter.TelemetryView view =
                        GateTelemetryReporter.validateNow(dataDir, loader, ZalveLioPlugin.VERSION);
                    // Templates are reloaded inside the task, so the reply uses the messages
                    // current after validation rather than those captured before it.
                    GateTelemetryConfig.MessageTemplates latest =
                        GateTelemetryReporter.loadCommandMessages(dataDir, loader);
                    List<String> lines =
                        GateTelemetryReporter.formatCommandLines(view, latest);
                    // Bukkit rejects tasks scheduled by a disabled plugin, so if the plugin was
                    // disabled during validation the result is dropped.
                    if (plugin.isEnabled()) {
                        Bukkit.getScheduler().runTask(plugin, () -> sendLines(sender, lines));
                    }
                });
                return true;
            }
        }

        sendLines(sender, GateTelemetryReporter.formatHelpLines(messages));
        // Returning true on every path stops Bukkit from printing the usage text from the plugin
        // descriptor.
        return true;
    }

    @Override
    public List<String> onTabComplete(
        CommandSender sender,
        Command command,
        String alias,
        String[] args
    ) {
        // Expose options only to senders allowed to use the command.
        if (!sender.hasPermission("zalvelio.telemetry")) {
            return Collections.emptyList();
        }
        return GateTelemetryReporter.tabComplete(args);
    }

    private static void sendLines(CommandSender sender, List<String> lines) {
        for (String line : lines) {
            sender.sendMessage(line);
        }
    }
}

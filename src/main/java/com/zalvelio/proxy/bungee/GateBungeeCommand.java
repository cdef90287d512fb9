/*
 * Handles the proxy command that reports on and re-checks telemetry. `telemetry status` prints the
 * current state, `telemetry validate` prints a notice and then runs validation on an async task,
 * and any other input prints help. All text comes from message templates read from the data folder
 * on each call, and each line is sent in legacy format.
 */
package com.zalvelio.proxy.bungee;

import com.zalvelio.plugin.natives.GateTelemetryConfig;
import com.zalvelio.plugin.natives.GateTelemetryReporter;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

final class GateBungeeCommand extends Command implements TabExecutor {

    private final ZalveLioBungee plugin;

    GateBungeeCommand(ZalveLioBungee plugin) {
        // The second argument is the permission node; BungeeCord refuses the command to senders
        // who lack it before execute runs.
        super("crafters", "zalvelio.telemetry");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Path dataDir = plugin.getDataFolder().toPath();
        ClassLoader loader = plugin.getClass().getClassLoader();
        GateTelemetryConfig.MessageTemplates messages = GateTelemetryReporter.loadCommandMessages(dataDir, loader);
        // The first word is matched ignoring case and the second is lowercased with the root
        // locale, so `Telemetry VALIDATE` still matches. With fewer than two words, such as just
        // `telemetry`, the help is shown.
        if (args.length >= 2 && "telemetry".equalsIgnoreCase(args[0])) {
            String sub = args[1].toLowerCase(Locale.ROOT);
            if ("status".equals(sub)) {
                sendLines(sender, GateTelemetryReporter.formatCommandLines(GateTelemetryReporter.currentStatus(), messages));
                return;
            }
            if ("validate".equals(sub)) {
                sender.sendMessage(TextComponent.fromLegacy(
                        GateTelemetryReporter.formatSingleMessage(messages.validating(), messages)));
                plugin.getProxy().getScheduler().runAsync(plugin, () -> {
                    GateTelemetryReporter.TelemetryView view =
                            GateTelemetryReporter.validateNow(dataDir, loader, ZalveLioBungee.VERSION);
                    // Templates are read again after validation so the reply uses what is on disk
                    // when it finishes.
                    GateTelemetryConfig.MessageTemplates latest = GateTelemetryReporter.loadCommandMessages(dataDir, loader);
                    sendLines(sender, GateTelemetryReporter.formatCommandLines(view, latest));
                });
                return;
            }
            sendLines(sender, GateTelemetryReporter.formatHelpLines(messages));
            return;
        }
        sendLines(sender, GateTelemetryReporter.formatHelpLines(messages));
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // Senders without the node get no suggestions.
        if (!sender.hasPermission("zalvelio.telemetry")) {
            return Collections.emptyList();
        }
        return GateTelemetryReporter.tabComplete(args);
    }

    private static void sendLines(CommandSender sender, List<String> lines) {
        for (String line : lines) {
            sender.sendMessage(TextComponent.fromLegacy(line));
        }
    }
}

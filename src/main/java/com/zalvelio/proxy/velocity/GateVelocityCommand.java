/*
 * Implements the Velocity `crafters` command for telemetry. `telemetry status` prints the current
 * state, `telemetry validate` replies at once and then validates on a scheduler task, and anything
 * else prints help. Messages are loaded from the data folder on every call. Each line is turned
 * into an Adventure component by the legacy section-sign serializer before sending.
 */
package com.zalvelio.proxy.velocity;

import com.zalvelio.plugin.natives.GateTelemetryConfig;
import com.zalvelio.plugin.natives.GateTelemetryReporter;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class GateVelocityCommand implements SimpleCommand {

    /**
     * Parses `§` colour codes, including hex colours written in the repeated-character `§x` form,
     * so the legacy strings the reporter formats render as components.
     */
    private static final LegacyComponentSerializer SECTION_SERIALIZER = LegacyComponentSerializer.builder()
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .character('§')
            .build();

    private final ZalveLioVelocity plugin;
    private final ProxyServer server;
    private final Path dataDirectory;

    GateVelocityCommand(ZalveLioVelocity plugin, ProxyServer server, Path dataDirectory) {
        this.plugin = plugin;
        this.server = server;
        this.dataDirectory = dataDirectory;
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        // Velocity checks this before execute runs, and suggest calls it directly; a source
        // without the node can neither run the command nor get suggestions.
        return invocation.source().hasPermission("zalvelio.telemetry");
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();
        ClassLoader loader = plugin.getClass().getClassLoader();
        GateTelemetryConfig.MessageTemplates messages = GateTelemetryReporter.loadCommandMessages(dataDirectory, loader);
        if (args.length >= 2 && "telemetry".equalsIgnoreCase(args[0])) {
            // Lowercasing with the root locale keeps matching independent of the default locale;
            // `telemetry Status` and `TELEMETRY status` both reach the status branch.
            String sub = args[1].toLowerCase(Locale.ROOT);
            if ("status".equals(sub)) {
                sendLines(source, GateTelemetryReporter.formatCommandLines(GateTelemetryReporter.currentStatus(), messages));
                return;
            }
            if ("validate".equals(sub)) {
                source.sendMessage(SECTION_SERIALIZER.deserialize(
                        GateTelemetryReporter.formatSingleMessage(messages.validating(), messages)));
                // Built with no delay or repeat, the task runs once on the proxy scheduler rather
                // than on the thread handling the command.
                server.getScheduler()
                        .buildTask(plugin, () -> {
                            GateTelemetryReporter.TelemetryView view =
                                    GateTelemetryReporter.validateNow(dataDirectory, loader, ZalveLioVelocity.VERSION);
                            // Reloaded after validation so the reply uses the templates present
                            // when it completes.
                            GateTelemetryConfig.MessageTemplates latest =
                                    GateTelemetryReporter.loadCommandMessages(dataDirectory, loader);
                            sendLines(source, GateTelemetryReporter.formatCommandLines(view, latest));
                        })
                        .schedule();
                return;
            }
            sendLines(source, GateTelemetryReporter.formatHelpLines(messages));
            return;
        }
        // Fewer than two arguments, or a first word other than telemetry, gets the help text.
        sendLines(source, GateTelemetryReporter.formatHelpLines(messages));
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        if (!hasPermission(invocation)) {
            return Collections.emptyList();
        }
        return GateTelemetryReporter.tabComplete(invocation.arguments());
    }

    private static void sendLines(CommandSource source, List<String> lines) {
        for (String line : lines) {
            source.sendMessage(SECTION_SERIALIZER.deserialize(line));
        }
    }
}

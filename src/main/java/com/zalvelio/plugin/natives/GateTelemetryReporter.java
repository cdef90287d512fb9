/*
 * The Java side of the core's telemetry, shared by the three entry classes and their crafters
 * commands: it reads config.yml (merged under the jar's copy by the core), hands the settings to
 * NativeGate.configureTelemetry, turns the core's status lines into a view, drains the core's
 * queued notices into a log sink and formats the command's lines from its messages file. With no
 * core loaded, the views say offline and no native method is called.
 */
package com.zalvelio.plugin.natives;

import com.zalvelio.api.GateVersions;
import com.zalvelio.plugin.StartupLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Telemetry configuration, status and command output. */
public final class GateTelemetryReporter {

    private static final String CONFIG = "config.yml";
    private static final String MESSAGES = "command-messages.yml";

    private GateTelemetryReporter() {
        throw new AssertionError("No instances.");
    }

    /** Where the core's notices go, by level. */
    public interface LogSink {
        void info(String message);

        void warn(String message);

        void debug(String message);
    }

    /**
     * What the crafters command shows: the core's status fields in order, the validation result
     * (null unless validated), or offline when no core is loaded.
     */
    public record TelemetryView(boolean offline, Map<String, String> fields, String validation) {

        static TelemetryView offlineView() {
            return new TelemetryView(true, Map.of(), null);
        }

        /** Reads the core's key=value lines; a validation line becomes the validation result. */
        static TelemetryView parse(String lines) {
            Map<String, String> fields = new LinkedHashMap<>();
            String validation = null;
            for (String line : lines.split("\n")) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim();
                String value = line.substring(equals + 1).trim();
                if ("validation".equals(key)) {
                    validation = value;
                } else {
                    fields.put(key, value);
                }
            }
            return new TelemetryView(false, Collections.unmodifiableMap(fields), validation);
        }
    }

    /** Hands every queued core notice to the sink method of its level. */
    public static void drainPendingNotices(LogSink sink) {
        String notice;
        while ((notice = NativeGate.pollTelemetryNotice()) != null) {
            int space = notice.indexOf(' ');
            String level = space < 0 ? notice : notice.substring(0, space);
            String text = space < 0 ? "" : notice.substring(space + 1);
            switch (level) {
                case "WARN" -> sink.warn(text);
                case "DEBUG" -> sink.debug(text);
                default -> sink.info(text);
            }
        }
    }

    /**
     * Reads config.yml in dataDir (written from the jar's copy when absent), merged under the jar's
     * copy so that a missing key takes its default, and configures the core's telemetry with it.
     */
    public static void reloadAndConfigure(Path dataDir, ClassLoader loader, String version) {
        String defaults = resource(loader, CONFIG);
        String merged = NativeGate.mergeYaml(defaults, readOrCreate(dataDir.resolve(CONFIG), defaults));
        GateTelemetryConfig config = GateTelemetryConfig.from(new Yaml().load(merged));
        NativeGate.configureTelemetry(config.enabled(), config.sampleRate(), config.endpoint(), config.apiKey(),
                config.serverId(), config.debug(), GateVersions.CORE_NAME + " " + version, false,
                branding(loader), config.bundle(), merged);
    }

    /** The core's telemetry status now, or the offline view. */
    public static TelemetryView currentStatus() {
        return NativeGate.isLoaded() ? TelemetryView.parse(NativeGate.getTelemetryStatus()) : TelemetryView.offlineView();
    }

    /** Re-reads the configuration and has the core validate it, or the offline view. */
    public static TelemetryView validateNow(Path dataDir, ClassLoader loader, String version) {
        if (!NativeGate.isLoaded()) {
            return TelemetryView.offlineView();
        }
        reloadAndConfigure(dataDir, loader, version);
        return TelemetryView.parse(NativeGate.validateTelemetry());
    }

    /** Tells the core that the plug-in is shutting down, when a core is loaded. */
    public static void notifyShutdown() {
        if (NativeGate.isLoaded()) {
            NativeGate.shutdownTelemetry();
        }
    }

    /**
     * The command's texts from the messages file in dataDir (written from the jar's copy when
     * absent), read on every call; a key missing from the file takes the jar's text.
     */
    public static GateTelemetryConfig.MessageTemplates loadCommandMessages(Path dataDir, ClassLoader loader) {
        String defaults = resource(loader, MESSAGES);
        Yaml yaml = new Yaml();
        Map<?, ?> file = yaml.load(readOrCreate(dataDir.resolve(MESSAGES), defaults));
        return GateTelemetryConfig.MessageTemplates.from(file, yaml.load(defaults));
    }

    /** One line behind the messages' prefix, & codes turned into § codes. */
    public static String formatSingleMessage(String template, GateTelemetryConfig.MessageTemplates messages) {
        return StartupLog.toSection(messages.prefix() + template);
    }

    /** The status lines: every field of the view, then the validation result when there is one. */
    public static List<String> formatCommandLines(TelemetryView view, GateTelemetryConfig.MessageTemplates messages) {
        List<String> lines = new ArrayList<>();
        lines.add(formatSingleMessage(messages.statusHeader(), messages));
        if (view.offline()) {
            lines.add(formatSingleMessage(messages.offline(), messages));
            return lines;
        }
        view.fields().forEach((key, value) -> lines.add(formatSingleMessage(
                messages.statusLine().replace("%key%", key).replace("%value%", value), messages)));
        if (view.validation() != null) {
            lines.add(formatSingleMessage("ok".equals(view.validation()) ? messages.validationOk()
                    : messages.validationFailed().replace("%reason%", view.validation()), messages));
        }
        return lines;
    }

    /** The help lines. */
    public static List<String> formatHelpLines(GateTelemetryConfig.MessageTemplates messages) {
        return messages.help().stream().map(line -> formatSingleMessage(line, messages)).toList();
    }

    /** "telemetry" for the first word, then "status" and "validate", filtered by what was typed. */
    public static List<String> tabComplete(String[] args) {
        List<String> options;
        if (args.length <= 1) {
            options = List.of("telemetry");
        } else if (args.length == 2 && "telemetry".equalsIgnoreCase(args[0])) {
            options = List.of("status", "validate");
        } else {
            return List.of();
        }
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.startsWith(typed)).toList();
    }

    /** The host's name, from the API types that the loader can see. */
    private static String branding(ClassLoader loader) {
        for (String[] candidate : new String[][] {
                {"org.bukkit.Bukkit", "bukkit"},
                {"net.md_5.bungee.api.ProxyServer", "bungeecord"},
                {"com.velocitypowered.api.proxy.ProxyServer", "velocity"}}) {
            try {
                Class.forName(candidate[0], false, loader);
                return candidate[1];
            } catch (ClassNotFoundException absent) {
                // Not this host.
            }
        }
        return "unknown";
    }

    private static String resource(ClassLoader loader, String name) {
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException(name + " is missing from the plugin JAR");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** The file's text, written first from {@code defaults} when it does not exist. */
    private static String readOrCreate(Path file, String defaults) {
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, defaults);
            }
            return Files.readString(file);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}

/*
 * The telemetry settings read from the merged config.yml, and the texts of the crafters command
 * read from its messages file. Both are plain values; GateTelemetryReporter reads the files.
 */
package com.zalvelio.plugin.natives;

import java.util.List;
import java.util.Map;

/**
 * The {@code telemetry} section of config.yml.
 *
 * @param enabled    whether reports are sent
 * @param endpoint   the http URL reports go to
 * @param apiKey     the bearer key sent with each report
 * @param serverId   this server's id in the reports
 * @param sampleRate the share of samples sent, 0 to 100
 * @param debug      whether the core queues debug notices
 * @param bundle     whether a report carries the configuration
 */
public record GateTelemetryConfig(boolean enabled, String endpoint, String apiKey, String serverId,
                                  int sampleRate, boolean debug, boolean bundle) {

    /** Reads the settings from a parsed config.yml; a missing key reads as off, empty or 0. */
    static GateTelemetryConfig from(Map<?, ?> root) {
        Map<?, ?> section = root != null && root.get("telemetry") instanceof Map<?, ?> map ? map : Map.of();
        Object rate = section.get("sample-rate");
        return new GateTelemetryConfig(
                Boolean.TRUE.equals(section.get("enabled")),
                text(section, "endpoint"),
                text(section, "api-key"),
                text(section, "server-id"),
                rate instanceof Number number ? number.intValue() : 0,
                Boolean.TRUE.equals(section.get("debug")),
                Boolean.TRUE.equals(section.get("bundle-config")));
    }

    private static String text(Map<?, ?> section, String key) {
        Object value = section.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * The crafters command's texts, with & colour codes; {@code statusLine} holds {@code %key%} and
     * {@code %value%}, {@code validationFailed} holds {@code %reason%}.
     */
    public record MessageTemplates(String prefix, String noPermission, String validating, String offline,
                                   String statusHeader, String statusLine, String validationOk,
                                   String validationFailed, List<String> help) {

        /** Reads the texts from a parsed messages file, each missing key taken from {@code defaults}. */
        static MessageTemplates from(Map<?, ?> file, Map<?, ?> defaults) {
            return new MessageTemplates(
                    pick(file, defaults, "prefix").toString(),
                    pick(file, defaults, "no-permission").toString(),
                    pick(file, defaults, "validating").toString(),
                    pick(file, defaults, "offline").toString(),
                    pick(file, defaults, "status-header").toString(),
                    pick(file, defaults, "status-line").toString(),
                    pick(file, defaults, "validation-ok").toString(),
                    pick(file, defaults, "validation-failed").toString(),
                    ((List<?>) pick(file, defaults, "help")).stream().map(String::valueOf).toList());
        }

        private static Object pick(Map<?, ?> file, Map<?, ?> defaults, String key) {
            Object value = file == null ? null : file.get(key);
            return value != null ? value : defaults.get(key);
        }
    }
}

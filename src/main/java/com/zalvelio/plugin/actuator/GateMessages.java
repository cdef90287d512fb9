package com.zalvelio.plugin.actuator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Message text for {@code NOTICE} effects, loaded once from the JAR resource
 * ({@code gate-messages.yml}).
 *
 * <p>Each value is a legacy {@code &} format string, deserialised through
 * {@link LegacyComponentSerializer#legacyAmpersand()}. The {@code prefix} key
 * is rendered in front of every message rendered with the branded methods.
 *
 * <p>Missing resource or key degrades to a visible marker (the raw key in
 * yellow), never an exception.
 */
public final class GateMessages {
  private static final String RESOURCE = "gate-messages.yml";

  /** Used when the resource is unreadable or sets no prefix. */
  private static final String DEFAULT_PREFIX = "&7[&bZalveLio&7] &r";

  private static final LegacyComponentSerializer SERIALIZER =
      LegacyComponentSerializer.legacyAmpersand();

  private final YamlConfiguration file;
  private final String prefix;

  private GateMessages(YamlConfiguration file, String prefix) {
    this.file = file;
    this.prefix = prefix;
  }

  /**
   * Loads messages from the plugin JAR. A broken resource never throws:
   * it is logged and message keys are shown raw.
   */
  public static GateMessages load(ClassLoader loader, Logger logger) {
    YamlConfiguration yaml = new YamlConfiguration();
    String prefix = DEFAULT_PREFIX;
    try (InputStream jar = loader.getResourceAsStream(RESOURCE)) {
      if (jar == null) {
        logger.warning(PREFIX_LOG
            + "gate-messages.yml is missing from the JAR; message keys"
            + " will be shown raw.");
      } else {
        yaml.load(new InputStreamReader(jar, StandardCharsets.UTF_8));
        String configured = yaml.getString("prefix");
        if (configured != null && !configured.isBlank()) {
          prefix = configured;
        }
      }
    } catch (IOException | InvalidConfigurationException | RuntimeException failure) {
      logger.log(
          Level.WARNING,
          PREFIX_LOG + "Could not read gate-messages.yml; message keys"
              + " will be shown raw.",
          failure);
    }
    return new GateMessages(yaml, prefix);
  }

  /** Renders a key behind the configured {@code prefix}. */
  public Component render(String key) {
    return SERIALIZER.deserialize(prefix + raw(key));
  }

  /**
   * {@link #render(String)} with placeholder substitution; placeholders are
   * given as alternating token and value.
   */
  public Component render(String key, String... placeholders) {
    return SERIALIZER.deserialize(prefix + fill(raw(key), placeholders));
  }

  /** Renders a key without the prefix, with placeholder substitution. */
  public Component renderBare(String key, String... placeholders) {
    return SERIALIZER.deserialize(fill(raw(key), placeholders));
  }

  private static String fill(String text, String... placeholders) {
    for (int index = 0; index + 1 < placeholders.length; index += 2) {
      String value = placeholders[index + 1];
      text = text.replace(placeholders[index], value == null ? "" : value);
    }
    return text;
  }

  /** The raw legacy-format string for a key, or the visible marker. */
  public String raw(String key) {
    Objects.requireNonNull(key, "key");
    String message = file.getString(key);
    return message != null && !message.isBlank() ? message : "&e" + key;
  }

  private static final String PREFIX_LOG = "[ZalveLio] ";
}

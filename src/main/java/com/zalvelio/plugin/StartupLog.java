package com.zalvelio.plugin;

import java.util.function.Consumer;

/**
 * The enable-time startup banner: a boxed block of lines written with legacy
 * {@code &} colour codes.
 *
 * <p>The bar glyph ({@code |}) is always dark grey and the brand row is gold
 * and yellow. Example:
 *
 * <pre>
 * &8+----------------------------------------------------------------------+
 * &8| &6&lZalveLio &e&lv1.0.0
 * &8| &7Config      &8> &rFiles loaded
 * &8| &7Ready       &8> &r&a0.07s
 * &8+----------------------------------------------------------------------+
 * </pre>
 *
 * <p>Labels are padded to one column, so values always start at the same x.
 * Two sinks: {@link #colored} translates the codes to § codes, {@link #plain}
 * strips them.
 */
public final class StartupLog {
  private static final String RULE = "&8+" + "-".repeat(68) + "+";
  private static final int LABEL_WIDTH = 12;

  /** Sink for one finished line. */
  private final Consumer<String> sink;

  private StartupLog(Consumer<String> sink) {
    this.sink = sink;
  }

  /** Ampersand codes translated to § codes as emitted. */
  public static StartupLog colored(Consumer<String> sink) {
    return new StartupLog((String line) -> sink.accept(toSection(line)));
  }

  /** Ampersand codes stripped. */
  public static StartupLog plain(Consumer<String> sink) {
    return new StartupLog((String line) -> sink.accept(strip(line)));
  }

  /** The bare box edge. */
  public void rule() {
    sink.accept(RULE);
  }

  /** The header row: {@code | Name vX.Y.Z}. */
  public void brand(String name, String version) {
    sink.accept("&8| &6&l" + name + " &e&lv" + version);
  }

  /** A headline line (grey): one sentence above the fields. */
  public void tagline(String text) {
    sink.accept("&8| &7" + text);
  }

  /** A grey padded key, a separator, then the value in its own colours. */
  public void field(String label, String value) {
    sink.accept("&8| &7" + pad(label) + "&8> &r" + value);
  }

  /** A free annotation line (grey), for facts that are not key/value. */
  public void note(String text) {
    sink.accept("&8| &7" + text);
  }

  /** The green ready row and the closing rule. */
  public void ready(String seconds) {
    field("Ready", "&a" + seconds);
    rule();
  }

  /** Right-pads the label with spaces to {@link #LABEL_WIDTH}. */
  private static String pad(String label) {
    StringBuilder padded = new StringBuilder(label);
    while (padded.length() < LABEL_WIDTH) {
      padded.append(' ');
    }
    return padded.toString();
  }

  /** The § conversion; a {@code &} not followed by a legacy code char stays
   * literal. */
  public static String toSection(String line) {
    StringBuilder out = new StringBuilder(line.length());
    for (int i = 0; i < line.length(); i++) {
      char current = line.charAt(i);
      if (current == '&' && i + 1 < line.length() && isCode(line.charAt(i + 1))) {
        out.append('\u00A7').append(Character.toLowerCase(line.charAt(++i)));
      } else {
        out.append(current);
      }
    }
    return out.toString();
  }

  /** The plain form: the same codes, removed. */
  static String strip(String line) {
    StringBuilder out = new StringBuilder(line.length());
    for (int i = 0; i < line.length(); i++) {
      char current = line.charAt(i);
      if (current == '&' && i + 1 < line.length() && isCode(line.charAt(i + 1))) {
        i++;
      } else {
        out.append(current);
      }
    }
    return out.toString();
  }

  private static boolean isCode(char candidate) {
    return "0123456789abcdefklmnor".indexOf(Character.toLowerCase(candidate)) >= 0;
  }
}

/*
 * Static helpers that prepend PREFIX and a severity marker ([!], [x] or [debug]) to a line and
 * hand it to the given java.util.logging Logger, optionally together with a throwable.
 */
package com.zalvelio.plugin;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Console logging with a constant brand prefix, so ZalveLio's lines stand apart from the
 * assortment of plugins sharing the console.
 */
public final class GateConsole {

    /** Every line carries this prefix. */
    public static final String PREFIX = "[ZalveLio] ";

    private GateConsole() {
    }

    /** Informational line. */
    public static void info(Logger log, String message) {
        log.info(PREFIX + message);
    }

    /** Warning line. */
    public static void warn(Logger log, String message) {
        log.warning(PREFIX + "[!] " + message);
    }

    /** As {@link #warn(Logger, String)} but also logs the cause. */
    public static void warn(Logger log, String message, Throwable cause) {
        // Passing the cause through log(Level, String, Throwable) lets the logger print its stack
        // trace after the message.
        log.log(Level.WARNING, PREFIX + "[!] " + message, cause);
    }

    /** Error line. */
    public static void error(Logger log, String message) {
        log.severe(PREFIX + "[x] " + message);
    }

    /** As {@link #error(Logger, String)} but also logs the cause. */
    public static void error(Logger log, String message, Throwable cause) {
        log.log(Level.SEVERE, PREFIX + "[x] " + message, cause);
    }

    /** Debug-level diagnostics. */
    public static void debug(Logger log, String message) {
        // FINE is below the default INFO level, so these lines appear only when the logger level
        // is lowered.
        log.fine(PREFIX + "[debug] " + message);
    }
}

package com.zalvelio.plugin.natives;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.logging.Logger;

/** JNI entry surface of the native core. */
public final class NativeGate {

    /**
     * Volatile, so a load done on one thread is visible to isLoaded on every other thread without
     * locking.
     */
    private static volatile boolean loaded;

    private NativeGate() {
        throw new AssertionError("No instances.");
    }

    /**
     * Loads the library once. Subsequent calls are ignored once a load has succeeded.
     */
    public static void load(final Path library) {
        // This is a plain check followed by a later set, not an atomic claim.
        if (loaded) {
            return;
        }
        // System.load needs an absolute path, hence toAbsolutePath. A failure is thrown as an
        // Error such as UnsatisfiedLinkError, which skips the flag assignment below.
        System.load(library.toAbsolutePath().toString());
        loaded = true;
    }

    /** Loads quietly, reporting failure through the log rather than throwing. */
    public static boolean loadQuietly(final Path library, final Logger logger) {
        // Failures go to the logger at SEVERE level through the sink overload.
        return loadQuietly(library, logger::severe);
    }

    /** Loads quietly, reporting failure through a sink. */
    public static boolean loadQuietly(final Path library, final Consumer<String> error) {
        // Throwable is caught because library load failures arrive as Errors, not Exceptions. The
        // sink gets the path and the failure's text, and the caller gets false instead of an
        // exception.
        try {
            load(library);
            return true;
        } catch (final Throwable failure) {
            error.accept("Failed to load native library " + library + ": " + failure);
            return false;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Like every native method here, calling this before a successful load throws
     * UnsatisfiedLinkError.
     */
    public static native String ping();

    public static native int protocolVersion();

    public static native void configureTelemetry(boolean enabled,
                                                 int sampleRatePercent,
                                                 String endpoint,
                                                 String apiKey,
                                                 String serverId,
                                                 boolean debug,
                                                 String pluginName,
                                                 boolean onlineMode,
                                                 String serverBranding,
                                                 boolean bundleEnabled,
                                                 String configYaml);

    /**
     * Records the number of players online now; a share of these samples, by the configured sample
     * rate, goes out as telemetry reports.
     */
    public static native void updateTelemetrySample(int onlinePlayers);

    public static native void reportPluginTelemetry(String platform,
                                                    boolean rpgLoaded,
                                                    boolean townsLoaded,
                                                    String rpgPluginName);

    public static native String pollTelemetryNotice();

    public static native String getTelemetryStatus();

    public static native String validateTelemetry();

    /**
     * Takes no arguments and returns nothing.
     */
    public static native void shutdownTelemetry();

    /** Runs one envelope through the core. The return value is a GateDecision wire buffer. */
    public static native byte[] process(byte[] envelope);

    /**
     * Merges an overlay YAML document over a base document and returns the merged YAML.
     */
    public static native String mergeYaml(String base, String overlay);
}

/*
 * Starts the BungeeCord side of the bus. On enable it checks the platform, extracts and loads the
 * native library, and goes no further unless the library reports protocol 1. Only then does it
 * build the transport and bridge, bind them to each other and start telemetry. It then registers
 * the command, the message listener and the bus channel before announcing the version and printing
 * a startup banner. Any early return or IOException leaves the plugin offline with no gate. On
 * disable it stops the telemetry task, tells the reporter about the shutdown and releases the
 * channel.
 */
package com.zalvelio.proxy.bungee;

import com.zalvelio.api.GatePlatform;
import com.zalvelio.api.wire.GateWire;
import com.zalvelio.plugin.GateConsole;
import com.zalvelio.plugin.StartupLog;
import com.zalvelio.plugin.natives.GateTelemetryReporter;
import com.zalvelio.plugin.natives.NativeGate;
import com.zalvelio.plugin.natives.NativeLoader;
import com.zalvelio.proxy.ProxyGate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

/**
 * ZalveLio - BungeeCord plugin entry point. The proxy-host build: it registers the
 * `zalvelio:bus` channel and runs one {@code ProxyGate} bridge.
 */
public final class ZalveLioBungee extends Plugin {

    /** The ZalveLio release this build ships. */
    public static final String VERSION = "1.8";

    private ProxyGate gate;
    private BungeeTransport transport;
    /**
     * Repeating telemetry job, kept so onDisable can cancel it.
     */
    private ScheduledTask telemetryTask;

    @Override
    public void onEnable() {
        GatePlatform platform = GatePlatform.current();
        if (!platform.isSupported()) {
            GateConsole.error(
                    getLogger(),
                    "No native binary is packaged for " + System.getProperty("os.name") + " / " + System.getProperty("os.arch") + " (the arch must be x86_64 or aarch64). ZalveLio stays offline.");
            return;
        }
        try {
            Path library = NativeLoader.extract(
                    getDataFolder().toPath(),
                    platform,
                    getClass().getClassLoader(),
                    getLogger()::fine,
                    getLogger()::warning);
            // A false result ends startup here without a further message from this method.
            if (!NativeGate.loadQuietly(library, getLogger())) {
                return;
            }
            int protocol = NativeGate.protocolVersion();
            // The Java side and the native core must speak the same protocol; any other version,
            // say 2, stops startup before a bridge exists.
            if (protocol != GateWire.VERSION) {
                GateConsole.error(
                        getLogger(),
                        "Protocol mismatch: the binary speaks v" + protocol + " but this plugin expects v1. The JAR and the native library have to ship together.");
                return;
            }

            transport = new BungeeTransport(this);
            gate = new ProxyGate(log(), transport);
            // The transport and gate refer to each other, so the gate is bound as soon as both
            // exist. This happens before the listener is registered further down, so no bus frame
            // can arrive while the transport has no gate.
            transport.bind(gate);

            GateTelemetryReporter.reloadAndConfigure(
                    getDataFolder().toPath(), getClass().getClassLoader(), VERSION);
            // Seeds the telemetry sample with the current player count so a value exists before
            // the first scheduled refresh.
            NativeGate.updateTelemetrySample(getProxy().getOnlineCount());
            GateTelemetryReporter.LogSink telemetrySink = telemetrySink();
            // Starting 10 seconds after enable and then every 10 seconds, refreshes the
            // player-count sample and hands any queued telemetry notices to the log sink.
            telemetryTask = getProxy().getScheduler().schedule(this, () -> {
                NativeGate.updateTelemetrySample(getProxy().getOnlineCount());
                GateTelemetryReporter.drainPendingNotices(telemetrySink);
            }, 10L, 10L, TimeUnit.SECONDS);

            getProxy().getPluginManager().registerCommand(this, new GateBungeeCommand(this));
            getProxy().getPluginManager().registerListener(this, transport);
            getProxy().registerChannel("zalvelio:bus");
            gate.announce(VERSION);

            StartupLog log = StartupLog.plain(getLogger()::info);
            log.rule();
            log.brand("ZALVELIO", VERSION);
            log.tagline("Native Rust core and proxy bus for the Crafters suite");
            log.rule();
            log.field("Platform", platform.id() + " | Java " + System.getProperty("java.version"));
            log.field("Core", NativeGate.ping());
            log.field("Protocol", protocol + " | bus 1");
            log.field("Library", library.toString());
            log.field("Mode", "Proxy host - CraftersStaff runs here, one Gate per backend");
            log.rule();
        } catch (IOException | UncheckedIOException failure) {
            // A failure after the bridge was built, such as an unreadable config.yml, leaves no gate.
            gate = null;
            transport = null;
            GateConsole.error(getLogger(), "Could not prepare the native core: " + failure.getMessage());
        }
    }

    @Override
    public void onDisable() {
        if (telemetryTask != null) {
            telemetryTask.cancel();
            telemetryTask = null;
        }
        GateTelemetryReporter.notifyShutdown();
        // A non-null transport means startup got past the native and protocol checks; only in that
        // case is the channel released.
        if (transport != null) {
            getProxy().unregisterChannel("zalvelio:bus");
        }
        GateConsole.info(getLogger(), "Disabled - the proxy bus is released.");
    }

    /** The running proxy bridge, or null while offline. */
    public ProxyGate gate() {
        return gate;
    }

    private GateTelemetryReporter.LogSink telemetrySink() {
        return new GateTelemetryReporter.LogSink() {
            @Override
            public void info(String message) {
                getLogger().info(message);
            }

            @Override
            public void warn(String message) {
                // Warnings get a marker, and debug lines go to the fine level, so they only show
                // when that level is enabled for this logger.
                getLogger().warning("[!] " + message);
            }

            @Override
            public void debug(String message) {
                getLogger().fine("[debug] " + message);
            }
        };
    }

    private ProxyGate.Log log() {
        return new ProxyGate.Log() {
            @Override
            public void info(String message) {
                getLogger().info(message);
            }

            @Override
            public void warn(String message, Throwable error) {
                // The stack trace is logged only when an error is supplied.
                if (error == null) {
                    getLogger().warning(message);
                } else {
                    getLogger().log(Level.WARNING, message, error);
                }
            }
        };
    }
}

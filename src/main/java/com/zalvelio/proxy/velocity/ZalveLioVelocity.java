/*
 * Starts the Velocity side of the bus when the proxy initialises. It checks the platform, extracts
 * and loads the native library, and stops unless the library reports protocol 1. It then creates
 * and binds the transport and bridge and starts the 10-second telemetry task. Next it registers
 * the `crafters` command, the transport's event handlers and the bus channel, announces the
 * version and logs a startup banner. Failure at any step, including an IOException, leaves the
 * plugin with no gate. Proxy shutdown cancels the task, notifies the telemetry reporter and
 * unregisters the channel.
 */
package com.zalvelio.proxy.velocity;

import com.zalvelio.api.GatePlatform;
import com.zalvelio.api.wire.GateWire;
import com.zalvelio.plugin.StartupLog;
import com.zalvelio.plugin.natives.GateTelemetryReporter;
import com.zalvelio.plugin.natives.NativeGate;
import com.zalvelio.plugin.natives.NativeLoader;
import com.zalvelio.proxy.ProxyGate;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;

/**
 * ZalveLio - Velocity plugin entry point. The proxy-host build: it registers the
 * `zalvelio:bus` channel and runs one {@link ProxyGate} bridge.
 */
@Plugin(
        id = "zalvelio",
        name = "ZalveLio",
        version = "1.8",
        description =
                "Native Rust core and proxy bus for the Crafters satellite plugins - Example Studio intellectual property",
        authors = {"Example Studio"},
        url = "https://plugins.example/")
public final class ZalveLioVelocity {

    /** The ZalveLio release this build ships. */
    public static final String VERSION = "1.8";

    // Added to the lines this class logs itself; lines written through the bridge log in log() go
    // out without it.
    private static final String PREFIX = "[ZalveLio] ";

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    private ProxyGate gate;
    private VelocityTransport transport;
    // Handle to the repeating telemetry job, cancelled and cleared on shutdown.
    private ScheduledTask telemetryTask;

    // Velocity's injector supplies the proxy, this plugin's logger and its data folder; nothing
    // else is set up until the initialise event.
    @Inject
    public ZalveLioVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        GatePlatform platform = GatePlatform.current();
        if (!platform.isSupported()) {
            logger.error(PREFIX + "[x] No native binary is packaged for " + System.getProperty("os.name") + " / " + System.getProperty("os.arch") + " (the arch must be x86_64 or aarch64). ZalveLio stays offline.");
            return;
        }
        try {
            // Extraction messages are routed to info and warnings to warn.
            Path library = NativeLoader.extract(dataDirectory, platform, getClass().getClassLoader(), logger::info,
                    logger::warn);
            // A false result ends startup without another message from here.
            if (!NativeGate.loadQuietly(library, logger::error)) {
                return;
            }
            int protocol = NativeGate.protocolVersion();
            // Only protocol 1 is accepted; a library reporting, say, 2 leaves the plugin offline
            // before anything is registered.
            if (protocol != GateWire.VERSION) {
                logger.error(PREFIX + "[x] Protocol mismatch: the binary speaks v" + protocol + " but this plugin expects v1. The JAR and the native library have to ship together.");
                return;
            }

            transport = new VelocityTransport(server, logger);
            gate = new ProxyGate(log(), transport);
            // Binding before the transport is registered with the event manager means every bus
            // frame finds a gate.
            transport.bind(gate);

            GateTelemetryReporter.reloadAndConfigure(dataDirectory, getClass().getClassLoader(), VERSION);
            NativeGate.updateTelemetrySample(server.getPlayerCount());
            GateTelemetryReporter.LogSink telemetrySink = telemetrySink();
            // Runs first after 10 seconds and then every 10 seconds: it refreshes the player-count
            // sample and hands queued notices to the sink.
            telemetryTask = server.getScheduler()
                    .buildTask(this, () -> {
                        NativeGate.updateTelemetrySample(server.getPlayerCount());
                        GateTelemetryReporter.drainPendingNotices(telemetrySink);
                    })
                    .delay(Duration.ofSeconds(10))
                    .repeat(Duration.ofSeconds(10))
                    .schedule();

            // The command is registered under the `crafters` alias with this plugin as its owner.
            CommandMeta commandMeta = server.getCommandManager()
                    .metaBuilder("crafters")
                    .plugin(this)
                    .build();
            server.getCommandManager().register(commandMeta, new GateVelocityCommand(this, server, dataDirectory));
            server.getEventManager().register(this, transport);
            // Uses the same identifier constant the transport filters on, so registration and
            // filtering agree on the channel.
            server.getChannelRegistrar().register(VelocityTransport.CHANNEL);
            gate.announce(VERSION);

            StartupLog log = StartupLog.plain(logger::info);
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
            logger.error(PREFIX + "[x] Could not prepare the native core: " + failure.getMessage());
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (telemetryTask != null) {
            telemetryTask.cancel();
            telemetryTask = null;
        }
        GateTelemetryReporter.notifyShutdown();
        // transport is set only after the native and protocol checks pass, so shutdown after a
        // failed start does not touch the channel registrar.
        if (transport != null) {
            server.getChannelRegistrar().unregister(VelocityTransport.CHANNEL);
        }
        logger.info(PREFIX + "Disabled - the proxy bus is released.");
    }

    /** The running proxy bridge, or null while offline. */
    public ProxyGate gate() {
        return gate;
    }

    /** The bus channel identifier. */
    public String channelId() {
        // Returns the same id that VelocityTransport.CHANNEL is built from.
        return "zalvelio:bus";
    }

    private GateTelemetryReporter.LogSink telemetrySink() {
        return new GateTelemetryReporter.LogSink() {
            @Override
            public void info(String message) {
                logger.info(PREFIX + message);
            }

            @Override
            public void warn(String message) {
                // After the prefix, warnings are marked with [!] and debug lines with [debug].
                logger.warn(PREFIX + "[!] " + message);
            }

            @Override
            public void debug(String message) {
                logger.debug(PREFIX + "[debug] " + message);
            }
        };
    }

    private ProxyGate.Log log() {
        return new ProxyGate.Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void warn(String message, Throwable error) {
                // The throwable overload is used only when an error is given, so its stack trace
                // is logged.
                if (error == null) {
                    logger.warn(message);
                } else {
                    logger.warn(message, error);
                }
            }
        };
    }
}

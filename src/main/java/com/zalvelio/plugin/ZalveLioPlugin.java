/*
 * Bukkit entry point that makes the whole plugin depend on a working native core. onLoad runs
 * every check, and only when all of them pass does it set nativeReady. onEnable reads that flag:
 * when it is false, onEnable registers only /crafters and prints an offline banner. Otherwise it
 * builds a GateActuator, wraps it in one GateRuntime published under two service types, starts a
 * telemetry timer and chooses the bus mode. The actuator field tells onDisable whether the full
 * start happened.
 */
package com.zalvelio.plugin;

import com.zalvelio.api.ZalveLioApi;
import com.zalvelio.api.GatePlatform;
import com.zalvelio.api.GateTransport;
import com.zalvelio.api.wire.GateWire;
import com.zalvelio.plugin.actuator.GateActuator;
import com.zalvelio.plugin.actuator.GateEffectRegistry;
import com.zalvelio.plugin.actuator.GateMessages;
import com.zalvelio.plugin.actuator.GateThreads;
import com.zalvelio.plugin.actuator.effects.NoticeEffectHandler;
import com.zalvelio.plugin.bus.BackendBus;
import com.zalvelio.plugin.bus.BackendObservers;
import com.zalvelio.plugin.bus.StaffCommandBridge;
import com.zalvelio.plugin.natives.GateTelemetryReporter;
import com.zalvelio.plugin.natives.NativeGate;
import com.zalvelio.plugin.natives.NativeLoader;

import java.io.IOException;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ZalveLio on Bukkit-family server software.
 *
 * <p>The lifecycle is deliberately conservative:
 * <ul>
 *   <li>{@link #onLoad()} detects the platform, extracts the matching native library into the plugin
 *       data folder, and loads it. A platform with no bundled binary leaves ZalveLio disabled.</li>
 *   <li>{@link #onEnable()} resolves messages, configures telemetry, attaches the actuator, publishes
 *       the Bukkit services and, unless CraftersStaff is present, installs the proxy bus, the local
 *       observers and the staff-command bridge.</li>
 *   <li>{@link #onDisable()} cancels scheduled tasks, notifies telemetry of the shutdown and logs the
 *       effect counters.</li>
 * </ul>
 */
public final class ZalveLioPlugin extends JavaPlugin {

    /** Plugin version shown in the startup banner and passed to telemetry. */
    public static final String VERSION = "1.8";

    /**
     * Starts as UNSUPPORTED so the field always holds a value; onLoad overwrites it before doing
     * anything else.
     */
    private GatePlatform platform = GatePlatform.UNSUPPORTED;
    /**
     * Becomes true in one place only, after loading, the ping and the protocol comparison have all
     * succeeded; while it is false, onEnable publishes no services.
     */
    private boolean nativeReady;
    /**
     * Stays null unless onEnable gets past the readiness check; onDisable uses null to recognise
     * an offline start.
     */
    private GateActuator actuator;
    private Path library;
    /**
     * Captured when Bukkit constructs the plugin, which happens before onLoad, so the ready time
     * printed by onEnable covers extraction, loading and enabling.
     */
    private final long bootStartedNanos = System.nanoTime();

    @Override
    public void onLoad() {
        platform = GatePlatform.current();
        // Returns before any extraction, leaving nativeReady false and library null.
        if (!platform.isSupported()) {
            GateConsole.error(getLogger(), "No native binary is packaged for "
                + System.getProperty("os.name") + " / " + System.getProperty("os.arch")
                + " (the arch must be x86_64 or aarch64). ZalveLio stays offline.");
            return;
        }
        try {
            // Extraction can throw IOException, which is caught below; that path also leaves
            // nativeReady false.
            library = NativeLoader.extract(getDataFolder().toPath(), platform,
                getClass().getClassLoader(), getLogger());
            // A false result returns with no message from this method.
            if (!NativeGate.loadQuietly(library, getLogger())) {
                return;
            }

            // Prove more than linkage before satellites can discover a Gate API.
            String greeting = NativeGate.ping();
            int protocol = NativeGate.protocolVersion();
            // Exact equality is required: with VERSION set to 1, a core reporting 2 is refused
            // just as one reporting 0 is.
            if (protocol != GateWire.VERSION) {
                GateConsole.error(getLogger(), "Protocol mismatch: the binary speaks v" + protocol
                    + " but this plugin expects v" + GateWire.VERSION
                    + ". The JAR and the native library have to ship together.");
                return;
            }
            nativeReady = true;
            printHandshake(greeting, protocol);
        } catch (IOException failure) {
            GateConsole.error(getLogger(), "Could not prepare the native core.", failure);
        }
    }

    @Override
    public void onEnable() {
        // The config and the /crafters command are set up before the readiness check, so both
        // exist even when the core is offline.
        saveDefaultConfig();
        reloadConfig();
        registerCommands();
        if (!nativeReady) {
            // Never register the public API around a missing native core.
            StartupLog offline = startupLog();
            offline.rule();
            offline.brand("ZALVELIO", VERSION);
            offline.tagline("Native Rust core and proxy bus for the Crafters suite");
            offline.rule();
            offline.field("Status", "&cOFFLINE &7- no usable native core");
            offline.note("Satellites must fall back to their Java path.");
            offline.rule();
            return;
        }

        GateMessages messages = GateMessages.load(getClass().getClassLoader(), getLogger());

        // Configure telemetry from the data folder, then re-read the plugin config.
        GateTelemetryReporter.reloadAndConfigure(
            getDataFolder().toPath(), getClass().getClassLoader(), VERSION);
        reloadConfig();

        // Publish the first and subsequent runtime samples from the server's own thread, and drain
        // pending telemetry notices on that same task.
        NativeGate.updateTelemetrySample(Bukkit.getOnlinePlayers().size());
        GateTelemetryReporter.LogSink telemetrySink = telemetrySink();
        // runTaskTimer runs the body on the server thread, first after 100 ticks and then every
        // 200 ticks; at the nominal 20 ticks per second that is 5 seconds, then every 10 seconds.
        // One sink instance is shared by every run.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            NativeGate.updateTelemetrySample(Bukkit.getOnlinePlayers().size());
            GateTelemetryReporter.drainPendingNotices(telemetrySink);
        }, 100L, 200L);

        GateActuator built = new GateActuator(new GateEffectRegistry(), Bukkit::getPlayer,
            GateThreads.bukkit(this), getLogger());
        // The notice handler is registered before the runtime is published, so it is already
        // counted when the handler total is read. With nothing else registered, the banner shows
        // "1 handler".
        built.registerEffect(new NoticeEffectHandler(messages));
        actuator = built;
        // The single runtime instance is registered under both ZalveLioApi and GateTransport
        // at Normal priority.
        GateRuntime runtime = new GateRuntime(platform, actuator);
        // Publish both roles through one concrete adapter so effect handlers registered with the API
        // share the registry used by the transport.
        getServer().getServicesManager().register(ZalveLioApi.class, runtime, this,
            ServicePriority.Normal);
        getServer().getServicesManager().register(GateTransport.class, runtime, this,
            ServicePriority.Normal);

        // The backend wiring runs after the services are registered. Standalone mode (CraftersStaff
        // present) opens no bus.
        int handlers = actuator.registry().size();
        // The handler total was read before this call, so any handler the bus wiring registers
        // does not appear in the banner.
        String mode = installBus();

        StartupLog log = startupLog();
        log.rule();
        log.field("API", "&aZalveLioApi&7 + &aGateTransport &7published");
        // The plural follows the exact count: 1 prints "handler", while 0 or 2 print "handlers".
        log.field("Effects", "&f" + handlers + "&7 handler" + (handlers == 1 ? "" : "s") + " registered");
        log.field("Mode", mode);
        log.ready(elapsed());
    }

    private String installBus() {
        // The check looks up the plugin by name only and is made once, while enabling.
        if (getServer().getPluginManager().getPlugin("CraftersStaff") != null) {
            // CraftersStaff on this server means local mode without the proxy bus.
            return "&aStandalone &7- CraftersStaff is local, proxy bus off";
        }
        BackendBus bus = BackendBus.install(this, actuator);
        // Local observers feed into the installed bus.
        BackendObservers.install(this, bus);
        // Bridge staff console commands onto the proxy.
        StaffCommandBridge.install(this);
        return "&bNetwork backend &7- effects and menus arrive on the proxy bus";
    }

    @Override
    public void onDisable() {
        // Cancelling first stops the telemetry timer, so no sample or notice drain runs after the
        // shutdown notification.
        Bukkit.getScheduler().cancelTasks(this);
        // Runs unconditionally, including after an offline start.
        GateTelemetryReporter.notifyShutdown();
        // actuator is null exactly when onEnable returned early or never reached the build step,
        // so an offline start prints only the short line.
        if (actuator != null) {
            StartupLog closing = startupLog();
            closing.rule();
            closing.field("Effects", "&f" + actuator.appliedCount() + "&7 applied &8| &f"
                + actuator.skippedCount() + "&7 skipped &8| &f" + actuator.failedCount() + "&7 failed");
            closing.note("&8Disabled - the proxy bus is released.");
            closing.rule();
        } else {
            GateConsole.info(getLogger(), "Disabled.");
        }
    }

    private void registerCommands() {
        // getCommand returns null when the plugin descriptor does not declare the command; in that
        // case nothing is registered and no error is raised.
        PluginCommand crafters = getCommand("crafters");
        if (crafters != null) {
            // One object serves as both executor and tab completer.
            GateBukkitCommand handler = new GateBukkitCommand(this);
            crafters.setExecutor(handler);
            crafters.setTabCompleter(handler);
        }
    }

    /**
     * Unlike GateConsole, these lines carry no brand prefix. Debug output goes to FINE, which the
     * default INFO level hides.
     */
    private GateTelemetryReporter.LogSink telemetrySink() {
        // Routes telemetry notices to the plugin logger.
        return new GateTelemetryReporter.LogSink() {
            @Override
            public void info(String message) {
                getLogger().info(message);
            }

            @Override
            public void warn(String message) {
                getLogger().warning("[!] " + message);
            }

            @Override
            public void debug(String message) {
                getLogger().fine("[debug] " + message);
            }
        };
    }

    private String elapsed() {
        // Integer division truncates: 1,234,999,999 ns since construction prints "1234 ms".
        return (System.nanoTime() - bootStartedNanos) / 1_000_000L + " ms";
    }

    private StartupLog startupLog() {
        // Each call builds a fresh StartupLog whose lines go to the console sender rather than the
        // plugin logger.
        return StartupLog.colored(line -> Bukkit.getConsoleSender().sendMessage(line));
    }

    /** True once the native core is loaded and speaks the expected protocol. */
    public boolean isNativeReady() {
        return nativeReady;
    }

    private void printHandshake(String pingGreeting, int protocol) {
        StartupLog log = startupLog();
        log.rule();
        log.brand("ZALVELIO", VERSION);
        log.tagline("Native Rust core and proxy bus for the Crafters suite");
        log.rule();
        log.field("Platform", "&b" + platform.id() + "&7 | Java "
            + System.getProperty("java.version"));
        log.field("Core", "&a" + pingGreeting);
        log.field("Protocol", "&f" + protocol + "&7 | bus &f1");
        if (library != null) {
            log.field("Library", "&8" + library);
        }
        log.rule();
    }
}

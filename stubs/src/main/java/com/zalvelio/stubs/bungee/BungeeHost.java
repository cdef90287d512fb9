/*
 * Stands in for the BungeeCord proxy program, doing the host's part and no more: the real
 * PluginManager finds, loads and enables the jars in <folder>/plugins by their bungee.yml, runs
 * commands and fires events; this class gives it a console, a logger that records every line it
 * prints, a scheduler, test players and the plug-in channel list.
 */
package com.zalvelio.stubs.bungee;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.zalvelio.stubs.HostConsole;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Overrides the ProxyServer methods the PluginManager and plug-ins use; unlike BungeeCord, it
 * opens no listeners and reads no config.yml, so there are no real connections or backend servers.
 */
public final class BungeeHost extends ProxyServer {

    /** The host's own wording for the translation keys the PluginManager asks for. */
    private static final Map<String, String> TRANSLATIONS = Map.of(
            "no_permission", "\u00A7cYou may not use this command.");

    private final Path folder;
    private final HostConsole output = new HostConsole();
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<UUID, BungeePlayer> players = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    // The console holds every permission and prints what it is sent.
    private final CommandSender console = implement(CommandSender.class, "CONSOLE", Map.of(
            "getName", args -> "CONSOLE",
            "hasPermission", args -> true,
            "getPermissions", args -> List.of(),
            "getGroups", args -> List.of(),
            "sendMessage", args -> {
                output.print(legacy(args));
                return null;
            },
            "sendMessages", args -> {
                List.of((String[]) args[0]).forEach(output::print);
                return null;
            }));
    // The host's configuration as the PluginManager reads it: commands are not logged.
    private final ProxyConfig config = implement(ProxyConfig.class, "config", Map.of("isLogCommands", args -> false));
    private final BungeeScheduler scheduler;
    private final PluginManager pluginManager;
    private boolean started;
    private boolean stopped;

    public BungeeHost(Path folder) {
        this.folder = folder;
        SimpleFormatter formatter = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    output.print("[" + record.getLevel() + "] " + formatter.formatMessage(record), record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        scheduler = new BungeeScheduler(logger);
        pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: BungeeHost <folder>");
            System.exit(2);
        }
        BungeeHost host = new BungeeHost(Path.of(args[0]));
        host.start();
        HostConsole.readStdin(host::console, host::stop);
    }

    /** Becomes the ProxyServer instance and has the real PluginManager load and enable the plug-ins. */
    public synchronized void start() {
        if (started) {
            throw new IllegalStateException("already started");
        }
        started = true;
        ProxyServer.setInstance(this);
        File pluginsDir = getPluginsFolder();
        pluginsDir.mkdirs();
        pluginManager.detectPlugins(pluginsDir);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        logger.info("Done: " + pluginManager.getPlugins().size() + " plug-in(s) enabled.");
    }

    /** Disables every plug-in, cancels its tasks and shuts the scheduler down. */
    @Override
    public synchronized void stop() {
        if (!started || stopped) {
            return;
        }
        stopped = true;
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), failure);
            }
            scheduler.cancel(plugin);
            pluginManager.unregisterCommands(plugin);
            pluginManager.unregisterListeners(plugin);
        }
        scheduler.shutdown();
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin.getClass().getClassLoader() instanceof URLClassLoader loader) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                    // nothing more to release
                }
            }
        }
        // Frees ProxyServer's one instance slot so another host can start in this JVM.
        try {
            Field instance = ProxyServer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) == this) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
        logger.info("Proxy stopped.");
    }

    @Override
    public void stop(String reason) {
        // Ignores the reason; BungeeCord kicks each connected player with it before shutting down.
        stop();
    }

    /** Runs one console line as the console, which holds every permission. */
    public void console(String line) {
        if (!pluginManager.dispatchCommand(console, line.strip())) {
            console.sendMessage("Unknown command: " + line.strip());
        }
    }

    /** Suggestions for a partly typed line, through the real PluginManager. */
    public Iterable<String> tabComplete(CommandSender sender, String line) {
        List<String> suggestions = new ArrayList<>();
        pluginManager.dispatchCommand(sender, line, suggestions);
        return suggestions;
    }

    /** A player joins and is connected to the named backend server (null: none yet). */
    public BungeePlayer join(String name, String server) {
        BungeePlayer player = new BungeePlayer(this, name, server);
        if (players.putIfAbsent(player.proxied().getUniqueId(), player) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        return player;
    }

    public void quit(BungeePlayer player) {
        players.remove(player.proxied().getUniqueId(), player);
        player.disconnect();
    }

    /** Every line printed so far: the log (the plug-ins' included) and what the console was sent. */
    public List<String> output() {
        return output.output();
    }

    /** Waits until some printed line contains the fragment; false on timeout. */
    public boolean awaitOutput(String fragment, Duration timeout) {
        return output.awaitOutput(fragment, timeout);
    }

    /** The text of a sendMessage call: its last argument, a String or one or more components. */
    static String legacy(Object[] args) {
        Object text = args[args.length - 1];
        if (text instanceof String plain) {
            return plain;
        }
        return text instanceof BaseComponent one ? one.toLegacyText() : TextComponent.toLegacyText((BaseComponent[]) text);
    }

    /** An instance of an API interface answering the named methods; others throw, defaults run. */
    static <T> T implement(Class<T> type, String label, Map<String, Function<Object[], Object>> answers) {
        InvocationHandler handler = (proxy, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) {
                return answer.apply(args == null ? new Object[0] : args);
            }
            return switch (method.getName()) {
                case "toString" -> label;
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> {
                    if (method.isDefault()) {
                        yield InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
                }
            };
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    // --- ProxyServer -------------------------------------------------------

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        // A fixed string, where BungeeCord reports the version of its own build.
        return "1.21-R0.4 (stand-in host)";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only no_permission is known; BungeeCord reads every key from its bundled messages file,
        // so any other key here falls to the missing marker.
        String pattern = TRANSLATIONS.get(name);
        return pattern == null ? "<translation '" + name + "' missing>" : MessageFormat.format(pattern, args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values().stream().map(BungeePlayer::proxied).toList();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.values().stream().map(BungeePlayer::proxied)
                .filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        BungeePlayer player = players.get(uuid);
        return player == null ? null : player.proxied();
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return Set.copyOf(channels);
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        // Lies under the host's folder, where BungeeCord uses plugins in its working directory.
        return folder.resolve("plugins").toFile();
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty; BungeeCord fills this list from disabled_commands in its config, so no
        // command is blocked here.
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    // --- not needed by the plug-in or the PluginManager ------------------------

    private static UnsupportedOperationException unneeded() {
        return new UnsupportedOperationException("not needed by the plug-in");
    }

    /**
     * This and the methods below throw UnsupportedOperationException, where BungeeCord returns its
     * servers, versions and reconnect handler and broadcasts to players.
     */
    @Override
    public Map<String, ServerInfo> getServers() { throw unneeded(); }
    @Override
    public ServerInfo getServerInfo(String name) { throw unneeded(); }
    @Override
    public ConfigurationAdapter getConfigurationAdapter() { throw unneeded(); }
    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unneeded(); }
    @Override
    public ReconnectHandler getReconnectHandler() { throw unneeded(); }
    @Override
    public void setReconnectHandler(ReconnectHandler handler) { throw unneeded(); }
    @Override
    public String getGameVersion() { throw unneeded(); }
    @Override
    public int getProtocolVersion() { throw unneeded(); }
    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress at, String motd, boolean r) { throw unneeded(); }
    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress at, String motd, boolean r) { throw unneeded(); }
    @Override
    public void broadcast(String message) { throw unneeded(); }
    @Override
    public void broadcast(BaseComponent... message) { throw unneeded(); }
    @Override
    public void broadcast(BaseComponent message) { throw unneeded(); }
    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw unneeded(); }
    @Override
    public Title createTitle() { throw unneeded(); }
    @Override
    public Unsafe unsafe() { throw unneeded(); }
}

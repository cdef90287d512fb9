/*
 * Stands in for the Velocity proxy program, doing the host's part and no more: it loads the jars in
 * <folder>/plugins by their velocity-plugin.json, builds each main class with Guice, delivers
 * events to @Subscribe methods, runs commands for the console and test players, runs the
 * scheduler, and records every line it prints.
 */
package com.zalvelio.stubs.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.scheduler.Scheduler;
import com.zalvelio.stubs.HostConsole;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.slf4j.Logger;

public final class VelocityHost implements ProxyServer {

    private final Path folder;
    private final HostConsole output = new HostConsole();
    private final HostLogger log = new HostLogger("velocity", output);
    private final Map<UUID, VelocityPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> plugins = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final VelocityScheduler scheduler = new VelocityScheduler(this);
    private final CommandSource console = new Console();
    private final CommandManager commandManager = new Commands();
    private final EventManager eventManager = (plugin, listener) -> {
        checkPlugin(plugin);
        listeners.add(listener);
    };
    private final ChannelRegistrar channelRegistrar = new Channels();
    private boolean started;
    private boolean stopped;

    public VelocityHost(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: VelocityHost <folder>");
            System.exit(2);
        }
        VelocityHost host = new VelocityHost(Path.of(args[0]));
        host.start();
        HostConsole.readStdin(host::console, host::stop);
    }

    /** Loads every plug-in in <folder>/plugins and fires ProxyInitializeEvent. */
    public synchronized void start() {
        if (started) {
            throw new IllegalStateException("already started");
        }
        started = true;
        Path pluginsDir = folder.resolve("plugins");
        List<Path> jars;
        try {
            Files.createDirectories(pluginsDir);
            try (Stream<Path> files = Files.list(pluginsDir)) {
                jars = files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read " + pluginsDir, failure);
        }
        // Jars load in file-name order. Dependencies declared in velocity-plugin.json are neither
        // checked nor used for ordering, whereas Velocity loads plug-ins after the ones they
        // depend on.
        for (Path jar : jars) {
            try {
                load(jar, pluginsDir);
            } catch (Exception | LinkageError failure) { // e.g. a descriptor-only jar
                log.error("Could not load " + jar.getFileName(), failure);
            }
        }
        fire(new ProxyInitializeEvent());
        log.info("Done: {} plug-in(s) loaded.", plugins.size());
    }

    private void load(Path jar, Path pluginsDir) throws IOException, ClassNotFoundException {
        JsonObject description;
        try (JarFile file = new JarFile(jar.toFile())) {
            var entry = file.getJarEntry("velocity-plugin.json");
            if (entry == null) {
                log.warn("{} has no velocity-plugin.json; skipped.", jar.getFileName());
                return;
            }
            try (var reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                description = JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        String id = description.get("id").getAsString();
        String main = description.get("main").getAsString();
        String version = description.has("version") ? description.get("version").getAsString() : "";
        // Parent-first: the API and libraries come from the host, the plug-in's own classes from its jar.
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, getClass().getClassLoader());
        loaders.add(loader);
        // The class comes only from this jar or the host, so a plug-in cannot see another
        // plug-in's classes, unlike Velocity's plug-in class loaders, which also search each
        // other.
        Class<?> mainClass = loader.loadClass(main);
        Logger pluginLogger = new HostLogger(id, output);
        Path dataDirectory = pluginsDir.resolve(id);
        // Only ProxyServer, an SLF4J Logger and the @DataDirectory Path are bound. A main class
        // cannot have PluginContainer, PluginDescription, EventManager, CommandManager or other
        // objects that Velocity supplies injected here.
        Object plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(VelocityHost.this);
                bind(Logger.class).toInstance(pluginLogger);
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }
        }).getInstance(mainClass);
        plugins.put(id, plugin);
        listeners.add(plugin);
        log.info("Loaded plugin {} {}", id, version);
    }

    /** Fires ProxyShutdownEvent, then shuts the scheduler down. */
    public synchronized void stop() {
        if (!started || stopped) {
            return;
        }
        stopped = true;
        fire(new ProxyShutdownEvent());
        scheduler.shutdown();
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
        log.info("Proxy stopped.");
    }

    /** The main instance of the loaded plug-in with this id, or null. */
    public Object plugin(String id) {
        return plugins.get(id);
    }

    /** Runs one console line as the console, which holds every permission. */
    public void console(String line) {
        command(console, line);
    }

    /** Suggestions for a partly typed line, as the proxy would offer them to the source. */
    public List<String> tabComplete(CommandSource source, String line) {
        int space = line.indexOf(' ');
        SimpleCommand command = space < 0 ? null : commands.get(line.substring(0, space).toLowerCase(Locale.ROOT));
        if (command == null) {
            return List.of();
        }
        Invocation invocation = new Invocation(source, line.substring(space + 1).split(" ", -1));
        return command.hasPermission(invocation) ? List.copyOf(command.suggest(invocation)) : List.of();
    }

    /** Runs a command line for a source; a command the source may not use is reported as unknown. */
    public void command(CommandSource source, String line) {
        String trimmed = line.strip();
        int space = trimmed.indexOf(' ');
        String alias = (space < 0 ? trimmed : trimmed.substring(0, space)).toLowerCase(Locale.ROOT);
        String[] args = space < 0 ? new String[0] : trimmed.substring(space + 1).strip().split(" +");
        SimpleCommand command = commands.get(alias);
        Invocation invocation = new Invocation(source, args);
        // A command the proxy does not know is answered as unknown here, even for a player, while
        // Velocity forwards such a player's command to the backend server.
        if (command == null || !command.hasPermission(invocation)) {
            source.sendMessage(Component.text("Unknown command: " + alias));
            return;
        }
        try {
            command.execute(invocation);
        } catch (RuntimeException | LinkageError failure) {
            log.error("Command '" + trimmed + "' threw", failure);
            source.sendMessage(Component.text("An error occurred running that command."));
        }
    }

    /** Calls every registered listener's @Subscribe methods that take this event, in order. */
    void fire(Object event) {
        // Handlers run synchronously on the calling thread, listener by listener in registration
        // order. Velocity's event manager fires on its own executor, orders handlers by their
        // PostOrder and returns a future.
        for (Object listener : listeners) {
            for (Class<?> type = listener.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.setAccessible(true);
                            method.invoke(listener, event);
                        } catch (InvocationTargetException failure) {
                            log.error("Handler " + method + " threw", failure.getCause());
                        } catch (ReflectiveOperationException failure) {
                            log.error("Cannot call handler " + method, failure);
                        }
                    }
                }
            }
        }
    }

    void checkPlugin(Object plugin) {
        if (!plugins.containsValue(plugin)) {
            throw new IllegalArgumentException(plugin + " is not a loaded plug-in instance");
        }
    }

    boolean isRegistered(String channel) {
        return channels.contains(channel);
    }

    HostLogger log() {
        return log;
    }

    /** Every line printed so far: the plug-ins' and host's log and what the console was sent. */
    public List<String> output() {
        return output.output();
    }

    /** Waits until some printed line contains the fragment; false on timeout. */
    public boolean awaitOutput(String fragment, Duration timeout) {
        return output.awaitOutput(fragment, timeout);
    }

    /** A player joins and is connected to the named backend server (null: none yet). */
    public VelocityPlayer join(String name, String server) {
        // Joining fires no login or PostLoginEvent here, and quit fires no DisconnectEvent.
        // Velocity fires these events, so listeners written for them are never called by this
        // host.
        VelocityPlayer player = new VelocityPlayer(this, name, server);
        if (players.putIfAbsent(player.getUniqueId(), player) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        return player;
    }

    public void quit(VelocityPlayer player) {
        players.remove(player.getUniqueId(), player);
        player.disconnect();
    }

    // --- ProxyServer -------------------------------------------------------

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public CommandManager getCommandManager() {
        return commandManager;
    }

    @Override
    public EventManager getEventManager() {
        return eventManager;
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return channelRegistrar;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private record Meta(Collection<String> getAliases, Object getPlugin) implements CommandMeta {
    }

    private final class Console implements CommandSource {

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            output.print(LegacyComponentSerializer.legacySection().serialize(message));
        }
    }

    private final class Commands implements CommandManager {

        @Override
        public CommandMeta.Builder metaBuilder(String alias) {
            return new CommandMeta.Builder() {
                private Object plugin;

                @Override
                public CommandMeta.Builder plugin(Object plugin) {
                    checkPlugin(plugin);
                    this.plugin = plugin;
                    return this;
                }

                @Override
                public CommandMeta build() {
                    return new Meta(List.of(alias.toLowerCase(Locale.ROOT)), plugin);
                }
            };
        }

        @Override
        public void register(CommandMeta meta, Command command) {
            if (!(command instanceof SimpleCommand simple)) {
                throw new IllegalArgumentException("This host runs SimpleCommand only");
            }
            meta.getAliases().forEach(alias -> commands.put(alias, simple));
        }
    }

    private final class Channels implements ChannelRegistrar {

        @Override
        public void register(ChannelIdentifier... identifiers) {
            for (ChannelIdentifier id : identifiers) {
                channels.add(id.getId());
            }
        }

        @Override
        public void unregister(ChannelIdentifier... identifiers) {
            for (ChannelIdentifier id : identifiers) {
                channels.remove(id.getId());
            }
        }
    }
}

// Stand-in for the Paper server program, doing the host's part and no more: it loads the plug-in
// jars in <folder>/plugins by their plugin.yml, runs them on a 20-tick main thread, plays the
// console and the players, and records every console line.
package com.zalvelio.stubs.paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import com.zalvelio.stubs.HostConsole;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** One server in this JVM at a time (Bukkit is a static facade); start, use, stop. */
public class PaperHost {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private record Loaded(JavaPlugin plugin, String version, URLClassLoader loader) {
    }

    private final Path folder;
    private final String name;
    private final int port;
    final HostScheduler scheduler = new HostScheduler(this);
    final HostEvents events = new HostEvents(this);
    final HostMessenger messenger = new HostMessenger(this);
    private final HostServices services = new HostServices();
    private final Server server = new HostServer();
    private final ConsoleCommandSender console = new Console();
    private final HostConsole output = new HostConsole();
    private final List<HostPlayer> players = new CopyOnWriteArrayList<>();
    private final List<Loaded> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private boolean started;
    private boolean stopped;

    public PaperHost(Path folder, String name, int port) {
        this.folder = folder;
        this.name = name;
        this.port = port;
    }

    /** Args: {@code <folder> [port] [name]}; reads console commands from stdin until "stop" or EOF. */
    public static void main(String[] args) throws IOException {
        PaperHost host = new PaperHost(Path.of(args.length > 0 ? args[0] : "."),
            args.length > 2 ? args[2] : "Paper", args.length > 1 ? Integer.parseInt(args[1]) : 25565);
        host.start();
        HostConsole.readStdin(host::console, host::stop);
    }

    /** Loads every plug-in jar, calls onLoad on each, then enables each on the main thread. */
    public synchronized void start() {
        if (started) {
            throw new IllegalStateException("Already started");
        }
        long begin = System.nanoTime();
        Bukkit.setServer(server);
        started = true;
        scheduler.start();
        File[] found = folder.resolve("plugins").toFile().listFiles((dir, file) -> file.endsWith(".jar"));
        // Jars load in file-name order. The depend, softdepend and loadbefore keys of plugin.yml
        // are not read, whereas the real server orders plug-ins by them.
        for (File jar : found == null ? List.<File>of() : Arrays.stream(found).sorted().toList()) {
            onMain(() -> load(jar));
        }
        onMain(() -> {
            for (Loaded loaded : plugins) {
                try {
                    loaded.plugin().onLoad();
                } catch (Throwable failure) {
                    log("[ERROR] " + failure + " initializing " + full(loaded) + " (Is it up to date?)", failure);
                }
            }
            // Every plug-in is enabled in one pass, in load order. The load key of plugin.yml
            // (STARTUP or POSTWORLD) is not read, whereas the real server enables the two groups
            // at different points of startup.
            plugins.forEach(this::enable);
        });
        output.print(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"",
            (System.nanoTime() - begin) / 1e9));
    }

    /** Disables the plug-ins (last loaded first) on the main thread, then ends the main thread. */
    public synchronized void stop() {
        if (!started || stopped) {
            return;
        }
        stopped = true;
        output.print("Stopping server");
        onMain(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                disable(plugins.get(i));
            }
        });
        try {
            scheduler.shutdown();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        for (Loaded loaded : plugins) {
            try {
                loaded.loader().close();
            } catch (IOException ignored) {
                // The jar stays open until exit.
            }
        }
        Bukkit.setServer(null);
    }

    /** Dispatches one line as the console, on the main thread, and waits for it. */
    public void console(String line) {
        onMain(() -> dispatch(console, line.startsWith("/") ? line.substring(1) : line));
    }

    /** Every line printed so far. */
    public List<String> output() {
        return output.output();
    }

    /** Waits until some printed line contains the fragment. */
    public boolean awaitOutput(String fragment, Duration timeout) {
        return output.awaitOutput(fragment, timeout);
    }

    /** Connects a player (offline-mode UUID, survival, at 0 64 0) and fires PlayerJoinEvent. */
    public HostPlayer join(String playerName) {
        HostPlayer player = new HostPlayer(this, playerName);
        onMain(() -> {
            if (server.getPlayer(player.getUniqueId()) != null) {
                throw new IllegalStateException(playerName + " is already online");
            }
            players.add(player);
            player.online = true;
            // The event carries a null join message here, while Paper's join event carries the
            // default joined-the-game message.
            events.callEvent(new PlayerJoinEvent(player, null));
        });
        return player;
    }

    /** Closes the player's inventory, fires PlayerQuitEvent, then takes the player offline. */
    public void quit(HostPlayer player) {
        onMain(() -> {
            if (players.contains(player)) {
                player.closeInventory();
                // The quit message is null here, while Paper's quit event carries the default
                // left-the-game message.
                events.callEvent(new PlayerQuitEvent(player, null));
                players.remove(player);
                player.online = false;
            }
        });
    }

    public <T> T onMain(Callable<T> task) {
        return scheduler.call(task);
    }

    public void onMain(Runnable task) {
        onMain(() -> {
            task.run();
            return null;
        });
    }

    /** The command's completions for a typed line; a trailing space starts an empty last word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        return onMain(() -> {
            String text = line.startsWith("/") ? line.substring(1) : line;
            int space = text.indexOf(' ');
            // A line with no space completes nothing here, because the label becomes empty, while
            // Paper offers the matching command names for a partly typed first word.
            String label = space < 0 ? "" : text.substring(0, space).toLowerCase(Locale.ROOT);
            PluginCommand command = commands.get(label);
            return command == null ? List.<String>of()
                : command.tabComplete(sender, label, text.substring(space + 1).split(" ", -1));
        });
    }

    // ------------------------------------------------------------------ host internals

    boolean dispatch(CommandSender sender, String line) {
        if (!scheduler.isMain()) {
            throw new IllegalStateException("Command Dispatched Async: " + line);
        }
        String[] words = line.split(" ");
        String label = words.length == 0 ? "" : words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable failure) {
            log("[ERROR] Unhandled exception executing command '" + label + "' in plugin "
                + command.getPlugin().getName(), failure);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Prints a line, then the stack trace of the failure (if any) line by line. */
    void log(String line, Throwable failure) {
        output.print(line, failure);
    }

    private static String full(Loaded loaded) {
        return loaded.plugin().getName() + " v" + loaded.version();
    }

    private void load(File jar) {
        try {
            Map<?, ?> yml;
            try (JarFile file = new JarFile(jar)) {
                ZipEntry entry = file.getEntry("plugin.yml");
                if (entry == null) {
                    throw new IOException("Jar does not contain plugin.yml");
                }
                try (InputStream in = file.getInputStream(entry)) {
                    yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
                }
            }
            // Only name and main are required here, and a missing version prints as the text
            // "null". Bukkit rejects a plugin.yml that has no version.
            if (!(yml.get("name") instanceof String pluginName) || !(yml.get("main") instanceof String main)) {
                throw new IOException("plugin.yml needs a name and a main class");
            }
            // Each jar's loader has only the host's loader as parent, so one plug-in cannot load
            // another plug-in's classes, which the real server allows at least for declared
            // dependencies.
            URLClassLoader loader = new JarLoader(jar.toURI().toURL(), PaperHost.class.getClassLoader());
            JavaPlugin plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new HashMap<>();
            if (yml.get("commands") instanceof Map<?, ?> declared) {
                for (Object key : declared.keySet()) {
                    // Only the command names are taken. Aliases, usage, permission and description
                    // in plugin.yml are ignored, and no pluginname:command fallback label is
                    // registered. On a name clash the first loaded plug-in keeps the name, while
                    // Bukkit still reaches the other plug-in's command through its prefixed label.
                    PluginCommand command = new PluginCommand(String.valueOf(key), plugin);
                    own.put(command.getName().toLowerCase(Locale.ROOT), command);
                    commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
                }
            }
            plugin.init(server, pluginName, folder.resolve("plugins").resolve(pluginName).toFile(), loader,
                own, logger());
            Loaded loaded = new Loaded(plugin, String.valueOf(yml.get("version")), loader);
            plugins.add(loaded);
            events.plugins.put(pluginName, plugin);
            output.print("[" + pluginName + "] Loading server plugin " + full(loaded));
        } catch (Exception | LinkageError failure) {
            log("[ERROR] Could not load '" + jar + "' in folder 'plugins'", failure);
        }
    }

    private void enable(Loaded loaded) {
        output.print("[" + loaded.plugin().getName() + "] Enabling " + full(loaded));
        try {
            loaded.plugin().setEnabled(true);
        } catch (Throwable failure) {
            log("[ERROR] Error occurred while enabling " + full(loaded) + " (Is it up to date?)", failure);
            disable(loaded);
        }
    }

    private void disable(Loaded loaded) {
        JavaPlugin plugin = loaded.plugin();
        if (!plugin.isEnabled()) {
            return;
        }
        output.print("[" + plugin.getName() + "] Disabling " + full(loaded));
        try {
            plugin.setEnabled(false);
        } catch (Throwable failure) {
            log("[ERROR] Error occurred while disabling " + full(loaded) + " (Is it up to date?)", failure);
        }
        scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
        events.unregister(plugin);
        messenger.unregisterIncomingPluginChannel(plugin);
        messenger.unregisterOutgoingPluginChannel(plugin);
    }

    /** A plug-in's logger: INFO and above, WARNING and SEVERE tagged, all into the output. */
    private Logger logger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                String tag = level >= Level.SEVERE.intValue() ? "[ERROR] "
                    : level >= Level.WARNING.intValue() ? "[WARN] " : "";
                // Lines from a plug-in's logger carry no plug-in name here, unlike Bukkit's
                // plug-in logger, which prefixes each message with the plug-in's name in brackets.
                log(tag + FORMAT.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Parent-first, as Paper's plug-in loader is, but resources come from the jar alone. */
    private static final class JarLoader extends URLClassLoader {
        JarLoader(URL jar, ClassLoader parent) {
            super(new URL[] {jar}, parent);
        }

        @Override
        public URL getResource(String resource) {
            return findResource(resource);
        }

        @Override
        public Enumeration<URL> getResources(String resource) throws IOException {
            return findResources(resource);
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            output.print(message);
        }

        @Override
        public void sendMessage(Component message) {
            output.print(LEGACY.serialize(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void setOp(boolean value) {
            throw new UnsupportedOperationException("Cannot change operator status of server console");
        }
    }

    private final class HostServer implements Server {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public Collection<? extends Player> getOnlinePlayers() {
            return Collections.unmodifiableList(players);
        }

        @Override
        public Player getPlayer(UUID id) {
            return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
        }

        @Override
        public ConsoleCommandSender getConsoleSender() {
            return console;
        }

        @Override
        public boolean dispatchCommand(CommandSender sender, String commandLine) {
            return dispatch(sender, commandLine);
        }

        @Override
        public BukkitScheduler getScheduler() {
            return scheduler;
        }

        @Override
        public PluginManager getPluginManager() {
            return events;
        }

        @Override
        public ServicesManager getServicesManager() {
            return services;
        }

        @Override
        public Messenger getMessenger() {
            return messenger;
        }

        @Override
        public boolean isPrimaryThread() {
            return scheduler.isMain();
        }

        @Override
        public Inventory createInventory(InventoryHolder owner, int size, Component title) {
            if (size < 9 || size > 54 || size % 9 != 0) {
                throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 "
                    + "between 9 and 54 slots (got " + size + ")");
            }
            return new HostInventory(size, title);
        }
    }
}

// Stand-in for the Paper API's org.bukkit.plugin.java.JavaPlugin: the base class of a plug-in's
// main class, given its server, data folder, jar, commands and logger by the host.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * The host's seam, called once right after construction; the plug-in never calls it.
     *
     * @param classLoader the loader of the plug-in jar, for its resources
     * @param commands    the plugin.yml commands by lower-case name
     */
    public final void init(Server server, String name, File dataFolder, ClassLoader classLoader,
                           Map<String, PluginCommand> commands, Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.commands = commands;
        this.logger = logger;
    }

    /** Protected in Bukkit; public here so the host can enable and disable: runs onEnable/onDisable. */
    public final void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            if (value) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /** The plugin.yml command of that name, or null when this plug-in declares none. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Writes the jar's config.yml into the data folder unless a file is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException(
                    "The embedded resource 'config.yml' cannot be found in " + name);
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, failure);
        }
    }

    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            if (file.isFile()) {
                yaml.load(file);
            }
        } catch (IOException | InvalidConfigurationException failure) {
            logger.log(Level.SEVERE, "Cannot load " + file, failure);
        }
        config = yaml;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}

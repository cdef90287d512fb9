// Stand-in for the Paper API's org.bukkit.plugin.Plugin: only the members this project and its
// host call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();

    Server getServer();

    boolean isEnabled();

    String getName();

    Logger getLogger();
}

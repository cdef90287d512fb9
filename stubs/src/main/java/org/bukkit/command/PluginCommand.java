// Stand-in for the Paper API's org.bukkit.command.PluginCommand: a plugin.yml command that hands
// execution and completion to the plug-in's executor and completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Protected in Bukkit; public here so the host can create the plugin.yml commands. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit throws CommandException here, not IllegalStateException.
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                + owner.getName() + " - plugin is disabled.");
        }
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success) {
            // Bukkit sends the command's usage text instead; this stub sends a slash and the
            // command name.
            sender.sendMessage("/" + getName());
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        if (completer != null) {
            completions = completer.onTabComplete(sender, this, alias, args);
        }
        if (completions == null && executor instanceof TabCompleter fallback) {
            completions = fallback.onTabComplete(sender, this, alias, args);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }
}

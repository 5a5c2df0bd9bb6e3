// Stand-in for the Bukkit API (not the real server): a command that plugin.yml declares, run
// through the executor and tab completer that the plug-in set.
package org.bukkit.command;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * Bukkit's PluginCommand constructor takes only a name and owner; this stub reads description,
     * usage, aliases and permission from the plugin.yml entry map.
     */
    @SuppressWarnings("unchecked")
    public PluginCommand(String name, Plugin plugin, Map<String, Object> yaml) {
        super(name, (String) yaml.getOrDefault("description", ""), (String) yaml.getOrDefault("usage", "/<command>"),
                (List<String>) yaml.getOrDefault("aliases", List.of()));
        this.plugin = plugin;
        this.permission = (String) yaml.get("permission");
    }

    public Plugin getPlugin() { return plugin; }
    public String getPermission() { return permission; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException for a disabled plugin, and its executor defaults to the
        // plugin; here the sender is messaged and false is returned, also when no executor is set.
        if (!plugin.isEnabled() || executor == null) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled.");
            return false;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return false;
        }
        try {
            if (!executor.onCommand(sender, this, label, args)) {
                sender.sendMessage(getUsage().replace("<command>", label));
                return false;
            }
            return true;
        } catch (RuntimeException e) {
            // Bukkit throws a CommandException here rather than logging and messaging the sender.
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> result = completer != null ? completer.onTabComplete(sender, this, label, args) : null;
        if (result != null) return result;
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        return sender.getServer().getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(last)).toList();
    }
}

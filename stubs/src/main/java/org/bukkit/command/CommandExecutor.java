// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

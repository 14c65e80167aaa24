// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}

// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}

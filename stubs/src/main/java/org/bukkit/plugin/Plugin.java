// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}

// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    Plugin[] getPlugins();

    void callEvent(Event event);
}

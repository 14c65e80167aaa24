// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    Plugin getOwner();

    void cancel();
}

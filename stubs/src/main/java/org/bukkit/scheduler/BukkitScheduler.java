// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.scheduler;

import java.util.List;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    List<BukkitTask> getPendingTasks();
}

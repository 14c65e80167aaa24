/*
 * Bootstraps the profiler. onEnable builds one PluginIndex and one StatsRegistry, hands them to
 * the samplers, watchers and menus it constructs, registers the menus and the network watcher as
 * listeners, and binds the profiler command. The sampler, event hook and network watcher are
 * switched together by startProfiling and stopProfiling. The memory watcher, ping tracker and live
 * menu run for the whole enabled period. ProfilerCommand reaches every component through the
 * accessors at the bottom.
 */
package dev.vip.pluginprofiler;

import dev.vip.pluginprofiler.command.ProfilerCommand;
import dev.vip.pluginprofiler.gui.LiveGui;
import dev.vip.pluginprofiler.gui.ProfilerGui;
import dev.vip.pluginprofiler.network.NetworkWatcher;
import dev.vip.pluginprofiler.network.PingProbe;
import dev.vip.pluginprofiler.network.PingTracker;
import dev.vip.pluginprofiler.profiler.EventHook;
import dev.vip.pluginprofiler.profiler.MemoryWatcher;
import dev.vip.pluginprofiler.profiler.PluginIndex;
import dev.vip.pluginprofiler.profiler.Sampler;
import dev.vip.pluginprofiler.profiler.StatsRegistry;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginProfilerPlugin extends JavaPlugin {

    private PluginIndex   index;
    private StatsRegistry stats;
    private Sampler       sampler;
    private EventHook     eventHook;
    private MemoryWatcher memoryWatcher;
    private NetworkWatcher networkWatcher;
    private PingProbe     pingProbe;
    private PingTracker   pingTracker;
    private ProfilerGui   gui;
    private LiveGui       liveGui;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the getConfig reads below see
        // either the server's file or the defaults.
        saveDefaultConfig();

        index = new PluginIndex(this);
        stats = new StatsRegistry();

        sampler        = new Sampler(this, index, stats);
        eventHook      = new EventHook(this, stats);
        memoryWatcher  = new MemoryWatcher(this, stats);
        networkWatcher = new NetworkWatcher(this, index, stats);
        pingProbe      = new PingProbe(this);
        pingTracker    = new PingTracker(this, stats);
        gui            = new ProfilerGui(this);
        liveGui        = new LiveGui(this);

        getServer().getPluginManager().registerEvents(gui, this);
        getServer().getPluginManager().registerEvents(liveGui, this);
        getServer().getPluginManager().registerEvents(networkWatcher, this);

        ProfilerCommand cmd = new ProfilerCommand(this);
        PluginCommand main = getCommand("profiler");
        // getCommand returns null when profiler is not declared in plugin.yml; the plugin then
        // still enables, just without a command.
        if (main != null) {
            main.setExecutor(cmd);
            main.setTabCompleter(cmd);
        }

        // Index rebuild, auto-start and the ping probe are deferred to the first server tick.
        Bukkit.getScheduler().runTask(this, () -> {
            index.rebuild();
            if (getConfig().getBoolean("auto-start", true)) startProfiling();
            pingProbe.start();
        });

        // These start right away, outside the deferred task, so they run even when auto-start is
        // false and profiling never starts.
        memoryWatcher.start();
        pingTracker.start();
        liveGui.start();

        getLogger().info("PluginProfiler enabled. Use /profiler top, /profiler net, /profiler live.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can follow an onEnable that failed before
        // constructing it.
        stopProfiling();
        if (memoryWatcher != null) memoryWatcher.stop();
        if (pingProbe != null) pingProbe.stop();
        if (pingTracker != null) pingTracker.stop();
        if (liveGui != null) liveGui.stop();
    }

    /**
     * Reads hook-events and network.enabled on every call, both defaulting to true, so a reloaded
     * config changes which parts start.
     */
    public void startProfiling() {
        stats.markStart();
        sampler.start();
        if (getConfig().getBoolean("hook-events", true)) eventHook.install();
        if (getConfig().getBoolean("network.enabled", true)) networkWatcher.start();
    }

    public void stopProfiling() {
        if (sampler != null) sampler.stop();
        if (eventHook != null) eventHook.uninstall();
        if (networkWatcher != null) networkWatcher.stop();
    }

    /**
     * Running state comes from the sampler alone; the event hook and network watcher are not
     * consulted.
     */
    public boolean isProfiling() { return sampler != null && sampler.isRunning(); }

    public PluginIndex   index()     { return index; }
    public StatsRegistry stats()     { return stats; }
    public Sampler       sampler()   { return sampler; }
    public EventHook     eventHook() { return eventHook; }
    public MemoryWatcher memory()    { return memoryWatcher; }
    public NetworkWatcher network()  { return networkWatcher; }
    public PingProbe     probe()     { return pingProbe; }
    public PingTracker   ping()      { return pingTracker; }
    public ProfilerGui   gui()       { return gui; }
    public LiveGui       live()      { return liveGui; }
}

package dev.vip.pluginprofiler.profiler;

import dev.vip.pluginprofiler.PluginProfilerPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Maps class names to the plugin whose main-class package holds them. The profiler itself is left
 * out, because its own frames are on every stack it walks.
 */
public final class PluginIndex {

    /** Stands for "no plugin" in the cache, which cannot hold null. */
    private static final String NONE = "";

    private final PluginProfilerPlugin plugin;
    private volatile Map<String, String> packages = Map.of();
    /** Answers by class name, null ones included; called for every frame of every sample. */
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public PluginIndex(PluginProfilerPlugin plugin) {
        this.plugin = plugin;
    }

    public void rebuild() {
        Map<String, String> map = new HashMap<>();
        for (Plugin loaded : Bukkit.getPluginManager().getPlugins()) {
            // The key is the package of each plugin's main class. If two plugins share a package,
            // the later one replaces the earlier.
            if (loaded != plugin) map.put(loaded.getClass().getPackageName(), loaded.getName());
        }
        // Built in a fresh map and then swapped through the volatile field, so lookups never see a
        // half-built map.
        packages = map;
        // Cleared after the swap, so answers from the old packages are dropped.
        cache.clear();
    }

    /** The plugin whose package holds the class, the longest matching package winning, or null. */
    public String pluginOf(String className) {
        // Misses are cached as NONE and turned back into null here.
        String owner = cache.computeIfAbsent(className, this::lookup);
        return owner.isEmpty() ? null : owner;
    }

    private String lookup(String className) {
        String owner = NONE;
        int longest = -1;
        for (Map.Entry<String, String> entry : packages.entrySet()) {
            String pkg = entry.getKey();
            // Adding "." keeps com.example.busyx from matching com.example.busy. The longest match
            // wins, so com.example.busy.inner.Worker goes to Inner.
            if (pkg.length() > longest && className.startsWith(pkg + ".")) {
                owner = entry.getValue();
                longest = pkg.length();
            }
        }
        return owner;
    }
}

package dev.vip.pluginprofiler.profiler;

import dev.vip.pluginprofiler.PluginProfilerPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;

/**
 * Times every event handler of every other plugin: each registered listener is swapped for a
 * wrapper that runs the original and records how long it took.
 */
public final class EventHook {

    private record Hooked(HandlerList list, RegisteredListener original, RegisteredListener wrapper) {
    }

    private final PluginProfilerPlugin plugin;
    private final StatsRegistry stats;
    private final List<Hooked> hooked = new ArrayList<>();

    public EventHook(PluginProfilerPlugin plugin, StatsRegistry stats) {
        this.plugin = plugin;
        this.stats = stats;
    }

    public void install() {
        // Installed already: wrapping again would wrap the wrappers.
        if (!hooked.isEmpty()) return;
        for (HandlerList list : HandlerList.getHandlerLists()) {
            for (RegisteredListener original : list.getRegisteredListeners()) {
                // The profiler's own handlers are left as they are, so it never times itself.
                if (original.getPlugin() == plugin) continue;
                String owner = original.getPlugin().getName();
                // The wrapper keeps the original listener, priority, owner and ignore-cancelled
                // flag, so the calling order and filtering do not change.
                RegisteredListener wrapper = new RegisteredListener(original.getListener(), (listener, event) -> {
                    long start = System.nanoTime();
                    // The finally block records the time even when the handler throws, and the
                    // exception still propagates.
                    try {
                        original.callEvent(event);
                    } finally {
                        // Looked up per call, since a reset drops the registry's entries.
                        stats.get(owner).recordEvent(event.getClass().getSimpleName(), System.nanoTime() - start);
                    }
                }, original.getPriority(), original.getPlugin(), original.isIgnoringCancelled());
                // The original is unregistered before the wrapper is added, so the list never
                // holds both for one handler.
                list.unregister(original);
                list.register(wrapper);
                hooked.add(new Hooked(list, original, wrapper));
            }
        }
    }

    public void uninstall() {
        // Puts every original back. hooked is then cleared, so install can run again.
        for (Hooked hook : hooked) {
            hook.list().unregister(hook.wrapper());
            hook.list().register(hook.original());
        }
        hooked.clear();
    }
}

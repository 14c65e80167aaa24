// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, kept in priority order; every list is known to the class. */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        ArrayList<RegisteredListener> out = new ArrayList<>();
        for (HandlerList list : getHandlerLists()) {
            for (RegisteredListener listener : list.getRegisteredListeners()) {
                if (listener.getPlugin() == plugin) out.add(listener);
            }
        }
        return out;
    }

    public static void unregisterAll() {
        for (HandlerList list : getHandlerLists()) {
            synchronized (list) {
                list.listeners.clear();
            }
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener registered twice is kept twice here; Bukkit throws IllegalStateException.
        listeners.add(listener);
        // A stable sort keeps registration order within one priority.
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized void unregister(RegisteredListener listener) {
        listeners.remove(listener);
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }
}

// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.event;

/** Listeners run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}

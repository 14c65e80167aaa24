// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Player extends HumanEntity {
    UUID getUniqueId();

    int getPing();
}

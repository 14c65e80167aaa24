// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit;

public enum Material {
    ARROW, BLAZE_POWDER, BOOK, CLOCK, COMPASS, DISPENSER, ENDER_EYE, ENDER_PEARL, FEATHER, HOPPER, PAPER,
    PLAYER_HEAD, REDSTONE_BLOCK
}

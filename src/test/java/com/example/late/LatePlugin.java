package com.example.late;

import org.bukkit.plugin.java.JavaPlugin;

/** Enabled after the profiler's index was built. */
public class LatePlugin extends JavaPlugin {
}

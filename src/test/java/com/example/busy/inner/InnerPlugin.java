package com.example.busy.inner;

import org.bukkit.plugin.java.JavaPlugin;

/** A plugin whose package lies inside another plugin's package. */
public class InnerPlugin extends JavaPlugin {
}

package com.example.leaky;

import org.bukkit.plugin.java.JavaPlugin;

/** Adds one more repeating task every second and never cancels any. */
public class LeakyPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        // Every second the outer timer adds one more empty timer. Pending tasks grow by one per
        // second, about 3600 an hour.
        getServer().getScheduler().runTaskTimer(this,
                () -> getServer().getScheduler().runTaskTimer(this, () -> { }, 20, 20), 20, 20);
    }
}

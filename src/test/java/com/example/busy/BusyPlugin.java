package com.example.busy;

import org.bukkit.plugin.java.JavaPlugin;

/** Keeps the main thread busy for 15 ms of every tick. */
public class BusyPlugin extends JavaPlugin {
    /**
     * The loop writes to a public static field so its work has an effect outside the method.
     */
    public static long sink;

    @Override
    public void onEnable() {
        getServer().getScheduler().runTaskTimer(this, this::spin, 1, 1);
    }

    private void spin() {
        // Spins for 15 ms of wall time on every tick, starting from the first tick.
        long end = System.nanoTime() + 15_000_000L;
        while (System.nanoTime() < end) {
            for (int i = 0; i < 10_000; i++) sink += i * 31L;
        }
    }
}

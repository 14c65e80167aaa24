/*
 * A test plugin that registers itself as a listener and sleeps 3 ms in every player-join handler,
 * giving the event profiler a measurably slow listener.
 */
package com.example.slow;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Takes 3 ms for every join. */
public class SlowPlugin extends JavaPlugin implements Listener {
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) throws InterruptedException {
        Thread.sleep(3);
    }
}

package com.example.chat;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Sends every player a chat message every other tick. */
public class ChatPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        // Runs every 2 ticks. The network tests look for these messages as
        // ClientboundSystemChatPacket charged to Chat.
        getServer().getScheduler().runTaskTimer(this, () -> {
            for (Player player : getServer().getOnlinePlayers()) player.sendMessage("§7news");
        }, 2, 2);
    }
}

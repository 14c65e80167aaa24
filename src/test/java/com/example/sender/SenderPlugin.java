package com.example.sender;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs code with this plugin's frame on the stack. */
public class SenderPlugin extends JavaPlugin {
    public static void call(Runnable code) {
        // Whatever the given code does runs with SenderPlugin.call on the stack, in package
        // com.example.sender.
        code.run();
    }
}

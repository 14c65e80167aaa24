// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

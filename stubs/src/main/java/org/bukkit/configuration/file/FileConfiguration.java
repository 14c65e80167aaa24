// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.configuration.file;

import java.util.Map;

/** Values read from a YAML file, looked up by dotted paths such as {@code network.enabled}. */
public abstract class FileConfiguration {
    private final Map<?, ?> root;

    protected FileConfiguration(Map<?, ?> root) {
        this.root = root == null ? Map.of() : root;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }
}

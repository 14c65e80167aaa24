/*
 * Finds a player's Netty channel by calling the player's public getHandle method and then
 * searching that handle's object graph depth first through reflection. channelOf wraps the whole
 * walk and returns null on any failure, and search stops at the first field whose value is a
 * Channel.
 */
package dev.vip.pluginprofiler.network;

import io.netty.channel.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Resolves the Netty {@link Channel} of a player from the CraftPlayer handle
 * by searching its fields reflectively instead of relying on fixed field names.
 */
public final class ChannelResolver {
    /**
     * The handle is depth 0, so objects up to four references away are scanned and a channel can
     * sit one field further.
     */
    private static final int MAX_DEPTH = 4;

    private ChannelResolver() {
    }

    /** Returns the player's channel, or {@code null} if it cannot be found. */
    public static Channel channelOf(Player player) {
        try {
            Method getHandle = player.getClass().getMethod("getHandle");
            getHandle.setAccessible(true);
            Object handle = getHandle.invoke(player);
            // Identity-based, so objects with a custom equals are still told apart and reference
            // cycles end the walk.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            return search(handle, 0, visited);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Channel search(Object root, int depth, Set<Object> visited) {
        if (root == null || depth > MAX_DEPTH || !visited.add(root)) return null;
        for (Class<?> type = root.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                Class<?> fieldType = field.getType();
                // Only fields declared as a Channel type, or as a class matching worthDescending,
                // are read; a field declared as Object or as a type outside those names is skipped
                // even if it holds a connection.
                if (fieldType.isPrimitive() || fieldType.isArray()) continue;
                boolean isChannel = Channel.class.isAssignableFrom(fieldType);
                if (!isChannel && !worthDescending(fieldType)) continue;
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(root);
                } catch (Throwable ignored) {
                    continue;
                }
                if (value instanceof Channel channel) return channel;
                Channel nested = search(value, depth + 1, visited);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    private static boolean worthDescending(Class<?> type) {
        String name = type.getName();
        return name.startsWith("net.minecraft")
            || name.startsWith("org.bukkit.craftbukkit")
            || name.contains("Connection")
            || name.contains("PacketListener")
            || name.contains("NetworkManager");
    }
}

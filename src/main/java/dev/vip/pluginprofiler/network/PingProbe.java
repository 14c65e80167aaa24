package dev.vip.pluginprofiler.network;

import dev.vip.pluginprofiler.PluginProfilerPlugin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sends its own ping packets to each player over Netty and times the matching pong. Works only
 * when both packet classes and the pong id field resolve, otherwise start() leaves it off.
 */
public final class PingProbe {

    // Candidate class names for the ping and pong packets, tried in order.
    private static final String[] PING_CLASSES = {
            "net.minecraft.network.protocol.common.ClientboundPingPacket",
            "net.minecraft.network.protocol.game.ClientboundPingPacket"
    };
    private static final String[] PONG_CLASSES = {
            "net.minecraft.network.protocol.common.ServerboundPongPacket",
            "net.minecraft.network.protocol.game.ServerboundPongPacket"
    };

    /**
     * A measured round trip older than 30 seconds counts as missing, so rtt() returns -1 and
     * callers use another source.
     */
    private static final long STALE_MS = 30_000L;

    /** The currently running probe, or null when none is running. */
    private static volatile PingProbe active;

    static PingProbe active() {
        return active;
    }

    private final PluginProfilerPlugin plugin;

    /**
     * Ids start high and only grow, so a pong is matched by exact id. Each new ping for a player
     * replaces the old pending id, so a late pong for an older ping is not consumed.
     */
    private final AtomicInteger ids = new AtomicInteger(7_000_000);
    private final Map<UUID, Integer> pendingId = new ConcurrentHashMap<>();
    private final Map<UUID, Long> pendingSince = new ConcurrentHashMap<>();
    private final Map<UUID, Double> lastRtt = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastUpdate = new ConcurrentHashMap<>();

    private Class<?> pingClass;
    private Constructor<?> pingConstructor;
    private Class<?> pongClass;
    private Field pongIdField;

    private BukkitTask task;
    private int intervalTicks = 20;
    private final AtomicInteger writeFailures = new AtomicInteger();
    private volatile boolean disabled;

    public PingProbe(PluginProfilerPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (task != null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("ping.use-probe", true)) {
            return;
        }
        // Fewer than 5 ticks between probes is raised to 5. With the default of 20 the probe runs
        // once per second.
        intervalTicks = Math.max(5, plugin.getConfig().getInt("ping.probe-ticks", 20));
        if (!resolve()) {
            plugin.getLogger().info("Ping probe is not available on this server version, falling back to the keep-alive ping.");
            return;
        }
        // Published before the timer is scheduled, so active() returns this probe from the first
        // probeAll on.
        active = this;
        disabled = false;
        writeFailures.set(0);
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::probeAll, intervalTicks, intervalTicks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (active == this) {
            active = null;
        }
        pendingId.clear();
        pendingSince.clear();
        lastRtt.clear();
        lastUpdate.clear();
    }

    private boolean resolve() {
        for (String name : PING_CLASSES) {
            try {
                Class<?> cls = Class.forName(name);
                // Only a constructor taking a single int id is accepted. A class without one falls
                // through to the next candidate.
                Constructor<?> ctor = cls.getConstructor(int.class);
                ctor.setAccessible(true);
                pingClass = cls;
                pingConstructor = ctor;
                break;
            } catch (Throwable ignored) {
                // next candidate
            }
        }
        for (String name : PONG_CLASSES) {
            try {
                Class<?> cls = Class.forName(name);
                // A pong class is accepted only if an int id field is found in it.
                Field f = findIdField(cls);
                if (f != null) {
                    pongClass = cls;
                    pongIdField = f;
                    break;
                }
            } catch (Throwable ignored) {
                // next candidate
            }
        }
        // Both halves must resolve. A ping with no readable pong could never be matched.
        return pingConstructor != null && pongIdField != null;
    }

    /** The id field is the first non-static int field, found by type, not by name. */
    private static Field findIdField(Class<?> cls) {
        for (Field f : cls.getDeclaredFields()) {
            // Only fields declared on the class itself are scanned, in reflection order, which the
            // JVM does not guarantee. A second instance int field declared earlier would be read
            // as the id.
            if (f.getType() == int.class && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /** Sends a ping to every online player. */
    private void probeAll() {
        if (disabled) {
            return;
        }
        // One timestamp is shared by every ping in this pass, so each RTT also includes the time
        // from here until its own write.
        long now = System.nanoTime();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            try {
                Channel channel = ChannelResolver.channelOf(player);
                if (channel == null || !channel.isActive()) {
                    continue;
                }
                int id = ids.incrementAndGet();
                Object packet = pingConstructor.newInstance(id);
                // The pending state is recorded before the write, so a pong that arrives quickly
                // still finds its id. Id and time change together, under the lock consumeInbound
                // takes.
                synchronized (pendingId) {
                    pendingId.put(uuid, id);
                    pendingSince.put(uuid, now);
                }
                // Failed writes are seen only through this listener, which runs on the Netty
                // thread. Failures in a row count across all players, not per player; a
                // successful write starts the count again.
                channel.writeAndFlush(packet).addListener((ChannelFutureListener) future -> {
                    if (!future.isSuccess()) {
                        onWriteFailure(uuid);
                    } else {
                        writeFailures.set(0);
                    }
                });
            } catch (Throwable ignored) {
                // Could not send, forget the pending ping.
                pendingId.remove(uuid);
                pendingSince.remove(uuid);
            }
        }

        // Drop state for players that left.
        pendingId.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
        pendingSince.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
        lastRtt.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
        lastUpdate.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
    }

    /** True for any ping packet, whatever its id. */
    public boolean isProbePacket(Object msg) {
        // Any instance matches, including pings the server sends itself. This is not limited to
        // ids issued here.
        return pingClass != null && pingClass.isInstance(msg);
    }

    /**
     * Consumes an inbound pong if it matches our outstanding ping for this player.
     * Returns true when the packet must be swallowed.
     */
    public boolean consumeInbound(Object msg, UUID uuid) {
        // A pong that is not ours returns false and passes through untouched to the server.
        if (pongClass == null || !pongClass.isInstance(msg)) {
            return false;
        }
        Integer expected = pendingId.get(uuid);
        if (expected == null) {
            return false;
        }
        int got;
        try {
            got = pongIdField.getInt(msg);
        } catch (Throwable ignored) {
            return false;
        }
        // A mismatched id is left for the server. This matters because the server may send its own
        // pings.
        if (got != expected) {
            return false;
        }
        Long since;
        // Removed only while still pending, so a ping recorded meanwhile for the player keeps its
        // id and time.
        synchronized (pendingId) {
            if (!pendingId.remove(uuid, expected)) {
                return false;
            }
            since = pendingSince.remove(uuid);
        }
        if (since != null) {
            // Nanoseconds turned into fractional milliseconds, for example 12_500_000 ns gives
            // 12.5 ms.
            double ms = (System.nanoTime() - since) / 1_000_000.0;
            lastRtt.put(uuid, ms);
            lastUpdate.put(uuid, System.currentTimeMillis());
        }
        return true;
    }

    /** Last measured round trip for the player, or -1 if no fresh sample exists. */
    public double rtt(UUID uuid) {
        Double ms = lastRtt.get(uuid);
        Long at = lastUpdate.get(uuid);
        if (ms == null || at == null || System.currentTimeMillis() - at > STALE_MS) {
            return -1;
        }
        return ms;
    }

    private void onWriteFailure(UUID uuid) {
        pendingId.remove(uuid);
        pendingSince.remove(uuid);
        // The threshold of 20 is checked with incrementAndGet, so exactly one caller sees disabled
        // switch from false and logs the warning.
        if (writeFailures.incrementAndGet() >= 20 && !disabled) {
            disabled = true;
            plugin.getLogger().warning("Ping probe failed too many times and was disabled, falling back to the "
                    + "keep-alive ping. Set ping.use-probe to false to skip it completely.");
            try {
                // stop() touches the task and is posted to the main thread, since this runs on a
                // Netty thread.
                Bukkit.getScheduler().runTask(plugin, this::stop);
            } catch (Throwable ignored) {
                // Scheduling failed, leave the probe disabled.
            }
        }
    }

    public boolean supported() {
        return task != null && !disabled && pingConstructor != null && pongIdField != null;
    }

    public double intervalSeconds() {
        return intervalTicks / 20.0;
    }
}

/*
 * Counts packets and bytes on each online player's Netty pipeline and attributes a sample of
 * outbound and inbound packets to plugins by walking the call stack. start reads the network
 * config, injects handlers for players already online and starts an asynchronous timer that turns
 * running totals into per-second rates; join and quit events inject and eject later players. The
 * methods in the counting section are for those pipeline handlers and share the atomic totals, the
 * per-player stats map and the channel attribute that carries a packet's owner to the byte count.
 * resetCounters and sampleRates are synchronized because both touch the previous totals.
 */
package dev.vip.pluginprofiler.network;

import dev.vip.pluginprofiler.PluginProfilerPlugin;
import dev.vip.pluginprofiler.profiler.PluginIndex;
import dev.vip.pluginprofiler.profiler.StatsRegistry;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.util.AttributeKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Per-player + server-wide network profiling.
 * <p>
 * Packets are counted at the Netty channel (a sampled {@link ProfilerPacketHandler} before
 * {@code packet_handler} in each player's pipeline), bytes through a {@link ProfilerByteHandler}
 * at the head of the pipeline. The current outbound packet owner is recorded on the channel, so
 * {@link ProfilerByteHandler} can attribute encoded frame bytes to the actual sender.
 * <p>
 * The handlers are installed asynchronously on the channel event loop.
 */
public final class NetworkWatcher implements Listener {

    public static final String PACKET_HANDLER_NAME = "pluginprofiler_packets";
    public static final String BYTE_HANDLER_NAME = "pluginprofiler_bytes";
    /**
     * Carries the owner found for the last outbound packet on a channel; null when that packet was
     * not sampled or no plugin was found.
     */
    static final AttributeKey<String> CURRENT_PLUGIN = AttributeKey.valueOf("pluginprofiler_current_plugin");

    private static final StackWalker WALKER = StackWalker.getInstance();

    private final PluginProfilerPlugin plugin;
    private final PluginIndex index;
    private final StatsRegistry stats;

    /**
     * Only players whose channel was resolved are here, so its size is what trackedPlayers
     * reports.
     */
    private final Map<UUID, Channel> channels = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerNetStats> players = new ConcurrentHashMap<>();

    /** Increments on every outbound packet, to decide which packets get a stack sample. */
    private final AtomicLong outboundCounter = new AtomicLong();
    /** Increments on every inbound packet, to decide which packets get a stack sample. */
    private final AtomicLong inboundCounter = new AtomicLong();
    private final LongAdder outboundPackets = new LongAdder();
    private final LongAdder outboundBytes = new LongAdder();
    private final LongAdder inboundPackets = new LongAdder();
    private final LongAdder inboundBytes = new LongAdder();
    /** Bytes whose owner could not be resolved (server/system traffic). */
    private final LongAdder serverBytes = new LongAdder();

    private volatile boolean active;
    /**
     * Start of the window that seconds() measures, reset by start and resetCounters.
     */
    private volatile long startedAt = System.currentTimeMillis();

    /** Walk the stack for 1 of every N outbound packets. Set via {@code network.stack-sample-rate}. */
    private int stackSampleRate = 8;
    /** Number of stack frames to inspect. */
    private int stackDepth = 40;
    private boolean measureBytes = true;
    private boolean trackTypes = true;

    private BukkitTask rateTask;

    private long lastSampleNanos = System.nanoTime();
    /**
     * Totals seen at the previous rate pass; each pass subtracts them from the current totals.
     */
    private long previousOutPackets, previousInPackets, previousOutBytes, previousInBytes;
    private volatile double livePacketsOutRate, livePacketsInRate;
    private volatile double liveBytesOutRate, liveBytesInRate;

    public NetworkWatcher(PluginProfilerPlugin plugin, PluginIndex index, StatsRegistry stats) {
        this.plugin = plugin;
        this.index = index;
        this.stats = stats;
    }

    public void start() {
        if (active) return;
        // The floors keep the modulo in the sampling checks from dividing by zero and keep the
        // stack walk at 8 or more frames.
        stackSampleRate = Math.max(1, plugin.getConfig().getInt("network.stack-sample-rate", 8));
        stackDepth = Math.max(8, plugin.getConfig().getInt("network.stack-depth", 40));
        measureBytes = plugin.getConfig().getBoolean("network.measure-bytes", true);
        trackTypes = plugin.getConfig().getBoolean("network.track-player-packet-types", true);
        // active is set before injecting, because inject does nothing while it is false.
        active = true;
        startedAt = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) inject(player);
        startRateTask();
        plugin.getLogger().info("Network tracking enabled (sample rate 1/" + stackSampleRate + ").");
    }

    public void stop() {
        // Cleared first so a join arriving during shutdown no longer injects.
        active = false;
        for (Player player : Bukkit.getOnlinePlayers()) eject(player);
        channels.clear();
        // The removals inside eject run later on each channel's event loop; clearing the maps here
        // doesn't wait for them.
        players.clear();
        if (rateTask != null) {
            rateTask.cancel();
            rateTask = null;
        }
    }

    public boolean isActive() {
        return active;
    }

    private void startRateTask() {
        if (rateTask != null) return;
        // The period is at least 2 ticks; the default of 10 ticks is about half a second at 20
        // TPS.
        int rateTicks = Math.max(2, plugin.getConfig().getInt("network.rate-sample-ticks", 10));
        lastSampleNanos = System.nanoTime();
        rateTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::sampleRates, rateTicks, rateTicks);
    }

    private synchronized void sampleRates() {
        long now = System.nanoTime();
        // Rates use the measured wall time rather than the nominal period, so a late timer run is
        // not overstated: 600 new outbound packets over 0.5 s gives 1200 per second.
        double dt = (now - lastSampleNanos) / 1_000_000_000D;
        lastSampleNanos = now;
        // A zero interval would make the rates infinite.
        if (dt <= 0) return;
        for (PlayerNetStats player : players.values()) player.sample(dt);
        long outP = outboundPackets.sum();
        long inP = inboundPackets.sum();
        long outB = outboundBytes.sum();
        long inB = inboundBytes.sum();
        livePacketsOutRate = (outP - previousOutPackets) / dt;
        livePacketsInRate = (inP - previousInPackets) / dt;
        liveBytesOutRate = (outB - previousOutBytes) / dt;
        liveBytesInRate = (inB - previousInBytes) / dt;
        previousOutPackets = outP;
        previousInPackets = inP;
        previousOutBytes = outB;
        previousInBytes = inB;
    }

    // ---- pipeline injection ---------------------------------------------

    /** Installs the profiler handlers into a player's pipeline. */
    public void inject(Player player) {
        if (!active) return;
        Channel channel = ChannelResolver.channelOf(player);
        if (channel == null) {
            plugin.getLogger().fine("Cannot resolve channel of " + player.getName());
            return;
        }
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        channels.put(uuid, channel);
        // computeIfAbsent keeps existing stats when a player is injected again, and the name is
        // taken only when the entry is first created.
        PlayerNetStats playerStats = players.computeIfAbsent(uuid, id -> new PlayerNetStats(id, name));
        // Pipeline changes run on the channel's own event loop thread, and the name checks make a
        // repeated inject leave a single copy of each handler.
        channel.eventLoop().execute(() -> {
            try {
                ChannelPipeline pipeline = channel.pipeline();
                if (pipeline.get(PACKET_HANDLER_NAME) == null) {
                    ProfilerPacketHandler packetHandler = new ProfilerPacketHandler(this, playerStats, trackTypes);
                    // The packet handler sits before packet_handler so it sees packet objects
                    // rather than encoded bytes; if that handler is absent it is appended at the
                    // end.
                    if (pipeline.get("packet_handler") != null) {
                        pipeline.addBefore("packet_handler", PACKET_HANDLER_NAME, packetHandler);
                    } else {
                        pipeline.addLast(PACKET_HANDLER_NAME, packetHandler);
                    }
                }
                if (measureBytes && pipeline.get(BYTE_HANDLER_NAME) == null) {
                    // The byte handler goes at the head of the pipeline, the side closest to the
                    // socket, where it sees the bytes as sent and received.
                    pipeline.addFirst(BYTE_HANDLER_NAME, new ProfilerByteHandler(this, playerStats));
                }
            } catch (Throwable t) {
                plugin.getLogger().log(Level.FINE, "Cannot inject network handlers for " + name, t);
            }
        });
    }

    /** Removes the profiler handlers. */
    public void eject(Player player) {
        // Removing from channels first makes a second eject for the same player return early.
        Channel channel = channels.remove(player.getUniqueId());
        if (channel == null) return;
        channel.eventLoop().execute(() -> {
            try {
                ChannelPipeline pipeline = channel.pipeline();
                if (pipeline.get(PACKET_HANDLER_NAME) != null) pipeline.remove(PACKET_HANDLER_NAME);
                if (pipeline.get(BYTE_HANDLER_NAME) != null) pipeline.remove(BYTE_HANDLER_NAME);
            } catch (Throwable ignored) {
                // channel may already be closed
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        inject(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        eject(event.getPlayer());
        // Stats are dropped after the eject is queued; the handler may still hold its
        // PlayerNetStats until the event loop removes it.
        players.remove(event.getPlayer().getUniqueId());
    }

    // ---- counting (called from pipeline handlers) -----------------------

    void onOutboundPacket(Channel channel, String type) {
        outboundPackets.increment();
        String owner = null;
        // With rate 8, packets 8, 16, 24 and so on are sampled, and each credits 8 packets to its
        // owner, or to server packets when no plugin is on the stack.
        if (outboundCounter.incrementAndGet() % stackSampleRate == 0) {
            owner = attribute();
            if (owner != null) {
                StatsRegistry.PluginStat stat = stats.get(owner);
                stat.packetsSent.add(stackSampleRate);
                stat.recordPacket(type, stackSampleRate);
            } else {
                stats.addServerPackets(stackSampleRate);
            }
        }
        // Written on every outbound packet, so an unsampled packet clears the owner left by an
        // earlier one and its bytes are counted as server bytes.
        if (measureBytes) channel.attr(CURRENT_PLUGIN).set(owner);
    }

    void onInboundPacket(String type) {
        inboundPackets.increment();
        // Its own counter, like the outbound one, so each sampling point goes to exactly one packet;
        // resetCounters restarts it.
        if (inboundCounter.incrementAndGet() % stackSampleRate == 0) {
            String owner = attribute();
            if (owner != null) stats.get(owner).packetsHandled.add(stackSampleRate);
        }
    }

    void onOutboundBytes(int bytes, Channel channel, PlayerNetStats player) {
        outboundBytes.add(bytes);
        if (player != null) player.bytesOut.add(bytes);
        String owner = channel.attr(CURRENT_PLUGIN).get();
        if (owner == null) {
            serverBytes.add(bytes);
            return;
        }
        // Estimate: only sampled packets carry an owner, so the bytes are scaled by the sampling rate.
        stats.get(owner).bytesSent.add((long) bytes * stackSampleRate);
    }

    void onInboundBytes(int bytes, PlayerNetStats player) {
        inboundBytes.add(bytes);
        if (player != null) player.bytesIn.add(bytes);
    }

    /** Always returns {@code null}; the owner is kept on the channel attribute instead. */
    String currentPlugin() {
        return null;
    }

    /** The first plugin found on the current stack, or {@code null}. */
    private String attribute() {
        try {
            // Walks at most stackDepth frames from the innermost and returns the first class that
            // the index maps to a plugin.
            return WALKER.walk(frames -> frames.limit(stackDepth)
                .map(frame -> index.pluginOf(frame.getClassName()))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null));
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ---- read access ------------------------------------------------------

    public PlayerNetStats statsOf(Player player) {
        return player == null ? null : players.get(player.getUniqueId());
    }

    public PlayerNetStats statsOf(UUID uuid) {
        return uuid == null ? null : players.get(uuid);
    }

    public List<PlayerNetStats> players() {
        // A copy, so callers can iterate while players join and quit.
        return new ArrayList<>(players.values());
    }

    public double livePacketsOutRate() {
        return livePacketsOutRate;
    }

    public double livePacketsInRate() {
        return livePacketsInRate;
    }

    public double liveBytesOutRate() {
        return liveBytesOutRate;
    }

    public double liveBytesInRate() {
        return liveBytesInRate;
    }

    public long outboundPackets() {
        return outboundPackets.sum();
    }

    public long outboundBytes() {
        return outboundBytes.sum();
    }

    public long inboundPackets() {
        return inboundPackets.sum();
    }

    public long inboundBytes() {
        return inboundBytes.sum();
    }

    public long serverBytes() {
        return serverBytes.sum();
    }

    public int trackedPlayers() {
        return channels.size();
    }

    public int sampleRate() {
        return stackSampleRate;
    }

    public double seconds() {
        // Never below 1 second, so callers dividing totals by it right after a start or reset get
        // finite values: 0.3 s elapsed reports 1.
        return Math.max(1.0D, (System.currentTimeMillis() - startedAt) / 1000.0D);
    }

    /** Clears all counters; synchronized with the rate pass, which reads and stores the totals. */
    public synchronized void resetCounters() {
        outboundPackets.reset();
        outboundBytes.reset();
        inboundPackets.reset();
        inboundBytes.reset();
        serverBytes.reset();
        // The sampling counters restart too, so the first sampled packet after a reset is again
        // the Nth.
        outboundCounter.set(0);
        inboundCounter.set(0);
        for (PlayerNetStats player : players.values()) player.reset();
        // Previous totals are zeroed along with the counters, so the next rate pass does not see a
        // negative delta.
        previousOutPackets = previousInPackets = previousOutBytes = previousInBytes = 0;
        startedAt = System.currentTimeMillis();
    }
}

/*
 * Once a second, tick stores each online player's ping in a bounded per-player history. That ping
 * is the probe's round trip when a fresh one exists, otherwise Bukkit's value. tick also appends
 * the server average to a 15-minute window deque and turns each plugin's counter growth since the
 * previous tick into a weighted load series. The read methods work on copies of these deques:
 * playerPing derives its statistics from one history, correlation pairs the newest load values
 * with the newest windows, and impacts mixes each plugin's overall shares with that correlation.
 * Nothing is collected until start runs.
 */
package dev.vip.pluginprofiler.network;

import dev.vip.pluginprofiler.PluginProfilerPlugin;
import dev.vip.pluginprofiler.profiler.StatsRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Samples the server-average ping once per second and correlates each plugin's activity
 * with it, to rank plugins by how much they affect the ping.
 */
public final class PingTracker {

    /**
     * One tick's sample: wall-clock milliseconds, the mean of the positive player pings, and how
     * many players went into that mean (0 players gives an average of 0).
     */
    public record Window(long time, double averagePing, int players) {
    }

    /**
     * The four shares are this plugin's cumulative counts divided by the server totals, and score
     * is the weighted sum computed in impacts.
     */
    public record PingImpact(String plugin, double score, double nettyShare, double blockingIoShare,
                             double cpuShare, double packetShare, double correlation, String reason) {
    }

    /**
     * trend is the average of the last 10 samples minus that of the last 30, so a positive value
     * means the ping is rising; measured tells whether the probe supplied the samples.
     */
    public record PlayerPing(UUID uuid, String name, int current, double average, int min, int max,
                             double jitter, double trend, String spark, int samples, boolean measured) {
    }

    // Eight blocks, from lowest to highest, used to draw the sparkline.
    private static final char[] SPARK = new char[]{'▁', '▂', '▃', '▄', '▅', '▆', '▇', '█'};

    /**
     * At one sample per tick run this keeps two minutes per player.
     */
    private static final int MAX_PLAYER_SAMPLES = 120;

    private final PluginProfilerPlugin plugin;
    private final StatsRegistry stats;

    /**
     * Newest last, one entry per tick, capped at MAX_WINDOWS.
     */
    private final Deque<Window> windows = new ConcurrentLinkedDeque<>();
    /**
     * One load value per plugin per tick, so the tail of each series lines up with the tail of
     * windows.
     */
    private final Map<String, Deque<Double>> activity = new ConcurrentHashMap<>();
    /**
     * Counter snapshot from the previous tick, so each load value is a difference rather than a
     * running total.
     */
    private final Map<String, long[]> lastCounters = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Integer>> playerHistory = new ConcurrentHashMap<>();
    private final Map<UUID, String> playerNames = new ConcurrentHashMap<>();

    /** Players whose samples currently come from the exact probe RTT instead of Bukkit. */
    private final Set<UUID> measured = ConcurrentHashMap.newKeySet();

    private static final int MAX_WINDOWS = 15 * 60; // 15 minutes at 1 Hz

    private BukkitTask task;

    public PingTracker(PluginProfilerPlugin plugin, StatsRegistry stats) {
        this.plugin = plugin;
        this.stats = stats;
    }

    public void start() {
        if (task != null) {
            return;
        }
        // First run after 20 ticks, then every 20, which is one window per second at 20 TPS.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    void tick() {
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        Set<UUID> alive = new HashSet<>(online.size());
        // With no probe every player falls back to getPing.
        PingProbe probe = plugin.probe();
        int players = 0;
        double sum = 0.0;
        for (Player player : online) {
            UUID uuid = player.getUniqueId();
            int ping;
            try {
                // rtt gives -1 when the probe has no sample younger than 30 seconds, which
                // switches this player to the fallback.
                double rtt = probe == null ? -1 : probe.rtt(uuid);
                if (rtt >= 0) {
                    // Exact round trip measured by the probe.
                    ping = (int) Math.round(rtt);
                    measured.add(uuid);
                } else {
                    // Fallback: Bukkit's own ping value.
                    ping = player.getPing();
                    measured.remove(uuid);
                }
            } catch (Throwable ignored) {
                // A player skipped here is not added to alive, so the cleanup below also drops its
                // history.
                continue;
            }
            // Values outside 0..10000 are skipped the same way and also cost the player its
            // history.
            if (ping < 0 || ping > 10_000) {
                continue;
            }
            alive.add(uuid);
            playerNames.put(uuid, player.getName());
            Deque<Integer> history = playerHistory.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());
            history.addLast(ping);
            while (history.size() > MAX_PLAYER_SAMPLES) {
                history.pollFirst();
            }
            if (ping > 0) {
                // Zero pings stay in the history but are left out of the average.
                players++;
                sum += ping;
            }
        }
        // Forget players that left.
        playerHistory.keySet().removeIf(uuid -> !alive.contains(uuid));
        playerNames.keySet().removeIf(uuid -> !alive.contains(uuid));
        measured.removeIf(uuid -> !alive.contains(uuid));
        // Example: pings 40, 0 and 60 give players 2 and average (40 + 60) / 2 = 50.
        double average = players == 0 ? 0.0 : sum / players;
        windows.addLast(new Window(System.currentTimeMillis(), average, players));
        while (windows.size() > MAX_WINDOWS) {
            windows.pollFirst();
        }

        for (StatsRegistry.PluginStat stat : stats.all()) {
            long[] current = new long[]{
                    stat.primarySelfSamples.sum(),
                    stat.nettySelfSamples.sum(),
                    stat.packetsSent.sum(),
                    stat.blockingIoMainSamples.sum()
            };
            // put returns the previous snapshot; on a plugin's first tick it is null and the load
            // stays 0.
            long[] previous = lastCounters.put(stat.name, current);
            double load = 0;
            if (previous != null) {
                // Example: deltas of 10 main samples, 2 Netty samples, 1 blocking-IO sample and
                // 500 packets give 10 + 8 + 4 + 5 = 27.
                load = (current[0] - previous[0])
                        + 4.0 * (current[1] - previous[1])   // Netty work and main-thread blocking IO weigh four times
                        + 4.0 * (current[3] - previous[3])
                        + (current[2] - previous[2]) / 100.0;
            }
            // A value is appended on every tick, even 0, so the series advances in step with
            // windows.
            Deque<Double> series = activity.computeIfAbsent(stat.name, k -> new ConcurrentLinkedDeque<>());
            series.addLast(load);
            while (series.size() > MAX_WINDOWS) {
                series.pollFirst();
            }
        }
    }

    /** Detailed ping view for one online player, built from its recent history. */
    public PlayerPing playerPing(Player player) {
        return playerPing(player.getUniqueId(), player.getName());
    }

    /**
     * Ping view for one player, built from the recorded history or, when there is none,
     * from the current Bukkit ping.
     */
    public PlayerPing playerPing(UUID uuid, String fallbackName) {
        // The name last seen by tick wins over the caller's name.
        String name = playerNames.getOrDefault(uuid, fallbackName);
        boolean live = measured.contains(uuid);
        Deque<Integer> history = playerHistory.get(uuid);
        if (history == null || history.isEmpty()) {
            Player online = Bukkit.getPlayer(uuid);
            int fallback = online == null ? 0 : online.getPing();
            // Without history every statistic equals the live Bukkit ping, or 0 when the player is
            // offline, and samples is 0.
            return new PlayerPing(uuid, name, fallback, fallback, fallback, fallback, 0, 0, "", 0, live);
        }
        List<Integer> values = new ArrayList<>(history);
        int current = values.get(values.size() - 1);
        int min = Integer.MAX_VALUE;
        // Starting at 0 works because tick only stores pings of 0 or more.
        int max = 0;
        double sum = 0;
        for (int value : values) {
            min = Math.min(min, value);
            max = Math.max(max, value);
            sum += value;
        }
        double average = sum / values.size();
        // Mean absolute change between consecutive samples: how unstable the ping is.
        double jitter = 0;
        for (int i = 1; i < values.size(); i++) {
            jitter += Math.abs(values.get(i) - values.get(i - 1));
        }
        // Example: samples 50, 60, 40 give (10 + 20) / 2 = 15.
        jitter = values.size() > 1 ? jitter / (values.size() - 1) : 0;
        // With fewer than 10 samples both averages cover the whole list, so trend is 0.
        double trend = average(values, 10) - average(values, 30);
        return new PlayerPing(uuid, name, current, average, min, max, jitter, trend,
                sparkline(values, 20), values.size(), live);
    }

    /** Ping view for every online player. */
    public List<PlayerPing> playerPings() {
        List<PlayerPing> out = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            out.add(playerPing(player));
        }
        return out;
    }

    private static double average(List<Integer> values, int lastN) {
        // When lastN exceeds the list size, the whole list is averaged.
        int from = Math.max(0, values.size() - lastN);
        double sum = 0;
        int count = 0;
        for (int i = from; i < values.size(); i++) {
            sum += values.get(i);
            count++;
        }
        return count == 0 ? 0 : sum / count;
    }

    private static String sparkline(List<Integer> values, int maxPoints) {
        int from = Math.max(0, values.size() - maxPoints);
        List<Integer> tail = values.subList(from, values.size());
        if (tail.isEmpty()) {
            return "";
        }
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int value : tail) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // A range of at least 1 avoids dividing by zero; a flat series maps every point to the
        // lowest block. Example: min 40, max 110, value 75 gives 35 / 70 × 7 = 3.5, which rounds
        // to index 4.
        int range = Math.max(1, max - min);
        StringBuilder sb = new StringBuilder(tail.size());
        for (int value : tail) {
            int index = (int) Math.round((value - min) / (double) range * (SPARK.length - 1));
            sb.append(SPARK[Math.max(0, Math.min(SPARK.length - 1, index))]);
        }
        return sb.toString();
    }

    /** Plugins ranked by how much they hurt the ping, from highest to lowest. */
    public List<PingImpact> impacts() {
        // The floor of 1 avoids dividing by zero before anything is counted.
        long totalNetty = Math.max(1, stats.nettySamples());
        long totalMain = Math.max(1, stats.primarySamples());
        long totalPackets = Math.max(1, plugin.network().outboundPackets());
        List<PingImpact> out = new ArrayList<>();
        for (StatsRegistry.PluginStat stat : stats.all()) {
            double netty = stat.nettySelfSamples.sum() / (double) totalNetty;
            double cpu = stat.primarySelfSamples.sum() / (double) totalMain;
            double io = stat.blockingIoMainSamples.sum() / (double) totalMain;
            double packets = stat.packetsSent.sum() / (double) totalPackets;
            double correlation = correlation(stat.name);

            // Example: netty 0.2, io 0, cpu 0.1 and packets 0.05 give 100 × (0.09 + 0.015 +
            // 0.0075) = 11.25, and a correlation of 0.4 raises that to 15.75.
            double score = 100.0 * (0.45 * netty + 0.25 * io + 0.15 * cpu + 0.15 * packets);
            // A positive correlation amplifies the score; otherwise it is left unchanged.
            if (correlation > 0) {
                score *= (1.0 + correlation);
            }
            if (score < 0.01) {
                continue;
            }
            out.add(new PingImpact(stat.name, score, netty, io, cpu, packets, correlation,
                    reason(netty, io, cpu, packets, stat)));
        }
        // Highest score first.
        out.sort((a, b) -> Double.compare(b.score(), a.score()));
        return out;
    }

    private static String reason(double netty, double io, double cpu, double packets, StatsRegistry.PluginStat stat) {
        // Picks the largest weighted term; on ties Netty wins over IO, IO over CPU and CPU over
        // packets.
        double max = Math.max(Math.max(netty * 0.45, io * 0.25), Math.max(cpu * 0.15, packets * 0.15));
        if (max == netty * 0.45 && netty > 0) {
            return "works inside Netty IO threads (delays packets of everyone)";
        }
        if (max == io * 0.25 && io > 0) {
            return "blocking " + stat.topKey(stat.ioLibraries) + " on the main thread";
        }
        if (max == cpu * 0.15 && cpu > 0) {
            return "long main-thread work, ticks are late";
        }
        // Reached when none of the first three terms is both largest and positive.
        return "sends a lot of packets (" + stat.topKey(stat.packetTypes) + ")";
    }

    /** Pearson correlation between this plugin's activity and the average ping. -1..1. */
    public double correlation(String pluginName) {
        // Null until tick has seen this plugin at least once.
        Deque<Double> series = activity.get(pluginName);
        if (series == null) {
            return 0.0;
        }
        List<Double> activityValues = new ArrayList<>(series);
        List<Window> pingWindows = new ArrayList<>(windows);
        // Both series are aligned at their newest end, index size - n + i, assuming one entry per
        // tick in each.
        int n = Math.min(activityValues.size(), pingWindows.size());
        if (n < 15) {
            // Not enough history to correlate anything yet.
            return 0.0;
        }
        double sumX = 0, sumY = 0, sumXX = 0, sumYY = 0, sumXY = 0;
        int used = 0;
        for (int i = 0; i < n; i++) {
            double x = activityValues.get(activityValues.size() - n + i);
            Window w = pingWindows.get(pingWindows.size() - n + i);
            if (w.players() == 0) {
                continue; // no player counted, the average ping is meaningless
            }
            double y = w.averagePing();
            sumX += x;
            sumY += y;
            sumXX += x * x;
            sumYY += y * y;
            sumXY += x * y;
            used++;
        }
        if (used < 15) {
            return 0.0;
        }
        // Pearson's r computed from the running sums over the used pairs.
        double numerator = used * sumXY - sumX * sumY;
        double denominator = Math.sqrt((used * sumXX - sumX * sumX) * (used * sumYY - sumY * sumY));
        // Returns 0 when either series is constant, since the correlation is undefined then;
        // rounding can then make the product slightly negative and the root NaN.
        if (!(denominator >= 1e-9)) {
            return 0.0;
        }
        double r = numerator / denominator;
        // Clamped because rounding can push r slightly outside -1..1.
        return Math.max(-1.0, Math.min(1.0, r));
    }

    public double averagePing() {
        // Latest window only; a window with no players reports 0.
        Window last = windows.peekLast();
        return last == null ? 0.0 : last.averagePing();
    }

    public double averagePing(int lastSeconds) {
        List<Window> all = new ArrayList<>(windows);
        // Windows without players are skipped, and 0 is returned when none remain.
        int from = Math.max(0, all.size() - lastSeconds);
        double sum = 0;
        int count = 0;
        for (int i = from; i < all.size(); i++) {
            if (all.get(i).players() == 0) {
                continue;
            }
            sum += all.get(i).averagePing();
            count++;
        }
        return count == 0 ? 0.0 : sum / count;
    }

    /** Highest sampled server-average ping within the last N seconds. */
    public double maxPing(int lastSeconds) {
        List<Window> all = new ArrayList<>(windows);
        int from = Math.max(0, all.size() - lastSeconds);
        // Unlike averagePing(int), empty windows take part here, as 0, and the result is never
        // below 0.
        double max = 0;
        for (int i = from; i < all.size(); i++) {
            max = Math.max(max, all.get(i).averagePing());
        }
        return max;
    }

    public int windowCount() {
        return windows.size();
    }

    /**
     * playerNames and measured are kept; tick prunes them against the online players.
     */
    public void reset() {
        windows.clear();
        activity.clear();
        lastCounters.clear();
        playerHistory.clear();
    }
}

/*
 * Turns the profiler's live counters into lists of chat lines coloured with § codes, one list per
 * report. rows() reduces each plugin's raw StatsRegistry totals to per-tick and per-second rates
 * and merges in scores from the memory and ping trackers. cpuTop prints from those rows, while the
 * event, network, ping and leak reports read the registry and trackers directly. memory() appends
 * the leak report to its own output. The class keeps no state of its own, so every call reflects
 * whatever the trackers hold at that moment; sorted() and byName() are the helpers the reports
 * share.
 */
package dev.vip.pluginprofiler.report;

import dev.vip.pluginprofiler.PluginProfilerPlugin;
import dev.vip.pluginprofiler.network.NetworkWatcher;
import dev.vip.pluginprofiler.network.PingTracker;
import dev.vip.pluginprofiler.profiler.MemoryWatcher;
import dev.vip.pluginprofiler.profiler.StatsRegistry;
import dev.vip.pluginprofiler.util.Fmt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Bukkit;

/**
 * Builds the human readable reports shown by {@code /profiler}, in plain Bukkit chat style
 * (§ colour codes).
 */
public final class Reports {

    /** One row of the overview table. */
    public record Row(String plugin, double cpuPercent, double msPerTick, double allocPerSecond,
                      long eventCalls, double leakScore, String hottestFrame,
                      double packetsPerSecond, double bytesPerSecond, double pingImpact, String network) {}

    /**
     * All members are static, so the class is never instantiated.
     */
    private Reports() {
    }

    /** Computes the sorted overview rows for all plugins. */
    public static List<Row> rows(PluginProfilerPlugin profiler) {
        StatsRegistry stats = profiler.stats();
        // The sample count is raised to at least 1 so an empty window gives 0% instead of dividing
        // by zero. For example, 40 self samples out of 200 gives a CPU share of 20%.
        long samples = Math.max(1, stats.primarySamples());
        double seconds = stats.elapsedMillis() / 1000.0;
        // Converts the window to nominal ticks at 20 per second, with a floor of 1. A 30 s window
        // gives 600 ticks, so 1.2e9 event nanos becomes 1200 ms / 600 = 2 ms per tick.
        double ticks = Math.max(1, seconds * 20.0);
        // Packet rates use the network watcher's own time span rather than the profiler window.
        double netSeconds = profiler.network().seconds();

        // Leak scores are keyed by plugin name; if a name appears twice, the later suspect's score
        // replaces the earlier one.
        Map<String, Double> leakScore = new HashMap<>();
        for (MemoryWatcher.LeakSuspect suspect : profiler.memory().suspects()) {
            leakScore.put(suspect.plugin(), suspect.score());
        }
        // Ping impact scores are indexed the same way, and plugins with no entry get 0.0 below.
        Map<String, Double> pingScore = new HashMap<>();
        for (PingTracker.PingImpact impact : profiler.ping().impacts()) {
            pingScore.put(impact.plugin(), impact.score());
        }

        List<Row> rows = new ArrayList<>();
        for (StatsRegistry.PluginStat stat : stats.all()) {
            double cpuPercent = 100.0 * stat.primarySelfSamples.sum() / samples;
            double msPerTick = stat.eventNanos.sum() / 1_000_000.0 / ticks;
            // Allocation is averaged over at least one second, so a very short window does not
            // inflate the rate.
            double allocPerSecond = stat.allocatedBytes.sum() / Math.max(1.0, seconds);
            double pps = stat.packetsSent.sum() / netSeconds;
            double bps = stat.bytesSent.sum() / netSeconds;
            rows.add(new Row(stat.name, cpuPercent, msPerTick, allocPerSecond, stat.eventCalls.sum(),
                    leakScore.getOrDefault(stat.name, 0.0), stat.topKey(stat.hotFrames), pps, bps,
                    pingScore.getOrDefault(stat.name, 0.0),
                    stat.ioLibraries.isEmpty() ? "-" : stat.topKey(stat.ioLibraries)));
        }
        // Sorts rows in descending order of CPU percent plus ten times ms per tick, so event time
        // weighs heavily. For example, 5% and 0.2 ms scores 7, which ranks below 1% and 1 ms at
        // 11.
        rows.sort(Comparator.comparingDouble((Row row) -> row.cpuPercent() + row.msPerTick() * 10.0).reversed());
        return rows;
    }

    // ------------------------------------------------------------------ CPU

    public static List<String> cpuTop(PluginProfilerPlugin profiler, int limit) {
        List<String> lines = new ArrayList<>();
        StatsRegistry stats = profiler.stats();
        lines.add("§8▬▬▬ §b§lPluginProfiler §7— §fCPU §8▬▬▬");
        // The header shows the first value of Bukkit.getTPS() and the average tick time next to
        // the window length and sample count.
        lines.add("§7Window: §f" + Fmt.duration(stats.elapsedMillis())
                + "  §7Samples: §f" + stats.primarySamples()
                + "  §7TPS: §f" + Fmt.num(Bukkit.getTPS()[0])
                + "  §7MSPT: §f" + Fmt.num(Bukkit.getAverageTickTime()));
        // The warning is only added to the output; the rows collected so far are still listed
        // below it.
        if (!profiler.isProfiling()) {
            lines.add("§cProfiling is stopped — use /profiler start");
        }

        List<Row> rows = rows(profiler);
        if (rows.isEmpty()) {
            lines.add("§7No plugin activity captured yet.");
            return lines;
        }
        int rank = 1;
        for (Row row : rows) {
            // rank only advances for printed rows, so limit caps the rows shown rather than the
            // rows examined.
            if (rank > limit) {
                break;
            }
            // Skips plugins below both noise thresholds, 0.01% CPU and 0.001 ms per tick; a plugin
            // above either one is listed.
            if (row.cpuPercent() < 0.01 && row.msPerTick() < 0.001) {
                continue;
            }
            lines.add("§e" + rank + ". §f" + row.plugin() + " " + Fmt.bar(row.cpuPercent(), 12)
                    + " §c" + Fmt.percent(row.cpuPercent()) + " §7main-thread");
            lines.add("   §8└ §b" + Fmt.ms(row.msPerTick()) + "/tick §7events(" + row.eventCalls() + ")"
                    + "  §d" + Fmt.bytes(row.allocPerSecond()) + "/s"
                    + "  §7hot: §f" + row.hottestFrame());
            rank++;
        }
        lines.add("§8/profiler events <plugin> — events, §f/profiler net §8— network, §f/profiler ping §8— ping impact.");
        return lines;
    }

    // ------------------------------------------------------------------ events

    public static List<String> events(PluginProfilerPlugin profiler, String pluginName, int limit) {
        List<String> lines = new ArrayList<>();
        StatsRegistry stats = profiler.stats();
        // Uses 50 ms per tick, the same scale as rows(), with a floor of one tick.
        double ticks = Math.max(1.0, stats.elapsedMillis() / 50.0);

        // With no plugin name, prints a ranking of plugins by total event time instead of one
        // plugin's breakdown.
        if (pluginName == null) {
            lines.add("§8▬▬▬ §b§lEvent load per plugin §8▬▬▬");
            List<StatsRegistry.PluginStat> all = new ArrayList<>(stats.all());
            all.sort(Comparator.comparingLong((StatsRegistry.PluginStat s) -> s.eventNanos.sum()).reversed());
            int rank = 1;
            for (StatsRegistry.PluginStat stat : all) {
                // Stops at the first plugin with zero event calls rather than skipping it, so
                // later entries in the time-sorted list are not printed.
                if (rank > limit || stat.eventCalls.sum() == 0L) {
                    break;
                }
                lines.add("§e" + rank + ". §f" + stat.name + " §b"
                        + Fmt.ms(stat.eventNanos.sum() / 1_000_000.0 / ticks) + "/tick"
                        + " §7calls: §f" + stat.eventCalls.sum());
                rank++;
            }
            return lines;
        }

        // The lookup ignores case and also accepts the name with a "mod:" prefix.
        StatsRegistry.PluginStat stat = byName(profiler, pluginName);
        if (stat == null) {
            lines.add("§cNo data for plugin §f" + pluginName);
            return lines;
        }
        lines.add("§8▬▬▬ §b§l" + stat.name + " §7— events §8▬▬▬");
        // Each event type is converted to ms per tick using the whole window, and only the top
        // limit types by total time are shown.
        for (Map.Entry<String, LongAdder> entry : sorted(stat.eventNanosByType, limit)) {
            lines.add("§f" + entry.getKey() + " §b"
                    + Fmt.ms(entry.getValue().sum() / 1_000_000.0 / ticks) + "/tick");
        }
        lines.add("§7Hottest methods:");
        // The hottest methods are capped at five no matter what limit is.
        for (Map.Entry<String, LongAdder> entry : sorted(stat.hotFrames, 5)) {
            lines.add("   §8└ §f" + entry.getKey() + " §7(" + entry.getValue().sum() + " samples)");
        }
        return lines;
    }

    // ------------------------------------------------------------------ network

    public static List<String> network(PluginProfilerPlugin profiler, int limit) {
        List<String> lines = new ArrayList<>();
        NetworkWatcher network = profiler.network();
        StatsRegistry stats = profiler.stats();
        double seconds = network.seconds();

        lines.add("§8▬▬▬ §b§lPluginProfiler §7— §fNetwork §8▬▬▬");
        // When tracking is inactive, the report returns right after the header and shows no rates.
        if (!network.isActive()) {
            lines.add("§cNetwork tracking is disabled (network.enabled: false).");
            return lines;
        }
        lines.add("§7Out: §f" + Fmt.num(network.outboundPackets() / seconds) + " pkt/s §8| §f"
                + Fmt.bytes(network.outboundBytes() / seconds) + "/s"
                + "   §7In: §f" + Fmt.num(network.inboundPackets() / seconds) + " pkt/s §8| §f"
                + Fmt.bytes(network.inboundBytes() / seconds) + "/s");
        lines.add("§7Players tracked: §f" + network.trackedPlayers()
                + "  §7Vanilla/server packets: §f" + Fmt.num(stats.serverPackets() / seconds)
                + "/s  §8(stack sampling 1/" + network.sampleRate() + ")");

        List<StatsRegistry.PluginStat> senders = new ArrayList<>(stats.all());
        senders.sort(Comparator.comparingLong((StatsRegistry.PluginStat s) -> s.packetsSent.sum()).reversed());
        // The total is floored at 1 to keep the share division defined. For example, 300 of 1200
        // outbound packets gives a 25% share.
        long totalPackets = Math.max(1L, network.outboundPackets());
        lines.add("§e▸ Who sends packets:");
        int rank = 1;
        boolean any = false;
        // As in cpuTop, plugins that sent nothing are skipped without using up a rank.
        for (StatsRegistry.PluginStat stat : senders) {
            if (rank > limit) {
                break;
            }
            long packets = stat.packetsSent.sum();
            if (packets <= 0) {
                continue;
            }
            any = true;
            double share = 100.0 * packets / totalPackets;
            lines.add("§e" + rank + ". §f" + stat.name + " " + Fmt.bar(share, 10)
                    + " §f" + Fmt.num(packets / seconds) + " pkt/s §8(" + Fmt.percent(share) + ")");
            lines.add("   §8└ §f" + Fmt.bytes(stat.bytesSent.sum() / seconds) + "/s"
                    + "  §7top: §f" + stat.topKey(stat.packetTypes)
                    + (stat.packetsHandled.sum() > 0
                    ? "  §7in: §f" + Fmt.num(stat.packetsHandled.sum() / seconds) + " pkt/s" : ""));
            rank++;
        }
        // When no plugin has a positive packet count, a fallback line is printed instead of an
        // empty list.
        if (!any) {
            lines.add("   §7Only vanilla server code is sending packets right now.");
        }

        lines.add("§e▸ External network / database usage:");
        List<StatsRegistry.PluginStat> io = new ArrayList<>(stats.all());
        // Plugins are ordered by external I/O samples; a separate printed counter caps this
        // section at limit entries.
        io.sort(Comparator.comparingLong((StatsRegistry.PluginStat s) -> s.externalIoSamples.sum()).reversed());
        boolean anyIo = false;
        int printed = 0;
        for (StatsRegistry.PluginStat stat : io) {
            if (printed >= limit) {
                break;
            }
            long samples = stat.externalIoSamples.sum();
            if (samples <= 0) {
                continue;
            }
            anyIo = true;
            printed++;
            long blocking = stat.blockingIoMainSamples.sum();
            // Any sample taken on the main thread switches the label from async to a warning that
            // shows the count.
            String warn = blocking > 0
                    ? "  §c⚠ " + blocking + " samples ON THE MAIN THREAD" : "  §aasync";
            lines.add("§f" + stat.name + " §7→ §f" + libraries(stat)
                    + " §8(" + samples + " samples)" + warn);
        }
        if (!anyIo) {
            lines.add("   §7No plugin was caught doing HTTP/SQL/socket calls.");
        }
        // Reminds the reader that only one write in every sampleRate is attributed to a plugin, so
        // per-plugin packet numbers are estimates.
        lines.add("§8Packet numbers are sampled estimates (1 of " + network.sampleRate()
                + " writes is attributed).");
        return lines;
    }

    /**
     * Joins the names of up to three top I/O libraries with colour-coded commas, and returns "-"
     * when the map is empty.
     */
    private static String libraries(StatsRegistry.PluginStat stat) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, LongAdder> entry : sorted(stat.ioLibraries, 3)) {
            if (sb.length() > 0) {
                sb.append("§7, §f");
            }
            sb.append(entry.getKey());
        }
        return sb.length() == 0 ? "-" : sb.toString();
    }

    // ------------------------------------------------------------------ ping

    public static List<String> ping(PluginProfilerPlugin profiler, int limit) {
        List<String> lines = new ArrayList<>();
        PingTracker ping = profiler.ping();
        double current = ping.averagePing();
        // Both the average and the peak are read with an argument of 300, which the header labels
        // as 5 minutes.
        double avg5m = ping.averagePing(300);
        double max5m = ping.maxPing(300);

        lines.add("§8▬▬▬ §b§lPluginProfiler §7— §fPing impact §8▬▬▬");
        lines.add("§7Average ping now: §f" + Fmt.num(current) + " ms"
                + "  §75 min avg: §f" + Fmt.num(avg5m) + " ms"
                + "  §7peak: §f" + Fmt.num(max5m) + " ms  §8(" + ping.windowCount() + "s of history)");
        lines.add("§7MSPT: §f" + Fmt.num(Bukkit.getAverageTickTime())
                + "  §7TPS: §f" + Fmt.num(Bukkit.getTPS()[0])
                + "  §8(late ticks delay keep-alive packets and raise ping for everyone)");

        List<PingTracker.PingImpact> impacts = ping.impacts();
        // An empty impact list ends the report after the two summary lines.
        if (impacts.isEmpty()) {
            lines.add("§aNo plugin is measurably degrading the ping.");
            return lines;
        }
        int rank = 1;
        for (PingTracker.PingImpact impact : impacts) {
            if (rank > limit) {
                break;
            }
            // Scores of 20 or more are shown in red, 5 or more in yellow, and anything lower in
            // green.
            String tone = impact.score() >= 20 ? "§c" : impact.score() >= 5 ? "§e" : "§a";
            lines.add("§e" + rank + ". §f" + impact.plugin() + " §7impact: " + tone
                    + Fmt.num(impact.score()) + " §8| corr. with ping: §f" + Fmt.num(impact.correlation()));
            lines.add("   §8└ §7" + impact.reason());
            // The component shares are fractions and are multiplied by 100 before being formatted
            // as percentages.
            lines.add("     §8netty " + Fmt.percent(impact.nettyShare() * 100)
                    + " | blocking I/O " + Fmt.percent(impact.blockingIoShare() * 100)
                    + " | main CPU " + Fmt.percent(impact.cpuShare() * 100)
                    + " | packets " + Fmt.percent(impact.packetShare() * 100));
            rank++;
        }
        lines.add("§8impact = 0.45·netty + 0.25·blocking I/O + 0.15·main CPU + 0.15·packets, amplified by the correlation with the real ping.");
        return lines;
    }

    // ------------------------------------------------------------------ memory / leaks

    public static List<String> memory(PluginProfilerPlugin profiler) {
        MemoryWatcher memory = profiler.memory();
        // Converts the slope from bytes per hour to MiB per hour by dividing by 1024 × 1024.
        double slopeMbPerHour = memory.leakSlopeBytesPerHour() / (1024.0 * 1024.0);
        // The warning threshold comes from the config at memory.warn-leak-mb-per-hour, defaulting
        // to 64.
        double warnMbPerHour = profiler.getConfig().getDouble("memory.warn-leak-mb-per-hour", 64.0);

        List<String> lines = new ArrayList<>();
        lines.add("§8▬▬▬ §b§lPluginProfiler §7— §fMemory §8▬▬▬");
        lines.add("§7Heap: §f" + Fmt.bytes(memory.heapUsed()) + " §7/ §f" + Fmt.bytes(memory.heapMax()));
        long postGc = memory.lastPostGcHeap();
        // A negative post-GC value means no full GC has been recorded yet.
        lines.add("§7After last full GC: §f" + (postGc < 0 ? "no data yet" : Fmt.bytes(postGc))
                + " §8(" + memory.postGcSamples() + " GC points)");
        // The trend is red above the threshold, yellow for any positive growth, and green at zero
        // or below.
        String tone = slopeMbPerHour > warnMbPerHour ? "§c" : slopeMbPerHour > 0 ? "§e" : "§a";
        lines.add("§7Leak trend: " + tone + Fmt.num(slopeMbPerHour) + " MB/hour §8(growth that survives full GC)");
        // Fewer than four GC points is reported as too little data, and this check comes before
        // the leak warning, so a steep early slope does not trigger the warning.
        if (memory.postGcSamples() < 4) {
            lines.add("§7Need a few more full GCs for a reliable trend — keep the server running.");
        } else if (slopeMbPerHour > warnMbPerHour) {
            lines.add("§c⚠ Heap keeps growing after GC — there is a real leak. Suspects below.");
        } else {
            lines.add("§a✔ No sustained heap growth detected.");
        }
        // The leak report, capped at five suspects, is appended after the memory summary.
        lines.addAll(leaks(profiler, 5));
        return lines;
    }

    public static List<String> leaks(PluginProfilerPlugin profiler, int limit) {
        List<String> lines = new ArrayList<>();
        lines.add("§8▬▬▬ §b§lLeak suspects §8▬▬▬");
        List<MemoryWatcher.LeakSuspect> suspects = profiler.memory().suspects();
        // Returns after the header when there are no suspects.
        if (suspects.isEmpty()) {
            lines.add("§7Not enough data yet.");
            return lines;
        }
        int rank = 1;
        for (MemoryWatcher.LeakSuspect suspect : suspects) {
            if (rank > limit) {
                break;
            }
            // Scores of 10 or more are shown in red, 2 or more in yellow, and anything lower in
            // green.
            String tone = suspect.score() >= 10 ? "§c" : suspect.score() >= 2 ? "§e" : "§a";
            lines.add("§e" + rank + ". §f" + suspect.plugin() + " §7score: " + tone
                    + Fmt.num(suspect.score()));
            lines.add("   §8└ §d" + Fmt.bytes(suspect.allocPerSecond()) + "/s §8("
                    + Fmt.percent(suspect.allocShare() * 100) + " of all allocations)"
                    + "  §7tasks: §f" + suspect.tasks() + " §8(" + Fmt.num(suspect.tasksPerHour()) + "/h)"
                    + "  §7listeners: §f" + suspect.listeners() + " §8(" + Fmt.num(suspect.listenersPerHour()) + "/h)");
            rank++;
        }
        lines.add("§8Score = share of allocations × heap growth + growing tasks/listeners.");
        return lines;
    }

    // ------------------------------------------------------------------ shared

    public static StatsRegistry.PluginStat byName(PluginProfilerPlugin profiler, String name) {
        // Returns the first match in the registry's iteration order, or null when no plugin
        // matches.
        for (StatsRegistry.PluginStat stat : profiler.stats().all()) {
            if (stat.name.equalsIgnoreCase(name) || stat.name.equalsIgnoreCase("mod:" + name)) {
                return stat;
            }
        }
        return null;
    }

    /**
     * Copies the map's entries, sorts them by descending sum, and returns a view of the first
     * limit entries. A limit larger than the map is clamped to its size, but limit must not be
     * negative, because subList rejects a negative end index.
     */
    private static List<Map.Entry<String, LongAdder>> sorted(Map<String, LongAdder> map, int limit) {
        List<Map.Entry<String, LongAdder>> entries = new ArrayList<>(map.entrySet());
        entries.sort(Comparator.comparingLong((Map.Entry<String, LongAdder> e) -> e.getValue().sum()).reversed());
        return entries.subList(0, Math.min(limit, entries.size()));
    }
}

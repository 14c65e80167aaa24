/*
 * Builds chat lines, colored with section-sign codes, from the plugin's ping tracker, network
 * stats and optional probe. There are two views: a player table and a per-player detail view. Both
 * return lists ready to send, and an offline or unknown player yields a message line rather than
 * an error. players sorts by current ping and caps the rows at limit, while player passes limit on
 * as the number of top packet types to list in each direction.
 */
package dev.vip.pluginprofiler.report;

import dev.vip.pluginprofiler.PluginProfilerPlugin;
import dev.vip.pluginprofiler.gui.LiveGui;
import dev.vip.pluginprofiler.network.PingTracker;
import dev.vip.pluginprofiler.network.PlayerNetStats;
import dev.vip.pluginprofiler.util.Fmt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Live player intelligence for the {@code /profiler players} and {@code /profiler player}
 * commands: per-player ping, jitter, client/server packet rates and the heaviest packet types.
 */
public final class PlayerReports {

    /**
     * Only static helpers; no instances.
     */
    private PlayerReports() {
    }

    /** Overall sorted player table: name, ping, sparkline, jitter, in/out packet rate. */
    public static List<String> players(PluginProfilerPlugin plugin, int limit) {
        List<String> out = new ArrayList<>();
        out.add("§8▬▬▬ §b§lPluginProfiler §7— §fPlayers (live) §8▬▬▬");

        List<PingTracker.PlayerPing> list = plugin.ping().playerPings();
        if (list.isEmpty()) {
            out.add("§7Nobody is online.");
            return out;
        }
        // Highest current ping first, e.g. 180, 95, 40; the list is sorted in place.
        list.sort(Comparator.comparingInt(PingTracker.PlayerPing::current).reversed());

        out.add("§7Average ping: §f" + Fmt.num(plugin.ping().averagePing()) + " ms  §7tracked: §f"
                + plugin.network().trackedPlayers()
                + "  §a▲ §f" + Fmt.num(plugin.network().livePacketsInRate()) + " pkt/s"
                + "  §b▼ §f" + Fmt.num(plugin.network().livePacketsOutRate()) + " pkt/s");
        // If the probe is absent or unsupported, the line names the keep-alive as the ping source.
        boolean probing = plugin.probe() != null && plugin.probe().supported();
        out.add(probing
                ? "§8Ping source: measured round trip every "
                        + Fmt.num(plugin.probe().intervalSeconds()) + " s"
                : "§8Ping source: server keep-alive (can be up to 15 s old)");
        // Ping rows still print with tracking off; the packet sub-line only appears when statsOf
        // returns data.
        if (!plugin.network().isActive()) {
            out.add("§cPacket tracking is off (network.enabled: false) — only the ping is live.");
        }

        int i = 1;
        for (PingTracker.PlayerPing ping : list) {
            // limit counts players shown; a limit of 0 or less prints no rows but still adds the
            // footer.
            if (i > limit) {
                break;
            }
            PlayerNetStats ns = plugin.network().statsOf(ping.uuid());
            StringBuilder b = new StringBuilder();
            b.append("§e").append(i).append(". §f").append(ping.name()).append(' ')
                    .append(color(ping.current())).append(ping.current()).append(" ms §8")
                    .append(ping.spark()).append(" §7avg §f").append(Fmt.num(ping.average()))
                    .append(" §7jit §f").append(Fmt.num(ping.jitter()));
            out.add(b.toString());
            // The packet sub-line's top column names only the heaviest client-to-server type, or
            // "-" when there is none.
            if (ns != null) {
                StringBuilder n = new StringBuilder();
                n.append("   §8└ §a▲ §f").append(Fmt.num(ns.packetsInRate())).append(" pkt/s §8(")
                        .append(Fmt.bytes(ns.bytesInRate())).append("/s)")
                        .append("  §b▼ §f").append(Fmt.num(ns.packetsOutRate())).append(" pkt/s §8(")
                        .append(Fmt.bytes(ns.bytesOutRate())).append("/s)")
                        .append("  §7top: §f").append(topName(ns));
                out.add(n.toString());
            }
            i++;
        }
        out.add("§8/profiler player <nick> — packet breakdown, §f/profiler live §8— live menu.");
        return out;
    }

    /** Detailed single-player view: ping history stats + client/server packet breakdown. */
    public static List<String> player(PluginProfilerPlugin plugin, String name, int limit) {
        List<String> out = new ArrayList<>();
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) {
            // The exact match runs first, so a full name is never resolved to another player whose
            // name merely starts with it.
            p = Bukkit.getPlayer(name); // partial name match
        }
        if (p == null) {
            out.add("§cPlayer §f" + name + " §cis not online.");
            return out;
        }

        // Ping is read before the packet stats, so the ping lines print even when no packet data
        // exists.
        PingTracker.PlayerPing ping = plugin.ping().playerPing(p);
        out.add("§8▬▬▬ §b§l" + p.getName() + " §7— live §8▬▬▬");
        out.add("§7Ping: " + color(ping.current()) + ping.current() + " ms  "
                + "§7avg: §f" + Fmt.num(ping.average())
                + "  §7min/max: §f" + ping.min() + "/" + ping.max()
                + "  §7jitter: §f" + Fmt.num(ping.jitter())
                + "  §8(" + ping.samples() + "s history)");
        out.add("§7Trend: §f" + Fmt.num(ping.trend()) + " ms  §8" + ping.spark()
                + "  §8" + (ping.measured() ? "[measured RTT]" : "[keep-alive]"));

        PlayerNetStats ns = plugin.network().statsOf(p);
        if (ns == null) {
            out.add("§cNo packet data for this player (tracking is off or the channel is not hooked).");
            return out;
        }

        out.add("§a▲ Client → server: §f" + Fmt.num(ns.packetsInRate()) + " pkt/s §8("
                + Fmt.bytes(ns.bytesInRate()) + "/s, " + ns.distinctTypesIn() + " types)");
        // Each row shows one packet type's per-second rate and its running total.
        for (PlayerNetStats.TypeRate t : ns.topIn(limit)) {
            out.add("   §8└ §f" + LiveGui.pretty(t.type()) + " §7" + Fmt.num(t.perSecond())
                    + "/s §8(total " + t.total() + ")");
        }
        out.add("§b▼ Server → client: §f" + Fmt.num(ns.packetsOutRate()) + " pkt/s §8("
                + Fmt.bytes(ns.bytesOutRate()) + "/s, " + ns.distinctTypesOut() + " types)");
        for (PlayerNetStats.TypeRate t : ns.topOut(limit)) {
            out.add("   §8└ §f" + LiveGui.pretty(t.type()) + " §7" + Fmt.num(t.perSecond())
                    + "/s §8(total " + t.total() + ")");
        }
        return out;
    }

    private static String topName(PlayerNetStats ns) {
        // Only one entry is requested, since the table shows just the heaviest type.
        List<PlayerNetStats.TypeRate> top = ns.topIn(1);
        return top.isEmpty() ? "-" : LiveGui.pretty(top.get(0).type());
    }

    private static String color(int ping) {
        // Zero or less means no ping yet and shows grey; then green below 60, yellow below 120,
        // gold below 200 and red from 200, e.g. 150 ms is gold.
        if (ping <= 0) {
            return "§7";
        }
        if (ping < 60) {
            return "§a";
        }
        if (ping < 120) {
            return "§e";
        }
        if (ping < 200) {
            return "§6";
        }
        return "§c";
    }
}

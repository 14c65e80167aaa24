/*
 * Handles the /profiler command and its tab completion. onCommand checks pluginprofiler.use and
 * picks the subcommand, with top when none is given. It then sends report lines from Reports or
 * PlayerReports, opens a menu for a player sender, or, behind pluginprofiler.admin, starts, stops,
 * resets, dumps the heap or reloads through the plugin's accessors. Report sizes come from an
 * optional numeric argument or from report.default-limit. The per-plugin packet breakdown is
 * assembled here from one plugin's counters divided by the network watcher's window length.
 */
package dev.vip.pluginprofiler.command;

import dev.vip.pluginprofiler.PluginProfilerPlugin;
import dev.vip.pluginprofiler.profiler.StatsRegistry;
import dev.vip.pluginprofiler.report.PlayerReports;
import dev.vip.pluginprofiler.report.Reports;
import dev.vip.pluginprofiler.util.Fmt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ProfilerCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for tab completion; onCommand dispatches through its own switch, so a new
     * subcommand must be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "top", "cpu", "events", "net", "network", "packets", "ping",
            "mem", "leaks", "live", "players", "player",
            "gui", "start", "stop", "reset", "heapdump", "reload");

    private final PluginProfilerPlugin plugin;

    public ProfilerCommand(PluginProfilerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("pluginprofiler.use")) {
            sender.sendMessage("§cYou do not have permission.");
            return true;
        }
        String sub = args.length == 0 ? "top" : args[0].toLowerCase(Locale.ROOT);
        // Fallback size for the reports; an explicit argument passes through limit and is clamped
        // to 1..50, but this config value is used as read.
        int limit = plugin.getConfig().getInt("report.default-limit", 10);

        switch (sub) {
            case "top", "cpu" -> send(sender, Reports.cpuTop(plugin, limit(args, 1, limit)));
            // The second argument is a plugin name filter, null when absent; the size here always
            // comes from the config default, never from an argument.
            case "events" -> send(sender, Reports.events(plugin,
                    args.length > 1 ? args[1] : null, limit));
            case "net", "network" -> send(sender, Reports.network(plugin, limit(args, 1, limit)));
            case "packets" -> packets(sender, args, limit);
            case "ping" -> send(sender, Reports.ping(plugin, limit(args, 1, limit)));
            case "mem", "memory" -> send(sender, Reports.memory(plugin));
            case "leaks" -> send(sender, Reports.leaks(plugin, limit(args, 1, limit)));
            case "live", "players" -> {
                // Only a player typing live gets the menu; players, or live from the console,
                // falls back to the chat list.
                if (sender instanceof Player p && !sub.equals("players")) {
                    plugin.live().openOverview(p);
                    p.sendMessage("§8Live menu: ping and packets update automatically. §f/profiler players §8for the text version.");
                } else {
                    send(sender, PlayerReports.players(plugin, limit(args, 1, limit)));
                }
            }
            case "player" -> player(sender, args, limit);
            case "gui" -> {
                if (sender instanceof Player p) plugin.gui().open(p);
                else sender.sendMessage("§cOnly a player can open the GUI.");
            }
            case "start" -> {
                // admin has already told the sender why; returning true keeps Bukkit from also
                // printing the plugin.yml usage text.
                if (!admin(sender)) return true;
                plugin.startProfiling();
                sender.sendMessage("§aProfiling started.");
            }
            case "stop" -> {
                if (!admin(sender)) return true;
                plugin.stopProfiling();
                sender.sendMessage("§eProfiling stopped.");
            }
            case "reset" -> {
                if (!admin(sender)) return true;
                plugin.stats().reset();
                plugin.network().resetCounters();
                plugin.ping().reset();
                sender.sendMessage("§aAll counters were reset.");
            }
            case "heapdump" -> {
                if (!admin(sender)) return true;
                heapDump(sender);
            }
            case "reload" -> {
                if (!admin(sender)) return true;
                // The config is reloaded first so that startProfiling reads the new hook-events
                // and network.enabled flags, and profiling is stopped around the index rebuild so
                // the sampler restarts after it.
                plugin.reloadConfig();
                plugin.stopProfiling();
                plugin.index().rebuild();
                plugin.startProfiling();
                sender.sendMessage("§aConfig reloaded, index rebuilt, profiling restarted.");
            }
            default -> usage(sender);
        }
        // Always true, even for unknown subcommands, which get usage instead of Bukkit's generic
        // usage message.
        return true;
    }

    private void player(CommandSender sender, String[] args, int limit) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: §f/profiler player <nick>");
            return;
        }
        // Tries an exact name first; Bukkit.getPlayer also accepts a case-insensitive name prefix,
        // so "ste" can find a player whose name begins with it.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer §f" + args[1] + " §cis not online.");
            return;
        }
        // A player sender gets the live per-player menu and the limit is unused; the console gets
        // a text report sized by the optional third argument.
        if (sender instanceof Player p) plugin.live().openPlayer(p, target.getUniqueId());
        else send(sender, PlayerReports.player(plugin, target.getName(),
                limit(args, 2, limit)));
    }

    // ── Packet-type breakdown of one plugin ───────────────────────────────

    private void packets(CommandSender sender, String[] args, int limit) {
        if (args.length < 2) {
            send(sender, Reports.network(plugin, limit));
            sender.sendMessage("§8Use /profiler packets <plugin> for a per-packet-type breakdown.");
            return;
        }
        StatsRegistry.PluginStat stat = Reports.byName(plugin, args[1]);
        if (stat == null) {
            sender.sendMessage("§cNo data for §f" + args[1]);
            return;
        }
        // Every rate below is a counter sum divided by this window length in seconds; for example
        // 600 packets over 30 seconds shows as 20 pkt/s.
        double seconds = plugin.network().seconds();
        List<String> lines = new ArrayList<>();
        lines.add("§8▬▬▬ §b§l" + stat.name + " §7— packets §8▬▬▬");
        lines.add("§7Sent: §f" + Fmt.num(stat.packetsSent.sum() / seconds) + " pkt/s"
                + "  §7traffic: §f" + Fmt.bytes(stat.bytesSent.sum() / seconds) + "/s"
                + "  §7handled in: §f" + Fmt.num(stat.packetsHandled.sum() / seconds) + " pkt/s");

        List<Map.Entry<String, LongAdder>> types = new ArrayList<>(stat.packetTypes.entrySet());
        types.sort(Comparator.<Map.Entry<String, LongAdder>>comparingLong(e -> e.getValue().sum()).reversed());
        if (types.isEmpty()) {
            lines.add("§7This plugin did not write any packets in the current window.");
        } else {
            // At least 1, so the share never divides by zero when the sent counter is 0 while type
            // entries exist. With 120 packets sent and a type at 30, share is 100.0 * 30 / 120 =
            // 25 percent.
            long total = Math.max(1, stat.packetsSent.sum());
            int rank = 1;
            for (Map.Entry<String, LongAdder> entry : types) {
                if (rank > limit) break;
                double share = 100.0 * entry.getValue().sum() / total;
                lines.add("§e" + rank + ". §f" + entry.getKey() + " " + Fmt.bar(share, 10)
                        + " §f" + Fmt.num(entry.getValue().sum() / seconds) + "/s"
                        + " §8(" + Fmt.percent(share) + ")");
                rank++;
            }
        }
        send(sender, lines);
    }

    private void heapDump(CommandSender sender) {
        sender.sendMessage("§eCreating a heap dump, the server will freeze for a few seconds...");
        // The dump runs on an async task, and the reply is sent from that task once it finishes.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // dumpHeap returns the written path, or null on a failure it reports itself;
                // anything it throws is caught below.
                String path = plugin.memory().dumpHeap(true);
                sender.sendMessage(path == null
                        ? "§cHeap dump failed, see the console."
                        : "§aHeap dump saved: §f" + path);
            } catch (Throwable t) {
                // Catching Throwable means even errors are logged with a stack trace and reported
                // to the sender instead of ending the task silently.
                plugin.getLogger().log(Level.WARNING, "Heap dump failed", t);
                sender.sendMessage("§cHeap dump failed: §f" + t.getClass().getSimpleName()
                        + (t.getMessage() == null ? "" : ": " + t.getMessage()));
            }
        });
    }

    private boolean admin(CommandSender sender) {
        if (sender.hasPermission("pluginprofiler.admin")) return true;
        sender.sendMessage("§cYou need pluginprofiler.admin.");
        return false;
    }

    /** Optional numeric limit argument, clamped to 1..50. */
    static int limit(String[] args, int index, int fallback) {
        // For example 100 becomes 50, while 0 or -5 becomes 1. "abc" or a missing argument returns
        // the fallback, which is itself not clamped.
        if (args.length > index) {
            try {
                return Math.max(1, Math.min(50, Integer.parseInt(args[index])));
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    private static void send(CommandSender sender, List<String> lines) {
        for (String line : lines) sender.sendMessage(line);
    }

    private void usage(CommandSender sender) {
        sender.sendMessage("§8▬▬▬ §b§lPluginProfiler §8▬▬▬");
        sender.sendMessage("§f/profiler top §8- §7who loads the server most");
        sender.sendMessage("§f/profiler events [plugin] §8- §7event handler cost");
        sender.sendMessage("§f/profiler net §8- §7who uses the network and sends packets");
        sender.sendMessage("§f/profiler packets <plugin> §8- §7packet types of one plugin");
        sender.sendMessage("§f/profiler ping §8- §7who raises the ping of all players");
        sender.sendMessage("§f/profiler live §8- §7live menu: ping and packets of every player");
        sender.sendMessage("§f/profiler player <nick> §8- §7packets of one player");
        sender.sendMessage("§f/profiler players §8- §7the same list in chat");
        sender.sendMessage("§f/profiler mem §8| §fleaks §8- §7memory and leak suspects");
        sender.sendMessage("§f/profiler gui §8- §7visual report");
        sender.sendMessage("§f/profiler start|stop|reset|heapdump|reload");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first word is completed against SUBCOMMANDS by case-insensitive prefix; an empty
        // word matches all of them.
        if (args.length == 1) {
            return SUBCOMMANDS.stream()
                    .filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("events") || sub.equals("packets")) {
                List<String> names = new ArrayList<>();
                // Plugin names are matched case-insensitively but returned in their own case; the
                // player branch below applies the same rule to online player names.
                for (Plugin loaded : Bukkit.getPluginManager().getPlugins()) {
                    if (loaded.getName().toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))) {
                        names.add(loaded.getName());
                    }
                }
                return names;
            }
            if (sub.equals("player")) {
                List<String> names = new ArrayList<>();
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online.getName().toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))) {
                        names.add(online.getName());
                    }
                }
                return names;
            }
        }
        // Any other position or subcommand gets no suggestions; an empty list rather than null
        // stops Bukkit from falling back to player names.
        return List.of();
    }
}

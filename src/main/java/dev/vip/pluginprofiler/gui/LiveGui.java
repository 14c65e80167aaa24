/*
 * Builds two kinds of 54-slot chest menus and keeps them current: an overview of online players
 * and a detail menu for one player. A one-second scheduler timer checks every online player's open
 * top inventory and refills it in place whenever its holder is a Holder. Each Holder records the
 * target UUID (null for the overview) and the inventory it owns. For the overview it also records
 * which player sits in each of the first 45 slots, so onClick can map a clicked slot back to a
 * player. Clicks on these menus are cancelled, and opening another menu is deferred to the next
 * tick.
 */
package dev.vip.pluginprofiler.gui;

import dev.vip.pluginprofiler.PluginProfilerPlugin;
import dev.vip.pluginprofiler.network.NetworkWatcher;
import dev.vip.pluginprofiler.network.PingTracker;
import dev.vip.pluginprofiler.network.PlayerNetStats;
import dev.vip.pluginprofiler.util.Fmt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/** Live menus of every player's ping and packets, refreshed in place once a second. */
public final class LiveGui implements Listener {

    /** Bottom row, middle: the server summary in the overview, Back in a player's menu. */
    private static final int CONTROL_SLOT = 49;

    private final PluginProfilerPlugin plugin;
    /**
     * Null while no refresh timer runs; start and stop test it so that repeated calls do nothing.
     */
    private BukkitTask task;

    public LiveGui(PluginProfilerPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // The first refresh comes after 20 ticks and later ones every 20 ticks, about once a
        // second at 20 ticks per second.
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, 20L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            // Cleared so that a later start can schedule a new timer.
            task = null;
        }
    }

    private void refresh() {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // Only menus whose holder is a Holder are touched. fill rewrites the items of the same
            // Inventory object, so the open view changes without being reopened.
            if (viewer.getOpenInventory().getTopInventory().getHolder() instanceof Holder holder) fill(holder);
        }
    }

    public void openOverview(Player viewer) {
        // A null target marks the overview.
        open(viewer, new Holder(null), "§8Live §7— players");
    }

    public void openPlayer(Player viewer, UUID target) {
        Player player = Bukkit.getPlayer(target);
        // The title is fixed when the menu opens. Refreshes only rewrite items, so a target who
        // was offline at that moment keeps the title "offline".
        open(viewer, new Holder(target), "§8Live §7— " + (player == null ? "offline" : player.getName()));
    }

    private void open(Player viewer, Holder holder, String title) {
        // The Holder is passed as the inventory's holder so that refresh and onClick can recognise
        // the menu. Six rows give slots 0 to 44 for heads and a bottom row for controls. The
        // inventory must be assigned before fill, which writes into it.
        holder.inventory = Bukkit.createInventory(holder, 54, ProfilerGui.text(title));
        fill(holder);
        viewer.openInventory(holder.inventory);
    }

    private void fill(Holder holder) {
        if (holder.target == null) fillOverview(holder);
        else fillPlayer(holder);
    }

    private void fillOverview(Holder holder) {
        NetworkWatcher network = plugin.network();
        // The slot map is rebuilt on every fill, so a click resolves against the players as they
        // were last drawn.
        holder.players.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // At most 45 heads fit, in slots 0 to 44; any further players are not shown.
            if (holder.players.size() == 45) break;
            holder.players.add(player.getUniqueId());
            // size() - 1 is the index just added, so the Nth listed player lands in slot N - 1.
            holder.inventory.setItem(holder.players.size() - 1, playerItem(player));
        }
        // Clears heads left over from a fuller earlier fill: with 5 heads before and 3 now, slots
        // 3 and 4 are emptied.
        for (int slot = holder.players.size(); slot < 45; slot++) holder.inventory.setItem(slot, null);
        holder.inventory.setItem(CONTROL_SLOT, ProfilerGui.simple(Material.COMPASS, "§bServer", List.of(
                "§7Packets: §a▲ §f" + Fmt.num(network.livePacketsInRate()) + "/s  §b▼ §f"
                        + Fmt.num(network.livePacketsOutRate()) + "/s",
                "§7Bytes: §a▲ §f" + Fmt.bytes(network.liveBytesInRate()) + "/s  §b▼ §f"
                        + Fmt.bytes(network.liveBytesOutRate()) + "/s",
                "§7Average ping: §f" + Fmt.num(plugin.ping().averagePing()) + " ms",
                "§7Tracked players: §f" + network.trackedPlayers())));
    }

    private ItemStack playerItem(Player player) {
        PingTracker.PlayerPing ping = plugin.ping().playerPing(player);
        List<String> lore = new ArrayList<>();
        lore.add("§7Ping: §f" + ping.current() + " ms §8(avg " + Fmt.num(ping.average()) + ")");
        lore.add("§7Jitter: §f" + Fmt.num(ping.jitter()) + " ms §8" + ping.spark());
        // measured() chooses the label: "measured RTT" or "keep-alive".
        lore.add("§8" + (ping.measured() ? "[measured RTT]" : "[keep-alive]"));
        PlayerNetStats stats = plugin.network().statsOf(player);
        // statsOf can return null for a player the network watcher holds no stats for; the head
        // then still shows ping.
        if (stats == null) {
            lore.add("§7no packet data");
        } else {
            lore.add("§a▲ §f" + Fmt.num(stats.packetsInRate()) + " pkt/s §8(" + Fmt.bytes(stats.bytesInRate()) + "/s)");
            lore.add("§b▼ §f" + Fmt.num(stats.packetsOutRate()) + " pkt/s §8(" + Fmt.bytes(stats.bytesOutRate()) + "/s)");
            // Shows only the busiest type in each direction, shortened by pretty, or "-" when the
            // list is empty.
            lore.add("§7Top in: §f" + top(stats.topIn(1)) + "  §7out: §f" + top(stats.topOut(1)));
        }
        lore.add("");
        lore.add("§8Click for details");
        return ProfilerGui.simple(Material.PLAYER_HEAD, "§e" + player.getName(), lore);
    }

    private static String top(List<PlayerNetStats.TypeRate> rates) {
        return rates.isEmpty() ? "-" : pretty(rates.get(0).type());
    }

    private void fillPlayer(Holder holder) {
        Player player = Bukkit.getPlayer(holder.target);
        // Bukkit.getPlayer returns null for a UUID that is not online, so "offline" is passed as
        // the name and the detail menu keeps refreshing.
        PingTracker.PlayerPing ping = plugin.ping().playerPing(holder.target, player == null ? "offline" : player.getName());
        holder.inventory.setItem(13, ProfilerGui.simple(Material.PLAYER_HEAD, "§e" + ping.name(), List.of(
                "§7Ping: §f" + ping.current() + " ms  §7avg: §f" + Fmt.num(ping.average()),
                "§7Min/max: §f" + ping.min() + "/" + ping.max() + "  §7jitter: §f" + Fmt.num(ping.jitter()),
                "§7Trend: §f" + Fmt.num(ping.trend()) + " ms  §8" + ping.spark(),
                "§8" + (ping.measured() ? "[measured RTT]" : "[keep-alive]"))));
        // Stats are looked up by UUID here rather than by Player. With null stats, both boxes
        // below show "no packet data".
        PlayerNetStats stats = plugin.network().statsOf(holder.target);
        // Up to eight inbound types, one lore line each.
        holder.inventory.setItem(29, ProfilerGui.simple(Material.HOPPER, "§a▲ Client → server",
                types(stats == null ? null : stats.topIn(8))));
        holder.inventory.setItem(33, ProfilerGui.simple(Material.DISPENSER, "§b▼ Server → client",
                types(stats == null ? null : stats.topOut(8))));
        // Back uses the same slot as the overview's server summary; onClick tells the two apart by
        // the holder's target.
        holder.inventory.setItem(CONTROL_SLOT, ProfilerGui.simple(Material.ARROW, "§bBack", List.of("§7All players")));
    }

    private static List<String> types(List<PlayerNetStats.TypeRate> rates) {
        // Null and empty input both give a single "no packet data" line.
        if (rates == null || rates.isEmpty()) return List.of("§7no packet data");
        List<String> lore = new ArrayList<>();
        for (PlayerNetStats.TypeRate rate : rates) {
            // Produces lines such as "SystemChat 12.5/s (total 840)".
            lore.add("§f" + pretty(rate.type()) + " §7" + Fmt.num(rate.perSecond()) + "/s §8(total " + rate.total() + ")");
        }
        return lore;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory is the top inventory, so while a live menu is open, clicks in the viewer's
        // own inventory below are cancelled too.
        if (!(event.getInventory().getHolder() instanceof Holder holder)) return;
        event.setCancelled(true);
        // Only clicks inside the menu itself lead anywhere; a click in the lower inventory stops
        // here after being cancelled.
        if (!(event.getWhoClicked() instanceof Player viewer) || event.getClickedInventory() != event.getInventory()) return;
        int slot = event.getSlot();
        // No menu may be opened inside a click, so the next one opens on the next tick.
        if (holder.target != null) {
            if (slot == CONTROL_SLOT) Bukkit.getScheduler().runTask(plugin, () -> openOverview(viewer));
        } else if (slot >= 0 && slot < holder.players.size()) {
            // The UUID is read now, so a refill before the next tick cannot change which player
            // opens.
            UUID target = holder.players.get(slot);
            Bukkit.getScheduler().runTask(plugin, () -> openPlayer(viewer, target));
        }
    }

    /** A packet class name made readable: ClientboundSystemChatPacket becomes SystemChat. */
    public static String pretty(String type) {
        for (String prefix : new String[]{"Clientbound", "Serverbound"}) {
            // 6 is the length of "Packet". The length test requires at least one character between
            // prefix and suffix: "ClientboundPacket" is 11 + 6 characters, so it is returned
            // unchanged.
            if (type.startsWith(prefix) && type.endsWith("Packet") && type.length() > prefix.length() + 6) {
                return type.substring(prefix.length(), type.length() - 6);
            }
        }
        return type;
    }

    /** Marks a live menu: the overview when target is null, else that player's menu. */
    public static final class Holder implements InventoryHolder {
        /**
         * Null for the overview; fill and onClick branch on it.
         */
        private final UUID target;
        /** The player shown in each slot of the overview. */
        private final List<UUID> players = new ArrayList<>();
        /**
         * Set by open right after construction, because createInventory needs the holder first;
         * null until then.
         */
        private Inventory inventory;

        Holder(UUID target) {
            this.target = target;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}

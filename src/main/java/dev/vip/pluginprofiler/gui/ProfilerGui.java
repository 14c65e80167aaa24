/*
 * Builds a six-row chest menu that shows one item per plugin report row plus summary, refresh and
 * network items, and handles clicks on it. open creates a Holder-marked inventory, fills it from
 * Reports.rows and from the plugin's memory, stats, ping and network sources, then shows it to the
 * player. onClick recognises the menu by that Holder and cancels every click, so no item can be
 * taken. It turns clicks on the bottom items or on a plugin item into a reopen or into chat
 * reports. simple and text are shared helpers that turn legacy § strings into item names and lore.
 */
package dev.vip.pluginprofiler.gui;

import dev.vip.pluginprofiler.PluginProfilerPlugin;
import dev.vip.pluginprofiler.report.Reports;
import dev.vip.pluginprofiler.util.Fmt;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Lightweight, read-only server-load dashboard. */
public final class ProfilerGui implements Listener {
    private final PluginProfilerPlugin plugin;

    public ProfilerGui(PluginProfilerPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        // The holder has to exist before the inventory it is passed to, so its inventory field is
        // filled in right after; onClick relies on the holder type to tell this menu apart from
        // others.
        Holder holder = new Holder();
        Inventory inv = Bukkit.createInventory(holder, 54, text("§8PluginProfiler §7— server load"));
        holder.inventory = inv;
        List<Reports.Row> rows = Reports.rows(plugin);
        // Plugin rows fill slots 0 to 44, the top five rows, and rows past the 45th are not shown;
        // the bottom row keeps slots 48 to 50 for the summary, refresh and network items.
        int slot = 0;
        for (Reports.Row row : rows) {
            if (slot >= 45) break;
            inv.setItem(slot++, item(row));
        }
        inv.setItem(48, summary());
        inv.setItem(49, simple(Material.CLOCK, "§bRefresh", List.of("§7Click to rebuild the report")));
        inv.setItem(50, pingItem());
        player.openInventory(inv);
    }

    private ItemStack item(Reports.Row row) {
        // The first matching threshold picks the icon, checked in the order ping, leak, CPU,
        // packets: a row with ping impact 25 and leak score 12 gets ENDER_EYE, and one with ping
        // impact 3 and leak score 12 gets REDSTONE_BLOCK. None of these materials is CLOCK,
        // FEATHER or BOOK, so onClick can route clicks by material.
        Material material = row.pingImpact() >= 20 ? Material.ENDER_EYE
            : row.leakScore() >= 10 ? Material.REDSTONE_BLOCK
            : row.cpuPercent() >= 5 ? Material.BLAZE_POWDER
            : row.packetsPerSecond() >= 50 ? Material.ENDER_PEARL : Material.PAPER;
        List<String> lore = new ArrayList<>();
        lore.add("§7Main thread: §c" + Fmt.percent(row.cpuPercent()) + " " + Fmt.bar(row.cpuPercent(), 10));
        lore.add("§7Events: §b" + Fmt.ms(row.msPerTick()) + "/tick §8(" + row.eventCalls() + " calls)");
        lore.add("§7Allocation: §d" + Fmt.bytes(row.allocPerSecond()) + "/s");
        lore.add("§7Packets: §f" + Fmt.num(row.packetsPerSecond()) + "/s §8(" + Fmt.bytes(row.bytesPerSecond()) + "/s)");
        lore.add("§7Network: §f" + row.network());
        // Ping impact is red from 20, yellow from 5 and green below, so the red case matches the
        // ENDER_EYE threshold above.
        lore.add("§7Ping impact: " + (row.pingImpact() >= 20 ? "§c" : row.pingImpact() >= 5 ? "§e" : "§a") + Fmt.num(row.pingImpact()));
        lore.add("§7Leak score: " + (row.leakScore() >= 10 ? "§c" : "§a") + Fmt.num(row.leakScore()));
        lore.add("§7Hot method: §f" + row.hottestFrame());
        lore.add("");
        lore.add("§8Click for the event breakdown");
        return simple(material, "§e" + row.plugin(), lore);
    }

    private ItemStack summary() {
        List<String> lore = new ArrayList<>();
        lore.add("§7TPS: §f" + Fmt.num(Bukkit.getTPS()[0]) + "  §7MSPT: §f" + Fmt.num(Bukkit.getAverageTickTime()));
        lore.add("§7Heap: §f" + Fmt.bytes(plugin.memory().heapUsed()) + " / " + Fmt.bytes(plugin.memory().heapMax()));
        // The slope is converted from bytes per hour to MiB per hour by dividing by 1,048,576.
        lore.add("§7Leak trend: §f" + Fmt.num(plugin.memory().leakSlopeBytesPerHour() / 1_048_576D) + " MB/h");
        lore.add("§7Window: §f" + Fmt.duration(plugin.stats().elapsedMillis()));
        return simple(Material.BOOK, "§bServer summary", lore);
    }

    private ItemStack pingItem() {
        // seconds() never returns less than 1, so the per-second rates below stay finite right
        // after a reset.
        double seconds = plugin.network().seconds();
        List<String> lore = new ArrayList<>();
        lore.add("§7Average ping: §f" + Fmt.num(plugin.ping().averagePing()) + " ms");
        lore.add("§75 min average: §f" + Fmt.num(plugin.ping().averagePing(300)) + " ms");
        lore.add("§7Outgoing: §f" + Fmt.num(plugin.network().outboundPackets() / seconds) + " pkt/s §8(" + Fmt.bytes(plugin.network().outboundBytes() / seconds) + "/s)");
        lore.add("§7Incoming: §f" + Fmt.num(plugin.network().inboundPackets() / seconds) + " pkt/s");
        lore.add("");
        lore.add("§8/profiler ping for the full list");
        return simple(Material.FEATHER, "§bNetwork & ping", lore);
    }

    static ItemStack simple(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(text(name));
            List<Component> components = new ArrayList<>();
            for (String line : lore) components.add(text(line));
            meta.lore(components);
            item.setItemMeta(meta);
        }
        return item;
    }

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /**
     * Parses § colour codes into a component and turns italic off explicitly, since item names and
     * lore are otherwise drawn in italics.
     */
    static Component text(String legacy) {
        return LEGACY.deserialize(legacy).decoration(TextDecoration.ITALIC, false);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Every click in a dashboard, in either inventory, is cancelled before any other check, so
        // items can't be moved in or out.
        if (!(event.getInventory().getHolder() instanceof Holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // A click in the player's own inventory below the dashboard is no dashboard click.
        if (event.getClickedInventory() != event.getInventory()) return;
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getItemMeta() == null) return;
        if (clicked.getType() == Material.CLOCK) {
            // Reopening builds a new inventory and rereads the reports, which is how Refresh
            // rebuilds the data. No menu may be opened or closed inside a click, so it runs on the
            // next tick, as do the closes below.
            Bukkit.getScheduler().runTask(plugin, () -> open(player));
            return;
        }
        if (clicked.getType() == Material.FEATHER) {
            Bukkit.getScheduler().runTask(plugin, player::closeInventory);
            // The messages are sent at once, while the close runs a tick later.
            for (String line : Reports.ping(plugin, 10)) player.sendMessage(line);
            return;
        }
        // The summary book has no action; any other item here is a plugin row.
        if (clicked.getType() == Material.BOOK) return;
        // The plugin name is recovered from the display name by serialising it back to legacy text
        // and stripping each § code pair: §eMyPlugin becomes MyPlugin.
        String name = LEGACY.serialize(clicked.getItemMeta().displayName() == null
            ? Component.empty() : clicked.getItemMeta().displayName()).replaceAll("§.", "");
        if (name.isEmpty()) return;
        Bukkit.getScheduler().runTask(plugin, player::closeInventory);
        for (String line : Reports.events(plugin, name, 10)) player.sendMessage(line);
        for (String line : Reports.ping(plugin, 3)) player.sendMessage(line);
    }

    public static final class Holder implements InventoryHolder {
        /**
         * Set by open after the inventory is created; null until then.
         */
        private Inventory inventory;
        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}

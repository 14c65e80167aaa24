// Part of the stand-in for the Paper server (see README).
package standin;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A menu of slots; render() is how a user sees it here. */
public final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    /**
     * Any size is accepted here, whereas Bukkit's createInventory rejects custom inventory sizes
     * that are not a multiple of 9 from 9 to 54.
     */
    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /** The title, then each filled slot with its item's name and lore. */
    public String render() {
        StringBuilder out = new StringBuilder("== " + plain(title) + " ==");
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) continue;
            ItemMeta meta = items[slot].getItemMeta();
            out.append("\n[").append(slot).append("] ").append(plain(meta.displayName()))
                    .append(" (").append(items[slot].getType()).append(')');
            List<Component> lore = meta.lore();
            if (lore != null) for (Component line : lore) out.append("\n      ").append(plain(line));
        }
        return out.toString();
    }

    private static String plain(Component text) {
        return text == null ? "" : StandInSender.strip(LegacyComponentSerializer.legacySection().serialize(text));
    }
}

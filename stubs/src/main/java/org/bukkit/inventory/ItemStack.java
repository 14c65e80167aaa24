// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.inventory;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** An item of a type with a name and lore; getItemMeta hands out a copy that setItemMeta stores. */
public class ItemStack {
    private final Material type;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        Meta copy = new Meta();
        copy.name = meta.name;
        copy.lore = meta.lore;
        return copy;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = new Meta();
        // A null meta throws here; Bukkit clears the item's meta instead.
        meta.name = itemMeta.displayName();
        meta.lore = itemMeta.lore();
        return true;
    }

    private static final class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore;

        @Override
        public Component displayName() {
            return name;
        }

        @Override
        public void displayName(Component displayName) {
            name = displayName;
        }

        @Override
        public List<Component> lore() {
            return lore;
        }

        @Override
        public void lore(List<? extends Component> lines) {
            lore = lines == null ? null : List.copyOf(lines);
        }
    }
}

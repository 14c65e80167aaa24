// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.inventory;

public interface Inventory {
    void setItem(int index, ItemStack item);

    ItemStack getItem(int index);

    InventoryHolder getHolder();

    int getSize();
}

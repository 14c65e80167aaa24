// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}

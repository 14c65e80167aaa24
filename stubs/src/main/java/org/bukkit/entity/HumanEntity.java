// Part of the stand-in for the Paper server (see README): only the API members PluginProfiler calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends CommandSender {
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    InventoryView getOpenInventory();
}

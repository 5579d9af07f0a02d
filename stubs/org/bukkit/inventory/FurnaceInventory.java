// Stand-in for Bukkit's FurnaceInventory: only called members.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/** 0 smelting, 1 fuel, 2 result. */
public class FurnaceInventory extends Inventory {
    public FurnaceInventory(InventoryHolder holder, InventoryType type, String title, Location location) {
        super(holder, type, 3, title, location);
    }

    public ItemStack getSmelting() { return getItem(0); }
}

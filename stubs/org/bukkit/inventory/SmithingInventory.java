// Stand-in for Bukkit's SmithingInventory: only called members.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/** 0 template, 1 base, 2 addition, 3 result. */
public class SmithingInventory extends Inventory {
    public SmithingInventory(InventoryHolder holder, String title, Location location) {
        super(holder, InventoryType.SMITHING, 4, title, location);
    }

    public ItemStack getResult() { return getItem(3); }
}

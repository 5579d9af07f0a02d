// Stand-in for Bukkit's InventoryHolder: only called members.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}

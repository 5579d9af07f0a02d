// Stand-in for Bukkit's CraftingInventory: only called members.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/** Slot 0 is the result, the rest the matrix (2x2 for CRAFTING, 3x3 for WORKBENCH). */
public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder, InventoryType type, String title, Location location) {
        super(holder, type, type.getDefaultSize(), title, location);
    }

    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack item) { setItem(0, item); }

    public ItemStack[] getMatrix() {
        ItemStack[] m = new ItemStack[getSize() - 1];
        for (int i = 0; i < m.length; i++) m[i] = getItem(i + 1);
        return m;
    }

    public void setMatrix(ItemStack[] matrix) {
        for (int i = 1; i < getSize(); i++) setItem(i, i <= matrix.length ? matrix[i - 1] : null);
    }
}

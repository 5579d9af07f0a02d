// Stand-in for Bukkit's SmithItemEvent: only called members.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.SmithingInventory;

public class SmithItemEvent extends InventoryClickEvent {
    public SmithItemEvent(InventoryView view, int rawSlot, ClickType click) { super(view, rawSlot, click); }

    @Override
    public SmithingInventory getInventory() { return (SmithingInventory) super.getInventory(); }
}

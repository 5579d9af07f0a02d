// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.event.CuriosCraftEvent: a grid's result is one of the registered items.
package org.bg52.curiospaper.event;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CuriosCraftEvent extends Event {
    private final Inventory inventory;
    private final ItemStack result;
    private final String itemId;

    public CuriosCraftEvent(Inventory inventory, ItemStack result, String itemId) {
        this.inventory = inventory;
        this.result = result;
        this.itemId = itemId;
    }

    public Inventory getInventory() { return inventory; }
    public ItemStack getResult() { return result; }
    public String getItemId() { return itemId; }
}

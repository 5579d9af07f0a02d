// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.event.CuriosRecipeTransferEvent: a recipe turns one registered item (the source) into another.
package org.bg52.curiospaper.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Listeners may carry data from the source onto the result; cancelled, the plain result is used. */
public class CuriosRecipeTransferEvent extends Event implements Cancellable {
    private final Inventory inventory;
    private final ItemStack result;
    private final ItemStack source;
    private boolean cancelled;

    public CuriosRecipeTransferEvent(Inventory inventory, ItemStack result, ItemStack source) {
        this.inventory = inventory;
        this.result = result;
        this.source = source;
    }

    public Inventory getInventory() { return inventory; }
    public ItemStack getResult() { return result; }
    public ItemStack getSource() { return source; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}

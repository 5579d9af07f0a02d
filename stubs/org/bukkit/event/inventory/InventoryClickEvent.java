// Stand-in for Bukkit's InventoryClickEvent: only called members.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Reads and writes the view's live slots; moving items after the event is the server's part. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public InventoryType.SlotType getSlotType() { return getView().getSlotType(rawSlot); }
    public ItemStack getCurrentItem() { return getView().getItem(rawSlot); }
    public void setCurrentItem(ItemStack item) { getView().setItem(rawSlot, item); }
    public ItemStack getCursor() { return getWhoClicked().getItemOnCursor(); }
    public boolean isShiftClick() { return click == ClickType.SHIFT_LEFT; }
}

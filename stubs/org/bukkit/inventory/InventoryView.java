// Stand-in for Bukkit's InventoryView: only called members.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;

/**
 * Raw slots: the top inventory from 0, then the player's storage slots 9-35, then the hotbar 0-8;
 * anything else is outside.
 */
public class InventoryView {
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final String title;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }

    public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        int r = raw - top.getSize();
        return r < 27 ? r + 9 : r - 27;
    }

    /**
     * Other negative or too-high raw slots give null here; Bukkit throws for all but -999 and -1.
     */
    public Inventory getInventory(int raw) {
        return raw < 0 || raw >= top.getSize() + 36 ? null : raw < top.getSize() ? top : bottom;
    }

    public ItemStack getItem(int raw) {
        Inventory inv = getInventory(raw);
        return inv == null ? null : inv.getItem(convertSlot(raw));
    }

    /**
     * An outside slot is ignored here; Bukkit drops the item by the player.
     */
    public void setItem(int raw, ItemStack item) {
        Inventory inv = getInventory(raw);
        if (inv != null) inv.setItem(convertSlot(raw), item);
    }

    public SlotType getSlotType(int raw) {
        Inventory inv = getInventory(raw);
        if (inv == null) return SlotType.OUTSIDE;
        if (inv == bottom) return convertSlot(raw) < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
        int result = top instanceof CraftingInventory ? 0 : top instanceof SmithingInventory ? 3
                : top instanceof FurnaceInventory || top.getType() == InventoryType.ANVIL ? 2 : -1;
        if (raw == result) return SlotType.RESULT;
        if (top instanceof CraftingInventory) return SlotType.CRAFTING;
        return top instanceof FurnaceInventory && raw == 1 ? SlotType.FUEL : SlotType.CONTAINER;
    }
}

// Stand-in for Bukkit's PlayerInventory: only called members.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** 41 slots: 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(HumanEntity player) { super(player, InventoryType.PLAYER, 41, null, null); }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int slot) { held = slot; }

    /** The live stack in hand, or an AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(held);
        return s != null ? s : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    public ItemStack getItem(EquipmentSlot slot) { return getItem(slot == EquipmentSlot.HAND ? held : 40); }
    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slot == EquipmentSlot.HAND ? held : 40, item); }
}

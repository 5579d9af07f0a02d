// Stand-in for Bukkit's Item: only called members.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;

    public Item(ItemStack stack) {
        super(EntityType.ITEM);
        this.stack = stack.clone();
    }

    /** The live stack: a change to it sticks. */
    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
}

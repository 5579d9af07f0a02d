// Stand-in for Bukkit's PlayerItemConsumeEvent: only called members.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;
    private final EquipmentSlot hand;

    public PlayerItemConsumeEvent(Player player, ItemStack item, EquipmentSlot hand) {
        super(player);
        this.item = item;
        this.hand = hand;
    }

    /**
     * Hands out the stored stack; Bukkit returns a copy.
     */
    public ItemStack getItem() { return item; }
    public EquipmentSlot getHand() { return hand; }
}

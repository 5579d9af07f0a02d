/*
 * Listens for block placement and item consumption and, when the stack used had exactly one item,
 * tries to fill that same hand again. refill checks the active backpack for refill_upgrade and,
 * one tick later, if the hand is empty, asks BackpackManager.findAndTakeStack for a stack similar
 * to the used item and puts it into the hand.
 */
package org.bg52.probablybackpacks.listener;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.manager.WorkstationUpgradeManager;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Refill upgrade: when the last item of the stack in hand is placed or used up, the hand is
 * filled again from the active backpack.
 */
public class RefillListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public RefillListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // The amount is read while the event is running, before the server removes the item, so 1
        // marks the placement that empties the stack.
        if (event.getItemInHand().getAmount() == 1) refill(event.getPlayer(), event.getHand(), event.getItemInHand());
    }

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        if (event.getItem().getAmount() == 1) refill(event.getPlayer(), event.getHand(), event.getItem());
    }

    /**
     * Runs a tick later, once the server has taken the last item out of the hand.
     */
    private void refill(Player player, EquipmentSlot hand, ItemStack held) {
        BackpackData data = backpackManager.getActiveBackpack(player);
        if (!WorkstationUpgradeManager.hasUpgrade(data, "refill_upgrade", curiosApi)) return;
        // A one-item clone records what was used, since the held stack itself is emptied by the
        // time the task runs.
        ItemStack match = held.clone();
        match.setAmount(1);
        Bukkit.getScheduler().runTask(plugin, () -> {
            PlayerInventory inv = player.getInventory();
            ItemStack now = inv.getItem(hand);
            // If the hand already holds anything when the task runs, it is left alone and nothing
            // is taken from the backpack.
            if (now != null && now.getType() != Material.AIR) return;
            ItemStack taken = backpackManager.findAndTakeStack(data, match);
            // A null result means the backpack held no match, and the hand stays empty.
            if (taken != null) inv.setItem(hand, taken);
        });
    }
}

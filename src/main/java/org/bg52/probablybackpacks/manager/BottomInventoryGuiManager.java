package org.bg52.probablybackpacks.manager;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Clicks in the player's own inventory while a backpack view is open. A shift-click moves the
 * stack into the backpack through addItemToBackpack, so a stack upgrade lets one slot pass 64.
 */
public class BottomInventoryGuiManager {

    private final BackpackManager backpackManager;
    private final BackpackGuiManager guiManager;

    public BottomInventoryGuiManager(ProbablyBackpacks plugin, BackpackManager backpackManager,
            BackpackGuiManager guiManager, CuriosPaperAPI api) {
        this.backpackManager = backpackManager;
        this.guiManager = guiManager;
    }

    public void handleClick(InventoryClickEvent event, BackpackGuiManager.BackpackHolder holder) {
        if (!event.isShiftClick()) return;
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType() == Material.AIR) return;
        event.setCancelled(true);
        if (!guiManager.isAllowed(item)) return;
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        if (data == null) return;

        Inventory top = event.getInventory();
        // The open page goes to storage first, so the add sees what the player moved there.
        backpackManager.savePageToData(top, holder.page, data);
        int left = backpackManager.addItemToBackpack(data, item);
        if (left == item.getAmount()) return;
        ItemStack rest = item.clone();
        rest.setAmount(left);
        event.setCurrentItem(left > 0 ? rest : null);
        backpackManager.loadPageFromData(top, holder.page, data);
    }
}

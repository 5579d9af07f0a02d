package org.bg52.probablybackpacks.listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bg52.curiospaper.event.AccessoryEquipEvent;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Gives backpack items that arrive without a UUID (given, worn, dropped by a mob, taken from a
 * creative inventory) a UUID and their data. Every handler runs at LOWEST, so the backpack view and the
 * other listeners already see the UUID.
 */
public class BackpackUpdateListener implements Listener {

    private final BackpackManager backpackManager;

    public BackpackUpdateListener(ProbablyBackpacks plugin, BackpackManager backpackManager) {
        this.backpackManager = backpackManager;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        List<ItemStack> items = new ArrayList<>(Arrays.asList(player.getInventory().getContents()));
        items.add(backpackManager.getCuriosAPI().getEquippedItem(player, "back", 0));
        for (ItemStack item : items) {
            if (!backpackManager.isBackpack(item) || assignUuid(item)) continue;

            String uuid = item.getItemMeta().getPersistentDataContainer()
                    .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
            BackpackData data = backpackManager.getBackpackData(uuid);
            if (data != null) backpackManager.updateBackpackItem(item, data);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEquip(AccessoryEquipEvent event) {
        if ("back".equalsIgnoreCase(event.getSlotType())) {
            assignUuid(backpackManager.getCuriosAPI().getEquippedItem(event.getPlayer(), "back", 0));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Item entity = event.getItem();
        ItemStack stack = entity.getItemStack();
        if (assignUuid(stack)) entity.setItemStack(stack);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onOpen(InventoryOpenEvent event) {
        assignAll(event.getPlayer().getInventory());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        assignUuid(event.getCurrentItem());
        assignUuid(event.getCursor());
        assignAll(event.getWhoClicked().getInventory());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        assignUuid(event.getItem());
    }

    private void assignAll(Inventory inventory) {
        for (ItemStack item : inventory.getContents()) {
            assignUuid(item);
        }
    }

    /**
     * Returns true when the item was a backpack without a UUID and got one, with its data, as a
     * crafted backpack does (the type from its item id, the colour of a dyed mob drop). The meta is
     * written back on the same stack, which is the live one the event handed out.
     */
    private boolean assignUuid(ItemStack item) {
        if (!backpackManager.isBackpack(item) || item.getItemMeta().getPersistentDataContainer()
                .has(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING)) return false;
        backpackManager.processBackpackResult(item);
        return true;
    }
}

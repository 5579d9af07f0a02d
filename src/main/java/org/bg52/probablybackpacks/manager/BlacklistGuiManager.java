/*
 * Shows the blacklist as a 54-slot chest and turns clicks in it into list edits. openBlacklist
 * builds a fresh view tagged with a private holder and fills it from the BlacklistManager set.
 * onClick recognises that view only by the holder type and cancels every click in it. It adds or
 * removes the clicked material depending on which part of the view was hit, then redraws the top
 * from the updated set.
 */
package org.bg52.probablybackpacks.manager;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The /bp blacklist view: a click on an item in one's own inventory adds its material, a click
 * on a listed one removes it.
 */
public class BlacklistGuiManager implements Listener {

    private final BlacklistManager blacklistManager;

    public BlacklistGuiManager(ProbablyBackpacks plugin, BlacklistManager blacklistManager) {
        this.blacklistManager = blacklistManager;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Tags the view so onClick can tell it from any other chest; the inventory is set after
     * construction because createInventory needs the holder first.
     */
    private static class BlacklistHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public void openBlacklist(Player player) {
        BlacklistHolder holder = new BlacklistHolder();
        holder.inventory = Bukkit.createInventory(holder, 54, "§8Backpack Blacklist");
        draw(holder.inventory);
        player.openInventory(holder.inventory);
    }

    private void draw(Inventory inventory) {
        inventory.clear();
        int slot = 0;
        for (Material material : blacklistManager.getMaterials()) {
            // Only the first 54 materials in the set's order get a slot; later ones stay on the
            // list but are not shown.
            if (slot >= inventory.getSize()) break;
            inventory.setItem(slot++, new ItemStack(material));
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof BlacklistHolder)) return;
        // Nothing moves in this view; a click only edits the list.
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType() == Material.AIR) return;
        Player player = (Player) event.getWhoClicked();
        Material material = item.getType();
        // Raw 0 to 53 are the list and 54 up is the player's own inventory, so hotbar slot 0 at
        // raw 81 adds and raw 0 removes.
        if (event.getRawSlot() >= top.getSize()) {
            blacklistManager.add(material);
            player.sendMessage("§aAdded " + material.name() + " to the blacklist.");
        } else {
            blacklistManager.remove(material);
            player.sendMessage("§cRemoved " + material.name() + " from the blacklist.");
        }
        // Redrawn from the set, so the remaining entries close up from slot 0 after a removal.
        draw(top);
    }
}

/*
 * Handles clicks on a jukebox_upgrade item in a backpack view's upgrade area and keeps the disc in
 * BackpackData as its material name. Inserting needs a music disc on the cursor and no stored
 * disc: the cursor is cleared, the name is stored and the sound of the same name is played.
 * Removing needs an empty cursor and a stored disc: that sound is stopped and a new disc of the
 * stored material goes on the cursor. Both cases cancel the click and save all backpacks; any
 * other click passes on to BackpackGuiManager.
 */
package org.bg52.probablybackpacks.listener;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Jukebox upgrade: a music disc clicked onto the upgrade in a backpack view is kept in the
 * backpack and plays; a click with an empty cursor stops it and hands the disc back.
 */
public class JukeboxUpgradeListener implements Listener {

    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public JukeboxUpgradeListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    /**
     * LOW, so this takes the click before the GUI's own upgrade-area handling.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof BackpackGuiManager.BackpackHolder)) return;
        BackpackGuiManager.BackpackHolder holder = (BackpackGuiManager.BackpackHolder) event.getInventory().getHolder();
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        int slot = event.getRawSlot();
        // Only raw slots from UPGRADE_START up to the type's upgrade count, capped at three as the
        // GUI draws them, count; with two upgrade slots only raw 46 and 47 qualify.
        if (data == null || slot < BackpackGuiManager.UPGRADE_START
                || slot >= BackpackGuiManager.UPGRADE_START + Math.min(3, backpackManager.getUpgradeSlots(data.getType()))) return;
        ItemStack clicked = event.getCurrentItem();
        // The upgrade is recognised by the CuriosPaper item id stored in the clicked item's
        // persistent data.
        if (clicked == null || !clicked.hasItemMeta() || !"jukebox_upgrade".equals(clicked.getItemMeta()
                .getPersistentDataContainer().get(curiosApi.getItemIdKey(), PersistentDataType.STRING))) return;

        Player player = (Player) event.getWhoClicked();
        ItemStack cursor = player.getItemOnCursor();
        String disc = data.getJukeboxDisc();
        // A null or AIR cursor counts as empty, which is the only state that can take the stored
        // disc out.
        boolean emptyCursor = cursor == null || cursor.getType() == Material.AIR;
        // A second disc is refused while one is kept, so none is lost.
        if (!emptyCursor && disc == null && cursor.getType().name().startsWith("MUSIC_DISC_")) {
            event.setCancelled(true);
            // Only the material name is kept, and the same name is passed to Sound.valueOf to play
            // it and later to stop it.
            disc = cursor.getType().name();
            data.setJukeboxDisc(disc);
            player.setItemOnCursor(null);
            player.playSound(player.getLocation(), Sound.valueOf(disc), 1, 1);
            backpackManager.saveBackpacks();
        } else if (emptyCursor && disc != null) {
            event.setCancelled(true);
            player.stopSound(Sound.valueOf(disc));
            // The returned disc is built from the stored material name alone.
            player.setItemOnCursor(new ItemStack(Material.valueOf(disc)));
            data.setJukeboxDisc(null);
            backpackManager.saveBackpacks();
        }
    }
}

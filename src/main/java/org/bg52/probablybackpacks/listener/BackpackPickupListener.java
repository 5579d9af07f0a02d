package org.bg52.probablybackpacks.listener;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

/**
 * Sends items a player picks up into the active backpack when it has the pickup upgrade (a magnet
 * upgrade counts too).
 */
public class BackpackPickupListener implements Listener {

    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public BackpackPickupListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    /**
     * A partial pickup has already shrunk the dropped stack, so leaving the event alone gives the
     * player only what did not fit.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();

        BackpackData data = backpackManager.getActiveBackpack(player);
        if (data == null || !data.hasPickupUpgrade(curiosApi)) return;

        if (backpackManager.attemptPickup(player, event.getItem(), data)) {
            event.setCancelled(true);
        }
    }
}

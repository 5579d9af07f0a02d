/*
 * Each run walks the magnet players and skips those offline or without a magnet backpack. For
 * every live dropped item within six blocks, it calls BackpackManager.attemptPickup with that
 * backpack. The task keeps no state between runs.
 */
package org.bg52.probablybackpacks.task;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Each run pulls the dropped items around every magnet player into the backpack that has the
 * magnet upgrade.
 */
public class MagnetTask extends BukkitRunnable {

    /**
     * Used both as the half-extent of the search box and as the radius of the sphere, in blocks.
     */
    private static final double RADIUS = 6.0;

    private final BackpackManager backpackManager;

    public MagnetTask(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
    }

    @Override
    public void run() {
        for (java.util.UUID uuid : backpackManager.getMagnetPlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) continue;

            BackpackData data = backpackManager.getActiveBackpackWithMagnet(player);
            if (data == null) continue;

            Location loc = player.getLocation();
            // The box search is cut down to a sphere by distance.
            for (Entity entity : player.getWorld().getNearbyEntities(loc, RADIUS, RADIUS, RADIUS)) {
                if (!(entity instanceof Item) || entity.isDead()) continue;
                // The box reaches about 10.4 blocks at its corners; an item at offsets (5, 5, 0)
                // is inside the box but 7.07 away, so it is skipped.
                if (entity.getLocation().distance(loc) > RADIUS) continue;
                backpackManager.attemptPickup(player, (Item) entity, data);
            }
        }
    }
}

/*
 * Feeds hungry online players from the food stored in their active backpack, run on a schedule as
 * a Bukkit task. Each run walks the manager's feeding players, skips anyone offline or already
 * full, and asks the manager for the backpack with feeding enabled. attemptFeed decodes that
 * backpack's items, picks the best food, has the manager consume it, then applies hunger,
 * saturation, effects and a burp sound.
 */
package org.bg52.probablybackpacks.task;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.util.FoodUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class FeedingTask extends BukkitRunnable {

    private final BackpackManager backpackManager;

    public FeedingTask(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
    }

    @Override
    public void run() {
        for (java.util.UUID uuid : backpackManager.getFeedingPlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            
            if (player == null || !player.isOnline()) continue;
            // Food level 20 is a full bar, so full players are skipped and no food is spent on
            // them.
            if (player.getFoodLevel() >= 20) continue;

            BackpackData data = backpackManager.getActiveBackpackWithFeeding(player);
            if (data == null) continue;

            attemptFeed(player, data);
        }
    }

    private boolean attemptFeed(Player player, BackpackData data) {
        // When nothing is stored, an empty array is used instead of decoding.
        ItemStack[] items = data.getItemsBase64().isEmpty() 
                ? new ItemStack[0] 
                : BackpackData.fromBase64(data.getItemsBase64());

        int bestSlot = -1;
        float bestVal = -1;
        FoodUtil.FoodData bestFoodData = null;

        // Pick the food with the highest combined hunger and saturation value
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType() == Material.AIR) continue;
            if (!item.getType().isEdible()) continue;
            // Potions are skipped even though their type counts as edible.
            if (item.getType() == Material.POTION) continue;

            FoodUtil.FoodData fd = FoodUtil.getFoodData(item.getType());
            if (fd == null) continue;

            // Example: hunger 6 plus saturation 7.2 gives 13.2, beating 4 plus 2.4. The strict
            // comparison keeps the earliest slot on ties.
            float val = fd.hunger + fd.saturation;
            if (val > bestVal) {
                bestVal = val;
                bestSlot = i;
                bestFoodData = fd;
            }
        }

        if (bestSlot != -1 && bestFoodData != null) {
            // Player stats change only if the manager reports the item was consumed.
            if (backpackManager.consumeItemWithGuiSync(data, bestSlot)) {
                int oldFood = player.getFoodLevel();
                int newFood = Math.min(20, oldFood + bestFoodData.hunger);
                player.setFoodLevel(newFood);

                float oldSat = player.getSaturation();
                // Saturation is capped at the new food level. With food 20 and saturation 15,
                // adding 7.2 gives 22.2, which is cut to 20.
                float newSat = Math.min(newFood, oldSat + bestFoodData.saturation);
                player.setSaturation(newSat);

                if (bestFoodData.effects != null && !bestFoodData.effects.isEmpty()) {
                    // All listed effects are applied together, or none are.
                    if (Math.random() <= bestFoodData.chance) {
                        for (org.bukkit.potion.PotionEffect effect : bestFoodData.effects) {
                            player.addPotionEffect(effect);
                        }
                    }
                }

                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.5f, 1.0f);
                return true;
            }
        }
        return false;
    }
}

package org.bg52.probablybackpacks.listener;

import java.util.Arrays;
import java.util.List;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.manager.WorkstationUpgradeManager;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Tool swapper upgrade: when a block is started with an unsuitable item in hand, the best
 * suitable tool in the active backpack is swapped into the hand.
 */
public class ToolSwapperListener implements Listener {

    /**
     * Best first; a tool's tier is the prefix of its material name.
     */
    private static final List<String> TIERS = Arrays.asList("NETHERITE_", "DIAMOND_", "IRON_", "STONE_", "GOLDEN_", "WOODEN_");

    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public ToolSwapperListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        String tool = toolFor(event.getBlock().getType());
        if (tool == null) return;
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        // A held backpack or blacklisted item stays in hand: it cannot go into a backpack.
        if (held != null && (held.getType().name().endsWith(tool) || backpackManager.isBackpack(held)
                || backpackManager.getBlacklistManager().isBlacklisted(held))) return;

        BackpackData data = backpackManager.getActiveBackpack(player);
        if (!WorkstationUpgradeManager.hasUpgrade(data, "tool_swapper_upgrade", curiosApi)) return;

        ItemStack best = null;
        int bestTier = TIERS.size();
        for (ItemStack item : BackpackData.fromBase64(data.getItemsBase64())) {
            if (item == null || !item.getType().name().endsWith(tool)) continue;
            int tier = tier(item.getType().name());
            if (best == null || tier < bestTier) {
                best = item;
                bestTier = tier;
            }
        }
        if (best == null) return;

        ItemStack taken = backpackManager.findAndTakeStack(data, best);
        if (taken == null) return;
        // The tool's slot is free now, so the held stack fits.
        if (held != null && held.getType() != Material.AIR) backpackManager.addItemToBackpack(data, held);
        player.getInventory().setItemInMainHand(taken);
    }

    /**
     * The name suffix of the tool the block wants, or null for a block no tool is swapped for.
     */
    private static String toolFor(Material block) {
        String name = block.name();
        if (block == Material.STONE || block == Material.COBBLESTONE || name.endsWith("_ORE")) return "_PICKAXE";
        if (name.endsWith("_LOG") || name.endsWith("_PLANKS")) return "_AXE";
        if (block == Material.DIRT || block == Material.GRASS_BLOCK || block == Material.SAND || block == Material.GRAVEL) return "_SHOVEL";
        return null;
    }

    private static int tier(String name) {
        for (int i = 0; i < TIERS.size(); i++) {
            if (name.startsWith(TIERS.get(i))) return i;
        }
        return TIERS.size();
    }
}

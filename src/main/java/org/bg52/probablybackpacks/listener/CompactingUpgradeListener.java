/*
 * Implements the compacting upgrade as static helpers plus a close listener. compactItems decodes
 * the backpack's Base64 contents, removes every full nine of each listed plain item, stores the
 * remainder, and then adds the made blocks or ingots through BackpackData.addItem with the
 * manager's stack limit. Products are added only after the counting loop, so ingots made from
 * nuggets are not turned into blocks in the same call. The close listener applies this to
 * backpacks that have the upgrade and then saves all backpacks.
 */
package org.bg52.probablybackpacks.listener;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.manager.WorkstationUpgradeManager;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Compacting upgrade: every nine of a compactable item in the backpack become one of its block.
 * Runs after each pickup (BackpackManager.attemptPickup) and when a backpack view closes.
 */
public class CompactingUpgradeListener implements Listener {

    /**
     * Item to what nine of it make.
     */
    private static final Map<Material, Material> COMPACTS = new LinkedHashMap<>();

    static {
        // Insertion order in this LinkedHashMap fixes the order in which products are added back,
        // which decides which product gets space first in a nearly full backpack.
        COMPACTS.put(Material.IRON_NUGGET, Material.IRON_INGOT);
        COMPACTS.put(Material.GOLD_NUGGET, Material.GOLD_INGOT);
        COMPACTS.put(Material.IRON_INGOT, Material.IRON_BLOCK);
        COMPACTS.put(Material.GOLD_INGOT, Material.GOLD_BLOCK);
        COMPACTS.put(Material.DIAMOND, Material.DIAMOND_BLOCK);
        COMPACTS.put(Material.EMERALD, Material.EMERALD_BLOCK);
        COMPACTS.put(Material.REDSTONE, Material.REDSTONE_BLOCK);
        COMPACTS.put(Material.COAL, Material.COAL_BLOCK);
        COMPACTS.put(Material.LAPIS_LAZULI, Material.LAPIS_BLOCK);
        COMPACTS.put(Material.COPPER_INGOT, Material.COPPER_BLOCK);
    }

    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public CompactingUpgradeListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    public static boolean hasCompactingUpgrade(BackpackData data, CuriosPaperAPI api) {
        return WorkstationUpgradeManager.hasUpgrade(data, "compacting_upgrade", api);
    }

    /**
     * Only plain items (no meta) are compacted. Does not save; the caller does.
     */
    public static void compactItems(BackpackData data, BackpackManager manager) {
        ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
        Map<Material, Integer> made = new LinkedHashMap<>();
        // Each pair totals matching items across all slots, so partial stacks combine: 5 and 7
        // diamonds give 12, of which 9 make one block and 3 stay.
        for (Map.Entry<Material, Material> pair : COMPACTS.entrySet()) {
            ItemStack plain = new ItemStack(pair.getKey());
            int total = 0;
            for (ItemStack item : items) {
                if (item != null && item.isSimilar(plain)) total += item.getAmount();
            }
            // Integer division rounds down to a multiple of nine: 23 nuggets give 18 to take and 2
            // ingots.
            int toTake = total / 9 * 9;
            if (toTake == 0) continue;
            made.put(pair.getKey(), toTake / 9);
            // Removal walks the slots from the front, emptying whole stacks and shrinking the last
            // one touched; with 5 and 7 diamonds and 9 to take, the first slot empties and the
            // second drops to 3.
            for (int i = 0; i < items.length && toTake > 0; i++) {
                if (items[i] == null || !items[i].isSimilar(plain)) continue;
                int take = Math.min(toTake, items[i].getAmount());
                toTake -= take;
                if (take == items[i].getAmount()) items[i] = null;
                else items[i].setAmount(items[i].getAmount() - take);
            }
        }
        // Nothing reached nine, so the stored data is left unchanged.
        if (made.isEmpty()) return;

        // The reduced contents are stored before any product is added, so the slots freed above
        // are available to the addItem calls below.
        data.setItemsBase64(BackpackData.toBase64(items));
        for (Map.Entry<Material, Integer> entry : made.entrySet()) {
            Material block = COMPACTS.get(entry.getKey());
            // Element 0 of the returned list is the part of the product that did not fit, or null
            // when all of it fit.
            ItemStack left = data.addItem(new ItemStack(block, entry.getValue()), manager.getStackLimit(data, block)).get(0);
            // A full backpack takes back the items of the blocks that did not fit; their space was freed above.
            if (left != null) {
                // Each leftover product becomes nine of its item again: 2 blocks that did not fit
                // return 18 diamonds.
                data.addItem(new ItemStack(entry.getKey(), left.getAmount() * 9), manager.getStackLimit(data, entry.getKey()));
            }
        }
    }

    /**
     * MONITOR: runs after the GUI has written the closing page into the data.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        // Only views whose holder is a BackpackHolder are backpack views; every other inventory
        // close is ignored.
        if (!(event.getInventory().getHolder() instanceof BackpackGuiManager.BackpackHolder)) return;
        BackpackGuiManager.BackpackHolder holder = (BackpackGuiManager.BackpackHolder) event.getInventory().getHolder();
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        // Without stored data or the upgrade there is no compaction and no save.
        if (data == null || !hasCompactingUpgrade(data, curiosApi)) return;
        compactItems(data, backpackManager);
        backpackManager.saveBackpacks();
    }
}

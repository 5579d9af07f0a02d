/*
 * Handles CuriosPaper events to swap in dyed backpack models and to carry a colour between
 * backpacks, mobs, drops and crafted results, and it also stops one backpack type from burning.
 * When a player equips a backpack, its colour comes from the BackpackData found by the UUID in the
 * item's PDC. When a mob equips one, a random colour may be chosen and stored on the mob together
 * with a wearing marker, and the mob drop handler reads both so the dropped item matches what the
 * mob wore. Crafting copies the colour of the first coloured backpack ingredient onto a result
 * that has no UUID yet.
 */
package org.bg52.probablybackpacks.listener;

import java.util.Random;

import org.bg52.curiospaper.event.CuriosMobDropEvent;
import org.bg52.curiospaper.event.CuriosMobModelEquipEvent;
import org.bg52.curiospaper.event.CuriosModelEquipEvent;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listens for CuriosPaper API events to handle dynamic updates and dyed
 * backpack compatibility.
 */
public class BackpackEventListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final Random random = new Random();

    /**
     * Sixteen dye names, picked uniformly at random and passed as they are to getDyedModel and
     * getDyedCMD.
     */
    private static final String[] COLORS = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    };

    public BackpackEventListener(ProbablyBackpacks plugin, BackpackManager backpackManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
    }

    @EventHandler
    public void onModelEquip(CuriosModelEquipEvent event) {
        // Only backpacks with a recorded colour change. The dyed model and custom model data are
        // looked up separately, and each is applied only when non-null.
        ItemStack item = event.getCuriosityStack();
        if (item == null || !backpackManager.isBackpack(item))
            return;

        // The UUID string in the item's PDC is the link to its BackpackData.
        String uuid = item.getItemMeta().getPersistentDataContainer().get(backpackManager.getBackpackUuidKey(),
                PersistentDataType.STRING);
        if (uuid == null)
            return;

        BackpackData data = backpackManager.getBackpackData(uuid);
        if (data == null || data.getColor() == null)
            return;

        String color = data.getColor();
        String type = data.getType();
        String dyedModel = backpackManager.getDyedModel(type, color);
        Integer dyedCMD = backpackManager.getDyedCMD(type, color);

        if (dyedModel != null)
            event.setItemModel(dyedModel);
        if (dyedCMD != null)
            event.setCustomModelData(dyedCMD);
    }

    @EventHandler
    public void onMobModelEquip(CuriosMobModelEquipEvent event) {
        // Both config switches must be on, or mobs keep the plain model.
        if (!plugin.getConfigManager().isEnableDyedBackpacks()
                || !plugin.getConfigManager().isDyedBackpacksOnMobDrops())
            return;

        String itemId = event.getItemId();
        if (!backpackManager.isRegisteredBackpack(itemId))
            return;

        // Mark as wearing model
        event.getEntity().getPersistentDataContainer().set(
                new NamespacedKey(plugin, "wearing_backpack_model"),
                PersistentDataType.BYTE,
                (byte) 1);

        // 10% chance to be dyed for the visual model
        if (random.nextDouble() < 0.1) {
            String color = COLORS[random.nextInt(COLORS.length)];
            String dyedModel = backpackManager.getDyedModel(itemId, color);
            Integer dyedCMD = backpackManager.getDyedCMD(itemId, color);

            if (dyedModel != null)
                event.setItemModel(dyedModel);
            if (dyedCMD != null)
                event.setCustomModelData(dyedCMD);

            // Store color for drop
            event.getEntity().getPersistentDataContainer().set(
                    new NamespacedKey(plugin, "mob_backpack_color"),
                    PersistentDataType.STRING,
                    color);
        }
    }

    @EventHandler
    public void onMobDrop(CuriosMobDropEvent event) {
        if (!plugin.getConfigManager().isEnableDyedBackpacks()
                || !plugin.getConfigManager().isDyedBackpacksOnMobDrops())
            return;

        String itemId = event.getCustomItemId();
        if (!backpackManager.isRegisteredBackpack(itemId))
            return;

        org.bukkit.persistence.PersistentDataContainer pdc = event.getEntity().getPersistentDataContainer();
        NamespacedKey colorKey = new NamespacedKey(plugin, "mob_backpack_color");
        NamespacedKey modelKey = new NamespacedKey(plugin, "wearing_backpack_model");

        // Three cases: a stored colour is reused, a worn but undyed model stays undyed, and a mob
        // with neither gets its own ten percent roll.
        String color = null;
        if (pdc.has(colorKey, PersistentDataType.STRING)) {
            color = pdc.get(colorKey, PersistentDataType.STRING);
        } else if (!pdc.has(modelKey, PersistentDataType.BYTE)) {
            // If not wearing, still 10% chance to drop a dyed version
            if (random.nextDouble() < 0.1) {
                color = COLORS[random.nextInt(COLORS.length)];
            }
        }

        if (color != null) {
            String dyedModel = backpackManager.getDyedModel(itemId, color);
            Integer dyedCMD = backpackManager.getDyedCMD(itemId, color);

            if (dyedModel != null)
                event.setItemModel(dyedModel);
            if (dyedCMD != null)
                event.setCustomModelData(dyedCMD);

            // Also apply color to the item's PDC if it has one
            ItemStack item = event.getItem();
            // The colour goes into the item's PDC under the colour key only when the dropped item
            // has meta.
            if (item != null && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().set(backpackManager.getColorKey(), PersistentDataType.STRING, color);
                item.setItemMeta(meta);
            }
        }
    }

    @EventHandler
    public void onCraft(org.bg52.curiospaper.event.CuriosCraftEvent event) {
        ItemStack result = event.getResult();
        if (result == null || !backpackManager.isBackpack(result))
            return;

        String resUuid = result.getItemMeta().getPersistentDataContainer().get(backpackManager.getBackpackUuidKey(),
                PersistentDataType.STRING);
        // A result that already carries a UUID keeps its own data and is not recoloured.
        if (resUuid != null)
            return; // Has UUID, skip

        // Find color in ingredients
        org.bukkit.inventory.Inventory inv = event.getInventory();
        // Ingredients are scanned in inventory order, and the first backpack whose data has a
        // colour wins, because of the break.
        for (ItemStack ing : inv.getContents()) {
            if (ing == null || !backpackManager.isBackpack(ing))
                continue;

            String ingUuid = ing.getItemMeta().getPersistentDataContainer().get(backpackManager.getBackpackUuidKey(),
                    PersistentDataType.STRING);
            if (ingUuid == null)
                continue;

            BackpackData ingData = backpackManager.getBackpackData(ingUuid);
            if (ingData != null && ingData.getColor() != null) {
                String color = ingData.getColor();
                backpackManager.updateBackpackItem(result, event.getItemId(), color);
                // Meta is read after updateBackpackItem so a stale copy does not overwrite what
                // that call wrote to result.
                ItemMeta meta = result.getItemMeta();
                meta.getPersistentDataContainer().set(backpackManager.getColorKey(), PersistentDataType.STRING, color);
                result.setItemMeta(meta);
                break;
            }
        }
    }

    @EventHandler
    public void onItemDamage(org.bukkit.event.entity.EntityDamageEvent event) {
        if (!(event.getEntity() instanceof org.bukkit.entity.Item))
            return;
        org.bukkit.entity.Item itemEntity = (org.bukkit.entity.Item) event.getEntity();
        ItemStack itemStack = itemEntity.getItemStack();

        if (itemStack != null && backpackManager.isBackpack(itemStack)) {
            org.bg52.curiospaper.api.CuriosPaperAPI api = backpackManager.getCuriosAPI();
            NamespacedKey itemIdKey = api.getItemIdKey();
            if (itemIdKey != null && itemStack.hasItemMeta()) {
                String id = itemStack.getItemMeta().getPersistentDataContainer().get(itemIdKey,
                        PersistentDataType.STRING);
                if ("netherite_backpack".equals(id)) {
                    org.bukkit.event.entity.EntityDamageEvent.DamageCause cause = event.getCause();
                    if (cause == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE ||
                            cause == org.bukkit.event.entity.EntityDamageEvent.DamageCause.LAVA ||
                            cause == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE_TICK) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onItemCombust(org.bukkit.event.entity.EntityCombustEvent event) {
        if (!(event.getEntity() instanceof org.bukkit.entity.Item))
            return;
        org.bukkit.entity.Item itemEntity = (org.bukkit.entity.Item) event.getEntity();
        ItemStack itemStack = itemEntity.getItemStack();

        if (itemStack != null && backpackManager.isBackpack(itemStack)) {
            org.bg52.curiospaper.api.CuriosPaperAPI api = backpackManager.getCuriosAPI();
            NamespacedKey itemIdKey = api.getItemIdKey();
            if (itemIdKey != null && itemStack.hasItemMeta()) {
                String id = itemStack.getItemMeta().getPersistentDataContainer().get(itemIdKey,
                        PersistentDataType.STRING);
                if ("netherite_backpack".equals(id)) {
                    event.setCancelled(true);
                }
            }
        }
    }
}

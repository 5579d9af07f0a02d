// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.api.CuriosPaperAPI, with the host work it does.
package org.bg52.curiospaper.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bg52.curiospaper.data.ItemData;
import org.bg52.curiospaper.data.MobDropData;
import org.bg52.curiospaper.data.RecipeData;
import org.bg52.curiospaper.event.AccessoryEquipEvent;
import org.bg52.curiospaper.event.CuriosCraftEvent;
import org.bg52.curiospaper.event.CuriosMobDropEvent;
import org.bg52.curiospaper.event.CuriosMobModelEquipEvent;
import org.bg52.curiospaper.event.CuriosModelEquipEvent;
import org.bg52.curiospaper.event.CuriosRecipeTransferEvent;
import org.bg52.curiospaper.storage.CuriosStorageAPI;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class CuriosPaperAPI {
    /** How an item looks when worn (its model config). */
    private record Model(String material, Integer customModelData, String itemModel) {}

    private final CuriosStorageAPI storage;
    private final NamespacedKey itemIdKey;
    private final Map<String, ItemData> items = new LinkedHashMap<>();
    private final Map<String, Model> itemModels = new HashMap<>();
    private final Map<String, List<MobDropData>> mobDrops = new LinkedHashMap<>();
    private final Map<UUID, ItemStack> backSlots = new HashMap<>();
    /** Per entity: the model it wears, and (mobs) the item ids with their drops it will drop. */
    private final Map<UUID, String> wornModels = new HashMap<>();
    private final Map<UUID, Map<String, MobDropData>> pendingDrops = new HashMap<>();
    private final Random random = new Random();

    public CuriosPaperAPI(Plugin host, CuriosStorageAPI storage) {
        this.storage = storage;
        this.itemIdKey = new NamespacedKey(host, "item_id");
    }

    /** The resource pack service is not here. */
    public void registerResourcePackAssetsFromJar(Plugin plugin) {
    }

    /** Null when storage is turned off. */
    public CuriosStorageAPI getStorageAPI() {
        return storage;
    }

    /** One slot per player: `back`, index 0. */
    public ItemStack getEquippedItem(Player player, String slotType, int index) {
        return "back".equals(slotType) && index == 0 ? backSlots.get(player.getUniqueId()) : null;
    }

    public NamespacedKey getItemIdKey() {
        return itemIdKey;
    }

    /** Null when the id is already registered. */
    public ItemData createItem(Plugin plugin, String id) {
        if (items.containsKey(id)) return null;
        ItemData data = new ItemData(id);
        items.put(id, data);
        return data;
    }

    public ItemData getItemData(String id) {
        return items.get(id);
    }

    /** Hiding only takes an item out of the host's item browser, which is not here. */
    public void setItemHidden(String id, boolean hidden) {
    }

    /** Items live in memory; the plug-in registers them again at each start. */
    public void saveItemData(String id) {
    }

    /** The last two values only shape the 3D rendering, which the stand-in does not do. */
    public void setItemModelConfig(String id, boolean enabled, String material, Integer customModelData,
            String itemModel, String renderModel, float renderAngle) {
        if (enabled) itemModels.put(id, new Model(material, customModelData, itemModel));
        else itemModels.remove(id);
    }

    public void registerItemRecipe(String id, RecipeData recipe) {
        items.get(id).getRecipes().add(recipe);
    }

    public void registerItemMobDrop(String id, MobDropData drop) {
        mobDrops.computeIfAbsent(id, k -> new ArrayList<>()).add(drop);
    }

    /** Sets the model of the drops of that item registered for that entity type. */
    public void setMobDropModelConfig(String id, String entityType, boolean enabled, String material,
            Integer customModelData, String itemModel) {
        for (MobDropData drop : mobDrops.getOrDefault(id, List.of())) {
            if (!drop.getEntityType().equalsIgnoreCase(entityType)) continue;
            drop.setModelEnabled(enabled);
            drop.setModelItem(material);
            drop.setModelItemModel(itemModel);
            drop.setModelCustomModelData(customModelData);
        }
    }

    public ItemStack createItemStack(String id) {
        ItemData data = items.get(id);
        if (data == null) return null;
        ItemStack stack = new ItemStack(Material.valueOf(data.getMaterial().toUpperCase()));
        ItemMeta meta = stack.getItemMeta();
        if (data.getDisplayName() != null) meta.setDisplayName(data.getDisplayName());
        if (data.getLore() != null) meta.setLore(new ArrayList<>(data.getLore()));
        meta.getPersistentDataContainer().set(itemIdKey, PersistentDataType.STRING, id);
        stack.setItemMeta(meta);
        applyModel(stack, data.getItemModel(), data.getCustomModelData());
        return stack;
    }

    // ---- Host work, called by the stand-in server (not API) ----

    /**
     * Puts item (null: nothing) into the player's back slot and returns what was there. Fires
     * AccessoryEquipEvent, then, for an item with a model config, CuriosModelEquipEvent, whose
     * model the player then wears.
     */
    public ItemStack equip(Player player, ItemStack item) {
        UUID uuid = player.getUniqueId();
        ItemStack old = item == null ? backSlots.remove(uuid) : backSlots.put(uuid, item);
        wornModels.remove(uuid);
        call(new AccessoryEquipEvent(player, "back"));
        Model model = item == null ? null : itemModels.get(idOf(item));
        if (model != null) {
            CuriosModelEquipEvent event = new CuriosModelEquipEvent(item, model.itemModel(), model.customModelData());
            call(event);
            wornModels.put(uuid, describe(model.material(), event.getItemModel(), event.getCustomModelData()));
        }
        return old;
    }

    /** What the entity wears, e.g. "CARROT_ON_A_STICK model=x:y cmd=5", or null. */
    public String getWornModel(Entity entity) {
        return wornModels.get(entity.getUniqueId());
    }

    /** Sets the grid's result from the SHAPED and SHAPELESS recipes (null when none matches). */
    public void prepareCraft(Player player, CraftingInventory inventory) {
        ItemStack[] matrix = inventory.getMatrix();
        for (ItemData data : items.values()) {
            for (RecipeData recipe : data.getRecipes()) {
                boolean match = recipe.getType() == RecipeData.RecipeType.SHAPED ? shapedMatch(recipe, matrix)
                        : recipe.getType() == RecipeData.RecipeType.SHAPELESS && shapelessMatch(recipe, matrix);
                if (!match) continue;
                ItemStack source = null;
                for (ItemStack item : matrix) {
                    if (source == null && idOf(item) != null) source = item;
                }
                inventory.setResult(craft(inventory, data.getItemId(), source));
                return;
            }
        }
        inventory.setResult(null);
    }

    /** Sets the result (slot 3) from the SMITHING recipes; the base is the transfer source. */
    public void prepareSmithing(SmithingInventory inventory) {
        ItemStack template = inventory.getItem(0), base = inventory.getItem(1), addition = inventory.getItem(2);
        for (ItemData data : items.values()) {
            for (RecipeData recipe : data.getRecipes()) {
                if (recipe.getType() == RecipeData.RecipeType.SMITHING && matches(recipe.getTemplateItem(), template)
                        && matches(recipe.getBaseItem(), base) && matches(recipe.getAdditionItem(), addition)) {
                    inventory.setItem(3, craft(inventory, data.getItemId(), idOf(base) != null ? base : null));
                    return;
                }
            }
        }
        inventory.setItem(3, null);
    }

    /**
     * At a mob's spawn each drop registered for its type is rolled once. The first chosen drop with
     * a model is worn (CuriosMobModelEquipEvent).
     */
    public void mobSpawned(LivingEntity mob) {
        Map<String, MobDropData> chosen = new LinkedHashMap<>();
        mobDrops.forEach((id, drops) -> {
            for (MobDropData drop : drops) {
                if (drop.getEntityType().equalsIgnoreCase(mob.getType().name()) && random.nextDouble() < drop.getChance()
                        && !chosen.containsKey(id)) chosen.put(id, drop);
            }
        });
        pendingDrops.put(mob.getUniqueId(), chosen);
        for (Map.Entry<String, MobDropData> e : chosen.entrySet()) {
            MobDropData drop = e.getValue();
            if (!drop.isModelEnabled()) continue;
            CuriosMobModelEquipEvent event = new CuriosMobModelEquipEvent(mob, e.getKey(), drop.getModelItemModel(),
                    drop.getModelCustomModelData());
            call(event);
            wornModels.put(mob.getUniqueId(), describe(drop.getModelItem(), event.getItemModel(), event.getCustomModelData()));
            return;
        }
    }

    /** Drops what the spawn roll chose, each after a CuriosMobDropEvent whose model the item takes. */
    public void mobDied(LivingEntity mob) {
        wornModels.remove(mob.getUniqueId());
        Map<String, MobDropData> chosen = pendingDrops.remove(mob.getUniqueId());
        if (chosen == null) return;
        chosen.forEach((id, drop) -> {
            ItemStack item = createItemStack(id);
            item.setAmount(drop.getMinAmount() + random.nextInt(drop.getMaxAmount() - drop.getMinAmount() + 1));
            ItemData data = items.get(id);
            CuriosMobDropEvent event = new CuriosMobDropEvent(mob, id, item, data.getItemModel(), data.getCustomModelData());
            call(event);
            applyModel(item, event.getItemModel(), event.getCustomModelData());
            mob.getWorld().dropItem(mob.getLocation(), item);
        });
    }

    /** CuriosCraftEvent on the fresh result, then the transfer from the source onto it. */
    private ItemStack craft(Inventory inventory, String id, ItemStack source) {
        CuriosCraftEvent event = new CuriosCraftEvent(inventory, createItemStack(id), id);
        call(event);
        ItemStack result = event.getResult();
        if (source != null) {
            CuriosRecipeTransferEvent transfer = new CuriosRecipeTransferEvent(inventory, result, source);
            call(transfer);
            if (!transfer.isCancelled()) result = transfer.getResult();
        }
        return result;
    }

    /** The shape may sit anywhere in the grid; a space or a letter with no ingredient is empty. */
    private boolean shapedMatch(RecipeData recipe, ItemStack[] matrix) {
        int size = (int) Math.sqrt(matrix.length);
        String[] shape = recipe.getShape();
        if (shape == null) return false;
        // Bounding box of the shape's ingredient cells.
        int top = 3, left = 3, bottom = -1, right = -1;
        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length(); c++) {
                if (recipe.getIngredients().containsKey(shape[r].charAt(c))) {
                    top = Math.min(top, r);
                    left = Math.min(left, c);
                    bottom = Math.max(bottom, r);
                    right = Math.max(right, c);
                }
            }
        }
        if (bottom < 0) return false;
        for (int dr = -top; dr + bottom < size; dr++) {
            for (int dc = -left; dc + right < size; dc++) {
                boolean ok = true;
                for (int i = 0; i < matrix.length && ok; i++) {
                    int r = i / size - dr, c = i % size - dc;
                    String req = r >= 0 && r < shape.length && c >= 0 && c < shape[r].length()
                            ? recipe.getIngredients().get(shape[r].charAt(c)) : null;
                    ok = matches(req, matrix[i]);
                }
                if (ok) return true;
            }
        }
        return false;
    }

    private boolean shapelessMatch(RecipeData recipe, ItemStack[] matrix) {
        List<String> left = new ArrayList<>(recipe.getIngredients().values());
        for (ItemStack item : matrix) {
            if (isEmpty(item)) continue;
            String req = left.stream().filter(r -> matches(r, item)).findFirst().orElse(null);
            if (req == null) return false;
            left.remove(req);
        }
        return left.isEmpty();
    }

    /** A null requirement wants an empty slot; a name is one of the item ids or a Material. */
    private boolean matches(String req, ItemStack item) {
        if (req == null) return isEmpty(item);
        if (isEmpty(item)) return false;
        if (items.containsKey(req)) return req.equals(idOf(item));
        return item.getType().name().equalsIgnoreCase(req);
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR;
    }

    private String idOf(ItemStack item) {
        if (isEmpty(item) || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
    }

    private static void applyModel(ItemStack item, String itemModel, Integer customModelData) {
        ItemMeta meta = item.getItemMeta();
        if (itemModel != null) meta.setItemModel(NamespacedKey.fromString(itemModel));
        if (customModelData != null) meta.setCustomModelData(customModelData);
        item.setItemMeta(meta);
    }

    private static String describe(String material, String itemModel, Integer customModelData) {
        return material + " model=" + itemModel + " cmd=" + customModelData;
    }

    private static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }
}

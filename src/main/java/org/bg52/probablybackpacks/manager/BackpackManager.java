/*
 * Keeps each backpack's stored contents and upgrades in memory, keyed by the UUID string tagged on
 * the backpack item, and ties them to the CuriosPaper item system. On construction it loads saved
 * backpacks (from the storage table, migrating a legacy YAML file first, or from the YAML file
 * alone when no storage is available), registers backpack and upgrade items, recipes and mob drops
 * from config, and registers itself as a listener. Crafting, smithing and recipe-transfer handlers
 * stamp or carry over the UUID on result items and create or retype the matching data. Changes are
 * persisted through saveBackpacks, which batches writes after a short delay, while the GUI helpers
 * copy a page of an open backpack inventory into the data and back so pickups and compacting stay
 * in step with what a viewer sees. Magnet and feeding ability sets are recomputed per player on
 * join, on back-slot equip and after async loads.
 */
package org.bg52.probablybackpacks.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.data.ItemData;
import org.bg52.curiospaper.data.RecipeData;
import org.bg52.curiospaper.event.AccessoryEquipEvent;
import org.bg52.curiospaper.storage.CuriosStorageAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.util.VersionUtil;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BackpackManager implements Listener {

    private final ProbablyBackpacks plugin;
    private final CuriosPaperAPI curiosApi;
    /**
     * Cache of loaded backpack data, keyed by the UUID string stored under backpackUuidKey on the
     * item. It is a concurrent map because preloadBackpack fills it from a storage callback while
     * main-thread handlers read, write and prune it. With storage active, onPlayerQuit trims it to
     * backpacks still carried by online players; in YAML mode every entry is kept because the file
     * is rewritten from this map.
     */
    private final Map<String, BackpackData> backpacks = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Null selects YAML mode: saving, shutdown and loading fall back to backpack_data.yml. It
     * starts as the Curios storage API and is set to null when migrating the legacy file fails, so
     * that session keeps using the file.
     */
    private CuriosStorageAPI storageAPI;
    /**
     * Legacy YAML file in the plugin data folder; read at startup, rewritten in YAML mode, and
     * renamed with a .migrated suffix once its contents have been written to the storage table.
     */
    private final File dataFile;

    /**
     * Item tag holding the backpack's UUID string; every lookup from an item into the backpacks
     * map goes through it.
     */
    private final NamespacedKey backpackUuidKey;
    /**
     * Temporary item tag carrying a dye color into a crafted result; processBackpackResult moves
     * it into the data of a newly created backpack and removes it from the item.
     */
    private final NamespacedKey colorKey;
    /**
     * Known backpack and upgrade IDs, as stored in the Curios item ID tag. isBackpack,
     * isUpgradeItem, ingredient resolution and mob drop validation all test against these, so they
     * must be filled before recipes and drops are registered.
     */
    private final Set<String> registeredBackpackIds = new HashSet<>();
    private final Set<String> registeredUpgradeIds = new HashSet<>();
    /**
     * Tag storing the real count of a stored stack larger than 64; such stacks show an amount of
     * 64 plus a '§eAmount:' lore line, and the helpers read this tag in place of getAmount.
     */
    private final NamespacedKey amountKey;

    /**
     * Per-backpack-ID copies of the configured item_model, custom_model_data (-1 when unset) and
     * item material, cached by registerBackpackItems for getDyedModel and getDyedCMD.
     */
    private final Map<String, String> baseItemModels = new HashMap<>();
    private final Map<String, Integer> baseCMDs = new HashMap<>();
    private final Map<String, String> baseMaterials = new HashMap<>();
    /**
     * Fixed indices used by getDyedCMD: sixteen dye colors numbered 1 to 16 and six backpack tiers
     * numbered 1 to 6. An unknown color counts as 0 and an unknown type falls back to the cached
     * base value.
     */
    private static final Map<String, Integer> COLOR_INDICES = new HashMap<>();
    private static final Map<String, Integer> TYPE_INDICES = new HashMap<>();

    static {
        COLOR_INDICES.put("black", 1);
        COLOR_INDICES.put("blue", 2);
        COLOR_INDICES.put("brown", 3);
        COLOR_INDICES.put("cyan", 4);
        COLOR_INDICES.put("gray", 5);
        COLOR_INDICES.put("green", 6);
        COLOR_INDICES.put("light_blue", 7);
        COLOR_INDICES.put("light_gray", 8);
        COLOR_INDICES.put("lime", 9);
        COLOR_INDICES.put("magenta", 10);
        COLOR_INDICES.put("orange", 11);
        COLOR_INDICES.put("pink", 12);
        COLOR_INDICES.put("purple", 13);
        COLOR_INDICES.put("red", 14);
        COLOR_INDICES.put("white", 15);
        COLOR_INDICES.put("yellow", 16);

        TYPE_INDICES.put("leather_backpack", 1);
        TYPE_INDICES.put("copper_backpack", 2);
        TYPE_INDICES.put("iron_backpack", 3);
        TYPE_INDICES.put("gold_backpack", 4);
        TYPE_INDICES.put("diamond_backpack", 5);
        TYPE_INDICES.put("netherite_backpack", 6);
    }

    /**
     * Players whose carried backpacks provide the magnet or feeding upgrade, recomputed by
     * updatePlayerAbilities and cleared on quit. They are concurrent sets, handed out live by the
     * getters below.
     */
    private final Set<UUID> magnetPlayers = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Set<UUID> feedingPlayers = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Open GUI inventories per backpack UUID, so data changes made outside the GUI can be written
     * into every viewer's page.
     */
    private final Map<UUID, Set<Inventory>> openInventories = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Set while a delayed save task is pending, so repeated saveBackpacks calls within the 40-tick
     * window schedule only one task; volatile so updates to the flag are visible across threads.
     */
    private volatile boolean saveQueued = false;
    /**
     * Optional; when null, attemptPickup skips the blacklist check.
     */
    private BlacklistManager blacklistManager;

    public void setBlacklistManager(BlacklistManager blacklistManager) {
        this.blacklistManager = blacklistManager;
    }

    public BlacklistManager getBlacklistManager() {
        return blacklistManager;
    }

    /**
     * Order matters: the item keys are built before anything reads them, and saved backpacks are
     * loaded (blocking on table registration and any migration) before definitions and listeners,
     * so YAML contents are already cached when the first handler runs. The delayed task recomputes
     * magnet and feeding state for every player online 20 ticks later.
     */
    public BackpackManager(ProbablyBackpacks plugin, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.curiosApi = curiosApi;
        this.storageAPI = curiosApi.getStorageAPI();
        this.dataFile = new File(plugin.getDataFolder(), "backpack_data.yml");
        this.backpackUuidKey = new NamespacedKey(plugin, "backpack_uuid");
        this.colorKey = new NamespacedKey(plugin, "pb_color");
        this.amountKey = new NamespacedKey(plugin, "pb_amount");

        loadBackpacks();

        // Load definitions from configs and register with API
        loadDefinitions();

        // Register listeners
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Register SmithItemEvent handler via reflection to avoid hard dependency on incompatible API
        if (VersionUtil.supportsSmithItemEvent()) {
            // Registered reflectively so this class still loads on servers whose API lacks
            // SmithItemEvent; there the smithing result is handled only by onSmithingResultClick.
            registerSmithItemHandler();
        }

        // Initial scan for all online players and effects check (delayed to ensure API is ready)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                updatePlayerAbilities(p);
            }
        }, 20L);
    }

    public CuriosStorageAPI getStorageAPI() {
        return storageAPI;
    }

    public CuriosPaperAPI getCuriosAPI() {
        return curiosApi;
    }

    /**
     * Returns the live concurrent set, not a copy; callers see later updates, and any change they
     * make affects ability tracking.
     */
    public Set<UUID> getMagnetPlayers() {
        return magnetPlayers;
    }

    public Set<UUID> getFeedingPlayers() {
        return feedingPlayers;
    }

    /**
     * Looks only in the cache, never in storage. A tagged backpack in the Curios back slot (index
     * 0) settles the answer: its cached entry is returned, or null if it is not loaded, and the
     * inventory is not scanned. Otherwise the first inventory backpack with a cached entry wins,
     * in getContents order.
     */
    public BackpackData getActiveBackpack(Player player) {
        if (player == null || !player.isOnline()) return null;

        // Try back slot first
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) return backpacks.get(id);
        }

        // Fallback to scanning inventory for any backpack
        for (ItemStack item : player.getInventory().getContents()) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id != null) {
                    BackpackData data = backpacks.get(id);
                    if (data != null) return data;
                }
            }
        }
        return null;
    }

    /**
     * Works on a decoded copy of the stored contents and writes it back only if at least one item
     * went in. Returns the count that did not fit: 0 for null or air input, and the full amount
     * when nothing fit. Example: limit 256, one similar stack tagged 100 and 200 incoming: the
     * stack grows to 256 (space 156), remaining is 44, and the first empty slot gets a new stack
     * of 44.
     */
    public int addItemToBackpack(BackpackData data, ItemStack item) {
        if (item == null || item.getType() == org.bukkit.Material.AIR) return 0;
        ItemStack[] contents = BackpackData.fromBase64(data.getItemsBase64());
        int limit = getStackLimit(data, item.getType());
        int remaining = item.getAmount();

        // 1. Find and fill existing similar stacks
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null && contents[i].isSimilar(item)) {
                int currentAmount = contents[i].getAmount();
                // Stacks above 64 keep their true count in the amountKey tag because the visible
                // amount is capped at 64, so the tag, when present, overrides getAmount.
                if (contents[i].hasItemMeta() && contents[i].getItemMeta().getPersistentDataContainer().has(amountKey, PersistentDataType.INTEGER)) {
                    currentAmount = contents[i].getItemMeta().getPersistentDataContainer().get(amountKey, PersistentDataType.INTEGER);
                }
                int space = limit - currentAmount;
                if (space > 0) {
                    int toAdd = Math.min(space, remaining);
                    int newAmount = currentAmount + toAdd;

                    ItemStack updated = contents[i].clone();
                    // Counts above 64 are stored as a visible 64 plus the amountKey tag and a
                    // single '§eAmount:' lore line; any older amount line is removed first so the
                    // count is never shown twice.
                    if (newAmount > 64) {
                        ItemMeta meta = updated.getItemMeta();
                        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, newAmount);
                        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                        lore.removeIf(l -> l.startsWith("§eAmount:"));
                        lore.add("§eAmount: " + newAmount);
                        meta.setLore(lore);
                        updated.setItemMeta(meta);
                        updated.setAmount(64);
                    } else {
                        updated.setAmount(newAmount);
                    }
                    
                    contents[i] = updated;
                    remaining -= toAdd;
                }
            }
            if (remaining <= 0) break;
        }

        // 2. Place remaining in empty slots
        if (remaining > 0) {
            for (int i = 0; i < contents.length; i++) {
                // A new stack takes at most the limit, so a large input can spill over several
                // empty slots; for example limit 64 and 150 incoming fills 64, 64 and 22.
                if (contents[i] == null || contents[i].getType() == org.bukkit.Material.AIR) {
                    int toAdd = Math.min(limit, remaining);
                    ItemStack newItem = item.clone();
                    if (toAdd > 64) {
                        ItemMeta meta = newItem.getItemMeta();
                        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, toAdd);
                        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                        lore.removeIf(l -> l.startsWith("§eAmount:"));
                        lore.add("§eAmount: " + toAdd);
                        meta.setLore(lore);
                        newItem.setItemMeta(meta);
                        newItem.setAmount(64);
                    } else {
                        newItem.setAmount(toAdd);
                    }
                    contents[i] = newItem;
                    remaining -= toAdd;
                }
                if (remaining <= 0) break;
            }
        }

        // An unchanged remaining count means nothing was stored, so neither the data nor a save is
        // touched.
        if (remaining != item.getAmount()) {
            data.setItemsBase64(BackpackData.toBase64(contents));
            saveBackpacks();
        }
        
        return remaining;
    }

    /**
     * Unlike getActiveBackpack, a back-slot backpack without the magnet upgrade does not stop the
     * search; the first cached backpack, back slot then inventory, that reports the upgrade is
     * returned, or null.
     */
    public BackpackData getActiveBackpackWithMagnet(Player player) {
        if (player == null || !player.isOnline()) return null;

        // 1. Check Back Slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) {
                BackpackData data = backpacks.get(id);
                if (data != null && data.hasMagnetUpgrade(curiosApi)) return data;
            }
        }

        // 2. Check Main Inventory
        ItemStack[] contents = player.getInventory().getContents();
        for (ItemStack item : contents) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id != null) {
                    BackpackData data = backpacks.get(id);
                    if (data != null && data.hasMagnetUpgrade(curiosApi)) return data;
                }
            }
        }
        
        return null;
    }

    /**
     * Same search as getActiveBackpackWithMagnet, testing the feeding upgrade instead: back slot
     * first, then inventory order, cache only.
     */
    public BackpackData getActiveBackpackWithFeeding(Player player) {
        if (player == null || !player.isOnline()) return null;

        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) {
                BackpackData data = backpacks.get(id);
                if (data != null && data.hasFeedingUpgrade(curiosApi)) return data;
            }
        }

        ItemStack[] contents = player.getInventory().getContents();
        for (ItemStack item : contents) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id != null) {
                    BackpackData data = backpacks.get(id);
                    if (data != null && data.hasFeedingUpgrade(curiosApi)) return data;
                }
            }
        }
        return null;
    }

    /**
     * Requests an async load for each tagged backpack in the back slot and the inventory;
     * preloadBackpack ignores ones already cached, so repeated calls cost little beyond the item
     * scan.
     */
    private void scanAndPreloadBackpacks(Player player) {
        if (player == null || !player.isOnline()) return;

        // Check all possible locations
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String uuid = getBackpackUuidFromItem(backItem);
            if (uuid != null) preloadBackpack(uuid);
        }

        for (ItemStack item : player.getInventory().getContents()) {
            if (isBackpack(item)) {
                String uuid = getBackpackUuidFromItem(item);
                if (uuid != null) preloadBackpack(uuid);
            }
        }
    }

    /**
     * Fire-and-forget load of one backpack row. Returns at once when the UUID is null or already
     * cached, or in YAML mode. Two overlapping calls for the same UUID can both query; putIfAbsent
     * keeps the first result. A missing row leaves the cache unchanged and schedules no refresh.
     */
    public void preloadBackpack(String uuidStr) {
        if (uuidStr == null || backpacks.containsKey(uuidStr)) return;
        if (storageAPI == null) return;

        Map<String, Object> cond = new HashMap<>();
        cond.put("uuid", uuidStr);
        storageAPI.selectRows("probably_backpacks", cond).thenAccept(rows -> {
            if (rows != null && !rows.isEmpty()) {
                Map<String, Object> row = rows.get(0);
                UUID uuid = UUID.fromString((String) row.get("uuid"));
                String type = (String) row.get("type");
                String color = (String) row.get("color");
                BackpackData data = new BackpackData(uuid, type, color);
                data.setJukeboxDisc((String) row.get("jukebox_disc"));
                data.setItemsBase64((String) row.get("inventory"));
                data.setUpgradesBase64((String) row.get("upgrades"));
                data.setDirty(false);
                // Cached under the requested string, the same key the item tags use. Data loaded
                // and changed meanwhile is newer than this row, so it stays.
                backpacks.putIfAbsent(uuidStr, data);
                
                // Force update on main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Every online player is refreshed, not only one owner, since the loaded
                    // backpack may be carried by any of them.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        updatePlayerAbilities(p);
                    }
                });
            }
        });
    }

    /**
     * Adds or removes the player in magnetPlayers and feedingPlayers from the upgrades of every
     * backpack they carry, back slot or inventory; one backpack per upgrade is enough. The preload
     * scan runs first but is async, so getBackpackData below may still block on a storage query
     * for a backpack not yet cached.
     */
    public void updatePlayerAbilities(Player player) {
        if (player == null || !player.isOnline()) return;

        // Try to preload any backpacks we find, so abilities work for everyone
        scanAndPreloadBackpacks(player);

        boolean hasMag = false;
        boolean hasFeed = false;

        // Check the back slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String uuid = getBackpackUuidFromItem(backItem);
            if (uuid != null) {
                BackpackData data = getBackpackData(uuid);
                if (data != null) {
                    if (data.hasMagnetUpgrade(curiosApi)) hasMag = true;
                    if (data.hasFeedingUpgrade(curiosApi)) hasFeed = true;
                }
            }
        }

        // Also check main inventory as fallback (for persistent/held backpacks)
        if (!hasMag || !hasFeed) {
            ItemStack[] contents = player.getInventory().getContents();
            for (ItemStack item : contents) {
                if (isBackpack(item)) {
                    String uuid = getBackpackUuidFromItem(item);
                    if (uuid != null) {
                        BackpackData data = getBackpackData(uuid);
                        if (data != null) {
                            if (data.hasMagnetUpgrade(curiosApi)) hasMag = true;
                            if (data.hasFeedingUpgrade(curiosApi)) hasFeed = true;
                        }
                    }
                }
                // Stops scanning once both upgrades are found; neither flag can be lost later in
                // the loop.
                if (hasMag && hasFeed) break;
            }
        }

        if (hasMag) magnetPlayers.add(player.getUniqueId());
        else magnetPlayers.remove(player.getUniqueId());

        if (hasFeed) feedingPlayers.add(player.getUniqueId());
        else feedingPlayers.remove(player.getUniqueId());
    }

    /**
     * Returns null for items without meta or without the UUID tag.
     */
    private String getBackpackUuidFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return pdc.get(backpackUuidKey, PersistentDataType.STRING);
    }

    /**
     * Looks up the configured slot count by exact ID, then by the part after the first colon of a
     * namespaced ID, defaulting to 27. Example: 'ns:iron_backpack' uses the 'iron_backpack' entry;
     * a null or unknown ID gives 27. Only the second colon-separated part is tried, so 'a:b:c'
     * checks 'b'.
     */
    public int getBackpackSlots(String backpackId) {
        if (backpackSlots.containsKey(backpackId)) return backpackSlots.get(backpackId);
        
        if (backpackId != null && backpackId.contains(":")) {
            String[] parts = backpackId.split(":");
            if (parts.length > 1) return backpackSlots.getOrDefault(parts[1], 27);
        }
        return 27;
    }

    /**
     * Same lookup as getBackpackSlots for upgrade slot counts, with 0 as default.
     */
    public int getUpgradeSlots(String backpackId) {
        if (upgradeSlots.containsKey(backpackId)) {
            return upgradeSlots.get(backpackId);
        }
        if (backpackId != null && backpackId.contains(":")) {
            String[] parts = backpackId.split(":");
            if (parts.length > 1) {
                return upgradeSlots.getOrDefault(parts[1], 0);
            }
        }
        return 0;
    }

    /**
     * Returns the material's vanilla stack size unless an upgrade item carries a Curios ID of the
     * form stack_upgrade_<n>. The highest parseable n selects the configured maximum; IDs whose
     * suffix is not a number are skipped. The result never drops below the vanilla size, and null
     * data or material gives 64.
     */
    public int getStackLimit(BackpackData data, org.bukkit.Material material) {
        if (data == null || material == null) return 64;
        
        // 1. Determine the default max stack size of the material
        int defaultMax = material.getMaxStackSize();
        
        // 2. See if backpack has a stack upgrade
        int highestTier = -1;
        ItemStack[] upgrades = data.getUpgradesAsItems();
        if (upgrades != null) {
            NamespacedKey idKey = curiosApi.getItemIdKey();
            if (idKey != null) {
                for (ItemStack item : upgrades) {
                    if (item != null && item.hasItemMeta()) {
                        String id = item.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
                        if (id != null && id.startsWith("stack_upgrade_")) {
                            try {
                                // Example: 'stack_upgrade_2' yields tier 2; 'stack_upgrade_x'
                                // throws NumberFormatException and is ignored.
                                int tier = Integer.parseInt(id.substring("stack_upgrade_".length()));
                                if (tier > highestTier) highestTier = tier;
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                }
            }
        }
        
        if (highestTier < 0) {
             return defaultMax;
        }
        
        int configMax = plugin.getConfigManager().getStackUpgradeMax(highestTier);
        
        // 3. Never reduce stack size below the default for stackable items.
        // Non-stackable items (limit = 1) ignore the upgrade.
        if (defaultMax <= 1) return defaultMax;
        // Examples: cobblestone (64) with a configured 512 gives 512; ender pearls (16) with a
        // configured 8 keep 16; a sword (1) stays 1 whatever the tier.
        return Math.max(defaultMax, configMax);
    }

    /**
     * Configured slot and upgrade slot counts per backpack ID, filled by registerBackpackItems and
     * read by getBackpackSlots and getUpgradeSlots.
     */
    private final Map<String, Integer> backpackSlots = new HashMap<>();
    private final Map<String, Integer> upgradeSlots = new HashMap<>();

    /**
     * Maps a skipped recipe chain ID to the fallback registered ID that was actually used.
     * e.g. "stack_upgrade_0" -> "upgrade_base" (because copper doesn't exist)
     */
    private final Map<String, String> recipeChainFallbacks = new HashMap<>();

    /**
     * Tracks the last successfully registered backpack ID for fallback chain recipes.
     */
    private String lastCraftableBackpackId = null;

    /**
     * Rebuilds all definition state from the config files. The ID sets are filled before any item
     * or recipe is registered because ingredients are checked against them: a recipe using another
     * backpack or upgrade as ingredient passes the material check only if that ID is already
     * known. Mob drops come last since they validate against the final backpack ID set.
     */
    private void loadDefinitions() {
        registeredBackpackIds.clear();
        registeredUpgradeIds.clear();
        backpackSlots.clear();
        upgradeSlots.clear();
        recipeChainFallbacks.clear();
        lastCraftableBackpackId = null;
        baseItemModels.clear();
        baseCMDs.clear();
        baseMaterials.clear();

        // When COPPER_BLOCK does not exist, stack_upgrade_0 is left out of the upgrade ID set
        // here; registerUpgradeItems and registerUpgradeRecipes apply their own COPPER_INGOT
        // check.
        boolean copperAvailable = VersionUtil.hasMaterial("COPPER_BLOCK");

        FileConfiguration bpConfig = plugin.getConfigManager().getBackpacksConfig();
        if (bpConfig.contains("backpacks")) {
            registeredBackpackIds.addAll(bpConfig.getConfigurationSection("backpacks").getKeys(false));
        }

        FileConfiguration upConfig = plugin.getConfigManager().getUpgradesConfig();
        if (upConfig.contains("upgrades")) {
            for (String key : upConfig.getConfigurationSection("upgrades").getKeys(false)) {
                // stack_upgrade_0 requires COPPER_BLOCK — skip registering it when that material is missing
                if (!copperAvailable && "stack_upgrade_0".equals(key)) {
                    continue;
                }
                registeredUpgradeIds.add(key);
            }
        }

        registerBackpackItems(bpConfig, false);
        registerUpgradeItems(upConfig);

        // Recipes are registered after the items they reference
        registerBackpackRecipes(bpConfig);
        registerUpgradeRecipes(upConfig);

        // Register mob drops after all items are loaded
        registerMobDrops();

    }

    /**
     * Registers one Curios item per backpack key with its name, material (default CHEST), model,
     * lore and the back slot, and caches its slot counts and base visuals. Recipes on the item are
     * reset to an empty list, so only those added afterwards by registerBackpackRecipes remain.
     * loadDefinitions passes false for hidden.
     */
    private void registerBackpackItems(FileConfiguration config, boolean hidden) {
        if (config == null || !config.contains("backpacks")) return;
        for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
            String path = "backpacks." + key + ".";
            String name = config.getString(path + "name", "§6Backpack");
            String itemType = config.getString(path + "item", "CHEST");
            String itemModel = config.getString(path + "item_model");
            int customModelData = config.getInt(path + "custom_model_data", -1);
            List<String> lore = config.getStringList(path + "lore");
            int slots = config.getInt(path + "slots", 27);
            int uSlots = config.getInt(path + "upgrade_slots", 0);

            backpackSlots.put(key, slots);
            upgradeSlots.put(key, uSlots);

            // Cache base visual properties for dyeing
            baseItemModels.put(key, itemModel);
            baseCMDs.put(key, customModelData);
            baseMaterials.put(key, itemType);

            registeredBackpackIds.add(key);

            // Create and register ItemData - try createItem first, fallback to getItemData
            ItemData itemData = curiosApi.createItem(plugin, key);
            // When createItem returns null, the existing ItemData for the key is fetched and
            // updated instead; if both are null the key gets no Curios item, though its ID, slot
            // counts and visuals are still recorded.
            if (itemData == null) itemData = curiosApi.getItemData(key);

            if (itemData != null) {
                itemData.setDisplayName(name);
                itemData.setMaterial(itemType);
                itemData.setItemModel(itemModel);
                // A custom_model_data of -1 means unset, so it is neither applied here nor passed
                // to the model config.
                if (customModelData >= 0) itemData.setCustomModelData(customModelData);
                if (!lore.isEmpty()) itemData.setLore(lore);
                itemData.setSlotType("back");
                itemData.setRecipes(Collections.emptyList());
                if (hidden) curiosApi.setItemHidden(key, true);
                curiosApi.saveItemData(key);
                curiosApi.setItemModelConfig(key, true, itemType,
                        customModelData >= 0 ? Integer.valueOf(customModelData) : null,
                        itemModel, null, 45.0f);
            }
        }
    }

    /**
     * Walks backpacks in config order and tracks the last one that can be obtained, so a later
     * recipe needing a backpack whose recipes all failed can substitute the earlier one. Example:
     * leather has no recipe, copper's only recipe needs a missing material, so copper maps to
     * leather; an iron recipe calling for copper_backpack is then resolved to leather_backpack by
     * resolveIngredient.
     */
    private void registerBackpackRecipes(FileConfiguration config) {
        if (config == null || !config.contains("backpacks")) return;
        for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
            String path = "backpacks." + key + ".";

            // Check if recipes defined as list (new style)
            if (config.contains(path + "recipes")) {
                List<Map<?, ?>> recipes = config.getMapList(path + "recipes");
                boolean anySuccess = false;
                for (Map<?, ?> r : recipes) {
                    if (loadAndRegisterRecipeFromMap(r, key, "backpack")) anySuccess = true;
                }
                if (anySuccess) {
                    lastCraftableBackpackId = key;
                } else if (lastCraftableBackpackId != null) {
                    recipeChainFallbacks.put(key, lastCraftableBackpackId);
                }
            }
            // Check if recipe defined as single map (legacy style)
            else if (config.contains(path + "recipe")) {
                if (loadAndRegisterRecipe(config, path, key, "backpack")) {
                    lastCraftableBackpackId = key;
                } else if (lastCraftableBackpackId != null) {
                    recipeChainFallbacks.put(key, lastCraftableBackpackId);
                }
            }
            // No recipe defined
            else {
                // A backpack with no recipe section counts as obtainable, so it becomes the
                // fallback for the entries after it.
                lastCraftableBackpackId = key;
            }
        }
    }

    /**
     * Registers one Curios item per upgrade key (default material PAPER) with its recipes reset,
     * adding each key to the upgrade ID set. When COPPER_INGOT is missing, stack_upgrade_0 gets no
     * item and is mapped to upgrade_base, so recipes listing it as an ingredient use upgrade_base
     * instead.
     */
    private void registerUpgradeItems(FileConfiguration config) {
        if (config == null || !config.contains("upgrades")) return;
        boolean copperAvailable = VersionUtil.hasMaterial("COPPER_INGOT");
        for (String key : config.getConfigurationSection("upgrades").getKeys(false)) {
            // stack_upgrade_0 requires COPPER_INGOT — skip entirely when that material is missing
            if (!copperAvailable && "stack_upgrade_0".equals(key)) {
                recipeChainFallbacks.put("stack_upgrade_0", "upgrade_base");
                continue;
            }
            registeredUpgradeIds.add(key);
            String path = "upgrades." + key + ".";
            String name = config.getString(path + "name", "§bUpgrade");
            String itemType = config.getString(path + "item", "PAPER");
            String itemModel = config.getString(path + "item_model");
            int customModelData = config.getInt(path + "custom_model_data", -1);
            List<String> lore = config.getStringList(path + "lore");

            ItemData itemData = curiosApi.createItem(plugin, key);
            if (itemData == null) itemData = curiosApi.getItemData(key);

            if (itemData != null) {
                itemData.setDisplayName(name);
                itemData.setMaterial(itemType);
                itemData.setItemModel(itemModel);
                if (customModelData >= 0) itemData.setCustomModelData(customModelData);
                if (!lore.isEmpty()) itemData.setLore(lore);
                itemData.setRecipes(Collections.emptyList());
                curiosApi.saveItemData(key);
            }
        }
    }

    /**
     * Registers the single 'recipe' section of each upgrade; a recipe rejected for an unavailable
     * material is skipped without recording a chain fallback.
     */
    private void registerUpgradeRecipes(FileConfiguration config) {
        if (config == null || !config.contains("upgrades")) return;
        boolean copperAvailable = VersionUtil.hasMaterial("COPPER_INGOT");
        for (String key : config.getConfigurationSection("upgrades").getKeys(false)) {
            // Already skipped in registerUpgradeItems, skip here too
            if (!copperAvailable && "stack_upgrade_0".equals(key)) continue;
            String path = "upgrades." + key + ".";
            if (config.contains(path + "recipe")) {
                loadAndRegisterRecipe(config, path, key, "upgrade");
            }
        }
    }

    /**
     * Registers recipe from a map definition (used for the backpacks.yml recipes list)
     * Map keys: type (string), shape (list of strings), ingredients (map of char -> id)
     * @param recipeMap The map representing the recipe config
     * @param itemKey The ID of the item this recipe creates
     * @param itemType Type of item
     * @return false if a required material is not available
     */
    private boolean loadAndRegisterRecipeFromMap(Map<?, ?> recipeMap, String itemKey, String itemType) {
        // 1. Type
        Object typeObj = recipeMap.get("type");
        // A missing or non-string type means SHAPED, and an unknown type name also falls back to
        // SHAPED rather than failing.
        String recipeTypeStr = typeObj instanceof String ? (String) typeObj : "SHAPED";
        RecipeData.RecipeType rType;
        try {
            rType = RecipeData.RecipeType.valueOf(recipeTypeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            rType = RecipeData.RecipeType.SHAPED;
        }
        RecipeData recipe = new RecipeData(rType);

        // 2. Shape / Ingredients
        if (rType == RecipeData.RecipeType.SHAPELESS) {
            Object ingredientsObj = recipeMap.get("ingredients");
            if (ingredientsObj instanceof List) {
                List<?> ingredients = (List<?>) ingredientsObj;
                // Shapeless ingredients get generated keys 'A', 'B', 'C' and so on in list order;
                // non-string entries are skipped without using a letter.
                int idx = 0;
                for (Object ing : ingredients) {
                    if (ing instanceof String) {
                        String resolved = resolveIngredient((String) ing);
                        // A single unavailable ingredient rejects the whole recipe before anything
                        // is registered, which lets registerBackpackRecipes record a chain
                        // fallback.
                        if (!isRecipeMaterialAvailable(resolved)) return false;
                        recipe.addIngredient((char) ('A' + idx++), resolved);
                    }
                }
            }
        } else if (rType == RecipeData.RecipeType.SHAPED) {
            Object shapeObj = recipeMap.get("shape");
            if (shapeObj instanceof List) {
                List<String> shapeList = new ArrayList<>();
                for (Object s : (List<?>) shapeObj) {
                    if (s instanceof String) shapeList.add((String) s);
                }
                recipe.setShape(normalizeShape(shapeList));
            }

            Object ingredientsObj = recipeMap.get("ingredients");
            if (ingredientsObj instanceof Map) {
                Map<?, ?> ingredients = (Map<?, ?>) ingredientsObj;
                for (Map.Entry<?, ?> entry : ingredients.entrySet()) {
                    if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                        String resolved = resolveIngredient((String) entry.getValue());
                        if (!isRecipeMaterialAvailable(resolved)) return false;
                        // Only the first character of each ingredient key is used as the shape
                        // symbol.
                        recipe.addIngredient(((String) entry.getKey()).charAt(0), resolved);
                    }
                }
            } else if (ingredientsObj instanceof List) {
                // Handle list of single-entry maps: `- B: SLIME`
                List<?> ingredientsList = (List<?>) ingredientsObj;
                for (Object entryObj : ingredientsList) {
                    if (entryObj instanceof Map) {
                        Map<?, ?> entryMap = (Map<?, ?>) entryObj;
                        for (Map.Entry<?, ?> entry : entryMap.entrySet()) {
                            if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                                String resolved = resolveIngredient((String) entry.getValue());
                                if (!isRecipeMaterialAvailable(resolved)) return false;
                                recipe.addIngredient(((String) entry.getKey()).charAt(0), resolved);
                            }
                        }
                    }
                }
            }
        } else if (rType == RecipeData.RecipeType.SMITHING) {
            Object baseObj = recipeMap.get("base");
            Object additionObj = recipeMap.get("addition");
            Object templateObj = recipeMap.get("template");
            
            String base = baseObj instanceof String ? resolveIngredient((String) baseObj) : null;
            String addition = additionObj instanceof String ? resolveIngredient((String) additionObj) : null;
            String template = templateObj instanceof String ? resolveIngredient((String) templateObj) : null;
            
            // Base and addition are required; an unavailable template is dropped rather than
            // rejecting the recipe.
            if (base == null || addition == null) return false;
            if (!isRecipeMaterialAvailable(base)) return false;
            if (!isRecipeMaterialAvailable(addition)) return false;
            if (template != null && !isRecipeMaterialAvailable(template)) {
                template = null;
            }
            recipe.setBaseItem(base);
            recipe.setAdditionItem(addition);
            recipe.setTemplateItem(template);
        }

        // Types other than SHAPED, SHAPELESS and SMITHING reach this call with neither shape nor
        // ingredients set.
        curiosApi.registerItemRecipe(itemKey, recipe);
        return true;
    }


    /**
     * Registers backpack mob drops based on config settings.
     * Reads tier weights and entity types from config and registers drops with the Curios API.
     */
    private void registerMobDrops() {
        // Splits the configured base drop chance across backpack tiers in proportion to their
        // weights and registers one Curios mob drop per tier and entity type. A tier is skipped
        // when disabled, when its required material is absent, or when it names an unknown
        // backpack; with no tier left, or a total weight of zero or less, nothing is registered.
        org.bg52.probablybackpacks.config.ConfigManager configManager = plugin.getConfigManager();

        if (!configManager.isMobDropsEnabled()) {
            plugin.getLogger().info("Backpack mob drops disabled in config.");
            return;
        }

        double baseChance = configManager.getMobDropChance();
        List<String> entityTypes = configManager.getMobDropEntityTypes();
        Map<String, org.bg52.probablybackpacks.config.ConfigManager.MobDropTier> tiers = configManager.getMobDropTiers();

        // Calculate total weight for probability distribution — skip tiers w/ unavailable materials
        boolean showModel = configManager.isShowModelOnMob();
        int totalWeight = 0;
        List<org.bg52.probablybackpacks.config.ConfigManager.MobDropTier> availableTiers = new ArrayList<>();
        for (org.bg52.probablybackpacks.config.ConfigManager.MobDropTier tier : tiers.values()) {
            if (!tier.isEnabled()) continue;

            // Check if tier requires a material not available on this server
            if (tier.getRequiresMaterial() != null
                    && VersionUtil.getMaterial(tier.getRequiresMaterial()) == null) {
                plugin.getLogger().info("Mob drop tier '" + tier.getBackpackId() + "' skipped — required material '"
                        + tier.getRequiresMaterial() + "' not available on this server version.");
                continue;
            }

            // Verify the backpack ID actually exists (was registered)
            if (!registeredBackpackIds.contains(tier.getBackpackId())) {
                plugin.getLogger().warning("Mob drop tier references unknown backpack: " + tier.getBackpackId());
                continue;
            }

            availableTiers.add(tier);
            totalWeight += tier.getWeight();
        }

        if (availableTiers.isEmpty() || totalWeight <= 0) {
            plugin.getLogger().info("No valid mob drop tiers available.");
            return;
        }

        FileConfiguration bpConfig = configManager.getBackpacksConfig();
        int registered = 0;

        for (org.bg52.probablybackpacks.config.ConfigManager.MobDropTier tier : availableTiers) {
            // Convert weight to percentage chance for this tier
            double tierChance = baseChance * ((double) tier.getWeight() / totalWeight);
            String backpackId = tier.getBackpackId();

            for (String entityType : entityTypes) {
                // Entity type names are upper-cased before use, so lower-case config entries are
                // accepted.
                org.bg52.curiospaper.data.MobDropData mobDrop = new org.bg52.curiospaper.data.MobDropData(
                        entityType.toUpperCase(),
                        tierChance,
                        1, 1
                );

                // Configure model display on the mob if enabled
                if (showModel) {
                    String bpPath = "backpacks." + backpackId + ".";
                    // The backpack's item, item_model and custom_model_data are read again from
                    // backpacks.yml to set the model shown on the mob.
                    String itemType = bpConfig.getString(bpPath + "item", "CARROT_ON_A_STICK");
                    String itemModel = bpConfig.getString(bpPath + "item_model");
                    int cmd = bpConfig.getInt(bpPath + "custom_model_data", -1);

                    mobDrop.setModelEnabled(true);
                    mobDrop.setModelItem(itemType);
                    mobDrop.setModelItemModel(itemModel);
                    if (cmd >= 0) mobDrop.setModelCustomModelData(cmd);
                }

                curiosApi.registerItemMobDrop(backpackId, mobDrop);
                // Counts drop entries, that is tiers times entity types, not distinct backpacks.
                registered++;
            }

            // Also set per-entity model configs for showModel rendering
            if (showModel) {
                // Model config is also set per entity type, in addition to the model fields on
                // each MobDropData.
                String bpPath = "backpacks." + backpackId + ".";
                String itemType = bpConfig.getString(bpPath + "item", "CARROT_ON_A_STICK");
                String itemModel = bpConfig.getString(bpPath + "item_model");
                int cmd = bpConfig.getInt(bpPath + "custom_model_data", -1);

                for (String entityType : entityTypes) {
                    curiosApi.setMobDropModelConfig(backpackId, entityType.toUpperCase(),
                            true, itemType, cmd >= 0 ? Integer.valueOf(cmd) : null, itemModel);
                }
            }

            // Save the item data so curios stores the mob drop registrations
            curiosApi.saveItemData(backpackId);
        }

        plugin.getLogger().info("Registered " + registered + " backpack mob drop entries across "
                + availableTiers.size() + " tiers and " + entityTypes.size() + " entity types.");
    }

    /** Known material name aliases mapping alternative/older names to current ones*/
    private static final Map<String, String> MATERIAL_ALIASES =
            new HashMap<>();
    static {
        // Pairs of older and newer material names; resolveMaterialAlias tries both directions, so
        // configs can use either name across server versions.
        MATERIAL_ALIASES.put("GLISTERING_MELON", "GLISTERING_MELON_SLICE");
        MATERIAL_ALIASES.put("REDSTONE_DUST", "REDSTONE");
        MATERIAL_ALIASES.put("SCUTE", "TURTLE_SCUTE");
        MATERIAL_ALIASES.put("EMPTY_BUCKET", "BUCKET");
        MATERIAL_ALIASES.put("EYE_OF_ENDER", "ENDER_EYE");
        MATERIAL_ALIASES.put("BOTTLE_OF_ENCHANTING", "EXPERIENCE_BOTTLE");
    }

    /**
     * Resolves a material name that might be an alias to the actual Material name.
     * Returns the material name as-is if no alias exists or if the alias isn't found either.
     */
    private String resolveMaterialAlias(String material) {
        // Forward: an old name is replaced by its new name when VersionUtil.getMaterial finds the
        // new one. Reverse: a new name is replaced by its old name whenever the old one is found.
        // Otherwise the input comes back unchanged, in its original case. Example: 'SCUTE' becomes
        // 'TURTLE_SCUTE' if that material exists; 'TURTLE_SCUTE' becomes 'SCUTE' whenever SCUTE
        // exists.
        if (material == null) return null;
        String alias = MATERIAL_ALIASES.get(material.toUpperCase());
        if (alias != null && VersionUtil.getMaterial(alias) != null) {
            return alias;
        }
        // Reverse lookup: use the alternative name if it exists on this server
        for (Map.Entry<String, String> entry : MATERIAL_ALIASES.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(material)) {
                if (VersionUtil.getMaterial(entry.getKey()) != null) {
                    return entry.getKey();
                }
            }
        }
        return material;
    }

    /**
     * Checks if a recipe material exists on the server. Backpack/upgrade IDs always pass.
     */
    private boolean isRecipeMaterialAvailable(String material) {
        // Null or empty counts as available, as does anything with ':' or '.', treated as a
        // namespaced ID and not checked. Own backpack and upgrade IDs match case-insensitively;
        // anything else must resolve, after alias lookup, to a material VersionUtil.getMaterial
        // finds.
        if (material == null || material.isEmpty()) return true;
        // Namespaced IDs (contain ":" or ".") are assumed valid
        if (material.contains(":") || material.contains(".")) return true;

        String upper = material.toUpperCase();

        // Check backpack/upgrade IDs (can be used as recipe ingredients)
        if (registeredBackpackIds.stream().anyMatch(id -> id.equalsIgnoreCase(upper)) ||
                registeredUpgradeIds.stream().anyMatch(id -> id.equalsIgnoreCase(upper))) {
            return true;
        }
        
        // Resolve aliases
        String resolved = resolveMaterialAlias(upper);
        return VersionUtil.getMaterial(resolved) != null;
    }


    /**
     * Resolves an ingredient ID to a valid material or backpack ID.
     * Handles p_backpack:, chain recipe fallbacks, and alias resolution.
     */
    private String resolveIngredient(String ingVal) {
        // Example: 'p_backpack:copper_backpack' loses its prefix; if copper_backpack was recorded
        // as skipped with fallback leather_backpack, it becomes leather_backpack. Only one
        // fallback step is applied, and plain material names then go through alias resolution.
        if (ingVal == null) return null;

        // 1. p_backpack support
        if (ingVal.startsWith("p_backpack:")) {
            ingVal = ingVal.substring("p_backpack:".length());
        }

        // 2. Chain recipe fallback: if this ingredient was previously skipped, use its fallback
        if (recipeChainFallbacks.containsKey(ingVal)) {
            String fallback = recipeChainFallbacks.get(ingVal);
            plugin.getLogger().info("Recipe ingredient '" + ingVal + "' was skipped, substituting '" + fallback + "'.");
            ingVal = fallback;
        }

        // 3. Resolve material aliases, except for our own IDs and namespaced IDs
        if (!registeredBackpackIds.contains(ingVal) && !registeredUpgradeIds.contains(ingVal) && !ingVal.contains(":") && !ingVal.contains(".")) {
            // Own and namespaced IDs skip alias resolution so an ID is never swapped for a
            // material name.
            ingVal = resolveMaterialAlias(ingVal);
        }

        return ingVal;
    }

    /**
     * Loads recipe from ConfigurationSection and registers it with Curios-Paper API
     * @param config The FileConfiguration
     * @param path The path to the recipe section (e.g. "backpacks.leather_backpack.")
     * @param itemKey The ID of the item this recipe creates
     * @param itemType Type of item for logging ("backpack" or "upgrade")
     */
    private boolean loadAndRegisterRecipe(FileConfiguration config, String path, String itemKey, String itemType) {
        // Legacy single-recipe form under '<path>recipe'. Callers check that the section exists,
        // since getConfigurationSection returns null otherwise. Returns false without registering
        // when a required ingredient is unavailable, true after registering.
        String recipeTypeStr = config.getString(path + "recipe.type", "SHAPED").toUpperCase();
        RecipeData.RecipeType rType;
        try {
            rType = RecipeData.RecipeType.valueOf(recipeTypeStr);
        } catch (IllegalArgumentException e) {
            rType = RecipeData.RecipeType.SHAPED;
        }

        RecipeData recipe = new RecipeData(rType);

        Map<String, Object> recipeMap = config.getConfigurationSection(path + "recipe").getValues(false);

        if (rType == RecipeData.RecipeType.SMITHING) {
            Object baseObj = recipeMap.get("base");
            Object additionObj = recipeMap.get("addition");
            Object templateObj = recipeMap.get("template");
            
            String base = baseObj instanceof String ? resolveIngredient((String) baseObj) : null;
            String addition = additionObj instanceof String ? resolveIngredient((String) additionObj) : null;
            String template = templateObj instanceof String ? resolveIngredient((String) templateObj) : null;
            
            if (base == null || addition == null) return false;
            
            // Check if materials exist
            if (!isRecipeMaterialAvailable(base)) return false;
            if (!isRecipeMaterialAvailable(addition)) return false;
            
            // Check template (optional)
            if (template != null && !isRecipeMaterialAvailable(template)) {
                template = null; // Allow missing template
            }
            
            recipe.setBaseItem(base);
            recipe.setAdditionItem(addition);
            recipe.setTemplateItem(template);
        } else {
            // 1. Shape
            List<String> shapeList = config.getStringList(path + "recipe.shape");
            if (!shapeList.isEmpty()) {
                recipe.setShape(normalizeShape(shapeList));
            }

            // 2. Ingredients
            if (config.contains(path + "recipe.ingredients")) {
                // Each ingredient is checked before its key length, so an unavailable material
                // rejects the recipe even under a multi-character key; keys longer than one
                // character are then left out of the recipe.
                for (String ingKey : config.getConfigurationSection(path + "recipe.ingredients").getKeys(false)) {
                    String ingVal = resolveIngredient(config.getString(path + "recipe.ingredients." + ingKey));

                    if (!isRecipeMaterialAvailable(ingVal))
                    {
                        plugin.getLogger().warning("Material '" + ingVal + "' not available on server version " + VersionUtil.getVersionString() + ", skipping recipe for " + itemType + " '" + itemKey + "'.");
                        return false;
                    }

                    if (ingKey.length() == 1) {
                        recipe.addIngredient(ingKey.charAt(0), ingVal);
                    }
                }
            }
        }

        // Register with API
        curiosApi.registerItemRecipe(itemKey, recipe);
        return true;
    }

    /**
     * Returns exactly three rows of three characters: underscores become blanks, long rows are
     * cut, and short or missing rows are padded with spaces. Example: ['_L_', 'LCL'] gives [' L ',
     * 'LCL', '   ']; 'ABCD' becomes 'ABC'.
     */
    private String[] normalizeShape(List<String> shapeList) {
        String[] shape = new String[3];
        for (int i = 0; i < 3; i++) {
            String row = "";
            if (i < shapeList.size()) {
                String rawRow = shapeList.get(i);
                // Underscores stand for empty slots
                row = rawRow.replace('_', ' ');
            }
            // Ensure length is 3
            if (row.length() > 3) row = row.substring(0, 3);
            else while (row.length() < 3) row += " ";
            shape[i] = row;
        }
        return shape;
    }

    /**
     * Preserves backpack data during recipe upgrades (Diamond -> Netherite)
     * by carrying the source backpack's UUID over to the result.
     */
    @EventHandler
    public void onRecipeTransfer(org.bg52.curiospaper.event.CuriosRecipeTransferEvent event) {
        // Copies only the UUID tag; when the event comes from matchCustomBackpackRecipe, that
        // method copies the color tag afterwards. Nothing changes when the source is not a
        // backpack or carries no UUID.
        ItemStack source = event.getSource();
        ItemStack result = event.getResult();
        
        if (!isBackpack(source) || result == null || result.getItemMeta() == null) return;

        ItemMeta sourceMeta = source.getItemMeta();
        ItemMeta resultMeta = result.getItemMeta();
        PersistentDataContainer sourceContainer = sourceMeta.getPersistentDataContainer();
        PersistentDataContainer resultContainer = resultMeta.getPersistentDataContainer();

        // 1. Transfer UUID
        if (sourceContainer.has(backpackUuidKey, PersistentDataType.STRING)) {
            String uuid = sourceContainer.get(backpackUuidKey, PersistentDataType.STRING);
            resultContainer.set(backpackUuidKey, PersistentDataType.STRING, uuid);
            
            // Add UUID line to lore so it stays visible on the item
            List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();
            // The lore line is added at most once, since matchCustomBackpackRecipe runs the same
            // check on the same result after this handler.
            boolean hasUuidLine = lore.stream().anyMatch(l -> l.startsWith("§8UUID:"));
            if (!hasUuidLine) {
                lore.add("§8UUID: " + uuid);
            }
            resultMeta.setLore(lore);
             
             // getItemMeta hands out a copy, so the edited meta must be set back on the result to
             // take effect.
             result.setItemMeta(resultMeta);
        }
    }

    @EventHandler
    public void onCraft(CraftItemEvent event) {
        // Assigns or updates the backpack UUID and data for a crafted result; non-backpack results
        // return at once inside processBackpackResult.
        processBackpackResult(event.getInventory().getResult());
    }

    @EventHandler
    public void onSmithingResultClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        if (event.getInventory() == null) return;
        String typeName = event.getInventory().getType().name();
        if (!"SMITHING".equals(typeName)) return;

        // Verify clicked slot is the result slot
        if (event.getSlotType() != InventoryType.SlotType.RESULT) return;

        // Only backpack results are handled; other smithing results pass through untouched.
        ItemStack result = event.getCurrentItem();

        if (result != null && isBackpack(result)) {
            ItemMeta resultMeta = result.getItemMeta();
            PersistentDataContainer resultPdc = resultMeta.getPersistentDataContainer();

            String existingUuid = resultPdc.get(backpackUuidKey, PersistentDataType.STRING);

            // A result without a UUID takes the UUID of the first tagged backpack found in the
            // smithing slots, so the upgraded backpack stays linked to its stored contents; a
            // result already tagged keeps its own.
            if (existingUuid == null) {
                // Search smithing inventory contents for a known source backpack.
                Inventory smithingInv = event.getInventory();
                for (int i = 0; i < smithingInv.getSize(); i++) {
                    ItemStack slot = smithingInv.getItem(i);
                    if (slot != null && isBackpack(slot) && slot.hasItemMeta()) {
                        String sourceUuid = slot.getItemMeta().getPersistentDataContainer()
                                .get(backpackUuidKey, PersistentDataType.STRING);
                        if (sourceUuid != null) {
                            // Stamp the result with the source UUID
                            resultPdc.set(backpackUuidKey, PersistentDataType.STRING, sourceUuid);

                            // Append UUID line to lore so it's visible
                            List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();
                            boolean hasUuidLine = lore.stream().anyMatch(l -> l.startsWith("§8UUID:"));
                            if (!hasUuidLine) lore.add("§8UUID: " + sourceUuid);
                            resultMeta.setLore(lore);
                            result.setItemMeta(resultMeta);
                            break;
                        }
                    }
                }
            }

            // Process the result data
            processBackpackResult(result);
        }
    }

    /**
     * Reflectively registers the SmithItemEvent handler on servers that provide it.
     */
    private void registerSmithItemHandler() {
        // Looks up SmithItemEvent by name and registers a lambda executor on an empty listener, so
        // nothing here references that class directly. The result is read by reflectively calling
        // getResult on the inventory's runtime class; any failure there is ignored for that event.
        // A missing class is logged as a warning.
        try {
            @SuppressWarnings("unchecked")
            Class<? extends org.bukkit.event.Event> smithClass =
                (Class<? extends org.bukkit.event.Event>) Class.forName("org.bukkit.event.inventory.SmithItemEvent");
            Listener smithListener = new Listener() {};
            Bukkit.getPluginManager().registerEvent(smithClass, smithListener, EventPriority.NORMAL,
                (listener, event) -> {
                    if (smithClass.isInstance(event)) {
                        try {
                            org.bukkit.event.inventory.InventoryEvent invEvent = (org.bukkit.event.inventory.InventoryEvent) event;
                            Inventory inv = invEvent.getInventory();
                            java.lang.reflect.Method getResult = inv.getClass().getMethod("getResult");
                            ItemStack result = (ItemStack) getResult.invoke(inv);
                            processBackpackResult(result);
                        } catch (Exception ignored) {}
                    }
                }, plugin);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to register SmithItemEvent handler: " + e.getMessage());
        }
    }

    /**
     * Checks if the provided ID is a registered backpack.
     */
    public boolean isRegisteredBackpack(String id) {
        // Exact, case-sensitive check against the backpack ID set.
        return registeredBackpackIds.contains(id);
    }

    /**
     * Common logic for processing crafted/smithed backpacks to ensure data consistency.
     */
    public void processBackpackResult(ItemStack result) {
        // Three cases by the item's UUID tag: known data whose type differs from the item's ID is
        // retyped and resized to the new tier's slot count; a UUID with no data gets fresh data
        // with no color; no UUID gets a random one, tagged and shown in lore, with data colored
        // from any pb_color tag. Each case ends by applying the dyed model. isBackpack guarantees
        // the Curios ID is a registered backpack ID.
        if (result == null || !isBackpack(result)) return;

        ItemMeta resultMeta = result.getItemMeta();
        PersistentDataContainer resultContainer = resultMeta.getPersistentDataContainer();
        
        String resultId = resultContainer.get(curiosApi.getItemIdKey(), PersistentDataType.STRING);
        String uuidStr = resultContainer.get(backpackUuidKey, PersistentDataType.STRING);
        
        // Pick up initial color from the recipe if it's being supplied (e.g. by CuriosRecipeTransferEvent)
        String initialColor = resultContainer.get(colorKey, PersistentDataType.STRING);

        BackpackData data;
        if (uuidStr != null) {
            // getBackpackData may query storage and block when the UUID is not cached.
            data = getBackpackData(uuidStr);
            if (data != null) {
                // If it's a tier change, ensure slots match
                if (!data.getType().equals(resultId)) {
                    data.setType(resultId);
                    int newSlots = getBackpackSlots(resultId);
                    data.resize(newSlots);
                    saveBackpacks();
                }
            } else {
                // UUID was stamped but data doesn't exist yet — create it
                data = new BackpackData(UUID.fromString(uuidStr), resultId, null);
                backpacks.put(uuidStr, data);
                saveBackpacks();
            }
        } else {
            // New backpack creation from recipe
            UUID newUuid = UUID.randomUUID();
            uuidStr = newUuid.toString();
            
            // Set UUID in PDC
            resultContainer.set(backpackUuidKey, PersistentDataType.STRING, uuidStr);
            
            // Also add to lore
            List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();
            lore.add("§8UUID: " + uuidStr);
            resultMeta.setLore(lore);
            result.setItemMeta(resultMeta);

            data = new BackpackData(newUuid, resultId, initialColor);
            backpacks.put(uuidStr, data);
            
            // The color now lives in the backpack data, so remove the temporary pb_color tag
            if (initialColor != null) {
                // resultContainer belongs to resultMeta, so removing the tag and setting the meta
                // again clears it from the item too.
                resultContainer.remove(colorKey);
                result.setItemMeta(resultMeta);
            }
            
            saveBackpacks();
        }
        
        // Sets the model and CustomModelData from the data's current type and color, so a retyped
        // or dyed backpack shows the right look.
        updateBackpackItem(result, data);
    }

    /**
     * Disables the manager and saves any pending modifications.
     */
    public void shutdown() {
        // In YAML mode writes the whole file synchronously. With storage, starts an upsert for
        // each dirty backpack and blocks until all finish; a failure is logged, and the dirty
        // flags are already cleared by then.
        if (storageAPI == null) {
            performSaveLegacy();
            return;
        }

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (BackpackData data : backpacks.values()) {
            if (data.isDirty()) {
                futures.add(saveBackpackToDb(data));
                data.setDirty(false);
            }
        }

        if (!futures.isEmpty()) {
            plugin.getLogger().info("Saving " + futures.size() + " modified backpack(s) to storage...");
            // Wait for all saves to complete to guarantee data integrity on shutdown
            try {
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            } catch (Exception e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Failed to save backpacks during shutdown", e);
            }
        }
    }

    /**
     * Internal helper to save a single backpack from memory to the database.
     */
    private CompletableFuture<Void> saveBackpackToDb(BackpackData data) {
        // Writes all six columns and upserts on the uuid primary key. In YAML mode returns an
        // already-completed future, so callers can wait on it without a check.
        if (storageAPI == null) return CompletableFuture.completedFuture(null);

        Map<String, Object> rowData = new HashMap<>();
        rowData.put("uuid", data.getUuid().toString());
        rowData.put("type", data.getType());
        rowData.put("color", data.getColor());
        rowData.put("jukebox_disc", data.getJukeboxDisc());
        rowData.put("inventory", data.getItemsBase64());
        rowData.put("upgrades", data.getUpgradesBase64());

        List<String> pks = Arrays.asList("uuid");
        return storageAPI.upsertRow("probably_backpacks", rowData, pks);
    }

    private void saveBackpackToDbAsync(BackpackData data) {
        // Logs a failed write with the backpack UUID; the future is not kept, so callers never
        // wait for it.
        saveBackpackToDb(data).exceptionally(ex -> {
            plugin.getLogger().log(java.util.logging.Level.WARNING, "Failed to save backpack " + data.getUuid() + " to database", ex);
            return null;
        });
    }

    private void loadBackpacks() {
        // With storage, only registers the table and migrates any legacy file; backpacks are
        // otherwise loaded on demand by preloadBackpack and getBackpackData. Without storage, the
        // whole YAML file is read into the cache.
        if (storageAPI == null) {
            loadBackpacksLegacy();
            return;
        }

        // Register our custom table
        Map<String, String> sqliteCols = new HashMap<>();
        // Both dialects get the same column types; uuid holds the 36-character UUID string and is
        // the primary key.
        sqliteCols.put("uuid", "VARCHAR(36)");
        sqliteCols.put("type", "VARCHAR(64)");
        sqliteCols.put("color", "VARCHAR(32)");
        sqliteCols.put("jukebox_disc", "VARCHAR(64)");
        sqliteCols.put("inventory", "LONGTEXT");
        sqliteCols.put("upgrades", "LONGTEXT");

        Map<String, String> mysqlCols = new HashMap<>();
        mysqlCols.put("uuid", "VARCHAR(36)");
        mysqlCols.put("type", "VARCHAR(64)");
        mysqlCols.put("color", "VARCHAR(32)");
        mysqlCols.put("jukebox_disc", "VARCHAR(64)");
        mysqlCols.put("inventory", "LONGTEXT");
        mysqlCols.put("upgrades", "LONGTEXT");

        List<String> pks = Arrays.asList("uuid");

        try {
            // Blocks startup until the table is registered; a failure is logged and startup
            // continues.
            storageAPI.registerTable("probably_backpacks", sqliteCols, mysqlCols, pks).join();
        } catch (Exception e) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Failed to register custom table probably_backpacks", e);
        }

        // Check for legacy file migration
        if (dataFile.exists()) {
            plugin.getLogger().info("Found legacy backpack_data.yml. Migrating to database...");
            loadBackpacksLegacy();
            
            // Trigger save for all loaded legacy backpacks
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (BackpackData data : backpacks.values()) {
                // Every entry loaded from the file is written, regardless of its dirty flag.
                futures.add(saveBackpackToDb(data));
            }
            
            if (!futures.isEmpty()) {
                try {
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                    plugin.getLogger().info("Successfully migrated " + futures.size() + " backpack(s) to database.");
                } catch (Exception e) {
                    plugin.getLogger().log(java.util.logging.Level.SEVERE, "Failed to complete backpack migration", e);
                    // The legacy file stays and keeps this session's backpacks; the next start
                    // migrates it again.
                    storageAPI = null;
                    return;
                }
            }

            // Rename file to .migrated
            File migrated = new File(dataFile.getParentFile(), dataFile.getName() + ".migrated");
            // If the rename fails the file stays in place, and the next start migrates it again.
            if (dataFile.renameTo(migrated)) {
                plugin.getLogger().info("Successfully renamed legacy file to " + migrated.getName());
            } else {
                plugin.getLogger().warning("Could not rename legacy file " + dataFile.getName());
            }
        }
    }

    private void loadBackpacksLegacy() {
        // Each key under 'backpacks' must be a UUID string; UUID.fromString throws on anything
        // else, and the exception leaves the remaining entries unread. Missing fields default to
        // leather_backpack, no color, no disc and empty inventory and upgrades.
        if (!dataFile.exists()) return;
        FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        if (config.contains("backpacks")) {
            for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                String type = config.getString("backpacks." + key + ".type", "leather_backpack");
                String color = config.getString("backpacks." + key + ".color", null);
                
                BackpackData data = new BackpackData(uuid, type, color);
                data.setJukeboxDisc(config.getString("backpacks." + key + ".jukeboxDisc", null));
                data.setItemsBase64(config.getString("backpacks." + key + ".inventory", ""));
                
                // Purge legacy upgrades if they were saved as a list of objects
                if (config.isList("backpacks." + key + ".upgrades")) {
                    plugin.getLogger().warning("Legacy upgrade data found for " + key + ". Clearing upgrades as format changed.");
                    data.setUpgradesBase64(""); 
                } else {
                    data.setUpgradesBase64(config.getString("backpacks." + key + ".upgrades", ""));
                }
                
                // Marked clean because it matches what is stored.
                data.setDirty(false);
                backpacks.put(key, data);
            }
        }
    }

    /**
     * Synchronized together with performSaveLegacy so a shutdown save and a scheduled snapshot
     * never build the YAML at the same time. Entries are written under their cache key, which
     * loadBackpacksLegacy parses back as the UUID.
     */
    private synchronized String serializeBackpacksToString() {
        FileConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, BackpackData> entry : backpacks.entrySet()) {
            String key = entry.getKey();
            BackpackData data = entry.getValue();
            config.set("backpacks." + key + ".type", data.getType());
            config.set("backpacks." + key + ".color", data.getColor());
            config.set("backpacks." + key + ".jukeboxDisc", data.getJukeboxDisc());
            config.set("backpacks." + key + ".inventory", data.getItemsBase64());
            config.set("backpacks." + key + ".upgrades", data.getUpgradesBase64());
        }
        return config.saveToString();
    }

    /**
     * Debounced: the first call schedules a task 40 ticks later, and calls during that window
     * return at once. The task clears the flag first, so changes made while it runs schedule a new
     * task, then hands each dirty backpack to an async upsert after clearing its flag.
     */
    public void saveBackpacks() {
        if (storageAPI == null) {
            saveBackpacksLegacy();
            return;
        }

        if (saveQueued) return;
        saveQueued = true;

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            saveQueued = false;
            
            List<BackpackData> dirtyBackpacks = new ArrayList<>();
            for (BackpackData data : backpacks.values()) {
                if (data.isDirty()) {
                    dirtyBackpacks.add(data);
                    data.setDirty(false); // Reset immediately as we take the snapshot reference
                }
            }
            
            if (dirtyBackpacks.isEmpty()) return;

            for (BackpackData data : dirtyBackpacks) {
                saveBackpackToDbAsync(data);
            }
        }, 40L);
    }

    private void saveBackpacksLegacy() {
        // Same 40-tick debounce, but the whole cache is serialized on the main thread and the
        // resulting string is written asynchronously, so the file write never reads the live map.
        if (saveQueued) return;
        saveQueued = true;

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Build the YAML snapshot on the main thread, then write it asynchronously
            final String yamlString = serializeBackpacksToString();
            saveQueued = false;

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    Files.write(dataFile.toPath(), yamlString.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save backpacks: " + e.getMessage());
                }
            });
        }, 40L);
    }

    /**
     * Blocking full write, used by shutdown in YAML mode.
     */
    private synchronized void performSaveLegacy() {
        try {
            String yamlString = serializeBackpacksToString();
            Files.write(dataFile.toPath(), yamlString.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save backpacks: " + e.getMessage());
        }
    }

    /**
     * Returns the configured base model for the type when color is null or the model does not end
     * in '/base'. Otherwise the trailing 'base' is replaced by the color: 'pack/leather/base' with
     * 'red' gives 'pack/leather/red'. An unknown type gives null.
     */
    public String getDyedModel(String type, String color) {
        String baseModel = baseItemModels.get(type);
        if (color == null) return baseModel;

        // If the model ends in /base, swap it with the color name
        if (baseModel != null && baseModel.endsWith("/base")) {
            return baseModel.substring(0, baseModel.length() - 4) + color;
        }

        return baseModel;
    }

    /**
     * For the six known tiers returns 100000 + color index × 100 + type index. Example: red (14)
     * iron_backpack (3) gives 101403; no or unknown color gives 100003. Other types fall back to
     * the cached base value, which is -1 when the config set none and null for an ID never loaded.
     */
    public Integer getDyedCMD(String type, String color) {
        Integer typeIdx = TYPE_INDICES.get(type);
        if (typeIdx == null) return baseCMDs.get(type); // Fallback

        int colorIdx = 0;
        if (color != null) {
            colorIdx = COLOR_INDICES.getOrDefault(color.toLowerCase(), 0);
        }

        // Formula: 100000 + (colorIndex * 100) + typeIndex
        return 100000 + (colorIdx * 100) + typeIdx;
    }

    public NamespacedKey getColorKey() {
        return colorKey;
    }

    /**
     * Cache first, then, with storage, a blocking select by UUID on the calling thread; a found
     * row is cached under the given string. Returns null for a null UUID, a missing row, YAML mode
     * without a cached entry, or a failed query, which is logged.
     */
    public BackpackData getBackpackData(String uuid) {
        if (uuid == null) return null;
        BackpackData data = backpacks.get(uuid);

        if (data == null && storageAPI != null) {
            try {
                Map<String, Object> cond = new HashMap<>();
                cond.put("uuid", uuid);
                List<Map<String, Object>> rows = storageAPI.selectRows("probably_backpacks", cond).join();
                if (rows != null && !rows.isEmpty()) {
                    Map<String, Object> row = rows.get(0);
                    UUID u = UUID.fromString((String) row.get("uuid"));
                    String type = (String) row.get("type");
                    String color = (String) row.get("color");
                    
                    data = new BackpackData(u, type, color);
                    data.setJukeboxDisc((String) row.get("jukebox_disc"));
                    data.setItemsBase64((String) row.get("inventory"));
                    data.setUpgradesBase64((String) row.get("upgrades"));
                    
                    data.setDirty(false);
                    backpacks.put(uuid, data);
                }
            } catch (Exception e) {
                plugin.getLogger().log(java.util.logging.Level.WARNING, "Failed to load backpack " + uuid + " from database", e);
            }
        }

        return data;
    }

    public void createBackpackData(String uuid) {
        createBackpackData(uuid, null);
    }

    /**
     * Creates a leather_backpack entry only when neither the cache nor storage has one for this
     * UUID, so an existing backpack is never overwritten. The string must be a valid UUID or
     * UUID.fromString throws.
     */
    public void createBackpackData(String uuid, String color) {
        if (getBackpackData(uuid) == null) {
            BackpackData data = new BackpackData(UUID.fromString(uuid), "leather_backpack", color);
            backpacks.put(uuid, data);
            saveBackpacks();
        }
    }

    public NamespacedKey getBackpackUuidKey() {
        return backpackUuidKey;
    }

    @EventHandler
    public void onEquip(AccessoryEquipEvent event) {
        // Only back-slot equips matter. Preloading starts now so the async load can finish while
        // the ability check waits a tick; if it has not finished, getBackpackData loads the entry
        // itself.
        if (!"back".equalsIgnoreCase(event.getSlotType())) return;

        Player player = event.getPlayer();
        
        // 1. Try to preload the NEW backpack immediately
        scanAndPreloadBackpacks(player);
        
        // 2. Update abilities on the next tick
        Bukkit.getScheduler().runTask(plugin, () -> {
            updatePlayerAbilities(player);
        });
    }

    /**
     * Ability flags are cleared at once; the cache is pruned 100 ticks later, after the 40-tick
     * save delay, to backpacks still in an online player's back slot or inventory. The departed
     * player is offline by then, so their backpacks leave the cache and are loaded again from
     * storage on next use.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clean up ability sets immediately on disconnect
        magnetPlayers.remove(event.getPlayer().getUniqueId());
        feedingPlayers.remove(event.getPlayer().getUniqueId());
        
        // Defer cache cleanup
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Set<String> activeUuids = new HashSet<>();
            // Scan all online players
            for (Player p : Bukkit.getOnlinePlayers()) {
                ItemStack backItem = curiosApi.getEquippedItem(p, "back", 0);
                if (isBackpack(backItem)) {
                    String uuid = getBackpackUuidFromItem(backItem);
                    if (uuid != null) activeUuids.add(uuid);
                }
                for (ItemStack item : p.getInventory().getContents()) {
                    if (isBackpack(item)) {
                        String uuid = getBackpackUuidFromItem(item);
                        if (uuid != null) activeUuids.add(uuid);
                    }
                }
            }

            // Keep only backpacks that are active; the legacy file is rewritten from memory, so keep all there
            if (storageAPI != null) {
                backpacks.keySet().retainAll(activeUuids);
            }
        }, 100L); // 5 second delay
    }

    @EventHandler
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        // Preloading starts at once and abilities are checked 10 ticks later, giving the async
        // loads time to fill the cache.
        Player player = event.getPlayer();
        // Immediate preload on join
        scanAndPreloadBackpacks(player);
        // Delayed check
        Bukkit.getScheduler().runTaskLater(plugin, () -> updatePlayerAbilities(player), 10L);
    }

    /**
     * True only for items whose Curios ID tag names a registered backpack; false whenever
     * getItemIdKey returns null.
     */
    public boolean isBackpack(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null) return false;
        String id = item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
        return id != null && registeredBackpackIds.contains(id);
    }

    /**
     * Same test as isBackpack, against the upgrade ID set.
     */
    public boolean isUpgradeItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null) return false;
        String id = item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
        return id != null && registeredUpgradeIds.contains(id);
    }

    /**
     * Moves a dropped item entity into the backpack. Returns true only when all of it went in: the
     * entity is removed, a pickup sound plays and a save is queued. A partial fit shrinks the
     * entity to the leftover and returns false; if nothing fits, nothing changes. Backpacks
     * themselves and blacklisted items are refused.
     */
    public boolean attemptPickup(Player player, org.bukkit.entity.Item itemEntity, BackpackData data) {
        if (player == null || itemEntity == null || data == null) return false;

        ItemStack itemStack = itemEntity.getItemStack();
        
        // Skip if it's a backpack itself
        if (isBackpack(itemStack)) return false;
        
        // Skip if blacklisted
        if (blacklistManager != null && blacklistManager.isBlacklisted(itemStack)) return false;

        int originalAmount = itemStack.getAmount();
        Map<Integer, ItemStack> leftovers = addWithGuiSync(data, itemStack);
        
        // Check if we should compact the inventory
        if (org.bg52.probablybackpacks.listener.CompactingUpgradeListener.hasCompactingUpgrade(data, curiosApi)) {
            // Compacting runs after every pickup attempt, even one that stored nothing, and its
            // result is pushed into open GUIs.
            org.bg52.probablybackpacks.listener.CompactingUpgradeListener.compactItems(data, this);
            syncDataToOpenGuis(data);
        }
        
        if (leftovers.isEmpty()) {
            itemStack.setAmount(0); // Mark as fully consumed
            itemEntity.remove();
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.0f);
            saveBackpacks();
            return true;
        } else {
            // Item was partially picked up
            ItemStack left = leftovers.get(0);
            // Example: 40 on the ground and 15 left over, so the entity keeps 15. Only leftover
            // key 0 is read.
            if (left != null && left.getAmount() < originalAmount) {
                itemStack.setAmount(left.getAmount());
                itemEntity.setItemStack(itemStack);
                saveBackpacks(); // Save the changes to backpack storage
                return false;
            }
        }
        return false;
    }

    /**
     * One inventory per open viewer; the set for a backpack is created on first use.
     */
    public void registerOpenInventory(UUID backpackId, Inventory inv) {
        openInventories.computeIfAbsent(backpackId, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(inv);
    }

    public void unregisterOpenInventory(UUID backpackId, Inventory inv) {
        if (openInventories.containsKey(backpackId)) {
            Set<Inventory> set = openInventories.get(backpackId);
            if (set != null) {
                set.remove(inv);
                // Empty sets are removed, so the map only holds backpacks that currently have
                // viewers.
                if (set.isEmpty()) openInventories.remove(backpackId);
            }
        }
    }

    public Set<Inventory> getOpenInventories(UUID backpackId) {
        // Returns the live set, or an immutable empty set for a backpack nobody has open.
        return openInventories.getOrDefault(backpackId, Collections.emptySet());
    }

    /**
     * Synchronizes the in-memory {@link BackpackData} to all currently open inventories for that backpack.
     * This is used to ensure that if a background process (like compacting) modifies the data,
     * any players currently viewing the GUI see the updates immediately.
     *
     * @param data The backpack data that was modified.
     */
    private void syncDataToOpenGuis(BackpackData data) {
        // Overwrites the page each viewer has open with the current data; anything moved in that
        // GUI but not yet saved into the data is replaced.
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        for (Inventory inv : guis) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                BackpackGuiManager.BackpackHolder holder = (BackpackGuiManager.BackpackHolder) inv.getHolder();
                if (holder.uuid.equals(uuid)) {
                    // Just update the visuals without complicated diffing
                    loadPageFromData(inv, holder.page, data);
                }
            }
        }
    }

    /**
     * Attempts to add an item to the backpack data, but synchronizes the change into any open GUIs for that backpack.
     * This prevents race conditions where the player has the GUI open and an item is automatically added (picked up).
     *
     * @param data The backpack data.
     * @param item The item to add.
     * @return A map of leftovers (if any).
     */
    private Map<Integer, ItemStack> addWithGuiSync(BackpackData data, ItemStack item) {
        // Only the first open GUI of this backpack is read into the data before the add and
        // refreshed after it; the page is saved first so items the viewer just placed are not lost
        // when the add rewrites the data. Without a viewer the data changes directly. Both paths
        // use the same stack limit.
        Inventory openInv = null;
        int page = 0;

        // Find if any player has this backpack open
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        if (!guis.isEmpty()) {
            for (Inventory inv : guis) {
                if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                    openInv = inv;
                    page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                    break;
                }
            }
        }
        
        if (openInv != null) {
            // Step 1: Save current GUI state to data
            savePageToData(openInv, page, data);

            // Step 2: Perform the modification on data
            int limit = getStackLimit(data, item.getType());
            Map<Integer, ItemStack> leftovers = data.addItem(item, limit);

            // Step 3: Load updated data back to GUI
            loadPageFromData(openInv, page, data);

            return leftovers;
        } else {
            // No GUI open, just modify data directly
            int limit = getStackLimit(data, item.getType());
            return data.addItem(item, limit);
        }
    }

    public NamespacedKey getAmountKey() {
        return amountKey;
    }

    /**
     * Backpack slots per GUI page; page p shows data indices p×45 to p×45+44, capped at the
     * backpack's size.
     */
    static final int PAGE_SIZE = 45;

    /**
     * Copies one GUI page back into the full stored array and re-encodes it; the array grows to
     * the configured slot count if shorter. Example: 108 slots, page 2 covers indices 90 to 107,
     * so GUI slots 0 to 17 are read and later slots are ignored. Display stacks tagged with
     * amountKey become one stack of the real amount with the tag and the '§eAmount:' line removed.
     */
    void savePageToData(Inventory inv, int page, BackpackData data) {
        ItemStack[] allItems = BackpackData.fromBase64(data.getItemsBase64());
        int totalSlots = getBackpackSlots(data.getType());

        // Ensure allItems has enough capacity for the total slots
        if (allItems.length < totalSlots) {
            ItemStack[] newArray = new ItemStack[totalSlots];
            System.arraycopy(allItems, 0, newArray, 0, allItems.length);
            allItems = newArray;
        }

        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
        int itemsOnPage = endIndex - startIndex;

        for (int i = 0; i < itemsOnPage; i++) {
            ItemStack guiItem = inv.getItem(i);
            
            if (guiItem != null && guiItem.hasItemMeta()) {
                PersistentDataContainer pdc = guiItem.getItemMeta().getPersistentDataContainer();
                if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                    int realAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
                    ItemStack storageItem = guiItem.clone();
                    ItemMeta meta = storageItem.getItemMeta();
                    
                    // Strip GUI-specific visuals
                    List<String> lore = meta.getLore();
                    if (lore != null) {
                        lore.removeIf(l -> l.startsWith("§eAmount:"));
                        if (lore.isEmpty()) meta.setLore(null);
                        else meta.setLore(lore);
                    }
                    meta.getPersistentDataContainer().remove(amountKey);
                    storageItem.setItemMeta(meta);
                    storageItem.setAmount(realAmount);
                    
                    allItems[startIndex + i] = storageItem;
                } else {
                    allItems[startIndex + i] = guiItem;
                }
            } else {
                allItems[startIndex + i] = guiItem;
            }
        }
        
        data.setItemsBase64(BackpackData.toBase64(allItems));
    }

    /**
     * Inverse of savePageToData: fills GUI slots from 0 up to the page's item count with the
     * display form of each stored stack; indices past the stored array or empty entries clear the
     * slot. GUI slots after the page's item count are not touched.
     */
    void loadPageFromData(Inventory inv, int page, BackpackData data) {
        ItemStack[] savedItems = BackpackData.fromBase64(data.getItemsBase64());
        int totalSlots = getBackpackSlots(data.getType());

        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
        int itemsOnPage = endIndex - startIndex;

        for (int i = 0; i < itemsOnPage; i++) {
            int itemIndex = startIndex + i;
            
            if (itemIndex < savedItems.length && savedItems[itemIndex] != null) {
                ItemStack item = savedItems[itemIndex].clone();
                ItemStack visualItem = BackpackGuiManager.createVisualItem(item, amountKey);
                
                inv.setItem(i, visualItem);
            } else {
                inv.setItem(i, null);
            }
        }
    }

    /**
     * Safely consumes a single item from a specific slot in the backpack data, 
     * synchronizing with any open GUI to prevent race conditions.
     */
    public boolean consumeItemWithGuiSync(BackpackData data, int itemIndex) {
        // Removes one item at a data index, not a GUI slot. The first viewer's page is saved first
        // and refreshed afterwards. Returns false and changes nothing for an index out of range,
        // an empty slot, air, or a backpack with no stored items. One is taken off getAmount, and
        // a stack reaching zero leaves the slot empty.
        Inventory openInv = null;
        int page = 0;
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        for (Inventory inv : guis) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                openInv = inv;
                page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                break;
            }
        }

        if (openInv != null) savePageToData(openInv, page, data);

        ItemStack[] items = data.getItemsBase64().isEmpty() ? new ItemStack[0] : BackpackData.fromBase64(data.getItemsBase64());
        if (itemIndex >= 0 && itemIndex < items.length && items[itemIndex] != null) {
            ItemStack target = items[itemIndex];
            if (target.getType() == org.bukkit.Material.AIR) return false;
            
            target.setAmount(target.getAmount() - 1);
            if (target.getAmount() <= 0) items[itemIndex] = null;
            
            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();
            
            if (openInv != null) loadPageFromData(openInv, page, data);
            return true;
        }
        return false;
    }

    /**
     * Safely finds and removes a specific material from the backpack data, synchronized with GUI.
     */
    public ItemStack findAndTakeStack(BackpackData data, ItemStack matchItem) {
        // Takes from the first stored stack similar to matchItem, at most one vanilla max stack.
        // Example: 200 cobblestone stored with max 64 returns 64 and leaves 136. Returns null when
        // no stack matches; any open GUI is synced before and after, as in consumeItemWithGuiSync.
        if (data == null || matchItem == null) return null;
        
        Inventory openInv = null;
        int page = 0;
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        for (Inventory inv : guis) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                openInv = inv;
                page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                break;
            }
        }
        
        if (openInv != null) savePageToData(openInv, page, data);
        
        ItemStack[] items = data.getItemsBase64().isEmpty() ? new ItemStack[0] : BackpackData.fromBase64(data.getItemsBase64());
        ItemStack found = null;
        int foundIndex = -1;
        
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].isSimilar(matchItem)) {
                found = items[i];
                foundIndex = i;
                break;
            }
        }
        
        if (found != null) {
            int maxStack = matchItem.getType().getMaxStackSize();
            int takeAmount = Math.min(found.getAmount(), maxStack);
            int remainder = found.getAmount() - takeAmount;
            ItemStack taken = found.clone();
            taken.setAmount(takeAmount);
            if (remainder > 0) items[foundIndex].setAmount(remainder);
            else items[foundIndex] = null;
            
            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();
            
            if (openInv != null) loadPageFromData(openInv, page, data);
            return taken;
        }
        return null;
    }

    /**
     * Splits every stored stack whose real amount exceeds the vanilla max. Example: 300
     * cobblestone with max 64: the slot keeps 64 and an overflow of 236 is re-added under the
     * current stack limit; what does not fit goes to the player's inventory and any remainder is
     * dropped at their feet. The trimmed contents are stored before the re-add, so data.addItem
     * works on the freed state.
     */
    public void unstackItems(BackpackData data, Player player) {
        if (data == null) return;
        ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
        List<ItemStack> overflow = new ArrayList<>();
        boolean changed = false;

        for (ItemStack item : items) {
            if (item == null || item.getType() == org.bukkit.Material.AIR) continue;

            int maxStack = item.getType().getMaxStackSize();
            int realAmount = item.getAmount();

            if (item.hasItemMeta()) {
                PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                    realAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
                }
            }

            if (realAmount > maxStack) {
                int excess = realAmount - maxStack;
                item.setAmount(maxStack);
                ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().remove(amountKey);
                List<String> lore = meta.getLore();
                if (lore != null) {
                    lore.removeIf(l -> l.startsWith("§eAmount:"));
                    if (lore.isEmpty()) meta.setLore(null);
                    else meta.setLore(lore);
                }
                item.setItemMeta(meta);
                changed = true;

                // The overflow copy is cloned after the trim, and then all its lore is cleared,
                // not only the amount line.
                ItemStack overflowItem = item.clone();
                ItemMeta om = overflowItem.getItemMeta();
                om.getPersistentDataContainer().remove(amountKey);
                om.setLore(null);
                overflowItem.setItemMeta(om);
                overflowItem.setAmount(excess);
                overflow.add(overflowItem);
            }
        }

        if (changed) {
            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();
            syncDataToOpenGuis(data);
        }

        // Add overflow items back
        for (ItemStack stack : overflow) {
            int limit = getStackLimit(data, stack.getType());
            Map<Integer, ItemStack> leftovers = data.addItem(stack, limit);
            if (!leftovers.isEmpty()) {
                ItemStack remaining = leftovers.get(0);
                // Only leftover key 0 from each re-add is passed on to the player.
                HashMap<Integer, ItemStack> playerLeftovers = player.getInventory().addItem(remaining);
                if (!playerLeftovers.isEmpty()) {
                    ItemStack toDrop = playerLeftovers.get(0);
                    player.getWorld().dropItem(player.getLocation(), toDrop);
                }
            }
        }
        if (!overflow.isEmpty()) {
            saveBackpacks();
            syncDataToOpenGuis(data);
        }
    }

    /**
     * Updates the visual appearance of the backpack item (item model and CustomModelData) based on its type and color.
     */
    public void updateBackpackItem(ItemStack item, BackpackData data) {
        if (item == null || data == null) return;
        updateBackpackItem(item, data.getType(), data.getColor());
    }

    /**
     * Updates the visual appearance of the backpack item (item model and CustomModelData) based on its type and color.
     */
    public void updateBackpackItem(ItemStack item, String type, String color) {
        // Writes the dyed model and CustomModelData through VersionUtil.setItemModelSafe; items
        // without meta are left alone.
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        // Apply the dyed item model and CustomModelData
        String dyedModel = getDyedModel(type, color);
        Integer dyedCMD = getDyedCMD(type, color);

        VersionUtil.setItemModelSafe(meta, dyedModel, dyedCMD);
        
        item.setItemMeta(meta);
    }

    /**
     * Matches the crafting matrix against the registered backpack and upgrade recipes
     * and builds the result, carrying over the source backpack's UUID and color.
     */
    public ItemStack matchCustomBackpackRecipe(ItemStack[] matrix, Inventory inventory) {
        // Tries every backpack and upgrade ID's Curios recipes against the grid and returns the
        // first match. The IDs come from HashSets, so when two recipes match the same grid, which
        // one wins is not defined. Returns null when none match.
        List<String> idsToSearch = new ArrayList<>();
        idsToSearch.addAll(registeredBackpackIds);
        idsToSearch.addAll(registeredUpgradeIds);

        for (String id : idsToSearch) {
            ItemData itemData = curiosApi.getItemData(id);
            if (itemData == null) continue;

            for (RecipeData recipe : itemData.getRecipes()) {
                if (matchesRecipe(recipe, matrix)) {
                    ItemStack result = curiosApi.createItemStack(id);
                    // A match whose item cannot be created moves on to the next recipe.
                    if (result == null) continue;

                    // Find the source backpack in the crafting grid to transfer its UUID and color
                    ItemStack sourceBackpack = null;
                    // The first backpack in grid order is the source; without one the plain result
                    // is returned.
                    for (ItemStack item : matrix) {
                        if (isBackpack(item)) {
                            sourceBackpack = item;
                            break;
                        }
                    }

                    if (sourceBackpack != null && sourceBackpack.hasItemMeta() && result.getItemMeta() != null) {
                        // Fire event so other listeners can modify the result (e.g. transfer custom PDC data)
                        org.bg52.curiospaper.event.CuriosRecipeTransferEvent transferEvent = 
                                new org.bg52.curiospaper.event.CuriosRecipeTransferEvent(inventory, result, sourceBackpack);
                        // Listeners, onRecipeTransfer among them, may change the result; a
                        // cancelled event leaves result as it was, and the UUID and color copy
                        // below runs either way.
                        Bukkit.getPluginManager().callEvent(transferEvent);
                        
                        if (!transferEvent.isCancelled()) {
                            result = transferEvent.getResult();
                        }

                        ItemMeta sourceMeta = sourceBackpack.getItemMeta();
                        ItemMeta resultMeta = result.getItemMeta();
                        PersistentDataContainer sourceContainer = sourceMeta.getPersistentDataContainer();
                        PersistentDataContainer resultContainer = resultMeta.getPersistentDataContainer();

                        // Transfer UUID if present
                        if (sourceContainer.has(backpackUuidKey, PersistentDataType.STRING)) {
                            String uuid = sourceContainer.get(backpackUuidKey, PersistentDataType.STRING);
                            resultContainer.set(backpackUuidKey, PersistentDataType.STRING, uuid);
                            
                            // Add to lore
                            List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();
                            boolean hasUuidLine = lore.stream().anyMatch(l -> l.startsWith("§8UUID:"));
                            if (!hasUuidLine) lore.add("§8UUID: " + uuid);
                            resultMeta.setLore(lore);
                        }

                        // Transfer Color if present
                        if (sourceContainer.has(colorKey, PersistentDataType.STRING)) {
                            String color = sourceContainer.get(colorKey, PersistentDataType.STRING);
                            resultContainer.set(colorKey, PersistentDataType.STRING, color);
                        }

                        // The CustomModelData is then recomputed for the result's ID with the
                        // source's color, so a dyed backpack keeps its color on a higher tier.
                        result.setItemMeta(resultMeta);
                        
                        // Apply correct CMD
                        updateBackpackItem(result, id, sourceContainer.get(colorKey, PersistentDataType.STRING));
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Smithing and other recipe types never match a crafting grid.
     */
    private boolean matchesRecipe(RecipeData recipe, ItemStack[] matrix) {
        if (recipe.getType() == RecipeData.RecipeType.SHAPED) {
            return checkShapedMatch(recipe, matrix);
        } else if (recipe.getType() == RecipeData.RecipeType.SHAPELESS) {
            return checkShapelessMatch(recipe, matrix);
        }
        return false;
    }

    /**
     * Needs exactly as many non-empty grid slots as ingredients, then pairs each grid item with
     * the first unused requirement it satisfies. Example: requirements leather_backpack and
     * IRON_INGOT match a grid with one tagged leather backpack and one iron ingot in any slots; an
     * extra item anywhere fails the count.
     */
    private boolean checkShapelessMatch(RecipeData recipe, ItemStack[] matrix) {
        List<String> requirements = new ArrayList<>(recipe.getIngredients().values());
        List<ItemStack> provided = new ArrayList<>();
        
        for (ItemStack is : matrix) {
            if (is != null && is.getType() != org.bukkit.Material.AIR) {
                provided.add(is);
            }
        }

        if (provided.size() != requirements.size()) return false;

        List<String> remainingReqs = new ArrayList<>(requirements);
        for (ItemStack item : provided) {
            boolean matched = false;
            for (int i = 0; i < remainingReqs.size(); i++) {
                if (matchesRequirement(remainingReqs.get(i), item)) {
                    remainingReqs.remove(i);
                    matched = true;
                    break;
                }
            }
            if (!matched) return false;
        }

        return remainingReqs.isEmpty();
    }

    /**
     * Only a 9-slot matrix is accepted, so the 2×2 player grid never matches a shaped recipe here.
     * The 3×3 shape is tried at all 25 row and column offsets from -2 to 2.
     */
    private boolean checkShapedMatch(RecipeData recipe, ItemStack[] matrix) {
        String[] shape = recipe.getShape();
        // Shaped matching works on the 3x3 grid only
        if (shape == null || shape.length != 3 || matrix.length != 9) return false;

        Map<Character, String> ingredients = recipe.getIngredients();
        
        // Create a 3x3 char grid for the shape
        char[][] shapeGrid = new char[3][3];
        for (int r = 0; r < 3; r++) {
            String row = (shape[r] != null) ? shape[r] : "   ";
            while (row.length() < 3) row += " ";
            shapeGrid[r] = row.toCharArray();
        }

        // Try all possible positions of the shape in the 3x3 matrix
        // Offsets range from -2 to 2 (row/column of shape[0,0] relative to matrix[0,0])
        for (int rowOffset = -2; rowOffset <= 2; rowOffset++) {
            for (int colOffset = -2; colOffset <= 2; colOffset++) {
                if (matchesAtOffset(matrix, shapeGrid, ingredients, rowOffset, colOffset)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * First pass: each grid cell must satisfy the ingredient named at its shifted shape position,
     * and cells mapping to a blank or outside the shape must be empty. Second pass rejects offsets
     * that push an ingredient cell off the grid. Example: a shape whose only ingredient is 'L' in
     * its top-left corner matches an L placed in any of the nine cells.
     */
    private boolean matchesAtOffset(ItemStack[] matrix, char[][] shapeGrid, Map<Character, String> ingredients, int rowOffset, int colOffset) {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                int shapeR = r - rowOffset;
                int shapeC = c - colOffset;

                ItemStack item = matrix[r * 3 + c];
                boolean itemIsAir = (item == null || item.getType() == org.bukkit.Material.AIR);
                
                char requiredChar = ' ';
                if (shapeR >= 0 && shapeR < 3 && shapeC >= 0 && shapeC < 3) {
                    requiredChar = shapeGrid[shapeR][shapeC];
                }

                if (ingredients.containsKey(requiredChar)) {
                    String reqString = ingredients.get(requiredChar);
                    if (!matchesRequirement(reqString, item)) return false;
                } else {
                    // This character is NOT defined as an ingredient, so must be AIR
                    if (!itemIsAir) return false;
                }
            }
        }
        
        // Final check: Every character in the shape grid must be present in the matrix
        // to avoid "shrinking" recipes matching other recipes.
        for (int sr = 0; sr < 3; sr++) {
            for (int sc = 0; sc < 3; sc++) {
                char c = shapeGrid[sr][sc];
                if (c != ' ' && ingredients.containsKey(c)) {
                    // This shape element must be present in the matrix at the offset
                    int matrixR = sr + rowOffset;
                    int matrixC = sc + colOffset;
                    if (matrixR < 0 || matrixR >= 3 || matrixC < 0 || matrixC >= 3) return false;
                }
            }
        }

        return true;
    }

    /**
     * Own backpack and upgrade IDs, then other Curios items, match by the Curios ID tag; anything
     * else is read as a vanilla Material name and matches any stack of that type, including custom
     * items built on it. An unknown name or an empty slot never matches.
     */
    private boolean matchesRequirement(String reqString, ItemStack item) {
        if (item == null || item.getType() == org.bukkit.Material.AIR) return false;

        // 1. Strip p_backpack: prefix
        String cleanReq = reqString;
        if (cleanReq.startsWith("p_backpack:")) {
            cleanReq = cleanReq.substring("p_backpack:".length());
        }

        // 2. Identify the true ID of the required item
        // If it's one of our registered items, we match by Custom ID in the current item's PDC
        if (registeredBackpackIds.contains(cleanReq) || registeredUpgradeIds.contains(cleanReq)) {
            return isCustomItem(item, cleanReq);
        }

        // 3. Check if it's a registered item from another plugin via Curios API
        ItemData customData = curiosApi.getItemData(cleanReq);
        if (customData != null) {
            // Match by that item's custom ID
            return isCustomItem(item, customData.getItemId());
        }

        // 4. Fallback to vanilla material
        try {
            org.bukkit.Material reqMat = org.bukkit.Material.valueOf(cleanReq.toUpperCase());
            return item.getType() == reqMat;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Exact, case-sensitive comparison of the Curios ID tag.
     */
    private boolean isCustomItem(ItemStack item, String targetId) {
        if (item == null || !item.hasItemMeta()) return false;
        NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null) return false;
        String id = item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
        return id != null && id.equals(targetId);
    }

    /**
     * Sets the crafting result for custom backpack recipes when a backpack is in the matrix.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // Runs at HIGH priority, after LOW and NORMAL handlers, and only when the grid holds a
        // backpack; a match replaces the result, while no match leaves whatever result is already
        // set.
        ItemStack[] matrix = event.getInventory().getMatrix();
        
        // Performance feature: only run custom recipe matching if a backpack is in the matrix
        boolean hasBackpackInMatrix = false;
        for (ItemStack item : matrix) {
            if (isBackpack(item)) {
                hasBackpackInMatrix = true;
                break;
            }
        }

        if (!hasBackpackInMatrix) return;

        ItemStack customResult = matchCustomBackpackRecipe(matrix, event.getInventory());
        if (customResult != null) {
            event.getInventory().setResult(customResult);
        }
    }

    /**
     * Fallback/Enforcement: If PrepareItemCraftEvent didn't set the result for some reason
     * but the player clicks the result slot, we check for a custom match and allow it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        // Performs the craft by hand for a result click on a grid holding a backpack: recomputes
        // the match, assigns the UUID and data, delivers the item, takes one from every non-empty
        // grid slot and cancels the click so vanilla crafting does not act as well. Each click
        // crafts once, shift-click included.
        if (event.getInventory() == null) return;
        
        // Check if it's a crafting inventory and we clicked the result
        if (event.getInventory() instanceof org.bukkit.inventory.CraftingInventory && 
            event.getSlotType() == InventoryType.SlotType.RESULT) {
            
            ItemStack[] matrix = ((org.bukkit.inventory.CraftingInventory) event.getInventory()).getMatrix();
            
            // Performance feature: only run custom recipe matching if a backpack is in the matrix
            boolean hasBackpackInMatrix = false;
            for (ItemStack item : matrix) {
                if (isBackpack(item)) {
                    hasBackpackInMatrix = true;
                    break;
                }
            }
            if (!hasBackpackInMatrix) return;

            ItemStack customResult = matchCustomBackpackRecipe(matrix, event.getInventory());
            
            if (customResult != null) {
                Player player = (Player) event.getWhoClicked();
                
                // Process the result (UUID assignment etc.)
                processBackpackResult(customResult);
                
                // Manually handle the crafting logic:
                // 1. Give item to player
                // 2. Consume materials
                
                ItemStack cursor = player.getItemOnCursor();
                // Shift-click puts the result into the inventory and drops what does not fit at
                // the player's feet.
                if (event.isShiftClick()) {
                    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(customResult);
                    if (!leftover.isEmpty()) {
                        for (ItemStack item : leftover.values()) {
                            player.getWorld().dropItem(player.getLocation(), item);
                        }
                    }
                } else if (cursor != null && cursor.getType() != org.bukkit.Material.AIR) {
                    if (cursor.isSimilar(customResult)) {
                        int newAmount = cursor.getAmount() + customResult.getAmount();
                        if (newAmount <= cursor.getMaxStackSize()) {
                            cursor.setAmount(newAmount);
                            player.setItemOnCursor(cursor);
                        } else {
                            // When the cursor cannot take the result, the handler returns without
                            // cancelling, so the click goes on to normal handling and no materials
                            // are taken here.
                            return; // Cannot stack further
                        }
                    } else {
                        return; // Cannot place item otherwise
                    }
                } else {
                    player.setItemOnCursor(customResult);
                }
                
                // Consume materials
                org.bukkit.inventory.CraftingInventory craftInv = (org.bukkit.inventory.CraftingInventory) event.getInventory();
                // Every non-empty slot loses one item, including the source backpack, whose single
                // item then leaves its slot empty.
                ItemStack[] newMatrix = craftInv.getMatrix();
                for (int i = 0; i < newMatrix.length; i++) {
                    ItemStack item = newMatrix[i];
                    if (item != null && item.getAmount() > 0) {
                        item.setAmount(item.getAmount() - 1);
                        if (item.getAmount() == 0) newMatrix[i] = null;
                    }
                }
                craftInv.setMatrix(newMatrix);

                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.0f);
                player.updateInventory();
                
                // Cancelling keeps the server from delivering the result or consuming the grid a
                // second time.
                event.setCancelled(true);
            }
        }
    }

}

/*
 * Keeps one integer slot per backpack UUID and places real workstation blocks at coordinates
 * derived from that slot in a void world named "backpack_workstations", then opens those blocks
 * for players. The UUID-to-slot mapping is stored in a CuriosPaper storage table, or in
 * workstations.yml when no storage API exists; at startup a leftover YAML file is migrated into
 * the table. A repeating timer force-loads the chunk of any backpack whose furnace-type blocks are
 * working or open. getBlockLocation assigns a slot on first use, and getBackpackUuidFromLocation
 * inverts that layout.
 */
package org.bg52.probablybackpacks.manager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.storage.CuriosStorageAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Furnace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class WorkstationUpgradeManager {

    /**
     * Material.valueOf resolves its names when the enum is initialized, so a name unknown to the
     * running server throws IllegalArgumentException at that point.
     */
    public enum WorkstationType {
        ANVIL(Material.ANVIL, "Anvil"),
        FURNACE(Material.FURNACE, "Furnace"),
        BLAST_FURNACE(Material.valueOf("BLAST_FURNACE"), "Blast Furnace"),
        SMOKER(Material.valueOf("SMOKER"), "Smoker"),
        SMITHING(Material.valueOf("SMITHING_TABLE"), "Smithing Table"),
        CRAFTING(Material.CRAFTING_TABLE, "Crafting Table");

        private final Material material;
        private final String displayName;

        WorkstationType(Material material, String displayName) {
            this.material = material;
            this.displayName = displayName;
        }

        public Material getMaterial() {
            return material;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private final ProbablyBackpacks plugin;
    private World workstationWorld;
    private File dataFile;
    private YamlConfiguration config;
    private CuriosStorageAPI storageAPI;

    /**
     * Shared by both loaders, getOrAssignIndex and the reverse lookup; nextIndex stays one past
     * the highest index ever loaded or assigned.
     */
    private final Map<UUID, Integer> backpackIndexes = new HashMap<>();
    private int nextIndex = 0;

    /**
     * The storage API must be fetched before loadData runs, because loadData chooses between YAML
     * and database by whether it is null.
     */
    public WorkstationUpgradeManager(ProbablyBackpacks plugin) {
        this.plugin = plugin;
        this.storageAPI = plugin.getBackpackManager().getStorageAPI();
        initWorld();
        loadData();
    }

    private void initWorld() {
        WorldCreator wc = new WorldCreator("backpack_workstations");
        // createChunkData returns empty chunk data, so the world is void and its only blocks are
        // those placed by getAndPrepareBlock.
        wc.generator(new ChunkGenerator() {
            @Override
            public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) {
                return createChunkData(world);
            }
        });
        workstationWorld = Bukkit.createWorld(wc);
        if (workstationWorld != null) {
            workstationWorld.setKeepSpawnInMemory(false);
            workstationWorld.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            workstationWorld.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        }

        // Schedule task to keep active furnace chunks loaded
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickWorkstations, 100L, 100L); // Check every 5 seconds
    }

    /**
     * Runs every 100 ticks; it builds the set of chunks that must stay force-loaded, then
     * reconciles every loaded chunk of the workstation world against that set. Calling
     * getBlockLocation here also assigns and persists a slot for any active backpack that has none
     * yet.
     */
    private void tickWorkstations() {
        Set<Chunk> activeChunks = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            BackpackData data = plugin.getBackpackManager().getActiveBackpack(p);
            if (data == null) continue;
            UUID uuid = data.getUuid();
            
            boolean needsLoading = false;
            // Only these three types can keep working while no one is looking at them.
            for (WorkstationType type : new WorkstationType[]{WorkstationType.FURNACE, WorkstationType.BLAST_FURNACE, WorkstationType.SMOKER}) {
                Location loc = getBlockLocation(uuid, type);
                // The chunk-loaded check avoids loading a chunk just to inspect its block; in an
                // unloaded chunk the furnace is treated as idle.
                if (loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                    Block b = loc.getBlock();
                    if (b.getState() instanceof Furnace) {
                        Furnace f = (Furnace) b.getState();
                        if (f.getBurnTime() > 0 || (f.getInventory().getSmelting() != null && f.getInventory().getSmelting().getType() != Material.AIR)) {
                            needsLoading = true;
                        }
                    }
                }
            }
            
            // Open windows are matched by title text, so a player viewing any inventory whose
            // title contains these words also keeps the chunk loaded.
            if (needsLoading || p.getOpenInventory().getTitle().contains("Furnace") || p.getOpenInventory().getTitle().contains("Smoker") || p.getOpenInventory().getTitle().contains("Blast")) {
                // Per the layout in getBlockLocation, x stays within 0..14 and z within 0..15, so
                // every slot's blocks lie in the same chunk column and the furnace location stands
                // for all of them.
                Location baseLoc = getBlockLocation(uuid, WorkstationType.FURNACE);
                activeChunks.add(baseLoc.getChunk());
            }
        }
        
        // Unload stale forced chunks
        for (Chunk chunk : workstationWorld.getLoadedChunks()) {
            // This also releases chunks that getAndPrepareBlock force-loaded for anvils or
            // crafting tables once no furnace is active or open.
            if (chunk.isForceLoaded() && !activeChunks.contains(chunk)) {
                chunk.setForceLoaded(false);
            }
        }
        // Load required chunks
        for (Chunk chunk : activeChunks) {
            if (!chunk.isForceLoaded()) {
                chunk.setForceLoaded(true);
            }
        }
    }

    /**
     * Three paths: no storage API reads YAML only; a present workstations.yml is migrated into the
     * table; otherwise the mappings are read from the table.
     */
    private void loadData() {
        dataFile = new File(plugin.getDataFolder(), "workstations.yml");
        if (storageAPI == null) {
            loadDataLegacy();
            return;
        }

        // Register custom SQL table "probably_workstations" via the CuriosPaper storage API
        Map<String, String> sqliteCols = new HashMap<>();
        sqliteCols.put("uuid", "VARCHAR(36)");
        sqliteCols.put("idx", "INTEGER");

        Map<String, String> mysqlCols = new HashMap<>();
        mysqlCols.put("uuid", "VARCHAR(36)");
        mysqlCols.put("idx", "INT");
        
        List<String> pks = Arrays.asList("uuid");

        try {
            // join blocks until registration finishes; a failure is only logged and loading
            // continues.
            storageAPI.registerTable("probably_workstations", sqliteCols, mysqlCols, pks).join();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to register custom table probably_workstations", e);
        }

        // Check for legacy file and migrate if present!
        if (dataFile.exists()) {
            plugin.getLogger().info("Found legacy workstations.yml. Migrating to database...");
            loadDataLegacy();

            // loadDataLegacy has filled backpackIndexes from the file; each entry is upserted and
            // all writes are awaited together.
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (Map.Entry<UUID, Integer> entry : backpackIndexes.entrySet()) {
                futures.add(saveWorkstationToDb(entry.getKey(), entry.getValue()));
            }

            if (!futures.isEmpty()) {
                try {
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                    plugin.getLogger().info("Successfully migrated " + futures.size() + " workstation mapping(s) to database.");
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to complete workstation migration", e);
                    // The legacy file stays and keeps this session's mappings; the next start
                    // migrates it again.
                    storageAPI = null;
                    // Returning here skips the rename, and with storageAPI null later assignments
                    // go to the YAML file through saveData.
                    return;
                }
            }

            // After the rename the next start takes the database branch; if the rename fails the
            // file is migrated again, which the upsert on uuid makes repeatable.
            File migrated = new File(dataFile.getParentFile(), dataFile.getName() + ".migrated");
            if (dataFile.renameTo(migrated)) {
                plugin.getLogger().info("Successfully renamed legacy file to " + migrated.getName());
            } else {
                plugin.getLogger().warning("Could not rename legacy file " + dataFile.getName());
            }
        } else {
            // Load mappings from database
            try {
                // Reads the rows with an empty filter map and blocks on the result.
                List<Map<String, Object>> rows = storageAPI.selectRows("probably_workstations", Collections.emptyMap()).join();
                if (rows != null) {
                    for (Map<String, Object> row : rows) {
                        try {
                            // A missing or non-numeric idx throws a RuntimeException here and the
                            // row is skipped with a warning.
                            int index = ((Number) row.get("idx")).intValue();
                            // nextIndex is kept one past the highest stored index, that of a row
                            // with a bad UUID too, so new assignments never reuse a stored one.
                            // With no rows it stays 0.
                            if (index >= nextIndex) nextIndex = index + 1;
                            UUID uuid = UUID.fromString((String) row.get("uuid"));
                            backpackIndexes.put(uuid, index);
                        } catch (RuntimeException e) {
                            plugin.getLogger().log(Level.WARNING, "Skipping unreadable workstation row " + row, e);
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load workstations from database", e);
            }
        }
    }

    /**
     * Reads "backpacks.<uuid>: index" entries; keys that are not UUIDs are skipped silently. Also
     * sets config, which saveData later writes through, and this method has run on every path
     * where storageAPI ends up null.
     */
    private void loadDataLegacy() {
        config = YamlConfiguration.loadConfiguration(dataFile);
        if (config.contains("backpacks")) {
            for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    int index = config.getInt("backpacks." + key);
                    backpackIndexes.put(uuid, index);
                    if (index >= nextIndex) nextIndex = index + 1;
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Returns an already completed future when there is no storage API, so callers can join or
     * chain on the result either way.
     */
    private CompletableFuture<Void> saveWorkstationToDb(UUID uuid, int index) {
        if (storageAPI == null) return CompletableFuture.completedFuture(null);
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("uuid", uuid.toString());
        rowData.put("idx", index);

        List<String> pks = Arrays.asList("uuid");
        return storageAPI.upsertRow("probably_workstations", rowData, pks);
    }

    /**
     * Rewrites every mapping, not only new ones, and saves the whole file; an IOException is
     * logged and the in-memory mapping stays.
     */
    private void saveData() {
        for (Map.Entry<UUID, Integer> entry : backpackIndexes.entrySet()) {
            config.set("backpacks." + entry.getKey().toString(), entry.getValue());
        }
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save workstations.yml");
        }
    }

    /**
     * Synchronized so that two callers cannot take the same nextIndex. A new slot is written to
     * the database asynchronously; if that write fails it is only logged, and the slot stays
     * assigned in memory for this session.
     */
    private synchronized int getOrAssignIndex(UUID backpackUuid) {
        if (backpackIndexes.containsKey(backpackUuid)) {
            return backpackIndexes.get(backpackUuid);
        }
        int index = nextIndex++;
        backpackIndexes.put(backpackUuid, index);

        if (storageAPI != null) {
            saveWorkstationToDb(backpackUuid, index).exceptionally(ex -> {
                plugin.getLogger().log(Level.WARNING, "Failed to save workstation index for " + backpackUuid + " to database", ex);
                return null;
            });
        } else {
            saveData();
        }
        return index;
    }

    private Location getBlockLocation(UUID backpackUuid, WorkstationType type) {
        int index = getOrAssignIndex(backpackUuid);
        
        // Each layer holds 48 slots: 16 rows along z, each with 3 groups 5 blocks wide along x.
        // Index 50 gives yOffset 1 and rem 2, so zOffset is 0 and xOffset is 10; the slot's base
        // block is at (10, 2, 0), and its furnace is at (11, 2, 0).
        int yOffset = index / 48;
        int rem = index % 48;
        int zOffset = rem / 3;
        int xOffset = (rem % 3) * 5;

        int x = xOffset;
        int y = 1 + yOffset;
        int z = zOffset;
        
        // CRAFTING reaches the default case with no offset, giving the same coordinates as ANVIL.
        switch (type) {
            case ANVIL: x += 0; break;
            case FURNACE: x += 1; break;
            case BLAST_FURNACE: x += 2; break;
            case SMOKER: x += 3; break;
            case SMITHING: x += 4; break;
            default: break;
        }
        
        return new Location(workstationWorld, x, y, z);
    }

    /**
     * Force-loads the chunk so the block can be read and written. The material is replaced only
     * when it differs, so an existing furnace keeps its contents; physics is off, so no block
     * updates are triggered.
     */
    private Block getAndPrepareBlock(UUID backpackUuid, WorkstationType type) {
        Location loc = getBlockLocation(backpackUuid, type);
        Chunk chunk = loc.getChunk();
        if (!chunk.isForceLoaded()) {
            chunk.setForceLoaded(true);
        }
        Block block = loc.getBlock();
        if (block.getType() != type.getMaterial()) {
            block.setType(type.getMaterial(), false);
        }
        return block;
    }

    /**
     * Player.openAnvil and Player.openSmithingTable are looked up by reflection once; a handle
     * stays null when the server's Player has no such method.
     */
    private static Method openAnvilMethod;
    private static Method openSmithingMethod;
    private static boolean reflectionChecked = false;

    private static void checkReflection() {
        if (reflectionChecked) return;
        reflectionChecked = true;
        try {
            openAnvilMethod = Player.class.getMethod("openAnvil", Location.class, boolean.class);
        } catch (NoSuchMethodException ignored) {}
        try {
            openSmithingMethod = Player.class.getMethod("openSmithingTable", Location.class, boolean.class);
        } catch (NoSuchMethodException ignored) {}
    }

    /**
     * The block is placed before the open attempt. Any exception from invoke falls through to the
     * same message as a missing method.
     */
    public void openAnvil(Player player, UUID backpackUuid) {
        checkReflection();
        Block block = getAndPrepareBlock(backpackUuid, WorkstationType.ANVIL);
        if (openAnvilMethod != null) {
            try {
                openAnvilMethod.invoke(player, block.getLocation(), true);
                return;
            } catch (Exception ignored) {}
        }
        player.sendMessage("§cAnvil upgrade requires a compatible Paper server.");
    }

    public void openSmithingTable(Player player, UUID backpackUuid) {
        checkReflection();
        Block block = getAndPrepareBlock(backpackUuid, WorkstationType.SMITHING);
        if (openSmithingMethod != null) {
            try {
                openSmithingMethod.invoke(player, block.getLocation(), true);
                return;
            } catch (Exception ignored) {}
        }
        player.sendMessage("§cSmithing upgrade requires a compatible Paper server.");
    }

    /**
     * Uses the Bukkit API directly with force set to true.
     */
    public void openWorkbench(Player player, UUID backpackUuid) {
        Block block = getAndPrepareBlock(backpackUuid, WorkstationType.CRAFTING);
        player.openWorkbench(block.getLocation(), true);
    }

    /**
     * Opens the placed block's own container inventory, so items stay in the world block and
     * furnace types keep working while tickWorkstations holds the chunk. Types whose block is not
     * a Container get the failure message.
     */
    public void openSmelter(Player player, UUID backpackUuid, WorkstationType type) {
        Block block = getAndPrepareBlock(backpackUuid, type);
        if (block.getState() instanceof Container) {
            Container container = (Container) block.getState();
            player.openInventory(container.getInventory());
        } else {
            player.sendMessage("§cFailed to open workstation.");
        }
    }

    /**
     * Decodes the backpack's stored upgrades on every call and compares each item's id from the
     * CuriosPaper item-id key; returns false for a null backpack.
     */
    public static boolean hasUpgrade(BackpackData data, String upgradeId, CuriosPaperAPI api) {
        if (data == null) return false;
        ItemStack[] upgrades = BackpackData.fromBase64(data.getUpgradesBase64());
        for (ItemStack item : upgrades) {
            if (item != null && item.hasItemMeta()) {
                String id = item.getItemMeta().getPersistentDataContainer().get(api.getItemIdKey(), PersistentDataType.STRING);
                if (upgradeId.equals(id)) return true;
                // Support fallback for typo in smoking_upgrad
                if ("smoker_upgrade".equals(upgradeId) && ("smoking_upgrade".equals(id) || "smoking_upgrad".equals(id))) {
                    return true;
                }
            }
        }
        return false;
    }

    public UUID getBackpackUuidFromLocation(Location loc) {
        // Any location outside the workstation world maps to no backpack.
        if (loc == null || loc.getWorld() == null || !"backpack_workstations".equals(loc.getWorld().getName())) {
            return null;
        }
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        // Inverts getBlockLocation: the furnace at (11, 2, 0) gives xOffset 10, rem 0 * 3 + 2 = 2,
        // and index 1 * 48 + 2 = 50. Every block in the same 5-wide group resolves to the same
        // slot.
        int xOffset = (x / 5) * 5;
        int zOffset = z;
        int yOffset = y - 1;
        int rem = zOffset * 3 + (xOffset / 5);
        int index = yOffset * 48 + rem;

        // Linear scan over all mappings; returns null when no backpack holds the computed index.
        for (Map.Entry<UUID, Integer> entry : backpackIndexes.entrySet()) {
            if (entry.getValue() == index) {
                return entry.getKey();
            }
        }
        return null;
    }
}

/*
 * Reads and caches the plugin's settings from config.yml, backpacks.yml and upgrades.yml, and
 * makes sure FoodInfo.yml exists. The constructor calls load, which works in a fixed order. First
 * it renames an old backpacks.yml whose first key under "backpacks" is a UUID to
 * backpack_data.yml. Next, if the stored config version is older than the plugin version, it
 * rebuilds the three YAML files from the jar and merges the old values back in. It may then start
 * the update checker. Last, it reads every setting into fields and resets or clamps out-of-range
 * values. The getters return these cached values, which change only when load runs again.
 */
package org.bg52.probablybackpacks.config;

import java.io.File;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages plugin configuration.
 * Loads config.yml, backpacks.yml and upgrades.yml and migrates them between versions.
 */
public class ConfigManager {

    private final ProbablyBackpacks plugin;
    private boolean enableDyedBackpacks;
    private FileConfiguration backpacksConfig;
    private FileConfiguration upgradesConfig;
    
    // Hotkey configuration
    private boolean hotkeyEnabled;
    /**
     * load keeps this between 1 and 9 and falls back to 9 for anything outside that range.
     */
    private int hotkeySlot;
    private SneakType hotkeySneakType;
    /**
     * Measured in seconds, going by the warning text, and at least 1.
     */
    private int sneakHoldDuration;
    
    // Performance configuration
    private int magnetTickInterval;
    private int feedingTickInterval;
    
    // Mob drop configuration
    private boolean mobDropsEnabled;
    /**
     * Clamped to the range 0.0 to 1.0.
     */
    private double mobDropChance;
    /**
     * Never empty after load. If the config gives no entries, it becomes ZOMBIE and SKELETON.
     */
    private java.util.List<String> mobDropEntityTypes;
    /**
     * Keyed by the tier key from the config, which is also used as the backpack id. Never empty
     * after load.
     */
    private java.util.Map<String, MobDropTier> mobDropTiers;
    private boolean showModelOnMob;
    private boolean dyedBackpacksOnMobDrops;
    /**
     * Maximum values for stack upgrade tiers 0 to 4. getStackUpgradeMax maps any other tier to 64.
     */
    private final int[] stackUpgradeMaxValues = new int[5];

    public enum SneakType {
        SINGLE, DOUBLE, HOLD
    }
    
    /**
     * An immutable record of one mob drop tier read from the config. requiresMaterial may be null,
     * and weight defaults to 10 when the config leaves it out.
     */
    public static class MobDropTier {
        private final String backpackId;
        private final boolean enabled;
        private final int weight;
        private final String requiresMaterial;
        
        public MobDropTier(String backpackId, boolean enabled, int weight, String requiresMaterial) {
            this.backpackId = backpackId;
            this.enabled = enabled;
            this.weight = weight;
            this.requiresMaterial = requiresMaterial;
        }
        
        public String getBackpackId() { return backpackId; }
        public boolean isEnabled() { return enabled; }
        public int getWeight() { return weight; }
        public String getRequiresMaterial() { return requiresMaterial; }
    }

    /**
     * Every field is filled by the time the constructor returns.
     */
    public ConfigManager(ProbablyBackpacks plugin) {
        this.plugin = plugin;
        load();
    }

    /**
     * Loads plugin configuration and data.
     */
    public void load() {
        // Save default config
        plugin.saveDefaultConfig();
        // Reloads after saving the default so that getConfig reflects the file on disk rather than
        // an older copy in memory.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        // Migrate legacy probablybackpacks data if present
        File backpacksFile = new File(plugin.getDataFolder(), "backpacks.yml");
        if (backpacksFile.exists()) {
            FileConfiguration tempConfig = YamlConfiguration.loadConfiguration(backpacksFile);
            if (tempConfig.contains("backpacks")) {
                // Check if the first key is a valid UUID
                java.util.Set<String> keys = tempConfig.getConfigurationSection("backpacks").getKeys(false);
                if (!keys.isEmpty()) {
                    // Only the first key is checked. A key such as "leather_backpack" is not a
                    // UUID, so the file is kept as backpack definitions. A key that is a UUID
                    // string marks the file as old data, and it is renamed.
                    String firstKey = keys.iterator().next();
                    boolean isUuid = false;
                    try {
                        java.util.UUID.fromString(firstKey);
                        isUuid = true;
                    } catch (IllegalArgumentException ignored) {}
                    
                    if (isUuid) {
                        plugin.getLogger().info("Detected legacy probablybackpacks data in backpacks.yml. Migrating to backpack_data.yml...");
                        // Rename the file
                        File dataFile = new File(plugin.getDataFolder(), "backpack_data.yml");
                        // A failed rename is only logged. backpacks.yml then stays in place and is
                        // loaded below as the definitions file.
                        if (backpacksFile.renameTo(dataFile)) {
                            plugin.getLogger().info("Migration successful.");
                        } else {
                            plugin.getLogger().severe("Failed to migrate backpacks.yml to backpack_data.yml!");
                        }
                    }
                }
            }
        }

        // Check for version migration
        String currentVersion = plugin.getDescription().getVersion();
        // A missing version key reads as "0.0.0", so a config without one is treated as older than
        // any plugin version that has a nonzero segment, and it is migrated.
        String configVersion = config.getString("probablybackpacks-addon.version", "0.0.0");
        if (isOlder(configVersion, currentVersion)) {
            plugin.getLogger().info("Config version " + configVersion + " is older than plugin version " + currentVersion + ". Migrating config...");
            migrateConfig(currentVersion);
            // Reloads so that config reflects the merged file written by migrateConfig.
            plugin.reloadConfig(); // Reload after migration
            config = plugin.getConfig();
        }

        // Check for updates
        if (config.getBoolean("probablybackpacks-addon.updates.check-for-updates", true)) {
            plugin.getLogger().info("Triggering update checker...");
            new org.bg52.probablybackpacks.util.UpdateChecker(plugin).check();
        }

        // Save and load backpacks.yml
        // When the legacy migration above has just moved the file away, a fresh one is extracted
        // from the jar here.
        if (!backpacksFile.exists()) plugin.saveResource("backpacks.yml", false);
        backpacksConfig = YamlConfiguration.loadConfiguration(backpacksFile);

        // Save FoodInfo.yml
        File foodFile = new File(plugin.getDataFolder(), "FoodInfo.yml");
        if (!foodFile.exists()) {
            // The file is only extracted here and not parsed.
            plugin.saveResource("FoodInfo.yml", false);
        }

        // Save and load upgrades.yml
        File upgradesFile = new File(plugin.getDataFolder(), "upgrades.yml");
        if (!upgradesFile.exists()) plugin.saveResource("upgrades.yml", false);
        upgradesConfig = YamlConfiguration.loadConfiguration(upgradesFile);

        // Load dyed backpacks setting
        enableDyedBackpacks = config.getBoolean("probablybackpacks-addon.enable-dyed-backpacks", true);

        // Load hotkey settings
        hotkeyEnabled = config.getBoolean("probablybackpacks-addon.hotkey.enabled", true);
        hotkeySlot = config.getInt("probablybackpacks-addon.hotkey.slot", 9);
        // For example, 0 or 10 both become 9.
        if (hotkeySlot < 1 || hotkeySlot > 9) {
            hotkeySlot = 9; // Default to 9 if invalid
            plugin.getLogger().warning("Invalid hotkey slot in config, using 9.");
        }
        
        String sneakTypeStr = config.getString("probablybackpacks-addon.hotkey.sneak-type", "double");
        try {
            // Upper-casing lets "hold", "Hold" and "HOLD" all match HOLD. Any unknown word falls
            // back to DOUBLE.
            hotkeySneakType = SneakType.valueOf(sneakTypeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            hotkeySneakType = SneakType.DOUBLE;
            plugin.getLogger().warning("Invalid sneak-type in config, using DOUBLE.");
        }
        
        sneakHoldDuration = config.getInt("probablybackpacks-addon.hotkey.sneak-hold-duration", 3);
        if (sneakHoldDuration < 1) {
            sneakHoldDuration = 3;
            plugin.getLogger().warning("Invalid sneak-hold-duration in config, using 3 seconds.");
        }
        
        // Load performance settings
        magnetTickInterval = config.getInt("probablybackpacks-addon.performance.magnet-tick-interval", 2);
        if (magnetTickInterval < 1) {
            magnetTickInterval = 2;
            plugin.getLogger().warning("Invalid magnet-tick-interval in config, using 2.");
        }
        
        feedingTickInterval = config.getInt("probablybackpacks-addon.performance.feeding-tick-interval", 10);
        if (feedingTickInterval < 1) {
            feedingTickInterval = 10;
            plugin.getLogger().warning("Invalid feeding-tick-interval in config, using 10.");
        }
        
        // Load mob drop settings
        loadMobDropSettings(config);
        
        // These values are read without any range check.
        stackUpgradeMaxValues[0] = config.getInt("probablybackpacks-addon.Stack_Upgrade_0", 96);
        stackUpgradeMaxValues[1] = config.getInt("probablybackpacks-addon.Stack_Upgrade_1", 128);
        stackUpgradeMaxValues[2] = config.getInt("probablybackpacks-addon.Stack_Upgrade_2", 256);
        stackUpgradeMaxValues[3] = config.getInt("probablybackpacks-addon.Stack_Upgrade_3", 512);
        stackUpgradeMaxValues[4] = config.getInt("probablybackpacks-addon.Stack_Upgrade_4", 1024);
    }

    /**
     * Compares two version strings.
     * 
     * @return true if v1 is older than v2
     */
    public static boolean isOlder(String v1, String v2) {
        // Segment-based comparison, missing segments count as 0
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        
        // Segments are compared as numbers after stripping non-digits. So "1.10" is newer than
        // "1.9", "1.2" equals "1.2.0", "1.2" is older than "1.2.1", and "2.0-beta" reads as 2.0. A
        // segment with no digits, such as "dev", reads as 0.
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // The "0" prefix keeps parseInt from failing when a segment has no digits. For
            // example, "dev" becomes "0", and the empty segment in "1..2" also parses as 0.
            int p1 = i < parts1.length ? Integer.parseInt("0" + parts1[i].replaceAll("[^0-9]", "")) : 0;
            int p2 = i < parts2.length ? Integer.parseInt("0" + parts2[i].replaceAll("[^0-9]", "")) : 0;
            
            if (p1 < p2) return true;
            if (p1 > p2) return false;
        }
        // Equal versions give false, so load does not migrate a config whose version already
        // matches the plugin.
        return false; // Equal
    }

    /**
     * Migrates and upgrades configuration files.
     */
    private void migrateConfig(String newVersion) {
        // The old config.yml is renamed to config.old.yml, a fresh default is extracted, and the
        // old leaf values are copied onto it. Only keys that the new default also has are kept,
        // and keys ending in ".version" are skipped. The version is then set, and the result is
        // saved over config.yml.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        File backupFile = new File(plugin.getDataFolder(), "config.old.yml");
        
        // Backup
        if (configFile.exists()) {
            // The rename is needed because saveDefaultConfig writes the jar's config.yml only when
            // none exists. Without it, the old file would stay and no new defaults would be added.
            configFile.renameTo(backupFile);
        }

        // Extract new config
        plugin.saveDefaultConfig();
        // Reloads so that newConfig holds the freshly extracted defaults rather than the old
        // values in memory.
        plugin.reloadConfig();

        // Load both
        FileConfiguration newConfig = plugin.getConfig();
        // If no config.yml existed, there is no backup, so this configuration is empty and nothing
        // is merged.
        FileConfiguration oldConfig = YamlConfiguration.loadConfiguration(backupFile);

        // Merge values
        for (String key : oldConfig.getKeys(true)) {
            // Skip sections
            if (newConfig.contains(key) && !oldConfig.isConfigurationSection(key)) {
                // Don't override the version key by merging
                if (key.endsWith(".version")) continue;
                newConfig.set(key, oldConfig.get(key));
            }
        }

        // Update version
        newConfig.set("probablybackpacks-addon.version", newVersion);
        
        // Save merged config
        try {
            newConfig.save(configFile);
        } catch (java.io.IOException e) {
            plugin.getLogger().severe("Could not save migrated config: " + e.getMessage());
        }

        // Migrate other files
        migrateYamlFile("backpacks.yml", null);
        migrateYamlFile("upgrades.yml", null);
        
        // Clean up old resources folder
        File resourcesFolder = new File(plugin.getDataFolder(), "resources");
        if (resourcesFolder.exists()) {
            deleteDirectory(resourcesFolder);
            plugin.getLogger().info("Deleted old resources folder.");
        }

        // Clean up backup files
        backupFile.delete();
        new File(plugin.getDataFolder(), "backpacks.old.yml").delete();
        new File(plugin.getDataFolder(), "upgrades.old.yml").delete();
    }

    /**
     * Rebuilds fileName from the jar, then writes every old leaf value over it. versionKey, when
     * it is not null, names one key that keeps the jar's value.
     */
    private void migrateYamlFile(String fileName, String versionKey) {
        File file = new File(plugin.getDataFolder(), fileName);
        File backupFile = new File(plugin.getDataFolder(), fileName.replace(".yml", ".old.yml"));
        
        if (file.exists()) {
            file.renameTo(backupFile);
        }
        
        // With replace set to true, the jar version is written even when a file is already there.
        plugin.saveResource(fileName, true);
        
        FileConfiguration newConfig = YamlConfiguration.loadConfiguration(file);
        FileConfiguration oldConfig = YamlConfiguration.loadConfiguration(backupFile);
        
        // Every value of the old file is carried over, so definitions the admin added stay too.
        for (String key : oldConfig.getKeys(true)) {
            if (!oldConfig.isConfigurationSection(key)) {
                if (versionKey != null && key.equals(versionKey)) continue;
                newConfig.set(key, oldConfig.get(key));
            }
        }
        
        try {
            newConfig.save(file);
            plugin.getLogger().info("Migrated " + fileName);
        } catch (java.io.IOException e) {
            plugin.getLogger().severe("Could not save migrated " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Deletes the folder's contents, recursing into subfolders, before deleting the folder itself,
     * because File.delete does not remove a folder that still has entries. listFiles returns null
     * for an unreadable folder, and then only the final delete is tried.
     */
    private void deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        directory.delete();
    }
    
    /**
     * Loads mob drop configuration settings.
     */
    private void loadMobDropSettings(FileConfiguration config) {
        String prefix = "probablybackpacks-addon.mob-drops.";
        
        mobDropsEnabled = config.getBoolean(prefix + "enabled", true);
        mobDropChance = config.getDouble(prefix + "chance", 0.005);
        // For example, 1.5 becomes 1.0 and -0.2 becomes 0.0. The default is 0.005.
        if (mobDropChance < 0.0) mobDropChance = 0.0;
        if (mobDropChance > 1.0) mobDropChance = 1.0;
        
        // getStringList returns an empty list when the key is missing. An empty list is replaced
        // by the two defaults, so the config cannot turn mob types off by listing none.
        mobDropEntityTypes = config.getStringList(prefix + "entity-types");
        if (mobDropEntityTypes.isEmpty()) {
            mobDropEntityTypes = new java.util.ArrayList<>();
            mobDropEntityTypes.add("ZOMBIE");
            mobDropEntityTypes.add("SKELETON");
        }
        
        showModelOnMob = config.getBoolean(prefix + "show-model-on-mob", true);
        dyedBackpacksOnMobDrops = config.getBoolean(prefix + "dyed-backpacks-on-mob-drops", true);
        
        // A new map is built on each load, so a reload drops tiers that were removed from the
        // config.
        mobDropTiers = new java.util.HashMap<>();
        ConfigurationSection tiersSection = config.getConfigurationSection(prefix + "tiers");
        if (tiersSection != null) {
            for (String tierKey : tiersSection.getKeys(false)) {
                boolean enabled = tiersSection.getBoolean(tierKey + ".enabled", true);
                int weight = tiersSection.getInt(tierKey + ".weight", 10);
                String requiresMaterial = tiersSection.getString(tierKey + ".requires-material", null);
                
                mobDropTiers.put(tierKey, new MobDropTier(tierKey, enabled, weight, requiresMaterial));
            }
        }
        
        // The four built-in tiers are used only when the tiers section is missing or has no keys.
        // Once any tier is configured, these are not added.
        if (mobDropTiers.isEmpty()) {
            mobDropTiers.put("leather_backpack", new MobDropTier("leather_backpack", true, 40, null));
            mobDropTiers.put("copper_backpack", new MobDropTier("copper_backpack", true, 30, "COPPER_INGOT"));
            mobDropTiers.put("iron_backpack", new MobDropTier("iron_backpack", true, 20, null));
            mobDropTiers.put("gold_backpack", new MobDropTier("gold_backpack", true, 10, null));
        }
    }

    public FileConfiguration getBackpacksConfig() { return backpacksConfig; }
    public boolean isEnableDyedBackpacks() { return enableDyedBackpacks; }
    public FileConfiguration getUpgradesConfig() { return upgradesConfig; }
    
    // Hotkey getters
    public boolean isHotkeyEnabled() { return hotkeyEnabled; }
    public int getHotkeySlot() { return hotkeySlot; }
    public SneakType getHotkeySneakType() { return hotkeySneakType; }
    public int getSneakHoldDuration() { return sneakHoldDuration; }
    
    // Performance getters
    public int getMagnetTickInterval() { return magnetTickInterval; }
    public int getFeedingTickInterval() { return feedingTickInterval; }
    
    // Mob drop getters
    public boolean isMobDropsEnabled() { return mobDropsEnabled; }
    public double getMobDropChance() { return mobDropChance; }
    public java.util.List<String> getMobDropEntityTypes() { return mobDropEntityTypes; }
    public java.util.Map<String, MobDropTier> getMobDropTiers() { return mobDropTiers; }
    public boolean isShowModelOnMob() { return showModelOnMob; }
    public boolean isDyedBackpacksOnMobDrops() { return dyedBackpacksOnMobDrops; }

    /**
     * Tiers 0 to 4 read the configured values. For example, tier 2 gives 256 unless it is
     * configured otherwise. Tier -1, tier 5 or any other tier gives 64.
     */
    public int getStackUpgradeMax(int tier) {
        if (tier >= 0 && tier < stackUpgradeMaxValues.length) {
            return stackUpgradeMaxValues[tier];
        }
        return 64;
    }
}

/*
 * Starts the backpack system when the server enables the plugin. It loads configuration and food
 * data, gets the CuriosPaper API, builds the backpack, blacklist and GUI managers, registers the
 * bp command and the event listeners, and starts the magnet and feeding repeating tasks with
 * periods taken from the configuration. The objects that onDisable must stop or clean up are kept
 * in fields. As a last step it copies the bundled Geyser mappings and resource pack into its own
 * data folder and, when a Geyser plugin folder exists, into that folder too.
 */
package org.bg52.probablybackpacks;

import java.io.File;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.bukkit.Metrics;
import org.bg52.probablybackpacks.command.BackpackCommand;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.listener.BackpackEventListener;
import org.bg52.probablybackpacks.listener.BackpackHotkeyListener;
import org.bg52.probablybackpacks.listener.BackpackPickupListener;
import org.bg52.probablybackpacks.listener.BackpackUpdateListener;
import org.bg52.probablybackpacks.listener.CompactingUpgradeListener;
import org.bg52.probablybackpacks.listener.JukeboxUpgradeListener;
import org.bg52.probablybackpacks.listener.RefillListener;
import org.bg52.probablybackpacks.listener.ToolSwapperListener;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.manager.BlacklistGuiManager;
import org.bg52.probablybackpacks.manager.BlacklistManager;
import org.bg52.probablybackpacks.manager.BottomInventoryGuiManager;
import org.bg52.probablybackpacks.task.FeedingTask;
import org.bg52.probablybackpacks.task.MagnetTask;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. Registers all listeners, manages configuration,
 * and initializes the backpack system.
 */
public class ProbablyBackpacks extends JavaPlugin {

    private ConfigManager configManager;
    private CuriosPaperAPI curiosPaperAPI;
    private BackpackManager backpackManager;
    /**
     * The tasks and the hotkey listener are kept only so onDisable can stop them. They stay null
     * when onEnable returns early because the CuriosPaper API is missing, which is why onDisable
     * null-checks each one.
     */
    private MagnetTask magnetTask;
    private FeedingTask feedingTask;
    private BackpackHotkeyListener hotkeyListener;
    private BottomInventoryGuiManager bottomInventoryGuiManager;
    
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public BackpackManager getBackpackManager() {
        return backpackManager;
    }
    
    /**
     * Returns null until onEnable has almost finished, because this manager is built after the
     * listeners and tasks are set up. It also stays null if enabling stopped early.
     */
    public BottomInventoryGuiManager getBottomInventoryGuiManager() {
        return bottomInventoryGuiManager;
    }

    @Override
    public void onEnable() {
        getLogger().info("ProbablyBackpacks enabling...");

        // The constructor loads and validates every setting at once, so the tick intervals read
        // further down are ready before the tasks are scheduled. ConfigManager is built before
        // FoodUtil.loadFoodInfo, so FoodInfo.yml has already been extracted when the food data is
        // read.
        configManager = new ConfigManager(this);
        org.bg52.probablybackpacks.util.FoodUtil.loadFoodInfo(this);

        // CuriosPaper setup
        CuriosPaper curiosPaper = CuriosPaper.getInstance();
        curiosPaperAPI = curiosPaper.getCuriosPaperAPI();
        // Without the API, the plugin disables itself and returns before any manager, listener or
        // task is created.
        if (curiosPaperAPI == null) {
            getLogger().severe("CuriosPaper API not available! Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        curiosPaperAPI.registerResourcePackAssetsFromJar(this);

        // Core logic
        backpackManager = new BackpackManager(this, curiosPaperAPI);
        // Passes the backpack manager's amount key to BackpackData through a static setter, so
        // both use the same key. This happens before any listener or task that works on backpacks
        // is registered.
        org.bg52.probablybackpacks.data.BackpackData.setAmountKey(backpackManager.getAmountKey());
        BlacklistManager blacklistManager = new BlacklistManager(this);
        // The blacklist manager is attached only after BackpackManager's constructor has run.
        backpackManager.setBlacklistManager(blacklistManager);
        BackpackGuiManager guiManager = new BackpackGuiManager(this, backpackManager, blacklistManager);
        BlacklistGuiManager blacklistGuiManager = new BlacklistGuiManager(this, blacklistManager);

        // Commands
        getCommand("bp").setExecutor(new BackpackCommand(guiManager, blacklistGuiManager));
        getServer().getPluginManager().registerEvents(new BackpackUpdateListener(this, backpackManager), this);
        
        // Listeners
        hotkeyListener = new BackpackHotkeyListener(this, configManager, guiManager);
        getServer().getPluginManager().registerEvents(hotkeyListener, this);
        getServer().getPluginManager().registerEvents(new BackpackPickupListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(new RefillListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(new CompactingUpgradeListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(new BackpackEventListener(this, backpackManager), this);
        getServer().getPluginManager().registerEvents(new JukeboxUpgradeListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(new ToolSwapperListener(this, backpackManager, curiosPaperAPI), this);

        // Tasks
        magnetTask = new MagnetTask(this, backpackManager, curiosPaperAPI);
        // The first magnet run is 20 ticks after enable, and later runs repeat every configured
        // number of ticks, which ConfigManager keeps at 1 or more. With the default of 2 and 20
        // ticks a second, the magnet runs ten times a second. The feeding task starts 10 ticks
        // later, and with its default of 10 it runs twice a second.
        magnetTask.runTaskTimer(this, 20L, configManager.getMagnetTickInterval());
        feedingTask = new FeedingTask(this, backpackManager, curiosPaperAPI);
        feedingTask.runTaskTimer(this, 30L, configManager.getFeedingTickInterval());

        // Metrics
        int pluginId = 29881;
        new Metrics(this, pluginId);

        getLogger().info("ProbablyBackpacks system initialized.");

        // GUI controller for the bottom inventory
        bottomInventoryGuiManager = new BottomInventoryGuiManager(this, backpackManager, guiManager, curiosPaperAPI);

        // Any copy failure here is caught and logged, so it never stops the plugin from enabling.
        checkAndSetupGeyserIntegration();

        getLogger().info("ProbablyBackpacks enabled!");
    }

    /**
     * This can run after an onEnable that returned early, so each resource is checked for null
     * before use.
     */
    @SuppressWarnings("resource")
    @Override
    public void onDisable() {
        getLogger().info("ProbablyBackpacks disabled");
        
        // Clean up plugin resources
        if (magnetTask != null && !magnetTask.isCancelled()) {
            magnetTask.cancel();
        }
        if (feedingTask != null && !feedingTask.isCancelled()) {
            feedingTask.cancel();
        }
        if (backpackManager != null) {
            backpackManager.shutdown();
        }
        if (hotkeyListener != null) {
            hotkeyListener.cleanup();
        }
    }

    /**
     * Each enable copies both bundled files again, replacing any copy already there. getResource
     * returns null when a file is not in the jar, and that copy is then skipped without a message.
     */
    private void checkAndSetupGeyserIntegration() {
        // 1. Copy to local plugin data directory
        File localGeyserFolder = new File(getDataFolder(), "geyser");
        if (!localGeyserFolder.exists()) {
            // The result of mkdirs is ignored. If the folder cannot be made, the copy below
            // throws, and the catch logs it as a warning.
            localGeyserFolder.mkdirs();
        }

        File localMappings = new File(localGeyserFolder, "ProbablyBackpacks_mappings.json");
        File localPack = new File(localGeyserFolder, "ProbablyBackpack_Geyser.zip");

        // Each local copy has its own try, so a failure with the mappings still lets the pack be
        // copied.
        try (java.io.InputStream in = getResource("ProbablyBackpacks_mappings.json")) {
            if (in != null) {
                java.nio.file.Files.copy(in, localMappings.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            getLogger().warning("Failed to extract ProbablyBackpacks_mappings.json to local geyser folder: " + e.getMessage());
        }

        try (java.io.InputStream in = getResource("ProbablyBackpack_Geyser.zip")) {
            if (in != null) {
                java.nio.file.Files.copy(in, localPack.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            getLogger().warning("Failed to extract ProbablyBackpack_Geyser.zip to local geyser folder: " + e.getMessage());
        }

        // 2. Detect Geyser-Spigot or Geyser folder inside plugins directory
        File pluginsFolder = getDataFolder().getParentFile();
        File geyserFolder = new File(pluginsFolder, "Geyser-Spigot");
        if (!geyserFolder.exists()) {
            geyserFolder = new File(pluginsFolder, "Geyser");
        }

        if (geyserFolder.exists() && geyserFolder.isDirectory()) {
            getLogger().info("GeyserMC directory detected at '" + geyserFolder.getName() + "'! Copying Bedrock compatibility pack & mappings...");

            // One try covers both Geyser copies, so if the mappings copy throws, the pack copy is
            // skipped. The failure is logged with a stack trace.
            try {
                // Ensure custom_mappings and packs folders exist
                File mappingsDestFolder = new File(geyserFolder, "custom_mappings");
                if (!mappingsDestFolder.exists()) {
                    mappingsDestFolder.mkdirs();
                }
                File mappingsDest = new File(mappingsDestFolder, "ProbablyBackpacks_mappings.json");
                try (java.io.InputStream in = getResource("ProbablyBackpacks_mappings.json")) {
                    if (in != null) {
                        java.nio.file.Files.copy(in, mappingsDest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        getLogger().info("Successfully copied ProbablyBackpacks_mappings.json to Geyser custom_mappings.");
                    }
                }

                File packsDestFolder = new File(geyserFolder, "packs");
                if (!packsDestFolder.exists()) {
                    packsDestFolder.mkdirs();
                }
                File packDest = new File(packsDestFolder, "ProbablyBackpack_Geyser.zip");
                try (java.io.InputStream in = getResource("ProbablyBackpack_Geyser.zip")) {
                    if (in != null) {
                        java.nio.file.Files.copy(in, packDest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        getLogger().info("Successfully copied ProbablyBackpack_Geyser.zip to Geyser packs.");
                    }
                }
            } catch (Exception e) {
                getLogger().severe("Failed to copy compatibility files to Geyser MC directory: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            getLogger().info("GeyserMC folder not detected in plugins directory. Setup skipped.");
        }
    }
}

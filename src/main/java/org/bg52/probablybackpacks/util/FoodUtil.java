/*
 * Loads per-material food values from FoodInfo.yml into a static map and serves lookups from it.
 * loadFoodInfo empties the map first, so a reload replaces the whole table. getFoodData returns
 * null for every material until loadFoodInfo has run.
 */
package org.bg52.probablybackpacks.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Food values for the feeding upgrade, read from FoodInfo.yml in the data folder.
 */
public final class FoodUtil {

    /**
     * Shared by all callers and written only by loadFoodInfo.
     */
    private static final Map<Material, FoodData> FOODS = new HashMap<>();

    private FoodUtil() {}

    /**
     * One table entry with public mutable fields; effects is the list built while loading.
     */
    public static class FoodData {
        public int hunger;
        public float saturation;
        public List<PotionEffect> effects;
        /** Chance (0..1) that the effects apply. */
        public double chance;

        public FoodData(int hunger, float saturation, List<PotionEffect> effects, double chance) {
            this.hunger = hunger;
            this.saturation = saturation;
            this.effects = effects;
            this.chance = chance;
        }
    }

    /**
     * Format: foods.MATERIAL: hunger, saturation, optional effects (list of
     * "TYPE:durationTicks:amplifier") and chance (default 1.0). Names the server lacks are skipped.
     */
    public static void loadFoodInfo(ProbablyBackpacks plugin) {
        FOODS.clear();
        // A missing file gives an empty configuration, so there is no foods section and the table
        // stays empty.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "FoodInfo.yml"));
        ConfigurationSection foods = config.getConfigurationSection("foods");
        if (foods == null) return;
        for (String key : foods.getKeys(false)) {
            // Keys are upper-cased through VersionUtil, so "apple" and "APPLE" both match; a
            // material this server lacks is skipped without a warning.
            Material mat = VersionUtil.getMaterial(key);
            if (mat == null) continue;
            List<PotionEffect> effects = new ArrayList<>();
            for (String s : foods.getStringList(key + ".effects")) {
                // "SPEED:200:1" splits into the type, a duration of 200 ticks and amplifier 1; any
                // fourth part is ignored.
                String[] p = s.split(":");
                PotionEffectType type = PotionEffectType.getByName(p[0]);
                // The type is checked first because split always yields at least one part; entries
                // that fail either check are logged and left out.
                if (type == null || p.length < 3) {
                    plugin.getLogger().warning("Invalid food effect '" + s + "' for " + key + " in FoodInfo.yml.");
                    continue;
                }
                effects.add(new PotionEffect(type, Integer.parseInt(p[1]), Integer.parseInt(p[2])));
            }
            // Missing hunger or saturation values read as 0, and saturation is narrowed to float.
            FOODS.put(mat, new FoodData(foods.getInt(key + ".hunger"), (float) foods.getDouble(key + ".saturation"),
                    effects, foods.getDouble(key + ".chance", 1.0)));
        }
        plugin.getLogger().info("Loaded " + FOODS.size() + " foods from FoodInfo.yml.");
    }

    /** Null for a food FoodInfo.yml does not list. */
    public static FoodData getFoodData(Material material) {
        return FOODS.get(material);
    }
}

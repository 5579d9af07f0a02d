/*
 * Keeps the blacklisted materials in an insertion-ordered set. The set is read once from
 * blacklist.yml in the constructor and written back in full after every add or remove. The
 * blacklist view edits and iterates the set, and isBlacklisted answers per item.
 */
package org.bg52.probablybackpacks.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * The server-wide list of materials that may not go into a backpack, kept in blacklist.yml.
 */
public class BlacklistManager {

    private final ProbablyBackpacks plugin;
    private final File file;
    private final Set<Material> materials = new LinkedHashSet<>();

    public BlacklistManager(ProbablyBackpacks plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "blacklist.yml");
        if (file.exists()) {
            // Names must match Material constants exactly; unknown names are dropped without a
            // message and vanish from the file at the next save.
            for (String name : YamlConfiguration.loadConfiguration(file).getStringList("blacklist")) {
                Material material = Material.getMaterial(name);
                if (material != null) {
                    materials.add(material);
                }
            }
        }
    }

    public boolean isBlacklisted(ItemStack item) {
        // A null item counts as allowed; otherwise only the type is compared, so any amount or
        // meta matches.
        return item != null && materials.contains(item.getType());
    }

    public void add(Material material) {
        materials.add(material);
        save();
    }

    public void remove(Material material) {
        materials.remove(material);
        save();
    }

    public Set<Material> getMaterials() {
        // The live set, not a copy, so callers see every later edit.
        return materials;
    }

    private void save() {
        List<String> names = new ArrayList<>();
        for (Material material : materials) {
            names.add(material.name());
        }
        YamlConfiguration config = new YamlConfiguration();
        config.set("blacklist", names);
        try {
            // The whole set is rewritten each time; on failure only a warning is logged, and the
            // in-memory set keeps the change.
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save blacklist.yml");
        }
    }
}

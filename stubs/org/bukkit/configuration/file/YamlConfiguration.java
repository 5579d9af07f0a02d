// Stand-in for Bukkit's YamlConfiguration: only called members.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through SnakeYAML: maps become sections on load and sections maps on save. */
public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives an empty configuration (an unreadable one is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath()));
            } catch (Exception e) {
                Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public void loadFromString(String contents) {
        map.clear();
        // A top level that is not a mapping leaves the configuration empty without error, unlike
        // Bukkit, which throws InvalidConfigurationException.
        if (new Yaml().load(contents) instanceof Map<?, ?> m) fill(this, m);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> m) {
        m.forEach((k, v) -> {
            if (v instanceof Map<?, ?> sub) fill(section.createSection(String.valueOf(k)), sub);
            else section.set(String.valueOf(k), v);
        });
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String s = new Yaml(options).dump(toMap(this));
        return s.equals("{}\n") ? "" : s;
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? toMap(s) : v));
        return out;
    }
}

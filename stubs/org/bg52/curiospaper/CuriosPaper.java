// Stand-in for the accessory plug-in's main class org.bg52.curiospaper.CuriosPaper: only what this plug-in calls.
package org.bg52.curiospaper;

import java.io.File;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.storage.CuriosStorageAPI;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class CuriosPaper extends JavaPlugin {
    private static CuriosPaper instance;
    private CuriosPaperAPI api;

    public static CuriosPaper getInstance() {
        return instance;
    }

    public CuriosPaperAPI getCuriosPaperAPI() {
        return api;
    }

    /** `storage: false` in plugins/CuriosPaper/config.yml turns storage off (the plug-in then keeps YAML files). */
    @Override
    public void onEnable() {
        instance = this;
        File config = new File(getDataFolder(), "config.yml");
        boolean storage = YamlConfiguration.loadConfiguration(config).getBoolean("storage", true);
        api = new CuriosPaperAPI(this, storage ? new CuriosStorageAPI(getDataFolder()) : null);
    }
}

// Stand-in for Bukkit's Plugin: only called members.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;

/** An abstract class here, holding what Bukkit's plug-in loader sets. */
public abstract class Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    boolean enabled;

    /** Stand-in hook: the server calls this right after creating the main class. */
    public final void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
    }

    public String getName() { return description.getName(); }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Server getServer() { return Bukkit.getServer(); }

    /** Prints "[Name] message" to the server's output. */
    public Logger getLogger() {
        if (logger == null) logger = Bukkit.getServer().logger("[" + getName() + "] ");
        return logger;
    }

    public void onEnable() {}
    public void onDisable() {}
}

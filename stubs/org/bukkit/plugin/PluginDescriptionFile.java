// Stand-in for Bukkit's PluginDescriptionFile: only called members.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name, version;

    /**
     * Bukkit's public constructor also takes the main class name.
     */
    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
}

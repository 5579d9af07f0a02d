// Stand-in for the metrics service org.bg52.curiospaper.bukkit.Metrics: the statistics service is not here, so it does nothing.
package org.bg52.curiospaper.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    public Metrics(JavaPlugin plugin, int serviceId) {
    }
}

// Stand-in for Bukkit's BukkitRunnable: only called members.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period); }

    /** As in Bukkit, these throw while the runnable is not scheduled. */
    public boolean isCancelled() { return scheduled().isCancelled(); }
    public void cancel() { scheduled().cancel(); }

    private BukkitTask scheduled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task;
    }
}

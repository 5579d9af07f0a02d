// Stand-in for Bukkit's BukkitScheduler: only called members.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Time moves only by tick(). A delay below 1 means the next tick. Asynchronous tasks run on
 * their own threads at once; tick() and shutdown() wait for them.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private long now;
    private int lastId;

    private synchronized BukkitTask add(Plugin plugin, Runnable r, long delay, long period) {
        BukkitTask t = new BukkitTask(++lastId, plugin, r, now + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(++lastId, plugin, task, now, 0);
        Thread thread = new Thread(() -> run(t));
        threads.add(thread);
        thread.start();
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) if (t.getOwner() == plugin) t.cancel();
    }

    /** Stand-in hook: runs one tick's due tasks in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            now++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) if (t.next <= now) due.add(t);
            for (BukkitTask t : due) {
                if (t.period > 0) t.next += t.period;
                else tasks.remove(t);
            }
        }
        for (BukkitTask t : due) if (!t.isCancelled()) run(t);
        shutdown();
    }

    /** Stand-in hook: waits until no asynchronous task runs. */
    public void shutdown() {
        while (true) {
            Thread t;
            synchronized (this) {
                if (threads.isEmpty()) return;
                t = threads.remove(0);
            }
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void run(BukkitTask t) {
        try {
            t.task.run();
        } catch (Throwable e) {
            t.getOwner().getLogger().log(Level.WARNING, "Task #" + t.getTaskId() + " for " + t.getOwner().getName() + " generated an exception", e);
        }
    }
}

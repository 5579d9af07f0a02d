/*
 * Turns sneaking into a hotkey that opens the active backpack, but only while the hotkey is
 * enabled and the selected hotbar slot matches the configured one. onSneak branches on the
 * configured sneak type: SINGLE opens at once, DOUBLE keeps a per-player window task so a second
 * sneak inside the window opens, and HOLD schedules a delayed check that opens unless standing up,
 * changing slot or quitting removes it first. Both task maps are keyed by player UUID and hold at
 * most one task per player, and cleanup cancels and empties both.
 */
package org.bg52.probablybackpacks.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Opens the active backpack by the configured sneak gesture while the hotkey slot is selected.
 */
public class BackpackHotkeyListener implements Listener {

    /** Ticks within which a second sneak counts as a double sneak. */
    private static final long DOUBLE_WINDOW = 10L;

    private final ProbablyBackpacks plugin;
    private final ConfigManager configManager;
    private final BackpackGuiManager guiManager;
    /** DOUBLE: players after a first sneak, with the task that closes their window. */
    private final Map<UUID, BukkitTask> doubleWindows = new HashMap<>();
    /** HOLD: the pending check of each sneaking player. */
    private final Map<UUID, BukkitTask> holdChecks = new HashMap<>();

    public BackpackHotkeyListener(ProbablyBackpacks plugin, ConfigManager configManager, BackpackGuiManager guiManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.guiManager = guiManager;
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Standing up removes and cancels a pending HOLD check, so the backpack only opens if the
        // sneak lasts the whole duration.
        if (!event.isSneaking()) {
            cancel(holdChecks.remove(id));
            return;
        }
        // getHeldItemSlot is zero-based while the configured slot is one-based: a configured slot
        // of 1 matches held index 0.
        if (!configManager.isHotkeyEnabled()
                || player.getInventory().getHeldItemSlot() + 1 != configManager.getHotkeySlot()) return;

        switch (configManager.getHotkeySneakType()) {
            case SINGLE:
                guiManager.openActiveBackpack(player);
                break;
            case DOUBLE:
                // Removing the entry both tests for an open window and closes it, so a third quick
                // sneak starts a new window instead of opening again.
                BukkitTask window = doubleWindows.remove(id);
                if (window != null) {
                    window.cancel();
                    guiManager.openActiveBackpack(player);
                } else {
                    // If no second sneak comes, the task drops the entry after DOUBLE_WINDOW
                    // ticks, half a second at the normal 20 ticks per second.
                    doubleWindows.put(id, Bukkit.getScheduler().runTaskLater(plugin,
                            () -> doubleWindows.remove(id), DOUBLE_WINDOW));
                }
                break;
            case HOLD:
                // Any earlier check for this player is cancelled first, so only one check is ever
                // pending.
                cancel(holdChecks.remove(id));
                // The check opens only if its own entry is still in the map; a release, a slot
                // change or a quit removes the entry. The duration is in seconds, so 2 seconds
                // gives a delay of 40 ticks.
                holdChecks.put(id, Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (holdChecks.remove(id) != null) {
                        guiManager.openActiveBackpack(player);
                    }
                }, configManager.getSneakHoldDuration() * 20L));
                break;
        }
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        // The slot was only checked when the sneak began, so switching slots mid-hold must cancel
        // the pending open.
        cancel(holdChecks.remove(event.getPlayer().getUniqueId()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Both maps are cleared on quit, so no task stays pending and no entry is kept for a
        // player who has left.
        cancel(holdChecks.remove(id));
        cancel(doubleWindows.remove(id));
    }

    /**
     * Every pending task is cancelled before the maps are emptied, so no scheduled open or window
     * removal runs afterwards.
     */
    public void cleanup() {
        holdChecks.values().forEach(BukkitTask::cancel);
        doubleWindows.values().forEach(BukkitTask::cancel);
        holdChecks.clear();
        doubleWindows.clear();
    }

    /**
     * Accepts null because Map.remove returns null when the player had no entry.
     */
    private static void cancel(BukkitTask task) {
        if (task != null) task.cancel();
    }
}

// Stand-in for Bukkit's Player: only called members.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.*;

public class Player extends HumanEntity {
    private int foodLevel = 20;
    private float saturation = 5;

    /** Stand-in hook: the UUID is the offline-mode one of the name. */
    public Player(String name) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public boolean isOnline() { return Bukkit.getServer().getPlayer(getUniqueId()) == this; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float value) { saturation = value; }

    /** Nothing to resend: the stand-in has no client. */
    public void updateInventory() {}

    public void playSound(Location l, Sound sound, float volume, float pitch) {
        Bukkit.getServer().out.println("[sound to " + getName() + "] " + sound + " at " + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ());
    }

    public void stopSound(Sound sound) { Bukkit.getServer().out.println("[sound stop to " + getName() + "] " + sound); }
}

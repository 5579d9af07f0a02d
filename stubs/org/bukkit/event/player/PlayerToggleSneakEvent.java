// Stand-in for Bukkit's PlayerToggleSneakEvent: only called members.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleSneakEvent extends PlayerEvent implements Cancellable {
    private final boolean sneaking;

    public PlayerToggleSneakEvent(Player player, boolean isSneaking) {
        super(player);
        sneaking = isSneaking;
    }

    public boolean isSneaking() { return sneaking; }
}

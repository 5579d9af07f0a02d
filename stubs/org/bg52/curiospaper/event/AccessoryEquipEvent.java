// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.event.AccessoryEquipEvent: a player's accessory slot changed.
package org.bg52.curiospaper.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AccessoryEquipEvent extends Event {
    private final Player player;
    private final String slotType;

    public AccessoryEquipEvent(Player player, String slotType) {
        this.player = player;
        this.slotType = slotType;
    }

    public Player getPlayer() { return player; }
    public String getSlotType() { return slotType; }
}

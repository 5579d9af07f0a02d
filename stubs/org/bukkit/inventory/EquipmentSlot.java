// Stand-in for Bukkit's EquipmentSlot: only called members.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}

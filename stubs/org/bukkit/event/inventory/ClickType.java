// Stand-in for Bukkit's ClickType: only called members.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT
}

// Stand-in for Bukkit's EntityType: only called members.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, ZOMBIE, SKELETON
}

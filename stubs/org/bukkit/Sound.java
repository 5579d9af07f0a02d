// Stand-in for Bukkit's Sound: only called members.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_BURP, ENTITY_ITEM_PICKUP, MUSIC_DISC_CAT
}

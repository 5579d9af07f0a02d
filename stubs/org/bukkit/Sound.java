// Stand-in for Bukkit's Sound: only called members.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_BURP, ENTITY_ITEM_PICKUP, BLOCK_CHEST_OPEN, BLOCK_CHEST_CLOSE, UI_BUTTON_CLICK, MUSIC_DISC_13, MUSIC_DISC_CAT
}

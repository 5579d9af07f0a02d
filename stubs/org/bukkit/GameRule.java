// Stand-in for Bukkit's GameRule: only called members.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>(), DO_DAYLIGHT_CYCLE = new GameRule<>();

    private GameRule() {}
}

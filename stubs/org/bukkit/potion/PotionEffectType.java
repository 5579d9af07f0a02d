// Stand-in for Bukkit's PotionEffectType: only called members.
package org.bukkit.potion;

import java.util.*;

public class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new HashMap<>();
    /**
     * Only three types exist here, so getByName gives null for the other vanilla effects Bukkit
     * knows.
     */
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION"),
            ABSORPTION = new PotionEffectType("ABSORPTION"), HUNGER = new PotionEffectType("HUNGER");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    /** Ignores case; null for an unknown name. */
    public static PotionEffectType getByName(String name) { return BY_NAME.get(name.toUpperCase(Locale.ROOT)); }

    public String getName() { return name; }
}

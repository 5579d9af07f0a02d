// Stand-in for Bukkit's PotionEffect: only called members.
package org.bukkit.potion;

/** Effects never run out in the stand-in, so only the type is kept. */
public class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this.type = type; }

    public PotionEffectType getType() { return type; }
}

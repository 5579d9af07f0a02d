// Stand-in for Bukkit's LivingEntity: only called members.
package org.bukkit.entity;

import java.util.*;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Mobs are "new LivingEntity(EntityType.ZOMBIE)" teleported into a world. Effects never run out. */
public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    public LivingEntity(EntityType type) { super(type); }

    protected LivingEntity(String name, EntityType type, UUID uuid) { super(name, type, uuid); }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
}

// Stand-in for Bukkit's EntityDamageEvent: only called members.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    /**
     * Bukkit's DamageCause has far more values.
     */
    public enum DamageCause { FIRE, FIRE_TICK, LAVA }

    private final DamageCause cause;

    public EntityDamageEvent(Entity entity, DamageCause cause) {
        super(entity);
        this.cause = cause;
    }

    public DamageCause getCause() { return cause; }
}

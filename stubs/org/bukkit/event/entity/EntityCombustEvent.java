// Stand-in for Bukkit's EntityCombustEvent: only called members.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {
    public EntityCombustEvent(Entity entity) { super(entity); }
}

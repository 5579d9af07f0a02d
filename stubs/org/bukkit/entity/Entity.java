// Stand-in for Bukkit's Entity: only called members.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

/** A CommandSender here, so that Player is one. An entity is in no world until teleported. */
public class Entity extends CommandSender {
    private static int nextId;
    private final int id = ++nextId;
    private final EntityType type;
    private final UUID uuid;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private boolean dead;

    public Entity(EntityType type) { this(type.name(), type, UUID.randomUUID()); }

    protected Entity(String name, EntityType type, UUID uuid) {
        super(name);
        this.type = type;
        this.uuid = uuid;
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    /**
     * Gives null before the first teleport, unlike Bukkit, where every entity has a location.
     */
    public Location getLocation() { return location == null ? null : location.clone(); }
    public World getWorld() { return location == null ? null : location.getWorld(); }

    public boolean teleport(Location to) {
        if (getWorld() != to.getWorld()) to.getWorld().addEntity(this);
        location = to.clone();
        return true;
    }

    public void remove() { dead = true; }
    public boolean isDead() { return dead; }
}

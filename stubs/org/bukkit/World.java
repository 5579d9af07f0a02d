// Stand-in for Bukkit's World: only called members.
package org.bukkit;

import java.util.*;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Map<List<Integer>, Chunk> chunks = new LinkedHashMap<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private boolean keepSpawnInMemory = true;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /** Stand-in hook: Entity.teleport puts an entity into its world this way. */
    public void addEntity(Entity entity) { entities.add(entity); }

    /** Removed entities and those that moved to another world drop out here. */
    public List<Entity> getEntities() {
        entities.removeIf(e -> e.isDead() || e.getWorld() != this);
        return new ArrayList<>(entities);
    }

    public Collection<Entity> getNearbyEntities(Location loc, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - loc.getX()) <= x && Math.abs(l.getY() - loc.getY()) <= y && Math.abs(l.getZ() - loc.getZ()) <= z) found.add(e);
        }
        return found;
    }

    public Item dropItem(Location loc, ItemStack item) {
        Item entity = new Item(item);
        entity.teleport(loc);
        return entity;
    }

    /** Blocks are kept, so their type and a furnace's inventory persist. */
    public Block getBlockAt(int x, int y, int z) {
        getChunkAt(x >> 4, z >> 4);
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }

    /** A chunk counts as loaded once something asked for it. */
    public Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(List.of(x, z), k -> new Chunk()); }
    public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(List.of(x, z)); }
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    public void setKeepSpawnInMemory(boolean keep) { keepSpawnInMemory = keep; }
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    public void playSound(Location l, Sound sound, float volume, float pitch) {
        Bukkit.getServer().out.println("[sound] " + sound + " at " + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ());
    }
}

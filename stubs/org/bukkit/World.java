// Stand-in for Bukkit's World: only called members.
package org.bukkit;

import java.io.*;
import java.util.*;

import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final ChunkGenerator generator;
    /** Where the world keeps its container blocks between a stop and a start: FOLDER/NAME/containers.dat. */
    private final File file;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Map<List<Integer>, Chunk> chunks = new LinkedHashMap<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private boolean keepSpawnInMemory = true;

    /** Stand-in hook: made by Server.createWorld; the saved container blocks come back with their type and contents. */
    @SuppressWarnings("unchecked")
    public World(String name, ChunkGenerator generator, File folder) {
        this.name = name;
        this.generator = generator;
        file = new File(folder, "containers.dat");
        if (!file.exists()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            ((Map<List<Integer>, Object[]>) in.readObject()).forEach((k, saved) -> {
                Block b = new Block(this, k.get(0), k.get(1), k.get(2));
                b.setType((Material) saved[0]);
                Inventory inv = ((Container) b.getState()).getInventory();
                ItemStack[] items = (ItemStack[]) saved[1];
                for (int i = 0; i < items.length; i++) inv.setItem(i, items[i]);
                blocks.put(k, b);
            });
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    /** Stand-in hook: at a stop, each container block's type and contents, by its x, y, z. */
    public void save() {
        Map<List<Integer>, Object[]> saved = new HashMap<>();
        blocks.forEach((k, b) -> {
            if (b.getState() instanceof Container c) saved.put(k, new Object[] {b.getType(), c.getInventory().getContents()});
        });
        file.getParentFile().mkdirs();
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(file))) {
            o.writeObject(saved);
        } catch (IOException e) {
            Bukkit.getServer().out.println("Could not save " + file + ": " + e);
        }
    }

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

    /** A chunk counts as loaded once something asked for it; the generator is called when it is first made. */
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(List.of(x, z), k -> {
            if (generator != null) generator.generateChunkData(this, new Random(), x, z, new ChunkGenerator.BiomeGrid());
            return new Chunk();
        });
    }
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

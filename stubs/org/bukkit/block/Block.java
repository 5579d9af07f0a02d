// Stand-in for Bukkit's Block: only called members.
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.FurnaceInventory;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private FurnaceInventory furnace;

    /** Stand-in hook: made and kept by World.getBlockAt. */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public void setType(Material type, boolean applyPhysics) { this.type = type; }
    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z); }

    /** A furnace, blast furnace or smoker block keeps its inventory while its type stays. */
    public BlockState getState() {
        if (type != Material.FURNACE && type != Material.BLAST_FURNACE && type != Material.SMOKER) return new BlockState();
        InventoryType t = InventoryType.valueOf(type.name());
        if (furnace == null || furnace.getType() != t) furnace = new FurnaceInventory(null, t, null, getLocation());
        return new Furnace(furnace);
    }
}

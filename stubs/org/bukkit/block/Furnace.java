// Stand-in for Bukkit's Furnace: only called members.
package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

public class Furnace extends Container {
    Furnace(Block block, FurnaceInventory inventory) { super(block, inventory); }

    @Override
    public FurnaceInventory getInventory() { return (FurnaceInventory) super.getInventory(); }

    /** Nothing burns in the stand-in: time only moves by ticks of the scheduler. */
    public short getBurnTime() { return 0; }
}

// Stand-in for Bukkit's Furnace: only called members. Smelting is the game server's work and is not rebuilt here:
// nothing burns or cooks, and getBurnTime is always 0.
package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

public class Furnace extends Container {
    Furnace(FurnaceInventory inventory) { super(inventory); }

    @Override
    public FurnaceInventory getInventory() { return (FurnaceInventory) super.getInventory(); }

    public short getBurnTime() { return 0; }
}

// Stand-in for Bukkit's InventoryType: only called members.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"), PLAYER(41, "Player"), CRAFTING(5, "Crafting"), WORKBENCH(10, "Crafting"), FURNACE(3, "Furnace"),
    BLAST_FURNACE(3, "Blast Furnace"), SMOKER(3, "Smoker"), ANVIL(3, "Repairing"), SMITHING(4, "Upgrade Gear");

    /**
     * Bukkit's SlotType also has ARMOR, which this stub lacks.
     */
    public enum SlotType { RESULT, CRAFTING, FUEL, CONTAINER, QUICKBAR, OUTSIDE }

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() { return size; }
    public String getDefaultTitle() { return title; }
}

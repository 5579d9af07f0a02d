// Stand-in for Bukkit's Material: only called members.
package org.bukkit;

public enum Material {
    AIR, CARROT_ON_A_STICK(1), PAPER, CHEST, LEATHER, STRING, COPPER_INGOT, COPPER_BLOCK, IRON_INGOT, IRON_BLOCK,
    IRON_NUGGET, GOLD_INGOT, GOLD_BLOCK, GOLD_NUGGET, DIAMOND, DIAMOND_BLOCK, EMERALD, EMERALD_BLOCK, REDSTONE,
    REDSTONE_BLOCK, COAL, COAL_BLOCK, LAPIS_LAZULI, LAPIS_BLOCK, NETHERITE_INGOT, NETHERITE_UPGRADE_SMITHING_TEMPLATE,
    ENDER_PEARL(16), HOPPER, PISTON, DISPENSER, JUKEBOX, CRAFTING_TABLE, ANVIL, SMITHING_TABLE, FURNACE, BLAST_FURNACE,
    SMOKER, COBBLESTONE, STONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, IRON_ORE,
    WOODEN_PICKAXE(1), IRON_PICKAXE(1), DIAMOND_PICKAXE(1), IRON_SHOVEL(1), MUSIC_DISC_CAT(1),
    BREAD(64, true), APPLE(64, true), COOKED_BEEF(64, true), BAKED_POTATO(64, true), CARROT(64, true),
    GOLDEN_CARROT(64, true), GOLDEN_APPLE(64, true), ROTTEN_FLESH(64, true),
    POTION(1), GRAY_STAINED_GLASS_PANE, ARROW, BARRIER;

    private final int maxStack;
    private final boolean edible;

    Material() { this(64); }
    Material(int maxStack) { this(maxStack, false); }
    Material(int maxStack, boolean edible) {
        this.maxStack = maxStack;
        this.edible = edible;
    }

    /**
     * A real material name missing from this enum gives null here, where Bukkit returns that
     * material's constant.
     */
    public static Material getMaterial(String name) {
        for (Material m : values()) if (m.name().equals(name)) return m;
        return null;
    }

    public int getMaxStackSize() { return maxStack; }
    public boolean isEdible() { return edible; }
}

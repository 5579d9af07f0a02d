// Stand-in for Bukkit's BlockState: only called members.
package org.bukkit.block;

public class BlockState {
    private final Block block;

    BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}

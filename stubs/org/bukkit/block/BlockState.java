// Stand-in for Bukkit's BlockState: only called members.
package org.bukkit.block;

public class BlockState {
    BlockState() {}
}

// Stand-in for Bukkit's WorldCreator: only called members.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }

    /** The stand-in world generates nothing: its blocks are AIR until set. */
    public WorldCreator generator(ChunkGenerator generator) { return this; }
}

// Stand-in for Bukkit's WorldCreator: only called members.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }

    /** The world calls it when it first makes a chunk; without one, its blocks are AIR until set. */
    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public ChunkGenerator generator() { return generator; }
}

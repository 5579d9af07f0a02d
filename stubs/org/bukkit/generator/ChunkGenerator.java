// Stand-in for Bukkit's ChunkGenerator: only called members.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.World;

/** World calls generateChunkData when it first makes a chunk; ChunkData and BiomeGrid are plain classes that hold no blocks. */
public abstract class ChunkGenerator {
    public static class ChunkData {}
    public static class BiomeGrid {}

    public abstract ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome);

    protected final ChunkData createChunkData(World world) { return new ChunkData(); }
}

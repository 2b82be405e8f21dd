// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementContext: only what this project calls.
package net.minecraft.world.level.levelgen.placement;

/** Where a feature is being placed: the level and the chunk generator. */
public class PlacementContext {
    private final net.minecraft.world.level.WorldGenLevel level;
    private final net.minecraft.world.level.chunk.ChunkGenerator generator;

    public PlacementContext(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public net.minecraft.world.level.WorldGenLevel getLevel() { return level; }
    public net.minecraft.world.level.chunk.ChunkGenerator generator() { return generator; }
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) { return level.getHeight(type, x, z); }
}

// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: only what this project calls.
package net.minecraft.world.level;

public class WorldGenLevel {
    /** The stand-in generates no terrain: every column tops out at sea level. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return 63;
    }
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos pos) {
        // Every position gets the one default biome, unlike Minecraft.
        return net.minecraft.core.Holder.direct(net.minecraft.world.level.biome.Biome.DEFAULT);
    }
    private final java.util.Map<net.minecraft.world.level.ChunkPos, net.minecraft.world.level.chunk.ChunkAccess> chunks = new java.util.HashMap<>();

    /** The chunk holding {@code pos}, kept once asked for. */
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(net.minecraft.core.BlockPos pos) {
        return chunks.computeIfAbsent(new net.minecraft.world.level.ChunkPos(pos.getX() >> 4, pos.getZ() >> 4),
                at -> new net.minecraft.world.level.chunk.ChunkAccess(at, -64, 384));
    }
}

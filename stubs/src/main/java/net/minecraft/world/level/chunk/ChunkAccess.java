// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: only what this project calls.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A chunk's blocks, kept sparsely (air is absent), with its heightmaps. */
public class ChunkAccess implements net.minecraft.world.level.LevelHeightAccessor {
    private final ChunkPos pos;
    private final int minY;
    private final int height;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);

    public ChunkAccess(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.height = height;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return height;
    }

    /** Sets a block by chunk-local x and z (world coordinates are masked); returns the one it replaced. */
    public BlockState setBlockState(BlockPos at, BlockState state) {
        long key = BlockPos.asLong(at.getX() & 15, at.getY(), at.getZ() & 15);
        BlockState before = state == null || state.isAir() ? blocks.remove(key) : blocks.put(key, state);
        return before == null ? Blocks.AIR.defaultBlockState() : before;
    }

    public BlockState getBlockState(BlockPos at) {
        BlockState state = blocks.get(BlockPos.asLong(at.getX() & 15, at.getY(), at.getZ() & 15));
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(t, minY));
    }
}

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
public class ChunkAccess implements net.minecraft.world.level.LevelHeightAccessor, LightChunk {
    private boolean lightCorrect;
    public void setLightCorrect(boolean lightCorrect) { this.lightCorrect = lightCorrect; }
    /** Its sections, bottom up, each reading the chunk's blocks in its box. */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
        // A new array of new sections on each call, unlike Minecraft, which returns the chunk's
        // own.
        java.util.Arrays.setAll(sections, i -> new LevelChunkSection(this, getSectionYFromSectionIndex(i) << 4));
        return sections;
    }
    /** Index of the highest section holding a block that is not air, or -1. */
    public int getHighestFilledSectionIndex() {
        int top = -1;
        for (long key : blocks.keySet()) top = Math.max(top, getSectionIndex(BlockPos.getY(key)));
        return top;
    }
    /** Worked out from the blocks held: each column's sky reaches down to just above its highest block that dims light. */
    public net.minecraft.world.level.lighting.ChunkSkyLightSources getSkyLightSources() {
        // Rebuilt on every call rather than kept up to date as blocks change.
        net.minecraft.world.level.lighting.ChunkSkyLightSources sources = new net.minecraft.world.level.lighting.ChunkSkyLightSources(this);
        int[] lowest = new int[256];
        java.util.Arrays.fill(lowest, getMinY());
        blocks.forEach((key, state) -> {
            if (state.getLightDampening() > 0) {
                int i = (BlockPos.getX(key) & 15) + (BlockPos.getZ(key) & 15) * 16;
                lowest[i] = Math.max(lowest[i], BlockPos.getY(key) + 1);
            }
        });
        for (int i = 0; i < 256; i++) sources.set(i, lowest[i]);
        return sources;
    }
    public void findBlockLightSources(java.util.function.BiConsumer<BlockPos, BlockState> output) {
        blocks.forEach((key, state) -> {
            if (state.getLightEmission() != 0) {
                output.accept(new BlockPos((pos.x() << 4) + BlockPos.getX(key), BlockPos.getY(key), (pos.z() << 4) + BlockPos.getZ(key)), state);
            }
        });
    }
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
        // Heightmaps and light are not updated here, unlike Minecraft's chunks.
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

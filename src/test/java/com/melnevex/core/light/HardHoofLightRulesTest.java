/*
 * Tests MelneVexLightEngine against a small in-memory world made of one ChunkAccess kept in a map.
 * A BlockGetter reads blocks from that map and gives air outside it. A LightChunkGetter looks
 * chunks up in the same map. Each test places blocks first, then load registers the chunk, enables
 * light and propagates sources. change edits one block, then has the engine recheck that position
 * and run its pending updates. Block light falls by one per step, so a value is 14 minus the
 * shortest open path from the lamp.
 */
package com.melnevex.core.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.junit.jupiter.api.Test;

/** The Hard Hoof light engine's flood fill over one loaded chunk (y 0 to 63). */
class HardHoofLightRulesTest {
    /**
     * A block that emits 14 in every state; nothing in the shown code registers it.
     */
    private static final BlockState LAMP =
        new Block(BlockBehaviour.Properties.of().lightLevel(state -> 14)).defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();

    /**
     * Keyed by ChunkPos.pack of chunk x and z, and both getters read this map, so one chunk stored
     * under two keys is seen at both.
     */
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();
    private final BlockGetter level = new BlockGetter() {
        @Override public BlockState getBlockState(BlockPos pos) {
            // Shifting right by 4 turns a block coordinate into a chunk coordinate, for example x
            // 36 into chunk 2.
            ChunkAccess chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
            return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
        }
        @Override public int getMinY() { return 0; }
        @Override public int getHeight() { return 64; }
    };
    private final LightChunkGetter source = new LightChunkGetter() {
        @Override public LightChunk getChunkForLighting(int x, int z) { return chunks.get(ChunkPos.pack(x, z)); }
        @Override public BlockGetter getLevel() { return level; }
    };
    /**
     * Minimum y 0 and height 64, which matches the BlockGetter above.
     */
    private final ChunkAccess chunk = new ChunkAccess(new ChunkPos(0, 0), 0, 64);

    /**
     * The chunk must be in the map before the engine starts, since the engine finds chunks through
     * source; block and sky choose which light layers it runs.
     */
    private MelneVexLightEngine load(boolean block, boolean sky) {
        chunks.put(ChunkPos.pack(0, 0), chunk);
        MelneVexLightEngine engine = new MelneVexLightEngine(source, block, sky);
        // Sections 0 to 3 are the four 16-block sections covering y 0 to 63.
        engine.updateSectionStatuses(0, 0, new int[]{0, 1, 2, 3}, 4, false);
        engine.setLightEnabled(new ChunkPos(0, 0), true);
        engine.propagateLightSources(new ChunkPos(0, 0));
        engine.runLightUpdates();
        return engine;
    }

    private void change(MelneVexLightEngine engine, BlockPos pos, BlockState state) {
        chunk.setBlockState(pos, state);
        engine.checkBlock(pos);
        engine.runLightUpdates();
    }

    private static int block(MelneVexLightEngine engine, int x, int y, int z) {
        return engine.getLightValue(LightLayer.BLOCK, new BlockPos(x, y, z));
    }

    @Test
    void emitterLightsItsNeighboursOneLessPerStep() {
        chunk.setBlockState(new BlockPos(8, 20, 8), LAMP);
        MelneVexLightEngine engine = load(true, false);
        assertEquals(14, block(engine, 8, 20, 8));
        assertEquals(13, block(engine, 9, 20, 8));
        assertEquals(12, block(engine, 10, 20, 8));
        assertEquals(11, block(engine, 8, 23, 8));
        // (10, 20, 10) is two steps in x and two in z, four in all, so 14 − 4 = 10; likewise (8,
        // 23, 8) is three steps up, giving 11.
        assertEquals(10, block(engine, 10, 20, 10));
    }

    @Test
    void opaqueBlockStopsLightAndRemovingTheEmitterDarkens() {
        chunk.setBlockState(new BlockPos(8, 20, 8), LAMP);
        MelneVexLightEngine engine = load(true, false);
        change(engine, new BlockPos(9, 20, 8), STONE);
        assertEquals(0, block(engine, 9, 20, 8));
        // Behind the stone the light only arrives around it: four steps instead of two.
        assertEquals(10, block(engine, 10, 20, 8));

        change(engine, new BlockPos(8, 20, 8), Blocks.AIR.defaultBlockState());
        // Once the only emitter is gone, every position it lit, even one reached around the stone,
        // falls to 0.
        assertEquals(0, block(engine, 8, 20, 8));
        assertEquals(0, block(engine, 10, 20, 8));
        assertEquals(0, block(engine, 8, 24, 8));
        // No work may stay queued after the removal has propagated.
        assertTrue(!engine.hasLightWork());
    }

    @Test
    void externalSourcesLightLikeEmittersUntilCleared() {
        MelneVexLightEngine engine = load(true, false);
        Object owner = new Object();
        // Maps a packed block position to the light level emitted there.
        var sources = new it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap();
        sources.put(BlockPos.asLong(4, 10, 4), (byte) 10);
        // The owner object identifies this set of sources, so clearExternalSources(owner) can take
        // away only these.
        engine.setExternalSources(owner, sources);
        engine.runLightUpdates();
        assertEquals(10, block(engine, 4, 10, 4));
        // One step above the level-10 source gives 9.
        assertEquals(9, block(engine, 4, 11, 4));

        engine.clearExternalSources(owner);
        engine.runLightUpdates();
        // Cleared sources darken like a removed emitter, with no block change needed.
        assertEquals(0, block(engine, 4, 10, 4));
        assertEquals(0, block(engine, 4, 11, 4));
    }

    @Test
    void externalSourcesLightAChunkReachedThroughAWrap() {
        // Two chunks around: the chunk at x 2 is the one at x 0 again.
        LightWrap wrap = new LightWrap() {
            @Override public int chunkX(int x) { return Math.floorMod(x, 2); }
            @Override public int chunkZ(int z) { return Math.floorMod(z, 2); }
            @Override public int sizeX() { return 2; }
            @Override public int sizeZ() { return 2; }
        };
        // The same chunk object goes under key (2, 0), so chunk x 2 reads exactly the blocks of
        // chunk x 0.
        chunks.put(ChunkPos.pack(2, 0), chunk);
        MelneVexLightEngine engine = new MelneVexLightEngine(source, true, false, wrap, 1, null);
        var sources = new it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap();
        sources.put(BlockPos.asLong(4, 10, 4), (byte) 10);
        engine.setExternalSources(new Object(), sources);
        // The sources are set before chunk 2 is lit, so lighting that chunk later must still pick
        // them up.
        engine.runLightUpdates();
        // The chunk is lit first where the wrap brings it back, at x 2.
        engine.updateSectionStatuses(2, 0, new int[]{0, 1, 2, 3}, 4, false);
        engine.setLightEnabled(new ChunkPos(2, 0), true);
        engine.propagateLightSources(new ChunkPos(2, 0));
        engine.runLightUpdates();
        // Block x 36 lies in chunk 2 at local x 4, the place where the wrap repeats the source set
        // at x 4.
        assertEquals(10, block(engine, 36, 10, 4));
        assertEquals(9, block(engine, 36, 11, 4));
    }

    @Test
    void skyLightFallsStraightDownUndimmed() {
        // A stone roof at y 30 over the half z < 8.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 8; z++) chunk.setBlockState(new BlockPos(x, 30, z), STONE);
        }
        MelneVexLightEngine engine = load(false, true);
        // Column z 12 has no roof above it, so full sky reaches all the way down to y 1.
        assertEquals(15, engine.getLightValue(LightLayer.SKY, new BlockPos(8, 1, 12)));
        // One block above the roof still sees open sky.
        assertEquals(15, engine.getLightValue(LightLayer.SKY, new BlockPos(8, 31, 4)));
        // Under the roof the sky only comes in sideways, one less per step from the open edge.
        assertEquals(14, engine.getLightValue(LightLayer.SKY, new BlockPos(8, 10, 7)));
        // z 4 is four steps in from the open column at z 8, so 15 − 4 = 11, and z 7 is one step
        // in, giving 14.
        assertEquals(11, engine.getLightValue(LightLayer.SKY, new BlockPos(8, 10, 4)));

        // Closing the open column above (8, 10, 12) takes away its undimmed sky.
        change(engine, new BlockPos(8, 40, 12), STONE);
        // The open columns next to it still hold 15, so one sideways step leaves 14.
        assertEquals(14, engine.getLightValue(LightLayer.SKY, new BlockPos(8, 10, 12)));
    }
}

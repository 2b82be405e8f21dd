package com.melnevex.core.light;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.jspecify.annotations.Nullable;

/**
 * Reads block states, their {@link LightStateProps} and sky sources around the light being
 * solved, keeping the chunks it looked up until {@link #clear}.
 *
 * <p>One reader serves one thread. Coordinates are world coordinates; chunks are looked up
 * through the engine's wrap. Positions {@link ExternalLight} marks as clear read as air, and so
 * do blocks of chunks that are not loaded.</p>
 */
final class ChunkReader {
    /** Cached answer for a chunk that is not loaded. */
    private static final Object MISSING = new Object();

    private final LightChunkGetter chunkSource;
    private final MelneVexLightEngine engine;
    private final Long2ObjectOpenHashMap<Object> chunks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<ChunkSkyLightSources> sources = new Long2ObjectOpenHashMap<>();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    // The last chunk asked for, looked up without hashing.
    private long lastKey = Long.MIN_VALUE;
    private @Nullable LightChunk last;

    ChunkReader(LightChunkGetter chunkSource, MelneVexLightEngine engine) {
        this.chunkSource = chunkSource;
        this.engine = engine;
    }

    /** Forgets every chunk looked up, so the next reads see the chunks as they are now. */
    void clear() {
        this.chunks.clear();
        this.sources.clear();
        // The fast path must be reset too, or it would hand back a chunk from before the clear.
        this.lastKey = Long.MIN_VALUE;
        this.last = null;
    }

    /** The chunk holding the block column, or null when it is not loaded. */
    @Nullable LightChunk chunk(int x, int z) {
        // An arithmetic shift floors, so x = -1 lies in chunk -1.
        int cx = x >> 4;
        int cz = z >> 4;
        LightWrap w = this.engine.wrap;
        // Keys are taken after the wrap, so positions that wrap to the same chunk share one entry.
        if (w != null) {
            cx = w.chunkX(cx);
            cz = w.chunkZ(cz);
        }
        long key = ChunkPos.pack(cx, cz);
        if (key == this.lastKey) return this.last;
        Object found = this.chunks.get(key);
        if (found == null) {
            LightChunk chunk = this.chunkSource.getChunkForLighting(cx, cz);
            // A chunk found unloaded stays missing until clear(), even if it loads meanwhile.
            found = chunk == null ? MISSING : chunk;
            this.chunks.put(key, found);
        }
        this.lastKey = key;
        // The key is remembered even for a missing chunk, so repeat asks return null without
        // hashing.
        this.last = found == MISSING ? null : (LightChunk) found;
        return this.last;
    }

    /** The block state at a position, read as the light sees it. */
    BlockState state(int x, int y, int z) {
        LightChunk chunk = this.chunk(x, z);
        // Unloaded blocks read as air.
        if (chunk == null) return Blocks.AIR.defaultBlockState();
        ExternalLight external = this.engine.external;
        // anyClear() is checked first, to skip building the key when nothing is cleared.
        if (external.anyClear() && external.isClear(this.engine.externalKey(x, y, z))) {
            return Blocks.AIR.defaultBlockState();
        }
        // The chunk is the canonical one; its local coordinates are the block's low bits.
        return chunk.getBlockState(this.cursor.set(x, y, z));
    }

    int props(int x, int y, int z) {
        return LightStateProps.of(this.state(x, y, z));
    }

    /** Lowest y of the column down to which the sky shines undimmed. */
    int lowestSource(int x, int z) {
        LightChunk chunk = this.chunk(x, z);
        // With no loaded column no y reaches the sky, so the sky layer reads it as dark.
        if (chunk == null) return Integer.MAX_VALUE;
        // This relies on chunk() having just set lastKey to this column's chunk.
        long key = this.lastKey;
        ChunkSkyLightSources columns = this.sources.get(key);
        if (columns == null) {
            columns = chunk.getSkyLightSources();
            this.sources.put(key, columns);
        }
        // Masking gives the local column for negative coordinates as well: -1 & 15 is 15.
        return columns.getLowestSourceY(x & 15, z & 15);
    }
}
